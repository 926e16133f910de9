package net.pelratra.android.townshop_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.game.GameMessage;
import app.game.GameTicker;
import app.stub.GameServer;
import kairo.android.ui.UiLayer;

import org.robolectric.Robolectric;

/**
 * A game started for a test as the program starts it once the licence check allows (tests begin
 * behind the check): the singletons an earlier test left dropped, the stand-in game server
 * started and the game's server setting pointed at it, GameActivity launched (the shipped check
 * refuses), its startGame() run and the loop's thread stopped, so that the test runs the frames
 * itself with step(). Keys go to the Activity and touches to the screen view, as Android sends a
 * player's, and UiLayer makes the engine's input of them for the next frame.
 */
public final class GameRun {
    public final GameServer server = new GameServer(0);
    /** The kinds of the windows awaitWindow confirmed away. */
    public final List<Integer> passed = new ArrayList<>();
    public final GameActivity activity;

    public GameRun() throws IOException {
        this(true);
    }

    /** With serverUp false the game server is stopped before the boot, as when it can't be reached. */
    public GameRun(boolean serverUp) throws IOException {
        reset();
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        a.getSharedPreferences("game_settings", 0).edit().putString("server", server.url()).commit();
        if (!serverUp)
            server.stop();
        a.startGame();
        GameTicker.getInstance().stop();
        activity = a;
        idle();
    }

    /** Drops the game's singletons, so that the next start builds them afresh. */
    public static void reset() {
        for (Class<?> c : new Class<?>[] {GameTicker.class, app.core.GameScreen.class, app.game2.GameScreen.class,
                app.game2.EffectManager.class, app.map.BattleScreen.class, UiLayer.class})
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        app.game2.GameScreen.boardView = null;
        app.game2.GameScreen.statusView = null;
        while (app.core.GameScreen.popMessage() != null) {
        }
    }

    /** Runs one frame, then what it posted to the main thread. */
    public void step() {
        GameTicker.getInstance().step();
        idle();
    }

    /** Steps until done holds; false when it still does not after max frames. */
    public boolean stepUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++)
            step();
        return done.getAsBoolean();
    }

    /**
     * A key pressed and let go; the form sees it in the next frame (a form's init() clears the
     * input, so a new form needs a frame of its own first).
     */
    public void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A touch event (MotionEvent.ACTION_DOWN, _MOVE or _UP) at x, y of the screen. */
    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        UiLayer.getInstance().getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap at x, y: down and up, a frame each. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        step();
        touch(MotionEvent.ACTION_UP, x, y);
        step();
    }

    /** A drag from x, y to toX, toY: down, one move and up, a frame each. */
    public void drag(int x, int y, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        step();
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        step();
        touch(MotionEvent.ACTION_UP, toX, toY);
        step();
    }

    /** Steps until a window of kind is open; the other windows on the way are confirmed away. */
    public GameMessage awaitWindow(int kind, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            step();
            if (GameTicker.getInstance().getCurrent() instanceof GameMessage) {
                GameMessage m = (GameMessage) GameTicker.getInstance().getCurrent();
                if (m.kind == kind)
                    return m;
                passed.add(m.kind);
                close(m);
            }
        }
        throw new AssertionError("no window " + kind + " after " + passed);
    }

    /** Confirm, once the window takes keys, closes it. */
    public void close(GameMessage m) {
        for (int i = 0; i < 6; i++)
            step();
        press(KeyEvent.KEYCODE_ENTER);
        step();
        assertEquals(0, m.index);
        assertNotSame(m, GameTicker.getInstance().getCurrent());
    }

    public void stop() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
