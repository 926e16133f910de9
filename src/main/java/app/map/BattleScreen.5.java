package app.map;

import app.core.GameScreen;
import app.game.GameMessage;
import app.game.Layout;
import app.game.PanelSize;
import app.game.SceneManager;
import app.model.Facility;
import app.model.Item;
import app.model.Job;
import app.model.Staff;
import app.model.Store;
import app.model.Unit;
import app.model.Upgrade;
import app.view.Screen;

import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;

public final class BattleScreen {

    public static GameScreen game;
    public static MapPoint cameraPos;
    public static MapPoint prevCameraPos;
    public static MapPoint cursorPos;
    public static int[] cursorPixel;
    public static int[] cursorScreen;
    public static int[] cursorTile;
    public static int[] cursorTarget;
    public static int spawnCount = 0;
    public static int selectedUnit = 0;
    public static final int[] layoutOffsets = {15, 135, 150};
    /** Random change range {min, max} per band of ten points. */
    public static final int[][] moodRanges = {{-3, 3}, {-4, 3}, {-4, 3}, {-5, 3}, {-5, 3}, {-6, 3}, {-6, 3},
            {-7, 3}, {-7, 2}, {-7, 2}};
    /** Price thresholds for the star tiers. */
    private static final int[] costLevels = {50, 200, 500, 1000};
    /** Star tier returned for each price bucket. */
    private static final int[] scoreMap = {2, 1, 0, 3};
    private static ObjectList candidateStores = new ObjectList<>();
    /** Score range {min, max}. */
    private static final int[] scoreRange = {100, 2000};
    /** Whether the camera is kept inside the map bounds. */
    public static boolean autoSave = true;
    /** Map bounds {{min x, max y}, {max x, min y}}. */
    public static int[][] bbox = {{0, 420}, {1380, -330}};
    /** Scratch point for coordinate conversion. */
    private static MapPoint swapPos = new MapPoint();
    public int[] screenState;
    public int[][] customers;
    public Staff selectedStaff;
    public ObjectList staffPool;
    public int[] config;
    public int[] flags;
    public ObjectList eventList;
    public ObjectList noticeList;
    public ObjectList recordList;
    public ObjectList rewardList;
    public ObjectList pageList;
    public ObjectList slotList;
    public int[] totals;
    public int[] counters;
    public int[] options;
    public long[] timestamps;
    public int[] records;
    public ObjectList messageList;
    public int[] targets;
    public int turn;
    public int[][][] layoutTable;
    public UiLayer input;
    /** Camera mode: 0 free, 1 following a unit, 2 moving to a target. */
    public int gameMode;
    public MapCursor followTarget;
    public MapTile hoverTile;
    public MapPoint stepVector;
    public int idleFrames;
    public int followFrames;
    protected long lastFrameTime;
    protected long frameDelta;
    public int stage;
    public ObjectList entryList;
    public ObjectList buildings;
    public ObjectList assignments;
    public int[] stats;
    public boolean editMode;
    public int[] queue;
    public ObjectList effectList;
    public ObjectList[] layerLists;
    public boolean visible;
    public int viewX = 0;
    public int viewY = 0;
    public int viewZ = 0;
    private int cursorX;
    private int cursorY;
    private final int[] edgeMargins;
    public float zoom;
    public int[] scratchPos;
    private int[][] cornerTiles;
    private int[][] cornerPositions;
    public int pageState;
    public int pageIndex;
    private ObjectList matchedTiles;

