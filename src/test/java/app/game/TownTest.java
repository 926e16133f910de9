package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import app.core.GameScreen;
import app.map.BattleScreen;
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
        run.touch(MotionEvent.ACTION_DOWN, 100, 150);
        run.step();
        run.touch(MotionEvent.ACTION_MOVE, 130, 165);
        run.step();
        run.touch(MotionEvent.ACTION_UP, 130, 165);
        run.step();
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
}
