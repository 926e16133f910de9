/*
 * A GameForm of type 4 whose overrides do nothing. init returns false without running GameForm's
 * setup. update, finish and draw return or draw nothing, so neither tickCount nor frameCount
 * advances. Option reads always give 0 and option writes are dropped, so GameForm's mapping of
 * option ids to saved settings never applies to this form.
 */
package app.game;

import kairo.android.ui.Canvas2;

public final class OptionsForm extends GameForm {
    private int selectedIndex3;
    private int maxValue;
    private int step;
    private int pageSize;
    private int minValue;
    private int cursorStep;
    private int timeoutMs;
    private int scrollOffset;
    private int cachedLayout;
    private int focusRow;
    public int selectedOption;
    private int columnCount;
    private int rowCount;
    private int spacing;
    private int delayMs;
    private int flag;
    final String[] toggleLabels;
    private static int soundVolume;
    private static int musicVolume;
    private static int vibrationEnabled;
    private static int difficultyLevel;
    private static int controlScheme;
    private static int brightness;
    private static int fontSize;
    private static int languageIndex;
    private static int touchSensitivity;
    private static int hintsEnabled;
    private static int autoSaveSlot;
    private static int pauseOnFocus;
    private static int showFps;
    private static int showTutorial;
    private static int defaultSfxMode = 1;
    private static int defaultMusicMode = 1;
    private static int defaultAnimMode = 1;
    private static int defaultThemeMode = 1;

    public OptionsForm() {
        // Type 4 is the value GameObject receives for this form.
        super(4);
        this.selectedIndex3 = 0;
        this.maxValue = 100;
        this.step = 1;
        this.pageSize = 10;
        this.minValue = 1;
        this.cursorStep = 10;
        this.timeoutMs = 1000;
        this.scrollOffset = 0;
        this.cachedLayout = 1;
        this.focusRow = 1;
        this.selectedOption = 3;
        this.columnCount = 1;
        this.rowCount = 1;
        this.spacing = 1;
        this.delayMs = 500;
        this.flag = 1;
        this.toggleLabels = new String[] { "off", "on", "on2" };
    }

    @Override
    public final boolean finish() {
        return true;
    }

    @Override
    public final int getOption(final int n, final int n2) {
        // Overrides GameForm's lookup, so no option id reaches backupData or colorTable from this
        // form.
        return 0;
    }

    @Override
    public final void setOption(final int n, final int n2) {
    }

    @Override
    public final boolean update() {
        // Unlike GameForm.update, this does not advance tickCount.
        return true;
    }

    /**
     * Skips GameForm's setup, so application, gameData, uiManager and the other inherited fields stay
     * null. It returns false where GameForm returns true.
     */
    @Override
    public final boolean init() {
        return false;
    }

    /**
     * GameForm.draw is not called, so frameCount stays put.
     */
    @Override
    public final void draw(final Canvas2 canvas2) {
    }
}