    /**
     * Rolls a customer's payment and returns the star tier it falls into.
     */
    private int getStarIndex(int customerIndex) {
        Item item;
        // An item index of -1 means no item, so the base price and the paid price are both 0.
        if (customers[customerIndex][0] != -1) {
            item = game.items[customers[customerIndex][0]];
        } else {
            item = null;
        }
        int basePrice;
        if (item != null) {
            basePrice = GameScreen.interpolate(customers[customerIndex][5], 0, 1000, item.priceRange[0],
                    item.priceRange[1], true);
        } else {
            basePrice = 0;
        }
        // Payment varies by up to 10% around the base price
        int price = GameScreen.clamp(GameScreen.interpolate(GameScreen.randomInt(100), 0, 99,
                basePrice - basePrice / 10, basePrice + basePrice / 10, true), 0, 9999);
        // The running total in slot 6 is capped at 9999, and each payment also sets slot 8 to 30.
        customers[customerIndex][6] = GameScreen.minInt(customers[customerIndex][6] + price, 9999);
        customers[customerIndex][8] = 30;

        // Prices that pass every threshold keep the last index, so the bucket for 500 and up
        // covers 1000 and more as well. For example, a price of 120 falls in bucket 1 and a price
        // of 1200 in bucket 3.
        int tier = costLevels.length - 1;
        for (int i = 0; i < costLevels.length; i++) {
            if (price < costLevels[i]) {
                tier = i;
                break;
            }
        }
        // 15% chance each to shift one tier up or down
        if (GameScreen.randomInt(100) < 15) {
            tier++;
        }
        int clamped = GameScreen.clamp(GameScreen.randomInt(100) < 15 ? tier - 1 : tier, 0,
                costLevels.length - 1);
        // scoreMap reorders the buckets: under 50 gives 2, 50–199 gives 1, 200–499 gives 0 and 500
        // and up gives 3.
        return scoreMap[clamped];
    }

    /**
     * Rolls a stat of the active character.
     */
    private int rollStat(int statIndex) {
        Staff staff = getActiveChar();
        int value;
        if (config[14] == 1) {
            Facility facility = staff.getFacility();
            value = GameScreen.interpolate(staff.level, 1, 99, facility.statRanges[statIndex][0],
                    facility.statRanges[statIndex][1], true);
        } else {
            // Distributes the power by the configured weights
            int power = GameScreen.interpolate(getLevel(), 0, 99, 0, 1000, true) * 80 / 100;
            // The four weights in config[10..13] must not sum to zero, or the division throws.
            // statIndex must be 0..3 so it reads one of them. For example, with power 800 and
            // weights {2,1,1,0} stat 0 is 800*4*2/4 = 1600.
            int total = config[10] + config[11] + config[12] + config[13];
            value = power * 4 * config[statIndex + 10] / total;
        }
        return value;
    }

    public static int getLimit() {
        return 5000;
    }

    /**
     * Collects all map tiles holding a unit of the given type.
     */
    private ObjectList collectByType(int typeId) {
        // The same list instance is cleared and returned on every call, so a caller must not keep
        // it across calls.
        if (matchedTiles.size > 0) {
            matchedTiles.clear();
        }
        for (int x = 0; x < game.tiles.length; x++) {
            for (int y = 0; y < game.tiles[x].length; y++) {
                Tile tile = game.tiles[x][y];
                Unit unit = tile.getSlot().getUnit();
                if (unit != null && unit.getType().id == typeId) {
                    matchedTiles.add(tile);
                }
            }
        }
        return matchedTiles;
    }

    public final void applyOutcome() {
        Upgrade upgrade = getCurrentSetting();
        // Upgrade types 0, 1 and 2 reset and open panels 0, 2 and 4. Any other type does nothing.
        if (upgrade.type == 0) {
            game.ui.panels[0].setState(0);
            game.openPanel(0);
        } else if (upgrade.type == 1) {
            game.ui.panels[2].setState(0);
            game.openPanel(2);
        } else if (upgrade.type == 2) {
            game.ui.panels[4].setState(0);
            game.openPanel(4);
        }
    }

