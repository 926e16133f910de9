package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.MapTile;
import app.model.Item;
import app.model.Job;
import app.model.Quest;
import app.model.Staff;
import app.model.Stall;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu's tabs 1, 3 and 4 in a new game's shop view, each tapped and a row picked with the
 * keys: hiring an applicant, preparing a policy for its price until it starts and ends,
 * developing a goods combination until its result, whose goods tab 0 stocks on a counter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTabsTest {
    private GameRun run;
    private GameScreen game;
    private BattleScreen world;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        game = TownTest.openShopView(run);
        world = BattleScreen.getInstance();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Taps tab t (the tabs are out) and gives the menu it opens the keys, each once it takes keys. */
    private void pick(int t, int... keys) {
        for (int i = 0; i < 4; i++)
            run.step();
        run.tap(15, 52 + 35 * t);
        assertEquals(t, world.counters2[2]);
        GameMessage menu = (GameMessage) GameTicker.getInstance().getCurrent();
        assertEquals(2, menu.kind);
        for (int key : keys) {
            for (int i = 0; i < 7; i++)
                run.step();
            run.press(key);
            run.step();
        }
        assertNotSame(menu, GameTicker.getInstance().getCurrent());
    }

    /**
     * Tab 0's first row, the counter with the goods it is offered, placed in build mode at the
     * cursor a tap put at x, y; the notices on the way confirmed.
     */
    private MapTile build(int x, int y) {
        run.tap(x, y);
        pick(0, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, game.displayHandler.mode);
        run.step();
        if (GameTicker.getInstance().getCurrent() instanceof GameMessage)
            run.close((GameMessage) GameTicker.getInstance().getCurrent()); // the first fixture's notice
        run.press(KeyEvent.KEYCODE_ENTER);
        run.close(run.awaitWindow(14, 20));
        GameMap shop = game.getCurrentStage();
        return (MapTile) shop.characters.items[shop.characters.size - 1];
    }

    /** Tab 1 holds an applicant per role; the first, a shop manager, is hired into the shop. */
    @Test
    public void theStaffTabHiresAnApplicant() {
        int staff = world.buildings.size;
        assertFalse(Staff.hasActivatedStaff());
        pick(1, KeyEvent.KEYCODE_ENTER);
        assertEquals(staff + 1, world.buildings.size);
        Staff hired = (Staff) world.buildings.items[staff];
        assertEquals(0, hired.role);
        assertSame(game.getCurrentStage(), hired.facility);
        assertTrue(Staff.hasActivatedStaff()); // the tab's mark: someone new
    }

    /**
     * Tab 3 holds the policies available from the start (打折促销, 积分卡, 商店街活动); the
     * last is prepared for its price and its cost in hours, then starts with its roll window; the
     * first, dearer than the cash left (set for it), is refused with the window of want of money.
     */
    @Test
    public void thePolicyTabPreparesAPolicyForItsPriceThatStartsOnTheClock() {
        Job policy = game.heroes[7];
        Job sale = game.heroes[0];
        game.colorTable.money[0] = policy.price + sale.price - 1;
        pick(3, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(2, policy.state);
        assertEquals(sale.price - 1, game.colorTable.money[0]);
        pick(3, KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals("资金不足。", ((GameMessage) GameTicker.getInstance().getCurrent()).text);
        assertEquals(1, sale.state);
        assertEquals(sale.price - 1, game.colorTable.money[0]);
        GameMessage m = run.awaitWindow(121, 30 * policy.cost);
        assertSame(policy, m.source);
        assertTrue(policy.state == 3 || policy.state == 5);
    }

    /**
     * 打折促销 (kind 4), prepared for its cost in hours, runs (state 3, where the sale's effect
     * reads it) for its duration, then rests (state 5) for its reward hours and is offered again;
     * each stage is set near its last hour, as the clock is set near an hour.
     */
    @Test
    public void aSalePolicyRunsToItsEnd() {
        Job sale = game.heroes[0];
        long cash = game.colorTable.money[0]; // the first day's reward
        pick(3, KeyEvent.KEYCODE_ENTER);
        assertEquals(cash - sale.price, game.colorTable.money[0]);
        assertTrue(run.stepUntil(() -> sale.state == 3, 40 * sale.cost));
        assertSame(sale, Job.jobTwo);
        sale.stepCount = sale.duration - 1;
        assertTrue(run.stepUntil(() -> sale.state == 5, 40));
        sale.stepCount = sale.reward - 1;
        assertTrue(run.stepUntil(() -> sale.state == 1, 40));
    }

    /**
     * Tab 4 holds the combinations known from the start; after closing time the first, 汉堡套餐开发,
     * is developed by the player from 汉堡 and its three items. Set near its end (its slots' work
     * done, as the clock is set near an hour), it ends in its result window, which brings the new
     * goods 汉堡套餐 on sale with a lot. Once 汉堡's lot is on a first counter, tab 0 offers a
     * second counter with 汉堡套餐, and a group at it buys the new goods. The windows of its start
     * and of its end name it; while it is under way its panel shows.
     */
    @Test
    public void theCombinationTabDevelopsNewGoodsThatAreStockedAndSold() {
        game.colorTable.values[3] = 21 * 60 / 360;
        game.colorTable.values[4] = 21 * 60 % 360 * 300;
        Quest combination = game.counters[0];
        int[] before = ScreensTest.screen();
        pick(4, KeyEvent.KEYCODE_ENTER);
        assertSame(world.findFlaggedChar(), world.currentChar);
        assertEquals(combination.kind, world.buildingLevels[9]);
        GameMessage start = run.awaitWindow(58, 3);
        run.step();
        assertEquals(game.messageFor(58).replace("{0}", combination.title), start.text); // its start, named
        run.close(start);
        assertTrue(run.stepUntil(() -> world.buildingLevels[0] == 1, 40)); // under way
        int[] during = ScreensTest.screen();
        // its panel shows its progress over the foot of the view
        int w = UiLayer.getInstance().getWidth(), foot = app.game2.GameScreen.boardView.getHeight(), changed = 0;
        for (int y = foot - 50; y < foot; y++)
            for (int x = 0; x < 240; x++)
                if (before[y * w + x] != during[y * w + x])
                    changed++;
        assertTrue(changed > 3000);
        for (int i = 0; i < 3; i++) {
            assertEquals(combination.requiredIds[i], world.cellGrid[i][0]);
            world.cellGrid[i][2] = world.cellGrid[i][3];
        }
        world.buildingLevels[6] = 1;
        world.buildingLevels[7] = 2;
        GameMessage m = run.awaitWindow(59, 300);
        assertSame(combination, m.quest);
        run.step();
        assertEquals(game.messageFor(59).replace("{0}", combination.title), m.text);
        assertEquals(100, world.buildingLevels[0]);
        Stall meal = game.dialogs[combination.duration];
        assertEquals(2, meal.state); // on sale, with a lot to stock
        assertEquals(1, meal.upgradeLevel);
        run.close(m);
        run.close(run.awaitWindow(61, 5)); // the points it brought
        // the work's length is random: unless it took the clock past midnight, where they were
        // confirmed on the way, the clock is set near the day's end for the first month's
        // settlement and its reward
        if (!run.passed.contains(71)) {
            game.colorTable.values[4] = 108000 - 900;
            run.close(run.awaitWindow(2, 40));
            run.close(run.awaitWindow(71, 10));
        }

        assertSame(game.dialogs[0], build(120, 150).getLinked()); // 汉堡's lot comes first
        MapTile counter = build(120, 200);
        assertSame(meal, counter.getLinked());
        assertEquals(0, meal.upgradeLevel);
        game.colorTable.values[3] = 12 * 60 / 360;
        game.colorTable.values[4] = 0;
        TimeTest.guestsBefore(game.getCurrentStage(), counter);
        long cash = game.getMoney();
        assertTrue(run.stepUntil(() -> counter.counters[0] == 1, 150));
        assertEquals(2, meal.salesTotal);
        assertEquals(cash + 2 * counter.getStat(0), game.getMoney());
    }

    /**
     * A development is rated by what its ingredients fetch: with each slot's work near the 80%
     * where it is interrupted, every slot is paid, each frame in whole payments of its own
     * ingredient's price at the developer's skill (its rankUpPrize.txt range, ±10%), and window
     * 61's rating counts the takings up as they come in.
     */
    @Test
    public void aDevelopmentIsRatedByWhatItsIngredientsFetch() {
        game.colorTable.values[3] = 21 * 60 / 360;
        game.colorTable.values[4] = 21 * 60 % 360 * 300;
        pick(4, KeyEvent.KEYCODE_ENTER);
        run.close(run.awaitWindow(58, 3));
        for (int i = 0; i < 3; i++)
            world.cellGrid[i][2] = 790;
        int[] paid = new int[3];
        GameMessage rating = null;
        for (int f = 0; f < 1500 && rating == null; f++) {
            if (GameTicker.getInstance().getCurrent() instanceof GameMessage) {
                GameMessage m = (GameMessage) GameTicker.getInstance().getCurrent();
                if (m.kind == 61) {
                    rating = m;
                    break;
                }
                run.close(m);
            }
            run.step();
            for (int i = 0; i < 3; i++) {
                int d = world.cellGrid[i][6] - paid[i];
                Item item = game.shapesList[world.cellGrid[i][0]];
                int price = GameScreen.interpolate(world.cellGrid[i][5], 0, 1000, item.costs[0], item.costs[1], true);
                boolean whole = d == 0;
                for (int n = 1; n < 10; n++)
                    whole |= n * (price - price / 10) <= d && d <= n * (price + price / 10);
                assertTrue(d + " for " + item.name + " at " + price, whole);
                paid[i] += d;
            }
        }
        for (int i = 0; i < 3; i++)
            assertTrue(paid[i] > 0);
        assertTrue(rating.value <= paid[0] + paid[1] + paid[2]); // what it has counted of them
    }
}
