package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import java.util.Arrays;

import app.core.GameScreen;
import app.game2.EffectManager;
import app.game2.EffectSprite;
import app.map.BattleScreen;
import app.map.MapTile;
import app.model.Shelf;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Over the shop view: the ranking box, the options the forms keep, the visual effects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopFormsTest {
    private GameRun run;
    private GameScreen game;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The ranking box: nothing in the first commit opens it (its caller, a menu, is missing), so it
     * is put over the shop view as that caller would. It shows its box over the shop, with back
     * ("返回") as its only soft key, and back closes it.
     */
    @Test
    public void theRankingBoxShowsOverTheShopAndBackClosesIt() throws Exception {
        toTheShop();
        long shop = boxPixels();
        RankForm rank = new RankForm();
        GameTicker.getInstance().changeForm(null, rank);
        run.step();
        assertSame(rank, GameTicker.getInstance().getCurrent());
        assertArrayEquals(new String[] {"", "\u8fd4\u56de"}, rank.softKeys);
        assertTrue(boxPixels() > shop + 10000);
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
        run.step();
        assertTrue(boxPixels() < shop + 10000);
    }

    /** The clock's ticks over frames of the shop view. */
    private long clockRun(int frames) {
        long start = clock();
        for (int i = 0; i < frames; i++)
            run.step();
        return clock() - start;
    }

    private long clock() {
        int[] v = game.colorTable.values;
        return ((v[1] * 12L + v[2]) * GameScreen.mapOffsetY + v[3]) * 108000 + v[4];
    }

    /**
     * The options the forms keep (GameForm.setOption keyed by the upper 16 bits, as a released
     * button sends them; only OptionsForm, which can't start, would): speed runs the shop's clock
     * at two passes a frame, the dollar display changes how money reads, the screen mode the
     * orientation, the sound levels are kept. They come back with the save on the next start.
     */
    @Test
    public void optionsChangeTheGameAndComeBackWithTheSave() throws Exception {
        toTheShop();
        GameForm shop = game.displayHandler;
        // the shop's own pacing counts its frames a second of real time: at one pass a frame, its
        // next count put off, a slow machine does not make it two
        BattleScreen.getInstance().elapsed = Long.MAX_VALUE;
        BattleScreen.getInstance().bufferTypes = new int[] {1};
        long normal = clockRun(10);
        shop.setOption(0x70001, 1);
        assertTrue(clockRun(10) > normal * 3 / 2);
        assertFalse(GameForm.formatMoney("\u5143", 12345).startsWith("$"));
        shop.setOption(0xA0001, 1);
        assertEquals("$123", GameForm.formatMoney("\u5143", 12345));
        shop.setOption(0x90000, 0);
        shop.setOption(0x80005, 5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.getRequestedOrientation());
        shop.setOption(0xB0000, -1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, run.activity.getRequestedOrientation());
        game.saveAll(true);
        run.stop();

        toTheShop();
        shop = game.displayHandler;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, run.activity.getRequestedOrientation());
        assertEquals("$123", GameForm.formatMoney("\u5143", 12345));
        assertEquals(0, shop.getOption(0x90000, 0));
        assertEquals(5, shop.getOption(0x80000, 0));
        assertTrue(clockRun(10) > normal * 3 / 2);
    }

    /**
     * Confirm in build mode places the fixture at the hover cell (the edit cursor's) and starts the
     * build effect (kind 3, {x, y, kind}) on the board; it runs for its 400 ms and ends. Build mode
     * is set as the menu window's build row would set it.
     */
    @Test
    public void placingAFixtureStartsAnEffectThatEnds() throws Exception {
        toTheShop();
        game.colorTable.money[0] = 100000;
        Shelf.selectedIndex = 4;
        Shelf.setMessageIndex(0, null);
        game.displayHandler.setMode(1);
        run.step();
        closeMessages(); // the first build's hint
        EffectManager effects = EffectManager.getInstance();
        assertEquals(0, effects.active.size);
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(1, game.getCurrentStage().characters.size);
        assertEquals(1, effects.active.size);
        EffectSprite effect = (EffectSprite) effects.active.items[0];
        assertEquals(3, effect.kind);
        assertSame(app.game2.GameScreen.boardView, effect.target);
        assertEquals(BattleScreen.hoverTile[0], ((int[]) effect.payload)[0]);
        assertEquals(1, MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage()).size);
        assertTrue(run.stepUntil(() -> effects.active.size == 0, 100));
        assertTrue(System.currentTimeMillis() - effect.startTime >= 400);
    }

    /** Confirm on the title (a new game, or the saved one), then the shop view with no message open. */
    private void toTheShop() throws Exception {
        run = new GameRun();
        game = GameScreen.getInstance();
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.resources, 400));
        run.step();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        run.step();
        closeMessages();
    }

    /** Confirms each message window that comes up, once it takes keys. */
    private void closeMessages() {
        while (GameTicker.getInstance().getCurrent() instanceof GameMessage) {
            for (int i = 0; i < 6; i++)
                run.step();
            run.press(KeyEvent.KEYCODE_ENTER);
            run.step();
            run.step();
        }
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
    }

    /** Pixels of the screen in the message boxes' fill colour. */
    private static long boxPixels() {
        Bitmap screen = ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return Arrays.stream(pixels).filter(p -> p == 0xFFEFE4B0).count();
    }
}
