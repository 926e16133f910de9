package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import java.util.Arrays;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.TownMap;
import app.map.TownTile;
import app.model.Building;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    private GameRun run;

    @After
    public void stop() {
        if (run != null)
            run.stop();
    }

    /** Boots to the title and presses confirm there; the game it starts, in the shop view. */
    private GameScreen confirmOnTheTitle() throws Exception {
        run = new GameRun();
        GameScreen game = GameScreen.getInstance();
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.resources, 400));
        run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.displayHandler, 2));
        return game;
    }

    /** With no save, confirm starts a new game: the first shop on the home lot, running. */
    @Test
    public void confirmStartsANewGameInTheShopView() throws Exception {
        GameScreen game = confirmOnTheTitle();
        GameMap shop = game.getCurrentStage();
        assertEquals(2, shop.currentStage.type);
        assertSame(shop, game.grid[TownMap.townCell[1]][TownMap.townCell[0]].resident);
        assertTrue(BattleScreen.getInstance().buildings.size > 0);
        int homeChips = 0;
        for (TownTile[] row : game.grid)
            for (TownTile tile : row)
                homeChips += tile.mapchipId == Building.lastBuilding.entryId ? 1 : 0;
        assertEquals(1, homeChips); // the roads stay roads

        // the first day's story message (and no later one) comes up over the shop, then its reward;
        // confirm closes them
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() instanceof GameMessage, 5));
        for (int i = 0; i < 6; i++)
            run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.close(run.awaitWindow(71, 5));
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.displayHandler, 3));
        int frame = GameTicker.getInstance().frameCounter;
        int clock = game.colorTable.values[4];
        for (int i = 0; i < 5; i++)
            run.step();
        assertEquals(0, game.displayHandler.mode); // not sent to area paging by the message
        assertEquals(frame + 5, GameTicker.getInstance().frameCounter);
        assertTrue(game.colorTable.values[4] > clock);

        Bitmap screen = ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        assertTrue(Arrays.stream(pixels).distinct().count() > 10);
    }

    /** A saved game is continued on the next start: its calendar, shop and staff come back. */
    @Test
    public void confirmContinuesTheSavedGame() throws Exception {
        GameScreen first = confirmOnTheTitle();
        for (int i = 0; i < 3; i++)
            run.step();
        first.saveAll(true);
        int clock = first.colorTable.values[4];
        int staff = BattleScreen.getInstance().buildings.size;
        run.stop();

        GameScreen game = confirmOnTheTitle();
        assertEquals(clock, game.colorTable.values[4]);
        assertTrue(game.isAvailable(1)); // the first day's message ran in the saved game
        assertEquals(staff, BattleScreen.getInstance().buildings.size);
        GameMap shop = game.getCurrentStage();
        assertNotNull(shop.currentStage);
        assertSame(shop.currentStage, game.grid[shop.currentStage.position[1]][shop.currentStage.position[0]].occupant);
        run.step();
        run.step();
        assertTrue(game.colorTable.values[4] > clock);
    }
}