    public final void tickRound() {
        if (cursorX == 0) {
            checkCounterTrigger();
        } else if (cursorX == 6 && game.ui.panels[6].getState() == 3) {
            if (cursorY == 0) {
                checkCounterTrigger();
            } else {
                game.openPanel(7);
            }
        }

        boolean flag = false;
        // The outcome is applied only when none of the panels in panelIds is in state 2.
        for (int n = 0; n < GameScreen.panelIds.length; n++) {
            if (game.ui.panels[GameScreen.panelIds[n]].getState() == 2) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            applyOutcome();
        }
    }

    public final void flushNotice() {
        // Staff with role 0 are capped at 15. counters[1] is cleared only once a staff member is
        // actually created, so a pending request stays until there is room.
        if (counters[1] != 0 && Staff.countByRole(0) < 15) {
            Staff newChar = Staff.createRandom(Staff.randomKind(0), true, false);
            newChar.faceId = counters[0];
            GameMessage evt = new GameMessage(132);
            evt.staff = newChar;
            GameScreen.postMessage(evt);
            counters[1] = 0;
        }
    }

    public final String getLabel() {
        String label;
        if (config[14] == 1) {
            Staff staff = findStaff(config[3]);
            label = staff.familyName + staff.givenName;
        } else {
            label = districtNames[config[5]][config[6]];
        }
        return label;
    }

    public final int getLevel() {
        // Without a real staff member the level is config[9] / 10, capped at 99; for example 457
        // gives 45.
        return config[14] == 1 ? findStaff(config[3]).level : GameScreen.minInt(config[9] / 10, 99);
    }

    public final int getPower() {
        int subLevel = 0;
        int power;
        if (config[14] == 1) {
            Staff staff = findStaff(config[3]);
            int total = 0;
            for (int i = 0; i < staff.skills.length; i++) {
                total += staff.skillValue(i);
            }
            // This averages the skill values, so a staff member with no skills would divide by
            // zero.
            power = GameScreen.interpolate(total / staff.skills.length, 0, 1000, 5, 200, true);
        } else {
            power = GameScreen.interpolate(getLevel(), 1, 99, 5, 80, true);
        }

        // Job bonuses
        int mainLevel = Job.mainJob.state == 3 ? Job.mainJob.getLevel() : 0;
        if (Job.subJob.state == 3) {
            subLevel = Job.subJob.getLevel();
        }
        // Each job bonus is a percentage applied in turn with truncation. For example, 80 with a
        // main bonus of 25 becomes 100, then a sub bonus of 10 makes it 110.
        if (Job.mainJob.state == 3) {
            power = power * (Job.mainJob.getBonus(mainLevel, 6) + 100) / 100;
        }
        return Job.subJob.state == 3 ? power * (Job.subJob.getBonus(subLevel, 8) + 100) / 100 : power;
    }

    public final void rollMood() {
        int low = 0;
        int high = 0;
        for (int i = 0; i < moodRanges.length; i++) {
            // Band i holds values up to i*10+10, so 25 picks band 2 {-4, 3}. Anything above 100
            // falls into the last band.
            if (config[16] <= i * 10 + 10 || i == moodRanges.length - 1) {
                low = moodRanges[i][0];
                high = moodRanges[i][1];
                break;
            }
        }
        int change = GameScreen.randomInt(high - low + 1) + low;
        // While config[17] is positive, no negative change is applied
        changeMood(config[17] <= 0 || change >= 0 ? change : 0);
        // config[17] counts down once per roll, so it is the number of further rolls that are
        // spared a negative change.
        if (config[17] > 0) {
            config[17]--;
        }
    }

    public final void checkMilestone() {
        if (options[0] != 1) {
            // next is always a multiple of 100, so milestone equals next. With stats[25] = 3 the
            // milestone is 400. Only one milestone is reported per call even if stats[18] has
            // passed several.
            int next = stats[25] * 100 + 100;
            int milestone = next - next % 100;
            if (stats[18] >= milestone) {
                GameMessage evt = new GameMessage(133);
                evt.value = milestone;
                GameScreen.postMessage(evt);
                stats[25] = milestone / 100;
            }
        }
    }

