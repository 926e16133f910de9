package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import app.game.GameTest;
import app.map.GameMap;
import app.map.MapTile;
import app.model.Shelf;
import app.model.Staff;

import org.junit.Test;

/** The running game written to store 0 record 6 and read back over another game. */
public class SaveTest extends GameTest {
    @Test
    public void theGameComesBackAsItWasSaved() throws IOException {
        Shelf.buildShelfData(map, new int[] {2, 2}, new int[] {4, 5}, game.sprites2[4], 1, true, true);
        Staff clerk = Staff.createRandom(Staff.findTemplate(1), true, false);
        world.buildings.add(clerk);
        map.addSlot(clerk);
        game.colorTable.values[2] = 7;
        game.colorTable.money[0] = 12345;
        game.saveAll(true);

        game.colorTable.values[2] = 0;
        game.colorTable.money[0] = 0;
        game.activeScenes = new GameMap[0];
        world.buildings.clear();
        game.saveAll(false);

        assertEquals(7, game.colorTable.values[2]);
        assertEquals(12345, game.getMoney());
        GameMap shop = game.activeScenes[0];
        int[] lot = shop.currentStage.position;
        assertSame(shop, game.grid[lot[1]][lot[0]].resident);
        assertSame(game.grid[lot[1]][lot[0]].occupant, shop.currentStage);
        assertNotEquals(-1, world.actors.indexOf(shop.currentStage));
        assertEquals(1, shop.characters.size);
        MapTile plant = (MapTile) shop.characters.items[0];
        assertEquals(4, plant.getType().entryId);
        assertArrayEquals(new int[] {4, 5}, plant.position);
        assertEquals(1, plant.rotation);
        assertEquals(clerk.serial, shop.slots[0].serial);
        assertEquals(clerk.surname + clerk.givenName, shop.slots[0].surname + shop.slots[0].givenName);
        assertEquals(clerk.level, shop.slots[0].level);
        assertSame(world.buildings.items[0], shop.slots[0]);
    }
}
