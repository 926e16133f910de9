package app.map;

import data.Product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import kairo.android.util.StreamReader;

/**
 * Holds shared static tables and scratch objects plus per-screen state; the single instance comes
 * from getInstance.
 */
public final class BattleScreen {
    public static app.core.GameScreen game;
    public static City[] previewActors;
    public static kairo.android.engine.math.MapPoint[][] pointGrid;
    public static int[][][] offsetTable;
    public static kairo.android.engine.math.MapPoint cursor;
    public static kairo.android.engine.math.MapPoint cursorPoint;
    public static kairo.android.engine.math.MapPoint extraB;
    public static int[] hoverTile;
    public static int[] dayRewards;
    public static int[] pendingX;
    public static int[] pendingCost;
    public static int[] pendingPrice;
    private static BattleScreen instance;
    public static final String[] categoryNames = {"\u751f\u6d3b", "\u4e70\u5356", "\u5de5\u4e1a", "\u5efa\u8bbe",
            "\u73af\u5883", "\u8d44\u4ea7", "\u4eba\u6c14", "\u57cb\u846c"};
    public static final float tileSize = City.tileSize;
    public static final float[][] tileBounds = {
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize},
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize}};
    public static int lastX = 0;
    public static int lastY = 0;
    public static int lastIndex = 0;
    public static final int[] levelThresholds = {15, 135, 150};
    public static final int[] baseOffsets = {4, 44, 48};
    public static final int[] scoreBonusRange = {150, 200};
    public static final int[] rentCapacities = {70, 50};
    public static final int[] weightTable = {10, 7, 13, 10};
    public static final int[][] lowerRanges = {{35, 60}, {55, 5}, {10, 35}, {25, 25}};
    /**
     * Sized from lowerRanges so there is one counter per range pair.
     */
    private static int[] rangeCounters = new int[BattleScreen.lowerRanges.length];
    public static final int[][] upperRanges = {{60, 80}, {130, 160}, {80, 100}, {60, 80}};
    public static final int[] categoryWeights = {6, 1, 15, 9};
    public static final int[] durationSteps = {7, 13, 15, 20, 30};
    public static final int[] animationFrames = {5, 60, 8, 4, 8, 4, 8, 4, 35};
    public static final String[][] speechBubbles = {{"!", "!!", "!!!"}, {"ZZZ", "\u6211\u6765\u4e86!"}};
    public static final int[] chanceWeights = {60, 30, 10};
    public static final int[][] transitionTable = {{90, 10, 0}, {10, 80, 10}, {0, 10, 90}};
    public static final int[] offsetSteps = {-300, -200, -100, 0, 100, 200, 300};
    public static final int[] offsetWeights = {5, 5, 5, 5, 5, 5, 5};
    public static final int[] offsetBonuses = {0, 0, 0, 0, 20, 10, 5};
    public static final int[] eventIdTable = {0, 0, 0, 0, 0, 0, 0, 313, 0, 0, 30, 30, 30, 30, 0, 300, 15, 0, 0};
    public static final int[][] shakeRanges = {{-3, 3}, {-4, 3}, {-4, 3}, {-5, 3}, {-5, 3}, {-6, 3}, {-6, 3}, {-7, 3},
            {-7, 2}, {-7, 2}};
    public static int eventTimer = 0;
    public static boolean saleActive = false;
    public static boolean soundOn = true;
    public static final int[] indexSlots = {4, 34, 38};
    public static long[] bonusValues = {100L, 200000L};
    public static long[] rewardRange = {5000L, 200000L};
    public static int[] speedRange = {90, 18};
    public static int[] rateRange = {20, 80};
    public static int[] countRange = {6, 80};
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
    public static final int[] rankThresholds = {37, 122, 270, 500, 1000, 2000, 3500};
    public static final int[] bonusThresholds = {300, 700, 1000, 3000, 5000};
    private static int[] tempCell = new int[2];
    private static int[] tempPos = new int[2];
    private static kairo.android.engine.math.MapPoint tmpPoint = new kairo.android.engine.math.MapPoint();
    private static boolean[] slotFlags = new boolean[9];
    public static final int[] panelOffsets = {7, 67, 74};
    public static final int[] tabPositions = {7, 10, 18, 21, 29, 79, 86};
    public static final int[] iconOffsets = {4, 10, 6, 2, 6, 10, -1, 30, 4};
    public static final String[] statLabels = {"\u94b1:", "\u7231\u5fc3 :", "\u7ecf\u8425:", "\u88c5\u5907:",
            "\u5f3a\u5316:", "\u9053\u5177:"};
    private static final int[] costSteps = {0, 50, 100, 150, 350};
    private static final int[] priceSteps = {50, 200, 500, 1000};
    private static final int[] directionOrder = {2, 1, 0, 3};
    public static final int[] upgradeCosts = {50, 100, 150, 250, 400, 600, 1000};
    public static final int[] upgradeRewards = {125, 250, 375, 625, 1000, 1500, 2500};
    public static int[] startValues = {0, 0, 8000, 150, 10};
    public static final int[] levelExpTable = {5, 15, 35, 55, 75, 95, 115, 145, 175, 225, 235};
    public static final String[][] familyNames = {{"\u94c3\u6728", "\u4e94\u91cc\u5c71", "\u733f\u68ee",
            "\u9ed1\u5c9b", "\u5fd7\u91ce\u6751", "\u540e\u85e4"},
            {"\u4e00\u5ddd", "\u53cc\u53f6", "\u56e0\u5e61", "\u9152\u4e95", "\u826f\u6751", "\u4f0a\u8fbe"}};
    private static final int[] populationThresholds = {100, 1500, 3500, 5500, 7500};
    public static final String[] townRankNames = {"\u4e61\u6751", "\u57ce\u9547", "\u5e02", "\u57ce\u5e02",
            "\u5927\u57ce\u5e02", "\u9996\u90fd"};
    public static final int[] spawnRange = {10, 70};
    public static final int[] heightRange = {120, 135};
    public static final int[] gapRange = {10, 40};
    public static final String[] giveUpLines = {"\u597d\u96be\u2026", "\u4e0d\u884c\u554a!", "\u56de\u53bb\u5427",
            "\u5230\u6b64\u4e3a\u6b62"};
    public static final int[] waitRange = {5, 35};
    public static final int[] happinessSteps = {10, 25, 31, 46, 50, 55, 65, 70};
    public static final int[] moodSteps = {15, 25, 33, 58};
    public static kairo.android.util.ObjectList eventQueue = new kairo.android.util.ObjectList();
    private static final int[] delayRange = {10, 25};
    private static final int[] stepSizes = {2, 4, 6};
    private static final int[] retryRange = {10, 30};
    private static kairo.android.util.ObjectList pendingList = new kairo.android.util.ObjectList();
    private static kairo.android.util.ObjectList removedList = new kairo.android.util.ObjectList();
    private static final int[][] pairIndices = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}};
    private static final int[] costRange = {100, 2000};
    public static final int[] singleSlot = {4};
    public static final int[] columnPositions = {20, 29, 35};
    public static final int[] columnWidths = {3, 12, 3};
    public static boolean showEffects = true;
    public static int[][] scrollBounds = {{0, 420}, {1380, -330}};
    private static int[] scratchPos = new int[2];
    private static kairo.android.engine.math.MapPoint tmpPoint2 = new kairo.android.engine.math.MapPoint();
    private static int[] scratchTileA = new int[2];
    private static int[] scratchTileB = new int[2];
    private static kairo.android.util.ObjectList scratchList = new kairo.android.util.ObjectList();
    public static int centerX = 0;
    public static int centerY = 0;
    public static int viewLeft = 0;
    public static int baseY2 = 0;
    public static int viewRight = 0;
    public static int baseShift = 0;
    public int[] modeState;
    public int[][] costMatrix;
    public app.model.Staff selectedStaff;
    public kairo.android.util.ObjectList staffQueue;
    public int[] dailyTotals;
    public int[] filterFlags;
    public kairo.android.util.ObjectList candidates;
    public kairo.android.util.ObjectList waitingList;
    public kairo.android.util.ObjectList excludedStaff;
    public kairo.android.util.ObjectList hiredList;
    public kairo.android.util.ObjectList firedList;
    public kairo.android.util.ObjectList historyList;
    public int[] stats;
    public int[] counts;
    public int[] targets;
    public int[] results;
    public long[] history;
    public int[] rates;
    public kairo.android.util.ObjectList messages;
    public int[] timers;
    public int selectedIndex;
    public int[][][] layoutGrid;
    public int dayCount;
    public int eventId;
    public int shopIndex;
    public kairo.android.ui.UiLayer background;
    public int mode;
    public City selectedActor;
    public TownInfo info;
    public kairo.android.engine.math.MapPoint dragPoint;
    public int dragX;
    public int dragY;
    protected long startTime;
    protected long lastTime;
    public int cursorIndex;
    public int cursorCount;
    private app.game.GameTicker actionQueue;
    private int[][] pathCosts;
    private int[][] pathLinks;
    private int pathLength;
    private int[] activeIds;
    private int[] keysB;
    public int[] rewardIds;
    public int[] rewardCounts;
    public kairo.android.util.ObjectList effects;
    public kairo.android.util.ObjectList popups;
    public kairo.android.util.ObjectList floatingTexts;
    public int[] itemCounts;
    public kairo.android.util.ObjectList buildings;
    public kairo.android.util.ObjectList decorations;
    public int lineNumber;
    public int shopCount;
    public int[] shopIds;
    public int[][][] shopGrid;
    public boolean paused;
    public int[] queueIds;
    public kairo.android.util.ObjectList arrivals;
    public kairo.android.util.ObjectList departures;
    public kairo.android.util.ObjectList[] shopLists;
    public int[] shopCounters;
    public long[] shopTimes;
    public kairo.android.util.ObjectList[] shopEvents;
    public kairo.android.util.ObjectList[] shopRequests;
    public boolean needsRefresh;
    public boolean needsSave;
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] menuState = new int[3];
    public int menuIndex = 0;
    public boolean menuOpen = false;
    public int[] cornerA = new int[4];
    public int[] cornerB = new int[4];
    private kairo.android.util.ObjectList itemsA = new kairo.android.util.ObjectList();
    private kairo.android.util.ObjectList candidateUnits = new kairo.android.util.ObjectList();
    public int[] focusCell = new int[2];
    public int focusX = 0;
    public int focusY = 0;
    public int focusTimer = 0;
    public int zoomLevel = 25;
    public boolean zoomed = false;
    private int[][] slotRects;
    private kairo.android.util.ObjectList newcomers;
    private kairo.android.util.ObjectList leavers;
    private kairo.android.util.ObjectList buyers;
    private kairo.android.util.ObjectList watchers;
    private int visitorCount;
    private int lastVisitor;
    private int dailyVisitors;
    private int dailySales;
    private int dailyCosts;
    private kairo.android.util.ObjectList reports;
    private final int[] bounceOffsets;
    public float zoom;
    public int[] viewOrigin;
    public int viewShift;
    private int[][] edgeStart;
    private int[][] edgeEnd;
    public int speed;
    public int speedTimer;
    private kairo.android.util.ObjectList pendingActions;
    public long elapsed;
    public int elapsedDays;
    public int elapsedHours;
    public int elapsedMinutes;
    public int[] rankCounts;
    public boolean ranked;
    public int bonusTotal;
    public int bonusCount;
    public int bonusStep;
    public int[] pageSizes;

    /**
     * Only getInstance constructs this. All fields are set before init() so init sees allocated
     * lists and arrays.
     */
    private BattleScreen() {
        int[] slotDims = {10, 4};
        // Builds an int[10][4].
        slotRects = (int[][]) Array.newInstance(int.class, slotDims);
        newcomers = new kairo.android.util.ObjectList();
        leavers = new kairo.android.util.ObjectList();
        buyers = new kairo.android.util.ObjectList();
        watchers = new kairo.android.util.ObjectList();
        visitorCount = 0;
        lastVisitor = -1;
        dailyVisitors = 0;
        dailySales = 0;
        dailyCosts = 0;
        reports = new kairo.android.util.ObjectList();
        // The four offsets sum to zero, so cycling through them returns to the starting position.
        bounceOffsets = new int[]{0, 5, 0, -5};
        zoom = 1.0F;
        viewOrigin = new int[2];
        viewShift = 0;
        int[] edgeStartDims = {4, 2};
        edgeStart = (int[][]) Array.newInstance(int.class, edgeStartDims);
        int[] edgeEndDims = {4, 2};
        edgeEnd = (int[][]) Array.newInstance(int.class, edgeEndDims);
        speed = 1;
        speedTimer = 0;
        pendingActions = new kairo.android.util.ObjectList();
        elapsed = 0L;
        elapsedDays = 0;
        elapsedHours = 0;
        elapsedMinutes = 0;
        rankCounts = new int[5];
        ranked = false;
        bonusTotal = 0;
        bonusCount = 0;
        bonusStep = 0;
        pageSizes = new int[]{1};
        init();
    }

    /** Sends message 122 when some map can take an unplaced staff member of kind 0 in state 2. */
    public static void notifyPlaceableStaff() {
        int found = 0;
        // The inner break only leaves the staff loop; the found flag stops the map loop too, so
        // message 122 is sent at most once per call.
        for (int mapIndex = 0; mapIndex < BattleScreen.game.activeScenes.length; mapIndex++) {
            ShopPlan plan = BattleScreen.game.activeScenes[mapIndex].plan;
            for (int staffIndex = 0; staffIndex < BattleScreen.game.staffDefs.length; staffIndex++) {
                app.model.Staff staff = BattleScreen.game.staffDefs[staffIndex];
                if (staff.kind == 0 && staff.state == 2 && staff.placedCount == 0 && plan.canPlace(staff)) {
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                break;
            }
        }
        if (found != 0) {
            app.game.GameMessage message = new app.game.GameMessage(122);
            app.core.GameScreen.sendMessage(message);
        }
    }

    public static int getMonthCount() {
        if (game == null) {
            game = app.core.GameScreen.getInstance();
        }
        // Lazily fetches the game instance. Returns 0 when there is no calendar; otherwise date[1]
        // * 12 + date[2], e.g. 2 and 5 give 29.
        return game.calendar == null ? 0 : game.calendar.date[1] * 12 + game.calendar.date[2];
    }

    public static void assignSlotMapIndices() {
        // Stores each slot's position in activeScenes; null slots are skipped. The stored index is
        // only valid until activeScenes is reordered.
        for (int mapIndex = 0; mapIndex < game.activeScenes.length; mapIndex++) {
            GameMap map = game.activeScenes[mapIndex];
            for (int slotIndex = 0; slotIndex < map.slots.length; slotIndex++) {
                if (map.slots[slotIndex] != null) {
                    map.slots[slotIndex].mapIndex = mapIndex;
                }
            }
        }
    }

    public static void syncCursorToCell() {
        // cellCoords is indexed [row][column], so currentCell[1] is the row. The z offset nets to
        // -11 (-20 + 25 - 16).
        extraB.x = GridLayout.cellCoords[GridLayout.currentCell[1]][GridLayout.currentCell[0]][0] + 20;
        extraB.z = GridLayout.cellCoords[GridLayout.currentCell[1]][GridLayout.currentCell[0]][1] - 20 + 25 - 16;
        cursor.x = extraB.x;
        cursor.y = extraB.y;
        game.camera.moveTo(cursor);
        game.camera.lookAt(cursor);
        game.camera.lookAt(game.player.position);
    }

    public static void idle() {}

    public static int getRating(Product product, data.Profile profile) {
        // product is dereferenced only when profile is non-null; without a profile the rating is
        // always 2.
        return profile != null ? profile.ratings[product.index] : 2;
    }

    public static int computeScore(ShopPlan plan) {
        // The division runs before the multiply, so values 0..99 give 0 and the result moves in
        // steps of 10000 (250 gives 20000 before capValue).
        return app.core.GameScreen.capValue(plan.getValue(2) / 100 * 10000, 10000);
    }

    /**
     * Expects at least 8 entries. With values[5] >= 0 the range is 20%..180% of values[6]
     * (values[6] = 500 gives 100..900); otherwise it runs from values[6] to values[5] + 500.
     * values[7] is the position on a 0..1000 scale.
     */
    public static int interpolateValue(int[] values) {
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
        return (int) app.core.GameScreen.interpolate(values[7], 0L, 1000L, start, end, true);
    }

    public static City createActor(int kind, int id, int link, GameMap map, app.model.Staff staff) {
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
                kairo.android.util.ObjectList points = map.doorPoints;
                int pick = app.core.GameScreen.randomInt(map.doorPoints.size);
                cell = (int[]) points.items[pick];
            } else if (map.spawnPoints.size > 0) {
                kairo.android.util.ObjectList points = map.spawnPoints;
                int pick = app.core.GameScreen.randomInt(map.spawnPoints.size);
                cell = (int[]) points.items[pick];
            } else {
                cell = new int[]{0, 0};
            }
        } else if (map.spawnPoints.size > 0) {
            kairo.android.util.ObjectList points = map.spawnPoints;
            int pick = app.core.GameScreen.randomInt(map.spawnPoints.size);
            cell = (int[]) points.items[pick];
        } else {
            cell = new int[]{0, 0};
        }
        // Cells are in half-tile units of 50; adding 25 centres the actor in its cell, e.g. cell
        // (3, 4) gives x = 175, z = 225.
        actor.position.x = cell[0] * 100.0F / 2.0F;
        actor.position.z = cell[1] * 100.0F / 2.0F;
        actor.position.x += 25.0F;
        actor.position.z += 25.0F;
        projectToGrid(actor.position, actor.gridPos);
        projectToCell(actor.position, actor.cellPos);
        projectToScreen(actor.position, actor.screenPos);
        projectToScreen(actor.position, actor.shadowPos);
        // Actors entering at an edge of the area face inward
        if (actor.area != null) {
            // Column edges are tested first, so an actor on a corner cell takes the left/right
            // direction. The far edge is cells * 2 - 1 because cell coordinates are at twice the
            // area's tile resolution.
            if (cell[0] == 0) {
                actor.direction = 1;
            } else if (cell[0] == actor.area.cells[0].length * 2 - 1) {
                actor.direction = 3;
            } else if (cell[1] == 0) {
                actor.direction = 0;
            } else if (cell[1] == actor.area.cells.length * 2 - 1) {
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
    private City spawnStaffActor(app.model.Staff staff, GameMap map, int target, boolean checkExcluded) {
        City actor;
        if (staff.kind != 1) {
            actor = null;
        } else if (checkExcluded && filterFlags[0] != 0 && excludedStaff.indexOf(staff) != -1) {
            actor = null;
        } else if (modeState[0] != 100 && modeState[0] != 5 && selectedStaff != null && selectedStaff.id == staff.id) {
            actor = null;
        } else {
            if (map.index < game.activeScenes.length) {
                // Only one actor per staff member across all maps
                for (int mapIndex = 0; mapIndex < game.activeScenes.length; mapIndex++) {
                    GameMap other = game.activeScenes[mapIndex];
                    for (int visitorIndex = 0; visitorIndex < other.visitors.size; visitorIndex++) {
                        City visitor = (City) other.visitors.items[visitorIndex];
                        if (visitor.kind == 1 && visitor.getStaff().id == staff.id) {
                            return null;
                        }
                    }
                }
                // Each staff actor gets its own one-member group with itself as leader. The group
                // is registered on the map before the actor is created, and the actor goes into
                // both the actor list and the draw list.
                Group group = new Group();
                group.id = Group.nextId(map);
                group.reset();
                group.members = new City[1];
                map.getGroups().add(group);
                actor = createActor(1, City.nextId(), -1, map, staff);
                map.getActors().add(actor);
                map.getDrawList().add(actor);
                actor.group = group;
                actor.groupIndex = 0;
                group.members[0] = actor;
                group.leader = actor;
                actor.flags = kairo.android.util.BitFlags.set(actor.flags, 1);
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
        BattleScreen.baseY2 = top;
        BattleScreen.viewRight = right;
        BattleScreen.baseShift = bottom;
    }

    public static void createTiles(int width, int height, GameMap map) {
        // Dimensions are {height, width}, so tiles are indexed [row][column] while MapTile takes
        // column first.
        int[] dims = {height, width};
        map.tiles = (MapTile[][]) Array.newInstance(MapTile.class, dims);
        for (int row = 0; row < map.tiles.length; row++) {
            for (int column = 0; column < map.tiles[row].length; column++) {
                map.tiles[row][column] = new MapTile(column, row);
            }
        }
    }

    /**
     * Shifts so the cursor maps to the view centre, then flips y within the bounds. With bounds
     * 0..480 by 0..800 and cursor (100, 50), point (150, 50) maps to (290, 400).
     */
    public static void toViewCoords(int x, int y, int[] out) {
        int viewX = centerX + x - (int) cursor.x;
        int viewY = centerY + y - (int) cursor.y;
        int flippedY = baseY2 + baseShift - viewY;
        out[0] = viewX;
        out[1] = flippedY;
    }

    public static void setPreview(int mode, app.model.Staff staff, int offset, int direction, int level) {
        // Same as the six-argument form with scale 100.
        setPreview(mode, staff, offset, direction, level, 100);
    }

    public static void setPreview(int mode, app.model.Staff staff, int offset, int direction, int level, int scale) {
        City preview = BattleScreen.previewActors[0];
        // Does nothing when either the preview slot or staff is null. previewActors must have at
        // least one element.
        if (preview != null && staff != null) {
            int variant = mode == 0 && staff.kind == 1 ? 0 : mode;
            preview.kind = staff.kind;
            preview.staff = staff;
            preview.targetIndex = -1;
            preview.variant = variant;
            preview.typeId = staff.typeId;
            preview.subId = staff.subId;
            preview.offset = offset;
            preview.direction = direction;
            preview.level = level;
            preview.baseLevel = level;
            preview.category = staff.category;
            preview.scale = scale;
            // For kind 1 the subId copied from staff is replaced by one derived from category and
            // params[6].
            if (staff.kind == 1) {
                preview.subId = app.model.Staff.lookupSubId(staff.category, staff.params[6]);
            }
        }
    }

    /**
     * Restores a staff member from backup record index + 7; an empty record leaves the staff
     * untouched. Fields are read strictly in sequence, so this order must match the order the
     * record was written in.
     */
    public static void loadStaff(app.model.Staff staff, int index) throws IOException {
        int historyIndex = 0;
        if (game.backupData.records[index + 7].length > 0) {
            ByteArrayInputStream stream = null;
            try {
                stream = new ByteArrayInputStream(game.backupData.records[index + 7]);
                staff.level = StreamReader.readInt(stream);
                staff.exp = StreamReader.readLong(stream);
                staff.sales = StreamReader.readShort(stream);
                // The number of stats, skills and history entries read comes from the current
                // array lengths, so resizing any of these arrays shifts every later field in old
                // records.
                for (int statIndex = 0; statIndex < staff.stats.length; statIndex++) {
                    staff.stats[statIndex] = StreamReader.readInt(stream);
                }
                staff.salary = StreamReader.readLong(stream);
                for (int skillIndex = 0; skillIndex < staff.skills.length; skillIndex++) {
                    staff.skills[skillIndex] = StreamReader.readInt(stream);
                }
                staff.name = StreamReader.readString(stream);
                staff.title = StreamReader.readString(stream);
                staff.typeId = StreamReader.readInt(stream);
                staff.category = StreamReader.readInt(stream);
                staff.mood = StreamReader.readInt(stream);
                staff.rankIndex = StreamReader.readInt(stream);
                for (; historyIndex < staff.history.length; historyIndex++) {
                    staff.history[historyIndex] = StreamReader.readInt(stream);
                }
                // Runs only after every field has been read, so refresh sees the complete restored
                // state; bit 256 is set only on a full read.
                staff.refresh();
                game.resources.changed = true;
                staff.flags = kairo.android.util.BitFlags.set(staff.flags, 256);
            } catch (Throwable e) {
                if (stream != null) {
                    stream.close();
                }
                throw e;
            }
            stream.close();
        }
    }
}