    public final Store getStore() {
        return game.stores[stats[19]];
    }

    public final void pickStore() {
        stats[19] = 0;
        for (int i = 0; i < game.stores.length; i++) {
            Store store = game.stores[i];
            // A kind-1 store that starts exactly at the next level takes priority, and the first
            // match wins.
            if (store.kind == 1 && store.levelRange[0] == stats[17] + 1) {
                stats[19] = store.id;
                return;
            }
        }
        // If no regular store fits the next level, the search widens to any store whose minimum
        // level has been reached.
        ObjectList candidates = collectStores(false, false);
        if (candidates.size == 0) {
            candidates = collectStores(false, true);
        }
        int pick = GameScreen.randomInt(candidates.size);
        stats[19] = ((Store) candidates.items[pick]).id;
    }

    public final Staff getActiveChar() {
        Staff staff;
        if (config[14] == 1) {
            staff = findStaff(config[3]);
        } else {
            Staff.template.faceId = config[7];
            staff = Staff.template;
        }
        return staff;
    }

    public final int getNextThreshold() {
        // This equals stats[17] * 100, for example 500 at level 5.
        return (stats[17] - 1) * 100 + 100;
    }

    public final Staff findFlaggedChar() {
        for (int n = 0; n < buildings.size; n++) {
            Staff staff = (Staff) buildings.items[n];
            if (BitUtil.isSet(staff.flags, 64)) {
                return staff;
            }
        }
        return null;
    }

    public final int getScore() {
        return GameScreen.interpolate(rollStat(2), 0, 1000, scoreRange[0], scoreRange[1], true);
    }

    public final void refresh() {
        reloadState();
        resetView();
    }

    public final void updateCamera() {
        long now = System.currentTimeMillis();
        // The frame delta is clamped to 0..1000 ms, so a long pause or a clock stepping back
        // cannot produce a huge or negative step.
        frameDelta = GameScreen.clampLong(now - lastFrameTime, 0L, 1000L);
        lastFrameTime = now;
        prevCameraPos.set(cameraPos);
        boolean firstKey = input.isPressed(131072);
        boolean secondKey = input.isPressed(524288);
        boolean thirdKey = input.isPressed(65536);
        boolean fourthKey = input.isPressed(262144);
        zoom = GameScreen.scaleFloat(frameDelta / 50.0F);
        if (idleFrames < 80) {
            idleFrames++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            idleFrames = 0;
        }
        if (idleFrames < 80) {
            idleFrames++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            followTarget = null;
            hoverTile = null;
            idleFrames = 0;
        }
        if (gameMode == 0) {
            handleInput(false);
            clampCamera();
            if (followFrames < 100 && followTarget != null) {
                followFrames++;
            }
            if (followFrames >= 100) {
                followFrames = 0;
                followTarget = null;
            }
            if (idleFrames < 80) {
                tapAt((int) cursorPos.x, (int) cursorPos.y);
            }
        } else if (gameMode == 1) {
            if (followTarget == null) {
                gameMode = 0;
            } else {
                tileToScreen(followTarget.tilePos, scratchPos);
                cursorPos.x = scratchPos[0];
                cursorPos.y = scratchPos[1];
                cameraPos.set(cursorPos);
                // Following stops once the followed unit is no longer on the board.
                if (game.getBoard().getUnits().indexOf(followTarget) == -1) {
                    followTarget = null;
                    gameMode = 0;
                }
                clampCamera();
            }
        } else if (gameMode == 2) {
            float distance = (float) Math.sqrt((cursorTarget[0] - cursorPos.x) * (cursorTarget[0] - cursorPos.x)
                    + (cursorTarget[1] - cursorPos.y) * (cursorTarget[1] - cursorPos.y));
            // Speed is interpolated from distance between 10 and 50 per frame.
            float speed = GameScreen.interpolateFloat(distance, 10.0F, 150.0F, 10.0F, 50.0F, true);
            // The cursor snaps to the target once it is within one step, so it never overshoots.
            if (distance < speed) {
                cursorPos.x = cursorTarget[0];
                cursorPos.y = cursorTarget[1];
                cameraPos.set(cursorPos);
                gameMode = 0;
            } else {
                // The step vector is the direction scaled to the current speed.
                stepVector.x = (cursorTarget[0] - cursorPos.x) * speed / distance;
                stepVector.y = speed * (cursorTarget[1] - cursorPos.y) / distance;
                cursorPos.add(stepVector);
                cameraPos.set(cursorPos);
            }
            clampCamera();
        }
        // swapPos is shared static scratch, so each conversion must be consumed before the next
        // one overwrites it.
        toWorldPoint(cursorPos, swapPos);
        toScreenPos(swapPos, cursorScreen);
        toWorldPoint(cursorPos, swapPos);
        toTilePos(swapPos, cursorTile);
        cursorPixel[0] = (int) cursorPos.x;
        cursorPixel[1] = (int) cursorPos.y;
        hoverTile = null;
        // Only the first tile found under the cursor becomes hoverTile.
        ObjectList found = MapTile.findAt(cursorTile[0], cursorTile[1], game.getBoard());
        if (found.size > 0) {
            hoverTile = (MapTile) found.items[0];
        }
    }

