package app.game;

import app.core.GameScreen;
import app.map.City;
import app.map.GameMap;
import app.map.Lot;
import app.map.MapObjects;
import app.map.MapTile;
import app.map.TownTile;
import app.model.Achievement;
import app.model.Job;
import app.model.Shelf;
import app.model.Shop;
import app.model.Staff;

import java.io.IOException;

import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Viewport;

public final class CityScreen extends GameForm {
    public static GameScreen game;
    public static final int[][] modeTable = {{18, 8}, {0, 3}, {0, 3}, {0, 0}, {0, 0}, {18, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}};

    public static int gridStep = 20;
    public static int frameCounter2 = 0;
    public static int offsetY = 0;
    /**
     * This is computed once at class load, with offsetY still 0. Later changes to offsetY do not
     * update it.
     */
    public static int viewHeight = 240 - CityScreen.offsetY - CityScreen.footerHeight;
    public static int pendingAction = 0;
    public static int flashTimer = 0;
    public static final int[] alphaRange = {0, 255};

    public static final int[] dotSizes = {20, 30, 50};
    public static final int[] markerSizes = {20, 30, 50};

    /**
     * These arrays are static, so all CityScreen instances share one press and camera state.
     */
    private static int dragStep = 0;
    // 按下时的画面坐标
    private static int[] cursorPos = new int[2];
    private static int[] cursorBuf = new int[2];
    private static int[] lastPos = new int[2];
    // 按下时的镜头位置
    private static int[] cameraStart = new int[2];

    public int anim;
    public int selectedCol;
    public boolean dirty;
    public int cellTotal;
    public int subState;
    public boolean pressed, hovered;
    private GameMessage cancelRequest;
    private Viewport camera;
    // 提示数量
    private int hintCount;
    public Canvas2 renderer;
    public GameTicker cursor2;
    public MapObjects cityModel;
    public int mode;
    public int subMode;
    public int itemIndex;
    public int tick;
    public long startTime;
    public int cellScale;
    public int anchorY;
    public boolean done;
    public boolean active = true;
    /**
     * -1 means no mode is pending. initialize consumes the value and resets it.
     */
    public int selectedIndex4 = -1;
    public int[] cellCoords = new int[2];
    public int[] gridCoords = new int[2];

    // 提示语内容
    public String hintText = "";

    public int cursor = -1;
    public int lastCursor = -1;

    private int[] dragOffset = new int[2];

    public kairo.android.math.geom.MapPoint buffer = new kairo.android.math.geom.MapPoint();
    public kairo.android.math.geom.MapPoint bufferB = new kairo.android.math.geom.MapPoint();
    // 最近的触控移动量，最新的在最前
    public kairo.android.util.ObjectList tileCache = new kairo.android.util.ObjectList<>();

    @Override
    public final boolean initialize() throws IOException {
        super.initialize();
        game = GameScreen.getInstance();
        renderer = Canvas2.getInstance();
        cursor2 = GameTicker.getInstance();
        cityModel = MapObjects.getInstance();
        // cellScale is the divisor for every coordinate conversion in acceptsInput. Zero is
        // replaced with 100, the 1:1 scale, before any input is handled.
        if (cellScale == 0) {
            cellScale = 100;
        }
        anchorY = 120;
        // active is true only on the first initialize, which resets scale, layer and mode. Later
        // calls resume selectedIndex4 once, then fall back to mode 5.
        if (active) {
            active = false;
            cellScale = 100;
            cityModel.selectLayer(0);
            setMode(0);
        } else if (selectedIndex4 != -1) {
            setMode(selectedIndex4);
            selectedIndex4 = -1;
        } else {
            setMode(5);
        }
        renderer.reset();
        cityModel.prepare();
        updateTimeOfDay();
        updateDayState();
        tick = 0;
        cityModel.rebuild();
        ScreenSetup.apply(game.backupData.values[14]);
        return true;
    }

