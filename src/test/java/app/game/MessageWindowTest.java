package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.util.Arrays;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.model.Job;
import app.model.Product;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The message windows the game opens over the shop view, each from its trigger in the game's
 * own flow, and closed with confirm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageWindowTest {
    private GameRun run;
    private GameScreen game;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        game = TownTest.openShopView(run);
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * A story event runs once its condition holds: event 2 (a month played) opens its text when
     * the first month ends.
     */
    @Test
    public void aStoryEventOpensWhenItsConditionHolds() {
        assertFalse(game.isAvailable(2));
        game.colorTable.values[3] = GameScreen.mapOffsetY - 1;
        game.colorTable.values[4] = 107000; // the last minutes of the first month
        GameMessage m = run.awaitWindow(2, 20);
        assertEquals(1, game.colorTable.values[2]);
        assertEquals(game.messageFor(2), m.text);
        assertTrue(game.isAvailable(2));
        run.close(m);
        run.close(run.awaitWindow(71, 2)); // the reward it pays
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
    }

    /** The roulette can stop only on the product id: the others weigh nothing. */
    private void onlyPrize(int id) {
        for (Product product : game.images)
            product.brewTime = product.entryId == id ? 1 : 0;
    }

    /**
     * A roulette charge (the rating score crossed a band of 30 points) spins BattleScreen's
     * roulette over the shop; where it stops, the window of the product won opens and pays it:
     * the energy drink (11,5,1) goes into stock, its reward window follows.
     */
    @Test
    public void theRouletteSpinsAndOpensThePrizeWon() {
        BattleScreen world = BattleScreen.getInstance();
        onlyPrize(2);
        int stock = game.badges[5].currentLevel;
        world.attackCounts[8] = 1;
        run.step();
        assertEquals(0, world.attackCounts[8]);
        assertEquals(1, world.rouletteState[0]);
        assertTrue(run.stepUntil(() -> world.rouletteState[0] == 4, 100));
        Bitmap screen = ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
        ScreenManager board = ScreenManager.getInstance();
        int box = screen.getPixel(board.getWidth() / 2 - 100, board.getHeight() / 2 + 8); // its blue band
        assertTrue(Color.blue(box) > 150 && Color.red(box) < 80);
        GameMessage m = run.awaitWindow(138, 300);
        assertEquals(0, world.rouletteState[0]);
        assertSame(game.images[2], m.product);
        run.close(m);
        assertEquals(stock + 1, game.badges[5].currentLevel);
        assertEquals("获得道具 <co=0064FF>营养饮料</co><co=0064FF>1</co>个!", run.awaitWindow(71, 2).text);
    }

    /**
     * A prize of staff badges (19,0,20) adds 20 to each staff member's wealth, a rank more; after
     * its reward window the rank-up window (44) opens for the staff member.
     */
    @Test
    public void aPrizeOfStaffWealthOpensTheRankUpWindow() {
        onlyPrize(4);
        BattleScreen.getInstance().attackCounts[8] = 1;
        run.close(run.awaitWindow(138, 400));
        GameMessage m = run.awaitWindow(44, 5);
        assertTrue(run.passed.contains(71)); // the reward window
        assertTrue(BattleScreen.getInstance().buildings.contains(m.staff));
        assertEquals(20, m.staff.wealth);
        assertEquals(11, m.staff.counters[5]);
    }

    /**
     * A policy once started (state 2, as its menu entry leaves it) is prepared for its cost in
     * hours; then the shopping-street event (a policy of kind 3) rolls: its roll window opens,
     * over it first the window of a hit, which sets the event going (state 3), else it is over at
     * once (state 5); then its start.
     */
    @Test
    public void aStartedPolicyOpensItsWindowsOnTheClock() {
        Job policy = game.heroes[7];
        assertEquals(3, policy.kind);
        policy.setState(2);
        GameMessage m = run.awaitWindow(121, 30 * policy.cost);
        assertSame(policy, m.source);
        assertEquals(run.passed.contains(120) ? 3 : 5, policy.state);
        run.close(m);
        m = run.awaitWindow(58, 2);
        assertEquals(game.messageFor(58).replace("{0}", policy.iconName), m.text);
        run.close(m);
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
    }
}
