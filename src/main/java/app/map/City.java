package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.model.Staff;
import app.model.Stall;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;

/**
 * A walking actor on a GameMap: a guest (kind 0, or 2 for a special guest), a staff member
 * (kind 1, flag 1), or the sprite subject of a panel (BattleScreen.units). Positions: pos is the
 * map point (100 units per cell), tileCoords the cell, cellPos the half cell of the path grid,
 * shadowPos the projected point in the camera's units (which a tap and the camera's move to a
 * tapped person compare with), screenPos the point in the view once drawn. A route from
 * BattleScreen.findPath and buildRoute holds half cells from the start side to the target;
 * advance walks it.
 */
public final class City {
    /** Side of the tap box around an actor, in screen pixels. */
    public static final float tileSize = 20.0F;
    /** Step length per tick at progress 0 and at progress 1000 (see map.Unit). */
    public static float easeIn = 3.0F;
    public static float easeOut = 6.0F;
    /** While set, group income (incomeC) is not credited. */
    public static boolean isFrozen = false;
    /** Ticks a guest stays at a fixture: a fixture's longest charge (MapTile.tick), so that it can sell once. */
    public static int stayTicks = 120;
    /** Debug marker of the last step reached, printed on errors. */
    public static int errorLine = 0;
    /** Offsets of the three effect frames, by facing / 2. */
    public static final int[][][] effectOffsets = {
            {{-6, -30}, {-8, -34}, {-10, -38}},
            {{6, -30}, {8, -34}, {10, -38}}};
    private static int lastId = 0;

    public int id;
    public int kind;
    public int subKind;
    public int typeId;
    public int subId;
    public int category;
    public int variant;
    public int level;
    public int baseLevel;
    public int offset;
    public int scale;
    public int direction;
    public int state;
    public int flags;
    public int link;
    public int targetIndex;
    public GameMap map;
    public Staff staff;
    public Stall stall;
    public MapTile tile;
    public Unit group;
    public int groupIndex;
    public MapPoint pos;
    public MapPoint homePoint;
    public int[] tileCoords;
    public int[] cellPos;
    public int[] screenPos;
    public int[] shadowPos;
    public int[] targetPos;
    public int[] nextStep;
    public ObjectList route;
    public ObjectList pendingPaths;
    public ObjectList visitors;
    public int pathIndex;
    public int searchCount;
    public int speed;
    public int timer;
    public int targetId;
    public int homeId;
    public int ownerId;
    public int stage;
    public int pose;
    public int animation;
    public int[] counters;
    public int[] params;
    public int[] ownerSlots;
    public int incomeA;
    public int incomeB;
    public int incomeC;
    public int originX;
    public int originY;
    public int sizeX;
    public int sizeY;
    public int frame;

    public City() {
        pos = new MapPoint();
        homePoint = new MapPoint();
        tileCoords = new int[2];
        cellPos = new int[2];
        screenPos = new int[2];
        shadowPos = new int[2];
        targetPos = new int[2];
        nextStep = new int[2];
        route = new ObjectList();
        pendingPaths = new ObjectList();
        visitors = new ObjectList();
        counters = new int[4];
        params = new int[4];
        ownerSlots = new int[4];
        targetIndex = -1;
        targetId = -1;
        homeId = -1;
        ownerId = -1;
        scale = 100;
    }

    /** A fresh actor id; ids only grow while the program runs. */
    public static int nextId() {
        return ++lastId;
    }

    /** Frame offset of a guest sprite for a value 0..3 of its base level. */
    public static int computeFrame(int typeId, int value) {
        return GameScreen.clamp(value, 0, 3);
    }

    /** Marks a staff actor as working again. */
    public static void assignTo(City city) {
        city.flags = BitUtil.set(city.flags, 1);
    }

    /** Takes an actor off its map: out of the actor lists, its group and its tile. */
    public static void release(City city) {
        if (city.map != null) {
            city.map.guests.remove(city);
            city.map.workers.remove(city);
        }
        city.dispose();
    }

    public void init(int kind, int id, int link, GameMap map) {
        this.kind = kind;
        this.id = id;
        this.link = link;
        this.map = map;
        this.state = 0;
        this.flags = 0;
        resetMovement();
    }

    /** The person: its own record, or for a guest made from a template (link) that template. */
    public Staff getStaff() {
        return staff != null || link < 0 ? staff : GameScreen.getInstance().actors[link];
    }

    /** The goods the guest came for; a guest given none picks one by its id. */
    public Stall getStall() {
        if (stall == null) {
            Stall[] goods = GameScreen.getInstance().dialogs;
            if (goods.length > 0)
                stall = goods[Math.abs(id) % goods.length];
        }
        return stall;
    }

