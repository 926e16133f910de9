package app.game;

import java.io.IOException;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.Lot;
import app.map.TownMap;
import app.map.TownTile;
import app.model.Building;
import app.model.Shelf;
import app.model.Unit;
import kairo.android.engine.geom.MapPoint;
import kairo.android.graphics.BlendMode;
import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;

/**
 * The town map screen (form type 7), the counterpart of CityScreen for the town: the same HUD
 * (CityScreen.drawHud) over the town map, and the same touch handling (CityScreen.acceptsInput
 * follows BattleScreen.hasSelection). mode is 0 while the town is just shown, 1 while a new shop's
 * place is chosen and 3 while the camera is on its way to a focused cell; 6 to 9 and 13 are set by
 * the game for its own screens. The view statics are the part of the board the map is drawn in,
 * set on each draw like CityScreen's offsetX/offsetY/viewWidth/viewHeight. Back leaves the town
 * for the current shop.
 */
public final class Controller extends GameForm {
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 240;
    public static int viewHeight = 220;

    public int mode;
    /** The town zoom in percent; 100 is 1:1. */
    public int zoomPercent = 100;
    /** The town cell the camera is to move to, or -1, -1. */
    public int[] focus = {-1, -1};
    /** The cell the last town event happened at, for the camera to show. */
    public int[] cameraPos = new int[2];
    /** The area to focus once the town screen is shown, or -1. */
    public int focusIndex = -1;
    /** The camera's drift while a drag eases out, and the point it has come to. */
    public MapPoint velocity = new MapPoint();
    public MapPoint smoothed = new MapPoint();
    /** The store form whose shop is placed in mode 1. */
    public int siteForm;
    private BattleScreen world;

    public Controller() {
        super(7);
    }

