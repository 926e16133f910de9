package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;


import app.core.GameScreen;
import app.map.BattleScreen;
import app.model.Job;
import app.model.Quest;
import app.model.Staff;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu's tabs 1, 3 and 4 in a new game's shop view, each tapped and a row picked with the
 * keys: hiring an applicant, preparing a policy until it starts, developing a goods
 * combination until its result.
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
        run.touch(MotionEvent.ACTION_DOWN, 15, 52 + 35 * t);
        run.step();
        run.touch(MotionEvent.ACTION_UP, 15, 52 + 35 * t);
        run.step();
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
     * last is prepared for its cost in hours, then starts with its roll window.
     */
    @Test
    public void thePolicyTabPreparesAPolicyThatStartsOnTheClock() {
        Job policy = game.heroes[7];
        pick(3, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(2, policy.state);
        GameMessage m = run.awaitWindow(121, 30 * policy.cost);
        assertSame(policy, m.source);
        assertTrue(policy.state == 3 || policy.state == 5);
    }

    /**
     * Tab 4 holds the combinations known from the start; after closing time the first, 汉堡套餐开发,
     * is developed by the player from 汉堡 and its three items. Set near its end (its slots' work
     * done, as the clock is set near an hour), it ends in its result window, which brings the new
     * goods 汉堡套餐. The windows of its start and of its end name it.
     */
    @Test
    public void theCombinationTabDevelopsNewGoods() {
        game.colorTable.values[3] = 21 * 60 / 360;
        game.colorTable.values[4] = 21 * 60 % 360 * 300;
        Quest combination = game.counters[0];
        pick(4, KeyEvent.KEYCODE_ENTER);
        assertSame(world.findFlaggedChar(), world.currentChar);
        assertEquals(combination.kind, world.buildingLevels[9]);
        GameMessage start = run.awaitWindow(58, 3);
        run.step();
        assertEquals(game.messageFor(58).replace("{0}", combination.title), start.text); // its start, named
        run.close(start);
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
        assertEquals(1, game.dialogs[combination.duration].state);
        assertEquals(100, world.buildingLevels[0]);
    }
}
