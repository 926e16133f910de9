package app.map;

import app.core.GameScreen;
import app.game.GameTicker;
import app.model.Product;
import app.model.ShopItem;
import app.model.Staff;
import app.game2.ScreenManager;

import kairo.android.core.GameObject;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

/**
 * Draws the side panel and the popup banner of the shop run; the static game reference must be set
 * before any instance method runs.
 */
public final class BattleScreen {
    public static GameScreen game;

    private int cursorX;
    private int cursorY;

    public static ObjectList effectList = new ObjectList<>();

    public static int[][][] cellTileIndices;
    public static int[] lookupTable;

    /**
     * Index map of flags as read here: [0] panel state, [1] ticks in that state, [2] progress, [3]
     * progress total, [8] balloon text index, [10] value shown divided by ten.
     */
    public static final int[] offsets = {-300, -200, -100, 0, 100, 200, 300};
    public static final int[] fieldRange = {10, 70};
    public static final int[] bonusRange = {120, 135};
    public static final int[] closeDurations = {10, 40};
    /**
     * Indexed by flags[8], so that value must stay within 0..3.
     */
    public static final String[] bannerTexts = {"好难…", "不行啊!", "回去吧", "到此为止"};
    public static final int[] endRange = {5, 35};
    /**
     * Phase boundaries, in ticks of flags[1], for the lead unit while flags[0] is 3: idle, walk,
     * step back, two hops, pause, walk home.
     */
    public static final int[] customerSchedule = {10, 25, 31, 46, 50, 55, 65, 70};
    public static final int[] eventFrames = {15, 25, 33, 58};


    private static ObjectList pickBuffer = new ObjectList<>();
    private static final int[] dropRange = {10, 25};
    private static final int[] dailyGoals = {10, 30};
    public static final int[] bonusIds = {4};
    public static final int[] resultDelays = {20, 29, 35};
    public static final int[] comboRange = {3, 12, 3};

    public int[][] cellGrid;
    public int[] flags;
    public ObjectList panelObjects;
    public ObjectList activeUnits;
    public ObjectList actors;
    public int[] slotValues;
    public ObjectList featuredProducts;

    public UiLayer background;
    public City currentPanel;
    public int elapsedTicks;
    public int mode;
    private GameTicker actionQueue;
    public int[] extraData;
    public ObjectList queuedItems;
    public int counter;
    public int[][][] cellFlags;
    public int[] stateValues;
    public ObjectList eventList;

    public int[] bannerData;

