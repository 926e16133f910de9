/*
 * Holds one shelf type's data, parsed from a tab-separated row, together with its saved progress
 * (level, progress, notified, currentValue). It also carries the static helpers of the placement
 * screen. Straight drag lines from cursorPos are painted, counted or drawn by blockLine,
 * countMatchingTiles and drawPath. buildShelfData and removeShelf add and remove MapTiles, and the
 * prompt text changes through message, messageHold and messageTimer. The area collectors all
 * return the one static list highlightTiles, so a result must be copied before the next collector
 * runs. updateShelves rebuilds every MapTile's effect queue from those areas: surround bonuses,
 * chain links from spreadShelfLink, chain sizes from propagateSales, and status entries.
 * writeState and readState use the same field order.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.MapTile;
import app.map.PathNode;
import app.map.Route;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * One record per shelf type. The instance fields from tier to detail come from the table row, and
 * level, progress, notified and currentValue are the saved state. The static members are shared by
 * the whole placement screen.
 */
public final class Shelf extends RecordBase {
    /**
     * Starts at 1 and rises by one in each addSalesProgress call that passes the calcSalary
     * threshold, capped at 99. calcQuality and calcSalary read it.
     */
    public int level;
    /**
     * Sales points gathered towards the next level. When a level is gained the threshold is
     * subtracted, so the surplus carries over.
     */
    public int progress;
    /**
     * Set once by markUnlocked so the phase credit is granted only once. It is saved with the
     * state.
     */
    public boolean notified;
    public int tier;
    public String name;
    /**
     * Matched against the kind filter of hasOpenShelf, where -1 accepts every value.
     */
    public int floorIndex;
    public int[] typeIds;
    /**
     * Compared with the flags3 of the template under each cell in countMatchingTiles. Values 0, 1
     * and 2 pick the placement hint in showMessage. Zone 1 tiles get a bonus array in
     * buildShelfData, and zone 2 shelves gain no sales progress.
     */
    public int zone;
    public int ownerType;
    /**
     * Must equal stall.type for isPlaceable to succeed. isPaidType is false only for 0 and 6.
     */
    public int category;
    public int subType;
    /**
     * Store entry ids this shelf may be used with. acceptsCustomer treats an empty list as any
     * store.
     */
    public int[] allowedIds;
    public int[] adjacentIds;

    /** Pairs read two at a time from a flat list. */
    public int[][] pattern;

    public int[] slots;
    public int width;
    public int height;
    public int capacity;
    public int durability;
    /**
     * Picks the area family in collectEffectTiles (0 to 9). Any other value yields an empty list.
     */
    public int effectKind;
    /**
     * Reach of the effect area in cells. It also sizes the squares, diamonds and fans built in
     * collectEffectTiles.
     */
    public int effectRange;

    public int bonusA;

    public int bonusB;

    public int bonusC;
    public int bonusD;
    /**
     * Index into game.walls for getKind, where -1 means no kind. It is also the heapIndex value
     * that countMatchingTiles writes onto tiles.
     */
    public int typeIndex;
    /**
     * Footprint shape: 0 is one cell, 1 is two cells (the second shifted by facing direction: dir
     * 0 x+1, 1 y-1, 2 x-1, 3 y+1), and 2 is a 2x2 block reaching x+1 and y+1. The collectors and
     * computeBounds all follow this.
     */
    public int effectShape;
    /**
     * Selects the draw offset returned by getOffset.
     */
    public int facing;
    public int[] requirements;
    /**
     * Exposed only through getMask.
     */
    private int flagsMask;
    public int cost;
    /**
     * Scales the level-up threshold in calcSalary. A value of 0 makes buildShelfData call
     * tile.finish straight away.
     */
    public int rating;
    public int maintenance;
    public int sellPrice;

    public int[] priceTable;
    public int[] qualityTable;
    public int[] appealTable;

    /** Pairs of store id (-1 for any store) and stall index. */
    public int[][] groupLinks;
    /**
     * Value that currentValue falls back to in the constructor and in reset.
     */
    public int baseValue;
    public int maxStock;
    public String detail;
    /**
     * The static fields below are shared by every Shelf and every placement helper, so only one
     * placement session can use them at a time.
     */
    public static int selectedIndex = 0;
    /**
     * Index into messages used by showMessage.
     */
    public static int messageIndex = 0;
    public static int[] costTable = { 0, 4, 4, 0, 0, 0, 0, 0 };
    public static int savedIndex = 0;
    /**
     * Fixed end of the current drag line, read by blockLine, countMatchingTiles and drawPath.
     * setOrigin, setTarget and setCursorPos all write it.
     */
    public static int[] cursorPos = new int[2];
    public static MapTile focusShelf;
    public static Stall focusZone;
    public static Card buildMode;
    /**
     * Ticks left before a text from setTimedMessage reverts to the indexed prompt. tickMessage
     * counts it down only while no hold is active.
     */
    public static int messageTimer = 0;
    public int currentValue;
    /**
     * Ticks a setMessage text stays up. While it is above 0, showMessage and setTimedMessage do
     * nothing.
     */
    public static int messageHold = 0;
    public static String message = "";
    public static int pendingSales = 0;
    public static int pendingRepairs = 0;
    /**
     * Singletons cached by initDefaults. They are assigned only when a Shelf is built or reset, so
     * the static helpers rely on a Shelf existing first.
     */
    public static GameScreen game;
    public static BattleScreen grid;
    /**
     * Placement prompts, indexed by messageIndex.
     */
    public static final String[] messages = { "要在哪里建设", "从哪里开始铺", "铺到哪里", "撤除哪里", "从哪里开始拆除",
            "拆到哪里", "要移动哪个", "移动去哪里", "要打折哪个架子的东西", "要使用哪个架子", "要诱导去哪里", "请选择开店的地点" };
    /**
     * Entries 1 to 3 hold the same text showMessage uses for zones 0, 1 and 2.
     */
    public static final String[] setupHints = { "那里无法设置", "设置在<co=000DFF>店内</co>吧", "设置在<co=000DFF>员工室</co>吧",
            "设置在<co=000DFF>店外</co>吧", "请设置在人行道上" };
    public static final String[] priceLabels = { "单价", "魅力", "品质", "维持/月", "经营体力" };
    /**
     * Indexed by the value field (info[1]) of a chain entry in describeEffect.
     */
    public static final String[] typeNames = { "A", "装饰组合", "游戏系组合", "时尚组合", "书籍组合", "面包店组合", "露天摊组合", "博物馆组合", "果汁组合" };
    public static final String[] effectNames = { "", "单价", "品质", "魅力", "效率", "环境", "ALL", "效率",
            "效率", "环境", "魅力", "魅力", "SURROUNDEFFTYPE_SALE" };
    /**
     * Same length as effectNames (13 entries), one rank per effect code.
     */
    public static final int[] typeRank = { 1, 1, 2, 3, 2, 3, 1, 2, 2, 3, 3, 3, 12 };
    public static final int[][] rankWeights = { { 30, 40, 30, 0, 0 }, { 10, 20, 30, 20, 10 } };
    public static final int[] sceneIds = { 15, 27 };
    public static int[] lastPos = new int[2];
    /**
     * Scratch arrays reused by drawPath and removeShelf. Because they are static, those calls must
     * not overlap.
     */
    private static int[] pathStart = new int[2];
    private static int[] pathEnd = new int[2];

    private static int[] startPixel = new int[2];

    private static int[] endPixel = new int[2];
    private static int[] scratchY = new int[2];
    private static int[] cursorPixel = new int[2];
    private static int[] slotPixel = new int[2];
    /**
     * Result list shared by collectEffectTiles, collectNearTiles and collectAffectedTiles. Each of
     * them clears it first, so a caller that keeps a result copies it before the next call.
     */
    private static ObjectList highlightTiles = new ObjectList();
    /**
     * Rectangles from computeBounds in the order {minX, maxY, width, height}, for the receiving
     * shelf and for each candidate neighbour.
     */
    private static int[] rangeBuf = new int[4];
    private static int[] rangeBuf2 = new int[4];
    /**
     * Filled by tile.getStats. Index 0 goes into each queue entry's value slot, 1 to 3 are effect
     * codes, and 4 to 6 are the matching amounts.
     */
    private static int[] effectBuf = new int[7];
    /**
     * Chain group gathered by one propagateSales traversal. Its size becomes hp[1] of each member.
     */
    public static ObjectList affectedShelves = new ObjectList();
    /**
     * Returned by getOffset and overwritten on each call.
     */
    private static int[] outBuf = new int[2];

    public Shelf() {
        initDefaults();
    }

