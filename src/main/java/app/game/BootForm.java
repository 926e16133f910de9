/*
 * Runs the boot sequence: init prepares the save records, copies older per-slot data into the
 * backup values, loads the loading-screen sprite sheet and starts a second thread that executes
 * run(). run() walks its phases in order by falling through its if blocks: phase 0 registers forms
 * and updates the boot counters, phase 2 fetches a network payload, phase 1 loads sprite sheets
 * and text tables from store 1, and phase 4 ends the boot, while any failure switches to phase 3.
 * On the caller's thread, update() advances animFrame, shows the error display, hands off to the
 * resources form or drives the phase-5 panel. draw() animates a walker and stacking actors, with a
 * progress bar fed by loadStep and loadTotal, which the loader thread writes.
 */
package app.game;

import app.anim.AnimationRegistry;
import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.Agent;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.Lot;
import app.map.MapTile;
import app.map.PathNode;
import app.map.Route;
import app.map.SaveState;
import app.map.TownMap;
import app.map.TownTile;
import app.model.Achievement;
import app.model.Building;
import app.model.Card;
import app.model.Store;
import app.model.StoreType;
import app.model.Facility;
import app.model.Item;
import app.model.Job;
import app.model.Mission;
import app.model.Product;
import app.model.Quest;
import app.model.RecordBase;
import app.model.Reward;
import app.model.Shelf;
import app.model.Shop;
import app.model.ShopItem;
import app.model.ShopMeta;
import app.model.Stall;
import app.model.Staff;
import app.model.Tool;
import app.model.Unit;
import app.model.Upgrade;
import app.model.Upgrade2;
import app.model.Piece;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.storage.DataStore;
import kairo.android.ui.Dialog;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextLayout;
import kairo.android.ui.UiLayer;
import kairo.android.util.Archive;
import kairo.android.util.LocaleUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.RecordReader;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import kairo.app.config.AppConfig;

/**
 * Boot screen. run() loads data on its own thread while update() and draw() animate a loading
 * scene on the caller's thread. The two sides share loadStep, loadTotal and waitTimer as plain
 * fields; phase and animFrame are volatile.
 */
public final class BootForm extends GameForm implements Runnable {
    /**
     * One row per phase, indexed by phase in enterPhase, giving the two GameScreen.labels3 indices
     * used for the soft keys, so a phase outside 0..5 would overflow this table.
     */
    private static final int[][] pairTable = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Frame counts for animation modes 1, 2 and 3, indexed by animState[2]; mode 0 ends when the
     * walker crosses a target, not after a frame count, so entry 0 is never used as a duration.
     */
    private static final int[] phaseFrames = new int[]{-1, 15, 20, 10};
    /**
     * Stop positions on the walker's 0..1000 scale, visited in order as the walker moves down by
     * 10 per frame; after -30 the walker restarts at 1000 and aims for 770 again.
     */
    private static final int[] phaseTargets = new int[]{770, 420, 230, -30};

    /**
     * Shared by every instance; each registerForms call appends one more full set of instances,
     * and run calls it twice during a normal boot.
     */
    private static ObjectList registry = new ObjectList();

    /**
     * Loading-screen sheet from load.dat; draw uses its images and animations by fixed index.
     */
    public SpriteSheet sprites;
    /**
     * Cycles 0..15, advanced by update under this object's lock and reset to 0 by enterPhase; draw
     * adds one dot to the status text for every 4 frames.
     */
    private volatile int animFrame;
    /**
     * Written by the loader thread and read by draw; while it is above 0 the dots stop animating
     * in phases 1 and 2.
     */
    private int waitTimer;
    /**
     * Payload from the phase-2 fetch; run later parses its second line as a number, and it stays
     * null when phase 2 is skipped.
     */
    private byte[] versionData;
    /**
     * Image index drawn behind the phase-5 reward panel.
     */
    private int titleImageIndex;
    /**
     * Progress numerator for the bar; phase 1 raises it one step at a time up to loadTotal.
     */
    public int loadStep;
    public int loadTotal;
    /**
     * In-game message used for phase 3 when gameData.spriteSheet is loaded, so the game's own
     * message form can be drawn.
     */
    private GameMessage dialog;
    /**
     * Platform dialog used for phase 3 when gameData.spriteSheet is null; created once and then
     * kept.
     */
    private Dialog alertBox;
    private String errorMessage;
    private Thread loaderThread;
    /**
     * Exception from the failed step, handed to ErrorForm when the confirm key bit 0x800 is
     * pressed.
     */
    private Exception loadError;
    /**
     * Walker state: [0] position on the 0..1000 scale, [1] previous position, [2] mode 0 to 3, [3]
     * frames spent in the mode, [4] index of the next phaseTargets entry.
     */
    private int[] animState;
    /**
     * Each entry is an int[9]: [0] state (0 rising, 1 flying, 2 stacked), [1] frame counter, [2]
     * and [3] x and y on the 0..1000 scale, [4] and [5] start, [6] and [7] target, [8] side 0 or
     * 1.
     */
    private ObjectList townActors;
    /**
     * Phase-5 tick counter; every 4 ticks reveal more of the text, and the button row appears
     * after candidates.size() + 3 such steps.
     */
    private int blinkTicks;
    /**
     * 0 first pass, 1 data load, 2 network fetch, 3 error, 4 hand-off to the resources form, 5
     * reward panel; written by both threads through enterPhase.
     */
    private volatile int phase;
    private int bootPhase;
    /**
     * Phase-5 cursor: 0 is the return button, and any other value selects the first candidate's
     * link.
     */
    private int selectedIndex2 = 0;
    /**
     * Rewards picked by enterPhase(5); draw and update only ever read element 0.
     */
    public Vector candidates;
    /**
     * Image index taken from the chosen reward's amount.
     */
    public int featuredIndex;
    public static final int[][] offsetTable = new int[][]{{-9, -9}, {25, -5}};

    public BootForm() {
        super(0);
    }

