package app.map;

import app.core.GameScreen;
import app.game.Controller;
import app.game.GameMessage;
import app.model.Achievement;
import app.model.Building;
import app.model.Job;
import app.model.ShopItem;
import app.model.Template;
import app.model.Unit;
import app.model.Upgrade;
import app.model.Upgrade2;

import kairo.android.ui.UiLayer;
import kairo.android.util.Flags;
import kairo.android.util.ObjectList;

/**
 * Per-map battle and town state. game is static, so every instance reads and writes the same
 * shared grid and actor arrays.
 */
public final class BattleScreen {
    public static GameScreen game;
    public final static float[][] tileOffsets = {
        new float[] {-BattleScreen.tileSize / 2.0f, BattleScreen.tileSize / 2.0f,
            BattleScreen.tileSize,
            BattleScreen.tileSize},
        new float[] {-BattleScreen.tileSize / 2.0f, BattleScreen.tileSize / 2.0f,
            BattleScreen.tileSize,
            BattleScreen.tileSize}
    };
    public static int count2 = 0;
    public final static int flags2[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public final static String categoryNames2[] = {""
            + "\u5546\u54c1", "\u8bbe\u7f6e", "\u5de5\u4f5c\u4eba\u5458", "\u8bf1\u5bfc", "\u6d3b\u52a8", "etc"};
    /**
     * Indexed by a unit's typeId in upgradeBuildings. A tile moves from typeId to typeId + 1 once
     * its weighted stat average is above the entry. heartBreaks is used instead when the chip data
     * carries flag 32. Only typeIds 0 to 3 are upgraded.
     */
    public final static int[] levelCosts = {37, 122, 270, 500, 1000, 2000, 3500};
    public final static int[] heartBreaks = {300, 700, 1000, 3000, 5000};
    public int[] indices;
    public int[][] grid;
    public Template template;
    public ObjectList eventQueue;
    public int[] progressValues;
    public ObjectList buildQueue;
    public ObjectList cursorCell;
    public ObjectList markers;
    public int[] config;
    public int[] attackCounts;
    public UiLayer background;
    public int mode;
    public int[] positions;
    public int[] counters;
    public ObjectList actors;
    public ObjectList resources;
    public int[] slots;
    public ObjectList workList;
    public int counter;
    public int[] stats;
    public ObjectList[] layers;
    public boolean paused;
    public boolean dirty = false;
    /**
     * Scratch lists reused across calls by trySpawnEnemy and advanceTurn. Each is cleared before
     * it is refilled, so between calls they hold whatever the last run left.
     */
    private ObjectList candidateCells;
    private ObjectList flaggedCells;

    /**
     * Tries to put one type-3 actor on a free cell next to a type-2 actor. Returns true only when
     * one was created. It stays false when feature 1 or Unit.enemiesEnabled is off, when the cap
     * is reached, when the roll fails, or when no cell qualifies.
     */
    public final boolean trySpawnEnemy() {
        if (hasFeature(1L) && Unit.enemiesEnabled) {
            Upgrade upgrade = getCurrentSetting();
            int row = 0;
            // row counts the type-3 actors already on the map; nothing spawns once it reaches
            // Upgrade.getMaxLevel().
            for (int i = 0; i < actors.count; i++) {
                row = ((Lot) actors.items[i]).type == 3 ? row + 1 : row;
            }
            if (row < Upgrade.getMaxLevel()) {
                int[] progress = upgrade.getRangeForProgress();
                // The percent chance moves from progress[0] toward progress[1] as that count goes
                // from zero to the cap. The current setting therefore decides whether more
                // existing actors make the next one likelier or rarer.
                int chancons = GameScreen.interpolate(row, 0, Upgrade.getMaxLevel(), progress[0], progress[1],
                                        true);
                // When stats[28] is zero or below, the roll is skipped, but a spawn still needs a
                // free candidate cell.
                boolean forced = (stats[28] <= 0);
                if (GameScreen.randomInt(100) < chancons || forced) {
                    // candidateCells is shared scratch, so it must start empty or cells from an
                    // earlier call could be picked.
                    if (candidateCells.count > 0) {
                        candidateCells.clear();
                    }
                    // Pass 0 takes flagged cells, pass 1 kind 2, pass 2 kind 0; past the first pass the search goes on only half the time
                    for (int pass = 0; pass < 3;
                                                    pass++) {
                        // A later pass runs only when the earlier ones found nothing, so flagged
                        // cells always win over kind 2, and kind 2 over kind 0.
                        if (candidateCells.count > 0) {
                            break;
                        }
                        if (pass == 1 && GameScreen.randomInt(100) < 50) {
                            break;
                        }
                        for (int i = 0; i < actors.count; i++) {
                            Lot enemy = (Lot) actors.items[i];
                            if (enemy.type == 2) {
                                for (int dir = 0; dir < Controller.adjacentOffsets.length; dir++) {
                                    int finalX = enemy.position[0] + Controller.adjacentOffsets[dir][0];
                                    int finalY = enemy.position[1] + Controller.adjacentOffsets[dir][1];
                                    // The width is taken from grid[0].length, which holds only
                                    // while every row has the same length.
                                    if (finalX >= 0 && finalX < game.grid[0].length && finalY >= 0 && finalY < game.grid.length) {
                                        TownTile candidateTile = game.grid[finalY][finalX];
                                        Unit chip = candidateTile.getMapchipData().getTarget();
                                        if (chip != null) {
                                            boolean add = false;
                                            if (pass == 0 && Flags.has(chip.getCellInfo().flags, 64)) {
                                                add = true;
                                            } else if (pass ==
                                                    1 && chip.getCellInfo().kind == 2) {
                                                add = true;
                                            } else if (pass == 2 && chip.getCellInfo().kind == 0) {
                                                add = true;
                                            }
                                            if (add) {
                                                boolean isSpawned = false;
                                                // A cell that already holds any actor, including the
                                                // type-2 ones being searched around, is not a
                                                // candidate.
                                                for (int j = 0; j < actors.count; j++) {
                                                    Lot existObject = (Lot) actors.items[j];
                                                    if (existObject.position[0] == candidateTile.position[0]
                                                                                                                        && existObject.position[1] == candidateTile.position[1]) {
                                                        isSpawned = true;
                                                        break;
                                                    }
                                                }
                                                if (!isSpawned) {
                                                    // Elements 3 and 4 of each resource entry are read
                                                    // as the x and y of a destination cell, and a cell
                                                    // taken that way is skipped too.
                                                    for (int j = 0; j < resources.count; j++) {
                                                        int[] resourceDestPos = (int[]) resources.items[j];
                                                        if (finalX == resourceDestPos[3]
                                                                                                                            && finalY == resourceDestPos[4]) {
                                                            isSpawned = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!isSpawned) {
                                                    // A cell next to two type-2 actors is added once for
                                                    // each, which doubles its weight in the random pick
                                                    // below.
                                                    candidateCells.add(candidateTile);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (candidateCells.count > 0) {
                        ObjectList adjobjs = candidateCells;
                        int randidx = GameScreen.randomInt(candidateCells.count);
                        TownTile crackTile = (TownTile) adjobjs.items[randidx];
                        Lot.create(3,
                                                crackTile.position[0], crackTile.position[1], null);
                        // Each spawn refills stats[28] from the current setting's maxProgress, so
                        // the next spawn is forced only after it has again fallen to zero or
                        // below.
                        stats[28] = getCurrentSetting().maxProgress;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the whole grid and raises eligible buildings by one typeId level. A tile is eligible
     * only when its chip data has offset 0 and a target with flag 2, and it has no type-2 or
     * type-3 occupant.
     */
    public final void upgradeBuildings() {
        for (int y = 0; y < game.grid.length; y++) {
            for (int x = 0; x < game.grid[y].length; x++) {
                TownTile tile = game.grid[y][x];
                Building data = tile.getMapchipData();
                Unit chip = data.getTarget();
                if (chip != null && data.offset == 0 && Flags.has(chip.flags, 2) && (tile.occupant == null || (tile.occupant.type != 2
                                                                && tile.occupant.type != 3))) {
                    long valen = 0;
                    long devan = 0;
                    int[] values = tile.getActiveStats();
                    // Weighted average of the active stats. For example, values {100, 200} with
                    // weights {1, 3} give (100 + 600) / 4 = 175. With all weights zero the average
                    // is 0, which never passes a threshold.
                    for (int i = 0; i < values.length; i++) {
                        devan += (long) chip.statWeights[i];
                        valen += (long) (values[i] * chip.statWeights[i]);
                    }
                    int average = devan > 0 ? (int) (valen / devan) : 0;
                    int levelup = Flags.has(data.flags, 32)
                            ? heartBreaks[chip.typeId] : levelCosts[chip.typeId];
                    if (chip.typeId <= 3
                                            && average > levelup) {
                        Unit newChip = Upgrade2
                                                .findUnit(chip.getCellInfo(), chip.typeId + 1, chip);
                        // The next level needs an existing unit for typeId + 1. It must also be
                        // within the cell's maxLevel, unless flag 32 is set or Unit.cheatMode is
                        // on.
                        if (newChip != null
                                                    && (Flags.has(data.flags, 32)
                                                                    || Unit.cheatMode
                                                                    || newChip.typeId <= chip.getCellInfo()
                                                                                    .maxLevel)) {
                            // The current unit's cooldown is the price. hasFlag decides whether it
                            // can be paid, and setPriority charges it only after the unit is
                            // placed.
                            int cost = chip.cooldown;
                            if (hasFlag(cost)) {
                                Unit.placeUnit(x, y, newChip, true, Unit.autoPlay
                                        ? 1 : 0, -1, true, false);
                                setPriority(cost);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In auto play only, deducts p from progressValues[15] without going below zero; 10 with p =
     * 25 becomes 0. Outside auto play nothing is charged.
     */
    public final void setPriority(int p) {
        if (Unit.autoPlay) {
            progressValues[15] = GameScreen.maxOf(progressValues[15] - p, 0);
        }
    }

    /**
     * Adds ad to progressValues[16], kept within 1 to 100, so even a large negative ad leaves it
     * at 1.
     */
    public final void addProgress(int ad) {
        progressValues[16] = GameScreen.clamp(progressValues[16] + ad, 1, 100);
        // progressValues[18] is a one-shot latch. The message, badge label and achievement 15 fire
        // only the first time the value reaches 100, and never again while the latch stays 1.
        if (progressValues[18] == 0 && progressValues[16] >= 100) {
            GameMessage msg = new GameMessage(74);
            // When progressValues[3] is -1, the subject is the last entry of game.actors, so that
            // array must not be empty then.
            msg.subject = progressValues[3] != -1 ? findBuilding(progressValues[3])
                            : BattleScreen.game.actors[BattleScreen.game.actors.length - 1];
            GameScreen.pushMessage(msg);
            ShopItem badge = BattleScreen.game.badges[0];
            BattleScreen.game.addLabelEntry(2, badge.name);
            Achievement.applyProgress(15, 1);
            Achievement.trigger(15);
            progressValues[18] = 1;
        }
    }

    /**
     * Adds ad to the score in stats[18], floored at zero.
     */
    public final void addScore(int ad) {
        int oldscore = stats[18];
        stats[18] = GameScreen.maxOf(stats[18]
                                                + ad, 0);
        // While stats[21] is below 500, every call, whatever ad is, adds 100 to stats[20] (capped
        // at 1000) and to stats[21]. Starting from 0 that is five calls. stats[22] mirrors
        // stats[20] and stats[23] stamps the current year and month.
        if (stats[21] < 500) {
            stats[20] =
                                    GameScreen.clamp(stats[20] + 100, 0, 1000);
            stats[21] += 100;
            stats[22] = stats[20];
            stats[23] = currentYearMonth();
        }
        // Crossing into a new 30-point band above the best score in attackCounts[9] records the
        // new best and adds the bands crossed to attackCounts[8]. For example, 55 to 95 adds 95 /
        // 30 - 55 / 30 = 3 - 1 = 2 when 95 beats the record.
        if (stats[18] / 30 != oldscore / 30 && stats[18] > attackCounts[9]) {
            attackCounts[9] = stats[18];
            int sa = stats[18] / 30 - oldscore / 30;
            attackCounts[8] += sa;
        }
    }

    public final int countItems(int p) {
        return levelIndexFor(rollStat(p));
    }

    /**
     * One turn: stats spread from each mode-0 tile to itself and its neighbours, new units are
     * placed, buildings are upgraded, and every actor's rating is refreshed.
     */
    public final void advanceTurn() {
        for (int y = 0; y < game.grid.length; y++) {
            for (int x = 0; x < game.grid[y].length; x++) {
                TownTile chip = game.grid[y][x];
                if (chip.mode == 0) {
                    Unit chipData = chip.getMapchipData().getTarget();
                    int[] v1 = chip.getActiveStats();
                    if (chipData != null) {
                        // The neighbourhood is chosen by chance, about one third each: dirs13 for
                        // rolls 0 to 32, dirs8 for 33 to 65, dirs5 for 66 to 99.
                        int r = GameScreen.randomInt(100);
                        int[][] dirs = r < 33 ? GameScreen.dirs13
                                                : (r < 66 ? GameScreen.dirs8 : GameScreen.dirs5);
                        for (int i = 0; i < dirs.length; i++) {
                            int xs = dirs[i][0] + x;
                            int ys = dirs[i][1] + y;
                            if (xs >= 0 && xs < game.grid[y].length && ys >= 0 && ys < game.grid.length) {
                                TownTile tile2 = game.grid[ys][xs];
                                int[] v2 = tile2.getStats();
                                // The zero offset is the tile itself, whose own stats move by
                                // statGrowth. Every other offset pulls a neighbour toward this
                                // tile.
                                if (dirs[i][0] == 0 && dirs[i][1] == 0) {
                                    for (int pi = 0; pi < v2.length; pi++) {
                                        int pt = chipData.statGrowth[pi];
                                        if (pt != 0) {
                                            // Per-mille chance rising from 200 at |growth| 1 to
                                            // 500 at |growth| 10. A locked tile triples the step
                                            // and always hits, since randomInt(1000) is always
                                            // below 1000.
                                            int chancons = GameScreen.interpolate(Math.abs(pt), 1, 10,
                                                                            200, 500, true);
                                            if (chip.locked) {
                                                pt = pt * 3;
                                                chancons = 1000;
                                            }
                                            if (GameScreen.randomInt(1000) < chancons) {
                                                // The step is random from 1 to |pt| and takes the
                                                // growth's sign; pt = -4 gives -1 to -4.
                                                int target = GameScreen.randomInt(Math.abs(pt)) + 1;
                                                if (pt < 0) {
                                                    target *= -1;
                                                }
                                                v2[pi] = GameScreen.clamp(target
                                                                                + v2[pi], 0, 9999);
                                                // The stat is capped by the tile's own active value,
                                                // so growth never pushes it past v1.
                                                v2[pi] = GameScreen.clamp(v2[pi], 0, v1[pi]);
                                            }
                                        }
                                    }
                                    if (tile2.occupant != null) {
                                        if (tile2.occupant.type == 2
                                                                    && (Job.jobTwo.state == 3
                                                                                    || Job.jobThree.state == 3)) {
                                            if (Job.jobTwo.state == 3) {
                                                int lv2 = Job
                                                                                .jobTwo
                                                                                .getLevelValue();
                                                int rate = Job.jobTwo.calcValue(lv2, 10);
                                                // Job two adds a share of stat 0: rate percent at
                                                // 100, falling toward 1 percent at 9999, and always
                                                // at least 1. For example, rate 10 on 100 adds 10,
                                                // giving 110. Stat 5 gets the same from job three
                                                // below, and each is capped at the active value.
                                                v2[0] = GameScreen.clamp(GameScreen
                                                                                .maxOf(GameScreen.interpolate(v2[0], 100,
                                                                                                9999, rate, 1, true)
                                                                                                * v2[0] / 100, 1)
                                                                                + v2[0], 0, 9999);
                                                v2[0] = GameScreen.clamp(v2[0], 0, v1[0]);
                                            }
                                            if (Job.jobThree.state == 3) {
                                                int lv3 = Job
                                                                                .jobThree
                                                                                .getLevelValue();
                                                int rate = Job
                                                                .jobThree
                                                                .calcValue(lv3, 11);
                                                v2[5] = GameScreen.clamp(GameScreen
                                                                                .maxOf(GameScreen.interpolate(v2[5], 100,
                                                                                                9999, rate, 1, true)
                                                                                                * v2[5] / 100, 1)
                                                                                + v2[5], 0, 9999);
                                                v2[5] = GameScreen.clamp(
                                                                        v2[5], 0, v1[5]);
                                            }
                                        }
                                    }
                                } else {
                                    // A neighbour's stat moves only while it is at or below this
                                    // tile's active value. The step is statGrowth plus one per 50
                                    // of gap; growth 2 with 300 against 100 gives 2 + 4 = 6.
                                    for (int pi = 0; pi < v1.length; pi++) {
                                        if (v1[pi] >= v2[pi]) {
                                            int pt = chipData.statGrowth[pi]
                                                                            + ((v1[pi] - v2[pi]) / 50);
                                            // A zero step with a gap can still become +1 by
                                            // chance. The chance runs from about 1 percent at a
                                            // gap of 1 up to 100 percent at a gap of 1000.
                                            if (pt == 0 && v1[pi] > v2[pi]) {
                                                int chancons = GameScreen.interpolate(
                                                                                        v1[pi] - v2[pi], 1000, 1,
                                                                                        100, 1, true);
                                                if (GameScreen.randomInt(100) < chancons) {
                                                    pt = 1;
                                                }
                                            }
                                            v2[pi] = GameScreen.clamp(pt + v2[pi],
                                                                            0, 9999);
                                            // The neighbour never ends above this tile's active
                                            // value, and a negative growth can lower it instead.
                                            v2[pi] = GameScreen.clamp(v2[pi],
                                                                            0, v1[pi]);
                                        }
                                    }
                                }
                            }
                        }
                        // The level is recomputed once per tile, after all of its offsets have
                        // been applied.
                        chip.updateLevel();
                    }
                }
            }
        }
        int bonus = 0;
        // In auto play with job one at state 3, bonus adds extra chooseTarget calls and extra
        // placement attempts.
        if (Unit.autoPlay && Job.jobOne.state == 3) {
            int lv1 = Job.jobOne.getLevelValue();
            bonus = Job.jobOne.calcValue(lv1, 5);
        }
        for (int i = 0; i < 1 + bonus; i++) {
            chooseTarget((Upgrade2) null);
        }
        int gen = GameScreen.randomInt(4) + 10;
        if (gen % 10 >= 5) {
            gen += 10;
        }
        int maxcount = (gen - gen % 10) / 10;
        // Each attempt places at most one spawnUnit.
        for (int i = 0; i < maxcount + bonus; i++) {
            // First choice: an empty tile with two usable neighbours that lies between special tiles
            TownTile emptyTile = null;
            for (int y = 0; y < game.grid.length; y++) {
                for (int x = 0; x < game.grid[y].length; x++) {
                    // Once a tile is found, each remaining row stops at its first cell, so the
                    // first match in row order wins.
                    if (emptyTile != null) {
                        break;
                    }
                    TownTile c3 = game.grid[y][x];
                    Unit chip2 = c3.getMapchipData().getTarget();
                    if (c3.resident == null && chip2 != null
                                                    && chip2.getCellInfo().category == 0) {
                        int t = 0;
                        for (int i2 = 0; i2 < GameScreen.dirs4.length; i2++) {
                            int xs = GameScreen.dirs4[i2][0] + x;
                            int ys = GameScreen.dirs4[i2][1] + y;
                            if (xs >= 0 && xs < game.grid[0].length
                                                            && ys >= 0
                                                            && ys < game.grid.length) {
                                Unit tmap = game.grid[ys][xs]
                                                        .getMapchipData().getTarget();
                                if (tmap != null
                                                                && tmap.getCellInfo().category != 2) {
                                    t++;
                                }
                            }
                        }
                        // t == 2 means exactly two in-range neighbours carry a unit whose category
                        // is not 2.
                        if (t == 2) {
                            for (int i2 = 0; i2 < GameScreen.dirs4.length; i2++) {
                                int xs = GameScreen.dirs4[i2][0] + x;
                                int ys = GameScreen.dirs4[i2][1] + y;
                                if (xs >= 0 && xs < game.grid[0].length
                                                                && ys >= 0
                                                                && ys < game.grid.length) {
                                    if (game.grid[ys][xs].isSpecial()) {
                                        int xs2 = xs
                                                                        + GameScreen.dirs4[i2][0];
                                        int ys2 = ys
                                                                        + GameScreen.dirs4[i2][1];
                                        if (xs2 >= 0
                                                                            && xs2 < game.grid[0].length
                                                                            && ys2 >= 0
                                                                            && ys2 < game.grid.length
                                                                            && game.grid[ys2][xs2]
                                                                                                    .isSpecial()) {
                                            // Maps a dirs4 index to its opposite (0 to 2, 2 to 0,
                                            // 1 to 3, 3 to 1), so dirs4 must list opposite
                                            // directions two places apart.
                                            int ii = i2 == 0 || i2 == 2
                                                                                ? 2 - i2 : 4 - i2;
                                            int xs3 = x + GameScreen.dirs4[ii][0];
                                            int ys3 = y + GameScreen.dirs4[ii][1];
                                            if (xs3 >= 0
                                                                                && xs3 < game.grid[0].length
                                                                                && ys3 >= 0
                                                                                && ys3 < game.grid.length
                                                                                && game.grid[ys3][xs3]
                                                                                                        .isSpecial()) {
                                                emptyTile = c3;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (emptyTile != null) {
                Unit.applyPlacement(emptyTile.position,
                                        Unit.spawnUnit, true, 1, -1, null, true, false);
            } else {
                // Second choice: an empty tile between two tiles that carry flag 512
                emptyTile = null;
                for (int y = 0; y < game.grid.length; y++) {
                    for (int x = 0; x < game.grid[y].length; x++) {
                        if (emptyTile != null) {
                            break;
                        }
                        TownTile c3 = game.grid[y][x];
                        Unit chip2 = c3.getMapchipData().getTarget();
                        if (c3.resident == null && chip2 != null
                                                        && chip2.getCellInfo().category == 0) {
                            for (int i2 = 0; i2 < GameScreen.dirs4.length; i2++) {
                                int xs = GameScreen.dirs4[i2][0] + x;
                                int ys = GameScreen.dirs4[i2][1] + y;
                                if (xs >= 0 && xs < game.grid[0].length
                                                                && ys >= 0 && ys < game.grid.length) {
                                    if (Flags.has(
                                                            game.grid[ys][xs]
                                                                            .getMapchipData().flags,
                                                            512)) {
                                        int ii = i2 == 0 || i2 == 2
                                                                        ? 2 - i2 : 4 - i2;
                                        int xs2 = x + GameScreen.dirs4[ii][0];
                                        int ys2 = y + GameScreen.dirs4[ii][1];
                                        if (xs2 >= 0
                                                                            && xs2 < game.grid[0].length
                                                                            && ys2 >= 0
                                                                            && ys2 < game.grid.length
                                                                            && Flags.has(
                                                                                                    game.grid[ys2][xs2]
                                                                                                                            .getMapchipData().flags,
                                                                                                    512)) {
                                            emptyTile = c3;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (emptyTile != null) {
                    Unit.applyPlacement(emptyTile.position,
                                            Unit.spawnUnit, true, 1, -1, null, true, false);
                } else {
                    // Last choice: rate every placeable tile by its surroundings and pick one with falling chance
                    if (flaggedCells.count > 0) {
                        flaggedCells.clear();
                    }
                    for (int y = 0; y < game.grid.length; y++) {
                        for (int x = 0; x < game.grid[y].length; x++) {
                            TownTile c3 = game.grid[y][x];
                            if (Controller
                                                    .canPlaceAt(c3.position, false, null, 0)) {
                                flaggedCells.add(c3);
                            }
                        }
                    }
                    // With no placeable tile, this attempt is dropped and the loop moves on.
                    if (flaggedCells.count == 0) {
                        continue;
                    }
                    for (int ii = 0; ii < flaggedCells.count; ii++) {
                        TownTile planet = (TownTile) flaggedCells.items[ii];
                        int[][] dirs = GameScreen.dirs24;
                        int t = 0;
                        for (int i2 = 0; i2 < dirs.length; i2++) {
                            int xs = planet.position[0] + dirs[i2][0];
                            int ys = planet.position[1] + dirs[i2][1];
                            if (xs >= 0 && xs < game.grid[0].length && ys >= 0 && ys < game.grid.length) {
                                Unit tmap = game.grid[ys][xs]
                                                        .getMapchipData().getTarget();
                                // Counts in-range tiles of the 24-cell area whose unit has flag 16
                                // but not flag 4. Tiles with no unit never count.
                                if ((tmap == null
                                                                || Flags.has(tmap.flags, 16))
                                                                && tmap != null
                                                                && !Flags.has(tmap.flags, 4)) {
                                    t++;
                                }
                            }
                        }
                        // Base score in percent: t from 0 to 20 maps to 0 to 100, so 10 such tiles
                        // give about 50.
                        int p = GameScreen.interpolate(t, 0, 20, 0, 100, true);
                        int[][][] puDirs = Unit.sideNeighborOffsets;
                        boolean all = false;
                        for (int bi = 0; bi < puDirs.length; bi++) {
                            boolean f4 = true;
                            for (int j = 0; j < puDirs[bi].length; j++) {
                                int xs = planet.position[0] + puDirs[bi][j][0];
                                int ys = planet.position[1] + puDirs[bi][j][1];
                                if (!(xs >= 0 && xs < game.grid[0].length
                                                                    && ys >= 0 && ys < game.grid.length)) {
                                    f4 = false;
                                    break;
                                }
                                if (!(Flags.has(
                                                                        game.grid[ys][xs]
                                                                                        .getMapchipData().flags,
                                                                        1))) {
                                    f4 = false;
                                    break;
                                }
                            }
                            if (f4) {
                                all = true;
                                break;
                            }
                        }
                        int[][][] ppus = Unit.straightOffsets;
                        int cc = 0;
                        for (int bi = 0; bi < ppus.length; bi++) {
                            boolean f4 = true;
                            for (int j = 0; j < ppus[bi].length; j++) {
                                int xs = planet.position[0] + ppus[bi][j][0];
                                int ys = planet.position[1] + ppus[bi][j][1];
                                if (!(xs >= 0 && xs < game.grid[0].length
                                                                    && ys >= 0 && ys < game.grid.length)) {
                                    f4 = false;
                                    break;
                                }
                                if (!(Flags.has(
                                                                        game.grid[ys][xs]
                                                                                        .getMapchipData().flags,
                                                                        1))) {
                                    f4 = false;
                                    break;
                                }
                            }
                            if (f4) {
                                cc = 1;
                                break;
                            }
                        }
                        int cc2 = 0;
                        for (int bi = 0; bi < GameScreen.dirs4.length; bi++) {
                            int xs = planet.position[0]
                                                            + GameScreen.dirs4[bi][0];
                            int ys = planet.position[1]
                                                            + GameScreen.dirs4[bi][1];
                            if (xs >= 0 && xs < game.grid[0].length
                                                            && ys >= 0 && ys < game.grid.length) {
                                if (Flags.has(
                                                                        game.grid[ys][xs]
                                                                                        .getMapchipData().flags,
                                                                        1)) {
                                    cc2 = 1;
                                    break;
                                }
                            }
                        }
                        int[][][] corners = Unit.cornerOffsets;
                        boolean all3 = false;
                        for (int bi = 0; bi < corners.length; bi++) {
                            boolean f4 = true;
                            for (int j = 0; j < corners[bi].length; j++) {
                                int xs = planet.position[0] + corners[bi][j][0];
                                int ys = planet.position[1] + corners[bi][j][1];
                                if (!(xs >= 0 && xs < game.grid[0].length
                                                                    && ys >= 0 && ys < game.grid.length)) {
                                    f4 = false;
                                    break;
                                }
                                if (!(Flags.has(
                                                                        game.grid[ys][xs]
                                                                                        .getMapchipData().flags,
                                                                        1))) {
                                    f4 = false;
                                    break;
                                }
                            }
                            if (f4) {
                                all3 = true;
                                break;
                            }
                        }
                        // Modifiers apply in order, with integer division at each step. For
                        // example, 50 with all, cc and a flag-1 side neighbour goes to 40, then
                        // 60, then 72. A match in cornerOffsets would then cut it to 28.
                        if (all) {
                            p = p * 80 / 100;
                        }
                        if (cc != 0) {
                            p = p * 150 / 100;
                        }
                        p = cc2 != 0 ? p * 120 / 100 : p * 80 / 100;
                        if (all3) {
                            p = p * 40 / 100;
                        }
                        // lastRevenue on each candidate is overwritten with this score.
                        planet.lastRevenue = p;
                    }
                    // Sorts the candidates by score, highest first; tiles with equal scores may
                    // change order.
                    for (int i2 = 0;
                                                    i2 < flaggedCells.count - 1; i2++) {
                        for (int j = flaggedCells.count - 1; j > i2; j--) {
                            TownTile ds1 = (TownTile) flaggedCells.items[i2];
                            TownTile ds2 = (TownTile) flaggedCells.items[j];
                            if (ds2.lastRevenue > ds1.lastRevenue) {
                                flaggedCells.items[i2] = ds2;
                                flaggedCells.items[j] = ds1;
                            }
                        }
                    }
                    TownTile selected = null;
                    int sh = 50;
                    // The first candidate is taken with chance 50, the next 25, then 12, then 6,
                    // and 5 for each one after. The walk can end with none taken.
                    for (int i2 = 0;
                                                    i2 < flaggedCells.count; i2++) {
                        if (GameScreen.randomInt(100) < sh) {
                            selected = (TownTile) flaggedCells.items[i2];
                            break;
                        }
                        sh = GameScreen.maxOf(sh / 2, 5);
                    }
                    // A chosen tile is used only with a score of at least 5 and a further 70
                    // percent roll.
                    if (selected != null
                                                    && selected.lastRevenue >= 5
                                                    && GameScreen.randomInt(100) >= 30) {
                        // Only this last choice is checked against hasFlag and charged through
                        // setPriority; the first two place without cost.
                        int cost = Unit.spawnUnit.cooldown;
                        if (hasFlag(cost)) {
                            Unit.applyPlacement(selected.position,
                                                    Unit.spawnUnit, true, 1, -1, null, true,
                                                    false);
                            setPriority(cost);
                        }
                    }
                }
            }
        }
        upgradeBuildings();
        if (Unit.autoPlay) {
            markConnected();
        }
        // Type-2 actors first take stats from the resident of the tile they stand on. Every
        // actor's rating is then refreshed, after all of this turn's placements and upgrades.
        for (int i = 0; i < actors.count; i++) {
            Lot Object = (Lot) actors.items[i];
            if (Object.type == 2) {
                Object.refreshStats(game.grid[Object.position[1]][Object.position[0]].resident);
            }
            Object.updateRating();
        }
    }
}
