package app.game;

import java.io.IOException;
import java.util.ArrayList;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.Lot;
import app.map.MapTile;
import app.map.TownTile;
import app.model.Item;
import app.model.Job;
import app.model.Product;
import app.model.Quest;
import app.model.Shelf;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import app.model.Store;
import app.model.Unit;
import kairo.android.input.HitArea;
import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextLayout;

/**
 * The message window (form type 3), and the game's event object: kind says which message it is
 * (opened without a text, it takes its kind's row filled from what it was handed: kindText), and
 * the other fields carry what the message is about. A window opened on the loop shows its title,
 * text (the fixture's information for kind 47) and, for the
 * choice kinds 17, 18 and 19, up to three rows (first, second, third) to pick from with up and
 * down; the menu (kind 2 without a text: the notice of event 2 has its text) shows the rows of
 * its tab and starts what the picked one is for.
 * The roulette's window (138) pays the prize won (product) as it opens.
 * Confirm or a tap closes it with index set to the picked row (0 without rows), back closes
 * it with index -1; the form that opened it reads index afterwards. For waitFrames frames after
 * opening, or after the cursor row moved in mode 0 (GameTicker), keys are not taken.
 */
public class GameMessage extends GameForm {
    public static final int titleColor = 0xFF3C64C8;
    public static final int textColor = 0xFF444444;
    public static final int defaultPaint = 0xFFFFFFFF;
    public static final int valueColor = 0xFFC83C3C;
    public static final int highlightColor = 0xFFFF5000;
    /**
     * Frames of the phases of the daily chest window: 0 the wait before it opens, 1 its opening,
     * 2 unused (a page lasts as long as its rows), 3 its closing.
     */
    public static final int[] phaseDurations = {20, 10, 0, 10};
    /**
     * Frames after a chest row starts: its icon opens, its text starts to slide in, the text is in
     * place, the row is done.
     */
    public static final int[] rowTimings = {10, 12, 22, 30};
    /** The window opened last and not closed yet, or null. */
    private static GameMessage active;

    public int kind;
    public int mode;
    public int cursorRow;
    public int waitFrames;
    public long startTime;
    public int index = -1;
    public int itemIndex;
    public int value;
    public int extra;
    public int delta;
    public int count;
    public int priority;
    public int variant;
    public String title;
    public String text;
    public Object payload;
    public Staff staff;
    public Quest quest;
    public Product product;
    public Lot lot;
    public TownTile cell;
    public MapTile tile;
    public GameMap map;
    public Shelf first;
    public Shelf second;
    public Shelf third;
    public City worker;
    public Unit cursor;
    public Job source;
    private boolean tapped;
    /** The rows of the menu (kind 2), taken on opening from its tab; null for the other kinds. */
    private Object[] entries;

    public GameMessage() {
        this(0);
    }

    public GameMessage(final int kind) {
        super(3);
        this.kind = kind;
    }

    /** A message of kind with the sub-kind variant (the page of a menu). */
    public GameMessage(final int kind, final byte variant) {
        this(kind);
        this.variant = variant;
    }

    public static GameMessage create(final String text) {
        return create(null, text);
    }

    public static GameMessage create(final String title, final String text) {
        final GameMessage message = new GameMessage();
        message.title = title;
        message.text = text;
        return message;
    }

    /** Draws the open window again, over what has been drawn since (CityScreen's message mode). */
    public static void drawActive(final Canvas2 g) {
        if (active != null) {
            active.draw(g);
        }
    }

    /** The (sx, 0, w, h) part of image of the main sheet with its top-left corner at (x, y). */
    public static void drawTile(final Canvas2 g, final int image, final int x, final int y, final int sx, final int w, final int h) {
        g.drawRegion(GameScreen.getInstance().spriteSheet.images[image], x, y, sx, 0, w, h);
    }

