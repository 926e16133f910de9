package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.game.Controller;
import app.game.GameTicker;
import app.model.Shelf;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import model.TileInfo;
import app.game2.ScreenManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kairo.android.engine.geom.MapPoint;
import kairo.android.entity.GameObject;
import kairo.android.graphics.Insets;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

/**
 * Holds the running state of one city session and writes it into the save records of the shared
 * game screen. Static fields such as screen positions are scratch buffers that every instance
 * shares.
 */
public final class BattleScreen {
    public static GameScreen game;
    public static MapPoint cursorPoint;
    public static int[] screenPos;
    public static int[] cursorTile;
    public static int[] areaCell;
    public static final String[] CATEGORY_NAMES = {"生活", "买卖", "工业", "建设", "环境", "资产", "人气", "埋葬"};
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static final int[] HINT_IDS = {4, 44, 48};
    public static final int[] STAT_LIMITS = {150, 200};
    public static final int[][] CHANGE_TABLE = {{90, 10, 0}, {10, 80, 10}, {0, 10, 90}};
    /**
     * Caps for the saved totals, read by index 2 to 4 in save(). Entries 0 and 1 are not read
     * there.
     */
    public static int[] totalLimits = {0, 0, 8000, 150, 10};
    public int[][] layoutTable;
    public Staff selectedStaff;
    public ObjectList visitors;
    public int[] stats;
    public int[] monthlyStats;
    public ObjectList messages;
    public int[] incomeHistory;
    public int[] expenseHistory;
    public int[] populationHistory;
    public int[] rankings;
    public ObjectList effects;
    public int[] timers;
    public int speed;
    public int[][][] trafficMap;
    public int selectionIndex;
    public UiLayer uiLayer;
    public int fadeCount;
    public int cameraMode;
    private GameTicker ticker;
    public int[] funds;
    public int[] prices;
    public ObjectList buildings;
    public ObjectList staffList;
    public ObjectList residents;
    public int[] counts;
    public int level;
    public int[] progress;
    public int[][][] pathMap;
    public boolean placing;
    public int[] queue;
    public long[] totals;
    public int[] ratios = new int[3];
    public boolean paused = false;
    public int[] viewRect = new int[4];
    public int[] clipRect = new int[4];

