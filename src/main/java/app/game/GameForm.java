/*
 * Base form for the game's screens, built on GameObject. init looks up the application, game, UI
 * and loop singletons plus the board and status views, so it must run before drawing or the layout
 * helpers use them. The form counts ticks and frames, maps option ids onto saved settings in
 * backupData and colorTable, and lays out message boxes into one reused coordinate array. Static
 * helpers format numbers and money for the current locale and save and restore a font size.
 */
package app.game;

import java.io.IOException;

import app.core.GameScreen;
import app.game2.EffectManager;
import app.game2.ScreenManager;
import app.game2.StatusView;
import kairo.android.entity.GameObject;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Font;
import kairo.android.ui.IApplication;
import kairo.android.ui.SoundPlayer;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StringUtil;
import kairo.android.input.InputEvent;

public class GameForm extends GameObject {
    /**
     * Holds the font size that pushMoneyState saved and popMoneyState restores. It keeps only one
     * level, so a second push before a pop loses the first size.
     */
    private static int savedMoney;
    protected IApplication application;
    protected GameScreen gameData;
    protected UiLayer uiManager;
    protected GameTicker loop;
    protected ScreenManager profile;
    protected StatusView config;
    protected int tickCount;
    protected int frameCount;
    protected GameMessage activeForm;
    protected int selectedIndex;
    protected int menuFrames;
    /**
     * Both layout methods fill and return this same 12-int array, so each call overwrites the
     * values the previous call returned.
     */
    private int[] layoutCache;
    /** The soft key labels, left then right, as setSoftKeys last set them. */
    public final String[] softKeys = new String[2];


    protected GameForm(final int n) {
        super(n);
    }

    /**
     * Builds the digits from the right and puts a comma before every third one. For example,
     * -1234567 becomes "-1,234,567".
     */
    public static String formatNumber(final long n) {
        final boolean b = n < 0L;
        final String string = String.valueOf(Math.abs(n));
        int n2 = 0;
        String string2 = "";
        for (int n3 = string.length() - 1; n3 >= 0; --n3, ++n2) {
            // n2 counts the digits already placed. A comma goes in once three, six and so on are
            // in place.
            if (n2 > 0 && n2 % 3 == 0) {
                string2 = "," + string2;
            }
            string2 = string.charAt(n3) + string2;
        }
        return b ? ("-" + string2) : string2;
    }

    public static String formatLabel(final String s, final int n) {
        return StringUtil.format(LocaleUtil.translate(s), String.valueOf(n));
    }

    public static String formatMoney(final String text, final long n) {
        // When backupData slot 15 is 1, amounts show in dollars.
        final boolean b = GameScreen.getInstance().backupData.values[15] == 1;
        // In the first branch with dollars on, 25 gives "$2.5k", from 25/10 = 2 and 25%10 = 5. In
        // a non-default locale it gives "¥250k", from 25*10. In the default locale without dollars
        // it falls through to the last line.
        if (text.equals("\u4e07\u5143") || text.equals("\u4e07")) {
            if (b) {
                return "$" + formatNumber(n / 10L) + "." + n % 10L + "k";
            }
            if (!LocaleUtil.isDefaultLocale()) {
                return "¥" + formatNumber(n * 10L) + "k";
            }
        }
        else if (text.equals("\u5143")) {
            if (b) {
                // With dollars on, this unit divides by 100, so 1234 gives "$12". Without dollars
                // in a non-default locale, it gives "¥1,234".
                return "$" + formatNumber(n / 100L);
            }
            if (!LocaleUtil.isDefaultLocale()) {
                return "¥" + formatNumber(n);
            }
        }
        else if (text.equals("\\")) {
            // The backslash unit never reaches the fallback line below. It shows as dollars/100,
            // as a backslash prefix in the default locale, or as a yen prefix otherwise.
            return b ? ("$" + formatNumber(n / 100L)) : (LocaleUtil.isDefaultLocale() ? ("\\" + formatNumber(n)) : ("¥" + formatNumber(n)));
        }
        // Any other unit keeps its text as a suffix, with the amount divided by 100 when dollars
        // are on.
        return b ? (formatNumber(n / 100L) + text) : (formatNumber(n) + text);
    }

