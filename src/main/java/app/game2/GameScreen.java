/*
 * Builds the single top-level container from a board view and a status view, sizes them to the
 * display and draws the shared effects over them. initialize runs once: it fixes the orientation,
 * installs the screen, loads saved view state and adds the two children. layout decides how much
 * room the status view gets, whether overlay mode is on and where the board sits, and drops
 * effects of any view whose size changed. draw paints the children, then the effects, then retires
 * finished effects.
 */
package app.game2;

import app.game.GameTicker;
import java.io.ByteArrayInputStream;
import kairo.android.entity.GameObject;
import kairo.android.storage.DataStore;
import kairo.android.ui.Canvas2;
import kairo.android.ui.IApplication;
import kairo.android.ui.UiLayer;
import kairo.android.util.StreamUtil;
import kairo.android.widget.Container;

/**
 * Top-level screen composed of two layered views: the board area and the
 * status bar overlay. Manages layout between landscape and portrait.
 */
public final class GameScreen extends Container {

    public static ScreenManager boardView;
    public static StatusView statusView;

    private GameScreen() {}

    /**
     * Set once in initialize; layout swaps the display sizes when the device is turned the other
     * way.
     */
    protected boolean landscape;

    protected static GameScreen instance;

    public static void initialize() {
        if (instance == null) {
            instance = new GameScreen();

            IApplication app = IApplication.getInstance();
            // When the app reports rotation, width and height are compared the other way round.
            if (!app.isRotated())
                instance.landscape = app.getDisplayWidth() > app.getDisplayHeight();
            else
                instance.landscape = app.getDisplayWidth() < app.getDisplayHeight();

            UiLayer.getInstance().setScreen(instance);

            StreamUtil is = null;
            // Each file is read on its own; a missing or unreadable file leaves that state unread
            // and does not stop startup.
            try {
                is = new StreamUtil(new ByteArrayInputStream(DataStore.load("system.dat")));
                ScreenManager.readState(is);
                StatusView.readState(is);
            }
            catch (Exception e) {
                // missing or broken data is skipped
            }
            finally { if (is != null) is.close(); }

            is = null;
            // common.dat feeds ScreenManager only, after system.dat.
            try {
                is = new StreamUtil(new ByteArrayInputStream(DataStore.load("common.dat")));
                ScreenManager.readState(is);
            }
            catch (Exception e) {
                // missing or broken data is skipped
            }
            finally { if (is != null) is.close(); }

            // The children are created only after both state files have been read.
            instance.children.add(boardView = ScreenManager.createInstance());
            instance.children.add(statusView = StatusView.createInstance());
        }
    }