    /**
     * 处理输入
     */
    @Override
    public final boolean acceptsInput(InputEvent event) {
        // 1. 初始化
        boolean processed = false;

        if (event.source.id == 27) {
            // 2. 画面坐标转换，根据当前缩放比进行
            event.y += 10;
            // Maps the touch to map units around the screen centre and scales it by 100 /
            // cellScale. Screen y grows downward, so map y is subtracted. For example, width 320,
            // x 260 and cellScale 200 add 50 to cursorPoint.x.
            int actualX = (int) (MapObjects.cursorPoint.x + (event.x - profile.getWidth() / 2) * 100 / cellScale);
            int actualY = (int) (MapObjects.cursorPoint.y - (event.y - profile.getHeight() / 2) * 100 / cellScale);
            int x = event.x * 100 / cellScale;
            int y = (event.y - offsetY) * 100 / cellScale;
            float dx = event.dx * 100 / cellScale, dy = event.dy * 100 / cellScale;
            City prevCity = cityModel.currentPanel;

            // 3. 触控响应
            switch (event.action) {

                case 0 -> {

                    tileCache.clear();

                    buffer.set(0.0F, 0.0F, 0.0F);
                    pressed = true;
                    hovered = false;
                    hintCount = 40;
                    anim = event.x;
                    selectedCol = event.y;
                    done = false;
                    dirty = true;
                    cellTotal = 0;
                    cursorPos[0] = x;
                    cursorPos[1] = y;
                    cameraStart[0] = (int) MapObjects.cursorPoint.x;
                    cameraStart[1] = (int) MapObjects.cursorPoint.y;

                    if (mode == 0) {
                        moveCursor(actualX, actualY);
                        cityModel.currentPanel = null;
                        cityModel.pickTarget(actualX, actualY);

                        // Picking a panel in a different region from the previous one resets the
                        // selected index.
                        if (prevCity != null && cityModel.currentPanel != null && prevCity.region != cityModel.currentPanel.region) {
                            cityModel.setSelectedIndex(0);
                        }

                        if (cityModel.currentPanel != null) {
                            profile.open(2, 0, 0, -1, null).target = cityModel.currentPanel;
                        }
                    } else if (mode == 1) {
                        cursorBuf[0] = actualX;
                        cursorBuf[1] = actualY;
                        MapObjects.cellToGrid(cursorBuf, lastPos);

                        boolean sameCell = false;

                        Shelf i = getSelectedItem();
                        if (i != null) {
                            // The footprint list ends at the first entry whose x offset is -1. A
                            // press on any footprint cell, or on the hovered tile itself when
                            // nothing is selected, moves the cursor instead of panning.
                            int[][] offsets = MapTile.pathsFor(i, Shelf.savedIndex);

                            for (int j = 0; j < offsets.length; j++) {
                                int[] offset = offsets[j];
                                if (offset[0] == -1) {
                                    break;
                                }

                                if (
                                        lastPos[0] == MapObjects.hoverTile[0] + offset[0] &&
                                                lastPos[1] == MapObjects.hoverTile[1] + offset[1]
                                ) {
                                    sameCell = true;
                                    break;
                                }
                            }
                        } else {
                            sameCell = lastPos[0] == MapObjects.hoverTile[0] && lastPos[1] == MapObjects.hoverTile[1];
                        }

                        if (
                                sameCell
                        ) {
                            pressed = false;
                            hovered = true;

                            if (Shelf.messageIndex == 1 || Shelf.messageIndex == 6) {
                                renderer.trigger(1048576);
                                // Recording a zero move makes tileCache non-empty. The matching
                                // release then fails the tileCache.size == 0 tap check.
                                tileCache.add(new int[]{0, 0});
                            }
                        }
                    } else if (mode == 6) {
                        moveCursor(actualX, actualY);
                    }
                    cityModel.elapsedTicks = 0;
                }

                case 1 -> {
                    cityModel.elapsedTicks = 0;

                    // 地图惯性移动
                    if (tileCache.size > 0 && pressed) {
                        // Inertia is the newest scaled delta minus the last recorded move. For
                        // example, dx 12 after a recorded 8 gives 4. It runs only while panning.
                        int[] recent = (int[]) tileCache.items[0];
                        buffer.set((int) dx - recent[0], 0.0F, (int) dy - recent[1]);
                        bufferB.set(0.0F, 0.0F, 0.0F);
                    }
                }

                case 5 -> {
                    // While locked, a release only triggers the renderer and does nothing else.
                    if (cityModel.isLocked()) {
                        renderer.trigger(1048576);
                        break;
                    }
                    cityModel.elapsedTicks = 0;
                    // A release counts as a tap only when no move was recorded since the press.
                    if (tileCache.size == 0) {
                        GameMap map = game.currentMap();
                        if (map.contains(MapObjects.hoverTile)) {
                            cityModel.currentPanel = null;
                            cityModel.pickTarget(actualX, actualY);
                            if (cityModel.pickMode == 1 && cityModel.currentPanel == null) {
                                setMode(0);
                                cityModel.setSelectedIndex(0);
                            }
                            boolean hit = MapTile.findAt(MapObjects.hoverTile[0], MapObjects.hoverTile[1], map).size > 0
                                    || cityModel.currentPanel != null;
                            if (mode == 1) {
                                cellCoords[0] = actualX;
                                cellCoords[1] = actualY;
                                // This is the same footprint test as on press. A release outside
                                // the footprint sets selected index 2 and stores the tap position
                                // as the target.
                                MapObjects.cellToGrid(cellCoords, gridCoords);

                                boolean sameCell = false;

                                Shelf i = getSelectedItem();
                                if (i != null) {
                                    int[][] offsets = MapTile.pathsFor(i, Shelf.savedIndex);

                                    for (int j = 0; j < offsets.length; j++) {
                                        int[] offset = offsets[j];
                                        if (offset[0] == -1) {
                                            break;
                                        }

                                        if (
                                                gridCoords[0] == MapObjects.hoverTile[0] + offset[0] &&
                                                        gridCoords[1] == MapObjects.hoverTile[1] + offset[1]
                                        ) {
                                            sameCell = true;
                                            break;
                                        }
                                    }
                                } else {
                                    sameCell = gridCoords[0] == MapObjects.hoverTile[0] && gridCoords[1] == MapObjects.hoverTile[1];
                                }

                                if (sameCell) {
                                    hit = true;
                                } else {
                                    cityModel.setSelectedIndex(2);
                                    MapObjects.targetPos[0] = actualX;
                                    MapObjects.targetPos[1] = actualY;
                                }
                            } else if (mode == 6) {
                                if (hasConflict()) {
                                    hit = true;
                                }
                            }
                            // In mode 3, tapping a panel in another region gives no hit. The check
                            // must run before the region change resets the selected index below.
                            if (mode == 3 && prevCity != null && cityModel.currentPanel != null && prevCity.region != cityModel.currentPanel.region) {
                                hit = false;
                            }
                            if (prevCity != null && cityModel.currentPanel != null && prevCity.region != cityModel.currentPanel.region) {
                                cityModel.setSelectedIndex(0);
                            }
                            if (hit) {
                                renderer.trigger(1048576);
                            }
                        }
                    }
                }

                case 8 -> {
                    // 移动距离过小时不算拖动
                    if (!(dirty && Math.abs(anim - event.x) < 4 && Math.abs(selectedCol - event.y) < 4)) {
                        dirty = false;

                        // 拖动画面
                        if (pressed) {
                            cityModel.elapsedTicks = 80;
                            hintCount = 0;
                            // Uses scaled coordinates relative to the press, so the map follows
                            // the finger at any zoom. At cellScale 200, a 40 px drag moves the
                            // camera 20 units. x is subtracted and y added because map y runs
                            // opposite to screen y.
                            int xx = cameraStart[0] - (x - cursorPos[0]);
                            int yy = cameraStart[1] + (y - cursorPos[1]);
                            MapObjects.cursor.x = xx;
                            MapObjects.cursor.y = yy;
                            MapObjects.cursorPoint.set(MapObjects.cursor);
                            cityModel.clampPositions();
                        }

                        if (hovered) {
                            moveCursor(actualX, actualY);
                        }

                        int[] cur = null;

                        // 最多保留5次移动量
                        if (tileCache.size < 5) {
                            cur = new int[]{(int) dx, (int) dy};
                        } else {
                            cur = (int[]) tileCache.lastElement();
                            cur[0] = (int) dx;
                            cur[1] = (int) dy;
                            tileCache.removeAt(tileCache.size - 1);
                        }

                        tileCache.insertAt(cur, 0);
                    }
                }
                case 12 -> {
                    hovered = false;

                    anchorY = GameScreen.clamp(anchorY + event.wheel, getMenuHeight(), 240);
                    int menuH = anchorY;
                    // Above 100, the scroll value is 40 less than anchorY but never below 100.
                    // anchorY 120 gives 100, 180 gives 140, and 90 stays 90.
                    if (menuH > 100) {
                        menuH -= 40;
                        menuH = GameScreen.maxOf(menuH, 100);
                    }
                    setScroll(menuH);
                    pressed = false;
                }
            }
        } else {
            if (event.source.id == 31) {
                profile.open(5, cityModel.cornerA[0], cityModel.cornerA[1], -1, event.source);
            } else if (event.source.id == 32) {
                profile.open(6, cityModel.cornerB[0], cityModel.cornerB[1], -1, event.source);
            } else if (event.source.id == 41 && game.activeScenes.length > 0) {
                if (cityModel.hasSelection) {
                    cityModel.openStore(true, 0);
                } else {
                    int index = cityModel.mode2;
                    // 找下一地图
                    if (cityModel.mode2 == game.activeScenes.length - 1) {
                        index = 99;
                    } else {
                        index++;
                        index = (index + game.activeScenes.length) % game.activeScenes.length;
                    }
                    if (index != cityModel.mode2) {
                        cityModel.openStore(false, index);
                    }
                }
            }
            processed = true;
        }
        // Events from source 27 always return false. Every other source returns true.
        return processed;
    }