    /**
     * Synchronized because both the loader thread and the update thread change phase, and update
     * increments animFrame under the same lock; resetting animFrame here restarts the dot
     * animation for each new phase.
     */
    private synchronized void enterPhase(int newPhase) {
        int[] pair = pairTable[newPhase];
        this.setSoftKeys(GameScreen.labels3[pair[0]], GameScreen.labels3[pair[1]]);
        this.phase = newPhase;
        this.animFrame = 0;
        // Candidates are picked only once; if the vector already holds an entry, entering phase 5
        // again keeps the earlier choice and featuredIndex.
        if (newPhase == 5 && (this.candidates == null || this.candidates.size() == 0)) {
            this.candidates = new Vector();
            // Each pass walks the rewards in order and stops at the first whose roll succeeds, so
            // exactly one reward is chosen. featuredIndex takes its amount, which draw uses as
            // an image index. The loop only ends if some reward has a chance above 0.
            while (this.candidates.size() <= 0) {
                for (int idx = 0; idx < this.gameData.sprites.length; ++idx) {
                    Reward reward = this.gameData.sprites[idx];
                    if (this.candidates.contains(reward)) continue;
                    // Percent chance per reward, taken from typeId in the default locale and from
                    // limit otherwise; with a chance of 30, only rolls below 30 select the reward.
                    int chance = LocaleUtil.isDefaultLocale() ? reward.typeId : reward.limit;
                    if (GameScreen.randomInt(100) >= chance) continue;
                    this.candidates.addElement(reward);
                    this.featuredIndex = reward.amount;
                    break;
                }
            }
        }
    }

