package app.game;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.MapTile;
import app.map.Route;
import app.model.Piece;
import app.model.Resource;
import app.model.Shelf;
import app.model.ShopItem;

import kairo.android.engine.data.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.ui.UiPanel;
import kairo.android.util.Flags;
import kairo.android.util.ObjectList;

public final class CityScreen extends Board {
 public static GameScreen game;
 public int kind;
 public long startTime;
 public boolean done;
 public int level;
 public int mode;
 public static final int[][] actionOffsets = { {18, 8}, {0, 3}, {0, 3}, {0,
   0}, {0, 0}, {18, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}};
 public boolean hovered;
 public boolean pressed;
 public boolean active = true;
 public int cellTotal;
 public static int gridStep = 20;
 public int selectedIndex4 = -1;
 public int anim;
 public MapPoint inputBuffer = new MapPoint();
 public int hoverSlotIndex = -1;
 private int[] dragOffset = new int[2];
 public int panelAlpha;
 public int cursor = -1;
 public static int offsetX = 0;
 public int[] cellIndices = new int[2];
 public int[] cellCoords = new int[2];
 public int[] cellMarks = new int[2];
 public String hintText = "";
 public int colCount;
 public int baseTop;
 public UiLayer renderer;
 public MapCursor cursor2;
 public BattleScreen cityModel;
 public static int offsetY = 0;
 public static int panelBase = 240;
 public static int footerHeight = 20;
 /**
  * This is computed once at class load from the initial offsetY and footerHeight. Later changes to
  * those fields do not update it.
  */
 public static int viewHeight = 240 - CityScreen.offsetY - CityScreen.footerHeight;
 public int tick;
 public boolean dirty;
 public int selectedCol;
 public static int pendingAction = 0;
/** Buffer for temporary position calculations. */
 private static int[] tmpPos = new int[2];
 private static int[] pendingPos = new int[2];
 public static int hoverSlot = 0;
 public static int[] alphaLevels = { 190, 255, 255, 190 };
 public static int[] greenLevels = { 255, 255, 120, 100 };
 public static final int[] shades = { 30, 0, 80, 128 };
 public static final int[] alphaRange = { 0, 255 };
 public static final int[] dotSizes = { 20, 30, 50 };
 public static final int[] markerSizes = { 20, 30, 50 };
 private static int[] scanArea = new int[4];
 private static int dragIndex = 0;
 private static int dragStep = 0;
 private static int[] cursorPos = new int[2];
 private static int[] cursorBuf = new int[2];
 private static int[] lastPos = new int[2];
 private static int[] cameraStart = new int[2];
 private Tile pendingRequest;
 private Tile cancelRequest;
 private UiPanel camera;
 private Canvas2 hintPanel;
 private int hintCount;
 private int busyFlag;
 public int rowCount;
 public int anchorY;
 public static int frameCounter = 0;
 private ObjectList tileBuffer = new ObjectList<>();
 public int frameTicks;
 public int cellScale;
 public MapPoint buffer = new MapPoint();
 public MapPoint bufferB = new MapPoint();
 public ObjectList tileCache = new ObjectList<>();
 public int costLimit;
 private int[] scrollPos = new int[2];
 public static int getCellColor(GameMap map, int x, int y) {
  if (map.isInside(x, y)) {
   // Cells with terrain flag 32 take colCount, other cells take rowCount. Points outside the map
   // give 255.
   return Flags.has(map.cells[y][x].getTerrain().flags, 32) ? 
     game.cityScreen.colCount : game.cityScreen.rowCount;
  }
  return 255;
 }

 public CityScreen() {
  super(6);
 }

 private ShopItem getCurrentTeam() {
  return game.badges[this.kind];
 }

