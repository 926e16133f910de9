package app.map;

import app.core.GameScreen;
import app.game.GameForm;
import app.game.CityScreen;
import app.game.Controller;
import app.game.GameMessage;
import app.game.GameTicker;
import app.game2.ScreenManager;
import app.model.Achievement;
import app.model.Building;
import app.model.Card;
import app.model.Facility;
import app.model.Item;
import app.model.Job;
import app.model.Mission;
import app.model.Piece;
import app.model.Product;
import app.model.Quest;
import app.model.Shelf;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import app.model.Store;
import app.model.StoreType;
import app.model.Unit;
import app.model.Upgrade;
import app.model.Upgrade2;
import kairo.android.input.HitArea;
import kairo.android.engine.geom.MapPoint;
import kairo.android.entity.GameObject;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Font;
import kairo.android.ui.Image;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 * Holds shared static tables and scratch objects plus per-screen state; the single instance comes
 * from getInstance.
 */
public final class BattleScreen {
    /**
     * These points are static, so a load replaces them for every instance.
     */

    public static GameScreen game;
    public static City[] units;
    public static MapPoint[][] pointGrid;
    public static int[][][] cellTileIndices;
    public static MapPoint cursorPoint;
    public static MapPoint prevCameraPos;
    public static MapPoint cursor;
    public static int[] cursorPixel;
    public static int[] dayRewards;
    /** 光标所在格子 : [0]x [1]y */

    public static int[] pendingCost;
    public static int[] hoverTile;
    public static int[] pendingPrice;
    private static BattleScreen instance;
    public static final String[] categoryNames = {"\u751f\u6d3b", "\u4e70\u5356", "\u5de5\u4e1a", "\u5efa\u8bbe",
            "\u73af\u5883", "\u8d44\u4ea7", "\u4eba\u6c14", "\u57cb\u846c"};
    public static final float tileSize = City.tileSize;
    /** 判定范围 : [0]x偏移 [1]y偏移 [2]宽 [3]高 */

    public static final float[][] tileOffsets = {
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize},
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize}};
    public static int lastX = 0;
    public static int lastY = 0;
    public static int lastIndex = 0;
    public static final int[] levelThresholds = {15, 135, 150};
    public static final int[] baseOffsets = {4, 44, 48};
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
    public static final int[] progressRate = {10, 7, 13, 10};
    public static final int[][] phaseWeights = {{35, 60}, {55, 5}, {10, 35}, {25, 25}};
    /**
     * Sized from lowerRanges so there is one counter per range pair.
     */
    private static int[] rangeCounters = new int[BattleScreen.phaseWeights.length];
    public static final int[][] phaseDurations = {{60, 80}, {130, 160}, {80, 100}, {60, 80}};
    public static final int[] categoryWeights = {6, 1, 15, 9};
    public static final int[] durationSteps = {7, 13, 15, 20, 30};
    // Length in frames of each phase of the research animation

    public static final int[] animationFrames = {5, 60, 8, 4, 8, 4, 8, 4, 35};
    /**
     * Indexed as [balloonKind][balloonIndex]. Only kind 1 is read as text here, at index 0 or 1.
     */

    public static final String[][] speechBubbles = {{"!", "!!", "!!!"}, {"ZZZ", "\u6211\u6765\u4e86!"}};
    public static final int[] chanceWeights = {60, 30, 10};
    public static final int[][] transitionTable = {{90, 10, 0}, {10, 80, 10}, {0, 10, 90}};
    /**
     * Index map of flags as read here: [0] panel state, [1] ticks in that state, [2] progress, [3]
     * progress total, [8] balloon text index, [10] value shown divided by ten.
     */

    public static final int[] offsetSteps = {-300, -200, -100, 0, 100, 200, 300};
    public static final int[] offsetWeights = {5, 5, 5, 5, 5, 5, 5};
    public static final int[] offsetBonuses = {0, 0, 0, 0, 20, 10, 5};
  /**
   * There are 19 entries; config is filled from these at game start.
   */

    public static final int[] eventIdTable = {0, 0, 0, 0, 0, 0, 0, 313, 0, 0, 30, 30, 30, 30, 0, 300, 15, 0, 0};
    /** Random change range {min, max} per band of ten points. */

    public static final int[][] shakeRanges = {{-3, 3}, {-4, 3}, {-4, 3}, {-5, 3}, {-5, 3}, {-6, 3}, {-6, 3}, {-7, 3},
            {-7, 2}, {-7, 2}};
    public static int eventTimer = 0;
    public static boolean saleActive = false;
    public static boolean soundOn = true;
    /** 切换店铺时的动画帧 */

    public static final int[] indexSlots = {4, 34, 38};
    public static long[] bonusLimits = {100L, 200000L};
    public static long[] moneyGoals = {5000L, 200000L};
    public static int[] speedRange = {90, 18};
    /**
     * Only index 1 is read in this class, as the cap on group size.
     */

    public static int[] spawnDelayRange = {20, 80};
    public static int[] visitPeriods = {6, 80};
    public static int dayOffset = 0;
    public static int closingHour = 18;
    public static int minVisitors = 5;
    public static int maxVisitors = 50;
    public static int visitInterval = 15;
    public static int spawnInterval = 10;
    public static int spawnChance = 50;
    public static final String[] rewardMessages = {"", "\u4ece\u81ea\u884c\u7ecf\u8425\u5e97\u94fa\u83b7\u5f97<money>",
            "\u652f\u6301\u7387100%\u8fbe\u6210 \u83b7\u5f97\u62a5\u916c<0>!", "\u83b7\u5f97\u91d1\u94b1<money>",
            "\u83b7\u5f97\u5fc3\u60c5\u70b9\u6570<heart>", "\u83b7\u5f97<coin>\u786c\u5e01",
            "\u652f\u4ed8\u7ef4\u62a4\u8d39<money>", "\u83b7\u5f97\u4e86<co=0064FF><0></co>!",
            "\u83b7\u5f97\u8bf1\u5bfc\u8bbe\u65bd <co=0064FF><0></co>!",
            "\u83b7\u5f97\u5546\u54c1 <co=0064FF><0></co>!", "\u83b7\u5f97\u9053\u5177 <co=0064FF><0></co>!",
            "\u83b7\u5f97\u9053\u5177 <co=0064FF><0></co><co=0064FF><1></co>\u4e2a!",
            "\u83b7\u5f97\u6750\u6599 <co=0064FF><0></co>!", "\u83b7\u5f97<co=0064FF><0></co>!",
            "<co=0064FF><0></co>\u914d\u7f6e\u5230<1>!", "\u83b7\u5f97\u5546\u54c1\u5217\u8868 <co=0064FF><0></co>!",
            "<co=0064FF><0></co>\u53ef\u4ee5\u5f00\u5e97\u4e86!", "\u83b7\u5f97\u5e03\u5c40 <co=0064FF><0></co>!",
            "\u83b7\u5f97\u7b56\u7565 <co=0064FF><0></co>!",
            "\u83b7\u5f97<co=0064FF>\u5de5\u4f5c\u4eba\u5458\u5fbd\u7ae0</co><co=0064FF><0></co>\u4e2a!",
            "\u8865\u5145<co=0064FF><0></co>\u4e2a\u6750\u6599! <money>",
            "\u8857\u9053\u4e0a\u505a\u6210\u4e86<co=0064FF><0></co>!", "\u5546\u54c1\u5230\u8d27\u4e86!",
            "\u83dc\u5355 <co=0064FF><0></co>\u8ffd\u52a0\u4e86!",
            "\u83b7\u5f97\u8425\u4e1a\u65f6\u95f4 <co=0064FF><0></co>!"};
    public static final int[] messageFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final String[] tabNames = {"\u5546\u54c1", "\u8bbe\u7f6e", "\u5de5\u4f5c\u4eba\u5458", "\u8bf1\u5bfc",
            "\u6d3b\u52a8", "etc"};
    /**
     * Indexed by a unit's typeId in upgradeBuildings. A tile moves from typeId to typeId + 1 once
     * its weighted stat average is above the entry. heartBreaks is used instead when the chip data
     * carries flag 32. Only typeIds 0 to 3 are upgraded.
     */

    public static final int[] levelCosts = {37, 122, 270, 500, 1000, 2000, 3500};
    public static final int[] bonusThresholds = {300, 700, 1000, 3000, 5000};
    private static int[] coordBuff = new int[2];
    private static int[] tempPos = new int[2];
    private static MapPoint tmpPoint = new MapPoint();
    private static boolean[] adjacentIncome = new boolean[9];
    /** 商品提示的动画帧 */

    public static final int[] panelOffsets = {7, 67, 74};
    /** 评价提示的动画帧 */

    public static final int[] longPopupFrames = {7, 10, 18, 21, 29, 79, 86};
    public static final int[] sequenceFrames = {4, 10, 6, 2, 6, 10, -1, 30, 4};
  /**
   * This is indexed by entry kind, so kinds must stay within 0 to 5.
   */

    public static final String[] statLabels = {"\u94b1:", "\u7231\u5fc3 :", "\u7ecf\u8425:", "\u88c5\u5907:",
            "\u5f3a\u5316:", "\u9053\u5177:"};
    /**
     * Indexed by monsterCooldowns[slot][1], so that value must stay within 0..4. A repeated item
     * forces index 1, a bonus of 50.
     */

    private static final int[] costSteps = {0, 50, 100, 150, 350};
    /** Price thresholds for the star tiers. */

    private static final int[] priceSteps = {50, 200, 500, 1000};
    /** Star tier returned for each price bucket. */

    private static final int[] directionOrder = {2, 1, 0, 3};
    // Tier thresholds, in ascending order.

    public static final int[] upgradeCosts = {50, 100, 150, 250, 400, 600, 1000};
    /**
     * Must stay ascending, because levelOf returns at the first threshold above the value.
     */

    public static final int[] upgradeRewards = {125, 250, 375, 625, 1000, 1500, 2500};
    /**
     * Caps for the saved totals, read by index 2 to 4 in save(). Entries 0 and 1 are not read
     * there.
     */

    public static int[] startValues = {0, 0, 8000, 150, 10};
    // Animation step thresholds of the party panel

    public static final int[] stageThresholds = {5, 15, 35, 55, 75, 95, 115, 145, 175, 225, 235};
    public static final String[][] familyNames = {{"\u94c3\u6728", "\u4e94\u91cc\u5c71", "\u733f\u68ee",
            "\u9ed1\u5c9b", "\u5fd7\u91ce\u6751", "\u540e\u85e4"},
            {"\u4e00\u5ddd", "\u53cc\u53f6", "\u56e0\u5e61", "\u9152\u4e95", "\u826f\u6751", "\u4f0a\u8fbe"}};
    private static final int[] populationThresholds = {100, 1500, 3500, 5500, 7500};
    public static final String[] townRankNames = {"\u4e61\u6751", "\u57ce\u9547", "\u5e02", "\u57ce\u5e02",
            "\u5927\u57ce\u5e02", "\u9996\u90fd"};
    public static final int[] spawnRange = {10, 70};
    public static final int[] bonusRange = {120, 135};
    public static final int[] closeDurations = {10, 40};
    /**
     * Indexed by flags[8], so that value must stay within 0..3.
     */

    public static final String[] bannerTexts = {"\u597d\u96be\u2026", "\u4e0d\u884c\u554a!", "\u56de\u53bb\u5427",
            "\u5230\u6b64\u4e3a\u6b62"};
    public static final int[] endRange = {5, 35};
    /**
     * Phase boundaries, in ticks of flags[1], for the lead unit while flags[0] is 3: idle, walk,
     * step back, two hops, pause, walk home.
     */

    public static final int[] customerSchedule = {10, 25, 31, 46, 50, 55, 65, 70};
    public static final int[] eventFrames = {15, 25, 33, 58};
    public static ObjectList effectList = new ObjectList();
    private static final int[] dropRange = {10, 25};
    private static final int[] cityRankGates = {2, 4, 6};
    private static final int[] retryRange = {10, 30};
    private static ObjectList pendingList = new ObjectList();
    private static ObjectList removedList = new ObjectList();
    // Pairs of event stat slots (offset by 10) that may trade values

    private static final int[][] pairIndices = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}};
    /** Score range {min, max}. */

    private static final int[] scoreRange = {100, 2000};
    public static final int[] spinStartFrames = {4};
    public static final int[] resultDelays = {20, 29, 35};
    public static final int[] comboRange = {3, 12, 3};
    /** Whether the camera is kept inside the map bounds. */

    public static boolean showEffects = true;
    /** Map bounds {{min x, max y}, {max x, min y}}. */

    public static int[][] scrollBounds = {{0, 420}, {1380, -330}};
    private static int[] scratchPos = new int[2];
    /** Scratch point for coordinate conversion. */

    /**
     * These scratch buffers are shared by every caller, so a result left in them is overwritten by
     * the next call.
     */

    private static MapPoint swapPos = new MapPoint();
    private static int[] scratchTileA = new int[2];
    private static int[] scratchTileB = new int[2];
    private static ObjectList scratchList = new ObjectList();
    public static int centerX = 0;
    public static int centerY = 0;
    public static int viewLeft = 0;
    public static int baseY = 0;
    public static int viewRight = 0;
    public static int baseHeight = 0;
    public int[] buildingLevels;
    public int[][] cellGrid;
    public Staff currentChar;
    public ObjectList unitList;
    public int[] config;
    public int[] flags;
    public ObjectList armyList;
    public ObjectList gridB;
    public ObjectList activeUnits;
    public ObjectList buildQueue;
    public ObjectList eventQueue;
    public ObjectList bulletList;
    public int[] colors;
    public int[] counters;
    public int[] attackCounts;
    public int[] angles;
    public long[] history;
    public int[] rouletteState;
    public ObjectList animations;
    public int[] counters2;
    public int activeUnit;
    public int[][][] actionHistory;
    public int frameCount;
    public int eventId;
    public int shopIndex;
    public UiLayer background;
    /** Camera mode: 0 free, 1 following a unit, 2 moving to a target. */

    public int mode2;
    public City currentPanel;
    public MapTile hoverInfo;
    public MapPoint cameraRotation;
    /** 当前选择的店铺 */

    public int elapsedTicks;
    public int followFrames;
    protected long lastFrameTime;
    protected long frameDelta;
    public int cursorIndex;
    public int cursorCount;
    private GameTicker actionQueue;
    private int[][] firstPairs;
    private int[][] secondPairs;
    // Serial of the current staff as read from a save

    private int currentCharSerial;
    // Serials of the active units and the build queue as read from a save

    private int[] activeUnitSerials;
    private int[] buildQueueSerials;
    public int[] gridPosition;
    public int[] cellSizes;
    public ObjectList actors;
    public ObjectList buildings;
    public ObjectList resources;
    /** [6~9] 道路的起点和终点格子 */

    public int[] indices;
    public ObjectList scrollTargets;
    public ObjectList landingZones;
    /** 标记 [0~31] */

    public int flagsLow;
    /** 标记 [32~63] */

    public int flagsHigh;
    public int[] stats;
    public int[][][] cellFlags;
    public boolean hasSelection;
    public int[] cityPlan;
    /** 提示队列 */

    public ObjectList pendingResults;
    public ObjectList worldActions;
    public ObjectList[] chests;
    public int[] cameraPos;
    public long[] bonusValues;
 // [0]: panel shown when non-zero, [1]: current animation step

    public ObjectList[] groupLists;
    public ObjectList[] layers;
    public boolean needsRefresh;
    public boolean armed;
    public int activeCount = 0;
    public int countX = 0;
    public int[] bannerData = new int[3];
    public int countZ = 0;
    public boolean dirty = false;
    public int[] cornerA = new int[4];
    public int[] cornerB = new int[4];
    private ObjectList itemsA = new ObjectList();
    private ObjectList candidateUnits = new ObjectList();
    public int[] focusCell = new int[2];
    public int guestCapacity = 0;
    public int normalGuestCount = 0;
    public int crowdPercent = 0;
    public int eliteThreshold = 25;
    public boolean zoomed = false;
    private int[][] slotRects;
    /**
     * Scratch lists reused across calls by trySpawnEnemy and advanceTurn. Each is cleared before
     * it is refilled, so between calls they hold whatever the last run left.
     */

    private ObjectList newcomers;
    private ObjectList flaggedCells;
    private ObjectList buyers;
    private ObjectList watchers;
    private int cursorX;
    private int cursorY;
    private int dailyVisitors;
    private int dailySales;
    private int dailyCosts;
    private ObjectList reports;
    private final int[] bounceOffsets;
    public float zoom;
    public int[] viewOrigin;
    public int viewShift;
    private int[][] cornerTiles;
    private int[][] cornerPositions;
    public int pageState;
    /**
     * 1 makes a tap that picks no unit leave the shop view's mode (CityScreen.acceptsInput). The
     * code sets it nowhere, so it stays 0 and a tap in build or item mode places or uses.
     */
    public int pickMode;
    public int speedTimer;
    private ObjectList pendingActions;
    public long elapsed;
    public int elapsedDays;
    public int elapsedHours;
    public int elapsedMinutes;
    public int[] rankCounts;
    public boolean ranked;
    public int bonusTotal;
    public int cooldown;
    public int bonusStep;
    public int[] bufferTypes;

    /**
     * Only getInstance constructs this. All fields are set before init() so init sees allocated
     * lists and arrays.
     */
    private BattleScreen() {
        int[] slotDims = {10, 4};
        // Builds an int[10][4].
        slotRects = (int[][]) Array.newInstance(int.class, slotDims);
        newcomers = new ObjectList();
        flaggedCells = new ObjectList();
        buyers = new ObjectList();
        watchers = new ObjectList();
        cursorX = 0;
        cursorY = -1;
        dailyVisitors = 0;
        dailySales = 0;
        dailyCosts = 0;
        reports = new ObjectList();
        // The four offsets sum to zero, so cycling through them returns to the starting position.
        bounceOffsets = new int[]{0, 5, 0, -5};
        zoom = 1.0F;
        viewOrigin = new int[2];
        viewShift = 0;
        int[] edgeStartDims = {4, 2};
        cornerTiles = (int[][]) Array.newInstance(int.class, edgeStartDims);
        int[] edgeEndDims = {4, 2};
        cornerPositions = (int[][]) Array.newInstance(int.class, edgeEndDims);
        pageState = 1;
        speedTimer = 0;
        pendingActions = new ObjectList();
        elapsed = 0L;
        elapsedDays = 0;
        elapsedHours = 0;
        elapsedMinutes = 0;
        rankCounts = new int[5];
        ranked = false;
        bonusTotal = 0;
        cooldown = 0;
        bonusStep = 0;
        bufferTypes = new int[]{1};
        init();
    }

    /** Sends message 122 when some map can take an unplaced staff member of kind 0 in state 2. */
    public static void notifyPlaceableStaff() {
        int found = 0;
        // The inner break only leaves the staff loop; the found flag stops the map loop too, so
        // message 122 is sent at most once per call.
        for (int mapIndex = 0; mapIndex < BattleScreen.game.activeScenes.length; mapIndex++) {
            Lot plan = BattleScreen.game.activeScenes[mapIndex].currentStage;
            for (int staffIndex = 0; staffIndex < BattleScreen.game.actors.length; staffIndex++) {
                Staff staff = BattleScreen.game.actors[staffIndex];
                if (staff.kind == 0 && staff.state == 2 && staff.tally == 0 && plan.canHost(staff)) {
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                break;
            }
        }
        if (found != 0) {
            GameMessage message = new GameMessage(122);
            GameScreen.postMessage(message);
        }
    }

    public static int currentYearMonth() {
        if (game == null) {
            game = GameScreen.getInstance();
        }
        // Lazily fetches the game instance. Returns 0 when there is no calendar; otherwise date[1]
        // * 12 + date[2], e.g. 2 and 5 give 29.
        return game.colorTable == null ? 0 : game.colorTable.values[1] * 12 + game.colorTable.values[2];
    }

    public static void assignSlotMapIndices() {
        // Stores each slot's position in activeScenes; null slots are skipped. The stored index is
        // only valid until activeScenes is reordered.
        for (int mapIndex = 0; mapIndex < game.activeScenes.length; mapIndex++) {
            GameMap map = game.activeScenes[mapIndex];
            for (int slotIndex = 0; slotIndex < map.slots.length; slotIndex++) {
                if (map.slots[slotIndex] != null) {
                    map.slots[slotIndex].targetIndex = mapIndex;
                }
            }
        }
    }

    public static void placeCursor() {
        // cellCoords is indexed [row][column], so currentCell[1] is the row. The z offset nets to
        // -11 (-20 + 25 - 16).
        cursor.x = TownMap.tilePositions[TownMap.townCell[1]][TownMap.townCell[0]][0] + 20;
        cursor.z = TownMap.tilePositions[TownMap.townCell[1]][TownMap.townCell[0]][1] - 20 + 25 - 16;
        cursorPoint.x = cursor.x;
        cursorPoint.y = cursor.y;
        game.chipSprites.mergeGridLayer(cursorPoint);
        game.chipSprites.mergeOverlay(cursorPoint);
        game.chipSprites.mergeOverlay(TownMap.homePosition());
    }

    public static void idle() {}

    public static int getRating(Product product, app.model.Profile profile) {
        // product is dereferenced only when profile is non-null; without a profile the rating is
        // always 2.
        return profile != null ? profile.ratings[product.entryId] : 2;
    }

    public static int computeScore(Lot plan) {
        // The division runs before the multiply, so values 0..99 give 0 and the result moves in
        // steps of 10000 (250 gives 20000 before minInt).
        return GameScreen.minInt(plan.getValue(2) / 100 * 10000, 10000);
    }

    /**
     * Expects at least 8 entries. With values[5] >= 0 the range is 20%..180% of values[6]
     * (values[6] = 500 gives 100..900); otherwise it runs from values[6] to values[5] + 500.
     * values[7] is the position on a 0..1000 scale.
     */
    public static int calcRevenue(int[] values) {
        int end;
        int start;
        if (values[5] >= 0) {
            // Integer math truncates, and multiplying by 180 before dividing can overflow for very
            // large values[6].
            start = values[6] * 20 / 100;
            end = values[6] * 180 / 100;
        } else {
            start = values[6];
            end = values[5] + 500;
        }
        return (int) GameScreen.interpolate(values[7], 0L, 1000L, start, end, true);
    }

    public static City createActor(int kind, int id, int link, GameMap map, Staff staff) {
        City actor = new City();
        actor.init(kind, id, link, map);
        // staff must be non-null here for every kind, even though it is stored only when link is
        // -1.
        actor.category = staff.category;
        actor.direction = 0;
        if (link == -1) {
            actor.staff = staff;
        }
        int[] cell;
        // Kind 1 prefers door points and falls back to spawn points; every other kind uses only
        // spawn points. With no points at all the actor starts at cell (0, 0).
        if (kind == 1) {
            if (map.doorPoints.size > 0) {
                ObjectList points = map.doorPoints;
                int pick = GameScreen.randomInt(map.doorPoints.size);
                cell = (int[]) points.items[pick];
            } else if (map.spawnPoints.size > 0) {
                ObjectList points = map.spawnPoints;
                int pick = GameScreen.randomInt(map.spawnPoints.size);
                cell = (int[]) points.items[pick];
            } else {
                cell = new int[]{0, 0};
            }
        } else if (map.spawnPoints.size > 0) {
            ObjectList points = map.spawnPoints;
            int pick = GameScreen.randomInt(map.spawnPoints.size);
            cell = (int[]) points.items[pick];
        } else {
            cell = new int[]{0, 0};
        }
        // Cells are in half-tile units of 50; adding 25 centres the actor in its cell, e.g. cell
        // (3, 4) gives x = 175, z = 225.
        actor.pos.x = cell[0] * 100.0F / 2.0F;
        actor.pos.z = cell[1] * 100.0F / 2.0F;
        actor.pos.x += 25.0F;
        actor.pos.z += 25.0F;
        vectorToCell(actor.pos, actor.tileCoords);
        readLayout(actor.pos, actor.cellPos);
        toScreen(actor.pos, actor.screenPos);
        toScreen(actor.pos, actor.shadowPos);
        // Actors entering at an edge of the area face inward
        if (actor.map != null) {
            // Column edges are tested first, so an actor on a corner cell takes the left/right
            // direction. The far edge is cells * 2 - 1 because cell coordinates are at twice the
            // area's tile resolution.
            if (cell[0] == 0) {
                actor.direction = 1;
            } else if (cell[0] == actor.map.cells[0].length * 2 - 1) {
                actor.direction = 3;
            } else if (cell[1] == 0) {
                actor.direction = 0;
            } else if (cell[1] == actor.map.cells.length * 2 - 1) {
                actor.direction = 2;
            }
        }
        return actor;
    }

    /**
     * Returns null and creates nothing when the staff is not kind 1, is excluded while
     * checkExcluded and filterFlags[0] are set, is the selected staff outside modes 100 and 5, the
     * map index is out of range, or the staff already has an actor.
     */
    private City spawnStaffActor(Staff staff, GameMap map, int target, boolean checkExcluded) {
        City actor;
        if (staff.kind != 1) {
            actor = null;
        } else if (checkExcluded && flags[0] != 0 && activeUnits.indexOf(staff) != -1) {
            actor = null;
        } else if (buildingLevels[0] != 100 && buildingLevels[0] != 5 && currentChar != null && currentChar.serial == staff.serial) {
            actor = null;
        } else {
            if (map.index < game.activeScenes.length) {
                // Only one actor per staff member across all maps
                for (int mapIndex = 0; mapIndex < game.activeScenes.length; mapIndex++) {
                    GameMap other = game.activeScenes[mapIndex];
                    for (int visitorIndex = 0; visitorIndex < other.guests.size; visitorIndex++) {
                        City visitor = (City) other.guests.items[visitorIndex];
                        if (visitor.kind == 1 && visitor.getStaff().serial == staff.serial) {
                            return null;
                        }
                    }
                }
                // Each staff actor gets its own one-member group with itself as leader. The group
                // is registered on the map before the actor is created, and the actor goes into
                // both the actor list and the draw list.
                app.map.Unit group = new app.map.Unit();
                group.id = app.map.Unit.countIds(map);
                group.initPoints();
                group.links = new City[1];
                map.getGroups().add(group);
                actor = createActor(1, City.nextId(), -1, map, staff);
                map.guests.add(actor);
                map.workers.add(actor);
                actor.group = group;
                actor.groupIndex = 0;
                group.links[0] = actor;
                group.target = actor;
                actor.flags = BitUtil.set(actor.flags, 1);
                actor.assign(target);
                actor.setStage(1);
                actor.setPose(0);
                actor.setAnimation(201);
                actor.counters = new int[4];
                return actor;
            }
            actor = null;
        }
        return actor;
    }

    public static BattleScreen getInstance() {
        // Created on first call, which also runs init() through the constructor.
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    public static void setViewBounds(int left, int top, int right, int bottom) {
        // Integer centre; odd spans round toward zero. top is stored in baseY2 and bottom in
        // baseShift, and toViewCoords uses their sum to flip y.
        centerX = (left + right) / 2;
        centerY = (top + bottom) / 2;
        BattleScreen.viewLeft = left;
        BattleScreen.baseY = top;
        BattleScreen.viewRight = right;
        BattleScreen.baseHeight = bottom;
    }

    public static void createTiles(int width, int height, GameMap map) {
        // Dimensions are {height, width}, so tiles are indexed [row][column] while PathNode takes
        // column first.
        int[] dims = {height, width};
        map.tiles = (PathNode[][]) Array.newInstance(PathNode.class, dims);
        for (int row = 0; row < map.tiles.length; row++) {
            for (int column = 0; column < map.tiles[row].length; column++) {
                map.tiles[row][column] = new PathNode(column, row);
            }
        }
    }

    /**
     * Shifts so the cursor maps to the view centre, then flips y within the bounds. With bounds
     * 0..480 by 0..800 and cursor (100, 50), point (150, 50) maps to (290, 400).
     */
    public static void toViewCoords(int x, int y, int[] out) {
        int viewX = centerX + x - (int) cursorPoint.x;
        int viewY = centerY + y - (int) cursorPoint.y;
        int flippedY = baseY + baseHeight - viewY;
        out[0] = viewX;
        out[1] = flippedY;
    }

    public static void showSprite(int mode, Staff staff, int offset, int direction, int level) {
        // Same as the six-argument form with scale 100.
        showSprite(mode, staff, offset, direction, level, 100);
    }

    public static void showSprite(int mode, Staff staff, int offset, int direction, int level, int scale) {
        City preview = BattleScreen.units[0];
        // Does nothing when either the preview slot or staff is null. previewActors must have at
        // least one element.
        if (preview != null && staff != null) {
            int variant = mode == 0 && staff.kind == 1 ? 0 : mode;
            preview.kind = staff.kind;
            preview.staff = staff;
            preview.targetIndex = -1;
            preview.variant = variant;
            preview.typeId = staff.entryId;
            preview.subId = staff.portrait;
            preview.offset = offset;
            preview.direction = direction;
            preview.level = level;
            preview.baseLevel = level;
            preview.category = staff.category;
            preview.scale = scale;
            // For kind 1 the subId copied from staff is replaced by one derived from category and
            // params[6].
            if (staff.kind == 1) {
                preview.subId = Staff.lookupSubId(staff.category, staff.counters[6]);
            }
        }
    }

    /**
     * Restores a staff member from backup record index + 7; an empty record leaves the staff
     * untouched. Fields are read strictly in sequence, so this order must match the order the
     * record was written in.
     */
    public static void loadStaff(Staff staff, int index) throws IOException {
        int historyIndex = 0;
        if (game.backupData.entries[index + 7].length > 0) {
            ByteArrayInputStream stream = null;
            try {
                stream = new ByteArrayInputStream(game.backupData.entries[index + 7]);
                staff.level = StreamUtil.readInt(stream);
                staff.totalScore = StreamUtil.readLong(stream);
                staff.tally = StreamUtil.readShort(stream);
                // The number of stats, skills and history entries read comes from the current
                // array lengths, so resizing any of these arrays shifts every later field in old
                // records.
                for (int statIndex = 0; statIndex < staff.stats.length; statIndex++) {
                    staff.stats[statIndex] = StreamUtil.readInt(stream);
                }
                staff.totalScore = StreamUtil.readLong(stream);
                for (int skillIndex = 0; skillIndex < staff.growth.length; skillIndex++) {
                    staff.growth[skillIndex] = StreamUtil.readInt(stream);
                }
                staff.surname = StreamUtil.readString(stream);
                staff.givenName = StreamUtil.readString(stream);
                staff.entryId = StreamUtil.readInt(stream);
                staff.category = StreamUtil.readInt(stream);
                staff.morale = StreamUtil.readInt(stream);
                staff.rank = StreamUtil.readInt(stream);
                for (; historyIndex < staff.counters.length; historyIndex++) {
                    staff.counters[historyIndex] = StreamUtil.readInt(stream);
                }
                // Runs only after every field has been read, so refresh sees the complete restored
                // state; bit 256 is set only on a full read.
                staff.updateStats();
                game.resources.changed = true;
                staff.flags = BitUtil.set(staff.flags, 256);
            } catch (Throwable e) {
                if (stream != null) {
                    stream.close();
                }
                throw e;
            }
            stream.close();
        }
    }

    /**
     * A rank is a tenth of the level. The event fires only when the rank changes and exceeds the
     * stored record in records[5], so each rank is announced once.
     */
    public static void raiseAlert(Staff target, int oldValue, int newValue) {
        int oldRank = Staff.roundToTen(oldValue) / 10;
        int newRank = Staff.roundToTen(newValue) / 10;
        if (oldRank != newRank && target.counters[5] < newRank) {
            target.counters[5] = newRank;
            GameMessage msg = new GameMessage(44);
            msg.staff = target;
            msg.value = oldValue;
            msg.extra = newValue;
            // Mode 0 only for a one-rank step onto an odd rank. Levels 29 to 31 give ranks 2 to 3,
            // so mode 0; levels 39 to 41 give ranks 3 to 4, so mode 1.
            msg.mode = newRank - oldRank < 2 && newRank % 2 != 0 ? 0 : 1;
            GameScreen.postMessage(msg);
        }
    }

    private static void copyToIsoPoint(MapPoint in, MapPoint result) {
        coordBuff[0] = (int) in.x;
        coordBuff[1] = (int) in.y;
        toIsoPoint(coordBuff, result);
    }

    /**
     * Shifts by the screen centre minus the cursor, then flips y so larger map y is drawn higher
     * up.
     */
    public static void toScreenPos(MapPoint mapPoint, int[] out) {
        int xps = (int) mapPoint.x + centerX - (int) cursorPoint.x;
        int yps = (int) mapPoint.y + centerY - (int) cursorPoint.y;
        int flipped = baseY + baseHeight - yps;
        out[0] = xps;
        out[1] = flipped;
    }

    public static void drawAt(Canvas2 canvas2, int x, int y) {
        drawPerson(canvas2, x, y);
    }

    public static void drawIcon(Canvas2 canvas2, int x, int y, int type, int index) {
        if (type == 0) {
            // Sheets for types 0 to 11 are grids ten cells wide. Index 23 is column 3, row 2, so
            // source 24,14 for 8x7 cells or 48,32 for 16x16 cells.
            canvas2.drawRegion(game.spriteSheet.images[542], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
        } else if (type == 1) {
            canvas2.drawRegion(game.spriteSheet.images[543], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
        } else if (type == 2) {
            canvas2.drawRegion(game.spriteSheet.images[548], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
        } else if (type == 3) {
            canvas2.drawRegion(game.spriteSheet.images[557], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
        } else if (type == 4) {
            canvas2.drawRegion(game.spriteSheet.images[549], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 5) {
            canvas2.drawRegion(game.spriteSheet.images[550], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 6) {
            canvas2.drawRegion(game.spriteSheet.images[551], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 7) {
            canvas2.drawRegion(game.spriteSheet.images[552], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 8) {
            canvas2.drawRegion(game.spriteSheet.images[553], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 9) {
            canvas2.drawRegion(game.spriteSheet.images[554], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 10) {
            canvas2.drawRegion(game.spriteSheet.images[555], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 11) {
            canvas2.drawRegion(game.spriteSheet.images[556], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
        } else if (type == 12) {
            int sx = index % 14 * 14;
            int sy = index / 14 * 14;
            canvas2.drawRegion(game.spriteSheet.images[519], x, y, sx, sy, 14, 14);
        } else if (type == 13) {
            int sx = index % 14 * 14;
            int sy = index / 14 * 14;
            canvas2.drawRegion(game.spriteSheet.images[539], x, y, sx, sy, 14, 14);
        } else if (type == 14) {
            int sx = index % 14 * 14;
            int sy = index / 14 * 14;
            canvas2.drawRegion(game.spriteSheet.images[540], x, y, sx, sy, 14, 14);
        } else if (type == 15) {
            int sy = index % 16 * 16;
            canvas2.drawRegion(game.spriteSheet.images[245], x, y, 0, sy, 16, 16);
        } else if (type == 16) {
            int sx = index % 12 * 16;
            int sy = index / 12 * 16;
            canvas2.drawRegion(game.spriteSheet.images[230], x, y, sx, sy, 16, 16);
        } else if (type == 17) {
            int sx = index % 12 * 18;
            canvas2.drawRegion(game.spriteSheet.images[395], x, y, sx, 0, 18, 18);
        } else if (type == 18) {
            canvas2.drawImage(game.spriteSheet.images[524], x - 2, y + 6);
        } else if (type == 19) {
            GameScreen.drawSpriteLayer(canvas2, x, y, game.spriteSheet.animations[30], game.spriteSheet.images[298], index);
        } else if (type == 20) {
            canvas2.drawImage(game.spriteSheet.images[436], x, y);
        } else if (type == 21) {
            canvas2.drawImage(game.spriteSheet.images[510], x, y);
        } else if (type == 22) {
            canvas2.drawImage(game.spriteSheet.images[438], x, y);
        } else if (type == 23) {
            canvas2.drawRegion(game.spriteSheet.images[444], x, y, index * 13, 0, 13, 13);
        } else if (type == 24) {
            canvas2.drawRegion(game.spriteSheet.images[490], x, y, index * 8, 0, 8, 9);
        } else if (type == 25) {
            canvas2.drawRegion(game.spriteSheet.images[459], x, y, index * 16, 0, 16, 16);
        } else if (type == 26) {
            canvas2.drawRegion(game.spriteSheet.images[514], x, y, index * 16, 0, 16, 16);
        } else if (type == 27) {
            canvas2.drawRegion(game.spriteSheet.images[520], x, y, index * 14, 0, 14, 14);
        } else if (type == 28) {
            canvas2.drawRegion(game.spriteSheet.images[527], x, y, index * 16, 0, 16, 16);
        } else if (type == 29) {
            canvas2.drawRegion(game.spriteSheet.images[528], x, y, index * 15, 0, 15, 15);
        } else if (type == 30) {
            canvas2.drawRegion(game.spriteSheet.images[558], x, y, index * 24, 0, 24, 24);
        } else if (type == 31) {
            int metric;
            int image;
            // Indices 0 to 2 use the first frame set; 3 and up are rebased onto the second.
            if (index < 3) {
                metric = 97;
                image = 509;
            } else {
                metric = 120;
                image = 560;
                index -= 3;
            }
            GameScreen.drawSpriteLayer(canvas2, x, y, game.spriteSheet.animations[metric], game.spriteSheet.images[image], index);
        } else if (type == 32) {
            canvas2.drawRegion(game.spriteSheet.images[390], x, y, 0, index * 20, 17, 20);
        }
    }

    // Draws a left cap, a middle part tiled in chunks of at most maxChunk pixels, and a right cap.
    public static void drawStretched(Canvas2 canvas2, Image sheet, int maxChunk, int leftX, int leftY, int leftH,
            int midX, int midY, int midWidth, int midH, int rightX, int rightY, int rightSx, int rightH) {
        // Both caps are 10 pixels wide. The middle is taken from source x 10.
        canvas2.drawRegion(sheet, leftX, leftY, 0, 0, 10, leftH);
        while (midWidth > 0) {
            // The clamp keeps each chunk at least 1 pixel, so the loop always ends. A midWidth of
            // zero or less draws caps only.
            int cw = GameScreen.clamp(midWidth, 1, maxChunk);
            canvas2.drawRegion(sheet, midX, midY, 10, 0, cw, midH);
            midWidth -= cw;
            midX += cw;
        }
        canvas2.drawRegion(sheet, rightX, rightY, rightSx, 0, 10, rightH);
    }

    public static void toIsoPoint(int[] val, MapPoint ob) {
        float x1 = val[0];
        float y1 = val[1];
        // The x term is x - 2y and the z term is y + x/2, mapped from spans 0..80 and 0..40 onto
        // 0..100. The y of the result is always 0.
        float xx = GameScreen.interpolate(x1 - y1 * 80.0F / 40.0F, 0.0F, 80.0F, 0.0F, 100.0F, false);
        float yy = GameScreen.interpolate(y1 + x1 * 40.0F / 80.0F, 0.0F, 40.0F, 0.0F, 100.0F, false);
        ob.x = xx;
        ob.y = 0.0F;
        ob.z = yy;
    }

    public static void toScreenPos(int[] in, int[] out) {
        int xps = in[0] + centerX - (int) cursorPoint.x;
        int yps = in[1] + centerY - (int) cursorPoint.y;
        int flipped = baseY + baseHeight - yps;
        out[0] = xps;
        out[1] = flipped;
    }

    private boolean canOpenLot(Upgrade2 upgradeOption, TownTile site) {
        boolean build = true;
        int open = 0;
        for (int j = 0; j < actors.size; j++) {
            if (((Lot) actors.items[j]).type == 1) {
                open++;
            }
        }
        // Fails outright with more than five open lots or when an upgrade option is given.
        if (open <= 5 && upgradeOption == null) {
            // Per-mille chance that falls as lots open: 90 with none, then 63, 36, 10, 5, 1. Two
            // open lots give 36/1000, or 3.6%.
            int per = open == 0 ? 90 : open == 1 ? 63 : open == 2 ? 36 : open == 3 ? 10 : open == 4 ? 5 : 1;
            if (GameScreen.randomInt(1000) < per) {
                boolean check = false;
                for (int j = 0; j < actors.size; j++) {
                    Lot lot = (Lot) actors.items[j];
                    if (lot.type == 1) {
                        int x = Math.abs(lot.position[0] - site.position[0]);
                        int y = Math.abs(lot.position[1] - site.position[1]);
                        // A new lot is refused if any open lot is within 4 cells on both axes.
                        if (x <= 4 && y <= 4) {
                            check = true;
                            break;
                        }
                    }
                }
                if (!check) {
                    return build;
                }
            }
        }
        return false;
    }

    // Walks back from the target node along the parents and stores the route in the city.
    public static boolean buildRoute(City city, int[] start, int[] target, GameMap map) {
        // Returns false when the parent chain ends without reaching the start node. The route is
        // not cleared first, so new steps join what is already there.
        PathNode tote = map.tiles[target[1]][target[0]];
        PathNode curr = map.tiles[start[1]][start[0]];
        while (tote != null) {
            if (!tote.equals(curr)) {
                // Each step goes to the front, so the route runs from the start side to the
                // target. The start node itself is never added.
                city.route.insertAt(tote.position, 0);
                tote = tote.parent;
                continue;
            }
            // On a raised target tile the last entry, which is the target, is dropped.
            if (MapTile.tilesAt(target[0], target[1], city.map).size > 0 && city.route.size > 0) {
                city.route.remove(city.route.size - 1);
            }
            if (city.route.size > 0) {
                int[] iop = (int[]) city.route.items[city.route.size - 1];
                city.nextStep[0] = iop[0];
                city.nextStep[1] = iop[1];
            }
            return true;
        }
        return false;
    }

    public static boolean isNearOccupied(GameMap currMap) {
        if (currMap != null) {
            for (int i = 0; i < GameScreen.dirs4.length; i++) {
                int cxs = currMap.currentStage.position[0] + GameScreen.dirs4[i][0];
                int cys = currMap.currentStage.position[1] + GameScreen.dirs4[i][1];
                if (cxs >= 0 && cxs < game.grid[0].length && cys >= 0 && cys < game.grid.length
                        && game.grid[cys][cxs].occupied) {
                    return true;
                }
            }
        }
        return false;
    }

    // Shortest-path search; with walkWay set, only cells flagged as walkable are entered.
    private int[] findPath(int[] startPos, int[][] endPos, GameMap currMap, boolean walkWay) {
        try {
            if (newcomers.size > 0) {
                newcomers.clear();
            }
            newcomers.add(currMap.tiles[startPos[1]][startPos[0]]);
            if (!walkWay) {
                int depth = 1;
                while (newcomers.size > 0) {
                    int index = -1;
                    int min = Integer.MAX_VALUE;
                    for (int j = 0; j < newcomers.size; j++) {
                        PathNode node = (PathNode) newcomers.items[j];
                        if (node.cost < min) {
                            min = node.cost;
                            index = j;
                        }
                    }
                    if (index == -1) {
                        break;
                    }
                    PathNode curr = (PathNode) newcomers.items[index];
                    newcomers.remove(index);
                    curr.closed = true;
                    if (curr.cost != Integer.MAX_VALUE) {
                        depth = curr.cost;
                    }
                    // endPos is read until the first entry whose x is -1. The first end popped is
                    // the cheapest one reached.
                    for (int j = 0; j < endPos.length && endPos[j][0] != -1; j++) {
                        if (curr.position[0] == endPos[j][0] && curr.position[1] == endPos[j][1]) {
                            return curr.position;
                        }
                    }
                    for (int j = 0; j < GameScreen.dirs4.length; j++) {
                        if (!curr.flags[j]) {
                            int cxs = curr.position[0] + GameScreen.dirs4[j][0];
                            int cys = curr.position[1] + GameScreen.dirs4[j][1];
                            if (cxs >= 0 && cxs < currMap.tiles[0].length && cys >= 0 && cys < currMap.tiles.length) {
                                PathNode neighbour = currMap.tiles[cys][cxs];
                                // walls, stepCost and dirs4 share the direction index j.
                                if (!neighbour.closed && neighbour.gCosts[j] + depth < neighbour.cost) {
                                    neighbour.cost = neighbour.gCosts[j] + depth;
                                    neighbour.parent = curr;
                                    newcomers.add(neighbour);
                                }
                            }
                        }
                    }
                }
                return null;
            }
            int depth = 1;
            while (newcomers.size > 0) {
                int index = -1;
                int min = Integer.MAX_VALUE;
                for (int j = 0; j < newcomers.size; j++) {
                    PathNode node = (PathNode) newcomers.items[j];
                    if (node.cost < min) {
                        min = node.cost;
                        index = j;
                    }
                }
                if (index == -1) {
                    break;
                }
                PathNode curr = (PathNode) newcomers.items[index];
                newcomers.remove(index);
                curr.closed = true;
                if (curr.cost != Integer.MAX_VALUE) {
                    depth = curr.cost;
                }
                for (int j = 0; j < endPos.length && endPos[j][0] != -1; j++) {
                    if (curr.position[0] == endPos[j][0] && curr.position[1] == endPos[j][1]) {
                        return curr.position;
                    }
                }
                for (int j = 0; j < GameScreen.dirs4.length; j++) {
                    if (!curr.flags[j]) {
                        int cxs = curr.position[0] + GameScreen.dirs4[j][0];
                        int cys = curr.position[1] + GameScreen.dirs4[j][1];
                        if (cxs >= 0 && cxs < currMap.tiles[0].length && cys >= 0 && cys < currMap.tiles.length) {
                            PathNode neighbour = currMap.tiles[cys][cxs];
                            // Cells are half the node resolution, so one cell covers 2x2 nodes.
                            // Flag 32 must be set to enter them.
                            if (!neighbour.closed && BitUtil.has(currMap.cells[cys / 2][cxs / 2].getTemplate().flags, 32)
                                    && neighbour.gCosts[j] + depth < neighbour.cost) {
                                neighbour.cost = neighbour.gCosts[j] + depth;
                                neighbour.parent = curr;
                                newcomers.add(neighbour);
                            }
                        }
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return null;
    }

    private void resetOffsets() {
        // Offsets are in hundredths. An index of 3 gives 3 * 50 * 100 = 15000.
        indices[2] = indices[6] * 50 * 100;
        indices[3] = indices[7] * 50 * 100;
        indices[10] = 0;
        if (indices[7] == indices[9]) {
            // Adds a further half tile when indices[7] equals indices[9].
            indices[3] += 5000;
        }
    }

    /**
     * State machine on misc[0]. 0, 4 and 99 wait 10 ticks; 1 makes progress; 2 plays the
     * celebration; 3 and 98 wait 30 ticks; 100 is finished.
     */
    private void updateTick() {
        int low = 4;
        boolean matched = true;
        ScreenManager sm = ScreenManager.getInstance();
        int x = sm.getMargin();
        if (buildingLevels[0] == 100) {
            if (unitList.size > 0) {
                unitList.clear();
            }
        } else {
            if (buildingLevels[0] == 1 && game.displayHandler.isInMainRound()) {
                setPhase(4);
            }
            if (buildingLevels[0] == 5 && !game.displayHandler.isInMainRound() && (currentChar == null || currentChar.heldItem == null)) {
                setPhase(0);
            }
            for (int i = unitList.size - 1; i >= 0; i--) {
                int[] g = (int[]) unitList.items[i];
                // Effect coordinates are in hundredths. Only type 0 effects with a non-negative
                // age move, and g[6] keeps adding to the vertical speed g[5].
                if (g[0] == 0 && g[1] >= 0) {
                    g[2] += g[4];
                    g[5] += g[6];
                    g[3] += -g[5];
                    if (g[3] / 100 >= ScreenManager.getInstance().getHeight() + 15) {
                        unitList.remove(i);
                        continue;
                    }
                }
                g[1]++;
            }
            // The current slot index is capped at 2.
            int c13 = GameScreen.minInt(buildingLevels[7], 2);
            for (int i = 0; i < cellGrid.length; i++) {
                if (cellGrid[i][8] > 0) {
                    if (i == c13) {
                        int diff = cellGrid[c13][6] - cellGrid[c13][7];
                        if (diff > 0) {
                            // Step size that lets [7] reach [6] before the counter [8] runs out. A
                            // gap of 50 with 10 ticks left moves 6 per tick.
                            int hmm = diff > cellGrid[c13][8] ? diff / cellGrid[c13][8] + 1 : 1;
                            cellGrid[c13][7] = GameScreen.minInt(hmm + cellGrid[c13][7], cellGrid[c13][6]);
                        }
                    }
                    cellGrid[i][8]--;
                }
            }
            buildingLevels[1]++;
            if (buildingLevels[0] != 0 && buildingLevels[0] != 4 && buildingLevels[0] != 99) {
                if (buildingLevels[0] == 98) {
                    if (buildingLevels[1] >= 30) {
                        setPhase(99);
                    }
                } else if (buildingLevels[0] == 1) {
                    buildingLevels[3]++;
                    if (buildingLevels[3] >= buildingLevels[4]) {
                        int ru = currentChar.getScaledStat(4);
                        for (int i = 0; i < rangeCounters.length; i++) {
                            // Ability 4, read over 0..1000, blends each weight between its pair.
                            // Ability 0 gives 35,55,10,25; ability 1000 gives 60,5,35,25.
                            rangeCounters[i] = GameScreen.interpolate(ru, 0, 1000, phaseWeights[i][0], phaseWeights[i][1], true);
                        }
                        int z = GameScreen.pickWeightedIndex(rangeCounters);
                        buildingLevels[2] = z;
                        buildingLevels[3] = 0;
                        // Duration is uniform over the inclusive range, so phase 0 lasts 60 to 80
                        // ticks.
                        buildingLevels[4] = phaseDurations[z][0] + GameScreen.randomInt(phaseDurations[z][1] - phaseDurations[z][0] + 1);
                        buildingLevels[5] = 0;
                        if (z == 1 || z == 2) {
                            setPhase(3);
                            return;
                        }
                    }
                    if (GameScreen.randomInt(1000) < 4) {
                        // Flips between 1 and 2 about 4 times in 1000 ticks and chooses the drop's
                        // x offset.
                        buildingLevels[10] = 3 - buildingLevels[10];
                    }
                    int m = cellGrid[c13][1];
                    // meetBonus[c13][1] indexes dropChance, so it must stay in 0..4.
                    if (GameScreen.randomInt(1000) < durationSteps[m]) {
                        int tx = getStarIndex(c13);
                        if (buildingLevels[10] == 1) {
                            addParticle(x + 41, sm.getHeight() - 20, tx, 0);
                        } else {
                            addParticle(x + 41 - 17, sm.getHeight() - 20, tx, 0);
                        }
                    }
                    cellGrid[c13][2] += progressRate[buildingLevels[2]];
                    int sw2 = cellGrid[c13][2] * 100 / cellGrid[c13][3];
                    // At 80% progress with no interruption yet, state 2 is forced once; misc[6]
                    // then blocks a repeat.
                    if (GameScreen.randomInt(1000) >= categoryWeights[buildingLevels[2]] && (sw2 < 80 || buildingLevels[6] != 0)) {
                        if (cellGrid[c13][2] >= cellGrid[c13][3]) {
                            cellGrid[c13][2] = cellGrid[c13][3];
                            buildingLevels[7]++;
                            buildingLevels[6] = 0;
                            // The slot check runs only when misc[7] is below 3, so it stays within
                            // the three slots.
                            if (buildingLevels[7] >= 3 || cellGrid[buildingLevels[7]][0] == -1) {
                                setPhase(98);
                            }
                        }
                    } else {
                        setPhase(2);
                        buildingLevels[5]++;
                        buildingLevels[6]++;
                    }
                } else if (buildingLevels[0] == 2) {
                    buildingLevels[13]++;
                    // misc[12] is the celebration step and misc[13] the tick within it. Kind 1
                    // skips from step 4 to step 8 and kind 2 from step 6 to step 8.
                    if (buildingLevels[13] >= animationFrames[buildingLevels[12]]) {
                        buildingLevels[12]++;
                        buildingLevels[13] = 0;
                        if (buildingLevels[14] == 1 && buildingLevels[12] == 4) {
                            buildingLevels[12] = 8;
                        } else if (buildingLevels[14] == 2 && buildingLevels[12] == 6) {
                            buildingLevels[12] = 8;
                        }
                        if (buildingLevels[12] == 3 || buildingLevels[12] == 5 || buildingLevels[12] == 7) {
                            int hi;
                            if (buildingLevels[12] == 3) {
                                if (buildingLevels[14] == 1) {
                                    hi = 4;
                                    low = 1;
                                } else {
                                    hi = 3;
                                    low = 1;
                                }
                            } else if (buildingLevels[12] == 5) {
                                if (buildingLevels[14] == 2) {
                                    hi = 5;
                                    low = 2;
                                } else {
                                    hi = 4;
                                    low = 1;
                                }
                            } else if (buildingLevels[12] == 7) {
                                // Step 7 keeps the default low of 4, so it drops 4 to 9 items.
                                hi = 9;
                            } else {
                                hi = 0;
                                low = 0;
                            }
                            int s = GameScreen.randomInt(hi - low + 1) + low;
                            for (int i = 0; i < s; i++) {
                                int tx = getStarIndex(c13);
                                addParticle(x + 44, sm.getHeight() - 26, tx, i * 2);
                            }
                            game.playSound(26);
                        }
                        if (buildingLevels[12] >= animationFrames.length) {
                            setPhase(1);
                            buildingLevels[12] = 0;
                            buildingLevels[13] = 0;
                        }
                    }
                } else if (buildingLevels[0] == 3 && buildingLevels[1] >= 30) {
                    setPhase(1);
                }
            } else if (buildingLevels[1] >= 10) {
                if (buildingLevels[0] == 0) {
                    setPhase(1);
                } else if (buildingLevels[0] == 4) {
                    setPhase(5);
                    if (currentChar.heldItem != null) {
                        consumeItem(currentChar, currentChar.heldItem);
                    }
                } else {
                    setPhase(100);
                    ShopItem[] g = new ShopItem[3];
                    for (int i = 0; i < g.length; i++) {
                        g[i] = cellGrid[i][0] != -1 ? game.badges[cellGrid[i][0]] : null;
                    }
                    Quest qu = Quest.findMatching(game.dialogs[buildingLevels[9]], g);
                    if (qu != null) {
                        qu.activate();
                        GameMessage msg = new GameMessage(149);
                        msg.value = 4;
                        GameScreen.postMessage(msg);
                        Stall shop = game.dialogs[qu.duration];
                        if (shop.state != 2) {
                            shop.setState(2);
                        }
                        GameMessage doneMsg = new GameMessage(59);
                        doneMsg.staff = currentChar;
                        doneMsg.quest = qu;
                        GameScreen.postMessage(doneMsg);
                    } else {
                        matched = false;
                    }
                    // Message 149 with value 4 is posted whether or not a quest matched.
                    if (!matched) {
                        GameMessage msg = new GameMessage(149);
                        msg.value = 4;
                        GameScreen.postMessage(msg);
                    }
                    int yp = 0;
                    for (int i = 0; i < cellGrid.length; i++) {
                        yp += cellGrid[i][7];
                    }
                    GameMessage msg = new GameMessage(61);
                    msg.payload = game.shapesList[buildingLevels[8]];
                    msg.value = yp;
                    GameScreen.postMessage(msg);
                    if (currentChar.heldItem != null) {
                        consumeItem(currentChar, currentChar.heldItem);
                    }
                    for (int i = 0; i < game.panels.length; i++) {
                        game.panels[i].refresh();
                    }
                    // Energy falls by half of stat 0 and never below zero.
                    currentChar.currentHp = GameScreen.maxOf(currentChar.currentHp - currentChar.getStat(0) / 2, 0);
                }
            }
        }
    }

    /**
     * Written from its callers (no piece holds it): uses up the item a staff member held through
     * the session, so the session's end does not hand it out again.
     */
    private void consumeItem(Staff staff, ShopItem item) {
        item.count--;
        staff.heldItem = null;
    }

    // Sorts the pending results by their first value and splits them into pages of eight.
    private void paginateItems() {
        // With nothing pending, cameraPos[0] stays 0, so advancePhase does nothing and chests
        // keeps its old pages.
        if ( pendingResults.size == 0 ) {
            cameraPos[0] = 0;
        } else {
            cameraPos[0] = 1;
            cameraPos[2] = 0;
            cameraPos[3] = 0;
            cameraPos[4] = 0;
            cameraPos[5] = 0;

            // An exchange sort, ascending by item[0]. Items with equal keys may change order.
            for (int i = 0; i < pendingResults.size - 1; i++) {
                for (int j = (pendingResults.size-1); j > i; j--) {
                    int[] data1 = (int[]) pendingResults.items[i];
                    int[] data2 = (int[]) pendingResults.items[j];

                    if ( data2[0] < data1[0] ) {
                        pendingResults.items[i] = data2;
                        pendingResults.items[j] = data1;
                    }
                }
            }

            // Ceiling division: 17 results make 3 pages of 8, 8 and 1.
            int havecount = pendingResults.size / 8;
            if (pendingResults.size % 8 != 0) {
                havecount += 1;
            }

            chests = new ObjectList[havecount];
            for (int x=0; x < chests.length; x++) {
                chests[x] = new ObjectList();
            }

            for (int x=0; x < pendingResults.size; x++) {
                chests[x/8].add(pendingResults.items[x]);
            }

            if ( pendingResults.size > 0 ) {
                // The items now live only in chests.
                pendingResults.clear();
            }
        }
    }

    private void advancePhase() {
        if ( bonusValues[0] == 0
             && cameraPos[0] != 0
             ) {

            actionQueue.refresh();

            cameraPos[4] += 1;
            cameraPos[5] += 1;

            if ( cameraPos[3] == 0 ) {
                if ( cameraPos[4] >= GameMessage.phaseDurations[0]) {
                    cameraPos[3] = 1;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                }

            } else if ( cameraPos[3] == 1 ) {

                // The secondary counter is held at 0 for the whole of phase 1.
                cameraPos[5] = 0;

                if ( cameraPos[4] >= GameMessage.phaseDurations[1]) {
                    cameraPos[3] = 2;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                }

            } else if ( cameraPos[3] == 2 ) {

                // A page stays up until the last item's start plus 8 frames per extra item, plus
                // 170. For example, with 8 items that is base + 56 + 170.
                int max_lsit = GameMessage.rowTimings[GameMessage.rowTimings.length-1] + (chests[cameraPos[2]].size-1) * 8;

                if ( cameraPos[4] >= max_lsit + 170 ) {
                    cameraPos[3] = 3;
                    cameraPos[4] = 0;
                }

            } else if ( cameraPos[3] == 3 ) {

                // Every page except the last moves on at once. Only the last page waits
                // phaseDurations[3] before closing.
                if ( (cameraPos[2] + 1) < chests.length ) {
                    cameraPos[2] += 1;
                    cameraPos[3] = 2;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                } else {

                    if ( cameraPos[4] >= GameMessage.phaseDurations[3] ) {
                        cameraPos[0] = 0;
                        for (int x=0; x < chests.length; x++) {
                            for (int y=0; y < chests[x].size; y++) {
                                int[] item = (int[]) chests[x].items[y];
                                if ( item[2] == 5 ) {
                                    // Items whose type is 5 turn on the badge indexed by item[3]
                                    // once every page has been shown.
                                    game.badges[item[3]].setActive(true);
                                }
                            }
                        }
                    }
                }
            }

            // Skipping jumps to the end of the current page, or on to the next one.
            if ( background.isKeyTriggered(1048576)
                 && (cameraPos[3] > 0)
                 ) {

                // Skipping acts only in phase 2. The first press jumps to the time the last item
                // appears, and a second press ends the page.
                if ( cameraPos[3] == 2 ) {
                    int max_lsit = GameMessage.rowTimings[GameMessage.rowTimings.length-1] + (chests[cameraPos[2]].size-1) * 8;

                    if ( cameraPos[4] < max_lsit ) {
                        cameraPos[4] = max_lsit;

                    } else {
                        cameraPos[3] = 3;
                        cameraPos[4] = 0;
                    }
                }


            };

        };

    }

    private void buildSnapshots() {
        layers = new ObjectList[2];

        // Layer 0 holds lots of kind 2 and layer 1 lots of kind 3, each only if findNeighbors left
        // at least one neighbour.
        for (int layer = 0; layer < layers.length; layer++) {
            layers[layer] = new ObjectList();

            int find_id = 2;
            if ( layer == 1 ) {
                find_id = 3;
            }

            for (int bid = 0; bid < actors.size; bid++) {
                Lot lot = (Lot) actors.items[bid];

                if ( lot.type == find_id ) {
                    lot.findNeighbors();

                    if ( lot.neighbors.size > 0 ) {
                        layers[layer].add((Lot) lot);
                    }

                }

            }

        }

        for (int bid = 0; bid < actors.size; bid++) {
            Lot lot = (Lot) actors.items[bid];

            if ( lot.type == 2 ) {
                // A negative stats[3] is left as it is. Otherwise it grows by getValue(3), capped
                // at stats[2].
                if ( lot.amounts[3] >= 0) {
                    lot.amounts[3] = GameScreen.minInt(lot.amounts[3] + lot.getValue(3), lot.amounts[2]);
                }

            }
        }

        for (int layer = 0; layer < layers.length; layer++) {

            for (int bid = 0; bid < layers[layer].size; bid++) {
                Lot lots = (Lot) layers[layer].items[bid];

                if ( layer == 1 ) {
                    if ( lots.amounts[3] >= 0 ) {
                        lots.amounts[3] = GameScreen.minInt(lots.amounts[3] + lots.getValue(3), lots.amounts[2]);
                    }
                }

                if ( layer == 1) {
                    lots.computeLimit();
                }

            };

        };

        // If either layer is empty, bonusValues[0] is cleared and groupLists keeps its previous
        // contents.
        if (layers[0].size == 0 || layers[1].size == 0) {
            bonusValues[0] = 0;
            return;

        };

        bonusValues[0] = 1;
        bonusValues[1] = 0;

        // All stats[6] values are zeroed before any spreadCompetition call, so one lot's spread is
        // not wiped by a later reset.
        for (int layer = 0; layer < layers.length; layer++) {

            for (int subid = 0; subid < layers[layer].size; subid++) {
                ((Lot) layers[layer].items[subid]).amounts[6] = 0;
            }

        }

        for (int layer = 0; layer < layers.length; layer++) {

            for (int subid = 0; subid < layers[layer].size; subid++) {
                ((Lot) layers[layer].items[subid]).spreadCompetition();
            };

        };

        groupLists = new ObjectList[layers.length];
        for (int layer = 0; layer < groupLists.length; layer++) {
            groupLists[layer] = new ObjectList();

            for (int bid = 0; bid < layers[layer].size; bid++) {
                Lot lots = (Lot) layers[layer].items[bid];

                // Row layout: [0] layer, [1] index in the layer, [2] to [5] values, [6] and [7]
                // amounts[6], and [8] stats[1], which getForecastText reads as data[8].
                int[] integers = new int[9];
                integers[0] = 1;
                if ( layer == 0 ) {
                    integers[0] = 0;
                }
                integers[1] = bid;
                integers[8] = lots.stats[1];

                if ( layer == 0) {

                    integers[2] = lots.getValue(0);
                    if ( lots.amounts[5] == 0 ) {

                        // Only layer 0 lots with stats[5] equal to 0 have stats[3] overwritten
                        // here.
                        lots.amounts[3] = lots.getValue(2);
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(2);
                        integers[5] = integers[4];

                    } else {
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(1);
                        integers[5] = integers[4];

                    }

                } else {
                    integers[2] = lots.getValue(0);
                    if ( lots.amounts[5] == 0 ) {


                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(2);
                        integers[5] = integers[4];


                    } else {
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(1);
                        integers[5] = integers[4];

                    }

                };
                integers[6] = lots.amounts[6];
                integers[7] = integers[6];

                groupLists[layer].add(integers);
            }

        }

    }

    private void updateShopState() {

        if ( config[0] != 0 ) {

            int grid_y = ScreenManager.getInstance().getY() - 107;

            config[1] += 1;

            for (int i = 0; i < (gridB.size); i++) {
                int[] s_mat = (int[]) gridB.items[i];
                s_mat[6] += 1;
            };

            // Walks backwards so that remove does not skip the entry that shifts into the freed
            // slot.
            for (int i = effectList.size-1; i >= 0; i--) {
                int[] pac = (int[]) effectList.items[i];

                pac[1] += 1;

                if ( pac[1] >= pac[2] ) {
                    effectList.remove(i);
                }
            };


            if ( config[0] == 1 ) {

                if ( config[1] >= spawnRange[spawnRange.length-1] ) {
                    config[0] = 2;
                    config[1] = 0;
                }

            } else if ( config[0] == 2 ) {

                // Progress advances by 7 per frame, and flags[10] falls by flags[12] per frame,
                // never going below 0.
                config[2] += 7;
                config[10] = GameScreen.maxOf(config[10] - config[12], 0);

                // Checks later in this state overwrite earlier ones within the same frame. A
                // pending event replaces the move to state 4, and reaching flags[3] replaces both.
                if ( config[10] <= 0 ) {
                    config[0] = 4;
                    config[1] = 0;
                };

                int[] matrix = findPendingEvent();

                if ( matrix != null ) {
                    if ( matrix[0] == 0 ) {

                        config[0] = 3;
                        config[1] = 0;
                        config[7] = 0;

                        config[8] = GameScreen.randomInt(bannerTexts.length);

                    } else if ( matrix[0] == 1 ) {
                        config[0] = 6;
                        config[1] = 0;
                    }
                };

                if ( config[2] >= config[3] ) {
                    config[0] = 99;
                    config[1] = 0;
                };

            } else if ( config[0] == 3 ) {

                if ( config[1] == customerSchedule[2] ) {
                    int[] matrix = findPendingEvent();

                    int havecount = 0;

                    for (int i = 0; i < activeUnits.size; i++) {
                        Staff saver = (Staff) activeUnits.items[i];

                        havecount += saver.getScaledStat(2);
                    }

                    // Example with a total of 200: randomInt(20) + 200 - 10 gives 190 to 209. With
                    // a total below 10, for example 4, it gives 1 to 7 and is never less than 1.
                    if (havecount >= 10) {
                        havecount = GameScreen.randomInt(havecount * 10/100) + havecount - (havecount * 5/100);
                    } else {
                        havecount = GameScreen.maxOf((havecount) - (3) + (GameScreen.randomInt(7)), 1);
                    }

                    // The event loses health before the critical roll, so the enlarged value
                    // changes only the effect entry.
                    matrix[3] -= havecount;
                    // flags[11] varies by up to a tenth either way; for example, 50 gives 45 to
                    // 55.
                    int val = config[11] + GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, -config[11] / 10, config[11] / 10, true);

                    config[10] = GameScreen.maxOf(config[10] - val, 0);

                    int dameged = 0;

                    // A critical hit only enlarges the number that is shown.
                    if (GameScreen.randomInt(100)< 12) {
                        havecount = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 160, 260, true) * havecount / 100;
                        dameged = 1;
                    }

                    // Effect entries are {type, age, lifetime, ...}. This one lives for 25 frames,
                    // and the next one for 6.
                    effectList.add(new int[]{ 1, 0, dropRange[dropRange.length-1], grid_y + 71 - 21, 61, havecount, dameged != 0 ? 1:0 });
                    effectList.add(new int[]{ 2, 0, cityRankGates[cityRankGates.length-1], grid_y + 71 - 17, 69, havecount });

                    if ( matrix[3] <= 0 ) {
                        matrix[5] = 1;
                        matrix[6] = 0;
                    }
                }

                if ( config[1] == customerSchedule[customerSchedule.length-1] ) {
                    config[7] += 1;
                    int[] matrix = findPendingEvent();

                    if ( matrix[3] <= 0 ) {

                        config[0] = 2;
                        config[1] = 0;

                        // Removing the defeated entry lets findPendingEvent move on to the next
                        // one.
                        gridB.remove(matrix);
                    } else {
                        if ( config[10] <= 0 ) {
                            config[0] =4;
                            config[1] = 0;

                        } else {
                            // Rewinds to frame 10 so the next hit falls again on frame 31, and the
                            // closing check falls on frame 70.
                            config[1] = customerSchedule[0];
                        }
                    }

                }
            } else if ( config[0] == 4 ) {

                if ( config[1] >= closeDurations[closeDurations.length-1] ) {
                    config[0] = 5;
                    config[1] = 0;

                }
            } else if ( config[0] == 5 ) {

                if ( config[1] >= endRange[endRange.length-1] ) {

                    boolean has = false;
                    // State 5 repeats this check every frame until the message is consumed. The
                    // scan keeps message 139 from being queued more than once.
                    for ( int rum = 0; rum < actionQueue.size(); rum++ ) {
                        GameObject row = actionQueue.getObject(rum);
                        if (row.getType() == 3) {
                            if ( ((GameMessage) row).kind  == 139 ) {
                                has = true;
                                break;
                            };
                        }
                    };

                    if ( ! has ) {
                        GameMessage mes2 = new GameMessage(139);
                        GameScreen.postMessage(mes2);
                    }
                }
            } else if ( config[0] == 6 ) {
                if ( config[1] >= eventFrames[eventFrames.length-1] ) {
                    int[] matrix = findPendingEvent();
                    config[0] = 2;
                    config[1] = 0;

                    armyList.add(new int[]{ matrix[7] });
                    // Marking the type-1 entry stops it from matching again in findPendingEvent.
                    matrix[5] = 1;
                }

            } else if ( config[0] == 99 || config[0] == 100 ) {
                if ( config[1] >= bonusRange[bonusRange.length-1] ) {
                    int form = config[0];
                    config[0] = 0;
                    config[1] = 0;

                    Lot lots = null;
                    for (int bid = 0; bid < actors.size; bid++) {
                        Lot candidate = (Lot) actors.items[bid];

                        if ( candidate.position[0] == config[5]
                             && candidate.position[1] == config[6]
                             ) {

                            lots = candidate;
                            break;
                        }
                    }

                    if ( lots != null) {
                        // Ending with form 100 drops the collected armyList, so message 115 is not
                        // posted.
                        if ( form == 100
                             && armyList.size > 0  ) {
                            armyList.clear();
                        }

                        if ( armyList.size > 0 ) {
                            game.runBlock(184, ""+ armyList.size, null);

                            GameMessage mes2 = new GameMessage(115);
                            mes2.lot = lots;
                            GameScreen.postMessage(mes2);

                        }
                    }

                    for (int id = 0; id < activeUnits.size; id++) {
                        Staff dice = (Staff) activeUnits.items[id];

                        if ( dice.facility != null ) {
                            // Re-spawns are staggered by 10 frames per unit, starting at 60. This
                            // runs before form 100 clears activeUnits.
                            spawnStaffActor(dice, dice.facility, 10 * id + 60, false);
                        }

                    }

                    for (int r5 = 0; r5 < game.activeScenes.length; r5++) {
                        game.activeScenes[r5].resetTimers();
                    }


                    if ( form == 99 ) {
                        if (lots != null) {
                            lots.counters[9] = 0;
                        }

                    } else if ( form == 100 ) {
                        if (lots != null) {
                            for (int r5 = 0; r5 < config.length; r5++) {
                                // Copies every flag into counters, so counters must be at least as
                                // long as flags.
                                lots.counters[r5] = config[r5];
                            }

                            if ( lots.records.size > 0 ) {
                                lots.records.clear();
                            }

                            for (int r5 = 0; r5 < gridB.size; r5++) {
                                lots.records.add(gridB.items[r5]);
                            }
                            lots.counters[9] = 1;
                        }

                        if ( activeUnits.size > 0 ) {
                            activeUnits.clear();
                        }
                        if ( buildQueue.size > 0 ) {
                            buildQueue.clear();
                        }
                    }
                }

            }


        }
    }

    private int[] findPendingEvent() {

        int[] matrix = null;
        for (int i = 0; i < (gridB.size); i++) {
            matrix = (int[]) gridB.items[i];

            // Returns the first entry in gridB order whose start (matrix[1]) has been passed by
            // the progress in flags[2]. A type-1 entry stops matching once its matrix[5] is 1; any
            // other type keeps matching until it is removed from gridB.
            if ( config[2] >= matrix[1]
                 && ( matrix[0] == 0
                      || matrix[0] != 1
                      || matrix[5] != 1 ) ) {
                break;
            }

            matrix = null;
        };
        return matrix;
    }

    private void checkCounterTrigger() {

        Upgrade setting = getCurrentSetting();

        // Categories 0, 1 and 2 use buttons 0, 2 and 4 and sounds 1, 3 and 5. The sound plays only
        // while that button's status is 3.
        if ( setting.category == 0 ) {
            if ( game.footerPanel.animations[0].getStatus() == 3) {
                game.playSound(1);
            }
        } else if ( setting.category == 1 ) {
            if ( game.footerPanel.animations[2].getStatus() == 3) {
                game.playSound(3);
            }
        } else if ( setting.category == 2 ) {

            if ( game.footerPanel.animations[4].getStatus() == 3) {
                game.playSound(5);
            }

        }

    }

    private void initShopData() {
        // These are static, so calling this again replaces the shared points and arrays for every
        // instance.
        cursorPoint = new MapPoint();
        prevCameraPos = new MapPoint();
        cursor = new MapPoint();
        cameraRotation = new MapPoint();

        cursorPixel = new int[2];
        dayRewards = new int[2];
        pendingCost = new int[2];
        hoverTile = new int[2];
        pendingPrice = new int[2];
    }

    private void updateRoulette() {
        if ( rouletteState[0] == 0) {

            if ( attackCounts[8] <= 0
                 || attackCounts[0] != 0 ) {
                return;
            }

            // The charge is spent before the candidates are checked, so it is used up even when no
            // product passes hasAccess and the spin never starts.
            --attackCounts[8];

            if ( animations.size > 0 ) {
                animations.clear();
            }
            for (int x=0; x<game.images.length; x++) {
                Product item = game.images[x];

                if (game.hasAccess( item.inputs)) {
                    animations.add(new int[] {item.entryId, item.brewTime} );
                }
            }

            if ( animations.size != 0 ) {
                rouletteState[0] = 1;
                rouletteState[1] = 0;
                rouletteState[2] = 0;
                rouletteState[3] = 0;
                rouletteState[4] = 700;
                rouletteState[5] = 0;
                // Spins for 15 + 30..45, that is 45 to 60 frames, in state 4.
                rouletteState[6] = 15 + GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, (30), 45, true);
                rouletteState[7] = 0;
            }
        }

        if ( rouletteState[0] >= 4 ) {
            if ( rouletteState[0] == 4 ) {
                // During the first 12 frames of state 4, the speed ramps from 70 to 700. After
                // that it holds at 700, because rouletteState[5] is 0 until state 5.
                rouletteState[4] = GameScreen.interpolate(rouletteState[1], 0, 12, 70, 700, true);
            }

            rouletteState[4] += rouletteState[5];
            rouletteState[2] += rouletteState[4];
        }

        rouletteState[1] += 1;

        if (rouletteState[0] == 1) {
            if ( rouletteState[1] >= spinStartFrames[spinStartFrames.length-1] ) {
                rouletteState[0] = 2;
                rouletteState[1] = 0;
            }

        } else if (rouletteState[0] == 2) {

            if ( rouletteState[1] == resultDelays[0] ) {
                game.playSound(28);
            }

            if ( rouletteState[1] >= resultDelays[resultDelays.length-1]) {
                rouletteState[0] = 3;
                rouletteState[1] = 0;
            }
        } else if (rouletteState[0] == 3) {
            if ( rouletteState[1] >= (15)) {
                rouletteState[0] = 4;
                rouletteState[1] = 0;
            }
        } else if (rouletteState[0] == 4) {

            if ( rouletteState[1] >= rouletteState[6]) {

                rouletteState[0] = 5;
                rouletteState[1] = 0;
                rouletteState[7] = 0;

                // Pick the result by weight.
                int accumulated = 0;
                // If every weight is 0, the pick stays at index 0. Example: weights 5, 3, 2 and a
                // draw of 6 skips the first (6 >= 5, leaving 1) and picks index 1.
                for (int sub = 0; sub < animations.size; sub++) {
                    int[] garage = (int[]) animations.items[sub];
                    accumulated += garage[1];
                }

                if ( accumulated > 0) {
                    int selected = GameScreen.randomInt(accumulated);

                    for (int sub = 0; sub < animations.size; sub++) {
                        int[] garage = ((int[]) animations.items[sub]);
                        if ( selected < garage[1]) {
                            rouletteState[7] = sub;
                            break;
                        }

                        selected -= garage[1];
                    }
                }

                int speficMove = (int) (comboRange[0] + comboRange[1] + comboRange[2]) * 100;

                // Each slot is (3 + 12 + 3) * 100 = 1800 units. The target counts back from the
                // full circle by the chosen index; for example, with 3 items and index 1 it is
                // 5400 - 1800 = 3600.
                rouletteState[3] = animations.size * speficMove - rouletteState[7] * speficMove;

                // Spin whole rounds until the remaining distance is long enough.
                int dis;
                // The target grows by whole turns (count * 1800), so the wheel still stops on the
                // chosen slot. It also stays at least 6000 ahead of the current position, so the
                // spin never ends abruptly.
                while (true) {
                    dis = rouletteState[3] - rouletteState[2];
                    if ( dis < 6000) {
                        rouletteState[3] += (animations.size * speficMove);
                    } else {
                        break;
                    }
                };

                rouletteState[6] = GameScreen.interpolate(dis, 6000, 18000, 20, 50, true);
                // The weighted spin ends after a distance of 6000 to 18000 in 20 to 50 frames; for
                // example, a distance of 12000 gives 35 frames. State 5 then slows the spin using
                // this step and damping.
                rouletteState[4] = (int) (GameScreen.stepSize((float) dis, rouletteState[6]));
                rouletteState[5] = (int) (GameScreen.computeDamping((float) dis, rouletteState[6]));
            }
        } else if (rouletteState[0] == 5) {
            if ( rouletteState[1] >= rouletteState[6]) {
                rouletteState[0] = 6;
                rouletteState[1] = 0;
                // Snaps the position exactly onto the target so rounding in the slowdown cannot
                // leave the wheel between slots.
                rouletteState[2] = rouletteState[3];
                rouletteState[4] = 0;
                rouletteState[5] = 0;
            }
        } else if (rouletteState[0] == 6) {
            if ( rouletteState[1] >= 30) {
                rouletteState[0] = 0;
                rouletteState[1] = 0;

                int[] execiot = (int[]) animations.items[(rouletteState[7])];
                int[] pa = (int[]) execiot;
                // The product id is used as an index into game.images, so each id must equal its
                // position there.
                Product im = game.images[pa[0]];

                System.out.println("\u25a0UserData.java update_roulette() \uff99\uff70\uff9a\uff6f\uff84\u753b\u9762\u306b\u51fa\u3059\uff83\uff9e\uff70\uff80 = "+ im.name);
                GameMessage new_obj = new GameMessage(138);
                new_obj.product = im;
                GameScreen.postMessage(new_obj);
            }

        }

    }

    public static String getForecastText(int kind, int[] data) {
        String text = "";
        // Trend above 100 gives the first text, -100 to 100 the second, and below -100 the third.
        // Kinds other than 0 and 1 return an empty string.
        if (kind == 0) {
            text = data[8] > 100 ? "\u5f62\u52bf\u770b\u8d77\u6765\u2026<co=000DFF>\u4f1a\u53d8\u597d\u3002</co>"
                    : data[8] >= -100 ? "\u5f62\u52bf\u770b\u8d77\u6765\u2026\u7ef4\u6301\u73b0\u72b6\u5427\u3002"
                    : "\u5f62\u52bf\u770b\u8d77\u6765\u2026<co=FF0000>\u4f1a\u53d8\u574f\u2026</co>";
        } else if (kind == 1) {
            // The top text needs both data[7] above 666 and data[5] at least 0. Otherwise, data[7]
            // of 333 or more gives the middle text.
            text = data[7] > 666 && data[5] >= 0
                    ? "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=000DFF>\u597d\u50cf\u5f88\u591a\u5462!</co>"
                    : data[7] >= 333
                    ? "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=000DFF>\u771f\u4e0d\u5c11\u554a\u3002</co>"
                    : "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=FF0000>\u597d\u5c11\u554a\u2026</co>";
        }
        return text;
    }

    // Adds a particle with a random drift and speed; positions are kept in hundredths.
    private void addParticle(int x, int y, int kind, int delay) {
        int drift = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, -25, 25, true);
        int speed = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 15, 35, true);
        // Drift ranges from -25 to 25, stored as -250 to 250 hundredths per frame.
        int driftX = drift * 100 / 10;
        int step = (int) (GameScreen.stepSize((float) speed, 10) * 100.0F);
        int damping = (int) (GameScreen.computeDamping((float) speed, 10) * 100.0F);
        // The delay is stored negated, so the age counts up from -delay, and the particle starts
        // once it reaches 0.
        unitList.add(new int[]{0, -delay, x * 100, y * 100, driftX, step, damping, kind});
    }

    // Projects a map point to screen coordinates in the isometric view.
    public static void toScreen(MapPoint point, int[] out) {
        // Every 100 units of x move the point 40 right and 20 up. Every 100 units of z move it 40
        // right and 20 down. For example, x = z = 100 gives (80, y).
        float screenX = GameScreen.interpolate(point.x, 0.0F, 100.0F, 0.0F, 40.0F, false)
                + GameScreen.interpolate(point.z, 0.0F, 100.0F, 0.0F, 40.0F, false);
        float zOffset = GameScreen.interpolate(point.z, 0.0F, 100.0F, 0.0F, 20.0F, false);
        float screenY = GameScreen.interpolate(point.x, 0.0F, 100.0F, 0.0F, -20.0F, false) + zOffset + (int) point.y;
        out[0] = (int) screenX;
        // Casting truncates toward zero.
        out[1] = (int) screenY;
    }

    /**
     * Draws sprite 100 and sweeps two blended bands across it; the sweep
     * repeats every 66 ticks.
     */
    private static void drawMarks(Canvas2 canvas, int offsetX, int offsetY, int scrollY, int frame) {
        GameScreen.drawSpriteLayer(canvas, offsetX, offsetY, BattleScreen.game.spriteSheet.animations[100], BattleScreen.game.spriteSheet.images[459], frame);
        // Java's remainder keeps the sign, so a scrollY below 20 gives a negative phase. pos is
        // then negative and the left crop below trims the band. For example, scrollY 20 gives
        // phase 0 and pos -8.
        int phase = (scrollY - 20) % 66;
        int[] sizes = BattleScreen.game.spriteSheet.animations[100].getFrame(frame, 0);
        int tint = sizes[5];
        // Each band: edge width, middle width, draw count, alpha.
        int[][] segments = { { 1, 4, 1, 128 }, { 1, 2, 5, 255 } };
        int rowBase = phase - 2;
        for (int s = 0; s < segments.length; s++) {
            int[] seg = segments[s];
            int pos = rowBase * 4;
            // Width eases from the edge value to the middle value and back.
            int len = 0;
            if (pos <= sizes[4] / 2) {
                len = GameScreen.easeInterpolate(seg[0], seg[1], sizes[4] / 2, pos, 0);
            }
            // At exactly half the span both branches run, and this second value is the one kept.
            if (pos >= sizes[4] / 2) {
                len = GameScreen.easeInterpolate(seg[1], seg[0], sizes[4] / 2, pos - sizes[4] / 2, 0);
            }
            // Centre the draw, then clamp it inside its sheet cell.
            int dx = sizes[6] + offsetX + pos - len / 2;
            int dy = offsetY + sizes[7];
            int sx = pos + sizes[2] - len / 2;
            int w = sizes[3];
            if (sx < sizes[2]) {
                int d = sizes[2] - sx;   // crop what hangs off the left
                sx += d;
                dx += d;
                len -= d;
            }
            if (sx + len > sizes[2] + sizes[4]) {
                len = sizes[2] + sizes[4] - sx;   // ...and off the right
            }
            // A band cropped to nothing, or pushed wholly off one side, is skipped so the blend
            // mode is never changed for an empty draw.
            if (len > 0) {
                // Draw blended, then restore the normal mode.
                canvas.setBlend(1, seg[3], 255);
                for (int k = 0; k < seg[2]; k++) {   // repeat for the stacked copies
                    canvas.drawRegion(BattleScreen.game.spriteSheet.images[sizes[1]], dx, dy, sx, w, len, tint);
                }
                canvas.setBlend(0, 255, 255);
            }
        }
    }

    /**
     * Places a point at the centre of the given 50-unit cell.
     */
    public static void bindRoom(int[] values, MapPoint point) {
        // Cell (2, 3) gives x 125 and z 175.
        point.x = values[0] * 100.0F / 2.0F + 25.0F;
        point.z = values[1] * 100.0F / 2.0F + 25.0F;
    }

    /**
     * Converts cell values to a point and that point to 100-unit cell coordinates.
     */
    public static void mergeRates(int[] values, int[] out) {
        // Writes through the shared tmpPoint, overwriting whatever it held.
        toIsoPoint(values, swapPos);
        vectorToCell(swapPos, out);
    }

    /**
     * Returns the size for a kind in a shared array: 8 by 7 for kinds 0 to 3,
     * 16 by 16 otherwise.
     */
    public static int[] sizeFor(int kind) {
        // Every kind except 0 to 3 ends up 16 by 16.
        if (kind != 0 && kind != 1 && kind != 2 && kind != 3) {
            if (kind != 5 && kind != 8 && kind != 4 && kind != 7 && kind != 6 && kind != 9) {
                if (kind != 10 && kind != 11) {
                    coordBuff[0] = 16;
                    coordBuff[1] = 16;
                } else {
                    coordBuff[0] = 16;
                    coordBuff[1] = 16;
                }
            } else {
                coordBuff[0] = 16;
                coordBuff[1] = 16;
            }
        } else {
            coordBuff[0] = 8;
            coordBuff[1] = 7;
        }
        // Returns the same shared array on every call, so a caller must read or copy it before the
        // next call.
        return coordBuff;
    }

    /**
     * Converts a point to 100-unit cell coordinates.
     */
    public static void vectorToCell(MapPoint point, int[] out) {
        // The cast truncates toward zero, so x from -99 to 99 all land in cell 0.
        out[0] = (int) (point.x / 100.0F);
        out[1] = (int) (point.z / 100.0F);
    }

    /**
     * Draws the first unit entry at the given position, with both draw flags set.
     */
    public static void drawPerson(Canvas2 canvas, int x, int y) {
        // units stays null until initLevelData has run. The entry is re-set from its own fields
        // before drawing, and its state goes back to 0 afterwards.
        if (units != null) {
            units[0].setup(units[0].originX, units[0].originY, units[0].sizeX, units[0].sizeY, units[0].variant);
            units[0].draw(canvas, x, y, true, true);
            units[0].state = 0;
        }
    }

    /**
     * Moves the view by the held directions, or by a drag near the screen edge.
     * With no direction held, eases out the leftover velocity of the camera
     * controller (when busy) or of the display handler.
     */
    public void setBusy(boolean busy) {
        cameraRotation.set(0.0F, 0.0F, 0.0F);
        // Held directions, extended below by a drag near the screen edge.
        boolean top = background.isPressed(131072);
        boolean bottom = background.isPressed(524288);
        boolean left = background.isPressed(65536);
        boolean right = background.isPressed(262144);
        boolean edgePad = false;
        ScreenManager input = ScreenManager.getInstance();
        if (game.displayHandler.mode == 1) {
            if (input.isPressed(27)) {
                if (!game.displayHandler.done) {
                    if (game.displayHandler.hovered) {
                        int pointerX = input.pointerX;
                        int pointerY = input.pointerY;
                        int panel = CityScreen.viewWidth;
                        int field = CityScreen.viewHeight - 22;
                        // Each edge zone is 24 pixels deep. A pointer in a corner sets two
                        // directions and moves diagonally.
                        if (pointerY < CityScreen.offsetY + 24) {
                            top = true;
                        }
                        if (pointerX > panel + CityScreen.offsetX - 24) {
                            right = true;
                        }
                        if (pointerY > CityScreen.offsetY + field - 24) {
                            bottom = true;
                        }
                        if (pointerX < CityScreen.offsetX + 24) {
                            left = true;
                        }
                        edgePad = top || right || bottom || left;
                    }
                }
            }
        }
        // The further the cursor has been moved already, the faster it moves.
        int dx;
        int step;
        // Tier limits shrink as scale grows while step sizes grow with it. At scale 1, moveStep 0
        // to 3 moves 3 straight or 4 diagonal, up to 20 moves 6 or 8, and beyond that moves 12 or
        // 10. At scale 0.5 the limits become 6 and 40.
        if (viewShift <= (int) (3.0F / zoom)) {
            dx = (int) (3.0F * zoom);
            step = (int) (4.0F * zoom);
        } else if (viewShift <= (int) (20.0F / zoom)) {
            dx = (int) (6.0F * zoom);
            step = (int) (8.0F * zoom);
        } else {
            dx = (int) (12.0F * zoom);
            step = (int) (10.0F * zoom);
        }
        int dy;
        // Diagonals move twice as far across as along. A step of 8 gives (8, 4) or (-8, -4).
        if (right && top) {
            dx = step / 1;
            dy = step / 2;
        } else if (right && bottom) {
            dx = step / 1;
            dy = -step / 2;
        } else if (left && top) {
            dx = -step / 1;
            dy = step / 2;
        } else if (left && bottom) {
            dx = -step / 1;
            dy = -step / 2;
        } else if (top) {
            dy = dx;
            dx = 0;
        } else if (bottom) {
            dy = 0 - dx;
            dx = 0;
        } else if (right) {
            dy = 0;
        } else if (left) {
            dx = 0 - dx;
            dy = 0;
        } else {
            dy = dx = 0;
        }
        cameraRotation.set(dx, dy, 0.0F);
        cursor.add(cameraRotation);
        // No direction held: ease out the remaining velocity.
        if (dx == 0) {
            if (dy == 0) {
                viewShift = 0;
                MapPoint source = busy ? game.cameraController.velocity : game.displayHandler.buffer;
                MapPoint target = busy ? game.cameraController.smoothed : game.displayHandler.bufferB;
                // Returns with moveStep reset but elapsedTicks left as it was.
                if (source.x == 0.0F && source.z == 0.0F) {
                    return;
                }
                target.add(source);
                // Each idle call divides the velocity by 1.75: 4 becomes about 2.29, then 1.31,
                // then 0.75, then 0.43. That last value is snapped to 0 below.
                source.set(source.x / 1.75F, source.y / 1.75F, source.z / 1.75F);
                if (Math.abs(source.x) < 0.5F) {
                    source.x = 0.0F;
                }
                if (Math.abs(source.z) < 0.5F) {
                    source.z = 0.0F;
                }
                // Only the whole-unit part reaches the cursor. The fraction stays in target and
                // carries into the next call. Target's z feeds the cursor's y with the sign
                // flipped.
                int ix = (int) target.x;
                int iy = (int) target.z;
                // Move the whole-unit part over to the cursor.
                target.add(-ix, 0.0F, 0 - iy);
                cursor.add(ix, 0 - iy, 0.0F);
                viewShift++;
                cursorPoint.set(cursor);
                // Velocity remains: keep easing.
                if (source.x != 0.0F || source.z != 0.0F) {
                    if (game.displayHandler.mode == 0) {
                        elapsedTicks = 80;
                    }
                    return;
                }
                elapsedTicks = 0;
                return;
            }
        }
        viewShift++;
        // An edge drag moves cursorPoint by the step itself instead of snapping it to the cursor.
        if (edgePad) {
            elapsedTicks = 0;
            cursorPoint.add(cameraRotation);
        } else {
            elapsedTicks = 0;
            cursorPoint.set(cursor);
        }
    }

    /**
     * Maps a cell onto the 100-unit plane using the 40 by 19 diamond ratio.
     */
    private static void cellToIso(int[] values, MapPoint point) {
        float fx = (float) values[0];
        float fy = (float) values[1];

        // Cell (40, 0) feeds 40 to the x interpolation and 19 to the z one, the top of each input
        // range.
        float isoX = GameScreen.interpolate(fx - fy * 40.0F / 19.0F, 0.0F, 40.0F, 0.0F, 100.0F, false);
        float isoY = GameScreen.interpolate(fy + fx * 19.0F / 40.0F, 0.0F, 19.0F, 0.0F, 100.0F, false);
        point.x = isoX;
        point.y = 0.0F;
        point.z = isoY;
    }

    /**
     * Converts cell values to a point and that point to 50-unit cell coordinates.
     */
    public static void cellToGrid(int[] values, int[] out) {
        toIsoPoint(values, swapPos);
        readLayout(swapPos, out);
    }

    /**
     * Maps a cell onto the diamond plane and converts the result to tile coordinates.
     */
    public static void divideRates(int[] values, int[] out) {
        // Copies into the shared scratchCell, and writes through the shared tmpPoint as well.
        scratchTileA[0] = values[0];
        scratchTileA[1] = values[1];
        cellToIso(scratchTileA, swapPos);
        toTileCoords(swapPos, out);
    }

    /**
     * Draws the first unit entry at the given position with the single draw flag set.
     */
    private static void drawPointersFlat(Canvas2 canvas, int x, int y) {
        if (units != null) {
            units[0].setup(units[0].originX, units[0].originY, units[0].sizeX, units[0].sizeY, units[0].variant);
            units[0].draw(canvas, x, y, true, false);
            units[0].state = 0;
        }
    }

    /**
     * Marks the shelf of every tile, resets the tile states and refreshes the board.
     */
    public static void refreshEntities(GameMap board) {
        // Unlocking and notifying run in their own pass, so every tile is marked before any state
        // is reset below.
        for (int idx = 0; idx < board.characters.size; idx++) {
            MapTile tile = (MapTile) board.characters.items[idx];

            Shelf shelf = tile.getType();
            // -1 means the tile has no dialog to unlock.
            if (tile.extra[0] != -1) {
                game.dialogs[tile.extra[0]].unlocked = true;
            }
            shelf.notified = true;
        }

        for (int idx = 0; idx < board.characters.size; idx++) {
            MapTile tile = (MapTile) board.characters.items[idx];

            Shelf shelf = tile.getType();

            // Stall and card are optional per tile; the shelf is always present.
            shelf.changeState(2, false);
            shelf.activated = false;

            Stall stall = tile.getLinked();
            if (stall != null) {
                stall.setState(2);
                stall.activated = false;
            }

            Card card = tile.getSpecies();
            if (card != null) {
                card.activate();
                card.activated = false;
            }
        }

        applyTileModifiers(board);

        Shelf.updateShelves(board, false);

        board.updateQuota();
        board.refreshVisibility();
    }

    /**
     * Converts a point to 50-unit cell coordinates.
     */
    public static void readLayout(MapPoint point, int[] out) {
        out[0] = (int) (point.x / 50.0F);
        out[1] = (int) (point.z / 50.0F);
    }

    /**
     * Returns the index of the first threshold that is above the value.
     */
    public static int levelIndexFor(int value) {
        for (int i = 0; i < upgradeCosts.length; i++) {
            if (value < upgradeCosts[i]) {
                return i;
            }
        }
        // Past the last threshold, the tier is computed in steps of 100.
        int last = upgradeCosts.length - 1;
        // For any value of 1000 or more the sum is at least 7, so, taking minInt as the smaller of
        // its two arguments, the result is always 6. Below that, 49 gives 0, 50 gives 1 and 999
        // gives 6.
        return GameScreen.minInt(last + (value - (upgradeCosts[last] - 1)) / 100 + 1, last);
    }

    /**
     * Rebuilds the shared templates, lists and limits from the loaded data.
     */
    public static void initLevelData() {
        game.displayHandler.reset();
        game.cameraController.refresh();

        Piece.initRotations();

        for (int idx = 0; idx < game.walls.length; idx++) {
            game.walls[idx].shape = null;
        }

        for (int idx = 0; idx < game.sprites2.length; idx++) {
            Shelf shelf = game.sprites2[idx];
            shelf.getKind().shape = shelf;
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            // No break here, so the last wall with 4 frames wins. The 5- and 6-frame searches
            // below break and keep the first match. A template with no match keeps the value from
            // any earlier call.
            if (piece.frameCount == 4) {
                Piece.templateOne = piece;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 5) {
                Piece.templateTwo = piece;
                break;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 6) {
                Piece.templateThree = piece;
                break;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 8) {
                Piece.templateFour = piece;
            } else if (piece.frameCount == 9) {
                Piece.templateFive = piece;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (BitUtil.has(piece.flags, 16) && BitUtil.has(piece.flags, 32)) {
                Piece.templateSix = piece;
            }
        }

        Piece.imageLarge = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 11) {
                Piece.imageLarge.add(piece);
            }
        }

        Piece.imageTile = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (BitUtil.has(piece.flags, 64)) {
                Piece.imageTile.add(piece);
            }
        }

        Piece.imageSmall = new ObjectList<>();
        Piece.imageTiny = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 6) {
                Piece.imageSmall.add(piece);
            } else if (piece.frameCount == 5) {
                Piece.imageTiny.add(piece);
            }
        }

        Building.tileSheetA = new ObjectList<>();
        Building.tileSheetB = new ObjectList<>();
        for (int idx = 0; idx < game.nodes.length; idx++) {
            Building building = game.nodes[idx];
            building.refresh();

            if (building.width != 0) {
                Building.tileSheetA.add(building);
            }

            if (BitUtil.has(building.flags, 128)) {
                Building.tileSheetB.add(building);
            }
        }

        Unit.sharedList = new ObjectList<>();
        for (int index = 0; index < game.cursors.length; index++) {
            Unit unit = game.cursors[index];
            Upgrade2 occupant = unit.getCellInfo();
            if (BitUtil.has(unit.flags, 4)) {
                // These singletons are never reset, so with no match they keep the unit from an
                // earlier load. The kind-6 list is rebuilt each call.
                Unit.spawnUnit = unit;
            }
            if (occupant.groupId == 9) {
                Unit.playerUnit = unit;
            }
            if (occupant.groupId == 6) {
                Unit.sharedList.add(unit);
            }
            if (occupant.groupId == 10) {
                Unit.targetUnit = unit;
            }
        }

        ShopItem.iconA = new ObjectList<>();
        ShopItem.iconB = new ObjectList<>();
        ShopItem.iconC = new ObjectList<>();
        for (int index = 0; index < game.badges.length; index++) {
            ShopItem shop = game.badges[index];

            if (shop.category == 0) {
                ShopItem.iconA.add(shop);
            } else if (shop.category == 1) {
                ShopItem.iconB.add(shop);
            } else if (shop.category == 2) {
                ShopItem.iconC.add(shop);
            }
        }

        // Starts at 0, so the limit is the largest ranges[0][1] across dialogs and shelves, and
        // never below 0.
        Shelf.pendingSales = 0;
        for (int index = 0; index < game.dialogs.length; index++) {
            if (Shelf.pendingSales < game.dialogs[index].dimensions[0][1]) {
                Shelf.pendingSales = game.dialogs[index].dimensions[0][1];
            }
        }
        for (int index = 0; index < game.sprites2.length; index++) {
            if (Shelf.pendingSales < game.sprites2[index].appealTable[0]) {
                Shelf.pendingSales = game.sprites2[index].appealTable[0];
            }
        }

        // The five entries are created only once and reused by every later load.
        if (units == null) {
            units = new City[5];
            for (int idx = 0; idx < units.length; idx++) {
                units[idx] = new City();
            }
        }

        // Ends as the highest staff id, or 0 if there are none or all ids are 0 or below.
        Staff.idCounter = 0;
        for (int idx = 0; idx < game.actors.length; idx++) {
            Staff staff = game.actors[idx];
            if (staff.entryId > Staff.idCounter) {
                Staff.idCounter = staff.entryId;
            }

            if (BitUtil.has(staff.flags, 32)) {
                Staff.selected = staff;
            }

            if (BitUtil.has(staff.flags, 64)) {
                Staff.focused = staff;
            }
        }

        for (int index = 0; index < game.heroes.length; index++) {
            Job job = game.heroes[index];
            if (job.kind == 8) {
                Job.jobOne = job;
            } else if (job.kind == 4) {
                Job.jobTwo = job;
            } else if (job.kind == 5) {
                Job.jobThree = job;
            } else if (job.kind == 6) {
                Job.jobFour = job;
            } else if (job.kind == 7) {
                Job.jobFive = job;
            } else if (job.kind == 10) {
                Job.jobSix = job;
            } else if (job.kind == 11) {
                Job.jobSeven = job;
            }
        }

        for (int idx = 0; idx < game.clerks.length; idx++) {
            Achievement ach = game.clerks[idx];
            if (BitUtil.has(ach.flags, 2)) {
                for (int bit = 0; bit < 8; bit++) {
                    // Checks the masks 4 through 512. Bits 0 to 5 map to slots 0 to 5, and bits 6
                    // and 7 map to slots 8 and 9, so slots 6 and 7 are never written here. A later
                    // achievement overwrites an earlier one's price in the same slot.
                    if (BitUtil.has(ach.flags, 4 << bit)) {
                        int slot = bit == 0 ? 0
                                : bit == 1 ? 1
                                : bit == 2 ? 2 : bit == 3 ? 3 : bit == 4 ? 4 : bit == 5 ? 5 : bit == 6 ? 8 : bit == 7 ? 9 : 0;
                        Achievement.costs[slot] = ach.valueParams[0];
                    }
                }
            }
        }

        game.computeRates();

        GameScreen.floatTable = GameScreen.makeCurve(GameScreen.limits[0]);
    }

    /**
     * Rolls a customer's payment and returns the star tier it falls into.
     */
    private int getStarIndex(int customerIndex) {
        Item item;
        // An item index of -1 means no item, so the base price and the paid price are both 0.
        if (cellGrid[customerIndex][0] != -1) {
            item = game.shapesList[cellGrid[customerIndex][0]];
        } else {
            item = null;
        }
        int basePrice;
        if (item != null) {
            basePrice = GameScreen.interpolate(cellGrid[customerIndex][5], 0, 1000, item.costs[0],
                    item.costs[1], true);
        } else {
            basePrice = 0;
        }
        // Payment varies by up to 10% around the base price
        int price = GameScreen.clamp(GameScreen.interpolate(GameScreen.randomInt(100), 0, 99,
                basePrice - basePrice / 10, basePrice + basePrice / 10, true), 0, 9999);
        // The running total in slot 6 is capped at 9999, and each payment also sets slot 8 to 30.
        cellGrid[customerIndex][6] = GameScreen.minInt(cellGrid[customerIndex][6] + price, 9999);
        cellGrid[customerIndex][8] = 30;

        // Prices that pass every threshold keep the last index, so the bucket for 500 and up
        // covers 1000 and more as well. For example, a price of 120 falls in bucket 1 and a price
        // of 1200 in bucket 3.
        int tier = priceSteps.length - 1;
        for (int i = 0; i < priceSteps.length; i++) {
            if (price < priceSteps[i]) {
                tier = i;
                break;
            }
        }
        // 15% chance each to shift one tier up or down
        if (GameScreen.randomInt(100) < 15) {
            tier++;
        }
        int clamped = GameScreen.clamp(GameScreen.randomInt(100) < 15 ? tier - 1 : tier, 0,
                priceSteps.length - 1);
        // scoreMap reorders the buckets: under 50 gives 2, 50–199 gives 1, 200–499 gives 0 and 500
        // and up gives 3.
        return directionOrder[clamped];
    }

    /**
     * Rolls a stat of the active character.
     */
    private int rollStat(int statIndex) {
        Staff staff = getActiveChar();
        int value;
        if (config[14] == 1) {
            Facility facility = staff.currentPosition();
            value = GameScreen.interpolate(staff.level, 1, 99, facility.rewardPairs[statIndex][0],
                    facility.rewardPairs[statIndex][1], true);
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
        if (pendingActions.size > 0) {
            pendingActions.clear();
        }
        for (int x = 0; x < game.grid.length; x++) {
            for (int y = 0; y < game.grid[x].length; y++) {
                TownTile tile = game.grid[x][y];
                Unit unit = tile.getMapchipData().getTarget();
                if (unit != null && unit.getCellInfo().entryId == typeId) {
                    pendingActions.add(tile);
                }
            }
        }
        return pendingActions;
    }

    public final void applyOutcome() {
        Upgrade upgrade = getCurrentSetting();
        // Upgrade types 0, 1 and 2 reset and open panels 0, 2 and 4. Any other type does nothing.
        if (upgrade.category == 0) {
            game.panels[0].setState(0);
            game.openPanel(0);
        } else if (upgrade.category == 1) {
            game.panels[2].setState(0);
            game.openPanel(2);
        } else if (upgrade.category == 2) {
            game.panels[4].setState(0);
            game.openPanel(4);
        }
    }

    public final void tickRound() {
        if (cursorX == 0) {
            checkCounterTrigger();
        } else if (cursorX == 6 && game.panels[6].getState() == 3) {
            if (cursorY == 0) {
                checkCounterTrigger();
            } else {
                game.openPanel(7);
            }
        }

        boolean flag = false;
        // The outcome is applied only when none of the panels in panelIds is in state 2.
        for (int n = 0; n < GameScreen.panelIds.length; n++) {
            if (game.panels[GameScreen.panelIds[n]].getState() == 2) {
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
            Staff newChar = Staff.createRandom(Staff.findTemplate(0), true, false);
            newChar.portrait = counters[0];
            GameMessage evt = new GameMessage(132);
            evt.staff = newChar;
            GameScreen.postMessage(evt);
            counters[1] = 0;
        }
    }

    public final String getLabel() {
        String label;
        if (config[14] == 1) {
            Staff staff = findBuilding(config[3]);
            label = staff.surname + staff.givenName;
        } else {
            label = familyNames[config[5]][config[6]];
        }
        return label;
    }

    public final int getLevel() {
        // Without a real staff member the level is config[9] / 10, capped at 99; for example 457
        // gives 45.
        return config[14] == 1 ? findBuilding(config[3]).level : GameScreen.minInt(config[9] / 10, 99);
    }

    public final int getPower() {
        int subLevel = 0;
        int power;
        if (config[14] == 1) {
            Staff staff = findBuilding(config[3]);
            int total = 0;
            for (int i = 0; i < staff.stats.length; i++) {
                total += staff.getScaledStat(i);
            }
            // This averages the skill values, so a staff member with no skills would divide by
            // zero.
            power = GameScreen.interpolate(total / staff.stats.length, 0, 1000, 5, 200, true);
        } else {
            power = GameScreen.interpolate(getLevel(), 1, 99, 5, 80, true);
        }

        // Job bonuses
        int mainLevel = Job.jobSeven.state == 3 ? Job.jobSeven.getLevelValue() : 0;
        if (Job.jobSix.state == 3) {
            subLevel = Job.jobSix.getLevelValue();
        }
        // Each job bonus is a percentage applied in turn with truncation. For example, 80 with a
        // main bonus of 25 becomes 100, then a sub bonus of 10 makes it 110.
        if (Job.jobSeven.state == 3) {
            power = power * (Job.jobSeven.calcValue(mainLevel, 6) + 100) / 100;
        }
        return Job.jobSix.state == 3 ? power * (Job.jobSix.calcValue(subLevel, 8) + 100) / 100 : power;
    }

    public final void rollMood() {
        int low = 0;
        int high = 0;
        for (int i = 0; i < shakeRanges.length; i++) {
            // Band i holds values up to i*10+10, so 25 picks band 2 {-4, 3}. Anything above 100
            // falls into the last band.
            if (config[16] <= i * 10 + 10 || i == shakeRanges.length - 1) {
                low = shakeRanges[i][0];
                high = shakeRanges[i][1];
                break;
            }
        }
        int change = GameScreen.randomInt(high - low + 1) + low;
        // While config[17] is positive, no negative change is applied
        addProgress(config[17] <= 0 || change >= 0 ? change : 0);
        // config[17] counts down once per roll, so it is the number of further rolls that are
        // spared a negative change.
        if (config[17] > 0) {
            config[17]--;
        }
    }

    public final void checkMilestone() {
        if (attackCounts[0] != 1) {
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
        return game.paths[stats[19]];
    }

    public final void pickStore() {
        stats[19] = 0;
        for (int i = 0; i < game.paths.length; i++) {
            Store store = game.paths[i];
            // A kind-1 store that starts exactly at the next level takes priority, and the first
            // match wins.
            if (store.kind == 1 && store.levelRange[0] == stats[17] + 1) {
                stats[19] = store.entryId;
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
        stats[19] = ((Store) candidates.items[pick]).entryId;
    }

    public final Staff getActiveChar() {
        Staff staff;
        if (config[14] == 1) {
            staff = findBuilding(config[3]);
        } else {
            Staff.focused.portrait = config[7];
            staff = Staff.focused;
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
            if (BitUtil.has(staff.flags, 64)) {
                return staff;
            }
        }
        return null;
    }

    public final int getScore() {
        return GameScreen.interpolate(rollStat(2), 0, 1000, scoreRange[0], scoreRange[1], true);
    }

    public final void refresh() {
        rebuildLists();
        resetState();
    }

    public final void updateCamera() {
        long now = System.currentTimeMillis();
        // The frame delta is clamped to 0..1000 ms, so a long pause or a clock stepping back
        // cannot produce a huge or negative step.
        frameDelta = GameScreen.clamp(now - lastFrameTime, 0L, 1000L);
        lastFrameTime = now;
        prevCameraPos.set(cursorPoint);
        boolean firstKey = background.isPressed(131072);
        boolean secondKey = background.isPressed(524288);
        boolean thirdKey = background.isPressed(65536);
        boolean fourthKey = background.isPressed(262144);
        zoom = GameScreen.scaleFloat(frameDelta / 50.0F);
        if (elapsedTicks < 80) {
            elapsedTicks++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            elapsedTicks = 0;
        }
        if (elapsedTicks < 80) {
            elapsedTicks++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            currentPanel = null;
            hoverInfo = null;
            elapsedTicks = 0;
        }
        if (mode2 == 0) {
            setBusy(false);
            clampCamera();
            if (followFrames < 100 && currentPanel != null) {
                followFrames++;
            }
            if (followFrames >= 100) {
                followFrames = 0;
                currentPanel = null;
            }
            if (elapsedTicks < 80) {
                pickTarget((int) cursor.x, (int) cursor.y);
            }
        } else if (mode2 == 1) {
            if (currentPanel == null) {
                mode2 = 0;
            } else {
                tileToScreen(currentPanel.cellPos, viewOrigin);
                cursor.x = viewOrigin[0];
                cursor.y = viewOrigin[1];
                cursorPoint.set(cursor);
                // Following stops once the followed unit is no longer on the board.
                if (game.getCurrentStage().guests.indexOf(currentPanel) == -1) {
                    currentPanel = null;
                    mode2 = 0;
                }
                clampCamera();
            }
        } else if (mode2 == 2) {
            float distance = (float) Math.sqrt((pendingPrice[0] - cursor.x) * (pendingPrice[0] - cursor.x)
                    + (pendingPrice[1] - cursor.y) * (pendingPrice[1] - cursor.y));
            // Speed is interpolated from distance between 10 and 50 per frame.
            float speed = GameScreen.interpolate(distance, 10.0F, 150.0F, 10.0F, 50.0F, true);
            // The cursor snaps to the target once it is within one step, so it never overshoots.
            if (distance < speed) {
                cursor.x = pendingPrice[0];
                cursor.y = pendingPrice[1];
                cursorPoint.set(cursor);
                mode2 = 0;
            } else {
                // The step vector is the direction scaled to the current speed.
                cameraRotation.x = (pendingPrice[0] - cursor.x) * speed / distance;
                cameraRotation.y = speed * (pendingPrice[1] - cursor.y) / distance;
                cursor.add(cameraRotation);
                cursorPoint.set(cursor);
            }
            clampCamera();
        }
        // swapPos is shared static scratch, so each conversion must be consumed before the next
        // one overwrites it.
        copyToIsoPoint(cursor, swapPos);
        toScreen(swapPos, dayRewards);
        copyToIsoPoint(cursor, swapPos);
        vectorToCell(swapPos, pendingCost);
        cursorPixel[0] = (int) cursor.x;
        cursorPixel[1] = (int) cursor.y;
        hoverInfo = null;
        // Only the first tile found under the cursor becomes hoverTile.
        ObjectList found = MapTile.tilesAt(pendingCost[0], pendingCost[1], game.getCurrentStage());
        if (found.size > 0) {
            hoverInfo = (MapTile) found.items[0];
        }
    }

    public final void updateEditCamera() {
        long now = System.currentTimeMillis();
        frameDelta = GameScreen.clamp(now - lastFrameTime, 0L, 1000L);
        lastFrameTime = now;
        prevCameraPos.set(cursorPoint);
        boolean firstKey = background.isPressed(131072);
        boolean secondKey = background.isPressed(524288);
        boolean thirdKey = background.isPressed(65536);
        boolean fourthKey = background.isPressed(262144);
        zoom = GameScreen.scaleFloat(frameDelta / 50.0F);
        if (elapsedTicks < 80) {
            elapsedTicks++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            elapsedTicks = 0;
        }
        if (elapsedTicks < 80) {
            elapsedTicks++;
        }
        if (firstKey || secondKey || thirdKey || fourthKey) {
            currentPanel = null;
            hoverInfo = null;
            elapsedTicks = 0;
        }
        if (mode2 == 0) {
            setBusy(true);
            clampCamera();
            if (followFrames < 100 && currentPanel != null) {
                followFrames++;
            }
            if (followFrames >= 100) {
                followFrames = 0;
                currentPanel = null;
            }
            // Units are picked only in scene type 6 with camera mode 0. A 4x4 box around the
            // cursor is tested against a 14x14 box per unit. Units with flag bit 1 are skipped,
            // and the first hit is followed.
            if (elapsedTicks < 80 && GameTicker.getInstance().getCurrent().getType() == 6 && game.displayHandler.mode == 0) {
                hoverInfo = null;
                GameMap board = game.getCurrentStage();
                for (int i = 0; i < board.guests.size; i++) {
                    City unit = (City) board.guests.items[i];
                    if (!BitUtil.has(unit.flags, 1)
                            && GameScreen.overlapsRange((int) cursor.x - 2, (int) cursor.y + 2, 4, 4,
                            unit.screenPos[0] - 7, unit.screenPos[1] + 14, 14, 14, true)) {
                        currentPanel = unit;
                        break;
                    }
                }
            }
        } else if (mode2 == 1) {
            if (currentPanel == null) {
                mode2 = 0;
            } else {
                tileToScreen(currentPanel.cellPos, viewOrigin);
                cursor.x = viewOrigin[0];
                cursor.y = viewOrigin[1];
                cursorPoint.set(cursor);
                if (game.getCurrentStage().guests.indexOf(currentPanel) == -1) {
                    currentPanel = null;
                    mode2 = 0;
                }
                clampCamera();
            }
        }
        toEditTilePos(cursor, dayRewards);
        cursorPixel[0] = (int) cursor.x;
        cursorPixel[1] = (int) cursor.y;
    }

    /**
     * The edit cursor at map point p: its screen position in out, the half cell under it in
     * hoverTile and the cell that holds that in pendingCost, where build mode previews and places;
     * with the town shown, pendingCost is the town cell under p, whose tenant the town shows.
     */
    public static void toEditTilePos(MapPoint p, int[] out) {
        toScreenPos(p, out);
        coordBuff[0] = (int) p.x;
        coordBuff[1] = (int) p.y;
        cellToGrid(coordBuff, hoverTile);
        if (getInstance().hasSelection) {
            pickTile(p, pendingCost);
        } else {
            pendingCost[0] = hoverTile[0] / 2;
            pendingCost[1] = hoverTile[1] / 2;
        }
    }

    public final void clampCamera() {
        if (showEffects) {
            ScreenManager.getInstance();
            // The camera is held 120 px inside the bounds horizontally and 100 px vertically.
            // bbox[1][1] is the low y and bbox[0][1] the high y.
            if (cursorPoint.x < scrollBounds[0][0] + 120) {
                cursorPoint.x = scrollBounds[0][0] + 120;
            }
            if (cursorPoint.x > scrollBounds[1][0] - 120) {
                cursorPoint.x = scrollBounds[1][0] - 120;
            }
            if (cursorPoint.y < scrollBounds[1][1] + 100) {
                cursorPoint.y = scrollBounds[1][1] + 100;
            }
            if (cursorPoint.y > scrollBounds[0][1] - 100) {
                cursorPoint.y = scrollBounds[0][1] - 100;
            }
            // The cursor uses the edgeMargins offsets instead, and its top limit is lowered by the
            // header height.
            if (cursor.x < scrollBounds[0][0] + bounceOffsets[2]) {
                cursor.x = scrollBounds[0][0] + bounceOffsets[2];
            }
            if (cursor.x > scrollBounds[1][0] + bounceOffsets[3]) {
                cursor.x = scrollBounds[1][0] + bounceOffsets[3];
            }
            if (cursor.y < scrollBounds[1][1] + bounceOffsets[1]) {
                cursor.y = scrollBounds[1][1] + bounceOffsets[1];
            }
            if (cursor.y > scrollBounds[0][1] + bounceOffsets[0] - CityScreen.offsetY) {
                cursor.y = scrollBounds[0][1] + bounceOffsets[0] - CityScreen.offsetY;
            }
        }
    }

    /**
     * Recomputes the map bounds from the screen positions of the four corner tiles.
     */
    public final void updateBounds() {
        int columns;
        int rows;
        if (hasSelection) {
            columns = game.grid[0].length;
            rows = game.grid.length;
        } else {
            GameMap board = game.getCurrentStage();
            if (board == null) {
                return;
            }
            columns = board.cells[0].length;
            rows = board.cells.length;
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
            if (hasSelection) {
                cornerPositions[i][0] = TownMap.tilePositions[tile[1]][tile[0]][0];
                cornerPositions[i][1] = TownMap.tilePositions[tile[1]][tile[0]][1];
            } else {
                GameMap board = game.getCurrentStage();
                cornerPositions[i][0] = board.pointGrid[tile[1]][tile[0]][0];
                cornerPositions[i][1] = board.pointGrid[tile[1]][tile[0]][1];
            }
        }
        // Bounds are padded past the corner tiles by 60 on the left, 100 at the top, 140 on the
        // right and 70 at the bottom.
        scrollBounds[0][0] = cornerPositions[3][0] - 60;
        scrollBounds[0][1] = cornerPositions[0][1] + 100;
        scrollBounds[1][0] = cornerPositions[1][0] + 140;
        scrollBounds[1][1] = cornerPositions[2][1] - 70;
    }

    /** The tab (index into indexSlots) whose menu slot is selectedIndex; -1 for none. */
    public final int targetIndex(int selectedIndex) {
        for (int i = 0; i < indexSlots.length; i++) {
            if (indexSlots[i] == selectedIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The evtmsgs id of the line shown under the list of the shop (6) and town (7) screens: open
     * for business (103) inside the opening hours, else closed (106).
     */
    public final int messageId(int screenType) {
        int hour = game.displayHandler.getCursor();
        return stats[3] == -1 || (hour >= stats[2] && hour < stats[3]) ? 103 : 106;
    }

    /** Draws the one-line message under the list; an empty text draws nothing. */
    public final void drawMessage(Canvas2 canvas, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        ScreenManager screen = ScreenManager.getInstance();
        canvas.setColor(GameMessage.textColor);
        canvas.drawString(text, screen.getMargin() + 4, screen.getHeight() - 60);
    }

    /** Stops the jump of the four HUD counters (stats[31..34]) when the view changes. */
    public final void refreshHearts() {
        for (int i = 31; i <= 34; i++) {
            stats[i] = 0;
        }
    }

    public final void resetPage() {
        pageState = 1;
        speedTimer = 0;
    }

    public final int getStage() {
        return cursorIndex;
    }

    public final int getViewHeight(int panelType) {
        int height = ScreenManager.getInstance().getHeight();
        if (panelType == 7) {
            height = Controller.viewY + Controller.viewHeight;
        } else if (panelType == 6) {
            height = CityScreen.offsetY + CityScreen.viewHeight;
        }
        int available = height - CityScreen.offsetY;
        // 25 is subtracted unless screenState[0] is 100 or 5.
        if (buildingLevels[0] != 100 && buildingLevels[0] != 5) {
            available -= 25;
        } else if (panelType == 6 && game.getCurrentStage().currentStage.status[2] != 1) {
            available -= 20;
        }
        return available;
    }

    /**
     * Returns -1 for the current staff, -3 if already assigned, the workplace value, or -2 without one.
     */
    public final int getAssignmentState(Staff staff) {
        // -1 is returned only when config[0] is 1 and config[3] is this staff member.
        if (config[0] != 1 || config[3] != staff.serial) {
            int staffId = staff.serial;
            boolean assigned = false;
            for (int i = 0; i < resources.size; i++) {
                if (((int[]) resources.items[i])[2] == staffId) {
                    assigned = true;
                    break;
                }
            }
            return assigned ? -3 : staff.facility != null ? staff.facility.currentStage.stats[1] : -2;
        }
        return -1;
    }

    public final int computeChance(Job job) {
        int chance = 0;
        Unit required = game.cursors[job.capacity];
        boolean built = false;
        for (int x = 0; x < game.grid.length; x++) {
            for (int y = 0; y < game.grid[x].length; y++) {
                Unit unit = game.grid[x][y].getMapchipData().getTarget();
                if (unit != null && unit.entryId == required.entryId) {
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
            int margin = ((int) GameScreen.interpolate(TownTile.sumStatValue(6), 0L, 2500L, 0L, 1000L, true)
                    + rollStat(2)) / 2 - job.speed;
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
        if (unit.entryId == Unit.playerUnit.entryId) {
            chance = 100;
        } else {
            int margin = ((int) GameScreen.interpolate(TownTile.sumStatValue(6), 0L, 2500L, 0L, 1000L, true)
                    + rollStat(2)) / 2 - unit.computeStat();
            chance = margin >= 0 ? GameScreen.interpolate(margin, 0, 200, 50, 95, true)
                    : GameScreen.interpolate(margin, 0, -200, 50, 5, true);
        }
        return chance;
    }

    public final City findCharFor(Staff staff, GameMap board) {
        return spawnStaffActor(staff, board, 0, true);
    }

    /**
     * Collects the stores available at the next level.
     */
    public final ObjectList collectStores(boolean includeSpecial, boolean anyLevel) {
        // This shares one static list across calls and instances, and each call clears it.
        if (pendingList.size > 0) {
            pendingList.clear();
        }
        for (int i = 0; i < game.paths.length; i++) {
            Store store = game.paths[i];
            // && binds tighter than ||. Outside anyLevel mode a store passes if it is kind 1
            // starting exactly at the next level, or kind 0 with the next level inside its range.
            // The kind-1 case can only match when includeSpecial is true.
            if ((includeSpecial || store.kind != 1) && (anyLevel ? stats[17] + 1 >= store.levelRange[0]
                    : store.kind == 1 && stats[17] + 1 == store.levelRange[0]
                    || store.kind == 0 && stats[17] + 1 >= store.levelRange[0]
                    && stats[17] + 1 <= store.levelRange[1])) {
                pendingList.add(store);
            }
        }
        return pendingList;
    }

    /**
     * Written from its callers (no piece holds it): the map pixel position of the centre of a
     * 50-unit cell, as followed by the camera.
     */
    public static void tileToScreen(int[] tile, int[] out) {
        bindRoom(tile, tmpPoint);
        toScreen(tmpPoint, out);
    }

    // A value of -1 for group, nameIndex, profileId or variant picks it at random
    public final void setupEvent(int kind, int target, int stageId, int group, int nameIndex, int profileId, int variant, int extra, boolean flag) {
        config[0] = kind;
        config[1] = target;
        if (kind == 1) {
            // A new stage zeroes eventParams[2], which later in this method triggers the job stock
            // reset.
            if (config[3] != stageId) {
                config[2] = 0;
            }
            config[3] = stageId;
        } else if (kind == 2) {
            config[4] = stageId;
        }
        if (group == -1) {
            config[5] = GameScreen.randomInt(2);
        } else {
            config[5] = group;
        }
        if (nameIndex == -1) {
            config[6] = GameScreen.randomInt(familyNames[config[5]].length - 1);
        } else {
            config[6] = nameIndex;
        }
        if (profileId == -1) {
            ObjectList profiles = Staff.filterSkills(config[5], false);
            int pick = GameScreen.randomInt(profiles.size);
            config[7] = ((int[]) profiles.items[pick])[0];
        } else {
            config[7] = profileId;
        }
        if (variant == -1) {
            // Group 0 bases the variant on 0 and other groups on 100. A 30% roll adds 1.
            config[8] = (config[5] == 0 ? 0 : 100) + (GameScreen.randomInt(100) < 30 ? 1 : 0);
        } else {
            config[8] = variant;
        }
        if (extra != -1) {
            config[9] = extra;
        }
        if (kind == 1) {
            config[14] = flag ? 1 : 0;
        }
        if (kind == 1) {
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 type = game.events[i];
                type.level = type.maxLevel;
            }
            for (int i = 0; i < game.cursors.length; i++) {
                game.cursors[i].energy = 10;
            }
            for (int i = 0; i < game.heroes.length; i++) {
                Job job = game.heroes[i];
                if (BitUtil.has(job.flags, 8) && job.state == 3) {
                    job.setState(1);
                }
            }
            // Each stat is first shifted by additions, then subtractions, then multiplied, then
            // divided, with integer truncation. For example, 10 +10 −8 ×2 /2 gives 12. Rare steps
            // add 100 or force the value to 3, and the result is never below 1.
            config[18] = 0;
            // Randomly vary the four stat slots
            for (int slot = 0; slot < 4; slot++) {
                int value = config[slot + 10];
                if (GameScreen.randomInt(100) < 60) {
                    value += 10;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value += 20;
                }
                if (GameScreen.randomInt(100) < 10) {
                    value += 30;
                }
                if (GameScreen.randomInt(100) < 60) {
                    value -= 8;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value -= 16;
                }
                if (GameScreen.randomInt(100) < 10) {
                    value -= 24;
                }
                if (GameScreen.randomInt(100) < 25) {
                    value *= 2;
                }
                if (GameScreen.randomInt(100) < 15) {
                    value *= 3;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value /= 2;
                }
                if (GameScreen.randomInt(100) < 15) {
                    value /= 3;
                }
                if (GameScreen.randomInt(100) < 5) {
                    value += 100;
                }
                if (GameScreen.randomInt(100) < 5) {
                    value = 3;
                }
                if (value <= 0) {
                    value = 1;
                }
                config[slot + 10] = value;
            }
            // Swaps run in table order, so one value can move across several slots in a single
            // call.
            for (int i = 0; i < pairIndices.length; i++) {
                if (GameScreen.randomInt(100) < 15) {
                    int swap = config[pairIndices[i][0] + 10];
                    config[pairIndices[i][0] + 10] = config[pairIndices[i][1] + 10];
                    config[pairIndices[i][1] + 10] = swap;
                }
            }
            // Jobs are refilled and unstarted only when eventParams[2] is 0, either because it
            // already was or because the stage just changed.
            if (config[2] == 0) {
                for (int i = 0; i < game.heroes.length; i++) {
                    Job job = game.heroes[i];
                    job.stamina = job.maxStamina;
                    job.activated = false;
                    job.finished = false;
                }
            }
        }
    }

    public final void addCounter(int index, long amount) {
        int[] counter = this.cellFlags[game.colorTable.values[2]][index];
        // The sum is computed as a long and then narrowed to int, so totals beyond the int range
        // wrap.
        counter[0] = (int)((long)counter[0] + amount);
    }

    public final void adjustLuck(int amount, boolean limited) {
        // Luck stays within −100..100. When limited, a gain on negative luck stops at 0 and a loss
        // on non-negative luck stops at 0. For example, −30 + 50 limited gives 0, and unlimited
        // gives 20.
        int upper = this.stats[44] < 0 ? (amount >= 0 && limited ? 0 : 100) : 100;
        int lower = this.stats[44] < 0 ? -100 : (amount < 0 && limited ? 0 : -100);
        this.stats[44] = GameScreen.clamp(this.stats[44] + amount, lower, upper);
    }

    public final void handleClick(int soundId, int[] pos) {
        // The 14×20 box is centred horizontally on pos and ends at its y.
        if (this.hasSelection || GameScreen.overlapsRange(pos[0] - 7, pos[1] - 20, 14, 20, CityScreen.offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight, false)) {
            game.playSound(soundId);
        }

    }

    /**
     * Only one set of values is kept, so a second call before a restore overwrites the first saved
     * state.
     */
    public final void saveAndSetPos(Staff staff, int portrait, int outfit, int gender) {
        this.dailyVisitors = staff.portrait;
        this.dailySales = staff.outfit;
        this.dailyCosts = staff.gender;
        staff.portrait = portrait;
        staff.outfit = outfit;
        staff.gender = gender;
    }

    public final void startTurn(Staff staff, Store customer, ShopItem[] items, Stall stall) {
        this.currentChar = staff;
        // Phase 5 is used while the display is busy, with no actor, or when the actor already has
        // a facility.
        if (!game.displayHandler.isEarlyRound() || this.currentChar == null || this.currentChar.facility != null) {
            this.setPhase(5);
        } else {
            this.setPhase(0);
        }

        this.buildingLevels[2] = 0;
        this.buildingLevels[3] = 0;
        this.buildingLevels[7] = 0;
        this.buildingLevels[8] = customer.entryId;
        this.buildingLevels[9] = stall.entryId;
        this.buildingLevels[10] = 1;

        for(int slot = 0; slot < 3; ++slot) {
            this.cellGrid[slot][0] = items[slot] != null ? items[slot].entryId : -1;
            this.cellGrid[slot][1] = lookupStat(customer, items[slot]);

            // An item already in an earlier slot gets stat 1. Two empty slots both hold -1, so an
            // empty slot after another empty one also gets 1.
            for(int prev = 0; prev < slot; ++prev) {
                if (this.cellGrid[prev][0] == this.cellGrid[slot][0]) {
                    this.cellGrid[slot][1] = 1;
                    break;
                }
            }

            this.cellGrid[slot][2] = 0;
            this.cellGrid[slot][3] = 1000;
            this.cellGrid[slot][4] = 5;
            // Empty slots get 0. Otherwise the actor's stat 4, interpolated from 0..1000 onto
            // 0..700, plus the bonus for the slot's stat index.
            this.cellGrid[slot][5] = items[slot] == null ? 0 : GameScreen.interpolate(staff.getScaledStat(4), 0, 1000, 0, 700, true) + costSteps[this.cellGrid[slot][1]];
            this.cellGrid[slot][6] = 0;
            this.cellGrid[slot][7] = 1;
            this.cellGrid[slot][8] = 0;
        }

        // the start's window names the combination the slots make, as its end finds it
        GameMessage start = new GameMessage(58);
        start.quest = Quest.findMatching(stall, items);
        GameScreen.postMessage(start);
    }

    public final void placeUnit(Staff staff, boolean assign, int delay) {
        staff.facility = null;
        // The staff is queued and loses its facility even if no free slot is found.
        this.buildings.add(staff);
        staff.activated = true;
        if (assign) {
            for(int sceneIndex = 0; sceneIndex < game.activeScenes.length; ++sceneIndex) {
                GameMap scene = game.activeScenes[sceneIndex];

                for(int slot = 0; slot < scene.slots.length; ++slot) {
                    if (scene.slots[slot] == null) {
                        scene.slots[slot] = staff;
                        staff.facility = scene;
                        staff.targetIndex = sceneIndex;
                        // The delay is extended by 300 / 10 = 30. Only the first empty slot across
                        // all scenes, in order, is taken.
                        this.spawnStaffActor(staff, scene, delay + 300 / 10, true);
                        return;
                    }
                }
            }
        }

    }

    public final void distributeHarvest(Job hero, TownTile src) {
        Building mapchip = src.getMapchipData();
        ObjectList validDestList = new ObjectList<>();
        ObjectList neighborTiles = new ObjectList<>();

        int j;
        int blockX;
        int blockY;
        int nB;
        for(j = 0; j < Building.footprintA[mapchip.shape].length; ++j) {
            blockX = src.position[0] + Building.footprintA[mapchip.shape][j][0];
            blockY = src.position[1] + Building.footprintA[mapchip.shape][j][1];

            // Eight-way neighbours of every footprint cell, without duplicates. Cells of the
            // footprint itself can be included when they neighbour each other.
            for(nB = 0; nB < GameScreen.dirs8.length; ++nB) {
                int nx = blockX + GameScreen.dirs8[nB][0];
                int ny = blockY + GameScreen.dirs8[nB][1];
                if (nx >= 0 && nx < game.grid[0].length && ny >= 0 && ny < game.grid.length) {
                    TownTile neighbor = game.grid[ny][nx];
                    if (neighborTiles.indexOf(neighbor) == -1) {
                        neighborTiles.add(neighbor);
                    }
                }
            }
        }

        for(j = 0; j < neighborTiles.size; ++j) {
            TownTile tile = (TownTile)neighborTiles.items[j];

            // Five entries per neighbour tile, indexed 0..4, each with its own roll from
            // randomInt(100).
            for(blockX = 0; blockX < 5; ++blockX) {
                validDestList.add(new int[]{hero.entryId, tile.position[0], tile.position[1], blockX, GameScreen.randomInt(100)});
            }
        }

        int[] loopj;
        // Every position is swapped with a random one, then at most the first 8 entries become
        // bullets.
        for(j = 0; j < validDestList.size; ++j) {
            loopj = (int[])validDestList.items[j];
            blockX = GameScreen.randomInt(validDestList.size);
            if (blockX != j) {
                Object other = validDestList.items[blockX];
                validDestList.items[j] = other;
                validDestList.items[blockX] = loopj;
            }
        }

        for(j = 0; j < 8 && j < validDestList.size; ++j) {
            this.bulletList.add(validDestList.items[j]);
        }

        // The source tile is queued even when it has no in-grid neighbours.
        this.eventQueue.add(new int[]{hero.entryId, src.position[0], src.position[1], 0, 0});
    }

    public final void chooseTarget(Upgrade2 requested) {
        Upgrade2 type;
        // Weighted pick among types with flag 8 set and flag 4 clear, weighted by level. Levels 3
        // and 5 give a roll in 0..7, where 0..2 picks the first and 3..7 the second. With no
        // weight at all, nothing happens.
        if (requested == null) {
            int totalWeight = 0;
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 candidate = game.events[i];
                if (BitUtil.has(candidate.flags, 8) && !BitUtil.has(candidate.flags, 4)) {
                    totalWeight += candidate.level;
                }
            }
            if (totalWeight == 0) {
                return;
            }
            int roll = GameScreen.randomInt(totalWeight);
            int picked = 0;
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 candidate = game.events[i];
                if (BitUtil.has(candidate.flags, 8) && !BitUtil.has(candidate.flags, 4)) {
                    if (roll < candidate.level) {
                        picked = i;
                        break;
                    }
                    roll -= candidate.level;
                }
            }
            type = game.events[picked];
        } else {
            type = requested;
        }

        if (this.newcomers.size > 0) {
            this.newcomers.clear();
        }

        for (int i = 0; i < game.cursors.length; i++) {
            if (game.cursors[i].getCellInfo().entryId == type.entryId) {
                this.newcomers.add(game.cursors[i]);
            }
        }

        if (this.newcomers.size != 0) {
            int totalEnergy = 0;
            for (int i = 0; i < this.newcomers.size; i++) {
                totalEnergy += ((Unit)this.newcomers.items[i]).energy;
            }
            // Cursors of the chosen type are picked in proportion to energy. Kind 1 events reset
            // every energy to 10, so they start out equally likely.
            int roll = GameScreen.randomInt(totalEnergy);
            int picked = 0;
            for (int i = 0; i < this.newcomers.size; i++) {
                Unit candidate = (Unit)this.newcomers.items[i];
                if (roll < candidate.energy) {
                    picked = i;
                    break;
                }
                roll -= candidate.energy;
            }
            Unit unit = (Unit)this.newcomers.items[picked];

            // Score each placeable tile from its neighbours' stats, weighted by the unit's table
            for (int row = 0; row < game.grid.length; row++) {
                for (int col = 0; col < game.grid[row].length; col++) {
                    TownTile tile = game.grid[row][col];
                    // Scores are reset on every tile, placeable or not, so values from an earlier
                    // call cannot leak into this ranking.
                    for (int i = 0; i < tile.bonuses.length; i++) {
                        tile.bonuses[i] = 0;
                    }
                    tile.tally = 0;
                    if (Controller.canPlaceAt(col, row, false, null, 0)) {
                        for (int dir = 0; dir < GameScreen.dirs8.length; dir++) {
                            int nx = GameScreen.dirs8[dir][0] + col;
                            int ny = GameScreen.dirs8[dir][1] + row;
                            if (nx >= 0 && nx < game.grid[row].length && ny >= 0 && ny < game.grid.length) {
                                int[] neighborStats = game.grid[ny][nx].getActiveStats();
                                for (int i = 0; i < neighborStats.length; i++) {
                                    tile.bonuses[i] += neighborStats[i];
                                }
                            }
                        }
                        // Weighted average of the neighbour sums using the unit's defenseTable.
                        // For example, weights {2, 1} and sums {30, 60} give (60 + 60) / 3 = 40.
                        // If all weights are zero, tally stays 0 and the tile is never a
                        // candidate.
                        long weightedSum = 0L;
                        long weightTotal = 0L;
                        int[] ownStats = tile.getActiveStats();
                        for (int i = 0; i < ownStats.length; i++) {
                            int weight = unit.defenseTable[i];
                            weightTotal += (long)weight;
                            weightedSum += (long)(weight * tile.bonuses[i]);
                        }
                        if (weightTotal != 0L) {
                            tile.tally = (int)(weightedSum / weightTotal);

                            // Tiles that complete a straight run of flagged mapchips score lower
                            boolean inLine = false;
                            for (int set = 0; set < Unit.straightOffsets.length; set++) {
                                boolean complete = true;
                                for (int n = 0; n < Unit.straightOffsets[set].length; n++) {
                                    int x = tile.position[0] + Unit.straightOffsets[set][n][0];
                                    int y = tile.position[1] + Unit.straightOffsets[set][n][1];
                                    if (x < 0 || x >= game.grid[0].length || y < 0 || y >= game.grid.length
                                            || !BitUtil.has(game.grid[y][x].getMapchipData().flags, 1)) {
                                        complete = false;
                                        break;
                                    }
                                }
                                if (complete) {
                                    inLine = true;
                                    break;
                                }
                            }
                            // Penalties multiply and truncate: 100 in a line and on a flag-2 chip
                            // becomes 40, then 24. Small tallies can drop to 0, which removes the
                            // tile from the candidates.
                            if (inLine) {
                                tile.tally = tile.tally * 40 / 100;
                            }

                            // Tiles next to a crowded spot score much lower
                            boolean crowded = false;
                            // Crowded means some 4-neighbour itself has at least 3 occupied
                            // 4-neighbours, counting only occupants without flag 4.
                            for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
                                int nx = col + GameScreen.dirs4[dir][0];
                                int ny = row + GameScreen.dirs4[dir][1];
                                if (nx >= 0 && nx < game.grid[row].length && ny >= 0 && ny < game.grid.length) {
                                    int occupied = 0;
                                    for (int around = 0; around < GameScreen.dirs4.length; around++) {
                                        int ax = GameScreen.dirs4[around][0] + nx;
                                        int ay = GameScreen.dirs4[around][1] + ny;
                                        if (ax >= 0 && ax < game.grid[row].length && ay >= 0 && ay < game.grid.length) {
                                            Unit occupant = game.grid[ay][ax].getMapchipData().getTarget();
                                            if (occupant != null && !BitUtil.has(occupant.flags, 4)) {
                                                occupied++;
                                            }
                                        }
                                    }
                                    if (occupied >= 3) {
                                        crowded = true;
                                        break;
                                    }
                                }
                            }
                            if (crowded) {
                                tile.tally = tile.tally * 3 / 100;
                            }

                            Building chip = tile.getMapchipData();
                            Unit chipTarget = chip.getTarget();
                            if (BitUtil.has(chip.flags, 2)) {
                                tile.tally = tile.tally * 60 / 100;
                            }
                            if (BitUtil.has(chip.flags, 256) || chipTarget != null && chipTarget.getCellInfo().entryId == 5) {
                                tile.tally = tile.tally * 30 / 100;
                            }
                        }
                    }
                }
            }

            if (this.flaggedCells.size > 0) {
                this.flaggedCells.clear();
            }

            for (int row = 0; row < game.grid.length; row++) {
                for (int col = 0; col < game.grid[row].length; col++) {
                    TownTile tile = game.grid[row][col];
                    if (tile.tally > 0) {
                        this.flaggedCells.add(tile);
                    }
                }
            }

            // Sort candidates by score, highest first
            for (int i = 0; i < this.flaggedCells.size - 1; i++) {
                for (int k = this.flaggedCells.size - 1; k > i; k--) {
                    TownTile first = (TownTile)this.flaggedCells.items[i];
                    TownTile second = (TownTile)this.flaggedCells.items[k];
                    if (second.tally > first.tally) {
                        this.flaggedCells.items[i] = second;
                        this.flaggedCells.items[k] = first;
                    }
                }
            }

            // Walk down the ranking with a falling chance of stopping, never below 15%
            int chance = 70;
            TownTile target = null;
            for (int i = 0; i < this.flaggedCells.size; i++) {
                if (GameScreen.randomInt(100) < chance) {
                    target = (TownTile)this.flaggedCells.items[i];
                    break;
                }
                chance -= 15;
                chance = GameScreen.maxOf(chance, 15);
            }

            // Even with candidates present, the walk can end without a pick. Half the time a
            // fallback then applies a random pool unit to a random spot, preferring
            // collectByType(1) over collectByType(0); the other half nothing is placed and
            // spawnCount stays unchanged.
            if (target == null) {
                if (GameScreen.randomInt(100) >= 50) {
                    ObjectList spots = this.collectByType(1);
                    if (spots.size == 0) {
                        spots = this.collectByType(0);
                    }
                    if (spots.size != 0) {
                        int spotIndex = GameScreen.randomInt(spots.size);
                        TownTile spot = (TownTile)spots.items[spotIndex];
                        if (this.canOpenLot(requested, spot)) {
                            ObjectList pool = Unit.sharedList;
                            int poolIndex = GameScreen.randomInt(Unit.sharedList.size);
                            Unit spawned = (Unit)pool.items[poolIndex];
                            Upgrade2.applyUpgrade(spot.position, spawned.getCellInfo(), Unit.soundEnabled, 1);
                        }
                    }
                }
            } else {
                int freeLots = 0;
                for (int i = 0; i < this.actors.size; i++) {
                    freeLots = ((Lot)this.actors.items[i]).type == 0 ? freeLots + 1 : freeLots;
                }
                int spawnMode;
                // Only when no type was requested and at most 6 lots are free. The chance runs
                // from 20% with 0 free lots down to 3% with 5, and is then dropped if any type 0
                // or type 2 lot lies within 4 tiles on both axes.
                if (freeLots <= 6 && requested == null) {
                    int lotChance = GameScreen.interpolate(freeLots, 0, 5, 20, 3, true);
                    if (GameScreen.randomInt(100) < lotChance) {
                        boolean nearby = false;
                        for (int i = 0; i < this.actors.size; i++) {
                            Lot lot = (Lot)this.actors.items[i];
                            if (lot.type == 2 || lot.type == 0) {
                                int dx = Math.abs(lot.position[0] - target.position[0]);
                                int dy = Math.abs(lot.position[1] - target.position[1]);
                                if (dx <= 4 && dy <= 4) {
                                    nearby = true;
                                    break;
                                }
                            }
                        }
                        if (!nearby) {
                            unit = Unit.playerUnit;
                            spawnMode = 0;
                            game.addLabelEntry(21, unit.name);
                        } else {
                            spawnMode = -1;
                        }
                    } else {
                        spawnMode = -1;
                    }
                } else {
                    spawnMode = -1;
                }
                // A true shouldSpawn replaces whatever unit was chosen above, including the player
                // unit, with a random pool unit and forces spawnMode 1.
                if (this.canOpenLot(requested, target)) {
                    ObjectList pool = Unit.sharedList;
                    int poolIndex = GameScreen.randomInt(Unit.sharedList.size);
                    unit = (Unit)pool.items[poolIndex];
                    if (game.isAvailable(170)) {
                        game.addLabelEntry(21, unit.name);
                    }
                    spawnMode = 1;
                }
                // A unit whose cell entryId is 6 is always applied with mode 1. Otherwise
                // spawnMode is 0 for the player unit, 1 for a pool unit, and -1 when neither was
                // chosen.
                int applyMode = unit.getCellInfo().entryId == 6 ? 1 : spawnMode;
                Upgrade2.applyUpgrade(target.position, unit.getCellInfo(), Unit.soundEnabled, applyMode);
                activeUnit++;
            }
        }
    }

    public final void toggleReady(Achievement achievement, boolean reached) {
        if (reached) {
            achievement.done = false;
            int tier = achievement.getTierNow();
            ++this.cellSizes[tier];
            // Reaching the third threshold ends at state 3. Earlier thresholds go to state 2 with
            // count reset to 6.
            if (achievement.getThreshold() == achievement.thresholds[2]) {
                achievement.setState(3);
            } else {
                achievement.setState(2);
                achievement.count = 6;
            }
        } else if (!achievement.done) {
            // The done flag makes the record get queued only once until the achievement is reached
            // again. Record fields 0, 4, 5 and 6 stay 0.
            achievement.done = true;
            int[] record = new int[7];
            record[1] = achievement.entryId;
            record[2] = achievement.level;
            record[3] = 0;
            this.pendingResults.add(record);
            if (achievement.state == 0) {
                achievement.setState(1);
            }
        }

    }

    public final void onHit(City city, Agent agent, GameMap map) {
        if (agent.frame == 5) {
            int[] record = {city.map.id, 0, agent.frame, agent.life};
            this.worldActions.add(record);
            ++map.currentStage.stats[8];
            map.currentStage.stats[11] = 6;
            this.stats[32] = 6;
        } else if (agent.frame == 1) {
            this.addGauge(1, 1);
            ++map.currentStage.stats[9];
            map.currentStage.stats[12] = 6;
            this.stats[33] = 6;
        }

        // Sound plays only when no selection is active and the hit is on the current stage. The
        // anchor is raised 10 before the 20×20 box test.
        if (!this.hasSelection && game.getCurrentStage().id == city.map.id) {
            locateTile(city.pos, city.screenPos);
            city.screenPos[1] -= 10;
            if (GameScreen.overlapsRange(city.screenPos[0] - 10, city.screenPos[1] - 20, 20, 20, CityScreen.offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight, false)) {
                game.playSound(25);
            }
        }

    }

    public final void removeUnit(GameMap map, Staff staff) {
        TownTile tile = game.grid[map.currentStage.position[1]][map.currentStage.position[0]];
        // Writes the tile's active stats back as its stored stats before the unit leaves.
        tile.setStats(tile.getActiveStats());
        int[] record = new int[11];
        record[0] = map.currentStage.getProduct().entryId;
        record[2] = staff.serial;
        record[3] = map.currentStage.position[0];
        record[4] = map.currentStage.position[1];
        record[9] = 0;
        // Fields 5 and 6 both start at the same cost. Fields 1 and 10 stay 0.
        record[6] = record[5] = map.currentStage.estimateProfit(game.colorTable.values[2], map);
        record[7] = 500;
        record[8] = 0;
        this.resources.add(record);
        if (staff.facility != null) {
            City worker = null;

            for(int i = 0; i < staff.facility.workers.size; ++i) {
                City candidate = (City)staff.facility.workers.items[i];
                if (candidate.getStaff().serial == staff.serial) {
                    worker = candidate;
                    break;
                }
            }

            if (worker != null) {
                City.release(worker);
            }

            // Every slot holding this serial is cleared, not just the first.
            for(int slot = 0; slot < staff.facility.slots.length; ++slot) {
                if (staff.facility.slots[slot] != null && staff.facility.slots[slot].serial == staff.serial) {
                    staff.facility.slots[slot] = null;
                }
            }

            staff.facility = null;
        }

    }

    public final void clearTile(Lot lot, boolean restore) {
        if (lot != null) {
            TownTile tile = game.grid[lot.position[1]][lot.position[0]];
            // The resident is removed through GameMap before the tile drops its references.
            if (tile.resident != null) {
                GameMap.removeResident(tile.resident);
            }

            this.actors.remove(lot);
            tile.occupant = null;
            tile.resident = null;
            if (restore) {
                tile.setMapchipId(Building.lastBuilding.entryId);
            }
        }

    }

    /**
     * Written from its callers (no piece holds it): the stat index 0..4 of an item for a store,
     * which indexes HP_BONUSES and dropChance; 0 without an item.
     */
    private int lookupStat(Store customer, ShopItem item) {
        return item == null ? 0 : GameScreen.clamp(item.tier, 0, costSteps.length - 1);
    }

    /*
     * Holds the battle map state and writes it to, or reads it from, one flat binary stream; the load
     * order must match the save order exactly, since nothing in the stream is tagged.
     */

    /**
     * Fixed arrays are written without a length, so each one must have the same length on save and
     * load. Lists are written as a short count followed by their records.
     */
    public final void save(OutputStream out) throws IOException {
        // Only values in short range round-trip; larger modes come back truncated.
        StreamUtil.writeShort(out, (short) mode2);
        for (int i = 0; i < gridPosition.length; i++) {
            StreamUtil.writeInt(out, gridPosition[i]);
        }
        for (int i = 0; i < cellSizes.length; i++) {
            StreamUtil.writeShort(out, (short) cellSizes[i]);
        }
        // Counts are written as shorts, so a list with more than 32767 items would be read back
        // with a negative count.
        StreamUtil.writeShort(out, (short) actors.size);
        for (int i = 0; i < actors.size; i++) {
            ((Lot) actors.items[i]).save(out);
        }
        StreamUtil.writeShort(out, (short) resources.size);
        for (int i = 0; i < resources.size; i++) {
            // Each record is written at its own length, but load reads 11 ints per NPC, so records
            // must be exactly that long.
            int[] k = (int[]) resources.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        for (int i = 0; i < indices.length; i++) {
            StreamUtil.writeInt(out, indices[i]);
        }
        StreamUtil.writeShort(out, (short) scrollTargets.size);
        for (int i = 0; i < scrollTargets.size; i++) {
            int[] k = (int[]) scrollTargets.items[i];
            // Only the first two entries are saved, each truncated to a short.
            StreamUtil.writeShort(out, (short) k[0]);
            StreamUtil.writeShort(out, (short) k[1]);
        }
        StreamUtil.writeShort(out, (short) landingZones.size);
        for (int i = 0; i < landingZones.size; i++) {
            StreamUtil.writeMapPoint(out, (MapPoint) landingZones.items[i]);
        }
        StreamUtil.writeInt(out, flagsLow);
        StreamUtil.writeInt(out, flagsHigh);
        for (int i = 0; i < stats.length; i++) {
            StreamUtil.writeInt(out, stats[i]);
        }
        for (int i = 0; i < cellFlags.length; i++) {
            for (int j = 0; j < cellFlags[i].length; j++) {
                for (int l = 0; l < cellFlags[i][j].length; l++) {
                    StreamUtil.writeInt(out, cellFlags[i][j][l]);
                }
            }
        }
        StreamUtil.writeBoolean(out, hasSelection);
        for (int i = 0; i < cityPlan.length; i++) {
            StreamUtil.writeInt(out, cityPlan[i]);
        }
        StreamUtil.writeShort(out, (short) pendingResults.size);
        for (int i = 0; i < pendingResults.size; i++) {
            // Load reads 7 ints per combat log record.
            int[] k = (int[]) pendingResults.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        StreamUtil.writeShort(out, (short) worldActions.size);
        for (int i = 0; i < worldActions.size; i++) {
            // Load reads 4 ints per world action and 4 per action group record.
            int[] k = (int[]) worldActions.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        // A short marker of 0 means present and -1 means null, so null can be restored without a
        // length.
        StreamUtil.writeShort(out, (short) (chests != null ? 0 : -1));
        if (chests != null) {
            StreamUtil.writeShort(out, (short) chests.length);
            for (int row = 0; row < chests.length; row++) {
                StreamUtil.writeShort(out, (short) chests[row].size);
                for (int i = 0; i < chests[row].size; i++) {
                    int[] k = (int[]) chests[row].items[i];
                    for (int j = 0; j < k.length; j++) {
                        StreamUtil.writeInt(out, k[j]);
                    }
                }
            }
        }
        for (int i = 0; i < cameraPos.length; i++) {
            StreamUtil.writeInt(out, cameraPos[i]);
        }
        for (int i = 0; i < bonusValues.length; i++) {
            StreamUtil.writeLong(out, bonusValues[i]);
        }
        StreamUtil.writeShort(out, (short) (groupLists != null ? 0 : -1));
        if (groupLists != null) {
            StreamUtil.writeShort(out, (short) groupLists.length);
            for (int row = 0; row < groupLists.length; row++) {
                StreamUtil.writeShort(out, (short) groupLists[row].size);
                for (int i = 0; i < groupLists[row].size; i++) {
                    // Load reads 9 ints per buff record.
                    int[] k = (int[]) groupLists[row].items[i];
                    for (int j = 0; j < k.length; j++) {
                        StreamUtil.writeInt(out, k[j]);
                    }
                }
            }
        }
        // The layer count is not written; loading reads exactly two pair tables
        StreamUtil.writeShort(out, (short) (layers != null ? 0 : -1));
        // The stream stays aligned only while there are exactly two layer rows. Only x and y are
        // kept, as shorts.
        if (layers != null) {
            for (int row = 0; row < layers.length; row++) {
                StreamUtil.writeShort(out, (short) layers[row].size);
                for (int i = 0; i < layers[row].size; i++) {
                    Lot k = (Lot) layers[row].items[i];
                    StreamUtil.writeShort(out, (short) k.position[0]);
                    StreamUtil.writeShort(out, (short) k.position[1]);
                }
            }
        }
        StreamUtil.writeBoolean(out, needsRefresh);
        StreamUtil.writeBoolean(out, armed);
        for (int i = 0; i < buildingLevels.length; i++) {
            StreamUtil.writeInt(out, buildingLevels[i]);
        }
        for (int i = 0; i < cellGrid.length; i++) {
            for (int j = 0; j < cellGrid[i].length; j++) {
                StreamUtil.writeInt(out, cellGrid[i][j]);
            }
        }
        // -1 stands for no current staff; a serial must fit in a short.
        StreamUtil.writeShort(out, (short) (currentChar != null ? currentChar.serial : -1));
        StreamUtil.writeShort(out, (short) unitList.size);
        for (int i = 0; i < unitList.size; i++) {
            // Load reads 8 ints per unit record and per gridB record, 1 per army record, and 5 per
            // event or bullet record.
            int[] k = (int[]) unitList.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        for (int i = 0; i < config.length; i++) {
            StreamUtil.writeInt(out, config[i]);
        }
        for (int i = 0; i < flags.length; i++) {
            StreamUtil.writeInt(out, flags[i]);
        }
        StreamUtil.writeShort(out, (short) armyList.size);
        for (int i = 0; i < armyList.size; i++) {
            int[] k = (int[]) armyList.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        StreamUtil.writeShort(out, (short) gridB.size);
        for (int i = 0; i < gridB.size; i++) {
            int[] k = (int[]) gridB.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        StreamUtil.writeShort(out, (short) activeUnits.size);
        for (int i = 0; i < activeUnits.size; i++) {
            StreamUtil.writeShort(out, (short) ((Staff) activeUnits.items[i]).serial);
        }
        StreamUtil.writeShort(out, (short) buildQueue.size);
        for (int i = 0; i < buildQueue.size; i++) {
            StreamUtil.writeShort(out, (short) ((Staff) buildQueue.items[i]).serial);
        }
        StreamUtil.writeShort(out, (short) eventQueue.size);
        for (int i = 0; i < eventQueue.size; i++) {
            int[] k = (int[]) eventQueue.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        StreamUtil.writeShort(out, (short) bulletList.size);
        for (int i = 0; i < bulletList.size; i++) {
            int[] k = (int[]) bulletList.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeInt(out, k[j]);
            }
        }
        for (int i = 0; i < colors.length; i++) {
            StreamUtil.writeInt(out, colors[i]);
        }
        for (int i = 0; i < counters.length; i++) {
            StreamUtil.writeInt(out, counters[i]);
        }
        for (int i = 0; i < attackCounts.length; i++) {
            StreamUtil.writeInt(out, attackCounts[i]);
        }
        for (int i = 0; i < angles.length; i++) {
            StreamUtil.writeInt(out, angles[i]);
        }
        for (int i = 0; i < history.length; i++) {
            StreamUtil.writeLong(out, history[i]);
        }
        for (int i = 0; i < rouletteState.length; i++) {
            StreamUtil.writeInt(out, rouletteState[i]);
        }
        StreamUtil.writeShort(out, (short) animations.size);
        for (int i = 0; i < animations.size; i++) {
            // Animation records are written as shorts and read back as two-element arrays.
            int[] k = (int[]) animations.items[i];
            for (int j = 0; j < k.length; j++) {
                StreamUtil.writeShort(out, (short) k[j]);
            }
        }
        for (int i = 0; i < counters2.length; i++) {
            StreamUtil.writeInt(out, counters2[i]);
        }
        StreamUtil.writeMapPoint(out, cursorPoint);
        StreamUtil.writeMapPoint(out, prevCameraPos);
        StreamUtil.writeMapPoint(out, cursor);
    }

    /**
     * Reads fields in the same order as save. Fixed arrays must already exist at the length they
     * had when saved.
     */
    public final void load(InputStream in) throws IOException {
        mode2 = StreamUtil.readShort(in);
        for (int i = 0; i < gridPosition.length; i++) {
            gridPosition[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < cellSizes.length; i++) {
            cellSizes[i] = StreamUtil.readShort(in);
        }
        int xCount = StreamUtil.readShort(in);
        // Lists are cleared first so a load replaces their contents rather than adding to them.
        if (actors.size > 0) {
            actors.clear();
        }
        for (int i = 0; i < xCount; i++) {
            // The coordinates given here are placeholders that readFrom overwrites.
            Lot k = new Lot(0, 0, 0);
            k.load(in);
            actors.add(k);
        }
        xCount = StreamUtil.readShort(in);
        if (resources.size > 0) {
            resources.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[11];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            resources.add(k);
        }
        for (int i = 0; i < indices.length; i++) {
            indices[i] = StreamUtil.readInt(in);
        }
        xCount = StreamUtil.readShort(in);
        if (scrollTargets.size > 0) {
            scrollTargets.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[2];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readShort(in);
            }
            scrollTargets.add(k);
        }
        xCount = StreamUtil.readShort(in);
        if (landingZones.size > 0) {
            landingZones.clear();
        }
        for (int i = 0; i < xCount; i++) {
            MapPoint k = StreamUtil.readMapPoint(in);
            landingZones.add(k);
        }
        flagsLow = StreamUtil.readInt(in);
        flagsHigh = StreamUtil.readInt(in);
        for (int i = 0; i < stats.length; i++) {
            stats[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < cellFlags.length; i++) {
            for (int j = 0; j < cellFlags[i].length; j++) {
                for (int l = 0; l < cellFlags[i][j].length; l++) {
                    cellFlags[i][j][l] = StreamUtil.readInt(in);
                }
            }
        }
        hasSelection = StreamUtil.readBoolean(in);
        for (int i = 0; i < cityPlan.length; i++) {
            cityPlan[i] = StreamUtil.readInt(in);
        }
        xCount = StreamUtil.readShort(in);
        if (pendingResults.size > 0) {
            pendingResults.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[7];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            pendingResults.add(k);
        }
        xCount = StreamUtil.readShort(in);
        if (worldActions.size > 0) {
            worldActions.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[4];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            worldActions.add(k);
        }
        // The count that follows the marker sets the number of groups.
        if (StreamUtil.readShort(in) != -1) {
            chests = new ObjectList[StreamUtil.readShort(in)];
            for (int row = 0; row < chests.length; row++) {
                chests[row] = new ObjectList<>();
                int groupCount = StreamUtil.readShort(in);
                for (int i = 0; i < groupCount; i++) {
                    int[] k = new int[4];
                    for (int j = 0; j < k.length; j++) {
                        k[j] = StreamUtil.readInt(in);
                    }
                    chests[row].add(k);
                }
            }
        }
        for (int i = 0; i < cameraPos.length; i++) {
            cameraPos[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < bonusValues.length; i++) {
            bonusValues[i] = StreamUtil.readLong(in);
        }
        // Set to null first so a -1 marker leaves no buffs from the previous state.
        groupLists = null;
        if (StreamUtil.readShort(in) != -1) {
            groupLists = new ObjectList[StreamUtil.readShort(in)];
            for (int row = 0; row < groupLists.length; row++) {
                groupLists[row] = new ObjectList<>();
                int groupCount = StreamUtil.readShort(in);
                for (int i = 0; i < groupCount; i++) {
                    int[] k = new int[9];
                    for (int j = 0; j < k.length; j++) {
                        k[j] = StreamUtil.readInt(in);
                    }
                    groupLists[row].add(k);
                }
            }
        }
        layers = null;
        firstPairs = null;
        secondPairs = null;
        // Layers are saved as x/y pairs and loaded into two pair tables
        if (StreamUtil.readShort(in) != -1) {
            for (int row = 0; row < 2; row++) {
                int pairCount = StreamUtil.readShort(in);
                if (row == 0) {
                    int[] dims = {pairCount, 2};
                    // Builds a pairCount by 2 table, one row per saved x/y pair.
                    firstPairs = (int[][]) Array.newInstance(int.class, dims);
                    for (int i = 0; i < pairCount; i++) {
                        firstPairs[i][0] = StreamUtil.readShort(in);
                        firstPairs[i][1] = StreamUtil.readShort(in);
                    }
                } else {
                    int[] dims = {pairCount, 2};
                    secondPairs = (int[][]) Array.newInstance(int.class, dims);
                    for (int i = 0; i < pairCount; i++) {
                        secondPairs[i][0] = StreamUtil.readShort(in);
                        secondPairs[i][1] = StreamUtil.readShort(in);
                    }
                }
            }
        }
        needsRefresh = StreamUtil.readBoolean(in);
        armed = StreamUtil.readBoolean(in);
        for (int i = 0; i < buildingLevels.length; i++) {
            buildingLevels[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < cellGrid.length; i++) {
            for (int j = 0; j < cellGrid[i].length; j++) {
                cellGrid[i][j] = StreamUtil.readInt(in);
            }
        }
        currentCharSerial = StreamUtil.readShort(in);
        xCount = StreamUtil.readShort(in);
        if (unitList.size > 0) {
            unitList.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[8];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            unitList.add(k);
        }
        for (int i = 0; i < config.length; i++) {
            config[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = StreamUtil.readInt(in);
        }
        xCount = StreamUtil.readShort(in);
        if (armyList.size > 0) {
            armyList.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[1];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            armyList.add(k);
        }
        xCount = StreamUtil.readShort(in);
        if (gridB.size > 0) {
            gridB.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[8];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            gridB.add(k);
        }
        // A negative count here makes the array allocation throw, unlike the list loops, which
        // simply read nothing.
        activeUnitSerials = new int[StreamUtil.readShort(in)];
        for (int i = 0; i < activeUnitSerials.length; i++) {
            activeUnitSerials[i] = StreamUtil.readShort(in);
        }
        buildQueueSerials = new int[StreamUtil.readShort(in)];
        for (int i = 0; i < buildQueueSerials.length; i++) {
            buildQueueSerials[i] = StreamUtil.readShort(in);
        }
        xCount = StreamUtil.readShort(in);
        if (eventQueue.size > 0) {
            eventQueue.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[5];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            eventQueue.add(k);
        }
        xCount = StreamUtil.readShort(in);
        if (bulletList.size > 0) {
            bulletList.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[5];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readInt(in);
            }
            bulletList.add(k);
        }
        for (int i = 0; i < colors.length; i++) {
            colors[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < attackCounts.length; i++) {
            attackCounts[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < angles.length; i++) {
            angles[i] = StreamUtil.readInt(in);
        }
        for (int i = 0; i < history.length; i++) {
            history[i] = StreamUtil.readLong(in);
        }
        for (int i = 0; i < rouletteState.length; i++) {
            rouletteState[i] = StreamUtil.readInt(in);
        }
        xCount = StreamUtil.readShort(in);
        if (animations.size > 0) {
            animations.clear();
        }
        for (int i = 0; i < xCount; i++) {
            int[] k = new int[2];
            for (int j = 0; j < k.length; j++) {
                k[j] = StreamUtil.readShort(in);
            }
            animations.add(k);
        }
        for (int i = 0; i < counters2.length; i++) {
            counters2[i] = StreamUtil.readInt(in);
        }
        cursorPoint = StreamUtil.readMapPoint(in);
        prevCameraPos = StreamUtil.readMapPoint(in);
        cursor = StreamUtil.readMapPoint(in);
        // Needs stats to be read first and to hold at least 16 entries; stats[15] picks the audio
        // source.
        game.resources.position = game.audioSources[stats[15]];
        // Refresh runs only after every field has been read.
        for (int i = 0; i < actors.size; i++) {
            ((Lot) actors.items[i]).findNeighbors();
        }
    }

    /** 绘制店铺选择栏 */
    public final void drawShopSelect(Canvas2 g)
    {
        int width = ScreenManager.getInstance().getWidth();
        int height = ScreenManager.getInstance().getHeight();
        int count;
        if (BattleScreen.game.activeScenes != null) {
            count = BattleScreen.game.activeScenes.length;
        } else {
            count = 0;
        }
        // Slot 0 is always the all-shops entry, so count is one more than the number of shops. It
        // is 1 when shops is null.
        count++;
        int selected;
        if (hasSelection) {
            selected = 0;
        } else {
            selected = shopIndex + 1;
        }
        int bandY = (height - 67) / 2 - 2;
        for (int x = 0; x <= width; x += 12) {
            g.drawImage(BattleScreen.game.spriteSheet.images[382], x, bandY);
        }
        int gap = GameScreen.interpolate(count, 2, 5, 28, 2, true);
        int startX = width / 2 - (count * 33 + (count - 1) * gap) / 2;
        int top = height / 2 - 19;
        for (int n = 0; n < count; n++) {
            int x = startX + (gap + 33) * n;
            // 99 为全部店铺
            int shopNo;
            if (n == 0) {
                shopNo = 99;
            } else {
                shopNo = n - 1;
            }
            GameScreen.drawSpriteLayer(g, x, top, BattleScreen.game.spriteSheet.animations[55], BattleScreen.game.spriteSheet.images[383], n == selected ? 0 : 1);
            // The touch id carries the shop number in its low bits: shop 2 gives 0x160002, all
            // shops gives 0x160063.
            ScreenManager.registerButton(g, 39, x, top, 33, 33, 0x160000 | shopNo, HitArea.obtain().setInsets(15, 15, 15, 15));
            if (shopNo == 99) {
                g.drawImage(BattleScreen.game.spriteSheet.images[384], x + 4, top + 1);
                GameScreen.drawSpriteLayer(g, x + 5, top + 18, BattleScreen.game.spriteSheet.animations[56], BattleScreen.game.spriteSheet.images[386], 0);
            } else {
                drawIcon(g, x + 4, top - 3, 30, BattleScreen.game.paths[BattleScreen.game.activeScenes[shopNo].currentStage.stats[0]].entryId);
                GameScreen.drawSpriteLayer(g, x + 11, top + 18, BattleScreen.game.spriteSheet.animations[56], BattleScreen.game.spriteSheet.images[386], 1);
                BattleScreen.game.drawNumber(g, 7, (long) (shopNo + 1), x + 2, top + 16, 0, 1);
            }
        }
        for (int n = 0; n < count; n++) {
            int x = startX + (gap + 33) * n;
            if (n == selected) {
                HitArea leftArea = HitArea.obtain();
                leftArea.setInsets(10, 7, 13, 13);
                HitArea rightArea = HitArea.obtain();
                rightArea.setInsets(7, 10, 13, 13);
                ScreenManager.registerButton(g, 29, x - 5 - 2, top + 11, BattleScreen.game.spriteSheet.animations[0], 0, 16, leftArea);
                ScreenManager.registerButton(g, 29, x + 38 - 2, top + 11, BattleScreen.game.spriteSheet.animations[0], 1, 18, rightArea);
            }
        }
        // Index 0 is the all-shops slot, so the detail frame is drawn only for a real shop, found
        // at selected - 1.
        if (selected != 0 && BattleScreen.game.activeScenes.length > 0) {
            GameMap shop = BattleScreen.game.activeScenes[selected - 1];
            Store store = shop.currentStage.getProduct();
            Image frame = BattleScreen.game.spriteSheet.images[11];
            int frameX = (width - 165) / 2;
            int frameY = height / 2 - 64;
            g.drawRegion(frame, frameX + 2, frameY, 2, 0, 161, frame.getHeight());
            g.drawRegion(frame, frameX, frameY, 0, 0, 2, frame.getHeight());
            g.drawRegion(frame, frameX + 165 - 2, frameY, frame.getWidth() - 2, 0, 2, frame.getHeight());
            g.setColor(GameMessage.titleColor);
            g.drawString(selected + "\u53f7\u5e97 " + store.name, width / 2, frameY + 4, 2);
            // 开店挑战进行中
            if (shop.currentStage.status[2] == 0) {
                int boxX = width / 2 - 119;
                int boxY = height - 86;
                g.setColor(Canvas2.rgb(185, 177, 139));
                g.drawRect(boxX, boxY, 237.0F, 59.0F);
                g.setColor(Canvas2.rgb(239, 228, 176));
                g.fillRect(boxX + 1, boxY + 1, 236.0F, 18.0F);
                g.setColor(Canvas2.rgb(247, 246, 246));
                g.fillRect(boxX + 1, boxY + 1 + 18, 236.0F, 22.0F);
                g.setColor(Canvas2.rgb(239, 228, 176));
                g.fillRect(boxX + 1, boxY + 1 + 18 + 22, 236.0F, 18.0F);
                int monthsLeft = shop.currentStage.status[1] - shop.currentStage.status[3];
                g.setColor(GameMessage.textColor);
                g.drawString(selected + "\u53f7\u5e97 \u5f00\u5e97\u6311\u6218", boxX + 30, boxY + 5);
                g.drawString("\u8fd8\u5269 " + monthsLeft + "\u4e2a\u6708", boxX + 146, boxY + 5);
                g.drawString("\u6b8b\u4f59\u8fbe\u6210\u6761\u4ef6", boxX + 8, boxY + 25);
                long remaining = GameScreen.maxOf(shop.currentStage.income[0] - shop.currentStage.income[2], 0L);
                BattleScreen.game.drawNumberAt(g, 9, boxX + 233, boxY + 26, remaining, 3, 4);
                String text = buildResultText(shop);
                // Measured width of the challenge text plus 26 px for the icon. The width of an
                // empty color tag pair is taken off, so only visible text counts when centering.
                int textWidth = g.getFont().stringWidth(text) + 26;
                if (text.indexOf("<co=") != -1) {
                    textWidth -= g.getFont().stringWidth("<co=FF0000></co>");
                }
                // The clip shows only a 25x18 part of the icon at the left end of the centered
                // text.
                g.setClip(boxX + 119 - textWidth / 2, boxY + 41, 25.0F, 18.0F);
                GameMessage.drawIcon(g, 1, boxX + 119 - textWidth / 2 + 11, boxY + 68, 0, 1, 0);
                g.resetClip();
                g.setColor(GameMessage.textColor);
                g.drawRichString(buildResultText(shop), boxX + 119 + textWidth / 2, boxY + 44, 4);
            }
        }
        ScreenManager.commitTouchAreas(4, HitArea.obtain(2));
    }

    /** 绘制画面右侧滑入的提示 */
    public final void drawNotice(Canvas2 g, int y)
    {
        ScreenManager screen = ScreenManager.getInstance();
        // Only the head of the queue is drawn. notice[0] is its frame, [3] its kind (0 item, 1
        // rating, else blank), [1] and [2] the item and its variant, [4] to [6] the rating
        // numbers.
        if (pendingResults.size > 0) {
            int[] notice = (int[]) pendingResults.items[0];
            int time = notice[0];
            Item item = null;
            if (notice[3] == 0) {
                item = BattleScreen.game.shapesList[notice[1]];
            }
            int icon;
            String bonusText;
            String ratingText;
            String text;
            if (notice[3] == 0) {
                text = item.getName(notice[2]);
                icon = ShopItem.slotIds[item.category];
                bonusText = "";
                ratingText = "";
            } else if (notice[3] == 1) {
                // Between ratingFrames[3] and [4] (frames 18 to 21) the shown points count from
                // notice[4] up to notice[5].
                int points = GameScreen.interpolate(notice[0], longPopupFrames[3], longPopupFrames[4], notice[4], notice[5], true);
                text = "\u8bc4\u4ef7UP! " + notice[5] + "pt +" + notice[6];
                ratingText = "\u8bc4\u4ef7UP! " + points + "pt ";
                bonusText = "+" + notice[6];
                icon = -1;
            } else {
                icon = -1;
                bonusText = "";
                ratingText = "";
                text = "";
            }
            // Matches the drawn width: a 24 px left cap, a middle of text + 10 and a 2 px right
            // cap add up to text + 36.
            int boxWidth = g.getFont().stringWidth(text) + 29 + 5 + 2;
            int[] frames = BattleScreen.panelOffsets;
            if (notice[3] == 0) {
                frames = BattleScreen.panelOffsets;
            } else if (notice[3] == 1) {
                frames = longPopupFrames;
            }
            // Slides in from the right edge during the first frames[0] frames, holds, then slides
            // out between the last two frames. For noticeFrames {7, 67, 74} that is in over 0..7,
            // held to 67, out by 74.
            int x;
            if (time < frames[0]) {
                x = GameScreen.interpolate(notice[0], 0, frames[0], screen.getWidth(), screen.getWidth() - boxWidth, true) + 0;
            } else if (notice[0] >= frames[frames.length - 2]) {
                x = GameScreen.interpolate(notice[0], frames[frames.length - 2], frames[frames.length - 1], screen.getWidth() - boxWidth, screen.getWidth(), true) + 0;
            } else {
                x = screen.getWidth() - boxWidth + 0;
            }
            int rest = g.getFont().stringWidth(text) + 5 + 5;
            g.setBlend(1, 234, 21);
            g.drawRegion(BattleScreen.game.spriteSheet.images[460], x, y, 0, 0, 24, 22);
            int partX = x + 24;
            // A do-while, so at least one middle slice is drawn even when the text is empty. The
            // middle strip is tiled in slices of at most 24 px, e.g. rest 58 gives 24, 24 and 10.
            do {
                int part = GameScreen.minInt(24, rest);
                g.drawRegion(BattleScreen.game.spriteSheet.images[460], partX, y, 25, 0, part, 22);
                partX += part;
                rest -= part;
            } while (rest > 0);
            g.drawRegion(BattleScreen.game.spriteSheet.images[460], partX, y, 72, 0, 2, 22);
            g.resetBlend();
            if (notice[3] == 0) {
                g.drawImage(BattleScreen.game.spriteSheet.images[461], x, y - 7);
            }
            if (icon != -1) {
                // The item icon animation starts counting only after the slide-in ends.
                drawMarks(g, x + 4 + 8, y + 3 + 16, GameScreen.maxOf(notice[0] - BattleScreen.panelOffsets[0], 0), icon);
            } else {
                GameScreen.drawSpriteLayer(g, x + 21, y + 24, BattleScreen.game.spriteSheet.animations[51], BattleScreen.game.spriteSheet.images[378], 1);
            }
            g.drawImage(BattleScreen.game.spriteSheet.images[148], x - 2, y + 17);
            if (notice[3] == 0) {
                g.setColor(GameMessage.textColor);
                g.drawString(text, x + 24 + 5, y + 5, 1);
            } else if (notice[3] == 1) {
                g.setColor(GameMessage.textColor);
                g.drawString(ratingText, x + 24 + 5 + 1, y + 5, 1);
                // The bonus text appears from frame 10 and jumps 6 px over the 8 frames up to
                // frame 18.
                if (notice[0] >= longPopupFrames[1]) {
                    int jump = -(int) GameScreen.rampSum(6.0F, longPopupFrames[2] - longPopupFrames[1], notice[0] - longPopupFrames[1]);
                    g.drawString(bonusText, x + 24 + 5 + 1 + g.getFont().stringWidth(ratingText), jump + (y + 5), 1);
                }
            }
            int areaWidth = g.getFont().stringWidth(text) + 5 + 5;
            HitArea hitArea = HitArea.obtain(8);
            hitArea.setInsets(10, 0, 10, 10);
            hitArea.setFlags(134217728);
            ScreenManager.registerButton(g, 4, x, y, areaWidth, 22, 65556, hitArea);
        }
    }

    /** 绘制画面下方的状态栏 */
    public final void drawStatusBar(Canvas2 g, boolean open, int time)
    {
        ScreenManager screen = ScreenManager.getInstance();
        int left = screen.getMargin() + 0;
        int bottom = screen.getHeight() + 0;
        int barWidth = screen.getWidth() - screen.getMargin() * 2;
        Lot building;
        int ownedFlag;
        int buildingFlag;
        if (hasSelection) {
            int[] cursor = BattleScreen.pendingCost;
            TownTile cell = TownMap.getCell(cursor[0], cursor[1]);
            if (cell != null && cell.occupant != null && (cell.occupant.type == 2 || cell.occupant.type == 3)) {
                ownedFlag = cell.occupant.type == 2 ? 1 : 0;
                building = cell.occupant;
                buildingFlag = 1;
            } else {
                building = null;
                ownedFlag = 0;
                buildingFlag = 0;
            }
        } else {
            building = null;
            ownedFlag = 0;
            buildingFlag = 0;
        }
        int barY = bottom - 20;
        drawStretched(g, BattleScreen.game.spriteSheet.images[394], 220, left, barY, 20, left + 10, barY, barWidth - 20, 20, left + barWidth - 10, barY, 230, 20);
        // The monthly label shows only outside building view, while time is below 80 or the bar is
        // open, and not in scenes 1 or 15.
        if (buildingFlag == 0 && (time < 80 || open) && BattleScreen.game.cameraController.mode != 1 && BattleScreen.game.cameraController.mode != 15) {
            int labelY = bottom - 32;
            g.setColor(Canvas2.rgb(255, 255, 254));
            g.drawRect(left, labelY, 91.0F, 15.0F);
            g.setColor(Canvas2.rgb(224, 193, 176));
            g.fillRect(left + 1, labelY + 1, 90.0F, 14.0F);
            g.setColor(GameMessage.textColor);
            g.drawString("\u672c\u6708\u7684\u5168\u5e97\u94fa", left + 46, labelY + 2, 2);
        }
        if (buildingFlag != 0) {
            Staff person = units[0].getStaff();
            // The shared person's look and parts[6] are borrowed for this drawing and put back
            // afterwards. When the building is owned, the resident's person replaces it and its
            // own values are saved instead.
            int savedLook = person.gender;
            int savedPart = person.counters[6];
            int kind = -1;
            int style = 0;
            int lookValue = 0;
            if (ownedFlag != 0) {
                person = BattleScreen.game.grid[building.position[1]][building.position[0]].resident.findFreeSlot();
                if (person != null) {
                    kind = person.kind;
                    style = person.outfit;
                    lookValue = person.gender;
                    savedLook = person.gender;
                    savedPart = person.counters[6];
                }
            } else {
                kind = building.amounts[7];
                style = building.amounts[8];
                lookValue = building.amounts[9];
                // The style packs two values, e.g. 1203 gives look 12 and part 3.
                person.gender = style / 100;
                person.counters[6] = style % 100;
            }
            // 暂时换上外观绘制，之后恢复
            if (kind != -1 && person != null) {
                saveAndSetPos(person, kind, style, lookValue);
                showSprite(0, person, 0, 1, frameCount);
                drawPerson(g, left + 6 + 10, bottom - 18 + 26);
                applyDefaultLook(person);
                person.gender = savedLook;
                person.counters[6] = savedPart;
            }
            String name = ownedFlag != 0 ? BattleScreen.game.grid[building.position[1]][building.position[0]].getMapchipData().getTarget().name : building.name;
            g.setColor(GameMessage.titleColor);
            g.drawString(name, left + 26, bottom - 15);
            int maxValue;
            int currentValue;
            // With params[5] at 0, params[3] is reset to the maximum and both numbers show the
            // maximum.
            if (building.amounts[5] == 0) {
                building.amounts[3] = building.getValue(2);
                maxValue = building.getValue(2);
                currentValue = building.getValue(2);
            } else {
                maxValue = building.getValue(2);
                currentValue = building.getValue(1);
            }
            Font font = g.getFont();
            // Right-aligned layout: current digits * 8 plus 9 for the separator, plus max digits *
            // 6. For 45 of 120 that is 25 + 18 = 43 px.
            int currentWidth = GameScreen.countDigits((long) currentValue) * 8 + 1 + 7 + 1;
            int totalWidth = currentWidth + GameScreen.countDigits((long) maxValue) * 6;
            int valueX = barWidth - 4 + left - totalWidth;
            int valueY = bottom - 14;
            g.setColor(GameMessage.titleColor);
            g.drawString("\u7ecf\u8425\u4f53\u529b", valueX - (font.stringWidth("\u7ecf\u8425\u4f53\u529b") + 2), valueY - 1);
            BattleScreen.game.drawNumber(g, 10, (long) currentValue, valueX, valueY, 0, 1);
            GameScreen.drawSpriteLayer(g, valueX + (GameScreen.countDigits((long) currentValue) * 8 + 1), valueY + 1, BattleScreen.game.spriteSheet.animations[10], BattleScreen.game.spriteSheet.images[105], 20);
            BattleScreen.game.drawNumber(g, 17, (long) maxValue, valueX + totalWidth, valueY + 3, 0, 4);
        } else {
            int salesTotal = 0;
            int visitorTotal = 0;
            int change = stats[36];
            for (int n = 0; n < BattleScreen.game.activeScenes.length; n++) {
                GameMap shop = BattleScreen.game.activeScenes[n];
                salesTotal += shop.currentStage.stats[7];
                visitorTotal += shop.currentStage.stats[9];
            }
            int offsetY = 0;
            int numX = left + 39;
            int numY = bottom - 13;
            if (!open) {
                // The number jumps only while closed. When open, offsetY stays 0, and the change
                // figure below reuses that 0.
                offsetY = -(int) GameScreen.rampSum(4.0F, 6, 6 - stats[31]);
            }
            BattleScreen.game.drawAlignedNumber(g, 9, (long) salesTotal, numX - 10, numY + offsetY, 4);
            BattleScreen.game.spriteSheet.animations[25].draw(g, numX - 10 + 1, numY + 1, BattleScreen.game.spriteSheet.images, 4);
            if (!open) {
                offsetY = -(int) GameScreen.rampSum(4.0F, 6, 6 - stats[32]);
            }
            int customerLabel;
            // The label gets 3 px less padding once the count reaches three digits.
            if (worldActions.size < 100) {
                customerLabel = 4;
            } else {
                customerLabel = 1;
            }
            customerLabel += 15;
            int customerWidth = customerLabel + GameScreen.countDigits((long) worldActions.size) * 8;
            GameScreen.drawSpriteLayer(g, numX + 41 - customerWidth + 6, numY + 13, BattleScreen.game.spriteSheet.animations[77], BattleScreen.game.spriteSheet.images[422], 0);
            BattleScreen.game.drawAlignedNumber(g, 9, (long) worldActions.size, numX + 41, numY + offsetY, 4);
            if (!open) {
                offsetY = -(int) GameScreen.rampSum(4.0F, 6, 6 - stats[33]);
            }
            int visitorLabel;
            if (visitorTotal < 100) {
                visitorLabel = 4;
            } else {
                visitorLabel = 1;
            }
            visitorLabel += 13;
            int visitorWidth = visitorLabel + GameScreen.countDigits((long) visitorTotal) * 8;
            GameScreen.drawSpriteLayer(g, numX + 80 - visitorWidth + 6, numY + 13, BattleScreen.game.spriteSheet.animations[77], BattleScreen.game.spriteSheet.images[422], 12);
            BattleScreen.game.drawAlignedNumber(g, 9, (long) visitorTotal, numX + 80, numY + offsetY, 4);
            int changeOffset = !open ? -(int) GameScreen.rampSum(4.0F, 6, 6 - stats[34]) : offsetY;
            int changeWidth = GameScreen.countDigits((long) Math.abs(change)) * 8 + 15;
            drawIcon(g, barWidth - 42 + numX - changeWidth - 1, numY - 2, 20, 0);
            // 增加与减少用不同的数字字体
            int changeFont = change >= 0 ? 10 : 13;
            BattleScreen.game.drawAlignedNumber(g, changeFont, (long) Math.abs(change), barWidth - 42 + numX - changeWidth + 15, numY + changeOffset, 1);
        }
        if (open) {
            int right = left + (barWidth - 1);
            // The box slides in over time 0 to 3 and widens 10 px per digit of counters[18]. Its
            // contents appear only from time 3.
            int boxX = GameScreen.interpolate(time, 0, 3, right - 2, right - (GameScreen.countDigits((long) stats[18]) * 10 + 27), true);
            int boxY = bottom - 37;
            g.setColor(Canvas2.rgb(254, 212, 80));
            g.drawRect(boxX - 3, boxY - 6, right - boxX + 3, 22.0F);
            g.setColor(Canvas2.rgb(255, 180, 41));
            g.fillRect(boxX - 3 + 1, boxY - 6 + 1, right - boxX + 3 - 1, 21.0F);
            if (time >= 3) {
                g.drawRegion(BattleScreen.game.spriteSheet.images[517], boxX, boxY, 0, 3, 23, 14);
                BattleScreen.game.drawNumber(g, 11, (long) stats[18], right, boxY + 1, 0, 4);
            }
        }
    }

    /** 查找地图边缘的道路并生成经过点 */
    public final void refreshSelection(boolean refresh)
    {
        int column = 0;
        int vertical;
        // Scans the top row for a flag-4 cell whose cell below has flag 4 or 8. If one is found
        // the road runs vertically, otherwise horizontally. The lookup needs at least two rows.
        while (true) {
            if (column >= game.grid[0].length) {
                vertical = 0;
                break;
            }
            if (BitUtil.has(game.grid[0][column].getMapchipData().flags, 4)) {
                Building terrain = game.grid[1][column].getMapchipData();
                if (BitUtil.has(terrain.flags, 4) || BitUtil.has(terrain.flags, 8)) {
                    vertical = 1;
                    break;
                }
            }
            column++;
        }
        // Only the start cell is reset to -1. area[8] and [9] keep old values until a road is
        // found.
        indices[6] = -1;
        indices[7] = -1;
        if (scrollTargets.size > 0) {
            scrollTargets.clear();
        }
        if (landingZones.size > 0) {
            landingZones.clear();
        }
        if (vertical != 0) {
            // No break, so the last matching column wins. area[9] is one past the last row, hence
            // the bound check below.
            for (int x = 0; x < game.grid[0].length; x++) {
                if (BitUtil.has(game.grid[0][x].getMapchipData().flags, 4)) {
                    indices[6] = x;
                    indices[7] = 0;
                    indices[8] = x;
                    indices[9] = game.grid.length;
                }
            }
            if (indices[6] != -1) {
                for (int y = indices[7]; y <= indices[9]; y++) {
                    if (y >= 0 && y < game.grid.length && BitUtil.has(game.grid[y][indices[6]].getMapchipData().flags, 8)) {
                        scrollTargets.add(new int[]{indices[6], y});
                    }
                }
            }
        } else {
            // The last matching row in column 0 wins. The check below uses area[7] because area[6]
            // is set to 0 here.
            for (int y = 0; y < game.grid.length; y++) {
                if (BitUtil.has(game.grid[y][0].getMapchipData().flags, 4)) {
                    indices[6] = 0;
                    indices[7] = y;
                    indices[8] = game.grid[0].length;
                    indices[9] = y;
                }
            }
            if (indices[7] != -1) {
                for (int x = indices[6]; x <= indices[8]; x++) {
                    if (x >= 0 && x < game.grid[0].length && BitUtil.has(game.grid[indices[7]][x].getMapchipData().flags, 8)) {
                        scrollTargets.add(new int[]{x, indices[7]});
                    }
                }
            }
        }
        for (int n = 0; n < scrollTargets.size; n++) {
            int[] cell = (int[]) scrollTargets.items[n];
            MapPoint point = new MapPoint();
            // A cell is 5000 units. Cell (3, 7) gives x 15000 and z 43500 when vertical, or x
            // 16000 and z 40000 when horizontal.
            point.x = cell[0] * 50 * 100;
            point.z = cell[1] * 50 * 100;
            if (vertical != 0) {
                point.z += 8500.0F;
            } else {
                point.x += 1000.0F;
                point.z += 5000.0F;
            }
            landingZones.add(point);
        }
        // The mode change and view update come only after both road lists are rebuilt.
        if (refresh) {
            setMode(1);
            updateBounds();
        }
    }

    /** 切换店铺 : 99 为全部店铺 */
    public final void selectShop(boolean direct, int index)
    {
        // Does nothing when there are no shops.
        if (game.activeScenes.length != 0) {
            currentPanel = null;
            mode2 = 0;
            activeUnit = indexSlots[indexSlots.length - 1];
            int previous = this.shopIndex;
            // A direct pick of 99 returns after the selection state has been reset, leaving
            // shopIndex unchanged.
            if (direct) {
                if (index == 99) {
                    return;
                }
                game.cameraController.focus(index);
            } else if (index == 99) {
                game.displayHandler.setScreenActive(true, previous);
            } else {
                game.displayHandler.setScreenActive(false, previous);
            }
            // All shops is stored as index 0.
            if (index != 99) {
                this.shopIndex = index;
            } else {
                this.shopIndex = 0;
            }
        }
    }

    /** 标记判断 : 32位以上的标记查 flagsHigh */
    public final boolean hasFlag(long flag)
    {
        // A flag at or above 2^32 is tested in flagsHigh after shifting it right by 32, so
        // 4294967296L tests bit value 1 there. Smaller values, negative ones included, are cast to
        // int and tested in flagsLow.
        boolean result = true;
        if (flag >= 4294967296L) {
            if (!BitUtil.has(flagsHigh, (int) (flag >> 32))) {
                result = false;
            }
        } else if (!BitUtil.has(flagsLow, (int) flag)) {
            result = false;
        }
        return result;
    }

    /**
     * Fills and returns the shared rects[slot] array, so the next call with the same slot
     * overwrites it. index must be 0 or 1 to match hitBoxes.
     */
    public final int[] getRect(int slot, int index)
    {
        slotRects[slot][0] = (int) pointGrid[index][0].x;
        slotRects[slot][1] = (int) pointGrid[index][0].z;
        slotRects[slot][2] = (int) tileOffsets[index][2];
        slotRects[slot][3] = (int) tileOffsets[index][3];
        return slotRects[slot];
    }

    public final void init() {
        game = GameScreen.getInstance();
        background = UiLayer.getInstance();

        actionQueue = GameTicker.getInstance();
        mode2 = 0;
        gridPosition = new int[2];
        gridPosition[0] = 10;
        gridPosition[1] = 10;
        cellSizes = new int[4];
        actors = new ObjectList();
        buildings = new ObjectList();
        resources = new ObjectList();
        indices = new int[11];
        scrollTargets = new ObjectList();
        landingZones = new ObjectList();
        flagsLow = flagsHigh = 0;
        stats = new int[53];
        cellFlags = new int[12][6][2];
        hasSelection = false;
        cityPlan = new int[8];
        pendingResults = new ObjectList();
        worldActions = new ObjectList();
        cameraPos = new int[7];
        bonusValues = new long[5];
        for (int i = 0; i < bonusValues.length; i++) {
            // baseValues must have at least as many entries as bonusValues, and both hold 5.
            bonusValues[i] = startValues[i];
        }

        needsRefresh = armed = false;

        buildingLevels = new int[15];
        buildingLevels[0] = 100;

        cellGrid = new int[3][9];
        currentChar = null;
        unitList = new ObjectList();
        config = new int[19];
        flags = new int[13];
        armyList = new ObjectList();
        gridB = new ObjectList();
        activeUnits = new ObjectList();
        buildQueue = new ObjectList();
        // a new game has no serials to rebuild these lists from (rebuildLists)
        activeUnitSerials = buildQueueSerials = new int[0];
        eventQueue = new ObjectList();
        bulletList = new ObjectList();
        colors = new int[16];
        counters = new int[5];

        attackCounts = new int[10];
        angles = new int[3];
        history = new long[6];
        rouletteState = new int[8];
        animations = new ObjectList();
        counters2 = new int[4];
        counters2[0] = 1;

        activeUnit = 0;
        actionHistory = new int[2][12][2];

        activeCount = countX = countZ = 0;

        bannerData = new int[3];

        // corner points of each tile outline and their screen positions
        pointGrid = new MapPoint[tileOffsets.length][];
        cellTileIndices = new int[tileOffsets.length][][];
        for (int i = 0; i < tileOffsets.length; i++) {
            // For offset (-s/2, s/2) with an even s and size s × s, the corners are (-s, s), (0,
            // s), (0, 0) and (-s, 0).
            pointGrid[i] = new MapPoint[] {
                    new MapPoint(tileOffsets[i][0] - (float) tileOffsets[i][2] / 2,
                            (float) tileOffsets[i][1] + (float) tileOffsets[i][3] / 2),
                    new MapPoint(tileOffsets[i][0] + (float) tileOffsets[i][2] / 2,
                            (float) tileOffsets[i][1] + (float) tileOffsets[i][3] / 2),
                    new MapPoint(tileOffsets[i][0] + (float) tileOffsets[i][2] / 2,
                            (float) tileOffsets[i][1] - (float) tileOffsets[i][3] / 2),
                    new MapPoint(tileOffsets[i][0] - (float) tileOffsets[i][2] / 2,
                            (float) tileOffsets[i][1] - (float) tileOffsets[i][3] / 2)
            };
            cellTileIndices[i] = new int[4][2];
            for (int j = 0; j < cellTileIndices[i].length; j++)
                toScreen(pointGrid[i][j], cellTileIndices[i][j]);

        }

        initShopData();
    }

    public final void addGauge(int index, int amount) {
        // The gauge is capped at 9999, but the history entry gets the full amount, so the two
        // drift apart once the cap is reached. index must be 0 or 1, and stage values[2] must be
        // below 12.
        gridPosition[index] = GameScreen.minInt(gridPosition[index] + amount, 9999);
        actionHistory[index][game.colorTable.values[2]][0] += amount;
    }

    public final void addCounter2(int index, long value) {
        int[] cell = cellFlags[game.colorTable.values[2]][index];
        // The sum is cut to int, so results beyond the int range wrap.
        cell[1] = (int) (cell[1] + value);
    }

    public final void addFlags(long v) {
        // values from bit 32 upward go to the high word
        if (v >= 4294967296L)
            flagsHigh = BitUtil.set(flagsHigh, (int) (v >> 32));
        else
            flagsLow = BitUtil.set(flagsLow, (int) v);
    }

    public final void setTargetPosition(Staff gameChar) {
        counters[0] = gameChar.portrait;
        counters[1] = 1;
    }

    /**
     * Step costs come from fCosts for staff kind 1 and from hCosts otherwise, plus the per-tile
     * penalty. Any exception, such as a start position off the grid, yields null instead of a
     * path.
     */
    public final int[] findPath(City gameUnit, int[] srcPos, int[][] destination, int moveType, GameMap stage) {
        for (int row = 0; row < stage.tiles.length; row++) {
            for (int col = 0; col < stage.tiles[row].length; col++)
                stage.tiles[row][col].size = 0;

        }

        // a bare tile at the start or the goal makes the tile it faces costly
        for (int pass = 0; pass < 2; pass++) {
            int x = 0;
            int y = 0;
            if (pass == 0) {
                x = srcPos[0];
            } else {
                // Only the first destination cell is checked for a bare tile.
                x = destination[0][0];
            }
            if (pass == 0) {
                y = srcPos[1];
            } else {
                y = destination[0][1];
            }
            ObjectList tileQuery2 = MapTile.tilesAt(x, y, stage);
            if (tileQuery2.size > 0) {
                MapTile mapTile = (MapTile) tileQuery2.items[0];
                Shelf mt = mapTile.getType();
                if (mt.bonusA == 0 &&
                        mt.bonusB == 0 &&
                        mt.bonusC == 0 &&
                        mt.bonusD == 0) {
                    // Rotations 0 to 3 step +y, +x, -y and -x. Any other value leaves the position
                    // unchanged, so the bare tile itself gets the penalty.
                    if (mapTile.rotation == 0) {
                        x += 0;
                        y++;
                    } else if (mapTile.rotation == 1) {
                        x++;
                        y += 0;
                    } else if (mapTile.rotation == 2) {
                        x += 0;
                        y--;
                    } else if (mapTile.rotation == 3) {
                        x--;
                        y += 0;
                    }
                    // The width is read from row 0, so the grid is assumed rectangular.
                    if (x >= 0 && x < stage.tiles[0].length && y >= 0 && y < stage.tiles.length) {
                        stage.tiles[y][x].size = 10000;
                    }
                }
            }
        }

        if (gameUnit.pendingPaths.size > 0) {
            gameUnit.pendingPaths.clear();
        }
        gameUnit.searchCount = 0;

        try {
            int row;
            int col;
            for (row = 0; row < stage.tiles.length; row++) {
                for (col = 0; col < stage.tiles[row].length; col++) {
                    stage.tiles[row][col].cost = Integer.MAX_VALUE;
                    stage.tiles[row][col].closed = false;
                    stage.tiles[row][col].parent = null;
                }
            }

            // the staff kind decides which cost table is used
            if (gameUnit.getStaff().kind == 1) {
                for (row = 0; row < stage.tiles.length; row++) {
                    for (col = 0; col < stage.tiles[row].length; col++) {
                        for (int k = 0; k < stage.tiles[row][col].gCosts.length; k++)
                            stage.tiles[row][col].gCosts[k] = stage.tiles[row][col].fCosts[k] + stage.tiles[row][col].size;

                    }

                }

            } else {
                for (row = 0; row < stage.tiles.length; row++) {
                    for (col = 0; col < stage.tiles[row].length; col++) {
                        for (int k = 0; k < stage.tiles[row][col].gCosts.length; k++)
                            stage.tiles[row][col].gCosts[k] = stage.tiles[row][col].hCosts[k] + stage.tiles[row][col].size;

                    }

                }

            }

            // This is set after the reset loop, which would otherwise overwrite it with
            // Integer.MAX_VALUE.
            stage.tiles[srcPos[1]][srcPos[0]].cost = 0;

            return findPath(srcPos, destination, stage, moveType == 9 || gameUnit.state == 21);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final boolean hasPendingNotice() {
        boolean flag = false;
        // Which state must be zero depends on hasSelection. A notice is pending when cameraPos[0]
        // or bonusValues[0] is nonzero.
        if (hasSelection ? game.cameraController.mode == 0 : game.displayHandler.mode == 0) {
            if (cameraPos[0] != 0) {
                flag = true;
            } else if (bonusValues[0] != 0) {
                flag = true;
            }
        }
        return flag;
    }

    public final void resetTiming() {
        elapsed = 0;
        elapsedDays = elapsedHours = 0;
        elapsedMinutes = 0;
        rankCounts = new int[5];
        ranked = false;
        bonusTotal = 0;
        bonusStep = 0;
    }

    /**
     * Requires resetTiming to have run first, because history2 is only allocated there. Returns
     * true while the averaged rate is below 15.
     */
    public final boolean updateSpawnRate() {
        // once a second, average the tick counts of the recent seconds
        if (elapsed < System.currentTimeMillis()) {
            elapsed = System.currentTimeMillis() + 1000;
            elapsedHours = elapsedDays;
            // The call that rolls the window over counts as the first tick of the new second.
            elapsedDays = 1;
            rankCounts[elapsedMinutes] = elapsedHours;
            elapsedMinutes = (elapsedMinutes + 1) % rankCounts.length;
            // The sum starts at 1, not 0, so the average is (1 + sum of nonzero samples) / count.
            // Samples 20, 10 and three zeros give 31 / 2 = 15.
            bonusTotal = 1;
            int count = 0;
            for (int i = 0; i < rankCounts.length; i++) {
                if (rankCounts[i] > 0) {
                    count++;
                    bonusTotal += rankCounts[i];
                }
            }
            if (count > 0) {
                bonusTotal /= count;
                ranked = bonusTotal < 15;
                if (bonusTotal <= 12) {
                    bufferTypes = new int[] { 2 };
                } else {
                    int i;
                    cooldown = 0;
                    if (bonusTotal < 18) {
                        // Between 13 and 17 the table has one slot per averaged tick. The first
                        // (20 - rate) / 2 slots are 2 and the rest are 1, so a rate of 14 gives 3
                        // twos and 11 ones before the shuffle.
                        bufferTypes = new int[bonusTotal];
                        for (i = 0; i < bufferTypes.length; i++) {
                            if (i < (20 - bonusTotal) / 2)
                                bufferTypes[i] = 2;
                            else
                                bufferTypes[i] = 1;
                        }
                        for (i = 0; i < bufferTypes.length; i++) {
                            count = GameScreen.randomInt(bufferTypes.length);
                            int tmp = bufferTypes[i];
                            bufferTypes[i] = bufferTypes[count];
                            bufferTypes[count] = tmp;
                        }
                    } else {
                        bufferTypes = new int[] { 1 };
                    }
                }
            } else {
                ranked = false;
            }
        } else {
            elapsedDays++;
        }
        return ranked;
    }

    /**
     * This must mirror writeTo: one short, then 2 × 12 × 2 = 48 ints in the same nesting order.
     * activeUnit travels as a short, so values outside 16 bits do not survive a round trip.
     */
    public final void readFrom(InputStream is) throws IOException {
        activeUnit = StreamUtil.readShort(is);
        for (int i = 0; i < actionHistory.length; i++) {
            for (int i2 = 0; i2 < actionHistory[i].length; i2++) {
                for (int i3 = 0; i3 < actionHistory[i][i2].length; i3++)
                    actionHistory[i][i2][i3] = StreamUtil.readInt(is);
            }
        }
    }

    public final void writeTo(OutputStream os) throws IOException {
        StreamUtil.writeShort(os, (short) activeUnit);
        for (int i = 0; i < actionHistory.length; i++) {
            for (int i2 = 0; i2 < actionHistory[i].length; i2++) {
                for (int i3 = 0; i3 < actionHistory[i][i2].length; i3++)
                    StreamUtil.writeInt(os, actionHistory[i][i2][i3]);
            }
        }
    }

    /**
     * Fills flags[0..12] in slot order. It then rebuilds gridB with random entries, reattaches
     * active staff to their workers and copies them into buildQueue.
     */
    public final void computeStats(Lot dungeon) {
        int rating = 0;
        int slot = 0;

        flags[slot++] = 1;
        flags[slot++] = 0;
        flags[slot++] = 0;
        flags[slot++] = dungeon.getWorkers() * GameScreen.subCell * 7;
        flags[slot++] = 0;

        flags[slot++] = dungeon.position[0];
        flags[slot++] = dungeon.position[1];
        flags[slot++] = 0;
        flags[slot++] = 0;
        flags[slot++] = 0;

        rating = dungeon.computeScore();
        // flags[10] holds 0 here. The loop below sums efficiencies into it and then scales by 10.
        flags[slot++] = 0;
        flags[slot++] = GameScreen.interpolate(rating, 0, 1000, 100, 700, true) * 10;
        flags[slot++] = GameScreen.interpolate(rating, 0, 1000, 5, 30, true);
        for (int pos = 0; pos < activeUnits.size; pos++) {
            Staff ch = (Staff) activeUnits.items[pos];
            flags[10] += ch.getEfficiency();
        }
        flags[10] *= 10;
        if (gridB.size > 0) {
            gridB.clear();
        }
        int[][] infects = new int[][] {
                { 1, 1 },
                { 2, 3 }
        };

        int[][] score = new int[][] {
                { 2, 4 },
                { 4, 7 },
        };
        // The ranges widen with dungeon.levels[0] from 1 to 5. First-type counts go from 1..1 to
        // 2..3 and second-type counts from 2..4 to 4..7, and a roll of 0..99 picks a count within
        // each range.
        int firstMin = GameScreen.interpolate(dungeon.levels[0], 1, 5, infects[0][0], infects[1][0], true);
        int firstMax = GameScreen.interpolate(dungeon.levels[0], 1, 5, infects[0][1], infects[1][1], true);
        int tileCount = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, firstMin, firstMax, true);

        int secondMin = GameScreen.interpolate(dungeon.levels[0], 1, 5, score[0][0], score[1][0], true);
        int secondMax = GameScreen.interpolate(dungeon.levels[0], 1, 5, score[0][1], score[1][1], true);
        int gridLen = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, secondMin, secondMax, true);

        // candidate positions in percent; neighbours of a taken one are dropped too
        ObjectList positions = new ObjectList();
        // The candidates are 10, 13, …, 94, which makes 29 positions.
        for (int q = 10; q < 95; q += 3) {
            positions.add(new Integer(q));
        }

        ObjectList entries = new ObjectList();
        for (int n = 0; n < tileCount + gridLen; n++) {
            int pick = GameScreen.randomInt(positions.size);
            entries.add(new int[] {
                    n < tileCount ? 0 : 1,
                    GameScreen.interpolate(((Integer) positions.items[pick]).intValue(), 0, 100, 0, flags[3], true),
                    GameScreen.randomInt(100) <= 70 ? 0 : 1
            });
            // Removing the higher index first keeps pick and pick - 1 pointing at the same
            // entries.
            if ((pick + 1) < positions.size)
                positions.remove(pick + 1);
            positions.remove(pick);
            if ((pick - 1) >= 0)
                positions.remove(pick - 1);
        }

        // sort by position
        for (int i = 0; i < entries.size - 1; i++) {
            // Each outer pass leaves the smallest remaining position in slot i.
            for (int j = entries.size - 1; j > i; j--) {
                int[] ia = (int[]) entries.items[i];
                int[] ib = (int[]) entries.items[j];
                if (ib[1] < ia[1]) {
                    entries.items[i] = ib;
                    entries.items[j] = ia;
                }
            }
        }

        for (int i = 0; i < entries.size; i++) {
            int[] tmp = (int[]) entries.items[i];
            int[] entry = new int[8];
            entry[0] = tmp[0];
            entry[1] = tmp[1];
            entry[7] = tmp[2];
            // Type 0 entries start with both entry[3] and entry[4] at the dungeon upkeep.
            if (entry[0] == 0) {
                entry[2] = -21;
                entry[4] = dungeon.getUpkeep();
                entry[3] = entry[4];
                System.out.println("■UserData.java regist_search() i = " + i + ", hp = " + entry[4]);
            } else if (entry[0] == 1) {
                entry[2] = -17;
            }
            gridB.add(entry);
        }
        // effectList is static, so clearing it affects every instance.
        if (effectList.size > 0)
            effectList.clear();

        // Staff without a facility are skipped. The others are reattached only to the first worker
        // whose staff serial matches.
        for (int i = 0; i < activeUnits.size; i++) {
            Staff char2 = (Staff) activeUnits.items[i];
            if (char2.facility == null)
                continue;
            GameMap facility = char2.facility;
            for (int j = 0; j < facility.workers.size; j++) {
                City unit = (City) facility.workers.items[j];
                if (char2.serial == unit.getStaff().serial) {
                    City.assignTo(unit);
                    break;
                }
            }
        }
        if (buildQueue.size > 0)
            buildQueue.clear();

        for (int i = 0; i < activeUnits.size; i++) {
            Staff targetChar = (Staff) activeUnits.items[i];
            buildQueue.add(targetChar);
        }
        // 0x800000000L is 8 shifted left by 32, so it takes the high-word branch with 8 as the
        // value passed to setBits.
        addFlags(0x800000000L);
    }

    public final void drawAll(GameMap stage) {
        // A failure while refreshing guests is printed with errorLine, and facilities are still
        // drawn afterwards.
        try {
            for (int i = 0; i < stage.guests.size; i++) {
                ((City) stage.guests.items[i]).refreshAt(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("■UserData.java draw() error_line = " + eventId);
        }
        for (int i = 0; i < stage.facilities.size; i++) {
            ((Agent) stage.facilities.items[i]).draw(stage);
        }
    }

    public final void drawQueuePanel(Canvas2 canvas) {
        if (cityPlan[0] != 1)
            return;

        // the panel slides in from the left and back out again
        int slideX = 0;
        if (cityPlan[1] < levelThresholds[0]) // 0 <= diff < 15
            slideX = GameScreen.interpolate(cityPlan[1], 0, levelThresholds[0], -240, 0, true);
        else if (cityPlan[1] < levelThresholds[1]) // 15 <= diff < 135
            slideX = 0;
        else if (cityPlan[1] < levelThresholds[2]) // 135 <= diff < 150
            slideX = GameScreen.interpolate(cityPlan[1], levelThresholds[1], levelThresholds[2], 0, -240, true);
        else
            slideX = 0;
        for (int i = 0; i < game.activeScenes.length; i++) {
            GameMap stage = game.activeScenes[i];
            if (stage == null)
                continue;
            // Each stage row is 46 pixels tall, matching the frame height below.
            int y = i * 46 + 1;

            canvas.drawImage(game.spriteSheet.images[449], slideX, y);
            game.drawNumber(canvas, 10, (long) (i + 1), slideX + 3, y + 2, 0, 1);

            int offsetY = stage.currentStage.sales[0][cityPlan[2]][0]
                    - stage.currentStage.sales[0][cityPlan[2]][1];
            game.drawNumberAt(canvas, offsetY >= 0 ? 9 : 13, slideX + 159, y + 2, (long) Math.abs(offsetY), 2, 4);
            int barX = slideX + 16;
            int barBottom = y + 32;
            for (int s = 0; s < 12; s++) {
                // When cityPlan[2] is 11, bars 1 to 11 are drawn. Otherwise bars 0 to cityPlan[2]
                // are drawn.
                if ((cityPlan[2] == 11 ? s == 0 : s >= cityPlan[2] + 1)) continue;
                int x = barX + s * 12;
                int offsetX = Math.abs(stage.currentStage.sales[0][s][0] - stage.currentStage.sales[0][s][1]);
                // The difference is mapped from the cityPlan[3]..[4] range onto 1..19. A zero
                // difference draws nothing even though the mapping would give 1.
                int h = GameScreen.interpolate(offsetX, cityPlan[3], cityPlan[4], 1, 18 + 1, true);
                if (offsetX == 0)
                    h = 0;
                if (h > 0) {
                    int index = stage.currentStage.sales[0][s][0] - stage.currentStage.sales[0][s][1] >= 0 ? 1 : 0;
                    // Source x is 0 for a non-negative difference and 9 for a negative one, and
                    // each strip is 9 pixels wide.
                    canvas.drawRegion(game.spriteSheet.images[450], x, barBottom - h + 1, index != 0 ? 0 : 9 * 1, 0, 9, h);
                }
                if (s == cityPlan[2]) {
                    canvas.setColor(Canvas2.rgb(0xFF, 0xA9, 0x8E));
                    canvas.drawRect(x - 2, y + 12, 12, 31);
                    canvas.setColor(Canvas2.rgb(0xFF, 0xCF, 0xC0));
                    canvas.drawRect(x - 1, y + 13, 10, 29);
                }
            }
            if (i == cityPlan[6]) {
                int x = slideX + 160;
                int boxY = y + 6;
                canvas.setColor(Canvas2.rgb(0x30, 0x48, 0x54));
                canvas.drawRect(x, boxY, 72, 32);
                canvas.setColor(Canvas2.rgb(0xFF, 0xFF, 0xFE));
                canvas.drawRect(x + 1, boxY + 1, 70, 30);
                canvas.setColor(Canvas2.rgb(0xAA, 0xF0, 0xE1));
                canvas.fillRect(x + 2, boxY + 2, 69, 29);
                canvas.setColor(Canvas2.rgb(0xEB, 0xFD, 0xFB));
                canvas.fillRect(x + 3, boxY + 3, 67, 13);
                canvas.setColor(Canvas2.rgb(0xFF, 0, 0));
                canvas.drawString("新记录", x + 36, boxY + 3, 2);
                game.drawBadge(canvas, x + 3, boxY + 18);
                canvas.setColor(Canvas2.rgb(0x23, 0x1, 0x1));
                canvas.drawRichString("获得硬币<co=0036FF>1枚</co>", x + 16, boxY + 18, 0);

                if (cityPlan[1] >= levelThresholds[0] + 10 &&
                        cityPlan[1] < levelThresholds[0] + 10 + 12) {
                    // The icon plays during ticks 25 to 36, with frame = (tick - 25) / 3 giving
                    // frames 0 to 3.
                    int frame = (cityPlan[1] - (levelThresholds[0] + 10)) / 3;
                    if (frame <= 3) {
                        boxY += 16;
                        GameScreen.drawSpriteLayer(canvas, x + 36, boxY,
                                game.buttonSheet.animations[6],
                                game.buttonSheet.images[0], frame);
                    }
                }
            }

            HitArea frameStyle = HitArea.obtain(8);
            frameStyle.setInsets(0, 20, 0, 10);
            frameStyle.setFlags(134217728);
            ScreenManager.registerButton(canvas, 4, slideX, y,
                    162, 46, 65536 | 20,
                    frameStyle);
        }
    }

    /*
     * Draws the bottom research panel: the researcher's animation, the badge slots with their
     * progress, and the floating effects. The state, slots and effects arrays are read here and
     * written elsewhere.
     */

    public final void drawResearchPanel(Canvas2 canvas) {
        ScreenManager screen = ScreenManager.getInstance();
        // Nothing is drawn while state[0] is 100 or 5.
        if (buildingLevels[0] != 100 && buildingLevels[0] != 5) {
            GameObject scene = actionQueue.getCurrent();
            // Drawn only over scene type 6 or 7, and only while that scene's window (main for 6,
            // sub for 7) has state 0.
            if ((scene.getType() == 6 || scene.getType() == 7) && (scene.getType() != 6 || game.displayHandler.mode == 0) && (scene.getType() != 7 || game.cameraController.mode == 0)) {
                int slotIndex = buildingLevels[7];
                int left = screen.getMargin();
                int width = screen.getWidth() - screen.getMargin() * 2;
                int height = screen.getHeight();
                int top = height - 50;
                // Slide the panel in or out
                if (buildingLevels[0] == 0) {
                    // state[1] runs from 0 to 10. State 0 slides the panel up from the screen
                    // bottom to 50 px above it, and states 4 and 99 slide it back down.
                    top = GameScreen.interpolate(buildingLevels[1], 0, 10, height, top, true);
                } else if (buildingLevels[0] == 4 || buildingLevels[0] == 99) {
                    top = GameScreen.interpolate(buildingLevels[1], 0, 10, top, height, true);
                }
                canvas.setClip(0.0F, 0.0F, screen.getWidth(), screen.getHeight());
                // The background strip is tiled in 30 px steps across the full screen width,
                // margins included.
                for (int x = 0; x < screen.getWidth(); x += 30) {
                    canvas.drawImage(game.spriteSheet.images[472], x, top);
                }
                canvas.resetClip();
                game.spriteSheet.animations[87].draw(canvas, left + 1, top + 4, game.spriteSheet.images, 0);
                game.spriteSheet.animations[87].draw(canvas, left + 1 + 40, top + 4, game.spriteSheet.images, 1);
                int index = 0;
                int used = 0;
                int total = 0;
                // Average progress of the filled slots
                while (index < cellGrid.length && cellGrid[index][0] != -1) {
                    total += GameScreen.interpolate(cellGrid[index][2], 0, cellGrid[index][3], 0, 100, true);
                    index++;
                    used++;
                }
                // Guards the division when no slot is filled.
                if (used > 0) {
                    game.drawNumber(canvas, left + 2, top + 4, (long) (total / used), 1);
                }
                int pose = 3;
                int poseFrame = 1;
                int shiftX = 0;
                int variant = buildingLevels[10];
                int balloonIndex;
                int balloonKind;
                if (buildingLevels[2] == 0) {
                    // animFrame % 12 / 6 is 0 for six frames, then 1 for six, so the pose flips
                    // every 6 frames.
                    int phase = activeUnit % 12 / 6;
                    if (phase == 0) {
                        pose = 6;
                        poseFrame = 0;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else if (phase == 1) {
                        pose = 6;
                        poseFrame = 1;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (buildingLevels[2] == 1) {
                    int phase = activeUnit % 24 / 12;
                    if (phase == 0) {
                        pose = 7;
                        poseFrame = 0;
                    } else if (phase == 1) {
                        pose = 7;
                        poseFrame = 1;
                    }
                    // The researcher's speech balloon appears only while state[3] is below 30 and
                    // state[5] is 0.
                    if (buildingLevels[3] < 30 && buildingLevels[5] == 0) {
                        balloonIndex = 0;
                        balloonKind = 1;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (buildingLevels[2] == 2) {
                    int phase = activeUnit % 8 / 4;
                    if (phase == 0) {
                        pose = 3;
                        poseFrame = 1;
                    } else if (phase == 1) {
                        pose = 9;
                        poseFrame = 1;
                    }
                    if (buildingLevels[3] < 30 && buildingLevels[5] == 0) {
                        balloonIndex = 1;
                        balloonKind = 1;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (buildingLevels[2] == 3) {
                    int phase = activeUnit % 12 / 6;
                    if (phase == 0) {
                        pose = 5;
                        poseFrame = 0;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else if (phase == 1) {
                        pose = 5;
                        poseFrame = 1;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else {
                    balloonIndex = -1;
                    balloonKind = 0;
                }
                // State 2 plays the research animation. state[12] is the phase, an index into
                // PHASE_DURATIONS that must stay in 0..8, and state[13] is the frame within that
                // phase.
                if (buildingLevels[0] == 2) {
                    pose = 6;
                    int duration = animationFrames[buildingLevels[12]];
                    if (buildingLevels[12] != 0) {
                        if (buildingLevels[12] == 1) {
                            // In phase 1 (60 frames) the "!" marks show from frame 10 up to frame
                            // 50. state[11] picks how many.
                            if (buildingLevels[13] >= 10 && buildingLevels[13] < duration - 10) {
                                balloonKind = 0;
                                balloonIndex = buildingLevels[11];
                                poseFrame = 1;
                            } else {
                                shiftX = 0;
                                poseFrame = 1;
                            }
                        } else if (buildingLevels[12] == 2) {
                            // Phases 2, 4 and 6 add a linear drift from 0 to 4 px to the rampSum
                            // offset. Phases 3, 5 and 7 take the drift back from 4 to 0, so each
                            // hop ends where the next begins.
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, buildingLevels[13]) + GameScreen.interpolate(buildingLevels[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else if (buildingLevels[12] == 3) {
                            shiftX = GameScreen.interpolate(buildingLevels[13], 0, duration, 4, 0, true);
                            poseFrame = 1;
                        } else if (buildingLevels[12] == 4) {
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, buildingLevels[13]) + GameScreen.interpolate(buildingLevels[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else if (buildingLevels[12] == 5) {
                            shiftX = GameScreen.interpolate(buildingLevels[13], 0, duration, 4, 0, true);
                            poseFrame = 1;
                        } else if (buildingLevels[12] == 6) {
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, buildingLevels[13]) + GameScreen.interpolate(buildingLevels[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else {
                            if (buildingLevels[12] == 7) {
                                shiftX = GameScreen.interpolate(buildingLevels[13], 0, duration, 4, 0, true);
                            } else {
                                shiftX = 0;
                            }
                            poseFrame = 1;
                        }
                    } else {
                        pose = 6;
                        poseFrame = 0;
                    }
                } else if (buildingLevels[0] == 98 || buildingLevels[0] == 99) {
                    poseFrame = 0;
                }
                showSprite(pose, currentChar, poseFrame, variant, 0);
                drawPerson(canvas, left + 34 + shiftX, top + 45 + 0);
                if (balloonIndex != -1) {
                    if (balloonKind == 0) {
                        // Counted from frame 10 of phase 1, where the marks start.
                        int elapsed = buildingLevels[13] - 10;
                        int marks;
                        if (balloonIndex == 0) {
                            marks = 1;
                        } else if (balloonIndex == 1) {
                            if (elapsed < 8) {
                                marks = 1;
                            } else {
                                marks = 2;
                            }
                        } else if (balloonIndex == 2) {
                            if (elapsed < 8) {
                                marks = 1;
                            } else if (elapsed < 16) {
                                marks = 2;
                            } else {
                                marks = 3;
                            }
                        } else {
                            marks = 0;
                        }
                        // Centres the row of marks spaced 8 px apart. With 3 marks, startX is the
                        // centre minus 8, so the marks sit at -8, 0 and +8.
                        int startX = left + 34 + shiftX - (marks - 1) * 8 / 2;
                        for (int mark = 0; mark < marks; mark++) {
                            int markX = startX + mark * 8;
                            // Each mark appears 8 frames after the one before. Its sound (18, 19
                            // or 20) plays only on its first frame.
                            int markTime = elapsed - mark * 8;
                            if (markTime >= 0) {
                                if (markTime == 0) {
                                    game.playSound(mark + 18);
                                }
                                int bounce = -(int) GameScreen.rampSum(6.0F, 6, markTime);
                                GameScreen.drawSpriteLayer(canvas, markX, top + 45 + 0 - 28 + bounce, game.spriteSheet.animations[93], game.spriteSheet.images[269], 0);
                            }
                        }
                    } else {
                        int bounce = balloonKind == 0 ? -(int) GameScreen.rampSum(8.0F, 8, buildingLevels[13]) : 0;
                        int color = balloonKind == 0 ? GameMessage.highlightColor : GameMessage.textColor;
                        // Reached only with balloonKind 1. Researcher states 1 and 2 pick "ZZZ" or
                        // "我来了!".
                        game.drawText(canvas, speechBubbles[balloonKind][balloonIndex], left + 34 + shiftX, top + 45 + 0 - 50 + bounce, color);
                    }
                }
                canvas.drawImage(game.spriteSheet.images[473], left + 19, top + 17);
                if (buildingLevels[0] == 2) {
                    int iconShiftY = 0;
                    int showIcon;
                    int iconShiftX;
                    if (buildingLevels[12] == 0) {
                        showIcon = 0;
                        iconShiftX = 0;
                    } else if (buildingLevels[12] == 1) {
                        // The badge icon drops in from 10 px above at the start of phase 1.
                        iconShiftY = GameScreen.easeInterpolate(-10, 0, 10, buildingLevels[13], 80);
                        showIcon = 1;
                        iconShiftX = 0;
                    } else if (buildingLevels[12] != 2) {
                        if (buildingLevels[12] == 3) {
                            // On the first frame of phases 3, 5 and 7 the icon is nudged 1 px
                            // right.
                            if (buildingLevels[13] <= 0) {
                                showIcon = 1;
                                iconShiftX = 1;
                            } else {
                                showIcon = 1;
                                iconShiftX = 0;
                            }
                        } else if (buildingLevels[12] != 4) {
                            if (buildingLevels[12] == 5) {
                                if (buildingLevels[13] <= 0) {
                                    showIcon = 1;
                                    iconShiftX = 1;
                                } else {
                                    showIcon = 1;
                                    iconShiftX = 0;
                                }
                            } else if (buildingLevels[12] != 6 && buildingLevels[12] == 7 && buildingLevels[13] <= 0) {
                                showIcon = 1;
                                iconShiftX = 1;
                            } else {
                                showIcon = 1;
                                iconShiftX = 0;
                            }
                        } else {
                            showIcon = 1;
                            iconShiftX = 0;
                        }
                    } else {
                        showIcon = 1;
                        iconShiftX = 0;
                    }
                    if (showIcon != 0) {
                        ShopItem bagItem;
                        if (cellGrid[slotIndex][0] != -1) {
                            bagItem = game.badges[cellGrid[slotIndex][0]];
                        } else {
                            bagItem = null;
                        }
                        if (bagItem != null) {
                            drawIcon(canvas, left + 41 + iconShiftX, top + 23 + iconShiftY, ShopItem.slotIds[bagItem.kind], bagItem.category);
                        }
                        // During the first 6 frames of phases 3, 5 and 7 an overlay plays over the
                        // icon. Its frame is capped at 2, so it holds on the last frame.
                        if ((buildingLevels[12] == 3 || buildingLevels[12] == 5 || buildingLevels[12] == 7) && buildingLevels[13] < 6) {
                            int frame = GameScreen.minInt(buildingLevels[13], 2);
                            GameScreen.drawSpriteLayer(canvas, left + 41 + iconShiftX + 3, top + 23 + iconShiftY + 8, game.spriteSheet.animations[71], game.spriteSheet.images[413], frame);
                        }
                    }
                }
                canvas.setColor(Canvas2.rgb(242, 255, 240));
                canvas.drawRect(left + 1, top + 44, 78.0F, 4.0F);
                int gauge;
                // A slot index past the end shows a full gauge.
                if (slotIndex >= cellGrid.length) {
                    gauge = 77;
                } else {
                    // The bar is 77 px wide. The dark part fills what the red part leaves, so the
                    // two always total 77.
                    gauge = GameScreen.interpolate(cellGrid[slotIndex][2], 0, cellGrid[slotIndex][3], 0, 77, true);
                }
                canvas.setColor(Canvas2.rgb(220, 0, 18));
                canvas.fillRect(left + 2, top + 45, gauge, 3.0F);
                canvas.setColor(Canvas2.rgb(60, 61, 62));
                canvas.fillRect(left + 2 + gauge, top + 45, 77 - gauge, 3.0F);
                Stall stall = game.dialogs[buildingLevels[9]];
                canvas.setColor(GameMessage.textColor);
                // The name is shown only once the stall's state is 2.
                canvas.drawString(stall.state == 2 ? stall.name : "????", left + 85, top + 13);
                canvas.drawString("研究中…", left + 85, top + 13 + 15);
                canvas.setColor(Canvas2.rgb(254, 239, 153));
                canvas.fillRect(width - 97 + left, top + 3, 94.0F, 47.0F);
                canvas.setColor(Canvas2.rgb(245, 199, 95));
                canvas.drawLine(width - 3 + left, top + 3, width - 3 + left, top + 3 + 47 - 1);
                // Always draws three rows, so slots must hold at least three entries.
                for (int row = 0; row < 3; row++) {
                    int rowX = left + width - 92;
                    int rowY = top + 2 + row * 16;
                    ShopItem bagItem;
                    if (cellGrid[row][0] != -1) {
                        bagItem = game.badges[cellGrid[row][0]];
                    } else {
                        bagItem = null;
                    }
                    // Uses 30 as the end of slots[row][8]. During the last 4 steps before it, the
                    // row's icon hops.
                    int remaining = 30 - cellGrid[row][8];
                    int jump = 0;
                    if (remaining < 4) {
                        jump = -(int) GameScreen.rampSum(2.0F, 4, remaining);
                    }
                    if (bagItem != null) {
                        drawIcon(canvas, rowX, rowY + jump, ShopItem.slotIds[bagItem.kind], bagItem.category);
                        int grade = cellGrid[row][1];
                        // The grade in slots[row][1] indexes BagItem.offsets to draw the grade
                        // badge left of the icon.
                        drawIcon(canvas, rowX - 8, jump + (rowY + 1), 23, ShopItem.offsets[grade]);
                    }
                    // Progress is scaled to 0..32 inside a gauge 34 px wide.
                    GameMessage.drawGauge(canvas, rowX + 18, rowY + 4, GameScreen.interpolate(cellGrid[row][2], 0, cellGrid[row][3], 0, 32, true), 34);
                    game.drawAlignedNumber(canvas, 9, (long) cellGrid[row][7], rowX + 88, rowY + 3, 4);
                }
                for (int n = 0; n < unitList.size; n++) {
                    int[] effect = (int[]) unitList.items[n];
                    int kind = effect[0];
                    // Only kind 0 effects with a non-negative effect[1] are drawn.
                    if (effect[1] >= 0 && kind == 0) {
                        // Positions are stored times 100. For example, 1250 draws at pixel 12.
                        int effectX = effect[2] / 100;
                        int effectY = effect[3] / 100;
                        // Tests a 15x15 box centred on the effect against the visible range before
                        // drawing.
                        if (GameScreen.overlapsRange(effectX - 7, effectY - 7, 15, 15, CityScreen.offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight, false)) {
                            GameScreen.drawSpriteLayer(canvas, effectX, effectY, game.spriteSheet.animations[88], game.spriteSheet.images[475], effect[7]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first staff with the matching id, or null if none matches.
     */
    public final Staff findBuilding(int id) {
        for (int n = 0; n < buildings.size; n++) {
            Staff staff = (Staff) buildings.items[n];
            if (staff.serial == id) {
                return staff;
            }
        }
        return null;
    }

  public final void initGame() {
      // Every table is reset to its defaults before any saved progress is restored below.
      for(int i = 0; i < game.buildModes.length; ++i) {
          game.buildModes[i].clear();
      }

      for(int i = 0; i < game.badges.length; ++i) {
          game.badges[i].restart();
      }

      for(int i = 0; i < game.markers.length; ++i) {
          Mission mission = game.markers[i];
          mission.state = 0;
          // Missions with flag bit 1 start active. The changed mark is cleared so this startup
          // activation does not count as a change.
          if(BitUtil.has(mission.flags, 1)) {
              mission.complete();
              mission.activated = false;
          }
      }

      for(int i = 0; i < game.events.length; ++i) {
          game.events[i].reset();
      }

      for(int i = 0; i < game.dialogs.length; ++i) {
          game.dialogs[i].reset();
      }

      for(int i = 0; i < game.paths.length; ++i) {
          game.paths[i].reset();
      }

      for(int i = 0; i < game.actors.length; ++i) {
          game.actors[i].resetIfNeeded();
      }

      for(int i = 0; i < game.images.length; ++i) {
          game.images[i].reset();
      }

      for(int i = 0; i < game.clerks.length; ++i) {
          game.clerks[i].reset();
      }

      for(int i = 0; i < game.audioSources.length; ++i) {
          Upgrade upgrade = game.audioSources[i];
          upgrade.state = 0;
          upgrade.activated = false;
          if(BitUtil.has(upgrade.flags, 1)) {
              if(upgrade.state == 0) {
                  upgrade.activated = true;
              }

              upgrade.state = 1;
              upgrade.elapsed = 0;
              upgrade.activated = false;
          }
      }

      for(int i = 0; i < game.badges.length; ++i) {
          game.badges[i].reset();
      }

      for(int i = 0; i < game.actorEntries.length; ++i) {
          game.actorEntries[i].reset();
      }

      for(int i = 0; i < game.cursors.length; ++i) {
          game.cursors[i].reset();
      }

      for(int i = 0; i < game.counters.length; ++i) {
          game.counters[i].reset();
      }

      for(int i = 0; i < game.heroes.length; ++i) {
          game.heroes[i].reset();
      }

      for(int i = 0; i < game.dialogs.length; ++i) {
          Stall stall = game.dialogs[i];
          stall.activated = false;
          stall.state = 0;
          if(BitUtil.has(stall.flags, 1)) {
              stall.setState(2);
              stall.activated = false;
          }
      }

      for(int i = 0; i < game.sprites2.length; ++i) {
          Shelf shelf = game.sprites2[i];
          shelf.activated = false;
          shelf.state = 0;
          shelf.state = 0;
          if(BitUtil.has(shelf.flags, 1)) {
              shelf.setState(2);
              shelf.activated = false;
          }
      }

      // This runs after all resets and activations above, so none of them are left marked as
      // changed.
      for(int i = 0; i < game.clerks.length; ++i) {
          game.clerks[i].activated = false;
      }

      // Flag 65536 (bit 16) is raised if any event is in state 1. The scan is skipped when the
      // flag is already set.
      if(!this.hasFlag(65536L)) {
          for(int i = 0; i < game.events.length; ++i) {
              if(game.events[i].state == 1) {
                  this.addFlags(65536L);
                  break;
              }
          }
      }

      this.stats[15] = game.resources.baseValue;
      this.stats[17] = 1;

      for(int i = 0; i < game.activeScenes.length; ++i) {
          // The first area with flag bit 1 wins.
          if(BitUtil.has(game.activeScenes[i].flags, 1)) {
              this.stats[19] = game.activeScenes[i].id;
              break;
          }
      }

      this.stats[28] = game.resources.extraValue;
      // stats[39] starts at Integer.MAX_VALUE.
      this.stats[39] = 2147483647;
      this.assignSerials();

      // config may not be longer than defaultStats (19 entries), or the copy goes out of bounds.
      for(int i = 0; i < this.config.length; ++i) {
          this.config[i] = eventIdTable[i];
      }

      setupEvent(1, 36, -1, -1, -1, -1, -1, 30, false);
      // restore saved progress from the backup slot, if one is set
      if(game.resources.saveSlot != -1) {
          try {
              int slot = game.resources.saveSlot;
              // Only the odd offsets slot+1 through slot+17 are read here; each one holds a
              // different table.
              if(game.backupData.entries[slot + 1].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 1]);
                      for(int i = 0; i < game.images.length; ++i) {
                          game.images[i].state = StreamUtil.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 3].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 3]);
                      for(int i = 0; i < game.paths.length; ++i) {
                          Store customer = game.paths[i];
                          customer.state = StreamUtil.readShort(stream);
                          customer.level = StreamUtil.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 5].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 5]);
                      for(int i = 0; i < game.dialogs.length; ++i) {
                          Stall facility = game.dialogs[i];
                          facility.state = StreamUtil.readShort(stream);
                          facility.visitors = StreamUtil.readShort(stream);
                          facility.upgradeLevel = StreamUtil.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 9].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 9]);
                      // The staff section starts with a short record count; a count of zero or
                      // less restores no staff.
                      short count = StreamUtil.readShort(stream);

                      for(int i = 0; i < count; ++i) {
                          // A random staff is created first and then has every stored field
                          // written over it.
                          Staff staff = Staff.createRandom(Staff.findTemplate(0), true, true);
                          staff.level = StreamUtil.readShort(stream);
                          staff.experience = StreamUtil.readInt(stream);
                          staff.totalScore = StreamUtil.readLong(stream);

                          for(int j = 0; j < staff.growth.length; ++j) {
                              staff.growth[j] = StreamUtil.readShort(stream);
                          }

                          staff.fatigue = StreamUtil.readInt(stream);

                          for(int j = 0; j < staff.bonus.length; ++j) {
                              staff.bonus[j] = StreamUtil.readShort(stream);
                          }

                          staff.surname = StreamUtil.readString(stream);
                          staff.givenName = StreamUtil.readString(stream);
                          staff.portrait = StreamUtil.readShort(stream);
                          staff.gender = StreamUtil.readShort(stream);
                          staff.experienceLevel = StreamUtil.readShort(stream);
                          staff.positionIndex = StreamUtil.readShort(stream);

                          for(int j = 0; j < staff.traitIds.length; ++j) {
                              staff.traitIds[j] = StreamUtil.readShort(stream);
                          }

                          // Stats are recomputed only after every stored field is in place.
                          staff.updateStats();
                          this.addUnit(staff);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 11].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 11]);
                      this.gridPosition[0] = StreamUtil.readInt(stream);
                      this.stats[46] = StreamUtil.readInt(stream);
                      this.stats[47] = StreamUtil.readInt(stream);
                      this.stats[48] = StreamUtil.readInt(stream);
                      this.stats[49] = StreamUtil.readInt(stream);
                      // All flagged booleans are read even when i is past game.blocks.length,
                      // because readBoolean runs before the bounds check. This keeps the stream
                      // aligned for the three longs that follow.
                      short count = StreamUtil.readShort(stream);

                      for(int i = 0; i < count; ++i) {
                          // A buffer cell is only ever raised from 0 to 1 here, and only for
                          // blocks of kind 1.
                          if(StreamUtil.readBoolean(stream) && i < game.blocks.length && game.blocks[i].level == 1 && game.unlocks[i] == 0) {
                              game.unlocks[i] = 1;
                          }
                      }

                      this.bonusValues[2] = StreamUtil.readLong(stream);
                      this.bonusValues[3] = StreamUtil.readLong(stream);
                      this.bonusValues[4] = StreamUtil.readLong(stream);
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 13].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 13]);
                      for(int i = 0; i < game.badges.length; ++i) {
                          ShopItem badge = game.badges[i];
                          badge.state = StreamUtil.readShort(stream);
                          badge.count = StreamUtil.readShort(stream);
                          badge.currentLevel = StreamUtil.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 15].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 15]);
                      for(int i = 0; i < game.events.length; ++i) {
                          // Events and shelves store one boolean each, which becomes state 1 for
                          // true and 0 for false.
                          game.events[i].state = StreamUtil.readBoolean(stream)?1:0;
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 17].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 17]);
                      for(int i = 0; i < game.sprites2.length; ++i) {
                          game.sprites2[i].state = StreamUtil.readBoolean(stream)?1:0;
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

      // The first active scene is added as a unit and given the default look from baseX, baseY and
      // altX.
      if(this.buildings.size > 0) {
          this.addUnit((Staff) this.buildings.items[0]);
      }

      if(this.buildings.size > 0) {
          this.applyDefaultLook((Staff) this.buildings.items[0]);
      }

      // minLevel starts at 1, so it only drops below 1 when some staff has a lower level. Every
      // item in buildings must be a Staff, or the cast throws.
      int minLevel = 1;

      for(int i = 0; i < this.buildings.size; ++i) {
          Staff staff = (Staff)this.buildings.items[i];
          if(minLevel > staff.level) {
              minLevel = staff.level;
          }
      }

      int openFacilities = 0;

      for(int i = 0; i < game.dialogs.length; ++i) {
          if(game.dialogs[i].state == 2) {
              ++openFacilities;
          }
      }

      // Each Resource value is set first and then applied.
      Achievement.applyProgress(5, minLevel);
      Achievement.applyProgress(8, openFacilities);
      Achievement.applyProgress(15, this.stats[18]);
      Achievement.trigger(5);
      Achievement.trigger(8);
      Achievement.trigger(15);
      // This default of 2000 is replaced by twice values[0] of the first type-11 resource entry.
      // For example, 750 gives 1500, and a fraction is truncated by the int cast.
      this.colors[11] = 2000;

      for(int i = 0; i < game.clerks.length; ++i) {
          Achievement entry = game.clerks[i];
          if(entry.type == 11) {
              this.colors[11] = (int)entry.thresholds[0] * 2;
              break;
          }
      }

      int roleCount = 0;

      for(int i = 0; i < this.buildings.size; ++i) {
          if(((Staff)this.buildings.items[i]).role == 0) {
              ++roleCount;
          }
      }

      Achievement.applyProgress(6, roleCount);
      Achievement.trigger(6);
      this.stats[0] = 0;

      // stats[0] becomes the index of the first opening-hours row with flag bit 2. If no row has
      // it, the value stays 0, the same as when row 0 matches.
      for(int i = 0; i < game.markers.length; ++i) {
          if(BitUtil.has(game.markers[i].flags, 2)) {
              this.stats[0] = i;
              break;
          }
      }

      this.loadCurrentEntry();
      if(GameScreen.getInstance().label.startsWith("ap")) {
          this.addFlags(256L);
      }

      // The last two flags are 2^34 and 2^36, beyond int range, so they must stay long literals.
      this.addFlags(4096L);
      this.addFlags(1L);
      this.addFlags(2L);
      this.addFlags(4L);
      this.addFlags(17179869184L);
      this.addFlags(68719476736L);
  }

  public final boolean hasLevel(int index, int value) {
      // This is true when the stored value at index is at least value.
      return this.gridPosition[index] >= value;
  }

  public final void applyDefaultLook(Staff staff) {
      staff.portrait = this.dailyVisitors;
      staff.outfit = this.dailySales;
      staff.gender = this.dailyCosts;
  }

  public final void addToPhase(int amount, int kind) {
      // previous is taken before addScore so it holds the value before this amount.
      int previous = this.stats[18];
      this.addScore(amount);
      // While a run is open (attackCounts[0] == 1), amounts accumulate into it, and a count in [1]
      // of 2 or more is held at 2 with [2] cleared.
      if((this.attackCounts[0] == 1)) {
          if((this.attackCounts[1] >= 2)) {
              this.attackCounts[1] = 2;
              this.attackCounts[2] = 0;
          }

          this.attackCounts[5] += amount;
          this.attackCounts[6] += amount;
          this.attackCounts[7] = kind;
      } else {
          this.attackCounts[0] = 1;
          this.attackCounts[1] = 0;
          this.attackCounts[2] = 0;
          this.attackCounts[3] = previous;
          this.attackCounts[4] = previous;
          this.attackCounts[5] = previous + amount;
          this.attackCounts[6] = amount;
          this.attackCounts[7] = kind;
      }
  }

  // draws the window listing the day's treasure chests and their contents
  public final void drawChestDialog(Canvas2 canvas) {
      // The window is drawn only while bonusValues[0] is 0 and cameraPos[0] and cameraPos[3] are
      // non-zero.
      if(((bonusValues[0] == 0L)) && ((cameraPos[0] != 0)) && ((cameraPos[3] != 0))) {
          ScreenManager screen = ScreenManager.getInstance();
          // The box is 204 wide and centred on screen.
          int boxX = screen.getWidth() / 2 - 102;
          int boxY = screen.getHeight() / 2 - 85;
          int boxHeight = 178;
          // The height grows from 10 to 178 in phase 1 (first list only) and shrinks from 178 to
          // 10 in phase 3.
          if((cameraPos[3] == 1) && ((cameraPos[2] == 0))) {
              boxHeight = GameScreen.easeInterpolate(10, 178, GameMessage.phaseDurations[1], cameraPos[4], 100);
          } else if((cameraPos[3] == 3)) {
              boxHeight = GameScreen.easeInterpolate(178, 10, GameMessage.phaseDurations[3], cameraPos[4], 100);
          }

          canvas.setBlend(1, 220, 35);
          canvas.setColor(Canvas2.rgb(0, 0, 0));
          // Each border is inset by one pixel from the previous one, and the white fill sits
          // inside all three.
          canvas.drawRect(boxX, boxY, 204.0F, boxHeight - 1);
          canvas.setColor(Canvas2.rgb(127, 127, 127));
          canvas.drawRect(boxX + 1, boxY + 1, 202.0F, boxHeight - 3);
          canvas.drawRect(boxX + 2, boxY + 2, 200.0F, boxHeight - 5);
          canvas.setColor(Canvas2.rgb(255, 255, 255));
          canvas.fillRect(boxX + 3, boxY + 3, 199.0F, boxHeight - 6);
          canvas.resetBlend();
          // Because && binds tighter than ||, the content shows in phase 2, in phase 3 at
          // cameraPos[4] == 0, or in phase 1 when cameraPos[2] > 0.
          if(((cameraPos[3] == 2)) || ((cameraPos[3] == 3)) && ((cameraPos[4] == 0)) || ((cameraPos[3] == 1)) && ((cameraPos[2] > 0))) {
              int total = 0;

              // The total counts entries across every chest list, not just the one on show.
              for(int i = 0; i < this.chests.length; ++i) {
                  total += this.chests[i].size;
              }

              int titleX = screen.getWidth() / 2 - 64;
              int titleY = screen.getHeight() / 2 - 80;
              canvas.setColor(GameMessage.textColor);
              canvas.drawString("今天的宝箱", titleX, titleY);
              canvas.drawString("合计" + total + "箱", titleX + 94, titleY);
          }

          if(((cameraPos[3] == 2)) || ((cameraPos[3] == 3)) && ((cameraPos[4] == 0)) || ((cameraPos[3] == 1)) && ((cameraPos[2] > 0))) {
              int rowX = screen.getWidth() / 2 - 94;
              int listY = screen.getHeight() / 2 - 65;

              // The list starts at offset cameraPos[6] and shows at most 8 rows, 19 pixels apart.
              // cameraPos[2] must be a valid index into chests.
              for(int index = cameraPos[6]; index < this.chests[cameraPos[2]].size; ++index) {
                  int row = index - cameraPos[6];
                  if(row >= 8) {
                      break;
                  }

                  // Each entry holds a shown number minus one in [0], a kind from 0 to 5 in [2]
                  // that indexes labels, and a value in [3].
                  int[] entry = (int[])this.chests[cameraPos[2]].items[index];
                  int rowY = listY + row * 19;
                  // Rows are staggered by 8 ticks per index. For example, cameraPos[4] = 40 and
                  // index 3 give elapsed 16.
                  int elapsed = cameraPos[4] - index * 8;
                  canvas.setColor(Canvas2.rgb(255, 222, 141));
                  canvas.fillRect(rowX, rowY, 25.0F, 12.0F);
                  game.drawNumber(canvas, 10, (long)(entry[0] + 1), rowX + 2, rowY + 1, 0, 1);
                  canvas.drawImage(game.spriteSheet.images[465], rowX + 9, rowY + 1);
                  if((entry[2] == 1)) {
                      GameScreen.drawSpriteLayer(canvas, rowX + 35, rowY + 15, game.spriteSheet.animations[77], game.spriteSheet.images[422], 12);
                  } else {
                      int frame;
                      // Kind 1 always uses frame 12. Other kinds show frame 0 until rowTimings[0]
                      // is reached, except while the window closes.
                      if((elapsed < GameMessage.rowTimings[0]) && ((cameraPos[3] != 3))) {
                          frame = 0;
                      } else {
                          frame = 1;
                      }

                      GameScreen.drawSpriteLayer(canvas, rowX + 35, rowY + 15, game.spriteSheet.animations[77], game.spriteSheet.images[422], frame);
                  }

                  if(elapsed >= GameMessage.rowTimings[1]) {
                      // The offset is interpolated over -137 to 0 between rowTimings[1] and
                      // rowTimings[2]. The clip is also 137 wide, so at -137 the text lies just
                      // left of it.
                      int offset = GameScreen.interpolate(elapsed, GameMessage.rowTimings[1], GameMessage.rowTimings[2], -137, 0, true);
                      canvas.setClip(rowX + 48, rowY + 1 - 2, 137.0F, 16.0F);
                      canvas.setColor(Canvas2.rgb(79, 120, 255));
                      canvas.drawString(statLabels[entry[2]], rowX + 48 + offset, rowY + 1 + 0);
                      canvas.setColor(GameMessage.textColor);
                      String text = "";
                      if((entry[2] == 0)) {
                          text = GameForm.formatNumber((long)entry[3]);
                      } else if((entry[2] == 1)) {
                          text = "" + entry[3];
                      } else if(((entry[2] == 5)) || ((entry[2] == 2)) || ((entry[2] == 3)) || ((entry[2] == 4))) {
                          // For kinds 2 to 5, entry[3] is a badge index.
                          text = game.badges[entry[3]].name;
                      }

                      canvas.drawString(text, rowX + 80 + offset, rowY + 1 + 0, 1);
                      if(elapsed >= GameMessage.rowTimings[1]) {
                          canvas.drawImage(game.spriteSheet.images[148], offset + (rowX + 155), rowY + 1 + 0);
                      }

                      canvas.resetClip();
                  }
              }
          }

          if((cameraPos[3] == 2)) {
              // doneTime is when the last row finishes. For example, 5 entries and a last timing
              // of 30 give 4 * 8 + 30 = 62.
              int doneTime = (chests[cameraPos[2]].size - 1) * 8 + GameMessage.rowTimings[GameMessage.rowTimings.length - 1];
              if((cameraPos[4] >= doneTime)) {
                  int markX = screen.getWidth() / 2 + 92;
                  int markY = screen.getHeight() / 2 + 103 - 19;
                  // After that, the mark blinks on a 25-tick cycle, visible for the first 15
                  // ticks.
                  if(((cameraPos[4] - doneTime) % 25) < 15) {
                      GameScreen.drawSpriteLayer(canvas, markX, markY, game.spriteSheet.animations[1], game.spriteSheet.images[72], 0);
                  }
              }
          }

      }
  }

    public final void drawRows(Canvas2 canvas) {
        if (bonusValues[0] != 0L) {
            Font font = canvas.getFont();
            ScreenManager sm = ScreenManager.getInstance();

            if (bonusValues[1] >= stageThresholds[0]) {
                // Horizontal slide of the panels: in, hold, out
                int panelX;
                if (bonusValues[1] < stageThresholds[1]) {
                    // Slides from -120 to 0 over 10 steps, from step 5 up to step 15.
                    panelX = GameScreen.easeInterpolate(-120, 0, stageThresholds[1] - stageThresholds[0], (int) bonusValues[1] - stageThresholds[0], 80);
                    // The fade-in runs only on screens taller than 240 and goes from 0 to 255
                    // alpha over steps 5 to 15, in step with the slide.
                    if (sm.getHeight() > 240) canvas.setBlend(1, (int) GameScreen.interpolate(bonusValues[1], stageThresholds[0], stageThresholds[1], 0L, 255L, true));
                } else if (bonusValues[1] < stageThresholds[9]) {
                    panelX = 0;
                } else if (bonusValues[1] < stageThresholds[10]) {
                    // The slide-out takes 10 steps, moving from 0 to -120 between steps 225 and
                    // 235.
                    panelX = GameScreen.interpolate((int) bonusValues[1], stageThresholds[9], stageThresholds[10], 0, -120, true);
                    if (sm.getHeight() > 240) canvas.setBlend(1, (int) GameScreen.interpolate(bonusValues[1], stageThresholds[9], stageThresholds[10], 255L, 0L, true));
                } else {
                    panelX = 0;
                }

                // Total height of the taller column, rows are centered vertically
                int rowHeightPx = groupLists[0].size >= groupLists[1].size ? groupLists[0].size * 46 : groupLists[1].size * 46;
                int rowStartY = sm.getWidth() / 2 - rowHeightPx / 2;

                boolean drawExpFrame = bonusValues[1] < stageThresholds[6];

                // Group 1 is drawn first, so group 0 is painted over it.
                for (int panelType = groupLists.length - 1; panelType >= 0; panelType--) {
                    for (int unitIndex = 0; unitIndex < groupLists[panelType].size; unitIndex++) {
                        int[] params = (int[]) groupLists[panelType].items[unitIndex];

                        int rowBaseX;
                        // Panel 1 mirrors panel 0's offset, so at -120 it starts 120 px further
                        // right and slides in from the right.
                        if (panelType == 0) rowBaseX = sm.getHeight() / 2 - 120 + panelX;
                        else rowBaseX = sm.getHeight() / 2 - panelX;
                        int rowY = rowStartY + unitIndex * 46;

                        canvas.drawImage(game.spriteSheet.images[452], rowBaseX, rowY); // Row frame

                        int portraitBaseX;
                        if (panelType == 0) portraitBaseX = rowBaseX + 1;
                        else portraitBaseX = rowBaseX + 79;

                        Lot object = (Lot) layers[panelType].items[unitIndex];

                        // Terrain tile under the unit
                        Building.drawAt(canvas, portraitBaseX, rowY + 12, game.grid[object.position[1]][object.position[0]].getMapchipData());

                        Staff simulatedUnit;
                        if (panelType == 0) {
                            // Look up the first unit matching this row
                            GameMap found = null;
                            for (int unitNum = 0; unitNum < game.activeScenes.length; unitNum++) {
                                GameMap currentUnit = game.activeScenes[unitNum];
                                if (currentUnit.currentStage.stats[1] == params[8]) {
                                    found = currentUnit;
                                    break;
                                }
                            }
                            // If no unit matches, the portrait is skipped, but the rest of the row
                            // is still drawn.
                            simulatedUnit = found != null ? found.findFreeSlot() : null;
                        } else {
                            simulatedUnit = units[0].getStaff();
                            saveAndSetPos(simulatedUnit, object.amounts[7], object.amounts[8], object.amounts[9]);
                        }

                        if (simulatedUnit != null) {
                            // Store original class & alignment
                            int origClass = simulatedUnit.gender;
                            int origAlignment = simulatedUnit.counters[6];

                            if (panelType != 0) {
                                // The outfit digits are written in only while drawing. For
                                // example, outfit 305 gives gender 3 and counters[6] 5. Both are
                                // restored afterwards, so the staff object is left as it was.
                                simulatedUnit.gender = simulatedUnit.outfit / 100;
                                simulatedUnit.counters[6] = simulatedUnit.outfit % 100;
                            }

                            GameMessage.drawPortraitBase(canvas, (panelType == 0 ? 0 : 24) + portraitBaseX, rowY + 15);
                            GameMessage.drawPortrait(canvas, portraitBaseX + (panelType == 0 ? 0 : 24), rowY + 15, simulatedUnit, panelType == 0 ? 1 : 2, 16, 16);

                            // Restore original class & alignment
                            simulatedUnit.gender = origClass;
                            simulatedUnit.counters[6] = origAlignment;
                        }

                        if (panelType != 0) applyDefaultLook(simulatedUnit);

                        // The arrow shows only during the hold phase, from step 15 to step 225
                        // inclusive.
                        if (panelType == 0 && bonusValues[1] >= stageThresholds[1] && bonusValues[1] <= stageThresholds[9]) {
                            int arrowY = -(int) GameScreen.rampSum(4.0F, 4, (int) bonusValues[1] - stageThresholds[1]);
                            canvas.drawImage(game.spriteSheet.images[451], rowBaseX + 108, arrowY + rowY);
                        }

                        if (panelType == 0) {
                            // Frame 454 is used until step 115, then frame 455.
                            if (drawExpFrame) canvas.drawImage(game.spriteSheet.images[454], rowBaseX + 44, rowY + 4);
                            else canvas.drawImage(game.spriteSheet.images[455], rowBaseX + 44, rowY + 4);
                        }

                        if (drawExpFrame) {
                            // Shows 0 before step 35, then eases up to params[2] by step 55.
                            int fadeTime = bonusValues[1] < stageThresholds[2] ? 0
                                    : bonusValues[1] < stageThresholds[3] ? GameScreen.easeInterpolate(0, params[2], stageThresholds[3] - stageThresholds[2], (int) bonusValues[1] - stageThresholds[2], 80)
                                    : params[2];
                            int iconX = panelType == 0 ? rowBaseX + 117 : rowBaseX + 1;
                            int alignment = panelType == 0 ? 4 : 1;
                            game.drawNumberAt(canvas, 9, iconX, rowY + 19, fadeTime, 1, alignment);
                        } else {
                            // Current and maximum value, separated by a small icon
                            int epValue = params[5];
                            int epMax = params[3];
                            // Digit widths are rescaled from the font measure, plus 9 px for the
                            // icon and gaps. A measure of 12 and 18 gives 16 + 9 + 18 = 43.
                            int labelWidth = font.stringWidth("" + epValue) / 6 * 8 + 1 + 7 + 1 + font.stringWidth("" + epMax) / 6 * 6;
                            int epX;
                            // Panel 0 is right-aligned so its label ends at offset 117.
                            if (panelType == 0) epX = rowBaseX + 117 - labelWidth;
                            else epX = rowBaseX + 11;
                            game.drawNumber(canvas, 10, epValue, epX, rowY + 19, 0, 1);
                            GameScreen.drawSpriteLayer(canvas, epX + (font.stringWidth("" + epValue) / 6 * 8 + 1), rowY + 20, game.spriteSheet.animations[10], game.spriteSheet.images[105], 20);
                            game.drawNumber(canvas, 17, epMax, epX + labelWidth, rowY + 22, 0, 4);
                        }

                        if (panelType == 0) {
                            GameScreen.drawSpriteLayer(canvas, rowBaseX + 16, rowY + 32, game.spriteSheet.animations[56], game.spriteSheet.images[386], 1);
                            game.drawNumber(canvas, 9, params[8], rowBaseX + 7, rowY + 33, 0, 1); // Level
                        } else if (panelType == 1) {
                            canvas.drawImage(game.spriteSheet.images[402], rowBaseX + 85, rowY + 33);
                        }

                        // Bar width 0-73 px from current and maximum value
                        int hpCurrentWidth = GameScreen.interpolate(params[5], 0, params[3], 0, 73, true);
                        int hpX;
                        if (panelType == 0) hpX = rowBaseX + 41;
                        else hpX = rowBaseX + 4;
                        // Panel 1's fill is anchored at the bar's right end, so it shrinks toward
                        // the right.
                        int hpCurrentX = panelType == 0 ? rowBaseX + 41 + 1 : rowBaseX + 4 + 1 + 73 - hpCurrentWidth;
                        canvas.drawRegion(game.spriteSheet.images[453], hpX, rowY + 34, 0, 0, 75, 9); // Bar background
                        canvas.drawRegion(game.spriteSheet.images[453], hpCurrentX, rowY + 34 + 1, 1, 9, hpCurrentWidth, 7); // Bar fill

                        if (bonusValues[1] >= stageThresholds[5]) {
                            // From step 95, the number slides in from 18 px left over 5 steps.
                            int dmgOffsetX = GameScreen.easeInterpolate(-18, 0, 5, (int) bonusValues[1] - stageThresholds[5], 80);
                            game.drawNumber(canvas, hpX + 37 + dmgOffsetX, rowY + 34 - 2, params[6], 2);
                        }
                    }
                }

                if (bonusValues[1] < stageThresholds[10]) canvas.resetClip();
            }
        }
    }

    /*
     * Per-frame state of the battle and map screen. The static fields are shared by every instance;
     * update() advances all of this state by one frame.
     */

    /**
     * Advances one frame. If any lot on either side has stats[3] at or below zero, it settles the
     * battle outcome and returns at once, so nothing below runs on that frame.
     */
    public final void update() {
        // step markers help locate where an update crashed
        game.displayHandler.level = 200;
        // The modulo wraps the counter to 0 just before it would reach Integer.MAX_VALUE, so it
        // never goes negative: MAX_VALUE - 1 plus 1 gives MAX_VALUE, and the modulo turns that
        // into 0.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        if (activeUnit > 0) {
            activeUnit--;
        }
        // Every occupied flag is cleared and then set again from occupiedCells, so a cell left
        // since the last frame does not stay marked. Entries are int[] holding the column at [1]
        // and the row at [2].
        for (int row = 0; row < game.grid.length; row++) {
            for (int col = 0; col < game.grid[row].length; col++) {
                game.grid[row][col].occupied = false;
            }
        }
        for (int n = 0; n < gridB.size; n++) {
            int[] cell = (int[]) gridB.items[n];
            game.grid[cell[2]][cell[1]].occupied = true;
        }
        game.displayHandler.level = 201;
        // counters[30] becomes 1 once a player lot has dropped to zero after a battle animation.
        // From then on this check is skipped.
        if (groupLists != null && !needsRefresh && stats[30] == 0) {
            for (int side = 0; side < groupLists.length; side++) {
                for (int n = 0; n < layers[side].size; n++) {
                    Lot lot = (Lot) layers[side].items[n];
                    if (lot.amounts[3] <= 0) {
                        needsRefresh = true;
                        // Side 1 reaching zero means the enemy lost. The cursor jumps to the lot
                        // that fell.
                        armed = side == 1;
                        game.cameraController.focus[0] = lot.position[0];
                        game.cameraController.focus[1] = lot.position[1];
                        game.runBlock(30, null, null);
                        // When the player's side loses, each reward is cut to a percentage drawn
                        // from the 80..95 range passed to interpolate. For example, 1000 at 90
                        // becomes 900. The product is a long, so it cannot overflow int.
                        if (side == 0) {
                            int scale2 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 80, 95, true);
                            bonusValues[2] = bonusValues[2] * scale2 / 100L;
                            int scale3 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 80, 95, true);
                            bonusValues[3] = bonusValues[3] * scale3 / 100L;
                            int scale4 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 80, 95, true);
                            bonusValues[4] = bonusValues[4] * scale4 / 100L;
                        } else {
                            // When the enemy loses, each reward is raised to 105..130 percent and
                            // then clamped against the player side's averages below.
                            int scale2 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 105, 130, true);
                            bonusValues[2] = bonusValues[2] * scale2 / 100L;
                            int scale3 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 105, 130, true);
                            bonusValues[3] = bonusValues[3] * scale3 / 100L;
                            int scale4 = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 105, 130, true);
                            bonusValues[4] = bonusValues[4] * scale4 / 100L;
                            // keep the rewards near the average stats of the player's side
                            int memberCount = GameScreen.maxOf(layers[0].size, 1);
                            int sumStat0 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat0 = ((Lot) layers[0].items[m]).getValue(0) + sumStat0;
                            }
                            int averageStat0 = sumStat0 / memberCount;
                            // Example: an average stat 0 of 200 gives bounds of 140..240, so a
                            // reward of 300 becomes 240. Only bonusValues[4] uses the lower floor
                            // of 30 percent.
                            bonusValues[2] = GameScreen.clamp(bonusValues[2], (long) (averageStat0 * 70 / 100),
                                    (long) (averageStat0 * 120 / 100));
                            int sumStat2 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat2 += ((Lot) layers[0].items[m]).getValue(2);
                            }
                            int averageStat2 = sumStat2 / memberCount;
                            bonusValues[3] = GameScreen.clamp(bonusValues[3], (long) (averageStat2 * 70 / 100),
                                    (long) (averageStat2 * 120 / 100));
                            int sumStat3 = 0;
                            for (int m = 0; m < layers[0].size; m++) {
                                sumStat3 = ((Lot) layers[0].items[m]).getValue(3) + sumStat3;
                            }
                            int averageStat3 = sumStat3 / memberCount;
                            bonusValues[4] = GameScreen.clamp(bonusValues[4], (long) (averageStat3 * 30 / 100),
                                    (long) (averageStat3 * 120 / 100));
                        }
                        // Rewards are taken from stats 7..9 of the first lot found at zero, not
                        // from every fallen lot.
                        counters[2] = lot.amounts[7];
                        counters[3] = lot.amounts[8];
                        counters[4] = lot.amounts[9];
                        return;
                    }
                }
            }
        }
        game.displayHandler.level = 202;
        updateShopState();
        game.displayHandler.level = 203;
        // turnAnim[0] != 0 means a turn transition is playing, and turnAnim[1] counts its frames.
        // Mode 2 is a fixed 10-frame wait. Other modes run through TURN_ANIM_FRAMES and can be
        // skipped.
        if (cityPlan[0] != 0) {
            cityPlan[1]++;
            if (cityPlan[0] == 2) {
                if (cityPlan[1] >= 10) {
                    // Leaders are reset only when turnAnim[2] + 1 equals 12. A turnAnim[6] of -1
                    // suppresses changeTurn and the sound.
                    if (cityPlan[2] + 1 == 12) {
                        for (int t = 0; t < game.activeScenes.length; t++) {
                            game.activeScenes[t].currentStage.rotateSales();
                        }
                    }
                    if (cityPlan[6] != -1) {
                        addCounter(0, 1);
                    }
                    paginateItems();
                    buildSnapshots();
                    // Here turnAnim[0] is cleared after startTurn(). In the other branch it is
                    // cleared before, so any value startTurn() writes there survives.
                    cityPlan[0] = 0;
                    cityPlan[1] = 0;
                }
            } else {
                // The sound plays 10 frames into the middle phase, at frame 25.
                if (cityPlan[1] == levelThresholds[0] + 10 && cityPlan[6] != -1) {
                    game.playSound(25);
                }
                if (background.isPressed(1048576)) {
                    // Each pressed frame jumps to the next boundary: below 15 goes to 15, below
                    // 135 goes to 135, and anything else goes to the end at 150.
                    if (cityPlan[1] < levelThresholds[0]) {
                        cityPlan[1] = levelThresholds[0];
                    } else if (cityPlan[1] < levelThresholds[1]) {
                        cityPlan[1] = levelThresholds[1];
                    } else {
                        cityPlan[1] = levelThresholds[levelThresholds.length - 1];
                    }
                }
                if (cityPlan[1] >= levelThresholds[levelThresholds.length - 1]) {
                    cityPlan[0] = 0;
                    if (cityPlan[2] + 1 == 12) {
                        for (int t = 0; t < game.activeScenes.length; t++) {
                            game.activeScenes[t].currentStage.rotateSales();
                        }
                    }
                    if (cityPlan[6] != -1) {
                        addCounter(0, 1);
                    }
                    paginateItems();
                    buildSnapshots();
                }
            }
        }
        game.displayHandler.level = 204;
        // bonusValues[0] != 0 means a battle animation is running, and bonusValues[1] is its
        // frame. groupLists[side] must match layers[side] entry by entry.
        if (bonusValues[0] != 0L) {
            // damage is dealt gradually over this frame range
            if (bonusValues[1] >= stageThresholds[7] && bonusValues[1] < stageThresholds[8]) {
                // Pending damage stat[7] drains into health stat[5] between frames 145 and 175.
                // remaining is always at least 1 here. The step is sized so the drain finishes in
                // time. For example, 100 damage at frame 145 gives 100 / 30 + 1 = 4 per frame.
                int remaining = stageThresholds[8] - (int) bonusValues[1];
                for (int side = 0; side < groupLists.length; side++) {
                    for (int n = 0; n < groupLists[side].size; n++) {
                        int[] stat = (int[]) groupLists[side].items[n];
                        if (stat[7] > 0) {
                            int step = 1;
                            if (remaining < stat[7]) {
                                step = stat[7] / remaining + 1;
                            }
                            int damage = GameScreen.minInt(step, stat[7]);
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
            if (bonusValues[1] >= stageThresholds[stageThresholds.length - 1]) {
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
                        lot.amounts[2] = stat[3];
                        lot.amounts[3] = stat[5];
                        lot.amounts[5]++;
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
                                if (lot.amounts[3] != 0) {
                                    n++;
                                    continue;
                                }
                            } else {
                                lot = null;
                            }
                            memberId = lot != null && lot.neighbors.size > 0 ? ((Lot) lot.neighbors.items[0]).stats[1] : 1;
                            break;
                        }
                    } else {
                        int n = 0;
                        while (true) {
                            Lot lot;
                            if (n < layers[0].size) {
                                lot = (Lot) layers[0].items[n];
                                if (lot.amounts[3] != 0) {
                                    n++;
                                    continue;
                                }
                            } else {
                                lot = null;
                            }
                            if (lot != null && lot.neighbors.size > 0) {
                                memberId = ((Lot) lot.neighbors.items[0]).stats[1];
                            }
                            break;
                        }
                    }
                    GameMessage message = new GameMessage(142);
                    message.value = loser;
                    message.extra = memberId;
                    GameScreen.postMessage(message);
                }
                // Each player lot at zero triggers event 70 and message 129, which carries
                // counters[18] lowered by 3 and floored at 0. For example, 2 becomes 0. Cells are
                // indexed [y][x].
                for (int n = 0; n < layers[0].size; n++) {
                    Lot lot = (Lot) layers[0].items[n];
                    if (lot.amounts[3] <= 0) {
                        game.runBlock(70, "" + lot.stats[1], null);
                        GameMessage message = new GameMessage(129);
                        message.lot = lot;
                        message.cell = game.grid[lot.position[1]][lot.position[0]];
                        message.value = stats[18];
                        message.delta = -3;
                        message.extra = GameScreen.maxOf(message.value + message.delta, 0);
                        GameScreen.postMessage(message);
                        stats[30] = 1;
                    }
                }
            } else if (background.isPressed(1048576)) {
                if (bonusValues[1] < stageThresholds[3]) {
                    bonusValues[1] = stageThresholds[3];
                } else if (bonusValues[1] < stageThresholds[5]) {
                    bonusValues[1] = stageThresholds[5];
                } else if (bonusValues[1] < stageThresholds[7]) {
                    bonusValues[1] = stageThresholds[7];
                } else if (bonusValues[1] >= stageThresholds[8] && bonusValues[1] < stageThresholds[9]) {
                    bonusValues[1] = stageThresholds[9];
                }
            }
        }
        game.displayHandler.level = 205;
        updateTick();
        game.displayHandler.level = 206;
        // Only the head popup advances, so popups play one at a time in queue order. popup[3]
        // selects the frame table. Any value other than 0 or 1 uses POPUP_FRAMES.
        if (pendingResults.size > 0) {
            int[] popup = (int[]) pendingResults.items[0];
            popup[0]++;
            if (popup[0] == 1) {
                game.playSound(25);
            }
            int[] frames = panelOffsets;
            if (popup[3] == 0) {
                frames = panelOffsets;
            } else if (popup[3] == 1) {
                frames = longPopupFrames;
            }
            if (UiLayer.getInstance().isPressed(1048576)) {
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
                pendingResults.remove(0);
            }
        }
        // sequence[1] is the step index into SEQUENCE_FRAMES and sequence[2] counts frames within
        // the step. duration is read before any skip, so a skip only takes effect from the next
        // frame.
        if (attackCounts[0] == 1) {
            attackCounts[2]++;
            int duration = sequenceFrames[attackCounts[1]];
            // -1 marks a step that repeats until its count is reached
            if (duration == -1) {
                if (attackCounts[4] >= attackCounts[5]) {
                    attackCounts[1]++;
                    attackCounts[2] = 0;
                } else {
                    attackCounts[4]++;
                }
            }
            // Skipping goes to step 6, then 7, then 8. Skipping from step 6 leaves the repeat
            // count unfinished.
            if (UiLayer.getInstance().isPressed(1048576)) {
                if (attackCounts[1] < 6) {
                    attackCounts[1] = 6;
                    attackCounts[2] = 0;
                } else if (attackCounts[1] < 7) {
                    attackCounts[1] = 7;
                    attackCounts[2] = 0;
                } else if (attackCounts[1] < 8) {
                    attackCounts[1] = 8;
                    attackCounts[2] = 0;
                }
            }
            if (duration != -1 && attackCounts[2] >= duration) {
                // After the last step, index 8, the whole sequence resets to idle.
                if (attackCounts[1] >= sequenceFrames.length - 1) {
                    attackCounts[0] = 0;
                    attackCounts[1] = 0;
                    attackCounts[2] = 0;
                } else {
                    attackCounts[1]++;
                    attackCounts[2] = 0;
                }
            }
        }
        game.displayHandler.level = 207;
        // The scroll moves along x, or along y when scroll[7] != scroll[9]. Positions scroll[2]
        // and scroll[3] are in hundredths. Phases are: 0 waits 200 frames, 1 moves to point
        // scroll[10], 2 pauses 200 frames, and 3 runs out to the edge.
        indices[1]++;
        int vertical;
        if (indices[7] != indices[9]) {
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
        if (indices[0] == 0) {
            if (indices[1] >= 200) {
                setScrollPhase(1);
            }
        } else if (indices[0] == 1) {
            if (hasTargets != 0) {
                MapPoint previous;
                if (indices[10] > 0) {
                    ObjectList points = this.landingZones;
                    int previousIndex = indices[10] - 1;
                    // scrollPoints is indexed in step with scrollTargets. With no previous point,
                    // a distance of 50000 stands in, so the start is not slowed.
                    previous = (MapPoint) points.items[previousIndex];
                } else {
                    previous = null;
                }
                ObjectList points = this.landingZones;
                int nextIndex = indices[10];
                MapPoint next = (MapPoint) points.items[nextIndex];
                float fromPrevious;
                float toNext;
                int start;
                if (vertical != 0) {
                    toNext = next.y - indices[3];
                    fromPrevious = previous != null ? Math.abs(previous.y - indices[3]) : 50000.0F;
                    start = indices[3];
                } else {
                    toNext = next.x - indices[2];
                    fromPrevious = previous != null ? Math.abs(previous.x - indices[2]) : 50000.0F;
                    start = indices[2];
                }
                // ease in after leaving a point and ease out before reaching the next
                float speed = 400.0F * GameScreen.interpolate(fromPrevious / 100.0F, 0.0F, 150.0F, 0.1F, 1.0F, true)
                        * GameScreen.interpolate(toNext / 100.0F, 150.0F, 0.0F, 1.0F, 0.1F, true);
                int reached = 0;
                if (vertical != 0) {
                    indices[3] = (int) (speed + indices[3]);
                    // A product of signed distances that is zero or below means the move reached
                    // or passed the point. For example, start 100, target 500 and now 520 give 20
                    // * -400 < 0. The long arithmetic avoids int overflow before snapping to the
                    // exact point.
                    if ((long) (indices[3] - next.y) * (long) (start - next.y) <= 0L) {
                        reached = 1;
                        indices[3] = (int) next.y;
                    }
                } else {
                    indices[2] = (int) (speed + indices[2]);
                    if ((long) (indices[2] - next.x) * (long) (start - next.x) <= 0L) {
                        reached = 1;
                        indices[2] = (int) next.x;
                    }
                }
                if (reached != 0) {
                    setScrollPhase(2);
                }
            } else {
                setScrollPhase(3);
            }
        } else if (indices[0] == 2) {
            if (indices[1] >= 200) {
                indices[10]++;
                // After the pause the next point is targeted. Once every target has been visited,
                // the run-out phase starts.
                if (indices[10] < this.scrollTargets.size) {
                    setScrollPhase(1);
                } else {
                    setScrollPhase(3);
                }
            }
        } else if (indices[0] == 3) {
            float speed;
            if (hasTargets != 0) {
                ObjectList points = this.landingZones;
                int lastIndex = this.landingZones.size - 1;
                MapPoint last = (MapPoint) points.items[lastIndex];
                speed = GameScreen.interpolate(
                        (vertical != 0 ? Math.abs(last.y - indices[3]) : Math.abs(last.x - indices[2])) / 100.0F, 0.0F,
                        150.0F, 0.1F, 1.0F, true) * 400.0F;
            } else {
                speed = 400.0F;
            }
            if (vertical != 0) {
                indices[3] = (int) (speed + indices[3]);
            } else {
                indices[2] = (int) (speed + indices[2]);
            }
            // The run ends once position / 100 reaches 50 times scroll[9] or scroll[8]. For
            // example, scroll[8] = 20 needs scroll[2] >= 100000.
            if ((vertical != 0 ? indices[3] / 100 : indices[2] / 100) >= (vertical != 0 ? indices[9] * 50 : indices[8] * 50)) {
                setScrollPhase(0);
                resetOffsets();
            }
        }
        if (indices[7] == indices[9]) {
            // Example: scroll[2] = 12345 gives 24690 / 100 = 246, then 2.46, which truncates to 2.
            // Horizontal layouts subtract 50 from y first.
            indices[4] = (int) (indices[2] * 2 / 100 / 100.0F);
            indices[5] = (int) ((indices[3] - 50) * 2 / 100 / 100.0F);
        } else {
            indices[4] = (int) (indices[2] * 2 / 100 / 100.0F);
            indices[5] = (int) (indices[3] * 2 / 100 / 100.0F);
        }
        game.displayHandler.level = 208;
        updateCamera();
        game.displayHandler.level = 209;
        advancePhase();
        game.displayHandler.level = 210;
        updateRoulette();
        checkMilestone();
        game.displayHandler.level = 2101;
        // Every town is prepared before any town ticks.
        for (int t = 0; t < game.activeScenes.length; t++) {
            if (game.activeScenes[t] != null) {
                game.activeScenes[t].prepare();
            }
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            game.activeScenes[t].tick();
        }
        // Counters 31..34 count down and stop at 0. counters[36] eases from [35] toward [37],
        // using counters[38] as elapsed frames. Leader params 10..17 follow the same pattern.
        if (stats[31] > 0) {
            stats[31]--;
        }
        if (stats[32] > 0) {
            stats[32]--;
        }
        if (stats[33] > 0) {
            stats[33]--;
        }
        if (stats[34] > 0) {
            stats[34]--;
        }
        stats[38]++;
        if (stats[36] != stats[37]) {
            stats[36] = GameScreen.easeInterpolate(stats[35], stats[37], 30, stats[38], 80);
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            if (game.activeScenes[t] != null && game.activeScenes[t].currentStage != null) {
                Lot leader = game.activeScenes[t].currentStage;
                if (leader.stats[10] > 0) {
                    leader.stats[10]--;
                }
                if (leader.stats[11] > 0) {
                    leader.stats[11]--;
                }
                if (leader.stats[12] > 0) {
                    leader.stats[12]--;
                }
                if (leader.stats[13] > 0) {
                    leader.stats[13]--;
                }
                leader.stats[17]++;
                if (leader.stats[15] != leader.stats[16]) {
                    leader.stats[15] = GameScreen.easeInterpolate(leader.stats[14], leader.stats[16], 30, leader.stats[17], 80);
                }
            }
        }
        game.displayHandler.level = 211;
        // Animation clocks wrap the same way as frameCount.
        for (int n = 0; n < eventQueue.size; n++) {
            int[] animation = (int[]) eventQueue.items[n];
            animation[4] = (animation[4] + 1) % Integer.MAX_VALUE;
        }
        game.displayHandler.level = 212;
        // These flags are rebuilt from scratch each frame, and each loop stops at the first match.
        // The break inside the orders loop only leaves that loop; the check below leaves the
        // building loop.
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.activeScenes[t];
            town.hasOpenShop = false;
            for (int b = 0; b < town.characters.size; b++) {
                MapTile building = (MapTile) town.characters.items[b];
                if (BitUtil.has(building.getType().flags, 16) && !BitUtil.has(building.flags, 2) && building.state == 1) {
                    town.hasOpenShop = true;
                    break;
                }
            }
            town.hasIdleShop = false;
            for (int b = 0; b < town.characters.size; b++) {
                MapTile building = (MapTile) town.characters.items[b];
                if (BitUtil.has(building.getType().flags, 16) && building.state == 1 && building.slots.size == 0
                        && building.slotsBlocks.size == 0) {
                    town.hasIdleShop = true;
                    break;
                }
            }
            town.hasOrder = false;
            for (int b = 0; b < town.characters.size; b++) {
                MapTile building = (MapTile) town.characters.items[b];
                Shelf type = building.getType();
                if (BitUtil.has(type.flags, 16) && building.state == 1) {
                    for (int o = 0; o < building.slots.size; o++) {
                        if (((int[]) building.slots.items[o])[0] == 1) {
                            town.hasOrder = true;
                            break;
                        }
                    }
                } else if (BitUtil.has(type.flags, 64) && building.slots.size > 0) {
                    town.hasOrder = true;
                }
                if (town.hasOrder) {
                    break;
                }
            }
            game.displayHandler.level = 213;
            // The shop and status refreshes run after this frame's flags have been set.
            town.updateQuota();
            game.displayHandler.level = 214;
            town.refreshVisibility();
            game.displayHandler.level = 215;
        }
        game.displayHandler.level = 216;
        for (int t = 0; t < game.activeScenes.length; t++) {
            if (game.activeScenes[t] != null) {
                spawnWave2(game.activeScenes[t]);
            }
        }
        game.displayHandler.level = 217;
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.getStage(t);
            if (town != null) {
                ObjectList cityList = town.guests;
                // Lists are walked backwards so that remove(n) does not shift entries not yet
                // visited. An exception is logged and processing continues with the next city.
                for (int n = cityList.size - 1; n >= 0; n--) {
                    City city = (City) cityList.items[n];
                    try {
                        game.displayHandler.level = 220;
                        // A guest whose group has finished (its leader walked out) is dropped.
                        if (city.group != null && (!city.group.isSameTarget(city) && city.group.state == 1)) {
                            city.dispose();
                            cityList.remove(n);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("\u25a0UserData.java update() error i=" + n + ", human.state=" + city.state
                                + ", workId = " + city.id + ", E_LINE = " + City.errorLine);
                    }
                }
            }
        }
        int townIndex = 0;
        while (true) {
            try {
                if (townIndex >= game.activeScenes.length) {
                    break;
                }
                GameMap town = game.getStage(townIndex);
                if (town != null) {
                    ObjectList cityList = town.guests;
                    for (int n = cityList.size - 1; n >= 0; n--) {
                        City city = (City) cityList.items[n];
                        // A guest back at its home point has left the shop; its group is done.
                        if (city.hasReturned()) {
                            if (city.group != null && city.group.isSameTarget(city)) {
                                city.group.markFinished();
                                town.getGroups().add(city.group);
                            }
                            city.dispose();
                            cityList.remove(n);
                        } else if (city.group != null && (!city.group.isSameTarget(city) && city.group.state == 1)) {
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
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.getStage(t);
            if (town != null) {
                // Walking backwards means that removing the current carrier during move() would
                // not skip another.
                for (int n = town.facilities.size - 1; n >= 0; n--) {
                    ((Agent) town.facilities.items[n]).advance(town);
                }
            }
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.getStage(t);
            if (town != null) {
                for (int n = 0; n < town.characters.size; n++) {
                    ((MapTile) town.characters.items[n]).tick(town);
                }
            }
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.getStage(t);
            if (town != null) {
                // An event is removed once process() returns true, and the reverse walk keeps the
                // indices valid.
                for (int n = town.getGroups().size - 1; n >= 0; n--) {
                    if (((app.map.Unit) town.getGroups().items[n]).process(town)) {
                        town.getGroups().remove(n);
                    }
                }
            }
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.getStage(t);
            if (town != null) {
                town.syncLists();
            }
        }
        // Units with assignment 0 are counted in countX, and all other units in activeCount.
        activeCount = 0;
        countX = 0;
        for (int n = 0; n < buildings.size; n++) {
            if (((Staff) buildings.items[n]).facility == null) {
                countX++;
            } else {
                activeCount++;
            }
        }
        bannerData[0] = 0;
        bannerData[1] = 0;
        bannerData[2] = 0;
        countZ = 0;
        for (int n = 0; n < game.shapesList.length; n++) {
            Item item = game.shapesList[n];
            if (item.quantity > 0) {
                // item.category must lie in 0..2. Only items with count > 0 are counted.
                bannerData[item.category]++;
            }
        }
        for (int n = 0; n < game.images.length; n++) {
            Product product = game.images[n];
            if (product.state == 2) {
                // A status-2 product with no requirements always counts toward countZ.
                if (product.inputs.length != 0) {
                    int r = 0;
                    int unlocked;
                    while (true) {
                        if (r >= product.inputs.length) {
                            unlocked = 0;
                            break;
                        }
                        if (game.heroes[r].state == 2) {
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
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.activeScenes[t];
            town.buildingCount = town.characters.size;
            town.nearbyUnits = 0;
            for (int u = 0; u < town.getGroups().size; u++) {
                app.map.Unit unit = (app.map.Unit) town.getGroups().items[u];
                // Counts the groups still on their way (state 0 with a leader).
                if (unit.state == 0 && unit.target != null) {
                    town.nearbyUnits++;
                }
            }
        }
        // The flag is cleared everywhere first, so a product no longer being produced by any
        // building loses it.
        for (int n = 0; n < game.images.length; n++) {
            game.images[n].inProduction = false;
        }
        for (int t = 0; t < game.activeScenes.length; t++) {
            GameMap town = game.activeScenes[t];
            for (int b = 0; b < town.characters.size; b++) {
                MapTile building = (MapTile) town.characters.items[b];
                if (building.bonus != null && building.bonus[0] == 1 && building.bonus[5] >= 0 && building.bonus[5] < game.images.length) {
                    game.images[building.bonus[5]].inProduction = true;
                }
            }
        }
    }

    /*
     * Draws the side panel and the popup banner of the shop run; the static game reference must be set
     * before any instance method runs.
     */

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
            game.playSound(x);
        }
    }

    public final void pickTarget(int x, int y) {
        // Picking is ignored after 80 ticks, unless the active object is type 6, and while the
        // game mode is busy.
        if (elapsedTicks >= 80 || GameTicker.getInstance().getCurrent().getType() != 6 || game.displayHandler.mode != 0) {
            return;
        }
        if (pendingList.size > 0) {
            pendingList.clear();
        }
        GameMap currentMap = game.getCurrentStage();
        if (currentMap != null) {
            for (int i = 0; i < currentMap.guests.size; i++) {
                City city = (City) currentMap.guests.items[i];
                // The 4x4 tap box is tested against a 24x30 box below each city's anchor; cities
                // with flag bit 1 are skipped, and the first hit wins. With no hit, currentPanel
                // keeps its old value.
                if (!BitUtil.has(city.flags, 1) && GameScreen.overlapsRange(x - 2, y + 2, 4, 4, city.shadowPos[0] - 12, city.shadowPos[1] + 30, 24, 30, true)) {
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
        if (config[0] == 1) {
            panelX = GameScreen.interpolate(config[1], 0, spawnRange[0], screen.getWidth(), screen.getWidth() - 107, true);
        } else if (config[0] == 99 || config[0] == 100) {
            panelX = GameScreen.interpolate(config[1], bonusRange[0], bonusRange[1] - 5, screen.getWidth() - 107, screen.getWidth(), true);
        }
        // Example: flags[2] = 1200 gives scrollStep 60 and scrollX -30; scrollX always falls in
        // -30..-1, so the strip starts left of the clip.
        int scrollStep = (config[2] * 30) / 600;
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
            canvas.drawRegion(game.spriteSheet.images[505], tileX, 53.0f, 0, 0, tileWidth, game.spriteSheet.images[505].getHeight());
            tileX += tileWidth;
            remaining -= tileWidth;
        } while (remaining > 0);
        canvas.resetClip();
        // flags[3] is a divisor here and must not be zero.
        int percent = (config[2] * 100) / config[3];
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
        game.drawNumber(canvas, 12, config[10] / 10, panelX + 4, 53, 0, 1);
        canvas.setClip(panelX + 2, 33.0f, 103.0f, 50.0f);
        canvas.setClip(panelX + 2, 53.0f, 103.0f, 30.0f);
        for (int i = 0; i < this.armyList.size; i++) {
            int[] object = (int[]) this.armyList.items[i];
            // Objects sit a tenth of their progress distance from the base point. Example:
            // object[1] = 500 with flags[2] = 300 gives a shift of -20.
            int shift = ((object[1] - config[2]) * -10) / 100;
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
                    GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[94], game.spriteSheet.images[504], 0);
                    int[] pending = findPendingEvent();
                    // The progress bar only shows over the object tied to the pending event, in
                    // state 3, and not once it is lifting.
                    if (pending != null && pending[1] == object[1] && config[0] == 3 && object[5] != 1) {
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
            int frame = (config[1] % (16)) / 4;
            int offsetX = 0;
            int offsetY = 0;
            int facing = 2;
            boolean withEffect = false;
            if (i == 0) {
                if (config[0] == 1) {
                    offsetX = GameScreen.interpolate(config[1], spawnRange[0], spawnRange[1], 40, 0, true);
                    pose = (i * 15) + 0;
                    facing = 2;
                } else if (config[0] == 3) {
                    int tick = config[1];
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
                } else if (config[0] == 4) {
                    int tick = config[1];
                    if (tick < closeDurations[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        frame = (tick % (12)) / 6;
                        facing = 2;
                        pose = 12;
                    }
                } else if (config[0] == 5) {
                    int tick = config[1];
                    if (tick < endRange[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        frame = (tick % (8)) / 2;
                        offsetX = GameScreen.interpolate(config[1], endRange[0], endRange[1], 0, 100, true);
                        withEffect = true;
                        facing = 1;
                    }
                } else if (config[0] == 6) {
                    if (config[1] < eventFrames[0]) {
                        facing = 2;
                        frame = 0;
                    } else {
                        facing = 2;
                        frame = 1;
                        pose = 10;
                    }
                } else if (config[0] == 99) {
                    // The last argument is false here, unlike the slide-in calls, so the walk
                    // keeps going past bonusRange[0].
                    offsetX = GameScreen.interpolate(config[1], 0, bonusRange[0], 0, -141, false);
                    facing = 2;
                } else if (config[0] == 100) {
                    offsetX = 100;
                    frame = 0;
                    facing = 2;
                }
            } else if (config[0] == 1) {
                offsetX = (GameScreen.interpolate(config[1], spawnRange[0], spawnRange[1], 40, 0, true) + (i * 15)) + 0;
                facing = 2;
            } else if (config[0] == 2) {
                offsetX = (i * 15) + 0;
                facing = 2;
            } else if (config[0] == 3) {
                offsetX = (i * 15) + 0;
                frame = (config[1] % (12)) / 6;
                facing = 2;
                pose = 9;
            } else if (config[0] == 4) {
                offsetX = (i * 15) + 0;
                frame = 0;
                facing = 2;
            } else if (config[0] == 5) {
                int queueX = (i * 15) + 0;
                int tick = config[1];
                if (tick < endRange[0]) {
                    facing = 2;
                    frame = 0;
                    offsetX = queueX + 0;
                } else {
                    frame = (tick % (8)) / 2;
                    offsetX = GameScreen.interpolate(config[1], endRange[0], endRange[1], 0, 100, true) + queueX;
                    facing = 1;
                    pose = 0;
                }
            } else if (config[0] == 6) {
                offsetX = (i * 15) + 0;
                frame = 0;
                facing = 2;
            } else if (config[0] == 99) {
                offsetX = (GameScreen.interpolate(config[1], 0, bonusRange[0], 0, -141, false) + (i * 15)) + 0;
                facing = 2;
            } else if (config[0] == 100) {
                offsetX = ((((i * 15) + 0) + 100) + 0);
                frame = 0;
                facing = 2;
            }
            showSprite(pose, staff, frame, facing, config[1]);
            drawPointersFlat(canvas, panelX + 71 + offsetX, offsetY + 81);
            if (withEffect) {
                // Each 18-tick cycle has six 3-tick frames, and the effect only shows during the
                // first three.
                int effectFrame = (config[1] % (18)) / 3;
                if (effectFrame < 3) {
                    // facing / 2 maps facing 1 to row 0 and facing 2 to row 1 of the offset table.
                    int effectX = City.effectOffsets[facing / 2][effectFrame][0];
                    int effectY = City.effectOffsets[facing / 2][effectFrame][1];
                    game.effectSheet.animations[8].draw(canvas, (effectX + panelX + 71 + offsetX), (effectY + 0 + 81 + offsetY), game.effectSheet.images, (facing / 2 * 3) + effectFrame);
                }
            }
            // The balloon only shows above the lead once state 4 has passed its first
            // closeDurations[0] ticks.
            if (i == 0 && config[0] == 4 && config[1] >= closeDurations[0]) {
                game.drawText(canvas, bannerTexts[config[8]], panelX + 71 + offsetX, (offsetY + 81) - 45, GameMessage.textColor);
            }
        }
        for (int i = 0; i < this.armyList.size; i++) {
            int[] object = (int[]) this.armyList.items[i];
            int shift = ((object[1] - config[2]) * -10) / 100;
            // Type 1 objects are drawn after the staff so they overlap them.
            if (object[0] != 0) {
                if (object[0] == 1) {
                    int x = object[2] + panelX + 71 + shift;
                    if (GameScreen.overlapsRange(x - 10, 61, 20, 20, panelX, 51, 107, 34, true)) {
                        int spriteFrame = (2 * (1 - object[7])) + 0;
                        if (object[5] != 1) {
                            int[] pending = findPendingEvent();
                            int y = 81;
                            if (pending != null && pending[1] == object[1] && config[0] == 6 && config[1] >= eventFrames[0]) {
                                x += object[7] == 1 ? 1 : 0;
                                x += 16;
                                y = 81 + -17;
                            }
                            GameScreen activeGame = game;
                            GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[77], game.spriteSheet.images[422], spriteFrame);
                            if (pending != null && pending[1] == object[1] && config[0] == 6 && config[1] >= eventFrames[1]) {
                                // The item image rises on an arc that starts at eventFrames[1] and
                                // runs for eventFrames[2] - eventFrames[1] ticks.
                                int lift = -((int) GameScreen.rampSum(6.0f, eventFrames[2] - eventFrames[1], config[1] - eventFrames[1]));
                                canvas.drawImage(game.spriteSheet.images[148], (x - 14), (y - 20) + lift);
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
                int digitWidth = game.spriteSheet.animations[numberSprite].getFrame(0, 0)[4];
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
                GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[71], game.spriteSheet.images[413], spriteFrame);
            } else if (effect[0] == 3) {
                drawIcon(canvas, (effect[3] + -8), (effect[4] + (-GameScreen.easeInterpolate(0, 7, retryRange[0], effect[1], 100))) + -16, ShopItem.slotIds[effect[5]], effect[6]);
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
        // A rouletteState[0] of 0 means no banner. A value of 1 grows it open, 2 shows the three
        // slots, and 3 or more scrolls product names.
        if (rouletteState[0] == 0) {
            return;
        }
        GameObject current = actionQueue.getCurrent();
        // Drawn only over a type 6 object while the game mode is idle, or over a type 7 object
        // while the grid position is idle.
        if ((current.getType() == 6 || current.getType() == 7) && ((current.getType() != 6 || game.displayHandler.mode == 0) && (current.getType() != 7 || game.cameraController.mode == 0))) {
            ScreenManager screen = ScreenManager.getInstance();
            int titleWidth = 111;
            if (rouletteState[0] == 1) {
                // Grows from 11 to 111 pixels over bonusIds[last] ticks, which is 4.
                titleWidth = GameScreen.interpolate(rouletteState[1], 0, spinStartFrames[spinStartFrames.length - 1], 11, 111, true);
            }
            int titleX = (screen.getWidth() / 2) - (titleWidth / 2);
            int titleY = (screen.getHeight() / 2) - 36;
            canvas.setColor(Canvas2.rgba(254, 254, 254, 210));
            canvas.drawRect(titleX - 3, titleY, titleWidth - 1, 21.0f);
            canvas.setColor(Canvas2.rgba(255, 200, 153, 210));
            canvas.fillRect((titleX - 3) + 1, titleY + 1, titleWidth - 2, 20.0f);
            canvas.setColor(Canvas2.rgb(0, 0, 0));
            if (rouletteState[0] >= 2) {
                canvas.setColor(Canvas2.rgb(151, 62, 5));
                canvas.drawString("幸运活动", (screen.getWidth() / 2), titleY + 5, 2);
            }
            int boxWidth = 226;
            if (rouletteState[0] == 1) {
                boxWidth = GameScreen.interpolate(rouletteState[1], 0, spinStartFrames[spinStartFrames.length - 1], 22, 226, true);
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
            if (rouletteState[0] == 2) {
                int slot = 0;
                while (slot < 3) {
                    int slotX = ((screen.getWidth() / 2) - 27) + (slot * 18);
                    int slotY = boxY + 11;
                    canvas.drawRegion(game.spriteSheet.images[565], slotX, slotY, 18, 0, 18, 7);
                    if (rouletteState[1] >= resultDelays[0]) {
                        // A new spark frame comes every 3 ticks from resultDelays[0], so the
                        // sparks end by tick 29.
                        int sparkFrame = (rouletteState[1] - resultDelays[0]) / 3;
                        if (sparkFrame <= 2) {
                            GameScreen activeGame = game;
                            GameScreen.drawSpriteLayer(canvas, slotX + 9, slotY + 3, game.effectSheet.animations[1], game.effectSheet.images[6], sparkFrame);
                        }
                    }
                    slot++;
                }
            } else if (rouletteState[0] != 1) {
                // Each name takes 3 + 12 + 3 = 18 pixels; step and total are in hundredths of a
                // pixel.
                int cycleLength = comboRange[0] + comboRange[1] + comboRange[2];
                int step = cycleLength * 100;
                // featuredProducts must not be empty here, because total is used as a divisor
                // below.
                int total = step * animations.size;
                canvas.setClip(boxX + 2, boxY + 2, 222.0f, 24.0f);
                // the product names scroll by twice so the list wraps around without a gap
                for (int pass = 0; pass < 2; pass++) {
                    for (int n = 0; n < animations.size; n++) {
                        // Example: with 2 names total is 3600; at rouletteState[2] = 900 the first
                        // name sits at -27 on the first pass and at 9 on the second.
                        int lineY = ((n * step) - (total - (rouletteState[2] % total))) / 100;
                        if (pass == 1) {
                            lineY += total / 100;
                        }
                        // Only lines that fall in the 24-pixel box, plus a small margin, are
                        // drawn.
                        if (lineY + 12 >= -3 && lineY <= 15) {
                            int[] entry = (int[]) animations.items[n];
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

    /*
     * Holds the running state of one city session and writes it into the save records of the shared
     * game screen. Static fields such as screen positions are scratch buffers that every instance
     * shares.
     */

    /**
     * Writes each part of the state into its own byte record at odd offsets from saveOffset (1 to
     * 17), then commits once at the end. If any write throws, the earlier records are already
     * replaced but writeSave is never reached. Each record's byte layout is fixed by the order of
     * the writes below.
     */
    public final void save() throws IOException {
        ByteArrayOutputStream stream1 = null;
        ByteArrayOutputStream stream2 = null;
        ByteArrayOutputStream stream3 = null;
        ByteArrayOutputStream stream4 = null;
        ByteArrayOutputStream stream5 = null;
        ByteArrayOutputStream stream6 = null;
        ByteArrayOutputStream stream7 = null;
        ByteArrayOutputStream stream8 = null;
        ByteArrayOutputStream stream9 = null;
        ByteArrayOutputStream stream10 = null;

        try {
            stream1 = new ByteArrayOutputStream();

            for(int index = 0; index < game.images.length; ++index) {
                StreamUtil.writeShort(stream1, (short)game.images[index].state);
            }

            game.backupData.entries[GameScreen.saveOffset + 1] = stream1.toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its bytes. The record is taken from
            // toByteArray before this runs.
            if (stream1 != null) {
                stream1.close();
            }

        }

        try {
            stream2 = new ByteArrayOutputStream();

            for(int index = 0; index < game.paths.length; ++index) {
                Store shelf = game.paths[index];
                StreamUtil.writeShort(stream2, (short)shelf.state);
                StreamUtil.writeShort(stream2, (short)shelf.level);
            }

            game.backupData.entries[GameScreen.saveOffset + 3] = stream2.toByteArray();
        } finally {
            if (stream2 != null) {
                stream2.close();
            }

        }

        try {
            stream3 = new ByteArrayOutputStream();

            for(int index = 0; index < game.dialogs.length; ++index) {
                Stall stall = game.dialogs[index];
                StreamUtil.writeShort(stream3, (short)stall.state);
                StreamUtil.writeShort(stream3, (short)stall.visitors);
                // The saved count is the base count plus every placed tile, in any area, whose
                // stall has the same kind.
                int stallCount = stall.upgradeLevel;

                // count the placed tiles of every area that hold a stall of the same kind
                for(int areaIndex = 0; areaIndex < game.activeScenes.length; ++areaIndex) {
                    GameMap area = game.activeScenes[areaIndex];

                    for(int tileIndex = 0; tileIndex < area.characters.size; ++tileIndex) {
                        Stall placed = ((MapTile)area.characters.items[tileIndex]).getLinked();
                        if (placed != null && placed.type == stall.type) {
                            ++stallCount;
                        }
                    }
                }

                StreamUtil.writeShort(stream3, (short)stallCount);
            }

            game.backupData.entries[GameScreen.saveOffset + 5] = stream3.toByteArray();
        } finally {
            if (stream3 != null) {
                stream3.close();
            }

        }

        // the first idle staff member carrying flag 64 is saved in a record of its own
        Staff specialStaff = null;

        for(int index = 0; index < buildings.size; ++index) {
            Staff staff = (Staff)buildings.items[index];
            if (staff.state == 0 && BitUtil.has(staff.flags, 64)) {
                specialStaff = staff;
                break;
            }
        }

        if (specialStaff != null) {
            try {
                stream4 = new ByteArrayOutputStream();
                StreamUtil.writeShort(stream4, (short)specialStaff.entryId);
                StreamUtil.writeInt(stream4, specialStaff.elapsed);
                StreamUtil.writeLong(stream4, specialStaff.totalScore);

                for(int index = 0; index < specialStaff.growth.length; ++index) {
                    // Clamped before the short cast so large values save as 32767 instead of
                    // wrapping negative. Negative values pass through unchanged.
                    StreamUtil.writeShort(stream4, (short)GameScreen.minInt(specialStaff.growth[index], 32767));
                }

                StreamUtil.writeInt(stream4, specialStaff.experience);

                for(int index = 0; index < specialStaff.skillCaps.length; ++index) {
                    StreamUtil.writeShort(stream4, (short)GameScreen.minInt(specialStaff.skillCaps[index], 32767));
                }

                StreamUtil.writeInt(stream4, specialStaff.level);
                StreamUtil.writeInt(stream4, specialStaff.fatigue);
                StreamUtil.writeShort(stream4, (short)specialStaff.viewX);
                StreamUtil.writeShort(stream4, (short)specialStaff.viewY);
                StreamUtil.writeShort(stream4, (short)specialStaff.subMode);
                StreamUtil.writeShort(stream4, (short)specialStaff.facilityId);

                for(int index = 0; index < specialStaff.counters.length; ++index) {
                    StreamUtil.writeShort(stream4, (short)specialStaff.counters[index]);
                }

                game.backupData.entries[GameScreen.saveOffset + 7] = stream4.toByteArray();
            } finally {
                if (stream4 != null) {
                    stream4.close();
                }

            }
        }

        try {
            stream5 = new ByteArrayOutputStream();
            // The count is written ahead of the entries, so this filter must match the one in the
            // loop below or the record would claim the wrong number of entries.
            int staffCount = 0;

            for(int index = 0; index < buildings.size; ++index) {
                Staff staff = (Staff)buildings.items[index];
                if (staff.state == 0 && !BitUtil.has(staff.flags, 64)) {
                    ++staffCount;
                }
            }

            StreamUtil.writeShort(stream5, (short)staffCount);

            for(int index = 0; index < buildings.size; ++index) {
                Staff staff = (Staff)buildings.items[index];
                if (staff.state == 0 && !BitUtil.has(staff.flags, 64)) {
                    StreamUtil.writeShort(stream5, (short)staff.entryId);
                    StreamUtil.writeInt(stream5, staff.elapsed);
                    StreamUtil.writeLong(stream5, staff.totalScore);

                    for(int skillIndex = 0; skillIndex < staff.growth.length; ++skillIndex) {
                        StreamUtil.writeShort(stream5, (short)GameScreen.minInt(staff.growth[skillIndex], 32767));
                    }

                    StreamUtil.writeInt(stream5, staff.experience);

                    for(int skillIndex = 0; skillIndex < staff.skillCaps.length; ++skillIndex) {
                        StreamUtil.writeShort(stream5, (short)GameScreen.minInt(staff.skillCaps[skillIndex], 32767));
                    }

                    StreamUtil.writeInt(stream5, staff.level);
                    StreamUtil.writeInt(stream5, staff.fatigue);
                    StreamUtil.writeShort(stream5, (short)staff.viewX);
                    StreamUtil.writeShort(stream5, (short)staff.viewY);
                    StreamUtil.writeShort(stream5, (short)staff.subMode);
                    StreamUtil.writeShort(stream5, (short)staff.facilityId);

                    for(int historyIndex = 0; historyIndex < staff.counters.length; ++historyIndex) {
                        StreamUtil.writeShort(stream5, (short)staff.counters[historyIndex]);
                    }
                }
            }

            game.backupData.entries[GameScreen.saveOffset + 9] = stream5.toByteArray();
        } finally {
            if (stream5 != null) {
                stream5.close();
            }

        }

        try {
            stream6 = new ByteArrayOutputStream();
            StreamUtil.writeInt(stream6, gridPosition[0]);
            StreamUtil.writeInt(stream6, stats[46]);
            StreamUtil.writeInt(stream6, stats[47]);
            StreamUtil.writeInt(stream6, stats[48]);
            StreamUtil.writeInt(stream6, stats[49]);
            // Unlocks carry a length prefix. The facility and achievement records below do not, so
            // their entry counts are implied by the record length.
            StreamUtil.writeShort(stream6, (short)game.unlocks.length);

            for(int index = 0; index < game.unlocks.length; ++index) {
                StreamUtil.writeBoolean(stream6, game.unlocks[index] > 0);
            }

            // Stored as a third of the running total, capped. For example, totals[2] = 30000 gives
            // 10000, which is cut to 8000.
            long total2 = GameScreen.minLong(this.bonusValues[2] / 3L, (long)startValues[2]);
            long total3 = GameScreen.minLong(this.bonusValues[3] / 3L, (long)startValues[3]);
            long total4 = GameScreen.minLong(this.bonusValues[4] / 3L, (long)startValues[4]);
            StreamUtil.writeLong(stream6, total2);
            StreamUtil.writeLong(stream6, total3);
            StreamUtil.writeLong(stream6, total4);
            game.backupData.entries[GameScreen.saveOffset + 11] = stream6.toByteArray();
        } finally {
            if (stream6 != null) {
                stream6.close();
            }

        }

        try {
            stream7 = new ByteArrayOutputStream();

            for(int index = 0; index < game.badges.length; ++index) {
                ShopItem shopItem = game.badges[index];
                StreamUtil.writeShort(stream7, (short)shopItem.state);
                StreamUtil.writeShort(stream7, (short)shopItem.count);
                StreamUtil.writeShort(stream7, (short)shopItem.currentLevel);
            }

            game.backupData.entries[GameScreen.saveOffset + 13] = stream7.toByteArray();
        } finally {
            if (stream7 != null) {
                stream7.close();
            }

        }

        try {
            stream8 = new ByteArrayOutputStream();

            for(int index = 0; index < game.events.length; ++index) {
                StreamUtil.writeBoolean(stream8, game.events[index].state == 1);
            }

            game.backupData.entries[GameScreen.saveOffset + 15] = stream8.toByteArray();
        } finally {
            if (stream8 != null) {
                stream8.close();
            }

        }

        try {
            stream9 = new ByteArrayOutputStream();

            for(int index = 0; index < game.sprites2.length; ++index) {
                StreamUtil.writeBoolean(stream9, game.sprites2[index].state == 1);
            }

            game.backupData.entries[GameScreen.saveOffset + 17] = stream9.toByteArray();
        } finally {
            if (stream9 != null) {
                stream9.close();
            }

        }

        // One commit after all records are in place, so the records in one save come from the same
        // moment.
        game.writeSave();
    }

    public final void drawOverlay(Canvas2 canvas) {
        // Nothing is drawn once fadeCount reaches 80.
        if (this.elapsedTicks < 80) {
            // Read once so every branch in this frame sees the same placing state.
            boolean placingNow = this.hasSelection;
            // grid rows are indexed by y and columns by x, so x is checked against the row
            // length and y against the row count.
            if (placingNow && pendingCost[0] >= 0 && pendingCost[0] < game.grid[0].length && pendingCost[1] >= 0 && pendingCost[1] < game.grid.length) {
                Unit info = TownMap.getCell(pendingCost[0], pendingCost[1]).getMapchipData().getTarget();
                // A tile whose category kind is 7 and lacks flag 64 gets no highlight. Empty tiles
                // do get one.
                if (!(info != null && info.getCellInfo().groupId == 7 && !BitUtil.has(info.flags, 64))) {
                    this.toScreenPos(TownMap.tilePositions[pendingCost[1]][pendingCost[0]], dayRewards);

                    // Draws the same frame on layers 4 to 7.
                    for(int layer = 0; layer < 4; ++layer) {
                        GameScreen.drawSpriteLayer(canvas, dayRewards[0], dayRewards[1], game.spriteSheet.animations[31], game.spriteSheet.images[350], layer + 4);
                    }
                }

                if ((game.cameraController.mode == 0 || game.cameraController.mode == 1 || game.cameraController.mode == 15) && this.actionQueue.getCurrent().getType() == 7 && !this.hasPendingNotice()) {
                    if (Shelf.messageIndex != 10) {
                        int slot = Shelf.messageIndex;
                    }

                    HitArea insets = HitArea.obtain(8);
                    insets.setInsets(10, 10, 10, 10);
                    // The vertical offset works out to screenPos[1] + 39, the same placement as
                    // the icon used in area mode below.
                    ScreenManager.registerButton(canvas, 31, dayRewards[0] + 20, dayRewards[1] - 18 + 0 + 57, game.spriteSheet.animations[127], 0, 20, insets);
                }
            }

            GameMap area = game.getCurrentStage();
            // Area cursors apply only when not placing, when the cursor lies in the current area,
            // and when its area cell can be resolved into areaCell.
            if (area != null && !placingNow && area.contains(pendingCost) && area.isInsideDouble(hoverTile)) {
                if (game.displayHandler.mode != 1 && game.displayHandler.mode != 6) {
                    ObjectList tiles = MapTile.tilesAt(hoverTile[0], hoverTile[1], area);
                    if (tiles.size > 0) {
                        boolean showCursor;
                        MapTile tile;
                        // a lone tile flagged 2048 with variant 2 gets no cursor
                        if (tiles.size == 1 && BitUtil.has((tile = (MapTile)tiles.items[0]).getType().flags, 2048) && tile.getType().getKind().variant == 2) {
                            showCursor = false;
                        } else {
                            showCursor = true;
                        }

                        if (showCursor) {
                            CityScreen.drawCellMarker(canvas, hoverTile[0], hoverTile[1], true, 0, false, game.displayHandler.colCount);
                        }
                    }
                } else if (!this.hasPendingNotice()) {
                    // cornerGrid holds one point per 2x2 block of area cells. An odd x moves right
                    // and down by half a cell, and an odd y moves right and up. For example, cell
                    // (3, 5) starts from corner (1, 2) and ends 40 px right with no vertical
                    // change.
                    this.toScreenPos(area.pointGrid[hoverTile[1] / 2][hoverTile[0] / 2], dayRewards);
                    if (hoverTile[0] % 2 == 1) {
                        dayRewards[0] += 20;
                        dayRewards[1] += 10;
                    }

                    if (hoverTile[1] % 2 == 1) {
                        dayRewards[0] += 20;
                        dayRewards[1] -= 10;
                    }

                    HitArea insets = HitArea.obtain(8);
                    insets.setInsets(10, 10, 10, 10);
                    ScreenManager.registerButton(canvas, 31, dayRewards[0] + 20, dayRewards[1] - 22 + 61, game.spriteSheet.animations[127], 0, 20, insets);
                }
            }

            GameObject active = GameTicker.getInstance().getCurrent();
            if (active.getType() == 6 || active.getType() == 7) {
                // The kind-6 cursor is drawn 10 px higher than the kind-7 cursor.
                this.toScreenPos(cursorPoint, dayRewards);
                int offsetY;
                if (active.getType() == 6) {
                    offsetY = -10;
                } else {
                    offsetY = 0;
                }

                boolean blocked;
                if (placingNow) {
                    if (game.cameraController.mode == 1 || game.cameraController.mode == 15) {
                        // State 1 checks the unit being placed, and state 15 checks the previously
                        // placed unit. Other placing states never show the blocked mark.
                        Unit target = game.cameraController.mode == 1 ? Unit.targetUnit : Unit.lastUnit;
                        blocked = !TownMap.isInside(pendingCost[0], pendingCost[1]) || !Controller.canPlaceAt(target, pendingCost);
                    } else {
                        blocked = false;
                    }
                } else if (game.displayHandler.mode == 1) {
                    blocked = !game.getCurrentStage().contains(pendingCost[0], pendingCost[1]) || !CityScreen.canPlace(CityScreen.getSelectedItem(), game.getCurrentStage(), false);
                } else {
                    blocked = false;
                }

                if (blocked) {
                    // The blocked mark is centred about 11 px up and left of the cursor point. It
                    // is drawn first so the cursor image lands on top of it.
                    canvas.drawImage(game.spriteSheet.images[142], dayRewards[0] - 11, dayRewards[1] - 11 + offsetY);
                }

                canvas.drawImage(game.spriteSheet.images[80], dayRewards[0], offsetY + dayRewards[1]);
            }
        }
    }

    /**
     * When requirements are disabled, this always returns true. Otherwise stats[15] must reach the
     * amount, and an equal value counts as met.
     */
    public final boolean canApply(int amount) {
        return !Unit.musicEnabled || this.config[15] >= amount;
    }

    /*
     * Per-map battle and town state. game is static, so every instance reads and writes the same
     * shared grid and actor arrays.
     */

    /**
     * Tries to put one type-3 actor on a free cell next to a type-2 actor. Returns true only when
     * one was created. It stays false when feature 1 or Unit.musicEnabled is off, when the cap
     * is reached, when the roll fails, or when no cell qualifies.
     */
    public final boolean trySpawnEnemy() {
        if (hasFlag(1L) && Unit.musicEnabled) {
            Upgrade upgrade = getCurrentSetting();
            int row = 0;
            // row counts the type-3 actors already on the map; nothing spawns once it reaches
            // Upgrade.getMaxLevel().
            for (int i = 0; i < actors.size; i++) {
                row = ((Lot) actors.items[i]).type == 3 ? row + 1 : row;
            }
            if (row < Upgrade.getMaxLevel()) {
                int[] progress = upgrade.getRangeForProgress();
                // The percent chance moves from progress[0] toward progress[1] as that count goes
                // from zero to the cap. The current setting therefore decides whether more
                // existing actors make the next one likelier or rarer.
                int chance = GameScreen.interpolate(row, 0, Upgrade.getMaxLevel(), progress[0], progress[1],
                                        true);
                // When stats[28] is zero or below, the roll is skipped, but a spawn still needs a
                // free candidate cell.
                boolean forced = (stats[28] <= 0);
                if (GameScreen.randomInt(100) < chance || forced) {
                    // candidateCells is shared scratch, so it must start empty or cells from an
                    // earlier call could be picked.
                    if (newcomers.size > 0) {
                        newcomers.clear();
                    }
                    // Pass 0 takes flagged cells, pass 1 kind 2, pass 2 kind 0; past the first pass the search goes on only half the time
                    for (int pass = 0; pass < 3;
                                                    pass++) {
                        // A later pass runs only when the earlier ones found nothing, so flagged
                        // cells always win over kind 2, and kind 2 over kind 0.
                        if (newcomers.size > 0) {
                            break;
                        }
                        if (pass == 1 && GameScreen.randomInt(100) < 50) {
                            break;
                        }
                        for (int i = 0; i < actors.size; i++) {
                            Lot enemy = (Lot) actors.items[i];
                            if (enemy.type == 2) {
                                for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
                                    int finalX = enemy.position[0] + GameScreen.dirs4[dir][0];
                                    int finalY = enemy.position[1] + GameScreen.dirs4[dir][1];
                                    // The width is taken from grid[0].length, which holds only
                                    // while every row has the same length.
                                    if (finalX >= 0 && finalX < game.grid[0].length && finalY >= 0 && finalY < game.grid.length) {
                                        TownTile candidateTile = game.grid[finalY][finalX];
                                        Unit chip = candidateTile.getMapchipData().getTarget();
                                        if (chip != null) {
                                            boolean add = false;
                                            if (pass == 0 && BitUtil.has(chip.getCellInfo().flags, 64)) {
                                                add = true;
                                            } else if (pass ==
                                                    1 && chip.getCellInfo().groupId == 2) {
                                                add = true;
                                            } else if (pass == 2 && chip.getCellInfo().groupId == 0) {
                                                add = true;
                                            }
                                            if (add) {
                                                boolean isSpawned = false;
                                                // A cell that already holds any actor, including the
                                                // type-2 ones being searched around, is not a
                                                // candidate.
                                                for (int j = 0; j < actors.size; j++) {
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
                                                    for (int j = 0; j < resources.size; j++) {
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
                                                    newcomers.add(candidateTile);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newcomers.size > 0) {
                        ObjectList adjobjs = newcomers;
                        int randidx = GameScreen.randomInt(newcomers.size);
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
                if (chip != null && data.offset == 0 && BitUtil.has(chip.flags, 2) && (tile.occupant == null || (tile.occupant.type != 2
                                                                && tile.occupant.type != 3))) {
                    long valen = 0;
                    long devan = 0;
                    int[] values = tile.getActiveStats();
                    // Weighted average of the active stats. For example, values {100, 200} with
                    // weights {1, 3} give (100 + 600) / 4 = 175. With all weights zero the average
                    // is 0, which never passes a threshold.
                    for (int i = 0; i < values.length; i++) {
                        devan += (long) chip.defenseTable[i];
                        valen += (long) (values[i] * chip.defenseTable[i]);
                    }
                    int average = devan > 0 ? (int) (valen / devan) : 0;
                    int levelup = BitUtil.has(data.flags, 32)
                            ? bonusThresholds[chip.typeId] : levelCosts[chip.typeId];
                    if (chip.typeId <= 3
                                            && average > levelup) {
                        Unit newChip = Upgrade2
                                                .findUnit(chip.getCellInfo(), chip.typeId + 1, chip);
                        // The next level needs an existing unit for typeId + 1. It must also be
                        // within the cell's maxLevel, unless flag 32 is set or Unit.cheatMode is
                        // on.
                        if (newChip != null
                                                    && (BitUtil.has(data.flags, 32)
                                                                    || Unit.cheatMode
                                                                    || newChip.typeId <= chip.getCellInfo()
                                                                                    .maxLevel)) {
                            // The current unit's cooldown is the price. hasFlag decides whether it
                            // can be paid, and setPriority charges it only after the unit is
                            // placed.
                            int cost = chip.cooldown;
                            if (hasFlag(cost)) {
                                Unit.placeUnit(x, y, newChip, true, Unit.soundEnabled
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
        if (Unit.soundEnabled) {
            config[15] = GameScreen.maxOf(config[15] - p, 0);
        }
    }

    /**
     * Adds ad to progressValues[16], kept within 1 to 100, so even a large negative ad leaves it
     * at 1.
     */
    public final void addProgress(int ad) {
        config[16] = GameScreen.clamp(config[16] + ad, 1, 100);
        // progressValues[18] is a one-shot latch. The message, badge label and achievement 15 fire
        // only the first time the value reaches 100, and never again while the latch stays 1.
        if (config[18] == 0 && config[16] >= 100) {
            GameMessage msg = new GameMessage(74);
            // When progressValues[3] is -1, the subject is the last entry of game.actors, so that
            // array must not be empty then.
            msg.staff = config[3] != -1 ? findBuilding(config[3])
                            : BattleScreen.game.actors[BattleScreen.game.actors.length - 1];
            GameScreen.postMessage(msg);
            ShopItem badge = BattleScreen.game.badges[0];
            BattleScreen.game.addLabelEntry(2, badge.name);
            Achievement.applyProgress(15, 1);
            Achievement.trigger(15);
            config[18] = 1;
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
                                        int pt = chipData.attackRange[pi];
                                        if (pt != 0) {
                                            // Per-mille chance rising from 200 at |growth| 1 to
                                            // 500 at |growth| 10. A locked tile triples the step
                                            // and always hits, since randomInt(1000) is always
                                            // below 1000.
                                            int chance = GameScreen.interpolate(Math.abs(pt), 1, 10,
                                                                            200, 500, true);
                                            if (chip.locked) {
                                                pt = pt * 3;
                                                chance = 1000;
                                            }
                                            if (GameScreen.randomInt(1000) < chance) {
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
                                            int pt = chipData.attackRange[pi]
                                                                            + ((v1[pi] - v2[pi]) / 50);
                                            // A zero step with a gap can still become +1 by
                                            // chance. The chance runs from about 1 percent at a
                                            // gap of 1 up to 100 percent at a gap of 1000.
                                            if (pt == 0 && v1[pi] > v2[pi]) {
                                                int chance = GameScreen.interpolate(
                                                                                        v1[pi] - v2[pi], 1000, 1,
                                                                                        100, 1, true);
                                                if (GameScreen.randomInt(100) < chance) {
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
        if (Unit.soundEnabled && Job.jobOne.state == 3) {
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
                                                    && chip2.getCellInfo().groupId == 0) {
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
                                                                && tmap.getCellInfo().groupId != 2) {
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
                Unit.placeUnit(emptyTile.position,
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
                                                        && chip2.getCellInfo().groupId == 0) {
                            for (int i2 = 0; i2 < GameScreen.dirs4.length; i2++) {
                                int xs = GameScreen.dirs4[i2][0] + x;
                                int ys = GameScreen.dirs4[i2][1] + y;
                                if (xs >= 0 && xs < game.grid[0].length
                                                                && ys >= 0 && ys < game.grid.length) {
                                    if (BitUtil.has(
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
                                                                            && BitUtil.has(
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
                    Unit.placeUnit(emptyTile.position,
                                            Unit.spawnUnit, true, 1, -1, null, true, false);
                } else {
                    // Last choice: rate every placeable tile by its surroundings and pick one with falling chance
                    if (flaggedCells.size > 0) {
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
                    if (flaggedCells.size == 0) {
                        continue;
                    }
                    for (int ii = 0; ii < flaggedCells.size; ii++) {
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
                                                                || BitUtil.has(tmap.flags, 16))
                                                                && tmap != null
                                                                && !BitUtil.has(tmap.flags, 4)) {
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
                                if (!(BitUtil.has(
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
                                if (!(BitUtil.has(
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
                                if (BitUtil.has(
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
                                if (!(BitUtil.has(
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
                                                    i2 < flaggedCells.size - 1; i2++) {
                        for (int j = flaggedCells.size - 1; j > i2; j--) {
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
                                                    i2 < flaggedCells.size; i2++) {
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
                            Unit.placeUnit(selected.position,
                                                    Unit.spawnUnit, true, 1, -1, null, true,
                                                    false);
                            setPriority(cost);
                        }
                    }
                }
            }
        }
        upgradeBuildings();
        if (Unit.soundEnabled) {
            markConnected();
        }
        // Type-2 actors first take stats from the resident of the tile they stand on. Every
        // actor's rating is then refreshed, after all of this turn's placements and upgrades.
        for (int i = 0; i < actors.size; i++) {
            Lot Object = (Lot) actors.items[i];
            if (Object.type == 2) {
                Object.refreshStats(game.grid[Object.position[1]][Object.position[0]].resident);
            }
            Object.updateRating();
        }
    }

    public final void markConnected() {
        // Reset the marks on all lots; lots left unmarked below are cleared.
        for (int i = 0; i < actors.size; i++) {
            Lot lot = (Lot) actors.items[i];
            lot.dirty = false;
        }

        for (int ty = 0; ty < game.grid.length; ty++) {
            for (int tx = 0; tx < game.grid[ty].length; tx++) {
                Unit grid = game.grid[ty][tx].getMapchipData().getTarget();
                if (grid != null) {
                    Upgrade2 j=grid.getCellInfo();
                    if (j.groupId==9) {
                        boolean flag = false;
                        for (int i = 0; i < actors.size; i++) {
                            Lot lot = (Lot) actors.items[i];
                            // The !dirty test lets each unit claim just one lot, so a second lot
                            // of the same type on the same tile stays unmarked and is cleared
                            // below.
                            if (!lot.dirty && lot.type == 0 && lot.position[0] == tx && lot.position[1] == ty) {
                                lot.dirty = true;
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            Lot lot2 = Lot.create(0, tx, ty, null);
                            lot2.dirty = true;
                        }
                    }
                    if (j.groupId==6) {
                        boolean flag = false;
                        for (int k = 0; k < actors.size; k++) {
                            Lot lot = (Lot) actors.items[k];
                            if (!lot.dirty && lot.type == 1 && lot.position[0] == tx && lot.position[1] == ty) {
                                lot.dirty = true;
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            Lot lot6 = Lot.create(1, tx, ty, null);
                            lot6.dirty = true;
                        }
                    }
                }
            }
        }
        // Lots held as a scene's current stage are kept even when no unit sits on their tile.
        if (game.activeScenes != null) {
            for (int l = 0; l < game.activeScenes.length; l++) {
                Lot lot = game.activeScenes[l].currentStage;
                if (lot != null)
                    lot.dirty = true;
            }
        }
        // A type-3 lot is kept only while its tile holds a unit with flag 64 or of kind 2 or 0.
        for (int i1 = 0; i1 < actors.size; i1++) {
            Lot lot = (Lot) actors.items[i1];
            if (lot.type == 3) {
                Unit ballObject = game.grid[lot.position[1]][lot.position[0]].getMapchipData().getTarget();
                if (ballObject != null && (BitUtil.has(ballObject.getCellInfo().flags, 64) || ballObject.getCellInfo().groupId==2 || ballObject.getCellInfo().groupId==0))
                    lot.dirty = true;
            }
        }
        // Walked from the end, so removing the entry at the current index leaves the entries still
        // to visit in place. Only types 0, 1 and 3 are cleared; lots of other types survive
        // unmarked.
        for (int j1 = actors.size - 1; j1 >= 0; j1--) {
            Lot lot = (Lot) actors.items[j1];
            if (lot.type == 0 && !lot.dirty)
                clearTile(lot, false);
            else if (lot.type == 1 && !lot.dirty)
                clearTile(lot, false);
            else if (lot.type == 3 && !lot.dirty)
                clearTile(lot, false);
        }
        // Only tiles under surviving lots get their occupant written; other tiles' occupant is not
        // reset here.
        for (int k1 = 0; k1 < actors.size; k1++) {
            Lot lot = (Lot) actors.items[k1];
            game.grid[lot.position[1]][lot.position[0]].occupant = lot;

        }
    }

    public final void drawSelection() {
        // && binds tighter than ||, so this returns when indices[0] is 0 or when both indices[6]
        // and indices[7] are -1.
        if (indices[0] == 0 || indices[6] == -1 && indices[7] == -1)
            return;
        // indices[2] and indices[3] hold hundredths; integer division truncates, so 1250 becomes
        // 12.
        tmpPoint.x = indices[2] / 100;
        tmpPoint.z = 7F;
        tmpPoint.y = indices[3] / 100;
        locateTile(tmpPoint, coordBuff);
        boolean flag = indices[7] != indices[9];
        // The base depth is the projected y plus 31, or plus 26 when indices[7] equals indices[9].
        int i = coordBuff[1] + 26 + 5;
        if (!flag)
            i -= 5;
        // Three stacked pieces: depth offsets +4/0/-7 and frames 1..3 when flag is set, +3/0/-4
        // and frames 4..6 otherwise.
        for (int l = 0; l < 3; l++) {
            int k = i;
            if (flag){
                if (l == 0) k += 4;
                else if (l == 2) k -= 7;
            }
            else if (l == 0) k += 3;
            else if (l == 2) k -= 4;
            game.enqueueFullCommand(17, 0, k, 375, 49, (flag ? 0 : 3) + (l + 1), coordBuff[0], coordBuff[1], 255);
            if ((game.displayHandler.getMode() == 2 || game.displayHandler.getMode() == 3) && game.backupData.values[12] == 1)
                game.enqueueFullCommand(18, 0, k + 1, 568, 130, (flag ? 0 : 3) + (l + 1), coordBuff[0], coordBuff[1], 255);
        }

        // adjacentIncome is a shared static buffer, so it must be cleared before each rebuild.
        for (int i1 = 0; i1 < adjacentIncome.length; i1++)
            adjacentIncome[i1] = false;

        // adjacentIncome has 9 slots indexed by dirs8 position, so dirs8 may hold at most 9
        // entries.
        for (int i2 = 0; i2 < GameScreen.dirs8.length; i2++) {
            TownTile tile = TownMap.getCell(indices[4] + GameScreen.dirs8[i2][0], indices[5] + GameScreen.dirs8[i2][1]);
            if (tile != null && tile.isIncomeEnabled())
                adjacentIncome[i2] = true;
        }

        // Passes 0..3 visit the dirs4 neighbours; pass 4 visits the selected tile itself.
        for (int j2 = 0; j2 < 5; j2++) {
            int j = indices[4];
            int j1 = indices[5];
            if (j2 < 4) {
                j += GameScreen.dirs4[j2][0];
                j1 += GameScreen.dirs4[j2][1];
            }
            if (!flag && j2 == 3 && adjacentIncome[7] || !flag && j2 == 4 && adjacentIncome[8] || flag && j2 == 0 && (adjacentIncome[2] || adjacentIncome[5]) || flag && j2 == 4 && (adjacentIncome[5] || adjacentIncome[8]))
                continue;
            TownTile tile = TownMap.getCell(j, j1);
            if (tile == null)
                continue;
            Building mapChipData = tile.getMapchipData();
            // Only chips with flag 4 set and flag 8 clear get an overlay.
            if(BitUtil.has(mapChipData.flags, 4)&&!BitUtil.has(mapChipData.flags, 8)) {
                toScreenPos(TownMap.tilePositions[j1][j], coordBuff);
                if ((game.displayHandler.getMode() == 2 || game.displayHandler.getMode() == 3) && game.backupData.values[12] == 1)
                    game.enqueueFullCommand(18, 0, i + 1 + 7, mapChipData.offset + 569, mapChipData.offset + 131, 0, coordBuff[0], coordBuff[1], 255);
                else
                {
                    game.enqueueFullCommand(17,0,i+1+7,mapChipData.offset+405,mapChipData.offset+63,0,coordBuff[0],coordBuff[1],255);
                }
            }
        }
    }

    public final void setBitFlag(int index) {
        if (index != -1) {
            // Flags are packed 32 per slot in stats[46..49].
            int slot = index / 32 + 46;
            if (slot >= 46 && slot <= 49) {
                int bit = index % 32;
                stats[slot] = 1 << bit | stats[slot];
            }
        }
    }

    public final void updateLayout()
    {
        cityPlan[0]=1;
        cityPlan[1]=0;
        cityPlan[2] = game.colorTable.values[2];
        int maxDiff = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < game.activeScenes.length; i++) {
            GameMap map = game.activeScenes[i];
            for (int j = 0; j < map.currentStage.sales[0].length; j++) {
                // With values[2] at 11, every column except 0 is counted; otherwise only columns
                // 0..values[2].
                if (game.colorTable.values[2] == 11 ? j == 0: j >= game.colorTable.values[2] + 1)
                    continue;
                int diff = Math.abs(map.currentStage.sales[0][j][0] - map.currentStage.sales[0][j][1]);
                if (diff < minDiff)
                    minDiff = diff;
                if (diff > maxDiff)
                    maxDiff = diff;
            }
        }
        // When every counted difference is equal, the range is widened to 0..2x, so 40..40 becomes
        // 0..80. If nothing was counted, cityPlan[3] stays Integer.MAX_VALUE.
        if (minDiff == maxDiff) {
            minDiff = 0;
            maxDiff *= 2;
        }
        cityPlan[3] = minDiff;
        cityPlan[4] = maxDiff;
        cityPlan[6] = -1;
        // The search starts from the stored cityPlan[5], so a scene is chosen only when it beats
        // the best value recorded on earlier calls.
        int bestValue = cityPlan[5];
        int bestIndex = -1;
        for (int k = 0; k < game.activeScenes.length; k++) {
            GameMap map = game.activeScenes[k];
            int value = map.currentStage.sales[0][cityPlan[2]][0] - map.currentStage.sales[0][cityPlan[2]][1];
            if (value>bestValue) {
                bestValue = value;
                bestIndex = k;
            }
        }
        if (bestIndex!=-1) {
            cityPlan[6] = bestIndex;
            cityPlan[5] = bestValue;
            // For values[1] of 0 and values[2] of 3, the index is dropped while the new best value
            // is still stored.
            if(game.colorTable.values[1]+1==1&&game.colorTable.values[2]+1==4)
            {
                cityPlan[6]=-1;
            }
        }
        Achievement.applyProgress(1, cityPlan[4]);
        Achievement.trigger(1);
        if (game.colorTable.values[11] == 0) {
            cityPlan[0]=2;
            cityPlan[1]=0;
        }
    }

    public final boolean isBitFlagSet(int index) {
        boolean set = false;
        if (index != -1) {
            // Uses the same packing as setBitFlag.
            int slot = index / 32 + 46;
            if (slot >= 46 && slot <= 49) {
                int bit = index % 32;
                if ((stats[slot] & 1 << bit) != 0) {
                    set = true;
                }
            }
        }
        return set;
    }

    public final void loadCurrentEntry()
    {
        Mission messagesList = game.markers[stats[0]];
        stats[1]=messagesList.entryId;
        stats[2]=messagesList.id;
        stats[3]=messagesList.progress;
        // A gap of 24 or more between target and script discards the script as -1.
        if(Math.abs(stats[2]-stats[3])>=24)
            stats[3]=-1;
    }

    public final void setSelectedIndex(int value) {
        mode2 = value;
    }

    public final void updateIncome()
    {
        for(int index=0;index<resources.size;index++) {
            int array[]=(int[])resources.items[index];
            // For the first three updates the step comes from bonusTable, which weights only the
            // +100..+300 steps; after that all seven steps are weighted equally.
            int a=array[9]<3?GameScreen.pickWeightedIndex(offsetBonuses):GameScreen.pickWeightedIndex(offsetWeights);
            // Drift is kept within -150..150, so a +300 step from 0 gives 150.
            array[8]=GameScreen.clamp(offsetSteps[a] + array[8], -150, 150);
            array[7]=GameScreen.clamp(array[7] + array[8], 0, 1000);
            if(array[9]>=3)
            {
                // With a base of 0 or more, the figure shrinks 3% per update down to base/10 (1000
                // becomes 970; base 500 floors at 50). With a negative base it drops 100 down to
                // twice the base.
                if (array[5] >= 0)
                    array[6]=GameScreen.maxOf(array[6] - (array[6] * 3) / 100, array[5] / 10);
                else
                    array[6]=GameScreen.maxOf(array[6]-100, array[5]*2);
            }
            // The counter rises after the checks, so the fourth call is the first one that decays.
            array[9]++;
            System.out.println("■UserData.java update_storeLeave() income = "+calcRevenue(array)+", base = "+array[5]+", disp = "+array[6]+", v = "+array[7]+", a = "+array[8]);
        }
    }

    public final void setFocusIndex(int value) {
        followFrames = value;
    }

    public final void assignSerials() {
        int i = 0;
        if (game.activeScenes != null) {
            // Scenes take serials from 1 and resources continue the sequence. With no active
            // scenes, resources keep their serials.
            int serial = 1;
            for (int j = 0; j < game.activeScenes.length; j++) {
                game.activeScenes[j].currentStage.stats[1] = serial;
                serial++;
            }
            for (; i < resources.size; i++) {
                ((int[]) resources.items[i])[1] = serial;
                serial++;
            }
        }
    }

    public final void resetState()
    {
        stats[8]=1;
        stats[9]=0;
        stats[10]=12;
    }

    public final void tickEvent()
    {
        // config[1] counts down while config[2] counts up. Each further call with config[1] at or
        // below 0 fires the event again.
        config[1]--;
        config[2]++;
        if(config[1]<=0)
        {
            if(config[0]==1)
            {
                String name;
                if(config[14]==1)
                {
                    Staff actor = findBuilding(config[3]);
                    name = actor.surname;
                }
                else
                    name=familyNames[config[5]][config[6]];
                game.runBlock(41, name, null);
                GameMessage msg=new GameMessage(71);
                GameScreen.postMessage(msg);
            }
            else if(config[0]==2)
            {
                Staff actor=findBuilding(config[4]);
                game.runBlock(43, actor.surname, null);
                GameMessage msg=game.runBlock(44, null, null);
                msg.staff = actor;
                msg.priority = 2;
                GameMessage msg2=new GameMessage(149);
                msg2.count=1;
                GameScreen.postMessage(msg2);
                GameMessage msg3=new GameMessage(75);
                GameScreen.postMessage(msg3);
            }
        }
    }

    public final int computeStrength() {
        int maxDefined = 0;
        int valueSum = 0;
        for (int y = 0; y < game.grid.length; y++)
            for (int x = 0; x < game.grid[y].length; x++) {
                TownTile square = game.grid[y][x];
                if (square.isIncomeEnabled())
                    valueSum += square.level;
                if (square.calcValue() > maxDefined)
                    maxDefined = square.calcValue();
            }

        // Level sum 1000, best value 200 and stats[14] of 3 give 30 + 60 + 30 = 120.
        int score = (valueSum * 3) / 100 + (maxDefined * 30) / 100 + stats[14]*10;
        return score;
    }

    public final int computeRating() {
        int valueSum = 0;
        int index1 = 0;
        int count = 0;
        for (int y = 0; y < game.grid.length; y++)
            for (int x = 0; x < game.grid[y].length; x++) {
                TownTile square = game.grid[y][x];
                Unit grid = square.getMapchipData().getTarget();
                if (square.isIncomeEnabled())
                    index1 += square.level;
                if (square.calcValue() > valueSum)
                    valueSum = square.calcValue();
                if (grid != null && grid.getCellInfo().groupId==3)
                    count++;
            }

        // Level sum 1000, best value 200, stats[14] of 3 and 4 kind-3 units give 10 + 20 + 60 + 20
        // = 110.
        int score = (index1 * 1) / 100 + (valueSum * 10) / 100 + stats[14]*20 + count * 5;
        return score;
    }

    public final int getLevel2() {
        int index = 0;
        int score = computeStrength();
        // Returns the first tier whose cost exceeds the score, so 1200 gives 1. A score of 7500 or
        // more gives the last area name. The final return is reached only if cityCosts is empty.
        for (int i = 0; i < populationThresholds.length; i++) {
            if (score < populationThresholds[i])
                return i;
            if (i == populationThresholds.length - 1)
                return townRankNames.length - 1;
        }

        return index;
    }

    public final Upgrade getCurrentSetting() {
        return game.audioSources[stats[15]];
    }

    public final void collectUnits() {
        if (rouletteState[0] == 0) {
            if (pendingList.size > 0)
                pendingList.clear();
            for (int i = 0; i < game.activeScenes.length; i++) {
                Lot lot = game.activeScenes[i].currentStage;
                for (int l = 0; l < game.actors.length; l++) {
                    Staff brainObject = game.actors[l];
                    if (brainObject.kind == 0 && brainObject.state == 0 && lot.canHost(brainObject)) {
                        pendingList.add(brainObject);
                        // Moving staff to state 1 keeps them from being collected again, whether
                        // by a later scene in this pass or by a later call.
                        brainObject.setState(1);
                    }
                }

            }

            if (pendingList.size > 0) {
                game.runBlock(115, null, null);
                GameMessage msg = new GameMessage(93);
                msg.count = 1;
                GameScreen.postMessage(msg);
                // Flag 32768 and flag 1073741824 are added together, only the first time any staff
                // is collected.
                if (!hasFlag(32768L))
                {
                    addFlags(32768L);
                    addFlags(1073741824L);
                }
            }
        }
    }

    /** Recomputes the movement costs and blocked edges of every tile used for path finding. */
    public static void applyTileModifiers(GameMap map) {
        // Set before the cost loops, because they copy piece speeds into the tiles. The slow speed
        // applies from day stats[2]-5 to stats[3]-5, or always when stats[3] is -1. For example,
        // with stats[2]=10 and stats[3]=20 it applies on days 5 to 15.
        int day = game.displayHandler.getCursor();
        if ((day >= getInstance().stats[2] - 1 - 4 && day <= getInstance().stats[3] - 1 - 4) || getInstance().stats[3] == -1) {
            Piece.templateSix.speed = 1050;
        } else {
            Piece.templateSix.speed = 50;
        }
        for (int i = 0; i < map.tiles.length; i++) {
            for (int j = 0; j < map.tiles[i].length; j++) {
                if (map.tiles[i][j].heapIndex == -1) {
                    Piece wall = map.cells[i / 2][j / 2].getTemplate();
                    for (int k = 0; k < map.tiles[i][j].hCosts.length; k++) {
                        map.tiles[i][j].hCosts[k] = wall.speed;
                    }
                } else {
                    for (int k = 0; k < map.tiles[i][j].hCosts.length; k++) {
                        map.tiles[i][j].hCosts[k] = game.walls[map.tiles[i][j].heapIndex].speed;
                    }
                }
                // Weights are reset to 100 on every call, so the overrides below never carry over
                // from an earlier call.
                for (int k = 0; k < map.tiles[i][j].hCosts.length; k++) {
                    map.tiles[i][j].fCosts[k] = 100;
                }
            }
        }

        for (int i = 0; i < map.characters.size; i++) {
            MapTile m = (MapTile) map.characters.items[i];
            // Pieces with flag 256 multiply the cost of one travel direction by 600 over a 3x5
            // strip beside them. The multiplication works on the base costs set above, so
            // overlapping strips compound, for example two strips give 360000. Tiles of the strip
            // that fall outside the map are skipped.
            if (BitUtil.has(m.getType().getKind().flags, 256)) {
                if (m.rotation == 0 || m.rotation == 2) {
                    int hh = 0;
                    for (int cc = 0; cc < 3; cc++) {
                        for (int ll = 0; ll < 5; ll++) {
                            boolean shouldH = false;
                            if (m.rotation == 0) {
                                shouldH = ll >= 3;
                            } else {
                                shouldH = ll <= 1;
                            }
                            if (!shouldH) {
                                continue;
                            }
                            int vv = m.position[0] - 2 + ll;
                            int pp = m.position[1] + 1 - cc;
                            if (m.rotation == 0) {
                                hh = 1;
                            } else {
                                hh = 3;
                            }
                            if (vv >= 0 && vv < map.tiles[0].length && pp >= 0 && pp < map.tiles.length) {
                                map.tiles[pp][vv].hCosts[hh] *= 600;
                            }
                        }
                    }
                } else {
                    int hh = 0;
                    for (int cc = 0; cc < 5; cc++) {
                        for (int ll = 0; ll < 3; ll++) {
                            boolean shouldH = false;
                            if (m.rotation == 1) {
                                shouldH = cc <= 1;
                            } else {
                                shouldH = cc >= 3;
                            }
                            if (!shouldH) {
                                continue;
                            }
                            int vv = m.position[0] - 1 + ll;
                            int pp = m.position[1] + 2 - cc;
                            if (m.rotation == 1) {
                                hh = 0;
                            } else {
                                hh = 2;
                            }
                            if (vv >= 0 && vv < map.tiles[0].length && pp >= 0 && pp < map.tiles.length) {
                                map.tiles[pp][vv].hCosts[hh] *= 600;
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
                for (int k = 0; k < map.tiles[f.size[1]][f.size[0]].hCosts.length; k++) {
                    map.tiles[f.size[1]][f.size[0]].hCosts[k] = 5000;
                    map.tiles[f.size[1]][f.size[0]].fCosts[k] = 5000;
                }
            }
        }

        for (int i = 0; i < map.characters.size; i++) {
            int[][] saved = ((MapTile) map.characters.items[i]).getPathCells2();
            for (int k = 0; k < saved.length; k++) {
                // A cell list is ended by an entry whose x is -1, so nothing after the first -1 is
                // read.
                if (saved[k][0] != -1) {
                    for (int v = 0; v < map.tiles[saved[k][1]][saved[k][0]].hCosts.length; v++) {
                        map.tiles[saved[k][1]][saved[k][0]].hCosts[v] = 1000000;
                        map.tiles[saved[k][1]][saved[k][0]].fCosts[v] = 1000000;
                    }
                } else {
                    break;
                }
            }
        }
        boolean inStage = map.currentStage != null && (map.currentStage.getProduct().tier == 2);
        for (int i = 0; i < map.events.size; i++) {
            int[] footRide = ((int[]) (((Object[]) map.events.items[i])[0]));
            if (footRide[1] == 1 && !inStage) {
                int posX = footRide[2];
                if (posX != -1) {
                    int posY = footRide[3];
                    int k = footRide[0] == 0 ? 3 : 0;
                    map.tiles[posY][posX].hCosts[k] = 10000000;
                }
            }
        }

        for (int i = 0; i < map.cells.length; i++) {
            for (int j = 0; j < map.cells[i].length; j++) {
                Route r = map.cells[i][j];
                for (int v = 0; v < r.indices.length; v++) {
                    if (r.indices[v] != -1) {
                        Piece p = game.walls[r.indices[v]];
                        if ((p.type == 5 && (r.inputData[v] == 2 || r.inputData[v] == 3)) || (p.type == 6 && (r.inputData[v] == 0 || r.inputData[v] == 1))) {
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
                        map.tiles[cellY][cellX].flags[realV] = true;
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
                            map.tiles[ny][nx].flags[side] = true;
                        }
                    }

                }
            }
        }
        for (int i = 0; i < map.tiles.length; i++) {
            for (int j = 0; j < map.tiles[i].length; j++) {
                PathNode top = map.tiles[i][j];
                // A floor without flag 8 blocks all four edges of the tile, in both directions.
                boolean passable = BitUtil.has(map.cells[i / 2][j / 2].getTemplate().flags, 8);
                if (!passable) {
                    for (int k = 0; k < GameScreen.dirs4.length; k++) {
                        top.flags[k] = true;
                        int nx = j + GameScreen.dirs4[k][0];
                        int ny = i + GameScreen.dirs4[k][1];
                        if (nx >= 0 && nx < map.tiles[0].length && ny >= 0 && ny < map.tiles.length) {
                            PathNode sec = map.tiles[ny][nx];
                            int side;
                            if (k == 0 || k == 2) {
                                side = 2 - k;
                            } else {
                                side = 4 - k;
                            }
                            sec.flags[side] = true;
                        }
                    }
                }
            }
        }
    }

    public static void locateTile(MapPoint cell, int[] outTile) {
        toScreen(cell, scratchTileA);
        toScreenPos(scratchTileA, outTile);
    }

    /** Level index for a value: table steps first, then one level per further 100. */
    public static int rankFor(int value) {
        int level;
        // Returns the first index whose threshold exceeds the value. For example, 124 gives 0 and
        // 300 gives 2.
        for (level = 0; level < upgradeRewards.length; level++) {
            if (value < upgradeRewards[level]) {
                return level;
            }
        }
        level = GameScreen.minInt(upgradeRewards.length - 1
                + (value - (upgradeRewards[upgradeRewards.length - 1] - 1)) / 100 + 1, upgradeRewards.length - 1);
        return level;
    }

    public static void centerCamera(GameMap map) {
        // For example, a grid of 10x10 cells centres at (400, 0).
        cursor.x = map.cells[0].length * 20 + map.cells.length * 20;
        cursor.y = -map.cells[0].length * 10 + map.cells.length * 10;
        cursorPoint.x = cursor.x;
        cursorPoint.y = cursor.y;
        map.storeCursor(cursorPoint);
        map.storeScroll(cursorPoint);
        map.storeScrollPos(game.displayHandler.anchorY);
    }

    public static void pickTile(MapPoint screenPoint, int[] outTile) {
        scratchTileB[0] = (int) screenPoint.x;
        scratchTileB[1] = (int) screenPoint.y;
        cellToIso(scratchTileB, swapPos);
        toTileCoords(swapPos, outTile);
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
        for (int i = 0; i < map.guests.size; i++) {
            Staff s = ((City) map.guests.items[i]).getStaff();
            if (s.category == 0) {
                normalGuestCount++;
            } else if (s.category == 2) {
                avgDayOver100++;
            }
        }
        boolean mayAttackFromRoad = isNearOccupied(map);
        // Demand times 100 is mapped from the moneyCaps span onto salesRanges. For example, demand
        // 50 gives 6 and demand 2000 gives 80.
        guestCapacity = (int) GameScreen.interpolate(((long) game.grid[map.currentStage.position[1]][map.currentStage.position[0]].getIncome() * 100), moneyGoals[0], moneyGoals[1], visitPeriods[0], visitPeriods[1], true);
        // Without capacity, crowdPercent stays 0 and no division by zero happens.
        if (guestCapacity > 0) {
            crowdPercent = normalGuestCount * 100 / guestCapacity;
        }
        int maxEnemyPower = map.score;
        Store path = game.paths[map.currentStage.stats[0]];
        int thresholdRatio = 1;
        if (path.capacity != 0) {
            // A path capacity of 0 leaves the ratio at 1. Otherwise, for example, a score of 500
            // with capacity 1000 gives 50.
            thresholdRatio = maxEnemyPower * 100 / path.capacity;
        }
        thresholdRatio = thresholdRatio * 100 / map.getQuota(true);
        int day = game.displayHandler.getCursor();
        // With stats[3] of -1, difficulty 3 multiplies the countdown by 10 (100/fineRate) and
        // difficulty 2 by 2 (100/maxStaff).
        if (stats[3] == -1) {
            int egg = game.displayHandler.getMode();
            if (egg == 3) {
                thresholdRatio = thresholdRatio * 100 / spawnInterval;
            } else if (egg == 2) {
                thresholdRatio = thresholdRatio * 100 / spawnChance;
            }
        } else if (day >= stats[2] - 1 - 1) {
            if (day < stats[2]) {
                thresholdRatio = thresholdRatio * 100 / GameScreen.interpolate(day, stats[2] - 1 - 2, stats[2] - 1, minVisitors, maxVisitors, true);
            } else if (day < stats[3] - 2) {
                thresholdRatio = thresholdRatio * 100 / 100;
            } else if (day < stats[3]) {
                thresholdRatio = thresholdRatio * 100 / GameScreen.interpolate(day, stats[3] - 2, stats[3], visitInterval, minVisitors, true);
            } else {
                thresholdRatio = thresholdRatio * 100 / minVisitors;
            }
        } else {
            thresholdRatio = thresholdRatio * 100 / minVisitors;
        }
        demandLevel = game.grid[map.currentStage.position[1]][map.currentStage.position[0]].getIncome();
        // Each lot in state 3 scales the countdown by up to 2x, and each lot works on the value
        // the previous one left, so several lots compound. With progress complete and a demand
        // ratio of 2, the weight is -5, which adds 5%.
        for (int i = 0; i < actors.size; i++) {
            Lot vt = (Lot) actors.items[i];
            if (vt.type == 3) {
                int demand = game.grid[vt.position[1]][vt.position[0]].getIncome();
                float demandRatio;
                if (demand == 0) {
                    demandRatio = 2.0F;
                } else {
                    demandRatio = demandLevel / (float) demand;
                }
                float demandWeight = GameScreen.interpolate(demandRatio, 0.5F, 2.0F, -15.0F, -5.0F, true);
                thresholdRatio = (int) GameScreen.interpolate(GameScreen.interpolate(vt.status[3], 0.0F, vt.status[2], -1.0F, demandWeight, true), 0.0F, -100.0F, thresholdRatio, thresholdRatio * 2, true);
            }
        }
        if (game.displayHandler.isMidRound()) {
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
        if (!game.displayHandler.isSlotVisible(mayAttackFromRoad)) {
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
                if (aval.category == 0 && aval.kind == 2 && aval.state == 1) {
                    candidateUnits.add(aval);
                    break;
                }
            }
            TownTile value = game.grid[map.currentStage.position[1]][map.currentStage.position[0]];
            int dd[] = value.getActiveStats();
            if (candidateUnits.size == 0) {
                for (int i = 0; i < game.actors.length; i++) {
                    aval = game.actors[i];
                    if (aval.category == 0 && aval.kind == 2 && aval.state == 2 && aval.canAccept(value)) {
                        int enemies = 0;
                        for (int m = 0; m < map.guests.size; m++) {
                            City ennemey = (City) map.guests.items[m];
                            if (ennemey.state == 0) {
                                if (ennemey.getStaff().entryId == aval.entryId) {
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
                        envar += s.skillBonus[t] * dd[t];
                        envar2 += s.skillBonus[t];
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
                int chance_ente = BattleScreen.dayOffset;
                chance_ente += GameScreen.interpolate(c2.rank, 1, 50, 0, 5, true);
                if (c2.preferences.length > 0 && GameScreen.randomInt(100) < chance_ente) {
                    int[] oferto = c2.preferences[GameScreen.randomInt(c2.preferences.length)];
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
                app.map.Unit modInt = new app.map.Unit();
                modInt.id = app.map.Unit.countIds(map);
                modInt.initPoints();
                modInt.links = new City[eg];
                map.getGroups().add(modInt);
                // Decided while handling the leader at index 0 and never cleared, so when it is
                // set it also flags the leader and every follower.
                boolean eventLevel = false;
                int nn = 100;
                if (Job.jobFive.level == 3) {
                    int npr = Job.jobFive.getLevelValue();
                    nn = Job.jobFive.calcValue(npr, 13);
                }
                for (int i = 0; i < itemsA.size; i++) {
                    Staff staf = (Staff) itemsA.items[i];
                    City city = createActor(eliteKeihi ? 2 : 0, City.nextId(), staf.entryId, map, staf);
                    map.guests.add(city);
                    city.group = modInt;
                    city.groupIndex = i;
                    modInt.links[i] = city;
                    if (i == 0) {
                        modInt.target = city;
                        if (eliteKeihi) {
                            city.setState(9);
                        } else {
                            city.enter();
                            for (int t = 0; t < modInt.points.length; t++) {
                                modInt.advance();
                            }
                            if (!eliteKeihi && Job.jobFive.level == 3) {
                                int npr = Job.jobFive.getLevelValue();
                                city.params[2] = Job.jobFive.calcValue(npr, 12);
                            }
                        }
                        if (map.bonusMode && eg == 1 && GameScreen.randomInt(100) < 20) {
                            city.setState(21);
                            city.flags = BitUtil.set(city.flags, 8192);
                        } else if (eliteKeihi) {
                            if (!map.bonusMode) {
                                if (eg == 1 && GameScreen.randomInt(100) < 10) {
                                    city.setState(21);
                                    city.flags = BitUtil.set(city.flags, 8192);
                                }
                            }
                        }
                        if (!eliteKeihi && GameScreen.randomInt(100) < staf.costB * nn / 100) {
                            eventLevel = true;
                        }
                    } else {
                        // Followers take the leader's path. This works because the leader is
                        // always index 0 and is set first.
                        city.pos.set(modInt.target.pos);
                    }
                    if (eventLevel) {
                        city.flags = BitUtil.set(city.flags, 262144);
                    }
                    // Marks the actor as spawned so the spawnState 1 priority search does not pick
                    // it again.
                    staf.state = 2;
                }
                modInt.applyScoreMultipliers();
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
        if (map.currentStage.status[3] <= 1) {
            result = "向着目标达成通关努力吧!";
        } else {
            long perDrop = map.currentStage.income[2] / map.currentStage.status[3];
            long fakeCurrVar = perDrop * map.currentStage.status[1];
            float perSew = 1;
            // If there are no recorded sales, the ratio stays 1, which selects the third message.
            if (map.currentStage.income[0] > 0) {
                perSew = (float) fakeCurrVar / map.currentStage.income[0];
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
    public static void recountTowerWeights() {
        int totalWeight = 0;
        for (int i = 0; i < game.paths.length; i++) {
            StoreType type = game.paths[i].getType();
            if (type.id != 8) {
                type.count = 0;
                totalWeight += type.weight;
            }
        }
        int placed = 0;
        for (int y = 0; y < game.grid.length; y++) {
            for (int x = 0; x < game.grid[y].length; x++) {
                Store store = game.grid[y][x].occupant != null ? game.grid[y][x].occupant.getProduct() : null;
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
        int quota = GameScreen.maxOf(placed * 3 / 2, 20);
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

    private void setScrollPhase(int scrollSpeed) {
        indices[0] = scrollSpeed;
        indices[1] = 0;
    }


    public final void drawGauge(Canvas2 canvas, int yOffset) {
        // Nothing is drawn unless attackCounts[0] is 1.
        if (this.attackCounts[0] != 1) {
            return;
        }
        ScreenManager mgr = ScreenManager.getInstance();
        int screenWidth = mgr.getMargin();
        int gaugeWidth = mgr.getWidth() - mgr.getMargin() * 2;
        int displayCash = this.attackCounts[4];

        canvas.setClip(screenWidth, yOffset - 51, gaugeWidth, 51.0F);

        // calculate bar x start
        int barX = screenWidth;
        // In state 0 the offset runs from 63 to 0 as attackCounts[2] goes from 0 to
        // cooldownTimes[0]. State 8 runs from 0 to 63. Other states add no offset.
        if (this.attackCounts[1] == 0) {
            barX += GameScreen.interpolate(
                    this.attackCounts[2], 0, sequenceFrames[0], 63, 0, true);
        } else if (this.attackCounts[1] == 8) {
            barX += GameScreen.interpolate(
                    this.attackCounts[2], 0, sequenceFrames[8], 0, 63, true);
        }
        barX += gaugeWidth - 80;

        int drawY = yOffset - 50;
        // The numbers move 10 px left once attackCounts[6] reaches three digits.
        int cashOffsetX = this.attackCounts[6] >= 100 ? -10 : 0;

        // frame widens by one digit for every power of ten from 10000 up
        int frameOffsetX = 0;
        int frameW = 69;
        int tempCash = displayCash;
        // Example: 123456 passes twice (123456, then 12345), so the frame grows by 20 and moves
        // left by 20.
        while (tempCash >= 10000) {
            frameOffsetX -= 10;
            frameW += 10;
            tempCash /= 10;
        }

        canvas.setColor(Canvas2.rgb(255, 214, 82));
        canvas.drawRect(barX + 11 + frameOffsetX, drawY + 10, frameW - 1, 39.0F);
        canvas.setColor(Canvas2.rgb(255, 180, 41));
        canvas.fillRect(barX + 11 + 1 + frameOffsetX, drawY + 10 + 1, frameW - 1, 38.0F);

        // icon, right half bounces in states 2 and 4
        canvas.drawRegion(game.spriteSheet.images[517], barX + 32 - 1, drawY + 10, 0, 0, 23, 19);
        float iconBounce = 0.0F;
        // Only the right half of the icon lifts, and only in states 2 and 4.
        if (this.attackCounts[1] == 2 || this.attackCounts[1] == 4) {
            iconBounce -= GameScreen.rampSum(5.0F, 6, this.attackCounts[2]);
        }
        canvas.drawRegion(game.spriteSheet.images[517], 
                barX + 32 + 23 - 1, (int)iconBounce + drawY + 10, 23, 0, 18, 19);

        // numbers
        game.drawNumberWithLabel(canvas, barX + 52 + cashOffsetX, drawY + 31, 
                this.attackCounts[6], 9, 1);
        game.drawNumber(canvas, 11, displayCash, barX + 51 + cashOffsetX, drawY + 30, 0, 4);

        // vertical fill bar, border blinks when the hundreds changed
        if (displayCash / 100 != this.attackCounts[3] / 100 
                && this.activeUnit % 12 / 6 == 0) {
            canvas.setColor(Canvas2.rgb(84, 255, 255));
        } else {
            canvas.setColor(Canvas2.rgb(128, 0, 255));
        }
        canvas.drawRect(barX + 31 + 43, drawY + 43 - 30, 4.0F, 16.0F);
        canvas.setColor(Canvas2.rgb(0, 0, 0));
        canvas.fillRect(barX + 31 + 1 + 43, drawY + 43 + 1 - 30, 3.0F, 15.0F);

        int starFill = GameScreen.interpolate(
                displayCash % 100, 0, 99, 0, 15, true);
        // Without this, an exact nonzero hundred such as 200 would show an empty bar, since 200 %
        // 100 is 0.
        if (displayCash != 0 && displayCash % 100 == 0) {
            starFill = 15;
        }
        // The bar stays full while the hundreds of attackCounts[3] and [4] differ.
        if (this.attackCounts[3] / 100 != this.attackCounts[4] / 100) {
            starFill = 15;
        }

        canvas.setColor(Canvas2.rgb(255, 255, 0));
        canvas.fillRect(barX + 31 + 1 + 43, drawY + 43 + 1 - 30 + 15 - starFill, 3.0F, starFill);

        // three segments of ten
        int collected = displayCash % 30;
        if (this.attackCounts[3] / 30 != this.attackCounts[4] / 30) {
            collected = 30;
        }
        for (int i = 0; i < 3; i++) {
            int px = barX + 21 + i * 19;
            int py = drawY + 42;

            canvas.drawRegion(game.spriteSheet.images[565], px, py, 0, 0, 18, 7);

            if (collected >= i * 10) {
                int fillW;
                if (collected >= (i + 1) * 10) {
                    fillW = 16;
                } else {
                    fillW = GameScreen.interpolate(
                            collected % 10, 0, 10, 0, 16, true);
                }
                canvas.drawRegion(game.spriteSheet.images[565], px + 1, py, 19, 0, fillW, 7);
            }
        }

        canvas.resetClip();
    }


    public final void rollActions(boolean showInfo) {
        int mask = 2;
        // Proceeds only when colorTable.values[2] is even and not negative. Odd or negative values
        // return before any pendingLevel is reset.
        if ((game.colorTable.values[mask] + 1) % 2 != 1) {
            return;
        }

        // Cleared first so that items failing the flag or the roll do not keep a level from an
        // earlier call.
        for (int i = 0; i < game.badges.length; i++) {
            game.badges[i].pendingLevel = 0;
        }

        boolean acted = false;

        // check each action and roll dice
        for (int i = 0; i < game.badges.length; i++) {
            ShopItem item = game.badges[i];
            if (!this.isBitFlagSet(item.costRate)) {
                continue;
            }
            int probability = GameScreen.interpolate(item.rate, 0, 10, 50, 15, true);
            if (GameScreen.randomInt(100) >= probability) {
                continue;
            }

            // roll success, get difficulty
            int maxDiff = GameScreen.interpolate(item.rate, 0, 10, 5, 2, true);
            int roll = GameScreen.randomInt(3);
            int difficulty = (roll - 1) + maxDiff;

            int actualDiff = 0;
            // randomInt only gets a positive bound. A difficulty of zero or less leaves the level
            // at 1.
            if (difficulty > 0) {
                actualDiff = GameScreen.randomInt(difficulty);
            }
            // Every item that passed both checks ends with pendingLevel of at least 1. All other
            // items keep the 0 set above.
            actualDiff++;
            item.pendingLevel = actualDiff;
            acted = true;
        }

        if (showInfo) {
            if (acted) {
                game.addLabelEntry(22, null);
            }
        }
    }


    public final void rebuildLists() {
        // build cost list and initial reserve
        layers = new ObjectList[2];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new ObjectList();
            if (i == 0) {
                // A null table leaves group 0 empty.
                if (this.firstPairs == null) {
                    continue;
                }
                for (int j = 0; j < this.firstPairs.length; j++) {
                    int typeId = this.firstPairs[j][0];
                    int level = this.firstPairs[j][1];
                    // Only the first lot with the matching type and level is taken. Pairs with no
                    // match add nothing, so the group can be shorter than the table.
                    for (int k = 0; k < actors.size; k++) {
                        Lot lot = (Lot)actors.items[k];
                        if (lot.type == typeId && lot.level == level) {
                            layers[i].add(lot);
                            break;
                        }
                    }
                }
                continue;
            }
            if (i != 1 || this.secondPairs == null) {
                continue;
            }
            for (int j = 0; j < this.secondPairs.length; j++) {
                int typeId = this.secondPairs[j][0];
                int level = this.secondPairs[j][1];
                for (int k = 0; k < actors.size; k++) {
                    Lot lot = (Lot)actors.items[k];
                    if (lot.type == typeId && lot.level == level) {
                        layers[i].add(lot);
                        break;
                    }
                }
            }
        }

        // rebuild active units list
        this.currentChar = null;
        if (currentCharSerial != -1) {
            this.currentChar = findBuilding(this.currentCharSerial);
        }

        if (this.activeUnits.size > 0) {
            this.activeUnits.clear();
        }
        // Refilled in activeIds order, with one entry per id.
        for (int i = 0; i < this.activeUnitSerials.length; i++) {
            Staff obj = this.findBuilding(this.activeUnitSerials[i]);
            this.activeUnits.add(obj);
        }

        // rebuild build queue list
        if (this.buildQueue.size > 0) {
            this.buildQueue.clear();
        }
        for (int i = 0; i < this.buildQueueSerials.length; i++) {
            Staff obj = this.findBuilding(this.buildQueueSerials[i]);
            this.buildQueue.add(obj);
        }
    }


    public final void setPhase(int id) {
        // Every phase change resets buildingLevels[1] to 0.
        this.buildingLevels[0] = id;
        this.buildingLevels[1] = 0;
        if (this.buildingLevels[0] == 2) {
            this.buildingLevels[10] = 1;
            this.buildingLevels[14] = GameScreen.pickWeightedIndex(chanceWeights) + 1;
            int level = GameScreen.minInt(this.buildingLevels[7], 2);
            // The row index is capped at 2. A ratio such as 40 of 50 gives 80, which forces the
            // lowest difficulty when buildingLevels[6] is 0.
            if (this.cellGrid[level][2] * 100 / this.cellGrid[level][3] >= 80
                    && this.buildingLevels[6] == 0) {
                this.buildingLevels[14] = 1;
            }
            // buildingLevels[14] must stay in 1..3 here, because it selects a row of the three-row
            // table.
            this.buildingLevels[11] = GameScreen.pickWeightedIndex(
                    transitionTable[this.buildingLevels[14] - 1]);
        }
    }


    public final void addStock(int slot, int amount) {
        this.gridPosition[slot] = GameScreen.maxOf(
                this.gridPosition[slot] - amount, 0);
        // The full amount is recorded even when the clamp above absorbs part of it. Stock 5 with
        // amount 8 leaves stock 0 and adds 8 to the history.
        this.actionHistory[slot][game.colorTable.values[2]][1] += amount;
    }


    public final void addUnit(Staff unit) {
        placeUnit(unit, true, 0);
    }


    /**
     * Copies the flagged actors into the building list and places them on the given map.
     */
    public final void spawnWave(GameMap gameMap) {
        // A null map does nothing.
        if (gameMap != null) {
            int counter = 0;

            // copy actors of kind 1 with flag 1
            for (int i = 0; i < game.actors.length; i++) {
                Staff template = game.actors[i];
                if (template.kind != 1) continue;
                if (!BitUtil.has(template.flags, 1)) continue;

                Staff unit = Staff.createRandom(template, false, true);
                unit.applyFlags();
                this.buildings.add(unit);

                // copy extra data when flag 256 is set
                if (BitUtil.has(template.flags, 256)) {
                    unit.level = template.level;
                    unit.experience = template.experience;
                    unit.totalScore = template.totalScore;
                    for (int j = 0; j < unit.growth.length; j++) {
                        unit.growth[j] = template.growth[j];
                    }
                    unit.fatigue = template.fatigue;
                    for (int j = 0; j < unit.bonus.length; j++) {
                        unit.bonus[j] = template.bonus[j];
                    }
                    for (int j = 0; j < unit.traitIds.length; j++) {
                        unit.traitIds[j] = template.traitIds[j];
                    }
                }

                // place the unit and link it to a free tile of kind 5
                if (unit.facility != null) {
                    // counter rises only for units with a facility, so these units get offsets 30,
                    // 60, 90 and so on.
                    City city = spawnStaffActor(unit, gameMap, counter * 30 + 30, true);
                    gameMap.addSlot(unit);
                    gameMap.currentStage.refreshStats(gameMap);
                    if (city != null) {
                        // Only the first free tile of kind 5 is linked to the city's unit.
                        for (int j = 0; j < gameMap.characters.size; j++) {
                            MapTile mt = (MapTile)gameMap.characters.items[j];
                            if (mt.getType().getKind().type != 5) continue;
                            if (mt.owner != null) continue;
                            mt.owner = city.getStaff();
                            city.getStaff().tile = mt;
                            break;
                        }
                    }
                    counter++;
                }
            }

            // apply the profile values to the first unit flagged 64
            for (int i = 0; i < this.buildings.size; i++) {
                Staff s = (Staff)this.buildings.items[i];
                if (!BitUtil.has(s.flags, 64)) continue;
                s.fatigue = game.resources.fatigue;
                for (int j = 0; j < s.bonus.length; j++) {
                    s.bonus[j] = game.resources.bonus[j];
                }
                s.portrait = game.resources.portrait;
                s.gender = game.resources.gender;
                s.positionIndex = game.resources.positionIndex;
                // Units that copied progress through flag 256 keep it. All others restart at level
                // 5 with their growth recomputed.
                if (!BitUtil.has(s.flags, 256)) {
                    s.level = 5;
                    for (int j = 0; j < s.growth.length; j++) {
                        s.growth[j] = s.computeGain(j, 5, 1, game.cells[s.positionIndex]);
                    }
                }
                // Stats are refreshed before stat 0 is read, so currentHp matches the new values.
                s.updateStats();
                s.currentHp = s.getStat(0);
                break;
            }

            // add one more random unit
            Staff opponentCo = Staff.createRandom(
                    Staff.findTemplate(1), true, true);
            placeUnit(opponentCo, true, 30);
            opponentCo.activated = false;

            // store each unit's facility id, or -1 without one
            for (int i = 0; i < this.buildings.size; i++) {
                Staff s = (Staff)this.buildings.items[i];
                s.setLastAction(s.facility == null ? -1 : s.facility.id);
            }

            refresh();
        }
    }
}
