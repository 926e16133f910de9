package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import app.map.BattleScreen;
import app.model.Shelf;
import kairo.android.ui.UiLayer;

import org.junit.Test;

/** The shop screen's build mode: fixture 4 (a plant: price 5000, COST 5) at half cell (4, 4). */
public class BuildTest extends GameTest {
    private void confirm(int fixture, int subMode) throws IOException {
        Shelf.selectedIndex = fixture;
        Shelf.messageIndex = subMode;
        city.setMode(1);
        BattleScreen.hoverTile[0] = 4;
        BattleScreen.hoverTile[1] = 4;
        BattleScreen.pendingCost[0] = 2;
        BattleScreen.pendingCost[1] = 2;
        UiLayer.getInstance().trigger(1 << 20);
        city.update();
        UiLayer.getInstance().clearKeys();
    }

    @Test
    public void placingPaysThePriceAndTakesCostRemovingGivesTheCostBack() throws IOException {
        confirm(4, 0);
        assertEquals(1, map.characters.size);
        assertEquals(95000, game.getMoney());
        assertEquals(5, map.sumStats());

        confirm(-1, 3);
        assertEquals(0, map.characters.size);
        assertEquals(0, map.sumStats());
        assertEquals(95000, game.getMoney());
    }

    @Test
    public void placingIsRefusedWhenMoneyIsShort() throws IOException {
        game.colorTable.money[0] = 4999;
        confirm(4, 0);
        assertEquals(0, map.characters.size);
        assertEquals(4999, game.getMoney());
        assertTrue(game.isAvailable(7)); // the notice that money is short
    }
}