    /**
     * An x of zero runs the outcome instead of playing a sound, so setMode(0) also applies the
     * outcome.
     */
    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (cursorX == 0) {
            applyOutcome();
        } else {
            game.playSoundExclusive(x);
        }
    }

    public final void pickTarget(int x, int y) {
        // Picking is ignored after 80 ticks, unless the active object is type 6, and while the
        // game mode is busy.
        if (elapsedTicks >= 80 || GameTicker.getInstance().getActive().getType() != 6 || game.mode.state != 0) {
            return;
        }
        if (pickBuffer.size > 0) {
            pickBuffer.clear();
        }
        GameMap currentMap = game.getCurrentMap();
        if (currentMap != null) {
            for (int i = 0; i < currentMap.getCities().size; i++) {
                City city = (City) currentMap.getCities().items[i];
                // The 4x4 tap box is tested against a 24x30 box below each city's anchor; cities
                // with flag bit 1 are skipped, and the first hit wins. With no hit, currentPanel
                // keeps its old value.
                if (!BitFlags.has(city.flags, 1) && GameScreen.overlapsRange(x - 2, y + 2, 4, 4, city.position[0] - 12, city.position[1] + 30, 24, 30, true)) {
                    currentPanel = city;
                    return;
                }
            }
        }
    }

    public final void drawMainPanel(Canvas2 canvas) {
        ScreenManager screen = ScreenManager.getInstance();
        int panelX = screen.getWidth() - 107;
        // State 1 slides the panel in from the right edge over fieldRange[0] ticks; states 99 and
        // 100 slide it back out between ticks 120 and 130.
        if (flags[0] == 1) {
            panelX = GameScreen.interpolate(flags[1], 0, fieldRange[0], screen.getWidth(), screen.getWidth() - 107, true);
        } else if (flags[0] == 99 || flags[0] == 100) {
            panelX = GameScreen.interpolate(flags[1], bonusRange[0], bonusRange[1] - 5, screen.getWidth() - 107, screen.getWidth(), true);
        }
        // Example: flags[2] = 1200 gives scrollStep 60 and scrollX -30; scrollX always falls in
        // -30..-1, so the strip starts left of the clip.
        int scrollStep = (flags[2] * 30) / 600;
        int scrollX = (scrollStep % 30) - 30;
        canvas.setColor(Canvas2.rgb(76, 76, 142));
        canvas.drawRect(panelX, 51.0f, 106.0f, 33.0f);
        canvas.setColor(Canvas2.rgb(251, 251, 255));
        canvas.drawRect(panelX + 1, 52.0f, 104.0f, 31.0f);
        canvas.setClip(panelX + 2, 53.0f, 103.0f, 30.0f);
        // The width starts past the left edge, so 104..133 pixels are tiled to fill the 103-pixel
        // window; the do-while draws at least one tile.
        int remaining = 103 - scrollX;
        int tileX = scrollX + (panelX + 2);
        // tile the scrolling background strip across the clipped area
        do {
            int tileWidth = GameScreen.minInt(remaining, 30);
            canvas.drawRegion(game.resources.images[505], tileX, 53.0f, 0, 0, tileWidth, game.resources.images[505].getHeight());
            tileX += tileWidth;
            remaining -= tileWidth;
        } while (remaining > 0);
        canvas.resetClip();
        // flags[3] is a divisor here and must not be zero.
        int percent = (flags[2] * 100) / flags[3];
        canvas.setColor(Canvas2.rgb(34, 56, 179));
        canvas.drawRect(panelX, 46.0f, 106.0f, 4.0f);
        canvas.setColor(Canvas2.rgb(13, 22, 70));
        canvas.fillRect(panelX + 1, 47.0f, 105.0f, 3.0f);
        int barWidth = GameScreen.interpolate(percent, 0, 100, 0, 105, true);
        canvas.setColor(Canvas2.rgb(178, 255, 193));
        // The bar is anchored at the right edge and grows leftwards as progress rises.
        canvas.fillRect((panelX + 2) + 105 + -1 + -barWidth, 48.0f, barWidth, 2.0f);
        canvas.setColor(Canvas2.rgb(59, 255, 96));
        canvas.fillRect((panelX + 2) + 105 + -1 + -barWidth, 50.0f, barWidth, 1.0f);
        game.drawNumber(canvas, 12, flags[10] / 10, panelX + 4, 53, 0, 1);
        canvas.setClip(panelX + 2, 33.0f, 103.0f, 50.0f);
        canvas.setClip(panelX + 2, 53.0f, 103.0f, 30.0f);
        for (int i = 0; i < this.panelObjects.size; i++) {
            int[] object = (int[]) this.panelObjects.items[i];
            // Objects sit a tenth of their progress distance from the base point. Example:
            // object[1] = 500 with flags[2] = 300 gives a shift of -20.
            int shift = ((object[1] - flags[2]) * -10) / 100;
            // Type 0 objects are drawn before the staff so the staff appear in front of them.
            if (object[0] == 0) {
                int baseX = panelX + 71 + shift;
                int x = object[2] + baseX;
                int y = 81;
                // A value of 1 in object[5] lifts the object up and left over the 8 ticks counted
                // in object[6].
                if (object[5] == 1) {
                    x += GameScreen.interpolate(object[6], 0, 8, 0, -15, true);
                    y = 81 + GameScreen.interpolate(object[6], 0, 8, 0, -36, true);
                }
                if (GameScreen.overlapsRange(x - 9, y - 18, 18, 18, panelX, 51, 107, 34, true)) {
                    GameScreen activeGame = game;
                    GameScreen.drawSpriteLayer(canvas, x, y, game.resources.sprites[94], game.resources.images[504], 0);
                    int[] pending = findPendingEvent();
                    // The progress bar only shows over the object tied to the pending event, in
                    // state 3, and not once it is lifting.
                    if (pending != null && pending[1] == object[1] && flags[0] == 3 && object[5] != 1) {
                        canvas.setColor(Canvas2.rgb(34, 37, 35));
                        canvas.drawRect(x + -8, y - 26, 15.0f, 3.0f);
                        canvas.setColor(Canvas2.rgb(102, 102, 96));
                        canvas.fillRect((x + -8) + 1, (y - 26) + 1, 14.0f, 2.0f);
                        int progress = GameScreen.interpolate(object[3], 0, object[4], 0, 14, true);
                        canvas.setColor(Canvas2.rgb(51, 255, 92));
                        canvas.fillRect((x + -8) + 1, (y - 26) + 1, (float) progress, 2.0f);
                    }
                }
            }
        }
        canvas.resetClip();
        // pose, animation frame and offset of each staff member for the current panel state
        for (int i = this.activeUnits.size - 1; i >= 0; i--) {
            Staff staff = (Staff) this.activeUnits.items[i];
            int pose = 0;
            int frame = (flags[1] % (16)) / 4;
            int offsetX = 0;
            int offsetY = 0;
            int facing = 2;
            boolean withEffect = false;
            if (i == 0) {
                if (flags[0] == 1) {
                    offsetX = GameScreen.interpolate(flags[1], fieldRange[0], fieldRange[1], 40, 0, true);
                    pose = (i * 15) + 0;
                    facing = 2;
                } else if (flags[0] == 3) {
                    int tick = flags[1];
                    if (tick < 0) {
                        pose = (i * 15) + 0;
                        facing = 2;
                    } else if (tick < customerSchedule[0]) {
                        facing = 2;
                        frame = 0;
                    } else if (tick < customerSchedule[1]) {
                        frame = ((tick - customerSchedule[0]) % (8)) / 2;
                        facing = 2;
                    } else if (tick < customerSchedule[2]) {
                        frame = ((tick - customerSchedule[1]) % (8)) / 2;
                        offsetX = GameScreen.interpolate(tick, customerSchedule[1], customerSchedule[2], 0, -16, true);
                        facing = 2;
                    } else if (tick < customerSchedule[3]) {
                        int elapsed = tick - customerSchedule[2];
                        int duration = customerSchedule[3] - customerSchedule[2];
                        frame = (elapsed % (40)) / 10;
                        offsetX = GameScreen.easeInterpolate(-16, 13, duration, elapsed, 100);
                        // Negative offsetY lifts the sprite, so the rampSum value makes an arc
                        // over the phase.
                        offsetY = -((int) GameScreen.rampSum(10.0f, duration, elapsed));
                        facing = 2;
                    } else if (tick < customerSchedule[4]) {
                        int elapsed = tick - customerSchedule[3];
                        int duration = customerSchedule[4] - customerSchedule[3];
                        frame = (elapsed % (40)) / 10;
                        offsetX = GameScreen.easeInterpolate(13, 16, duration, elapsed, 0);
                        offsetY = -((int) GameScreen.rampSum(3.0f, duration, elapsed));
                        facing = 2;
                    } else if (tick < customerSchedule[5]) {
                        frame = 0;
                        offsetX = 16;
                        facing = 2;
                    } else if (tick < customerSchedule[6]) {
                        int elapsed = tick - customerSchedule[5];
                        int duration = customerSchedule[6] - customerSchedule[5];
                        frame = (elapsed % (16)) / 4;
                        offsetX = GameScreen.interpolate(elapsed, 0, duration, 16, 0, true);
                        facing = 2;
                    } else {
                        // After the last phase the lead keeps its default pose at offset zero.
                        int[] schedule = customerSchedule;
                        facing = 2;
                    }
                } else if (flags[0] == 4) {
                    int tick = flags[1];
                    if (tick < closeDurations[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        frame = (tick % (12)) / 6;
                        facing = 2;
                        pose = 12;
                    }
                } else if (flags[0] == 5) {
                    int tick = flags[1];
                    if (tick < endRange[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        frame = (tick % (8)) / 2;
                        offsetX = GameScreen.interpolate(flags[1], endRange[0], endRange[1], 0, 100, true);
                        withEffect = true;
                        facing = 1;
                    }
                } else if (flags[0] == 6) {
                    if (flags[1] < eventFrames[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        facing = 2;
                        frame = 1;
                        pose = 10;
                    }
                } else if (flags[0] == 99) {
                    // The last argument is false here, unlike the slide-in calls, so the walk
                    // keeps going past bonusRange[0].
                    offsetX = GameScreen.interpolate(flags[1], 0, bonusRange[0], 0, -141, false);
                    facing = 2;
                } else if (flags[0] == 100) {
                    offsetX = 100;
                    frame = 0;
                    facing = 2;
                }
            } else if (flags[0] == 1) {
                offsetX = (GameScreen.interpolate(flags[1], fieldRange[0], fieldRange[1], 40, 0, true) + (i * 15)) + 0;
                facing = 2;
            } else if (flags[0] == 2) {
                offsetX = (i * 15) + 0;
                facing = 2;
            } else if (flags[0] == 3) {
                offsetX = (i * 15) + 0;
                frame = (flags[1] % (12)) / 6;
                facing = 2;
                pose = 9;
            } else if (flags[0] == 4) {
                offsetX = (i * 15) + 0;
                frame = 0;
                facing = 2;
            } else if (flags[0] == 5) {
                int queueX = (i * 15) + 0;
                int tick = flags[1];
                if (tick < endRange[0]) {
                    facing = 2;
                    frame = 0;
                    offsetX = queueX + 0;
                } else {
                    frame = (tick % (8)) / 2;
                    offsetX = GameScreen.interpolate(flags[1], endRange[0], endRange[1], 0, 100, true) + queueX;
                    facing = 1;
                    pose = 0;
                }
            } else if (flags[0] == 6) {
                offsetX = (i * 15) + 0;
                frame = 0;
                facing = 2;
            } else if (flags[0] == 99) {
                offsetX = (GameScreen.interpolate(flags[1], 0, bonusRange[0], 0, -141, false) + (i * 15)) + 0;
                facing = 2;
            } else if (flags[0] == 100) {
                offsetX = ((((i * 15) + 0) + 100) + 0);
                frame = 0;
                facing = 2;
            }
            showSprite(pose, staff, frame, facing, flags[1]);
            drawPointersFlat(canvas, panelX + 71 + offsetX, offsetY + 81);
            if (withEffect) {
                // Each 18-tick cycle has six 3-tick frames, and the effect only shows during the
                // first three.
                int effectFrame = (flags[1] % (18)) / 3;
                if (effectFrame < 3) {
                    // facing / 2 maps facing 1 to row 0 and facing 2 to row 1 of the offset table.
                    int effectX = City.effectOffsets[facing / 2][effectFrame][0];
                    int effectY = City.effectOffsets[facing / 2][effectFrame][1];
                    game.effects.sprites[8].draw(canvas, (effectX + panelX + 71 + offsetX), (effectY + 0 + 81 + offsetY), game.effects.images, (facing / 2 * 3) + effectFrame);
                }
            }
            // The balloon only shows above the lead once state 4 has passed its first
            // closeDurations[0] ticks.
            if (i == 0 && flags[0] == 4 && flags[1] >= closeDurations[0]) {
                game.drawBalloon(canvas, bannerTexts[flags[8]], panelX + 71 + offsetX, (offsetY + 81) - 45);
            }
        }
        for (int i = 0; i < this.panelObjects.size; i++) {
            int[] object = (int[]) this.panelObjects.items[i];
            int shift = ((object[1] - flags[2]) * -10) / 100;
            // Type 1 objects are drawn after the staff so they overlap them.
            if (object[0] != 0) {
                if (object[0] == 1) {
                    int x = object[2] + panelX + 71 + shift;
                    if (GameScreen.overlapsRange(x - 10, 61, 20, 20, panelX, 51, 107, 34, true)) {
                        int spriteFrame = (2 * (1 - object[7])) + 0;
                        if (object[5] != 1) {
                            int[] pending = findPendingEvent();
                            int y = 81;
                            if (pending != null && pending[1] == object[1] && flags[0] == 6 && flags[1] >= eventFrames[0]) {
                                x += object[7] == 1 ? 1 : 0;
                                x += 16;
                                y = 81 + -17;
                            }
                            GameScreen activeGame = game;
                            GameScreen.drawSpriteLayer(canvas, x, y, game.resources.sprites[77], game.resources.images[422], spriteFrame);
                            if (pending != null && pending[1] == object[1] && flags[0] == 6 && flags[1] >= eventFrames[1]) {
                                // The item image rises on an arc that starts at eventFrames[1] and
                                // runs for eventFrames[2] - eventFrames[1] ticks.
                                int lift = -((int) GameScreen.rampSum(6.0f, eventFrames[2] - eventFrames[1], flags[1] - eventFrames[1]));
                                canvas.drawImage(game.resources.images[148], (x - 14), (y - 20) + lift);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < effectList.size; i++) {
            int[] effect = (int[]) effectList.items[i];
            // Effect layout: [0] kind, [1] age in ticks, [3] and [4] position, [5] value, [6]
            // variant.
            if (effect[0] == 0) {
                int x = effect[3];
                int y = effect[4] + (-GameScreen.easeInterpolate(0, 7, dropRange[0], effect[1], 80));
                game.drawNumber(canvas, 18, effect[5], x, y, 0, 2);
            } else if (effect[0] == 1) {
                int x = effect[3];
                int y = effect[4];
                int numberSprite = effect[6] == 1 ? 9 : 18;
                int digitWidth = game.resources.sprites[numberSprite].getFrame(0, 0)[4];
                // The digit count comes from the font width of the number, taken as 6 pixels per
                // digit.
                int digits = canvas.getFont().stringWidth(effect[5] + "") / 6;
                int value = effect[5];
                int totalWidth = digitWidth * digits;
                // digits pop up one after another, last digit first
                for (int n = 0; n < digits; n++) {
                    // Each digit waits 3 ticks more than the digit to its right, and n = 0 is
                    // placed at the right end.
                    int delay = ((digits - 1) - n) * 3;
                    if (effect[1] - delay >= 0) {
                        int digit = value % 10;
                        int bounce = -((int) GameScreen.rampSum(4.0f, 6, effect[1] - delay));
                        game.drawNumber(canvas, numberSprite, digit, ((totalWidth / 2) + x) - (digitWidth * n), bounce + y, 0, 4);
                        value /= 10;
                    }
                }
            } else if (effect[0] == 2) {
                int x = effect[3];
                int y = effect[4];
                // The frame stops at 2 after four ticks and stays there.
                int spriteFrame = GameScreen.minInt(effect[1] / 2, 2);
                GameScreen activeGame = game;
                GameScreen.drawSpriteLayer(canvas, x, y, game.resources.sprites[71], game.resources.images[413], spriteFrame);
            } else if (effect[0] == 3) {
                drawItemIcon(canvas, (effect[3] + -8), (effect[4] + (-GameScreen.easeInterpolate(0, 7, dailyGoals[0], effect[1], 100))) + -16, ShopItem.slotIds[effect[5]], effect[6]);
            }
        }
        canvas.resetClip();
    }

    public final void clearCellFlags() {
        int i = 0;
        while (i < cellFlags.length) {
            int j = 0;
            while (j < cellFlags[i].length) {
                // Only the first two values of each cell are reset; any further entries keep their
                // values.
                cellFlags[i][j][0] = 0;
                cellFlags[i][j][1] = 0;
                j++;
            }
            i++;
        }
    }

    public final void setMode(int i) {
        setCursor(i, -1);
    }

    public final void drawPopup(Canvas2 canvas) {
        // A bannerData[0] of 0 means no banner. A value of 1 grows it open, 2 shows the three
        // slots, and 3 or more scrolls product names.
        if (bannerData[0] == 0) {
            return;
        }
        GameObject current = actionQueue.getCurrent();
        // Drawn only over a type 6 object while the game mode is idle, or over a type 7 object
        // while the grid position is idle.
        if ((current.getType() == 6 || current.getType() == 7) && ((current.getType() != 6 || game.mode.state == 0) && (current.getType() != 7 || game.gridPosition.state == 0))) {
            ScreenManager screen = ScreenManager.getInstance();
            int titleWidth = 111;
            if (bannerData[0] == 1) {
                // Grows from 11 to 111 pixels over bonusIds[last] ticks, which is 4.
                titleWidth = GameScreen.interpolate(bannerData[1], 0, bonusIds[bonusIds.length - 1], 11, 111, true);
            }
            int titleX = (screen.getWidth() / 2) - (titleWidth / 2);
            int titleY = (screen.getHeight() / 2) - 36;
            canvas.setColor(Canvas2.rgba(254, 254, 254, 210));
            canvas.drawRect(titleX - 3, titleY, titleWidth - 1, 21.0f);
            canvas.setColor(Canvas2.rgba(255, 200, 153, 210));
            canvas.fillRect((titleX - 3) + 1, titleY + 1, titleWidth - 2, 20.0f);
            canvas.setColor(Canvas2.rgb(0, 0, 0));
            if (bannerData[0] >= 2) {
                canvas.setColor(Canvas2.rgb(151, 62, 5));
                canvas.drawString("幸运活动", (screen.getWidth() / 2), titleY + 5, 2);
            }
            int boxWidth = 226;
            if (bannerData[0] == 1) {
                boxWidth = GameScreen.interpolate(bannerData[1], 0, bonusIds[bonusIds.length - 1], 22, 226, true);
            }
            int boxX = (screen.getWidth() / 2) - (boxWidth / 2);
            int boxY = (screen.getHeight() / 2) - 14;
            canvas.setColor(Canvas2.rgba(232, 234, 243, 210));
            canvas.drawRect(boxX, boxY, boxWidth - 1, 27.0f);
            canvas.setColor(Canvas2.rgba(254, 254, 254, 210));
            canvas.drawRect(boxX + 1, boxY + 1, boxWidth - 3, 25.0f);
            canvas.setColor(Canvas2.rgba(0, 98, 218, 210));
            canvas.fillRect(boxX + 2, boxY + 2, boxWidth - 4, 24.0f);
            canvas.setColor(Canvas2.rgb(0, 0, 0));
            if (bannerData[0] == 2) {
                int slot = 0;
                while (slot < 3) {
                    int slotX = ((screen.getWidth() / 2) - 27) + (slot * 18);
                    int slotY = boxY + 11;
                    canvas.drawRegion(game.resources.images[565], slotX, slotY, 18, 0, 18, 7);
                    if (bannerData[1] >= resultDelays[0]) {
                        // A new spark frame comes every 3 ticks from resultDelays[0], so the
                        // sparks end by tick 29.
                        int sparkFrame = (bannerData[1] - resultDelays[0]) / 3;
                        if (sparkFrame <= 2) {
                            GameScreen activeGame = game;
                            GameScreen.drawSpriteLayer(canvas, slotX + 9, slotY + 3, game.effects.sprites[1], game.effects.images[6], sparkFrame);
                        }
                    }
                    slot++;
                }
            } else if (bannerData[0] != 1) {
                // Each name takes 3 + 12 + 3 = 18 pixels; step and total are in hundredths of a
                // pixel.
                int cycleLength = comboRange[0] + comboRange[1] + comboRange[2];
                int step = cycleLength * 100;
                // featuredProducts must not be empty here, because total is used as a divisor
                // below.
                int total = step * featuredProducts.size;
                canvas.setClip(boxX + 2, boxY + 2, 222.0f, 24.0f);
                // the product names scroll by twice so the list wraps around without a gap
                for (int pass = 0; pass < 2; pass++) {
                    for (int n = 0; n < featuredProducts.size; n++) {
                        // Example: with 2 names total is 3600; at bannerData[2] = 900 the first
                        // name sits at -27 on the first pass and at 9 on the second.
                        int lineY = ((n * step) - (total - (bannerData[2] % total))) / 100;
                        if (pass == 1) {
                            lineY += total / 100;
                        }
                        // Only lines that fall in the 24-pixel box, plus a small margin, are
                        // drawn.
                        if (lineY + 12 >= -3 && lineY <= 15) {
                            int[] entry = (int[]) featuredProducts.items[n];
                            Product product = game.images[entry[0]];
                            canvas.setColor(Canvas2.rgb(254, 254, 254));
                            canvas.drawString(product.name, (screen.getWidth() / 2), lineY + 8 + boxY, 2);
                        }
                    }
                }
                canvas.resetClip();
            }
        }
    }

}
