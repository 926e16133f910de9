package app.game;

import app.core.GameScreen;
import app.map.GameMap;
import app.map.MapObjects;
import app.map.MapTile;
import app.map.PathNode;
import app.model.Piece;
import app.model.ShopItem;
import app.model.Tools;
import kairo.android.engine.base.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.ui.UiLayer;
import kairo.android.util.Flags;
import kairo.android.util.ObjectList;

// Paints the city view and its overlays. These members are declared in other parts of the class:
//   private int getHorizontalPercent()
//   private int getVerticalPercent()
//   public static Tools getSelectedItem()
//   private ShopItem getCurrentTeam()
//   private ObjectList collectNeighbors(int, int)
//   the draw helpers drawPathMarker, drawBuildingGhost, drawCursorFrame, drawToolFootprint and drawTileFrame
//   public static int stageLayout
public final class CityScreen extends GameForm {
    public static final int[][] MODE_PARAMS = { {18, 8}, {0, 3}, {0, 3}, {0, 0}, {0, 0}, {18, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0} };

    public static int viewX = 0;

    public static int viewY = 0;

    public static int viewWidth = 240;

    /**
     * Computed once at class initialization from the values these statics hold at that moment.
     * Later changes to viewWidth, viewY or stageLayout do not update it.
     */
    public static int viewHeight = viewWidth - viewY - CityScreen.stageLayout;

    /**
     * Static scratch array shared by all instances. It only holds a meaningful position right
     * after toScreenCoords or locateTile fills it.
     */
    private static int[] tmpPos = new int[2];

    public static int sharedState = 0;

    public static int sharedValue = 0;

    public static GameScreen game;

    public boolean active = true;

    private Canvas2 hintPanel;

    private Image camera;

    public UiLayer renderer;

    public MapCursor cursor2;

    public MapObjects cityModel;

    public int mode;

    public int kind;

    public int[] cellIndices = new int[((int) (2))];

    public int[] cellCoords = new int[((int) (2))];

    public int anim;

    public MapPoint bufferB = new MapPoint();

    public int baseTop;

    public boolean dirty;

    public int colCount;

    public boolean hovered;

    private int spareValue;

    public boolean done;

    public int hintCount;

    public int tick;

    public int cellScale;

    public int costLimit;

    public long startTime;