    /**
     * Advances the animation state once per call and then paints it, so the animation runs at
     * draw's call rate. For example, from the initial position 800 the walker reaches 790, then
     * 780, then 770, which meets the first target on the third call.
     */
    private void drawLoadingScreen(Canvas2 g2, String message, int progress, int total) {
        ++this.animState[3];
        if (this.animState[2] == 0) {
            this.animState[1] = this.animState[0];
            this.animState[0] -= 10;
            int limit = phaseTargets[this.animState[4]];
            // the walker has crossed the next target position
            if ((this.animState[0] - limit) * (this.animState[1] - limit) <= 0) {
                this.animState[0] = limit;
                ++this.animState[4];
                // Past the last target the walker wraps to 1000 and stays in mode 0, so no actor
                // spawns at the wrap.
                if (this.animState[4] >= phaseTargets.length) {
                    this.animState[0] = 1000;
                    this.animState[4] = 0;
                } else {
                    // Arriving at a stop starts mode 1 and counts the stacked actors on each side,
                    // so a new actor is spawned only while both stacks hold fewer than 10.
                    this.setAnimState(1);
                    int leftCount = 0;
                    int rightCount = 0;
                    for (int idx = 0; idx < this.townActors.size; ++idx) {
                        int[] actor = (int[]) this.townActors.items[idx];
                        if (actor[0] != 2) continue;
                        if (actor[8] == 0) {
                            ++leftCount;
                            continue;
                        }
                        if (actor[8] != 1) continue;
                        ++rightCount;
                    }
                    if (leftCount < 10 && rightCount < 10) {
                        int[] actorSpawnState = new int[9];
                        // The new actor starts 120 units before the stop just reached, at y 250;
                        // after stopping at 770 it starts at x 650 on a random side.
                        actorSpawnState[2] = phaseTargets[this.animState[4] - 1] - 120;
                        actorSpawnState[3] = 250;
                        actorSpawnState[0] = 0;
                        actorSpawnState[8] = GameScreen.randomInt(2);
                        this.townActors.add(actorSpawnState);
                    }
                }
            }
        } else if (this.animState[2] == 1) {
            // Modes 1, 2 and 3 last 15, 20 and 10 frames, so each stop pauses the walker for 45
            // frames before mode 0 resumes.
            if (this.animState[3] >= phaseFrames[this.animState[2]]) {
                this.setAnimState(2);
            }
        } else if (this.animState[2] == 2) {
            if (this.animState[3] >= phaseFrames[this.animState[2]]) {
                this.setAnimState(3);
            }
        } else if (this.animState[2] == 3 && this.animState[3] >= phaseFrames[this.animState[2]]) {
            this.setAnimState(0);
        }
        // Stacked actors are skipped; they are drawn from the stack counts rather than from their
        // own coordinates.
        for (int idx = 0; idx < this.townActors.size; ++idx) {
            int[] actor = (int[]) this.townActors.items[idx];
            if (actor[0] == 2) continue;
            // In mode 1 a waiting actor rises from y 250 along rampSum(50, 6, frame); after 15
            // frames it becomes state 1 and receives the target on top of its side's stack.
            if (this.animState[2] == 1 && actor[0] == 0) {
                actor[3] = (int) GameScreen.rampSum(50.0f, 6, actor[1]) + 250;
                ++actor[1];
                if (actor[1] < phaseFrames[this.animState[2]]) continue;
                actor[0] = 1;
                actor[1] = 0;
                int zeroRows = 0;
                int oneRows = 0;
                for (int actorIdx = 0; actorIdx < this.townActors.size; ++actorIdx) {
                    int[] other = (int[]) this.townActors.items[actorIdx];
                    if (other[0] != 2) continue;
                    if (other[8] == 0) {
                        ++zeroRows;
                        continue;
                    }
                    if (other[8] != 1) continue;
                    ++oneRows;
                }
                int targetX;
                int targetY;
                if (actor[8] == 0) {
                    // The walker's position is converted to pixels, shifted by the side offset and
                    // converted back to the 0..1000 scale, so the target x follows the walker.
                    targetX = GameScreen.interpolate(GameScreen.interpolate(this.animState[0], 0, 1000, 46, 196, false) + offsetTable[0][0], 46, 196, 0, 1000, false);
                    targetY = GameScreen.interpolate(-offsetTable[0][1] + zeroRows * 6 + 0, 0, 50, 0, 1000, false);
                } else if (actor[8] == 1) {
                    targetX = GameScreen.interpolate(GameScreen.interpolate(this.animState[0], 0, 1000, 46, 196, false) + offsetTable[1][0], 46, 196, 0, 1000, false);
                    targetY = GameScreen.interpolate(-offsetTable[1][1] + oneRows * 6 + 0, 0, 50, 0, 1000, false);
                } else {
                    targetX = 0;
                    targetY = 0;
                }
                // The start is kept in [4] and [5] and the target in [6] and [7], with the target
                // y stored relative to the current y, so mode 2 can move between them frame by
                // frame.
                actor[4] = actor[2];
                actor[5] = actor[3];
                actor[6] = targetX;
                actor[7] = targetY + actor[3];
                continue;
            }
            // In mode 2 a flying actor moves linearly in x toward its target while rampSum(400,
            // 20, frame) adds an arc to y; after 20 frames it becomes state 2 and joins the stack.
            if (this.animState[2] != 2 || actor[0] != 1) continue;
            actor[2] = GameScreen.interpolate(actor[1], 0, phaseFrames[this.animState[2]], actor[4], actor[6], true);
            int baseY = actor[5] + (int) GameScreen.rampSum(400.0f, phaseFrames[this.animState[2]], actor[1]);
            actor[3] = GameScreen.interpolate(actor[1], 0, phaseFrames[this.animState[2]], 0, actor[7] - actor[5], true) + baseY;
            ++actor[1];
            if (actor[1] < phaseFrames[this.animState[2]]) continue;
            actor[0] = 2;
            actor[1] = 0;
        }
        // draw has translated the canvas to centre a 240x240 area, so negating the translation
        // gives the screen's left and top edges for tiling full-width strips.
        int offsetX = 0 - g2.getTranslateX();
        int offsetY = 0 - g2.getTranslateY();
        Image img = this.sprites.images[0];
        // The middle background is stretched taller by height - 240 + 20 pixels and centred; a
        // 320-pixel-high screen adds 100 pixels.
        int bandY = (profile.getHeight() + offsetY) / 2 - (img.getHeight() + (profile.getHeight() - 240 + 20)) / 2;
        int tileX = offsetX;
        while (tileX < profile.getWidth()) {
            g2.drawImage(img, tileX, bandY, img.getWidth(), img.getHeight() + (profile.getHeight() - 240 + 20), 0, 0, img.getWidth(), img.getHeight());
            tileX += img.getWidth();
        }
        img = this.sprites.images[7];
        int topX = offsetX;
        while (topX < profile.getWidth()) {
            g2.drawImage(img, topX, offsetY);
            topX += img.getWidth();
        }
        img = this.sprites.images[5];
        bandY = profile.getHeight() + offsetY - img.getHeight();
        int bottomX = offsetX;
        while (bottomX < profile.getWidth()) {
            g2.drawImage(img, bottomX, bandY);
            bottomX += img.getWidth();
        }
        this.sprites.animations[6].draw(g2, 45.0f, 96.0f, this.sprites.images, 0);
        this.sprites.animations[6].draw(g2, this.sprites.images[10].getWidth() + 45, 96.0f, this.sprites.images, 1);
        g2.drawImage(this.sprites.images[9], 49.0f, 74.0f);
        // Clips to the 150-pixel strip from x 46 to 196, which matches the pixel range the 0..1000
        // scale maps to, so actors outside the road are hidden.
        g2.setClip(46.0f, 0.0f, 150.0f, 240.0f);
        int walkerX = GameScreen.interpolate(this.animState[0], 0, 1000, 46, 196, false);
        int walkFrame = 0;
        // The walk cycle only advances while the walker moves; when animState[3] is 13, 13 % 16 /
        // 4 gives frame 3, and in any paused mode frame 0 is shown.
        if (this.animState[2] == 0) {
            walkFrame = this.animState[3] % 16 / 4;
        }
        this.sprites.animations[0].draw(g2, walkerX, 96.0f, this.sprites.images, walkFrame);
        this.sprites.animations[2].draw(g2, walkerX + 21, 96.0f, this.sprites.images, walkFrame);
        int stackX = GameScreen.interpolate(this.animState[0], 0, 1000, 46, 196, false);
        int zeroRows = 0;
        int oneRows = 0;
        for (int idx = 0; idx < this.townActors.size; ++idx) {
            int[] actor = (int[]) this.townActors.items[idx];
            if (actor[0] == 2) {
                if (actor[8] == 0) {
                    this.sprites.animations[5].draw(g2, stackX - 9, 87 - zeroRows * 6, this.sprites.images, 0);
                    ++zeroRows;
                    continue;
                }
                this.sprites.animations[5].draw(g2, stackX + 21 + 4, 91 - oneRows * 6, this.sprites.images, 0);
                ++oneRows;
                continue;
            }
            int actorX = GameScreen.interpolate(actor[2], 0, 1000, 46, 196, false);
            int actorY = 96 - GameScreen.interpolate(actor[3], 0, 1000, 0, 50, true);
            this.sprites.animations[5].draw(g2, actorX, actorY, this.sprites.images, 0);
        }
        g2.resetClip();
        g2.drawImage(this.sprites.images[4], 96.0f, -g2.getTranslateY() + profile.getHeight() - 22);
        // The bar is drawn only when total is positive, which avoids division by zero in phases 0
        // and 2; 18 of 37 steps gives 18 * 57 / 37 = 27 pixels of the 57-pixel fill.
        if (total > 0) {
            int barWidth = progress * 57 / total;
            g2.drawRegion(this.sprites.images[1], 91.0f, 127.0f, 0, 0, 61, 8);
            g2.drawRegion(this.sprites.images[1], 93.0f, 129.0f, 2, 8, barWidth, 4);
        }
        // The text is drawn twice, first in the darker colour one pixel lower, which forms a drop
        // shadow.
        g2.setColor(Canvas2.rgb(142, 88, 61));
        g2.drawString(message, 93.0f, 110.0f, 1);
        g2.setColor(Canvas2.rgb(254, 241, 231));
        g2.drawString(message, 93.0f, 109.0f, 1);
    }

    /**
     * Each mode change restarts the frame count that modes 1 to 3 compare with phaseFrames.
     */
    private void setAnimState(int animMode) {
        this.animState[2] = animMode;
        this.animState[3] = 0;
    }

