package app.map;

import app.core.GameScreen;
import app.game.GameMessage;
import kairo.android.graphics.shape.MapPoint;
import kairo.android.ui.UiManager;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import model.BuildingType;
import model.Item;
import model.Product;
import app.map.Unit;

/**
 * Per-frame state of the battle and map screen. The static fields are shared by every instance;
 * update() advances all of this state by one frame.
 */
public final class BattleScreen {
    public static GameScreen game;
    public static City[] cities;
    public static MapPoint[][] tileGrid;
    public static final float cellSize = City.TILE_SIZE;
    public static final float[][] cellRects = {
            {-BattleScreen.cellSize / 2.0F, BattleScreen.cellSize / 2.0F, BattleScreen.cellSize, BattleScreen.cellSize},
            {-BattleScreen.cellSize / 2.0F, BattleScreen.cellSize / 2.0F, BattleScreen.cellSize, BattleScreen.cellSize}};
    public static int selectedIndex = 0;
    public static int scrollIndex = 0;
    public static final int[] TURN_ANIM_FRAMES = {15, 135, 150};
    public static final int[] SHORT_ANIM_FRAMES = {4, 44, 48};
    public static final int[] POPUP_FRAMES = {7, 67, 74};
    public static final int[] LONG_POPUP_FRAMES = {7, 10, 18, 21, 29, 79, 86};
    public static final int[] SEQUENCE_FRAMES = {4, 10, 6, 2, 6, 10, -1, 30, 4};
    public static final int[] BATTLE_FRAMES = {5, 15, 35, 55, 75, 95, 115, 145, 175, 225, 235};
    public int[] values;
    public ObjectList pendingList;
    public int[] slots;
    public ObjectList entries;
    public ObjectList occupiedCells;
    public ObjectList animations;
    public int[] indices;
    public int[] rewardStats;
    public int[] sequence;
    public long[] times;
    public int waitTimer;
    public int frameCount;
    public UiManager ui;
    public int selection;
    public int[] counts;
    public int[] totals;
    public ObjectList records;
    public ObjectList unitList;
    public ObjectList queue;
    public int[] scroll;
    public ObjectList scrollTargets;
    public ObjectList scrollPoints;
    public int mode;
    public int level;
    public int[] counters;
    public int[][][] cellFlags;
    public int[] turnAnim;
    public ObjectList popups;
    public int[] positions;
    public long[] bonusValues;
    public ObjectList[] groupLists;
    public ObjectList[] layers;
    public boolean battleOver;
    public boolean enemyDefeated;
    public int activeCount = 0;
    public int countX = 0;
    public int[] counters3 = new int[3];
    public int countZ = 0;
    public boolean dirty = false;
    public int[] cornerA = new int[4];
    public int[] cornerB = new int[4];
    public int selected;