    /**
     * Writes each part of the state into its own byte record at odd offsets from saveOffset (1 to
     * 17), then commits once at the end. If any write throws, the earlier records are already
     * replaced but commitSave is never reached. Each record's byte layout is fixed by the order of
     * the writes below.
     */
    public final void save() throws IOException {
        ByteArrayOutputStream stream1 = null;
        ByteArrayOutputStream stream2 = null;
        ByteArrayOutputStream stream3 = null;
        ByteArrayOutputStream stream4 = null;
        ByteArrayOutputStream stream5 = null;
        ByteArrayOutputStream stream6 = null;
        ByteArrayOutputStream stream7 = null;
        ByteArrayOutputStream stream8 = null;
        ByteArrayOutputStream stream9 = null;
        ByteArrayOutputStream stream10 = null;

        try {
            stream1 = new ByteArrayOutputStream();

            for(int index = 0; index < game.items.length; ++index) {
                StreamUtil.write(stream1, (short)game.items[index].id);
            }

            game.saveData.records[GameScreen.saveOffset + 1] = stream1.toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its bytes. The record is taken from
            // toByteArray before this runs.
            if (stream1 != null) {
                stream1.close();
            }

        }

        try {
            stream2 = new ByteArrayOutputStream();

            for(int index = 0; index < game.shelves.length; ++index) {
                Shelf shelf = game.shelves[index];
                StreamUtil.write(stream2, (short)shelf.id);
                StreamUtil.write(stream2, (short)shelf.stock);
            }

            game.saveData.records[GameScreen.saveOffset + 3] = stream2.toByteArray();
        } finally {
            if (stream2 != null) {
                stream2.close();
            }

        }

        try {
            stream3 = new ByteArrayOutputStream();

            for(int index = 0; index < game.stalls.length; ++index) {
                Stall stall = game.stalls[index];
                StreamUtil.write(stream3, (short)stall.id);
                StreamUtil.write(stream3, (short)stall.stock);
                // The saved count is the base count plus every placed tile, in any area, whose
                // stall has the same kind.
                int stallCount = stall.baseCount;

                // count the placed tiles of every area that hold a stall of the same kind
                for(int areaIndex = 0; areaIndex < game.areas.length; ++areaIndex) {
                    GameMap area = game.areas[areaIndex];

                    for(int tileIndex = 0; tileIndex < area.tiles.count; ++tileIndex) {
                        Stall placed = ((MapTile)area.tiles.elements[tileIndex]).getStall();
                        if (placed != null && placed.kind == stall.kind) {
                            ++stallCount;
                        }
                    }
                }

                StreamUtil.write(stream3, (short)stallCount);
            }

            game.saveData.records[GameScreen.saveOffset + 5] = stream3.toByteArray();
        } finally {
            if (stream3 != null) {
                stream3.close();
            }

        }

        // the first idle staff member carrying flag 64 is saved in a record of its own
        Staff specialStaff = null;

        for(int index = 0; index < staffList.count; ++index) {
            Staff staff = (Staff)staffList.elements[index];
            if (staff.status == 0 && BitUtil.isSet(staff.flags, 64)) {
                specialStaff = staff;
                break;
            }
        }

        if (specialStaff != null) {
            try {
                stream4 = new ByteArrayOutputStream();
                StreamUtil.write(stream4, (short)specialStaff.typeId);
                StreamUtil.write(stream4, specialStaff.hireDay);
                StreamUtil.write(stream4, specialStaff.salary);

                for(int index = 0; index < specialStaff.skills.length; ++index) {
                    // Clamped before the short cast so large values save as 32767 instead of
                    // wrapping negative. Negative values pass through unchanged.
                    StreamUtil.write(stream4, (short)GameScreen.min(specialStaff.skills[index], 32767));
                }

                StreamUtil.write(stream4, specialStaff.experience);

                for(int index = 0; index < specialStaff.skillCaps.length; ++index) {
                    StreamUtil.write(stream4, (short)GameScreen.min(specialStaff.skillCaps[index], 32767));
                }

                StreamUtil.write(stream4, specialStaff.level);
                StreamUtil.write(stream4, specialStaff.stamina);
                StreamUtil.write(stream4, (short)specialStaff.tileX);
                StreamUtil.write(stream4, (short)specialStaff.tileY);
                StreamUtil.write(stream4, (short)specialStaff.direction);
                StreamUtil.write(stream4, (short)specialStaff.workplaceId);

                for(int index = 0; index < specialStaff.history.length; ++index) {
                    StreamUtil.write(stream4, (short)specialStaff.history[index]);
                }

                game.saveData.records[GameScreen.saveOffset + 7] = stream4.toByteArray();
            } finally {
                if (stream4 != null) {
                    stream4.close();
                }

            }
        }

        try {
            stream5 = new ByteArrayOutputStream();
            // The count is written ahead of the entries, so this filter must match the one in the
            // loop below or the record would claim the wrong number of entries.
            int staffCount = 0;

            for(int index = 0; index < staffList.count; ++index) {
                Staff staff = (Staff)staffList.elements[index];
                if (staff.status == 0 && !BitUtil.isSet(staff.flags, 64)) {
                    ++staffCount;
                }
            }

            StreamUtil.write(stream5, (short)staffCount);

            for(int index = 0; index < staffList.count; ++index) {
                Staff staff = (Staff)staffList.elements[index];
                if (staff.status == 0 && !BitUtil.isSet(staff.flags, 64)) {
                    StreamUtil.write(stream5, (short)staff.typeId);
                    StreamUtil.write(stream5, staff.hireDay);
                    StreamUtil.write(stream5, staff.salary);

                    for(int skillIndex = 0; skillIndex < staff.skills.length; ++skillIndex) {
                        StreamUtil.write(stream5, (short)GameScreen.min(staff.skills[skillIndex], 32767));
                    }

                    StreamUtil.write(stream5, staff.experience);

                    for(int skillIndex = 0; skillIndex < staff.skillCaps.length; ++skillIndex) {
                        StreamUtil.write(stream5, (short)GameScreen.min(staff.skillCaps[skillIndex], 32767));
                    }

                    StreamUtil.write(stream5, staff.level);
                    StreamUtil.write(stream5, staff.stamina);
                    StreamUtil.write(stream5, (short)staff.tileX);
                    StreamUtil.write(stream5, (short)staff.tileY);
                    StreamUtil.write(stream5, (short)staff.direction);
                    StreamUtil.write(stream5, (short)staff.workplaceId);

                    for(int historyIndex = 0; historyIndex < staff.history.length; ++historyIndex) {
                        StreamUtil.write(stream5, (short)staff.history[historyIndex]);
                    }
                }
            }

            game.saveData.records[GameScreen.saveOffset + 9] = stream5.toByteArray();
        } finally {
            if (stream5 != null) {
                stream5.close();
            }

        }

        try {
            stream6 = new ByteArrayOutputStream();
            StreamUtil.write(stream6, funds[0]);
            StreamUtil.write(stream6, progress[46]);
            StreamUtil.write(stream6, progress[47]);
            StreamUtil.write(stream6, progress[48]);
            StreamUtil.write(stream6, progress[49]);
            // Unlocks carry a length prefix. The facility and achievement records below do not, so
            // their entry counts are implied by the record length.
            StreamUtil.write(stream6, (short)game.unlocks.length);

            for(int index = 0; index < game.unlocks.length; ++index) {
                StreamUtil.write(stream6, game.unlocks[index] > 0);
            }

            // Stored as a third of the running total, capped. For example, totals[2] = 30000 gives
            // 10000, which is cut to 8000.
            long total2 = GameScreen.min(this.totals[2] / 3L, (long)totalLimits[2]);
            long total3 = GameScreen.min(this.totals[3] / 3L, (long)totalLimits[3]);
            long total4 = GameScreen.min(this.totals[4] / 3L, (long)totalLimits[4]);
            StreamUtil.write(stream6, total2);
            StreamUtil.write(stream6, total3);
            StreamUtil.write(stream6, total4);
            game.saveData.records[GameScreen.saveOffset + 11] = stream6.toByteArray();
        } finally {
            if (stream6 != null) {
                stream6.close();
            }

        }

        try {
            stream7 = new ByteArrayOutputStream();

            for(int index = 0; index < game.shopItems.length; ++index) {
                ShopItem shopItem = game.shopItems[index];
                StreamUtil.write(stream7, (short)shopItem.id);
                StreamUtil.write(stream7, (short)shopItem.price);
                StreamUtil.write(stream7, (short)shopItem.stock);
            }

            game.saveData.records[GameScreen.saveOffset + 13] = stream7.toByteArray();
        } finally {
            if (stream7 != null) {
                stream7.close();
            }

        }

        try {
            stream8 = new ByteArrayOutputStream();

            for(int index = 0; index < game.facilities.length; ++index) {
                StreamUtil.write(stream8, game.facilities[index].state == 1);
            }

            game.saveData.records[GameScreen.saveOffset + 15] = stream8.toByteArray();
        } finally {
            if (stream8 != null) {
                stream8.close();
            }

        }

        try {
            stream9 = new ByteArrayOutputStream();

            for(int index = 0; index < game.achievements.length; ++index) {
                StreamUtil.write(stream9, game.achievements[index].state == 1);
            }

            game.saveData.records[GameScreen.saveOffset + 17] = stream9.toByteArray();
        } finally {
            if (stream9 != null) {
                stream9.close();
            }

        }

        // One commit after all records are in place, so the records in one save come from the same
        // moment.
        game.commitSave();
    }