    /**
     * Appends one instance of each listed class to the static registry; nothing here removes
     * earlier entries.
     */
    private static void registerForms() {
        registry.add(new RecordBase());
        registry.add(new Shop());
        registry.add(new ShopMeta());
        registry.add(new Quest());
        registry.add(new Stall());
        registry.add(new Facility());
        registry.add(new Staff());
        registry.add(new ShopItem());
        registry.add(new Tool());
        registry.add(new Piece());
        registry.add(new Building());
        registry.add(new Card());
        registry.add(new Mission());
        registry.add(new Job());
        registry.add(new Item());
        registry.add(new Product());
        registry.add(new Shelf());
        registry.add(new Store());
        registry.add(new Upgrade());
        registry.add(new Unit());
        registry.add(new Upgrade2());
        registry.add(new Achievement());
        registry.add(new BootForm());
        registry.add(new OptionsForm());
        registry.add(new GameTicker());
        registry.add(new CityScreen());
        registry.add(new GameForm(0));
        registry.add(new RankForm());
        registry.add(new ErrorForm());
        registry.add(new GameMessage());
        registry.add(new Resources());
        registry.add(new Controller());
        registry.add(new SaveState());
        registry.add(new app.map.Unit());
        registry.add(new City());
        registry.add(new Agent());
        registry.add(new GameMap(0, 0));
        registry.add(new Route(0, 0));
        registry.add(new TownTile(0, 0));
        registry.add(new TownMap());
        registry.add(new PathNode(0, 0));
        registry.add(new MapTile());
        registry.add(new Lot(0, 0, 0));
        registry.add(BattleScreen.getInstance());
        registry.add(new GameScreen());
    }

