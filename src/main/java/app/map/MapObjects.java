package app.map;

import app.core.GameScreen;
import app.model.Achievement;
import app.model.Customer;
import app.model.Job;
import app.model.Piece;
import app.model.Staff;
import app.model.Store;
import app.model.StoreType;

import kairo.android.graphics.geom.MapPoint;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class MapObjects {

    public static GameScreen game;
    public static MapPoint cameraPos;
    public static MapPoint mapCenter;
    public static final float tileOffsets[][] = {
            {-MapObjects.tileSize / 2.0F, MapObjects.tileSize / 2.0F, MapObjects.tileSize, MapObjects.tileSize},
            {-MapObjects.tileSize / 2.0F, MapObjects.tileSize / 2.0F, MapObjects.tileSize, MapObjects.tileSize}};
    public static int globalState = 0;
    public static int globalSubState = 0;
    /**
     * Percentages for a positive stats[44]. For example, a ratio of 300 becomes 300*100/150 = 200
     * at 0, and 150 at 100.
     */
    public static final int[] scoreBonusRange = {150, 200};
    /**
     * Percentages for a negative stats[44]. For example, a ratio of 300 becomes 428 at 0 and 600
     * at -100.
     */
    public static final int[] rentCapacities = {70, 50};
    public static final String[][] balloonTexts = {{"!", "!!", "!!!"}, {"ZZZ", "\u6211\u6765\u4e86!"}};
    public static long[] moneyCaps = {5000L, 200000L};
    /**
     * Only index 1 is read in this class, as the cap on group size.
     */
    public static int[] spawnDelayRange = {20, 80};
    public static int[] salesRanges = {6, 80};
    public static int extraSpawnChance = 0;
    public static int expStep = 5;
    public static int goalRate = 50;
    public static int maxDivisor = 15;
    public static int fineRate = 10;
    public static int maxStaff = 50;
    /**
     * Must stay ascending, because levelOf returns at the first threshold above the value.
     */
    public static final int[] levelThresholds = {125, 250, 375, 625, 1000, 1500, 2500};
    /**
     * These scratch buffers are shared by every caller, so a result left in them is overwritten by
     * the next call.
     */
    private static MapPoint scratchPoint = new MapPoint();
    private static int[] scratchCellA = new int[2];
    private static int[] scratchCellB = new int[2];

    public int[] buildingLevels;
    public ObjectList eventQueue;
    public ObjectList buildings;
    public int[] levels;
    public int counters[];
    public int subPhase;
    public int actionHistory[][][];
    public UiLayer background;
    public int phase;
    public int[] gridPosition;
    public int[] positionCache;
    public ObjectList lots;
    public ObjectList props;
    public int indices[];
    public ObjectList buffList;
    public ObjectList animList;
    public int activeUnit;
    public int[] stats;
    public ObjectList buildQueue;
    public boolean active;
    public boolean dirty = false;
    public int[] bounds = new int[4];
    private ObjectList itemsA = new ObjectList<>();
    private ObjectList candidateUnits = new ObjectList<>();
    public int guestCapacity = 0;
    public int normalGuestCount = 0;
    public int crowdPercent = 0;
    public int eliteThreshold = 25;

    /** Recomputes the movement costs and blocked edges of every tile used for path finding. */
    public static void applyTileModifiers(GameMap map) {
        // Set before the cost loops, because they copy piece speeds into the tiles. The slow speed
        // applies from day stats[2]-5 to stats[3]-5, or always when stats[3] is -1. For example,
        // with stats[2]=10 and stats[3]=20 it applies on days 5 to 15.
        int day = game.displayHandler.getDay();
        if ((day >= getInstance().stats[2] - 1 - 4 && day <= getInstance().stats[3] - 1 - 4) || getInstance().stats[3] == -1) {
            Piece.templateSix.speed = 1050;
        } else {
            Piece.templateSix.speed = 50;
        }
        for (int i = 0; i < map.tiles.length; i++) {
            for (int j = 0; j < map.tiles[i].length; j++) {
                if (map.tiles[i][j].wallId == -1) {
                    Piece wall = map.cells[i / 2][j / 2].getFloor();
                    for (int k = 0; k < map.tiles[i][j].moveCosts.length; k++) {
                        map.tiles[i][j].moveCosts[k] = wall.speed;
                    }
                } else {
                    for (int k = 0; k < map.tiles[i][j].moveCosts.length; k++) {
                        map.tiles[i][j].moveCosts[k] = game.walls[map.tiles[i][j].wallId].speed;
                    }
                }
                // Weights are reset to 100 on every call, so the overrides below never carry over
                // from an earlier call.
                for (int k = 0; k < map.tiles[i][j].moveCosts.length; k++) {
                    map.tiles[i][j].weights[k] = 100;
                }
            }
        }

        for (int i = 0; i < map.characters.size; i++) {
            MapTile m = (MapTile) map.characters.items[i];
            // Pieces with flag 256 multiply the cost of one travel direction by 600 over a 3x5
            // strip beside them. The multiplication works on the base costs set above, so
            // overlapping strips compound, for example two strips give 360000. Tiles of the strip
            // that fall outside the map are skipped.
            if (BitFlags.has(m.getPiece().flags, 256)) {
                if (m.mode2 == 0 || m.mode2 == 2) {
                    int hh = 0;
                    for (int cc = 0; cc < 3; cc++) {
                        for (int ll = 0; ll < 5; ll++) {
                            boolean shouldH = false;
                            if (m.mode2 == 0) {
                                shouldH = ll >= 3;
                            } else {
                                shouldH = ll <= 1;
                            }
                            if (!shouldH) {
                                continue;
                            }
                            int vv = m.position[0] - 2 + ll;
                            int pp = m.position[1] + 1 - cc;
                            if (m.mode2 == 0) {
                                hh = 1;
                            } else {
                                hh = 3;
                            }
                            if (vv >= 0 && vv < map.tiles[0].length && pp >= 0 && pp < map.tiles.length) {
                                map.tiles[pp][vv].moveCosts[hh] *= 600;
                            }
                        }
                    }
                } else {
                    int hh = 0;
                    for (int cc = 0; cc < 5; cc++) {
                        for (int ll = 0; ll < 3; ll++) {
                            boolean shouldH = false;
                            if (m.mode2 == 1) {
                                shouldH = cc <= 1;
                            } else {
                                shouldH = cc >= 3;
                            }
                            if (!shouldH) {
                                continue;
                            }
                            int vv = m.position[0] - 1 + ll;
                            int pp = m.position[1] + 2 - cc;
                            if (m.mode2 == 1) {
                                hh = 0;
                            } else {
                                hh = 2;
                            }
                            if (vv >= 0 && vv < map.tiles[0].length && pp >= 0 && pp < map.tiles.length) {
                                map.tiles[pp][vv].moveCosts[hh] *= 600;
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < map.facilities.size; i++) {
            Agent f = (Agent) map.facilities.items[i];
            // The fixed costs from here on are assignments, so they replace any x600 multiplier
            // from the strips above. Keep them after the multiplier step.
            if (f.state == 2) {
                for (int k = 0; k < map.tiles[f.cell[1]][f.cell[0]].moveCosts.length; k++) {
                    map.tiles[f.cell[1]][f.cell[0]].moveCosts[k] = 5000;
                    map.tiles[f.cell[1]][f.cell[0]].weights[k] = 5000;
                }
            }
        }

        for (int i = 0; i < map.getOccupants().size; i++) {
            int[][] saved = ((MapTile) map.getOccupants().items[i]).getCells();
            for (int k = 0; k < saved.length; k++) {
                // A cell list is ended by an entry whose x is -1, so nothing after the first -1 is
                // read.
                if (saved[k][0] != -1) {
                    for (int v = 0; v < map.tiles[saved[k][1]][saved[k][0]].moveCosts.length; v++) {
                        map.tiles[saved[k][1]][saved[k][0]].moveCosts[v] = 1000000;
                        map.tiles[saved[k][1]][saved[k][0]].weights[v] = 1000000;
                    }
                } else {
                    break;
                }
            }
        }
        boolean inStage = map.currentStage != null && (map.currentStage.getInfo().category == 2);
        for (int i = 0; i < map.rides.size; i++) {
            int[] footRide = ((int[]) (((Object[]) map.rides.items[i])[0]));
            if (footRide[1] == 1 && !inStage) {
                int posX = footRide[2];
                if (posX != -1) {
                    int posY = footRide[3];
                    int k = footRide[0] == 0 ? 3 : 0;
                    map.tiles[posY][posX].moveCosts[k] = 10000000;
                }
            }
        }

        for (int i = 0; i < map.cells.length; i++) {
            for (int j = 0; j < map.cells[i].length; j++) {
                Route r = map.cells[i][j];
                for (int v = 0; v < r.wallIds.length; v++) {
                    if (r.wallIds[v] != -1) {
                        Piece p = game.walls[r.wallIds[v]];
                        if ((p.kind == 5 && (r.wallSides[v] == 2 || r.wallSides[v] == 3)) || (p.kind == 6 && (r.wallSides[v] == 0 || r.wallSides[v] == 1))) {
                            continue;
                        }
                        // each cell spans 2x2 tiles; pick the tile the wall segment sits on
                        int cellX = j * 2;
                        int cellY = i * 2;
                        // Each cell spans 2x2 tiles and has two wall slots per side; slots 0 and 7
                        // sit on the tile at offset (0,1), 1 and 2 at (1,1), 3 and 4 at (1,0), 5
                        // and 6 at (0,0). For example, cell row 1, column 2 with slot 3 lands on
                        // tile x=5, y=2.
                        if (v == 0 || v == 7) {
                            cellY += 1;
                        } else if (v == 1 || v == 2) {
                            cellX += 1;
                            cellY += 1;
                        } else if (v == 3 || v == 4) {
                            cellX += 1;
                        } else if (!(v == 5 || v == 6)) {
                            cellX = 0;
                            cellY = 0;
                        }
                        int realV = v / 2;
                        map.tiles[cellY][cellX].blocked[realV] = true;
                        int nx = cellX + GameScreen.dirs4[realV][0];
                        int ny = cellY + GameScreen.dirs4[realV][1];
                        if (map.isInsideDouble(nx, ny)) {
                            // Blocks the same edge from the neighbouring tile as well, using the
                            // opposite direction: 0 and 2 swap, and 1 and 3 swap.
                            int side;
                            if (realV == 0 || realV == 2) {
                                side = 2 - realV;
                            } else {
                                side = 4 - realV;
                            }
                            map.tiles[ny][nx].blocked[side] = true;
                        }
                    }

                }
            }
        }
        for (int i = 0; i < map.tiles.length; i++) {
            for (int j = 0; j < map.tiles[i].length; j++) {
                TileInfo top = map.tiles[i][j];
                // A floor without flag 8 blocks all four edges of the tile, in both directions.
                boolean passable = BitFlags.has(map.cells[i / 2][j / 2].getFloor().flags, 8);
                if (!passable) {
                    for (int k = 0; k < GameScreen.dirs4.length; k++) {
                        top.blocked[k] = true;
                        int nx = j + GameScreen.dirs4[k][0];
                        int ny = i + GameScreen.dirs4[k][1];
                        if (nx >= 0 && nx < map.tiles[0].length && ny >= 0 && ny < map.tiles.length) {
                            TileInfo sec = map.tiles[ny][nx];
                            int side;
                            if (k == 0 || k == 2) {
                                side = 2 - k;
                            } else {
                                side = 4 - k;
                            }
                            sec.blocked[side] = true;
                        }
                    }
                }
            }
        }
    }

    public static void locateTile(MapPoint cell, int[] outTile) {
        toGridCell(cell, scratchCellA);
        toScreenPos(scratchCellA, outTile);
    }

    /** Level index for a value: table steps first, then one level per further 100. */
    public static int levelOf(int value) {
        int level;
        // Returns the first index whose threshold exceeds the value. For example, 124 gives 0 and
        // 300 gives 2.
        for (level = 0; level < levelThresholds.length; level++) {
            if (value < levelThresholds[level]) {
                return level;
            }
        }
        level = GameScreen.minInt(levelThresholds.length - 1
                + (value - (levelThresholds[levelThresholds.length - 1] - 1)) / 100 + 1, levelThresholds.length - 1);
        return level;
    }

    public static void centerCamera(GameMap map) {
        // For example, a grid of 10x10 cells centres at (400, 0).
        mapCenter.x = map.cells[0].length * 20 + map.cells.length * 20;
        mapCenter.y = -map.cells[0].length * 10 + map.cells.length * 10;
        cameraPos.x = mapCenter.x;
        cameraPos.y = mapCenter.y;
        map.setCameraPosition(cameraPos);
        map.setCameraTarget(cameraPos);
        map.setViewMode(game.displayHandler.viewMode);
    }

    public static void pickTile(MapPoint screenPoint, int[] outTile) {
        scratchCellB[0] = (int) screenPoint.x;
        scratchCellB[1] = (int) screenPoint.y;
        cellToIso(scratchCellB, scratchPoint);
        toTileCoords(scratchPoint, outTile);
    }

    private void spawnWave2(GameMap map) {
        int demandLevel;
        // currentWave counts down once per call, and a spawn runs only when it reaches 0. If it is
        // already 0, the spawn runs on this call. The new countdown is stored below.
        if (map.currentWave > 0) {
            map.currentWave--;
        }
        if (map.currentWave > 0) {
            return;
        }
        normalGuestCount = 0;
        guestCapacity = 0;
        crowdPercent = 0;
        int avgDayOver100 = 0;
        for (int i = 0; i < map.getGuests().size; i++) {
            Staff s = ((City) map.getGuests().items[i]).getStaff();
            if (s.category == 0) {
                normalGuestCount++;
            } else if (s.category == 2) {
                avgDayOver100++;
            }
        }
        boolean mayAttackFromRoad = isNearWall(map);
        // Demand times 100 is mapped from the moneyCaps span onto salesRanges. For example, demand
        // 50 gives 6 and demand 2000 gives 80.
        guestCapacity = (int) GameScreen.interpolate(((long) game.grid[map.currentStage.location[1]][map.currentStage.location[0]].getDemand() * 100), moneyCaps[0], moneyCaps[1], salesRanges[0], salesRanges[1], true);
        // Without capacity, crowdPercent stays 0 and no division by zero happens.
        if (guestCapacity > 0) {
            crowdPercent = normalGuestCount * 100 / guestCapacity;
        }
        int maxEnemyPower = map.score;
        Customer path = game.paths[map.currentStage.pathIds[0]];
        int thresholdRatio = 1;
        if (path.capacity != 0) {
            // A path capacity of 0 leaves the ratio at 1. Otherwise, for example, a score of 500
            // with capacity 1000 gives 50.
            thresholdRatio = maxEnemyPower * 100 / path.capacity;
        }
        thresholdRatio = thresholdRatio * 100 / map.getRatio(true);
        int day = game.displayHandler.getDay();
        // With stats[3] of -1, difficulty 3 multiplies the countdown by 10 (100/fineRate) and
        // difficulty 2 by 2 (100/maxStaff).
        if (stats[3] == -1) {
            int egg = game.displayHandler.getDifficulty();
            if (egg == 3) {
                thresholdRatio = thresholdRatio * 100 / fineRate;
            } else if (egg == 2) {
                thresholdRatio = thresholdRatio * 100 / maxStaff;
            }
        } else if (day >= stats[2] - 1 - 1) {
            if (day < stats[2]) {
                thresholdRatio = thresholdRatio * 100 / GameScreen.interpolate(day, stats[2] - 1 - 2, stats[2] - 1, expStep, goalRate, true);
            } else if (day < stats[3] - 2) {
                thresholdRatio = thresholdRatio * 100 / 100;
            } else if (day < stats[3]) {
                thresholdRatio = thresholdRatio * 100 / GameScreen.interpolate(day, stats[3] - 2, stats[3], maxDivisor, expStep, true);
            } else {
                thresholdRatio = thresholdRatio * 100 / expStep;
            }
        } else {
            thresholdRatio = thresholdRatio * 100 / expStep;
        }
        demandLevel = game.grid[map.currentStage.location[1]][map.currentStage.location[0]].getDemand();
        // Each lot in state 3 scales the countdown by up to 2x, and each lot works on the value
        // the previous one left, so several lots compound. With progress complete and a demand
        // ratio of 2, the weight is -5, which adds 5%.
        for (int i = 0; i < lots.size; i++) {
            Lot vt = (Lot) lots.items[i];
            if (vt.state == 3) {
                int demand = game.grid[vt.location[1]][vt.location[0]].getDemand();
                float demandRatio;
                if (demand == 0) {
                    demandRatio = 2.0F;
                } else {
                    demandRatio = demandLevel / (float) demand;
                }
                float demandWeight = GameScreen.interpolate(demandRatio, 0.5F, 2.0F, -15.0F, -5.0F, true);
                thresholdRatio = (int) GameScreen.interpolate(GameScreen.interpolate(vt.progress[3], 0.0F, vt.progress[2], -1.0F, demandWeight, true), 0.0F, -100.0F, thresholdRatio, thresholdRatio * 2, true);
            }
        }
        if (game.displayHandler.isBonusEnabled()) {
            if (stats[44] > 0) {
                thresholdRatio = GameScreen.interpolate(stats[44], 0, 100, thresholdRatio * 100 / scoreBonusRange[0], thresholdRatio * 100 / scoreBonusRange[1], true);
            } else if (stats[44] < 0) {
                thresholdRatio = GameScreen.interpolate(stats[44], 0, -100, thresholdRatio * 100 / rentCapacities[0], thresholdRatio * 100 / rentCapacities[1], true);
            }
        }
        map.currentWave = GameScreen.minInt(thresholdRatio, 400);
        boolean eliteKeihi;
        // An elite group is forced when normal guests are not allowed. Otherwise its chance falls
        // from 60% at stats[20]=0 to 10% at 1000, but only while fewer than eliteThreshold
        // category-2 guests are present.
        if (!game.displayHandler.allowsNormal(mayAttackFromRoad)) {
            eliteKeihi = true;
        } else if (avgDayOver100 < eliteThreshold) {
            int halfP = GameScreen.interpolate(stats[20], 0, 1000, 60, 10, true);
            eliteKeihi = GameScreen.randomInt(100) < halfP;
        } else {
            eliteKeihi = false;
        }
        int groupSize = map.maxGuests;
        // stats[44] scales the group size to 150-200%, capped at spawnDelayRange[1], which is 80.
        if (stats[44] > 0) {
            groupSize = GameScreen.minInt(GameScreen.interpolate(stats[44], 0, 100, scoreBonusRange[0], scoreBonusRange[1], true) * groupSize / 100, spawnDelayRange[1]);
        }
        if (normalGuestCount + avgDayOver100 < map.maxGuests) {
            if (candidateUnits.size > 0) {
                candidateUnits.clear();
            }
            if (itemsA.size > 0) {
                itemsA.clear();
            }
            Staff aval;
            // An actor with spawnState 1 takes priority and is the only candidate, because the
            // loop stops at the first one. The capped spawnState 2 pool is used only when none is
            // found.
            for (int i = 0; i < game.actors.length; i++) {
                aval = game.actors[i];
                if (aval.category == 0 && aval.kind == 2 && aval.spawnState == 1) {
                    candidateUnits.add(aval);
                    break;
                }
            }
            TownTile value = game.grid[map.currentStage.location[1]][map.currentStage.location[0]];
            int dd[] = value.getTraits();
            if (candidateUnits.size == 0) {
                for (int i = 0; i < game.actors.length; i++) {
                    aval = game.actors[i];
                    if (aval.category == 0 && aval.kind == 2 && aval.spawnState == 2 && aval.canAccept(value)) {
                        int enemies = 0;
                        for (int m = 0; m < map.visitors.size; m++) {
                            City ennemey = (City) map.visitors.items[m];
                            if (ennemey.status == 0) {
                                if (ennemey.getStaff().id == aval.id) {
                                    enemies++;
                                }
                            }
                        }
                        // Limits how many active visitors (status 0) may share one staff id. For
                        // example, rank 7 allows 3.
                        int maxE = aval.rank / 3 + 1;
                        if (stats[44] > 0) {
                            maxE = GameScreen.interpolate(stats[44], 0, 100, scoreBonusRange[0], scoreBonusRange[1], true) * groupSize / 100;
                        }
                        if (enemies < maxE) {
                            candidateUnits.add(aval);
                        }
                    }
                }
            }
            if (candidateUnits.size != 0) {
                // weight each candidate by how well its preferences match the tile, then pick one at random
                int oo = 0;
                for (int i = 0; i < candidateUnits.size; i++) {
                    Staff s = (Staff) candidateUnits.items[i];
                    float envar = 0;
                    float envar2 = 0;
                    for (int t = 0; t < dd.length; t++) {
                        envar += s.preferences[t] * dd[t];
                        envar2 += s.preferences[t];
                    }
                    int nValue = (int) (envar / envar2);
                    s.weight = nValue;
                    oo += nValue;
                }
                int mValue = GameScreen.randomInt(oo);
                int c = 0;
                for (int i = 0; i < candidateUnits.size; i++) {
                    Staff s = (Staff) candidateUnits.items[i];
                    // Roulette pick: weights are subtracted until the draw falls inside one. If
                    // none matches, the first candidate stays selected.
                    if (mValue < s.weight) {
                        c = i;
                        break;
                    } else {
                        mValue -= s.weight;
                    }
                }
                Staff c2 = (Staff) candidateUnits.items[c];
                itemsA.add(c2);
                // The companion chance adds 0-5% by rank 1-50. A companion entry is {actor id,
                // count}, and an id of -1 draws from the candidates.
                int chance_ente = MapObjects.extraSpawnChance;
                chance_ente += GameScreen.interpolate(c2.rank, 1, 50, 0, 5, true);
                if (c2.companions.length > 0 && GameScreen.randomInt(100) < chance_ente) {
                    int[] oferto = c2.companions[GameScreen.randomInt(c2.companions.length)];
                    for (int i = 0; i < oferto[1]; i++) {
                        Staff offerAlly;
                        if (oferto[0] == -1) {
                            offerAlly = (Staff) candidateUnits.items[GameScreen.randomInt(candidateUnits.size)];
                        } else {
                            offerAlly = game.actors[oferto[0]];
                        }
                        itemsA.add(offerAlly);
                    }
                }
                int eg = itemsA.size;
                Unit modInt = new Unit();
                modInt.type = Unit.chooseType(map);
                modInt.init();
                modInt.members = new City[eg];
                map.getGroups().add(modInt);
                // Decided while handling the leader at index 0 and never cleared, so when it is
                // set it also flags the leader and every follower.
                boolean eventLevel = false;
                int nn = 100;
                if (Job.jobFive.level == 3) {
                    int npr = Job.jobFive.getRank();
                    nn = Job.jobFive.getValue(npr, 13);
                }
                for (int i = 0; i < itemsA.size; i++) {
                    Staff staf = (Staff) itemsA.items[i];
                    City city = createActor(eliteKeihi ? 2 : 0, City.nextId(), staf.id, map, staf);
                    map.getGuests().add(city);
                    city.group = modInt;
                    city.groupIndex = i;
                    modInt.members[i] = city;
                    if (i == 0) {
                        modInt.leader = city;
                        if (eliteKeihi) {
                            city.setState(9);
                        } else {
                            city.enter();
                            for (int t = 0; t < modInt.slots.length; t++) {
                                modInt.advanceSlot();
                            }
                            if (!eliteKeihi && Job.jobFive.level == 3) {
                                int npr = Job.jobFive.getRank();
                                city.params[2] = Job.jobFive.getValue(npr, 12);
                            }
                        }
                        if (map.bonusMode && eg == 1 && GameScreen.randomInt(100) < 20) {
                            city.setAction(21);
                            city.flags = BitFlags.set(city.flags, 8192);
                        } else if (eliteKeihi) {
                            if (!map.bonusMode) {
                                if (eg == 1 && GameScreen.randomInt(100) < 10) {
                                    city.setAction(21);
                                    city.flags = BitFlags.set(city.flags, 8192);
                                }
                            }
                        }
                        if (!eliteKeihi && GameScreen.randomInt(100) < staf.vipChance * nn / 100) {
                            eventLevel = true;
                        }
                    } else {
                        // Followers take the leader's path. This works because the leader is
                        // always index 0 and is set first.
                        city.path.copyFrom(modInt.leader.path);
                    }
                    if (eventLevel) {
                        city.flags = BitFlags.set(city.flags, 262144);
                    }
                    // Marks the actor as spawned so the spawnState 1 priority search does not pick
                    // it again.
                    staf.spawnState = 2;
                }
                modInt.start();
                if (!eliteKeihi) {
                    Achievement.applyProgress(4, eg);
                    Achievement.trigger(4);
                }
            }
        }
    }

    private static void toTileCoords(MapPoint cell, int[] outTile) {
        // Each tile spans 100 units on x and z, and the cast truncates toward zero. So 250 maps to
        // 2, and -50 maps to 0.
        outTile[0] = (int) (cell.x / 100.0F);
        outTile[1] = (int) (cell.z / 100.0F);
    }

    private static String buildResultText(GameMap map) {
        String result = "向着目标达成通关努力吧!";
        // A schedule[3] of 1 or less skips the division and keeps the default text.
        if (map.currentStage.schedule[3] <= 1) {
            result = "向着目标达成通关努力吧!";
        } else {
            long perDrop = map.currentStage.salesFigures[2] / map.currentStage.schedule[3];
            long fakeCurrVar = perDrop * map.currentStage.schedule[1];
            float perSew = 1;
            // If there are no recorded sales, the ratio stays 1, which selects the third message.
            if (map.currentStage.salesFigures[0] > 0) {
                perSew = fakeCurrVar / map.currentStage.salesFigures[0];
            } else {
                perSew = 1;
            }
            if (perSew < 0.3f) {
                result = "<co=FF0000>超级大事件!!</co>";
            } else if (perSew < 0.6f) {
                result = "需要<co=FF0000>重新调整呢</co>!";
            } else if (perSew < 1.1f) {
                result = "要是能再多卖点就好了呢…";
            } else {
                result = "很顺利。就照这么走吧!";
            }
        }
        return result;
    }

    public static int scaleDifficulty(int level) {
        // Maps levels 0-1000 to 0-700 and 1000-9999 to 700-1000. For example, 500 gives 350.
        if (level < 1000) {
            return GameScreen.interpolate(level, 0, 1000, 0, 700, true);
        }
        return GameScreen.interpolate(level, 1000, 9999, 700, 1000, true);
    }

    /** Shares the store quota among store types by weight, based on the stores placed on the grid. */
    public static void distributeStoreQuotas() {
        int totalWeight = 0;
        for (int i = 0; i < game.stores.length; i++) {
            StoreType type = game.stores[i].getType();
            if (type.id != 8) {
                type.count = 0;
                totalWeight += type.weight;
            }
        }
        int placed = 0;
        for (int y = 0; y < game.grid.length; y++) {
            for (int x = 0; x < game.grid[y].length; x++) {
                Store store = game.grid[y][x].getBuilding().store;
                if (store != null) {
                    StoreType type = store.getType();
                    if (type.id != 8) {
                        type.count++;
                        placed++;
                    }
                }
            }
        }
        // The quota is at least 20. For example, 30 placed stores give 45, and weights 1 and 2
        // then receive 15 and 30. Integer division can leave the shares summing below the quota.
        int quota = GameScreen.maxInt(placed * 3 / 2, 20);
        for (int i = 0; i < game.storeTypes.length; i++) {
            StoreType type = game.storeTypes[i];
            if (type.id != 8) {
                if (totalWeight == 0) {
                    type.quota = 1;
                } else {
                    type.quota = type.weight * quota / totalWeight;
                }
                // Type 6 gets no further quota once 10 or more are placed.
                if (type.id == 6 && type.count >= 10) {
                    type.quota = 0;
                }
            }
        }
    }

    private void resetCursor(int scrollSpeed) {
        indices[0] = scrollSpeed;
        indices[1] = 0;
    }

}
