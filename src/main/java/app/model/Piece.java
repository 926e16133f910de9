/*
 * Holds one placeable piece definition parsed from a tab-separated record, and renders pieces in
 * one of two ways chosen by type_draw: 0 queues draw commands on the shared GameScreen, and 1
 * paints straight onto a Canvas2. Each drawing branch is picked by the piece's type code and by
 * the rotation 0..3, which indexes the static per-rotation offset tables. Every constructor binds
 * the GameScreen and BattleScreen singletons to the static world and physics fields, so a Piece
 * must be built before initRotations or draw runs. initRotations turns each wall's three offset
 * sets into iso points. Small queries pick the largest count, a group number and the double-wide
 * types.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.MapTile;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StringUtil;

public final class Piece extends RecordBase {

	public static Piece templateOne, templateTwo, templateThree, templateFour, templateFive, templateSix;
	public static ObjectList imageLarge, imageSmall, imageTiny, imageTile;
	/**
	 * Static and reassigned by every constructor; draw and initRotations dereference world, so
	 * they fail with a null pointer until some Piece has been constructed.
	 */
	public static GameScreen world;
	public static BattleScreen physics;
	/**
	 * Each table in this block has four rows indexed by rotation 0..3; originOffsets gives the x,y
	 * shift of the body sprite for type 3.
	 */
	public static final int[][] originOffsets = {{0, 0}, {0, -6}, {0, 0}, {0, -6}};
	public static final int[] originYOffsets = {-3, 0, -3, -1};
	/**
	 * Two plate positions per rotation for type 3; [k][0] is the x offset and [k][1] the y offset,
	 * and the y also feeds the plate's queue depth.
	 */
	public static final int[][][] boundingBoxes = {{{-3, -8}, {31, 10}}, {{3, -7}, {-31, 11}}, {{11, 0}, {-23, -18}}, {{-11, 1}, {23, -17}}};
	/**
	 * Two values per rotation, each 0..3; they pick the direction of the timer-driven plate shift
	 * and also serve as the plate sprite frame (plus 4 for the extra copy).
	 */
	public static final int[][] anchorIndices = {{3, 1}, {0, 2}, {1, 3}, {2, 0}};
	/**
	 * For type 3: [0] and [1] add to the depth of the first and second plate, [2] to the depth of
	 * the body and of the dialog icons.
	 */
	public static final int[][] spanOffsets = {{15, -6, 14}, {6, -10, 8}, {8, 22, 15}, {9, 24, 19}};
	/**
	 * Two icon slots per rotation for type 3; when exactly one slot is in use the icon sits at
	 * their integer midpoint.
	 */
	public static final int[][][] slotPositions = {{{15, -12}, {27, -7}}, {{9, -11}, {-3, -6}}, {{7, -17}, {-5, -22}}, {{17, -16}, {29, -21}}};
	/**
	 * Only the first point of each row is read in draw, as the plate position for type 12.
	 */
	public static final int[][][] handPositions = {{{1, -1}, {31, 17}}, {{4, -2}, {-31, 17}}, {{-1, -3}, {-23, -11}}, {{3, -1}, {23, -11}}};
	/**
	 * For type 12: [0] adds to the plate depth and [2] to the body depth.
	 */
	public static final int[][] altSlotOffsets = {{3, -6, 5}, {-5, -6, -4}, {2, -6, 2}, {5, -6, 2}};
	public static final int[][][] altSlotPositions = {{{2, -4}, {31, 17}}, {{3, -3}, {-31, 17}}, {{3, -4}, {-23, -11}}, {{-1, -2}, {23, -11}}};
	public static final int[][] altSlotSpans = {{2, -6, 5}, {-5, -6, -4}, {1, -6, 2}, {4, -6, 2}};
	/**
	 * Body x,y offset per rotation for types 12 and 23.
	 */
	public static final int[][][] cornerSlots = {{{3, -3}}, {{2, -2}}, {{-3, -6}}, {{5, -4}}};
	/**
	 * x,y position of the dialog icon for type 23, per rotation.
	 */
	public static final int[][] jointOffsets = {{26, -2, 0}, {5, -2, 0}, {-2, -18, 0}, {29, -17, 0}};
	public static int capacityLimit = 200, tileSizeA = 28, tileSizeB = 100, tileSizeC = 28, panelWidth = 130, panelHeight = 155;
	/**
	 * For type 6: [0],[1] base x,y offset, [2],[3] step added per stacked level, [4] the frame
	 * used for every level.
	 */
	public static final int[][] stackOffsets = {{24, 16, 6, 3, 0}, {24, 16, 6, 3, 0}, {36, 5, -6, 3, 3}, {36, 5, -6, 3, 3}};
	public static final int[][] nameOffsets = {{22, -16}, {23, -13}, {17, -13}, {18, -16}};
	/**
	 * Indexed by frame rather than rotation for type 7; only rows 0 and 3 are read, since the
	 * button is drawn only on those frames.
	 */
	private static final int[][] buttonSlots = {{19, -25}, {19, -25}, {10, -24}, {10, -24}};
	/**
	 * Indexed by frame for type 8, so that type only draws frames 0..3 when a linked object
	 * exists.
	 */
	private static final int[][] iconSlots = {{26, 1}, {27, 6}, {13, 6}, {14, 1}};
	private static final int[][] iconSlotsAlt = {{26, 1}, {27, 6}, {13, 6}, {14, 1}};
	public static final int[][] jumpOffsets = {{2, 0}, {7, 7}, {-8, 6}, {-3, 0}};
	/**
	 * Indexed by colorIndex: [0] is the sheet id passed in queued plate commands, [1] the
	 * animation index for both queued and immediate plates.
	 */
	public static final int[][] spriteCodes = {{367, 46}, {433, 79}, {521, 101}, {522, 102}};
	/**
	 * Filled by initRotations with four points each; null until it runs.
	 */
	public MapPoint[] pointsFirst, pointsSecond, pointsThird;

	public Shelf shape = null;
	public String name;
	/**
	 * Assigned in record order by the parsing constructor.
	 */
	public int spriteSheet, bankIndex, frameCount, flags3, rotation, type, variant, speed, delay, priority, colorIndex;
	/**
	 * Parsed from one '&'-separated column; dominantIndex scans it.
	 */
	public int[] counts;
	public int[][] offsetsA, offsetsB, offsetsC;

  /**
   * Binds only the shared screens; every parsed field keeps its default (null or 0).
   */
  public Piece() {
  	world = GameScreen.getInstance();
  	physics = BattleScreen.getInstance();
  }

  /**
   * Expects 39 tab-separated columns: entryId, name, spriteSheet, bankIndex, frameCount, flags3,
   * rotation, type, variant, then four x,y pairs each for offsetsA, offsetsB and offsetsC, then
   * speed, counts, delay, priority, colorIndex and flags. entryId and flags are inherited fields.
   * A short record throws ArrayIndexOutOfBoundsException and a non-numeric column throws
   * NumberFormatException.
   */
  public Piece(String record){
  	world = GameScreen.getInstance();
  	physics = BattleScreen.getInstance();

		// Cursor into the split columns; each read advances it, so the order of the statements
		// below is the record layout.
		int p=0;
		String[] s = StringUtil.split(record, "\t", true, false);
		entryId = Integer.parseInt(s[p++]);
		name = s[p++];
		spriteSheet = Integer.parseInt(s[p++]);
		bankIndex = Integer.parseInt(s[p++]);
		frameCount = Integer.parseInt(s[p++]);
		flags3 = Integer.parseInt(s[p++]);
		rotation = Integer.parseInt(s[p++]);
		type = Integer.parseInt(s[p++]);
		variant = Integer.parseInt(s[p++]);
		// Each offset set holds exactly four x,y pairs, which fixes the size of the point arrays
		// built later in initRotations.
		offsetsA = new int[4][2];
		for(int a=0; a<offsetsA.length; a++) {
			offsetsA[a][0] = Integer.parseInt(s[p++]);
			offsetsA[a][1] = Integer.parseInt(s[p++]);
		}
		offsetsB = new int[4][2];
		for(int a=0; a<offsetsB.length; a++) {
			offsetsB[a][0] = Integer.parseInt(s[p++]);
			offsetsB[a][1] = Integer.parseInt(s[p++]);
		}
		offsetsC = new int[4][2];
		for(int a=0; a<offsetsC.length; a++) {
			offsetsC[a][0] = Integer.parseInt(s[p++]);
			offsetsC[a][1] = Integer.parseInt(s[p++]);
		}
		speed = Integer.parseInt(s[p++]);
		counts = StringUtil.splitInts(s[p++], "&");
		delay = Integer.parseInt(s[p++]);
		priority = Integer.parseInt(s[p++]);
		colorIndex = Integer.parseInt(s[p++]);
		flags = Integer.parseInt(s[p++]);
  }

	/**
	 * For every wall in world.walls, rebuilds pointsFirst, pointsSecond and pointsThird from
	 * offsetsA, offsetsB and offsetsC. Each call allocates new arrays and replaces the old ones.
	 * It needs world.walls loaded and every wall parsed from a record, since offsets are null
	 * otherwise.
	 */
	public static void initRotations() {
  	MapPoint temp = new MapPoint();
  	// temp becomes the reference point; the x and z of every converted offset are taken relative
  	// to it, while y is left as converted.
  	BattleScreen.toIsoPoint(new int[]{0, -20}, temp);

  	// all points are stored relative to the iso position of (0, -20)
  	int[] spare = new int[2];
  	for(int a=0; a < world.walls.length; a++) {
  		Piece wall = world.walls[a];
    	wall.pointsFirst = new MapPoint[4];
  		for(int b=0; b < wall.pointsFirst.length; b++) {
      	wall.pointsFirst[b] = new MapPoint();
    			spare[0] = wall.offsetsA[b][0];
    			// The record's y is negated before conversion, so a stored offset of (0, 20)
    			// becomes (0, -20), equals the reference input, and ends at x = 0, z = 0.
    			spare[1] = -wall.offsetsA[b][1];
      		BattleScreen.toIsoPoint(spare, wall.pointsFirst[b]);
      		wall.pointsFirst[b].x -= temp.x;
      		wall.pointsFirst[b].z -= temp.z;
    	}
  	}
  	// Same conversion as above, applied to offsetsB.
  	for(int a=0; a < world.walls.length; a++) {
  		Piece wall = world.walls[a];
    	wall.pointsSecond = new MapPoint[4];
      for(int b=0; b < wall.offsetsB.length; b++) {
      	wall.pointsSecond[b] = new MapPoint();
    			spare[0] = wall.offsetsB[b][0];
    			spare[1] = -wall.offsetsB[b][1];
      		BattleScreen.toIsoPoint(spare, wall.pointsSecond[b]);
      		wall.pointsSecond[b].x -= temp.x;
      		wall.pointsSecond[b].z -= temp.z;
    	}
  	}
  	// Same conversion, applied to offsetsC.
  	for(int a=0; a < world.walls.length; a++) {
  		Piece wall = world.walls[a];
    	wall.pointsThird = new MapPoint[4];
      for(int b=0; b < wall.pointsThird.length; b++) {
      	wall.pointsThird[b] = new MapPoint();
    			spare[0] = wall.offsetsC[b][0];
    			spare[1] = -wall.offsetsC[b][1];
      		BattleScreen.toIsoPoint(spare, wall.pointsThird[b]);
      		wall.pointsThird[b].x -= temp.x;
      		wall.pointsThird[b].z -= temp.z;
    	}
  	}
  }

	/**
	 * Renders one piece whose type code selects the branch. With type_draw 0 it queues commands
	 * through world.enqueueFullCommand, where the third argument is a depth derived from id so
	 * overlays sort just after the body. With type_draw 1 it paints at once on c from world's
	 * effect and sprite sheets. Any other type_draw value or unlisted type code draws nothing.
	 * type_piece is the map tile the piece sits on and may be null for a preview.
	 */
	public static void draw(Canvas2 c, int x, int y, int frame, Piece type, int type_draw,
	int id, int color, MapTile type_piece, int rotation, boolean draw_flip) {

		// A stored setting at slot 12 equal to 1 enables the extra overlay layer drawn for pieces
		// with flag bit 512.
		boolean tempB = (world.backupData.values[12] == 1);

		if(type.type == 0) {
			if(type_draw == 0) {
	  		// draw_flip swaps command 3 for 5 here and 4 for 6 in the overlay below.
	  		world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		// The overlay needs flag bit 512, a color other than 255 and the setting above; it is
	  		// queued at id + 1.
	  		if(BitUtil.has(type.flags, 512) && color != 255 && tempB) {
	  	    world.enqueueFullCommand(!draw_flip ? 4 : 6, 0, id + 1, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		}
	  	}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
			}
		}
		else if(type.type == 1 || type.type == 2 || type.type == 16) {
			if(type_draw == 0) {
        int tempI = -1;
        if(type_piece != null) {
          tempI = type_piece.id;
        }
        // Command 8 carries the tile id as its second argument, or -1 when no tile is given.
        world.enqueueFullCommand(8, tempI, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
			}
			else if(type_draw == 1) {
				if(type_piece == null) {
					int size;
					// Layer count: 3 for types 1 and 16, 4 for type 2.
					if(type.type == 1 || type.type == 16) {size = 3;}
					else if(type.type == 2) {size = 4;}
					else {size = 0;}

					for(int a=0; a < size; a++) {
				  	// Layers are drawn top frame first: with size 3 and frame 1 the frames are 9,
				  	// 5, then 1.
				  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, (frame - (4*a)) + (4*(size-1)));
					}
				}
				else {
					MapTile.drawStack(c, x, y, frame, type_piece, rotation);
				}
			}
		}
		else if(type.type == 3) {
			if(type_draw == 0) {
				// Per-rotation geometry for the body and its two plates; pA/pB shift the first
				// plate and bB/bC the second.
				int[] tempI = originOffsets[rotation];
				int tempI2 = originYOffsets[rotation];
				int[] tempI3 = anchorIndices[rotation];
				int[][] tempI4 = boundingBoxes[rotation];
				int[] tempI5 = spanOffsets[rotation];
				int pA = 0;
				int pB = 0;
				int bB = 0;
				int bC = 0;
				// plate offsets from the tile timer: last two digits move the first plate, the rest the second
				if(type_piece != null && type_piece.timer > 0) {
					// Example: timer 1203 gives b = 3 for the first plate and free = 12 for the
					// second.
					int b = type_piece.timer % 100;
					int free = type_piece.timer / 100;
					int b2=0;
					// The shift rises from 0 to 6 until SPAWN_COUNTS[0], holds at 6 until
					// SPAWN_COUNTS[1], then falls back toward 0 by SPAWN_COUNTS[2].
					if(b > 0) {
						if(b < MapTile.SPAWN_COUNTS[0]) {
							b2 = GameScreen.interpolate(b, 0, MapTile.SPAWN_COUNTS[0], 0, 6, true);
						}
						else if(b < MapTile.SPAWN_COUNTS[1]) {
							b2 = 6;
						}
						else {
							b2 = GameScreen.interpolate(b, MapTile.SPAWN_COUNTS[1], MapTile.SPAWN_COUNTS[2], 6, 0, true);
						}

						// Anchor direction sets the sign: the x shift is the full amount and the y
						// shift half of it; for anchor 0 with 6 this gives pA = 6 and pB = -3.
						if(tempI3[0] == 0) {
							pB -= b2/2;
							pA += b2;
						}
						else if(tempI3[0] == 1) {
							pB += b2/2;
							pA += b2;
						}
						else if(tempI3[0] == 2) {
							pA -= b2;
							pB += b2/2;
						}
						else if(tempI3[0] == 3) {
							pA -= b2;
							pB -= b2/2;
						}
					}
					// Same ramp and direction rules for the second plate, driven by the anchor in
					// tempI3[1].
					if(free > 0) {
						if(free < MapTile.SPAWN_COUNTS[0]) {
							b2 = GameScreen.interpolate(free, 0, MapTile.SPAWN_COUNTS[0], 0, 6, true);
						}
						else if(free < MapTile.SPAWN_COUNTS[1]) {
							b2 = 6;
						}
						else {
							b2 = GameScreen.interpolate(free, MapTile.SPAWN_COUNTS[1], MapTile.SPAWN_COUNTS[2], 6, 0, true);
						}
						if(tempI3[1] == 0) {
							bC -= b2/2;
							bB += b2;
						}
						else if(tempI3[1] == 1) {
							bC += b2/2;
							bB += b2;
						}
						else if(tempI3[1] == 2) {
							bC += b2/2;
							bB -= b2;
						}
						else if(tempI3[1] == 3) {
							bC -= b2/2;
							bB -= b2;
						}
					}
				}
				// colorIndex must be 0..3 to index spriteCodes.
				int[] tempI8 = spriteCodes[type.colorIndex];
				// Base depth for this rotation; each command below adds its own offset to it.
				tempI2 += id;
				world.enqueueFullCommand(3, 0, tempI5[2] + tempI2 + tempI[1], type.spriteSheet, type.bankIndex, frame, x + tempI[0], y + tempI[1], color);
				// The two plates use command 17 with the anchor index as frame, placed at the box
				// positions plus the timer shift.
				world.enqueueFullCommand(17, 0, tempI4[0][1] + tempI2 + tempI5[0], tempI8[0], tempI8[1], tempI3[0], tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, color);
				world.enqueueFullCommand(17, 0, tempI4[1][1] + tempI2 + tempI5[1], tempI8[0], tempI8[1], tempI3[1], tempI4[1][0] + x + bB, tempI4[1][1] + y + bC, color);
				// One extra plate copy with frame anchor + 4: on the first plate for rotations 2
				// and 3, otherwise on the second plate, with its depth also following the y shift.
				if(rotation==2 || rotation==3) {world.enqueueFullCommand(17, 0, tempI4[0][1] + tempI2 + tempI5[0] + 12 + (pB), tempI8[0], tempI8[1], tempI3[0]+4, tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, color);}
				else {world.enqueueFullCommand(17, 0, tempI4[1][1] + tempI2 + tempI5[1] + 16 + (bC), tempI8[0], tempI8[1], tempI3[1]+4, tempI4[1][0] + x + bB, tempI4[1][1] + y + bC, color);}
				// Icons are drawn only when the tile has a tag and its kind is also type 3; tag[5]
				// indexes world.dialogs.
				if(type_piece != null && type_piece.tag != null && type_piece.getType().getKind().type == 3) {
					int free = 0;
					if(type_piece.tag[1] == 1) {
						free += 1;
					}
					if(type_piece.tag[2] == 1) {
						free += 1;
					}
					// The result is read as [0] command, [1] second argument, [2] frame.
					int[] rig = world.dialogs[type_piece.tag[5]].buildParams(true);
					// free counts how many of tag[1] and tag[2] equal 1.
					if(free == 1) {
						int[][] tempI9 = slotPositions[rotation];
						// Rotation 0 example: (15 + 27) / 2 = 21 and (-12 + -7) / 2 = -9 with
						// Java's truncating division.
						int pos1 = (tempI9[0][0] + tempI9[1][0])/2;
						int pos2 = (tempI9[0][1] + tempI9[1][1])/2;
						world.enqueueFullCommand(rig[0], rig[1], tempI5[2] + tempI2 + 2, 0, 0, rig[2], x + pos1, y + pos2, color);
						// Command 24 is queued one depth below the icon at the same point.
						world.enqueueFullCommand(24, 18, tempI5[2] + tempI2 + 1, 0, 0, 0, x + pos1, y + pos2, color);
					}
					else {
						// Swaps which slot gets the greater depth: for rotations 2 and 3 the
						// second slot sorts lower.
						int con1;
						int con2;
						if(rotation == 2 || rotation == 3) {
							con1 = 1;
							con2 = 2;
						}
						else {
							con1 = 2;
							con2 = 1;
						}
							int[][] tempI9 = slotPositions[rotation];
							// Reached when zero or both slots are marked; each slot also needs its
							// index in tag[3] or tag[4] to be non-negative.
							if(type_piece.tag[1] == 1 && type_piece.tag[3] >= 0) {
								world.enqueueFullCommand(rig[0], rig[1], tempI5[2] + tempI2 + con2 + 1, 0, 0, rig[2], tempI9[0][0] + x, tempI9[0][1] + y, color);
								world.enqueueFullCommand(24, 18, tempI5[2] + tempI2 + con2, 0, 0, 0, tempI9[0][0] + x, tempI9[0][1] + y, color);
							}
							if(type_piece.tag[2] == 1 && type_piece.tag[4] >= 0) {
								world.enqueueFullCommand(rig[0], rig[1], tempI5[2] + tempI2 + con1 + 1, 0, 0, rig[2], tempI9[1][0] + x, tempI9[1][1] + y, color);
								world.enqueueFullCommand(24, 18, tempI5[2] + tempI2 + con1, 0, 0, 0, tempI9[1][0] + x, tempI9[1][1] + y, color);
							}
					}
				}
			}
			else if(type_draw == 1) {
				int[] tempI = originOffsets[rotation];
				int[][] tempI4 = boundingBoxes[rotation];
				int[] tempI3 = anchorIndices[rotation];
				int[] tempI8 = spriteCodes[type.colorIndex];
				// Paint order follows the frame: frames 0 and 1 draw the first plate, body, then
				// second plate, the rest reverse it, and later draws cover earlier ones.
				if(frame == 0 || frame == 1) {
					world.spriteSheet.animations[tempI8[1]].draw(c, x + tempI4[0][0], y + tempI4[0][1], world.spriteSheet.images, tempI3[0]);
					world.effectSheet.animations[type.bankIndex].draw(c, x + tempI[0], y + tempI[1], world.effectSheet.images, frame);
					world.spriteSheet.animations[tempI8[1]].draw(c, x + tempI4[1][0], y + tempI4[1][1], world.spriteSheet.images, tempI3[1]);
				}
				else {
					world.spriteSheet.animations[tempI8[1]].draw(c, x + tempI4[1][0], y + tempI4[1][1], world.spriteSheet.images, tempI3[1]);
					world.effectSheet.animations[type.bankIndex].draw(c, x + tempI[0], y + tempI[1], world.effectSheet.images, frame);
					world.spriteSheet.animations[tempI8[1]].draw(c, x + tempI4[0][0], y + tempI4[0][1], world.spriteSheet.images, tempI3[0]);
				}
			}
		}
		else if(type.type == 4) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		if(BitUtil.has(type.flags, 512) && color != 255 && tempB) {
	  	    world.enqueueFullCommand(!draw_flip ? 4 : 6, 0, id + 1, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		}
	  	}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
			}
		}
		else if(type.type == 5) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
		  	// A second layer eight frames further on is queued at id + 2.
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id + 2, type.spriteSheet, type.bankIndex, frame + 8, x, y, color);
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame + 8);
			}
		}
		else if(type.type == 6) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
		  	if(type_piece != null) {
		  		// At most four stacked sprites; rotation 0 at level 2 places them at (x+24, y+16)
		  		// and (x+30, y+19).
		  		int tempI = GameScreen.minInt(type_piece.level, 4);
		  		for(int a=0; a < tempI; a++) {
		  			int b = stackOffsets[rotation][0] + x + (stackOffsets[rotation][2] * a);
		    	  int pos2 = stackOffsets[rotation][1] + y + (stackOffsets[rotation][3] * a);
		    	  world.enqueueFullCommand(25, 0, id + 1 + a, 400, 29, stackOffsets[rotation][4], b, pos2, color);
		  		}
		  	}
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
			}
		}
		else if(type.type == 7) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
		  	// The linked object's button shows only on frames 0 and 3; frame 3 uses the next
		  	// sprite frame, giving frame rig[2]*2 + 1.
		  	if(type_piece != null && type_piece.getLinked() != null && (frame == 0 || frame == 3)) {
		  		int[] rig = type_piece.getLinked().buildParams(true);
		  		int tempI = frame == 3 ? 1 : 0;
		  		world.enqueueFullCommand(rig[0], 0, id + 1, 545, 116, rig[2]*2 + tempI, buttonSlots[frame][0] + x, buttonSlots[frame][1] + y, color);
		  	}
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
		  	if(type_piece != null && type_piece.getLinked() != null && (frame == 0 || frame == 3)) {
		  		int tempI = frame == 3 ? 1 : 0;
		  		world.spriteSheet.animations[116].draw(c, buttonSlots[frame][0] + x, buttonSlots[frame][1] + y, world.spriteSheet.images, type_piece.getLinked().buildParams(true)[2]*2 + tempI);
		  	}
			}
		}
		else if(type.type == 8) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
		  	if(type_piece != null && type_piece.getLinked() != null) {
		  		int[] rig = type_piece.getLinked().buildParams(true);
		  		// Frame rig[2]*4 + frame, so each linked value owns a block of four frames.
		  		world.enqueueFullCommand(rig[0], 0, id + 1, 546, 117, rig[2]*4 + frame, iconSlots[frame][0] + x, iconSlots[frame][1] + y, color);
		  	}
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
		  	if(type_piece != null && type_piece.getLinked() != null) {
		  		world.spriteSheet.animations[117].draw(c, iconSlots[frame][0] + x, iconSlots[frame][1] + y, world.spriteSheet.images, type_piece.getLinked().buildParams(true)[2]*4 + frame);
		  	}
			}
		}
		else if(type.type == 13) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
		  	if(type_piece != null && type_piece.getLinked() != null) {
		  		int[] rig = type_piece.getLinked().buildParams(true);
		  		world.enqueueFullCommand(rig[0], 0, id + 1, 544, 115, rig[2]*4 + frame, iconSlotsAlt[frame][0] + x, iconSlotsAlt[frame][1] + y, color);
		  	}
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
		  	if(type_piece != null && type_piece.getLinked() != null) {
		  		world.spriteSheet.animations[115].draw(c, iconSlotsAlt[frame][0] + x, iconSlotsAlt[frame][1] + y, world.spriteSheet.images, type_piece.getLinked().buildParams(true)[2]*4 + frame);
		  	}
			}
		}
    else if(type.type == 14) {
      if(type_draw == 0) {
        int tempI = -1;
        if(type_piece != null) {
          tempI = type_piece.id;
        }
        world.enqueueFullCommand(8, tempI, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
      }
      else if(type_draw == 1) {
        if(type_piece == null) {
          int max = 2;
          for(int a=0; a < max; a++) {
            // Draws frame + 4 then frame.
            world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, (frame + 4) - (4*a));
          }
        }
        else {
          MapTile.drawStack(c, x, y, frame, type_piece, rotation);
        }
      }
    }
    else if(type.type == 9 || type.type == 10) {
      if(type_draw == 0) {
        int tempI = -1;
        if(type_piece != null) {
          tempI = type_piece.id;
        }
        world.enqueueFullCommand(8, tempI, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
      }
      else if(type_draw == 1) {
        if(type_piece == null) {
          int max = 2;
          for(int a=0; a < max; a++) {
            world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, (frame + 4) - (4*a));
          }
        }
        else {
          MapTile.drawStack(c, x, y, frame, type_piece, rotation);
        }
      }
    }
    else if(type.type == 15 || type.type == 17) {
      if(type_draw == 0) {
        int tempI = -1;
        if(type_piece != null) {
          tempI = type_piece.id;
        }
        world.enqueueFullCommand(8, tempI, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
      }
      else if(type_draw == 1) {
        if(type_piece == null) {
          int max = 2;
          for(int a=0; a < max; a++) {
            world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, (frame + 4) - (4*a));
          }
        }
        else {
          MapTile.drawStack(c, x, y, frame, type_piece, rotation);
        }
      }
    }
    else if(type.type == 11) {
      if(type_draw == 0) {
        world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
        // A second layer four frames on is queued when stats[1] is positive.
        if(type_piece.stats[1] > 0) {
          world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id + 1, type.spriteSheet, type.bankIndex, frame + 4, x, y, color);
        }
      }
      else if(type_draw == 1) {
        world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
      }
    }
		else if(type.type == 12 || type.type == 23) {
			// Types 12 and 23 share this geometry and differ only in the plate table and depth
			// spans chosen below.
			int[] tempI2 = cornerSlots[rotation][0];
			int[][] tempI4 = null;
			int[] tempI5 = null;
			int pA = 0;
			int pB = 0;
      int[] tempI3 = anchorIndices[rotation];
			if(type.type == 12) {
				tempI4 = handPositions[rotation];
				tempI5 = altSlotOffsets[rotation];
			}
			if(type.type == 23) {
				tempI4 = altSlotPositions[rotation];
				tempI5 = altSlotSpans[rotation];
			}
			// plate offset from the last two digits of the tile timer
			if(type_piece != null && type_piece.timer > 0) {
				int b = type_piece.timer % 100;
				int f = 0;
				if(b > 0) {
					if(b < MapTile.SPAWN_COUNTS[0]) {
						f = GameScreen.interpolate(b, 0, MapTile.SPAWN_COUNTS[0], 0, 6, true);
					}
					else if(b < MapTile.SPAWN_COUNTS[1]) {
						f = 6;
					}
					else {
						f = GameScreen.interpolate(b, MapTile.SPAWN_COUNTS[1], MapTile.SPAWN_COUNTS[2], 6, 0, true);
					}
					if(tempI3[0] == 0) {
						pB -= f/2;
						pA += f;
					}
					else if(tempI3[0] == 1) {
						pB += f/2;
						pA += f;
					}
					else if(tempI3[0] == 2) {
						pB += f/2;
						pA -= f;
					}
					else if(tempI3[0] == 3) {
						pB -= f/2;
						pA -= f;
					}
				}
			}
			// Shared plate depth, which also follows the timer's y shift.
			int baseLocal = tempI4[0][1] + id + tempI5[0] + pB - 3;
			int[] plate = spriteCodes[type.colorIndex];
			if(type_draw == 0) {
				world.enqueueFullCommand(3, 0, tempI5[2] + id, type.spriteSheet, type.bankIndex, frame, x + tempI2[0], y + tempI2[1], color);
					world.enqueueFullCommand(17, 0, baseLocal, plate[0], plate[1], tempI3[0], tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, color);
					// Rotations 2 and 3 add a plate copy with frame anchor + 4, sorted 11 above
					// the plate for rotation 3 and 14 for rotation 2.
					if(rotation==2 || rotation==3) {world.enqueueFullCommand(17, 0, (rotation == 3 ? 11 : 14) + baseLocal, plate[0], plate[1], tempI3[0]+4, tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, color);}
				// The icon appears only on tiles whose kind is type 23 with tag[1] equal to 1.
				if(type_piece != null && type_piece.tag != null && type_piece.getType().getKind().type == 23 && type_piece.tag[1] == 1) {
					int[] rig = world.dialogs[type_piece.tag[5]].buildParams(true);
					int[] tempI6 = jointOffsets[rotation];
					world.enqueueFullCommand(rig[0], rig[1], tempI5[2] + id + 2, 0, 0, rig[2], x + tempI6[0], y + tempI6[1], color);
					world.enqueueFullCommand(24, 18, tempI5[2] + id + 1, 0, 0, 0, x + tempI6[0], y + tempI6[1], color);
				}
      }
      else if(type_draw == 1) {
				// Rotations 2 and 3 paint the plate over the body; others paint the body over the
				// plate.
				if(rotation != 2 && rotation != 3) {
					world.spriteSheet.animations[plate[1]].draw(c, tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, world.spriteSheet.images, tempI3[0]);
					world.effectSheet.animations[type.bankIndex].draw(c, tempI2[0] + x, tempI2[1] + y, world.effectSheet.images, frame);
				}
				else {
					world.effectSheet.animations[type.bankIndex].draw(c, tempI2[0] + x, tempI2[1] + y, world.effectSheet.images, frame);
					world.spriteSheet.animations[plate[1]].draw(c, tempI4[0][0] + x + pA, tempI4[0][1] + y + pB, world.spriteSheet.images, tempI3[0]);
				}
      }
		}
		else if(type.type == 22) {
			if(type_draw == 0) {
				// The body sits at id - 1 so its bars take id, id + 1 and id + 2.
				int z = id - 1;
			  world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, z, type.spriteSheet, type.bankIndex, frame, x, y, color);
			  if(type_piece != null) {
			  		int max = 0;
			  		if(type_piece.stats[1] > 0) {
			  			// One bar per 33 of stats[1] plus one, capped at 3: 40 gives 2, 70 gives
			  			// 3, 100 gives 3.
			  			max = GameScreen.minInt((type_piece.stats[1] / 33) + 1, 3);
			  		}

				  	for(int a=0; a < max; a++) {
					  	world.enqueueFullCommand(17, 0, z + 1 + a, 529, 104, 0, x + 6, y - 15 - (a*6), color);
				  	}
			  }
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
					// The immediate form always draws all three bars.
					for(int a=0; a<3; a++) {
				  	world.spriteSheet.animations[104].draw(c, x + 6, y - 15 - (a*6), world.spriteSheet.images, 0);
					}
			}
		}
		else if(type.type == 18 || type.type == 19 || type.type == 20) {
			if(type_draw == 0) {
			  world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
			}
			else if(type_draw == 1) {
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame);
			}
		}
		else if(type.type == 24) {
			if(type_draw == 0) {
		  	world.enqueueFullCommand(!draw_flip ? 3 : 5, 0, id, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		if(BitUtil.has(type.flags, 512) && color != 255 && tempB) {
		  		world.enqueueFullCommand(!draw_flip ? 4 : 6, 0, id + 1, type.spriteSheet, type.bankIndex, frame, x, y, color);
	  		}
			}
			else if(type_draw == 1) {
		  	// The immediate form uses frame + 4, while the queued form uses frame.
		  	world.effectSheet.animations[type.bankIndex].draw(c, x, y, world.effectSheet.images, frame + 4);
			}
		}
	}
	/**
	 * Immediate drawing with id 0, color 255 and no flip.
	 */
	public static void draw(Canvas2 c, int x, int y, int frame, Piece type, MapTile type_piece, int rotation) {
		draw(c, x, y, frame, type, 1, 0, 255, type_piece, rotation, false);
	}

	/**
	 * Nothing in this class assigns shape, so it stays null unless set elsewhere.
	 */
	public final Shelf getShape() {
		return shape;
	}

	/**
	 * Returns the first index holding the strictly largest positive count; ties keep the earlier
	 * index, so {2, 5, 5} gives 1, and an empty or all-non-positive array gives 0.
	 */
	public final int dominantIndex() {
    int tempI = 0;
    int tempI2 = 0;
    for(int a=0; a < counts.length; a++) {
      if(counts[a] > tempI2) {
        tempI2 = counts[a];
        tempI = a;
      }
    }
    return tempI;
  }

	/**
	 * Returns the 1-based position of the first actor entry whose levels contain entryId; with no
	 * match it also returns 1, the same as a match in the first entry.
	 */
	public final int findGroup() {
    for(int a=0; a < world.actorEntries.length; a++) {
    	Tool temp = world.actorEntries[a];
    	for(int b=0; b < temp.levels.length; b++) {
    		if(entryId == temp.levels[b]) {
    			return a+1;
    		}
    	}
    }
    return 1;
  }

  /**
   * True only for types 3 and 23.
   */
  public final boolean isDoubleWide() {
  	return type == 3 || type == 23;
  }

}
