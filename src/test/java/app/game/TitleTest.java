package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import app.core.GameScreen;
import app.map.GameMap;
import app.map.TownTile;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title's other keys: back asks before the game ends, menu fast-forwards a game. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    private GameRun run;
    private GameScreen game;

    @Before
    public void toTheTitle() throws Exception {
        run = new GameRun();
        game = GameScreen.getInstance();
        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.resources, 400));
        run.step();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Back, then a frame on a thread of its own, as the loop's thread runs it (the dialog waits for
     * its answer only off the main thread); the quit question is answered with button. Its message.
     */
    private String answerQuit(int button) throws InterruptedException {
        run.press(KeyEvent.KEYCODE_BACK);
        Thread frame = new Thread(GameTicker.getInstance()::step);
        frame.start();
        AlertDialog dialog = null;
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("\u786e\u8ba4", shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frame.join(5000);
        shadowOf(Looper.getMainLooper()).idle(); // what the frame posted
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Back on the title, the last form, asks "确认/结束游戏": no keeps the title, yes ends the loop
     * and the program, its Activity finished.
     */
    @Test
    public void backOnTheTitleAsksBeforeTheGameEnds() throws Exception {
        assertEquals("\u7ed3\u675f\u6e38\u620f", answerQuit(AlertDialog.BUTTON_NEGATIVE));
        assertSame(game.resources, GameTicker.getInstance().getCurrent());
        answerQuit(AlertDialog.BUTTON_POSITIVE);
        assertNull(GameTicker.getInstance().getCurrent());
        assertTrue(run.activity.isFinishing());
    }

    /**
     * Menu on the title fast-forwards a game (with no save, a new one): the town runs stepCount
     * turns on the task's thread while the title waits, taking no confirm; confirm then goes on with
     * that game.
     */
    @Test
    public void menuOnTheTitleFastForwardsTheGame() throws Exception {
        int done = Resources.stepsDone;
        run.press(KeyEvent.KEYCODE_MENU);
        run.step();
        GameMap map = game.getCurrentStage();
        assertNotNull(map);
        for (int i = 0; i < 1000 && Resources.stepsDone < done + Resources.stepCount; i++)
            Thread.sleep(5);
        assertEquals(done + Resources.stepCount, Resources.stepsDone);
        for (int i = 0; i < 100 && GameTicker.getInstance().getCurrent() != game.displayHandler; i++) {
            run.press(KeyEvent.KEYCODE_ENTER);
            run.step();
        }
        assertSame(game.displayHandler, GameTicker.getInstance().getCurrent());
        assertSame(map, game.getCurrentStage());
        int level = 0;
        for (TownTile[] row : game.grid)
            for (TownTile tile : row)
                level = Math.max(level, tile.level);
        assertTrue(level > 15); // a new town's tiles start at levels 5 to 15
    }
}
