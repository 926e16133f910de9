package app.game;

import java.io.IOException;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.model.Upgrade;
import kairo.android.ui.Canvas2;
import kairo.android.ui.SpriteSheet;

/**
 * The title, the form the boot hands over to. Confirm starts the game (GameScreen.startGame: the
 * saved one, else a new one) and goes into the shop view (GameScreen.displayHandler); the menu
 * key starts the game the same way and fast-forwards it on a thread of its own (a ResetTask runs
 * stepCount turns of simulation on map), and the title waits, showing the turns done, until it is
 * over (confirm then goes on with that game); back ends the game, once the loop's quit question says yes. It also
 * holds the message windows' sprite sheet.
 */
public final class Resources extends GameForm {
    /** The labels3 indices of the two soft keys in each mode; mode 0 is the title. */
    static final int[][] keyLabelIndices = {{0, 3}};
    /** The turns a fast-forward runs, and the turns fast-forwards have run so far. */
    static int stepCount = 100;
    static int stepsDone;
    private static volatile boolean waiting;
    private static int waitStart;
    public SpriteSheet messageSprites;
    /**
     * The new game's choices, which BattleScreen's new game reads: the player's portrait, gender,
     * fatigue, bonus stats and start position, the town map (baseValue) and extraValue, and the
     * carried-over save slot (-1: none). position and changed are set when a game is loaded.
     */
    public int portrait, gender, fatigue, positionIndex, baseValue, extraValue;
    public int[] bonus = new int[5];
    public int saveSlot = -1;
    public Upgrade position;
    public boolean changed;
    int mode;
    BattleScreen simulation;
    GameMap map;

    public Resources() {
        super(1);
    }

    static void beginWait() {
        waitStart = stepsDone;
        waiting = true;
    }

    static void endWait() {
        waiting = false;
    }

    /** After a fast-forward: the shop view works its clock and light out afresh. */
    void refresh() {
        this.gameData.displayHandler.reset();
    }

    @Override
    public boolean init() throws IOException {
        super.init();
        this.simulation = BattleScreen.getInstance();
        this.map = this.gameData.getCurrentStage();
        this.setSoftKeys(GameScreen.labels3[keyLabelIndices[this.mode][0]], GameScreen.labels3[keyLabelIndices[this.mode][1]]);
        return true;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        super.update();
        if (waiting) {
            return true;
        }
        if (this.uiManager.isKeyTriggered(1 << 20)) {
            if (this.map == null) {
                this.gameData.startGame();
            }
            this.loop.setForm(this.gameData.displayHandler);
        } else if (this.uiManager.isKeyTriggered(2)) {
            // the fast-forward works on a game: the saved one, else a new one
            if (this.map == null) {
                this.gameData.startGame();
                this.map = this.gameData.getCurrentStage();
            }
            new Thread(new ResetTask(this)).start();
        } else if (this.uiManager.isKeyTriggered(0x800)) {
            return false;
        }
        return true;
    }

    @Override
    public void draw(final Canvas2 g) {
        super.draw(g);
        final int w = this.profile.getWidth();
        final int h = this.profile.getHeight();
        // the soft keys' labels at the foot of the board, left and right
        g.setColor(Canvas2.rgb(255, 255, 255));
        g.drawString(this.softKeys[0], 4, h - 16);
        g.drawString(this.softKeys[1], w - 4, h - 16, 4);
        if (waiting) {
            // the turns done so far, as a bar 120 wide
            g.setColor(Canvas2.rgb(255, 255, 255));
            g.drawRect(w / 2 - 61, h / 2 - 5, 121, 9);
            g.fillRect(w / 2 - 60, h / 2 - 4, (stepsDone - waitStart) * 120 / stepCount, 8);
        }
    }
}