    /**
     * 检测当前位置是否在可用范围内
     *
     * @param hovering 为true时下限为0
     * @return 是否可用
     */
    public final boolean isSlotVisible(boolean hovering) {
        boolean able = true;
        // When stats[3] is -1, every cursor position is accepted. Otherwise the range is
        // max(stats[2] - 3, 0) to stats[3] - 2. With stats[2] 10 and stats[3] 20, that is 7 to 18,
        // or 0 to 18 while hovering.
        if (cityModel.stats[3] != -1) {
            int idx = cursor;
            int _show = GameScreen.maxOf(cityModel.stats[2] - 3, 0);
            if (idx < (hovering ? 0 : _show) || (idx > cityModel.stats[3] - 2)) {
                able = false;
            }
        }
        return able;
    }

    /**
     * 推进时间
     */
    public final void advanceTime(int _press) throws IOException {
        int oldYear = game.colorTable.values[1];
        int oldMonth = game.colorTable.values[2];

        int[] arr = game.colorTable.values;
        game.colorTable.values[5] = game.colorTable.values[4];
        game.colorTable.values[4] += _press;

        // On reaching 108000, saveAll runs with values[4] briefly set back to its pre-advance
        // value, then the new value is restored. For example, 107990 plus 30 saves with 107990,
        // and the loop below then turns 108020 into 20.
        if (game.colorTable.values[4] >= 108000) {
            int rTurn = game.colorTable.values[4];
            game.colorTable.values[4] = game.colorTable.values[5];
            game.saveAll(true);
            game.colorTable.values[4] = rTurn;
        }

        // These counters advance once per call, and only when time actually moved. stats[12]
        // counts up to the last baseOffsets entry, then clears flag stats[11].
        if (_press != 0) {
            cityModel.stats[4]++;

            cityModel.stats[5]++;
            cityModel.stats[6]++;
            cityModel.stats[7]++;
            if (cityModel.stats[11] == 1) {
                cityModel.stats[12]++;
                if (cityModel.stats[12] >= MapObjects.baseOffsets[MapObjects.baseOffsets.length - 1]) {
                    cityModel.stats[11] = 0;
                }
            }
        }

        // This is a loop, not an if, so a single advance larger than 108000 still rolls over once
        // per period. values[3] wraps at GameScreen.mapOffsetY and carries into values[2].
        // values[2] wraps at 12 and carries into values[1].
        while (game.colorTable.values[4] >= 108000) {
            game.colorTable.values[3]++;
            game.colorTable.values[4] -= 108000;
            if (game.colorTable.values[3] >= GameScreen.mapOffsetY) {
                game.colorTable.values[3] = 0;
                game.colorTable.values[2]++;
                // 满12个月进入下一年
                if (game.colorTable.values[2] >= 12) {
                    game.colorTable.values[2] = 0;
                    game.colorTable.values[1]++;
                }
            }
        }
        updateTimeOfDay();
        updateDayState();

        // 如果现在年是新的
        if (oldYear != game.colorTable.values[1]) {
            cityModel.clearCellFlags();

            for (int i = 0; i < cityModel.actionHistory.length; i++) {
                for (int j = 0; j < cityModel.actionHistory[i].length; j++) {
                    for (int k = 0; k < cityModel.actionHistory[i][j].length; k++) {
                        cityModel.actionHistory[i][j][k] = 0;
                    }
                }
            }
            game.backupData.values[18]++;
            cityModel.history[0] = 0L;
            cityModel.history[1] = 0L;
            cityModel.history[2] = 0L;
        }

        // 现在月是新的，进行月末结算
        if (oldMonth != game.colorTable.values[2]) {
            System.gc();
            for (int i = 0; i < game.activeScenes.length; i++) {
                game.activeScenes[i].syncLists();
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap seerMap = game.activeScenes[i];
                seerMap.currentStage.stats[7] = 0;
                seerMap.currentStage.stats[8] = 0;
                seerMap.currentStage.stats[9] = 0;
                seerMap.currentStage.stats[14] = 0;
                seerMap.currentStage.stats[15] = 0;
                seerMap.currentStage.stats[16] = 0;
                seerMap.currentStage.stats[17] = 0;
            }
            cityModel.stats[35] = 0;
            cityModel.stats[36] = 0;
            cityModel.stats[37] = 0;
            cityModel.stats[38] = 0;
            cityModel.stats[4] = 0;
            // advanceTurn is skipped only when the new date is month 0 of year 0.
            if (game.colorTable.values[2] != 0 || game.colorTable.values[1] != 0) {
                cityModel.advanceTurn();
            }
            // Walks backwards so that, if clearTile drops the lot from actors, no unvisited entry
            // shifts into the current index.
            for (int i = cityModel.actors.size - 1; i >= 0; i--) {
                Lot lot = (Lot) cityModel.actors.items[i];
                if (lot.type == 3) {
                    // stats[3] counts consecutive months without neighbours. Reaching 12 clears
                    // the tile, and any neighbour resets the count.
                    if (lot.neighbors.size == 0) {
                        lot.stats[3]++;

                        if (lot.stats[3] >= 12) {
                            cityModel.clearTile(lot, false);
                        }
                    } else {
                        lot.stats[3] = 0;
                    }
                }
            }

            if (cityModel.resources.size > 0) {
                cityModel.updateIncome();

                for (int i = 0; i < cityModel.resources.size; i++) {
                    int[] investment = (int[]) cityModel.resources.items[i];
                    investment[10] += MapObjects.calcRevenue(investment);
                }
            }

            // 上个月的销售额
            int yearDelta = 0;
            // In month 0, the previous month is 11 of row 1 of sales, so it reads sales[1][11].
            int lastMonth = game.colorTable.values[2] - 1;
            if (lastMonth < 0) {
                lastMonth += 12;
                yearDelta = 1;
            }
            int myFunds = 0, allFunds = 0;
            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap region = game.activeScenes[i];
                myFunds += region.currentStage.sales[yearDelta][lastMonth][0];
                allFunds += region.currentStage.sales[yearDelta][lastMonth][1];
            }
            // A tie counts as meeting the total. stats[41] counts consecutive months below it.
            if (myFunds >= allFunds) {
                Achievement.applyProgress(2, 1);
                Achievement.trigger(2);
            } else {
                cityModel.colors[2] = 0;
            }
            if (myFunds < allFunds) {
                cityModel.stats[41]++;
            } else {
                cityModel.stats[41] = 0;
            }

            for (int i = 0; i < cityModel.actors.size; i++) {
                Lot lot = (Lot) cityModel.actors.items[i];
                if (lot.type == 2 && lot.status[2] == 0) {
                    lot.status[3]++;
                    GameMap svc = null;
                    // 查找同一位置的地图
                    for (int _i = 0; _i < game.activeScenes.length; _i++) {
                        if (game.activeScenes[_i].currentStage.position[0] == lot.position[0] && game.activeScenes[_i].currentStage.position[1] == lot.position[1]) {
                            svc = game.activeScenes[_i];
                            break;
                        }
                    }
                    // A lot with no scene at its position only counts months.
                    if (svc != null) {
                        lot.income[2] += (long) svc.currentStage.sales[0][cityModel.cityPlan[2]][0];
                        boolean income = lot.income[2] >= lot.income[0];
                        // The lot finishes when summed sales reach income[0], which sets
                        // status[2], or when the month count reaches status[1]. Variant 0 marks
                        // the first case and 1 the second.
                        if (lot.status[3] >= lot.status[1] || income) {
                            if (income) {
                                lot.status[2] = 1;
                            }

                            GameMessage workMsg = new GameMessage(140);
                            workMsg.value = lot.stats[1];
                            workMsg.variant = income ? 0 : 1;
                            workMsg.tile = game.grid[lot.position[1]][lot.position[0]];
                            GameScreen.post(workMsg);
                            if (income) {
                                game.runBlock(192, null, null);
                            } else {
                                game.cameraController.focus[0] = lot.position[0];
                                game.cameraController.focus[1] = lot.position[1];
                                game.runBlock(30, null, null);
                            }
                        }
                    }
                }
            }
            Shop.activateAvailable();
            cityModel.rollNextSlot();

            Job.rollWandering();

            if (cityModel.config[14] == 1) {
                cityModel.findBuilding(cityModel.config[3]).bumpCounter(2);
            }

            for (int i = 0; i < cityModel.buildings.size; i++) {
                Staff rn = (Staff) cityModel.buildings.items[i];
                rn.decayWealth();
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap region = game.activeScenes[i];
                for (int j = 0; j < region.slots.length; j++) {
                    if (region.slots[j] != null) {
                        Staff mon = region.slots[j];
                        mon.bumpCounter(0);
                        mon.setStat(4, Staff.defaultLimits[4]);
                    }
                }
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap sec = game.getStage(i);
                if (sec != null) {
                    for (int j = 0; j < sec.getCharacters().size; j++) {
                        MapTile neoNPC = (MapTile) sec.getCharacters().items[j];
                        neoNPC.mult = 100;
                    }
                }
            }

            // 清空每月次数
            cityModel.stats[24] = 0;
            MapTile.updateCounters();
            cityModel.loadCurrentEntry();

            if (cityModel.stats[3] == -1) {
                for (int i = 0; i < game.activeScenes.length; i++) {
                    game.activeScenes[i].resetTimers();
                }
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap gen = game.activeScenes[i];
                gen.currentStage.stats[6] = gen.currentStage.stats[5];
            }

            for (int i = 0; i < game.clerks.length; i++) {
                Achievement goal = game.clerks[i];
                // Thanks to short-circuit evaluation, only goals in state 2 count down. When the
                // count hits 0, the goal drops to state 1 and gains a level.
                if (goal.state == 2 && --goal.count <= 0) {
                    goal.setState(1);
                    goal.level++;
                }
            }

            cityModel.stats[28]--;
            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap arena = game.activeScenes[i];
                Lot rl = arena.currentStage;
                TownTile dungeon = game.grid[rl.position[1]][rl.position[0]];
                arena.score = (int) GameScreen.interpolateWave(MapObjects.visitPeriods[0], MapObjects.visitPeriods[1], (MapObjects.moneyGoals[1] - MapObjects.moneyGoals[0]), dungeon.getIncome() * 100 - MapObjects.moneyGoals[0], 30.0F);
                // While paused, the computed score and rating are replaced by the upper bounds.
                if (cityModel.paused) {
                    arena.score = MapObjects.visitPeriods[1];
                }
                arena.rating = GameScreen.interpolate(arena.calcScore(), 0, 1000, MapObjects.spawnDelayRange[0], MapObjects.spawnDelayRange[1], true);
                if (cityModel.paused) {
                    arena.rating = MapObjects.spawnDelayRange[1];
                }
            }
            cityModel.stats[21] = 0;
            // Each month since stats[23] removes 15% of stats[22], using integer division. With
            // stats[22] 40 that is 6 per month, so 3 months remove 18. The result is then kept
            // within 0 to 1000.
            cityModel.stats[20] -=
                    (MapObjects.currentYearMonth() - cityModel.stats[23]) * (cityModel.stats[22] * 15 / 100);
            cityModel.stats[20] = GameScreen.clamp(cityModel.stats[20], 0, 1000);

