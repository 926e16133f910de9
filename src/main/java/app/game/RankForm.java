/*
 * A ranking form of type 2. init looks up its own game, UI and loop references instead of calling
 * GameForm.init. It sets the soft keys from RANK_TABLE and builds a shuffled list of staff, taken
 * from saved entry 0 or from actor flags. draw centres a 240x240 panel and, in mode 0, shows up to
 * five staff sprites, a name and a score for the chosen period. update leaves through goBack on
 * either back input. run downloads the bytes at url on its own thread and marks fetchDone when the
 * fetch ends, whether or not it succeeded.
 */
package app.game;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.model.Staff;
import kairo.android.net.Http;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Font;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.LocaleUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.view.LayerTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class RankForm extends GameForm implements Runnable {
    private static final int[][] RANK_TABLE;
    private static final String[] RANK_MODE_LABELS;
    private static final String[] RANK_PERIOD_LABELS;
    private GameScreen gameData2;
    private UiLayer uiManager2;
    private GameTicker gameLoop;
    private int animTick;
    private int periodIndex;
    private int modeIndex;
    private int scrollIndex;
    private int loadState;
    private int scopeIndex;
    private ObjectList rankList;
    private String url;
    private byte[] responseBytes;
    private Thread fetchThread;
    /**
     * Set in run's finally block on success and failure alike. On failure, responseBytes keeps
     * whatever it held before.
     */
    private boolean fetchDone;

    public RankForm() {
        super(2);
    }

    @Override
    public final boolean finish() {
        return true;
    }

    @Override
    public final int getOption(final int n, final int n2) {
        return 0;
    }

    @Override
    public final void setOption(final int n, final int n2) {
    }

    @Override
    public final boolean update() {
        // Drives the sprite frame chosen in draw.
        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
        boolean b;
        // The key press and isKeyPressed(3) both return goBack's result; otherwise the form stays.
        if (this.uiManager2.isPressed(1048576)) {
            b = this.goBack();
        }
        else if (this.gameData2.isKeyPressed(3)) {
            b = this.goBack();
        }
        else {
            b = true;
        }
        return b;
    }

    @Override
    public final void draw(final Canvas2 canvas2) {
        int n;
        int n2;
        // Centres the 240x240 layout on a larger view. For example, a 320x480 view gives an offset
        // of (40, 120). If only one side is larger, the other offset comes out negative.
        if (this.profile.getWidth() > 240 || this.profile.getHeight() > 240) {
            n = (this.profile.getWidth() - 240) / 2 + 0;
            n2 = (this.profile.getHeight() - 240) / 2 + 0;
        }
        else {
            n = 0;
            n2 = 0;
        }
        canvas2.setTranslate(n, n2);
        final Font font = canvas2.getFont();
        this.gameData2.getFame();
        long money = this.gameData2.getMoney();
        // Period 1 shows the customer count in place of money.
        if (this.periodIndex == 1) {
            this.gameData2.getCoins();
            money = this.gameData2.getCustomers();
        }
        // Only mode 0 draws the panel. The translate reset and layer update below run in every
        // mode.
        if (this.modeIndex == 0) {
            this.gameData2.drawTitledMessageBox(canvas2, 200, 170, 0, LocaleUtil.translate("\u6392\u884c\u699c"));
            canvas2.setColor(Canvas2.rgb(60, 100, 200));
            canvas2.drawString("\u6700\u9ad8\u6e38\u73a9\u70b9\u6570", 120 - font.stringWidth("\u6700\u9ad8\u6e38\u73a9\u70b9\u6570") / 2, 68.0f);
            final String s = this.gameData2.backupData.names[0 + this.periodIndex];
            // n3 cycles 0 to 15, and dividing by 4 gives sprite frame 0 to 3, each held four
            // ticks. For example, animTick 9 gives frame 2.
            final int n3 = this.animTick % 16;
            final int n5 = n3 / 4;
            // Three 60-wide tiles start at x 44 and are clipped to 152 wide, so the third tile is
            // cut at x 196.
            canvas2.setClip(44.0f, 86.0f, 152.0f, 80.0f);
            for (int j = 0; j < 3; ++j) {
                GameMessage.drawTile(canvas2, 442, j * 60 + 44, 86, 0, 60, 80);
            }
            canvas2.resetClip();
            final int min = GameScreen.minInt(this.rankList.size, 5);
            for (int k = 0; k < this.rankList.size && k < min && k < this.rankList.size; ++k) {
                final Staff staff = (Staff)this.rankList.items[k];
                // Sprites sit 26 px apart, centred on x 120. With three staff they land at 94, 120
                // and 146.
                final int n6 = 120 - (min - 1) * 26 / 2 + k * 26;
                BattleScreen.showSprite(0, staff, n5, 2, this.animTick);
                BattleScreen.drawAt(canvas2, n6, 161);
            }
            canvas2.setColor(Canvas2.rgb(0, 0, 60));
            canvas2.drawString(s, 120.0f - font.stringWidth(s) / 2.0f, 170.0f);
            // The default locale puts the label at x 58 and right-aligns the value to 186. Other
            // locales use x 46 and a right edge of 198.
            if (LocaleUtil.isDefaultLocale()) {
                canvas2.setColor(Canvas2.rgb(60, 100, 200));
                canvas2.drawString("\u6392\u884c\u699c", 58.0f, 192.0f);
                String s2 = "";
                if (this.periodIndex == 0) {
                    // Period 0 shows points through formatAmount and period 1 shows money through
                    // formatMoney. Any other period leaves the value empty.
                    s2 = formatAmount("P", money);
                }
                else if (this.periodIndex == 1) {
                    s2 = formatMoney("\uff27", money);
                }
                canvas2.setColor(GameMessage.valueColor);
                canvas2.drawString(s2, 186 - font.stringWidth(s2), 192.0f);
            }
            else {
                canvas2.setColor(Canvas2.rgb(60, 100, 200));
                canvas2.drawString("\u6392\u884c\u699c", 46.0f, 192.0f);
                String s3 = "";
                if (this.periodIndex == 0) {
                    s3 = formatAmount("P", money);
                }
                else if (this.periodIndex == 1) {
                    s3 = formatMoney("\uff27", money);
                }
                canvas2.setColor(GameMessage.valueColor);
                canvas2.drawString(s3, 186 - font.stringWidth(s3) + 12, 192.0f);
            }
        }
        // Resets the translation so later drawing is not shifted by the centring offset.
        canvas2.setTranslate(0, 0);
        ScreenManager.setLayer(2, LayerTable.get(2));
    }

    @Override
    public final boolean init() throws IOException {
        this.gameData2 = GameScreen.getInstance();
        this.uiManager2 = UiLayer.getInstance();
        this.gameLoop = GameTicker.getInstance();
        this.uiManager2.resetInput();
        this.scrollIndex = 0;
        this.loadState = 0;
        this.fetchDone = false;
        this.modeIndex = 0;
        // Each row of RANK_TABLE holds the indices of the left and right labels in
        // GameScreen.labels3. In mode 2 with scope 1, the left label index becomes 11.
        final int[] array = RankForm.RANK_TABLE[this.modeIndex];
        if (array != null) {
            int n = array[0];
            final int n2 = array[1];
            final int n3 = (this.modeIndex == 2 && this.scopeIndex == 1) ? 11 : n;
            this.setSoftKeys(GameScreen.labels3[n3], GameScreen.labels3[n2]);
        }
        // Copies the colorTable name into saved name slot 0 only when money is nonzero and the
        // saved name is not the fixed marker string.
        if (this.gameData2.colorTable != null && this.gameData2.getMoney() != 0L && !this.gameData2.backupData.names[0].equals("[\u4ee5\u524d\u7684\u8bb0\u5f55]")) {
            this.gameData2.backupData.names[0] = this.gameData2.colorTable.names[0];
        }
        // profile is replaced with the ScreenManager singleton, which draw uses for the view size.
        this.profile = ScreenManager.getInstance();
        final int[] array2 = new int[this.gameData2.actors.length];
        for (int i = 0; i < this.gameData2.actors.length; ++i) {
            array2[i] = 0;
        }
        // Entry 0 holds one int per actor, in actor order. An empty blob leaves every value 0.
        if (this.gameData2.backupData.entries[0].length > 0) {
            ByteArrayInputStream byteArrayInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(this.gameData2.backupData.entries[0]);
                for (int j = 0; j < this.gameData2.actors.length; ++j) {
                    // Reads one int per actor from the saved blob.
                    array2[j] = StreamUtil.readInt(byteArrayInputStream);
                }
                byteArrayInputStream.close();
            }
            finally {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            }
        }
        this.rankList = new ObjectList<>();
        for (int k = 0; k < this.gameData2.actors.length; ++k) {
            final Staff staff = this.gameData2.actors[k];
            // Keeps, in actor order, the actors with a nonzero saved value and kind 0.
            if (array2[k] != 0 && staff.kind == 0) {
                this.rankList.add(staff);
            }
        }
        if (this.rankList.size == 0) {
            // Falls back to the kind-0 actors whose flags pass BitUtil.has(flags, 1) when no saved
            // value picked anyone.
            for (int l = 0; l < this.gameData2.actors.length; ++l) {
                final Staff staff = this.gameData2.actors[l];
                if (BitUtil.has(staff.flags, 1) && staff.kind == 0) {
                    this.rankList.add(staff);
                }
            }
        }
        // Shuffle the listed staff.
        for (int n4 = 0; n4 < this.rankList.size; ++n4) {
            final Object entry = this.rankList.items[n4];
            // Swaps each slot with a randomly chosen slot of the whole list. When the index drawn
            // equals the current one, the slot stays as it is.
            final int randomInt = GameScreen.randomInt(this.rankList.size);
            if (randomInt != n4) {
                this.rankList.items[n4] = this.rankList.items[randomInt];
                this.rankList.items[randomInt] = entry;
            }
        }
        return true;
    }

    @Override
    public final void run() {
        try {
            // Exceptions from the fetch are swallowed. The finally block still sets fetchDone and
            // clears fetchThread, so anything polling sees the fetch end even on failure.
            this.responseBytes = Http.fetch(this.url, null, true);
        }
        catch (Exception ex) {}
        finally {
            this.fetchDone = true;
            this.fetchThread = null;
        }
    }

    @Override
    public final String toString() {
        // For example, mode 0 gives "RankForm:0".
        return "RankForm:" + this.modeIndex;
    }

    static {
        // Rows are indexed by modeIndex, and each row is {left, right} label indices; mode 0 uses
        // labels 0 and 3.
        RANK_TABLE = new int[][] { { 0, 3 }, { 0, 3 }, { 12, 3 }, { 0, 3 } };
        RANK_MODE_LABELS = new String[] { "\u663e\u793a\u81ea\u5df1\u7684\u6392\u540d", "\u663e\u793a\u6392\u884c\u699c" };
        RANK_PERIOD_LABELS = new String[] { "\u4eca\u5929", "\u6700\u8fd1\u4e00\u5468", "\u6700\u8fd1\u4e00\u4e2a\u6708", "\u5386\u4ee3" };
    }
}
