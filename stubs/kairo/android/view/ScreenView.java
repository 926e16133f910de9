package kairo.android.view;

import android.content.Context;
import android.view.View;

import kairo.android.ui.UiLayer;

/**
 * Stands in for the engine's screen view: the Android View that shows the screen bitmap and
 * takes the touches and keys (UiLayer does both through it). Creating it binds it to UiLayer;
 * its context is the app's (see IApplication.getInstance()). A view marked dirty is laid out
 * again, which lays the screen out again, at the next processEvents().
 */
public class ScreenView extends View {
    private volatile boolean dirty;

    public ScreenView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        UiLayer.getInstance().setView(this);
    }

    /** Input reaches UiLayer as it comes, so only a dirty layout is left to handle here. */
    public void processEvents() {
        if (dirty) {
            dirty = false;
            post(this::requestLayout);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