    /**
     * Recalculate layout of all child elements.
     */
    @Override
    public final void layout() {
        app.core.GameScreen game = app.core.GameScreen.getInstance();

        UiLayer uiLayer = UiLayer.getInstance();
        EffectManager em = EffectManager.getInstance();

        GameTicker gameTicker = GameTicker.getInstance();
        GameObject targetSprite = gameTicker.getObject(0);


        if (!uiLayer.isStatusBarHeightKnown()) uiLayer.getStatusBarHeight();
        if (!uiLayer.isNavigationBarHeightKnown()) uiLayer.getNavigationBarHeight();

        IApplication app = IApplication.getInstance();
        int sw = app.getDisplayWidth();
        int sh = app.getDisplayHeight();
        int uw = UiLayer.getViewWidth();
        int uh = uiLayer.getViewHeight();

        // the display is turned against the screen's orientation
        if ((!landscape && (!app.isRotated() ? sw > sh : sw < sh)) ||
            (landscape && (!app.isRotated() ? sw < sh : sw > sh))) {
            int k = sw;
            sw = sh;
            sh = k;
            // The view width then stands in for the available height.
            uh = uw;
        }

        int td = app.getScalePercent();
        // E.g. scale 100 gives sd 240 and a status scale of 75.
        int sd = 240 * td / 100;

        boardView.setScale(td);
        statusView.setScale(sd * 100 / 320);

        int oboardw = boardView.getWidth();
        int oboardh = boardView.getHeight();
        int ostatow = statusView.getWidth();
        int ostatoh = statusView.getHeight();

        int bs = boardView.getBaseSize();
        int ss = statusView.getBaseSize();

        int scalingFactor = 240;
        // The board is square, 2.4 times its base size.
        boardView.setSize(bs * scalingFactor / 100, bs * scalingFactor / 100);
        statusView.setSize(boardView.getWidth(), uh);

        // Thresholds in status base units: with base size 100 they are 160, 90 and 40.
        int oth = ss * 160 / 100;
        int otm = ss * 90  / 100;
        int otl = ss * 40  / 100;

        int space = sh - boardView.getHeight();

        int statoff = statusView.getState();
        // Under 40 units of space gives state 2 and under 160 gives state 1; otherwise the saved
        // value at index 16 is used, or 0.
        if (space < otl)
            statoff = 2;
        else if (space < oth)
            statoff = 1;
        else if (game.backupData != null && game.backupData.values != null)
            statoff = game.backupData.values[16];
        else
            statoff = 0;

        if (statoff != statusView.getState()) {
            statusView.setState(statoff);
        }
        // State 0 takes the full 160 units. State 1 takes the leftover space minus the system
        // status bar, capped at 90. State 2 takes none.
        int statusoff = oth;
        if (statoff != 0) {
            if (statoff == 1) {
                statusoff = space - uiLayer.getStatusBarHeight();
                if (statusoff >= otm)
                    statusoff = otm;
            }
            else
                statusoff = 0;
        }

        statusView.setOffset(statusoff);

        boolean focus = false;

        // Overlay mode is on when the status view is fully collapsed, when the board, status
        // offset and status bar exceed the display height, or when the ticker forces it.
        if (statoff == 2)
            focus = true;
        else if (boardView.getHeight() + statusoff + uiLayer.getStatusBarHeight() > sh)
            focus = true;

        if (gameTicker.isForcedOpen()) {
            focus = true;
        }

        if (focus != uiLayer.isOverlayMode()) {
            uiLayer.setOverlayMode(focus);
        }

        // Read again because switching overlay mode can change the view size.
        uw = UiLayer.getViewWidth();
        uh = uiLayer.getViewHeight();

        if (statoff == 2) {
            boardView.setSize(uw, uh);
            boardView.setPosition(0, 0);
        }
        else {
            // Caps the board at 3.1 times its base size unless ticker object 0 has type 6 or 7.
            int maxheight = bs * 310 / 100;
            boardView.setHeight(uh - statusoff);

            if (targetSprite.getType() != 6 &&
                targetSprite.getType() != 7 &&
                boardView.getHeight() > maxheight) {
                boardView.setHeight(maxheight);
            }
            // Centred horizontally and sitting just above the status offset at the bottom.
            boardView.setPosition((uw - boardView.getWidth()) / 2, uh - (statusoff + boardView.getHeight()));
        }
        statusView.setSize(uw, uh);
        statusView.setPosition((uw - statusView.getWidth()) / 2, 0);
        // Keeps the board from starting above the top edge.
        if (boardView.getY() < 0)
            boardView.setPosition(boardView.getX(), 0);

        // Effects bound to a view whose size changed are discarded.
        if (ostatow != statusView.getWidth() ||
            ostatoh != statusView.getHeight())
            em.removeFor(statusView);

        if (oboardw != boardView.getWidth() ||
            oboardh != boardView.getHeight())
            em.removeFor(boardView);
    }

    @Override
    public final void draw(Canvas2 g) {
        UiLayer uiLayer = UiLayer.getInstance();
        EffectManager em = EffectManager.getInstance();

        // Clears the whole layer to black before the children draw.
        g.setRgb(0, 0, 0);
        g.fillRect(0, 0, uiLayer.getWidth(), uiLayer.getHeight());
        super.draw(g);

        int i;
        // Effects draw after the children, so they appear over both views.
        for (i = 0; i < em.active.size; i++) {
            try {
                EffectSprite ef = (EffectSprite)em.active.items[i];
                ef.draw(g);
            }
            catch (Exception e) {
                // a failing effect does not stop the frame
            }
        }

        // Advancing after drawing means each effect is drawn at its last step before removal; the
        // backward walk keeps indices valid as entries are removed.
        for (i = em.active.size - 1; i >= 0; i--) {
            EffectSprite ef = (EffectSprite)em.active.items[i];
            if (ef.advance())
                em.active.remove(i);
        }
    }

    @Override
    public final void drawOverlay(Canvas2 g) {
        // The overlay draws only while the status view is visible and either view is active.
        if (statusView.visible && (statusView.isActive() || boardView.isActive())) {
            super.drawOverlay(g);
        }
    }
}