    /**
     * Must be paired with popMoneyState, which puts back the size saved here.
     */
    public static void pushMoneyState(final Canvas2 canvas2, final int n) {
        final Font font = canvas2.getFont();
        GameForm.savedMoney = font.getSize();
        font.setSize(n);
        canvas2.setFont(font);
    }

    public static String formatAmount(final String text, final long n) {
        // The default locale keeps the unit. Elsewhere, units containing that character are scaled
        // by ten with a "k" suffix, so 3 gives "30k", and any other unit is dropped.
        if (LocaleUtil.isDefaultLocale()) {
            return formatNumber(n) + text;
        }
        if (text.contains("\u4e07")) {
            return formatNumber(n * 10L) + "k";
        }
        return String.valueOf(formatNumber(n));
    }

    public static String formatLocalized(final String s, final String s2) {
        return StringUtil.format(LocaleUtil.translate(s), s2);
    }

    public static void popMoneyState(final Canvas2 canvas2) {
        final Font font = canvas2.getFont();
        font.setSize(GameForm.savedMoney);
        canvas2.setFont(font);
    }

    /** Option ids carry their key in the upper 16 bits. */
    @Override
    public int getOption(final int n, final int n2) {
        // The lower 16 bits and n2 are ignored. For example, 720896 (0xB0000, key 11) reads
        // backupData slot 14, and 1572864 (key 24) reads colorTable slot 11. Unknown keys return
        // 0.
        int n3 = 0;
        switch (n & 0xFFFF0000) {
            case 720896: {
                n3 = this.gameData.backupData.values[14];
                break;
            }
            case 655360: {
                n3 = this.gameData.backupData.values[15];
                break;
            }
            case 589824: {
                n3 = this.gameData.backupData.values[4];
                break;
            }
            case 524288: {
                n3 = this.gameData.backupData.values[3];
                break;
            }
            case 393216: {
                n3 = this.gameData.backupData.values[12];
                break;
            }
            case 458752: {
                n3 = this.gameData.colorTable.values[12];
                break;
            }
            case 1572864: {
                n3 = this.gameData.colorTable.values[11];
                break;
            }
            case 1966080: {
                n3 = this.gameData.backupData.values[13];
                break;
            }
        }
        return n3;
    }

    @Override
    public void draw(final Canvas2 canvas2) {
        // Wraps to 0 on reaching Integer.MAX_VALUE, so the count never goes negative. A subclass
        // draw that skips super.draw does not advance it.
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
    }

    @Override
    public boolean init() throws IOException {
        // Everything the helper methods rely on is looked up here. A subclass init that does not
        // call super leaves these fields null.
        this.application = IApplication.getInstance();
        this.gameData = GameScreen.getInstance();
        this.uiManager = UiLayer.getInstance();
        this.loop = GameTicker.getInstance();
        // The board and status views come from static fields of app.game2.GameScreen, a different
        // class from the app.core.GameScreen used for gameData.
        this.profile = app.game2.GameScreen.boardView;
        this.config = app.game2.GameScreen.statusView;
        // -1 means nothing is selected yet.
        this.selectedIndex = -1;
        this.uiManager.resetInput();
        // Clears effects registered for the board view so the new form starts without leftover
        // effects; finish does the same.
        EffectManager.getInstance().removeFor(this.profile);
        return true;
    }

    protected final boolean openFormByName(final String className, final String methodName) {
        // Keeps the created message in activeForm before opening it, so the form can still reach
        // it afterwards.
        this.activeForm = GameMessage.create(className, methodName);
        return this.openMessage(this.activeForm);
    }

    public boolean acceptsInput(final InputEvent message) {
        // Accepts every event by default.
        return true;
    }

    /**
     * Sets the labels of the two soft keys, left then right; the forms pass labels3 entries.
     */
    public final void setSoftKeys(final String left, final String right) {
        this.softKeys[0] = left;
        this.softKeys[1] = right;
    }

