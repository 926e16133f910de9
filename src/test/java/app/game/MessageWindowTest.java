package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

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

    /** Every window kind the code posts without a text has its row, so that none opens empty. */
    @Test
    public void everyWindowPostedWithoutATextHasItsRow() {
        for (int kind : new int[] {33, 45, 51, 74, 75, 122, 126, 129, 132, 133, 139, 140})
            assertFalse("window " + kind, game.messageFor(kind).isEmpty());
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
        assertEquals("获得道具 <co=0064FF>打折券</co><co=0064FF>1</co>个!", run.awaitWindow(71, 2).text);
    }

    /**
     * The rating score past a hundred points opens its window (133) once the score's count-up is
     * over, and only once for that hundred.
     */
    @Test
    public void theRatingScoresHundredOpensItsWindowAfterTheCountUp() {
        BattleScreen world = BattleScreen.getInstance();
        world.addToPhase(100 - world.stats[18], 0);
        assertEquals(1, world.attackCounts[0]);
        GameMessage m = run.awaitWindow(133, 400);
        assertEquals(0, world.attackCounts[0]);
        run.step();
        assertEquals("评价点数达到了100pt！", m.text);
        run.close(m);
        assertFalse(run.stepUntil(() -> GameTicker.getInstance().getCurrent() instanceof GameMessage
                && ((GameMessage) GameTicker.getInstance().getCurrent()).kind == 133, 30));
    }

    /**
     * A prize of staff badges (19,0,20) adds 20 to each staff member's wealth, a rank more; after
     * its reward window the rank-up window (44) opens for the staff member, and names it.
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
        run.step();
        assertEquals(m.staff.surname + m.staff.givenName + "\uff1a\u5347\u7ea7", m.text); // not row 44, after a resignation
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
        run.step();
        assertEquals(policy.name + "\uff1a" + policy.tooltip, m.text); // not row 121, an applicant's notice
        assertEquals(run.passed.contains(120) ? 3 : 5, policy.state);
        run.close(m);
        m = run.awaitWindow(58, 2);
        assertEquals(game.messageFor(58).replace("{0}", policy.iconName), m.text);
        run.close(m);
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
    }

    private Bitmap screen() {
        return ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
    }

    /**
     * The counter built at (6, 5) takes the last lot of its goods, which ends build mode with the
     * window that names it; tapped, it opens its information: its name and level over its five
     * values, each in the value colour.
     */
    @Test
    public void aFixtureBuiltIsNamedAndTappedShowsItsInformation() {
        game.colorTable.money[0] = 100000;
        run.tap(120, 150);
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        run.close((GameMessage) GameTicker.getInstance().getCurrent()); // the menu's first row, the counter
        run.close(run.awaitWindow(169, 2));
        run.press(KeyEvent.KEYCODE_ENTER);
        GameMessage built = run.awaitWindow(14, 20);
        run.step();
        assertEquals("快餐柜台已经全部设置好了。", built.text);
        run.close(built);
        run.tap(120, 150);
        GameMessage info = run.awaitWindow(47, 2);
        assertSame(game.getCurrentStage().characters.items[0], info.tile);
        run.step();
        Bitmap screen = screen();
        int lines = 0;
        boolean before = false;
        for (int y = 0; y < ScreenManager.getInstance().getHeight() - 25; y++) {
            boolean value = false;
            for (int x = 20; x < 220 && !value; x++) {
                int p = screen.getPixel(x, y);
                value = Color.red(p) > 150 && Color.green(p) < 110 && Color.blue(p) < 110;
            }
            if (value && !before)
                lines++;
            before = value;
        }
        assertEquals(5, lines);
        run.close(info);
    }

    /**
     * A text with the colour markup of the first commit's texts (a reward message) shows its
     * marked part in that colour, and not the markup: its line is as long as the plain text's.
     */
    @Test
    public void colourMarkupIsDrawnAsColour() {
        String text = BattleScreen.rewardMessages[9].replace("<0>", game.dialogs[0].name); // 获得商品 <co=0064FF>汉堡</co>!
        GameScreen.postMessage(GameMessage.create(text));
        GameMessage m = run.awaitWindow(0, 2);
        run.step();
        Bitmap screen = screen();
        boolean blue = false;
        int right = 0;
        for (int y = 99; y < 110; y++)
            for (int x = 18; x < 222; x++) {
                int p = screen.getPixel(x, y);
                if (Color.blue(p) > 200 && Color.red(p) < 80)
                    blue = true;
                if (Color.green(p) < 150)
                    right = Math.max(right, x);
            }
        assertTrue(blue);
        assertTrue(right < 120);
        run.close(m);
    }
}