    /**
     * Parses a row of at least 41 tab-separated columns (0 to 40). Lists inside a column use '&'.
     * A non-numeric numeric column throws NumberFormatException from Integer.parseInt, and a short
     * row fails on the first missing index.
     */
    public Shelf(String line) {
        initDefaults();
        int[] dims = new int[2];
        String[] fields = StringUtil.split(line, "\t", true, false);
        // entryId and flags are declared in RecordBase and filled here.
        entryId = Integer.parseInt(fields[0]);
        tier = Integer.parseInt(fields[1]);
        name = fields[2];
        floorIndex = Integer.parseInt(fields[3]);
        typeIds = StringUtil.splitInts(fields[4], "&");
        zone = Integer.parseInt(fields[5]);
        ownerType = Integer.parseInt(fields[6]);
        category = Integer.parseInt(fields[7]);
        subType = Integer.parseInt(fields[8]);
        allowedIds = StringUtil.splitInts(fields[9], "&");
        adjacentIds = StringUtil.splitInts(fields[10], "&");
        // The list must hold an even count. For example "1&2&3&4" becomes {{1,2},{3,4}}, and an
        // odd count overruns the last row.
        int[] patternFlat = StringUtil.splitInts(fields[11], "&");
        dims[0] = patternFlat.length / 2;
        dims[1] = 2;
        // Creates an int[n][2] from the two dimensions.
        pattern = (int[][]) Array.newInstance(int.class, dims);
        for (int idx = 0; idx < patternFlat.length; idx++) {
            pattern[idx / 2][idx % 2] = patternFlat[idx];
        }
        slots = StringUtil.splitInts(fields[12], "&");
        width = Integer.parseInt(fields[13]);
        height = Integer.parseInt(fields[14]);
        capacity = Integer.parseInt(fields[15]);
        durability = Integer.parseInt(fields[16]);
        effectKind = Integer.parseInt(fields[17]);
        effectRange = Integer.parseInt(fields[18]);
        bonusA = Integer.parseInt(fields[19]);
        bonusB = Integer.parseInt(fields[20]);
        bonusC = Integer.parseInt(fields[21]);
        bonusD = Integer.parseInt(fields[22]);
        typeIndex = Integer.parseInt(fields[23]);
        effectShape = Integer.parseInt(fields[24]);
        facing = Integer.parseInt(fields[25]);
        requirements = StringUtil.splitInts(fields[26], "&");
        flagsMask = Integer.parseInt(fields[27]);
        cost = Integer.parseInt(fields[28]);
        rating = Integer.parseInt(fields[29]);
        maintenance = Integer.parseInt(fields[30]);
        sellPrice = Integer.parseInt(fields[31]);
        priceTable = StringUtil.splitInts(fields[32], "&");
        qualityTable = StringUtil.splitInts(fields[33], "&");
        appealTable = StringUtil.splitInts(fields[34], "&");
        // Columns 35 and 36 are parallel lists, store ids and stall indexes, zipped by position.
        // Column 36 must be at least as long as column 35.
        int[] groupDims = new int[2];
        int[] groupA = StringUtil.splitInts(fields[35], "&");
        int[] groupB = StringUtil.splitInts(fields[36], "&");
        groupDims[0] = groupA.length;
        groupDims[1] = 2;
        groupLinks = (int[][]) Array.newInstance(int.class, groupDims);
        for (int idx = 0; idx < groupA.length; idx++) {
            groupLinks[idx][0] = groupA[idx];
            groupLinks[idx][1] = groupB[idx];
        }
        baseValue = Integer.parseInt(fields[37]);
        maxStock = Integer.parseInt(fields[38]);
        detail = fields[39];
        flags = Integer.parseInt(fields[40]);
        // initDefaults ran before baseValue was parsed and copied 0, so the parsed value is copied
        // again here.
        currentValue = baseValue;
    }

