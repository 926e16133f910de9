package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import app.game.GameTest;
import app.model.Shelf;
import app.model.Stall;

import org.junit.Test;

/** Guests come to the shop when a pending visit is due, and buy at a counter selling goods. */
public class CustomerTest extends GameTest {
    @Test
    public void aDueVisitBringsItsGroupInAndTheirPurchaseCountsForTheGoods() throws IOException {
        map.tiles[10][7].heapIndex = 4; // the door, a step inside from the street (row 11)
        map.updateFlags();
        BattleScreen.applyTileModifiers(map);
        SaveState visit = new SaveState();
        visit.id = map.id;
        visit.level = 1; // due at the next pass
        visit.values = new int[] {15, 16}; // a student and an office worker
        game.entries.add(visit);
        city.update();

        assertEquals(0, game.entries.size);
        assertEquals(2, map.guests.size);
        City leader = (City) map.guests.items[0];
        City other = (City) map.guests.items[1];
        assertSame(leader, leader.group.target);
        assertSame(leader.group, other.group);
        assertArrayEquals(new int[] {7, 10}, (int[]) leader.route.items[leader.route.size - 1]);

        // the counter sells hamburgers (goods 0), as build mode links a paid fixture to its goods
        MapTile counter = Shelf.buildShelfData(map, new int[] {1, 1}, new int[] {2, 2}, game.sprites2[0], 0, true,
                true);
        Stall burgers = game.dialogs[0];
        counter.extra[0] = burgers.entryId;
        int level = burgers.visitors;
        burgers.salesTotal = burgers.computeBonus(level) - 1;
        // the leader in the counter's reach: both of the group buy, one more than the next level needs
        counter.onHit(leader);
        assertEquals(level + 1, burgers.visitors);
        assertEquals(1, burgers.salesTotal);
        assertEquals(1, counter.counters[0]);
    }
}
