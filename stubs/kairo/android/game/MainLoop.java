package kairo.android.game;

import android.app.Activity;

import java.io.IOException;

import kairo.android.entity.GameObject;
import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.ObjectList;
import kairo.android.view.ScreenView;

/**
 * Stands in for the engine's main loop over a stack of forms; the top one is current. start()
 * runs tick() on a thread of its own until no form is left or stop() is called; step() runs
 * one tick() on the caller's thread. A tick updates the current form (init() first when it has
 * come on top since it was put on the stack, then its input events, then update()) and draws
 * every form from the bottom up onto the screen (a form not yet started is left out). A form
 * uncovered when the one above it ends goes on without a new init(). When update() gives false the
 * form ends; the last one ends only when confirmExit() says yes, and with it the program: the
 * screen view's Activity finishes. A failing hook stops the tick with an IllegalStateException.
 */
public class MainLoop {
    private final ObjectList<GameObject> forms = new ObjectList<>();
    /** The forms on the stack whose init() has run. */
    private final ObjectList<GameObject> started = new ObjectList<>();
    private volatile boolean running;
    private Thread thread;

    public void start() {
        running = true;
        thread = new Thread(() -> {
            while (running)
                tick();
        }, "MainLoop");
        thread.start();
    }

    /** Ends the loop's thread after its frame and waits for it to end (not on that thread). */
    public void stop() {
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs one frame now. */
    public void step() {
        tick();
    }

    protected void tick() {
        update();
        refresh();
    }

    protected void update() {
        GameObject f = getCurrent();
        if (f == null) {
            running = false;
            return;
        }
        ObjectList<InputEvent> events = UiLayer.getInstance().takeEvents();
        try {
            if (!started.contains(f)) {
                if (!f.init())
                    return;
                started.add(f);
            }
            for (int i = 0; i < events.size; i++)
                f.acceptsInput((InputEvent) events.items[i]);
            if (!f.update() && f == getCurrent() && (forms.size > 1 || confirmExit()) && f.finish()) {
                forms.remove(f);
                started.remove(f);
                ScreenView v = UiLayer.getInstance().getView();
                if (forms.size == 0 && v != null && v.getContext() instanceof Activity)
                    v.post(((Activity) v.getContext())::finish);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True lets the last form end, and with it the loop. */
    protected boolean confirmExit() {
        return true;
    }

    public GameObject getCurrent() {
        return forms.size == 0 ? null : (GameObject) forms.items[forms.size - 1];
    }

    /** The number of forms on the stack. */
    public int size() {
        return forms.size;
    }

    /** The form at index i of the stack, 0 being the bottom. */
    public GameObject getObject(int i) {
        return (GameObject) forms.items[i];
    }

    /** Puts to in the place of from, or on top when from is null. */
    public boolean changeForm(GameObject from, GameObject to) {
        int i = from == null ? -1 : forms.indexOf(from);
        if (i < 0) {
            forms.add(to);
        } else {
            from.finish();
            forms.items[i] = to;
        }
        started.remove(from);
        return true;
    }

    /** Ends every form and makes form the only one. */
    public void setForm(GameObject form) {
        for (int i = forms.size - 1; i >= 0; i--)
            ((GameObject) forms.items[i]).finish();
        forms.clear();
        forms.add(form);
        started.clear();
    }

    /** Draws the forms onto the screen and shows it. */
    public void refresh() {
        UiLayer ui = UiLayer.getInstance();
        Canvas2 g = ui.obtain(null);
        for (int i = 0; i < forms.size; i++)
            if (started.contains(forms.items[i]))
                ((GameObject) forms.items[i]).draw(g);
        ui.release(g);
    }

    /** The stand-in keeps no settings of its own. */
    public void saveConfig() {
    }

    public boolean isForcedOpen() {
        return false;
    }
}