    @Override
    public final void draw(Canvas2 g) {
        // The whole screen is cleared to black, then the origin moves so the 240x240 layout is
        // centred; the translation is undone at the end.
        super.draw(g);
        g.setColor(Canvas2.rgb(0, 0, 0));
        g.fillRect(0.0f, 0.0f, (float) profile.getWidth(), (float) profile.getHeight());
        g.setTranslate((profile.getWidth() - 240) / 2, (profile.getHeight() - 240) / 2);
        if (this.phase == 1) {
            String templateText = LocaleUtil.translate("\u6c49\u5316\u7ec4\u5356\u840c\u4e2d");
            // One dot is added for each multiple of 4 below animFrame, giving up to 3 dots; at
            // animFrame 9 the loop adds dots for 4 and 8. While waitTimer is above 0 no dots are
            // added.
            for (int dotStep = 4; dotStep < this.animFrame && this.waitTimer == 0; dotStep += 4) {
                templateText = templateText + ".";
            }
            this.drawLoadingScreen(g, templateText, this.loadStep, this.loadTotal);
        } else if (this.phase == 2) {
            String authText = LocaleUtil.translate("\u8ba4\u8bc1\u4e2d");
            for (int dotStep = 4; dotStep < this.animFrame && this.waitTimer == 0; dotStep += 4) {
                authText = authText + ".";
            }
            this.drawLoadingScreen(g, authText, 0, 0);
        } else if (this.phase == 0) {
            String versionText = LocaleUtil.translate("\u7248\u672c\u68c0\u6d4b\u4e2d");
            // Unlike phases 1 and 2, the phase-0 dots ignore waitTimer.
            for (int dotStep = 4; dotStep < this.animFrame; dotStep += 4) {
                versionText = versionText + ".";
            }
            this.drawLoadingScreen(g, versionText, 0, 0);
        } else if (this.phase == 5) {
            // Phase 5 keeps the loading scene animating behind the panel, with an empty message.
            this.drawLoadingScreen(g, "", this.loadStep, this.loadTotal);
            g.setColor(Canvas2.rgb(255, 255, 255));
            g.drawString("\u63a8\u8350\u6e38\u620f\u60c5\u62a5", 120.0f, 50.0f, 2);
            g.drawImage(this.sprites.images[this.titleImageIndex], 0.0f, 81.0f);
            Reward sprite = (Reward) this.candidates.elementAt(0);
            g.drawImage(this.sprites.images[this.featuredIndex], 5.0f, 90.0f);
            if (this.selectedIndex2 == 1) {
                g.setColor(Canvas2.rgb(255, 187, 76));
                g.fillRect(73.0f, 89.0f, 160.0f, 61.0f);
            }
            // The line breaks in the reward text are counted to size the reveal; breakGuard stops
            // the scan after 1000 matches.
            int lineCount = 0;
            int searchIdx = 0;
            int breakGuard = 0;
            while (sprite.name.indexOf("<br>", searchIdx) != -1) {
                if (++breakGuard >= 1000) break;
                searchIdx = sprite.name.indexOf("<br>", searchIdx) + 4;
                ++lineCount;
            }
            // the text area is revealed gradually as blinkTicks grows
            g.setClip(0.0f, 93.0f, 240.0f, this.blinkTicks / 4 * (lineCount == 1 ? 30 : 20));
            // With 12 ticks and exactly one break the clip height is 3 * 30 = 90 px; any other
            // break count reveals 20 px per step.
            g.setColor(GameMessage.defaultPaint);
            // Text starts at x 73 in the default locale and at x 75 otherwise.
            if (LocaleUtil.isDefaultLocale()) {
                TextLayout.drawWrapped(g, sprite.name, 73.0f, 91.0f, 160.0f, 58.0f, GameMessage.defaultPaint, 8, 1);
            } else {
                TextLayout.drawWrapped(g, sprite.name, 75.0f, 91.0f, 160.0f, 58.0f, GameMessage.defaultPaint, 8, 1);
            }
            g.resetClip();
            ScreenManager.drawPanel(g, 2, 0, 81, 240, 77, 131073);
            // The button row appears at the same tick threshold that update uses to start
            // accepting input, so the button only shows once it can be chosen; with one candidate
            // that is 16 ticks.
            if (this.blinkTicks / 4 >= this.candidates.size() + 3) {
                g.setColor(Canvas2.rgb(79, 79, 79));
                g.fillRect(49.0f, 190.0f, 148.0f, 37.0f);
                g.setColor(Canvas2.rgb(217, 237, 255));
                g.fillRect(50.0f, 191.0f, 146.0f, 1.0f);
                g.setColor(Canvas2.rgb(108, 167, 255));
                g.fillRect(50.0f, 192.0f, 146.0f, 34.0f);
                if (this.selectedIndex2 == 0) {
                    g.setColor(Canvas2.rgb(255, 118, 163));
                    g.fillRect(75.0f, 199.0f, 95.0f, 21.0f);
                }
                g.setColor(GameMessage.defaultPaint);
                g.drawString("\u8fd4\u56de\u6807\u9898\u753b\u9762", 120.0f, 204.0f, 2);
                if (GameScreen.randomInt(1000) >= 2 && GameScreen.randomInt(1000) >= 10 && GameScreen.randomInt(1000) >= 2 && GameScreen.randomInt(1000) >= 9) {
                    GameScreen.randomInt(1000);
                }
            }
        }
        g.setTranslate(0, 0);
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        // When saveData reports false, the store is reset and five empty records are created in
        // store 0, then fresh save data is built and written; the store is closed only if open
        // succeeded.
        if (!this.gameData.saveData()) {
            DataStore.reset();
            DataStore rms = null;
            try {
                rms = DataStore.open(0);
                rms.addRecord();
                rms.addRecord();
                rms.addRecord();
                rms.addRecord();
                rms.addRecord();
            } finally {
                if (rms != null) {
                    DataStore.closeStore();
                }
            }
            this.gameData.initSaveData();
            this.gameData.writeSave();
        }
        // Row layout: values index, names index for the string, names index for
        // the value, record index in store 0. A row is copied only while its values entry is
        // -1.
        int[][] saveSlots = new int[][]{{6, 2, 4, 1}, {7, 3, 5, 2}, {8, 6, 8, 3}, {9, 7, 9, 4}};
        boolean dirty = false;
        for (int idx = 0; idx < saveSlots.length; ++idx) {
            int[] slot = saveSlots[idx];
            int persistSlot = slot[0];
            int gameSlot = slot[1];
            int matSlot = slot[2];
            int listIdx = slot[3];
            // Slots that already hold a value are left alone, so each slot is copied at most once
            // across boots.
            if (this.gameData.backupData.values[persistSlot] != -1) continue;
            try {
                byte[] saveBytes = DataStore.readRecord(0, listIdx);
                RecordReader decoded = new RecordReader(GameScreen.dataSets, GameScreen.config, GameScreen.dataTags, GameScreen.dataKeys, GameScreen.byteTable23);
                decoded.parse(saveBytes);
                // Three numbers are packed as two decimal digits each, so 1, 2 and 3 become 10203;
                // this assumes the second and third values are below 100.
                this.gameData.backupData.values[persistSlot] = decoded.ints[1] * 100 * 100 + decoded.ints[2] * 100 + decoded.ints[3];
                this.gameData.backupData.names[matSlot] = String.valueOf(decoded.values[0]);
                this.gameData.backupData.names[gameSlot] = decoded.strings[0];
                dirty = true;
            } catch (Throwable throwable) {
            }
        }
        // The save is written once, and only when at least one slot was copied.
        if (dirty) {
            this.gameData.writeSave();
        }
        this.uiManager.clearKeys();
        this.uiManager.clearPointer();
        this.sprites = new SpriteSheet();
        this.sprites.load(DataStore.load("load.dat"));
        this.bootPhase = 0;
        this.waitTimer = 0;
        // Phase 0 is set before the loader thread starts, so run begins with registration and the
        // boot counters.
        this.enterPhase(0);
        this.animState = new int[5];
        // The walker starts at 800 and reaches the first stop at 770 after three frames.
        this.animState[0] = 800;
        this.townActors = new ObjectList();
        // Runs once, seeding a single stacked actor on side 0 so the side-0 stack starts with one
        // row.
        for (int idx = 0; idx <= 0; ++idx) {
            int[] actor = new int[9];
            actor[0] = 2;
            actor[8] = idx;
            this.townActors.add(actor);
        }
        application.prepare();
        this.errorMessage = null;
        this.versionData = null;
        // From here on run executes concurrently with update and draw, sharing the fields listed
        // on the class.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
        return true;
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        boolean keepAlive = true;
        // The shared singletons are fetched again on every tick before super.update runs.
        gameData = GameScreen.getInstance();
        uiManager = UiLayer.getInstance();
        loop = GameTicker.getInstance();
        super.update();
        if (this.uiManager.isKeyTriggered(2)) {
            AppConfig.debugMode = !AppConfig.debugMode;
        }
        // The lock is shared with enterPhase, so a phase change cannot interleave with this
        // increment.
        synchronized (this) {
            this.animFrame = (this.animFrame + 1) % 16;
        }
        // The error display is chosen on the first phase-3 tick and kept afterwards; once the key
        // bit 0x800 is pressed, control passes to ErrorForm with loadError.
        if (this.phase == 3) {
            if (this.dialog != null) {
                loop.refresh();
                if ((this.uiManager.getKeyState() & 0x800) != 0) {
                    loop.changeForm(null, new ErrorForm(this.loadError));
                }
            } else {
                if (this.gameData.spriteSheet != null) {
                    this.dialog = GameMessage.create(this.errorMessage);
                    // The return value of changeForm becomes update's result for this tick.
                    keepAlive = loop.changeForm(null, this.dialog);
                } else {
                    if (this.alertBox == null) {
                        this.alertBox = new Dialog(0, "\u9519\u8bef");
                        this.alertBox.setMessage(this.errorMessage);
                        this.alertBox.show();
                    }
                    loop.refresh();
                    if ((this.uiManager.getKeyState() & 0x800) != 0) {
                        loop.changeForm(null, new ErrorForm(this.loadError));
                    }
                }
            }
        } else {
            if (this.phase == 4) {
                // Phase 4 hands control to the resources form on every tick spent in this phase.
                loop.setForm(this.gameData.resources);
            } else if (this.phase == 5) {
                // Taking the remainder of Integer.MAX_VALUE keeps the counter non-negative.
                this.blinkTicks = (this.blinkTicks + 1) % Integer.MAX_VALUE;
                if (this.blinkTicks / 4 >= this.candidates.size() + 3) {
                    // There is one option per candidate plus the return button, so with one
                    // candidate the cursor toggles between 0 and 1; moving up from 0 gives (0 - 1
                    // + 2) % 2 = 1.
                    int optionCount = this.candidates.size() + 1;
                    if (this.uiManager.isKeyTriggered(1048576)) {
                        if (this.selectedIndex2 == 0) {
                            this.enterPhase(4);
                        } else {
                            Reward target = (Reward) this.candidates.elementAt(0);
                            // The link comes from iconName in the default locale and from text
                            // otherwise, always from the first candidate.
                            if (LocaleUtil.isDefaultLocale()) {
                                UiLayer.openUrl(target.iconName);
                            } else {
                                UiLayer.openUrl(target.text);
                            }
                        }
                    } else if (this.uiManager.isKeyTriggered(131072)) {
                        this.selectedIndex2 = (this.selectedIndex2 - 1 + optionCount) % optionCount;
                    } else if (this.uiManager.isKeyTriggered(524288)) {
                        this.selectedIndex2 = (this.selectedIndex2 + 1 + optionCount) % optionCount;
                    }
                }
            }
            // Each tick outside phase 3 sleeps 50 ms, which paces animFrame and blinkTicks.
            Thread.sleep(50L);
        }
        return keepAlive;
    }

