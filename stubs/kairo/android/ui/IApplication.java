package kairo.android.ui;

import android.content.Context;

import kairo.android.view.ScreenView;

/**
 * Stands in for the engine's application interface, which the program's start (its Activity)
 * implements: display size and rotation, scale, screen mode, foreground state. getInstance() is
 * the context of the screen view when that context implements this interface.
 */
public interface IApplication {

    static IApplication getInstance() {
        ScreenView v = UiLayer.getInstance().getView();
        Context c = v == null ? null : v.getContext();
        return c instanceof IApplication ? (IApplication) c : null;
    }

    boolean isRotated();

    int getDisplayWidth();

    int getDisplayHeight();

    int getScalePercent();

    void setScreenMode(int mode);

    int getDefaultScreenMode();

    boolean isForeground();

    void prepare();
}
