package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.model.Piece;
import app.model.Staff;
import app.model.Stall;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One shop interior: floor cells (cells[y][x], 100 map units each), the path grid at twice that
 * resolution (tiles[y][x], one PathNode per half cell), the placed fixtures (characters), the
 * walking actors (guests, with the staff actors also in workers), the flying agents (facilities)
 * and the lot the shop stands on (currentStage).
 */
public final class GameMap {
    /** Start value of a new lot's stats[5] and stats[6]. */
    public static final int[] priceRange = {100, 50, 200};
    /** Ticks a paid fixture waits after its stall could not be supplied. */
    public static int cycleLength = 60;

    public int id;
    /** Index of this map in game.activeScenes. */
    public int index;
    public Lot currentStage;
    public Route[][] cells;
    public PathNode[][] tiles;
    /** Screen position of each cell's top corner, {x, y}, before the camera shift. */
    public int[][][] pointGrid;
    public ObjectList characters;
    public ObjectList guests;
    public ObjectList workers;
    public ObjectList facilities;
    private ObjectList groups;
    /** Floor events, each an Object[] whose first entry is an int[9]. */
    public ObjectList events;
    public ObjectList spawnPoints;
    public ObjectList doorPoints;
    public Staff[] slots;
    /** Wall piece ids of the cells, rebuilt by refreshFlags; Lot.recalcStats adds their counts. */
    public int[] stats;
    public int score;
    public int maxGuests;
    public int quotaCount;
    public int currentWave;
    public boolean bonusMode;
    public int flags;
    public int scrollPos;
    /** Per-frame shop flags: a selling fixture is working, one is idle, an order waits. */
    public boolean hasOpenShop;
    public boolean hasIdleShop;
    public boolean hasOrder;
    public int buildingCount;
    public int nearbyUnits;
    private MapPoint cursor;
    /** Slot staff serials read by load, resolved by relink. */
    private int[] slotSerials;
    private MapPoint scroll;

