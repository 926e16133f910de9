package net.pelratra.android.townshop_ja;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Surface;
import android.widget.TextView;

import com.android.vending.licensing.c_2;
import com.android.vending.licensing.h_2;

import app.game.BootForm;
import app.game.GameTicker;
import kairo.android.ui.IApplication;
import kairo.android.view.ScreenView;

/**
 * The program's start, the launcher. It runs the licence check first: a refusal is shown to the
 * player and nothing of the game starts; an allow runs startGame(). The screen is drawn 1:1, so
 * the scale is 100 percent; a screen mode is a requested orientation (-1: any).
 */
public class GameActivity extends Activity implements IApplication {
    private c_2 checker;
    private boolean foreground;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        checker = c_2.a(this, getString(R.string.licensing_key), new h_2() {
            @Override
            public void a() {
                runOnUiThread(GameActivity.this::startGame);
            }

            @Override
            public void b() {
                runOnUiThread(GameActivity.this::showRefusal);
            }
        });
    }

    private void showRefusal() {
        TextView text = new TextView(this);
        text.setText(R.string.licence_refused);
        setContentView(text);
    }

    /**
     * The bootstrap: the engine's screen view, given the focus so that the player's keys reach it,
     * the game's state and screen, the boot form, the loop.
     */
    public void startGame() {
        ScreenView view = new ScreenView(this);
        setContentView(view);
        view.requestFocus();
        app.core.GameScreen.getInstance();
        app.game2.GameScreen.initialize();
        GameTicker.getInstance().setForm(new BootForm());
        GameTicker.getInstance().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GameTicker.getInstance().stop();
        if (checker != null)
            checker.a(() -> {
            });
        super.onDestroy();
    }

    @Override
    public boolean isRotated() {
        int r = getWindowManager().getDefaultDisplay().getRotation();
        return r == Surface.ROTATION_90 || r == Surface.ROTATION_270;
    }

    @Override
    public int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getDisplayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public int getScalePercent() {
        return 100;
    }

    @Override
    public void setScreenMode(int mode) {
        setRequestedOrientation(mode);
    }

    @Override
    public int getDefaultScreenMode() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    /** Nothing has to be got ready before the boot's loader thread here. */
    @Override
    public void prepare() {
    }
}