    public final void updateEditCamera() {
        long now = System.currentTimeMillis();
        frameDelta = GameScreen.clampLong(now - lastFrameTime, 0L, 1000L);
        lastFrameTime = now;
        prevCameraPos.set(cameraPos);
        boolean firstKey = input.isPressed(131072);
        boolean secondKey = input.isPressed(524288);
        boolean thirdKey = input.isPressed(65536);
        boolean fourthKey = input.isPressed(262144);
        zoom = GameScreen.scaleFloat(frameDelta / 50.0F);
        if (idleFrames < 80) {
            idleFrames++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            idleFrames = 0;
        }
        if (idleFrames < 80) {
            idleFrames++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            followTarget = null;
            hoverTile = null;
            idleFrames = 0;
        }
        if (gameMode == 0) {
            handleInput(true);
            clampCamera();
            if (followFrames < 100 && followTarget != null) {
                followFrames++;
            }
            if (followFrames >= 100) {
                followFrames = 0;
                followTarget = null;
            }
            // Units are picked only in scene type 6 with camera mode 0. A 4x4 box around the
            // cursor is tested against a 14x14 box per unit. Units with flag bit 1 are skipped,
            // and the first hit is followed.
            if (idleFrames < 80 && SceneManager.get().current().getType() == 6 && game.camera.mode == 0) {
                hoverTile = null;
                Board board = game.getBoard();
                for (int i = 0; i < board.getUnits().size; i++) {
                    MapCursor unit = (MapCursor) board.getUnits().items[i];
                    if (!BitUtil.isSet(unit.flags, 1)
                            && GameScreen.overlaps((int) cursorPos.x - 2, (int) cursorPos.y + 2, 4, 4,
                            unit.screenPos[0] - 7, unit.screenPos[1] + 14, 14, 14, true)) {
                        followTarget = unit;
                        break;
                    }
                }
            }
        } else if (gameMode == 1) {
            if (followTarget == null) {
                gameMode = 0;
            } else {
                tileToScreen(followTarget.tilePos, scratchPos);
                cursorPos.x = scratchPos[0];
                cursorPos.y = scratchPos[1];
                cameraPos.set(cursorPos);
                if (game.getBoard().getUnits().indexOf(followTarget) == -1) {
                    followTarget = null;
                    gameMode = 0;
                }
                clampCamera();
            }
        }
        toEditTilePos(cursorPos, cursorScreen);
        cursorPixel[0] = (int) cursorPos.x;
        cursorPixel[1] = (int) cursorPos.y;
    }

