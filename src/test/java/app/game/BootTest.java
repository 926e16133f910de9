package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.GameScreen;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private GameRun run;

    @After
    public void stop() {
        if (run != null)
            run.stop();
    }

    /** The first boot asks the game server, loads every table and sheet and hands over to the title. */
    @Test
    public void bootLoadsTheDataAndHandsOverToTheTitle() throws Exception {
        run = new GameRun();
        GameScreen game = GameScreen.getInstance();
        BootForm boot = (BootForm) GameTicker.getInstance().getCurrent();

        assertTrue(run.stepUntil(() -> GameTicker.getInstance().getCurrent() == game.resources, 400));
        assertEquals(boot.loadTotal, boot.loadStep);
        assertEquals(30, game.backupData.values[5]); // the version check went through
        assertTrue(game.sprites2.length > 1);
        assertTrue(game.actors.length > 1);
        assertTrue(game.badges.length > 1);
        assertTrue(game.labels2.length > 1);
        for (Object sheet : new Object[] {game.spriteSheet, game.effectSheet, game.bottomPanel, game.npcSheet, game.buttonSheet,
                game.buttonSheet2, game.buttonPanel, game.buttonSprites, game.footerPanel, game.resources.messageSprites})
            assertNotNull(sheet);
        assertTrue(game.spriteSheet.images.length > 0);
        run.step(); // the title starts
    }

    /** A first boot that can't reach the game server shows its error in one box, however long it waits. */
    @Test
    public void aBootThatCannotReachTheServerShowsOneErrorBox() throws Exception {
        run = new GameRun(false);
        BootForm boot = (BootForm) GameTicker.getInstance().getCurrent();

        assertTrue(run.stepUntil(() -> boot.toString().equals("BootForm:3"), 400));
        for (int i = 0; i < 10; i++)
            run.step();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
