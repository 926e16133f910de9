package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import app.model.Shelf;
import app.model.Unit;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
    private GameRun run;

    @After
    public void stop() {
        if (run != null)
            run.stop();
    }

    /**
     * A new start, to the title and confirm there, into the shop view; the windows that come up
     * first (a new game's first-day message and its reward) are closed.
     */
    static GameScreen openShopView(GameRun run) {
        GameScreen game = GameScreen.getInstance();
        GameTicker loop = GameTicker.getInstance();
        assertTrue(run.stepUntil(() -> loop.getCurrent() == game.resources, 400));
        run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        assertTrue(run.stepUntil(() -> loop.getCurrent() == game.displayHandler, 2));
        while (run.stepUntil(() -> loop.getCurrent() instanceof GameMessage, 5))
            run.close((GameMessage) loop.getCurrent());
        assertEquals(0, game.displayHandler.mode);
        return game;
    }

    /**
     * In a continued game the area paging of the shop view goes on past the last shop to the
     * town, drawn from the season's town chips, whose map a drag moves; back there returns to the
     * shop, its camera as it was, in mode 0.
     */
    @Test
    public void thePagingGoesToTheTownAndBackGoesToTheShop() throws Exception {
        run = new GameRun();
        GameScreen first = openShopView(run);
        for (int i = 0; i < 3; i++)
            run.step();
        first.saveAll(true);
        run.stop();
        run = new GameRun();
        GameScreen game = openShopView(run);
        GameTicker loop = GameTicker.getInstance();
        BattleScreen world = BattleScreen.getInstance();
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        assertEquals(5, game.displayHandler.mode);
        MapPoint shopCamera = new MapPoint();
        shopCamera.set(BattleScreen.cursorPoint);
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        assertSame(game.cameraController, loop.getCurrent());
        assertTrue(world.hasSelection);
        assertEquals(game.chipSprites.getGridLayer().x, BattleScreen.cursorPoint.x, 0F);
        assertEquals(game.chipSprites.getGridLayer().y, BattleScreen.cursorPoint.y, 0F);
        for (int i = 0; i < 3; i++)
            run.step();
        assertNotNull(game.cardSprites);
        Bitmap screen = ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        assertTrue(Arrays.stream(pixels).distinct().count() > 700); // the sky and the HUD alone give some 430
        assertEquals(0, game.cameraController.mode);
        float x = BattleScreen.cursorPoint.x, y = BattleScreen.cursorPoint.y;
        run.drag(100, 150, 130, 165);
        assertEquals(x - 30, BattleScreen.cursorPoint.x, 0);
        assertEquals(y + 15, BattleScreen.cursorPoint.y, 0);

        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        assertSame(game.displayHandler, loop.getCurrent());
        assertFalse(world.hasSelection);
        assertEquals(shopCamera.x, BattleScreen.cursorPoint.x, 0F);
        assertEquals(shopCamera.y, BattleScreen.cursorPoint.y, 0F);
        run.step();
        assertEquals(0, game.displayHandler.mode);
        assertSame(game.displayHandler, loop.getCurrent());
    }

    /**
     * A tap at the middle of town cell (x, y), one of TownMap.tilePositions' diamonds 40 x 20:
     * the 240 x 294 screen's middle shows cursorPoint, and the map reads a tap 10 px lower.
     */
    private void tapCell(int x, int y) {
        int[] p = cellPoint(x, y);
        run.tap(p[0], p[1]);
    }

    /** Where on the screen tapCell taps town cell (x, y). */
    private static int[] cellPoint(int x, int y) {
        int[] p = TownMap.tilePositions[y][x];
        return new int[] {(int) (p[0] + 20 - BattleScreen.cursorPoint.x) + 120,
                (int) (BattleScreen.cursorPoint.y - p[1] + 10) + 147 - 10};
    }

    /**
     * The HUD's top bar opens the town, where a tapped tenant's cell is the one whose panel shows
     * (pendingCost); the top bar goes back to the shop and its camera. The town opened from the
     * area paging takes a tenant's tap too.
     */
    @Test
    public void aTappedTenantShowsItsPanelAndTheTopBarGoesBack() throws Exception {
        run = new GameRun();
        GameScreen game = openShopView(run);
        GameTicker loop = GameTicker.getInstance();
        BattleScreen world = BattleScreen.getInstance();
        float shopX = BattleScreen.cursorPoint.x, shopY = BattleScreen.cursorPoint.y;
        run.tap(180, 20); // the top bar
        assertSame(game.cameraController, loop.getCurrent());
        for (int i = 0; i < 3; i++) // the town's touch areas are drawn
            run.step();
        tapCell(9, 5);
        assertEquals("\u5de5\u5382", game.grid[5][9].getMapchipData().getTarget().name); // 工厂
        assertArrayEquals(new int[] {9, 5}, BattleScreen.pendingCost);

        run.drag(130, 150, 160, 170); // a drag moves the town's camera
        run.tap(180, 20); // the top bar
        assertSame(game.displayHandler, loop.getCurrent());
        assertFalse(world.hasSelection);
        assertEquals(shopX, BattleScreen.cursorPoint.x, 0F);
        assertEquals(shopY, BattleScreen.cursorPoint.y, 0F);

        run.step(); // the shop view's init clears the input
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.step();
        run.step();
        assertSame(game.cameraController, loop.getCurrent());
        for (int i = 0; i < 3; i++) // the town's touch areas are drawn
            run.step();
        tapCell(6, 7);
        assertEquals("\u5e02\u653f\u5e9c", game.grid[7][6].getMapchipData().getTarget().name); // 市政府
        assertArrayEquals(new int[] {6, 7}, BattleScreen.pendingCost);
    }

    /**
     * A tab's row picked in the town starts its work on the shop view: the counter's build mode,
     * with the shop's floor lit (time stands still in build mode), where confirm places it.
     */
    @Test
    public void aTabsRowPickedInTheTownStartsOnTheShopView() throws Exception {
        run = new GameRun();
        GameScreen game = openShopView(run);
        run.tap(180, 20); // the top bar
        for (int i = 0; i < 3; i++) // the town's touch areas are drawn
            run.step();
        run.tap(15, 52); // tab 0
        for (int i = 0; i < 7; i++) // the menu takes keys
            run.step();
        run.press(KeyEvent.KEYCODE_ENTER); // its first row, the counter
        run.close(run.awaitWindow(169, 5)); // the counter acts on its surroundings
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
        assertFalse(BattleScreen.getInstance().hasSelection);
        assertEquals(1, game.displayHandler.mode);
        assertTrue(game.displayHandler.panelAlpha > 0);
        int fixtures = game.getCurrentStage().characters.size;
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(fixtures + 1, game.getCurrentStage().characters.size);
    }

    /**
     * The second month's story event makes 书店 openable (reward kind 16): the town comes up in
     * its placing mode with prompt 11. A free cell tapped, then the cursor's icon (39 px below the
     * cell's middle), opens the second shop there (173): a 书店 numbered 2, which the area paging
     * reaches and whose build menu's first row is its 书架. A save and load keep both shops.
     */
    @Test
    public void aRewardedStoreFormOpensASecondShopWhereTapped() throws Exception {
        run = new GameRun();
        GameScreen game = openShopView(run);
        GameTicker loop = GameTicker.getInstance();
        game.displayHandler.setOption(458752, 1); // double speed
        GameMessage reward;
        while (!(reward = run.awaitWindow(71, 3000)).text.contains("\u4e66\u5e97")) // 书店
            run.close(reward);
        assertEquals("<co=0064FF>\u4e66\u5e97</co>\u53ef\u4ee5\u5f00\u5e97\u4e86!", reward.text); // 书店可以开店了!
        assertEquals(200, (int) run.passed.get(run.passed.size() - 1)); // the event
        assertEquals(1, game.paths[1].state);
        run.close(reward);
        assertSame(game.cameraController, loop.getCurrent());
        assertEquals(1, game.cameraController.mode);
        assertEquals(Shelf.messages[11], Shelf.message);
        for (int i = 0; i < 3; i++) // the town's touch areas are drawn
            run.step();

        int[] free = null;
        for (int y = 0; y < game.grid.length && free == null; y++)
            for (int x = 0; x < game.grid[y].length && free == null; x++) {
                int[] p = cellPoint(x, y);
                if (p[0] > 30 && p[0] < 210 && p[1] > 60 && p[1] < 200 && Controller.canPlaceAt(Unit.targetUnit, new int[] {x, y}))
                    free = new int[] {x, y};
            }
        tapCell(free[0], free[1]);
        assertArrayEquals(free, BattleScreen.pendingCost);
        int[] p = cellPoint(free[0], free[1]);
        run.tap(p[0], p[1] + 39);
        assertEquals("\u7b2c2\u5bb6\u5e97\u94fa\u5f00\u5f20\u4e86\u3002", run.awaitWindow(173, 5).text); // 第2家店铺开张了。
        assertEquals(2, game.activeScenes.length);
        GameMap shop = game.activeScenes[1];
        assertSame(shop.currentStage, game.grid[free[1]][free[0]].occupant);
        assertEquals(1, shop.currentStage.stats[0]);
        assertEquals(2, shop.currentStage.stats[1]);
        assertEquals(0, game.cameraController.mode);

        run.close(run.awaitWindow(173, 1));
        run.press(KeyEvent.KEYCODE_BACK); // back to the first shop
        run.step();
        run.step();
        run.press(KeyEvent.KEYCODE_MENU); // its area paging, on to the next
        run.step();
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.step();
        assertSame(shop, game.getCurrentStage());
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        run.press(KeyEvent.KEYCODE_BACK); // the menu, on its first row
        run.step();
        for (int i = 0; i < 7; i++)
            run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.close(run.awaitWindow(169, 5)); // the shelf acts on its surroundings
        assertEquals(1, Shelf.selectedIndex); // 书架
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(1, shop.characters.size);

        game.saveAll(true);
        run.stop();
        run = new GameRun();
        game = openShopView(run);
        assertEquals(2, game.activeScenes.length);
        assertEquals(1, game.activeScenes[1].currentStage.stats[0]);
        assertEquals(1, game.activeScenes[1].characters.size);
    }
}