    public final void drawOverlay(Canvas2 canvas) {
        // Nothing is drawn once fadeCount reaches 80.
        if (this.fadeCount < 80) {
            // Read once so every branch in this frame sees the same placing state.
            boolean placingNow = this.placing;
            // tileGrid rows are indexed by y and columns by x, so x is checked against the row
            // length and y against the row count.
            if (placingNow && cursorTile[0] >= 0 && cursorTile[0] < game.tileGrid[0].length && cursorTile[1] >= 0 && cursorTile[1] < game.tileGrid.length) {
                TileInfo info = TownMap.getCell(cursorTile[0], cursorTile[1]).getLayer().getTileInfo();
                // A tile whose category kind is 7 and lacks flag 64 gets no highlight. Empty tiles
                // do get one.
                if (!(info != null && info.getCategory().kind == 7 && !BitUtil.isSet(info.flags, 64))) {
                    this.toScreenPos(TownMap.gridLayer[cursorTile[1]][cursorTile[0]], screenPos);

                    // Draws the same frame on layers 4 to 7.
                    for(int layer = 0; layer < 4; ++layer) {
                        GameScreen.drawRepeatedIcon(canvas, screenPos[0], screenPos[1], game.assets.frames[31], game.assets.images[350], layer + 4);
                    }
                }

                if ((game.controller.state == 0 || game.controller.state == 1 || game.controller.state == 15) && this.ticker.getActive().getKind() == 7 && !this.isBusy()) {
                    if (Shelf.activeSlot != 10) {
                        int slot = Shelf.activeSlot;
                    }

                    Insets insets = Insets.obtain(8);
                    insets.set(10, 10, 10, 10);
                    // The vertical offset works out to screenPos[1] + 39, the same placement as
                    // the icon used in area mode below.
                    ScreenManager.drawIcon(canvas, 31, screenPos[0] + 20, screenPos[1] - 18 + 0 + 57, game.assets.frames[127], 0, 20, insets);
                }
            }

            GameMap area = game.getCurrentArea();
            // Area cursors apply only when not placing, when the cursor lies in the current area,
            // and when its area cell can be resolved into areaCell.
            if (area != null && !placingNow && area.containsPoint(cursorTile) && area.toAreaCell(areaCell)) {
                if (game.cityScreen.mode != 1 && game.cityScreen.mode != 6) {
                    ObjectList tiles = MapTile.tilesAt(areaCell[0], areaCell[1], area);
                    if (tiles.count > 0) {
                        boolean showCursor;
                        MapTile tile;
                        // a lone tile flagged 2048 with variant 2 gets no cursor
                        if (tiles.count == 1 && BitUtil.isSet((tile = (MapTile)tiles.elements[0]).getInfo().flags, 2048) && tile.getInfo().variant == 2) {
                            showCursor = false;
                        } else {
                            showCursor = true;
                        }

                        if (showCursor) {
                            CityScreen.drawTileCursor(canvas, areaCell[0], areaCell[1], true, 0, false, game.cityScreen.highlight);
                        }
                    }
                } else if (!this.isBusy()) {
                    // cornerGrid holds one point per 2x2 block of area cells. An odd x moves right
                    // and down by half a cell, and an odd y moves right and up. For example, cell
                    // (3, 5) starts from corner (1, 2) and ends 40 px right with no vertical
                    // change.
                    this.toScreenPos(area.cornerGrid[areaCell[1] / 2][areaCell[0] / 2], screenPos);
                    if (areaCell[0] % 2 == 1) {
                        screenPos[0] += 20;
                        screenPos[1] += 10;
                    }

                    if (areaCell[1] % 2 == 1) {
                        screenPos[0] += 20;
                        screenPos[1] -= 10;
                    }

                    Insets insets = Insets.obtain(8);
                    insets.set(10, 10, 10, 10);
                    ScreenManager.drawIcon(canvas, 31, screenPos[0] + 20, screenPos[1] - 22 + 61, game.assets.frames[127], 0, 20, insets);
                }
            }

            GameObject active = GameTicker.getInstance().getActive();
            if (active.getKind() == 6 || active.getKind() == 7) {
                // The kind-6 cursor is drawn 10 px higher than the kind-7 cursor.
                this.toScreenPos(cursorPoint, screenPos);
                int offsetY;
                if (active.getKind() == 6) {
                    offsetY = -10;
                } else {
                    offsetY = 0;
                }

                boolean blocked;
                if (placingNow) {
                    if (game.controller.state == 1 || game.controller.state == 15) {
                        // State 1 checks the unit being placed, and state 15 checks the previously
                        // placed unit. Other placing states never show the blocked mark.
                        TileInfo target = game.controller.state == 1 ? TileInfo.targetUnit : TileInfo.lastUnit;
                        blocked = !TownMap.isInside(cursorTile[0], cursorTile[1]) || !Controller.canPlaceAt(target, cursorTile);
                    } else {
                        blocked = false;
                    }
                } else if (game.cityScreen.mode == 1) {
                    blocked = !game.getCurrentArea().isInside(cursorTile[0], cursorTile[1]) || !CityScreen.canPlace(CityScreen.getSelectedItem(), game.getCurrentArea(), false);
                } else {
                    blocked = false;
                }

                if (blocked) {
                    // The blocked mark is centred about 11 px up and left of the cursor point. It
                    // is drawn first so the cursor image lands on top of it.
                    canvas.drawImage(game.assets.images[142], screenPos[0] - 11, screenPos[1] - 11 + offsetY);
                }

                canvas.drawImage(game.assets.images[80], screenPos[0], offsetY + screenPos[1]);
            }
        }
    }

    /**
     * When requirements are disabled, this always returns true. Otherwise stats[15] must reach the
     * amount, and an equal value counts as met.
     */
    public final boolean meetsRequirement(int amount) {
        return !TileInfo.requirementsEnabled || this.stats[15] >= amount;
    }
}