    /** count copies of frame of the message sheet's animation anim, spacing pixels apart. */
    public static void drawIcon(final Canvas2 g, final int anim, final int x, final int y, final int frame, final int count, final int spacing) {
        final SpriteSheet sheet = GameScreen.getInstance().resources.messageSprites;
        for (int i = 0; i < count; i++) {
            sheet.animations[anim].draw(g, x + i * spacing, y, sheet.images, frame);
        }
    }

    /** A gauge w wide and 6 high at (x, y), filled value pixels from the left inside its border. */
    public static void drawGauge(final Canvas2 g, final int x, final int y, final int value, final int w) {
        g.setColor(textColor);
        g.drawRect(x, y, w - 1, 5);
        g.setColor(highlightColor);
        g.fillRect(x + 1, y + 1, value, 4);
    }

    /** value centred on x, in the text colour. */
    public static void drawNumber(final Canvas2 g, final int x, final int y, final int value) {
        g.setColor(textColor);
        g.drawString(String.valueOf(value), x, y, 2);
    }

    /** The framed square a portrait stands in, its bottom centre at (x, y). */
    public static void drawPortraitBase(final Canvas2 g, final int x, final int y) {
        g.setColor(0xFFFFFAEB);
        g.fillRect(x - 10, y - 20, 20, 20);
        g.setColor(titleColor);
        g.drawRect(x - 10, y - 20, 19, 19);
    }

    /** staff's figure of the given mode, w by h pixels (16 is full size), standing at (x, y). */
    public static void drawPortrait(final Canvas2 g, final int x, final int y, final Staff staff, final int mode, final int w, final int h) {
        BattleScreen.showSprite(mode, staff, 0, 2, 0, Math.min(w, h) * 100 / 16);
        BattleScreen.drawAt(g, x, y);
    }

    private int rowCount() {
        return this.entries != null ? this.entries.length : this.third != null ? 3 : this.second != null ? 2 : this.first != null ? 1 : 0;
    }

    /**
     * The menu's rows for the HUD tab BattleScreen.counters2[2], as the tab's mark tells what it
     * holds: tab 0 the fixtures the shop can set up (a paid one only with goods for it), then
     * removing (-1) and moving (-2); tab 1 an applicant for each role (0 shop manager, 1
     * part-timer) made from the role's template; tab 2 the usable items in stock; tab 3 the
     * policies that can start (state 1); tab 4 the goods combinations known (state 1).
     */
    private Object[] menuEntries() {
        final ArrayList<Object> rows = new ArrayList<>();
        final int tab = BattleScreen.getInstance().counters2[2];
        if (tab == 0) {
            for (final Shelf shelf : this.gameData.sprites2) {
                if (shelf.state != 0 && shelf.acceptsCustomer(this.store()) && (!shelf.isPaidType() || this.goodsFor(shelf) != null)) {
                    rows.add(shelf);
                }
            }
            rows.add(-1);
            rows.add(-2);
        } else if (tab == 1) {
            for (int role = 0; role < 2; role++) {
                final Staff template = Staff.findTemplate(role);
                if (template != null) {
                    rows.add(Staff.createRandom(template, true, false));
                }
            }
        } else if (tab == 2) {
            for (final ShopItem item : this.gameData.badges) {
                if (item.category == 2 && item.currentLevel > 0) {
                    rows.add(item);
                }
            }
        } else if (tab == 3) {
            for (final Job policy : this.gameData.heroes) {
                if (policy.state == 1 && policy.isRunnable()) {
                    rows.add(policy);
                }
            }
        } else if (tab == 4) {
            for (final Quest combination : this.gameData.counters) {
                if (combination.state == 1) {
                    rows.add(combination);
                }
            }
        }
        return rows.toArray();
    }

    /** The kind of shop the current area is. */
    private Store store() {
        return this.gameData.paths[this.gameData.getCurrentStage().currentStage.stats[0]];
    }

    /** The first goods on sale with lots left that shelf can hold in this shop, or null. */
    private Stall goodsFor(final Shelf shelf) {
        for (final Stall goods : this.gameData.dialogs) {
            if (goods.state == 2 && goods.upgradeLevel > 0 && goods.type == shelf.category && Stall.accepts(this.store(), shelf, goods)) {
                return goods;
            }
        }
        return null;
    }