    @Override
    public final boolean finish() {
        super.finish();
        return true;
    }

    /**
     * Replaces the eight game sheets with fresh loads from store 1 records 2, 3, 14, 1, 4, 15, 16
     * and 17, disposing each old sheet first; unlike rebuildSprites, it neither advances loadStep
     * nor rebuilds the animation registry.
     */
    public final void reloadSprites() throws IOException {
        if (this.gameData.effectSheet != null) {
            this.gameData.effectSheet.dispose();
        }
        this.gameData.effectSheet = new SpriteSheet();
        this.gameData.effectSheet.load(DataStore.readRecord(1, 2));
        if (this.gameData.bottomPanel != null) {
            this.gameData.bottomPanel.dispose();
        }
        this.gameData.bottomPanel = new SpriteSheet();
        this.gameData.bottomPanel.load(DataStore.readRecord(1, 3));
        if (this.gameData.npcSheet != null) {
            this.gameData.npcSheet.dispose();
        }
        this.gameData.npcSheet = new SpriteSheet();
        this.gameData.npcSheet.load(DataStore.readRecord(1, 14));
        if (this.gameData.spriteSheet != null) {
            this.gameData.spriteSheet.dispose();
        }
        this.gameData.spriteSheet = new SpriteSheet();
        this.gameData.spriteSheet.load(DataStore.readRecord(1, 1));
        if (this.gameData.buttonSheet != null) {
            this.gameData.buttonSheet.dispose();
        }
        this.gameData.buttonSheet = new SpriteSheet();
        this.gameData.buttonSheet.load(DataStore.readRecord(1, 4));
        if (this.gameData.buttonSheet2 != null) {
            this.gameData.buttonSheet2.dispose();
        }
        this.gameData.buttonSheet2 = new SpriteSheet();
        this.gameData.buttonSheet2.load(DataStore.readRecord(1, 15));
        if (this.gameData.buttonPanel != null) {
            this.gameData.buttonPanel.dispose();
        }
        this.gameData.buttonPanel = new SpriteSheet();
        this.gameData.buttonPanel.load(DataStore.readRecord(1, 16));
        if (this.gameData.buttonSprites != null) {
            this.gameData.buttonSprites.dispose();
        }
        this.gameData.buttonSprites = new SpriteSheet();
        this.gameData.buttonSprites.load(DataStore.readRecord(1, 17));
        GameScreen.pauseBriefly();
    }

    public final void rebuildSprites() throws IOException {
        // Each entry holds a store-1 record number, a filtering flag and a third value, together
        // with the sheet currently held in gameData; the sheets are captured here, before any of
        // them is replaced.
        Object[][] specList = new Object[][]{{new int[]{2, 0, 1}, this.gameData.effectSheet}, {new int[]{3, 0, 1}, this.gameData.bottomPanel}, {new int[]{14, 0, 1}, this.gameData.npcSheet}, {new int[]{1, 0, 1}, this.gameData.spriteSheet}, {new int[]{4, 0, 1}, this.gameData.buttonSheet}, {new int[]{15, 0, 1}, this.gameData.buttonSheet2}, {new int[]{16, 0, 1}, this.gameData.buttonPanel}, {new int[]{17, 0, 1}, this.gameData.buttonSprites}};
        for (int idx = 0; idx < specList.length; ++idx) {
            // One progress step per sheet, so this method adds 8 to loadStep.
            ++this.loadStep;
            Object[] spec = specList[idx];
            int fileId = ((int[]) spec[0])[0];
            byte flag = (byte) ((int[]) spec[0])[1];
            SpriteSheet oldSheet = (SpriteSheet) spec[1];
            if (oldSheet != null) {
                oldSheet.dispose();
            }
            // A flag of 0 gives a plain sheet and any other value enables filtering; every entry
            // here uses 0.
            SpriteSheet sheet = flag == 0 ? new SpriteSheet() : new SpriteSheet().enableFiltering();
            sheet.load(DataStore.readRecord(1, fileId));
            // The record number decides which gameData field receives the new sheet.
            if (fileId == 2) {
                this.gameData.effectSheet = sheet;
            }
            if (fileId == 3) {
                this.gameData.bottomPanel = sheet;
            }
            if (fileId == 14) {
                this.gameData.npcSheet = sheet;
            }
            if (fileId == 1) {
                this.gameData.spriteSheet = sheet;
            }
            if (fileId == 4) {
                this.gameData.buttonSheet = sheet;
            }
            if (fileId == 15) {
                this.gameData.buttonSheet2 = sheet;
            }
            if (fileId == 16) {
                this.gameData.buttonPanel = sheet;
            }
            if (fileId != 17) continue;
            this.gameData.buttonSprites = sheet;
        }
        // The animation registry is replaced with an empty vector and refilled from the new sheets
        // in a fixed order, and CityScreen's frame counter restarts from 0.
        if (AnimationRegistry.animations.size() > 0) {
            AnimationRegistry.animations.removeAllElements();
        }
        AnimationRegistry.animations = null;
        AnimationRegistry.animations = new Vector();
        CityScreen.frameCounter = 0;
        AnimationRegistry.register(this.gameData.effectSheet);
        AnimationRegistry.register(this.gameData.bottomPanel);
        AnimationRegistry.register(this.gameData.npcSheet);
        AnimationRegistry.register(this.gameData.spriteSheet);
        AnimationRegistry.register(this.gameData.buttonSheet);
        AnimationRegistry.register(this.gameData.buttonSheet2);
        AnimationRegistry.register(this.gameData.buttonPanel);
        AnimationRegistry.register(this.gameData.buttonSprites);
        GameScreen.pauseBriefly();
    }