    public final void clampCamera() {
        if (autoSave) {
            Screen.getInstance();
            // The camera is held 120 px inside the bounds horizontally and 100 px vertically.
            // bbox[1][1] is the low y and bbox[0][1] the high y.
            if (cameraPos.x < bbox[0][0] + 120) {
                cameraPos.x = bbox[0][0] + 120;
            }
            if (cameraPos.x > bbox[1][0] - 120) {
                cameraPos.x = bbox[1][0] - 120;
            }
            if (cameraPos.y < bbox[1][1] + 100) {
                cameraPos.y = bbox[1][1] + 100;
            }
            if (cameraPos.y > bbox[0][1] - 100) {
                cameraPos.y = bbox[0][1] - 100;
            }
            // The cursor uses the edgeMargins offsets instead, and its top limit is lowered by the
            // header height.
            if (cursorPos.x < bbox[0][0] + edgeMargins[2]) {
                cursorPos.x = bbox[0][0] + edgeMargins[2];
            }
            if (cursorPos.x > bbox[1][0] + edgeMargins[3]) {
                cursorPos.x = bbox[1][0] + edgeMargins[3];
            }
            if (cursorPos.y < bbox[1][1] + edgeMargins[1]) {
                cursorPos.y = bbox[1][1] + edgeMargins[1];
            }
            if (cursorPos.y > bbox[0][1] + edgeMargins[0] - Layout.headerHeight) {
                cursorPos.y = bbox[0][1] + edgeMargins[0] - Layout.headerHeight;
            }
        }
    }

    /**
     * Recomputes the map bounds from the screen positions of the four corner tiles.
     */
    public final void updateBounds() {
        int columns;
        int rows;
        if (editMode) {
            columns = game.tiles[0].length;
            rows = game.tiles.length;
        } else {
            Board board = game.getBoard();
            if (board == null) {
                return;
            }
            columns = board.grid[0].length;
            rows = board.grid.length;
        }
        // Corners 0..3 are (0, last row), (last column, last row), (last column, 0) and (0, 0).
        // The position tables are indexed by row, then column.
        cornerTiles[0][0] = 0;
        cornerTiles[0][1] = rows - 1;
        cornerTiles[1][0] = columns - 1;
        cornerTiles[1][1] = rows - 1;
        cornerTiles[2][0] = columns - 1;
        cornerTiles[2][1] = 0;
        cornerTiles[3][0] = 0;
        cornerTiles[3][1] = 0;
        for (int i = 0; i < cornerPositions.length; i++) {
            int[] tile = cornerTiles[i];
            if (editMode) {
                cornerPositions[i][0] = EditGrid.positions[tile[1]][tile[0]][0];
                cornerPositions[i][1] = EditGrid.positions[tile[1]][tile[0]][1];
            } else {
                Board board = game.getBoard();
                cornerPositions[i][0] = board.tilePositions[tile[1]][tile[0]][0];
                cornerPositions[i][1] = board.tilePositions[tile[1]][tile[0]][1];
            }
        }
        // Bounds are padded past the corner tiles by 60 on the left, 100 at the top, 140 on the
        // right and 70 at the bottom.
        bbox[0][0] = cornerPositions[3][0] - 60;
        bbox[0][1] = cornerPositions[0][1] + 100;
        bbox[1][0] = cornerPositions[1][0] + 140;
        bbox[1][1] = cornerPositions[2][1] - 70;
    }

    public final void resetPage() {
        pageState = 1;
        pageIndex = 0;
    }

    public final int getStage() {
        return stage;
    }