    /**
     * Whether a tenant (or, for null, any one-cell building) fits with its anchor at (x, y): every
     * cell of its footprint inside the town, in tile mode mode and, unless force, free of lots and
     * tenants.
     */
    public static boolean canPlaceAt(final int x, final int y, final boolean force, final Unit unit, final int mode) {
        final TownTile[][] grid = GameScreen.getInstance().grid;
        final int[][] cells = unit != null ? Building.footprintA[unit.getTemplate().shape] : new int[][] {{0, 0}};
        for (int i = 0; i < cells.length; i++) {
            final int cx = x + cells[i][0];
            final int cy = y + cells[i][1];
            if (cy < 0 || cy >= grid.length || cx < 0 || cx >= grid[cy].length) {
                return false;
            }
            final TownTile tile = grid[cy][cx];
            if (tile.mode != mode || !force && (tile.occupant != null || tile.getMapchipData().getTarget() != null)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canPlaceAt(final int[] cell, final boolean force, final Unit unit, final int mode) {
        return canPlaceAt(cell[0], cell[1], force, unit, mode);
    }

    public static boolean canPlaceAt(final Unit unit, final int[] cell) {
        return canPlaceAt(cell[0], cell[1], false, unit, 0);
    }

    /** Back to the start: shown, at 1:1, nothing to focus and the camera at rest. */
    public void refresh() {
        this.mode = 0;
        this.zoomPercent = 100;
        this.focusIndex = -1;
        this.focus[0] = this.focus[1] = -1;
        this.velocity.set(0, 0, 0);
        this.smoothed.set(0, 0, 0);
    }

    /** Entering the town: the camera at rest on home, nothing in progress. */
    public void restore(final MapPoint home) {
        this.mode = 0;
        this.velocity.set(0, 0, 0);
        this.smoothed.set(home);
    }

    /** Sends the camera to the lot of area index (of GameScreen.activeScenes). */
    public void focus(final int index) {
        this.focusIndex = index;
        final GameMap area = this.gameData.activeScenes[index];
        this.focus[0] = area.currentStage.position[0];
        this.focus[1] = area.currentStage.position[1];
        this.mode = 3;
    }

    /** Sends the camera to the lot of the area with id stageId and goes to mode. */
    public void focusOn(final int stageId, final int mode) {
        for (int i = 0; i < this.gameData.activeScenes.length; i++) {
            if (this.gameData.activeScenes[i].id == stageId) {
                this.focus(i);
            }
        }
        this.mode = mode;
    }

    /** A store form become openable: the town on top, in mode 1, for its shop's place (prompt 11). */
    public void chooseSite(final int form) {
        this.siteForm = form;
        BattleScreen.getInstance().selectShop(false, 99);
        this.mode = 1;
        Shelf.setMessageIndex(11, null);
    }

    /**
     * Mode 1's confirm on the cursor's cell: the main shop's tenant (Unit.targetUnit) placed there
     * makes the new shop's lot (Lot.create, window 173), of the store form, and its map is made as
     * the first shop's is (GameScreen.addShop); the shops are numbered again and the town is just
     * shown.
     */
    private void openShop() {
        final int[] cell = BattleScreen.pendingCost;
        Unit.placeUnit(cell, Unit.targetUnit, true, 1, 2, null, true, false);
        final Lot lot = this.gameData.grid[cell[1]][cell[0]].occupant;
        lot.stats[0] = this.siteForm;
        this.gameData.addShop(lot);
        this.world.assignSerials();
        this.mode = 0;
    }

    /** The calendar's time stamp; asked while the town is not shown too (init not yet run). */
    public long currentTimestamp() {
        return GameScreen.getInstance().colorTable.stamp[0];
    }

    /** The info panel of a tenant's cell, 118 wide, its top-left corner at (x, y). */
    public void drawTileInfo(final Canvas2 g, final int x, final int y, final TownTile tile) {
        final Unit tenant = tile.getMapchipData().getTarget();
        g.setColor(Canvas2.rgb(255, 250, 235));
        g.fillRect(x, y, 118, 44);
        g.setColor(GameMessage.titleColor);
        g.drawRect(x, y, 117, 43);
        g.drawString(tenant.name, x + 4, y + 3);
        g.setColor(GameMessage.textColor);
        g.drawString("Lv" + (tile.level + 1), x + 4, y + 17);
        g.setColor(GameMessage.valueColor);
        g.drawString(formatMoney("\u5143", tile.getIncome()), x + 114, y + 30, 4);
    }

    @Override
    public boolean init() throws IOException {
        super.init();
        this.world = BattleScreen.getInstance();
        if (this.focusIndex != -1) {
            this.focus(this.focusIndex);
        }
        return true;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        super.update();
        if (this.focus[0] != -1) {
            final int[] p = TownMap.tilePositions[this.focus[1]][this.focus[0]];
            BattleScreen.cursorPoint.x = p[0] + 20;
            BattleScreen.cursorPoint.y = p[1];
            this.focus[0] = this.focus[1] = -1;
            if (this.mode == 3) {
                this.mode = 0;
            }
        }
        if (this.mode == 1 && this.uiManager.isPressed(1 << 20) && canPlaceAt(Unit.targetUnit, BattleScreen.pendingCost)) {
            this.openShop();
        }
        // back, or a tab's row that started build or item mode on the shop view, leaves the town
        if (this.mode == 0 && (this.uiManager.isKeyTriggered(0x800) || this.gameData.displayHandler.mode != 0)) {
            this.leave();
        }
        return true;
    }

    /** Back to the shop the town was entered from, with its own camera. */
    private void leave() {
        final GameMap stage = this.gameData.getCurrentStage();
        BattleScreen.cursorPoint.set(stage.getCursor());
        this.world.hasSelection = false;
        this.gameData.displayHandler.setScreenActive(false, stage.id);
        // the shop view resumes in its own mode (selectedIndex4): 0, as entering the town set it,
        // or the one a tab's row started; not in its area paging
        this.gameData.displayHandler.selectedIndex4 = this.gameData.displayHandler.mode;
        this.loop.setForm(this.gameData.displayHandler);
    }

    /**
     * The HUD's commands (its tabs, the menu handle, the top bar) go to the shop view, whose HUD
     * it is; the top bar (1507328) first leaves the town, as back does.
     */
    @Override
    public void setOption(final int n, final int n2) {
        if ((n & 0xFFFF0000) == 1507328) {
            this.leave();
        }
        this.gameData.displayHandler.setOption(n, n2);
    }

    @Override
    public boolean acceptsInput(final InputEvent event) {
        return this.gameData.displayHandler.acceptsInput(event);
    }

    @Override
    public void draw(final Canvas2 g) {
        super.draw(g);
        viewWidth = this.profile.getWidth() - viewX;
        viewHeight = this.profile.getHeight() - viewY;
        // the town's sprites go through the draw queue, as the shop's do in CityScreen.paintMap
        BattleScreen.setViewBounds(viewX, viewY, viewWidth, viewHeight);
        this.gameData.clearPending();
        this.gameData.chipSprites.draw(g);
        this.gameData.flushPending();
        this.gameData.drawZSortObjects(g);
        // the town's cursor: its tap icon and, in mode 1, its blocked mark (BattleScreen.drawOverlay)
        this.world.drawOverlay(g);
        if (this.mode == 1) {
            this.gameData.drawItemBar(g, Shelf.message, viewY + viewHeight - 21);
        }
        this.gameData.displayHandler.drawHud(g);
        // the map's touch area (27) under the HUD's, as CityScreen registers the shop's
        ScreenManager.drawEffect(g, 27, viewX, viewY, viewWidth, viewHeight, 0, BlendMode.defaultMode());
    }
}