 /**
  * Returns true as soon as any neighbor of the hovered half-cell lies on the path of a tile
  * compatible with the current team.
  */
 private boolean hasConflict() {
  ObjectList list = collectNeighbors(
   BattleScreen.hoverTile[0], BattleScreen.hoverTile[1]);
  ShopItem team = getCurrentTeam();
  GameMap map = game.getCurrentStage();
  for (int i1 = 0; i1 < list.size; i1++) {
   int[] cell = (int[])list.items[i1];
   for (int i2 = 0; i2 < map.characters.size; i2++) {
    MapTile tile = (MapTile)map.characters.items[i2];
    if (isCompatible(tile, team)) {
     int[][] path = tile.getPathCells();
     for (int i3 = 0; i3 < path.length; i3++) {
      if ((path[i3][0] == cell[0]) && 
       (path[i3][1] == cell[1])) {
       return true;
      }
     }
    }
   }
  }
  return false;
 }

 private int getPanelWidth() {
  if (display == null) {
   display = ScreenManager.getDisplay();
  }
  // Displays wider than 240 get a 75-wide panel, others get 60.
  return display.getWidth() > 240 ? 75 : 60;
 }

 private int getScaledViewWidth() {
  // cellScale is a percentage. For example, a width of 480, offsetX of 0 and cellScale of 200 give
  // 240. cellScale must not be zero.
  return (display.getWidth() - offsetX) * 100 / this.cellScale;
 }

 private int getScaledViewHeight() {
  return (display.getHeight() - offsetY) * 100 / this.cellScale;
 }

 public static int getCellColor(GameMap map, int[] cell) {
  return getCellColor(map, cell[0], cell[1]);
 }

 private MapTile placePiece(Shelf shelf, int[] position, int[] compPos, int option, GameMap map, boolean temp) {
  int rotation1 = option;
  Route route = map.cells[position[1]][position[0]];
  if ((shelf.ownerType == 1) && (shelf.zone != 2)) {
   // Half-cell parity picks the quadrant. Odd x with odd y gives 1, odd x with even y gives 2,
   // even x with odd y gives 0, and even x with even y gives 3. For example, (3,4) gives 2.
   int customIdx = compPos[0] % 2 == 1 ? 
    compPos[1] % 2 == 1 ? 1 : 2 :
    compPos[1] % 2 == 1 ? 0 : 3;
   // Quadrant 0 allows only rotations 0 and 3. A rotation facing a missing edge (-1) is swapped
   // for the other one. If both edges are missing, the two checks cancel out and 0 is kept. Any
   // other rotation becomes 0.
   if (customIdx == 0) {
    if ((rotation1 == 0) && (route.edges[0] == -1)) {
     rotation1 = 3;
    }
    if ((rotation1 == 3) && (route.edges[7] == -1)) {
     rotation1 = 0;
    }
    if ((rotation1 != 0) && (rotation1 != 3)) {
     rotation1 = 0;
    }
   } else if (customIdx == 1) {
    rotation1 = 0;
   } else if (customIdx != 2) {
    rotation1 = 3;
   }
  }
  MapTile tile = Shelf.buildTile(
   map, position, compPos, shelf, rotation1, 
   true, true);
  game.playSound(26);
  // A temporary placement only marks the tile state. Counters, highlights, modifiers and stats are
  // left untouched.
  if (temp) {
   tile.setState(1);
  } else {
   if (!shelf.isPaidType()) {
    Shelf.showMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
   }
   int tags = shelf.getMask();
   game.adjustCounter((long) tags, 1);
   updateTileHighlights();
   BattleScreen.applyTileModifiers(map);
   // The counter is read before the increment, so this phase bonus applies only to the first three
   // placements (stats[24] of 0, 1 and 2).
   if (this.cityModel.stats[24] < 3) {
    this.cityModel.addToPhase(Resource.costs[0], 0);
   }
   this.cityModel.stats[24] += 1;
   shelf.markUnlocked();
  }
  return tile;
 }