    public final int getViewHeight(int panelType) {
        int height = Screen.getInstance().getHeight();
        if (panelType == 7) {
            height = PanelSize.top + PanelSize.height;
        } else if (panelType == 6) {
            height = Layout.headerHeight + Layout.footerHeight;
        }
        int available = height - Layout.marginTop;
        // 25 is subtracted unless screenState[0] is 100 or 5.
        if (screenState[0] != 100 && screenState[0] != 5) {
            available -= 25;
        } else if (panelType == 6 && game.getBoard().settings.flags[2] != 1) {
            available -= 20;
        }
        return available;
    }

    /**
     * Returns -1 for the current staff, -3 if already assigned, the workplace value, or -2 without one.
     */
    public final int getAssignmentState(Staff staff) {
        // -1 is returned only when config[0] is 1 and config[3] is this staff member.
        if (config[0] != 1 || config[3] != staff.id) {
            int staffId = staff.id;
            boolean assigned = false;
            for (int i = 0; i < assignments.size; i++) {
                if (((int[]) assignments.items[i])[2] == staffId) {
                    assigned = true;
                    break;
                }
            }
            return assigned ? -3 : staff.workplace != null ? staff.workplace.info.values[1] : -2;
        }
        return -1;
    }

    public final int getJobChance(Job job) {
        int chance = 0;
        Unit required = game.units[job.unitIndex];
        boolean built = false;
        for (int x = 0; x < game.tiles.length; x++) {
            for (int y = 0; y < game.tiles[x].length; y++) {
                Unit unit = game.tiles[x][y].getSlot().getUnit();
                if (unit != null && unit.id == required.id) {
                    built = true;
                    break;
                }
            }
            // The inner break only leaves the row, so built must also stop the outer loop.
            if (built) {
                break;
            }
        }
        // The chance is 0 unless the required unit stands on some tile.
        if (built) {
            int margin = ((int) GameScreen.interpolateLong(Tile.getTotal(6), 0L, 2500L, 0L, 1000L, true)
                    + rollStat(2)) / 2 - job.requirement;
            // A zero margin gives 50 from either side. Positive margins rise toward 95 and
            // negative ones fall toward 5.
            chance = margin >= 0 ? GameScreen.interpolate(margin, 0, 200, 50, 95, true)
                    : GameScreen.interpolate(margin, 0, -200, 50, 5, true);
        }
        return chance;
    }

    public final int getUnitChance(Unit unit) {
        int chance;
        // The basic unit always has a 100% chance.
        if (unit.id == Unit.basic.id) {
            chance = 100;
        } else {
            int margin = ((int) GameScreen.interpolateLong(Tile.getTotal(6), 0L, 2500L, 0L, 1000L, true)
                    + rollStat(2)) / 2 - unit.requirement;
            chance = margin >= 0 ? GameScreen.interpolate(margin, 0, 200, 50, 95, true)
                    : GameScreen.interpolate(margin, 0, -200, 50, 5, true);
        }
        return chance;
    }

    public final MapCursor findCharFor(Staff staff, Board board) {
        return findPlacement(staff, board, 0, true);
    }

    /**
     * Collects the stores available at the next level.
     */
    public final ObjectList collectStores(boolean includeSpecial, boolean anyLevel) {
        // This shares one static list across calls and instances, and each call clears it.
        if (candidateStores.size > 0) {
            candidateStores.clear();
        }
        for (int i = 0; i < game.stores.length; i++) {
            Store store = game.stores[i];
            // && binds tighter than ||. Outside anyLevel mode a store passes if it is kind 1
            // starting exactly at the next level, or kind 0 with the next level inside its range.
            // The kind-1 case can only match when includeSpecial is true.
            if ((includeSpecial || store.kind != 1) && (anyLevel ? stats[17] + 1 >= store.levelRange[0]
                    : store.kind == 1 && stats[17] + 1 == store.levelRange[0]
                    || store.kind == 0 && stats[17] + 1 >= store.levelRange[0]
                    && stats[17] + 1 <= store.levelRange[1])) {
                candidateStores.add(store);
            }
        }
        return candidateStores;
    }
}
