package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.MapTile;
import app.model.Shelf;
import kairo.android.entity.GameObject;
import kairo.android.util.BitUtil;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shop view of a new game, driven by keys and touches: moving the view, the tabs and the
 * menu, paging areas, build mode (placing, refused for want of money, moving, removing) and
 * using an item. A tap at (120, 150) puts the cursor on half cell (6, 5) of the empty shop; the
 * menu's tab 0 holds 快餐柜台 (20000, COST 10, holds 汉堡), 观叶植物, 储物柜, removing and moving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopViewTest {
    private GameRun run;
    private GameScreen game;
    /** The window of the first day's reward. */
    private GameMessage reward;

    @After
    public void stop() {
        if (run != null)
            run.stop();
    }

    private GameObject current() {
        return GameTicker.getInstance().getCurrent();
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++)
            run.step();
    }

    /** Keys given to the window on top, each once it takes keys again. */
    private void answer(int... keys) {
        for (int key : keys) {
            steps(7);
            run.press(key);
            run.step();
        }
    }

    /** A new game in the shop view (mode 0), the first day's message and its reward closed. */
    private void shopView() throws Exception {
        run = new GameRun();
        game = GameScreen.getInstance();
        assertTrue(run.stepUntil(() -> current() == game.resources, 400));
        run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        assertTrue(run.stepUntil(() -> current() instanceof GameMessage, 5));
        answer(KeyEvent.KEYCODE_ENTER);
        reward = run.awaitWindow(71, 5);
        run.close(reward);
        assertSame(game.displayHandler, current());
    }

    /**
     * Back opens the menu on tab 0; its first row (the counter) goes into build mode, where the
     * first fixture with an effect brings the notice that it acts on its surroundings (169).
     */
    private void toBuildMode() {
        toBuildMode(KeyEvent.KEYCODE_ENTER);
    }

    /** The same for the row the keys pick on tab 0. */
    private void toBuildMode(int... keys) {
        run.tap(120, 150);
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(keys);
        assertEquals(1, game.displayHandler.mode);
        run.step();
        answer(KeyEvent.KEYCODE_ENTER);
    }

    /** In build mode for the counter, confirm places it. */
    private void buildTheCounter() {
        toBuildMode();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
    }

    /** The counter placed, and the shop view back in mode 0 once the goods' last lot is out. */
    private MapTile counter() throws Exception {
        shopView();
        buildTheCounter();
        assertTrue(run.stepUntil(() -> current() instanceof GameMessage, 20)); // the after-build notice
        answer(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, game.displayHandler.mode);
        return (MapTile) game.getCurrentStage().characters.items[0];
    }

    @Test
    public void aDragOnTheMapMovesTheView() throws Exception {
        shopView();
        float x = BattleScreen.cursorPoint.x, y = BattleScreen.cursorPoint.y;
        run.drag(100, 150, 130, 165);
        // the map follows the finger: map x runs with the screen's, map y against it
        assertEquals(x - 30, BattleScreen.cursorPoint.x, 0);
        assertEquals(y + 15, BattleScreen.cursorPoint.y, 0);
        assertEquals(0, game.displayHandler.mode);
    }

    @Test
    public void theTabsOpenTheMenuWhoseRowsLeadOn() throws Exception {
        shopView();
        BattleScreen world = BattleScreen.getInstance();
        run.tap(5, 20); // the handle slides the tabs in
        assertEquals(0, world.counters2[0]);
        run.tap(5, 20);
        assertEquals(1, world.counters2[0]);
        steps(4);
        run.tap(15, 52); // tab 0
        assertEquals(0, world.counters2[2]);
        GameMessage menu = (GameMessage) current();
        assertEquals(2, menu.kind);
        answer(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertSame(game.displayHandler, current());
        assertEquals(1, game.displayHandler.mode);
        assertEquals(4, Shelf.selectedIndex); // the plant
        assertEquals(0, Shelf.messageIndex);
    }

    @Test
    public void pagingAreasGoesOnToTheTown() throws Exception {
        shopView();
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        assertEquals(5, game.displayHandler.mode);
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT); // past the only shop
        run.step();
        run.step();
        assertSame(game.cameraController, current());
        assertTrue(BattleScreen.getInstance().hasSelection);
    }

    /** The new game's money is the first day's reward; the counter is bought with it. */
    @Test
    public void placingAFixturePaysItsPriceAndCost() throws Exception {
        shopView();
        assertEquals("获得金钱100,000元", reward.text);
        assertEquals(100000, game.colorTable.money[0]);
        buildTheCounter();
        GameMap shop = game.getCurrentStage();
        assertEquals(1, shop.characters.size);
        MapTile counter = (MapTile) shop.characters.items[0];
        assertEquals(0, counter.getType().entryId);
        assertSame(game.dialogs[0], counter.getLinked()); // it holds the burgers
        assertEquals(80000, game.colorTable.money[0]);
        assertEquals(10, shop.sumStats());
        assertEquals(1, MapTile.tilesAt(6, 5, shop).size);
    }

    /**
     * In build mode the cursor, where the fixture shows, keeps to the middle of the view as the
     * view is dragged; a tap on it places the fixture there.
     */
    @Test
    public void aTapOnTheCursorPlacesTheFixture() throws Exception {
        shopView();
        toBuildMode();
        run.drag(60, 200, 100, 180);
        assertEquals(6, BattleScreen.hoverTile[0]);
        assertEquals(4, BattleScreen.hoverTile[1]);
        run.tap(120, 137);
        assertEquals(1, MapTile.tilesAt(6, 4, game.getCurrentStage()).size);
        assertEquals(80000, game.colorTable.money[0]);
    }

    /**
     * A key acts once, also in frames of two passes (a slow frame rate gives them, double speed
     * always in mode 0): menu pages the areas, with no second pass on to the town; back leaves
     * paging, and the flyers' item mode, with mode 0's soft key read as no menu.
     */
    @Test
    public void aKeyActsOnce() throws Exception {
        shopView();
        game.displayHandler.setOption(458752, 1); // double speed
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        assertEquals(5, game.displayHandler.mode);
        assertSame(game.displayHandler, current());
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        assertEquals(0, game.displayHandler.mode);
        assertSame(game.displayHandler, current());
        run.tap(15, 122); // tab 2: the items
        answer(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // the flyers
        assertEquals(6, game.displayHandler.mode);
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        assertEquals(0, game.displayHandler.mode);
        assertSame(game.displayHandler, current());
    }

    @Test
    public void placingIsRefusedWhenMoneyIsShort() throws Exception {
        shopView();
        game.colorTable.money[0] = 19999;
        buildTheCounter();
        assertEquals(0, game.getCurrentStage().characters.size);
        assertEquals(19999, game.colorTable.money[0]);
        run.step();
        assertEquals(7, ((GameMessage) current()).kind);
        assertEquals("资金不足。", ((GameMessage) current()).text);
    }

    @Test
    public void aFixtureIsPickedUpAndDropped() throws Exception {
        MapTile counter = counter();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // the last row: moving
        assertEquals(6, Shelf.messageIndex);
        run.step();
        assertEquals(155, ((GameMessage) current()).kind); // the first time: how to move
        answer(KeyEvent.KEYCODE_ENTER);
        run.tap(120, 150); // on the counter: picked up
        assertEquals(7, Shelf.messageIndex);
        assertSame(counter, Shelf.focusShelf);
        run.drag(120, 150, 170, 175); // the cursor carries it
        run.press(KeyEvent.KEYCODE_ENTER); // dropped under the cursor
        run.step();
        GameMap shop = game.getCurrentStage();
        assertEquals(1, shop.characters.size);
        assertEquals(0, MapTile.tilesAt(6, 5, shop).size);
        assertEquals(1, MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], shop).size);
        assertEquals(80000 - 300, game.colorTable.money[0]);
    }

    @Test
    public void aFixtureIsRemoved() throws Exception {
        counter();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // removing
        assertEquals(-1, Shelf.selectedIndex);
        assertEquals(3, Shelf.messageIndex);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(0, game.getCurrentStage().characters.size);
        assertEquals(0, game.getCurrentStage().sumStats());
        assertEquals(80000, game.colorTable.money[0]);
    }

    @Test
    public void anItemIsUsedOnAFixture() throws Exception {
        MapTile counter = counter();
        assertEquals(0, counter.delay);
        run.tap(15, 122); // tab 2: the items
        answer(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // the flyers
        assertEquals(6, game.displayHandler.mode);
        assertEquals(6, game.displayHandler.kind);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(0, game.badges[6].currentLevel);
        assertTrue(counter.delay > 0); // more customers drawn for a while
        assertEquals(0, game.displayHandler.mode); // none left
        assertSame(game.displayHandler, current()); // confirm acted once, opening no window
    }

    /**
     * The discount coupon (item 5, effect 1), the items' first row, asks which shelf's goods to
     * discount; used on the counter it starts its sale, which halves the counter's price value
     * for 36 opening hours; the price is whole again at the next recompute after them.
     */
    @Test
    public void theDiscountCouponPutsTheCounterOnSale() throws Exception {
        MapTile counter = counter();
        int price = counter.values[0];
        run.tap(15, 122); // tab 2: the items
        answer(KeyEvent.KEYCODE_ENTER);
        assertEquals(6, game.displayHandler.mode);
        assertEquals(5, game.displayHandler.kind);
        assertEquals(Shelf.messages[8], Shelf.message);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertTrue(BitUtil.has(counter.flags, 1));
        assertEquals(price / 2, counter.values[0]);
        assertEquals("\u7529\u5356\u6d3b\u52a8\u5f00\u59cb!", Shelf.message); // 甩卖活动开始!

        // played on at double speed, the windows confirmed, the shop that the second month's
        // event offers placed where the town's cursor stands and the town left: the sale holds
        // past the first month's end and ends after its 36 opening hours
        game.displayHandler.setOption(458752, 1);
        boolean monthEnded = false;
        for (int i = 0; i < 3000 && BitUtil.has(counter.flags, 1); i++) {
            run.step();
            if (current() instanceof GameMessage) {
                monthEnded |= ((GameMessage) current()).kind == 71;
                run.close((GameMessage) current());
            } else if (current() == game.cameraController) {
                steps(3);
                run.press(game.cameraController.mode == 1 ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_BACK);
                run.step();
            }
        }
        assertTrue(monthEnded);
        assertFalse(BitUtil.has(counter.flags, 1));
        run.tap(15, 52); // tab 0: the plant, placed, recomputes the fixtures
        answer(KeyEvent.KEYCODE_ENTER);
        run.step();
        run.drag(60, 200, 87, 187);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(2, game.getCurrentStage().characters.size);
        assertEquals(price, counter.values[0]);
    }

    /** Back leaves move mode, whose window 14 names no fixture, and the game runs on. */
    @Test
    public void backLeavesMoveMode() throws Exception {
        shopView();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // moving
        run.step();
        answer(KeyEvent.KEYCODE_ENTER); // 155: how to move
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        run.step();
        assertEquals("\u5df2\u7ecf\u5168\u90e8\u8bbe\u7f6e\u597d\u4e86\u3002", ((GameMessage) current()).text); // 已经全部设置好了。
        answer(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, game.displayHandler.mode);
        assertSame(game.displayHandler, current());
    }

    /** A plant placed beside another acts on it: the other's two effect codes queue on it. */
    @Test
    public void aPlantActsOnAPlantBesideIt() throws Exception {
        shopView();
        toBuildMode(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // the plant
        run.press(KeyEvent.KEYCODE_ENTER); // at half cell (6, 5)
        run.step();
        run.drag(60, 200, 87, 187);
        assertEquals(5, BattleScreen.hoverTile[0]);
        assertEquals(4, BattleScreen.hoverTile[1]);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        GameMap shop = game.getCurrentStage();
        assertEquals(2, shop.characters.size);
        assertEquals(2, ((MapTile) shop.characters.items[1]).queue.size);
    }

    /**
     * A plant placed beside the counter that holds burgers: the burgers' effect (owner type 6,
     * code 1 for 20) queues on the plant and the plant's two codes on the counter.
     */
    @Test
    public void aPlantActsWithTheCounterBesideIt() throws Exception {
        MapTile counter = counter();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_ENTER); // the plant: the menu opens on the row after the counter's
        assertEquals(4, Shelf.selectedIndex);
        run.step();
        answer(KeyEvent.KEYCODE_ENTER); // 169: it acts on its surroundings
        run.drag(60, 200, 87, 187);
        run.press(KeyEvent.KEYCODE_ENTER); // at half cell (5, 4)
        run.step();
        GameMap shop = game.getCurrentStage();
        assertEquals(2, shop.characters.size);
        MapTile plant = (MapTile) shop.characters.items[1];
        int[] effect = (int[]) plant.queue.items[0];
        assertEquals(List.of(counter.id, 6, 1, 20), List.of(effect[0], effect[1], effect[2], effect[3]));
        assertEquals(2, counter.queue.size);
        assertSame(game.displayHandler, current());
    }

    /**
     * A customer in the shop tapped where it is drawn: the view moves to it (mode 3) and, once
     * there, is back in mode 0 following it with the clock running; tapped again it stays picked,
     * and a customer opens no window.
     */
    @Test
    public void aTappedCustomerIsFollowed() throws Exception {
        counter();
        GameMap shop = game.getCurrentStage();
        BattleScreen world = BattleScreen.getInstance();
        int[] at = new int[2];
        assertTrue(run.stepUntil(() -> {
            if (current() instanceof GameMessage) {
                answer(KeyEvent.KEYCODE_ENTER);
                return false;
            }
            for (int i = 0; i < shop.guests.size; i++) {
                City c = (City) shop.guests.items[i];
                BattleScreen.toScreenPos(c.shadowPos, at);
                if (c.kind == 0 && c.flags == 0 && shop.isInsideDouble(c.cellPos) && at[0] > 40 && at[0] < 200 && at[1] > 100 && at[1] < 250)
                    return true;
            }
            return false;
        }, 3000));
        run.tap(at[0], at[1] - 15);
        City c = world.currentPanel; // the customer, or one drawn over it
        assertNotNull(c);
        assertEquals(3, game.displayHandler.mode);
        assertTrue(run.stepUntil(() -> game.displayHandler.mode == 0, 30));
        assertEquals(c.shadowPos[0], BattleScreen.cursorPoint.x, 20);
        assertEquals(c.shadowPos[1], BattleScreen.cursorPoint.y, 20);
        int time = game.colorTable.values[4];
        steps(2);
        assertTrue(game.colorTable.values[4] != time);
        BattleScreen.toScreenPos(c.shadowPos, at);
        run.tap(at[0], at[1] - 15);
        assertSame(c, world.currentPanel);
        run.step();
        assertSame(game.displayHandler, current());
    }
}