 public static void paintOwnership(ShopItem item) {
  GameMap map = game.getCurrentStage();
  for (int i1 = 0; i1 < map.cells.length; i1++) {
   for (int i2 = 0; i2 < map.cells[i1].length; i2++) {
    Route route = map.cells[i1][i2];
    // All owner bits are cleared first, so afterwards only tiles compatible with this item leave
    // marks.
    route.ownerMask = Flags.remove(route.ownerMask, 255);
   }
  }
  for (int i1 = 0; i1 < map.characters.size; i1++) {
   MapTile tile = (MapTile)map.characters.items[i1];
   if (isCompatible(tile, item)) {
    int[][] path = tile.getPathCells();
    for (int i2 = 0; i2 < path.length; i2++) {
     int[] pos = path[i2];
     // Uses the same parity-to-quadrant mapping as placePiece.
     int zone = pos[0] % 2 == 1 ? 
      pos[1] % 2 == 1 ? 1 : 2 :
      pos[1] % 2 == 1 ? 0 : 3;
     // Half-cell coordinates halve to the owning cell. For example, (5,2) gives cell (2,1),
     // quadrant 2 and bit 4.
     Route route = map.cells[pos[1] / 2][pos[0] / 2];
     route.ownerMask = Flags.add(route.ownerMask, 1 << zone);
    }
   }
  }
 }

 public static void drawScore(Canvas2 canvas, int x, int y, int stage) {
  GameMap map = game.getStage(stage);
  int total = map.sumStats();
  int score = map.calcComfort();
  canvas.drawImage(game.spriteSheet.images[435], x, y + 0);
  // The larger font is used only when the total exceeds the score.
  int fontSize = total <= score ? 9 : 13;
  game.drawNumber(canvas, fontSize, (long) total, x + 49, y + 4, 
   0, 4);
  GameScreen.drawSpriteLayer(canvas, x + 49, y + 4, 
   game.spriteSheet.sprites[9], game.spriteSheet.images[103], 20);
  game.drawNumber(canvas, 9, (long) score, x + 56, y + 4, 
   0, 1);
 }

