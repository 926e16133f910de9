package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.game2.ScreenManager;
import app.model.Achievement;
import app.model.Building;
import app.model.Card;
import app.model.Job;
import app.model.Piece;
import app.model.Shelf;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import app.model.Unit;
import app.model.Upgrade2;
import kairo.android.engine.math.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class BattleScreen {
    public static GameScreen game;

    public static City[] units;

    public static MapPoint cursorPoint;
    public static MapPoint cursor;

    private static int[] tempA = new int[2];

    // Tier thresholds, in ascending order.
    public static final int[] levelThresholds2 = { 50, 100, 150, 250, 400, 600, 1000 };

    private static MapPoint tmpPoint = new MapPoint();
    private static int[] scratchCell = new int[2];

    public UiLayer background;

    public MapPoint cameraRotation;

    public int elapsedTicks;

    public int mode2;

    public ObjectList resources;

    public int flagsHigh;

    public float scale;

    public int moveStep;

    /**
     * Draws sprite 100 and sweeps two blended bands across it; the sweep
     * repeats every 66 ticks.
     */
    private static void drawMarks(Canvas2 canvas, int offsetX, int offsetY, int scrollY, int frame) {
        GameScreen.drawSpriteLayer(canvas, offsetX, offsetY, BattleScreen.game.spriteSheet.animations[100], BattleScreen.game.spriteSheet.images[459], frame);
        // Java's remainder keeps the sign, so a scrollY below 20 gives a negative phase. pos is
        // then negative and the left crop below trims the band. For example, scrollY 20 gives
        // phase 0 and pos -8.
        int phase = (scrollY - 20) % 66;
        int[] sizes = BattleScreen.game.spriteSheet.animations[100].frameData(frame, 0);
        int tint = sizes[5];
        // Each band: edge width, middle width, draw count, alpha.
        int[][] segments = { { 1, 4, 1, 128 }, { 1, 2, 5, 255 } };
        int rowBase = phase - 2;
        for (int s = 0; s < segments.length; s++) {
            int[] seg = segments[s];
            int pos = rowBase * 4;
            // Width eases from the edge value to the middle value and back.
            int len = 0;
            if (pos <= sizes[4] / 2) {
                len = GameScreen.easeInterpolate(seg[0], seg[1], sizes[4] / 2, pos, 0);
            }
            // At exactly half the span both branches run, and this second value is the one kept.
            if (pos >= sizes[4] / 2) {
                len = GameScreen.easeInterpolate(seg[1], seg[0], sizes[4] / 2, pos - sizes[4] / 2, 0);
            }
            // Centre the draw, then clamp it inside its sheet cell.
            int dx = sizes[6] + offsetX + pos - len / 2;
            int dy = offsetY + sizes[7];
            int sx = pos + sizes[2] - len / 2;
            int w = sizes[3];
            if (sx < sizes[2]) {
                int d = sizes[2] - sx;   // crop what hangs off the left
                sx += d;
                dx += d;
                len -= d;
            }
            if (sx + len > sizes[2] + sizes[4]) {
                len = sizes[2] + sizes[4] - sx;   // ...and off the right
            }
            // A band cropped to nothing, or pushed wholly off one side, is skipped so the blend
            // mode is never changed for an empty draw.
            if (len > 0) {
                // Draw blended, then restore the normal mode.
                canvas.setBlend(1, seg[3], 255);
                for (int k = 0; k < seg[2]; k++) {   // repeat for the stacked copies
                    canvas.drawRegion(BattleScreen.game.spriteSheet.images[sizes[1]], dx, dy, sx, w, len, tint);
                }
                canvas.setBlend(0, 255, 255);
            }
        }
    }

    /**
     * Places a point at the centre of the given 50-unit cell.
     */
    public static void bindRoom(int[] values, MapPoint point) {
        // Cell (2, 3) gives x 125 and z 175.
        point.x = values[0] * 100.0F / 2.0F + 25.0F;
        point.z = values[1] * 100.0F / 2.0F + 25.0F;
    }

    /**
     * Converts cell values to a point and that point to 100-unit cell coordinates.
     */
    public static void mergeRates(int[] values, int[] out) {
        // Writes through the shared tmpPoint, overwriting whatever it held.
        toIsoPoint(values, tmpPoint);
        vectorToCell(tmpPoint, out);
    }

    /**
     * Returns the size for a kind in a shared array: 8 by 7 for kinds 0 to 3,
     * 16 by 16 otherwise.
     */
    public static int[] sizeFor(int kind) {
        // Every kind except 0 to 3 ends up 16 by 16.
        if (kind != 0 && kind != 1 && kind != 2 && kind != 3) {
            if (kind != 5 && kind != 8 && kind != 4 && kind != 7 && kind != 6 && kind != 9) {
                if (kind != 10 && kind != 11) {
                    tempA[0] = 16;
                    tempA[1] = 16;
                } else {
                    tempA[0] = 16;
                    tempA[1] = 16;
                }
            } else {
                tempA[0] = 16;
                tempA[1] = 16;
            }
        } else {
            tempA[0] = 8;
            tempA[1] = 7;
        }
        // Returns the same shared array on every call, so a caller must read or copy it before the
        // next call.
        return tempA;
    }

    /**
     * Converts a point to 100-unit cell coordinates.
     */
    public static void vectorToCell(MapPoint point, int[] out) {
        // The cast truncates toward zero, so x from -99 to 99 all land in cell 0.
        out[0] = (int) (point.x / 100.0F);
        out[1] = (int) (point.z / 100.0F);
    }

    /**
     * Draws the first unit entry at the given position, with both draw flags set.
     */
    public static void clearSlot(Canvas2 canvas, int x, int y) {
        // units stays null until initLevelData has run. The entry is re-set from its own fields
        // before drawing, and its state goes back to 0 afterwards.
        if (units != null) {
            units[0].setup(units[0].originX, units[0].originY, units[0].sizeX, units[0].sizeY, units[0].variant);
            units[0].draw(canvas, x, y, true, true);
            units[0].state = 0;
        }
    }

    /**
     * Moves the view by the held directions, or by a drag near the screen edge.
     * With no direction held, eases out the leftover velocity of the camera
     * controller (when busy) or of the display handler.
     */
    private void setBusy(boolean busy) {
        cameraRotation.set(0.0F, 0.0F, 0.0F);
        // Held directions, extended below by a drag near the screen edge.
        boolean top = background.isHeld(131072);
        boolean bottom = background.isHeld(524288);
        boolean left = background.isHeld(65536);
        boolean right = background.isHeld(262144);
        boolean edgePad = false;
        ScreenManager input = ScreenManager.getInstance();
        if (game.displayHandler.mode == 1) {
            if (input.isPressed(27)) {
                if (!game.displayHandler.blocked) {
                    if (game.displayHandler.edgeScroll) {
                        int pointerX = input.touchX;
                        int pointerY = input.touchY;
                        int panel = CityScreen.panelBase;
                        int field = CityScreen.viewHeight - 22;
                        // Each edge zone is 24 pixels deep. A pointer in a corner sets two
                        // directions and moves diagonally.
                        if (pointerY < CityScreen.offsetY + 24) {
                            top = true;
                        }
                        if (pointerX > panel + CityScreen.frameCounter2 - 24) {
                            right = true;
                        }
                        if (pointerY > CityScreen.offsetY + field - 24) {
                            bottom = true;
                        }
                        if (pointerX < CityScreen.frameCounter2 + 24) {
                            left = true;
                        }
                        edgePad = top || right || bottom || left;
                    }
                }
            }
        }
        // The further the cursor has been moved already, the faster it moves.
        int dx;
        int step;
        // Tier limits shrink as scale grows while step sizes grow with it. At scale 1, moveStep 0
        // to 3 moves 3 straight or 4 diagonal, up to 20 moves 6 or 8, and beyond that moves 12 or
        // 10. At scale 0.5 the limits become 6 and 40.
        if (moveStep <= (int) (3.0F / scale)) {
            dx = (int) (3.0F * scale);
            step = (int) (4.0F * scale);
        } else if (moveStep <= (int) (20.0F / scale)) {
            dx = (int) (6.0F * scale);
            step = (int) (8.0F * scale);
        } else {
            dx = (int) (12.0F * scale);
            step = (int) (10.0F * scale);
        }
        int dy;
        // Diagonals move twice as far across as along. A step of 8 gives (8, 4) or (-8, -4).
        if (right && top) {
            dx = step / 1;
            dy = step / 2;
        } else if (right && bottom) {
            dx = step / 1;
            dy = -step / 2;
        } else if (left && top) {
            dx = -step / 1;
            dy = step / 2;
        } else if (left && bottom) {
            dx = -step / 1;
            dy = -step / 2;
        } else if (top) {
            dy = dx;
            dx = 0;
        } else if (bottom) {
            dy = 0 - dx;
            dx = 0;
        } else if (right) {
            dy = 0;
        } else if (left) {
            dx = 0 - dx;
            dy = 0;
        } else {
            dy = dx = 0;
        }
        cameraRotation.set(dx, dy, 0.0F);
        cursor.add(cameraRotation);
        // No direction held: ease out the remaining velocity.
        if (dx == 0) {
            if (dy == 0) {
                moveStep = 0;
                MapPoint source = busy ? game.cameraController.velocity : game.displayHandler.buffer;
                MapPoint target = busy ? game.cameraController.smoothed : game.displayHandler.bufferB;
                // Returns with moveStep reset but elapsedTicks left as it was.
                if (source.x == 0.0F && source.z == 0.0F) {
                    return;
                }
                target.add(source);
                // Each idle call divides the velocity by 1.75: 4 becomes about 2.29, then 1.31,
                // then 0.75, then 0.43. That last value is snapped to 0 below.
                source.set(source.x / 1.75F, source.y / 1.75F, source.z / 1.75F);
                if (Math.abs(source.x) < 0.5F) {
                    source.x = 0.0F;
                }
                if (Math.abs(source.z) < 0.5F) {
                    source.z = 0.0F;
                }
                // Only the whole-unit part reaches the cursor. The fraction stays in target and
                // carries into the next call. Target's z feeds the cursor's y with the sign
                // flipped.
                int ix = (int) target.x;
                int iy = (int) target.z;
                // Move the whole-unit part over to the cursor.
                target.add(-ix, 0.0F, 0 - iy);
                cursor.add(ix, 0 - iy, 0.0F);
                moveStep++;
                cursorPoint.set(cursor);
                // Velocity remains: keep easing.
                if (source.x != 0.0F || source.z != 0.0F) {
                    if (game.displayHandler.mode == 0) {
                        elapsedTicks = 80;
                    }
                    return;
                }
                elapsedTicks = 0;
                return;
            }
        }
        moveStep++;
        // An edge drag moves cursorPoint by the step itself instead of snapping it to the cursor.
        if (edgePad) {
            elapsedTicks = 0;
            cursorPoint.add(cameraRotation);
        } else {
            elapsedTicks = 0;
            cursorPoint.set(cursor);
        }
    }

    /**
     * Maps a cell onto the 100-unit plane using the 40 by 19 diamond ratio.
     */
    private static void cellToIso(int[] values, MapPoint point) {
        float fx = (float) values[0];
        float fy = (float) values[1];

        // Cell (40, 0) feeds 40 to the x interpolation and 19 to the z one, the top of each input
        // range.
        float isoX = GameScreen.interpolate(fx - fy * 40.0F / 19.0F, 0.0F, 40.0F, 0.0F, 100.0F, false);
        float isoY = GameScreen.interpolate(fy + fx * 19.0F / 40.0F, 0.0F, 19.0F, 0.0F, 100.0F, false);
        point.x = isoX;
        point.y = 0.0F;
        point.z = isoY;
    }

    /**
     * Converts cell values to a point and that point to 50-unit cell coordinates.
     */
    public static void cellToGrid(int[] values, int[] out) {
        toIsoPoint(values, tmpPoint);
        readLayout(tmpPoint, out);
    }

    /**
     * Maps a cell onto the diamond plane and converts the result to tile coordinates.
     */
    public static void divideRates(int[] values, int[] out) {
        // Copies into the shared scratchCell, and writes through the shared tmpPoint as well.
        scratchCell[0] = values[0];
        scratchCell[1] = values[1];
        cellToIso(scratchCell, tmpPoint);
        toTileCoords(tmpPoint, out);
    }

    /**
     * Draws the first unit entry at the given position with the single draw flag set.
     */
    private static void drawPointersFlat(Canvas2 canvas, int x, int y) {
        if (units != null) {
            units[0].setup(units[0].originX, units[0].originY, units[0].sizeX, units[0].sizeY, units[0].variant);
            units[0].drawSimple(canvas, x, y, true);
            units[0].state = 0;
        }
    }

    /**
     * Marks the shelf of every tile, resets the tile states and refreshes the board.
     */
    public static void refreshEntities(Board board) {
        // Unlocking and notifying run in their own pass, so every tile is marked before any state
        // is reset below.
        for (int idx = 0; idx < board.pieces.size; idx++) {
            MapTile tile = (MapTile) board.pieces.items[idx];

            Shelf shelf = tile.getShelf();
            // -1 means the tile has no dialog to unlock.
            if (tile.extra[0] != -1) {
                game.dialogs[tile.extra[0]].unlocked = true;
            }
            shelf.notified = true;
        }

        for (int idx = 0; idx < board.pieces.size; idx++) {
            MapTile tile = (MapTile) board.pieces.items[idx];

            Shelf shelf = tile.getShelf();

            // Stall and card are optional per tile; the shelf is always present.
            shelf.resetState(2, false);
            shelf.activated = false;

            Stall stall = tile.getStall();
            if (stall != null) {
                stall.resetState(2);
                stall.activated = false;
            }

            Card card = tile.getCard();
            if (card != null) {
                card.resetState();
                card.activated = false;
            }
        }

        applyTileModifiers(board);

        Shelf.updateShelves(board, false);

        board.rebuildCache();
        board.refreshView();
    }

    /**
     * Converts a point to 50-unit cell coordinates.
     */
    public static void readLayout(MapPoint point, int[] out) {
        out[0] = (int) (point.x / 50.0F);
        out[1] = (int) (point.z / 50.0F);
    }

    /**
     * Returns the index of the first threshold that is above the value.
     */
    public static int levelIndexFor(int value) {
        for (int i = 0; i < levelThresholds2.length; i++) {
            if (value < levelThresholds2[i]) {
                return i;
            }
        }
        // Past the last threshold, the tier is computed in steps of 100.
        int last = levelThresholds2.length - 1;
        // For any value of 1000 or more the sum is at least 7, so, taking minInt as the smaller of
        // its two arguments, the result is always 6. Below that, 49 gives 0, 50 gives 1 and 999
        // gives 6.
        return GameScreen.minInt(last + (value - (levelThresholds2[last] - 1)) / 100 + 1, last);
    }

    /**
     * Rebuilds the shared templates, lists and limits from the loaded data.
     */
    public static void initLevelData() {
        game.displayHandler.refresh();
        game.cameraController.refresh();

        Piece.initRotations();

        for (int idx = 0; idx < game.walls.length; idx++) {
            game.walls[idx].shape = null;
        }

        for (int idx = 0; idx < game.sprites2.length; idx++) {
            Shelf shelf = game.sprites2[idx];
            shelf.getKind().shape = shelf;
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            // No break here, so the last wall with 4 frames wins. The 5- and 6-frame searches
            // below break and keep the first match. A template with no match keeps the value from
            // any earlier call.
            if (piece.frameCount == 4) {
                Piece.templateOne = piece;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 5) {
                Piece.templateTwo = piece;
                break;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 6) {
                Piece.templateThree = piece;
                break;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 8) {
                Piece.templateFour = piece;
            } else if (piece.frameCount == 9) {
                Piece.templateFive = piece;
            }
        }

        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (BitFlags.has(piece.flags, 16) && BitFlags.has(piece.flags, 32)) {
                Piece.templateSix = piece;
            }
        }

        Piece.imageLarge = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 11) {
                Piece.imageLarge.add(piece);
            }
        }

        Piece.imageTile = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (BitFlags.has(piece.flags, 64)) {
                Piece.imageTile.add(piece);
            }
        }

        Piece.imageSmall = new ObjectList<>();
        Piece.imageTiny = new ObjectList<>();
        for (int idx = 0; idx < game.walls.length; idx++) {
            Piece piece = game.walls[idx];
            if (piece.frameCount == 6) {
                Piece.imageSmall.add(piece);
            } else if (piece.frameCount == 5) {
                Piece.imageTiny.add(piece);
            }
        }

        Building.tileSheetA = new ObjectList<>();
        Building.tileSheetB = new ObjectList<>();
        for (int idx = 0; idx < game.nodes.length; idx++) {
            Building building = game.nodes[idx];
            building.prepare();

            if (building.width != 0) {
                Building.tileSheetA.add(building);
            }

            if (BitFlags.has(building.flags, 128)) {
                Building.tileSheetB.add(building);
            }
        }

        Unit.kindSixUnits = new ObjectList<>();
        for (int index = 0; index < game.cursors.length; index++) {
            Unit unit = game.cursors[index];
            Upgrade2 occupant = unit.getUpgrade();
            if (BitFlags.has(unit.flags, 4)) {
                // These singletons are never reset, so with no match they keep the unit from an
                // earlier load. The kind-6 list is rebuilt each call.
                Unit.flaggedUnit = unit;
            }
            if (occupant.kind == 9) {
                Unit.kindNineUnit = unit;
            }
            if (occupant.kind == 6) {
                Unit.kindSixUnits.add(unit);
            }
            if (occupant.kind == 10) {
                Unit.kindTenUnit = unit;
            }
        }

        ShopItem.iconA = new ObjectList<>();
        ShopItem.iconB = new ObjectList<>();
        ShopItem.iconC = new ObjectList<>();
        for (int index = 0; index < game.badges.length; index++) {
            ShopItem shop = game.badges[index];

            if (shop.category == 0) {
                ShopItem.iconA.add(shop);
            } else if (shop.category == 1) {
                ShopItem.iconB.add(shop);
            } else if (shop.category == 2) {
                ShopItem.iconC.add(shop);
            }
        }

        // Starts at 0, so the limit is the largest ranges[0][1] across dialogs and shelves, and
        // never below 0.
        Shelf.pendingSales = 0;
        for (int index = 0; index < game.dialogs.length; index++) {
            if (Shelf.pendingSales < game.dialogs[index].ranges[0][1]) {
                Shelf.pendingSales = game.dialogs[index].ranges[0][1];
            }
        }
        for (int index = 0; index < game.sprites2.length; index++) {
            if (Shelf.pendingSales < game.sprites2[index].ranges[0][1]) {
                Shelf.pendingSales = game.sprites2[index].ranges[0][1];
            }
        }

        // The five entries are created only once and reused by every later load.
        if (units == null) {
            units = new City[5];
            for (int idx = 0; idx < units.length; idx++) {
                units[idx] = new City();
            }
        }

        // Ends as the highest staff id, or 0 if there are none or all ids are 0 or below.
        Staff.idCounter = 0;
        for (int idx = 0; idx < game.actors.length; idx++) {
            Staff staff = game.actors[idx];
            if (staff.getId() > Staff.idCounter) {
                Staff.idCounter = staff.getId();
            }

            if (BitFlags.has(staff.flags, 32)) {
                Staff.prototype = staff;
            }

            if (BitFlags.has(staff.flags, 64)) {
                Staff.template = staff;
            }
        }

        for (int index = 0; index < game.heroes.length; index++) {
            Job job = game.heroes[index];
            if (job.type == 8) {
                Job.jobOne = job;
            } else if (job.type == 4) {
                Job.jobTwo = job;
            } else if (job.type == 5) {
                Job.jobThree = job;
            } else if (job.type == 6) {
                Job.jobFour = job;
            } else if (job.type == 7) {
                Job.jobFive = job;
            } else if (job.type == 10) {
                Job.jobSix = job;
            } else if (job.type == 11) {
                Job.jobSeven = job;
            }
        }

        for (int idx = 0; idx < game.clerks.length; idx++) {
            Achievement ach = game.clerks[idx];
            if (BitFlags.has(ach.flags, 2)) {
                for (int bit = 0; bit < 8; bit++) {
                    // Checks the masks 4 through 512. Bits 0 to 5 map to slots 0 to 5, and bits 6
                    // and 7 map to slots 8 and 9, so slots 6 and 7 are never written here. A later
                    // achievement overwrites an earlier one's price in the same slot.
                    if (BitFlags.has(ach.flags, 4 << bit)) {
                        int slot = bit == 0 ? 0
                                : bit == 1 ? 1
                                : bit == 2 ? 2 : bit == 3 ? 3 : bit == 4 ? 4 : bit == 5 ? 5 : bit == 6 ? 8 : bit == 7 ? 9 : 0;
                        Achievement.costs[slot] = ach.prices[0];
                    }
                }
            }
        }

        game.computeRates();

        GameScreen.floatTable = GameScreen.makeCurve(GameScreen.limits[0]);
    }
}
