/*
 * Runs the game's main loop as a lazily created singleton. update opens queued messages while a
 * shop or town form (types 6 and 7) is current. It also follows a type-3 message's mode and cursor
 * across frames to set its wait frames and start time. tick paces each frame to the target rate
 * while still handling view events, keeps a frames-per-second count, runs a two-step screen
 * refresh, and ticks animation lifetimes.
 */
package app.game;

import app.anim.AnimationRegistry;
import app.core.GameScreen;
import kairo.android.entity.GameObject;
import kairo.android.game.MainLoop;
import kairo.android.ui.Dialog;
import kairo.android.ui.UiLayer;
import kairo.android.view.ScreenView;

public final class GameTicker extends MainLoop {
    private static GameTicker instance = null;
    private long lastSecondMillis;
    private long lastFrameTime;
    private boolean skipWait;
    private int framesThisSecond;
    private int pauseFramesLeft;
    private int pauseState;
    private int lastCursorRow;
    public int frameCounter;
    private int fps;
    private int fpsSnapshot;
    private int lastState;
    private int lastFlag;

    protected GameTicker() {
        this.lastFrameTime = System.currentTimeMillis();
        // fps is kept one above the value setFps receives, so 21 here reads back as 20 through
        // getFps. 1000/21 gives a frame interval of 47 ms.
        this.fps = 21;
        this.fpsSnapshot = 1;
        this.lastState = -1;
        this.lastFlag = -1;
    }

    public static GameTicker getInstance() {
        if (instance == null) {
            instance = new GameTicker();
        }
        return instance;
    }

    public final void setFps(final int n) {
        // getFps subtracts the one added here.
        this.fps = n + 1;
    }

    public final int getFps() {
        return this.fps - 1;
    }

    @Override
    public final void start() {
        super.start();
    }

    @Override
    protected final void update() {
        super.update();
        final GameObject current = this.getCurrent();
        // No form is left once the last one has ended.
        if (current == null) {
            return;
        }
        // Posted messages open one at a time over the shop or the town view.
        if (current.getType() == 6 || current.getType() == 7) {
            final GameMessage next = GameScreen.popMessage();
            if (next != null) {
                this.changeForm(null, next);
            }
        }
        if (current.getType() == 3) {
            final GameMessage gameMessage = (GameMessage)current;
            // Applies only while the same type-3 object stays current in mode 0 across frames and
            // its cursor row changes. lastState starts at -1, so the first frame never matches.
            if (current.getType() == this.lastState && gameMessage.mode == 0 && gameMessage.mode == this.lastFlag && gameMessage.cursorRow != this.lastCursorRow) {
                // Wait frames are set to 5 only when the cursor row changed between frames while
                // the message stayed in mode 0.
                gameMessage.waitFrames = 5;
            }
            // lastState 6 means the previous frame's current object was type 6. The first mode-0
            // frame after it restarts the message's timer.
            if (this.lastState == 6 && gameMessage.mode == 0) {
                gameMessage.startTime = System.currentTimeMillis();
            }
            this.lastFlag = gameMessage.mode;
            this.lastCursorRow = gameMessage.cursorRow;
        }
        this.lastState = current.getType();
    }

    @Override
    protected final void tick() {
        GameScreen.getInstance();
        AnimationRegistry.tickAll();
        // This is the frame interval in ms; for example, 1000/21 = 47.
        final int n = 1000 / this.fps;
        // Wait out the rest of the frame interval while still handling events.
        if (!this.skipWait) {
            try {
                final ScreenView view = UiLayer.getInstance().getView();
                // Keeps processing events until the interval has passed. The loop also stops if
                // the clock moves backwards, since the difference then turns negative.
                while (0L <= System.currentTimeMillis() - this.lastFrameTime && System.currentTimeMillis() - this.lastFrameTime < n) {
                    Thread.sleep(0L);
                    view.processEvents();
                }
            }
            catch (Exception ex) {
            }
        }
        long lastFrameTime;
        // A negative elapsed time, caused by the clock going back, counts as one full interval so
        // the pause countdown below still moves.
        if ((lastFrameTime = System.currentTimeMillis() - this.lastFrameTime) < 0L) {
            lastFrameTime = n;
        }
        this.lastFrameTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - this.lastSecondMillis >= 1000L) {
            // The frame that closes a second resets the count rather than adding to it. The
            // snapshot never drops below 1.
            this.fpsSnapshot = this.framesThisSecond;
            if (this.fpsSnapshot <= 0) {
                this.fpsSnapshot = 1;
            }
            this.framesThisSecond = 0;
            this.lastSecondMillis = System.currentTimeMillis();
        }
        else {
            ++this.framesThisSecond;
        }
        // State 1 refreshes the screen at once and moves to state 2. State 2 subtracts the elapsed
        // milliseconds from pauseFramesLeft, and when it reaches 0 it refreshes again and returns
        // to state 0.
        if (this.pauseState == 1) {
            UiLayer.refreshScreen();
            this.pauseState = 2;
        }
        else if (this.pauseState == 2) {
            this.pauseFramesLeft -= (int)lastFrameTime;
            if (this.pauseFramesLeft <= 0) {
                UiLayer.refreshScreen();
                this.pauseState = 0;
                this.pauseFramesLeft = 0;
            }
        }
        this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        super.tick();
    }

    @Override
    protected final boolean confirmExit() {
        final Dialog dialog = new Dialog(3, "\u786e\u8ba4");
        dialog.setMessage("\u7ed3\u675f\u6e38\u620f");
        // The exit is confirmed only when the dialog returns 4.
        return dialog.show() == 4;
    }
}