    /**
     * Starts what the picked menu row is for on the shop view: build mode with the fixture (a paid
     * one to hold its goods), removing or moving fixtures, or using the item on the map; hiring
     * the applicant; preparing the policy for its price (state 2, then it starts on the clock;
     * refused when the cash is short, as building is); the player developing the combination
     * from its base goods and items.
     */
    private void choose(final Object entry) {
        final CityScreen city = this.gameData.displayHandler;
        final BattleScreen world = BattleScreen.getInstance();
        if (entry instanceof Staff) {
            world.addUnit((Staff) entry);
            return;
        }
        if (entry instanceof Job) {
            final Job policy = (Job) entry;
            if (!this.gameData.canAfford(policy.price)) {
                this.gameData.runBlock(7, null, null);
                return;
            }
            this.gameData.colorTable.money[0] -= policy.price;
            policy.setState(2);
            return;
        }
        if (entry instanceof Quest) {
            final Quest combination = (Quest) entry;
            final ShopItem[] items = new ShopItem[3];
            for (int i = 0; i < combination.requiredIds.length; i++) {
                items[i] = this.gameData.badges[combination.requiredIds[i]];
            }
            world.startTurn(world.findFlaggedChar(), this.store(), items, this.gameData.dialogs[combination.kind]);
            return;
        }
        if (entry instanceof ShopItem) {
            final ShopItem item = (ShopItem) entry;
            city.kind = item.entryId;
            Shelf.setMessageIndex(item.requirement == 1 ? 8 : item.requirement == 5 ? 10 : 9, null);
            city.setMode(6);
            return;
        }
        Shelf.selectedIndex = entry instanceof Shelf ? ((Shelf) entry).entryId : (Integer) entry;
        if (entry instanceof Shelf) {
            Shelf.focusZone = this.goodsFor((Shelf) entry);
        }
        Shelf.setMessageIndex(Shelf.selectedIndex == -1 ? 3 : Shelf.selectedIndex == -2 ? 6 : 0, CityScreen.getSelectedItem());
        city.setMode(1);
    }

    private String rowName(final int i) {
        final Object row = this.entries != null ? this.entries[i] : new Shelf[] {this.first, this.second, this.third}[i];
        return row instanceof Shelf ? ((Shelf) row).name : row instanceof ShopItem ? ((ShopItem) row).name
                : row instanceof Staff ? ((Staff) row).surname + ((Staff) row).givenName : row instanceof Job ? ((Job) row).name
                : row instanceof Quest ? ((Quest) row).title : (Integer) row == -1 ? "\u64a4\u9664" : "\u8bbe\u5907\u7684\u79fb\u52a8";
    }

    /**
     * The text of a window posted without one: its kind's row of the text table, {0} the name of
     * what the poster handed (the combination, the prize, the policy, the staff member, the fixture
     * tapped, the town tenant, the fixture built, the prize of a development) and {1} its value.
     * The roll of a policy's event (121, whose row is the notice of an applicant) shows the policy
     * and its description; a staff member's rank-up (44 from BattleScreen.raiseAlert, whose row
     * follows a resignation) the staff member and 升级.
     */
    private String kindText() {
        if (this.kind == 121 && this.source != null) {
            return this.source.name + "\uff1a" + this.source.tooltip;
        }
        if (this.kind == 44 && this.staff != null) {
            return this.staff.surname + this.staff.givenName + "\uff1a" + Staff.actionNames[4];
        }
        final String name = this.quest != null ? this.quest.title : this.product != null ? this.product.name
                : this.source != null ? this.source.name : this.staff != null ? this.staff.surname + this.staff.givenName
                : this.payload instanceof Item ? ((Item) this.payload).name : this.tile != null ? this.tile.getType().name
                : this.cursor != null ? this.cursor.name : this.kind == 14 && this.itemIndex >= 0 ? this.gameData.sprites2[this.itemIndex].name : "";
        return GameScreen.fill(this.gameData.messageFor(this.kind), name + "\t" + formatNumber(this.value));
    }

