package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.model.ShopMeta;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game as the program leaves it after a new game's start: booted behind the licence check
 * (GameRun), the title's confirm starting a new game (GameScreen.startGame: the town, the first
 * shop, an 8 x 6 map on the home lot, and its staff) and the first day's message closed, the shop
 * screen (city) current in mode 0. Then the rule tests' adjustments: cash, the shop emptied of its
 * staff, the story's events counted as seen, no message or visit waiting, one pass a frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
    protected GameRun run;
    protected GameScreen game;
    protected BattleScreen world;
    protected CityScreen city;
    protected GameMap map;

    /** Boots to the title and confirms there: the saved game, or a new one, in the shop view. */
    public static GameScreen confirmOnTheTitle(GameRun run) {
        GameScreen game = GameScreen.getInstance();
        GameTicker loop = GameTicker.getInstance();
        assertTrue(run.stepUntil(() -> loop.getCurrent() == game.resources, 400));
        run.step(); // the title's init clears the input
        run.press(KeyEvent.KEYCODE_ENTER);
        assertTrue(run.stepUntil(() -> loop.getCurrent() == game.displayHandler, 2));
        return game;
    }

    /** A new game from the title, its first day's message and the reward it pays closed. */
    public static GameScreen startNewGame(GameRun run) {
        GameScreen game = confirmOnTheTitle(run);
        GameTicker loop = GameTicker.getInstance();
        assertTrue(run.stepUntil(() -> loop.getCurrent() instanceof GameMessage, 5));
        assertEquals(1, ((GameMessage) loop.getCurrent()).kind);
        for (int i = 0; i < 6; i++)
            run.step(); // a message takes no key for 5 frames
        run.press(KeyEvent.KEYCODE_ENTER);
        run.close(run.awaitWindow(71, 5));
        assertTrue(run.stepUntil(() -> loop.getCurrent() == game.displayHandler, 3));
        return game;
    }

    @Before
    public void boot() throws Exception {
        run = new GameRun();
        game = startNewGame(run);
        world = BattleScreen.getInstance();
        city = game.displayHandler;
        map = game.getCurrentStage();
        assertEquals(0, city.mode);

        game.colorTable.money[0] = 100000;
        world.buildings.clear();
        Arrays.fill(map.slots, null);
        map.guests.clear();
        map.workers.clear();
        map.getGroups().clear();
        map.refreshVisibility();
        Arrays.fill(game.unlocks, 0);
        for (ShopMeta event : game.blocks)
            if (event != null)
                game.unlocks[event.entryId] = 1;
        while (GameScreen.popMessage() != null)
            ;
        game.entries.clear();
        world.bufferTypes = new int[] {1}; // one pass a frame, however fast the machine
    }

    @After
    public void stop() {
        run.stop();
    }
}
