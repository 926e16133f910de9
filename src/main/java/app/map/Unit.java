/*
 * Unit tracks a group led by one target city with a list of linked cities, and keeps an
 * eight-entry ring of the target's recent positions. From these it derives a follow point and a
 * shared income for the links. Saved units store city ids, which resolveLinks turns back into City
 * references from map.guests after readFrom. initPoints must run before readFrom because the point
 * count is not stored. computeDestination returns a shared static point that the next call
 * overwrites.
 */
package app.map;

import app.core.GameScreen;
import app.model.Job;
import kairo.android.engine.geom.MapPoint;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Unit {

    private static MapPoint scratchA = new MapPoint();
    private static MapPoint scratchB = new MapPoint();
    public MapPoint[] points;
    public int currentIndex;
    public City target;
    public City[] links;
    public int state;
    public boolean moved;
    public boolean blocked;
    public int id;
    private int targetId;
    private int[] linkIds;

    GameScreen game = GameScreen.getInstance();

    public Unit() {
    }

    /** Returns the smallest id that no unit of the map uses yet. */
    public static int countIds(GameMap map) {
        int count = 0;
        boolean unique = false;
        ObjectList facilities = map.getGroups();
        while (!unique) {
            boolean found = false;
            for (int s = 0; s < facilities.size; s++) {
                Unit unit = (Unit) facilities.items[s];
                if (unit.id == count) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                unique = true;
                break;
            }
            // Ids 0 and 2 in use give 1.
            count++;
        }
        return count;
    }

    /**
     * Gives a point factor units from dest toward a spot drift units behind origin along its
     * facing.
     */
    public final MapPoint computeDestination(City origin, City dest) {
        GameMap map = dest.map;
        Route targetTile = map.getGridCell(
                target.tileCoords[0], target.tileCoords[1]);
        Route destTile = map.getGridCell(
                dest.tileCoords[0], dest.tileCoords[1]);
        // Starts true only when the target's tile lacks flag 32 and dest's tile has it.
        boolean slowDown = targetTile != null
                && destTile != null
                && !BitUtil.has(targetTile.getTemplate().flags, 32)
                && BitUtil.has(destTile.getTemplate().flags, 32);
        // When not yet slow and the target has moved or is blocked, the result is slow only if the
        // target has not moved and has flag 512 or 1024, or is kind 1 subKind 15. Every other
        // case, including neither moved nor blocked, ends slow.
        if (!slowDown && (moved || blocked))
            slowDown = !moved
                    && (BitUtil.has(target.flags, 512)
                            || BitUtil.has(target.flags, 1024)
                            || target.kind == 1 && target.subKind == 15);
        else
            slowDown = true;
        // Drift is 25, a third of that when slow, and none when origin has flag 128.
        float drift = 25F;
        if (slowDown)
            drift = 8.333333F;
        if (BitUtil.has(origin.flags, 128))
            drift = 0.0F;
        scratchB.x = origin.pos.x
                - GameScreen.dirs4[origin.direction][0] * drift;
        scratchB.y = origin.pos.y;
        scratchB.z = origin.pos.z
                - drift * GameScreen.dirs4[origin.direction][1];
        float dist = (float) Math
                .sqrt((scratchB.x - dest.pos.x)
                        * (scratchB.x - dest.pos.x)
                        + (scratchB.z - dest.pos.z)
                        * (scratchB.z - dest.pos.z));
        // Within 0.1 of dest the behind point itself is returned, which avoids dividing by a
        // near-zero distance.
        if (dist < 0.1F) {
            scratchA.set(scratchB);
            return scratchA;
        }
        // The step grows with target progress from easeIn at 0 to easeOut at 1000, plus 0.1, and
        // is capped at dist so the result never passes the behind point. With dist 50 and factor
        // 20 the result lies 20 units from dest toward it.
        float factor = GameScreen.interpolate(
                target.getProgress(), 0F, 1000F, City.easeIn, City.easeOut, false) + 0.1F;
        if (factor > dist)
            factor = dist;
        scratchA.x = dest.pos.x
                + (scratchB.x - dest.pos.x) / dist * factor;
        scratchA.y = dest.pos.y;
        scratchA.z = factor * ((scratchB.z - dest.pos.z) / dist)
                + dest.pos.z;
        return scratchA;
    }

    public final void advance() {
        if (target == null)
            return;
        points[currentIndex].set(target.pos);
        // Ring index: with eight points, 7 wraps to 0.
        currentIndex = (currentIndex + 1 + points.length) % points.length;
    }

    /**
     * Unmatched ids and -1 entries leave nulls; linkIds must have been filled by readFrom.
     */
    public final void resolveLinks(GameMap map) {
        target = null;
        if (targetId != -1) {
            for (int s1 = 0; s1 < map.guests.size; s1++) {
                City city1 = (City) map.guests.items[s1];
                if (city1.id != targetId)
                    continue;
                target = city1;
                break;
            }
        }
        links = new City[linkIds.length];
        for (int i = 0; i < linkIds.length; i++) {
            if (linkIds[i] == -1)
                continue;
            for (int s2 = 0; s2 < map.guests.size; s2++) {
                City city2 = (City) map.guests.items[s2];
                if (city2.id != linkIds[i])
                    continue;
                links[i] = city2;
                break;
            }
        }
    }

    /**
     * Requires a non-null target.
     */
    public final boolean isSameTarget(City city) {
        if (target.id == city.id)
            return true;
        return false;
    }

    public final void readFrom(InputStream in) throws IOException {
        id = StreamUtil.readInt(in);
        targetId = StreamUtil.readInt(in);
        // The link count is one byte, matching writeTo.
        linkIds = new int[StreamUtil.readBytes(in, 1)[0]];
        for (int i = 0; i < linkIds.length; i++)
            linkIds[i] = StreamUtil.readInt(in);

        // The point count is not stored; points must already hold its 8 entries from initPoints.
        // y is not saved and comes back as 0.
        for (int i = 0; i < points.length; i++) {
            points[i].x = Float.intBitsToFloat(StreamUtil.readInt(in));
            points[i].y = 0.0F;
            points[i].z = Float.intBitsToFloat(StreamUtil.readInt(in));
        }

        // Index and state are single bytes.
        currentIndex = StreamUtil.readBytes(in, 1)[0];
        state = StreamUtil.readBytes(in, 1)[0];
    }

    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, id);
        // A missing target or link is saved as -1, which resolveLinks skips.
        StreamUtil.writeInt(out, target != null ? target.id : -1);
        out.write((byte) links.length);
        for (int i = 0; i < links.length; i++)
            StreamUtil.writeInt(out, links[i] != null ? links[i].id : -1);

        for (int i = 0; i < points.length; i++) {
            StreamUtil.writeFloat(out, points[i].x);
            StreamUtil.writeFloat(out, points[i].z);
        }

        out.write((byte) currentIndex);
        out.write((byte) state);
    }

    public final void initPoints() {
        points = new MapPoint[8];
        for (int i = 0; i < points.length; i++)
            points[i] = new MapPoint();
        state = 0;
    }

    /**
     * Requires a target. moved is recomputed from the home point on each call, while blocked keeps
     * its old value when the target has no grid cell.
     */
    public final void update() {
        advance();
        moved = false;
        if (target.pos.x != target.homePoint.x ||
                target.pos.z != target.homePoint.z)
            moved = true;
        Route tile = target.map.getGridCell(target.tileCoords[0], target.tileCoords[1]);
        if (tile != null)
            blocked = BitUtil.has(tile.getTemplate().flags, 32);
    }

    /** One frame of the group; true once it has finished or lost its leader. */
    public final boolean process(GameMap map) {
        // State 1 comes from markFinished; a target state of -1 also ends the group.
        if (state == 1 || target == null || target.state == -1)
            return true;
        return false;
    }

    public final void markFinished() {
        state = 1;
    }

    /**
     * Every link receives the same income. Each link's staff skill range is scaled in turn by the
     * percentage of each job in state 3, using integer division; the results are summed and given
     * the group bonus. A bonus of 10 on rate 200 gives 220. Every link must be non-null.
     */
    public final void applyScoreMultipliers() {
        int providenceVal = Job.jobFour.state == 3 ? Job.jobFour
                .getLevelValue() : 0;
        int bourse = Job.jobSix.state == 3 ? Job.jobSix
                .getLevelValue() : 0;
        int morale = Job.jobSeven.state == 3 ? Job.jobSeven
                .getLevelValue() : 0;

        int total = 0;
        for (int i = 0; i < links.length; i++) {
            int rate = links[i].getStaff().getSkillRange();
            if (Job.jobFour.state == 3)
                rate = (rate * (Job.jobFour.calcValue(providenceVal, 4) + 100)) / 100;
            if (Job.jobSix.state == 3)
                rate = (rate * (Job.jobSix.calcValue(bourse, 7) + 100)) / 100;
            if (Job.jobSeven.state == 3)
                rate = (rate * (Job.jobSeven.calcValue(morale, 9) + 100)) / 100;
            total += rate;
        }

        // 20% bonus for every linked city after the first
        int bonus = 100 + 20 * (links.length - 1);
        // Three links give 140%, so a total of 500 becomes 700.
        total = (bonus * total) / 100;
        for (int i = 0; i < links.length; i++) {
            links[i].incomeA = total;
            links[i].incomeB = total;
            // incomeC drops to 0 while City.isFrozen.
            links[i].incomeC = City.isFrozen ? 0 : total;
        }
    }
}
