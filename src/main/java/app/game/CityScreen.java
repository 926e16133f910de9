/*
 * Runs the shop map screen. Each frame, update runs the current mode's logic one or more times,
 * and draw paints the map into an offscreen image at the zoom held in cellScale, then lays the
 * HUD, hint panel and tab strip over it. acceptsInput turns touch events into map points, camera
 * pans, wheel zoom and a confirm trigger (1048576); update reads that trigger as
 * renderer.isPressed(2 << 19) on a later pass. Only mode 0 lets time run: update(int) fires the
 * hourly events for the step about to be taken, then advanceTime moves the clock and rolls spans
 * into months and years, with month-end bookkeeping. Much state is shared through statics, here
 * and in BattleScreen (hoverTile as a half-cell, pendingCost indexed as a whole cell, the two
 * cursors) and in Shelf (messageIndex, savedIndex, focusShelf). init must run before draw or
 * update, because it fetches the singletons they read.
 */
package app.game;

import app.anim.AnimationRegistry;
import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.Lot;
import app.map.MapTile;
import app.map.PathNode;
import app.map.Route;
import app.map.SaveState;
import app.map.TownMap;
import app.map.TownTile;
import app.map.Unit;
import app.model.Achievement;
import app.model.Card;
import app.model.Job;
import app.model.Mission;
import app.model.Piece;
import app.model.Quest;
import app.model.Shelf;
import app.model.Shop;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import app.model.Store;

import java.io.IOException;

import kairo.android.anim.Tween;
import kairo.android.engine.geom.MapPoint;
import kairo.android.entity.GameObject;
import kairo.android.graphics.BlendMode;
import kairo.android.input.InputEvent;
import kairo.android.storage.DataStore;
import kairo.android.input.HitArea;
import kairo.android.ui.Canvas2;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.Image;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;

/**
 * The main shop view (form type 6): view and tap, build mode to place, move and remove fixtures,
 * camera glide, area paging, using an item, the HUD, and the hourly and daily clock. Most state,
 * including the shared game, lives in statics.
 */
public final class CityScreen extends GameForm {
 /**
  * Shared game instance. init sets it, and refreshLayout sets it when it is still null. The static
  * helpers and getCellColor read it, so none of them may run before one of those two has.
  */
 public static GameScreen game;
 /**
  * Index into game.badges that picks the ShopItem mode 6 uses. It is only read in this class,
  * through getCurrentTeam.
  */
 public int kind;
 /**
  * Milliseconds draw spent painting the map and the mode panel, measured before the HUD is drawn.
  */
 public long startTime;
 /**
  * Cleared on every press. The mode-1 hold arrows in paintMap are drawn only while it is still
  * false.
  */
 public boolean done;
 /**
  * Progress marker. update writes it at fixed points (100 to 106, then 199) and draw resets it to
  * 0. Only toString reads it.
  */
 public int level;
 /**
  * Current screen mode. It is written through setMode, except where setOption writes
  * game.displayHandler.mode directly. Values index actionOffsets, so they must stay in 0..9.
  */
 public int mode;
 /**
  * One pair of labels3 indices per mode, passed to setSoftKeys.
  */
 public static final int[][] actionOffsets = { {18, 8}, {0, 3}, {0, 3}, {0,
   0}, {0, 0}, {18, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}};
 /**
  * Set when a mode-1 press lands on the footprint of the piece being placed. Drags then move the
  * edit cursor instead of the camera, and paintMap shows the hold arrows around the piece.
  */
 public boolean hovered;
 /**
  * Set when a press does not land on that footprint. Drags then pan the camera, and the release
  * sets the inertia in buffer. Wheel events clear it.
  */
 public boolean pressed;
 /**
  * True until the first init, which runs the one-time setup and clears it.
  */
 public boolean active = true;
 public int cellTotal;
 public static int gridStep = 20;
 /**
  * -1 means no mode is pending. init consumes the value and resets it.
  */
 public int selectedIndex4 = -1;
 /**
  * Raw screen x of the last press. With selectedCol it forms the 4-pixel dead zone that keeps a
  * tap from being read as a drag.
  */
 public int anim;
 public MapPoint inputBuffer = new MapPoint();
 /**
  * Minute within the hour, from updateTimeOfDay. It is -1 before the first call and after reset.
  */
 public int minute = -1;
 /**
  * Receives the screen position of the town tile whose info box drawHud draws.
  */
 private int[] dragOffset = new int[2];
 /**
  * Pass counter. update adds one per pass and setMode resets it. It times the mode-6 blink and the
  * mode-8 wait of 12 passes, and in mode 0 it hides the stats badge once it reaches 80.
  */
 public int colCount;
 /**
  * Hour of the day from updateTimeOfDay, -1 before it runs. The round predicates and isSlotVisible
  * compare it with cityModel.stats[2] and stats[3].
  */
 public int hour = -1;
 public static int offsetX = 0;
 /**
  * Scratch screen positions shared by paintMap, drawTileHighlight and acceptsInput. None of them
  * expects a value to survive from one use to the next.
  */
 public int[] cellIndices = new int[2];
 public int[] cellCoords = new int[2];
 public int[] cellMarks = new int[2];
 // 提示语内容
 public String hintText = "";
 /**
  * Light level for cells with terrain flag 32. updateDayState takes it from alphaLevels and
  * getCellColor returns it.
  */
 public int panelAlpha;
 /**
  * Day band from updateTimeOfDay: 0 for 4:00-7:00, 1 for 7:00-19:00, 2 for the rest, and 3 for
  * night once every open event is closed. getMode returns this value, not mode.
  */
 public int baseTop;
 public UiLayer renderer;
 public GameTicker cursor2;
 /**
  * Shared BattleScreen singleton holding the stats, panels and counters this screen reads and
  * writes. updateTimeOfDay and refreshLayout fetch it themselves if it is still null.
  */
 public BattleScreen cityModel;
 public static int offsetY = 0;
 public static int viewWidth = 240;
 public static int footerHeight = 20;
 /**
  * Starts at 240 - 0 - 20 = 220. draw recomputes it from the screen every frame, and paintMap
  * swaps in the zoomed size while it paints.
  */
 public static int viewHeight = 240 - CityScreen.offsetY - CityScreen.footerHeight;
 /**
  * Frame counter, advanced once per update call. tick % 20 < 10 gives the ten-on, ten-off blink of
  * the placement previews.
  */
 public int tick;
 /**
  * True from a press until the pointer has moved 4 pixels or more on either axis. After that,
  * every move counts as a drag.
  */
 public boolean dirty;
 /**
  * Raw screen y of the last press, paired with anim for the dead zone.
  */
 public int selectedCol;
 public static int pendingAction = 0;
/** Buffer for temporary position calculations. */
 private static int[] tmpPos = new int[2];
 private static int[] pendingPos = new int[2];
 public static int flashTimer = 0;
 /**
  * Indexed by the day band (baseTop 0..3) to give panelAlpha. updateDayState may replace the
  * result with entry 0 or entry 1.
  */
 public static int[] alphaLevels = { 190, 255, 255, 190 };
 /**
  * Indexed by the day band to give panelGreen.
  */
 public static int[] greenLevels = { 255, 255, 120, 100 };
 public static final int[] shades = { 30, 0, 80, 128 };
 public static final int[] alphaRange = { 0, 255 };
 public static final int[] dotSizes = { 20, 30, 50 };
 public static final int[] markerSizes = { 20, 30, 50 };
 /**
  * Inclusive half-cell rectangle x0, y0, x1, y1 that updateTileHighlights marks for one event.
  */
 private static int[] scanArea = new int[4];
 private static int dragIndex = 0;
 private static int dragStep = 0;
 // 按下时的画面坐标
 private static int[] cursorPos = new int[2];
 /**
  * Map point of a mode-1 press. It is converted into lastPos as a half-cell and compared with the
  * piece's footprint.
  */
 private static int[] cursorBuf = new int[2];
 private static int[] lastPos = new int[2];
 // 按下时的镜头位置
 private static int[] cameraStart = new int[2];
 /**
  * Chooser sent when the hovered half-cell holds two or more tiles. Its kind (17 remove, 18 move,
  * 19 inspect) tells update what to do with the chosen index on a later frame.
  */
 private GameMessage pendingRequest; //待处理的消息请求
 /**
  * Message of kind 2, made once by initHud. It is reopened by back key 8 and by option 0x1A0000.
  */
 private GameMessage cancelRequest;
 /**
  * Offscreen image that holds the painted map. draw sizes it to the screen size times 100/60 plus
  * one pixel, and rebuilds it whenever the screen size changes.
  */
 private Image camera;
 /**
  * Canvas of the camera image. It is handed to renderer.obtain to get the canvas paintMap draws
  * into.
  */
 private Canvas2 hintPanel;
 // 提示数量
 private int hintCount;
 /**
  * 2 while draw runs, 1 while update runs, -1 after either finishes. toString reports it.
  */
 private int busyFlag;
 /**
  * Light level for cells without terrain flag 32, taken from greenLevels by the day band.
  */
 public int panelGreen;
 /**
  * Wheel zoom target, kept in getMenuHeight()..240. The wheel handler maps it onto cellScale
  * through setScroll, and draw clamps it again every frame.
  */
 public int anchorY;
 // bit n is set once image set n has been registered
 public static int frameCounter = 0;
 /**
  * List reused by collectNeighbors. A caller must finish with one result before the next call
  * refills it.
  */
 private ObjectList tileBuffer = new ObjectList<>();
 /**
  * Number of getDelay() steps until the clock reaches the 4:00-7:00 band, or -1 when no step does;
  * see updateDayState.
  */
 public int stepsToMorning;
 /**
  * Zoom in percent. Screen lengths become map lengths as value * 100 / cellScale, so 100 is one to
  * one, which init and reset set.
  */
 public int cellScale;
 /**
  * Inertia velocity, set when a panning press is released. bufferB is cleared at the same moment.
  */
 public MapPoint buffer = new MapPoint();
 public MapPoint bufferB = new MapPoint();
 // 最近的触控移动量，最新的在最前
 public ObjectList tileCache = new ObjectList<>();
 /**
  * Number of frames the press has been held while dragging a piece in mode 1. setMode(1) resets
  * it, and paintMap uses it to fade the hold arrows.
  */
 public int costLimit;
 /**
  * Bounds pair (getMenuHeight(), 200) that setScroll rebuilds on each call and clamps against.
  */
 private int[] scrollPos = new int[2];
 /**
  * Gives the light level for the whole cell (x, y). It reads the levels of game.displayHandler, so
  * it follows the shown screen's day state even when called from other classes.
  */
 public static int getCellColor(GameMap map, int x, int y) {
  if (map.contains(x, y)) {
   // Cells with terrain flag 32 take panelAlpha, other cells take panelGreen. Points outside the
   // map give 255.
   return BitUtil.has(map.cells[y][x].getTemplate().flags, 32) ? 
     game.displayHandler.panelAlpha : game.displayHandler.panelGreen;
  }
  return 255;
 }

 /**
  * Form type 6. The cancel message must exist before any input arrives, so initHud runs in the
  * constructor rather than in init.
  */
 public CityScreen() {
  super(6);
  initHud();
 }

 /**
  * The ShopItem that mode 6 applies. kind must be a valid index into game.badges.
  */
 private ShopItem getCurrentTeam() {
  return game.badges[this.kind];
 }

 /**
  * Tells whether the current item can act at the hovered half-cell. It returns true as soon as one
  * cell from collectNeighbors lies on a path cell of a tile with a linked stall. Requirement 1
  * tests only the hovered cell; requirements 3 to 5 test up to nine. Mode 6 refuses the use when
  * this is false, and acceptsInput counts a mode-6 tap as a hit when it is true.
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
     int[][] path = tile.getPathCells2();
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

 /**
  * Side panel width: 75 pixels on screens wider than 240, 60 otherwise. It fetches the profile
  * itself if it is still null.
  */
 private int getPanelWidth() {
  if (profile == null) {
   profile = ScreenManager.getInstance();
  }
  return profile.getWidth() > 240 ? 75 : 60;
 }

 /**
  * Screen width right of offsetX, in map units at the current zoom. At width 480, offsetX 0 and
  * cellScale 200 it is 240; at cellScale 60 it is 800.
  */
 private int getScaledViewWidth() {
  return (profile.getWidth() - offsetX) * 100 / this.cellScale;
 }

 /**
  * Screen height below offsetY, in map units at the current zoom, computed the same way as the
  * width.
  */
 private int getScaledViewHeight() {
  return (profile.getHeight() - offsetY) * 100 / this.cellScale;
 }

 /**
  * Array form that takes x from cell[0] and y from cell[1].
  */
 public static int getCellColor(GameMap map, int[] cell) {
  return getCellColor(map, cell[0], cell[1]);
 }