    public GameMap(int width, int height) {
        id = -1;
        index = 0;
        cells = new Route[height][width];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                cells[y][x] = new Route(x, y);
        BattleScreen.createTiles(width * 2, height * 2, this);
        pointGrid = new int[height][width][2];
        MapPoint p = new MapPoint();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                p.set(x * 100.0F, 0.0F, y * 100.0F);
                BattleScreen.toScreen(p, pointGrid[y][x]);
            }
        }
        characters = new ObjectList();
        guests = new ObjectList();
        workers = new ObjectList();
        facilities = new ObjectList();
        groups = new ObjectList();
        events = new ObjectList();
        spawnPoints = new ObjectList();
        doorPoints = new ObjectList();
        slots = new Staff[4];
        stats = new int[0];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Floor piece 0 and no walls until the shop's layout is placed.
                cells[y][x].templateIndex = 0;
                cells[y][x].indices = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
                cells[y][x].inputData = new byte[8];
            }
        }
        cursor = new MapPoint();
        scroll = new MapPoint();
    }

    /** The zoom a map view starts with. */
    public static int defaultScroll() {
        return 120;
    }

    /** Closes a shop: drops the map from game.activeScenes and renumbers the rest. */
    public static void removeResident(GameMap map) {
        GameScreen game = GameScreen.getInstance();
        int at = -1;
        for (int i = 0; i < game.activeScenes.length; i++)
            if (game.activeScenes[i] == map)
                at = i;
        if (at == -1)
            return;
        GameMap[] rest = new GameMap[game.activeScenes.length - 1];
        for (int i = 0, j = 0; i < game.activeScenes.length; i++)
            if (i != at)
                rest[j++] = game.activeScenes[i];
        for (int i = 0; i < rest.length; i++)
            rest[i].index = i;
        game.activeScenes = rest;
        BattleScreen.assignSlotMapIndices();
    }

    /** One step of walking for every actor; a guest's visit goes on first (City.visit). */
    public void prepare() {
        for (int i = 0; i < guests.size; i++) {
            City city = (City) guests.items[i];
            if (city.kind != 1)
                city.visit();
            city.advance();
        }
    }

    /** Lets every group follow its leader. */
    public void tick() {
        for (int i = 0; i < groups.size; i++) {
            Unit group = (Unit) groups.items[i];
            if (group.target != null && group.points != null)
                group.update();
        }
    }

    /** Drops disposed actors and finished groups. */
    public void syncLists() {
        for (int i = guests.size - 1; i >= 0; i--)
            if (((City) guests.items[i]).state == -1)
                guests.remove(i);
        for (int i = workers.size - 1; i >= 0; i--)
            if (((City) workers.items[i]).state == -1)
                workers.remove(i);
        for (int i = groups.size - 1; i >= 0; i--)
            if (((Unit) groups.items[i]).state == 1)
                groups.remove(i);
    }

    /** Ends the floor events of the day. */
    public void finishEvents() {
        if (events.size > 0)
            events.clear();
    }

    /** Lets the next guest group come at once. */
    public void resetTimers() {
        currentWave = 0;
    }

    /** Counts the fixtures that sell goods; each adds 5% to a stall's revenue. */
    public void updateQuota() {
        quotaCount = 0;
        for (int i = 0; i < characters.size; i++)
            if (((MapTile) characters.items[i]).getLinked() != null)
                quotaCount++;
    }

    /** The selling fixtures, or as percent (100 + 5 per fixture). */
    public int getQuota(boolean percent) {
        return percent ? 100 + quotaCount * 5 : quotaCount;
    }

    /** Recomputes the lot's scores and running costs from this map. */
    public void refreshVisibility() {
        if (currentStage != null)
            currentStage.refreshStats(this);
    }

    /** Rebuilds the door points (cells of door pieces, flag 16) and the spawn points (map edge). */
    public void updateFlags() {
        if (doorPoints.size > 0)
            doorPoints.clear();
        if (spawnPoints.size > 0)
            spawnPoints.clear();
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                if (tiles[y][x].heapIndex != -1
                        && BitUtil.has(GameScreen.getInstance().walls[tiles[y][x].heapIndex].flags, 16))
                    doorPoints.add(new int[] {x, y});
                if (y == tiles.length - 1 && BitUtil.has(cells[y / 2][x / 2].getTemplate().flags, 8))
                    spawnPoints.add(new int[] {x, y});
            }
        }
    }

    /** Rebuilds stats, the wall piece ids standing on the cells. */
    public void refreshFlags() {
        int n = 0;
        for (int y = 0; y < cells.length; y++)
            for (int x = 0; x < cells[y].length; x++)
                for (int v = 0; v < cells[y][x].indices.length; v++)
                    if (cells[y][x].indices[v] != -1)
                        n++;
        stats = new int[n];
        n = 0;
        for (int y = 0; y < cells.length; y++)
            for (int x = 0; x < cells[y].length; x++)
                for (int v = 0; v < cells[y][x].indices.length; v++)
                    if (cells[y][x].indices[v] != -1)
                        stats[n++] = cells[y][x].indices[v];
    }

    /** Gives the stall to a guest who has nothing to buy yet; false when every guest is busy. */
    public boolean pickTarget(Stall stall) {
        for (int i = 0; i < guests.size; i++) {
            City city = (City) guests.items[i];
            if (city.kind != 1 && city.state == 0 && city.stall == null) {
                city.stall = stall;
                return true;
            }
        }
        return false;
    }

    /** A fixture finished a batch of the stall's goods: the current view plays the sound. */
    public void startStall(Stall stall, int grade, boolean notify) {
        GameScreen game = GameScreen.getInstance();
        if (notify && game.getCurrentStage() == this)
            game.playSound(grade >= 4 ? 26 : 25);
    }

    /**
     * The month's roll of the shop's visits (CityScreen), also a new game's first: score from its
     * lot's income and maxGuests, the guests it draws, from its appeal.
     */
    public void rateVisits() {
        GameScreen game = GameScreen.getInstance();
        Lot rl = currentStage;
        TownTile dungeon = game.grid[rl.position[1]][rl.position[0]];
        score = (int) GameScreen.easeInterpolate(BattleScreen.visitPeriods[0], BattleScreen.visitPeriods[1], (BattleScreen.moneyGoals[1] - BattleScreen.moneyGoals[0]), dungeon.getIncome() * 100 - BattleScreen.moneyGoals[0], 30.0F);
        // While paused, the computed score and rating are replaced by the upper bounds.
        if (BattleScreen.saleActive) {
            score = BattleScreen.visitPeriods[1];
        }
        maxGuests = GameScreen.interpolate(calcScore(), 0, 1000, BattleScreen.spawnDelayRange[0], BattleScreen.spawnDelayRange[1], true);
        if (BattleScreen.saleActive) {
            maxGuests = BattleScreen.spawnDelayRange[1];
        }
    }

    /** Appeal of the shop, 0..1000: the summed appeal (stat 2) of its fixtures. */
    public int calcScore() {
        int total = 0;
        for (int i = 0; i < characters.size; i++)
            total += ((MapTile) characters.items[i]).getStat(2);
        return GameScreen.clamp(total, 0, 1000);
    }

    /** Rank of the shop, 0..100. */
    public int calcRank() {
        return calcScore() / 10;
    }

    /**
     * Clears the view's part of the map image, then queues the floor of every cell and every
     * placed fixture for the z-sorted draw.
     */
    public void draw(Canvas2 canvas) {
        canvas.setColor(0xFF000000);
        canvas.fillRect(CityScreen.offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight);
        int[] at = new int[2];
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                if (cells[y][x].getTemplate() == null)
                    continue;
                BattleScreen.toScreenPos(pointGrid[y][x], at);
                Piece.draw(canvas, at[0], at[1], 0, cells[y][x].getTemplate(), 0, 0,
                        CityScreen.getCellColor(this, x, y), null, 0, false);
            }
        }
        for (int i = 0; i < characters.size; i++) {
            MapTile tile = (MapTile) characters.items[i];
            BattleScreen.toScreenPos(pointGrid[tile.position[1] / 2][tile.position[0] / 2], at);
            // An odd half cell moves x by (+20, +10) and y by (+20, -10) on the screen.
            at[0] += tile.position[0] % 2 * 20 + tile.position[1] % 2 * 20;
            at[1] += tile.position[0] % 2 * 10 - tile.position[1] % 2 * 10;
            Piece.draw(canvas, at[0], at[1], 0, tile.getType().getKind(), 0, at[1],
                    CityScreen.getCellColor(this, tile.position[0] / 2, tile.position[1] / 2), tile, tile.rotation, false);
        }
    }

    /** Queues the walls, which stand in front of the fixtures and actors. */
    public void drawForeground(Canvas2 canvas) {
        GameScreen game = GameScreen.getInstance();
        int[] at = new int[2];
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                Route cell = cells[y][x];
                for (int v = 0; v < cell.indices.length; v++) {
                    if (cell.indices[v] == -1)
                        continue;
                    BattleScreen.toScreenPos(pointGrid[y][x], at);
                    Piece.draw(canvas, at[0], at[1], 0, game.walls[cell.indices[v]], 0, at[1] + 1,
                            CityScreen.getCellColor(this, x, y), null, v / 2, false);
                }
            }
        }
    }

    /**
     * Writes the shop: counters, the floor (piece, walls and wall sides of each cell), the staff
     * in the slots (by serial), the fixtures and the agents. Walking actors and their groups are
     * not kept; guests come anew after a load.
     */
    public void save(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, id);
        StreamUtil.writeShort(out, (short) index);
        StreamUtil.writeInt(out, flags);
        StreamUtil.writeInt(out, score);
        StreamUtil.writeInt(out, maxGuests);
        StreamUtil.writeInt(out, currentWave);
        StreamUtil.writeBoolean(out, bonusMode);
        StreamUtil.writeShort(out, (short) cells[0].length);
        StreamUtil.writeShort(out, (short) cells.length);
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                Route cell = cells[y][x];
                StreamUtil.writeShort(out, (short) cell.templateIndex);
                StreamUtil.writeInt(out, cell.flags);
                for (int v = 0; v < 8; v++) {
                    StreamUtil.writeShort(out, (short) cell.indices[v]);
                    StreamUtil.writeShort(out, (short) cell.inputData[v]);
                }
            }
        }
        for (int i = 0; i < slots.length; i++)
            StreamUtil.writeInt(out, slots[i] != null ? slots[i].serial : -1);
        StreamUtil.writeShort(out, (short) characters.size);
        for (int i = 0; i < characters.size; i++)
            ((MapTile) characters.items[i]).writeState(out);
        StreamUtil.writeShort(out, (short) facilities.size);
        for (int i = 0; i < facilities.size; i++)
            ((Agent) facilities.items[i]).writeTo(out);
    }

    /** Reads what save wrote over a blank map; relink must run once the staff are loaded. */
    public void load(InputStream in) throws IOException {
        id = StreamUtil.readInt(in);
        index = StreamUtil.readShort(in);
        flags = StreamUtil.readInt(in);
        score = StreamUtil.readInt(in);
        maxGuests = StreamUtil.readInt(in);
        currentWave = StreamUtil.readInt(in);
        bonusMode = StreamUtil.readBoolean(in);
        int width = StreamUtil.readShort(in);
        int height = StreamUtil.readShort(in);
        GameMap blank = new GameMap(width, height);
        cells = blank.cells;
        tiles = blank.tiles;
        pointGrid = blank.pointGrid;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Route cell = cells[y][x];
                cell.templateIndex = StreamUtil.readShort(in);
                cell.flags = StreamUtil.readInt(in);
                for (int v = 0; v < 8; v++) {
                    cell.indices[v] = StreamUtil.readShort(in);
                    cell.inputData[v] = (byte) StreamUtil.readShort(in);
                }
            }
        }
        slotSerials = new int[slots.length];
        for (int i = 0; i < slots.length; i++)
            slotSerials[i] = StreamUtil.readInt(in);
        characters.clear();
        for (int n = StreamUtil.readShort(in); n > 0; n--) {
            MapTile tile = new MapTile();
            tile.readState(in, this);
            characters.add(tile);
        }
        facilities.clear();
        for (int n = StreamUtil.readShort(in); n > 0; n--) {
            Agent agent = new Agent(this);
            agent.readFrom(in);
            facilities.add(agent);
        }
    }

    /**
     * After a load, once BattleScreen's staff exist: puts the staff back into the slots, links
     * the fixtures to their owners and groups, and rebuilds the derived lists and path costs.
     */
    public void relink() {
        BattleScreen world = BattleScreen.getInstance();
        for (int i = 0; slotSerials != null && i < slots.length; i++)
            slots[i] = slotSerials[i] != -1 ? world.findBuilding(slotSerials[i]) : null;
        slotSerials = null;
        for (int i = 0; i < characters.size; i++)
            ((MapTile) characters.items[i]).relink(this);
        updateFlags();
        refreshFlags();
        updateQuota();
        BattleScreen.applyTileModifiers(this);
    }

    /**
     * A pending visit comes due (SaveState): a group of guests of the actor types in values walks
     * in, the first one leading. flags, lives and stage are the visit's level, head count and
     * budget.
     */
    public void restore(String name, int[] values, int flags, int lives, int stage) {
        GameScreen game = GameScreen.getInstance();
        if (values == null || values.length == 0)
            return;
        Unit group = new Unit();
        group.id = Unit.countIds(this);
        group.initPoints();
        group.links = new City[values.length];
        getGroups().add(group);
        for (int i = 0; i < values.length; i++) {
            Staff template = game.actors[values[i]];
            City city = BattleScreen.createActor(0, City.nextId(), template.entryId, this, template);
            city.level = flags;
            city.incomeA = stage;
            guests.add(city);
            city.group = group;
            city.groupIndex = i;
            group.links[i] = city;
            if (i == 0)
                group.target = city;
            else
                city.pos.set(group.target.pos);
            city.refresh();
        }
        group.target.enter();
    }

    public ObjectList getGroups() {
        return groups;
    }

    /** Whole-cell bounds. */
    public boolean contains(int x, int y) {
        return y >= 0 && y < cells.length && x >= 0 && x < cells[y].length;
    }

    public boolean contains(int[] cell) {
        return contains(cell[0], cell[1]);
    }

    /** Half-cell bounds, the resolution of tiles. */
    public boolean isInsideDouble(int x, int y) {
        return y >= 0 && y < tiles.length && x >= 0 && x < tiles[y].length;
    }

    public boolean isInsideDouble(int[] pos) {
        return isInsideDouble(pos[0], pos[1]);
    }

    /** The cell at (x, y), or null off the map. */
    public Route getGridCell(int x, int y) {
        return contains(x, y) ? cells[y][x] : null;
    }

    /** COST points taken by the placed fixtures. */
    public int sumStats() {
        int total = 0;
        for (int i = 0; i < characters.size; i++)
            total += ((MapTile) characters.items[i]).getType().cost;
        return total;
    }

    /** COST points the shop can hold: its store form's capacity. */
    public int calcComfort() {
        return currentStage == null ? 0 : currentStage.getProduct().capacity;
    }

    /** Hourly upkeep of the placed fixtures (values[3] of each). */
    public int sumValues() {
        int total = 0;
        for (int i = 0; i < characters.size; i++)
            total += ((MapTile) characters.items[i]).values[3];
        return total;
    }

    public void addSlot(Staff staff) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = staff;
                return;
            }
        }
    }

    /** The first staff member in a slot, or null. */
    public Staff findFreeSlot() {
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null)
                return slots[i];
        return null;
    }

    public void storeCursor(MapPoint p) {
        cursor.set(p);
    }

    public void storeScroll(MapPoint p) {
        scroll.set(p);
    }

    /** Keeps the view's zoom while the map is not shown. */
    public void storeScrollPos(int pos) {
        scrollPos = pos;
    }

    public MapPoint getCursor() {
        return cursor;
    }

    public MapPoint getScroll() {
        return scroll;
    }
}
