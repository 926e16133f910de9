/*
 * Loads a town map from packed binary data and draws it each frame. loadTown opens the archive,
 * creates a fresh TownMap and runs parseMap, which builds the shared TownTile grid, places units,
 * seeds the area around a lot and computes isometric tile positions and vertical scroll limits. It
 * then shapes every road from its neighbours. draw paints a sky gradient, then the visible tiles
 * with their markers, resources, bullets and events, mostly through state.enqueueFullCommand. The
 * static fields, above all state, tilePositions and the map size, are set only by loading, so
 * loadTown must run before the static helpers or draw.
 */
package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.game.Controller;
import app.game2.ScreenManager;
import app.model.Building;
import app.model.Unit;
import app.model.Upgrade2;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import kairo.android.engine.geom.MapPoint;
import kairo.android.storage.DataStore;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.util.Archive;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

public final class TownMap
{

  /**
   * Battle screen whose actors, resources, bullet list, event queue and stats are read while
   * parsing and drawing.
   */
  private BattleScreen map;
  /**
   * Set to 0 by loadTown and changed only by setZoom; the drawing code takes its scale from
   * state.cameraController.zoomPercent.
   */
  public int zoom = 100;

  /**
   * Shared game state, assigned in loadTown; the grid, node table and sprite sheets are all
   * reached through it.
   */
  public static GameScreen state;

  /**
   * Width and height in cells, read from the first two shorts of the map data; isInside checks
   * against these.
   */
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Base screen point of each cell, indexed [row][col] and holding {x, y}; filled at the end of
   * parseMap.
   */
  public static int[][][] tilePositions;
  /**
   * Cumulative tick thresholds for the marker bounce cycle; the last entry, 108, is the cycle
   * length.
   */
  public static final int[] barWidths = {8, 14, 22, 28, 108};
  /**
   * One row per value of bullet[3], holding {x offset, y offset, depth adjustment} for the bullet
   * sprite.
   */
  private static final int[][] spriteStartCoord = { { 10, 8, -2 }, { 15, 11, -1 }, { 20, 14, 0 }, { 25, 11, -1 }, { 30, 8, -2 } };

  /**
   * Scratch buffer that BattleScreen.toScreenPos fills for each tile drawn, reused to avoid
   * allocating per tile.
   */
  private int[] drawPos = new int[2];
  final int[] baseSizes = { 30, 40 };
  int[] tileCounts = new int[4];

  /**
   * Cell {x, y} of the tile whose target has cellInfo entryId 10, recorded while the grid is
   * parsed.
   */
  public static int[] townCell = new int[2];
  /**
   * Visible cell range from draw: {first column, last row, last column, first row}; the tile loop
   * runs rows from [1] down to [3] and columns from [0] to [2].
   */
  public static int[] viewBounds = new int[4];
  /**
   * Scratch {x, y} for the four view corners in world units, converted into screenCorners on every
   * draw.
   */
  private static int[][] worldCorners = (int[][])Array.newInstance(Integer.TYPE, new int[] { 4, 2 });

  private static int[][] screenCorners = (int[][])Array.newInstance(Integer.TYPE, new int[] { 4, 2 });

  /**
   * Sky colours as {r, g, b}: row 0 is used toward the maxScroll end and row 1 toward the
   * minScroll end.
   */
  private static final int[][] day_colors = { { 252, 255, 255 }, { 50, 139, 242 } };
  private static final int[][] night_colors = { { 106, 147, 194 }, { 27, 12, 82 } };
  public MapPoint gridLayer;
  public MapPoint overlayLayer;

  /**
   * Vertical scroll limits set in parseMap (both x values are 0); draw also uses their y values to
   * pick the sky colour.
   */
  public int[] maxScroll;

  public int[] minScroll;

  /**
   * Returns the camera's zoom percentage, not the zoom field of this object.
   */
  public static int getScale()
  {
    return state.cameraController.zoomPercent;
  }

  /**
   * Gives a stat value of 3 + GameScreen.randomInt(range), clamped to 0..99. Range is 6 with no
   * target, otherwise 6 + 2 * attackRange[index], and at least 1. For attackRange 2 the range is
   * 10; for -4 it is -2, so it becomes 1.
   */
  private static int randomRoadValue(Building building, int index) {
    Unit target = building.getTarget();
    int range = 6;
    if (target != null) {
      range = 6 + target.attackRange[index] * 2;
      if (range <= 0)
        range = 1;
    }
    range = 3 + GameScreen.randomInt(range);
    return GameScreen.clamp(range, 0, 99);
  }