 /**
  * Builds a placed tile through Shelf.buildShelfData, using position as the whole cell and compPos
  * as the half-cell, and plays sound 26. With temp it only sets the new tile to state 1; the
  * mode-7 move relies on this before copying the old tile's state into it. Otherwise it charges
  * the price, refreshes highlights and modifiers, counts the placement in stats[24] and unlocks
  * the shelf.
  */
 private MapTile placePiece(Shelf shelf, int[] position, int[] compPos, int option, GameMap map, boolean temp) {
  int rotation1 = option;
  Route route = map.cells[position[1]][position[0]];
  // Items with ownerType 1 outside zone 2 get their rotation from the quarter of the cell they sit
  // in. The quarter mapping matches paintOwnership: odd x with odd y gives 1, odd x with even y
  // gives 2, even x with odd y gives 0, and both even gives 3.
  if ((shelf.ownerType == 1) && (shelf.zone != 2)) {
   int customIdx = compPos[0] % 2 == 1 ? 
    compPos[1] % 2 == 1 ? 1 : 2 :
    compPos[1] % 2 == 1 ? 0 : 3;
   // Quarter 0 allows only rotations 0 and 3. Rotation 0 needs route.indices[0] and rotation 3
   // needs indices[7] to be other than -1, or it flips to the other; any other rotation becomes 0.
   // Quarter 1 forces 0, quarter 2 keeps the request and quarter 3 forces 3.
   if (customIdx == 0) {
    if ((rotation1 == 0) && (route.indices[0] == -1)) {
     rotation1 = 3;
    }
    if ((rotation1 == 3) && (route.indices[7] == -1)) {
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
  MapTile tile = Shelf.buildShelfData(
   map, position, compPos, shelf, rotation1, 
   true, true);
  game.playSound(26);
  if (temp) {
   tile.setState(1);
  } else {
   // Paid types leave the timed message to the caller, which shows its own after linking the tile
   // to its zone.
   if (!shelf.isPaidType()) {
    Shelf.setTimedMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
   }
   // getMask is used as the price here. It is the same value the hint panel shows and the value
   // update checks against money before calling this.
   int tags = shelf.getMask();
   game.adjustCounter((long) tags, 1);
   updateTileHighlights();
   BattleScreen.applyTileModifiers(map);
   // Only the first three placements of a month add phase progress, because month end clears
   // stats[24]. With stats[24] at 0, 1 or 2 the progress is added; from 3 on it is not.
   if (this.cityModel.stats[24] < 3) {
    this.cityModel.addToPhase(Achievement.costs[0], 0);
   }
   this.cityModel.stats[24] += 1;
   shelf.markUnlocked();
  }
  return tile;
 }

 /**
  * Rebuilds the low quarter bits of every cell. It first clears the low eight flag bits, which
  * also drops the event bits 16 << quarter, then sets bit 1 << quarter for every path half-cell of
  * each tile with a linked stall. For example, path cell (5, 2) has odd x and even y, so it is
  * quarter 2 and cells[1][2] gets bit 4.
  */
 public static void paintOwnership(ShopItem item) {
  GameMap map = game.getCurrentStage();
  for (int i1 = 0; i1 < map.cells.length; i1++) {
   for (int i2 = 0; i2 < map.cells[i1].length; i2++) {
    Route route = map.cells[i1][i2];
    route.flags = BitUtil.clear(route.flags, 255);
   }
  }
  for (int i1 = 0; i1 < map.characters.size; i1++) {
   MapTile tile = (MapTile)map.characters.items[i1];
   if (isCompatible(tile, item)) {
    int[][] path = tile.getPathCells2();
    for (int i2 = 0; i2 < path.length; i2++) {
     int[] pos = path[i2];
     int zone = pos[0] % 2 == 1 ? 
      pos[1] % 2 == 1 ? 1 : 2 :
      pos[1] % 2 == 1 ? 0 : 3;
     Route route = map.cells[pos[1] / 2][pos[0] / 2];
     route.flags = BitUtil.set(route.flags, 1 << zone);
    }
   }
  }
 }

 /**
  * Draws the area's cost total (sumStats) against its capacity (calcComfort). The total turns to
  * font 13 once it exceeds the capacity, the same terms canPlace checks with the item's cost
  * added; a total of 12 against 10 shows in 13.
  */
 public static void drawScore(Canvas2 canvas, int x, int y, int stage) {
  GameMap map = game.getStage(stage);
  int total = map.sumStats();
  int score = map.calcComfort();
  canvas.drawImage(game.spriteSheet.images[435], x, y + 0);
  int fontSize = total <= score ? 9 : 13;
  game.drawNumber(canvas, fontSize, (long) total, x + 49, y + 4, 
   0, 4);
  GameScreen.drawSpriteLayer(canvas, x + 49, y + 4, 
   game.spriteSheet.animations[9], game.spriteSheet.images[103], 20);
  game.drawNumber(canvas, 9, (long) score, x + 56, y + 4, 
   0, 1);
 }

 /**
  * Outlines a footprint with the four quarter sprites of animation 31: frames 0..3, or 4..7 when
  * selected. One half-cell in x moves the screen by (+20, +10) and one in y by (+20, -10). Shape 0
  * draws all four at (x, y), shape 1 pushes two quarters one half-cell along the rotation (0 +x, 1
  * -y, 2 -x, 3 +y), and shape 2 spreads the quarters over the 2 by 2 diamond.
  */
 public static void drawSelector(Canvas2 canvas, int x, int y, int shape, int rot, boolean selected, int frame) {
  int selOffset = selected ? 4 : 0;
  if (shape == 0) {
   for (int i1 = 0; i1 < 4; i1++) {
    GameScreen.drawSpriteLayer(canvas, x, y, game.spriteSheet.animations[31], 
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
     game.spriteSheet.animations[31], 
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
     game.spriteSheet.animations[31], 
     game.spriteSheet.images[350], i1 + selOffset);
   }
  }
  // The selection arrow sits near the middle of the footprint: a base offset per shape and
  // rotation, plus (6, 2). Its frame is frame % 12 / 4, which steps 0, 1, 2, four frames each.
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
    game.spriteSheet.animations[32], game.spriteSheet.images[351], 
    frame % 12 / 4);
  }
 }

 /**
  * Draws the piece at once, without the tint.
  */
 private static void drawPiece(Canvas2 canvas, int x, int y, int rotation, Shelf shelf) {
  drawPieceAt(canvas, x, y, rotation, shelf, false);
 }

 /**
  * Draws a piece sprite from animation 74, using frame dir. dir comes from the rotation: 0 gives
  * 2, 1 gives 3, 2 gives 0 and 3 gives 1. Flag 256 uses 3 - rotation instead; types 18, 23 and 12
  * use (rotation + 1) % 4, and 23 and 12 also take fixed base offsets per dir. The shape then
  * shifts the sprite toward the middle of the footprint. For example, shape 0 at rotation 0 with
  * no special case gives dir 2 and offset (0, 20).
  */
 private static void drawPieceAt(Canvas2 canvas, int x, int y, int rotation, Shelf shelf, boolean tint) {
  int dir = rotation != 0 && rotation != 2 ? 4 - rotation : 2 - rotation;
  Piece type = shelf.getKind();
  int yOffset = 10;
  int xOffset = 20;
  if (BitUtil.has(shelf.flags, 256)) {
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
  // Tinted pieces are queued as command 17 instead of drawn. They must therefore be requested
  // between game.clearPending and game.flushPending, as paintMap does.
  if (tint) {
   game.enqueueFullCommand(17, 0, y + yOffset, 416, 
    74, dir, x + xOffset, y + yOffset, 
    255);
   return;
  }
  game.spriteSheet.animations[74].draw(
   canvas, x + xOffset, y + yOffset, 
   game.spriteSheet.images, dir);
 }

 /**
  * Marks one half-cell, where row is its x and col its y, both in half-cells. Option 0 draws the
  * four quarter sprites (frames 4..7 when sub). Option 1 draws marker animation 67, whose frame
  * flips every six frames. With use415, the same sprites are queued as command 16 for the next
  * flush instead of being drawn at once.
  */
 public static void drawCellMarker(Canvas2 canvas, int row, int col, boolean sub, int option, boolean use415, int frame) {
  BattleScreen.toScreenPos(
   game.getCurrentStage().pointGrid[col / 2][row / 2], 
   tmpPos);
  // Half-cell parity adds one screen step: an odd x adds (+20, +10) and an odd y adds (+20, -10)
  // to the whole cell's point.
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
     game.enqueueFullCommand(16, 0, tmpPos[1], 350, 31, (sub ? 4 : 0) + i1, 
      tmpPos[0], tmpPos[1], 255);
    }
   } else if (option == 1) {
    game.enqueueFullCommand(16, 0, tmpPos[1], 409, 67, frame % 12 / 6 == 0 ? 
     1 : 0, tmpPos[0], tmpPos[1], 255);
   }
  } else if (option == 0) {
   for (int i1 = 0; i1 < 4; i1++) {
    GameScreen.drawSpriteLayer(canvas, tmpPos[0], tmpPos[1], 
     game.spriteSheet.animations[31], 
     game.spriteSheet.images[350], i1 + 
     (sub ? 4 : 0));
   }
  } else if (option == 1) {
   GameScreen.drawSpriteLayer(canvas, tmpPos[0], tmpPos[1], 
    game.spriteSheet.animations[67], 
    game.spriteSheet.images[409], frame % 12 / 6 == 0 ? 
    1 : 0);
  }
 }

 /**
  * Outlines an already placed tile using its own shape and rotation. origin gives its whole cell,
  * and the parity of position gives the half-cell shift. A null tile draws nothing.
  */
 private static void drawPlaced(Canvas2 canvas, MapTile tile, int frame) {
  if (tile != null) {
   Shelf shelf = tile.getType();
   BattleScreen.toScreenPos(
    game.getCurrentStage().pointGrid[tile.origin[1]][tile.origin[0]], 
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

 /**
  * Checks a placement at the hovered half-cell. It fails off the map. With forceOk, a cost over
  * the remaining capacity also fails, with a timed message, and starts block 142 if that block is
  * not yet available. Last, the footprint must be free for the item's shape. A null item, as in
  * the remove and move states other than 7, passes once the cell is on the map. Example: sumStats
  * 8 plus cost 3 against capacity 10 gives 11 > 10, so it is refused.
  */
 public static boolean canPlace(Shelf item, GameMap map, boolean forceOk) {
  int[] pos = BattleScreen.hoverTile;
  if (!map.isInsideDouble(pos)) {
   return false;
  }
  Shelf checkItem = item;
  // While a tile is being moved (state 7), the footprint comes from the moved tile's shelf and the
  // cost test is skipped.
  if (Shelf.messageIndex == 7) {
   checkItem = Shelf.focusShelf.getType();
  }
  if ((checkItem != null) && (forceOk) && 
   (map.sumStats() + checkItem.cost > map
   .calcComfort()) && (Shelf.messageIndex != 7)) {
   if (!game.isAvailable(142)) {
    game.runBlock(142, null, null);
   }
   Shelf.setTimedMessage("\u8bbe\u7f6eCOST\u6ee1\u4e86");
   return false;
  }
  if (checkItem != null) {
   if (checkItem.effectShape == 0) {
    if (!isCellFree(map, pos[0], pos[1])) {
     return false;
    }
   } else if (checkItem.effectShape == 1) {
    // Shape 1 checks the hovered cell plus one neighbor in Shelf.savedIndex: 0 is +x, 1 is -y, 2 is
    // -x and 3 is +y.
    for (int i1 = 0; i1 < 2; i1++) {
     int px = pos[0];
     int py = pos[1];
     if (i1 == 1) {
      if (Shelf.savedIndex == 0) {
       px++;
      } else if (Shelf.savedIndex == 1) {
       py--;
      } else if (Shelf.savedIndex == 2) {
       px--;
      } else if (Shelf.savedIndex == 3) {
       py++;
      }
     }
     if (!isCellFree(map, px, py)) {
      return false;
     }
    }
    return true;
   }
   // Shape 2 needs the 2 by 2 block from the anchor, (0,0), (0,1), (1,0) and (1,1), taking i1 / 2
   // on x and i1 % 2 on y.
   if (checkItem.effectShape == 2) {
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

    /**
     * Paints one frame of the city into an offscreen canvas, then copies it to the target canvas.
     * The view is temporarily resized to the percent-based size while drawing. Overlays depend on
     * mode: 0 shows the hover status panel, 1 the tool placement previews by Shelf.messageIndex, and
     * 6 the shop item target.
     */
    private void paintMap(Canvas2 canvas) {
        // Saved so that the finally block can restore the unscaled view size that the rest of the
        // code expects.
        int savedWidth = CityScreen.viewWidth, savedHeight = CityScreen.viewHeight;
        // Falls back to the target canvas when no offscreen canvas can be obtained.
        Canvas2 canvas2 = canvas;
        try {
            canvas2 = renderer.obtain(hintPanel);
            // Everything below converts map positions with this temporary view, so setViewBounds and the
            // clip must come before any drawing.
            CityScreen.viewWidth = getScaledViewWidth();
            CityScreen.viewHeight = getScaledViewHeight();
            BattleScreen.setViewBounds(offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight);
            canvas2.setClip((float) (offsetX), (float) (CityScreen.offsetY), (float) (CityScreen.viewWidth),
                    (float) (CityScreen.viewHeight));
            // Queued commands (markers drawn with use415 and tinted pieces) collect from here on
            // and are drawn at flushPending, after the map and its actors.
            game.clearPending();
            game.getCurrentStage().draw(canvas2);
            cityModel.drawAll(game.getCurrentStage());
            // Mode 0 marks the cells occupied by the topmost tile under the hover, but only while
            // cityModel.elapsedTicks is under 80. acceptsInput zeroes it on every touch and sets
            // it to 80 while panning, so the marks vanish during a drag.
            if (mode == 0) {
                GameMap gameMap = game.getCurrentStage();
                if (gameMap.isInsideDouble(BattleScreen.hoverTile) && cityModel.elapsedTicks < 80) {
                    ObjectList objectList = MapTile.tilesAt(BattleScreen.hoverTile[0],
                            BattleScreen.hoverTile[1], gameMap);
                    // The j1 == 0 term in the loop test limits the marks to the first tile in the
                    // list.
                    for (int j1 = 0; j1 < objectList.size && j1 == 0; j1++) {
                        MapTile mapTile = (MapTile) (objectList.items[j1]);
                        for (int l = 0; l < mapTile.occupied.size; l++) {
                            PathNode pathNode = (PathNode) (mapTile.occupied.items[l]);
                            drawCellMarker(canvas2, pathNode.position[0],
                                    pathNode.position[1], false, 1, true, colCount);
                        }

                        // Tiles whose type has flag 0x4000 also get a tinted copy of their piece
                        // at the hovered half-cell.
                        if (BitUtil.has((mapTile.getType()).flags, 0x4000)) {
                            BattleScreen.toScreenPos(gameMap.pointGrid[BattleScreen.hoverTile[1] / 2][BattleScreen.hoverTile[0] / 2],
                                    cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }

                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }

                            drawPieceAt(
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

            game.flushPending();
            game.drawZSortObjects(canvas2);
            GameMap gameMap1 = game.getCurrentStage();
            // Each tile draws its own overlay after the z-sorted objects, so overlays sit above
            // every actor.
            for (int i1 = 0; i1 < gameMap1.characters.size; i1++) {
                ((MapTile) (gameMap1.characters.items[i1])).drawOverlay(canvas2, gameMap1);
            }

            gameMap1.drawForeground(canvas2);
            // Second mode-0 step, drawn after the foreground: a status box above the topmost
            // hovered tile, shown only when its type has a subType.
            if (mode == 0) {
                cityModel.drawOverlay(canvas2);
                GameMap gameMap2 = game.getCurrentStage();
                if (gameMap2.isInsideDouble(BattleScreen.hoverTile)) {
                    ObjectList objectList1 = MapTile.tilesAt(BattleScreen.hoverTile[0],
                            BattleScreen.hoverTile[1], gameMap2);
                    for (int j1 = 0; j1 < objectList1.size; j1++) {
                        MapTile mapTile1 = (MapTile) (objectList1.items[j1]);
                        if ((mapTile1.getType()).subType != -1 && j1 == 0) {
                            BattleScreen.locateTile(mapTile1.getColor(), tmpPos);
                            tmpPos[0] -= 20;
                            tmpPos[1] -= 20;
                            int i2 = mapTile1.getStatusValue();
                            int j2 = mapTile1.getStatusFrame();
                            // Tiles with a running delay use font and frame set 11 and sit one
                            // pixel higher. All other tiles use set 10.
                            int k = mapTile1.delay > 0 ? 11 : 10;
                            int[] ai1 = game.spriteSheet.animations[k].getFrame(0, 0);
                            int l = mapTile1.delay > 0 ? 0 : 1;
                            // The box is 17 pixels plus one digit width (field 4 of the font
                            // frame) per digit of the level cost. The icon is drawn half that
                            // width left of center, and the number is right-aligned at half that
                            // width to the right.
                            int i3 = 17 + GameScreen.countDigits(
                                    mapTile1.getLevelCost(true)) * ai1[4];
                            int j3, k3;
                            // Status frames 3 and up come from the second sprite set (image 560,
                            // animation 120) and are renumbered from 0.
                            if (j2 >= 3) {
                                j2 -= 3;
                                j3 = 560;
                                k3 = 120;
                            } else {
                                j3 = 509;
                                k3 = 97;
                            }
                            GameScreen.drawSpriteLayer(
                                    canvas2,
                                    tmpPos[0] + 20 - i3 / 2,
                                    tmpPos[1] - 32 - 3,
                                    game.spriteSheet.animations[k3],
                                    game.spriteSheet.images[j3],
                                    j2);
                            long l1 = mapTile1.getLevelCost(true);
                            game.drawNumber(
                                    canvas2,
                                    k,
                                    l1,
                                    tmpPos[0] + 20 + i3 / 2,
                                    l + (tmpPos[1] - 32),
                                    0,
                                    4);
                            // Types with flag 8 get a segmented bar of n = status / 10 segments,
                            // each 2 pixels wide with a 1-pixel gap, so the fill is 3n - 1 pixels.
                            // A status of 35 gives 3 segments and 8 pixels inside the 31 by 5
                            // frame.
                            if (BitUtil.has((mapTile1.getType()).flags, 8)) {
                                int k1 = 0;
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

                            // The gauge value is scaled from 0..cooldown[2] onto 0..31 pixels, the
                            // same width as the bar frame. Half the maximum gives about half of
                            // 31.
                            int x1 = GameScreen.interpolate(mapTile1.cooldown[1], 0,
                                    mapTile1.cooldown[2], 0, 31, true);
                            canvas2.setColor(Canvas2.rgb(255, 84, 84));
                            canvas2.fillRect(tmpPos[0] + 20 - 15,
                                    tmpPos[1] - 32 + 13, x1, 1.0f);
                        }
                    }

                }
            } else if (mode == 1) {
                // The hold arrows need the touch still held (key 27), done still false, and a
                // press that landed on the piece being placed. costLimit counts the frames held.
                if (mode == 1 && profile.isPressed(27) && !done && hovered) {
                    costLimit++;
                    GameMap gameMap3 = game.getCurrentStage();
                    int ai3[] = BattleScreen.hoverTile;
                    if (gameMap3.isInsideDouble(ai3)) {
                        int k2 = 255;
                        // Full opacity for the first 20 held frames. After that, easeInterpolate takes
                        // the alpha from 255 toward 0 over 20 more frames, and the arrows stop
                        // once it reaches 0.
                        if (costLimit > 20) {
                            k2 = GameScreen.easeInterpolate(255, 0, 20, costLimit - 20, 0);
                        }

                        if (k2 > 0) {
                            canvas2.setBlend(1, k2);
                            BattleScreen.toScreenPos(
                                    gameMap3.pointGrid[ai3[1] / 2][ai3[0] / 2],
                                    cellCoords);
                            // The arrows surround the whole cell's screen point shifted by (40,
                            // 20): one in each diagonal, 60 pixels across and 30 up or down.
                            int i4 = cellCoords[0] + 40;
                            int k4 = cellCoords[1] + 20;
                            game.spriteSheet.draw(canvas2, i4 + 60, k4 - 30, 125, 0);
                            game.spriteSheet.draw(canvas2, i4 + 60, k4 + 30, 125, 1);
                            game.spriteSheet.draw(canvas2, i4 - 60, k4 + 30, 125, 2);
                            game.spriteSheet.draw(canvas2, i4 - 60 - 2, k4 - 30 - 7, 125, 3);
                            canvas2.resetBlend();
                        }
                    }

                    // Each view edge within 24 pixels of the pointer gets a strip from animation
                    // 123 and an arrow from sprite 124 with that edge's frame: 0 top, 1 right, 2
                    // bottom, 3 left. The usable height stops 22 pixels above the view bottom,
                    // leaving room for the item bar.
                    int i2_2 = profile.pointerX;
                    int j2_2 = profile.pointerY;
                    int k2_2 = CityScreen.viewHeight - 22;
                    if (j2_2 < CityScreen.offsetY + 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                offsetX,
                                CityScreen.offsetY,
                                game.spriteSheet.animations[123],
                                0,
                                CityScreen.viewWidth,
                                -1);
                        game.spriteSheet.draw(canvas2,
                                offsetX + CityScreen.viewWidth / 2, CityScreen.offsetY, 124, 0);
                    }

                    if (i2_2 > offsetX + CityScreen.viewWidth - 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                offsetX + CityScreen.viewWidth,
                                CityScreen.offsetY,
                                game.spriteSheet.animations[123],
                                1,
                                -1,
                                k2_2);
                        game.spriteSheet.draw(canvas2,
                                offsetX + CityScreen.viewWidth, CityScreen.offsetY + k2_2 / 2, 124, 1);
                    }

                    if (j2_2 > CityScreen.offsetY + k2_2 - 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                offsetX,
                                CityScreen.offsetY + k2_2,
                                game.spriteSheet.animations[123],
                                2,
                                CityScreen.viewWidth,
                                -1);
                        game.spriteSheet.draw(canvas2,
                                offsetX + CityScreen.viewWidth / 2, CityScreen.offsetY + k2_2, 124, 2);
                    }

                    if (i2_2 < offsetX + 24) {
                        GameScreen.drawEdge(
                                canvas2,
                                offsetX,
                                CityScreen.offsetY,
                                game.spriteSheet.animations[123],
                                3,
                                -1,
                                k2_2);
                        game.spriteSheet.draw(canvas2,
                                offsetX, CityScreen.offsetY + k2_2 / 2, 124, 3);
                    }
                }

                // State 0 previews the piece being placed: the footprint outline at the hovered
                // spot, markers on the cells it acts on, and the blinking piece with its count.
                if (Shelf.messageIndex == 0) {
                    int ai5[] = BattleScreen.pendingCost;
                    if (game.getCurrentStage().contains(ai5)) {
                        Shelf mapPiece = CityScreen.getSelectedItem();

                        // Maps the tool direction to the index of the neighbouring cell.
                        int dir = Shelf.savedIndex;
                        // This gives 0 and 2 swapped and 1 and 3 swapped, so the neighbour lies
                        // opposite to Shelf.savedIndex. Values outside 0..3 give an index outside
                        // dirs4's 0..3 rows.
                        if (dir == 0 || dir == 2) {
                            dir = 2 - dir;
                        }
                        else {
                            dir = 4 - dir;
                        }

                        int x = ai5[0] + GameScreen.dirs4[dir][0];
                        int y = ai5[1] + GameScreen.dirs4[dir][1];

                        GameMap currMap = game.getCurrentStage();
                        if (currMap.contains(x, y))
                        {
                            BattleScreen.toScreenPos(currMap.pointGrid[y][x], cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                        }

                        // pendingCost gives the whole cell and the parity of hoverTile the
                        // half-cell shift. The resulting screen point and the rotation are copied
                        // to Shelf.lastPos and Shelf.pendingRepairs for later reads.
                        if (currMap.contains(BattleScreen.pendingCost)) {
                            BattleScreen.toScreenPos(currMap.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] -= 10;
                            }
                            drawSelector(canvas2, tmpPos[0], tmpPos[1], mapPiece.effectShape, Shelf.savedIndex, false, colCount);
                            Shelf.lastPos[0] = tmpPos[0];
                            Shelf.lastPos[1] = tmpPos[1];
                            Shelf.pendingRepairs = Shelf.savedIndex;
                        }

                        // A marker goes on every cell that collectEffectTiles returns for this
                        // item and rotation.
                        ObjectList affectedTiles = Shelf.collectEffectTiles(mapPiece, Shelf.savedIndex, BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], currMap);
                        for (int j = 0; j < affectedTiles.size; j++) {
                            PathNode node = (PathNode) affectedTiles.items[j];
                            drawCellMarker(canvas2, node.position[0], node.position[1], false, 1, false, colCount);
                        }

                        // The piece blinks: it is drawn while tick % 20 is under 10. update resets
                        // tick when the piece is turned, so the new rotation shows at once.
                        if (tick % 20 < 10) {
                            BattleScreen.toScreenPos(currMap.pointGrid[ai5[1]][ai5[0]], cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            drawPiece(canvas2, cellIndices[0], cellIndices[1], Shelf.savedIndex, mapPiece);
                            int k = Shelf.savedIndex;
                            int l = mapPiece.typeIndex;
                            Piece.draw(canvas2, cellIndices[0], cellIndices[1], k, game.walls[l], null, Shelf.savedIndex);
                            // 0x1000 and 4096 are the same flag. With it set, the shown number is
                            // the piece's own count; otherwise it is Shelf.focusZone.upgradeLevel.
                            if (BitUtil.has(mapPiece.flags, 0x1000) || mapPiece.isPaidType()) {
                                int[] ai7 = game.effectSheet.animations[game.walls[l].bankIndex].getFrame(0, 0);
                                int l1 = ai7[4];
                                int i2 = ai7[5];
                                long l2 = BitUtil.has(mapPiece.flags, 4096) ? mapPiece.currentValue : Shelf.focusZone.upgradeLevel;
                                game.drawNumberWithLabel(canvas2,
                                        l1 + cellIndices[0] + 7,
                                        29 + cellIndices[1] - i2 - 1, l2, 10, 4);
                            }

                        }

                    }

                } else if (Shelf.messageIndex == 1) {
                    // State 1 waits for the first end of a line and shows an outline and a
                    // blinking wall piece at rotation 0.
                    Shelf mapPiece1 = CityScreen.getSelectedItem();
                    GameMap gameMap4 = game.getCurrentStage();
                    int ai6[] = BattleScreen.pendingCost;
                    if (game.getCurrentStage().contains(ai6)) {
                        int localRotation = Shelf.savedIndex;
                        if (gameMap4.contains(BattleScreen.pendingCost)) {
                            BattleScreen.toScreenPos(gameMap4.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                tmpPos[0] += 20;
                                tmpPos[1] -= 10;
                            }
                            drawSelector(canvas2, tmpPos[0], tmpPos[1], mapPiece1.effectShape, localRotation, false, colCount);
                        }

                        if (tick % 20 < 10) {
                            BattleScreen.toScreenPos(gameMap4.pointGrid[ai6[1]][ai6[0]], cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            int j1 = mapPiece1.typeIndex;
                            Piece.draw(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[j1], null, 0);
                        }
                    }

                } else if (Shelf.messageIndex == 2) {
                    // State 2 previews the whole line from Shelf.cursorPos to the hover. Example:
                    // from (4, 2) to (6, 9), the y distance 7 beats the x distance 2, so pieces go
                    // at x 4 for y 2 through 9. Positions outside the map's half-cell rows or
                    // columns are skipped.
                    if (tick % 20 < 10) {
                        Shelf mapPiece = CityScreen.getSelectedItem();
                        GameMap gameMap5 = game.getCurrentStage();

                        int ai8[] = Shelf.cursorPos;
                        int ai9[] = BattleScreen.hoverTile;
                        // Draws a straight line along the axis with the larger distance.
                        if (java.lang.Math.abs(ai8[1] - ai9[1]) >=
                                    java.lang.Math.abs(
                                            ai8[0] - ai9[0])) {
                            int j3;
                            int k4;
                            if (ai8[1] <= ai9[1]) {
                                k4 = ai8[1];
                                j3 = ai9[1];
                            } else {
                                k4 = ai9[1];
                                j3 = ai8[1];
                            }

                            for (; k4 <= j3; k4++) {
                                if (k4 >= 0 && k4 <
                                            gameMap5.cells.length * 2) {
                                    BattleScreen.toScreenPos(
                                            gameMap5.pointGrid[k4 / 2][ai8[0] / 2], cellIndices);
                                    // The fixed x comes from Shelf.cursorPos, so its parity comes from
                                    // ai8 here, not from hoverTile.
                                    if (ai8[0] % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] += 10;
                                    }

                                    if (k4 % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] -= 10;
                                    }

                                    int i = mapPiece.typeIndex;
                                    Piece.draw(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[i], null, 0);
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
                                if (j1 >= 0 && j1 <
                                            gameMap5.cells[0].length * 2) {
                                    BattleScreen.toScreenPos(
                                            gameMap5.pointGrid[ai8[1] / 2][j1 / 2], cellIndices);
                                    if (j1 % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] += 10;
                                    }

                                    // The fixed y comes from Shelf.cursorPos, so its parity comes from
                                    // ai8 here.
                                    if (ai8[1] % 2 == 1) {
                                        cellIndices[0] += 20;
                                        cellIndices[1] -= 10;
                                    }

                                    int i1 = mapPiece.typeIndex;
                                    Piece.draw(canvas2, cellIndices[0], cellIndices[1], 0, game.walls[i1], null, 0);
                                }
                            }

                        }
                    }

                    // The outline at the hovered end of the line blinks together with the pieces.
                    if (tick % 20 < 10) {
                        int ai2[] = BattleScreen.pendingCost;
                        if (game.getCurrentStage().contains(ai2)) {
                            BattleScreen.toScreenPos(game.getCurrentStage().pointGrid[ai2[1]][ai2[0]], cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }

                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }

                            Shelf mapPiece2 = CityScreen.getSelectedItem();
                            drawSelector(canvas2, cellIndices[0], cellIndices[1], mapPiece2.effectShape, Shelf.savedIndex, false, colCount);
                        }

                    }

                } else if (Shelf.messageIndex == 6) {
                    GameMap gameMap7 = game.getCurrentStage();
                    if (gameMap7.contains(BattleScreen.pendingCost)) {
                        BattleScreen.toScreenPos(gameMap7.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                        if (BattleScreen.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }

                        if (BattleScreen.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }

                        ObjectList objectList2 = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
                        if (objectList2.size == 0) {
                            drawSelector(canvas2, tmpPos[0], tmpPos[1], 0, 0, false, colCount);
                        } else {
                            drawPlaced(canvas2, (MapTile) objectList2.items[0],
                                    colCount);
                        }

                    }

                } else if (Shelf.messageIndex == 7) {
                    GameMap gameMap8 = game.getCurrentStage();
                    if (gameMap8.contains(BattleScreen.pendingCost)) {
                        BattleScreen.toScreenPos(gameMap8.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                        if (BattleScreen.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }

                        if (BattleScreen.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }

                        // In messageIndex 7 the footprint and markers come from the tool of the
                        // object being moved, not from the selected item.
                        Shelf mapPiece3 = Shelf.focusShelf.getType();
                        drawSelector(canvas2, tmpPos[0], tmpPos[1], mapPiece3.effectShape, Shelf.savedIndex, false, colCount);
                        ObjectList objectList3 = Shelf.collectEffectTiles(mapPiece3, Shelf.savedIndex, BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], gameMap8);
                        for (int l3 = 0; l3 < objectList3.size; l3++) {
                            PathNode pathNode1 = (PathNode) (objectList3.items[l3]);
                            drawCellMarker(canvas2, pathNode1.position[0], pathNode1.position[1], false, 1, false, colCount);
                        }

                        if (tick % 20 < 10) {
                            int ai10[] = BattleScreen.pendingCost;
                            BattleScreen.toScreenPos(gameMap8.pointGrid[ai10[1]][ai10[0]], cellIndices);
                            if (BattleScreen.hoverTile[0] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] += 10;
                            }
                            if (BattleScreen.hoverTile[1] % 2 == 1) {
                                cellIndices[0] += 20;
                                cellIndices[1] -= 10;
                            }
                            drawPiece(canvas2, cellIndices[0], cellIndices[1], Shelf.savedIndex, mapPiece3);
                            int i2 = Shelf.savedIndex;
                            int j3 = mapPiece3.typeIndex;
                            Piece.draw(canvas2, cellIndices[0], cellIndices[1], i2, game.walls[j3], null, 0);
                        }

                    }

                } else if (Shelf.messageIndex == 3 ||
                            Shelf.messageIndex == 4 || Shelf.messageIndex == 5) {
                    int ai11[] = BattleScreen.pendingCost;
                    if (Shelf.messageIndex == 5 && game.getCurrentStage().contains(ai11)) {
                        Shelf.drawPath(canvas2, BattleScreen.hoverTile);
                    }

                    GameMap gameMap10 = game.getCurrentStage();
                    if (gameMap10.contains(BattleScreen.pendingCost)) {
                        BattleScreen.toScreenPos(
                                gameMap10.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                        if (BattleScreen.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }
                        if (BattleScreen.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }
                        ObjectList objectList5 = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
                        if (objectList5.size == 0) {
                            drawSelector(canvas2, tmpPos[0], tmpPos[1], 0, 0, false, colCount);
                        } else {
                            drawPlaced(canvas2, (MapTile) objectList5.items[0],
                                    colCount);
                        }

                    }

                }

                cityModel.drawOverlay(canvas2);
            } else if (mode == 6) {
                ShopItem shopItem = getCurrentTeam();
                int ai12[] = BattleScreen.pendingCost;
                GameMap gameMap11;
                if (game.getCurrentStage().contains(ai12)) {
                    gameMap11 = game.getCurrentStage();
                    BattleScreen.toScreenPos(gameMap11.pointGrid[ai12[1]][ai12[0]], cellIndices);
                    if (BattleScreen.hoverTile[0] % 2 == 1) {
                        cellIndices[0] += 20;
                        cellIndices[1] += 10;
                    }
                    if (BattleScreen.hoverTile[1] % 2 == 1) {
                        cellIndices[0] += 20;
                        cellIndices[1] -= 10;
                    }
                    if (gameMap11.contains(BattleScreen.pendingCost)) {
                        BattleScreen.toScreenPos(gameMap11.pointGrid[BattleScreen.pendingCost[1]][BattleScreen.pendingCost[0]], tmpPos);
                        if (BattleScreen.hoverTile[0] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] += 10;
                        }
                        if (BattleScreen.hoverTile[1] % 2 == 1) {
                            tmpPos[0] += 20;
                            tmpPos[1] -= 10;
                        }
                        if (shopItem.requirement != 3 && shopItem.requirement != 4) {
                            int requirement = shopItem.requirement;
                        }

                        // Frames 4..7 are the selected variant of the quarter sprites.
                        for (int j3 = 0; j3 < 4; j3++) {
                            GameScreen.drawSpriteLayer(
                                    canvas2,
                                    tmpPos[0],
                                    tmpPos[1],
                                    game.spriteSheet.animations[31],
                                    game.spriteSheet.images[350],
                                    j3 + 4);
                        }

                    }
                    // Each reach cell from collectNeighbors gets marker animation 68, shifted by
                    // half-cell parity the same way drawCellMarker shifts.
                    if (shopItem.requirement == 3 || shopItem.requirement == 4 || shopItem.requirement == 5) {
                        ObjectList objectList7 = collectNeighbors(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1]);
                        for (int j1 = 0; j1 < objectList7.size; j1++) {
                            int ai13[] = (int[]) objectList7.items[j1];
                            BattleScreen.toScreenPos(gameMap11.pointGrid[ai13[1] / 2][ai13[0] / 2], cellIndices);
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
                            GameScreen.drawSpriteLayer(
                                    canvas2,
                                    l2 + cellIndices[0],
                                    j3 + cellIndices[1],
                                    game.spriteSheet.animations[68],
                                    game.spriteSheet.images[410], 0);
                        }

                    }
                    if (colCount % 20 < 10) {
                        BattleScreen.toScreenPos(gameMap11.pointGrid[ai12[1]][ai12[0]], cellIndices);
                        if (BattleScreen.hoverTile[0] % 2 == 1) {
                            cellIndices[0] += 20;
                            cellIndices[1] += 10;
                        }
                        if (BattleScreen.hoverTile[1] % 2 == 1) {
                            cellIndices[0] += 20;
                            cellIndices[1] -= 10;
                        }
                        // Requirement 1 shows sign animation 76. It uses the rotation of the first
                        // tile at the hover (0 when the spot is empty) both as the frame and as
                        // the row of Piece.nameOffsets.
                        if (shopItem.requirement == 1) {
                            int j1 = 0;
                            ObjectList objectList8 = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], gameMap11);
                            if (objectList8.size > 0) {
                                j1 = ((MapTile) objectList8.items[0]).rotation;
                            }
                            GameScreen.drawSpriteLayer(
                                    canvas2,
                                    cellIndices[0] + Piece.nameOffsets[j1][0],
                                    cellIndices[1] + Piece.nameOffsets[j1][1],
                                    game.spriteSheet.animations[76],
                                    game.spriteSheet.images[419],
                                    j1);
                        } else {
                            // Any other requirement draws the item icon at BattleScreen.cursor,
                            // shifted up and left by (-7, -17).
                            BattleScreen.toScreenPos(BattleScreen.cursor, tmpPos);
                            BattleScreen.drawIcon(canvas2, tmpPos[0] - 7, tmpPos[1] - 7 - 10,
                                    ShopItem.slotIds[shopItem.kind], shopItem.category);
                        }
                    }
                }
                cityModel.drawOverlay(canvas2);
            }

            game.drawOverlay(canvas2);
            canvas2.flush();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        } finally {
            // Always gives back the offscreen canvas, restores the view size and bounds, and
            // copies the offscreen image to the target. A failed paint therefore still leaves the
            // shared view state unscaled.
            renderer.release(canvas2);
            CityScreen.viewWidth = savedWidth;
            CityScreen.viewHeight = savedHeight;
            BattleScreen.setViewBounds(offsetX, CityScreen.offsetY, CityScreen.viewWidth, CityScreen.viewHeight);
            canvas.drawImage(camera, offsetX, CityScreen.offsetY, CityScreen.viewWidth,
                    CityScreen.viewHeight, offsetX, CityScreen.offsetY, getScaledViewWidth(), getScaledViewHeight());
        }
    }

    /**
     * Leaves placement: returns to mode 0, then opens message 14 carrying the item index, which is
     * -1 for removal and -2 for moves. The back key in mode 1 and the end of the mode-8 wait both
     * call it.
     */
    private void confirmPlacement(int itemIndex)
    {
        setMode(0);
        if (itemIndex != -1 && itemIndex != -2)
        {
            Shelf item = game.sprites2[itemIndex];
            if (!item.isPaidType())
                BitUtil.has(item.flags, 128);
        }
        GameMessage message = new GameMessage(14);
        message.itemIndex = itemIndex;
        openMessage(message);
    }
    
    /**
     * Entering mode 1 also sets the placement hint text and zeroes costLimit, so the hold arrows
     * start again at full opacity.
     */
    public final void setMode(int mode)
    {
        // soft keys for this mode
        int[] params = CityScreen.actionOffsets[mode];
        // mode must be 0..9 to index actionOffsets. No entry is null, so the soft keys are always
        // set here first.
        if (params != null)
            setSoftKeys(GameScreen.labels3[params[0]], GameScreen.labels3[params[1]]);
        
        this.mode = mode;
        // Each mode change restarts the pass count at 0.
        this.colCount = 0;  // pass count
        
        if (this.mode == 1)
        {
            hintText = "\u8981\u5728\u54ea\u91cc\u5efa\u5462";  // 要在哪里建呢
            costLimit = 0;
            
            // In place mode, -1 and ordinary items take another left soft key,
            // while -2 keeps the default from actionOffsets[1].
            if (Shelf.selectedIndex == -1)
                setSoftKeys(GameScreen.labels3[0], GameScreen.labels3[params[1]]);
            else if (Shelf.selectedIndex != -2)
                setSoftKeys(GameScreen.labels3[36], GameScreen.labels3[params[1]]);
        }
    }
    
    /**
     * Paints one frame in this order: view size and zoom clamp, offscreen buffer, the map through
     * paintMap, the mode panel, the HUD, the bottom panel, the queue panel and the transition
     * effect. On an OutOfMemoryError it drops caches and lets the next frame try again; a second
     * error in a row is thrown.
     */
    @Override
    public final void draw(Canvas2 canvas)
    {
        busyFlag = 2;
        level = 0;
        
        // The view is recomputed from the screen every frame, so the size paintMap swaps in never
        // lasts past one frame.
        viewWidth = profile.getWidth() - offsetX;
        viewHeight = profile.getHeight() - offsetY;
        
        // Scroll is kept between getMenuHeight() and 240. setScroll runs only when clamping changed
        // the value.
        int clampedX = GameScreen.clamp(anchorY, getMenuHeight(), 240);
        if (clampedX != anchorY)
            setScroll(clampedX);
        
        try
        {
            long t1 = System.currentTimeMillis();
            
            BattleScreen.setViewBounds(offsetX, offsetY, viewWidth, viewHeight);
            
            // The buffer must hold the view at 60 percent zoom, so its size is screen size * 100 /
            // 60 + 1; a 480-pixel width needs 801.
            int cellW = profile.getWidth() * 100 / 60 + 1;
            int cellH = profile.getHeight() * 100 / 60 + 1;
            
            if (this.camera == null || this.camera.getWidth() != cellW || this.camera.getHeight() != cellH)
            {
                // The old canvas is disposed before its image is released and replaced.
                if (this.camera != null)
                {
                    this.hintPanel.dispose();
                    this.camera.release();
                }
                this.camera = Image.create(cellW, cellH);
                
                // The new buffer starts filled with black.
                this.hintPanel = this.camera.getCanvas();
                this.hintPanel.setRgb(0, 0, 0);
                this.hintPanel.fillRect(0.0F, 0.0F, cellW, cellH);
            }
            
            // paintMap draws into the buffer made above, so that buffer has to exist first.
            paintMap(canvas);
            
            if (this.mode == 0)
            {
                // Mode 0 on the shop view shows the goal bar unless the stage's status[2] is 1. It
                // shows the remaining amount max(amounts[0] - amounts[2], 0), and status[1] -
                // status[3] inside the second label.
                if (this.cursor2.getCurrent().getType() == 6)
                {
                    GameMap state = CityScreen.game.getCurrentStage();
                    if (state.currentStage.status[2] != 1)
                    {
                        // top bar
                        int barW = profile.getWidth() - profile.getMargin() * 2;
                        int barX = profile.getMargin();
                        int barY = profile.getHeight() - 20 - 20;
                        canvas.setColor(Canvas2.rgb(185, 177, 139));
                        canvas.drawRect(barX, barY, barW - 1, 19.0F);
                        canvas.setColor(Canvas2.rgb(239, 228, 176));
                        canvas.fillRect(barX + 1, barY + 1, barW - 2, 18.0F);
                        
                        // goal label
                        canvas.setColor(GameMessage.titleColor);
                        canvas.drawString("\u5269\u4f59\u8fbe\u6210\u76ee\u6807", barX + 15, barY + 4);
                        // goal value
                        long remaining = GameScreen.maxOf(state.currentStage.amounts[0] - state.currentStage.amounts[2], 0L);
                        CityScreen.game.drawNumberAt(canvas, 9, barX + 130, barY + 5, remaining, 3, 4);
                        canvas.drawString("\u5269\u4f59 " + (state.currentStage.status[1] - state.currentStage.status[3]) + "\u4e2a\u6708", barW - 85 + barX, barY + 4);
                    }
                    
                    int index = this.cityModel.targetIndex(selectedIndex);
                    CityScreen.game.drawTargetMarker(canvas, index);
                }
            }
            else if (this.mode == 1)
            {
                // Placement draws the item bar 21 pixels above the view bottom and the cost score
                // at the top left.
                CityScreen.game.drawItemBar(canvas, Shelf.message, offsetY + viewHeight - 21);
                drawScore(canvas, 0, 0, CityScreen.game.getCurrentStage().index);
            }
            else if (this.mode == 5)
            {
                this.cityModel.drawShopSelect(canvas);
            }
            else if (this.mode == 6 && loop.getCurrent().getType() == 6)
            {
                CityScreen.game.drawItemBar(canvas, Shelf.message, offsetY + viewHeight - 21);
            }
            
            this.startTime = System.currentTimeMillis() - t1;
            
            // hud controls
            drawHud(canvas);
            
            // hint text panel
            int x = profile.getMargin();
            int bottom = profile.getHeight();
            int w = profile.getWidth() - profile.getMargin() * 2;
            boolean showItem = this.mode == 1;
            
            MapTile hover = null;
            City stallPanel;
            if (!showItem && this.cityModel.currentPanel != null && this.cityModel.currentPanel.state == 0)
                stallPanel = this.cityModel.currentPanel;
            else
                stallPanel = null;
            
            if (!showItem && stallPanel == null)
            {
                ObjectList g = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], CityScreen.game.getCurrentStage());
                if (g.size > 0)  // only the topmost tile
                    hover = (MapTile) g.items[0];
            }
            
            if (hover != null && hover.getType().category == 2)
                hover = null;
            
            // background box
            int y = bottom - 20;
            BattleScreen.drawStretched(canvas, CityScreen.game.spriteSheet.images[394], 220, x, y, 20, x + 10, y, w - 20, 20, x + w - 10, y, 230, 20);
            
            if (showItem)
            {
                // selected item info
                String text = (Shelf.selectedIndex == -1) ? "\u64a4\u9664" : ((Shelf.selectedIndex == -2) ? (((Shelf.messageIndex == 7) && (Shelf.focusShelf != null)) ? Shelf.focusShelf.getType().name + "\u7684\u79fb\u52a8" : "\u8bbe\u5907\u7684\u79fb\u52a8") : CityScreen.game.sprites2[Shelf.selectedIndex].name);
                Shelf item = getSelectedItem();
                
                // money info
                int moneyValue;
                if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7)
                    moneyValue = 300;
                else if (Shelf.messageIndex == 4 || Shelf.messageIndex == 5 || Shelf.messageIndex == 3)
                    moneyValue = 0;
                else if (Shelf.messageIndex == 2)
                    moneyValue = item.getMask() * Shelf.countMatchingTiles(BattleScreen.hoverTile, item, CityScreen.game.getCurrentStage(), true);
                else if (item != null)
                    moneyValue = item.getMask();
                else
                    moneyValue = 0;
                
                canvas.setColor(GameMessage.textColor);
                canvas.drawString(text, x + 8, bottom - 15);
            
                int c = CityScreen.game.canAfford((long) moneyValue) ? 10 : 13;
                CityScreen.game.drawNumberAt(canvas, c, x + w - 7, bottom - 14, (long) moneyValue, 1, 4);
            }
            else if (stallPanel != null)
            {
                // target stall info
                Stall s = stallPanel.getStall();
                
                int iconX = x + 15;
                int iconY = bottom + 6;
                // The staff icon is clipped to a 20-pixel square inside the panel, and the clip is
                // reset right after.
                canvas.setClip(iconX - 10, iconY - 26, 20.0F, 20.0F);
                BattleScreen.showSprite(0, stallPanel.getStaff(), 0, 1, tick);
                BattleScreen.drawAt(canvas, iconX, iconY);
                canvas.resetClip();
                
                // stall name
                canvas.setColor(GameMessage.textColor);
                canvas.drawString(s.name, x + 24, bottom - 17);
                
                // stall scale
                stallPanel.drawScale(canvas, x + 24 + stallPanel.getScaleWidth() / 2, bottom - 4);
                
                // popularity
                int heartX = x + w - 138;
                int heartY = bottom - 16;
                canvas.drawImage(CityScreen.game.spriteSheet.images[431], heartX, heartY);
                CityScreen.game.drawNumber(canvas, 11, (long) s.visitors, heartX + 15, heartY - 1, 0, 1);
                
                // visitor avatars
                int maxVisitors = (s.visitors >= 100) ? 5 : 6;
                int xOffset = 0;
                GameMap city = CityScreen.game.getCurrentStage();
                for (int u=0; u<stallPanel.visitors.size && u < maxVisitors; u++)
                {
                    int visitorX = xOffset * 17 + (x + w - 105) + ((s.visitors >= 100) ? 17 : 0);
                    int visitorY = bottom - 18;
                    int[] visitorSlot = (int[]) stallPanel.visitors.items[u];
                    
                    // Slots with face -1, missing tiles, and tiles that have no link and are not
                    // category 6 are all skipped. Only drawn avatars advance xOffset, so skipped
                    // slots leave no gaps. slot[3] is shown under each face.
                    if (visitorSlot[2] != -1)
                    {
                        MapTile visitorTile = MapTile.findById(visitorSlot[0], city);
                        if (visitorTile != null && (visitorTile.getLinked() != null || visitorTile.getType().category == 6))
                        {
                            int[] frame = CityScreen.game.actors[visitorSlot[2]].getFaceFrame(false);
                            BattleScreen.drawIcon(canvas, visitorX, visitorY, frame[1], frame[2]);
                            long affection = visitorSlot[3];
                            visitorY += 11;
                            CityScreen.game.drawNumber(canvas, 14, affection, visitorX + 12, visitorY, 0, 2);
                            
                            // only shown visitors take a slot
                            ++xOffset;
                        }
                    }
                }
            }
            else if (hover != null)
            {
                // hovered tile info
                Stall resident = hover.getLinked();
                int tileLevel;
                String text;
                // A linked stall's level and name take the place of the tile type's own.
                if (resident != null)
                {
                    tileLevel = resident.upgradeLevel;
                    text = resident.name;
                }
                else
                {
                    tileLevel = hover.getType().level;
                    text = hover.getType().name;
                }
                
                canvas.setColor(GameMessage.textColor);
                canvas.drawString("Lv", x + 4, bottom - 15);
                CityScreen.game.drawPlainNumber(canvas, 10, (long) tileLevel, x + 18, bottom - 14);
                canvas.drawString(text, x + 40, bottom - 15);
                
                // Paid types show extra[1] against getMaxHp as a gauge.
                if (hover.getType().isPaidType())
                    CityScreen.game.drawGauge(canvas, x + w - 73, bottom - 14, (long) hover.extra[1], (long) hover.getMaxHp(), 9);
                
                // rating
                int rateX = x + w - 3;
                int rateY = bottom - 13;
                // The rating is lifted by a ramp over 6 - flash, the same bounce the city stats
                // use with their own counters.
                int animOffset = -(int) GameScreen.rampSum(4.0F, 6, 6 - hover.flash);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) hover.counters[0], rateX - 10, rateY + animOffset, 4);
                CityScreen.game.spriteSheet.animations[25].draw(canvas, rateX - 10 + 1, rateY + 1, CityScreen.game.spriteSheet.images, 4);
            }
            
            // default mode: city stats
            else
            {
                // The colCount test applies only in mode 0. In other modes the image is always drawn.
                if (((this.mode == 0) ? this.colCount : 0) < 80)
                    canvas.drawImage(CityScreen.game.spriteSheet.images[563], x - 1, y - 7);
                
                // The city stats show stats[7], stats[8] and stats[9], each with its bounce
                // counter stats[10] to stats[12], and popularity stats[15] with stats[13].
                GameMap baseState = CityScreen.game.getCurrentStage();
                int popularity = baseState.currentStage.stats[15];
                int p1 = baseState.currentStage.stats[7];
                int p2 = baseState.currentStage.stats[8];
                int p3 = baseState.currentStage.stats[9];
                int u = x + 39;
                int oy = bottom - 13;
                
                int animOffset = -(int) GameScreen.rampSum(4.0F, 6, 6 - baseState.currentStage.stats[10]);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p1, u - 10, animOffset + oy, 4);
                CityScreen.game.spriteSheet.animations[25].draw(canvas, u - 10 + 1, oy + 1, CityScreen.game.spriteSheet.images, 4);
            
                animOffset = -(int) GameScreen.rampSum(4.0F, 6, 6 - baseState.currentStage.stats[11]);
                // The icon sits left of the right-aligned number: 4 pixels of padding under 100 or
                // 1 from 100 up, plus 15, plus 8 per digit. For 42 that is 35, which puts the icon
                // at u + 12.
                int iconShift = ((p2 < 100) ? 4 : 1) + 15 + GameScreen.countDigits((long) p2) * 8;
                GameScreen.drawSpriteLayer(canvas, u + 41 - iconShift + 6, oy + 13, CityScreen.game.spriteSheet.animations[77], CityScreen.game.spriteSheet.images[422], 0);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p2, u + 41, animOffset + oy, 4);
            
                animOffset = -(int) GameScreen.rampSum(4.0F, 6, 6 - baseState.currentStage.stats[12]);
                iconShift = ((p3 < 100) ? 4 : 1) + 13 + GameScreen.countDigits((long) p3) * 8;
                GameScreen.drawSpriteLayer(canvas, u + 80 - iconShift + 6, oy + 13, CityScreen.game.spriteSheet.animations[77], CityScreen.game.spriteSheet.images[422], 12);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p3, u + 80, animOffset + oy, 4);
                
                // popularity
                animOffset = -(int) GameScreen.rampSum(4.0F, 6, 6 - baseState.currentStage.stats[13]);
                int labelW = GameScreen.countDigits((long) Math.abs(popularity)) * 8 + 15;
                BattleScreen.drawIcon(canvas, w - 42 + u - labelW - 1, oy - 2, 20, 0);
                // Popularity is shown as its absolute value, in font 10 when zero or more and font
                // 13 when negative.
                int font = popularity >= 0 ? 10 : 13;
                CityScreen.game.drawAlignedNumber(canvas, font, (long) Math.abs(popularity), w - 42 + u - labelW + 15, oy + animOffset, 1);
            }
            
            // The queue panel and rows may reach into the footer below the view, so the clip
            // includes the footer.
            canvas.setClip((float) offsetX, (float) offsetY, (float) viewWidth, (float) (viewHeight + footerHeight));
            this.cityModel.drawQueuePanel(canvas);
            this.cityModel.drawRows(canvas);
            canvas.resetClip();
            
            // screen transition effect
            if (this.mode != 5 && this.mode != 7 && this.mode != 8 && this.mode != 3)
            {
                if (profile.isPressed(27))
                    ScreenManager.drawEffect(canvas, 27, -1000, -1000, 2000, 2000, 0, BlendMode.defaultMode().fade(40));
                else
                    ScreenManager.drawEffect(canvas, 27, offsetX, offsetY, viewWidth, viewHeight, 0, BlendMode.defaultMode());
            }
            
            // A frame that ends normally resets the failure count.
            GameScreen.oomCount = 0;
        }
        catch (OutOfMemoryError oome)
        {
            // Caches are dropped and this frame is lost; the next frame tries again. Two failures
            // in a row rethrow the error.
            AnimationRegistry.releaseAll();
            GameScreen.releaseCaches();
            
            // give up on the second failure in a row
            if (++GameScreen.oomCount >= 2)
                throw oome;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        
        // Mode 7 draws the active message after the try block, so it is drawn even after a
        // recovered OutOfMemoryError.
        if (this.mode == 7)
        {
            GameMessage.drawActive(canvas);
        }
        
        this.busyFlag = -1;
    }
    
    /**
     * -1 (remove) and -2 (move) are not items and give null, so code in those states must not
     * dereference the result.
     */
    public static Shelf getSelectedItem()
    {
        return (Shelf.selectedIndex != -1 && Shelf.selectedIndex != -2) ? CityScreen.game.sprites2[Shelf.selectedIndex] : null;
    }

    /**
     * Public entry point to updateTileHighlights, called after placements, moves and leaving
     * placement.
     */
    public static void refreshHighlights()
    {
        updateTileHighlights();
    }
    
    /**
     * Recomputes the cell flag bits the map draws from. The low four bits mark quarters where the
     * item fits, and bits 16 << quarter mark quarters inside an event's area. Both are cleared
     * first; in removal state 3 nothing is set again.
     */
    private static void updateTileHighlights()
    {
        GameMap state = CityScreen.game.getCurrentStage();
        
        // reset overlays
        for (int y=0; y<state.cells.length; y++)
        {
            for (int x=0; x<state.cells[y].length; x++)
            {
                Route slots = state.cells[y][x];
                slots.flags = BitUtil.clear(slots.flags, 255);
            }
        }
        
        // selected item highlights
        if (Shelf.messageIndex != 3)
        {
            Shelf selectedItem = getSelectedItem();
            if (Shelf.messageIndex == 7)
            {
                selectedItem = Shelf.focusShelf.getType();
            }
            
            if (selectedItem != null)
            {
                // tiles covered by events
                for (int u=0; u<state.events.size; u++)
                {
                    // Event row layout: [0] is the orientation, [1] is 0 for a rectangle or 1 for
                    // a line, [2] and [3] are the start half-cell, and [4] and [5] the end for
                    // rectangles. Each variant widens the box by one half-cell on one side; a
                    // rectangle of orientation 0 from (2, 3) to (5, 6) marks x 2 to 6 and y 3 to
                    // 6.
                    int[] topRight = (int[])((Object[])state.events.items[u])[0];
                    if (topRight[1] == 0)  // rectangular
                    {
                        if (topRight[0] == 0)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[4] + 1;
                            scanArea[1] = topRight[3];
                            scanArea[3] = topRight[5];
                        }
                        else if (topRight[0] == 1)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[4];
                            scanArea[1] = topRight[3] - 1;
                            scanArea[3] = topRight[5];
                        }
                    }
                    else if (topRight[1] == 1)  // linear
                    {
                        if (topRight[0] == 0)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[2] + 1;
                            scanArea[1] = topRight[3];
                            scanArea[3] = topRight[3];
                        }
                        else if (topRight[0] == 1)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[2];
                            scanArea[1] = topRight[3] - 1;
                            scanArea[3] = topRight[3];
                        }
                    }
                    
                    for (int y=scanArea[1]; y<=scanArea[3]; ++y)
                    {
                        for (int x=scanArea[0]; x<=scanArea[2]; ++x)
                        {
                            // quarter of the cell this subtile falls in
                            int slot = (y % 2 == 1) ? (((x % 2 == 1) ? (1) : (0))) : (((x % 2 == 1) ? 2 : 3));
                            Route old = state.cells[y / 2][x / 2];
                            old.flags = BitUtil.set(old.flags, 16 << slot);
                        }
                    }
                }
            
                // Per-quarter placement marks are computed only for items with ownerType 1.
                if (selectedItem.ownerType == 1)
                {
                    // mark every quarter of a cell where the item can be placed
                    for (int y=0; y<state.cells.length; y++)
                    {
                        for (int x=0; x<state.cells[y].length; x++)
                        {
                            Route slot = state.cells[y][x];
                            // Quarter p maps back to a half-cell: 0 is (2x, 2y + 1), 1 is (2x + 1,
                            // 2y + 1), 2 is (2x + 1, 2y) and 3 is (2x, 2y). This is the inverse of
                            // the quarter mapping above. Each test scans the whole footprint, so
                            // the cost is four footprint checks per cell.
                            for (int p=0; p<4; ++p)
                            {
                                int x2 = x * 2;
                                int y2 = y * 2;
                                if (p == 0)
                                    y2 += 1;
                                else if (p == 1)
                                {
                                    x2 += 1;
                                    y2 += 1;
                                }
                                else if (p == 2)
                                    x2 += 1;
                                
                                if (canPlace(state, x2, y2, Shelf.messageIndex, false))
                                    slot.flags = BitUtil.set(slot.flags, 1 << p);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the clock into the hour, the minute and the day band, then handles band changes.
     * Entering band 3 finishes every area's events and plays sound 13; entering band 2 clears
     * stats[7]. stats[27] keeps the previous band, so each action runs once per change. Example:
     * at 20:00, with every open event's [8] at 1, the band is 3.
     */
    private void updateTimeOfDay()
    {
        // minutes since midnight
        int minutes = (int) GameScreen.interpolate((long) game.colorTable.values[4] + 108000 * game.colorTable.values[3], 0L, 432000L, 0L, 1440L, true);
        this.hour = minutes / 60;
        this.minute = minutes % 60;
        
        if (cityModel == null)
            cityModel = BattleScreen.getInstance();

        // 0 = 4:00-7:00, 1 = 7:00-19:00, 2 = rest of the day
        int hour2 = (int) GameScreen.interpolate((long) game.colorTable.values[4] + 108000 * game.colorTable.values[3], 0L, 432000L, 0L, 1440L, true) / 60;
        int type = (hour2 >= 4 && hour2 < 7) ? 0 : (hour2 >= 7 && hour2 < 19) ? 1 : 2;
        if (type == 2)
        {
            // 3 = night with no open event left
            boolean done = true;
            search:
            for (int u=0; u<game.activeScenes.length; u++)
            {
                GameMap space = game.activeScenes[u];
                for (int x=0; x<space.events.size; ++x)
                {
                    int[] event = (int[])((Object[])space.events.items[x])[0];
                    if (event[1] == 0 && event[8] != 1)
                    {
                        done = false;
                        break search;
                    }
                }
            }
            
            if (done)
                type = 3;
        }
        
        if (cityModel.stats[27] != 3 && type == 3)
        {
            for (int i=0; i<game.activeScenes.length; i++)
                game.activeScenes[i].finishEvents();
            game.playSound(13);
        }
        // Likewise stats[7] is cleared only on the transition into type 2.
        if (cityModel.stats[27] != 2 && type == 2)
        {
            cityModel.stats[7] = 0;
        }
        this.cityModel.stats[27] = type;
        this.baseTop = type;
    }

    /**
     * Sets both light levels for the band and, in band 3 with values[3] at 0, counts the steps to
     * morning. Daytime before opening takes alphaLevels[0], and the morning band inside the
     * opening window takes alphaLevels[1]. Example: band 1 at hour 8 with stats[2] at 10 gives
     * 190.
     */
    private void updateDayState()
    {
        int daytime = this.baseTop;
        
        this.panelAlpha = alphaLevels[daytime];
        
        if (daytime == 1 && !isEarlyRound() && hour < cityModel.stats[2])
        {
            this.panelAlpha = alphaLevels[0];
        }
        else if (daytime == 0 && isEarlyRound())
        {
            this.panelAlpha = alphaLevels[1];
        }
        
        this.panelGreen = greenLevels[daytime];
        
        // number of steps until the next morning
        int steps = -1;
        // Only runs for type 3 with values[3] == 0, which is why values[3] is left out of the sum
        // below. Steps 0 to 100 are tried (101 in all), each advancing getDelay() units.
        // stepsToMorning keeps -1 when no step reaches the 4:00-7:00 band.
        if (this.baseTop == 3 && game.colorTable.values[3] == 0)
        {
            // Example: at 1:00 the tick count is 18000, and the band starts at 4:00, which is
            // 72000 ticks. With a step of 600 that makes 90 steps.
            int delta = getDelay();
            for (int u=0, limit = 100; u<=limit; ++u)
            {
                int hour2 = (int) GameScreen.interpolate((long) game.colorTable.values[4] + delta * u, 0L, 432000L, 0L, 1440L, true) / 60;
            
                int type2 = (hour2 >= 4 && hour2 < 7) ? 0 : (hour2 >= 7 && hour2 < 19) ? 1 : 2;
                if (type2 == 0)
                {
                    steps = u;
                    break;
                }
            }
        }
        this.stepsToMorning = steps;
    }
    
    /**
     * Pulsing highlight at half-cell (x, y). Over the 20-frame cycle the sprite grows from 1.1 to
     * 1.48 times its size and fades from alpha 128 toward 0, and it stays centered by shifting
     * half of the growth. Removal states use animation 126 frame 8; the others use animation 31
     * frame 0.
     */
    public final void drawTileHighlight(Canvas2 canvas, int x, int y)
    {
        // The +14 shifts the pulse phase against tick while keeping the 20-frame cycle.
        int frame = (tick + 14) % 20;
        
        SpriteSheet sprites = CityScreen.game.spriteSheet;
        
        int m, n;
        if (Shelf.messageIndex != 3 && Shelf.messageIndex != 4 && Shelf.messageIndex != 5)
        {
            n = 0;
            m = 31;
        }
        else
        {
            sprites = CityScreen.game.spriteSheet;
            n = 8;
            m = 126;
        }
        int[] sprite = sprites.animations[m].getFrame(n, 0);
        
        // pulsing scale and fade
        float scale = 1.1F + frame * 0.02F;
        int alpha = Tween.value(128, 0, 20, frame, 0);
        
        int rw = (int) (sprite[4] * scale), rh = (int) (scale * sprite[5]);
        canvas.setBlend(1, alpha);
        
        GameMap state = CityScreen.game.getCurrentStage();
        if (state.isInsideDouble(x, y))
        {
            BattleScreen.toScreenPos(state.pointGrid[y / 2][x / 2], cellIndices);
            if (x % 2 == 1) {cellIndices[0] += 20; cellIndices[1] += 10;}
            if (y % 2 == 1) {cellIndices[0] += 20; cellIndices[1] -= 10;}
            GameScreen.drawScaled(canvas, (sprite[4] - rw) / 2 + cellIndices[0], (sprite[5] - rh) / 2 + cellIndices[1], sprites.animations[m], n, rw, rh);
        }
        
        canvas.resetBlend();
    }
    
    /**
     * Answers queries by the high 16 bits only. The low bits, which drawHud's buttons fill with
     * tab or area numbers, are dropped, also from the key passed to super. Keys 0x02, 0x04 and
     * 0x1D read 0.
     */
    @Override
    public final int getOption(int menuSlot, int deviation)
    {
        int value = 0;
        int key = ~0x0000FFFF & menuSlot;
        switch (key)
        {
            case 0x00020000:
            case 0x00040000:
            case 0x001d0000:
                break;
            case 0x00160000:
            case 0x00170000:
                value = this.cityModel.countZ;
                break;
            case 0x00190000:
                value = this.cityModel.bannerData[0];
                break;
            case 0x001a0000:
                value = this.cityModel.bannerData[2];
                break;
            default:
                value = super.getOption(key, deviation);
                break;
        }
        
        return value;
    }
    
    /**
     * Same as the three-argument form, with no focus index.
     */
    public final void setScreenActive(boolean active, int mapIndex)
    {
        setScreenActive(active, mapIndex, -1);
    }
    
    /**
     * Switches between the shop view and the town. Entering the town the first time stores the
     * view's cursor, scroll and zoom into stage mapIndex, then loads the town's layers and home
     * position; later entries only refocus. Leaving stores the view into stage mapIndex and loads
     * the current stage's cursor and scroll with the default zoom. Both directions refresh the
     * hearts and reset the page.
     */
    public final void setScreenActive(boolean active, int mapIndex, int focusIndex)
    {
        if (active)
        {
            if (!this.cityModel.hasSelection)
            {
                this.cursor2.setForm(game.cameraController);
                this.cityModel.hasSelection = true;
                // the town takes taps in the shop view's mode 0, not in its area paging
                setMode(0);
                
                // keep the map's position and switch to the town view
                GameMap temp = game.getStage(mapIndex);
                temp.storeCursor(BattleScreen.cursorPoint);
                temp.storeScroll(BattleScreen.cursor);
                temp.storeScrollPos(game.displayHandler.anchorY);
                BattleScreen.cursorPoint.set(game.chipSprites.getGridLayer());
                BattleScreen.cursor.set(game.chipSprites.getOverlayLayer());
                game.cameraController.restore(TownMap.homePosition());
                
                if (focusIndex != -1)
                    game.cameraController.focusIndex = focusIndex;
            }
            else
            {
                this.cursor2.setForm(game.cameraController);
                
                if (focusIndex != -1)
                    game.cameraController.focus(focusIndex);
            }
        }
        else
        {
            GameMap temp = game.getStage(mapIndex);
            temp.storeCursor(BattleScreen.cursorPoint);
            temp.storeScroll(BattleScreen.cursor);
            temp.storeScrollPos(game.displayHandler.anchorY);
            BattleScreen.cursorPoint.set(game.getCurrentStage().getCursor());
            BattleScreen.cursor.set(game.getCurrentStage().getScroll());
            CityScreen screen = game.displayHandler;
            game.getCurrentStage();
            screen.setScroll(GameMap.defaultScroll());
        }
        
        this.cityModel.refreshHearts();
        this.cityModel.resetPage();
    }

    /**
     * Fetches the singletons, sets the zoom to 100 if it is unset and the anchor to 120, and picks
     * the mode. The first call runs the one-time setup; later calls take a pending selectedIndex4
     * once, or fall back to mode 5. It ends by recomputing the clock and passing
     * backupData.values[14] as option 0x000B0000.
     */
    @Override
    public final boolean init() throws IOException {
        super.init();
        game = GameScreen.getInstance();
        renderer = UiLayer.getInstance();
        cursor2 = GameTicker.getInstance();
        cityModel = BattleScreen.getInstance();
        if (cellScale == 0) {
            cellScale = 100;
        }
        anchorY = 120;
        // active is true only on the first init, which resets scale, layer and mode. Later
        // calls resume selectedIndex4 once, then fall back to mode 5.
        if (active) {
            active = false;
            cellScale = 100;
            cityModel.setSelectedIndex(0);
            setMode(0);
            // the season's town chips: a continued game's stats[50] says they are loaded already
            refreshLayout(true);
        } else if (selectedIndex4 != -1) {
            setMode(selectedIndex4);
            selectedIndex4 = -1;
        } else {
            setMode(5);
        }
        renderer.resetInput();
        cityModel.resetTiming();
        // the level data's rebuild resets the shop view's clock and light, so it comes before
        // they are worked out: time stands still outside mode 0
        BattleScreen.initLevelData();
        updateTimeOfDay();
        updateDayState();
        tick = 0;
        setOption(720896, game.backupData.values[14]);
        return true;
    }

    /**
     * 处理输入
     */
    @Override
    public final boolean acceptsInput(InputEvent event) {
        // 1. 初始化
        boolean processed = false;
        // Every event goes to the profile first. Map events (source 27) are then handled here; all
        // other sources are buttons.
        profile.touch(event);

        if (event.source.id == 27) {
            // 2. 画面坐标转换，根据当前缩放比进行
            event.y += 10;
            // Map point under the touch: the camera plus the offset from the screen center, scaled
            // by the zoom. The map's y runs opposite to the screen's, hence the minus. At width
            // 480, cellScale 200 and x 340, it adds 50 to the camera x.
            int actualX = (int) (BattleScreen.cursorPoint.x + (event.x - profile.getWidth() / 2) * 100 / cellScale);
            int actualY = (int) (BattleScreen.cursorPoint.y - (event.y - profile.getHeight() / 2) * 100 / cellScale);
            // Zoomed screen coordinates, used only for drag distances against cursorPos.
            int x = event.x * 100 / cellScale;
            int y = (event.y - offsetY) * 100 / cellScale;
            float dx = event.dx * 100 / cellScale, dy = event.dy * 100 / cellScale;
            City prevCity = cityModel.currentPanel;

            // 3. 触控响应
            switch (event.action) {

                case 0 -> {

                    tileCache.clear();

                    buffer.set(0.0F, 0.0F, 0.0F);
                    pressed = true;
                    hovered = false;
                    hintCount = 40;
                    anim = event.x;
                    selectedCol = event.y;
                    done = false;
                    dirty = true;
                    cellTotal = 0;
                    cursorPos[0] = x;
                    cursorPos[1] = y;
                    cameraStart[0] = (int) BattleScreen.cursorPoint.x;
                    cameraStart[1] = (int) BattleScreen.cursorPoint.y;

                    // Mode 0 picks a panel under the point. Switching to a panel on another map
                    // resets the selection, and a picked panel opens form 2 with the panel as
                    // payload.
                    if (mode == 0) {
                        moveCursor(actualX, actualY);
                        cityModel.currentPanel = null;
                        cityModel.pickTarget(actualX, actualY);

                        if (prevCity != null && cityModel.currentPanel != null && prevCity.map != cityModel.currentPanel.map) {
                            cityModel.setSelectedIndex(0);
                        }

                        if (cityModel.currentPanel != null) {
                            profile.open(2, 0, 0, -1, null).payload = cityModel.currentPanel;
                        }
                    } else if (mode == 1) {
                        cursorBuf[0] = actualX;
                        cursorBuf[1] = actualY;
                        BattleScreen.cellToGrid(cursorBuf, lastPos);

                        boolean sameCell = false;

                        Shelf i = getSelectedItem();
                        if (i != null) {
                            int[][] offsets = MapTile.pathsFor(i, Shelf.savedIndex);

                            for (int j = 0; j < offsets.length; j++) {
                                int[] offset = offsets[j];
                                if (offset[0] == -1) {
                                    break;
                                }

                                if (
                                        lastPos[0] == BattleScreen.hoverTile[0] + offset[0] &&
                                                lastPos[1] == BattleScreen.hoverTile[1] + offset[1]
                                ) {
                                    sameCell = true;
                                    break;
                                }
                            }
                        } else {
                            sameCell = lastPos[0] == BattleScreen.hoverTile[0] && lastPos[1] == BattleScreen.hoverTile[1];
                        }

                        if (
                                sameCell
                        ) {
                            // A press on the piece makes drags move the piece instead of the
                            // camera. In states 1 and 6 the press itself confirms, and the dummy
                            // entry in tileCache keeps the release from being handled as a tap.
                            pressed = false;
                            hovered = true;

                            if (Shelf.messageIndex == 1 || Shelf.messageIndex == 6) {
                                renderer.trigger(1048576);
                                tileCache.add(new int[]{0, 0});
                            }
                        }
                    } else if (mode == 6) {
                        moveCursor(actualX, actualY);
                    }
                    cityModel.elapsedTicks = 0;
                }

                // Release after a pan: the inertia is this event's zoomed delta minus the newest
                // recorded move.
                case 1 -> {
                    cityModel.elapsedTicks = 0;

                    // 地图惯性移动
                    if (tileCache.size > 0 && pressed) {
                        int[] recent = (int[]) tileCache.items[0];
                        buffer.set((int) dx - recent[0], 0.0F, (int) dy - recent[1]);
                        bufferB.set(0.0F, 0.0F, 0.0F);
                    }
                }

                // Tap. It is handled only when no move was recorded, and a pending notice takes
                // the tap as a plain confirm.
                case 5 -> {
                    if (cityModel.hasPendingNotice()) {
                        renderer.trigger(1048576);
                        break;
                    }
                    cityModel.elapsedTicks = 0;
                    if (tileCache.size == 0) {
                        GameMap map = game.getCurrentStage();
                        if (map.isInsideDouble(BattleScreen.hoverTile)) {
                            cityModel.currentPanel = null;
                            cityModel.pickTarget(actualX, actualY);
                            // pickMode 1 with nothing picked returns the screen to mode 0.
                            if (cityModel.pickMode == 1 && cityModel.currentPanel == null) {
                                setMode(0);
                                cityModel.setSelectedIndex(0);
                            }
                            // A tap is a hit when a tile or a panel lies under it. A hit triggers
                            // the confirm key, which update reads as isPressed(2 << 19).
                            boolean hit = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], map).size > 0
                                    || cityModel.currentPanel != null;
                            if (mode == 1) {
                                cellCoords[0] = actualX;
                                cellCoords[1] = actualY;
                                BattleScreen.cellToGrid(cellCoords, cellIndices);

                                boolean sameCell = false;

                                Shelf i = getSelectedItem();
                                if (i != null) {
                                    int[][] offsets = MapTile.pathsFor(i, Shelf.savedIndex);

                                    for (int j = 0; j < offsets.length; j++) {
                                        int[] offset = offsets[j];
                                        if (offset[0] == -1) {
                                            break;
                                        }

                                        if (
                                                cellIndices[0] == BattleScreen.hoverTile[0] + offset[0] &&
                                                        cellIndices[1] == BattleScreen.hoverTile[1] + offset[1]
                                        ) {
                                            sameCell = true;
                                            break;
                                        }
                                    }
                                } else {
                                    sameCell = cellIndices[0] == BattleScreen.hoverTile[0] && cellIndices[1] == BattleScreen.hoverTile[1];
                                }

                                // A tap off the piece's footprint stores the map point in
                                // BattleScreen.pendingPrice and sets selection 2 instead of
                                // confirming.
                                if (sameCell) {
                                    hit = true;
                                } else {
                                    cityModel.setSelectedIndex(2);
                                    BattleScreen.pendingPrice[0] = actualX;
                                    BattleScreen.pendingPrice[1] = actualY;
                                }
                            } else if (mode == 6) {
                                // Mode 6 confirms only where the item can act.
                                if (hasConflict()) {
                                    hit = true;
                                }
                            }
                            // In mode 3, a tap that switches panels across maps does not confirm.
                            if (mode == 3 && prevCity != null && cityModel.currentPanel != null && prevCity.map != cityModel.currentPanel.map) {
                                hit = false;
                            }
                            if (prevCity != null && cityModel.currentPanel != null && prevCity.map != cityModel.currentPanel.map) {
                                cityModel.setSelectedIndex(0);
                            }
                            if (hit) {
                                renderer.trigger(1048576);
                            }
                        }
                    }
                }

                // Drag. The dead zone applies only while dirty is set, that is, until the first
                // move of 4 pixels or more.
                case 8 -> {
                    // 移动距离过小时不算拖动
                    if (!(dirty && Math.abs(anim - event.x) < 4 && Math.abs(selectedCol - event.y) < 4)) {
                        dirty = false;

                        // 拖动画面
                        if (pressed) {
                            // Panning sets elapsedTicks to 80, which hides the hover marks, and
                            // places the camera at its press position minus the zoomed movement. y
                            // adds because the map's y runs upward. Dragging 30 zoomed pixels
                            // right moves the camera 30 left.
                            cityModel.elapsedTicks = 80;
                            hintCount = 0;
                            int xx = cameraStart[0] - (x - cursorPos[0]);
                            int yy = cameraStart[1] + (y - cursorPos[1]);
                            BattleScreen.cursor.x = xx;
                            BattleScreen.cursor.y = yy;
                            BattleScreen.cursorPoint.set(BattleScreen.cursor);
                            cityModel.clampCamera();
                        }

                        if (hovered) {
                            moveCursor(actualX, actualY);
                        }

                        int[] cur = null;

                        // 最多保留5次移动量
                        if (tileCache.size < 5) {
                            cur = new int[]{(int) dx, (int) dy};
                        } else {
                            // At five entries, the oldest array is overwritten and moved to the
                            // front instead of allocating a new one.
                            cur = (int[]) tileCache.lastElement();
                            cur[0] = (int) dx;
                            cur[1] = (int) dy;
                            tileCache.remove(tileCache.size - 1);
                        }

                        tileCache.insertAt(cur, 0);
                    }
                }
                // Wheel: anchorY moves by the wheel amount and is clamped. Above 100, the zoom is
                // anchorY - 40 but never below 100: anchorY 180 gives 140, 120 gives 100, and 90
                // stays 90. setScroll then clamps again to its own range.
                case 12 -> {
                    hovered = false;

                    anchorY = GameScreen.clamp(anchorY + event.wheel, getMenuHeight(), 240);
                    int menuH = anchorY;
                    if (menuH > 100) {
                        menuH -= 40;
                        menuH = GameScreen.maxOf(menuH, 100);
                    }
                    setScroll(menuH);
                    pressed = false;
                }
            }
        } else {
            // Button 31 opens form 5 at cornerA, button 32 opens form 6 at cornerB, and button 41
            // steps to the next area.
            if (event.source.id == 31) {
                profile.open(5, cityModel.cornerA[0], cityModel.cornerA[1], -1, event.source);
                // the town's cursor icon confirms the new shop's place (Controller mode 1)
                if (cityModel.hasSelection && game.cameraController.mode == 1) {
                    renderer.trigger(1048576);
                }
            } else if (event.source.id == 32) {
                profile.open(6, cityModel.cornerB[0], cityModel.cornerB[1], -1, event.source);
            } else if (event.source.id == 41 && game.activeScenes.length > 0) {
                if (cityModel.hasSelection) {
                    cityModel.selectShop(true, 0);
                } else {
                    int index = cityModel.shopIndex;
                    // 找下一地图
                    if (cityModel.shopIndex == game.activeScenes.length - 1) {
                        // The last area steps to 99, as drawHud's area button does. With 3 areas,
                        // 0 goes to 1, 1 to 2, and 2 to 99.
                        index = 99;
                    } else {
                        index++;
                        index = (index + game.activeScenes.length) % game.activeScenes.length;
                    }
                    if (index != cityModel.shopIndex) {
                        cityModel.selectShop(false, index);
                    }
                }
            }
            // Only button events report processed; map events return false.
            processed = true;
        }
        return processed;
    }

    /**
     * 检测当前位置是否在可用范围内
     *
     * @param hovering 为true时下限为0
     * @return 是否可用
     */
    public final boolean isSlotVisible(boolean hovering) {
        boolean able = true;
        // When stats[3] is -1, every hour is accepted. Otherwise the range is
        // max(stats[2] - 3, 0) to stats[3] - 2. With stats[2] 10 and stats[3] 20, that is 7 to 18,
        // or 0 to 18 while hovering.
        if (cityModel.stats[3] != -1) {
            int idx = hour;
            int _show = GameScreen.maxOf(cityModel.stats[2] - 3, 0);
            if (idx < (hovering ? 0 : _show) || (idx > cityModel.stats[3] - 2)) {
                able = false;
            }
        }
        return able;
    }

    /**
     * 推进时间
     */
    public final void advanceTime(int _press) throws IOException {
        int oldYear = game.colorTable.values[1];
        int oldMonth = game.colorTable.values[2];

        int[] arr = game.colorTable.values;
        game.colorTable.values[5] = game.colorTable.values[4];
        game.colorTable.values[4] += _press;

        // When this step crosses a span, the save is written with the old tick count put back, so
        // it records the time before the rollover.
        if (game.colorTable.values[4] >= 108000) {
            int rTurn = game.colorTable.values[4];
            game.colorTable.values[4] = game.colorTable.values[5];
            game.saveAll(true);
            game.colorTable.values[4] = rTurn;
        }

        // The step counters run only for a nonzero step. stats[12] counts while stats[11] is 1,
        // and stops it at the last baseOffsets value.
        if (_press != 0) {
            cityModel.stats[4]++;

            cityModel.stats[5]++;
            cityModel.stats[6]++;
            cityModel.stats[7]++;
            if (cityModel.stats[11] == 1) {
                cityModel.stats[12]++;
                if (cityModel.stats[12] >= BattleScreen.baseOffsets[BattleScreen.baseOffsets.length - 1]) {
                    cityModel.stats[11] = 0;
                }
            }
        }

        // A loop, so a step longer than one span still rolls over fully. Example: 107500 plus 1000
        // adds one to values[3] and leaves values[4] at 500.
        while (game.colorTable.values[4] >= 108000) {
            game.colorTable.values[3]++;
            game.colorTable.values[4] -= 108000;
            if (game.colorTable.values[3] >= GameScreen.mapOffsetY) {
                game.colorTable.values[3] = 0;
                game.colorTable.values[2]++;
                // 满12个月进入下一年
                if (game.colorTable.values[2] >= 12) {
                    game.colorTable.values[2] = 0;
                    game.colorTable.values[1]++;
                }
            }
        }
        updateTimeOfDay();
        updateDayState();

        // 如果现在年是新的
        if (oldYear != game.colorTable.values[1]) {
            cityModel.clearCellFlags();

            for (int i = 0; i < cityModel.actionHistory.length; i++) {
                for (int j = 0; j < cityModel.actionHistory[i].length; j++) {
                    for (int k = 0; k < cityModel.actionHistory[i][j].length; k++) {
                        cityModel.actionHistory[i][j][k] = 0;
                    }
                }
            }
            game.backupData.values[18]++;
            cityModel.history[0] = 0L;
            cityModel.history[1] = 0L;
            cityModel.history[2] = 0L;
        }

        // 现在月是新的，进行月末结算
        if (oldMonth != game.colorTable.values[2]) {
            // The scene lists are synced before the monthly figures below are reset.
            System.gc();
            for (int i = 0; i < game.activeScenes.length; i++) {
                game.activeScenes[i].syncLists();
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap seerMap = game.activeScenes[i];
                seerMap.currentStage.stats[7] = 0;
                seerMap.currentStage.stats[8] = 0;
                seerMap.currentStage.stats[9] = 0;
                seerMap.currentStage.stats[14] = 0;
                seerMap.currentStage.stats[15] = 0;
                seerMap.currentStage.stats[16] = 0;
                seerMap.currentStage.stats[17] = 0;
            }
            cityModel.stats[35] = 0;
            cityModel.stats[36] = 0;
            cityModel.stats[37] = 0;
            cityModel.stats[38] = 0;
            cityModel.stats[4] = 0;
            // advanceTurn is skipped only when both the new month and the year are 0.
            if (game.colorTable.values[2] != 0 || game.colorTable.values[1] != 0) {
                cityModel.advanceTurn();
            }
            // Lots of type 3 count idle months while they have no neighbors, and are cleared at
            // 12. Any neighbor resets the count.
            for (int i = cityModel.actors.size - 1; i >= 0; i--) {
                Lot lot = (Lot) cityModel.actors.items[i];
                if (lot.type == 3) {
                    if (lot.neighbors.size == 0) {
                        lot.stats[3]++;

                        if (lot.stats[3] >= 12) {
                            cityModel.clearTile(lot, false);
                        }
                    } else {
                        lot.stats[3] = 0;
                    }
                }
            }

            if (cityModel.resources.size > 0) {
                cityModel.updateIncome();

                for (int i = 0; i < cityModel.resources.size; i++) {
                    int[] investment = (int[]) cityModel.resources.items[i];
                    investment[10] += BattleScreen.calcRevenue(investment);
                }
            }

            // 上个月的销售额
            int yearDelta = 0;
            // Last month's sales row: month 0 wraps to 11 and reads the previous-year row. A new
            // month 0 reads sales[1][11].
            int lastMonth = game.colorTable.values[2] - 1;
            if (lastMonth < 0) {
                lastMonth += 12;
                yearDelta = 1;
            }
            int myFunds = 0, allFunds = 0;
            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap region = game.activeScenes[i];
                myFunds += region.currentStage.sales[yearDelta][lastMonth][0];
                allFunds += region.currentStage.sales[yearDelta][lastMonth][1];
            }
            // Matching or beating the others' sales gives achievement 2 and resets the losing
            // streak in stats[41]. Falling behind clears colors[2] and extends the streak.
            if (myFunds >= allFunds) {
                Achievement.applyProgress(2, 1);
                Achievement.trigger(2);
            } else {
                cityModel.colors[2] = 0;
            }
            if (myFunds < allFunds) {
                cityModel.stats[41]++;
            } else {
                cityModel.stats[41] = 0;
            }

            for (int i = 0; i < cityModel.actors.size; i++) {
                Lot lot = (Lot) cityModel.actors.items[i];
                // Type 2 lots with status[2] at 0 count months and add the area's sales for
                // cityPlan[2]. They end when the months reach status[1] or income[2] reaches
                // income[0]. Success sets status[2] to 1 and runs block 192; failure points the
                // camera at the lot and runs block 30. Message 140 carries variant 0 or 1 to
                // match.
                if (lot.type == 2 && lot.status[2] == 0) {
                    lot.status[3]++;
                    GameMap svc = null;
                    // 查找同一位置的地图
                    for (int _i = 0; _i < game.activeScenes.length; _i++) {
                        if (game.activeScenes[_i].currentStage.position[0] == lot.position[0] && game.activeScenes[_i].currentStage.position[1] == lot.position[1]) {
                            svc = game.activeScenes[_i];
                            break;
                        }
                    }
                    if (svc != null) {
                        lot.income[2] += (long) svc.currentStage.sales[0][cityModel.cityPlan[2]][0];
                        boolean income = lot.income[2] >= lot.income[0];
                        if (lot.status[3] >= lot.status[1] || income) {
                            if (income) {
                                lot.status[2] = 1;
                            }

                            GameMessage workMsg = new GameMessage(140);
                            workMsg.value = lot.stats[1];
                            workMsg.variant = income ? 0 : 1;
                            workMsg.cell = game.grid[lot.position[1]][lot.position[0]];
                            GameScreen.postMessage(workMsg);
                            if (income) {
                                game.runBlock(192, null, null);
                            } else {
                                game.cameraController.focus[0] = lot.position[0];
                                game.cameraController.focus[1] = lot.position[1];
                                game.runBlock(30, null, null);
                            }
                        }
                    }
                }
            }
            Shop.activateAvailable();
            cityModel.pickStore();

            Job.rollWandering();

            if (cityModel.config[14] == 1) {
                cityModel.findBuilding(cityModel.config[3]).bumpCounter(2);
            }

            for (int i = 0; i < cityModel.buildings.size; i++) {
                Staff rn = (Staff) cityModel.buildings.items[i];
                rn.decayWealth();
            }

            // Every area's slotted staff get counter 0 bumped and stat 4 reset to its default.
            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap region = game.activeScenes[i];
                for (int j = 0; j < region.slots.length; j++) {
                    if (region.slots[j] != null) {
                        Staff mon = region.slots[j];
                        mon.bumpCounter(0);
                        mon.setStat(4, Staff.defaultLimits[4]);
                    }
                }
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap sec = game.getStage(i);
                if (sec != null) {
                    // Tile multipliers return to 100 each month.
                    for (int j = 0; j < sec.characters.size; j++) {
                        MapTile neoNPC = (MapTile) sec.characters.items[j];
                        neoNPC.mult = 100;
                    }
                }
            }

            // 清空每月次数
            cityModel.stats[24] = 0;
            MapTile.updateCounters();
            cityModel.loadCurrentEntry();

            // With no opening window (stats[3] at -1), the area timers restart every month.
            if (cityModel.stats[3] == -1) {
                for (int i = 0; i < game.activeScenes.length; i++) {
                    game.activeScenes[i].resetTimers();
                }
            }

            for (int i = 0; i < game.activeScenes.length; i++) {
                GameMap gen = game.activeScenes[i];
                gen.currentStage.stats[6] = gen.currentStage.stats[5];
            }

            for (int i = 0; i < game.clerks.length; i++) {
                Achievement goal = game.clerks[i];
                // Achievements in state 2 count down one month each. At 0 they return to state 1
                // one level higher.
                if (goal.state == 2 && --goal.count <= 0) {
                    goal.setState(1);
                    goal.level++;
                }
            }

            cityModel.stats[28]--;
            for (int i = 0; i < game.activeScenes.length; i++) {
                game.activeScenes[i].rateVisits();
            }
            cityModel.stats[21] = 0;
            // stats[20] falls by stats[22] * 15 / 100 for each month since stats[23], then is held
            // to 0..1000. With stats[22] at 40 and two months, that is 6 * 2 = 12.
            cityModel.stats[20] -=
                    (BattleScreen.currentYearMonth() - cityModel.stats[23]) * (cityModel.stats[22] * 15 / 100);
            cityModel.stats[20] = GameScreen.clamp(cityModel.stats[20], 0, 1000);

            for (int i = 0; i < game.heroes.length; i++) {
                Job ctrl = game.heroes[i];
                // Each hero with stamina loses the score. One left at 0 that can run and is not
                // finished starts wandering.
                if (ctrl.stamina > 0) {
                    int rated = cityModel.getScore();
                    ctrl.stamina = GameScreen.maxOf(ctrl.stamina - rated, 0);
                    if (ctrl.stamina == 0 && ctrl.isRunnable() && !ctrl.finished) {
                        ctrl.wandering = true;
                    }
                }
            }
            cityModel.setBusy(true);
            for (int i = 0; i < game.activeScenes.length; i++) {
                Lot rl = game.activeScenes[i].currentStage;
                game.grid[rl.position[1]][rl.position[0]].updatePopularity();
            }

            // stats[45] counts the consecutive month ends that have at least one type 3 lot.
            boolean hasCustomers = false;
            for (int i = 0; i < cityModel.actors.size; i++) {
                Lot _bSample = (Lot) cityModel.actors.items[i];
                if (_bSample.type == 3) {
                    hasCustomers = true;
                    break;
                }
            }
            if (hasCustomers) {
                cityModel.stats[45]++;
            } else {
                cityModel.stats[45] = 0;
            }

            game.onMonthEnd();
        }
        int[] _arr = game.colorTable.values;
        // Reloads the town sheet only when the month's variant has changed.
        refreshLayout(false);
    }

    /**
     * Dispatches on the high 16 bits only; the value arrives in __press.
     */
    @Override
    public final void setOption(int _index, int __press) {
        // 只按高16位分派
        int command = _index & 0xFFFF0000;
        switch (command) {
            // These two commands are consumed with no effect, so they never reach super.setOption.
            case 131072, 262144 -> {
            }
            // 0x160000 selects area __press.
            case 1441792 -> {
                cityModel.selectShop(false, __press);
            }

            case 1507328 -> {
                // hasSelection is read before selectShop, so the branch follows the state from
                // before the call.
                boolean v = cityModel.hasSelection;
                cityModel.selectShop(false, __press);
                // With the town selected before the call, the shop view goes to mode 0. Otherwise,
                // a choice of 99 puts the camera controller in mode 0.
                if (v) {
                    game.displayHandler.mode = 0;
                } else if (__press == 99) {
                    game.cameraController.mode = 0;
                }
            }

            // 0x190000 opens the tab strip (value 1) or closes it (any other value). drawHud
            // slides it over four frames as counters2[1] counts up from 0 or from -4.
            case 1638400 -> {
                cityModel.counters2[0] = __press;
                cityModel.counters2[1] = __press != 1 ? -4 : 0;
            }

            // 0x1A0000 stores the tapped tab in counters2[2], marks it in counters2[3] and opens
            // the cancel message.
            case 1703936 -> {
                cityModel.counters2[2] = __press;
                cityModel.counters2[3] = 1;
                openMessage(cancelRequest);
            }

            // 0x1D0000, the done button drawHud shows during placement, returns the shop view to
            // mode 0.
            case 1900544 -> {
                game.displayHandler.setMode(0);
            }
            default -> {
                super.setOption(command, __press);
            }
        }
    }

  /**
   * Draws the top-right clock and money block, the alerts, the town tile info box, the gauge and
   * message, the placement done button, the tab strip with its notification marks, the area name
   * banner, the status panels and the area button. Along the way it registers the touch buttons
   * whose option codes setOption and getOption answer.
   */
  public final void drawHud(Canvas2 canvas) {
    int baseY;
    // baseY is the right edge of the view in use: the shop view, or Controller's view while the
    // town is selected.
    if (!cityModel.hasSelection) {
      baseY = viewWidth + offsetX;
    } else {
      baseY = Controller.viewX + Controller.viewWidth;
    }
    canvas.drawImage(game.spriteSheet.images[26], baseY - 120, 0.0F); //(narrow)timebar top bg
    // Day progress becomes minutes since midnight. 432000 ticks map onto 1440 minutes, 300 ticks
    // per minute, and each values[3] step adds 108000 ticks, a quarter day. Example: values[3]=2,
    // values[4]=0 gives 216000 ticks, 720 minutes, 12:00.
    int minutes = (int) GameScreen.interpolate((long) game.colorTable.values[4] + 108000 * game.colorTable.values[3], 0L, 432000L, 0L, 1440L, true);
    // Analog hands: the minute hand turns 6 degrees a minute, and the hour hand uses tenths of an
    // hour so it moves smoothly. At 12:30 (750 minutes), hourTenths is 125, giving 75 degrees, and
    // the minute angle is 270. Angle 90 points up, so the endpoint's screen y is 8 minus the sine.
    int minute = minutes % 60;
    int hourTenths = minutes * 10 / 60;
    int minuteAngle = (90 - minute * 6 + 360) % 360;
    int hourAngle = (90 - hourTenths * 30 / 10 + 360) % 360;
    // clock hands
    int handX = baseY - 109;
    canvas.setColor(Canvas2.rgb(183, 180, 178));
    canvas.drawHand((float) handX, (float) (int) (handX + 4.0 * Math.cos(Math.toRadians(hourAngle))),
        (float) (int) (8.0 - 4.0 * Math.sin(Math.toRadians(hourAngle))));
    canvas.drawHand((float) handX, (float) (int) (handX + 5.0 * Math.cos(Math.toRadians(minuteAngle))),
        (float) (int) (8.0 - 5.0 * Math.sin(Math.toRadians(minuteAngle))));
    // Year and month are stored from 0 and shown from 1.
    game.drawNumber(canvas, 11, 1 + game.colorTable.values[1], baseY - 40, 2, -1, 4);
    game.drawNumber(canvas, 11, 1 + game.colorTable.values[2], baseY - 9, 2, -1, 4);
    int digitX = baseY - 100;
    // The digital time rounds the minute down to a multiple of 5, so 12:37 shows 12:35. The tens
    // digit of the hour is left out below 10.
    int roundedMinute = minutes % 60 / 5 * 5;
    int hour = minutes / 60;
    if (hour / 10 > 0) {
      game.drawNumber(canvas, 18, hour / 10, digitX, 6, 0, 1);
    }
    game.drawNumber(canvas, 18, hour % 10, digitX + 5, 6, 0, 1);
    GameScreen.drawSpriteLayer(canvas, digitX + 10, 6, game.spriteSheet.animations[18], game.spriteSheet.images[111], 10);
    game.drawNumber(canvas, 18, roundedMinute / 10, digitX + 12, 6, 0, 1);
    game.drawNumber(canvas, 18, roundedMinute % 10, digitX + 17, 6, 0, 1);
    int moneyX = baseY - 117;
    if (0 <= game.colorTable.money[0]) {
      game.drawAlignedNumber(canvas, 10, game.colorTable.money[0], moneyX + 116, 17, 4);
    } else {
      game.drawNegativeAmount(canvas, moneyX + 116, 17, -game.colorTable.money[0], 4);
    }
    int countX = baseY - 104;
    game.drawNumber(canvas, 10, cityModel.gridPosition[0], countX + 44, 32, 0, 4);
    game.drawNumber(canvas, 10, cityModel.gridPosition[1], baseY - 40 + 44 - 6, 32, 0, 4);
    int timerY = 0;
    // Each alert shown pushes the next one down: 39 pixels for the notice and 17 for the hours
    // alert.
    if (cityModel.flags[0] != 0) {
      cityModel.drawNotice(canvas, timerY);
      timerY += 39;
    }
    // True unless values[1] and values[2] are both 0 and values[3] is 0 or 1, so the alert stays
    // hidden early in that period.
    if (game.colorTable.values[1] + 1 != 1 || game.colorTable.values[2] + 1 != 1 || game.colorTable.values[3] + 1 > 2) {
      int cursorPos = hour;
      // stats[3] == -1 means there is no window. Otherwise the alert shows while the hour is
      // outside [stats[2], stats[3]).
      if (cityModel.stats[3] != -1 && (cursorPos < cityModel.stats[2] || cursorPos >= cityModel.stats[3])) {
        // The hours alert slides in from 60 pixels to the right as stats[6] goes from 0 to 4.
        int alertX = GameScreen.interpolate(cityModel.stats[6], 0, 4, baseY - 53 + 60, baseY - 53, true);
        canvas.drawImage(game.spriteSheet.images[417], alertX, timerY + 46);
        timerY += 17;
      }
    }
    // Town info box for the town tile at pendingCost, shown in town controller mode 0 and skipped
    // for entries 7 and 8.
    if ((GameTicker.getInstance().getCurrent().getType() == 7) && (cityModel.hasSelection) && (game.cameraController.mode == 0)) {
      int[] tileInfo = BattleScreen.pendingCost;
      if (TownMap.isInsideCell(tileInfo)) {
        TownTile battleCell = game.grid[tileInfo[1]][tileInfo[0]];
        app.model.Unit unit = battleCell.getMapchipData().getTarget();
        if (unit != null) {
          int pass = unit.getCellInfo().entryId;
          if ((pass != 7) && (pass != 8)) {
            BattleScreen.toScreenPos(TownMap.tilePositions[tileInfo[1]][tileInfo[0]], dragOffset);
            game.cameraController.drawTileInfo(canvas, dragOffset[0] + 20 - 59, dragOffset[1] - 88, battleCell);
          }
        }
      }
    }
    // The gauge and message show in mode 0 of whichever view is active.
    if (((cityModel.hasSelection) && (game.cameraController.mode == 0)) || ((!cityModel.hasSelection) && (game.displayHandler.mode == 0))) {
      GameObject so = cursor2.getCurrent();
      if ((so.getType() == 6) || (so.getType() == 7)) {
        cityModel.drawGauge(canvas, timerY + 46 + 1);
        cityModel.drawMessage(canvas, game.messageFor(cityModel.messageId(so.getType())));
      }
    }

    // During placement, the done button is drawn and registered as button 32 with option 0x1D0000.
    // Its center is kept in cornerB, where acceptsInput opens form 6 for button 32.
    if (((!cityModel.hasSelection) && (mode == 1)) || ((cityModel.hasSelection) && (game.cameraController.mode == 1))) {
      int buttonX = baseY - 20;
      int buttonY = 65;

      GameScreen.drawSpriteLayer(canvas, buttonX, buttonY, game.spriteSheet.animations[127], game.spriteSheet.images[62], 0);

      HitArea hit = HitArea.obtain(8);
      hit.setInsets(4, 4, 4, 4);
      hit.setFlags(134217728);
      ScreenManager.registerButton(canvas, 32, buttonX - 17, 48, 34, 34, 1900544, hit);
      cityModel.cornerB[0] = buttonX - 17 + 17;
      cityModel.cornerB[1] = buttonY;
    }

    boolean flag;
    GameObject so3 = cursor2.getCurrent();
    if (((so3.getType() == 6) && (mode == 0)) || ((so3.getType() == 7) && (game.cameraController.mode == 0))) {
      flag = true;
    } else {
      flag = false;
    }

    // counters2[1] grows every drawn frame, so the slide moves one step per frame. Closing goes
    // from -3 to -37 over -4..0, opening comes back over 0..4, and any other state rests at -3.
    // The toggle button sends 1 while the strip is closed and 0 while it is open.
    if (flag) {
      cityModel.counters2[1]++;
      ScreenManager sm = ScreenManager.getInstance();
      int tabX;
      if (cityModel.counters2[0] == 0) {
        tabX = GameScreen.interpolate(cityModel.counters2[1], -4, 0, -3, -37, true);
      } else if (cityModel.counters2[0] == 1) {
        tabX = GameScreen.interpolate(cityModel.counters2[1], 0, 4, -37, -3, true);
      } else {
        tabX = -3;
      }
      int tabTop = sm.getWidth() / 2 - 107;
      int ii = cityModel.counters2[0] == 0 ? 0 : 1;
      int iiii = cityModel.counters2[0] == 0 ? 1 : 0;
      GameScreen.drawSpriteLayer(canvas, -1, tabTop, game.spriteSheet.animations[129], game.spriteSheet.images[566], ii);
      if (flag) {
        HitArea hit = HitArea.obtain(8);
        hit.setInsets(0, 15, 10, 5);
        ScreenManager.registerButton(canvas, 4, -1, tabTop, 20, 20, 0x190000 | iiii, hit);
      }
      // Five tabs, 35 pixels apart. Their buttons (0x1A0000 plus the tab number) exist only while
      // the strip is open.
      for (int tab = 0; tab < 5; tab++) {
        int tabY = tabTop + 23 + tab * 35;
        canvas.drawImage(game.spriteSheet.images[567], tabX, tabY);
        // whether the tab shows a notification mark
        boolean notify = false;
        switch (tab) {
        case 0:
          notify = (Shelf.hasOpenShelf(-1))
              || (cityModel.hasFlag(17179869184L))
              || (cityModel.hasFlag(262144L))
              || (cityModel.hasFlag(524288L))
              || (Mission.anyActive());
          break;
        case 1:
          notify = (cityModel.hasFlag(1048576L))
              || (cityModel.hasFlag(2097152L))
              || (Staff.hasActivatedStaff());
          break;
        case 2:
          notify = (cityModel.hasFlag(4194304L))
              || ((cityModel.hasFlag(128L)) && (Achievement.hasPending()))
              || (cityModel.hasFlag(8589934592L))
              || (cityModel.hasFlag(8388608L))
              || (ShopItem.hasActiveFor(7))
              || (Staff.hasActivatedVisitor())
              || (cityModel.hasFlag(1073741824L));
          break;
        case 3:
          notify = (cityModel.hasFlag(16777216L))
              || ((cityModel.hasFlag(512L)) && (Job.anyActive()))
              || (cityModel.hasFlag(67108864L))
              || (cityModel.hasFlag(134217728L))
              || (cityModel.hasFlag(4294967296L));
          break;
        case 4:
          notify = (cityModel.hasFlag(2147483648L))
              || (Quest.hasActive());
          break;
        }
        BattleScreen.drawIcon(canvas, tabX + 5, tabY + 7, 32, tab);
        if (notify) {
          // Notification marks blink, switching frame every 6 ticks.
          int blink = tick % 12 / 6;
          GameScreen.drawSpriteLayer(canvas, tabX + 5 - 4, tabY + 7 + 11, game.spriteSheet.animations[86], game.spriteSheet.images[147], blink);
        }
        if ((flag) && (cityModel.counters2[0] == 1)) {
          HitArea hit = HitArea.obtain(8);
          hit.setInsets(0, 5, 1, 1);
          ScreenManager.registerButton(canvas, 4, tabX, tabY, 34, 34, 0x1a0000 | tab, hit);
        }
      }
    }
    boolean showAreaName = false;
    GameObject currentObj = cursor2.getCurrent();
    if ((currentObj.getType() == 6) && (mode == 0)) {
      showAreaName = true;
    }
    // Area banner with the number and name. It slides in from -105 while activeUnit runs from
    // indexSlots[2] to indexSlots[1], and slides out while activeUnit is below indexSlots[0].
    if ((showAreaName) && (cityModel.activeUnit > 0)) {
      GameMap stage = game.getCurrentStage();
      Store event = game.paths[stage.currentStage.stats[0]];
      int labelWidth = canvas.getFont().stringWidth(event.name) + 37;
      int slideX;
      if (cityModel.activeUnit >= BattleScreen.indexSlots[1]) {
        slideX = GameScreen.interpolate(cityModel.activeUnit, BattleScreen.indexSlots[2], BattleScreen.indexSlots[1], -105, 0, true);
      } else if (cityModel.activeUnit < BattleScreen.indexSlots[0]) {
        slideX = GameScreen.interpolate(cityModel.activeUnit, BattleScreen.indexSlots[0], 0, 0, -105, true);
      } else {
        slideX = 0;
      }
      canvas.setColor(Canvas2.rgb(236, 229, 211));
      canvas.drawRect(slideX, 0.0F, labelWidth - 1, 16.0F);
      canvas.setColor(Canvas2.rgb(247, 247, 230));
      canvas.fillRect(slideX + 1, 1.0F, labelWidth - 2, 15.0F);
      canvas.setColor(Canvas2.rgb(207, 210, 188));
      canvas.drawLine(slideX, 17.0F, slideX + labelWidth - 1, 17.0F);
      game.drawNumber(canvas, 7, 1 + stage.index, slideX + 2 + 1, 3, 0, 1);
      GameScreen.drawSpriteLayer(canvas, slideX + 11 + 1, 2, game.spriteSheet.animations[56], game.spriteSheet.images[386], 1);
      canvas.setColor(Canvas2.rgb(107, 109, 107));
      canvas.drawString(event.name, slideX + 33 + 1, 2.0F);
    }
    // The status panels show only for the shop view in mode 0 or for the town in controller mode
    // 0.
    if ((!cityModel.hasSelection) || ((game.cameraController.mode != 7) && (game.cameraController.mode != 8) && (game.cameraController.mode != 9))) {
      boolean isError = false;
      GameObject so2 = GameTicker.getInstance().getCurrent();
      if ((so2.getType() == 6) || (so2.getType() == 7)) {
        isError = true;
      }
      if (((so2.getType() == 6) && (game.displayHandler.mode != 0)) || ((so2.getType() == 7) && (game.cameraController.mode != 0))) {
        isError = false;
      }
      if (((so2.getType() == 6) && (game.displayHandler.mode == 5)) || ((so2.getType() == 7) && (game.cameraController.mode == 6))) {
        isError = false;
      }
      if (isError) {
        cityModel.drawStatusBar(canvas, false, cityModel.elapsedTicks);
        cityModel.drawMainPanel(canvas);
        cityModel.drawPopup(canvas);
      }
    }
    boolean showTabAlert = false;
    so3 = cursor2.getCurrent();
    if ((so3.getType() == 6) || (so3.getType() == 7)) {
      if (so3.getType() == 6) {
        if (mode == 0) {
          showTabAlert = true;
        }
      } else if ((so3.getType() == 7) && (game.cameraController.mode == 0)) {
        showTabAlert = true;
      }
    }
    // attackCounts[0] at 1 hides the area button.
    if ((cityModel.attackCounts[0] == 1)) {
      showTabAlert = false;
    }
    if ((showTabAlert) && (game.activeScenes.length > 0)) {
      int count = 0;
      if (cityModel.hasSelection) {
        count = 0;
      } else {
        // The last area sends 99 rather than its own number. Example: with 3 areas, shopIndex 2
        // sends 99 and shopIndex 0 sends 1.
        count = cityModel.shopIndex == game.activeScenes.length - 1 ? 99 : cityModel.shopIndex + 1;
      }
      HitArea hit = HitArea.obtain(8);
      hit.setInsets(5, 0, 0, 5);
      hit.setFlags(134217728);

      // The area button covers the 120 by 46 clock block. Its low bits carry the next area, or 0
      // in the town.
      ScreenManager.registerButton(canvas, 4, baseY - 120, 0, 120, 46, 0x170000 | count, hit);
    }
  }

  /**
   * Loads the town chip sheet for the month into game.cardSprites from record key 10 to 13, when
   * forced or when the variant differs from stats[50], disposing the old sheet first. Example:
   * values[2] at 4 gives 5, which is variant 0 and key 10, unless the year values[1] is 0.
   */
  public final void refreshLayout(boolean force) throws IOException {
    int frames = 2;
    if (game == null) {
      game = GameScreen.getInstance();
    }
    if (cityModel == null) {
      cityModel = BattleScreen.getInstance();
    }
    int hours = game.colorTable.values[2] + 1;
    // values[2]+1 values 3-5, 6-8 and 9-11 pick variants 0-2. Everything else (1, 2, 12 and beyond)
    // falls to 3. Resource keys are therefore 10 to 13.
    if ((hours >= 3) && (hours <= 5)) {
      frames = 0;
    } else if ((hours >= 6) && (hours <= 8)) {
      frames = 1;
    } else if ((hours >= 9) && (hours <= 11)) {
      frames = 2;
    } else {
      frames = 3;
    }
    // Whenever values[1] is 0, variant 1 is used regardless of values[2].
    if (game.colorTable.values[1] == 0) {
      frames = 1;
    }

    if ((force) || (frames != cityModel.stats[50])) {
      int key = 10 + frames;

      if (game.cardSprites != null) {
        game.cardSprites.dispose();
      }
      game.cardSprites = new SpriteSheet();
      game.cardSprites.load(DataStore.readRecord(1, key));

      cityModel.stats[50] = frames;
      // Each variant is registered with AnimationRegistry only once, tracked by its bit in
      // frameCounter.
      if (!BitUtil.has(frameCounter, 1 << frames)) {
        frameCounter = BitUtil.set(frameCounter, 1 << frames);
        AnimationRegistry.register(game.cardSprites);
      }
    }
  }

  /**
   * One frame of logic: answers a pending chooser, decides how many passes to run, and runs the
   * mode's pass body that many times. A pass that opens a message ends the loop, and so does a
   * confirm press after the first pass. Mode 0 passes also run the hour events and advance the
   * clock.
   */
  @Override
  public boolean update() throws IOException {


    boolean af = false;
    BattleScreen.idle();

    cityModel.tickRound();


    // The chooser's answer is an index into the tiles at the current hover, or -1 for none. Kind
    // 17 removes the tile, 18 starts a move like a single-tile pick in state 6, and 19 opens the
    // inspect message: 51 for unowned type-5 kinds, 47 otherwise.
    if(pendingRequest != null) {
      int index = pendingRequest.index;
      int type = pendingRequest.kind;
      pendingRequest = null;

      if (type == 17) {
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          Shelf.removeShelf(mt, true, game.getCurrentStage(), false);
          Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
          game.playSound(27);
          game.adjustCounter(0, 1);
        }
      } else if(type==18){
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          Shelf.focusShelf = mt;
          Shelf.setCursorPos(BattleScreen.hoverTile);
          Shelf.setMessageIndex(7, null);
          Shelf.savedIndex = mt.rotation;
          game.displayHandler.refreshHighlights();
          setSoftKeys(GameScreen.labels3[36], GameScreen.labels3[3]);
        }
      } else if (type == 19) {
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          if (mt.getType().getKind().type == 5) {
            if (mt.owner == null) {
              GameMessage msgm = new GameMessage(51);
              msgm.tile = mt;
              msgm.map = game.getCurrentStage();
              return game.sendMessage(msgm);
            }
          }
          GameMessage msgm = new GameMessage(47);
          msgm.tile = mt;
          msgm.map = game.getCurrentStage();
          game.sendMessage(msgm);

        }
      }
    }
    // Wraps before int overflow.
    tick = (tick + 1) % 2147483647;
    // Passes this frame: 2 when values[12] is 1 in mode 0, otherwise the next entry of
    // cityModel.bufferTypes, cycled by cooldown. With bufferTypes {1, 2}, frames alternate between
    // one and two passes.
    int phaseIdx = 1;


    if (game.colorTable.values[12] == 1) {
      phaseIdx = 2;
    }
    if (mode != 0) {
      phaseIdx = 1;
    }
    if (phaseIdx == 1) {
      cityModel.updateSpawnRate();
      cityModel.cooldown = (cityModel.cooldown + 1) % cityModel.bufferTypes.length;
      phaseIdx = cityModel.bufferTypes[cityModel.cooldown];
    }

    busyFlag = 1;
    level = 0;
    {
      // The edit camera moves once per frame, before the passes.
      if (mode == 0 || mode == 1 || mode == 6) {
        cityModel.updateEditCamera();
      }

      // A press acts on one pass: a frame that brought one runs no second pass.
      for (int phase = 0; phase < phaseIdx && (phase == 0 || !renderer.isKeyTriggered(-1)); phase++) {
        colCount = (colCount + 1) % 2147483647;
        level = 100;
        game.updateParticles();
        level = 101;
        level = 102;
        // break step 跳过本轮剩余的处理；af 为 true 时结束整个循环
        step:
        {
          if (mode == 0 || mode == 7) {

            level = 103;
            // The first block that has access but is not yet available runs, and the pass ends
            // there.
            for (int i = 0; i < game.blocks.length; i++) {
              if (game.blocks[i] != null && !game.isAvailable(game.blocks[i].entryId) && game.hasAccess(game.blocks[i].label)) {
                game.runBlock(game.blocks[i].entryId, null, null);
                af = false;
                break step;
              }
            }

            // Each pending save counts down once per pass. When one expires, it is removed and
            // restored and the pass ends, so entries after it miss their decrement that pass.
            // Breaking right after remove also avoids stepping past the shifted list.
            for (int i = 0; i < game.entries.size; i++) {
              SaveState ss = (SaveState) game.entries.items[i];
              ss.level--;
              if (ss.level <= 0) {
                game.entries.remove(i);
                game.restoreSave(game.getGrid(ss.id), ss.name, ss.values, ss.flags, ss.lives, ss.stage);
                af = false;
                break step;
              }
            }
            level = 104;
            cityModel.update();
            level = 105;

            {
              // Every town tile ticks once per pass.
              for (int y = 0; y < game.grid.length; y++)
                for (int x = 0; x < game.grid[y].length; x++) {
                  game.grid[y][x].tick();
                }
            }
            level = 106;


            // Confirm in mode 0, bit 2 << 19, the value acceptsInput triggers. It needs a grid
            // cell at pendingCost and a hovered half-cell on the map, checked against twice the
            // cell counts.
            if (renderer.isPressed(2 << 19)) {
              int[] ps = BattleScreen.pendingCost;
              GameMap gmap = game.getCurrentStage();

              if (gmap.getGridCell(ps[0], ps[1]) == null || BattleScreen.hoverTile[0] < 0) {
                af = false;
                break step;
              }
              ObjectList par;
              int rx = BattleScreen.hoverTile[0];
              int ry = BattleScreen.hoverTile[1];
              if (rx < 0 || rx >= gmap.cells[0].length * 2) {
                af = false;
                break step;
              }
              if (ry < 0 || ry >= gmap.cells.length * 2) {
                af = false;
                break step;
              }
              // With no panel picked: two or more tiles send chooser 19 carrying up to three
              // types, and one tile opens its inspect message, except types with flag 2048 in zone
              // 2, which send nothing.
              if (cityModel.currentPanel == null) {
                par = MapTile.tilesAt(rx, ry, gmap);
                if (par.size >= 2) {
                  MapTile mt1 = (MapTile) par.items[0];
                  MapTile mt2 = (MapTile) par.items[1];
                  MapTile mt3 = null;
                  if (par.size >= 3) {
                    mt3 = (MapTile) par.items[2];
                  }

                  {
                    pendingRequest = new GameMessage(19);
                    pendingRequest.first = mt1.getType();
                    pendingRequest.second = mt2.getType();
                    if (par.size >= 3) {
                      pendingRequest.third = mt3.getType();
                    }
                    game.sendMessage(pendingRequest);
                  }
                } else if (par.size == 1) {
                  MapTile mt1 = (MapTile) par.items[0];
                  if (mt1.getType().getKind().type == 5) {
                    if (mt1.owner == null) {


                      GameMessage msgm = new GameMessage(51);
                      msgm.tile = mt1;
                      msgm.map = game.getCurrentStage();
                      af = game.sendMessage(msgm);

                      break step;
                    }
                  }

                  {
                    boolean bc = true;
                    if (par.size == 1 && (BitUtil.has((mt1.getType().flags), 2048)
                        && mt1.getType().zone == 2)) {
                      bc = false;
                    }
                    if (bc) {
                      GameMessage msgm = new GameMessage(47);
                      msgm.tile = mt1;
                      msgm.map = game.getCurrentStage();
                      game.sendMessage(msgm);

                    }
                  }
                }
              } else {

                {
                  // With a panel selected, cityModel mode2 0 starts the camera move (mode 3).
                  // Panels with registry 2 send nothing, and staff kinds other than 0 and 1 send
                  // nothing.
                  if (cityModel.mode2 == 0) {
                    setMode(3);
                    cityModel.setSelectedIndex(1);

                  } else if (cityModel.currentPanel.kind != 2) {
                    Staff cc = cityModel.currentPanel.getStaff();

                    if (cc.kind == 1) {

                      GameMessage msgm = new GameMessage(33);
                      msgm.map = gmap;
                      msgm.staff = cc;
                      game.sendMessage(msgm);
                    } else if (cc.kind == 0) {

                      GameMessage msgm = new GameMessage(45);
                      msgm.map = gmap;
                      msgm.staff = cc;
                      msgm.worker = cityModel.currentPanel;
                      game.sendMessage(msgm);
                    }
                  }
                }
              }
            } else {
              // Without a confirm, key 8 opens the cancel message, key 7 opens message 6 and key
              // 18 switches to area paging.
              if (game.isKeyPressed(8)) {
                af = openMessage(cancelRequest);

                break step;
              } else if (game.isKeyPressed(7)) {
                af = openMessage(new GameMessage(6));

                break step;
              } else if (game.isKeyPressed(18)) {
                setMode(5);
              }
            }
          } else if (mode == 1) {

            // Mode 1, the placement editor: tutorial blocks for the state and piece type, bonus
            // ticks, then confirm, back or turn.
            Shelf selected = getSelectedItem();
            {
              Shelf.tickMessage(selected);

              GameMap gmap = game.getCurrentStage();
              cityModel.elapsedTicks = 0;
              // Each tutorial block runs once, since runBlock is called only while isAvailable is
              // still false.
              if (Shelf.messageIndex == 0 && selected.effectKind != -1) {
                if (!game.isAvailable(169)) {
                  game.runBlock(169, null, null);
                }
              }
              if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                if (!game.isAvailable(155)) {
                  game.runBlock(155, null, null);
                }
              } else if (Shelf.messageIndex == 4 || Shelf.messageIndex == 5 || Shelf.messageIndex == 3 || Shelf.messageIndex == 2) {

              } else {
                Piece pc = selected != null ? selected.getKind() : null;

                {
                  if (pc.type == 18) {
                    if (!game.isAvailable(154)) {
                      game.runBlock(154, null, null);
                    }
                  } else if (pc.type == 5) {
                    if (!game.isAvailable(157)) {
                      game.runBlock(157, null, null);
                    }
                  } else if (pc.type == 6) {
                    if (!game.isAvailable(160)) {
                      game.runBlock(160, null, null);
                    }
                  } else if (selected.zone == 2) {
                    if (!game.isAvailable(159)) {
                      game.runBlock(159, null, null);
                    }
                  }
                }
              }

              for (int i = 0; i < gmap.characters.size; i++) {
                MapTile ch = (MapTile) gmap.characters.items[i];
                ch.advanceBonus();
              }

              // Confirm in placement. The footprint and cost must pass canPlace, then the price
              // from the same table the hint panel shows must be affordable, or block 7 runs and
              // the pass ends.
              if (renderer.isPressed(2 << 19)) {
                int site[] = BattleScreen.pendingCost;
                int scrDim[] = BattleScreen.hoverTile;
                if (canPlace(selected, gmap, true)) {

                  int pr = 0;//物品价格
                  if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                    pr = 300;
                  } else if (Shelf.messageIndex == 4 || Shelf.messageIndex == 5) {

                  } else if (Shelf.messageIndex == 3) {

                  } else if (Shelf.messageIndex == 2) {

                    pr = selected.getMask() * Shelf.countMatchingTiles(scrDim, selected, game.getCurrentStage(), true);
                  } else {

                    pr = selected != null ? selected.getMask() : 0;
                  }

                  if (pr > 0) {
                    if (pr > game.colorTable.money[0]) { //玩家金币不够
                      game.runBlock(7, null, null);
                      af = false;

                      break step;
                    }
                  }

                  int rotation = Shelf.savedIndex;
                  GameMap ph = game.getCurrentStage();
                  {
                    // State 0 places the piece. A paid type uses one level of Shelf.focusZone and
                    // links the tile to it. When the zone runs out, or a flag-4096 item's count
                    // does, mode 8 closes placement after 12 passes. Form 3 then opens with the
                    // half-cell and the kind's entryId.
                    if (Shelf.messageIndex == 0) {
                      Shelf chosen = getSelectedItem();

                      MapTile pm = placePiece(chosen, site, scrDim, rotation, ph, false);

                      if (chosen.isPaidType()) {
                        Stall zone = Shelf.focusZone;
                        zone.decrementLevel();
                        pm.extra[0] = zone.entryId;
                        pm.extra[1] = 0;
                        pm.recalcStats();
                        zone.unlock();

                        pm.counters[2] = 0;
                        ph.currentStage.refreshStats(ph);


                        Shelf.setTimedMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
                        if (Shelf.focusZone.upgradeLevel <= 0) {
                          setMode(8);
                        }
                      }

                      if ((BitUtil.has(chosen.flags, 1 << 7))) {
                        pm.stats[0] = ((Shelf.buildMode).entryId);
                        pm.stats[1] = 0;
                      }

                      // Flag-16 items placed in areas whose path has flag 4 run block 158 the
                      // first time and block 188 afterward.
                      if ((BitUtil.has(chosen.flags, 1 << 4))) {
                        if (!game.isAvailable(158)) {
                          if (BitUtil.has(game.paths[ph.currentStage.stats[0]].flags, 4)) {
                            game.runBlock(158, null, null);
                          }
                        } else {
                          if (BitUtil.has(game.paths[ph.currentStage.stats[0]].flags, 4)) {
                            game.runBlock(188, null, null);
                          }
                        }
                      }
                      if ((BitUtil.has(chosen.flags, 1 << 12))) {
                        chosen.addValue(-1);
                        if (chosen.currentValue <= 0) {
                          setMode(8);
                        }
                      }

                      int k1 = chosen.getKind().entryId;

                      profile.open(3, 0, 0, -1, null).payload = new int[]{scrDim[0], scrDim[1], k1};
                    } else if (Shelf.messageIndex == 1) {
                      Shelf.setOrigin(scrDim);
                      Shelf.setMessageIndex(2, null);
                    } else if (Shelf.messageIndex == 2) {
                      Shelf chosen = getSelectedItem();
                      int count = Shelf.countMatchingTiles(scrDim, chosen, ph, false);

                      Shelf.setMessageIndex(1, null);
                      long k1 = (long) (chosen.getMask() * count);

                      game.adjustCounter((k1), 1);

                      Shelf.setTimedMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
                      game.playSound(26);
                    } else if (Shelf.messageIndex == 3) {
                      ObjectList par = null;

                      par = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
                      if (par.size >= 2) {
                        MapTile mt1 = (MapTile) par.items[0];
                        MapTile mt2 = (MapTile) par.items[1];
                        MapTile mt3 = null;
                        if (par.size >= 3) {
                          mt3 = (MapTile) par.items[2];
                        }

                        {

                          pendingRequest = new GameMessage(17);
                          pendingRequest.first = mt1.getType();
                          pendingRequest.second = mt2.getType();
                          if (par.size >= 3) {
                            pendingRequest.third = mt3.getType();
                          }
                          game.sendMessage(pendingRequest);
                        }
                      } else {
                        if (par.size == 1) {
                          MapTile mt1 = (MapTile) par.items[0];
                          Shelf.removeShelf(mt1, true, ph, false);
                          Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
                          game.playSound(27);
                          game.adjustCounter(0, 1);
                        } else {
                          // An empty spot on a non-empty ground tile (heapIndex other than -1)
                          // switches to line removal at that cell. Note that tiles is indexed
                          // [y][x].
                          if (par.size == 0) {
                            if (ph.tiles[scrDim[1]][scrDim[0]].heapIndex != -1) {
                              Shelf.setTarget(scrDim);
                              Shelf.setMessageIndex(5, null);
                            }
                          }
                        }
                      }
                      cityModel.applyTileModifiers(ph);
                    } else if (Shelf.messageIndex == 5) {
                      int lineCount = Shelf.blockLine(ph, scrDim);

                      {
                        Shelf.setMessageIndex(3, null);
                        Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
                        game.adjustCounter((long) (lineCount * 0), 1);
                        game.playSound(27);
                        cityModel.applyTileModifiers(ph);
                      }
                    } else if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                      MapTile mt2 = null;

                      ObjectList par = null;

                      // State 6 picks the tile to move. A single tile goes straight to state 7,
                      // keeping its rotation.
                      if (Shelf.messageIndex == 6) {

                        par = MapTile.tilesAt(scrDim[0], scrDim[1], ph);
                        if (par.size >= 2) {
                          MapTile mt1 = (MapTile) par.items[0];
                          MapTile mt22 = (MapTile) par.items[1];
                          MapTile mt3 = null;
                          if (par.size >= 3) {
                            mt3 = (MapTile) par.items[2];
                          }

                          {
                            pendingRequest = new GameMessage(18);
                            pendingRequest.first = mt1.getType();
                            pendingRequest.second = mt22.getType();
                            if (par.size >= 3) {
                              pendingRequest.third = mt3.getType();
                            }
                            game.sendMessage(pendingRequest);
                          }
                        } else {
                          if (par.size == 1) {
                            MapTile mt1 = (MapTile) par.items[0];
                            Shelf.focusShelf = mt1;
                            Shelf.setCursorPos(scrDim);
                            Shelf.setMessageIndex(7, null);
                            Shelf.savedIndex = mt1.rotation;
                            game.displayHandler.refreshHighlights();
                            setSoftKeys(GameScreen.labels3[36], GameScreen.labels3[3]);
                          }
                        }
                      } else if (Shelf.messageIndex == 7) {
                        mt2 = placePiece(Shelf.focusShelf.getType(), site, scrDim, rotation, ph, true);
                        MapTile.copyState(Shelf.focusShelf, mt2, ph);
                        Shelf.removeShelf(Shelf.focusShelf, false, ph, true);
                        Shelf.setMessageIndex(6, null);
                        {
                          int m1[] = actionOffsets[mode];
                          if (m1 != null) {
                            setSoftKeys(GameScreen.labels3[m1[0]], GameScreen.labels3[m1[1]]);
                          }
                        }
                        game.playSound(26);
                        long k1 = 300;
                        game.adjustCounter((k1), 1);
                        game.displayHandler.refreshHighlights();

                        cityModel.applyTileModifiers(ph);

                        Shelf.focusShelf = null;
                        cityModel.applyTileModifiers(ph);
                      }
                    }
                  }
                }
              } else {
                // Back: states 0, 1, 3, 4 and 6 leave placement through confirmPlacement, while
                // states 2, 5 and 7 step back to 1, 3 and 6.
                if (game.isKeyPressed(3)) {

                  if (Shelf.messageIndex == 0 || Shelf.messageIndex == 1 || Shelf.messageIndex == 3 || Shelf.messageIndex == 4 || Shelf.messageIndex == 6) {
                    confirmPlacement(Shelf.selectedIndex);
                    game.displayHandler.refreshHighlights();
                  } else if (Shelf.messageIndex == 2) {
                    Shelf.setMessageIndex(1, null);
                  } else if (Shelf.messageIndex == 5) {
                    Shelf.setMessageIndex(3, null);
                  } else if (Shelf.messageIndex == 7) {
                    Shelf.setMessageIndex(6, null);
                    {
                      int m1[] = actionOffsets[mode];
                      if (m1 != null) {
                        setSoftKeys(GameScreen.labels3[m1[0]], GameScreen.labels3[m1[1]]);
                      }
                    }
                  }
                } else if (game.isKeyPressed(36)) {
                  Shelf gc = Shelf.messageIndex == 7 ? Shelf.focusShelf.getType() : selected;
                  if (BitUtil.has(gc.flags, 1 << 2)) {//2方向
                    Shelf.savedIndex = 3 - Shelf.savedIndex;
                    //0->3->0
                    if (Shelf.savedIndex == 0 || Shelf.savedIndex == 3) {

                    } else {
                      Shelf.savedIndex = 0;
                    }
                  } else {
                    Shelf.savedIndex = (Shelf.savedIndex + 1 + 4) % 4;
                  }

                  tick = 0;
                }
              }
            }
          } else if (mode == 3) {
            if (cityModel.currentPanel == null) {
              setMode(0);
              af = false;
              break step;
            } else {

              int targetPos[] = cityModel.currentPanel.shadowPos;

              MapPoint cursorPos = BattleScreen.cursorPoint;
              MapPoint delta = cityModel.cameraRotation;

              float distance = (float) Math.sqrt((((targetPos[0] - cursorPos.x) * (targetPos[0] - cursorPos.x)) + ((targetPos[1] - cursorPos.y) * (targetPos[1] - cursorPos.y))));
              float ts = GameScreen.interpolate(distance, 10.0F, 150.0F, 5.0F, 26.0F, true);

              BattleScreen.cursor.x = targetPos[0];
              BattleScreen.cursor.y = targetPos[1];

              if (distance < ts) {
                BattleScreen.cursorPoint.x = targetPos[0];
                BattleScreen.cursorPoint.y = targetPos[1];
                BattleScreen.cursor.x = targetPos[0];
                BattleScreen.cursor.y = targetPos[1];

                setMode(0);
              } else {
                delta.x = (targetPos[0] - cursorPos.x) * ts / distance;
                delta.y = ts * (targetPos[1] - cursorPos.y) / distance;

                BattleScreen.cursorPoint.add(delta);
                BattleScreen.cursor.add(delta);
              }
            }

          } else if (mode == 4) {
          } else if (mode == 5) {
            // Mode 5 paging: bit 16 goes back, and bit 18 or key 18 goes forward. Stepping past
            // either end gives 99, so with 3 areas, back from 0 or forward from 2 gives 99.
            if (game.activeScenes.length > 0) {


              int dst = cityModel.shopIndex;

              if (renderer.isPressed(1 << 16)) {
                if (cityModel.shopIndex == 0) {
                  dst = 99;
                } else {
                  dst--;
                  dst = (dst + game.activeScenes.length) % game.activeScenes.length;
                }
              }
              if (renderer.isPressed(1 << 18) || game.isKeyPressed(18)) {
                if (cityModel.shopIndex == game.activeScenes.length - 1) {
                  dst = 99;
                } else {
                  dst++;
                  dst = (dst + game.activeScenes.length) % game.activeScenes.length;
                }
              }

              if (dst != cityModel.shopIndex) {
                cityModel.selectShop(false, dst);
              }
            }
            // Bits 17, 19 and 20 leave paging for mode 0.
            if (renderer.isKeyTriggered(1 << 17) || renderer.isKeyTriggered(1 << 19) || renderer.isKeyTriggered(1 << 20)) {
              setMode(0);
            } else if (game.isKeyPressed(3)) {
              // back leaves paging; the pass ends, or mode 0's soft keys read it as the menu below
              setMode(0);
              break step;
            }
          } else if (mode == 6) {
            // Mode 6 applies the current shop item at the hover.
            Shelf.tickMessage(null);

            GameMap gmap = game.getCurrentStage();
            for (int i = 0; i < gmap.characters.size; i++) {
              MapTile ch = (MapTile) gmap.characters.items[i];
              ch.advanceBonus();
            }

            if (renderer.isPressed(2 << 19)) {
              int[] site = BattleScreen.hoverTile;
              int[] dimension = BattleScreen.hoverTile;

              if (!hasConflict()) {
                Shelf.setTimedMessage("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");

                af = false;
                break step;
              }
              // The effect is applied to each stall-linked tile whose path meets a reach cell, and
              // the ownership bits are then repainted.
              game.playSound(25);

              int[] coord = BattleScreen.hoverTile;
              coord = BattleScreen.hoverTile;
              ObjectList list = collectNeighbors(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1]);
              ShopItem tmpr = getCurrentTeam();
              GameMap stage = game.getCurrentStage();
              for (int i = 0; i < list.size; i++) {
                int[] cell = (int[]) list.items[i];

                for (int j = 0; j < stage.characters.size; j++) {
                  MapTile tile = (MapTile) stage.characters.items[j];

                  if (!isCompatible(tile, tmpr)) continue;
                  int[][] cells = tile.getPathCells2();

                  boolean found = false;
                  for (int k = 0; k < cells.length; k++) {
                    if (cells[k][0] == cell[0] && cells[k][1] == cell[1]) {
                      found = true;
                      break;
                    }
                  }
                  if (found) {
                    // Requirement 1 sets bit 1 for 36 opening hours. Requirement 3 adds
                    // bonusValue to extra[2]. Requirement 4 fills extra[1] to the maximum.
                    // Requirement 5 sets the delay to subCell * 24.
                    if (tmpr.requirement == 1) {
                      tile.flags = (BitUtil.set(tile.flags, 1));
                      tile.xx = 36;

                      tile.recalcStats();
                      Shelf.updateShelves(stage, false);

                      cityModel.adjustLuck(20, false);
                      cityModel.addToPhase(Achievement.costs[11], 11);

                      Shelf.setTimedMessage("\u7529\u5356\u6d3b\u52a8\u5f00\u59cb!");
                      tile.pushAt(7, 0, 0);
                    } else if (tmpr.requirement == 3) {
                      tile.extra[2] += tmpr.bonusValue;

                      Shelf.setTimedMessage("\u53ef\u9648\u5217\u6570\u4e0a\u5347!");
                      tile.pushAt(5, tmpr.bonusValue, 0);
                    } else if (tmpr.requirement == 4) {
                      tile.extra[1] = tile.getMaxHp();

                      Shelf.setTimedMessage("\u53ef\u9648\u5217\u6570\u5230\u8fbe\u9876\u70b9!");
                      tile.pushAt(6, 0, 0);
                    } else if (tmpr.requirement == 5) {
                      tile.delay = (GameScreen.subCell * 24);

                      Shelf.setTimedMessage("\u63fd\u5ba2\u6570\u4e0a\u5347!");
                      tile.pushAt(8, 0, 0);
                    }
                    game.displayHandler.paintOwnership(tmpr);
                  }
                }
              }

              // Each use spends one level of the item, and at 0 the mode ends.
              ShopItem item = getCurrentTeam();
              item.decreaseLevel();

              if (item.currentLevel == 0) {
                setMode(0);
              }
            } else if (game.isKeyPressed(3)) {
              // back leaves the item; the pass ends, as it does leaving paging
              setMode(0);
              break step;
            }
          } else if (mode == 8) {
            // Mode 8 waits 12 passes after setMode(8), then closes placement.
            if (colCount >= 12) {
              confirmPlacement(Shelf.selectedIndex);
            }
          } else if (mode == 9) {
            // Mode 9 returns to mode 0, opens message 14 and ends the frame's passes.
            setMode(0);

            openMessage(new GameMessage(14));
            af = true;

            break step;
          }

          // After the mode body, effects tick. Then key 8 opens the cancel message; otherwise mode
          // 0 runs the hour events for one getDelay() step and advances the clock by that same
          // step.
          game.tickEffects();

          if (game.isKeyPressed(8)) {
            af = openMessage(cancelRequest);
          } else {
            if (mode == 0) {
              advanceTime(update(getDelay()));
            }
            level = 199;
            af = false;
          }
        }
        if (af) {
          break;
        }
      }
      busyFlag = -1;
      return true;
    }
  }

	/**
	 * Runs the events for the clock step delta that is about to be taken, comparing the hour
	 * before the step with the hour after it. Only hour changes fire events, so a step within one
	 * hour does nothing beyond the new-year check. Returns delta unchanged for advanceTime.
	 */
	public final int update(int delta)
	{
		// 4週分の経過を1440分に換算した時刻
		int minuteBefore = (int)GameScreen.interpolate((long)game.colorTable.values[4] + 108000 * game.colorTable.values[3], 0L, 432000L, 0L, 1440L, true);
		int h1 = minuteBefore / 60;
		int minuteAfter = (int)GameScreen.interpolate((long)game.colorTable.values[4] + delta + 108000 * game.colorTable.values[3], 0L, 432000L, 0L, 1440L, true);
		int h2 = minuteAfter / 60;

		// new year event
		if (game.colorTable.values[2] + 1 == 12 && minuteBefore < 1439 && minuteAfter >= 1439)
		{
			this.cityModel.setMode(6);
			// message 149's sub-kind 2 (as the menu's page is its variant), not kind 2, the menu
			GameMessage qc = new GameMessage(149);
			qc.variant = 2;
			qc.count = 1;
			GameScreen.postMessage(qc);
			game.runBlock(103, null, null);
			qc = new GameMessage(106);
			GameScreen.postMessage(qc);
			game.runBlock(106, null, null);
			qc = new GameMessage(52);
			GameScreen.postMessage(qc);
			game.runBlock(87, null, null);
		}

		if (h1 != h2)
		{
			// Closing hour stats[3]: guests in state 0 stop moving and head to their target with
			// flag 1048576. Guests flagged 64 are skipped, and so are guests flagged 65536 while
			// the product is in state 0.
			if (h2 == this.cityModel.stats[3] && this.cityModel.stats[3] != -1)
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					Store stage = map.currentStage.getProduct();
					for (int i = 0; i < map.guests.size; i++)
					{
						City c = (City)map.guests.items[i];
						if (c.state != 0)
						{
							continue;
						}
						if (BitUtil.has(c.flags, 64))
						{
							continue;
						}
						if (stage.state == 0 && BitUtil.has(c.flags, 65536))
						{
							continue;
						}
						c.resetMovement();
						int cost = c.computeCost();
						if (cost > 0)
						{
							c.moveTo(cost, c.targetPos[0], c.targetPos[1], true);
						}
						c.setSpeed(-1);
						c.setTarget(-1, 0, 0);
						c.flags = BitUtil.set(c.flags, 1048576);
						c.flags = BitUtil.clear(c.flags, 8388608);
						c.pathIndex = 0;
					}
				}
			}
			else if (h2 == this.cityModel.stats[2])
			{
				if (this.cityModel.stats[3] != -1)
				{
					for (int p = 0; p < game.activeScenes.length; p++)
					{
						GameMap map = game.activeScenes[p];
						for (int i = 0; i < map.events.size; i++)
						{
							int[] p2 = (int[])((Object[])map.events.items[i])[0];
							if (p2[1] != 0)
							{
								continue;
							}
							if (p2[8] == 1)
							{
								continue;
							}
							int x = p2[2];
							int y = p2[3];
							int cx = map.pointGrid[y / 2][x / 2][0];
							int cy = map.pointGrid[y / 2][x / 2][1];
							if (x % 2 == 1)
							{
								cx += 40 / 2;
								cy -= 20 / 2;
							}
							if (y % 2 == 1)
							{
								cx += 40 / 2;
								cy += 20 / 2;
							}
							if (p2[0] == 0)
							{
								cx += 38;
								cy += 31;
							}
							else if (p2[0] == 1)
							{
								cx += 23;
								cy += 22;
							}
							game.enqueueCommand(7, p, cx, cy);
						}
					}
					this.cityModel.stats[5] = 0;
					game.playSound(15);
				}
			}
		}

		if (h1 != h2)
		{
			// Every hour, slotted staff without a worker actor get one. Notice units are skipped,
			// and so is every staff but the current one, unless the building level is 100 or 5 or
			// no character is current.
			for (int p = 0; p < game.activeScenes.length; p++)
			{
				GameMap map = game.activeScenes[p];
				for (int k = 0; k < map.slots.length; k++)
				{
					if (map.slots[k] == null)
					{
						continue;
					}
					Staff staff = map.slots[k];
					if (this.cityModel.flags[0] != 0)
					{
						if (this.cityModel.activeUnits.indexOf(staff) != -1)
						{
							continue;
						}
					}
					if (!(this.cityModel.buildingLevels[0] == 100 || this.cityModel.buildingLevels[0] == 5 || this.cityModel.currentChar == null || this.cityModel.currentChar.serial != staff.serial))
					{
						continue;
					}
					City ct = null;
					for (int i = 0; i < map.workers.size; i++)
					{
						ct = (City)map.workers.items[i];
						if (staff.serial == ct.getStaff().serial)
						{
							break;
						}
						ct = null;
					}
					if (ct == null)
					{
						//まだキャラクターが配置されていない
						this.cityModel.findCharFor(staff, map);
					}
					else
					{
						if (BitUtil.has(ct.flags, 1))
						{
							int[] moveState = staff.moveState;
						}
					}
				}
			}
			// During opening hours, the 36-hour effect of item requirement 1 counts down and
			// clears bit 1 at 0.
			if (isInMainRound())
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int k = 0; k < map.characters.size; k++)
					{
						MapTile mapTile = (MapTile)map.characters.items[k];
						if (mapTile.xx > 0)
						{
							mapTile.xx--;
							if (mapTile.xx == 0)
							{
								mapTile.flags = BitUtil.clear(mapTile.flags, 1);
							}
						}
					}
				}
			}
			// While stats[44] is nonzero, each opening hour adjusts luck by -3 when it is positive
			// and +3 when it is negative.
			if (isInMainRound() && this.cityModel.stats[44] != 0)
			{
				this.cityModel.adjustLuck(this.cityModel.stats[44] > 0 ? -3 : 3, true);
			}
			// With config[0] at 1, a visiting staff arrives at hour 10, or two hours after
			// opening. It prefers a host area whose stats[0] equals costA, else a random host, or
			// any area if none can host. It becomes a one-member group and guest, and the camera
			// glides to it. config[0] then becomes 2, so the visit happens once.
			spawnEvent:
			if (this.cityModel.config[0] == 1)
			{
				if (h2 == (this.cityModel.stats[3] == -1 ? 10 : this.cityModel.stats[2] + 2))
				{
					Staff staff = game.actors[this.cityModel.config[1]];
					GameMap t = null;
					ObjectList list = new ObjectList();
					for (int i = 0; i < game.activeScenes.length; i++)
					{
						if (game.activeScenes[i].currentStage.canHost(staff))
						{
							list.add(game.activeScenes[i]);
						}
					}
					if (list.size == 0)
					{
						for (int i = 0; i < game.activeScenes.length; i++)
						{
							list.add(game.activeScenes[i]);
						}
						if (list.size == 0)
						{
							this.cityModel.config[0] = 0;
							break spawnEvent;
						}
					}
					staff.flags = BitUtil.set(staff.flags, 128);
					for (int i = 0; i < list.size; i++)
					{
						GameMap map2 = (GameMap)list.items[i];
						if (staff.costA != map2.currentStage.stats[0])
						{
							continue;
						}
						t = map2;
						break;
					}
					if (t == null)
					{
						int a = GameScreen.randomInt(list.size);
						t = (GameMap)list.items[a];
					}
					Unit u = new Unit();
					u.id = Unit.countIds(t);
					u.initPoints();
					u.links = new City[1];
					t.getGroups().add(u);
					int no = City.nextId();
					City c = BattleScreen.createActor(0, no, staff.entryId, t, staff);
					c.ownerSlots = new int[4];
					c.ownerSlots[0] = 0;
					t.guests.add(c);
					c.group = u;
					c.groupIndex = 0;
					u.links[0] = c;
					u.target = c;
					c.prepare();
					for (int i = 0; i < u.points.length; i++)
					{
						u.advance();
					}
					u.applyScoreMultipliers();
					game.runBlock(121, staff.surname, null);
					game.enqueueStoryCommand(staff.skillTableA, game.colorTable.stamp[0], null, 0, 1, staff.entryId);
					if (this.cityModel.hasSelection)
					{
						game.cameraController.focusOn(t.id, 3);
					}
					else
					{
						int oldStageId = game.getCurrentStage().id;
						this.cityModel.shopIndex = t.id;
						CityScreen t2 = game.displayHandler;
						int dest = this.cityModel.shopIndex;
						t2.setScreenActive(false, oldStageId, 0);
						this.cursor2.setForm(game.displayHandler);
					}
					game.displayHandler.setMode(3);
					this.cityModel.setSelectedIndex(1);
					this.cityModel.currentPanel = c;
					this.cityModel.config[0] = 2;
				}
			}

			for (int p = 0; p < game.activeScenes.length; p++)
			{
				BattleScreen.applyTileModifiers(game.activeScenes[p]);
			}
			// At 1:00, type-6 tiles reset their level.
			if (h2 == 1)
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int i = 0; i < map.characters.size; i++)
					{
						MapTile tile = (MapTile)map.characters.items[i];
						if (tile.getType().getKind().type == 6)
						{
							tile.level = 0;
						}
					}
				}
			}

			// At 3:00 and 15:00, tiles with flag 128 refill to 100 percent, paying card.count /
			// 100 per missing percent: count 500 at 60 percent costs 5 * 40 = 200. The integer
			// division comes first, so a count of 250 costs 2 per percent.
			if (h2 == 3 || h2 == 15)
			{
				int count = 0;
				int count2 = 0;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int i = 0; i < map.characters.size; i++)
					{
						MapTile tile1 = (MapTile)map.characters.items[i];
						if (BitUtil.has(tile1.getType().flags, 128))
						{
							Card card = tile1.getSpecies();
							if (card != null)
							{
								if (tile1.stats[1] < 100)
								{
									int cash = card.count / 100 * (100 - tile1.stats[1]);
									count += cash;
									count2 += 100 - tile1.stats[1];
									tile1.stats[1] = 100;
									map.currentStage.addRevenue(cash);
									map.currentStage.addSales(-cash);
									map.refreshVisibility();
								}
							}
						}
					}
				}
				if (count > 0)
				{
					game.adjustCounter((long)count, 0);
					game.showMessage(20, count2 + "\t-" + count, -count);
				}
			}

			// At 5:00 the day's takings are totaled: every tile's values[3] plus the job scores of
			// assigned staff, shown as one message. The tile part goes to counter 1 and the staff
			// part to counter 2.
			if (h2 == 5)
			{
				int gc = 0;

				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map2 = game.activeScenes[p];
					for (int i = 0; i < map2.characters.size; i++)
					{
						MapTile tile1 = (MapTile)map2.characters.items[i];
						gc += tile1.values[3];
						map2.currentStage.addRevenue(tile1.values[3]);
						map2.currentStage.addSales(-tile1.values[3]);
					}
				}
				int owner = gc;

				for (int p = 0; p < this.cityModel.buildings.size; p++)
				{
					Staff staff = (Staff)this.cityModel.buildings.items[p];
					if (staff.targetIndex != -1)
					{
						if (staff.targetIndex < game.activeScenes.length)
						{
							owner += staff.getJobScore();
							game.activeScenes[staff.targetIndex].currentStage.addRevenue(staff.getJobScore());
							game.activeScenes[staff.targetIndex].currentStage.addSales(-staff.getJobScore());
							staff.targetIndex = -1;
						}
					}
				}
				// Unassigned staff without a facility recover 30 percent of stat 0.
				for (int p = 0; p < this.cityModel.buildings.size; p++)
				{
					Staff staff = (Staff)this.cityModel.buildings.items[p];
					if (staff.facility == null)
					{
						if (staff.targetIndex == -1)
						{
							staff.restoreHp(staff.getStat(0) * 30 / 100);
						}
					}
				}
				BattleScreen.assignSlotMapIndices();

				game.showMessage(6, GameForm.formatNumber((long)owner) + "\u5143", -owner);
				game.adjustCounter((long)gc, 1);
				game.adjustCounter((long)(owner - gc), 2);

				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map2 = game.activeScenes[p];
					for (int k = 0; k < map2.slots.length; k++)
					{
						if (map2.slots[k] == null)
						{
							continue;
						}
						Staff staff = map2.slots[k];
						// lastAction[1] goes up once per 5:00, capped at 80.
						staff.lastAction[1] = GameScreen.minInt(staff.lastAction[1] + 1, 80);
					}

					// Each new multiple of 10 in an area's rank adds achievement progress and
					// raises stats[29] by 10.
					if (map2.calcRank() / 10 > this.cityModel.stats[29] / 10)
					{
						this.cityModel.addToPhase(Achievement.costs[8], 8);
						this.cityModel.stats[29] += 10;
					}
				}
			}

			// At 4:00, 10:00, 16:00 and 22:00, paid tiles whose linked stall cannot be targeted
			// get lives set to GameMap.cycleLength.
			for (int p = 0; p < 4; p++)
			{
				if (h2 == p * (24 / 4) + 4)
				{
					for (int pp = 0; pp < game.activeScenes.length; pp++)
					{
						GameMap map = game.activeScenes[pp];
						for (int k = 0; k < map.characters.size; k++)
						{
							MapTile tile1 = (MapTile)map.characters.items[k];
							if (tile1.getType().isPaidType())
							{
								if (tile1.getLinked() != null)
								{
									if (map.pickTarget(tile1.getLinked()) == false)
									{
										tile1.lives = GameMap.cycleLength;
									}
								}
							}
						}
					}
				}
			}

			//5時
			if (h2 == 5)
			{
				this.cityModel.trySpawnEnemy();
			}

			//6時
			if (h2 == 6)
			{
				// At 6:00, once: block 170 names the first town tile with a type-1 occupant and
				// points the camera at it.
				if (this.cityModel.hasFlag(34359738368L) == false)
				{
					if (game.isAvailable(170) == false)
					{
						TownTile t = null;
						for (int x = 0; x < game.grid.length; x++)
						{
							for (int y = 0; y < game.grid[x].length; y++)
							{
								if (game.grid[x][y].occupant != null)
								{
									if (game.grid[x][y].occupant.type == 1)
									{
										t = game.grid[x][y];
										break;
									}
								}
							}
							if (t != null)
							{
								break;
							}
						}
						if (t != null)
						{
							game.cameraController.cameraPos[0] = t.position[0];
							game.cameraController.cameraPos[1] = t.position[1];
							game.runBlock(170, this.cityModel.getCurrentSetting().name + "\t" + t.getMapchipData().getTarget().name, null);
						}
					}
				}
			}


			//7時
			if (h2 == 7)
			{
				this.cityModel.collectUnits();
			}

			//8時
			if (h2 == 8)
			{
				BattleScreen.notifyPlaceableStaff();
			}

			//10時
			if (h2 == 10)
			{
				this.cityModel.flushNotice();
			}

			//13時
			if (h2 == 13)
			{
				// At 13:00 in months 4 and 10 with flag 4: stats[16] goes up by one, block 71 runs
				// and message 143 is posted.
				if (game.colorTable.values[2] + 1 == 4 || game.colorTable.values[2] + 1 == 10)
				{
					if (this.cityModel.hasFlag(4L))
					{
						this.cityModel.stats[16]++;
						game.runBlock(71, null, null);
						GameMessage c = new GameMessage(143);
						GameScreen.postMessage(c);
					}
				}
			}

			if (h2 == 15)
			{
				if (this.cityModel.hasFlag(2L))
				{
					this.cityModel.tickEvent();
				}
			}

			//24時
			if (h2 == 24)
			{
				this.cityModel.updateLayout();
			}
			// With stats[8] at 1, stats[9] counts hours up to stats[10], then block 22 runs and
			// message 42 is posted.
			if (this.cityModel.stats[8] == 1)
			{
				if (delta != 0)
				{
					this.cityModel.stats[9]++;
					if (this.cityModel.stats[9] >= this.cityModel.stats[10])
					{
						this.cityModel.stats[8] = 0;
						game.runBlock(22, null, null);
						GameMessage c = new GameMessage(42);
						GameScreen.postMessage(c);
					}
				}
			}


			// Tutorials 183 and 185 run when no eligible area has a kind-18 tile (for 185, a
			// flag-16 tile in a flag-4 area) and at least one eligible area exists.
			if (game.isAvailable(183) == false)
			{
				boolean flag1 = false;
				boolean flag2 = false;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					if (game.paths[map.currentStage.stats[0]].state == 2)
					{
						continue;
					}

					flag2 = true;
					for (int k = 0; k < map.characters.size; k++)
					{
						MapTile tile1 = (MapTile)map.characters.items[k];
						if (tile1.getType().getKind().type == 18)
						{
							flag1 = true;
							break;
						}
					}
					if (flag1)
					{
						break;
					}
				}
				if (flag1 == false && flag2)
				{
					game.runBlock(183, null, null);
				}
			}

			if (game.isAvailable(185) == false)
			{
				boolean flag1 = false;
				boolean flag2 = false;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					if (BitUtil.has(game.paths[map.currentStage.stats[0]].flags, 4))
					{
						flag2 = true;
						for (int k = 0; k < map.characters.size; k++)
						{
							MapTile tile1 = (MapTile)map.characters.items[k];
							if (BitUtil.has(tile1.getType().flags, 16))
							{
								flag1 = true;
								break;
							}
						}
						if (flag1)
						{
							break;
						}
					}
				}
				if (flag1 == false && flag2)
				{
					game.runBlock(185, null, null);
				}
			}

			// Hero jobs count hours: state 2 activates after cost hours, state 3 ends after
			// duration, and state 5 returns to state 1 after reward. A limit of -1 never ends.
			if (delta != 0)
			{
				for (int p = 0; p < game.heroes.length; p++)
				{
					Job pq = game.heroes[p];
					if (pq.state == 2)
					{
						pq.stepCount++;
						if (pq.stepCount >= pq.cost)
						{
							pq.activate();
						}
					}
					else if (pq.state == 3)
					{
						pq.stepCount++;
						if (pq.stepCount >= pq.duration && pq.duration != -1)
						{
							pq.deactivate();
						}
					}
					else if (pq.state == 5)
					{

						pq.stepCount++;
						if (pq.stepCount >= pq.reward && pq.reward != -1)
						{
							pq.setState(1);
						}
					}
				}
			}
		}
		return delta;
	}

	@Override
	public final boolean finish()
	{
		System.gc();

		return true;
	}

	/**
	 * Restores zoom 100 and band 0, and clears the clock and light levels until the next
	 * updateTimeOfDay.
	 */
	public final void reset()
	{
		this.cellScale = 100;
		this.baseTop = 0;
		this.hour = -1;
		this.minute = -1;
		this.panelGreen = 0;
		this.panelAlpha = 0;
	}

	/**
	 * Clamps the value into getMenuHeight()..200 and stores it as cellScale. With a menu height of
	 * 60, 250 gives 200.
	 */
	public final void setScroll(int index)
	{
		int[] initTarget = this.scrollPos;
		this.scrollPos[0] = getMenuHeight();
		initTarget[1] = 200;
		int value = GameScreen.clamp(index, initTarget[0], initTarget[1]);
		if (value == this.cellScale)
		{
			return;
		}
		this.cellScale = value;
	}

	public final void initHud()
	{
		this.cancelRequest = new GameMessage(2, (byte)0);
	}

	/**
	 * Returns the day band baseTop, not the screen mode.
	 */
	public final int getMode()
	{
		return this.baseTop;
	}

	/**
	 * getCursor, getTarget, getTurnState and getPhase return the hour, the minute, panelGreen and
	 * panelAlpha as last computed.
	 */
	public final int getCursor()
	{
		return this.hour;
	}

	public final int getTarget()
	{
		return this.minute;
	}

	public final int getTurnState()
	{
		return this.panelGreen;
	}

	public final int getPhase()
	{
		return this.panelAlpha;
	}

	public final int getStepsToMorning()
	{
		return this.stepsToMorning;
	}

	public final boolean isEarlyRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// When stats[3] is -1, every round predicate is true. Otherwise this one needs the
			// hour in [stats[2], stats[3]-2]. With 9 and 18 that is 9..16.
			if ((this.hour < this.cityModel.stats[2]) || (this.hour > this.cityModel.stats[3] - 2))
			{
				result = false;
			}
		}
		return result;
	}

	public final boolean isMidRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// Needs the hour in [stats[2], stats[3]-3]. With 9 and 18 that is 9..15.
			if ((this.hour < this.cityModel.stats[2]) || (this.hour >= this.cityModel.stats[3] - 2))
			{
				result = false;
			}
		}
		return result;
	}

	public final boolean isInMainRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// Needs the hour in [stats[2], stats[3]-1]. With 9 and 18 that is 9..17.
			if ((this.hour < this.cityModel.stats[2]) || (this.hour >= this.cityModel.stats[3]))
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Needs the hour in [stats[2] - 2, stats[3] - 1]. With 9 and 18 that is 7..17.
	 */
	public final boolean isLateRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			if ((this.hour < this.cityModel.stats[2] - 2) || (this.hour >= this.cityModel.stats[3]))
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Clock step per pass: 0 with no areas, subCell normally, and three times subCell in night
	 * band 3 when buildingLevels[0] is 100.
	 */
	public final int getDelay()
	{
		int result;

		if (game.activeScenes.length == 0)
		{
			result = 0;
		}
		else
		{
			result = GameScreen.subCell;
			if (this.baseTop == 3 && this.cityModel.buildingLevels[0] == 100)
			{
				result = GameScreen.subCell * 3;
			}
		}
		return result;
	}

	@Override
	public final String toString()
	{
		return "GameForm:" + this.mode + "," + this.busyFlag + "," + this.level;
	}

 /**
  * The half-cells that the current item reaches when used at (x, y): (x, y) itself and, for
  * requirements 3, 4 and 5, its eight neighbours. Cells off the map are left out. The list is
  * tileBuffer, refilled on every call.
  */
 private ObjectList collectNeighbors(int x, int y) {
  tileBuffer.clear();
  GameMap map = game.getCurrentStage();
  int requirement = getCurrentTeam().requirement;
  // Example: requirement 4 at (0, 5) gives up to six cells, x 0 or 1 with y 4 to 6, since x -1 is
  // off the map.
  int reach = requirement == 3 || requirement == 4 || requirement == 5 ? 1 : 0;
  for (int dy = -reach; dy <= reach; dy++) {
   for (int dx = -reach; dx <= reach; dx++) {
    if (map.isInsideDouble(x + dx, y + dy)) {
     tileBuffer.add(new int[] {x + dx, y + dy});
    }
   }
  }
  return tileBuffer;
 }

 /**
  * True when the half-cell (x, y) lies on the map and no tile covers it.
  */
 private static boolean isCellFree(GameMap map, int x, int y) {
  return map.isInsideDouble(x, y) && MapTile.tilesAt(x, y, map).size == 0;
 }

 /**
  * An item works on the tiles that sell goods, which are the tiles with a linked stall.
  */
 private static boolean isCompatible(MapTile tile, ShopItem item) {
  return tile.getLinked() != null;
 }

 /**
  * Whether the item of this place mode fits with its anchor on the half-cell (x, y): the moved
  * tile's shelf in mode 7, the selected item otherwise, turned by Shelf.savedIndex. Every cell of
  * its footprint must be free. The cost is left to canPlace(Shelf, GameMap, boolean); the only
  * caller passes enforceCost false.
  */
 private static boolean canPlace(GameMap map, int x, int y, int placeMode, boolean enforceCost) {
  Shelf item = placeMode == 7 ? Shelf.focusShelf.getType() : getSelectedItem();
  int[][] cells = MapTile.pathsFor(item, Shelf.savedIndex);
  // Unused rows of pathsFor are (-1, -1).
  for (int i = 0; i < cells.length && (cells[i][0] != -1 || cells[i][1] != -1); i++) {
   if (!isCellFree(map, x + cells[i][0], y + cells[i][1])) {
    return false;
   }
  }
  return true;
 }

 /** Puts the edit cursor on the map point (x, y), with the cells under it (BattleScreen.toEditTilePos). */
 private void moveCursor(int x, int y) {
  BattleScreen.cursor.x = x;
  BattleScreen.cursor.y = y;
  BattleScreen.toEditTilePos(BattleScreen.cursor, BattleScreen.dayRewards);
 }
}