    /**
     * Advances one frame. If any lot on either side has stats[3] at or below zero, it settles the
     * battle outcome and returns at once, so nothing below runs on that frame.
     */
    public final void update() {
        // step markers help locate where an update crashed
        game.debug.step = 200;
        // The modulo wraps the counter to 0 just before it would reach Integer.MAX_VALUE, so it
        // never goes negative: MAX_VALUE - 1 plus 1 gives MAX_VALUE, and the modulo turns that
        // into 0.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        if (waitTimer > 0) {
            waitTimer--;
        }
        // Every occupied flag is cleared and then set again from occupiedCells, so a cell left
        // since the last frame does not stay marked. Entries are int[] holding the column at [1]
        // and the row at [2].
        for (int row = 0; row < game.cells.length; row++) {
            for (int col = 0; col < game.cells[row].length; col++) {
                game.cells[row][col].occupied = false;
            }
        }
        for (int n = 0; n < occupiedCells.size; n++) {
            int[] cell = (int[]) occupiedCells.items[n];
            game.cells[cell[2]][cell[1]].occupied = true;
        }
        game.debug.step = 201;
        // counters[30] becomes 1 once a player lot has dropped to zero after a battle animation.
        // From then on this check is skipped.
        if (groupLists != null && !battleOver && counters[30] == 0) {
            for (int side = 0; side < groupLists.length; side++) {
                for (int n = 0; n < layers[side].size; n++) {
                    Lot lot = (Lot) layers[side].items[n];
                    if (lot.stats[3] <= 0) {
                        battleOver = true;
                        // Side 1 reaching zero means the enemy lost. The cursor jumps to the lot
                        // that fell.
                        enemyDefeated = side == 1;
                        game.cursor.location[0] = lot.position[0];
                        game.cursor.location[1] = lot.position[1];
                        game.showEvent(30, null, null);
                        // When the player's side loses, each reward is cut to a percentage drawn
                        // from the 80..95 range passed to mapRange. For example, 1000 at 90
                        // becomes 900. The product is a long, so it cannot overflow int.
                        if (side == 0) {
                            int scale2 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 80, 95, true);
                            bonusValues[2] = bonusValues[2] * scale2 / 100L;
                            int scale3 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 80, 95, true);
                            bonusValues[3] = bonusValues[3] * scale3 / 100L;
                            int scale4 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 80, 95, true);
                            bonusValues[4] = bonusValues[4] * scale4 / 100L;
                        } else {
                            // When the enemy loses, each reward is raised to 105..130 percent and
                            // then clamped against the player side's averages below.
                            int scale2 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 105, 130, true);
                            bonusValues[2] = bonusValues[2] * scale2 / 100L;
                            int scale3 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 105, 130, true);
                            bonusValues[3] = bonusValues[3] * scale3 / 100L;
                            int scale4 = GameScreen.mapRange(GameScreen.random(100), 0, 99, 105, 130, true);
                            bonusValues[4] = bonusValues[4] * scale4 / 100L;
                            // keep the rewards near the average stats of the player's side
                            int memberCount = GameScreen.maxOf(layers[0].size, 1);
                            int sumStat0 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat0 = ((Lot) layers[0].items[m]).getStat(0) + sumStat0;
                            }
                            int averageStat0 = sumStat0 / memberCount;
                            // Example: an average stat 0 of 200 gives bounds of 140..240, so a
                            // reward of 300 becomes 240. Only bonusValues[4] uses the lower floor
                            // of 30 percent.
                            bonusValues[2] = GameScreen.clamp(bonusValues[2], (long) (averageStat0 * 70 / 100),
                                    (long) (averageStat0 * 120 / 100));
                            int sumStat2 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat2 += ((Lot) layers[0].items[m]).getStat(2);
                            }
                            int averageStat2 = sumStat2 / memberCount;
                            bonusValues[3] = GameScreen.clamp(bonusValues[3], (long) (averageStat2 * 70 / 100),
                                    (long) (averageStat2 * 120 / 100));
                            int sumStat3 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat3 = ((Lot) layers[0].items[m]).getStat(3) + sumStat3;
                            }
                            int averageStat3 = sumStat3 / memberCount;
                            bonusValues[4] = GameScreen.clamp(bonusValues[4], (long) (averageStat3 * 30 / 100),
                                    (long) (averageStat3 * 120 / 100));
                        }
                        // Rewards are taken from stats 7..9 of the first lot found at zero, not
                        // from every fallen lot.
                        rewardStats[2] = lot.stats[7];
                        rewardStats[3] = lot.stats[8];
                        rewardStats[4] = lot.stats[9];
                        return;
                    }
                }
            }
        }
        game.debug.step = 202;
        updateMap();
        game.debug.step = 203;
        // turnAnim[0] != 0 means a turn transition is playing, and turnAnim[1] counts its frames.
        // Mode 2 is a fixed 10-frame wait. Other modes run through TURN_ANIM_FRAMES and can be
        // skipped.
        if (turnAnim[0] != 0) {
            turnAnim[1]++;
            if (turnAnim[0] == 2) {
                if (turnAnim[1] >= 10) {
                    // Leaders are reset only when turnAnim[2] + 1 equals 12. A turnAnim[6] of -1
                    // suppresses changeTurn and the sound.
                    if (turnAnim[2] + 1 == 12) {
                        for (int t = 0; t < game.towns.length; t++) {
                            game.towns[t].leader.reset();
                        }
                    }
                    if (turnAnim[6] != -1) {
                        changeTurn(0, 1);
                    }
                    endTurnAnim();
                    startTurn();
                    // Here turnAnim[0] is cleared after startTurn(). In the other branch it is
                    // cleared before, so any value startTurn() writes there survives.
                    turnAnim[0] = 0;
                    turnAnim[1] = 0;
                }
            } else {
                // The sound plays 10 frames into the middle phase, at frame 25.
                if (turnAnim[1] == TURN_ANIM_FRAMES[0] + 10 && turnAnim[6] != -1) {
                    game.playSound(25);
                }
                if (ui.isPressed(1048576)) {
                    // Each pressed frame jumps to the next boundary: below 15 goes to 15, below
                    // 135 goes to 135, and anything else goes to the end at 150.
                    if (turnAnim[1] < TURN_ANIM_FRAMES[0]) {
                        turnAnim[1] = TURN_ANIM_FRAMES[0];
                    } else if (turnAnim[1] < TURN_ANIM_FRAMES[1]) {
                        turnAnim[1] = TURN_ANIM_FRAMES[1];
                    } else {
                        turnAnim[1] = TURN_ANIM_FRAMES[TURN_ANIM_FRAMES.length - 1];
                    }
                }
                if (turnAnim[1] >= TURN_ANIM_FRAMES[TURN_ANIM_FRAMES.length - 1]) {
                    turnAnim[0] = 0;
                    if (turnAnim[2] + 1 == 12) {
                        for (int t = 0; t < game.towns.length; t++) {
                            game.towns[t].leader.reset();
                        }
                    }
                    if (turnAnim[6] != -1) {
                        changeTurn(0, 1);
                    }
                    endTurnAnim();
                    startTurn();
                }
            }
        }
        game.debug.step = 204;
        // bonusValues[0] != 0 means a battle animation is running, and bonusValues[1] is its
        // frame. groupLists[side] must match layers[side] entry by entry.
        if (bonusValues[0] != 0L) {
            // damage is dealt gradually over this frame range
            if (bonusValues[1] >= BATTLE_FRAMES[7] && bonusValues[1] < BATTLE_FRAMES[8]) {
                // Pending damage stat[7] drains into health stat[5] between frames 145 and 175.
                // remaining is always at least 1 here. The step is sized so the drain finishes in
                // time. For example, 100 damage at frame 145 gives 100 / 30 + 1 = 4 per frame.
                int remaining = BATTLE_FRAMES[8] - (int) bonusValues[1];
                for (int side = 0; side < groupLists.length; side++) {
                    for (int n = 0; n < groupLists[side].size; n++) {
                        int[] stat = (int[]) groupLists[side].items[n];
                        if (stat[7] > 0) {
                            int step = 1;
                            if (remaining < stat[7]) {
                                step = stat[7] / remaining + 1;
                            }
                            int damage = GameScreen.minOf(step, stat[7]);
                            stat[7] -= damage;
                            stat[5] -= damage;
                            if (stat[5] < 0) {
                                stat[5] = 0;
                            }
                        }
                    }
                }
            }
            bonusValues[1] += 1L;
            // The animation ends at frame 235. Health is compared only after the drain window has
            // closed.
            if (bonusValues[1] >= BATTLE_FRAMES[BATTLE_FRAMES.length - 1]) {
                bonusValues[0] = 0L;
                int allyWiped = 1;
                int enemyWiped = 1;
                for (int side = 0; side < layers.length; side++) {
                    for (int n = 0; n < layers[side].size; n++) {
                        if (((int[]) groupLists[side].items[n])[5] > 0) {
                            if (side == 0) {
                                allyWiped = 0;
                            } else {
                                enemyWiped = 0;
                            }
                        }
                    }
                }
                // both sides down: the player's side survives with 1
                if (allyWiped != 0 && enemyWiped != 0) {
                    for (int n = 0; n < layers[0].size; n++) {
                        int[] stat = (int[]) groupLists[0].items[n];
                        if (stat[5] == 0) {
                            stat[5] = 1;
                        }
                    }
                }
                // Battle results are copied back to the lots: stat[3] goes to stats[2], health
                // goes to stats[3], and stats[5] counts battles. defeated counts only enemy lots
                // at zero.
                int defeated = 0;
                for (int side = 0; side < layers.length; side++) {
                    for (int n = 0; n < layers[side].size; n++) {
                        Lot lot = (Lot) layers[side].items[n];
                        int[] stat = (int[]) groupLists[side].items[n];
                        lot.stats[2] = stat[3];
                        lot.stats[3] = stat[5];
                        lot.stats[5]++;
                        defeated = stat[5] == 0 && side != 0 ? defeated + 1 : defeated;
                    }
                }
                int loser;
                // loser is 0 whenever at least one enemy lot fell. With none, it stays -1 and no
                // message 142 is sent.
                if (defeated > 0) {
                    loser = 0;
                } else {
                    loser = -1;
                }
                if (loser != -1) {
                    int memberId = 1;
                    // The member id comes from the first member of the first enemy lot at zero
                    // health. It defaults to 1 when no such lot or member exists.
                    if (loser == 0) {
                        int n = 0;
                        while (true) {
                            Lot lot;
                            if (n < layers[1].size) {
                                lot = (Lot) layers[1].items[n];
                                if (lot.stats[3] != 0) {
                                    n++;
                                    continue;
                                }
                            } else {
                                lot = null;
                            }
                            memberId = lot != null && lot.members.size > 0 ? ((Lot) lot.members.items[0]).params[1] : 1;
                            break;
                        }
                    } else {
                        int n = 0;
                        while (true) {
                            Lot lot;
                            if (n < layers[0].size) {
                                lot = (Lot) layers[0].items[n];
                                if (lot.stats[3] != 0) {
                                    n++;
                                    continue;
                                }
                            } else {
                                lot = null;
                            }
                            if (lot != null && lot.members.size > 0) {
                                memberId = ((Lot) lot.members.items[0]).params[1];
                            }
                            break;
                        }
                    }
                    GameMessage message = new GameMessage(142);
                    message.value = loser;
                    message.extra = memberId;
                    GameScreen.sendMessage(message);
                }
                // Each player lot at zero triggers event 70 and message 129, which carries
                // counters[18] lowered by 3 and floored at 0. For example, 2 becomes 0. Cells are
                // indexed [y][x].
                for (int n = 0; n < layers[0].size; n++) {
                    Lot lot = (Lot) layers[0].items[n];
                    if (lot.stats[3] <= 0) {
                        game.showEvent(70, "" + lot.params[1], null);
                        GameMessage message = new GameMessage(129);
                        message.lot = lot;
                        message.cell = game.cells[lot.position[1]][lot.position[0]];
                        message.value = counters[18];
                        message.delta = -3;
                        message.extra = GameScreen.maxOf(message.value + message.delta, 0);
                        GameScreen.sendMessage(message);
                        counters[30] = 1;
                    }
                }
            } else if (ui.isPressed(1048576)) {
                if (bonusValues[1] < BATTLE_FRAMES[3]) {
                    bonusValues[1] = BATTLE_FRAMES[3];
                } else if (bonusValues[1] < BATTLE_FRAMES[5]) {
                    bonusValues[1] = BATTLE_FRAMES[5];
                } else if (bonusValues[1] < BATTLE_FRAMES[7]) {
                    bonusValues[1] = BATTLE_FRAMES[7];
                } else if (bonusValues[1] >= BATTLE_FRAMES[8] && bonusValues[1] < BATTLE_FRAMES[9]) {
                    bonusValues[1] = BATTLE_FRAMES[9];
                }
            }
        }
        game.debug.step = 205;
        updateEffects();
        game.debug.step = 206;
        // Only the head popup advances, so popups play one at a time in queue order. popup[3]
        // selects the frame table. Any value other than 0 or 1 uses POPUP_FRAMES.
        if (popups.size > 0) {
            int[] popup = (int[]) popups.items[0];
            popup[0]++;
            if (popup[0] == 1) {
                game.playSound(25);
            }
            int[] frames = POPUP_FRAMES;
            if (popup[3] == 0) {
                frames = POPUP_FRAMES;
            } else if (popup[3] == 1) {
                frames = LONG_POPUP_FRAMES;
            }
            if (UiManager.getCurrent().isPressed(1048576)) {
                if (popup[3] == 0) {
                    // Skipping jumps to the second-to-last boundary, where the popup holds until
                    // its final frame. For example, a short popup jumps to 67 and is removed at
                    // 74. Long popups jump first to 29 and then to 79.
                    if (popup[0] < frames[frames.length - 2]) {
                        popup[0] = frames[frames.length - 2];
                    }
                } else if (popup[3] == 1) {
                    if (popup[0] < frames[frames.length - 3]) {
                        popup[0] = frames[frames.length - 3];
                    } else if (popup[0] < frames[frames.length - 2]) {
                        popup[0] = frames[frames.length - 2];
                    }
                }
            }
            if (popup[0] >= frames[frames.length - 1]) {
                popups.remove(0);
            }
        }
        // sequence[1] is the step index into SEQUENCE_FRAMES and sequence[2] counts frames within
        // the step. duration is read before any skip, so a skip only takes effect from the next
        // frame.
        if (sequence[0] == 1) {
            sequence[2]++;
            int duration = SEQUENCE_FRAMES[sequence[1]];
            // -1 marks a step that repeats until its count is reached
            if (duration == -1) {
                if (sequence[4] >= sequence[5]) {
                    sequence[1]++;
                    sequence[2] = 0;
                } else {
                    sequence[4]++;
                }
            }
            // Skipping goes to step 6, then 7, then 8. Skipping from step 6 leaves the repeat
            // count unfinished.
            if (UiManager.getCurrent().isPressed(1048576)) {
                if (sequence[1] < 6) {
                    sequence[1] = 6;
                    sequence[2] = 0;
                } else if (sequence[1] < 7) {
                    sequence[1] = 7;
                    sequence[2] = 0;
                } else if (sequence[1] < 8) {
                    sequence[1] = 8;
                    sequence[2] = 0;
                }
            }
            if (duration != -1 && sequence[2] >= duration) {
                // After the last step, index 8, the whole sequence resets to idle.
                if (sequence[1] >= SEQUENCE_FRAMES.length - 1) {
                    sequence[0] = 0;
                    sequence[1] = 0;
                    sequence[2] = 0;
                } else {
                    sequence[1]++;
                    sequence[2] = 0;
                }
            }
        }
        game.debug.step = 207;
        // The scroll moves along x, or along y when scroll[7] != scroll[9]. Positions scroll[2]
        // and scroll[3] are in hundredths. Phases are: 0 waits 200 frames, 1 moves to point
        // scroll[10], 2 pauses 200 frames, and 3 runs out to the edge.
        scroll[1]++;
        int vertical;
        if (scroll[7] != scroll[9]) {
            vertical = 1;
        } else {
            vertical = 0;
        }
        int hasTargets;
        if (this.scrollTargets.size > 0) {
            hasTargets = 1;
        } else {
            hasTargets = 0;
        }
        if (scroll[0] == 0) {
            if (scroll[1] >= 200) {
                setScrollPhase(1);
            }
        } else if (scroll[0] == 1) {
            if (hasTargets != 0) {
                MapPoint previous;
                if (scroll[10] > 0) {
                    ObjectList points = this.scrollPoints;
                    int previousIndex = scroll[10] - 1;
                    // scrollPoints is indexed in step with scrollTargets. With no previous point,
                    // a distance of 50000 stands in, so the start is not slowed.
                    previous = (MapPoint) points.items[previousIndex];
                } else {
                    previous = null;
                }
                ObjectList points = this.scrollPoints;
                int nextIndex = scroll[10];
                MapPoint next = (MapPoint) points.items[nextIndex];
                float fromPrevious;
                float toNext;
                int start;
                if (vertical != 0) {
                    toNext = next.y - scroll[3];
                    fromPrevious = previous != null ? Math.abs(previous.y - scroll[3]) : 50000.0F;
                    start = scroll[3];
                } else {
                    toNext = next.x - scroll[2];
                    fromPrevious = previous != null ? Math.abs(previous.x - scroll[2]) : 50000.0F;
                    start = scroll[2];
                }
                // ease in after leaving a point and ease out before reaching the next
                float speed = 400.0F * GameScreen.interpolate(fromPrevious / 100.0F, 0.0F, 150.0F, 0.1F, 1.0F, true)
                        * GameScreen.interpolate(toNext / 100.0F, 150.0F, 0.0F, 1.0F, 0.1F, true);
                int reached = 0;
                if (vertical != 0) {
                    scroll[3] = (int) (speed + scroll[3]);
                    // A product of signed distances that is zero or below means the move reached
                    // or passed the point. For example, start 100, target 500 and now 520 give 20
                    // * -400 < 0. The long arithmetic avoids int overflow before snapping to the
                    // exact point.
                    if ((long) (scroll[3] - next.y) * (long) (start - next.y) <= 0L) {
                        reached = 1;
                        scroll[3] = (int) next.y;
                    }
                } else {
                    scroll[2] = (int) (speed + scroll[2]);
                    if ((long) (scroll[2] - next.x) * (long) (start - next.x) <= 0L) {
                        reached = 1;
                        scroll[2] = (int) next.x;
                    }
                }
                if (reached != 0) {
                    setScrollPhase(2);
                }
            } else {
                setScrollPhase(3);
            }
        } else if (scroll[0] == 2) {
            if (scroll[1] >= 200) {
                scroll[10]++;
                // After the pause the next point is targeted. Once every target has been visited,
                // the run-out phase starts.
                if (scroll[10] < this.scrollTargets.size) {
                    setScrollPhase(1);
                } else {
                    setScrollPhase(3);
                }
            }
        } else if (scroll[0] == 3) {
            float speed;
            if (hasTargets != 0) {
                ObjectList points = this.scrollPoints;
                int lastIndex = this.scrollPoints.size - 1;
                MapPoint last = (MapPoint) points.items[lastIndex];
                speed = GameScreen.interpolate(
                        (vertical != 0 ? Math.abs(last.y - scroll[3]) : Math.abs(last.x - scroll[2])) / 100.0F, 0.0F,
                        150.0F, 0.1F, 1.0F, true) * 400.0F;
            } else {
                speed = 400.0F;
            }
            if (vertical != 0) {
                scroll[3] = (int) (speed + scroll[3]);
            } else {
                scroll[2] = (int) (speed + scroll[2]);
            }
            // The run ends once position / 100 reaches 50 times scroll[9] or scroll[8]. For
            // example, scroll[8] = 20 needs scroll[2] >= 100000.
            if ((vertical != 0 ? scroll[3] / 100 : scroll[2] / 100) >= (vertical != 0 ? scroll[9] * 50 : scroll[8] * 50)) {
                setScrollPhase(0);
                finishScroll();
            }
        }
        if (scroll[7] == scroll[9]) {
            // Example: scroll[2] = 12345 gives 24690 / 100 = 246, then 2.46, which truncates to 2.
            // Horizontal layouts subtract 50 from y first.
            scroll[4] = (int) (scroll[2] * 2 / 100 / 100.0F);
            scroll[5] = (int) ((scroll[3] - 50) * 2 / 100 / 100.0F);
        } else {
            scroll[4] = (int) (scroll[2] * 2 / 100 / 100.0F);
            scroll[5] = (int) (scroll[3] * 2 / 100 / 100.0F);
        }
        game.debug.step = 208;
        updateCamera();
        game.debug.step = 209;
        updateWorkers();
        game.debug.step = 210;
        updateProduction();
        game.debug.step = 2101;
        // Every town is prepared before any town ticks.
        for (int t = 0; t < game.towns.length; t++) {
            if (game.towns[t] != null) {
                game.towns[t].prepare();
            }
        }
        for (int t = 0; t < game.towns.length; t++) {
            game.towns[t].tick();
        }
        // Counters 31..34 count down and stop at 0. counters[36] eases from [35] toward [37],
        // using counters[38] as elapsed frames. Leader params 10..17 follow the same pattern.
        if (counters[31] > 0) {
            counters[31]--;
        }
        if (counters[32] > 0) {
            counters[32]--;
        }
        if (counters[33] > 0) {
            counters[33]--;
        }
        if (counters[34] > 0) {
            counters[34]--;
        }
        counters[38]++;
        if (counters[36] != counters[37]) {
            counters[36] = GameScreen.ease(counters[35], counters[37], 30, counters[38], 80);
        }
        for (int t = 0; t < game.towns.length; t++) {
            if (game.towns[t] != null && game.towns[t].leader != null) {
                Lot leader = game.towns[t].leader;
                if (leader.params[10] > 0) {
                    leader.params[10]--;
                }
                if (leader.params[11] > 0) {
                    leader.params[11]--;
                }
                if (leader.params[12] > 0) {
                    leader.params[12]--;
                }
                if (leader.params[13] > 0) {
                    leader.params[13]--;
                }
                leader.params[17]++;
                if (leader.params[15] != leader.params[16]) {
                    leader.params[15] = GameScreen.ease(leader.params[14], leader.params[16], 30, leader.params[17], 80);
                }
            }
        }
        game.debug.step = 211;
        // Animation clocks wrap the same way as frameCount.
        for (int n = 0; n < animations.size; n++) {
            int[] animation = (int[]) animations.items[n];
            animation[4] = (animation[4] + 1) % Integer.MAX_VALUE;
        }
        game.debug.step = 212;
        // These flags are rebuilt from scratch each frame, and each loop stops at the first match.
        // The break inside the orders loop only leaves that loop; the check below leaves the
        // building loop.
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.towns[t];
            town.hasOpenShop = false;
            for (int b = 0; b < town.buildings.size; b++) {
                Building building = (Building) town.buildings.items[b];
                if (BitUtil.has(building.getType().flags, 16) && !building.isClosed() && building.open) {
                    town.hasOpenShop = true;
                    break;
                }
            }
            town.hasIdleShop = false;
            for (int b = 0; b < town.buildings.size; b++) {
                Building building = (Building) town.buildings.items[b];
                if (BitUtil.has(building.getType().flags, 16) && building.open && building.orders.size == 0
                        && building.tasks.size == 0) {
                    town.hasIdleShop = true;
                    break;
                }
            }
            town.hasOrder = false;
            for (int b = 0; b < town.buildings.size; b++) {
                Building building = (Building) town.buildings.items[b];
                BuildingType type = building.getType();
                if (BitUtil.has(type.flags, 16) && building.open) {
                    for (int o = 0; o < building.orders.size; o++) {
                        if (((int[]) building.orders.items[o])[0] == 1) {
                            town.hasOrder = true;
                            break;
                        }
                    }
                } else if (BitUtil.has(type.flags, 64) && building.orders.size > 0) {
                    town.hasOrder = true;
                }
                if (town.hasOrder) {
                    break;
                }
            }
            game.debug.step = 213;
            // The shop and status refreshes run after this frame's flags have been set.
            town.refreshShops();
            game.debug.step = 214;
            town.refreshStatus();
            game.debug.step = 215;
        }
        game.debug.step = 216;
        for (int t = 0; t < game.towns.length; t++) {
            if (game.towns[t] != null) {
                updateTown(game.towns[t]);
            }
        }
        game.debug.step = 217;
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.getTown(t);
            if (town != null) {
                ObjectList cityList = town.getCities();
                // Lists are walked backwards so that remove(n) does not shift entries not yet
                // visited. An exception is logged and processing continues with the next city.
                for (int n = cityList.size - 1; n >= 0; n--) {
                    City city = (City) cityList.items[n];
                    try {
                        game.debug.step = 218;
                        // An arrived city delivers its goods and task to every building at its
                        // target. The task is completed only if release(city) returns true. The
                        // city is then always disposed and removed.
                        if (city.hasArrived()) {
                            game.debug.step = 219;
                            ObjectList found = Building.findAt(city.target[0], city.target[1], town);
                            for (int m = 0; m < found.size; m++) {
                                Building building = (Building) found.items[m];
                                for (int g = 0; g < city.task.goods.length; g++) {
                                    building.stock.add(city.task.goods[g]);
                                }
                                building.tasks.add(city.task);
                            }
                            if (city.task != null && city.task.release(city)) {
                                city.task.complete();
                                town.getFinishedTasks().add(city.task);
                            }
                            city.dispose();
                            cityList.remove(n);
                            continue;
                        }
                        game.debug.step = 220;
                        // release(city) is also invoked by this condition for every city with a
                        // task that has not arrived. A city is dropped when release fails during
                        // phase 1.
                        if (city.task != null && (!city.task.release(city) && city.task.phase == 1)) {
                            city.dispose();
                            cityList.remove(n);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("\u25a0UserData.java update() error i=" + n + ", human.state=" + city.state
                                + ", workId = " + city.workId + ", E_LINE = " + City.errorLine);
                    }
                }
            }
        }
        int townIndex = 0;
        while (true) {
            try {
                if (townIndex >= game.towns.length) {
                    break;
                }
                Town town = game.getTown(townIndex);
                if (town != null) {
                    ObjectList cityList = town.getCities();
                    for (int n = cityList.size - 1; n >= 0; n--) {
                        City city = (City) cityList.items[n];
                        if (city.hasReturned()) {
                            ObjectList found = Building.findAt(city.target[0], city.target[1], town);
                            for (int m = 0; m < found.size; m++) {
                                Building building = (Building) found.items[m];
                                for (int g = 0; g < city.task.goods.length; g++) {
                                    building.stock.add(city.task.goods[g]);
                                }
                                building.tasks.add(city.task);
                            }
                            if (city.task != null && city.task.release(city)) {
                                city.task.complete();
                                town.getFinishedTasks().add(city.task);
                            }
                            city.dispose();
                            cityList.remove(n);
                        } else if (city.task != null && (!city.task.release(city) && city.task.phase == 1)) {
                            city.dispose();
                            cityList.remove(n);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            townIndex++;
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.getTown(t);
            if (town != null) {
                // Walking backwards means that removing the current carrier during move() would
                // not skip another.
                for (int n = town.carriers.size - 1; n >= 0; n--) {
                    ((Carrier) town.carriers.items[n]).move();
                }
            }
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.getTown(t);
            if (town != null) {
                for (int n = 0; n < town.getActiveBuildings().size; n++) {
                    ((Building) town.getActiveBuildings().items[n]).operate(town);
                }
            }
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.getTown(t);
            if (town != null) {
                // An event is removed once process() returns true, and the reverse walk keeps the
                // indices valid.
                for (int n = town.events.size - 1; n >= 0; n--) {
                    if (((TownEvent) town.events.items[n]).process(town)) {
                        town.events.remove(n);
                    }
                }
            }
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.getTown(t);
            if (town != null) {
                town.settle(town);
            }
        }
        // Units with assignment 0 are counted in countX, and all other units in activeCount.
        activeCount = 0;
        countX = 0;
        for (int n = 0; n < unitList.size; n++) {
            if (((Unit) unitList.items[n]).assignment == 0) {
                countX++;
            } else {
                activeCount++;
            }
        }
        counters3[0] = 0;
        counters3[1] = 0;
        counters3[2] = 0;
        countZ = 0;
        for (int n = 0; n < game.items.length; n++) {
            Item item = game.items[n];
            if (item.count > 0) {
                // item.category must lie in 0..2. Only items with count > 0 are counted.
                counters3[item.category]++;
            }
        }
        for (int n = 0; n < game.products.length; n++) {
            Product product = game.products[n];
            if (product.status == 2) {
                // A status-2 product with no requirements always counts toward countZ.
                if (product.requires.length != 0) {
                    int r = 0;
                    int unlocked;
                    while (true) {
                        if (r >= product.requires.length) {
                            unlocked = 0;
                            break;
                        }
                        if (game.researches[r].status == 2) {
                            unlocked = 1;
                            break;
                        }
                        r++;
                    }
                    if (unlocked == 0) {
                        continue;
                    }
                }
                countZ++;
            }
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.towns[t];
            town.buildingCount = town.buildings.size;
            town.nearbyUnits = 0;
            for (int u = 0; u < game.units.length; u++) {
                Unit unit = game.units[u];
                // Counts owner-0 units covering the leader's cell. Every town must have a leader
                // at this point.
                if (unit.owner == 0 && unit.covers(game.cells[town.leader.position[1]][town.leader.position[0]])) {
                    town.nearbyUnits++;
                }
            }
        }
        // The flag is cleared everywhere first, so a product no longer being produced by any
        // building loses it.
        for (int n = 0; n < game.products.length; n++) {
            game.products[n].inProduction = false;
        }
        for (int t = 0; t < game.towns.length; t++) {
            Town town = game.towns[t];
            for (int b = 0; b < town.buildings.size; b++) {
                Building building = (Building) town.buildings.items[b];
                if (building.producing != 0 && building.getProduct() != null) {
                    building.getProduct().inProduction = true;
                }
            }
        }
    }
}
