package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.game.GameTest;
import app.model.Shelf;

import org.junit.Test;

/**
 * A guest's way over the shop's path grid (half cells, 16 x 12 here): BattleScreen.findPath and
 * buildRoute, as City.moveTo joins them. Walls stand on cell edges (piece 3).
 */
public class PathTest extends GameTest {
    /** Walls along the left edge of cell column 3, rows from..5. */
    private void wall(int from) {
        for (int y = from; y < 6; y++)
            map.cells[y][3].indices[6] = map.cells[y][3].indices[7] = 3;
        BattleScreen.applyTileModifiers(map);
    }

    private City guestAt(int x, int y) {
        City guest = BattleScreen.createActor(0, City.nextId(), 15, map, game.actors[15]);
        guest.cellPos[0] = x;
        guest.cellPos[1] = y;
        return guest;
    }

    @Test
    public void theRouteGoesAroundAWallAndThereIsNoneThroughIt() {
        wall(1);
        City guest = guestAt(0, 11);
        guest.moveTo(-1, 15, 11, false);
        // not 15 steps straight across but up to the gap in rows 0 and 1, across and down again
        assertEquals(35, guest.route.size);
        assertArrayEquals(new int[] {15, 11}, (int[]) guest.route.items[34]);

        wall(0);
        guest = guestAt(0, 11);
        guest.moveTo(-1, 15, 11, false);
        assertEquals(0, guest.route.size);
    }

    @Test
    public void aWalkToAFixtureEndsBesideIt() {
        Shelf.buildShelfData(map, new int[] {2, 2}, new int[] {4, 5}, game.sprites2[4], 0, true, true);
        City guest = guestAt(4, 11);
        guest.moveTo(-1, 4, 5, false);
        int[] last = (int[]) guest.route.items[guest.route.size - 1];
        assertEquals(1, Math.abs(last[0] - 4) + Math.abs(last[1] - 5));
    }
}