    /**
     * Paints one frame of the city into an offscreen canvas, then copies it to the target canvas.
     * The view is temporarily resized to the percent-based size while drawing. Overlays depend on
     * mode: 0 shows the hover status panel, 1 the tool placement previews by Tools.placeMode, and
     * 6 the shop item target.
     */
    private void paintMap(Canvas2 canvas) {
        // viewWidth and viewHeight are shared statics. They are saved here so the finally block
        // can put them back after the temporary percent size below.
        int savedWidth = CityScreen.viewWidth, savedHeight = CityScreen.viewHeight;
        // Falls back to the target canvas when no offscreen canvas can be obtained.
        Canvas2 canvas2 = canvas;
        try {
            canvas2 = renderer.obtain(hintPanel);
            // Everything below converts map positions with this temporary view, so setView and the
            // clip must come before any drawing.
            CityScreen.viewWidth = getHorizontalPercent();
            CityScreen.viewHeight = getVerticalPercent();
            MapObjects.setView(viewX, CityScreen.viewY, CityScreen.viewWidth, CityScreen.viewHeight);
            canvas2.setClip((float) (viewX), (float) (CityScreen.viewY), (float) (CityScreen.viewWidth),
                    (float) (CityScreen.viewHeight));
            // Paired with flushPending further down. The stage, the city model and the hover ghost
            // are drawn between the two calls.
            game.clearPending();
            game.getCurrentStage().draw(canvas2);
            cityModel.drawAll(game.getCurrentStage());
            if (mode == 0) {
                GameMap gameMap = game.getCurrentStage();
                // The hover preview only appears while elapsedTicks is below 80. hoverTile is in
                // half-cell units: pointGrid is indexed by hoverTile / 2, and the parity picks the
                // quarter inside the cell.
                if (gameMap.containsHalf(MapObjects.hoverTile) && cityModel.elapsedTicks < 80) {
                    ObjectList objectList = MapTile.tilesAt(MapObjects.hoverTile[0],
                            MapObjects.hoverTile[1], gameMap);
                    // The j1 == 0 condition stops the loop after the first tile at the hover
                    // position, so stacked tiles never get a ghost.
                    for (int j1 = 0; j1 < objectList.size && j1 == 0; j1++) {
                        MapTile mapTile = (MapTile) (objectList.items[j1]);
                        for (int l = 0; l < mapTile.occupied.size; l++) {
                            PathNode pathNode = (PathNode) (mapTile.occupied.items[l]);
                            drawPathMarker(canvas2, pathNode.position[0],
                                    pathNode.position[1], false, 1, true, colCount);
                        }

                        if (Flags.isSet((mapTile.getType()).flags, 0x4000)) {
                            MapObjects.toScreenCoords(gameMap.pointGrid[MapObjects.hoverTile[1] / 2][MapObjects.hoverTile[0] / 2],
                                    cellIndices);
                            // Half-cell offset: an odd x adds (+20, +10) and an odd y adds (+20,
                            // -10). For example, hoverTile (3, 5) uses pointGrid[2][1] shifted by
                            // (+40, 0). The same rule repeats throughout this method.
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }

                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }

                            drawBuildingGhost(
                                    canvas2,
                                    cellIndices[0],
                                    cellIndices[1],
                                    mapTile.rotation,
                                    mapTile.getType(),
                                    true);
                        }
                    }

                }
            }

            // Z-sorted objects, characters and the foreground are drawn after the hover ghost and
            // path markers, so they cover those.
            game.flushPending();
            game.drawZSortObjects(canvas2);
            GameMap gameMap1 = game.getCurrentStage();
            for (int i1 = 0; i1 < gameMap1.getCharacters().size; i1++) {
                ((MapTile) (gameMap1.getCharacters().items[i1])).draw(canvas2, gameMap1);
            }

