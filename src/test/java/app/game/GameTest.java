package app.game;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import java.io.IOException;
import java.util.Arrays;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.Lot;
import app.map.TownMap;
import app.map.TownTile;
import app.model.ShopMeta;
import kairo.android.engine.geom.MapPoint;
import kairo.android.storage.DataStore;
import kairo.android.ui.IApplication;
import kairo.android.ui.UiLayer;
import kairo.android.view.ScreenView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game as the program leaves it after boot: the tables read by BootForm's loading phase from
 * the shipped archive (store 1 record 7; the sprite records are written as empty sheets, the
 * footer one with the 30 animations BootForm sets up), the screen built, and an empty 8 x 6 shop
 * (map) on a one-tile town, shown by the shop screen (city, initialised as its form). The story's
 * opening events count as seen and no message waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected GameScreen game;
    protected BattleScreen world;
    protected CityScreen city;
    protected GameMap map;

    /** The program's Activity, as far as the forms ask it. */
    static class App extends ContextWrapper implements IApplication {
        App() {
            super(RuntimeEnvironment.getApplication());
        }

        public boolean isRotated() {
            return false;
        }

        public int getDisplayWidth() {
            return 240;
        }

        public int getDisplayHeight() {
            return 320;
        }

        public int getScalePercent() {
            return 100;
        }

        public void setScreenMode(int mode) {
        }

        public int getDefaultScreenMode() {
            return 0;
        }

        public boolean isForeground() {
            return true;
        }

        public void prepare() {
        }
    }

    @Before
    public void boot() throws IOException {
        new ScreenView(new App());
        game = GameScreen.getInstance();
        for (int rec : new int[] {1, 2, 3, 4, 8, 10, 11, 12, 13, 14, 15, 16, 17})
            DataStore.writeRecord(1, rec, new byte[0]);
        byte[] footer = new byte[64];
        footer[3] = 30;
        DataStore.writeRecord(1, 9, footer);
        if (game.walls.length == 0) {
            BootForm boot = new BootForm();
            boot.gameData = game;
            boot.uiManager = UiLayer.getInstance();
            game.backupData.values[5] = 30; // no version check this boot
            boot.run();
            assertEquals("BootForm:4", boot.toString());
            app.game2.GameScreen.initialize();
        }
        world = BattleScreen.getInstance();
        world.initGame();
        game.grid = new TownTile[][] {{new TownTile(0, 0)}};
        Lot lot = new Lot(2, 0, 0);
        world.actors.clear();
        world.actors.add(lot);
        map = new GameMap(8, 6);
        map.id = 0;
        map.currentStage = lot;
        game.grid[0][0].occupant = lot;
        game.grid[0][0].resident = map;
        game.activeScenes = new GameMap[] {map};
        game.chipSprites = new TownMap();
        game.chipSprites.gridLayer = new MapPoint();
        game.chipSprites.overlayLayer = new MapPoint();
        game.colorTable.money[0] = 100000;
        Arrays.fill(game.unlocks, 0);
        for (ShopMeta event : game.blocks)
            if (event != null)
                game.unlocks[event.entryId] = 1;
        while (GameScreen.popMessage() != null)
            ;
        game.entries.clear();
        city = game.displayHandler;
        GameTicker.getInstance().setForm(city);
        city.init();
        city.setMode(0);
        world.bufferTypes = new int[] {1}; // one pass a frame, however fast the machine
    }
}
