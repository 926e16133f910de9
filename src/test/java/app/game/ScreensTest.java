package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import app.core.GameScreen;
import app.game2.EffectManager;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.MapTile;
import kairo.android.ui.UiLayer;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screens as the player sees them, read from the drawn screen: the title's soft key, and in
 * the shop view the build prompt, the build effect and the floor where a fixture was removed. The
 * fixture is the menu's first row (快餐柜台) built where a tap at (130, 140) puts the cursor: the
 * cell at the view's centre, on its even half cell (6, 6).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private GameRun run;
    private GameScreen game;

    @After
    public void stop() {
        run.stop();
    }

    /** Keys given to the window on top, each once it takes keys. */
    private void answer(int... keys) {
        for (int key : keys) {
            for (int i = 0; i < 7; i++)
                run.step();
            run.press(key);
            run.step();
        }
    }

    /**
     * The shop view of a new game, in build mode for the counter, its first-time notice closed. The
     * screen as the tap left it, the floor under the cursor.
     */
    private int[] buildMode() throws Exception {
        run = new GameRun();
        game = TownTest.openShopView(run);
        run.tap(130, 140);
        int[] floor = screen();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_ENTER);
        run.step();
        answer(KeyEvent.KEYCODE_ENTER);
        assertEquals(1, game.displayHandler.mode);
        return floor;
    }

    static int[] screen() {
        Bitmap screen = ((BitmapDrawable) UiLayer.getInstance().getView().getBackground()).getBitmap();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    private static int width() {
        return UiLayer.getInstance().getWidth();
    }

    /** The screen position the fixture on the map stands on (its cell's corner), as the map draws it. */
    private int[] fixtureAt() {
        GameMap shop = game.getCurrentStage();
        MapTile fixture = (MapTile) shop.characters.items[0];
        int[] at = new int[2];
        BattleScreen.toScreenPos(shop.pointGrid[fixture.position[1] / 2][fixture.position[0] / 2], at);
        return at;
    }

    /** The title shows its right soft key, back ("返回"), at the foot of the board. */
    @Test
    public void theTitleShowsItsSoftKey() throws Exception {
        run = new GameRun();
        game = GameScreen.getInstance();
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.resources, 400));
        run.step();
        int[] pixels = screen();
        int right = app.game2.GameScreen.boardView.getWidth();
        int foot = app.game2.GameScreen.boardView.getHeight();
        int text = 0;
        for (int y = foot - 20; y < foot; y++)
            for (int x = right - 40; x < right; x++)
                if ((pixels[y * width() + x] & 0xFF) > 200)
                    text++;
        assertTrue(text > 10);
    }

    /**
     * In build mode the prompt ("设置在店内吧") shows in its bar over the bottom panel: the bar's
     * colour with the text's dark pixels in it.
     */
    @Test
    public void theBuildPromptShowsOverTheBottomPanel() throws Exception {
        buildMode();
        int[] pixels = screen();
        int foot = app.game2.GameScreen.boardView.getHeight();
        int bar = 0;
        int text = 0;
        for (int y = foot - 47; y < foot - 27; y++) {
            for (int x = 0; x < 240; x++) {
                int p = pixels[y * width() + x];
                if (p == 0xFFEFE4B0)
                    bar++;
                else if ((p >> 16 & 0xFF) < 0x90)
                    text++;
            }
        }
        assertTrue(bar > 240 * 20 * 3 / 4);
        assertTrue(text > 30);
    }

    /**
     * Confirm builds the counter and starts its build effect: in the frame it starts, the screen
     * differs from the same frame drawn again without the effect, over the counter alone.
     */
    @Test
    public void theBuildEffectShowsOverItsFixture() throws Exception {
        buildMode();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(1, EffectManager.getInstance().active.size);
        int[] shown = screen();
        EffectManager.getInstance().removeFor(app.game2.GameScreen.boardView);
        GameTicker.getInstance().refresh();
        int[] without = screen();
        GameTicker.getInstance().refresh();
        assertArrayEquals(without, screen()); // drawn again, the frame is the same
        int[] at = fixtureAt();
        int count = 0;
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != without[i]) {
                count++;
                left = Math.min(left, i % width());
                right = Math.max(right, i % width());
                top = Math.min(top, i / width());
                bottom = Math.max(bottom, i / width());
            }
        }
        assertTrue(count > 400);
        // the counter stands on its cell's diamond, the one whose left corner is at
        assertEquals(at[0] + 20, (left + right) / 2, 10);
        assertEquals(at[1] - 10, (top + bottom) / 2, 10);
    }

    /** The counter built and removed again: where it stood, the screen shows it no more. */
    @Test
    public void aRemovedFixtureLeavesItsFloor() throws Exception {
        int[] floor = buildMode();
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        int[] at = fixtureAt();
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() instanceof GameMessage, 20));
        answer(KeyEvent.KEYCODE_ENTER); // the after-build notice
        run.step();
        int[] built = screen();
        run.press(KeyEvent.KEYCODE_BACK);
        run.step();
        answer(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // removing
        run.press(KeyEvent.KEYCODE_ENTER);
        run.step();
        assertEquals(0, game.getCurrentStage().characters.size);
        run.step();
        int[] removed = screen();
        // around its cell: the counter's pixels (the built screen's, where it differs from the
        // floor), and those of them the screen still shows once it is removed
        int counter = 0;
        int left = 0;
        for (int y = at[1] - 50; y < at[1] + 20; y++) {
            for (int x = at[0] - 20; x < at[0] + 60; x++) {
                int i = y * width() + x;
                if (built[i] != floor[i]) {
                    counter++;
                    if (removed[i] == built[i])
                        left++;
                }
            }
        }
        assertTrue(counter > 400);
        assertTrue(left < 20);
    }
}