            for (int i = 0; i < game.heroes.length; i++) {
                Job ctrl = game.heroes[i];
                if (ctrl.stamina > 0) {
                    int rated = cityModel.getScore();
                    // Stamina never drops below 0. A hero is marked wandering only on reaching
                    // exactly 0 while runnable and not finished.
                    ctrl.stamina = GameScreen.maxOf(ctrl.stamina - rated, 0);
                    if (ctrl.stamina == 0 && ctrl.isRunnable() && !ctrl.finished) {
                        ctrl.wandering = true;
                    }
                }
            }
            cityModel.setBusy(true);
            for (int i = 0; i < game.activeScenes.length; i++) {
                Lot rl = game.activeScenes[i].currentStage;
                game.grid[rl.position[1]][rl.position[0]].updatePopularity();
            }

            boolean hasCustomers = false;
            for (int i = 0; i < cityModel.actors.size; i++) {
                Lot _bSample = (Lot) cityModel.actors.items[i];
                if (_bSample.type == 3) {
                    hasCustomers = true;
                    break;
                }
            }
            // stats[45] counts consecutive months with at least one type 3 lot.
            if (hasCustomers) {
                cityModel.stats[45]++;
            } else {
                cityModel.stats[45] = 0;
            }

            game.onMonthEnd();
        }
        int[] _arr = game.colorTable.values;
        refreshLayout(false);
    }

    @Override
    public final void onCommand(int _index, int __press) {
        // 只按高16位分派
        int command = _index & 0xFFFF0000;
        switch (command) {
            // These two commands are consumed with no effect, so they never reach super.onCommand.
            case 131072, 262144 -> {
            }
            case 1441792 -> {
                cityModel.openStore(false, __press);
            }

            case 1507328 -> {
                // hasSelection is read before openStore, so the branch follows the state from
                // before the call.
                boolean v = cityModel.hasSelection;
                cityModel.openStore(false, __press);
                if (v) {
                    game.displayHandler.page = 0;
                } else if (__press == 99) {
                    game.cameraController.mode = 0;
                }
            }

            case 1638400 -> {
                cityModel.counters2[0] = __press;
                // counters2[1] is 0 only when __press is 1, otherwise -4.
                cityModel.counters2[1] = __press != 1 ? -4 : 0;
            }

            case 1703936 -> {
                cityModel.counters2[2] = __press;
                cityModel.counters2[3] = 1;
                paintOwnership(cancelRequest);
            }

            case 1900544 -> {
                game.displayHandler.show(0);
            }
            default -> {
                super.onCommand(command, __press);
            }
        }
    }
}