            gameMap1.drawForeground(canvas2);
            if (mode == 0) {
                // In mode 0 the effects go under the status panel. In modes 1 and 6 they are drawn
                // after the overlays, on top of them.
                cityModel.drawEffects(canvas2);
                GameMap gameMap2 = game.getCurrentStage();
                if (gameMap2.containsHalf(MapObjects.hoverTile)) {
                    ObjectList objectList1 = MapTile.tilesAt(MapObjects.hoverTile[0],
                            MapObjects.hoverTile[1], gameMap2);
                    for (int j1 = 0; j1 < objectList1.size; j1++) {
                        MapTile mapTile1 = (MapTile) (objectList1.items[j1]);
                        // A statusIndex of -1 means the type has no status panel. Only the first
                        // tile at the hover position is considered.
                        if ((mapTile1.getType()).statusIndex != -1 && j1 == 0) {
                            MapObjects.locateTile(mapTile1.getPosition(), tmpPos);
                            // The -20 is added back as +20 in every use below, so the panel
                            // centres on the position from locateTile.
                            tmpPos[0] -= 20;
                            tmpPos[1] -= 20;
                            int i2 = mapTile1.getProgress();
                            int j2 = mapTile1.getStatusFrame();
                            // Frame set 11 is used while the tile has a delay and 10 otherwise.
                            // The digits also drop by 1 pixel (l) when there is no delay.
                            int k = mapTile1.delay > 0 ? 11 : 10;
                            int[] ai1 = game.spriteSheet.frames[k].getFrame(0, 0);
                            int l = mapTile1.delay > 0 ? 0 : 1;
                            // i3 is the panel width: 17 plus the digit count times the glyph width
                            // ai1[4]. For example, a 4-digit value with 6-pixel glyphs gives 17 +
                            // 24 = 41, so the panel starts 20 pixels left of centre.
                            int i3 = 17 + GameScreen.countDigits(
                                    mapTile1.getValue(true)) * ai1[4];
                            int j3, k3;
                            // Status frames 3 and up come from the second image and frame set,
                            // renumbered from 0. For example, frame 4 becomes frame 1 of image
                            // 560.
                            if (j2 >= 3) {
                                j2 -= 3;
                                j3 = 560;
                                k3 = 120;
                            } else {
                                j3 = 509;
                                k3 = 97;
                            }
                            GameScreen.drawFrame(
                                    canvas2,
                                    tmpPos[0] + 20 - i3 / 2,
                                    tmpPos[1] - 32 - 3,
                                    game.spriteSheet.frames[k3],
                                    game.spriteSheet.images[j3],
                                    j2);
                            long l1 = mapTile1.getValue(true);
                            // The number is anchored at the panel's right edge, x = centre + i3 /
                            // 2.
                            game.drawNumber(
                                    canvas2,
                                    k,
                                    l1,
                                    tmpPos[0] + 20 + i3 / 2,
                                    l + (tmpPos[1] - 32),
                                    0,
                                    4);
                            if (Flags.isSet((mapTile1.getType()).flags, 8)) {
                                int k1 = 0;
                                // The bar width is 3 pixels per full 10 progress, minus 1. For
                                // example, progress 40 gives 4 * 2 + 3 = 11, and progress 100
                                // gives 29, which fills the 31-pixel frame inside its 1-pixel
                                // border. Progress below 10 leaves the width at 0.
                                int l2 = i2 / 10;
                                if (l2 > 0) {
                                    k1 = l2 * 2;
                                    k1 += (l2 - 1) * 1;
                                }

                                canvas2.drawRegion(game.spriteSheet.images[424],
                                        tmpPos[0] + 20 - 15,
                                        tmpPos[1] - 32 + 14, 0, 0, 31, 5);
                                canvas2.drawRegion(game.spriteSheet.images[424],
                                        tmpPos[0] + 20 - 15 + 1,
                                        tmpPos[1] - 32 + 14 + 1, 1, 5, k1, 3);
                            }

                            // The gauge value is scaled from 0..gauge[2] onto 0..31 pixels, the
                            // same width as the bar frame. Half the maximum gives about half of
                            // 31.
                            int x1 = GameScreen.scaleValue(mapTile1.gauge[1], 0,
                                    mapTile1.gauge[2], 0, 31, true);
                            canvas2.setColor(Canvas2.rgb(255, 84, 84));
                            canvas2.fillLine(tmpPos[0] + 20 - 15,
                                    tmpPos[1] - 32 + 13, x1, 1.0f);
                        }
                    }

                }
            } else if (mode == 1) {
                // Direction arrows show while key 27 is held on a hovered cell before the action
                // is done. costLimit counts the frames the key has been held.
                if (mode == 1 && profile.isDown(27) && !done && hovered) {
                    costLimit++;
                    GameMap gameMap3 = game.getCurrentStage();
                    int ai3[] = MapObjects.hoverTile;
                    if (gameMap3.containsHalf(ai3)) {
                        int k2 = 255;
                        // Full opacity for the first 20 held frames. After that, fadeValue takes
                        // the alpha from 255 toward 0 over 20 more frames, and the arrows stop
                        // once it reaches 0.
                        if (costLimit > 20) {
                            k2 = GameScreen.fadeValue(255, 0, 20, costLimit - 20, 0);
                        }

                        if (k2 > 0) {
                            canvas2.setAlphaMode(1, k2);
                            MapObjects.toScreenCoords(
                                    gameMap3.pointGrid[ai3[1] / 2][ai3[0] / 2],
                                    cellCoords);
                            // The arrows are placed around the cell centre, 40 pixels right and 20
                            // down from the grid point, one per diagonal (frames 0 to 3).
                            int i4 = cellCoords[0] + 40;
                            int k4 = cellCoords[1] + 20;
                            game.spriteSheet.draw(canvas2, i4 + 60, k4 - 30, 125, 0);
                            game.spriteSheet.draw(canvas2, i4 + 60, k4 + 30, 125, 1);
                            game.spriteSheet.draw(canvas2, i4 - 60, k4 + 30, 125, 2);
                            game.spriteSheet.draw(canvas2, i4 - 60 - 2, k4 - 30 - 7, 125, 3);
                            canvas2.resetAlphaMode();
                        }
                    }

                    // Edge hints show when the pointer is within 24 pixels of a view edge. The
                    // bottom edge sits 22 pixels above viewHeight.
                    int i2_2 = profile.pointerX;
                    int j2_2 = profile.posY;
                    int k2_2 = CityScreen.viewHeight - 22;
                    if (j2_2 < CityScreen.viewY + 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                viewX,
                                CityScreen.viewY,
                                game.spriteSheet.frames[123],
                                0,
                                CityScreen.viewWidth,
                                -1);
                        game.spriteSheet.draw(canvas2,
                                viewX + CityScreen.viewWidth / 2, CityScreen.viewY, 124, 0);
                    }

                    if (i2_2 > viewX + CityScreen.viewWidth - 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                viewX + CityScreen.viewWidth,
                                CityScreen.viewY,
                                game.spriteSheet.frames[123],
                                1,
                                -1,
                                k2_2);
                        game.spriteSheet.draw(canvas2,
                                viewX + CityScreen.viewWidth, CityScreen.viewY + k2_2 / 2, 124, 1);
                    }