    /**
     * The smallest map zoom in percent. CityScreen's offscreen map image is 100/60 of the view,
     * so a zoom below 60 would show past its edge.
     */
    protected final int getMenuHeight() {
        return 60;
    }

    /**
     * Opens a message window (menu, notice, choice) through the game's sendMessage and returns
     * its result.
     */
    protected final boolean openMessage(final GameMessage message) {
        return this.gameData.sendMessage(message);
    }

    /**
     * Draws a titled box 220 wide and n high, then records the box and its inner content area in
     * layoutCache. Slots 0 to 3 hold top, right, bottom and left; 4 and 5 hold the inclusive width
     * and height; 6 to 9 hold the inner top, right, bottom and left; 10 and 11 hold the inner
     * width and height.
     */
    protected final int[] layoutAnswerBox(final Canvas2 canvas2, final int n, final String s) {
        if (this.layoutCache == null) {
            this.layoutCache = new int[12];
        }
        int n2;
        // A box taller than the board view is shifted up by the excess. For example, n = 300 on a
        // view 240 high gives n2 = -60.
        if (n > this.profile.getHeight()) {
            n2 = this.profile.getHeight() - n;
        }
        else {
            n2 = 0;
        }
        this.gameData.drawTitledMessageBox(canvas2, 220, n, n2, s);
        // menuFrames advances only while this form is current and the app is in the foreground.
        if (this.isActiveForm()) {
            this.menuFrames = (this.menuFrames + 1) % Integer.MAX_VALUE;
        }
        // With n = 100 and n2 = 0, the top is 120-50+16+0+16-13-16 = 73. That gives bottom 157,
        // right 230, outer size 221x85, and an inner area from (16, 97) to (224, 149), 209x53.
        this.layoutCache[0] = 120 - n / 2 + 16 + n2 + 16 - 13 - 16;
        this.layoutCache[3] = 10;
        this.layoutCache[1] = this.layoutCache[3] + 220;
        this.layoutCache[2] = this.layoutCache[0] + n - 16;
        this.layoutCache[4] = this.layoutCache[1] - this.layoutCache[3] + 1;
        this.layoutCache[5] = this.layoutCache[2] - this.layoutCache[0] + 1;
        this.layoutCache[9] = this.layoutCache[3] + 6;
        this.layoutCache[7] = this.layoutCache[1] - 6;
        this.layoutCache[6] = this.layoutCache[0] + 24;
        this.layoutCache[8] = this.layoutCache[2] - 8;
        this.layoutCache[10] = this.layoutCache[7] - this.layoutCache[9] + 1;
        this.layoutCache[11] = this.layoutCache[8] - this.layoutCache[6] + 1;
        if (BitUtil.has(4, 4)) {
            GameScreen.drawBorderBox(canvas2, this.layoutCache[9], this.layoutCache[6], this.layoutCache[7], this.layoutCache[8]);
        }
        return this.layoutCache;
    }

    /**
     * Uses a fixed box 226 wide and 241 high and fills layoutCache in the same slot order as
     * layoutAnswerBox. On a view 240 high, n = -1, the top is 2 and the bottom 251, and the inner
     * area runs from (15, 30) to (225, 206), 211x177.
     */
    protected final int[] layoutMessageBox(final Canvas2 canvas2, final String s) {
        if (this.layoutCache == null) {
            this.layoutCache = new int[12];
        }
        int n = 0;
        final int n2 = 241;
        if (n2 > this.profile.getHeight()) {
            n = this.profile.getHeight() - n2;
        }
        this.gameData.drawTitledMessageBox(canvas2, 226, n2, n, s);
        if (this.isActiveForm()) {
            this.menuFrames = (this.menuFrames + 1) % Integer.MAX_VALUE;
        }
        this.layoutCache[0] = n + 16 - 13;
        this.layoutCache[3] = 7;
        this.layoutCache[1] = this.layoutCache[3] + 226;
        this.layoutCache[2] = this.layoutCache[0] + n2 - 16 + 24;
        this.layoutCache[4] = this.layoutCache[1] - this.layoutCache[3] + 1;
        this.layoutCache[5] = this.layoutCache[2] - this.layoutCache[0] + 1;
        this.layoutCache[9] = this.layoutCache[3] + 8;
        this.layoutCache[7] = this.layoutCache[1] - 8;
        this.layoutCache[6] = this.layoutCache[0] + 28;
        this.layoutCache[8] = this.layoutCache[2] - 45;
        this.layoutCache[10] = this.layoutCache[7] - this.layoutCache[9] + 1;
        this.layoutCache[11] = this.layoutCache[8] - this.layoutCache[6] + 1;
        if (BitUtil.has(4, 4)) {
            GameScreen.drawBorderBox(canvas2, this.layoutCache[9], this.layoutCache[6], this.layoutCache[7], this.layoutCache[8]);
        }
        return this.layoutCache;
    }