    /**
     * Marks every cell on the straight line from cursorPos to pos with heapIndex -1 and returns
     * how many were marked. The line is vertical when |dy| >= |dx|, so ties go vertical. For
     * example, cursor (3,2) and pos (5,9) give |dy| 7 against |dx| 2, which clears column 3, rows
     * 2 to 9, and returns 8 when the map has at least 10 rows.
     */
    public static int blockLine(GameMap map, int[] pos) {
        int[] cursor = cursorPos;
        int count;
        if (Math.abs(cursor[1] - pos[1]) >= Math.abs(cursor[0] - pos[0])) {
            int lo;
            int hi;
            // Lo and hi are ordered so the loop runs upward whichever way the drag went.
            if (cursor[1] <= pos[1]) {
                lo = cursor[1];
                hi = pos[1];
                count = 0;
            } else {
                lo = pos[1];
                hi = cursor[1];
                count = 0;
            }
            for (; lo <= hi; lo++) {
                // Only the moving coordinate is checked against the grid. Rows outside it are
                // skipped and not counted.
                if (lo >= 0 && lo < map.tiles.length) {
                    map.tiles[lo][cursor[0]].heapIndex = -1;
                    count++;
                }
            }
        } else {
            int lo;
            int hi;
            if (cursor[0] <= pos[0]) {
                lo = cursor[0];
                hi = pos[0];
                count = 0;
            } else {
                lo = pos[0];
                hi = cursor[0];
                count = 0;
            }
            for (; lo <= hi; lo++) {
                if (lo >= 0 && lo < map.tiles[0].length) {
                    map.tiles[cursor[1]][lo].heapIndex = -1;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Walks the same line as blockLine. It counts cells that do not already carry shelf.typeIndex
     * and whose containing cell's template has flags3 equal to shelf.zone. With dryRun true it
     * only counts, which suits a preview. With dryRun false it also writes typeIndex onto each
     * counted cell, so a second identical call returns 0.
     */
    public static int countMatchingTiles(int[] pos, Shelf shelf, GameMap map, boolean dryRun) {
        int[] cursor = cursorPos;
        int count;
        if (Math.abs(cursor[1] - pos[1]) >= Math.abs(cursor[0] - pos[0])) {
            int lo;
            int hi;
            if (cursor[1] <= pos[1]) {
                lo = cursor[1];
                hi = pos[1];
                count = 0;
            } else {
                lo = pos[1];
                hi = cursor[1];
                count = 0;
            }
            for (; lo <= hi; lo++) {
                // Both coordinates are bounds-checked here, so a line partly off the map counts
                // only its inside cells.
                if (lo >= 0 && lo < map.tiles.length && cursor[0] >= 0 && cursor[0] < map.tiles[0].length) {
                    PathNode node = map.tiles[lo][cursor[0]];
                    if (node.heapIndex != shelf.typeIndex) {
                        // Tiles are indexed at twice the resolution of cells, so position / 2
                        // finds the containing cell. For example, tile (7,4) maps to cells[2][3].
                        if (map.cells[node.position[1] / 2][node.position[0] / 2].getTemplate().flags3 == shelf.zone) {
                            if (!dryRun) {
                                node.heapIndex = shelf.typeIndex;
                            }
                            count++;
                        }
                    }
                }
            }
        } else {
            int lo;
            int hi;
            if (cursor[0] <= pos[0]) {
                lo = cursor[0];
                hi = pos[0];
                count = 0;
            } else {
                lo = pos[0];
                hi = cursor[0];
                count = 0;
            }
            for (; lo <= hi; lo++) {
                if (lo >= 0 && lo < map.tiles[0].length && cursor[1] >= 0 && cursor[1] < map.tiles.length) {
                    PathNode node = map.tiles[cursor[1]][lo];
                    if (node.heapIndex != shelf.typeIndex) {
                        if (map.cells[node.position[1] / 2][node.position[0] / 2].getTemplate().flags3 == shelf.zone) {
                            if (!dryRun) {
                                node.heapIndex = shelf.typeIndex;
                            }
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Creates and registers the MapTile for a placed shelf. pos and target go to place, and target
     * is also the origin of both area lists. flagB chooses state 0 instead of 1. flagA runs the
     * map refresh that a final placement needs, rather than a preview.
     */
    public static MapTile buildShelfData(GameMap map, int[] pos, int[] target, Shelf shelf, int rotation, boolean flagA,
            boolean flagB) {
        MapTile tile = new MapTile();
        tile.place(shelf, pos, target, map);
        tile.setState(flagB ? 0 : 1);
        tile.rotation = rotation;
        tile.updateCorners();
        ObjectList effectTiles = collectEffectTiles(shelf, rotation, target[0], target[1], map);
        // The effect area must be copied out before collectNearTiles runs, because both return the
        // shared highlightTiles and the second call clears it.
        if (tile.occupied.size > 0) {
            tile.occupied.clear();
        }
        for (int idx = 0; idx < effectTiles.size; idx++) {
            tile.occupied.add(effectTiles.items[idx]);
        }
        ObjectList nearTiles = collectNearTiles(shelf, rotation, target[0], target[1], map);
        if (tile.blocked.size > 0) {
            tile.blocked.clear();
        }
        for (int idx = 0; idx < nearTiles.size; idx++) {
            tile.blocked.add(nearTiles.items[idx]);
        }
        // Double-wide kinds and kind type 18 get a six-slot tag array. Otherwise, staff-room
        // shelves (zone 1) get a six-slot bonus array whose last slot starts at -1.
        Piece piece = shelf.getKind();
        if (piece.isDoubleWide() || piece.type == 18) {
            tile.tag = new int[6];
        } else if (shelf.zone == 1) {
            tile.bonus = new int[6];
            tile.bonus[5] = -1;
        }
        // The tile is added before the flag refresh below, so it takes part in its own
        // recalculation and in the flag-2 scan.
        map.characters.add(tile);
        if (flagA) {
            map.updateFlags();
            map.refreshFlags();
            BattleScreen.applyTileModifiers(map);
            if (shelf.rating == 0) {
                tile.finish(map);
            }
            // While block 190 is not yet available, the first tile on the map with flag bit 2 runs
            // it once and the method returns early. The new tile itself can be that tile.
            if (!game.isAvailable(190)) {
                for (int idx = 0; idx < map.characters.size; idx++) {
                    if (BitUtil.has(((MapTile) map.characters.items[idx]).flags, 2)) {
                        game.runBlock(190, null, null);
                        return tile;
                    }
                }
            }
        }
        return tile;
    }

    /**
     * Builds the source label for one queue entry {source id, value, code, amount, distance} shown
     * on tile. Code 6 gives typeNames[value] + " " + this tile's hp[1] + the chain suffix. For
     * example, value 3 with hp[1] = 4 gives typeNames[3] + " 4" + suffix. Codes 10 and 11 give
     * fixed texts, and any other code falls back to a name.
     */
    public static String describeEffect(MapTile tile, int[] info) {
        Shelf shelf = tile.getType();
        String label;
        // A paid-type shelf with no linked stall gets a fixed placeholder whatever the code. With
        // a stall, codes 7 to 9 fall through to the stall's name, because only the unpaid branch
        // has texts for them.
        if (shelf.isPaidType()) {
            Stall stall = tile.getLinked();
            label = stall == null ? "无"
                    : info[2] == 6 ? typeNames[info[1]] + " " + tile.hp[1] + "连锁"
                            : info[2] == 10 ? "很有人气" : info[2] == 11 ? "毫无人气" : stall.name;
        } else {
            label = info[2] == 6 ? typeNames[info[1]] + " " + tile.hp[1] + "连锁"
                    : info[2] == 7 ? "大奖赛优胜奖励"
                            : info[2] == 8 ? "市长奖励"
                                    : info[2] == 9 ? "没有路了"
                                            : info[2] == 10 ? "很有人气" : info[2] == 11 ? "毫无人气" : shelf.name;
        }
        return label;
    }

    /**
     * Fills highlightTiles with the cells a shelf at (cx,cy) facing dir affects, chosen by
     * effectKind and effectRange. Shapes 1 and 2 repeat the pattern from the footprint's other
     * cells. Kinds 0, 2 and 3 add cells directly, and the other kinds go through addHighlight,
     * which drops repeated coordinates. Off-map cells are skipped, and the shared list is
     * returned.
     */
    public static ObjectList collectEffectTiles(Shelf shelf, int dir, int cx, int cy, GameMap map) {
        if (highlightTiles.size > 0) {
            highlightTiles.clear();
        }
        int kind = shelf.effectKind;
        int range = shelf.effectRange;
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        // Kind 0 is a straight line of range cells from the origin along dirs4[side], where side =
        // (dir + 2) mod 4, so 0 and 2 swap and 1 and 3 swap.
        if (kind == 0) {
            if (shelf.effectShape == 0) {
                int side;
                if (dir == 0 || dir == 2) {
                    side = 2 - dir;
                } else {
                    side = 4 - dir;
                }
                for (int step = 0; step < range; ++step) {
                    int x = GameScreen.dirs4[side][0] * (step + 1) + cx;
                    int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                    if (!map.isInsideDouble(x, y)) {
                        continue;
                    }
                    highlightTiles.add(map.tiles[y][x]);
                }
            } else if (shelf.effectShape == 1) {
                int side;
                if (dir == 0 || dir == 2) {
                    side = 2 - dir;
                } else {
                    side = 4 - dir;
                }
                for (int step = 0; step < range; ++step) {
                    for (int pass = 0; pass < 2; ++pass) {
                        int x = cx + GameScreen.dirs4[side][0] * (step + 1);
                        int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                        if (pass == 1) {
                            if (dir == 0) {
                                ++x;
                            } else if (dir == 1) {
                                --y;
                            } else if (dir == 2) {
                                --x;
                            } else if (dir == 3) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y)) {
                            continue;
                        }
                        highlightTiles.add(map.tiles[y][x]);
                    }
                }
            } else if (shelf.effectShape == 2) {
                int side;
                if (dir == 0 || dir == 2) {
                    side = 2 - dir;
                } else {
                    side = 4 - dir;
                }
                for (int step = 0; step < range; ++step) {
                    for (int pass = 0; pass < 2; ++pass) {
                        int x = cx + GameScreen.dirs4[side][0] * (step + 1);
                        int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                        if (pass == 1) {
                            if (dir == 0) {
                                ++x;
                            } else if (dir == 1) {
                                --y;
                            } else if (dir == 2) {
                                --x;
                            } else if (dir == 3) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y)) {
                            continue;
                        }
                        highlightTiles.add(map.tiles[y][x]);
                    }
                }
            }
        } else if (kind == 1) {
            if (dir == 0) {
                minX = cx - 1;
                maxX = cx + 1;
                minY = cy - range;
                maxY = cy - 1;
            } else if (dir == 1) {
                minX = cx - range;
                maxX = cx - 1;
                minY = cy - 1;
                maxY = cy + 1;
            } else if (dir == 2) {
                minX = cx - 1;
                maxX = cx + 1;
                minY = cy + 1;
                maxY = cy + range;
            } else if (dir == 3) {
                minX = cx + 1;
                maxX = cx + range;
                minY = cy - 1;
                maxY = cy + 1;
            }
            // Layers repeat the strip from each footprint cell. Shape 1 adds one copy shifted by
            // the facing offset, and shape 2 adds three copies shifted by (1,0), (0,1) and (1,1).
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            for (int layer = 0; layer < layers; ++layer) {
                for (int y = minY; y <= maxY; ++y) {
                    for (int x = minX; x <= maxX; ++x) {
                        int nx;
                        int ny;
                        ny = y;
                        nx = x;
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    nx = x + 1;
                                } else if (dir == 1) {
                                    ny = y - 1;
                                } else if (dir == 2) {
                                    nx = x - 1;
                                } else if (dir == 3) {
                                    ny = y + 1;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                nx = x + 1;
                            }
                            if (layer / 2 == 1) {
                                ny = y + 1;
                            }
                        }
                        if (!map.isInsideDouble(nx, ny))
                            continue;
                        addHighlight(map.tiles[ny][nx]);
                    }
                }
            }
        } else if (kind == 2) {
            // Kind 2 shape 0 is the full square of side 2·range+1 around the origin without its
            // centre. For example, range 1 gives 8 cells.
            if (shelf.effectShape == 0) {
                int left = cx - range;
                int right = cx + range;
                int bottom = cy + range;
                for (int row = cy - range; row <= bottom; ++row) {
                    for (int col = left; col <= right; ++col) {
                        if (row == cy && col == cx)
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            } else if (shelf.effectShape == 1) {
                // Shape 1 widens the square by one column or row towards the footprint's second
                // cell and leaves out both footprint cells. For example, range 1 and dir 0 give a
                // 4x3 box less 2, which is 10 cells.
                if (dir == 0) {
                    minX = cx - range;
                    maxX = cx + (range + 1);
                    minY = cy - range;
                    maxY = cy + range;
                } else if (dir == 1) {
                    minX = cx - range;
                    maxX = cx + range;
                    minY = cy - (range + 1);
                    maxY = cy + range;
                } else if (dir == 2) {
                    minX = cx - (range + 1);
                    maxX = cx + range;
                    minY = cy - range;
                    maxY = cy + range;
                } else if (dir == 3) {
                    minX = cx - range;
                    maxX = cx + range;
                    minY = cy - range;
                    maxY = range + 1 + cy;
                }
                for (int row = minY; row <= maxY; ++row) {
                    for (int col = minX; col <= maxX; ++col) {
                        if (row == cy && col == cx)
                            continue;
                        if (dir == 0) {
                            if (row == cy && col == cx + 1)
                                continue;
                        } else if (dir == 1) {
                            if (row == cy - 1 && col == cx)
                                continue;
                        } else if (dir == 2) {
                            if (row == cy && col == cx - 1)
                                continue;
                        } else if (dir == 3 && (row == cy + 1 && col == cx))
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            } else if (shelf.effectShape == 2) {
                // Shape 2 is a square of side 2·range+2 that leaves out the 2x2 footprint. For
                // example, range 1 gives 16 - 4 = 12 cells.
                int left = cx - range;
                int right = cx + (range + 1);
                int bottom = cy + (range + 1);
                for (int row = cy - range; row <= bottom; ++row) {
                    for (int col = left; col <= right; ++col) {
                        if (row == cy && (col == cx || col == cx + 1))
                            continue;
                        if (row == cy + 1 && (col == cx || col == cx + 1))
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            }
        } else if (kind == 3) {
            if (shelf.effectShape == 0) {
                int left = cx - range;
                int right = cx + range;
                int top = cy - range;
                int bottom = cy + range;
                for (int row = top; row <= bottom; ++row) {
                    for (int col = left; col <= right; ++col) {
                        if (row == cy && col == cx)
                            continue;
                        if (row != top && row != bottom && col != left && col != right)
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            } else if (shelf.effectShape == 1) {
                if (dir == 0) {
                    minX = cx - range;
                    maxX = cx + (range + 1);
                    minY = cy - range;
                    maxY = cy + range;
                } else if (dir == 1) {
                    minX = cx - range;
                    maxX = cx + range;
                    minY = cy - (range + 1);
                    maxY = cy + range;
                } else if (dir == 2) {
                    minX = cx - (range + 1);
                    maxX = cx + range;
                    minY = cy - range;
                    maxY = cy + range;
                } else if (dir == 3) {
                    minX = cx - range;
                    maxX = cx + range;
                    minY = cy - range;
                    maxY = range + 1 + cy;
                }
                for (int row = minY; row <= maxY; ++row) {
                    for (int col = minX; col <= maxX; ++col) {
                        if (row == cy && col == cx)
                            continue;
                        if (dir == 0) {
                            if (row == cy && col == cx + 1)
                                continue;
                        } else if (dir == 1) {
                            if (row == cy - 1 && col == cx)
                                continue;
                        } else if (dir == 2) {
                            if (row == cy && col == cx - 1)
                                continue;
                        } else if (dir == 3 && (row == cy + 1 && col == cx))
                            continue;
                        // The ring test uses the rectangle chosen for dir, so the extended side
                        // forms the outer edge.
                        if (row != minY && row != maxY && col != minX && col != maxX)
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            } else if (shelf.effectShape == 2) {
                int left = cx - range;
                int right = cx + (range + 1);
                int top = cy - range;
                int bottom = cy + (range + 1);
                for (int row = top; row <= bottom; ++row) {
                    for (int col = left; col <= right; ++col) {
                        if (row == cy && (col == cx || col == cx + 1))
                            continue;
                        if (row == cy + 1 && (col == cx || col == cx + 1))
                            continue;
                        if (row != top && row != bottom && col != left && col != right)
                            continue;
                        if (!map.isInsideDouble(col, row))
                            continue;
                        highlightTiles.add(map.tiles[row][col]);
                    }
                }
            }
        } else if (kind == 4) {
            int span = range * 2 + 1;
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            // The distance origin keeps the last shifted value across layers.
            int curY = cy;
            int curX = cx;
            for (int layer = 0; layer < layers; ++layer) {
                for (int ty0 = cy - span / 2; ty0 <= span / 2 + cy; ++ty0) {
                    for (int tx0 = cx - span / 2; tx0 <= span / 2 + cx; ++tx0) {
                        int nx;
                        int ny;
                        ny = ty0;
                        nx = tx0;
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    curX = cx + 1;
                                    nx = tx0 + 1;
                                } else if (dir == 1) {
                                    curY = cy - 1;
                                    ny = ty0 - 1;
                                } else if (dir == 2) {
                                    curX = cx - 1;
                                    nx = tx0 - 1;
                                } else if (dir == 3) {
                                    curY = cy + 1;
                                    ny = ty0 + 1;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                nx = tx0 + 1;
                                curX = cx + 1;
                            }
                            if (layer / 2 == 1) {
                                ny = ty0 + 1;
                                curY = cy + 1;
                            }
                        }
                        int dist = Math.abs(curX - nx) + Math.abs(curY - ny);
                        if (dist == 0 || dist > range)
                            continue;
                        if (!map.isInsideDouble(nx, ny))
                            continue;
                        addHighlight(map.tiles[ny][nx]);
                    }
                }
            }
        } else if (kind == 5) {
            if (shelf.effectShape == 0) {
                for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                    for (int step = 0; step < range; ++step) {
                        int x = GameScreen.dirs4[d][0] * (step + 1) + cx;
                        int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                        if (!map.isInsideDouble(x, y)) {
                            continue;
                        }
                        addHighlight(map.tiles[y][x]);
                    }
                }
            } else if (shelf.effectShape == 1) {
                for (int pass = 0; pass < 2; ++pass) {
                    for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                        for (int step = 0; step < range; ++step) {
                            int x = cx + GameScreen.dirs4[d][0] * (step + 1);
                            int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                            if (pass == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                            if (!map.isInsideDouble(x, y)) {
                                continue;
                            }
                            addHighlight(map.tiles[y][x]);
                        }
                    }
                }
            } else if (shelf.effectShape == 2) {
                for (int pass = 0; pass < 4; ++pass) {
                    for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                        for (int step = 0; step < range; ++step) {
                            int x = GameScreen.dirs4[d][0] * (step + 1) + cx;
                            int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                            if (pass % 2 == 1) {
                                ++x;
                            }
                            if (pass / 2 == 1) {
                                ++y;
                            }
                            if (!map.isInsideDouble(x, y)) {
                                continue;
                            }
                            addHighlight(map.tiles[y][x]);
                        }
                    }
                }
            }
        } else if (kind == 6) {
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            for (int layer = 0; layer < layers; ++layer) {
                for (int quad = 0; quad < 4; ++quad) {
                    for (int step = 0; step < range; ++step) {
                        int x = step + 1 + cx - (step + 1) * 2 * (quad / 2);
                        int y = step + 1 + cy - (step + 1) * 2 * (quad % 2);
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                ++x;
                            }
                            if (layer / 2 == 1) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y))
                            continue;
                        addHighlight(map.tiles[y][x]);
                    }
                }
            }
        } else if (kind == 7) {
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            int offX = 0;
            int offY = 0;
            for (int layer = 0; layer < layers; ++layer) {
                for (int quad = 0; quad < 4; ++quad) {
                    if (dir == 0) {
                        if (quad == 2 || quad == 0) {
                            continue;
                        }
                        offX = 0;
                        offY = -1;
                    } else if (dir == 1) {
                        if (quad == 0 || quad == 1) {
                            continue;
                        }
                        offX = -1;
                        offY = 0;
                    } else if (dir == 2) {
                        if (quad == 1 || quad == 3) {
                            continue;
                        }
                        offX = 0;
                        offY = 1;
                    } else if (dir == 3) {
                        if (quad == 3 || quad == 2) {
                            continue;
                        }
                        offX = 1;
                        offY = 0;
                    }
                    for (int step = 0; step < range; ++step) {
                        int x = step + 1 + cx - (step + 1) * 2 * (quad / 2) + offX;
                        int y = step + 1 + cy - (step + 1) * 2 * (quad % 2) + offY;
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                ++x;
                            }
                            if (layer / 2 == 1) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y))
                            continue;
                        addHighlight(map.tiles[y][x]);
                    }
                    // The front cell is offered once per kept quad, and addHighlight keeps a
                    // single copy.
                    int cornerX = cx + offX;
                    int cornerY = cy + offY;
                    if (!map.isInsideDouble(cornerX, cornerY))
                        continue;
                    addHighlight(map.tiles[cornerY][cornerX]);
                }
            }
        } else if (kind == 8) {
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            int x = 0;
            int y = 0;
            for (int layer = 0; layer < layers; ++layer) {
                for (int step = 0; step < range; ++step) {
                    int width = (step + 1) * 2 - 1;
                    for (int off = -width / 2; off <= width / 2; ++off) {
                        if (dir == 0) {
                            x = cx + off;
                            y = cy - (step + 1);
                        } else if (dir == 1) {
                            x = cx - (step + 1);
                            y = cy + off;
                        } else if (dir == 2) {
                            x = cx + off;
                            y = step + 1 + cy;
                        } else if (dir == 3) {
                            x = cx + (step + 1);
                            y = cy + off;
                        }
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                ++x;
                            }
                            if (layer / 2 == 1) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y))
                            continue;
                        addHighlight(map.tiles[y][x]);
                    }
                }
            }
        } else if (kind == 9) {
            int layers = 1;
            if (shelf.effectShape == 0) {
                layers = 1;
            } else if (shelf.effectShape == 1) {
                layers = 2;
            } else if (shelf.effectShape == 2) {
                layers = 4;
            }
            int x = 0;
            int y = 0;
            for (int layer = 0; layer < layers; ++layer) {
                for (int step = 0; step < range; ++step) {
                    if (step != range - 1)
                        continue;
                    int width = (step + 1) * 2 - 1;
                    for (int off = -width / 2; off <= width / 2; ++off) {
                        if (dir == 0) {
                            x = cx + off;
                            y = cy - (step + 1);
                        } else if (dir == 1) {
                            x = cx - (step + 1);
                            y = cy + off;
                        } else if (dir == 2) {
                            x = cx + off;
                            y = step + 1 + cy;
                        } else if (dir == 3) {
                            x = cx + (step + 1);
                            y = cy + off;
                        }
                        if (shelf.effectShape == 1) {
                            if (layer == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                        } else if (shelf.effectShape == 2) {
                            if (layer % 2 == 1) {
                                ++x;
                            }
                            if (layer / 2 == 1) {
                                ++y;
                            }
                        }
                        if (!map.isInsideDouble(x, y))
                            continue;
                        addHighlight(map.tiles[y][x]);
                    }
                }
            }
        }
        return highlightTiles;
    }

    /**
     * Flood-fills chain links between shelves. A neighbour is linked when its owner id equals
     * tile.extraStats[0] from getStats and one of its path cells is one of this tile's surrounding
     * cells. Each link adds a code-6 entry to both queues, so links are always mutual.
     * PathNode.closed is the visited mark, and updateShelves clears it on every node before the
     * first call. Recursion depth grows with the number of linked shelves.
     */
    private static void spreadShelfLink(int x, int y, MapTile tile, GameMap map) {
        // Shelves whose owner id is -1 never link, and their start cell is not marked.
        if (tile.getOwnerId() != -1) {
            PathNode node = map.tiles[y][x];
            if (!node.closed) {
                node.closed = true;
                // Recursing into the neighbour fills neighbor.extraList, not tile.extraList, so the loop
                // over tile.extraList is not disturbed. collectAffectedTiles copies its result into
                // the out list before any later call clears the shared highlightTiles, which is
                // why the shared list can be reused here.
                collectAffectedTiles(tile.getType(), tile.rotation, x, y, map, 1, tile.extraList);
                tile.getStats(tile.extraStats);
                for (int idx = 0; idx < tile.extraList.size; ++idx) {
                    int[] pos = (int[]) tile.extraList.items[idx];
                    PathNode node2 = map.tiles[pos[1]][pos[0]];
                    // A surrounding cell already marked was handled from another shelf, so its
                    // links are already recorded.
                    if (node2.closed) continue;
                    for (int k = 0; k < map.characters.size; ++k) {
                        MapTile neighbor = (MapTile) map.characters.items[k];
                        if (tile.id == neighbor.id) continue;
                        int ownerId = neighbor.getOwnerId();
                        if (ownerId == -1 || tile.extraStats[0] != ownerId) continue;
                        neighbor.getStats(neighbor.extraStats);
                        int[][] cells = neighbor.getPathCells2();
                        // A cell whose x is -1 ends the path-cell list.
                        for (int m = 0; m < cells.length && cells[m][0] != -1; ++m) {
                            if (map.tiles[cells[m][1]][cells[m][0]].closed) continue;
                            if (pos[0] != cells[m][0] || pos[1] != cells[m][1]) continue;
                            tile.queue.add(new int[]{neighbor.id, neighbor.extraStats[0], 6, 0, 0});
                            neighbor.queue.add(new int[]{tile.id, tile.extraStats[0], 6, 0, 0});
                            spreadShelfLink(pos[0], pos[1], neighbor, map);
                        }
                    }
                    node2.closed = true;
                }
            }
        }
    }

    /**
     * The new prompt shows at once unless a setMessage hold is running. In that case tickMessage
     * shows it when the hold ends.
     */
    public static void setMessageIndex(int index, Shelf shelf) {
        messageIndex = index;
        showMessage(shelf);
    }

    /**
     * Called once per tick. A hold counts down first and restores the indexed prompt when it
     * reaches 0. Only without a hold does a timed message count down and revert. For example,
     * setMessage holds for 50 ticks.
     */
    public static void tickMessage(Shelf shelf) {
        if (messageHold > 0) {
            if (--messageHold <= 0) {
                showMessage(shelf);
            }
        } else if (messageTimer > 0 && --messageTimer <= 0) {
            showMessage(shelf);
        }
    }

    /**
     * Collects the positions of the tiles around the shelf's footprint (or the footprint itself when
     * range is 0) into out.
     */
    private static void collectAffectedTiles(Shelf shelf, int dir, int cx, int cy, GameMap map, int range,
            ObjectList out) {
        // Clears both the shared list and out, so out holds only this call's cells. The positions
        // added are the PathNodes' own arrays.
        if (highlightTiles.size > 0) {
            highlightTiles.clear();
        }
        if (out.size > 0) {
            out.clear();
        }
        // With range 0 the result is the footprint itself: one, two or four cells for shapes 0, 1
        // and 2. With range 1 or more it is the cross arms from each footprint cell.
        if (shelf.effectShape == 0) {
            if (range == 0) {
                if (map.isInsideDouble(cx, cy)) {
                    addHighlight(map.tiles[cy][cx]);
                }
            } else {
                for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                    for (int step = 0; step < range; ++step) {
                        int x = GameScreen.dirs4[d][0] * (step + 1) + cx;
                        int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                        if (map.isInsideDouble(x, y)) {
                            addHighlight(map.tiles[y][x]);
                        }
                    }
                }
            }
        } else if (shelf.effectShape == 1) {
            for (int pass = 0; pass < 2; ++pass) {
                if (range == 0) {
                    int x = cx;
                    int y = cy;
                    if (pass == 1) {
                        if (dir == 0) {
                            x = cx + 1;
                        } else if (dir == 1) {
                            y = cy - 1;
                        } else if (dir == 2) {
                            x = cx - 1;
                        } else if (dir == 3) {
                            y = cy + 1;
                        }
                    }
                    if (map.isInsideDouble(x, y)) {
                        addHighlight(map.tiles[y][x]);
                    }
                } else {
                    for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                        for (int step = 0; step < range; ++step) {
                            int x = cx + GameScreen.dirs4[d][0] * (step + 1);
                            int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                            if (pass == 1) {
                                if (dir == 0) {
                                    ++x;
                                } else if (dir == 1) {
                                    --y;
                                } else if (dir == 2) {
                                    --x;
                                } else if (dir == 3) {
                                    ++y;
                                }
                            }
                            if (map.isInsideDouble(x, y)) {
                                addHighlight(map.tiles[y][x]);
                            }
                        }
                    }
                }
            }
            if (range != 0) {
                // The shelf's own footprint is not part of its surroundings.
                for (int pass = 0; pass < 2; ++pass) {
                    int x = cx;
                    int y = cy;
                    if (pass == 1) {
                        if (dir == 0) {
                            x = cx + 1;
                        } else if (dir == 1) {
                            y = cy - 1;
                        } else if (dir == 2) {
                            x = cx - 1;
                        } else if (dir == 3) {
                            y = cy + 1;
                        }
                    }
                    if (map.isInsideDouble(x, y)) {
                        highlightTiles.remove(map.tiles[y][x]);
                    }
                }
            }
        } else if (shelf.effectShape == 2) {
            for (int pass = 0; pass < 4; ++pass) {
                if (range == 0) {
                    int x;
                    if (pass % 2 == 1) {
                        x = cx + 1;
                    } else {
                        x = cx;
                    }
                    int y;
                    if (pass / 2 == 1) {
                        y = cy + 1;
                    } else {
                        y = cy;
                    }
                    if (map.isInsideDouble(x, y)) {
                        addHighlight(map.tiles[y][x]);
                    }
                } else {
                    for (int d = 0; d < GameScreen.dirs4.length; ++d) {
                        for (int step = 0; step < range; ++step) {
                            int x = GameScreen.dirs4[d][0] * (step + 1) + cx;
                            int y = GameScreen.dirs4[d][1] * (step + 1) + cy;
                            if (pass % 2 == 1) {
                                ++x;
                            }
                            if (pass / 2 == 1) {
                                ++y;
                            }
                            if (map.isInsideDouble(x, y)) {
                                addHighlight(map.tiles[y][x]);
                            }
                        }
                    }
                }
            }
            // Removes the four 2x2 footprint cells, which the arms from neighbouring footprint
            // cells would otherwise reach.
            if (range != 0) {
                for (int pass = 0; pass < 4; ++pass) {
                    int x;
                    if (pass % 2 == 1) {
                        x = cx + 1;
                    } else {
                        x = cx;
                    }
                    int y;
                    if (pass / 2 == 1) {
                        y = cy + 1;
                    } else {
                        y = cy;
                    }
                    if (map.isInsideDouble(x, y)) {
                        highlightTiles.remove(map.tiles[y][x]);
                    }
                }
            }
        }
        for (int idx = 0; idx < highlightTiles.size; ++idx) {
            out.add(((PathNode) highlightTiles.items[idx]).position);
        }
    }

    /**
     * Writes the footprint's box grown by one cell on each side as {minX, maxY, maxX - minX, maxY
     * - minY}. Slot 1 holds maxY, not minY. For example, shape 0 at (4,4) gives {3,5,2,2}. An
     * unknown shape gives all zeros.
     */
    private static void computeBounds(Shelf shelf, int dir, int x, int y, int[] bounds) {
        int minX;
        int maxX;
        int minY;
        int maxY;
        if (shelf.effectShape == 0) {
            minX = x - 1;
            maxX = x + 1;
            minY = y - 1;
            maxY = y + 1;
        } else if (shelf.effectShape == 1) {
            if (dir == 0) {
                minX = x - 1;
                maxX = x + 2;
                minY = y - 1;
                maxY = y + 1;
            } else if (dir == 1) {
                minX = x - 1;
                maxX = x + 1;
                minY = y - 2;
                maxY = y + 1;
            } else if (dir == 2) {
                minX = x - 2;
                maxX = x + 1;
                minY = y - 1;
                maxY = y + 1;
            } else if (dir == 3) {
                minX = x - 1;
                maxX = x + 1;
                minY = y - 1;
                maxY = y + 2;
            } else {
                maxY = 0;
                maxX = 0;
                minY = 0;
                minX = 0;
            }
        } else if (shelf.effectShape == 2) {
            minX = x - 1;
            maxX = x + 2;
            minY = y - 1;
            maxY = y + 2;
        } else {
            maxY = 0;
            maxX = 0;
            minY = 0;
            minX = 0;
        }
        bounds[0] = minX;
        bounds[1] = maxY;
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
    }

    /**
     * Depth-first walk over code-6 chain entries. Each shelf reached is added to affectedShelves
     * and gets hp[0] = 1, so it is visited once across the whole pass. Links are mutual, so a
     * linked start shelf is reached back through its partner and counted. For example, chain A-B-C
     * from A gathers three shelves. A shelf with no links leaves the list empty.
     */
    private static void propagateSales(GameMap map, MapTile tile) {
        for (int idx = 0; idx < tile.queue.size; ++idx) {
            int[] entry = (int[]) tile.queue.items[idx];
            if (entry[2] != 6)
                continue;
            MapTile other = MapTile.findById(entry[0], map);
            if (tile.id == other.id)
                continue;
            if (other.hp[0] == 1)
                continue;
            if (affectedShelves.indexOf(other) != -1)
                continue;
            affectedShelves.add(other);
            other.hp[0] = 1;
            Shelf.propagateSales(map, other);
        }
    }

    /** Rebuilds the surround effects, chains and bonus entries of every shelf on the map. */
    public static void updateShelves(GameMap map, boolean flag) {
        // First pass: refresh stats, keep values in counts and hp[1] in hp[2] as the before-values
        // for the flag step, and empty each queue.
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            tile.recalcStats();
            for (int k = 0; k < tile.counts.length; ++k) {
                tile.counts[k] = tile.values[k];
            }
            tile.hp[2] = tile.hp[1];
            if (tile.queue.size <= 0)
                continue;
            tile.queue.clear();
        }
        // Second pass: each shelf whose first effect code is non-zero sends entries to every other
        // shelf on the same flags3 template whose grown box overlaps its own. Shelves with flag
        // 8192 neither send nor receive. Each entry is {sender id, effectBuf[0], code, amount,
        // Manhattan distance between positions}.
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            Shelf shelf = tile.getType();
            Piece piece = map.cells[tile.origin[1]][tile.origin[0]].getTemplate();
            if (BitUtil.has(shelf.flags, 8192))
                continue;
            tile.getStats(effectBuf);
            // If the first effect code is 0 the sender is skipped, even when codes 2 or 3 are set.
            if (effectBuf[1] == 0)
                continue;
            Shelf.computeBounds(shelf, tile.rotation, tile.position[0], tile.position[1], rangeBuf);
            for (int other = 0; other < map.characters.size; ++other) {
                if (idx == other)
                    continue;
                MapTile neighbor = (MapTile) map.characters.items[other];
                Shelf otherShelf = neighbor.getType();
                Piece otherPiece = map.cells[neighbor.origin[1]][neighbor.origin[0]].getTemplate();
                if (BitUtil.has(otherShelf.flags, 8192))
                    continue;
                if (piece.flags3 != otherPiece.flags3)
                    continue;
                Shelf.computeBounds(otherShelf, neighbor.rotation, neighbor.position[0], neighbor.position[1],
                        rangeBuf2);
                if (!GameScreen.overlapsRange(rangeBuf[0], rangeBuf[1], rangeBuf[2], rangeBuf[3], rangeBuf2[0],
                        rangeBuf2[1], rangeBuf2[2], rangeBuf2[3], true))
                    continue;
                int dx = Math.abs(tile.position[0] - neighbor.position[0]);
                int dist = dx + Math.abs(tile.position[1] - neighbor.position[1]);
                for (int bonus = 0; bonus < 3; ++bonus) {
                    if (effectBuf[bonus + 1] == 0)
                        continue;
                    // Code 1 is not sent to receivers whose type has flag 524288.
                    if (effectBuf[bonus + 1] == 1 && BitUtil.has(otherShelf.flags, 524288))
                        continue;
                    neighbor.queue.add(
                            new int[]{tile.id, effectBuf[0], effectBuf[bonus + 1], effectBuf[bonus + 4], dist});
                }
            }
        }
        // spreadShelfLink uses closed as its visited mark, so every node is cleared before any
        // link spreading.
        for (int r = 0; r < map.tiles.length; ++r) {
            for (int c = 0; c < map.tiles[r].length; ++c) {
                map.tiles[r][c].closed = false;
            }
        }
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            if (BitUtil.has(tile.getType().flags, 8192))
                continue;
            Shelf.spreadShelfLink(tile.position[0], tile.position[1], tile, map);
        }
        // hp[0] is the visited mark of propagateSales and is reset before grouping.
        for (int idx = 0; idx < map.characters.size; ++idx) {
            ((MapTile) map.characters.items[idx]).hp[0] = 0;
        }
        // Each shelf not yet grouped starts a new group. Every member then gets the group size in
        // hp[1], which describeEffect shows as the chain length.
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            if (tile.hp[0] == 1)
                continue;
            if (affectedShelves.size > 0) {
                affectedShelves.clear();
            }
            Shelf.propagateSales(map, tile);
            for (int k = 0; k < affectedShelves.size; ++k) {
                ((MapTile) affectedShelves.items[k]).hp[1] = affectedShelves.size;
            }
        }
        // Status entries use the sender's own id and value -1. Counter 3 at 3 or more gives code
        // 10 (+20), otherwise counter 4 at 3 or more gives code 11 (-20). Flag bit 1 gives code
        // 12.
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            if (tile.counters[3] >= 3) {
                tile.queue.add(new int[]{tile.id, -1, 10, 20, 0});
            } else if (tile.counters[4] >= 3) {
                tile.queue.add(new int[]{tile.id, -1, 11, -20, 0});
            }
            if (BitUtil.has(tile.flags, 1)) {
                tile.queue.add(new int[]{tile.id, -1, 12, 0, 0});
            }
            // Kind type 5 with a staff owner: morale bit 1 adds code 7 (+20) and bit 2 adds code 8
            // (+30). The surround test below adds code 9 (-30).
            if (tile.getType().getKind().type == 5) {
                if (tile.owner == null)
                    continue;
                Staff staff = tile.owner;
                if (BitUtil.has(staff.morale, 1)) {
                    tile.queue.add(new int[]{tile.id, -1, 7, 20, 0});
                }
                if (BitUtil.has(staff.morale, 2)) {
                    tile.queue.add(new int[]{tile.id, -1, 8, 30, 0});
                }
                Shelf.collectAffectedTiles(tile.getType(), tile.rotation, tile.position[0], tile.position[1], map, 1,
                        tile.extraList);
                // Found only when every surrounding staff-room cell is covered by another shelf.
                int idx2 = 0;
                int found;
                while (true) {
                    if (idx2 >= tile.extraList.size) {
                        found = 0;
                        break;
                    }
                    int[] hit = (int[]) tile.extraList.items[idx2];
                    // Positions are halved to reach the grid cell. Cells outside the grid (null)
                    // or not on a flags3 == 1 template are passed over.
                    Route gridCell = map.getGridCell(hit[0] / 2, hit[1] / 2);
                    if (gridCell != null && gridCell.getTemplate().flags3 == 1) {
                        int matched = 0;
                        int otherIdx = 0;
                        while (otherIdx < map.characters.size) {
                            MapTile neighbor = (MapTile) map.characters.items[otherIdx];
                            if (tile.id == neighbor.id) {
                                ++otherIdx;
                                continue;
                            }
                            // Each other shelf's bare footprint (range 0) is written into its
                            // extraQueue, replacing what was there, and matched against the
                            // surrounding cell.
                            Shelf.collectAffectedTiles(neighbor.getType(), neighbor.rotation,
                                    neighbor.position[0], neighbor.position[1], map, 0, neighbor.extraQueue);
                            for (int m = 0; m < neighbor.extraQueue.size; ++m) {
                                int[] entry = (int[]) neighbor.extraQueue.items[m];
                                if (hit[0] != entry[0] || hit[1] != entry[1])
                                    continue;
                                matched = 1;
                                break;
                            }
                            if (matched != 0)
                                break;
                            ++otherIdx;
                        }
                        if (matched == 0) {
                            found = 0;
                            break;
                        }
                        if (idx2 == tile.extraList.size - 1) {
                            found = 1;
                            break;
                        }
                    }
                    ++idx2;
                }
                if (found == 0)
                    continue;
                tile.queue.add(new int[]{tile.id, -1, 9, -30, 0});
            }
        }
        // With flag false the queues are rebuilt but no change popups are pushed.
        if (!flag)
            return;
        // For each shelf: if its chain grew (hp[1] above the saved hp[2]), it pushes type 1 with
        // the new size. Then a rise in values[0], values[2] or values[1] pushes type 2, 3 or 4
        // with the gain. For example, counts[0] = 100 and values[0] = 120 push 20. From the second
        // push on, each one gets the offset -BREAKPOINTS[4].
        for (int idx = 0; idx < map.characters.size; ++idx) {
            MapTile tile = (MapTile) map.characters.items[idx];
            if (BitUtil.has(tile.getType().flags, 8192))
                continue;
            int pushed = 0;
            if (tile.hp[1] > tile.hp[2]) {
                tile.pushAt(1, tile.hp[1], 0);
                pushed = 1;
            }
            tile.recalcStats();
            for (int k = 0; k < tile.values.length; ++k) {
                if (tile.values[k] <= tile.counts[k])
                    continue;
                int delta = tile.values[k] - tile.counts[k];
                if (k == 0) {
                    // Logs the shelf name with the old and new values to standard output.
                    System.out.println(
                            "\u25a0ShelfData.java update_shelfSurround() \u4fa1\u683c\u306e\u30a8\u30d5\u30a7\u30af\u30c8\u767b\u9332 \u307e\u305a\u306f\u3053\u3053\u306b\u304d\u3066\u308b\u304b\u3069\u3046\u304b name = "
                                    + tile.getType().name + ", old = " + tile.counts[k] + ", now = "
                                    + tile.values[k]);
                    tile.pushAt(2, delta, pushed > 0 ? -MapTile.BREAKPOINTS[4] : 0);
                    ++pushed;
                    continue;
                }
                if (k == 2) {
                    System.out.println(
                            "\u25a0ShelfData.java update_shelfSurround() \u54c1\u8cea\u306e\u30a8\u30d5\u30a7\u30af\u30c8\u767b\u9332 \u307e\u305a\u306f\u3053\u3053\u306b\u304d\u3066\u308b\u304b\u3069\u3046\u304b name = "
                                    + tile.getType().name + ", old = " + tile.counts[k] + ", now = "
                                    + tile.values[k]);
                    tile.pushAt(3, delta, pushed > 0 ? -MapTile.BREAKPOINTS[4] : 0);
                    ++pushed;
                    continue;
                }
                if (k != 1)
                    continue;
                System.out.println(
                        "\u25a0ShelfData.java update_shelfSurround() \u9b45\u529b\u306e\u30a8\u30d5\u30a7\u30af\u30c8\u767b\u9332 \u307e\u305a\u306f\u3053\u3053\u306b\u304d\u3066\u308b\u304b\u3069\u3046\u304b name = "
                                + tile.getType().name + ", old = " + tile.counts[k] + ", now = " + tile.values[k]);
                tile.pushAt(4, delta, pushed > 0 ? -MapTile.BREAKPOINTS[4] : 0);
                ++pushed;
            }
        }
    }

    /**
     * Adds node only if no listed node has the same coordinates. The linear scan makes building a
     * list of n cells O(n²).
     */
    private static void addHighlight(PathNode node) {
        for (int idx = 0; idx < highlightTiles.size; ++idx) {
            PathNode existing = (PathNode) highlightTiles.items[idx];
            if (existing.position[0] != node.position[0] || existing.position[1] != node.position[1])
                continue;
            return;
        }
        highlightTiles.add(node);
    }

    /**
     * Takes a placed shelf off the map. Unless keepState is set it calls upgrade on the dialog at
     * extra[0] (when it is not -1), detaches the staff owner on both sides, and gives one unit
     * back to the type when it has flag 4096. The map is then refreshed, and updateShelves runs
     * after the removal so the shelf no longer feeds any neighbour.
     */
    public static void removeShelf(MapTile tile, boolean flag, GameMap map, boolean keepState) {
        GameScreen screen = GameScreen.getInstance();
        if (tile.extra[0] != -1 && !keepState) {
            screen.dialogs[tile.extra[0]].upgrade();
        }
        if (!keepState && tile.owner != null) {
            tile.owner.tile = null;
            tile.owner = null;
        }
        if (BitUtil.has(tile.getType().flags, 4096) && !keepState) {
            tile.getType().addValue(1);
        }
        map.characters.remove(tile);
        map.updateFlags();
        map.refreshFlags();
        BattleScreen.applyTileModifiers(map);
        // With flag set, each path cell gets command 14 and sound 27 at its pixel point. The point
        // is the halved pointGrid entry, plus (20,-10) for odd x, plus (20,10) for odd y, plus a
        // fixed (20,-10). For example, cell (3,4) ends at +40,-20.
        if (flag) {
            int[][] path = tile.getPathCells2();
            for (int idx = 0; idx < path.length && path[idx][0] != -1; ++idx) {
                Shelf.slotPixel[0] = map.pointGrid[path[idx][1] / 2][path[idx][0] / 2][0];
                Shelf.slotPixel[1] = map.pointGrid[path[idx][1] / 2][path[idx][0] / 2][1];
                if (path[idx][0] % 2 == 1) {
                    Shelf.slotPixel[0] += 20;
                    Shelf.slotPixel[1] -= 10;
                }
                if (path[idx][1] % 2 == 1) {
                    Shelf.slotPixel[0] += 20;
                    Shelf.slotPixel[1] += 10;
                }
                Shelf.slotPixel[0] += 20;
                Shelf.slotPixel[1] -= 10;
                screen.enqueueCommand(14, map.id, Shelf.slotPixel[0], Shelf.slotPixel[1]);
                screen.playSound(27);
            }
        }
        Shelf.updateShelves(map, flag);
        map.updateQuota();
        map.refreshVisibility();
    }

    /**
     * Removes the "<po=cm>" tag and holds the text for 50 ticks. Unlike the other setters it
     * ignores a running hold and overwrites it.
     */
    public static void setMessage(String text) {
        message = StringUtil.replace(text, "<po=cm>", "");
        messageHold = 50;
    }

    /**
     * Draws the straight line of cells from the cursor towards the target along the longer axis.
     */
    public static void drawPath(Canvas2 canvas, int[] target) {
        // pathStart and pathEnd are ordered so the loops ascend. cursorPixel, a cell position
        // despite its name, becomes the target snapped onto the line. For example, cursor (2,2)
        // and target (3,8) draw column 2, rows 2 to 8, and highlight (2,8).
        Shelf.pathStart[0] = cursorPos[0];
        Shelf.pathStart[1] = cursorPos[1];
        Shelf.cursorPixel[0] = target[0];
        Shelf.cursorPixel[1] = target[1];
        int[] cursor = cursorPos;
        int dirType;
        if (Math.abs(cursor[1] - target[1]) >= Math.abs(cursor[0] - target[0])) {
            Shelf.pathEnd[0] = Shelf.pathStart[0];
            Shelf.pathEnd[1] = target[1];
            if (Shelf.pathStart[1] > Shelf.pathEnd[1]) {
                int swap = Shelf.pathStart[1];
                Shelf.pathStart[1] = Shelf.pathEnd[1];
                Shelf.pathEnd[1] = swap;
            }
            Shelf.cursorPixel[0] = Shelf.pathEnd[0];
            dirType = 1;
        } else {
            Shelf.pathEnd[0] = target[0];
            Shelf.pathEnd[1] = Shelf.pathStart[1];
            if (Shelf.pathStart[0] > Shelf.pathEnd[0]) {
                int swap = Shelf.pathStart[0];
                Shelf.pathStart[0] = Shelf.pathEnd[0];
                Shelf.pathEnd[0] = swap;
            }
            Shelf.cursorPixel[1] = Shelf.pathEnd[1];
            dirType = 0;
        }
        GameMap map = game.getCurrentStage();
        BattleScreen.toScreenPos(map.pointGrid[Shelf.pathStart[1] / 2][Shelf.pathStart[0] / 2],
                Shelf.startPixel);
        BattleScreen.toScreenPos(map.pointGrid[Shelf.pathEnd[1] / 2][Shelf.pathEnd[0] / 2], Shelf.endPixel);
        if (Shelf.pathStart[0] % 2 == 1) {
            Shelf.startPixel[0] += 20;
            Shelf.startPixel[1] += 10;
        }
        if (Shelf.pathStart[1] % 2 == 1) {
            Shelf.startPixel[0] += 20;
            Shelf.startPixel[1] -= 10;
        }
        if (Shelf.pathEnd[0] % 2 == 1) {
            Shelf.endPixel[0] += 20;
            Shelf.endPixel[1] += 10;
        }
        if (Shelf.pathEnd[1] % 2 == 1) {
            Shelf.endPixel[0] += 20;
            Shelf.endPixel[1] -= 10;
        }
        if (dirType != 0) {
            // Each cell is placed from its halved pointGrid entry plus half-cell offsets, (20,10)
            // for odd x and (20,-10) for odd y, and the marker sprite is drawn there.
            for (int row = Shelf.pathStart[1]; row <= Shelf.pathEnd[1]; ++row) {
                BattleScreen.toScreenPos(map.pointGrid[row / 2][Shelf.pathStart[0] / 2],
                        Shelf.startPixel);
                if (Shelf.pathStart[0] % 2 == 1) {
                    Shelf.startPixel[0] += 20;
                    Shelf.startPixel[1] += 10;
                }
                if (row % 2 == 1) {
                    Shelf.startPixel[0] += 20;
                    Shelf.startPixel[1] -= 10;
                }
                GameScreen.drawSpriteLayer(canvas, Shelf.startPixel[0], Shelf.startPixel[1],
                        game.spriteSheet.animations[61], game.spriteSheet.images[126], 7);
            }
        } else {
            for (int col = Shelf.pathStart[0]; col <= Shelf.pathEnd[0]; ++col) {
                BattleScreen.toScreenPos(map.pointGrid[Shelf.pathEnd[1] / 2][col / 2],
                        Shelf.endPixel);
                if (col % 2 == 1) {
                    Shelf.endPixel[0] += 20;
                    Shelf.endPixel[1] += 10;
                }
                if (Shelf.pathEnd[1] % 2 == 1) {
                    Shelf.endPixel[0] += 20;
                    Shelf.endPixel[1] -= 10;
                }
                GameScreen.drawSpriteLayer(canvas, Shelf.endPixel[0], Shelf.endPixel[1],
                        game.spriteSheet.animations[61], game.spriteSheet.images[126], 7);
            }
        }
        Shelf.game.displayHandler.drawTileHighlight(canvas, Shelf.cursorPixel[0], Shelf.cursorPixel[1]);
    }

    /**
     * Copies pos into cursorPos, the fixed end of the drag line.
     */
    public static void setOrigin(int[] pos) {
        cursorPos[0] = pos[0];
        cursorPos[1] = pos[1];
    }

    /**
     * True only when store is non-null, the kind is neither type 3 nor 23 (or there is no kind),
     * and some stall is activated, in state 2, of the shelf's category, and accepts the store.
     * While grid.dirty is set the acceptance test is skipped.
     */
    public static boolean isPlaceable(Shelf shelf, Store store) {
        boolean result = false;
        if (store != null) {
            Piece piece = shelf.getKind();
            if (piece == null || piece.type != 3 && piece.type != 23) {
                for (int idx = 0; idx < Shelf.game.dialogs.length; ++idx) {
                    Stall stall = Shelf.game.dialogs[idx];
                    if (!Stall.accepts(store, shelf, stall) && !Shelf.grid.dirty)
                        continue;
                    if (!stall.activated)
                        continue;
                    if (stall.state != 2)
                        continue;
                    if (shelf.category != stall.type)
                        continue;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sales points needed to leave level. Level 0 or below needs none. Otherwise 80% of the eased
     * curve for level (the integer division truncates), times a factor GameScreen.interpolate
     * derives from rating with bounds 100 to 300 and 1.0 to 8.0, truncated to int.
     */
    public static int calcSalary(int level, Shelf shelf) {
        int result;
        if (level <= 0) {
            result = 0;
        } else {
            int basePay = GameScreen.easeInterpolate(30, 900, 99, level, -80) * 80 / 100;
            result = (int) (GameScreen.interpolate(shelf.rating, 100.0f, 300.0f, 1.0f, 8.0f, true) * basePay);
        }
        return result;
    }

    /**
     * Fills highlightTiles with the cells touching the footprint on side (dir + 2) mod 4, one step
     * out: one cell for shape 0 and two for shapes 1 and 2. buildShelfData copies the result into
     * tile.blocked.
     */
    public static ObjectList collectNearTiles(Shelf shelf, int dir, int cx, int cy, GameMap map) {
        if (highlightTiles.size > 0) {
            highlightTiles.clear();
        }
        if (shelf.effectShape == 0) {
            int side;
            if (dir == 0 || dir == 2) {
                side = 2 - dir;
            } else {
                side = 4 - dir;
            }
            for (int step = 0; step <= 0; ++step) {
                int x = GameScreen.dirs4[side][0] * (step + 1) + cx;
                int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                if (!map.isInsideDouble(x, y)) {
                    continue;
                }
                highlightTiles.add(map.tiles[y][x]);
            }
        } else if (shelf.effectShape == 1) {
            int side;
            if (dir == 0 || dir == 2) {
                side = 2 - dir;
            } else {
                side = 4 - dir;
            }
            for (int step = 0; step <= 0; ++step) {
                for (int pass = 0; pass < 2; ++pass) {
                    int x = cx + GameScreen.dirs4[side][0] * (step + 1);
                    int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                    if (pass == 1) {
                        if (dir == 0) {
                            ++x;
                        } else if (dir == 1) {
                            --y;
                        } else if (dir == 2) {
                            --x;
                        } else if (dir == 3) {
                            ++y;
                        }
                    }
                    if (!map.isInsideDouble(x, y)) {
                        continue;
                    }
                    highlightTiles.add(map.tiles[y][x]);
                }
            }
        } else if (shelf.effectShape == 2) {
            int side;
            if (dir == 0 || dir == 2) {
                side = 2 - dir;
            } else {
                side = 4 - dir;
            }
            for (int step = 0; step <= 0; ++step) {
                for (int pass = 0; pass < 2; ++pass) {
                    int x = cx + GameScreen.dirs4[side][0] * (step + 1);
                    int y = GameScreen.dirs4[side][1] * (step + 1) + cy;
                    // For the 2x2 footprint, dirs 2 and 3 first move one cell along the block. The
                    // second pass then takes the other cell of that side: x+1 for dirs 0 and 2,
                    // y+1 for dirs 1 and 3.
                    if (dir == 2) {
                        ++y;
                    } else if (dir == 3) {
                        ++x;
                    }
                    if (pass == 1) {
                        if (dir == 0) {
                            ++x;
                        } else if (dir == 1) {
                            ++y;
                        } else if (dir == 2) {
                            ++x;
                        } else if (dir == 3) {
                            ++y;
                        }
                    }
                    if (!map.isInsideDouble(x, y)) {
                        continue;
                    }
                    highlightTiles.add(map.tiles[y][x]);
                }
            }
        }
        return highlightTiles;
    }

    /**
     * Does nothing while a hold runs. Otherwise it shows messages[messageIndex]. For index 0 with
     * a shelf, it shows the zone hint for zones 0 to 2, and other zones keep the generic prompt.
     * Clearing the timer stops an earlier timed text from reverting later.
     */
    private static void showMessage(Shelf shelf) {
        if (messageHold <= 0) {
            message = messages[messageIndex];
            if (shelf != null && messageIndex == 0) {
                if (shelf.zone == 0) {
                    message = "设置在<co=000DFF>店内</co>吧";
                } else if (shelf.zone == 1) {
                    message = "设置在<co=000DFF>员工室</co>吧";
                } else if (shelf.zone == 2) {
                    message = "设置在<co=000DFF>店外</co>吧";
                }
            }
            messageTimer = 0;
        }
    }

    /**
     * Shown for 20 ticks of tickMessage, then the indexed prompt returns. It is ignored while a
     * setMessage hold runs.
     */
    public static void setTimedMessage(String text) {
        if (messageHold <= 0) {
            message = text;
            messageTimer = 20;
        }
    }

    public static void setTarget(int[] pos) {
        cursorPos[0] = pos[0];
        cursorPos[1] = pos[1];
    }

    /**
     * Checks whether any shelf of the given floor index (-1 = any) can be placed for the current
     * stage's store. Shelves with an allowed-store list are checked first.
     */
    public static boolean hasOpenShelf(int kind) {
        // The store comes from game.paths at the current stage's stats[0]. With no current stage
        // the answer is false.
        boolean result = false;
        Store store;
        if (game.getCurrentStage() != null) {
            store = game.paths[game.getCurrentStage().currentStage.stats[0]];
        } else {
            store = null;
        }
        if (store != null) {
            for (int idx = 0; idx < game.sprites2.length; ++idx) {
                Shelf shelf = game.sprites2[idx];
                if (kind != -1 && kind != shelf.floorIndex)
                    continue;
                // Shelves that reject the store are skipped, except while eventTimer is 1.
                if (store != null && shelf.acceptsCustomer(store) == false &&
                        BattleScreen.eventTimer != 1)
                    continue;
                if (shelf.allowedIds.length > 0 && shelf.state != 0) {
                    if (shelf.activated == true || Shelf.isPlaceable(shelf, store) == true) {
                        return true;
                    }
                }
            }
            // Same tests for shelves without an allowed-store list. The two passes differ only in
            // order, so the result is the same.
            for (int idx = 0; idx < game.sprites2.length; ++idx) {
                Shelf shelf = game.sprites2[idx];
                if (kind != -1 && kind != shelf.floorIndex)
                    continue;
                if (store != null && shelf.acceptsCustomer(store) == false &&
                        BattleScreen.eventTimer != 1)
                    continue;
                if (shelf.allowedIds.length == 0 && shelf.state != 0) {
                    if (shelf.activated == true || Shelf.isPlaceable(shelf, store) == true) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    public static void setCursorPos(int[] pos) {
        cursorPos[0] = pos[0];
        cursorPos[1] = pos[1];
    }

    /**
     * Also re-reads the two singletons. In the parsing constructor this runs before baseValue is
     * set, so it copies 0 at that point.
     */
    private void initDefaults() {
        game = GameScreen.getInstance();
        grid = BattleScreen.getInstance();
        level = 1;
        progress = 0;
        notified = false;
        currentValue = baseValue;
    }

    /**
     * Returns the type to its starting state: level 1, no progress, state 0. Flag bit 1 moves it
     * to state 2. Flag bit 2 asks for state 1, which changeState refuses once state is 2. For
     * example, with both bits the state stays 2, activated is false, and no value is granted
     * because the flag passed is false.
     */
    public final void reset() {
        initDefaults();
        state = 0;
        if (BitUtil.has(flags, 1)) {
            changeState(2, false);
            activated = false;
            currentValue = baseValue;
        }
        if (BitUtil.has(flags, 2)) {
            changeState(1, true);
            activated = false;
        }
    }

    public final void setState(int newState) {
        changeState(newState, true);
    }

    /**
     * Entering state 2 from another state activates the type and, when flag is true, flag 4096 is
     * set and currentValue is 0, grants one unit. A request for state 1 while in state 2 returns
     * before anything changes. Any accepted change resets elapsed.
     */
    public final void changeState(int newState, boolean flag) {
        if (state != 2 && newState == 2) {
            activated = true;
            if (flag && BitUtil.has(flags, 4096) && currentValue == 0) {
                addValue(1);
            }
        }
        if (newState == 1) {
            if (state == 2) {
                return;
            }
            activated = true;
        }
        state = newState;
        elapsed = 0;
    }

    /**
     * Adds one point per link of the city's group. Kind types 5 and 18 and outdoor shelves (zone
     * 2) gain nothing. At most one level is gained per call. For example, threshold T and progress
     * T+5 give one level with 5 left over.
     */
    public final void addSalesProgress(City city) {
        if (getKind().type == 5 || zone == 2 || getKind().type == 18)
            return;
        progress += city.group.links.length;
        if (progress >= calcSalary(level, this)) {
            if (city.map.id == game.getCurrentStage().id) {
                GameMap current = game.getCurrentStage();
                for (int idx = 0; idx < current.characters.size; ++idx) {
                    MapTile tile = (MapTile) current.characters.items[idx];
                    if (tile.getType().entryId != entryId)
                        continue;
                    // Pushes the level held before the increment below, on this type's tiles of
                    // the current stage only.
                    tile.pushAt(0, level, 0);
                }
            }
            progress -= calcSalary(level, this);
            level = GameScreen.minInt(level + 1, 99);
            // Stats depend on level, so every active scene is refreshed and every tile of this
            // type recalculates.
            for (int idx = 0; idx < game.activeScenes.length; ++idx) {
                game.activeScenes[idx].currentStage.refreshStats(game.activeScenes[idx]);
            }
            for (int idx = 0; idx < game.activeScenes.length; ++idx) {
                GameMap stage = game.activeScenes[idx];
                for (int k = 0; k < stage.characters.size; ++k) {
                    MapTile tile = (MapTile) stage.characters.items[k];
                    if (tile.getType().entryId != entryId)
                        continue;
                    tile.recalcStats();
                }
            }
            city.map.currentStage.refreshStats(city.map);
        }
    }

    /**
     * Reads the same seven fields in the same order and widths as writeState. Any change to one
     * must be made to the other.
     */
    public final void readState(InputStream stream) throws IOException {
        state = StreamUtil.readShort(stream);
        elapsed = StreamUtil.readInt(stream);
        activated = StreamUtil.readBoolean(stream);
        level = StreamUtil.readShort(stream);
        progress = StreamUtil.readInt(stream);
        notified = StreamUtil.readBoolean(stream);
        currentValue = StreamUtil.readShort(stream);
    }

    public final void writeState(OutputStream stream) throws IOException {
        // state, level and currentValue are written as shorts. level and currentValue are capped
        // at 99, so they fit.
        StreamUtil.writeShort(stream, (short) state);
        StreamUtil.writeInt(stream, elapsed);
        StreamUtil.writeBoolean(stream, activated);
        StreamUtil.writeShort(stream, (short) level);
        StreamUtil.writeInt(stream, progress);
        StreamUtil.writeBoolean(stream, notified);
        StreamUtil.writeShort(stream, (short) currentValue);
    }

    /**
     * An empty allowedIds accepts any store. Otherwise the store's entryId must appear in it.
     */
    public final boolean acceptsCustomer(Store store) {
        boolean result = false;
        if (allowedIds.length != 0) {
            for (int idx = 0; idx < allowedIds.length; ++idx) {
                if (allowedIds[idx] != store.entryId)
                    continue;
                return true;
            }
            return result;
        }
        return true;
    }

    public final int getMask() {
        return flagsMask;
    }

    /**
     * An exact store match wins over the -1 wildcard, whatever their order. For example,
     * {{-1,2},{5,7}} with store 5 returns dialogs[7]. With neither, it returns null.
     */
    public final Stall findSceneFor(Store store) {
        for (int idx = 0; idx < groupLinks.length; ++idx) {
            int kind = groupLinks[idx][0];
            int scene = groupLinks[idx][1];
            if (kind != store.entryId)
                continue;
            return game.dialogs[scene];
        }
        for (int idx = 0; idx < groupLinks.length; ++idx) {
            int kind = groupLinks[idx][0];
            int scene = groupLinks[idx][1];
            if (kind != -1)
                continue;
            return game.dialogs[scene];
        }
        return null;
    }

    /**
     * Interpolates from qualityTable[idx] at level 1 towards appealTable[idx] at level 99,
     * clamped. idx must be valid in both tables.
     */
    public final int calcQuality(int idx) {
        return GameScreen.interpolate(level, 1, 99, qualityTable[idx], appealTable[idx], true);
    }

    public final Piece getKind() {
        // typeIndex -1 gives null. isPlaceable checks for that case.
        return typeIndex == -1 ? null : game.walls[typeIndex];
    }

    public final void markUnlocked() {
        if (!notified) {
            // Grants Achievement.costs[1] to phase 1 only on the first call.
            notified = true;
            grid.addToPhase(Achievement.costs[1], 1);
        }
    }

    public final void addValue(int delta) {
        // Clamped to 0 to 99. For example, 98 + 5 gives 99 and 0 - 1 gives 0.
        currentValue = GameScreen.clamp(currentValue + delta, 0, 99);
    }

    public final boolean isPaidType() {
        return category != 0 && category != 6;
    }

    /**
     * Returns the draw offset for this shelf's facing; the returned array is shared.
     */
    public final int[] getOffset() {
        outBuf[0] = 0;
        outBuf[1] = 0;
        // Facing 0 gives (11,32), moved to (11,24) by flag 512. Facing 2 gives (-11,32), moved to
        // (-11,22) by flag 512 or kind type 19. Facings 4 and 5 drop 10 lower for zone 0, owner
        // type 1 and flag 2048. Unlisted facings give (0,0).
        if (facing == 0) {
            outBuf[0] = 11;
            outBuf[1] = 32;
            if (BitUtil.has(flags, 512)) {
                outBuf[1] -= 8;
            }
        } else if (facing == 1) {
            outBuf[0] = 5;
            outBuf[1] = 13;
        } else if (facing == 2) {
            outBuf[0] = -11;
            outBuf[1] = 32;
            if (BitUtil.has(flags, 512) || getKind().type == 19) {
                outBuf[1] -= 10;
            }
        } else if (facing == 3) {
            outBuf[0] = 13;
            outBuf[1] = 32;
        } else if (facing == 4) {
            outBuf[0] = 8;
            outBuf[1] = 32;
            if (zone == 0 && ownerType == 1 && BitUtil.has(flags, 2048)) {
                outBuf[1] += 10;
            }
        } else if (facing == 6) {
            outBuf[0] = 8;
            outBuf[1] = 42;
        } else if (facing == 7) {
            outBuf[0] = 10;
            outBuf[1] = 16;
        } else if (facing == 8) {
            outBuf[0] = 13;
            outBuf[1] = 25;
        } else if (facing == 5) {
            outBuf[0] = 5;
            outBuf[1] = 25;
            if (zone == 0 && ownerType == 1 && BitUtil.has(flags, 2048)) {
                outBuf[1] += 10;
            }
        }
        return outBuf;
    }
}
