package kairo.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import kairo.android.input.HitArea;
import kairo.android.input.InputEvent;
import kairo.android.util.ObjectList;
import kairo.android.view.ScreenView;
import kairo.android.widget.Container;

/**
 * Stands in for the engine's screen layer: the screen bitmap (the ScreenView's size in pixels,
 * 240 x 320 until the view is laid out), shown as the view's background, and the input read
 * from the view. Keys give the bits the game tests: D-pad left, up, right and down 1 << 16 to
 * 1 << 19, centre or enter 1 << 20, back 0x800, menu 2. A key is triggered in the frame after it
 * went down. Touches become InputEvents, action 0 on press, 8 on drag (dx, dy: the move since
 * the last event) and 5 on release, all with a source of id 0 (this layer does no hit testing).
 * There are no status or navigation bars. Frames: obtain(null) gives the screen canvas after the
 * screen container (laid out first when new or resized) has drawn, and release of that canvas
 * draws the container's overlay and shows the frame. setView and takeEvents are the stand-in's
 * own hooks for ScreenView and MainLoop.
 */
public final class UiLayer {
    private static UiLayer instance;
    private ScreenView view;
    private volatile Bitmap bitmap;
    private volatile Canvas2 canvas;
    private Container screen;
    private volatile boolean layoutPending;
    private boolean overlayMode;
    private int keys;
    private int pendingTriggers;
    private int triggers;
    private int lastX;
    private int lastY;
    private final ObjectList<InputEvent> events = new ObjectList<>();

    public static synchronized UiLayer getInstance() {
        if (instance == null)
            instance = new UiLayer();
        return instance;
    }

    /** Binds the screen view: its touches, keys and size now drive this layer. */
    public void setView(ScreenView v) {
        view = v;
        v.setOnTouchListener((w, e) -> touch(e));
        v.setOnKeyListener((w, code, e) -> key(code, e));
        v.addOnLayoutChangeListener((w, l, t, r, b, ol, ot, or, ob) -> resize(r - l, b - t));
    }

    public ScreenView getView() {
        return view;
    }

    public void setScreen(Container c) {
        screen = c;
        layoutPending = true;
    }

    public static int getViewWidth() {
        return getInstance().getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    public int getWidth() {
        return screenBitmap().getWidth();
    }

    public int getHeight() {
        return screenBitmap().getHeight();
    }

    public int getStatusBarHeight() {
        return 0;
    }

    public int getNavigationBarHeight() {
        return 0;
    }

    public boolean isStatusBarHeightKnown() {
        return true;
    }

    public boolean isNavigationBarHeightKnown() {
        return true;
    }

    public boolean isOverlayMode() {
        return overlayMode;
    }

    public void setOverlayMode(boolean on) {
        overlayMode = on;
    }

    /** The stand-in has no input options. */
    public void setOptionMask(int mask) {
    }

    /** The stand-in keeps no settings to reload. */
    public void reloadSettings(boolean save) {
    }

    public synchronized boolean isPressed(int key) {
        return ((keys | triggers) & key) != 0;
    }

    public synchronized boolean isKeyTriggered(int key) {
        return (triggers & key) != 0;
    }

    public synchronized int getKeyState() {
        return keys | triggers;
    }

    /** Makes key count as triggered in this frame. */
    public synchronized void trigger(int key) {
        triggers |= key;
    }

    public synchronized void clearKeys() {
        keys = pendingTriggers = triggers = 0;
    }

    public synchronized void clearPointer() {
        events.clear();
    }

    public void resetInput() {
        clearKeys();
        clearPointer();
    }

    /** Starts this frame's input: the keys that went down since the last frame become triggered
     * and the touch events gathered since are handed over. */
    public synchronized ObjectList<InputEvent> takeEvents() {
        triggers = pendingTriggers;
        pendingTriggers = 0;
        ObjectList<InputEvent> out = new ObjectList<>();
        for (int i = 0; i < events.size; i++)
            out.add((InputEvent) events.items[i]);
        events.clear();
        return out;
    }

    /** c itself; null gives the screen canvas for a new frame. */
    public Canvas2 obtain(Canvas2 c) {
        if (c != null)
            return c;
        Bitmap b = screenBitmap();
        Canvas2 g = canvas;
        if (screen == null) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, b.getWidth(), b.getHeight());
            return g;
        }
        if (layoutPending) {
            layoutPending = false;
            screen.layout();
        }
        screen.draw(g);
        return g;
    }

    /** Releasing the screen canvas ends the frame and shows it. */
    public void release(Canvas2 c) {
        if (c != canvas)
            return;
        if (screen != null)
            screen.drawOverlay(c);
        refreshScreen();
    }

    public static void refreshScreen() {
        ScreenView v = getInstance().view;
        if (v != null)
            v.postInvalidate();
    }

    public static void openUrl(String url) {
        getInstance().view.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private synchronized Bitmap screenBitmap() {
        if (bitmap == null)
            newBitmap(240, 320);
        return bitmap;
    }

    private synchronized void newBitmap(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas2(bitmap);
        layoutPending = true;
    }

    private synchronized void resize(int w, int h) {
        layoutPending = true;
        if (w <= 0 || h <= 0 || (bitmap != null && bitmap.getWidth() == w && bitmap.getHeight() == h))
            return;
        newBitmap(w, h);
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    private synchronized boolean touch(MotionEvent e) {
        InputEvent ev = new InputEvent();
        ev.x = (int) e.getX();
        ev.y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ev.action = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                ev.action = 8;
                ev.dx = ev.x - lastX;
                ev.dy = ev.y - lastY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ev.action = 5;
                break;
            default:
                return true;
        }
        lastX = ev.x;
        lastY = ev.y;
        ev.source = HitArea.obtain();
        events.add(ev);
        return true;
    }

    private synchronized boolean key(int code, KeyEvent e) {
        int bit;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT: bit = 1 << 16; break;
            case KeyEvent.KEYCODE_DPAD_UP: bit = 1 << 17; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: bit = 1 << 18; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: bit = 1 << 19; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: bit = 1 << 20; break;
            case KeyEvent.KEYCODE_BACK: bit = 0x800; break;
            case KeyEvent.KEYCODE_MENU: bit = 2; break;
            default: return false;
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (e.getRepeatCount() == 0) {
                keys |= bit;
                pendingTriggers |= bit;
            }
        } else if (e.getAction() == KeyEvent.ACTION_UP) {
            keys &= ~bit;
        }
        return true;
    }
}