    /** Progress 0..1000 along the current route. */
    public int getProgress() {
        return route.size == 0 ? 1000 : pathIndex * 1000 / route.size;
    }

    public void setState(int state) {
        this.state = state;
        this.timer = 0;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setPose(int pose) {
        this.pose = pose;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        this.frame = 0;
    }

    /** Walking speed in map units per tick; 0 or less means the default step. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTimer(int ticks) {
        this.timer = ticks;
    }

    public void setHome(int tileId) {
        this.homeId = tileId;
    }

    public void setOwner(int tileId) {
        this.ownerId = tileId;
    }

    public void setTarget(int tileId) {
        this.targetId = tileId;
    }

    public void setTarget(int tileId, int x, int y) {
        this.targetId = tileId;
        targetPos[0] = x;
        targetPos[1] = y;
    }

    /** The staff actor heads for the given target (an offset in ticks before it starts). */
    public void assign(int delay) {
        this.timer = delay;
    }

    /** Drops the route and stands still at the current point. */
    public void resetMovement() {
        if (route.size > 0)
            route.clear();
        if (pendingPaths.size > 0)
            pendingPaths.clear();
        pathIndex = 0;
        searchCount = 0;
        nextStep[0] = cellPos[0];
        nextStep[1] = cellPos[1];
    }

    public void reset() {
        resetMovement();
        targetId = -1;
        timer = 0;
    }

    /** Half cells left to walk: the rest of the route, else the distance to targetPos. */
    public int computeCost() {
        if (pathIndex < route.size)
            return route.size - pathIndex;
        return Math.abs(targetPos[0] - cellPos[0]) + Math.abs(targetPos[1] - cellPos[1]);
    }

    /**
     * Searches a route to half cell (x, y) and starts walking it; run sets the fast speed. Returns
     * nothing; an unreachable target leaves the actor standing.
     */
    public void moveTo(int cost, int x, int y, boolean run) {
        targetPos[0] = x;
        targetPos[1] = y;
        resetMovement();
        if (map == null)
            return;
        int[][] ends = {{x, y}};
        int[] end = BattleScreen.getInstance().findPath(this, cellPos, ends, run ? 9 : 0, map);
        if (end != null)
            BattleScreen.buildRoute(this, cellPos, end, map);
        searchCount++;
        speed = run ? (int) easeOut * 2 : 0;
    }

    /** Walks to targetPos after the given number of ticks. */
    public void moveTo(int cost, int delay, boolean run) {
        moveTo(cost, targetPos[0], targetPos[1], run);
        timer = delay;
    }

    /** Enters the shop: walks from the spawn point to the first door. */
    public void enter() {
        homePoint.set(pos);
        if (map.doorPoints.size > 0) {
            int[] door = (int[]) map.doorPoints.items[0];
            moveTo(-1, door[0], door[1], false);
        }
    }

    /**
     * One step of a guest's visit before it walks (GameMap.prepare). A follower keeps behind its
     * leader. A leader in state 0 with nothing left to walk or wait for goes to the front of a
     * fixture picked at random, the cell the fixture sells to (MapTile.tick), stays there
     * stayTicks and leaves; in a shop without fixtures, sent out (flag 1048576, the closing hour)
     * or passing by (state 9, or 21 on the walkways) it leaves at once.
     */
    public void visit() {
        if (group.target != this) {
            pos.set(group.computeDestination(group.target, this));
            refresh();
        } else if (timer == 0 && pathIndex >= route.size && (state == 0 || state == 9 || state == 21)) {
            if (state == 0 && !BitUtil.has(flags, 1048576) && map.characters.size > 0 && targetId == -1) {
                if (tile == null) {
                    tile = (MapTile) map.characters.items[GameScreen.randomInt(map.characters.size)];
                    int[] front = tile.occupied.size > 0 ? ((PathNode) tile.occupied.items[0]).position : tile.position;
                    moveTo(-1, front[0], front[1], false);
                    timer = 30;
                } else {
                    setTarget(tile.id);
                    timer = stayTicks;
                }
            } else {
                leave();
            }
        }
    }

    /**
     * Walks out to a spawn point at the map's edge picked at random, its home point from now on:
     * back there (hasReturned) BattleScreen takes the guest and its group off the map. With no way
     * there, or there already (as on a map without spawn points), the group is gone at once.
     */
    public void leave() {
        int[] exit = map.spawnPoints.size > 0
                ? (int[]) map.spawnPoints.items[GameScreen.randomInt(map.spawnPoints.size)] : cellPos;
        flags = BitUtil.set(flags, 1048576);
        homePoint.set(exit[0] * 100.0F / 2.0F + 25.0F, 0.0F, exit[1] * 100.0F / 2.0F + 25.0F);
        moveTo(-1, exit[0], exit[1], false);
        if (route.size == 0) {
            group.markFinished();
            dispose();
        }
    }

    /** Sets up the walk of a newly placed actor from its current point. */
    public void prepare() {
        homePoint.set(pos);
        refresh();
    }

    /** Recomputes the grid and screen positions from pos. */
    public void refresh() {
        BattleScreen.vectorToCell(pos, tileCoords);
        BattleScreen.readLayout(pos, cellPos);
        BattleScreen.toScreen(pos, screenPos);
        BattleScreen.toScreen(pos, shadowPos);
    }

    /** One tick of walking along the route. */
    public void advance() {
        if (timer > 0) {
            timer--;
            return;
        }
        if (pathIndex >= route.size)
            return;
        int[] step = (int[]) route.items[pathIndex];
        float tx = step[0] * 100.0F / 2.0F + 25.0F;
        float tz = step[1] * 100.0F / 2.0F + 25.0F;
        float dx = tx - pos.x;
        float dz = tz - pos.z;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        float v = speed > 0 ? speed : GameScreen.interpolate(getProgress(), 0.0F, 1000.0F, easeIn, easeOut, true);
        if (Math.abs(dx) >= Math.abs(dz))
            direction = dx >= 0 ? 1 : 3;
        else
            direction = dz >= 0 ? 0 : 2;
        if (dist <= v) {
            pos.x = tx;
            pos.z = tz;
            pathIndex++;
        } else {
            pos.x += dx / dist * v;
            pos.z += dz / dist * v;
        }
        refresh();
    }

    /** The route has been walked to its end. */
    public boolean hasArrived() {
        return route.size > 0 && pathIndex >= route.size;
    }

    /** Back at its home point: where it came in, or the spawn point it leaves by. */
    public boolean hasReturned() {
        return hasArrived() && (int) pos.x == (int) homePoint.x && (int) pos.z == (int) homePoint.z;
    }

    /** Whether the tile's effect reaches this actor (1) or not (0). */
    public int canSee(MapTile target) {
        int range = target.getType().effectRange;
        int d = Math.abs(cellPos[0] - target.position[0]) + Math.abs(cellPos[1] - target.position[1]);
        return d <= range ? 1 : 0;
    }

    public void dispose() {
        resetMovement();
        if (group != null && group.links != null && groupIndex < group.links.length
                && group.links[groupIndex] == this)
            group.links[groupIndex] = null;
        tile = null;
        state = -1;
    }

    /** Queues the actor's shadow and body for the z-sorted draw of the shop view. */
    public void refreshAt(int order) {
        BattleScreen.locateTile(pos, screenPos);
        GameScreen game = GameScreen.getInstance();
        if (!GameScreen.overlapsRange(screenPos[0] - 12, screenPos[1] - 30, 24, 30, CityScreen.offsetX,
                CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight, false))
            return;
        int alpha = CityScreen.getCellColor(map, tileCoords[0], tileCoords[1]);
        game.enqueueFullCommand(16, order, screenPos[1], 369, 48, 0, screenPos[0], screenPos[1], alpha);
        game.enqueueFullCommand(16, order, screenPos[1], 422, 77, direction * 3 + frame % 3, screenPos[0],
                screenPos[1], alpha);
    }

    /** Sets the sprite box the panel draw uses. */
    public void setup(int x, int y, int w, int h, int variant) {
        originX = x;
        originY = y;
        sizeX = w;
        sizeY = h;
        this.variant = variant;
    }

    /** Draws the actor at (x, y): its shadow when shadow is set, then its body. */
    public void draw(Canvas2 canvas, int x, int y, boolean shadow, boolean body) {
        GameScreen game = GameScreen.getInstance();
        if (shadow)
            GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[48], game.spriteSheet.images[369], 0);
        if (body)
            GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[77], game.spriteSheet.images[422],
                    direction * 3 + offset % 3);
        state = 1;
    }

    /** Width of the satisfaction gauge drawScale draws. */
    public int getScaleWidth() {
        return 40;
    }

    /** Draws the satisfaction gauge (level 0..100) centred on x. */
    public void drawScale(Canvas2 canvas, int x, int y) {
        int w = getScaleWidth();
        canvas.setColor(Canvas2.rgb(80, 80, 80));
        canvas.fillRect(x - w / 2, y, w, 3);
        canvas.setColor(Canvas2.rgb(255, 120, 160));
        canvas.fillRect(x - w / 2, y, w * GameScreen.clamp(level, 0, 100) / 100, 3);
    }
}