    /** The fixture's information (kind 47): its name and level, then its five values under Shelf.priceLabels. */
    private void drawFixture(final Canvas2 g, final int[] box) {
        g.setColor(titleColor);
        g.drawString(this.tile.getType().name, box[9] + 4, box[6]);
        g.drawString("Lv" + this.tile.getType().level, box[7] - 4, box[6], 4);
        for (int i = 0; i < Shelf.priceLabels.length; i++) {
            g.setColor(textColor);
            g.drawString(Shelf.priceLabels[i], box[9] + 4, box[6] + 16 + i * 16);
            g.setColor(valueColor);
            g.drawString(formatNumber(this.tile.getStat(i)), box[7] - 4, box[6] + 16 + i * 16, 4);
        }
    }

    @Override
    public boolean init() throws IOException {
        super.init();
        active = this;
        this.startTime = System.currentTimeMillis();
        this.waitFrames = 5;
        this.index = -1;
        this.tapped = false;
        if (this.kind == 2 && this.text == null) {
            this.entries = this.menuEntries();
            this.cursorRow = 0;
        } else if (this.text == null) {
            this.text = this.kindText();
        }
        if (this.product != null) {
            this.gameData.payRewards(this.product.outputs);
        }
        this.setSoftKeys(GameScreen.labels3[0], GameScreen.labels3[3]);
        return true;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        super.update();
        if (this.waitFrames > 0) {
            this.waitFrames--;
            this.tapped = false;
            return true;
        }
        final int rows = this.rowCount();
        if (rows > 0 && this.uiManager.isKeyTriggered(1 << 17)) {
            this.cursorRow = (this.cursorRow + rows - 1) % rows;
        } else if (rows > 0 && this.uiManager.isKeyTriggered(1 << 19)) {
            this.cursorRow = (this.cursorRow + 1) % rows;
        } else if (this.tapped || this.uiManager.isKeyTriggered(1 << 20)) {
            this.index = rows > 0 ? this.cursorRow : 0;
            if (this.entries != null && rows > 0) {
                this.choose(this.entries[this.cursorRow]);
            }
            return this.goBack();
        } else if (this.uiManager.isKeyTriggered(0x800)) {
            this.index = -1;
            return this.goBack();
        }
        return true;
    }

    /** A tap anywhere on the board confirms. */
    @Override
    public boolean acceptsInput(final InputEvent event) {
        this.profile.touch(event);
        if (event.action == 5) {
            this.tapped = true;
        }
        return true;
    }

    @Override
    public void draw(final Canvas2 g) {
        super.draw(g);
        final int rows = this.rowCount();
        final boolean fixture = this.kind == 47 && this.tile != null;
        final int[] box = this.layoutAnswerBox(g, 100 + (fixture ? Shelf.priceLabels.length * 16 : 0) + rows * 16, this.title != null ? this.title : "");
        if (fixture) {
            this.drawFixture(g, box);
        } else if (this.text != null) {
            TextLayout.drawWrapped(g, this.text, box[9], box[6], box[10], box[11] - rows * 16, textColor, 2, 0);
        }
        for (int i = 0; i < rows; i++) {
            final int y = box[8] - (rows - i) * 16;
            if (i == this.cursorRow) {
                g.setColor(highlightColor);
                g.fillRect(box[9], y, box[10], 15);
            }
            g.setColor(i == this.cursorRow ? defaultPaint : textColor);
            g.drawString(this.rowName(i), box[9] + 4, y + 1);
        }
        // The window takes every touch on the board, so nothing under it is pressed.
        ScreenManager.registerButton(g, 3, -g.getTranslateX(), -g.getTranslateY(), this.profile.getWidth(), this.profile.getHeight(), 0, HitArea.obtain());
    }

    @Override
    public boolean finish() {
        if (active == this) {
            active = null;
        }
        return super.finish();
    }
}