    @Override
    public final void run() {
        try {
            this.loadTotal = 0;
            this.loadStep = 0;
            if (this.phase == 0) {
                BootForm.registerForms();
                try {
                    // values[0] is raised to at least 101 and saved before anything else; a
                    // lower stored value never survives a boot.
                    if (this.gameData.backupData.values[0] < 101) {
                        this.gameData.backupData.values[0] = 101;
                        this.gameData.writeSave();
                    }
                    // values[5] counts down once per boot and is saved at once, so the count
                    // survives a failed load. When it reaches 0 or below, the boot goes through
                    // the network check (phase 2), which resets it to 30 on success. A failed
                    // fetch leaves it at or below 0, so the check runs again on the next boot.
                    --this.gameData.backupData.values[5];
                    this.gameData.writeSave();
                    if (this.gameData.backupData.values[5] <= 0) {
                        // Phase 2 falls through to phase 1 once the fetch succeeds.
                        this.enterPhase(2);
                    } else {
                        this.enterPhase(1);
                    }
                } catch (Exception ex2) {
                    this.loadError = ex2;
                    this.errorMessage = "\u8bfb\u53d6\u5931\u8d25\u3002";
                    this.enterPhase(3);
                    return;
                }
            }
            if (this.phase == 2) {
                try {
                    this.versionData = GameScreen.fetchPayload("-1", "0");
                    this.gameData.backupData.values[5] = 30;
                    this.gameData.writeSave();
                    this.enterPhase(1);
                } catch (Exception ex3) {
                    this.loadError = ex3;
                    this.errorMessage = GameScreen.getNetworkErrorMessage();
                    this.enterPhase(3);
                    return;
                }
            }
            if (this.phase == 1) {
                try {
                    // 37 equals the steps taken below: 1 after reading the archive, 8 in
                    // rebuildSprites and 28 more after the tables and sheets, so the bar is full
                    // when loading ends.
                    this.loadTotal = 37;
                    this.loadStep = 0;
                    if (this.gameData.spriteSheet != null) {
                        this.gameData.spriteSheet.dispose();
                    }
                    // Record 7 of store 1 holds the archive; the store is closed even if the read
                    // throws.
                    DataStore tblStore = DataStore.open(1);
                    byte[] tbl;
                    try {
                        tbl = tblStore.read(7);
                    } finally {
                        DataStore.closeStore();
                    }
                    ++this.loadStep;
                    this.rebuildSprites();
                    Archive zip = null;
                    try {
                        String[] data;
                        zip = new Archive(tbl);
                        // Each table file becomes one object per line, in line order, with the
                        // array sized by the line count; loadStep advances after each file.
                        data = StringUtil.readLines(zip, "mapchip_main.txt");
                        this.gameData.walls = new Piece[data.length];
                        for (int idx = 0; idx < this.gameData.walls.length; ++idx) {
                            this.gameData.walls[idx] = new Piece(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "mapchip_town.txt");
                        this.gameData.nodes = new Building[data.length];
                        for (int idx = 0; idx < this.gameData.nodes.length; ++idx) {
                            this.gameData.nodes[idx] = new Building(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "shelfData.txt");
                        this.gameData.sprites2 = new Shelf[data.length];
                        for (int idx = 0; idx < this.gameData.sprites2.length; ++idx) {
                            this.gameData.sprites2[idx] = new Shelf(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "guestData.txt");
                        this.gameData.actors = new Staff[data.length];
                        for (int idx = 0; idx < this.gameData.actors.length; ++idx) {
                            this.gameData.actors[idx] = new Staff(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "growTypeData.txt");
                        this.gameData.cells = new Facility[data.length];
                        for (int idx = 0; idx < this.gameData.cells.length; ++idx) {
                            this.gameData.cells[idx] = new Facility(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "contestData.txt");
                        this.gameData.buildings = new Shop[data.length];
                        for (int idx = 0; idx < this.gameData.buildings.length; ++idx) {
                            this.gameData.buildings[idx] = new Shop(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "storeFormData.txt");
                        this.gameData.paths = new Store[data.length];
                        this.gameData.storeTypes = new StoreType[data.length];
                        // storeTypes is kept parallel to paths, with the same length and index.
                        for (int idx = 0; idx < this.gameData.paths.length; ++idx) {
                            this.gameData.paths[idx] = new Store(data[idx]);
                            // each store form is a store type of its own
                            this.gameData.storeTypes[idx] = new StoreType();
                            this.gameData.storeTypes[idx].id = idx;
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "item.txt");
                        this.gameData.badges = new ShopItem[data.length];
                        for (int idx = 0; idx < this.gameData.badges.length; ++idx) {
                            this.gameData.badges[idx] = new ShopItem(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "material.txt");
                        this.gameData.buildings2 = new Card[data.length];
                        for (int idx = 0; idx < this.gameData.buildings2.length; ++idx) {
                            this.gameData.buildings2[idx] = new Card(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "goods.txt");
                        this.gameData.dialogs = new Stall[data.length];
                        for (int idx = 0; idx < this.gameData.dialogs.length; ++idx) {
                            this.gameData.dialogs[idx] = new Stall(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "goodsCombiData.txt");
                        this.gameData.counters = new Quest[data.length];
                        for (int idx = 0; idx < this.gameData.counters.length; ++idx) {
                            this.gameData.counters[idx] = new Quest(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "trophy.txt");
                        this.gameData.clerks = new Achievement[data.length];
                        for (int idx = 0; idx < this.gameData.clerks.length; ++idx) {
                            this.gameData.clerks[idx] = new Achievement(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "rankUpPrize.txt");
                        this.gameData.shapesList = new Item[data.length];
                        for (int idx = 0; idx < this.gameData.shapesList.length; ++idx) {
                            this.gameData.shapesList[idx] = new Item(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "layoutData.txt");
                        this.gameData.actorEntries = new Tool[data.length];
                        for (int idx = 0; idx < this.gameData.actorEntries.length; ++idx) {
                            this.gameData.actorEntries[idx] = new Tool(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "townTenant.txt");
                        this.gameData.cursors = new Unit[data.length];
                        for (int idx = 0; idx < this.gameData.cursors.length; ++idx) {
                            this.gameData.cursors[idx] = new Unit(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "townTenantCategory.txt");
                        this.gameData.events = new Upgrade2[data.length];
                        for (int idx = 0; idx < this.gameData.events.length; ++idx) {
                            this.gameData.events[idx] = new Upgrade2(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "townMapData.txt");
                        this.gameData.audioSources = new Upgrade[data.length];
                        for (int idx = 0; idx < this.gameData.audioSources.length; ++idx) {
                            this.gameData.audioSources[idx] = new Upgrade(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "policyData.txt");
                        this.gameData.heroes = new Job[data.length];
                        for (int idx = 0; idx < this.gameData.heroes.length; ++idx) {
                            this.gameData.heroes[idx] = new Job(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "openingHours.txt");
                        this.gameData.markers = new Mission[data.length];
                        for (int idx = 0; idx < this.gameData.markers.length; ++idx) {
                            this.gameData.markers[idx] = new Mission(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "rouletteData.txt");
                        this.gameData.images = new Product[data.length];
                        for (int idx = 0; idx < this.gameData.images.length; ++idx) {
                            this.gameData.images[idx] = new Product(data[idx]);
                        }
                        ++this.loadStep;
                        InputStream stream = null;
                        try {
                            stream = zip.open("evtmsgs.txt");
                            byte[] labelBytes = StreamUtil.readAll(stream);
                            // The event messages are read as one block and split on the |
                            // character.
                            this.gameData.labels2 = StringUtil.split(new String(labelBytes), "|", true, false);
                        } finally {
                            if (stream != null) {
                                stream.close();
                            }
                        }
                        ++this.loadStep;
                        int[][] buf = (int[][]) Array.newInstance(Integer.TYPE, new int[]{(data = StringUtil.readLines(zip, "guestDataFaceImgY.txt")).length, 2});
                        int arraySize = 0;
                        for (int idx = 0; idx < data.length; ++idx) {
                            int[] p = StringUtil.splitInts(data[idx], "\t");
                            buf[idx][0] = p[0];
                            buf[idx][1] = p[1];
                            if (arraySize >= buf[idx][0]) continue;
                            arraySize = buf[idx][0];
                        }
                        this.gameData.attachOffsets = new int[arraySize + 1];
                        for (int idx = 0; idx < buf.length; ++idx) {
                            this.gameData.attachOffsets[buf[idx][0]] = buf[idx][1];
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "yearRanking.txt");
                        // Each ranking line must hold at least three tab-separated ints; only the
                        // first three are kept.
                        this.gameData.priceRange = (int[][]) Array.newInstance(Integer.TYPE, new int[]{data.length, 3});
                        for (int idx = 0; idx < data.length; ++idx) {
                            int[] tmp = StringUtil.splitInts(data[idx], "\t");
                            for (int idx2 = 0; idx2 < this.gameData.priceRange[idx].length; ++idx2) {
                                this.gameData.priceRange[idx][idx2] = tmp[idx2];
                            }
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "townPointExplain.txt");
                        this.gameData.tags = new String[data.length];
                        for (int idx = 0; idx < data.length; ++idx) {
                            this.gameData.tags[idx] = new String(data[idx]);
                        }
                        ++this.loadStep;
                        data = StringUtil.readLines(zip, "events.txt");
                        this.gameData.blocks = new ShopMeta[data.length];
                        for (int idx = 0; idx < data.length; ++idx) {
                            this.gameData.blocks[idx] = new ShopMeta(data[idx]);
                        }
                        this.gameData.blocks = (ShopMeta[]) GameScreen.copyArray(this.gameData.blocks);
                        ++this.loadStep;
                        if (this.gameData.resources.messageSprites != null) {
                            this.gameData.resources.messageSprites.dispose();
                        }
                        this.gameData.resources.messageSprites = new SpriteSheet();
                        // The message sheet is replaced with a fresh load of store-1 record 8.
                        this.gameData.resources.messageSprites.load(DataStore.readRecord(1, 8));
                        ++this.loadStep;
                        this.gameData.footerPanel = new SpriteSheet();
                        this.gameData.footerPanel.load(DataStore.readRecord(1, 9));
                        // Animations listed in sequenceTen get repeat -1 and mode 0, and those in
                        // sequenceTenToThirty get mode 1.
                        for (int idx = 0; idx < GameScreen.sequenceTen.length; ++idx) {
                            this.gameData.footerPanel.animations[GameScreen.sequenceTen[idx]].setRepeat(-1);
                            this.gameData.footerPanel.animations[GameScreen.sequenceTen[idx]].setMode(0);
                        }
                        for (int idx = 0; idx < GameScreen.sequenceTenToThirty.length; ++idx) {
                            this.gameData.footerPanel.animations[GameScreen.sequenceTenToThirty[idx]].setMode(1);
                        }
                        ++this.loadStep;
                        if (this.gameData.resources.messageSprites == null) {
                            this.gameData.resources.messageSprites = new SpriteSheet();
                            this.gameData.resources.messageSprites.load(DataStore.readRecord(1, 8));
                        }
                        ++this.loadStep;
                    } finally {
                        if (zip != null) {
                            zip.close();
                        }
                    }
                    BootForm.registerForms();
                    // rawData is dropped on six of the eight sheets; bottomPanel and npcSheet keep
                    // theirs.
                    this.gameData.spriteSheet.rawData = null;
                    this.gameData.effectSheet.rawData = null;
                    this.gameData.buttonSheet.rawData = null;
                    this.gameData.buttonSheet2.rawData = null;
                    this.gameData.buttonPanel.rawData = null;
                    this.gameData.buttonSprites.rawData = null;
                    this.gameData.writeSave();
                } catch (Exception ex4) {
                    this.loadError = ex4;
                    this.errorMessage = "\u8bfb\u53d6\u5931\u8d25\u3002";
                    this.enterPhase(3);
                    return;
                }
            }
            // By default the full bar is held for 5 ticks of 50 ms. A payload whose second line
            // parses above 101, such as 102, or a payload that fails to parse, skips the hold;
            // with no payload the hold stays. Key 1048576 ends the hold early.
            this.waitTimer = 5;
            try {
                if (this.versionData != null && Integer.parseInt(StringUtil.split(new String(this.versionData), "\n", true, false)[1]) > 101) {
                    this.waitTimer = 0;
                }
            } catch (Exception ex5) {
                this.waitTimer = 0;
            }
            while (this.waitTimer > 0) {
                try { Thread.sleep(50L); } catch (InterruptedException e) {}
                --this.waitTimer;
                if (this.uiManager.isKeyTriggered(1048576)) {
                    this.waitTimer = 0;
                }
            }
            // Entering phase 4 lets update hand control to the resources form on its next tick.
            this.enterPhase(4);
        } finally {
            this.loaderThread = null;
        }
    }

    @Override
    public final String toString() {
        // Includes the current phase in the text.
        return "BootForm:" + this.phase;
    }
}