 public static void drawSelector(Canvas2 canvas, int x, int y, int shape, int rot, boolean selected, int frame) {
  // Selected selectors draw layers 4 to 7 instead of 0 to 3.
  int selOffset = selected ? 4 : 0;
  if (shape == 0) {
   for (int i1 = 0; i1 < 4; i1++) {
    GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.sprites[31], 
     game.spriteSheet.images[350], i1 + selOffset);
   }
  } else if (shape == 1) {
   for (int i1 = 0; i1 < 4; i1++) {
    int px = x;
    int py = y;
    if (rot == 0) {
     if ((i1 == 1) || (i1 == 2)) {
      px += 20;
      py += 10;
     }
    } else if (rot == 1) {
     if ((i1 == 2) || (i1 == 3)) {
      px -= 20;
      py += 10;
     }
    } else if (rot == 2) {
     if ((i1 == 0) || (i1 == 3)) {
      px -= 20;
      py -= 10;
     }
    } else if (rot == 3) {
     if ((i1 == 0) || (i1 == 1)) {
      px += 20;
      py -= 10;
     }
    }
    GameScreen.drawSpriteLayer(canvas, px, py, 
     game.spriteSheet.sprites[31], 
     game.spriteSheet.images[350], i1 + selOffset);
   }
  } else if (shape == 2) {
   for (int i1 = 0; i1 < 4; i1++) {
    int px2 = x;
    int py = y;
    if (i1 == 0) {
     px2 += 20;
     py -= 10;
    } else if (i1 == 1) {
     px2 += 40;
     py += 0;
    } else if (i1 == 2) {
     px2 += 20;
     py += 10;
    }
    GameScreen.drawSpriteLayer(canvas, px2, py, 
     game.spriteSheet.sprites[31], 
     game.spriteSheet.images[350], i1 + selOffset);
   }
  }
  if (selected) {
   int ox = 20;
   int oy = 10;
   if (shape == 0) {
    ox = 20;
    oy = 10;
   } else if (shape == 1) {
    if (rot == 0) {
     ox = 30;
     oy = 15;
    } else if (rot == 1) {
     ox = 10;
     oy = 15;
    } else if (rot == 2) {
     ox = 10;
     oy = 5;
    } else if (rot == 3) {
     ox = 30;
     oy = 5;
    }
   } else if (shape == 2) {
    ox = 40;
    oy = 10;
   }
   ox += 6;
   oy += 2;
   GameScreen.drawSpriteLayer(canvas, x + ox, y + oy, 
    game.spriteSheet.sprites[32], game.spriteSheet.images[351], 
    frame % 12 / 4);
  }
 }

 private static void drawPiece(Canvas2 canvas, int x, int y, int rotation, Shelf shelf) {
  drawPieceAt(canvas, x, y, rotation, shelf, false);
 }

 private static void drawPieceAt(Canvas2 canvas, int x, int y, int rotation, Shelf shelf, boolean tint) {
  // Default mapping from rotation to sprite direction: 0 becomes 2, 1 becomes 3, 2 becomes 0 and 3
  // becomes 1. The branches below override it.
  int dir = rotation != 0 && rotation != 2 ? 4 - rotation : 2 - rotation;
  Piece type = shelf.getKind();
  int yOffset = 10;
  int xOffset = 20;
  if (Flags.has(shelf.flags, 256)) {
   dir = 3 - rotation;
  } else if (type.type == 18) {
   dir = (rotation + 1) % 4;
  } else if ((type.type == 23) || 
   (type.type == 12)) {
   dir = (rotation + 1) % 4;
   if (dir == 0) {
    xOffset = 51;
    yOffset = 11;
   } else if (dir == 1) {
    xOffset = 25;
    yOffset = 24;
   } else if (dir == 2) {
    xOffset = -8;
    yOffset = 14;
   } else if (dir == 3) {
    xOffset = 11;
    yOffset = -1;
   }
  }
  if (shelf.effectShape == 0) {
   if ((dir == 2) || (dir == 3)) {
    xOffset -= 20;
    if (dir == 2) {
     yOffset += 10;
    } else {
     yOffset -= 10;
    }
   } else {
    xOffset += 20;
    if (dir == 1) {
     yOffset += 10;
    } else {
     yOffset -= 10;
    }
   }
  } else if (shelf.effectShape == 1) {
   if (dir == 0) {
    xOffset += 10;
    yOffset -= 20;
   } else if (dir == 1) {
    xOffset += 30;
    yOffset += 5;
   } else if (dir == 2) {
    xOffset -= 10;
    yOffset += 15;
   } else if (dir == 3) {
    xOffset -= 30;
    yOffset -= 10;
   }
  } else if (shelf.effectShape == 2) {
   // dir / 2 is 0 for directions 0 and 1, and 1 for directions 2 and 3.
   if (dir / 2 == 0) {
    xOffset += 50;
   } else if (dir / 2 == 1) {
    xOffset -= 10;
   }
   if ((dir == 1) || (dir == 2)) {
    yOffset += 15;
   } else {
    yOffset -= 15;
   }
  }
  // The tinted variant queues the sprite for later drawing and does not draw to the canvas.
  if (tint) {
   game.queueSprite(17, 0, y + yOffset, 416, 
    74, dir, x + xOffset, y + yOffset, 
    255);
   return;
  }
  game.spriteSheet.sprites[74].draw(
   canvas, x + xOffset, y + yOffset, 
   game.spriteSheet.images, dir);
 }

 public static void drawCellMarker(Canvas2 canvas, int row, int col, boolean sub, int option, boolean use415, int frame) {
  // row is the x half-coordinate and col is the y half-coordinate, so the lookup indexes
  // [col/2][row/2].
  BattleScreen.copyPosition(
   game.getCurrentStage().cellPositions[col / 2][row / 2], 
   tmpPos);
  // An odd x half moves the point +20,+10 and an odd y half moves it +20,-10. Both apply together
  // when both halves are odd.
  if (row % 2 == 1) {
   tmpPos[0] += 20;
   tmpPos[1] += 10;
  }
  if (col % 2 == 1) {
   tmpPos[0] += 20;
   tmpPos[1] -= 10;
  }
  if (use415) {
   if (option == 0) {
    for (int i1 = 0; i1 < 4; i1++) {
     game.queueSprite(16, 0, tmpPos[1], 350, 31, (sub ? 4 : 0) + i1, 
      tmpPos[0], tmpPos[1], 255);
    }
   } else if (option == 1) {
    // frame % 12 / 6 toggles the frame every 6 ticks.
    game.queueSprite(16, 0, tmpPos[1], 409, 67, frame % 12 / 6 == 0 ? 
     1 : 0, tmpPos[0], tmpPos[1], 255);
   }
  } else if (option == 0) {
   for (int i1 = 0; i1 < 4; i1++) {
    GameScreen.drawSpriteLayer(canvas, tmpPos[0], tmpPos[1], 
     game.spriteSheet.sprites[31], 
     game.spriteSheet.images[350], i1 + 
     (sub ? 4 : 0));
   }
  } else if (option == 1) {
   GameScreen.drawSpriteLayer(canvas, tmpPos[0], tmpPos[1], 
    game.spriteSheet.sprites[67], 
    game.spriteSheet.images[409], frame % 12 / 6 == 0 ? 
    1 : 0);
  }
 }

 private static void drawPlaced(Canvas2 canvas, MapTile tile, int frame) {
  if (tile != null) {
   Shelf shelf = tile.getType();
   // The cell comes from tile.origin, while the half-cell offset comes from the parity of
   // tile.position.
   BattleScreen.copyPosition(
    game.getCurrentStage().cellPositions[tile.origin[1]][tile.origin[0]], 
    tmpPos);
   if (tile.position[0] % 2 == 1) {
    tmpPos[0] += 20;
    tmpPos[1] += 10;
   }
   if (tile.position[1] % 2 == 1) {
    tmpPos[0] += 20;
    tmpPos[1] -= 10;
   }
   drawSelector(canvas, tmpPos[0], tmpPos[1], 
    shelf.effectShape, tile.rotation, false, frame);
  }
 }

 public static boolean canPlace(Shelf item, GameMap map, boolean forceOk) {
  int[] pos = BattleScreen.hoverTile;
  // An invalid hover position is rejected before any cost or shape check.
  if (!map.isValidHalfCell(pos)) {
   return false;
  }
  Shelf checkItem = item;
  if (Shelf.activeTool == 7) {
   checkItem = Shelf.focusShelf.getCurrent();
  }
  // The cost limit is enforced only when forceOk is set and tool 7 is not active. If the added
  // cost would push the stat sum above comfort, placement is refused with a message.
  if ((checkItem != null) && (forceOk) && 
   (map.sumStats() + checkItem.cost > map
   .calcComfort()) && (Shelf.activeTool != 7)) {
   // Block 142 runs only while it is not already available.
   if (!game.isAvailable(142)) {
    game.runBlock(142, null, null);
   }
   Shelf.showMessage("\u8bbe\u7f6eCOST\u6ee1\u4e86");
   return false;
  }
  if (checkItem != null) {
   if (checkItem.effectShape == 0) {
    if (!isCellFree(map, pos[0], pos[1])) {
     return false;
    }
   } else if (checkItem.effectShape == 1) {
    // Shape 1 checks the hovered cell plus one neighbor in toolDirection: 0 is +x, 1 is -y, 2 is
    // -x and 3 is +y.
    for (int i1 = 0; i1 < 2; i1++) {
     int px = pos[0];
     int py = pos[1];
     if (i1 == 1) {
      if (Shelf.toolDirection == 0) {
       px++;
      } else if (Shelf.toolDirection == 1) {
       py--;
      } else if (Shelf.toolDirection == 2) {
       px--;
      } else if (Shelf.toolDirection == 3) {
       py++;
      }
     }
     if (!isCellFree(map, px, py)) {
      return false;
     }
    }
    // Shape 1 returns here, so the shape 2 check is never reached for it.
    return true;
   }
   if (checkItem.effectShape == 2) {
    // Shape 2 checks a 2x2 block with offsets (0,0), (0,1), (1,0) and (1,1).
    for (int i1 = 0; i1 < 4; i1++) {
     if (!isCellFree(map, pos[0] + i1 / 2, 
      pos[1] + i1 % 2)) {
      return false;
     }
    }
   }
  }
  return true;
 }
}