  /**
   * Counts grid cells whose target's cellInfo entryId equals occupant.entryId, so a target that
   * covers several cells is counted once per cell.
   */
  public static int countFacilities(Upgrade2 occupant)
  {
    int count = 0;
    for (int j = 0; j < state.grid.length; j++) {
      for (int k = 0; k < state.grid[j].length; k++) {
        Unit target = state.grid[j][k].getMapchipData().getTarget();
        if ((target != null) && (target.getCellInfo().entryId == occupant.entryId)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Picks the road chip for every cell with flag bit 1 by building a 4-bit mask of road
   * neighbours, one bit per dirs4 direction, and looking it up with Building.findByKey. It reads
   * only flags and targets and writes only mapchipId, so the result does not depend on the order
   * in which cells are visited.
   */
  public static void updateRoadShapes()
  {
    GameScreen screen = GameScreen.getInstance();
    for (int j = 0; j < screen.grid.length; j++) {
      for (int k = 0; k < screen.grid[j].length; k++) {
        TownTile tile = screen.grid[j][k];
        if (BitUtil.has(tile.getMapchipData().flags, 1)) {
          int roadInfo = 0;
          for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
            int x = GameScreen.dirs4[dir][0] + k;
            int y = GameScreen.dirs4[dir][1] + j;
            // Neighbours off the grid count as non-road, so edge roads are shaped as if the map
            // ended there.
            if ((x < 0) || (x >= screen.grid[j].length) || (y < 0) || (y >= screen.grid.length))
              continue;
            if (BitUtil.has(screen.grid[y][x].getMapchipData().flags, 1))
              roadInfo |= 1 << dir;
          }
          // a road with a single neighbour continues straight on; an isolated one is a crossing
          if (roadInfo == 1)
            roadInfo |= 4;
          if (roadInfo == 2)
            roadInfo |= 8;
          if (roadInfo == 4)
            roadInfo |= 1;
          if (roadInfo == 8)
            roadInfo |= 2;
          if (roadInfo == 0)
            roadInfo = 15;
          // The mask is the lookup key, so any mask without a matching Building leaves the tile's
          // mapchipId unchanged and only prints a message.
          Building road = Building.findByKey(roadInfo);
          if (road == null) {
            System.out.println("\u25a0MapTown.java updateAllRoadSeb() roadData == null, roadInfo = " + roadInfo);
          } else {
            // Straight roads (mask 5 or 10) get a second mask of neighbours that hold a target,
            // using the same bit layout.
            if ((roadInfo == 5) || (roadInfo == 10)) {
              int neighbors = 0;
              for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
                int x = GameScreen.dirs4[dir][0] + k;
                int y = GameScreen.dirs4[dir][1] + j;
                if ((x >= 0) && (x < screen.grid[j].length) && (y >= 0) && (y < screen.grid.length)
                    && (screen.grid[y][x].getMapchipData().getTarget() != null)) {
                  neighbors |= 1 << dir;
                }
              }
              // Only on cells whose column and row are both 1 mod 3 does a straight road next to a
              // target on one of its sides switch to a nearby node entry. For example, mask 5 at
              // column 4, row 1 with a target in the bit-2 direction uses nodes[entryId + 3].
              if ((k % 3 == 1) && (j % 3 == 1))
              {
                if (roadInfo == 5) {
                  if ((BitUtil.has(neighbors, 2)) || (BitUtil.has(neighbors, 8))) {
                    road = screen.nodes[(road.entryId + 3)];
                  }
                }
                else if ((roadInfo == 10) && ((BitUtil.has(neighbors, 1)) || (BitUtil.has(neighbors, 4))))
                  road = screen.nodes[(road.entryId + 1)];
              }
            }
            tile.mapchipId = road.entryId;
          }
        }
      }
    }
  }

  /**
   * Parses the map bytes into state.grid, places units and initial stats, fills the area around a
   * type-2 lot, then derives tile positions and scroll limits. Road shaping, connection marking
   * and cursor placement run last because they depend on every placement being done. A read
   * failure is printed and parsing goes on with whatever grid was built.
   */
  private void parseMap(byte[] data)
  {
    ByteArrayInputStream stream = null;
    // Clears idleTicks on every cursor before placeUnit calls start raising target counters.
    for (int i = 0; i < state.cursors.length; i++)
      state.cursors[i].idleTicks = 0;
    try {
      stream = new ByteArrayInputStream(data);
      mapWidth = StreamUtil.readShort(stream);
      mapHeight = StreamUtil.readShort(stream);
      // Every cell starts at mapchipId -1, so the check further down can tell a cell not yet
      // assigned during this load.
      state.grid = new TownTile[mapHeight][mapWidth];
      for (int j = 0; j < mapHeight; j++)
        for (int k = 0; k < mapWidth; k++)
        {
          state.grid[j][k] = new TownTile(k, j);
          state.grid[j][k].setMapchipId(-1);
        }
      // Cell rows are stored bottom-up: the first row in the data fills grid row mapHeight - 1.
      // This is why every y coordinate read later is flipped with mapHeight - 1 - y.
      for (int j = mapHeight - 1; j >= 0; j--)
        for (int k = 0; k < mapWidth; k++) {
          short chipId = StreamUtil.readShort(stream);
          if (chipId == -1)
          {
            System.out.println("■MapTown.java loadMap() mapchipDataId == -1, i = " + j + ", j = " + k);
          }
          // The second short of each cell is always read, even for cells already assigned, so the
          // stream stays aligned with the data.
          state.grid[j][k].pendingValue = StreamUtil.readShort(stream);

          // A cell set earlier in this load (still not -1) keeps its id, and the chip id just read
          // is not applied to it.
          if (state.grid[j][k].mapchipId == -1) {
            state.grid[j][k].setMapchipId(chipId);
            if (chipId != -1) {
              Building building = state.nodes[chipId];
              Unit target = building.getTarget();
              // Units are placed only from chips whose offset is 0.
              if ((target != null) && (building.offset == 0))
              {
                // A target with cellInfo entryId 10 is not placed as a unit: its cell shows
                // Building.lastBuilding and becomes townCell.
                if (target.getCellInfo().entryId == 10) {
                  state.grid[j][k].setMapchipId(Building.lastBuilding.entryId);
                  townCell[0] = k;
                  townCell[1] = j;
                } else {
                  int variant = -1;
                  if (target.unitIndex == 10)
                    variant = 2;
                  Unit.placeUnit(k, j, target, false, 0, variant, false, true);
                  target.idleTicks++;
                  // Targets with flag bit 16 get random starting stats, one randomRoadValue per
                  // slot of the tile's active stats.
                  if (BitUtil.has(target.flags, 16)) {
                    int[] stats = state.grid[j][k].getActiveStats();
                    for (int s = 0; s < stats.length; s++)
                      stats[s] = randomRoadValue(building, s);
                  }
                }
              }
            }
          }
        }
      // Each range holds two {x, y} corners, with both y values flipped into grid rows.
      int[][][] firstRanges = (int[][][])Array.newInstance(Integer.TYPE, new int[] { StreamUtil.readShort(stream), 2, 2 });
      for (int r = 0; r < firstRanges.length; r++) {
        firstRanges[r][0][0] = StreamUtil.readShort(stream);
        firstRanges[r][0][1] = StreamUtil.readShort(stream);
        firstRanges[r][1][0] = StreamUtil.readShort(stream);
        firstRanges[r][1][1] = StreamUtil.readShort(stream);
        firstRanges[r][0][1] = (mapHeight - 1 - firstRanges[r][0][1]);
        firstRanges[r][1][1] = (mapHeight - 1 - firstRanges[r][1][1]);
      }
      int[][][] secondRanges = (int[][][])Array.newInstance(Integer.TYPE, new int[] { StreamUtil.readShort(stream), 2, 2 });
      for (int r = 0; r < secondRanges.length; r++) {
        secondRanges[r][0][0] = StreamUtil.readShort(stream);
        secondRanges[r][0][1] = StreamUtil.readShort(stream);
        secondRanges[r][1][0] = StreamUtil.readShort(stream);
        secondRanges[r][1][1] = StreamUtil.readShort(stream);
        secondRanges[r][0][1] = (mapHeight - 1 - secondRanges[r][0][1]);
        secondRanges[r][1][1] = (mapHeight - 1 - secondRanges[r][1][1]);
      }
      // Point list: a count, then {x, y} pairs, with y flipped the same way.
      short pointCount = StreamUtil.readShort(stream);
      int[][] points = (int[][])Array.newInstance(Integer.TYPE, new int[] { pointCount, 2 });
      for (int p = 0; p < pointCount; p++) {
        points[p][0] = StreamUtil.readShort(stream);
        points[p][1] = StreamUtil.readShort(stream);
        points[p][1] = (mapHeight - 1 - points[p][1]);
      }
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // When several lots have type 2, the loop keeps the last one found.
    int lotY = -1;
    int lotX = -1;
    for (int i = 0; i < this.map.actors.size; i++) {
      Lot lot = (Lot)this.map.actors.items[i];
      if (lot.type == 2) {
        lotX = lot.position[0];
        lotY = lot.position[1];
      }
    }
    // The lot's own cell is skipped, so at most 48 empty cells are collected from the 7x7 square,
    // fewer at map edges or where targets stand.
    if ((lotX != -1) && (lotY != -1)) {
      // collect the empty tiles in the 7x7 area around the lot, shuffled
      ObjectList freeTiles = new ObjectList<TownTile>();
      for (int row = 0; row < 7; row++) {
        for (int col = 0; col < 7; col++) {
          int x = lotX - 3 + col;
          int y = lotY - 3 + row;
          if (((x != lotX) || (y != lotY)) && (x >= 0) && (x < state.grid[0].length) && (y >= 0) && (y < state.grid.length)) {
            TownTile tile = state.grid[y][x];
            if (tile.getMapchipData().getTarget() == null) {
              freeTiles.add(tile);
            }
          }
        }
      }
      // Swaps each slot with a random one, so which free tile gets which building is random.
      for (int i = 0; i < freeTiles.size; i++) {
        TownTile tile = (TownTile)freeTiles.items[i];
        int swap = GameScreen.randomInt(freeTiles.size);
        if (swap != i) {
          Object other = freeTiles.items[swap];
          freeTiles.items[i] = other;
          freeTiles.items[swap] = tile;
        }
      }
      // The i-th shuffled free tile gets the i-th entry of Building.tileSheetA and places its
      // unit, with the same variant and stats rules as the grid loop above.
      for (int i = 0; i < Building.tileSheetA.size; i++) {
        TownTile tile = (TownTile)freeTiles.items[i];
        Building building = (Building)Building.tileSheetA.items[i];
        int entryId = building.entryId;
        tile.setMapchipId(entryId);
        if (entryId != -1) {
          Unit target = building.getTarget();
          if (target != null) {
            int variant = target.unitIndex == 10 ? 2 : -1;
            Unit.placeUnit(tile.position[0], tile.position[1], target, false, 0, variant, false, true);
            target.idleTicks++;
            if (BitUtil.has(target.flags, 16)) {
              int[] stats = tile.getActiveStats();
              for (int s = 0; s < stats.length; s++)
                stats[s] = randomRoadValue(building, s);
            }
          }
        }
        // One random neighbour of each seeded tile that is inside the map, has no target and has
        // no flag bit 4 gets Unit.spawnUnit.
        int dir = GameScreen.randomInt(4);
        int x = tile.position[0] + GameScreen.dirs4[dir][0];
        int y = GameScreen.dirs4[dir][1] + tile.position[1];
        if (isInside(x, y)) {
          TownTile neighbor = state.grid[y][x];
          Building neighborChip = neighbor.getMapchipData();
          if ((neighborChip.getTarget() == null) && (!BitUtil.has(neighborChip.flags, 4))) {
            Unit.placeUnit(neighbor.position, Unit.spawnUnit, true, 1, -1, null, false, false);
          }
        }
      }
    }
    // Isometric projection with 40x20 cells. For example, row 2, column 1 gives x = 40 + 20 = 60
    // and y = 20 - 10 + 10 = 20.
    tilePositions = (int[][][])Array.newInstance(Integer.TYPE, new int[] { mapHeight, mapWidth, 2 });
    for (int row = tilePositions.length - 1; row >= 0; row--) {
      for (int col = 0; col < tilePositions[row].length; col++) {
        tilePositions[row][col][0] = (row * 40 / 2 + col * 40 / 2);
        tilePositions[row][col][1] = (row * 20 / 2 - col * 20 / 2);
        tilePositions[row][col][1] += 10;
      }
    }
    this.maxScroll = new int[2];
    this.minScroll = new int[2];
    this.maxScroll[0] = 0;
    // Lowest y limit is the last row's first cell plus 100. For a map 30 rows high this is 290 +
    // 10 + 100 = 400.
    this.maxScroll[1] = (tilePositions[(tilePositions.length - 1)][0][1] + 100);
    this.minScroll[0] = 0;
    // The other limit is the first row's last cell minus 100. For a map 30 columns wide this is
    // -290 + 10 - 100 = -380.
    this.minScroll[1] = (tilePositions[0][(tilePositions[0].length - 1)][1] - 100);
    this.map.markConnected();
    updateRoadShapes();
    this.map.refreshSelection(true);
    BattleScreen.placeCursor();
  }

  /**
   * Checks against the parsed mapWidth and mapHeight, while isInsideCell and getCell check against
   * the current size of state.grid.
   */
  public static boolean isInside(int x, int y)
  {
    if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
      return false;
    }
    return true;
  }

  /**
   * Cell arrays are {x, y}, while the grid is indexed [y][x].
   */
  public static boolean isInsideCell(int[] cell) {
    if ((cell[0] < 0) || (cell[0] >= state.grid[0].length))
      return false;
    if ((cell[1] < 0) || (cell[1] >= state.grid.length))
      return false;
    return true;
  }

  /**
   * Returns null for any cell off the grid instead of throwing.
   */
  public static TownTile getCell(int x, int y) {
    if ((x < 0) || (x >= state.grid[0].length))
      return null;
    if ((y < 0) || (y >= state.grid.length))
      return null;
    return state.grid[y][x];
  }

  /** Screen point of the home cell (townCell), where the town view starts. */
  public static MapPoint homePosition()
  {
    int[] p = tilePositions[townCell[1]][townCell[0]];
    return new MapPoint(p[0], p[1]);
  }

  public final MapPoint getGridLayer()
  {
    return this.gridLayer;
  }

  public final void setZoom(int zoom)
  {
    this.zoom = zoom;
  }

  public final void mergeGridLayer(MapPoint point)
  {
    this.gridLayer.set(point);
  }

  /**
   * Opens data store 1, reads archive entry 5, and loads "<audioSources[index].name>.gmap" into a
   * new TownMap stored in screen.chipSprites. The archive and store are closed in finally even if
   * reading throws.
   */
  public static void loadTown(int index) throws IOException
  {
    DataStore resource = null;
    GameScreen screen = GameScreen.getInstance();
    Archive reader = null;
    try {
      resource = DataStore.open(1);
      reader = new Archive(resource.read(5));
      // Each call replaces the previous TownMap and resets both layer points and the zoom.
      screen.chipSprites = new TownMap();
      TownMap townMap = screen.chipSprites;
      state = GameScreen.getInstance();
      townMap.map = BattleScreen.getInstance();
      townMap.gridLayer = new MapPoint();
      townMap.overlayLayer = new MapPoint();
      // zoom is reset to 0 here; rendering uses the camera controller's zoom.
      townMap.zoom = 0;
      String fileName = screen.audioSources[index].name + ".gmap";
      screen.chipSprites.parseMap(StreamUtil.readAll(reader.open(fileName)));
    }
    finally {
      if (reader != null)
        reader.close();
      if (resource != null)
        DataStore.closeStore();
    }
  }

  public final MapPoint getOverlayLayer()
  {
    return this.overlayLayer;
  }

  public final void mergeOverlay(MapPoint point)
  {
    this.overlayLayer.set(point);
  }

  /**
   * Draws one frame. First come the sky bands, then the visible cell range worked out from the
   * camera, then each visible tile, then resources, bullets and events. Tile offsets are reset to
   * -1 every frame, and only tiles that draw a marker write them again.
   */
  public final void draw(Canvas2 canvas)
  {
    int viewLeft = Controller.viewX;
    int centerY = (int)BattleScreen.cursorPoint.y + Controller.viewHeight / 2;
    int viewWidth = Controller.viewWidth;
    int viewHeight = Controller.viewHeight;
    int band;

    // Band height is 2 pixels when colorTable value 12 is 1, otherwise 6; a smaller band gives a
    // smoother gradient but more fillRect calls.
    if (state.colorTable.values[12] == 1) {
      band = 2;
    } else {
      band = 6;
    }

    // Display modes 0 and 1 use the day colours; every other mode uses the night colours.
    int timeOfDay = state.displayHandler.getMode();
    int[][] colors;
    if ((timeOfDay != 0) && (timeOfDay != 1))
      colors = night_colors;
    else
      colors = day_colors;
    // Top and bottom colours are taken from the camera's vertical position between maxScroll[1]
    // and minScroll[1], so the sky shifts as the view scrolls.
    int topRed = GameScreen.interpolate(centerY, this.maxScroll[1], this.minScroll[1], colors[0][0], colors[1][0], true);
    int bottomRed = GameScreen.interpolate(centerY - viewHeight, this.maxScroll[1], this.minScroll[1], colors[0][0], colors[1][0], true);
    int topGreen = GameScreen.interpolate(centerY, this.maxScroll[1], this.minScroll[1], colors[0][1], colors[1][1], true);
    int bottomGreen = GameScreen.interpolate(centerY - viewHeight, this.maxScroll[1], this.minScroll[1], colors[0][1], colors[1][1], true);
    int topBlue = GameScreen.interpolate(centerY, this.maxScroll[1], this.minScroll[1], colors[0][2], colors[1][2], true);
    int bottomBlue = GameScreen.interpolate(centerY - viewHeight, this.maxScroll[1], this.minScroll[1], colors[0][2], colors[1][2], true);
    // The +1 covers the remainder. For example, a view 480 high with 6-pixel bands draws 81 bands,
    // each a step between the top and bottom colours.
    int bands = viewHeight / band + 1;
    for (int b = 0; b < bands; b++) {
      canvas.setColor(Canvas2.rgb(GameScreen.interpolate(b, 0, bands - 1, topRed, bottomRed, true), GameScreen.interpolate(b, 0, bands - 1, topGreen, bottomGreen, true), GameScreen.interpolate(b, 0, bands - 1, topBlue, bottomBlue, true)));
      canvas.fillRect(Controller.viewX, Controller.viewY + band * b, Controller.viewWidth, band);
    }

    ScreenManager screenManager = ScreenManager.getInstance();
    // Half the screen size scaled by zoom. For example, width 800 at 100 percent gives spanX 400,
    // so the corners sit 200 either side of the cursor.
    int spanX = screenManager.getWidth() / 2 * 100 / state.cameraController.zoomPercent;
    int spanY = screenManager.getHeight() / 2 * 100 / state.cameraController.zoomPercent;
    worldCorners[0][0] = ((int)BattleScreen.cursorPoint.x - spanX / 2);
    worldCorners[0][1] = ((int)BattleScreen.cursorPoint.y + spanY / 2);
    worldCorners[1][0] = ((int)BattleScreen.cursorPoint.x + spanX / 2);
    worldCorners[1][1] = ((int)BattleScreen.cursorPoint.y + spanY / 2);
    worldCorners[2][0] = ((int)BattleScreen.cursorPoint.x + spanX / 2);
    worldCorners[2][1] = ((int)BattleScreen.cursorPoint.y - spanY / 2);
    worldCorners[3][0] = ((int)BattleScreen.cursorPoint.x - spanX / 2);
    worldCorners[3][1] = ((int)BattleScreen.cursorPoint.y - spanY / 2);
    // Each world corner is converted by BattleScreen.divideRates into screenCorners, from which
    // the cell bounds are taken.
    for (int c = 0; c < worldCorners.length; c++) {
      BattleScreen.divideRates(worldCorners[c], screenCorners[c]);
    }
    viewBounds[0] = screenCorners[0][0];
    viewBounds[1] = screenCorners[1][1];
    viewBounds[2] = screenCorners[2][0];
    viewBounds[3] = screenCorners[3][1];
    // A negative start is moved to 0 and its overflow is added to the opposite bound, so the range
    // keeps its size.
    if (viewBounds[0] < 0) {
      viewBounds[2] += Math.abs(viewBounds[0]);
      viewBounds[0] = 0;
    }
    if (viewBounds[3] < 0) {
      viewBounds[1] += Math.abs(viewBounds[3]);
      viewBounds[3] = 0;
    }
    // Margins of 7, 3, 5 and 7 cells make tall sprites just outside the view still get drawn; the
    // results are then clamped to the grid.
    viewBounds[0] = GameScreen.clamp(viewBounds[0] - 7, 0, state.grid[0].length - 1);
    viewBounds[1] = GameScreen.clamp(viewBounds[1] + 3, 0, state.grid.length - 1);
    viewBounds[2] = GameScreen.clamp(viewBounds[2] + 5, 0, state.grid[0].length - 1);
    viewBounds[3] = GameScreen.clamp(viewBounds[3] - 7, 0, state.grid.length - 1);
    int errorLine = -1;
    for (int row = 0; row < state.grid.length; row++) {
      for (int col = 0; col < state.grid[row].length; col++) {
        state.grid[row][col].offset[0] = -1;
        state.grid[row][col].offset[1] = -1;
      }
    }
    int alpha = 255;
    int phase = state.displayHandler.getMode();
    // In display modes 2 and 3 tiles fade with map.stats[7]; while getStepsToMorning is not -1
    // that countdown decides the alpha instead.
    if ((phase == 2) || (phase == 3)) {
      int[] levels = CityScreen.greenLevels;
      alpha = GameScreen.interpolate(this.map.stats[7], 0, CityScreen.dotSizes[0], 255, CityScreen.greenLevels[3], true);
      int transition = state.displayHandler.getStepsToMorning();
      if (transition != -1) {
        alpha = GameScreen.interpolate(transition, CityScreen.markerSizes[2] - CityScreen.markerSizes[1], 0, CityScreen.greenLevels[3], 255, true);
      }
    }
    Building chip = null;
    try {
      // errorLine records the last stage reached for each tile, so the message printed after an
      // exception shows where drawing stopped. An exception ends the tile pass for that frame, but
      // the passes after it still run.
      for (int row = viewBounds[1]; row >= viewBounds[3]; row--) {
        for (int col = viewBounds[0]; col <= viewBounds[2]; col++) {
          errorLine = 0;
          if ((col < 0) || (col > mapWidth - 1) || (row < 0) || (row > mapHeight - 1))
            continue;
          errorLine = 1;
          TownTile tile = state.grid[row][col];
          int frame = tile.pendingValue;
          chip = tile.getMapchipData();
          BattleScreen.toScreenPos(tilePositions[row][col], this.drawPos);
          errorLine = 3;
          boolean raised = false;
          // Raised tiles carry a marker above them, so their cull box is 30 pixels taller.
          if ((chip.entryId == Building.firstBuilding.entryId) || (tile.occupant != null) || (tile.mode == 2) || (tile.mode == 3))
            raised = true;
          // Chips with an image (posX not -1) are culled by that image's height; the rest are
          // culled by the height of their current animation frame, picked by pendingValue.
          if (chip.posX != -1) {
            int height = state.cardSprites.images[chip.posX].getHeight() + (raised ? 30 : 0);
            if (!GameScreen.overlapsRange(this.drawPos[0], this.drawPos[1] + 19 - height, 40, height, Controller.viewX, Controller.viewY, Controller.viewWidth, Controller.viewHeight, false))
            {
              errorLine = 3; continue;
            }
          }
          else
          {
            int[] frameInfo = state.cardSprites.animations[chip.baseFrame].getFrame(tile.pendingValue, 0);
            Image sprite = state.cardSprites.images[frameInfo[1]];
            if (!GameScreen.overlapsRange(this.drawPos[0], this.drawPos[1] + 29 - sprite.getHeight(), 40, sprite.getHeight(), Controller.viewX, Controller.viewY, Controller.viewWidth, Controller.viewHeight, false))
            {
              errorLine = 3; continue;
            }
          }

          errorLine = 4;
          // Sort depth for everything drawn on this tile; markers use depth + 1 so they draw over
          // the chip.
          int depth = this.drawPos[1] + 10;

          errorLine = 5;
          if (tile.mode == 1)
          {
            int barFrame;
            // Tiles in mode 1 show a bar: frame 0 while timer is below 100, frame 1 from 100 on.
            if (tile.timer < 100)
              barFrame = 0;
            else
              barFrame = 1;
            state.enqueueFullCommand(17, 0, depth, 364, 45, barFrame, this.drawPos[0], this.drawPos[1], alpha);
            errorLine = 5;
          }
          else if (tile.mode == 4) {
            // Mode 4 draws the previous chip if it has flag bit 4, otherwise
            // Building.lastBuilding.
            Building previous = state.nodes[tile.previousMapchipId];
            if (BitUtil.has(previous.flags, 4)) {
              Building.draw(canvas, this.drawPos[0], this.drawPos[1], frame, previous, 0, depth, alpha);
              errorLine = 5;
            } else {
              Building.draw(canvas, this.drawPos[0], this.drawPos[1], frame, Building.lastBuilding, 0, depth, alpha);
              errorLine = 5;
            }
          }
          else if ((tile.mode != 2) && (tile.mode != 3)) {
            Building.draw(canvas, this.drawPos[0], this.drawPos[1], frame, chip, 0, depth, alpha);

            if (chip.entryId == Building.firstBuilding.entryId)
            {
              int bounce = 0;
              // Finds the first threshold above the tick; only steps 0 and 2 bounce. For example,
              // timer 17 gives tick 17 and step 2, so span is 22 - 14 = 8, tick becomes 3 and the
              // bounce is -rampSum(4, 8, 3). Timer 120 gives tick 12, step 1 and no bounce.
              int tick = tile.timer % barWidths[(barWidths.length - 1)];
              int step = 0;
              while (step < barWidths.length) {
                if (tick >= barWidths[step]) {
                  step++;
                  continue;
                }
                if ((step == 0) || (step == 2))
                {
                  int span = step == 0 ? barWidths[0] : barWidths[step] - barWidths[(step - 1)];
                  if (step != 0)
                    tick -= barWidths[(step - 1)];
                  bounce = -(int)GameScreen.rampSum(4.0F, span, tick);
                }
                break;
              }
              // The marker level comes from the tile's computed value, and the marker's top-left
              // is kept in tile.offset.
              int level = BattleScreen.levelIndexFor(tile.calcValue());
              state.enqueueFullCommand(15, 0, depth + 1, 0, 0, level, this.drawPos[0] + 20, this.drawPos[1] - 33 + bounce + 6, 255);

              tile.offset[0] = (this.drawPos[0] + 20 - 23);
              tile.offset[1] = (bounce + (this.drawPos[1] - 33) + 6);
              errorLine = 5;
              continue;
            }
            if ((tile.occupant != null) && (tile.occupant.type == 1))
            {
              int bounce = 0;
              int tick = tile.timer % barWidths[(barWidths.length - 1)];
              int step = 0;
              while (step < barWidths.length) {
                if (tick >= barWidths[step]) {
                  step++;
                  continue;
                }
                if ((step == 0) || (step == 2))
                {
                  int span = step == 0 ? barWidths[0] : barWidths[step] - barWidths[(step - 1)];
                  if (step != 0)
                    tick -= barWidths[(step - 1)];
                  bounce = -(int)GameScreen.rampSum(4.0F, span, tick);
                }
                break;
              }
              // With camera mode 13 this marker is not drawn, and the tile's offset stays at -1
              // for the frame.
              if (state.cameraController.mode != 13)
              {
                state.enqueueFullCommand(15, tile.occupant.type, depth + 1, 0, 0, tile.occupant.stats[1], this.drawPos[0] + 20, this.drawPos[1] - 33 + bounce + 6, 255);

                tile.offset[0] = (this.drawPos[0] + 20 - 23);
                tile.offset[1] = (bounce + (this.drawPos[1] - 33) + 6);
              }
              errorLine = 5;
              continue;
            }
            // For other occupants the marker value is stats[1] only when a resident is present,
            // otherwise -1.
            if (tile.occupant != null) {
              int value = -1;
              if (tile.resident != null) {
                value = tile.occupant.stats[1];
              }
              // The index of the actor standing on the occupant's cell is passed with the marker,
              // or -1 if no actor is there.
              int lotIndex = -1;
              for (int a = 0; a < this.map.actors.size; a++) {
                Lot lot = (Lot)this.map.actors.items[a];
                if ((lot.position[0] == tile.occupant.position[0]) && (lot.position[1] == tile.occupant.position[1])) {
                  lotIndex = a;
                  break;
                }
              }
              state.enqueueFullCommand(15, tile.occupant.type, depth + 1, lotIndex, 0, value, this.drawPos[0] + 20, this.drawPos[1] - 33, 255);
            }
            errorLine = 5;
          }
          else {
            // Modes 2 and 3 draw the underlying chip as in mode 4 and then four overlay parts 21
            // depth units above the tile.
            Building previous = state.nodes[tile.previousMapchipId];
            if (BitUtil.has(previous.flags, 4))
              Building.draw(canvas, this.drawPos[0], this.drawPos[1], frame, previous, 0, depth, alpha);
            else {
              Building.draw(canvas, this.drawPos[0], this.drawPos[1], frame, Building.lastBuilding, 0, depth, alpha);
            }
            for (int part = 0; part < 4; part++)
              state.enqueueFullCommand(17, 0, depth + 21, 350, 31, part + 4, this.drawPos[0], this.drawPos[1], 255);
            if (chip.offset == 0) {
              int total = 0;
              Unit target = tile.getMapchipData().getTarget();
              if (target != null)
                total = target.attackPower * GameScreen.subCell;
              // Countdown display. For total 900, subCell 300 and timer 0, (900 - 0) / 300 + 1
              // = 4 is capped to 900 / 300 = 3.
              int remaining = (total - tile.timer) / GameScreen.subCell + 1;
              int maxRemaining = total / GameScreen.subCell;
              // A total below one subCell gives maxRemaining 0, and then the count is left
              // uncapped.
              if (maxRemaining > 0)
                remaining = GameScreen.minInt(remaining, maxRemaining);
              state.enqueueFullCommand(15, -1, depth + 21 + 1, 0, 0, remaining, this.drawPos[0] + 20, this.drawPos[1] - 33, 255);
            }
            errorLine = 5;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("■Map.java draw_coat() errorLine = " + errorLine);
    }

    // Resources use [3] as column and [4] as row and are drawn only inside the visible bounds. A
    // cell with flag bit 1 gets a depth 60 lower than other cells before the chip's level is
    // added.
    for (int r = 0; r < this.map.resources.size; r++) {
      int[] resource = (int[])this.map.resources.items[r];
      if ((resource[4] <= viewBounds[1]) && (resource[4] >= viewBounds[3]) && (resource[3] <= viewBounds[2]) && (resource[3] >= viewBounds[0]))
      {
        TownTile[][] grid = state.grid;
        chip = grid[resource[4]][resource[3]].getMapchipData();
        BattleScreen.toScreenPos(tilePositions[resource[4]][resource[3]], this.drawPos);
        int depth = (BitUtil.has(chip.flags, 1) ? this.drawPos[1] - 50 : this.drawPos[1] + 10) + chip.level + 60;
        state.enqueueFullCommand(15, 2, depth + 1, -1, 0, -1, this.drawPos[0] + 20, this.drawPos[1] - 33, 255);
      }
    }

    // Bullets use [1] as column, [2] as row, [3] as the spriteStartCoord row and [4] as a tick
    // counter.
    for (int b = 0; b < this.map.bulletList.size; b++) {
      int[] bullet = (int[])this.map.bulletList.items[b];
      BattleScreen.toScreenPos(tilePositions[bullet[2]][bullet[1]], this.drawPos);
      if (GameScreen.overlapsRange(this.drawPos[0], this.drawPos[1] + 29 - 40, 40, 40, Controller.viewX, Controller.viewY, Controller.viewWidth, Controller.viewHeight, false))
      {
        // The frame flips between 0 and 1 every 8 ticks. For example, 21 % 16 / 8 = 0 and 29 % 16
        // / 8 = 1.
        int bulletFrame = bullet[4] % 16 / 8;
        int depth = this.drawPos[1] + 10 + 1 + spriteStartCoord[bullet[3]][2] + 8;
        state.enqueueFullCommand(17, 0, depth, 506, 95, bulletFrame, this.drawPos[0] + spriteStartCoord[bullet[3]][0], this.drawPos[1] + spriteStartCoord[bullet[3]][1], 255);
      }
    }

    // Events use [0] as the kind passed to the command, and [1] and [2] as column and row. They
    // are culled with a wider 100x60 box that starts 30 pixels to the left.
    for (int e = 0; e < this.map.eventQueue.size; e++) {
      int[] event = (int[])this.map.eventQueue.items[e];
      BattleScreen.toScreenPos(tilePositions[event[2]][event[1]], this.drawPos);
      if (GameScreen.overlapsRange(this.drawPos[0] - 30, this.drawPos[1] + 29 - 60, 100, 60, Controller.viewX, Controller.viewY, Controller.viewWidth, Controller.viewHeight, false))
      {
        int depth = this.drawPos[1] + 10 + 2;
        state.enqueueFullCommand(26, event[0], depth, 0, 0, 0, this.drawPos[0] - 26, this.drawPos[1] - 40, 255);
      }
    }
  }

  /**
   * Reads the two layer points in the same order writeState writes them; both must change together
   * or saved data will load into the wrong fields.
   */
  public final void readState(InputStream stream)
    throws IOException
  {
    this.gridLayer = StreamUtil.readMapPoint(stream);
    this.overlayLayer = StreamUtil.readMapPoint(stream);
  }

  public final void writeState(OutputStream stream)
    throws IOException
  {
    StreamUtil.writeMapPoint(stream, this.gridLayer);
    StreamUtil.writeMapPoint(stream, this.overlayLayer);
  }

}