    @Override
    public void setOption(final int n, final int n2) {
        // Each key writes the same slot that getOption reads, so values round-trip. Key 1 (65536)
        // only sets the UI option mask and has no getOption case. Only keys 11, 10, 6 and 30 call
        // saveConfig.
        final SoundPlayer player = SoundPlayer.getInstance();
        switch (n & 0xFFFF0000) {
            case 720896: {
                this.gameData.backupData.values[14] = n2;
                // -1 selects screen mode -1 and any other value selects the application's default
                // mode. The view, if any, is then marked dirty so it redraws.
                if (n2 == -1) {
                    this.application.setScreenMode(-1);
                }
                else {
                    this.application.setScreenMode(this.application.getDefaultScreenMode());
                }
                this.loop.saveConfig();
                if (this.uiManager.getView() != null) {
                    this.uiManager.getView().setDirty(true);
                    break;
                }
                break;
            }
            case 655360: {
                this.gameData.backupData.values[15] = n2;
                this.loop.saveConfig();
                break;
            }
            case 589824: {
                if (this.gameData.backupData.values[4] != n2) {
                    this.gameData.backupData.values[4] = n2;
                    // A level times 51 gives the volume, so level 5 maps to 255 and level 0 also
                    // mutes the channel. Channel 1 plays sound 24 as a sample, and only when the
                    // level actually changed.
                    player.setVolume(1, this.gameData.backupData.values[4] * 51);
                    player.setMuted(1, this.gameData.backupData.values[4] == 0);
                    player.apply();
                    player.play(this.gameData.soundTable.ids[24]);
                }
                break;
            }
            case 524288: {
                if (this.gameData.backupData.values[3] != n2) {
                    this.gameData.backupData.values[3] = n2;
                    player.setVolume(0, this.gameData.backupData.values[3] * 51);
                    player.setMuted(0, this.gameData.backupData.values[3] == 0);
                    player.apply();
                    break;
                }
                break;
            }
            case 65536: {
                // The value picks one bit; for example, n2 = 3 sets mask 8.
                this.uiManager.setOptionMask(1 << n2);
                break;
            }
            case 393216: {
                this.gameData.backupData.values[12] = n2;
                this.uiManager.reloadSettings(false);
                this.loop.saveConfig();
                break;
            }
            case 458752: {
                this.gameData.colorTable.values[12] = n2;
                break;
            }
            case 1572864: {
                this.gameData.colorTable.values[11] = n2;
                break;
            }
            case 1966080: {
                this.gameData.backupData.values[13] = n2;
                this.loop.saveConfig();
                break;
            }
        }
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        // Wraps at Integer.MAX_VALUE like frameCount.
        this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
        return true;
    }

    @Override
    public boolean finish() {
        // Clears the board view's effects, as init does.
        EffectManager.getInstance().removeFor(this.profile);
        return true;
    }

    protected final boolean isActiveForm() {
        // Both conditions must hold: this form is GameTicker's current object, and the application
        // is in the foreground.
        return this == GameTicker.getInstance().getCurrent() && this.application.isForeground();
    }
}
