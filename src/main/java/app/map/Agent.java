/*
 * Agents are map entities of three types that spawn from a city or a tile, fly in an arc while
 * state is 0, rest on the ground in state 1, and report completion from advance in state 3. In
 * state 1, advance pulls them back inside the map bounds. spawn caps how many type 1 and type 2
 * agents the map's facilities list may hold, sets the start point and per-step velocity, and adds
 * the agent to that list. draw turns the position into queued screen commands. The static screen
 * and the static scratch arrays are shared by all agents, and readFrom and writeTo must keep the
 * same field order.
 */
package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.model.ShopItem;
import kairo.android.engine.geom.MapPoint;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Agent {

    /**
     * Set by the map constructor and read by draw, so draw depends on some agent having been built
     * with a map.
     */
    private static GameScreen screen;
    public int id;
    public int type;
    public MapPoint position;
    public float velocityX;
    public float velocityY;
    public float speedX;
    public float speedY;
    public int state;
    public int stateTimer;
    public int[] size;
    public int frame;
    public int life;
    /**
     * Scratch arrays and point reused by advance and draw to avoid allocating every frame; their
     * contents are valid only until the next call.
     */
    private static int[] tmpCell = new int[2];
    private static int[] screenPos = new int[2];
    private static int[] screenPos2 = new int[2];
    private static MapPoint tmpPoint = new MapPoint();
    /**
     * Shared by selectTarget, which clears and refills it on each call.
     */
    private static ObjectList candidates = new ObjectList();

    public Agent() {
    }

    /**
     * The id is taken before the agent is added to the map's list, so nextId never sees the new
     * agent itself; size is allocated here and readFrom relies on it.
     */
    public Agent(GameMap map) {
        screen = GameScreen.getInstance();
        id = nextId(map);
        position = new MapPoint();
        speedX = 0.0F;
        speedY = 0.0F;
        state = 0;
        stateTimer = 0;
        size = new int[2];
    }

    /**
     * Picks by weighted chance a badge whose cooldown equals mode, favouring rates near the city's
     * rating, and overwrites the power field of every matching badge with its weight.
     */
    public static ShopItem selectTarget(int mode, City city) {
        GameScreen game = GameScreen.getInstance();

        if (candidates.size > 0)
            candidates.clear();
        for (int i = 0; i < game.badges.length; i++) {
            ShopItem badge = game.badges[i];

            if (badge.cooldown != mode)
                continue;
            candidates.add(badge);
        }

        if (candidates.size > 0) {
            int rating;
            // Rating runs from 0 to 10. For kind 1 cities it is staff stat 2 divided by 100, so
            // 750 gives 7; otherwise it is staff tier divided by 5, so 23 gives 4.
            if (city.kind == 1)
                rating = GameScreen.clamp(
                        city.getStaff().getStat(2) / 100, 0, 10);
            else
                rating = GameScreen.clamp(
                        city.getStaff().tier / 5, 0, 10);

            // Weight each candidate by how close its rate is to the city's rating
            int totalWeight = 0;
            for (int j = 0; j < candidates.size; j++) {
                ShopItem candidate = (ShopItem) candidates.items[j];
                int d = candidate.rate - rating;
                int weight;
                // d is how far the badge's rate lies above the rating. An exact match weighs 50,
                // one below weighs 30 and one above weighs 20; any d above 3 or below -2 falls to
                // the final 5.
                if (d == 3)
                    weight = 1;
                else if (d == 2)
                    weight = 5;
                else if (d == 1)
                    weight = 20;
                else if (d == 0)
                    weight = 50;
                else if (d == -1)
                    weight = 30;
                else if (d == -2)
                    weight = 10;
                else
                    weight = 5;
                // Example: rating 4, rate 5 and speed 3 give d 1, weight 20 and power 60.
                candidate.power = weight * candidate.speed;
                totalWeight += candidate.power;
            }

            // Reached only when every power is zero; a uniform pick still returns a badge.
            if (totalWeight == 0)
                return (ShopItem) candidates.items[GameScreen
                        .randomInt(candidates.size)];

            // Roulette pick: with powers 60, 150 and 25 the total is 235. A roll of 200 passes the
            // first (200 minus 60 leaves 140) and lands in the second, since 140 < 150.
            int roll = GameScreen.randomInt(totalWeight);
            for (int k = 0; k < candidates.size; k++) {
                ShopItem chosen = (ShopItem) candidates.items[k];
                if (roll < chosen.power)
                    return chosen;
                roll -= chosen.power;
            }
        }
        // Reached when no badge's cooldown matches mode.
        return game.badges[0];
    }

    public static Agent spawn(int mode, GameMap map, City city) {
        return spawn(mode, map, city, null);
    }

    public static Agent spawn(int type, GameMap map, City source, MapTile target) {
        // At most 10 type 1 and 5 type 2 agents may exist in map.facilities; at the cap nothing is
        // made and null is returned. Type 0 has no cap.
        if (type == 1 || type == 2) {
            int maxAllowed = type == 1 ? 10 : 5;
            int existing = 0;
            for (int i = 0; i < map.facilities.size; i++)
                if (((Agent) map.facilities.items[i]).type == type)
                    existing++;
            if (existing >= maxAllowed)
                return null;
        }

        Agent agent = new Agent(map);
        agent.type = type;
        if (type == 0 || type == 1) {
            // Random launch strength from 0 to 20.
            int speedFactor = GameScreen.interpolate(
                    GameScreen.randomInt(100), 0, 99, 0, 20, true);
            // speedX is added to y each airborne step and speedY is added to speedX, see
            // advance.
            agent.speedX = GameScreen.stepSize(40F, 12);
            agent.speedY = GameScreen.computeDamping(40F, 12);
            // Without a target tile the agent rises from the source city, 8 units up, in a random
            // direction; speedFactor 12 at 0 degrees gives velocityX 0.5 and velocityY 0 per step.
            if (target == null) {
                agent.position.set(source.pos);
                agent.position.y = 8F;
                agent.size[0] = source.cellPos[0];
                agent.size[1] = source.cellPos[1];
                int deg = GameScreen.randomInt(360);
                agent.velocityX = (float) (speedFactor * Math
                        .cos(Math.toRadians(deg))) / 24F;
                agent.velocityY = (float) (speedFactor * Math
                        .sin(Math.toRadians(deg))) / 24F;
            } else {
                // With a target tile the agent starts above the tile and flies toward the source
                // city, covering 110% to 150% of the gap over 24 steps: a gap of 240 with jitter
                // 125 gives 12.5 per step.
                agent.position.set(target.getColor());
                agent.position.y = 8F;
                // Fills size with the start point's cell coordinates, which draw later halves for
                // its color lookup.
                BattleScreen.readLayout(agent.position,
                        agent.size);
                int jitterX = GameScreen.interpolate(
                        GameScreen.randomInt(100), 0, 99, 110, 150, true);
                int jitterY = GameScreen.interpolate(
                        GameScreen.randomInt(100), 0, 99, 110, 150, true);
                agent.velocityX = (source.pos.x - agent.position.x)
                        * jitterX / 100F / 24F;
                agent.velocityY = jitterY
                        * (source.pos.z - agent.position.z) / 100F / 24F;
            }
            agent.state = 0;
            agent.stateTimer = 0;
            // Counts type 0 launches in battle stat 42.
            if (type == 0)
                BattleScreen.getInstance().stats[42]++;
        } else if (type == 2) {
            // Type 2 appears on the ground at the source city in state 1 and skips the flight;
            // tile modifiers are applied at spawn and again when it reaches state 3.
            agent.position.set(source.pos);
            agent.size[0] = source.cellPos[0];
            agent.size[1] = source.cellPos[1];
            agent.state = 1;
            agent.stateTimer = 0;
            BattleScreen battle = BattleScreen.getInstance();
            battle.applyTileModifiers(map);
        }
        map.facilities.add(agent);
        return agent;
    }

    /** Returns the smallest id that no agent of the map uses yet. */
    private static int nextId(GameMap map) {
        ObjectList list = map.facilities;
        int testId = 0;
        boolean unique = false;
        while (!unique) {
            boolean conflict = false;
            for (int i = 0; i < list.size; i++) {
                Agent a = (Agent) list.items[i];
                if (a.id != testId)
                    continue;
                conflict = true;
                break;
            }

            if (!conflict) {
                unique = true;
                break;
            }
            // Ids 0, 1 and 3 in use give 2, since 0 and 1 conflict and 2 does not.
            testId++;
        }
        return testId;
    }

    public final void setState(int value) {
        state = value;
        stateTimer = 0;
    }

    /**
     * Reads fields in the exact order writeTo writes them, with floats as raw int bits. size must
     * already be allocated, since its length sets how many shorts are read.
     */
    public final void readFrom(InputStream in) throws IOException {
        id = StreamUtil.readInt(in);
        type = StreamUtil.readShort(in);
        position = StreamUtil.readMapPoint(in);
        velocityX = Float.intBitsToFloat(StreamUtil.readInt(in));
        velocityY = Float.intBitsToFloat(StreamUtil.readInt(in));
        speedX = Float.intBitsToFloat(StreamUtil.readInt(in));
        speedY = Float.intBitsToFloat(StreamUtil.readInt(in));
        state = StreamUtil.readShort(in);
        stateTimer = StreamUtil.readInt(in);
        for (int i = 0; i < size.length; i++)
            size[i] = StreamUtil.readShort(in);
        frame = StreamUtil.readShort(in);
        life = StreamUtil.readInt(in);
    }

    /**
     * type, state, each size entry and frame are cast to short, so values outside the short range
     * do not come back unchanged.
     */
    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, id);
        StreamUtil.writeShort(out, (short) type);
        StreamUtil.writeMapPoint(out, position);
        StreamUtil.writeFloat(out, velocityX);
        StreamUtil.writeFloat(out, velocityY);
        StreamUtil.writeFloat(out, speedX);
        StreamUtil.writeFloat(out, speedY);
        StreamUtil.writeShort(out, (short) state);
        StreamUtil.writeInt(out, stateTimer);
        for (int i = 0; i < size.length; i++)
            StreamUtil.writeShort(out, (short) size[i]);
        StreamUtil.writeShort(out, (short) frame);
        StreamUtil.writeInt(out, life);
    }

    /**
     * Moves the agent one step for its state and returns true only in state 3; state 1 only
     * corrects the position and state 2 does nothing.
     */
    public final boolean advance(GameMap map) {
        if (state == 0) {
            // y rises by speedX each step; landing at y 0 or below clamps it and
            // switches to state 1.
            speedX += speedY;
            position.y += speedX;
            // Horizontal velocity stays constant during the flight; only the vertical speed
            // changes.
            position.x += velocityX;
            position.z += velocityY;
            if (position.y <= 0.0F) {
                position.y = 0.0F;
                state = 1;
                stateTimer = 0;
            }
        } else if (state == 1) {
            // Map extent in position units, 100 per cell: a map 10 cells wide has right 1000.
            float right = map.cells[0].length * 2 * 100F / 2.0F;
            float bottom = map.cells.length * 2 * 100F / 2.0F;
            // Snap the agent back onto the map when it left it
            if (position.x < 0.0F || position.x > right ||
                    position.z < 0.0F || position.z > bottom) {
                // Cell coordinates run over twice the cell count. x is clamped first, then z,
                // reusing the updated tmpCell.
                BattleScreen.readLayout(position, tmpCell);
                if (position.x < 0.0F) {
                    tmpCell[0] = 0;
                    tmpCell[1] = tmpCell[1];
                    BattleScreen.bindRoom(tmpCell, position);
                } else if (position.x > right) {
                    // Last cell index on the doubled grid, 19 for a 10-cell-wide map; bindRoom
                    // then puts the position on that cell.
                    tmpCell[0] = 2 * map.cells[0].length - 1;
                    tmpCell[1] = tmpCell[1];
                    BattleScreen.bindRoom(tmpCell, position);
                }
                if (position.z < 0.0F) {
                    tmpCell[0] = tmpCell[0];
                    tmpCell[1] = 0;
                    BattleScreen.bindRoom(tmpCell, position);
                } else if (position.z > bottom) {
                    tmpCell[0] = tmpCell[0];
                    tmpCell[1] = 2 * map.cells.length - 1;
                    BattleScreen.bindRoom(tmpCell, position);
                }
            }
        } else if (state == 2) {

        } else if (state == 3) {
            // Type 2 agents apply tile modifiers again as they finish.
            if (type == 2) {
                BattleScreen battle = BattleScreen.getInstance();
                battle.applyTileModifiers(map);
            }
            return true;
        }
        return false;
    }

    /**
     * Only states 0 and 1 are drawn. Each type is skipped when its box lies outside the city view;
     * type 2 uses a 40 by 20 box centred on the anchor.
     */
    public final void draw(GameMap map) {
        if (state == 0 || state == 1) {
            BattleScreen.locateTile(position,
                    screenPos);
            // The anchor is moved 10 up before it is used for culling and drawing.
            screenPos[1] -= 10;
            CityScreen city = screen.displayHandler;
            // Color of the cell under the agent; size holds doubled-grid coordinates, so they are
            // halved to index map cells.
            int cellColor = CityScreen.getCellColor(map,
                    size[0] / 2, size[1] / 2);
            if (type == 0 || type == 1) {
                // Culling box 20 by 20, centred horizontally on the anchor and ending at it.
                if (GameScreen.overlapsRange(screenPos[0] - 10,
                        screenPos[1] - 20, 20, 20,
                        CityScreen.offsetX,
                        CityScreen.offsetY, CityScreen.viewWidth,
                        CityScreen.viewHeight, false)) {
                    if (type == 0) {
                        // Same point at ground level
                        tmpPoint.x = position.x;
                        tmpPoint.z = position.z;
                        BattleScreen.locateTile(tmpPoint,
                                screenPos2);
                        screenPos2[1] -= 10;
                        // The extra ground-level command is enqueued only while
                        // backupData.values[12] is 1.
                        if (screen.backupData.values[12] == 1)
                            screen.enqueueFullCommand(16, 0,
                                    screenPos2[1], 369, 48, 0,
                                    screenPos2[0], screenPos2[1], cellColor);
                        screen.enqueueFullCommand(16, 0,
                                screenPos2[1], 422, 77, 0,
                                screenPos[0], screenPos[1], cellColor);
                    } else {
                        // Same point at ground level
                        tmpPoint.x = position.x;
                        tmpPoint.z = position.z;
                        BattleScreen.locateTile(tmpPoint,
                                screenPos2);
                        screenPos2[1] -= 10;
                        if (screen.backupData.values[12] == 1)
                            screen.enqueueFullCommand(16, 0,
                                    screenPos2[1], 369, 48, 0,
                                    screenPos2[0], screenPos2[1], cellColor);
                        // Type 1 differs from type 0 only in the sixth argument, which is 12
                        // instead of 0.
                        screen.enqueueFullCommand(16, 0,
                                screenPos2[1], 422, 77, 12,
                                screenPos[0], screenPos[1], cellColor);
                    }
                }
            } else if (type == 2 &&
                    GameScreen.overlapsRange(screenPos[0] - 20,
                            screenPos[1] - 10, 40, 20,
                            CityScreen.offsetX,
                            CityScreen.offsetY, CityScreen.viewWidth,
                            CityScreen.viewHeight, false))
                screen.enqueueFullCommand(16, 0, screenPos[1],
                        534, 106, 0, screenPos[0],
                        screenPos[1], cellColor);
        }
    }
}