                    if (j2_2 > CityScreen.viewY + k2_2 - 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                viewX,
                                CityScreen.viewY + k2_2,
                                game.spriteSheet.frames[123],
                                2,
                                CityScreen.viewWidth,
                                -1);
                        game.spriteSheet.draw(canvas2,
                                viewX + CityScreen.viewWidth / 2, CityScreen.viewY + k2_2, 124, 2);
                    }

                    if (i2_2 < viewX + 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                viewX,
                                CityScreen.viewY,
                                game.spriteSheet.frames[123],
                                3,
                                -1,
                                k2_2);
                        game.spriteSheet.draw(canvas2,
                                viewX, CityScreen.viewY + k2_2 / 2, 124, 3);
                    }
                }

                if (Tools.placeMode == 0) {
                    int ai5[] = MapObjects.pendingCost;
                    if (game.getCurrentStage().contains(ai5)) {
                        Tools mapPiece = CityScreen.getSelectedItem();

                        // Maps the tool direction to the index of the neighbouring cell.
                        int dir = Tools.direction;
                        // This gives 0 and 2 swapped and 1 and 3 swapped, so the neighbour lies
                        // opposite to Tools.direction. Values outside 0..3 give an index outside
                        // dirs4's 0..3 rows.
                        if (dir == 0 || dir == 2) {
                            dir = 2 - dir;
                        }
                        else {
                            dir = 4 - dir;
                        }

                        // pendingCost indexes pointGrid directly, so it is in whole-cell units,
                        // while the half-cell offsets below still follow hoverTile's parity.
                        int x = ai5[0] + GameScreen.dirs4[dir][0];
                        int y = ai5[1] + GameScreen.dirs4[dir][1];

                        GameMap currMap = game.getCurrentStage();
                        if (currMap.containsAt(x, y))
                        {
                            MapObjects.toScreenCoords(currMap.pointGrid[y][x], cellIndices);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                        }

                        if (currMap.contains(MapObjects.pendingCost)) {
                            MapObjects.toScreenCoords(currMap.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] -= 10;
                            }
                            drawCursorFrame(canvas2, tmpPos[0], tmpPos[1], mapPiece.cursorSize, Tools.direction, false, colCount);
                            // Records the screen position and direction where the cursor frame was
                            // last drawn.
                            Tools.lastPos[0] = tmpPos[0];
                            Tools.lastPos[1] = tmpPos[1];
                            Tools.lastDirection = Tools.direction;
                        }

                        ObjectList affectedTiles = Tools.affectedTiles(mapPiece, Tools.direction, MapObjects.hoverTile[0], MapObjects.hoverTile[1], currMap);
                        for (int j = 0; j < affectedTiles.size; j++) {
                            PathNode node = (PathNode) affectedTiles.items[j];
                            drawPathMarker(canvas2, node.position[0], node.position[1], false, 1, false, colCount);
                        }

                        // Blink: the preview is drawn for 10 frames out of every 20 ticks.
                        if (tick % 20 < 10) {
                            MapObjects.toScreenCoords(currMap.pointGrid[ai5[1]][ai5[0]], cellIndices);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            drawToolFootprint(canvas2, cellIndices[0], cellIndices[1], Tools.direction, mapPiece);
                            int k = Tools.direction;
                            int l = mapPiece.pieceIndex;
                            Piece.drawPiece(canvas2, cellIndices[0], cellIndices[1], k, game.walls[l], null, Tools.direction);
                            // 0x1000 and 4096 are the same flag. With it set, the shown number is
                            // the piece's own count; otherwise it is Tools.current.amount.
                            if (Flags.isSet(mapPiece.flags, 0x1000) || mapPiece.hasCount()) {
                                int[] ai7 = game.effectSheet.frames[game.walls[l].bankIndex].getFrame(0, 0);
                                int l1 = ai7[4];
                                int i2 = ai7[5];
                                long l2 = Flags.isSet(mapPiece.flags, 4096) ? mapPiece.count : Tools.current.amount;
                                game.drawCount(canvas2,
                                        l1 + cellIndices[0] + 7,
                                        29 + cellIndices[1] - i2 - 1, l2, 10, 4);
                            }

                        }

                    }

                } else if (Tools.placeMode == 1) {
                    Tools mapPiece1 = CityScreen.getSelectedItem();
                    GameMap gameMap4 = game.getCurrentStage();
                    int ai6[] = MapObjects.pendingCost;
                    if (game.getCurrentStage().contains(ai6)) {
                        int localRotation = Tools.direction;
                        if (gameMap4.contains(MapObjects.pendingCost)) {
                            MapObjects.toScreenCoords(gameMap4.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] -= 10;
                            }
                            drawCursorFrame(canvas2, tmpPos[0], tmpPos[1], mapPiece1.cursorSize, localRotation, false, colCount);
                        }

                        if (tick % 20 < 10) {
                            MapObjects.toScreenCoords(gameMap4.pointGrid[ai6[1]][ai6[0]], cellIndices);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            int j1 = mapPiece1.pieceIndex;
                            Piece.drawPiece(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[j1], null, 0);
                        }
                    }

                } else if (Tools.placeMode == 2) {
                    if (tick % 20 < 10) {
                        Tools mapPiece = CityScreen.getSelectedItem();
                        GameMap gameMap5 = game.getCurrentStage();

                        int ai8[] = Tools.dragStart;
                        int ai9[] = MapObjects.hoverTile;
                        // Draws a straight line along the axis with the larger distance.
                        if (java.lang.Math.abs(ai8[1] - ai9[1]) >=
                                    java.lang.Math.abs(
                                            ai8[0] - ai9[0])) {
                            int j3;
                            int k4;
                            // The run is walked from the smaller to the larger coordinate, both
                            // ends included, so dragging in either direction covers the same
                            // cells.
                            if (ai8[1] <= ai9[1]) {
                                k4 = ai8[1];
                                j3 = ai9[1];
                            } else {
                                k4 = ai9[1];
                                j3 = ai8[1];
                            }

                            for (; k4 <= j3; k4++) {
                                // cells.length * 2 is the row count in half-cell units. Only the
                                // running axis is bounds-checked; the fixed axis comes from
                                // dragStart as is.
                                if (k4 >= 0 && k4 <
                                            gameMap5.cells.length * 2) {
                                    MapObjects.toScreenCoords(
                                            gameMap5.pointGrid[k4 / 2][ai8[0] / 2], cellIndices);
                                    // The fixed x comes from dragStart, so its parity comes from
                                    // ai8 here, not from hoverTile.
                                    if (ai8[0] % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] += 10;
                                    }

                                    if (k4 % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] -= 10;
                                    }

                                    int i = mapPiece.pieceIndex;
                                    Piece.drawPiece(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[i], null, 0);
                                }
                            }

                        } else {
                            int l3;
                            int j1;
                            if (ai8[0] <= ai9[0]) {
                                j1 = ai8[0];
                                l3 = ai9[0];
                            } else {
                                j1 = ai9[0];
                                l3 = ai8[0];
                            }

                            for (; j1 <= l3; j1++) {
                                // cells[0].length * 2 is the column count in half-cell units.
                                if (j1 >= 0 && j1 <
                                            gameMap5.cells[0].length * 2) {
                                    MapObjects.toScreenCoords(
                                            gameMap5.pointGrid[ai8[1] / 2][j1 / 2], cellIndices);
                                    if (j1 % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] += 10;
                                    }

                                    // The fixed y comes from dragStart, so its parity comes from
                                    // ai8 here.
                                    if (ai8[1] % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] -= 10;
                                    }

                                    int i1 = mapPiece.pieceIndex;
                                    Piece.drawPiece(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[i1], null, 0);
                                }
                            }

                        }
                    }

                    // In line-drag mode the cursor frame blinks on the same 20-tick cycle as the
                    // pieces.
                    if (tick % 20 < 10) {
                        int ai2[] = MapObjects.pendingCost;
                        if (game.getCurrentStage().contains(ai2)) {
                            MapObjects.toScreenCoords(game.getCurrentStage().pointGrid[ai2[1]][ai2[0]], cellIndices);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }

                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }

                            Tools mapPiece2 = CityScreen.getSelectedItem();
                            drawCursorFrame(canvas2, cellIndices[0], cellIndices[1], mapPiece2.cursorSize, Tools.direction, false, colCount);
                        }

                    }

                } else if (Tools.placeMode == 6) {
                    GameMap gameMap7 = game.getCurrentStage();
                    if (gameMap7.contains(MapObjects.pendingCost)) {
                        MapObjects.toScreenCoords(gameMap7.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                        if (MapObjects.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }

                        if (MapObjects.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }

                        ObjectList objectList2 = MapTile.tilesAt(MapObjects.hoverTile[0], MapObjects.hoverTile[1], game.getCurrentStage());
                        // An empty cell gets a plain frame with size 0 and direction 0. Otherwise
                        // the first tile at the hover position is framed.
                        if (objectList2.size == 0) {
                            drawCursorFrame(canvas2, tmpPos[0], tmpPos[1], 0, 0, false, colCount);
                        } else {
                            drawTileFrame(canvas2, (MapTile) objectList2.items[0],
                                    colCount);
                        }

                    }

                } else if (Tools.placeMode == 7) {
                    GameMap gameMap8 = game.getCurrentStage();
                    if (gameMap8.contains(MapObjects.pendingCost)) {
                        MapObjects.toScreenCoords(gameMap8.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                        if (MapObjects.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }

                        if (MapObjects.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }

                        // In placeMode 7 the footprint and markers come from the tool of the
                        // object being moved, not from the selected item.
                        Tools mapPiece3 = Tools.moving.getTool();
                        drawCursorFrame(canvas2, tmpPos[0], tmpPos[1], mapPiece3.cursorSize, Tools.direction, false, colCount);
                        ObjectList objectList3 = Tools.affectedTiles(mapPiece3, Tools.direction, MapObjects.hoverTile[0], MapObjects.hoverTile[1], gameMap8);
                        for (int l3 = 0; l3 < objectList3.size; l3++) {
                            PathNode pathNode1 = (PathNode) (objectList3.items[l3]);
                            drawPathMarker(canvas2, pathNode1.position[0], pathNode1.position[1], false, 1, false, colCount);
                        }

                        if (tick % 20 < 10) {
                            int ai10[] = MapObjects.pendingCost;
                            MapObjects.toScreenCoords(gameMap8.pointGrid[ai10[1]][ai10[0]], cellIndices);
                            if (MapObjects.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (MapObjects.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            drawToolFootprint(canvas2, cellIndices[0], cellIndices[1], Tools.direction, mapPiece3);
                            int i2 = Tools.direction;
                            int j3 = mapPiece3.pieceIndex;
                            Piece.drawPiece(canvas2, cellIndices[0], cellIndices[1], i2, game.walls[j3], null, 0);
                        }

                    }

                } else if (Tools.placeMode == 3 ||
                            Tools.placeMode == 4 || Tools.placeMode == 5) {
                    int ai11[] = MapObjects.pendingCost;
                    // Of modes 3 to 5, only mode 5 shows a range, and only when pendingCost lies
                    // on the map.
                    if (Tools.placeMode == 5 && game.getCurrentStage().contains(ai11)) {
                        Tools.drawRange(canvas2, MapObjects.hoverTile);
                    }

                    GameMap gameMap10 = game.getCurrentStage();
                    if (gameMap10.contains(MapObjects.pendingCost)) {
                        MapObjects.toScreenCoords(
                                gameMap10.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                        if (MapObjects.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }
                        if (MapObjects.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }
                        ObjectList objectList5 = MapTile.tilesAt(MapObjects.hoverTile[0], MapObjects.hoverTile[1], game.getCurrentStage());
                        if (objectList5.size == 0) {
                            drawCursorFrame(canvas2, tmpPos[0], tmpPos[1], 0, 0, false, colCount);
                        } else {
                            drawTileFrame(canvas2, (MapTile) objectList5.items[0],
                                    colCount);
                        }

                    }

                }

                cityModel.drawEffects(canvas2);
            } else if (mode == 6) {
                ShopItem shopItem = getCurrentTeam();
                int ai12[] = MapObjects.pendingCost;
                GameMap gameMap11;
                if (game.getCurrentStage().contains(ai12)) {
                    gameMap11 = game.getCurrentStage();
                    MapObjects.toScreenCoords(gameMap11.pointGrid[ai12[1]][ai12[0]], cellIndices);
                    if (MapObjects.hoverTile[0] % 2 == 1) {
                        cellIndices[0] += 20;
                        cellIndices[1] += 10;
                    }
                    if (MapObjects.hoverTile[1] % 2 == 1) {
                        cellIndices[0] += 20;
                        cellIndices[1] -= 10;
                    }
                    if (gameMap11.contains(MapObjects.pendingCost)) {
                        MapObjects.toScreenCoords(gameMap11.pointGrid[MapObjects.pendingCost[1]][MapObjects.pendingCost[0]], tmpPos);
                        if (MapObjects.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }
                        if (MapObjects.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }
                        if (shopItem.requirement != 3 && shopItem.requirement != 4) {
                            int requirement = shopItem.requirement;
                        }

                        // Frames 4 to 7 are all drawn at the same cursor point.
                        for (int j3 = 0; j3 < 4; j3++) {
                            GameScreen.drawFrame(
                                    canvas2,
                                    tmpPos[0],
                                    tmpPos[1],
                                    game.spriteSheet.frames[31],
                                    game.spriteSheet.images[350],
                                    j3 + 4);
                        }

                    }
                    // For requirements 3, 4 and 5, every position returned by collectNeighbors
                    // gets a marker. These positions are in half-cell units like hoverTile.
                    if (shopItem.requirement == 3 || shopItem.requirement == 4 || shopItem.requirement == 5) {
                        ObjectList objectList7 = collectNeighbors(MapObjects.hoverTile[0], MapObjects.hoverTile[1]);
                        for (int j1 = 0; j1 < objectList7.size; j1++) {
                            int ai13[] = (int[]) objectList7.items[j1];
                            MapObjects.toScreenCoords(gameMap11.pointGrid[ai13[1] / 2][ai13[0] / 2], cellIndices);
                            // The offsets start from zero and then follow the same parity rule: an
                            // odd x adds (+20, +10) and an odd y adds (+20, -10).
                            int l2 = 0;
                            int j3 = 0;
                            if (ai13[0] % 2 == 1) {
                                l2 = 20;
                                j3 = 10;
                            }
                            if (ai13[1] % 2 == 1) {
                                l2 += 20;
                                j3 -= 10;
                            }
                            GameScreen.drawFrame(
                                    canvas2,
                                    l2 + cellIndices[0],
                                    j3 + cellIndices[1],
                                    game.spriteSheet.frames[68],
                                    game.spriteSheet.images[410], 0);
                        }

                    }
                    // This blink is timed by colCount, not by tick.
                    if (colCount % 20 < 10) {
                        MapObjects.toScreenCoords(gameMap11.pointGrid[ai12[1]][ai12[0]], cellIndices);
                        if (MapObjects.hoverTile[0] % 2 == 1) {
                            cellIndices[0] += 20;
                            cellIndices[1] += 10;
                        }
                        if (MapObjects.hoverTile[1] % 2 == 1) {
                            cellIndices[0] += 20;
                            cellIndices[1] -= 10;
                        }
                        // Requirement 1 uses the rotation of the first tile at the hover position,
                        // or 0 when the cell is empty. The rotation picks both the offset and the
                        // frame.
                        if (shopItem.requirement == 1) {
                            int j1 = 0;
                            ObjectList objectList8 = MapTile.tilesAt(MapObjects.hoverTile[0], MapObjects.hoverTile[1], gameMap11);
                            if (objectList8.size > 0) {
                                j1 = ((MapTile) objectList8.items[0]).rotation;
                            }
                            GameScreen.drawFrame(
                                    canvas2,
                                    cellIndices[0] + Piece.nameOffsets[j1][0],
                                    cellIndices[1] + Piece.nameOffsets[j1][1],
                                    game.spriteSheet.frames[76],
                                    game.spriteSheet.images[419],
                                    j1);
                        } else {
                            // Any other requirement draws the item icon at MapObjects.cursor,
                            // shifted up and left by (-7, -17).
                            MapObjects.toScreenCoords(MapObjects.cursor, tmpPos);
                            MapObjects.drawItemIcon(canvas2, tmpPos[0] - 7, tmpPos[1] - 7 - 10,
                                    ShopItem.slotIds[shopItem.kind], shopItem.category);
                        }
                    }
                }
                cityModel.drawEffects(canvas2);
            }

            // The overlay is drawn last so it sits above every mode-specific layer.
            game.drawOverlay(canvas2);
            canvas2.flush();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        } finally {
            // This block runs on every path, even when obtain failed and canvas2 is still the
            // target canvas. That way the view statics always return to their saved values.
            renderer.release(canvas2);
            CityScreen.viewWidth = savedWidth;
            CityScreen.viewHeight = savedHeight;
            MapObjects.setView(viewX, CityScreen.viewY, CityScreen.viewWidth, CityScreen.viewHeight);
            // This runs after the restore, so the copy uses the restored view size for one
            // rectangle and the percent size for the other.
            canvas.drawImage(camera, viewX, CityScreen.viewY, CityScreen.viewWidth,
                    CityScreen.viewHeight, viewX, CityScreen.viewY, getHorizontalPercent(), getVerticalPercent());
        }
    }

}
