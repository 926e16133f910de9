/*
 * Models one object placed on a map board: its footprint on the half-cell grid, its derived stats,
 * a per-tick simulation and its drawing. Each board keeps these objects in its characters list,
 * which the static finders, tilesAt and updateCounters scan. place gives a new object the smallest
 * free id, and tick then advances its countdowns, its serve cooldown, its bonus timeline and its
 * state machine. readState and writeState mirror each other field for field, and relink turns the
 * ids that readState stored back into unit, guest and building references. Several methods return
 * shared static buffers (tilesAll, pathBuf, pathBufB, colorA, colorB), so the next call that fills
 * the same buffer overwrites an earlier result.
 */
package app.map;

import app.core.GameScreen;
import app.game.GameMessage;
import app.model.Building;
import app.model.Card;
import app.model.Piece;
import app.model.Shelf;
import app.model.Stall;
import app.model.Staff;
import app.model.Staff;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.ObjectList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 * origin is a grid cell, read as board.cells[origin[1]][origin[0]], and position is a half-cell
 * coordinate on the same grid, two per cell. The shelf's effectShape picks the footprint: 0 covers
 * one half-cell, 1 covers two along the rotation, and 2 covers a 2 by 2 block of half-cells.
 */
public final class MapTile {
	/**
	 * Shared by every instance; the constructor reassigns both singletons each time an object is
	 * built.
	 */
	public static GameScreen game;
	private static BattleScreen mapObjects;
	/**
	 * Filled lazily by updateCorners with the four unrotated corners before they are copied in
	 * rotated order.
	 */
	private static MapPoint[] cornerBuf;
	public static final int[] ORIGIN_OFFSET = {70, 30};
	/**
	 * Vertical shifts, indexed by rotation, for the two anchor points that getPathCells returns
	 * for effectShape 2 objects whose kind has flag 4.
	 */
	public static final int[][] SHIFTS = new int[][]{{1+6,3-2}, {3+10,4-0}, {2+12,4+3}, {2+12,2-1}};
	/**
	 * Only the last entry, 43, is read here: a slot record of kind 0 turns into kind 1 once its
	 * age reaches it.
	 */
	public static final int[] AGE_STEPS = new int[]{3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 43};
	public static final int[] KIND_CODES = new int[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 2, 3, -1};
	/**
	 * Only the last entry is read: a slot record of kind 4 is dropped once its age reaches 14.
	 */
	public static final int[] STAGE_LIMITS = new int[]{0, 8, 14};
	/**
	 * Bonus timeline in ticks: the overlay bar shows from tick 10, bonus[2] ramps between ticks 20
	 * and 32, and the bonus ends at tick 47.
	 */
	public static final int[] LEVEL_THRESHOLDS = new int[]{10, 20, 32, 47};
	private static int[] scratch = new int[2];
	/**
	 * primaryList and secondaryList are scratch buckets for tilesAt; tilesAll is its shared result
	 * and is emptied at the start of every call.
	 */
	public static ObjectList primaryList = new ObjectList<>();
	public static ObjectList secondaryList = new ObjectList<>();
	public static ObjectList tilesAll = new ObjectList<>();
	private static int[] drawPos = new int[2];
	/**
	 * Excess-percent breakpoints for the grade roll in tick. WEIGHTS has one row per grade (five
	 * rows) and one column per breakpoint, and weightRolls receives the interpolated weight of
	 * each row.
	 */
	private static final int[] LEVEL_LIMITS = new int[]{0, 50, 100, 200, 300, 400};
	private static final int[][] WEIGHTS = new int[][]{{85, 50, 30, 10, 5, 0}, {15, 35, 50, 20, 10, 5}, {0, 10, 15, 50, 20, 15}, {0, 5, 5, 15, 50, 30}, {0, 0, 0, 5, 15, 50}};
	private static int[] weightRolls = new int[WEIGHTS.length];
	/**
	 * Candidate cells reused by neighbourFor; every entry is set to null at the start of each
	 * call.
	 */
	private static Route[] neighbours = new Route[4];
	/**
	 * Two 4 by 2 buffers of coordinate pairs: pathsFor and getPathCells2 share pathBuf, and
	 * getPathCells fills pathBufB.
	 */
	private static int[][] pathBuf;
	private static int[][] pathBufB;
	/**
	 * Only the last entry, 10, is read: setCoordPair loads it into one half of the packed timer.
	 */
	public static final int[] SPAWN_COUNTS;
	private static MapPoint colorA;
	private static MapPoint colorB;
	private static ObjectList tmpTiles;
	/**
	 * Age boundaries of the overlay stages for pending entries of kinds 1 to 6; the last one, 45,
	 * is also their lifetime in TIMERS.
	 */
	public static final int[] BREAKPOINTS;
	/**
	 * Lifetime in ticks of a pending entry, indexed by its kind: kind 0 lasts 96, kinds 1 to 6
	 * last 45, kind 7 lasts 12 and kind 8 lasts 9.
	 */
	public static final int[] TIMERS;
	private static int[] screenCell;
	private static ObjectList scoreQueue;
	/**
	 * Thresholds on stat 2 that tick turns into a step index from 0 to 10 when it picks the next
	 * cooldown length.
	 */
	private static final int[] SCORE_STEPS;
	/**
	 * Records of nine ints in the layout writeState uses: slot[0] is the record kind, slot[1] is
	 * its age, which tick increments, and slot[2] is an id from getNextId. Kind 3 records carry
	 * the icon arguments in slot[4] and slot[5].
	 */
	public ObjectList slots;
	/**
	 * Two countdowns packed into one int, the remainder modulo 100 and the hundreds. tick lowers
	 * each by one down to 0, and setCoordPair reloads one of them.
	 */
	public int timer;
	/**
	 * Null when absent, otherwise six ints: [0] is the active flag, [1] the ticks elapsed, [2] the
	 * current value ramped from [3] to [4], and [5] a stall index into game.dialogs or -1.
	 */
	public int[] bonus;
	/**
	 * Serve cycle driven by tick: [0] is the phase (0 while counting, 1 just after firing), [1] is
	 * the tick count, and [2] is the count at which the next fire happens.
	 */
	public int[] cooldown;
	/**
	 * While above zero, tick lowers it each frame, and it adds 5 to the rank used for the next
	 * cooldown length.
	 */
	public int delay;
	public Staff owner;
	/**
	 * Countdown that tick lowers by one per call until it reaches 0.
	 */
	public int lives;
	/**
	 * stats[0] indexes game.buildings2 (see getSpecies). stats[1] is 100 after a reset and is the
	 * number shown in the hover bar.
	 */
	public int[] stats;
	public int level;
	public int[] counts;
	/**
	 * occupied holds what Shelf.collectEffectTiles returns and blocked holds what collectNearTiles
	 * returns. Neither is serialized, so readState and copyState rebuild both. tick compares guest
	 * positions with the occupied nodes.
	 */
	public ObjectList occupied;
	public ObjectList blocked;
	public boolean dirty;
	/**
	 * onHit sets it to 6, tick counts it down, and updateCounters zeroes it.
	 */
	public int flash;
	/**
	 * Ids read by readState and resolved by relink into slotsBlocks, chainTiles and owner; they
	 * stay null until the first readState.
	 */
	private int[] linkIds;
	private int[] chainIds;
	private int ownerId;
	public int id;
	public int rotation;
	public int state;
	public int age;
	public int flags;
	public int typeId;
	public ObjectList slotsBlocks;
	public ObjectList chainTiles;
	/**
	 * Queued overlay animations, each three ints {kind, age, value}; only the head entry ages (in
	 * advanceBonus) and is drawn (in drawOverlay).
	 */
	public ObjectList pendingChains;
	public int[] origin;
	public int[] position;
	/**
	 * Derived stats rebuilt by recalcStats: values[0] is clamped to 0..75000 and the others to
	 * 0..9999, while stats2 holds derived prices capped at 9999.
	 */
	public int[] values;
	public int[] stats2;
	/**
	 * Entries of ints read by recalcStats: [2] is a type index into Shelf.typeRank, [3] an amount
	 * and [4] a reduction level.
	 */
	public ObjectList queue;
	public int[] hp;
	/**
	 * [0] counts hits since the last updateCounters, [1] is the rank among scored objects, [2]
	 * counts updateCounters calls, and [3] and [4] are streaks in the top and bottom 30 percent;
	 * all five are saved.
	 */
	public int[] counters;
	/**
	 * Four footprint corners for kind 20 objects, allocated by updateCorners. The field is null
	 * for other kinds, so getColorFor needs a kind 20 object.
	 */
	public MapPoint[] corners;
	/**
	 * [0] is the index of the linked stall in game.dialogs or -1, [1] is the fill level capped by
	 * getMaxHp, and [2] is a bonus added to the shelf durability.
	 */
	public int[] extra;
	/**
	 * Null when absent, otherwise six ints; tick counts tag[3] up while tag[1] is 1 and counts
	 * tag[4] up while tag[2] is 1.
	 */
	public int[] tag;
	public int ux;
	public int vy;
	public int wz;
	public int xx;
	public int yy;
	public int zz;
	public ObjectList extraList = new ObjectList<>();
	public ObjectList extraQueue = new ObjectList<>();
	public int[] extraStats = new int[7];
	/**
	 * Percent that starts at 100. tick removes 10 per tick while a kind 18 object is obstructed,
	 * and the bonus reward is scaled by it.
	 */
	public int condition = 100;
	public int mult = 0;

	static {
		// Equivalent to new int[4][2]: each row is one coordinate pair, and -1 marks an unused
		// row.
		int[] dims = new int[]{4, 2};
		pathBuf = (int[][]) Array.newInstance(Integer.TYPE, dims);
		int[] dimsB = new int[]{4, 2};
		pathBufB = (int[][]) Array.newInstance(Integer.TYPE, dimsB);
		SPAWN_COUNTS = new int[]{4, 6, 10};
		colorA = new MapPoint();
		colorB = new MapPoint();
		tmpTiles = new ObjectList<>();
		BREAKPOINTS = new int[]{3, 6, 9, 12, 14, 16, 18, 45};
		// Entries 1 to 6 equal the final breakpoint, so entries of kinds 1 to 6 are removed
		// exactly when their last stage ends.
		TIMERS = new int[]{96, BREAKPOINTS[BREAKPOINTS.length - 1], BREAKPOINTS[BREAKPOINTS.length - 1], BREAKPOINTS[BREAKPOINTS.length - 1], BREAKPOINTS[BREAKPOINTS.length - 1], BREAKPOINTS[BREAKPOINTS.length - 1], BREAKPOINTS[BREAKPOINTS.length - 1], 12, 9};
		screenCell = new int[2];
		scoreQueue = new ObjectList<>();
		SCORE_STEPS = new int[]{50, 100, 200, 350, 500, 700, 1000, 1500, 2000, 3000, 9999};
	}

	/**
	 * resetFields gives every array and list its fixed size, so a fresh object is ready for place
	 * or readState.
	 */
	public MapTile() {
		game = GameScreen.getInstance();
		mapObjects = BattleScreen.getInstance();
		this.resetFields();
	}

	/**
	 * Scans board.characters linearly and returns the first object with that id, or null if there
	 * is none.
	 */
	public static MapTile findById(int id, GameMap board) {
		ObjectList tiles;
		int idx;
		MapTile tile;
		tiles = board.characters;
		for (idx = 0; idx < tiles.size; ++idx) {
			tile = (MapTile) tiles.items[idx];
			if (tile.id == id) {
				return tile;
			}
		}
		tile = null;
		return tile;
	}

	/**
	 * Finds the board object whose id matches the object the guest points at. Returns null when
	 * the guest points at none or the id is not on this board.
	 */
	public static MapTile findByTarget(City cursor, GameMap board) {
		ObjectList tiles;
		MapTile tile;
		int idx;
		if (cursor.tile != null) {
			tiles = board.characters;
			for (idx = 0; idx < tiles.size; ++idx) {
				tile = (MapTile) tiles.items[idx];
				if (tile.id == cursor.tile.id) {
					return tile;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Collects every object whose footprint covers half-cell (x, y). effectShape 0 covers its
	 * position; shape 1 also covers the neighbour in the rotation direction (0 is +x, 1 is -y, 2
	 * is -x, 3 is +y); shape 2 covers the block from position to position+1 on both axes. The
	 * result is the shared tilesAll, so read it before calling again; it stays empty while
	 * mapObjects is null.
	 */
	public static ObjectList tilesAt(int x, int y, GameMap board) {
		int num;
		MapTile found;
		Shelf type;
		int i;
		int j;
		int px;
		int py;
		int idx;
		if (primaryList.size > 0) {
			primaryList.clear();
		}
		if (secondaryList.size > 0) {
			secondaryList.clear();
		}
		if (tilesAll.size > 0) {
			tilesAll.clear();
		}
		if (mapObjects != null && board.characters != null) {
			for (num = 0; num < board.characters.size; ++num) {
				found = (MapTile) board.characters.items[num];
				type = found.getType();
				if (type.effectShape == 0) {
					if (found.position[0] == x && found.position[1] == y) {
						if (type.ownerType != 1) {
							primaryList.add(found);
						} else {
							secondaryList.add(found);
						}
					}
				} else if (type.effectShape == 1) {
					// Pass 0 checks the anchor half-cell and pass 1 checks the second cell; for
					// example, rotation 1 at (6, 5) also covers (6, 4).
					for (idx = 0; idx < 2; ++idx) {
						i = found.position[0];
						j = found.position[1];
						if (idx == 1) {
							if (found.rotation == 0) {
								i = i + 1;
							} else if (found.rotation == 1) {
								j = j - 1;
							} else if (found.rotation == 2) {
								i = i - 1;
							} else if (found.rotation == 3) {
								j = j + 1;
							}
						}
						if (i == x && j == y) {
							if (type.ownerType != 1) {
								primaryList.add(found);
							} else {
								secondaryList.add(found);
							}
						}
					}
				} else if (type.effectShape == 2) {
					// idx 0 to 3 yields the offsets (0,0), (0,1), (1,0) and (1,1).
					for (idx = 0; idx < 4; ++idx) {
						px = found.position[0] + idx / 2;
						py = found.position[1] + idx % 2;
						if (px == x && py == y) {
							if (type.ownerType != 1) {
								primaryList.add(found);
							} else {
								secondaryList.add(found);
							}
						}
					}
				}
			}

			// The primary bucket is appended first, so a caller reading items[0] sees an object
			// whose ownerType is not 1 whenever one exists.
			for (num = 0; num < primaryList.size; ++num) {
				tilesAll.add(primaryList.items[num]);
			}

			for (num = 0; num < secondaryList.size; ++num) {
				tilesAll.add(secondaryList.items[num]);
			}
		}

		return tilesAll;
	}

	/**
	 * Copies the saved state of src into dst, including the owner reference but not rotation,
	 * origin or position. Arrays are copied element by element, and tag and bonus get fresh
	 * arrays, so dst shares none of the copied arrays with src. The footprint lists are then
	 * rebuilt from dst's own rotation and position.
	 */
	public static void copyState(MapTile src, MapTile dst, GameMap board) {
		int idx;
		ObjectList tilesA;
		ObjectList tilesB;
		int i;
		dst.id = src.id;
		dst.state = src.state;
		dst.age = src.age;
		dst.flags = src.flags;
		dst.typeId = src.typeId;

		for (idx = 0; idx < src.values.length; ++idx) {
			dst.values[idx] = src.values[idx];
		}

		for (idx = 0; idx < src.stats2.length; ++idx) {
			dst.stats2[idx] = src.stats2[idx];
		}

		for (idx = 0; idx < src.counters.length; ++idx) {
			dst.counters[idx] = src.counters[idx];
		}

		// Objects of kind 19 are forced to state 1 whatever state was copied; this check reads
		// only typeId, which is already set.
		if (dst.getType().getKind().type == 19) {
			dst.state = 1;
		}

		for (idx = 0; idx < src.extra.length; ++idx) {
			dst.extra[idx] = src.extra[idx];
		}

		// tag is reset first so that a null source leaves dst without one.
		dst.tag = null;
		if (src.tag != null) {
			dst.tag = new int[6];

			for (idx = 0; idx < src.tag.length; ++idx) {
				dst.tag[idx] = src.tag[idx];
			}
		}

		dst.bonus = null;
		if (src.bonus != null) {
			dst.bonus = new int[6];

			for (idx = 0; idx < src.bonus.length; ++idx) {
				dst.bonus[idx] = src.bonus[idx];
			}
		}

		dst.owner = src.owner;

		for (idx = 0; idx < src.stats.length; ++idx) {
			dst.stats[idx] = src.stats[idx];
		}

		// Neither list is part of the copied state; both are recomputed from the board.
		tilesA = Shelf.collectEffectTiles(dst.getType(), dst.rotation, dst.position[0], dst.position[1], board);
		if (dst.occupied.size > 0) {
			dst.occupied.clear();
		}

		for (idx = 0; idx < tilesA.size; ++idx) {
			dst.occupied.add(tilesA.items[idx]);
		}

		tilesB = Shelf.collectNearTiles(dst.getType(), dst.rotation, dst.position[0], dst.position[1], board);
		if (dst.blocked.size > 0) {
			dst.blocked.clear();
		}

		for (i = 0; i < tilesB.size; ++i) {
			dst.blocked.add(tilesB.items[i]);
		}

	}

	/**
	 * Draws the stacked sprite of an object at screen (x, y): a kind-dependent number of layers
	 * from the effect sheet, and between layers the contents the object holds, offset per viewing
	 * mode 0 to 3. z is the base frame, and layer L uses frame (layers-1)*4 + z - L*4, so 3 layers
	 * with z 0 use frames 8, 4 and 0. A status icon is added when getStatusValue is 0.
	 */
	public static void drawStack(Canvas2 canvas, int x, int y, int z, MapTile tile, int mode) {
		Piece kind = tile.getType().getKind();
		int layers;
		// Layer counts: kinds 1 and 16 have 3, kind 2 has 4, kinds 9, 10, 14, 15 and 17 have 2,
		// and any other kind has 0.
		if (kind.type != 1 && kind.type != 16) {
			if (kind.type == 2) {
				layers = 4;
			} else if (kind.type != 9 && kind.type != 10) {
				if (kind.type != 14 && kind.type != 15 && kind.type != 17) {
					layers = 0;
				} else {
					layers = 2;
				}
			} else {
				layers = 2;
			}
		} else {
			layers = 3;
		}

		int k;
		for (int layer = 0; layer < layers; ++layer) {
			game.effectSheet.animations[kind.bankIndex].draw(canvas, x, y, game.effectSheet.images, (layers - 1) * 4 + z - layer * 4);
			// Contents are drawn between layers, so the top layer gets none. They are drawn only
			// when backupData.values[12] is nonzero or the kind is 9 or 10.
			if (((game.backupData.values[12] != 0 || kind.type == 9 || kind.type == 10) && tile != null) && layer != layers - 1) {
				if ((mode == 0 || mode == 3) && (kind.type == 1 || kind.type == 2 || kind.type == 16)) {
					// Without a linked stall this layer gets no contents, but later layers are
					// still drawn.
					Stall stall = tile.getLinked();
					if (stall == null) {
						continue;
					}

					int[] params = stall.buildParams(true);
					// k is the number of items to show: 0 when empty. Otherwise extra[1] over
					// 1..getMaxHp goes to interpolate with the range 1..6 for kinds 1 and 16, or
					// 1..9 for kind 2. That matches three items per content layer.
					if (tile.extra[1] == 0) {
						k = 0;
					} else {
						int maxLayers;
						if (kind.type != 1 && kind.type != 16) {
							maxLayers = 9;
						} else {
							maxLayers = 6;
						}

						k = GameScreen.interpolate(tile.extra[1], 1, tile.getMaxHp(), 1, maxLayers, true);
					}

					int spriteId = 0;
					if (params[1] == 0) {
						spriteId = 111;
					} else if (params[1] == 1) {
						spriteId = 109;
					} else if (params[1] == 2) {
						spriteId = 107;
					} else if (params[1] == 7) {
						spriteId = 113;
					} else if (params[1] == 3) {
						spriteId = 113;
					}

					// Modes other than 0 use the sprite index that follows the chosen one.
					if (mode != 0) {
						++spriteId;
					}

					// Each content layer holds up to 3 items. For example, k = 5 gives 3 items on
					// layer 0 and 2 on layer 1, and a count of zero or less draws nothing.
					int cnt = GameScreen.minInt(k - layer * 3, 3);

					for (int i = 0; i < cnt; ++i) {
						int fx;
						int fy;
						if (kind.type == 1) {
							if (mode == 0) {
								fx = x + (i * 5 + 14);
								fy = i * 3 - 4 - layer * 8 + y;
							} else if (mode != 1 && mode != 2) {
								if (mode == 3) {
									fx = x + (-i * 5 + 29 - 11);
									fy = i * 3 - 4 - layer * 8 + y;
								} else {
									fx = x;
									fy = y;
								}
							} else {
								fx = x;
								fy = y;
							}
						} else if (kind.type == 2) {
							if (mode == 0) {
								fx = x + (i * 5 + 14);
								fy = i * 3 - 4 - layer * 8 + 1 + y;
							} else if (mode != 1 && mode != 2) {
								if (mode == 3) {
									fx = x + (-i * 5 + 29 - 11);
									fy = i * 3 - 4 - layer * 8 + 1 + y;
								} else {
									fx = x;
									fy = y;
								}
							} else {
								fx = x;
								fy = y;
							}
						} else if (kind.type == 16) {
							if (mode == 0) {
								fx = x + (i * 4 + 12 + layer * 4);
								fy = i * 2 - 2 - layer * 9 + y;
							} else if (mode != 1 && mode != 2) {
								if (mode == 3) {
									fx = x + (i * -4 + 20 + layer * -4);
									fy = i * 2 - 2 - layer * 9 + y;
								} else {
									fx = x;
									fy = y;
								}
							} else {
								fx = x;
								fy = y;
							}
						} else {
							fx = x;
							fy = y;
						}

						// Kind 16 uses animation 107 whatever spriteId was chosen.
						if (kind.type == 16) {
							game.spriteSheet.animations[107].draw(canvas, fx, fy, game.spriteSheet.images, params[2]);
						} else {
							game.spriteSheet.animations[spriteId].draw(canvas, fx, fy, game.spriteSheet.images, params[2]);
						}
					}
				} else if (kind.type != 9 && kind.type != 10) {
					if (kind.type == 14) {
						// Returning here skips the remaining layers and the status icon for this
						// call.
						if (tile.getLinked() == null) {
							return;
						}

						// k is a frame index: twice the stall's params[2], plus 1 in modes 1 and
						// 3. h is the item count, up to 4.
						k = tile.getLinked().buildParams(true)[2] * 2 + (mode % 2 == 1 ? 1 : 0);
						int h = tile.extra[1] == 0 ? 0 : GameScreen.interpolate(tile.extra[1], 1, tile.getMaxHp(), 1, 4, true);

						for (int i = 0; i < h; ++i) {
							int fx;
							int fy;
							if (mode == 0) {
								fx = x + (i == 0 ? 14 : i * 4 + 13);
								fy = i * 2 - 17 + y;
							} else if (mode == 1) {
								fx = x + (i == 0 ? 26 : i * -4 + 27);
								fy = i * 2 - 11 + y;
							} else if (mode == 2) {
								fx = x + (i == 0 ? 4 : i * 4 + 3);
								fy = i * 2 - 11 + y;
							} else if (mode == 3) {
								fx = x + (i == 0 ? 16 : i * -4 + 17);
								fy = i * 2 - 17 + y;
							} else {
								fx = x;
								fy = y;
							}

							game.spriteSheet.animations[118].draw(canvas, fx, fy, game.spriteSheet.images, k);
						}
					} else if (kind.type == 15 || kind.type == 17) {
						if (tile.getLinked() == null) {
							return;
						}

						int[] params = tile.getLinked().buildParams(true);
						// Up to 8 items in two rows of 4. The back row (row 1) is drawn first so
						// the front row overlaps it; for example, k = 6 draws 2 items in row 1 and
						// then 4 in row 0.
						k = tile.extra[1] == 0 ? 0 : GameScreen.interpolate(tile.extra[1], 1, tile.getMaxHp(), 1, 8, true);
						int spriteId = kind.type == 15 ? 113 : 107;
						if (kind.type == 17) {
							if (params[1] == 0) {
								spriteId = 111;
							} else if (params[1] == 1) {
								spriteId = 109;
							} else if (params[1] == 2) {
								spriteId = 107;
							}
						}

						for (int row = 1; row >= 0; --row) {
							int n = GameScreen.minInt(k - row * 4, 4);
							if (n > 0) {
								for (int i = 0; i < n; ++i) {
									int fx;
									int fy;
									if (mode == 0) {
										fx = x + (i * 4 + 13 + row * 5);
										fy = i * 2 - 12 - row * 2 + y;
									} else if (mode == 1) {
										fx = x + (i * -4 + 30 + row * -5);
										fy = i * 2 - 6 - row * 2 + y;
									} else if (mode == 2) {
										fx = x + (i * 4 + 3 + row * 5);
										fy = i * 2 - 7 - row * 2 + y;
									} else if (mode == 3) {
										fx = x + (i * -4 + 19 + row * -5);
										fy = i * 2 - 12 - row * 2 + y;
									} else {
										fx = x;
										fy = y;
									}

									game.spriteSheet.animations[spriteId].draw(canvas, fx, fy, game.spriteSheet.images, params[2]);
								}
							}
						}
					}
				} else {
					k = 0;
					int i;
					int[] slot;
					// Kinds 9 and 10 show icons from slot records of kind 3, at most 3 for kind 9
					// and 4 for kind 10. Kind 10 shows none in modes 1 and 2.
					if (kind.type != 10 || mode != 1 && mode != 2) {
						if (kind.type == 9) {
							for (i = 0; i < tile.slots.size; ++i) {
								slot = (int[]) tile.slots.items[i];
								if (slot[0] == 3) {
									int bx;
									int by;
									if (mode == 0) {
										bx = x + (k * 3 + 15);
										by = k * 2 - 16 + y;
									} else if (mode == 1) {
										bx = x + (22 - k * 3);
										by = k * 2 - 10 + y;
									} else if (mode == 2) {
										bx = x + (k * 3 + 2);
										by = k * 2 - 10 + y;
									} else if (mode == 3) {
										bx = x + (9 - k * 3);
										by = k * 2 - 16 + y;
									} else {
										bx = x;
										by = y;
									}

									BattleScreen.drawIcon(canvas, bx, by, slot[4], slot[5]);
									if (++k >= 3) {
										break;
									}
								}
							}
						} else if (kind.type == 10) {
							for (i = 0; i < tile.slots.size; ++i) {
								slot = (int[]) tile.slots.items[i];
								if (slot[0] == 3) {
									int bx;
									int by;
									if (mode == 0) {
										bx = x + (k * 3 + 14);
										by = k * 2 - 15 + y;
									} else if (mode == 3) {
										bx = x + (10 - k * 3);
										by = k * 2 - 15 + y;
									} else {
										bx = x;
										by = y;
									}

									BattleScreen.drawIcon(canvas, bx, by, slot[4], slot[5]);
									if (++k >= 4) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		// getMaxHp is at most 99, so this holds only when extra[1] is 0 or below and the maximum
		// is not 0.
		if (tile.getStatusValue() == 0) {
			canvas.drawImage(game.spriteSheet.images[535], x + 12, y - 20);
		}

	}

	/**
	 * Fills pathBuf with a shelf's footprint as half-cell offsets from the anchor, one pair per
	 * row and -1 in unused rows; for example, effectShape 1 with dir 1 gives (0,0) and (0,-1). The
	 * result is the shared pathBuf, which getPathCells2 also overwrites.
	 */
	public static int[][] pathsFor(Shelf shelf, int dir) {
		int row;
		for (row = 0; row < pathBuf.length; ++row) {
			for (int col = 0; col < pathBuf[row].length; ++col) {
				pathBuf[row][col] = -1;
			}
		}

		int dx;
		int dy;
		if (shelf.effectShape == 0) {
			pathBuf[0][0] = 0;
			pathBuf[0][1] = 0;
		} else if (shelf.effectShape == 1) {
			for (row = 0; row < 2; ++row) {
				if (row == 0) {
					pathBuf[row][0] = 0;
					pathBuf[row][1] = 0;
				} else {
					if (dir == 0) {
						dx = 1;
						dy = 0;
					} else if (dir == 1) {
						dx = 0;
						dy = -1;
					} else if (dir == 2) {
						dx = -1;
						dy = 0;
					} else if (dir == 3) {
						dx = 0;
						dy = 1;
					} else {
						dx = 0;
						dy = 0;
					}

					pathBuf[row][0] = 0 + dx;
					pathBuf[row][1] = 0 + dy;
				}
			}
		} else if (shelf.effectShape == 2) {
			for (row = 0; row < 4; ++row) {
				pathBuf[row][0] = 0 + row / 2;
				pathBuf[row][1] = 0 + row % 2;
			}
		}

		return pathBuf;
	}

	/**
	 * For each active scene, ranks the objects whose shelf has flag 1024 by counters[0] (hits from
	 * onHit) and stores each rank in counters[1]. With at least 10 ranked objects, ranks below
	 * size*30/100 extend the counters[3] streak and ranks from size*70/100 up extend counters[4],
	 * each resetting the other; with 10 objects those are ranks 0 to 2 and 7 to 9. Every object's
	 * counters[2] goes up by one.
	 */
	public static void updateCounters() {
		int num;
		GameMap board;
		MapTile tile;
		int idx;
		for (num = 0; num < game.activeScenes.length; ++num) {
			// scoreQueue is shared across scenes, so it is emptied for each scene.
			if (scoreQueue.size > 0) {
				scoreQueue.clear();
			}

			board = game.activeScenes[num];

			for (idx = 0; idx < board.characters.size; ++idx) {
				tile = (MapTile) board.characters.items[idx];
				tile.counters[2] += 1;
				if (BitUtil.has(tile.getType().flags, 1024)) {
					scoreQueue.add(tile);
				}
			}

			// sort by counters[0], highest first
			for (idx = 0; idx < scoreQueue.size - 1; ++idx) {
				// After pass idx, position idx holds the largest remaining counters[0]; a swap
				// happens only when a count is strictly larger.
				for (int i = scoreQueue.size - 1; i > idx; --i) {
					MapTile first = (MapTile) scoreQueue.items[idx];
					MapTile second = (MapTile) scoreQueue.items[i];
					if (second.counters[0] > first.counters[0]) {
						scoreQueue.items[idx] = second;
						scoreQueue.items[i] = first;
					}
				}
			}

			for (idx = 0; idx < scoreQueue.size; ++idx) {
				tile = (MapTile) scoreQueue.items[idx];
				tile.counters[1] = idx;
				if (scoreQueue.size >= 10) {
					if (idx < scoreQueue.size * 30 / 100) {
						tile.counters[3] += 1;
						tile.counters[4] = 0;
					} else if (idx >= scoreQueue.size * 70 / 100) {
						tile.counters[3] = 0;
						tile.counters[4] += 1;
					} else {
						tile.counters[3] = 0;
						tile.counters[4] = 0;
					}
				}
			}
		}

		// Hit counts and flash are cleared for every object, scored or not, in a separate pass
		// after all ranking is done.
		for (num = 0; num < game.activeScenes.length; ++num) {
			board = game.activeScenes[num];

			for (idx = 0; idx < board.characters.size; ++idx) {
				tile = (MapTile) board.characters.items[idx];
				tile.counters[0] = 0;
				tile.flash = 0;
			}
		}

	}

	/**
	 * Restores the defaults that place and the constructor rely on: no linked stall (extra[0] =
	 * -1), stats[1] = 100, no tag, bonus or corners, and counts sized like values. linkIds,
	 * chainIds, ownerId, condition and mult are left as they are.
	 */
	private void resetFields() {
		this.id = 0;
		this.rotation = 0;
		this.state = 0;
		this.age = 0;
		this.flags = 0;
		this.typeId = 0;
		this.slotsBlocks = new ObjectList<>();
		this.chainTiles = new ObjectList<>();
		this.pendingChains = new ObjectList<>();
		this.origin = new int[2];
		this.position = new int[2];
		this.values = new int[5];
		this.stats2 = new int[8];
		this.queue = new ObjectList<>();
		this.hp = new int[3];
		this.counters = new int[5];
		this.corners = null;
		this.extra = new int[3];
		this.extra[0] = -1;
		this.tag = null;
		this.ux = 0;
		this.vy = 0;
		this.wz = 0;
		this.xx = 0;
		this.yy = 0;
		this.zz = 0;
		this.slots = new ObjectList<>();
		this.timer = 0;
		this.bonus = null;
		this.cooldown = new int[3];
		this.delay = 0;
		this.owner = null;
		this.lives = 0;
		this.stats = new int[2];
		this.stats[1] = 100;
		this.level = 0;
		this.counts = new int[this.values.length];
		this.occupied = new ObjectList<>();
		this.blocked = new ObjectList<>();
		this.dirty = false;
	}

	/**
	 * Maps rotation to a facing according to the shelf's height value. 0 keeps it; 1 turns it by
	 * two (0 and 2 swap, 1 and 3 swap); 2 subtracts one and 3 adds one, modulo 4; 4 gives 3 -
	 * rotation. When width is 2 and z is set, the result is turned by two again. For example,
	 * height 2 with rotation 0 gives 3, which becomes 1 with width 2 and z.
	 */
	public final int getRotation(boolean z) {
		Shelf shelf = this.getType();
		int dir = this.rotation;
		if (shelf.height == 0) {
			dir = this.rotation;
		} else if (shelf.height == 1) {
			if (this.rotation == 0 || this.rotation == 2) {
				dir = 2 - this.rotation;
			} else {
				dir = 4 - this.rotation;
			}
		} else if (shelf.height == 2) {
			dir = (this.rotation - 1 + 4) % 4;
		} else if (shelf.height == 3) {
			dir = (this.rotation + 1 + 4) % 4;
		} else if (shelf.height == 4) {
			if (this.rotation == 0 || this.rotation == 3) {
				dir = 3 - this.rotation;
			} else {
				dir = 3 - this.rotation;
			}
		}

		if (shelf.width == 2 && z) {
			if (dir == 0 || dir == 2) {
				dir = 2 - dir;
			} else {
				dir = 4 - dir;
			}
		}

		return dir;
	}

	/**
	 * typeId indexes game.sprites2; place sets it from the shelf's entryId.
	 */
	public final Shelf getType() {
		return game.sprites2[this.typeId];
	}

	/**
	 * Returns the grid cell of this object that lies nearest the guest; effectShape 0 returns the
	 * origin cell directly. Otherwise the parity of position picks a quadrant of the origin cell
	 * (even x with odd y is 0, both odd is 1, odd x with even y is 2, both even is 3). The shape
	 * then adds the other cells reached. The candidate with the smallest Manhattan distance from
	 * cursor.cellPos to its offsets wins, and ties go to the lower index.
	 */
	public final Route neighbourFor(City cursor) {
		Shelf shelf = this.getType();
		GameMap board = cursor.map;

		int i1;
		for (i1 = 0; i1 < neighbours.length; ++i1) {
			neighbours[i1] = null;
		}

		if (shelf.effectShape == 0) {
			neighbours[0] = board.cells[this.origin[1]][this.origin[0]];
			return neighbours[0];
		} else {
			neighbours[0] = board.cells[this.origin[1]][this.origin[0]];
			if (this.position[0] % 2 == 1) {
				if (this.position[1] % 2 == 1) {
					i1 = 1;
				} else {
					i1 = 2;
				}
			} else if (this.position[1] % 2 == 1) {
				i1 = 0;
			} else {
				i1 = 3;
			}

			// For effectShape 1, a second candidate is added only in quadrants 1 and 2, in the
			// direction of rotation.
			if (shelf.effectShape == 1) {
				if (this.rotation == 0) {
					if (i1 == 1 || i1 == 2) {
						neighbours[1] = board.getGridCell(this.origin[0] + 1, this.origin[1]);
					}
				} else if (this.rotation == 1) {
					if (i1 == 1 || i1 == 2) {
						neighbours[1] = board.getGridCell(this.origin[0], this.origin[1] - 1);
					}
				} else if (this.rotation == 2) {
					if (i1 == 1 || i1 == 2) {
						neighbours[1] = board.getGridCell(this.origin[0] - 1, this.origin[1]);
					}
				} else if (this.rotation == 3) {
					if (i1 == 1 || i1 == 2) {
						neighbours[1] = board.getGridCell(this.origin[0], this.origin[1] + 1);
					}
				}
			} else if (shelf.effectShape == 2) {
				// Quadrant 0 adds the cell at y+1; quadrant 1 adds the cells at y+1, at x+1 and
				// y+1, and at x+1; quadrant 2 adds the cell at x+1; quadrant 3 adds none.
				if (i1 == 0) {
					neighbours[1] = board.cells[this.origin[1] + 1][this.origin[0]];
				} else if (i1 == 1) {
					neighbours[1] = board.cells[this.origin[1] + 1][this.origin[0]];
					neighbours[2] = board.cells[this.origin[1] + 1][this.origin[0] + 1];
					neighbours[3] = board.cells[this.origin[1]][this.origin[0] + 1];
				} else if (i1 == 2) {
					neighbours[1] = board.cells[this.origin[1]][this.origin[0] + 1];
				}
			}

			// pick the neighbour closest to the cursor
			i1 = 0;
			Route n = null;
			for (int d = 0; d < neighbours.length; ++d) {
				if (neighbours[d] != null) {
					if (n == null) {
						n = neighbours[d];
						i1 = Math.abs(cursor.cellPos[0] - n.offsets[0]) + Math.abs(cursor.cellPos[1] - n.offsets[1]);
					} else {
						int t = Math.abs(cursor.cellPos[0] - neighbours[d].offsets[0]) + Math.abs(cursor.cellPos[1] - neighbours[d].offsets[1]);
						if (i1 > t) {
							i1 = t;
							n = neighbours[d];
						}
					}
				}
			}

			return n;
		}
	}

	/**
	 * age counts ticks spent in the current state, so every state change restarts it.
	 */
	public final void setState(int state) {
		this.state = state;
		this.age = 0;
	}

	/**
	 * Queues an overlay animation as {kind x, age -z, value y}. A positive z makes the entry live
	 * z ticks longer, because its age starts at -z.
	 */
	public final void pushAt(int x, int y, int z) {
		int[] row = new int[]{x, -z, y};
		this.pendingChains.add(row);
	}

	/**
	 * Initializes this object as a fresh instance of shelf at grid cell pos and half-cell pos2. It
	 * then picks the smallest id that no object in board.characters uses, rescanning after each
	 * clash; for example, existing ids 0, 1 and 3 give 2. The object is not added to the board
	 * here, and it starts in state 1.
	 */
	public final void place(Shelf shelf, int[] pos, int[] pos2, GameMap board) {
		this.resetFields();
		this.typeId = shelf.entryId;
		// recalcStats reads only typeId and fields that were just reset, so it can run before the
		// coordinates are set.
		this.recalcStats();
		this.origin[0] = pos[0];
		this.origin[1] = pos[1];
		this.position[0] = pos2[0];
		this.position[1] = pos2[1];
		ObjectList tiles = board.characters;
		// smallest id not used by another tile
		int newId = 0;
		boolean taken = true;

		while (taken) {
			taken = false;

			for (int i1 = 0; i1 < tiles.size; ++i1) {
				if (((MapTile) tiles.items[i1]).id == newId) {
					++newId;
					taken = true;
					break;
				}
			}
		}

		this.id = newId;
		this.setState(1);
	}

	/**
	 * Sets mult to 1 for objects with flag 2, to 10 when z is set, and to values[1] otherwise. It
	 * then scales mult by the linked stall's percentage for the guest's category; for example,
	 * values[1] of 40 with a bonus of 150 gives 60.
	 */
	public final void computeSpeed(City cursor, boolean z) {
		if (BitUtil.has(this.flags, 2)) {
			this.mult = 1;
		} else if (z) {
			this.mult = 10;
		} else {
			this.mult = this.values[1];
		}

		Stall stall;
		if ((stall = this.getLinked()) != null) {
			this.mult = this.mult * stall.bonusIds[cursor.category] / 100;
		}

	}

	/**
	 * Resolves the ids stored by readState against board: linkIds against unit ids in getGroups,
	 * chainIds against guest ids, and ownerId through findBuilding unless it is -1. Ids with no
	 * match are skipped, so the lists can come out shorter than the stored ones.
	 */
	public final void relink(GameMap board) {
		int idx;
		if (this.slotsBlocks.size > 0) {
			this.slotsBlocks.clear();
		}

		for (idx = 0; idx < this.linkIds.length; ++idx) {
			for (int i = 0; i < board.getGroups().size; ++i) {
				Unit unit = (Unit) board.getGroups().items[i];
				if (unit.id == this.linkIds[idx]) {
					this.slotsBlocks.add(unit);
					break;
				}
			}
		}

		if (this.chainTiles.size > 0) {
			this.chainTiles.clear();
		}

		for (idx = 0; idx < this.chainIds.length; ++idx) {
			for (int i = 0; i < board.guests.size; ++i) {
				City cur = (City) board.guests.items[i];
				if (cur.id == this.chainIds[idx]) {
					this.chainTiles.add(cur);
					break;
				}
			}
		}

		this.owner = null;
		if (this.ownerId != -1) {
			this.owner = mapObjects.findBuilding(this.ownerId);
		}

	}

	/**
	 * Restores the fields that writeState saved, in the same order and widths, so any change to
	 * one side must be made to the other. A common header comes first, then sections chosen by the
	 * shelf's zone. Zone 0 reads extra, tag, ux to zz, slots with timer and bonus, and cooldown
	 * with delay. Zone 1 reads slots, timer, bonus, ownerId, lives and stats. Zone 2 reads
	 * cooldown, delay and level.
	 */
	public final void readState(InputStream stream, GameMap board) throws IOException {
		this.id = StreamUtil.readInt(stream);
		// Bytes are signed, so values stored in one byte come back in -128..127.
		this.rotation = StreamUtil.readBytes(stream, 1)[0];
		this.state = StreamUtil.readBytes(stream, 1)[0];
		this.age = StreamUtil.readInt(stream);
		this.flags = StreamUtil.readInt(stream);
		// typeId must be read before any getType call below, because getType indexes by it.
		this.typeId = StreamUtil.readShort(stream);
		// Unit ids are stored as shorts and guest ids as ints.
		this.linkIds = new int[StreamUtil.readShort(stream)];

		int tileCount;
		for (tileCount = 0; tileCount < this.linkIds.length; ++tileCount) {
			this.linkIds[tileCount] = StreamUtil.readShort(stream);
		}

		this.chainIds = new int[StreamUtil.readShort(stream)];

		for (tileCount = 0; tileCount < this.chainIds.length; ++tileCount) {
			this.chainIds[tileCount] = StreamUtil.readInt(stream);
		}

		for (tileCount = 0; tileCount < this.origin.length; ++tileCount) {
			this.origin[tileCount] = StreamUtil.readShort(stream);
		}

		for (tileCount = 0; tileCount < this.position.length; ++tileCount) {
			this.position[tileCount] = StreamUtil.readShort(stream);
		}

		for (tileCount = 0; tileCount < this.counters.length; ++tileCount) {
			this.counters[tileCount] = StreamUtil.readShort(stream);
		}

		// For kind 20 updateCorners allocates the corners array first, because resetFields
		// leaves it null. Only x and z are stored, so y is always reset to 0.
		if (this.getType().getKind().type == 20) {
			this.updateCorners();
			for (tileCount = 0; tileCount < this.corners.length; ++tileCount) {
				this.corners[tileCount].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
				this.corners[tileCount].y = 0.0F;
				this.corners[tileCount].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
			}
		}

		boolean shouldReadB = this.getType().zone == 0;
		boolean shouldReadC = this.getType().zone == 2;
		boolean shouldReadD = this.getType().zone == 1;
		if (shouldReadB) {
			for (tileCount = 0; tileCount < this.extra.length; ++tileCount) {
				this.extra[tileCount] = StreamUtil.readShort(stream);
			}

			this.tag = null;
			// A marker byte of -1 means there is no tag; writeState writes 0 when one follows.
			if (StreamUtil.readBytes(stream, 1)[0] != -1) {
				this.tag = new int[6];
				this.tag[0] = StreamUtil.readBytes(stream, 1)[0];
				this.tag[1] = StreamUtil.readBytes(stream, 1)[0];
				this.tag[2] = StreamUtil.readBytes(stream, 1)[0];
				this.tag[3] = StreamUtil.readShort(stream);
				this.tag[4] = StreamUtil.readShort(stream);
				this.tag[5] = StreamUtil.readShort(stream);
			}

			this.ux = StreamUtil.readBytes(stream, 1)[0];
			this.vy = StreamUtil.readBytes(stream, 1)[0];
			this.wz = StreamUtil.readBytes(stream, 1)[0];
			this.xx = StreamUtil.readShort(stream);
			this.yy = StreamUtil.readShort(stream);
			this.zz = StreamUtil.readShort(stream);
		}

		if (shouldReadB || shouldReadD) {
			// The record count is one signed byte, followed by the nine fields of each record in
			// writeState's widths.
			byte slotCount = StreamUtil.readBytes(stream, 1)[0];
			if (this.slots.size > 0) {
				this.slots.clear();
			}

			for (int idx = 0; idx < slotCount; ++idx) {
				int[] slot = new int[]{StreamUtil.readBytes(stream, 1)[0], StreamUtil.readInt(stream), StreamUtil.readInt(stream), StreamUtil.readShort(stream), StreamUtil.readBytes(stream, 1)[0], StreamUtil.readBytes(stream, 1)[0], StreamUtil.readInt(stream), StreamUtil.readShort(stream), StreamUtil.readBytes(stream, 1)[0]};
				this.slots.add(slot);
			}

			this.timer = StreamUtil.readShort(stream);
			this.bonus = null;
			if (StreamUtil.readBytes(stream, 1)[0] != -1) {
				this.bonus = new int[6];
				this.bonus[0] = StreamUtil.readBytes(stream, 1)[0];
				this.bonus[1] = StreamUtil.readInt(stream);
				this.bonus[2] = StreamUtil.readInt(stream);
				this.bonus[3] = StreamUtil.readInt(stream);
				this.bonus[4] = StreamUtil.readInt(stream);
				this.bonus[5] = StreamUtil.readShort(stream);
			}
		}

		if (shouldReadB || shouldReadC) {
			this.cooldown[0] = StreamUtil.readBytes(stream, 1)[0];
			this.cooldown[1] = StreamUtil.readShort(stream);
			this.cooldown[2] = StreamUtil.readShort(stream);
			this.delay = StreamUtil.readInt(stream);
		}

		if (shouldReadD) {
			this.ownerId = StreamUtil.readShort(stream);
			this.lives = StreamUtil.readShort(stream);

			for (tileCount = 0; tileCount < this.stats.length; ++tileCount) {
				this.stats[tileCount] = StreamUtil.readShort(stream);
			}
		}

		if (shouldReadC) {
			this.level = StreamUtil.readBytes(stream, 1)[0];
		}

		// Derived stats and footprint lists are not in the stream, so they are recomputed from the
		// restored fields.
		this.recalcStats();
		ObjectList tiles = Shelf.collectEffectTiles(this.getType(), this.rotation, this.position[0], this.position[1], board);
		if (this.occupied.size > 0) {
			this.occupied.clear();
		}

		for (tileCount = 0; tileCount < tiles.size; ++tileCount) {
			this.occupied.add(tiles.items[tileCount]);
		}

		ObjectList edges = Shelf.collectNearTiles(this.getType(), this.rotation, this.position[0], this.position[1], board);
		if (this.blocked.size > 0) {
			this.blocked.clear();
		}

		for (tileCount = 0; tileCount < edges.size; ++tileCount) {
			this.blocked.add(edges.items[tileCount]);
		}

	}

	/**
	 * Writes the state that readState expects: ints as four bytes, shorts as two and single bytes
	 * by cast, so values wider than a field are truncated. References are written as ids: units as
	 * short ids, guests as int ids, and the owner as its serial or -1.
	 */
	public final void writeState(OutputStream stream) throws IOException {
		StreamUtil.writeInt(stream, this.id);
		stream.write((byte) this.rotation);
		stream.write((byte) this.state);
		StreamUtil.writeInt(stream, this.age);
		StreamUtil.writeInt(stream, this.flags);
		StreamUtil.writeShort(stream, (short) this.typeId);
		StreamUtil.writeShort(stream, (short) this.slotsBlocks.size);

		int tileCount;
		for (tileCount = 0; tileCount < this.slotsBlocks.size; ++tileCount) {
			StreamUtil.writeShort(stream, (short) ((Unit) this.slotsBlocks.items[tileCount]).id);
		}

		StreamUtil.writeShort(stream, (short) this.chainTiles.size);

		for (tileCount = 0; tileCount < this.chainTiles.size; ++tileCount) {
			StreamUtil.writeInt(stream, ((City) this.chainTiles.items[tileCount]).id);
		}

		for (tileCount = 0; tileCount < this.origin.length; ++tileCount) {
			StreamUtil.writeShort(stream, (short) this.origin[tileCount]);
		}

		for (tileCount = 0; tileCount < this.position.length; ++tileCount) {
			StreamUtil.writeShort(stream, (short) this.position[tileCount]);
		}

		for (tileCount = 0; tileCount < this.counters.length; ++tileCount) {
			StreamUtil.writeShort(stream, (short) this.counters[tileCount]);
		}

		// Kind 20 objects store their corners as x and z floats, so corners must already have been
		// built by updateCorners.
		if (this.getType().getKind().type == 20) {
			for (tileCount = 0; tileCount < this.corners.length; ++tileCount) {
				StreamUtil.writeFloat(stream, this.corners[tileCount].x);
				StreamUtil.writeFloat(stream, this.corners[tileCount].z);
			}
		}

		boolean shouldWriteB = this.getType().zone == 0;
		boolean shouldWriteC = this.getType().zone == 2;
		boolean shouldWriteD = this.getType().zone == 1;
		if (shouldWriteB) {
			for (tileCount = 0; tileCount < this.extra.length; ++tileCount) {
				StreamUtil.writeShort(stream, (short) this.extra[tileCount]);
			}

			stream.write((byte) (this.tag != null ? 0 : -1));
			if (this.tag != null) {
				stream.write((byte) this.tag[0]);
				stream.write((byte) this.tag[1]);
				stream.write((byte) this.tag[2]);
				StreamUtil.writeShort(stream, (short) this.tag[3]);
				StreamUtil.writeShort(stream, (short) this.tag[4]);
				StreamUtil.writeShort(stream, (short) this.tag[5]);
			}

			stream.write((byte) this.ux);
			stream.write((byte) this.vy);
			stream.write((byte) this.wz);
			StreamUtil.writeShort(stream, (short) this.xx);
			StreamUtil.writeShort(stream, (short) this.yy);
			StreamUtil.writeShort(stream, (short) this.zz);
		}

		if (shouldWriteB || shouldWriteD) {
			// The count is one signed byte; readState reads it back in -128..127.
			stream.write((byte) this.slots.size);

			for (tileCount = 0; tileCount < this.slots.size; ++tileCount) {
				int[] slot = (int[]) this.slots.items[tileCount];
				stream.write((byte) slot[0]);
				StreamUtil.writeInt(stream, slot[1]);
				StreamUtil.writeInt(stream, slot[2]);
				StreamUtil.writeShort(stream, (short) slot[3]);
				stream.write((byte) slot[4]);
				stream.write((byte) slot[5]);
				StreamUtil.writeInt(stream, slot[6]);
				StreamUtil.writeShort(stream, (short) slot[7]);
				stream.write((byte) slot[8]);
			}

			StreamUtil.writeShort(stream, (short) this.timer);
			stream.write((byte) (this.bonus != null ? 0 : -1));
			if (this.bonus != null) {
				stream.write((byte) this.bonus[0]);
				StreamUtil.writeInt(stream, this.bonus[1]);
				StreamUtil.writeInt(stream, this.bonus[2]);
				StreamUtil.writeInt(stream, this.bonus[3]);
				StreamUtil.writeInt(stream, this.bonus[4]);
				StreamUtil.writeShort(stream, (short) this.bonus[5]);
			}
		}

		if (shouldWriteB || shouldWriteC) {
			stream.write((byte) this.cooldown[0]);
			StreamUtil.writeShort(stream, (short) this.cooldown[1]);
			StreamUtil.writeShort(stream, (short) this.cooldown[2]);
			StreamUtil.writeInt(stream, this.delay);
		}

		if (shouldWriteD) {
			StreamUtil.writeShort(stream, (short) (this.owner != null ? this.owner.serial : -1));
			StreamUtil.writeShort(stream, (short) this.lives);

			for (tileCount = 0; tileCount < this.stats.length; ++tileCount) {
				StreamUtil.writeShort(stream, (short) this.stats[tileCount]);
			}
		}

		if (shouldWriteC) {
			stream.write((byte) this.level);
		}

	}

	/**
	 * Draws the floating indicators above an object, but only outside state 0 and in display modes
	 * 0 and 6. These are a bonus progress bar or a bouncing label, the head pending animation, a
	 * label or owner portrait for kind 5, and hover details when this object is
	 * mapObjects.hoverInfo. Screen anchors come from getColor through BattleScreen.toScreen.
	 */
	public final void drawOverlay(Canvas2 canvas, GameMap board) {
		if (this.state != 0 && (game.displayHandler.mode == 0 || game.displayHandler.mode == 6)) {
			// The bar appears once the active bonus has run for LEVEL_THRESHOLDS[0] = 10 ticks.
			if (this.bonus != null && this.bonus[0] == 1 && this.bonus[1] >= LEVEL_THRESHOLDS[0]) {
				// limit is the stall's slots, or 500 without a stall, but at least 10. remaining
				// counts the unfilled tenths, and the inner bar is 3*remaining-1 pixels wide. For
				// example, limit 500 with bonus[2] of 250 gives step 5, remaining 5 and a width of
				// 14; once bonus[2] reaches limit the width is 0.
				int limit = GameScreen.maxOf(this.bonus[5] != -1 ? game.dialogs[this.bonus[5]].slots : 500, 10);
				int step = this.bonus[2] % limit * 10 / limit;
				int remaining = 10 - GameScreen.clamp(this.bonus[2] >= limit ? 10 : step, 0, 10);
				BattleScreen.toScreen(this.getColor(), scratch);
				int barWidth;
				if (remaining > 0) {
					int doubled = remaining * 2;
					--remaining;
					barWidth = remaining * 1 + doubled;
				} else {
					barWidth = 0;
				}

				int bx = scratch[0] - 15;
				int by = scratch[1] - 48;
				canvas.drawRegion(game.spriteSheet.images[424], bx, by, 0, 0, 31, 5);
				canvas.drawRegion(game.spriteSheet.images[424], bx + 1, by + 1, 1, 5, barWidth, 3);
			} else if (BitUtil.has(this.flags, 2) && !BattleScreen.saleActive) {
				// bounce the label during the first and third phase of the cycle
				int phase = this.age % TownMap.barWidths[TownMap.barWidths.length - 1];
				int idx = 0;
				int lift = 0;
				while (idx < TownMap.barWidths.length && phase >= TownMap.barWidths[idx]) {
					++idx;
				}

				if (idx < TownMap.barWidths.length && (idx == 0 || idx == 2)) {
					int span = idx == 0 ? TownMap.barWidths[0] : TownMap.barWidths[idx] - TownMap.barWidths[idx - 1];
					if (idx != 0) {
						phase -= TownMap.barWidths[idx - 1];
					}

					lift = -(int) GameScreen.rampSum(4.0F, span, phase);
				}

				BattleScreen.toScreen(this.getColor(), screenCell);
				game.drawLabeledBar(canvas, screenCell[0], lift + (screenCell[1] - 64), 89);
			}

			if (this.pendingChains.size > 0) {
				// Only the head entry is drawn; advanceBonus ages it and removes it when it
				// expires.
				int[] entry = (int[]) this.pendingChains.items[0];
				int kind = entry[0];
				if (kind == 0) {
					// Kind 0: frame is age/3, so nothing shows for ages 0 to 2, and the box dips
					// by one pixel on frames 2, 5 and 8.
					int frame = entry[1] / 3;
					if (frame != 0) {
						BattleScreen.toScreen(this.getColor(), screenCell);
						int shift;
						if (frame != 2 && frame != 5 && frame != 8) {
							shift = 0;
						} else {
							shift = -1;
						}

						int bx = screenCell[0];
						int by = screenCell[1] - 61 + shift;
						canvas.drawRegion(game.spriteSheet.images[7], bx - 20, by, 16, 0, 40, 21);
						GameScreen.drawSpriteLayer(canvas, bx - 20 - 6, by, game.spriteSheet.animations[23], game.spriteSheet.images[7], 0);
						GameScreen.drawSpriteLayer(canvas, bx + 20, by, game.spriteSheet.animations[23], game.spriteSheet.images[7], 1);
						// The clip keeps the sliding image and number inside a 53 by 15 window.
						// The image offset is interpolated from 0 to -13 over ages 30 to 39, and
						// the number offset from 13 to 0 over ages 42 to 51. From age 72 (frame
						// 24) the number shows the value plus one.
						canvas.setClip(screenCell[0] - 26, screenCell[1] - 61 + shift, 53.0F, 15.0F);
						int rise = GameScreen.interpolate(entry[1], 30, 39, 0, -13, true);
						canvas.drawImage(game.spriteSheet.images[468], screenCell[0] - 26 + 4, rise + (screenCell[1] - 61 + shift - 1));
						int value = entry[2];
						if (frame >= 24) {
							++value;
						}

						int drop = GameScreen.interpolate(entry[1], 42, 51, 13, 0, true);
						GameMessage.drawNumber(canvas, screenCell[0] + 17, drop + (screenCell[1] - 61 + shift + 2), value);
						canvas.resetClip();
					}
				} else if (kind == 1 || kind == 2 || kind == 3 || kind == 4 || kind == 5 || kind == 6) {
					// Kinds 1 to 6: stage is the index of the first breakpoint above the age. Ages
					// 0-2 are stage 0, 12-13 are stage 4 and 18-44 are stage 7; from 45 on,
					// nothing is drawn.
					int stage = -1;

					for (int i = 0; i < BREAKPOINTS.length; ++i) {
						if (entry[1] < BREAKPOINTS[i]) {
							stage = i;
							break;
						}
					}

					if (stage != -1) {
						// Stages 0 to 4 mark each footprint half-cell from getPathCells2, stopping
						// at the first -1 row; stage 4 reuses frame 3, raised 7 pixels.
						if (stage <= 4) {
							int frame = stage == 4 ? 3 : stage;
							int yOffset = stage == 4 ? -7 : 0;
							int[][] cells = this.getPathCells2();

							for (int i = 0; i < cells.length && cells[i][0] != -1; ++i) {
								// Converts a half-cell to a pixel point: the point of the whole
								// cell, shifted by (20, -10) for an odd x and by (20, 10) for an
								// odd y.
								drawPos[0] = board.pointGrid[cells[i][1] / 2][cells[i][0] / 2][0];
								drawPos[1] = board.pointGrid[cells[i][1] / 2][cells[i][0] / 2][1];
								if (cells[i][0] % 2 == 1) {
									drawPos[0] += 20;
									drawPos[1] -= 10;
								}

								if (cells[i][1] % 2 == 1) {
									drawPos[0] += 20;
									drawPos[1] += 10;
								}

								BattleScreen.toScreenPos(drawPos, scratch);
								GameScreen.drawSpriteLayer(canvas, scratch[0], scratch[1] + yOffset, game.buttonSheet.animations[9], game.buttonSheet.images[25], frame);
							}
						}

						// From stage 4 on, a box is drawn. In stage 4 it is built from three
						// 5-pixel pieces placed by a width interpolated from 15 to 32 over ages 12
						// to 14; later stages draw the full 32-pixel image.
						if (stage >= 4) {
							BattleScreen.toScreen(this.getColor(), screenCell);
							int width = stage == 4 ? 15 : 32;
							if (stage == 4) {
								int grown = GameScreen.interpolate(entry[1], BREAKPOINTS[stage], BREAKPOINTS[stage + 1], 15, 32, true);
								canvas.drawRegion(game.buttonSheet.images[27], screenCell[0] - grown / 2, screenCell[1] - 54, 0, 0, 5, 18);
								canvas.drawRegion(game.buttonSheet.images[27], screenCell[0] - grown / 2 + 5, screenCell[1] - 54, 5, 0, 5, 18);
								canvas.drawRegion(game.buttonSheet.images[27], screenCell[0] - grown / 2 + 10, screenCell[1] - 54, 27, 0, 5, 18);
							} else {
								canvas.drawImage(game.buttonSheet.images[27], screenCell[0] - width / 2, screenCell[1] - 54);
							}

							// Stage 5 adds the kind's icon and stage 6 adds the value, each one
							// pixel higher in its first stage. Kinds 3 and 4 have separate icons
							// for zone 1 objects.
							if (stage >= 5) {
								boolean isMainKind = this.getType().zone == 1;
								int iconY = (stage == 5 ? -1 : 0) - 51;
								int icon = kind == 1 ? 4
										: kind == 2 ? 0
										: kind == 3 ? isMainKind ? 6 : 2
										: kind == 4 ? isMainKind ? 5 : 1 : kind != 5 && kind != 6 ? 0 : 3;
								GameScreen.drawSpriteLayer(canvas, screenCell[0] - 12, screenCell[1] + iconY - 11, game.buttonSheet.animations[10], game.buttonSheet.images[26], icon);
								if (stage >= 6) {
									int textY = (stage == 6 ? -1 : 0) - 50;
									if (kind == 6) {
										canvas.drawImage(game.spriteSheet.images[129], screenCell[0] - 10, textY + screenCell[1] + 2);
									} else if (kind == 1) {
										game.drawNumber(canvas, 9, (long) entry[2], screenCell[0], screenCell[1] + textY, 0, 2);
									} else {
										game.drawNumberWithLabel(canvas, screenCell[0], screenCell[1] + textY, (long) entry[2], 9, 2);
									}
								}
							}
						}
					}
				} else if (kind == 7 || kind == 8) {
					// Kinds 7 and 8 play a short animation: frame is age/3, held at its last
					// frame, 3 or 2.
					int frame = entry[1] / 3;
					int imageIndex = 0;
					int animIndex;
					if (kind == 7) {
						frame = GameScreen.minInt(frame, 3);
						imageIndex = 0;
						animIndex = 6;
					} else if (kind == 8) {
						frame = GameScreen.minInt(frame, 2);
						imageIndex = 6;
						animIndex = 1;
					} else {
						animIndex = 0;
					}

					BattleScreen.toScreen(this.getColor(), screenCell);
					GameScreen.drawSpriteLayer(canvas, screenCell[0], screenCell[1] - 27, game.buttonSheet.animations[animIndex], game.buttonSheet.images[imageIndex], frame);
				}
			}

			if (this.getType().getKind().type == 5) {
				// A kind 5 object without an owner bounces label 86 on the same cycle as above;
				// with an owner, the portrait shows only while the object is hovered.
				if (this.owner == null) {
					int phase = this.age % TownMap.barWidths[TownMap.barWidths.length - 1];
					int idx = 0;
					int lift = 0;
					while (idx < TownMap.barWidths.length && phase >= TownMap.barWidths[idx]) {
						++idx;
					}

					if (idx < TownMap.barWidths.length && (idx == 0 || idx == 2)) {
						int span = idx == 0 ? TownMap.barWidths[0] : TownMap.barWidths[idx] - TownMap.barWidths[idx - 1];
						if (idx != 0) {
							phase -= TownMap.barWidths[idx - 1];
						}

						lift = -(int) GameScreen.rampSum(4.0F, span, phase);
					}

					BattleScreen.toScreen(this.getColor(), screenCell);
					game.drawLabeledBar(canvas, screenCell[0], lift + (screenCell[1] - 64), 86);
				} else if (mapObjects.hoverInfo != null && mapObjects.hoverInfo.id == this.id) {
					BattleScreen.toScreen(this.getColor(), screenCell);
					int x = screenCell[0] - 8 - 19 + 7;
					int i = screenCell[1] - 60 + 1 - 4;
					game.drawLabeledBar(canvas, screenCell[0], i - 1, 88);
					GameMessage.drawPortraitBase(canvas, x, i);
					GameMessage.drawPortrait(canvas, x, i, this.owner, 1, 16, 16);
				}
			}

			if (mapObjects.hoverInfo != null && mapObjects.hoverInfo.id == this.id) {
				MapTile tile = mapObjects.hoverInfo;
				Shelf shelf = tile.getType();
				// Flag 128: the bar is sized for the digits of stats[1] at 8 pixels per digit plus
				// 30, so 100 gives 54, and holds the species icon and the number.
				if (BitUtil.has(shelf.flags, 128)) {
					int x = GameScreen.countDigits((long) this.stats[1]) * 8 + 28 + 2;
					BattleScreen.toScreen(this.getColor(), screenCell);
					int i = screenCell[1] - 60 + 1 - 4;
					game.drawBar(canvas, x, screenCell[0], i);
					int ix = screenCell[0] - x / 2 + 2;
					BattleScreen.drawIcon(canvas, ix, i + 1, 29, game.buildings2[tile.stats[0]].entryId);
					game.drawNumberWithLabel(canvas, ix + 16 + 2, i + 4, (long) this.stats[1], 10, 1);
				} else if (shelf.zone == 1) {
					// Zone 1: type ids from 3 to 12 other than 11 are counted first, so the label
					// is drawn only when at least one icon follows; icons are 16 pixels apart.
					int x = 0;

					for (int i = 0; i < shelf.typeIds.length; ++i) {
						if (shelf.typeIds[i] >= 3 && shelf.typeIds[i] <= 12 && shelf.typeIds[i] != 11) {
							x += 1;
						}
					}

					if (x > 0) {
						BattleScreen.toScreen(this.getColor(), screenCell);
						int i = screenCell[1] - 60 + 1 - 4;
						game.drawLabeledBar(canvas, screenCell[0], i, 87);
						int ix = screenCell[0] + 2;

						for (int n = 0; n < shelf.typeIds.length; ++n) {
							if (shelf.typeIds[n] >= 3 && shelf.typeIds[n] <= 12 && shelf.typeIds[n] != 11) {
								BattleScreen.drawIcon(canvas, ix, i + 1, 28, shelf.typeIds[n]);
								ix += 16;
							}
						}
					}
				} else if (shelf.getKind().type == 18 && game.paths[board.currentStage.stats[0]].kind == 1) {
					int x = GameScreen.countDigits((long) board.getQuota(false)) * 8 + 15;
					BattleScreen.toScreen(this.getColor(), screenCell);
					int i = screenCell[1] - 60 + 1 - 4;
					game.drawBar(canvas, x, screenCell[0], i);
					game.drawNumberAt(canvas, 9, screenCell[0], i + 3, (long) board.getQuota(false), 1, 2);
				}
			}
		}

	}

	/**
	 * Fills out[0..6] for display, so out needs at least 7 entries. For paid types, out[0], out[1]
	 * and out[4] come from the linked stall's goals and the other entries are zeroed; without a
	 * stall, out[0] is -1 and entries 2, 3, 5 and 6 are left as they were. Other types give
	 * sellPrice, three prices and three qualities, with zero where the shelf tables are shorter.
	 */
	public final void getStats(int[] out) {
		Shelf shelf = this.getType();
		int n;
		if (shelf.isPaidType()) {
			Stall stall = this.getLinked();
			if (stall == null) {
				out[0] = -1;
				out[1] = 0;
				out[4] = 0;
			} else {
				out[0] = stall.goals[0];
				out[1] = stall.goals[1];
				out[4] = stall.goals[2];

				for (n = 1; n < 3; ++n) {
					out[n + 1] = 0;
					out[n + 4] = 0;
				}
			}
		} else {
			out[0] = shelf.sellPrice;

			for (n = 0; n < 3; ++n) {
				out[n + 1] = n < shelf.priceTable.length ? shelf.priceTable[n] : 0;
			}

			for (n = 0; n < 3; ++n) {
				out[n + 4] = n < shelf.qualityTable.length ? shelf.calcQuality(n) : 0;
			}
		}

	}

	/**
	 * Returns pixel anchor points for an object drawn at (x, y), in the shared pathBufB.
	 * effectShape 0 gives one point at (x+20, y+10), with y raised by 2 for rotations 1 and 2 and
	 * lowered by 3 for 0 and 3. Shape 1 gives the two ends of a 20 by 10 diagonal around a center
	 * that depends on rotation, mirrored for kind 18. Shape 2 gives two points 40 apart when the
	 * kind has flag 4, and one point otherwise.
	 */
	public final int[][] getPathCells(int x, int y) {
		Shelf shelf = this.getType();
		int dir = this.rotation;
		if (shelf.effectShape == 0) {
			pathBufB[0][0] = x + 20;
			pathBufB[0][1] = y + 10;
			if (dir != 0 && dir != 3) {
				pathBufB[0][1] += 2;
			} else {
				pathBufB[0][1] -= 3;
			}
		} else {
			int cx;
			int cy;
			if (shelf.effectShape == 1) {
				if (shelf.getKind().type != 18) {
					if (dir == 0) {
						cx = x + 30;
						cy = y + 15;
						pathBufB[0][0] = cx - 10;
						pathBufB[0][1] = cy - 5;
						pathBufB[1][0] = cx + 10;
						pathBufB[1][1] = cy + 5;
					} else if (dir == 1) {
						cx = x + 10;
						cy = y + 15;
						pathBufB[0][0] = cx - 10;
						pathBufB[0][1] = cy + 5;
						pathBufB[1][0] = cx + 10;
						pathBufB[1][1] = cy - 5;
					} else if (dir == 2) {
						cx = x + 10;
						cy = y + 5;
						pathBufB[0][0] = cx - 10;
						pathBufB[0][1] = cy - 5;
						pathBufB[1][0] = cx + 10;
						pathBufB[1][1] = cy + 5;
					} else if (dir == 3) {
						cx = x + 30;
						cy = y + 5;
						pathBufB[0][0] = cx + 10;
						pathBufB[0][1] = cy - 5;
						pathBufB[1][0] = cx - 10;
						pathBufB[1][1] = cy + 5;
					}
				} else if (dir == 0) {
					cx = x + 30;
					cy = y + 15;
					pathBufB[0][0] = cx - 10;
					pathBufB[0][1] = cy + 5;
					pathBufB[1][0] = cx + 10;
					pathBufB[1][1] = cy - 5;
				} else if (dir == 1) {
					cx = x + 10;
					cy = y + 15;
					pathBufB[0][0] = cx + 10;
					pathBufB[0][1] = cy + 5;
					pathBufB[1][0] = cx - 10;
					pathBufB[1][1] = cy - 5;
				} else if (dir == 2) {
					cx = x + 10;
					cy = y + 5;
					pathBufB[0][0] = cx - 10;
					pathBufB[0][1] = cy + 5;
					pathBufB[1][0] = cx + 10;
					pathBufB[1][1] = cy - 5;
				} else if (dir == 3) {
					cx = x + 30;
					cy = y + 5;
					pathBufB[0][0] = cx + 10;
					pathBufB[0][1] = cy + 5;
					pathBufB[1][0] = cx - 10;
					pathBufB[1][1] = cy - 5;
				}
			} else if (shelf.effectShape == 2) {
				if (BitUtil.has(shelf.getKind().flags, 4)) {
					pathBufB[0][0] = x + 20;
					// For example, rotation 1 uses SHIFTS[1] = {13, 4}, which puts the points at
					// y+28 and y+19.
					pathBufB[0][1] = y + 10 + 5 + SHIFTS[dir][0];
					pathBufB[1][0] = x + 20 + 40;
					pathBufB[1][1] = SHIFTS[dir][1] + (y + 10 + 5);
				} else {
					pathBufB[0][0] = x + 40;
					pathBufB[0][1] = y + 10 + 5;
				}
			}
		}

		return pathBufB;
	}

	/**
	 * Returns stat 1, held to at most 100 when z is set.
	 */
	public final int getLevelCost(boolean z) {
		int lvl = this.getStat(1);
		if (z) {
			lvl = GameScreen.minInt(lvl, 100);
		}

		return lvl;
	}

	/**
	 * extra[0] indexes game.dialogs, and -1 means there is no linked stall.
	 */
	public final Stall getLinked() {
		return this.extra[0] == -1 ? null : game.dialogs[this.extra[0]];
	}

	/**
	 * Maps step x of y onto a line across a kind 20 object's footprint, so corners must exist, and
	 * writes the result into the shared colorA. One coordinate is interpolated between the 10% and
	 * 90% points of the edge from corner 0 to corner 3. The other stays at the 30% point of the
	 * edge from corner 0 to corner 1. Rotations 0 and 2 swap which world axis each coordinate
	 * comes from.
	 */
	public final MapPoint getColorFor(int x, int y) {
		int rot = this.getRotation(false);
		float xMin;
		float xMax;
		float yMin;
		float yMax;
		if (rot != 0 && rot != 2) {
			yMin = GameScreen.interpolate(10.0F, 0.0F, 100.0F, this.corners[0].z, this.corners[3].z, true);
			yMax = GameScreen.interpolate(90.0F, 0.0F, 100.0F, this.corners[0].z, this.corners[3].z, true);
			xMin = GameScreen.interpolate(30.0F, 0.0F, 100.0F, this.corners[0].x, this.corners[1].x, true);
			xMax = GameScreen.interpolate(30.0F, 0.0F, 100.0F, this.corners[0].x, this.corners[1].x, true);
			colorA.x = GameScreen.interpolate(x, 0.0F, y, xMin, xMax, true);
			colorA.z = GameScreen.interpolate(x, 0.0F, y, yMin, yMax, true);
		} else {
			yMin = GameScreen.interpolate(10.0F, 0.0F, 100.0F, this.corners[0].x, this.corners[3].x, true);
			yMax = GameScreen.interpolate(90.0F, 0.0F, 100.0F, this.corners[0].x, this.corners[3].x, true);
			xMin = GameScreen.interpolate(30.0F, 0.0F, 100.0F, this.corners[0].z, this.corners[1].z, true);
			xMax = GameScreen.interpolate(30.0F, 0.0F, 100.0F, this.corners[0].z, this.corners[1].z, true);
			colorA.x = GameScreen.interpolate(x, 0.0F, y, yMin, yMax, true);
			colorA.z = GameScreen.interpolate(x, 0.0F, y, xMin, xMax, true);
		}

		return colorA;
	}

	/**
	 * Raises the fill level, capped at getMaxHp; setCoord lowers it, with a floor of 0.
	 */
	public final void addProgress(int delta) {
		this.extra[1] = GameScreen.minInt(this.extra[1] + delta, this.getMaxHp());
	}

	/**
	 * Serves one guest group. Paid types charge the group and count toward the linked stall's next
	 * level; other types report the sale to Shelf.addSalesProgress. Unless a paid type has no
	 * linked stall, the hit is counted in counters[0] for updateCounters and flash is set for 6
	 * ticks.
	 */
	public final void onHit(City cursor) {
		Shelf shelf = this.getType();
		if (shelf.isPaidType()) {
			Stall stall = this.getLinked();
			if (stall == null) {
				return;
			}

			stall.salesTotal += cursor.group.links.length;
			// Each guest of the group pays the tile's price (stat 0): the lot books it as sales and
			// it goes into the cash.
			int paid = this.getStat(0) * cursor.group.links.length;
			cursor.map.currentStage.addSales(paid);
			game.colorTable.money[0] += paid;
			// When sales reach the stall's threshold for its visitors, the threshold is subtracted
			// so the excess carries over, which allows only one level per hit. Animations are
			// queued only on the board being shown, but linked objects in every active scene are
			// recalculated because recalcStats reads the stall.
			if (stall.salesTotal >= stall.computeBonus(stall.visitors)) {
				int pStall;
				if (cursor.map.id == game.getCurrentStage().id) {
					GameMap board = game.getCurrentStage();

					for (pStall = 0; pStall < board.characters.size; ++pStall) {
						MapTile tile = (MapTile) board.characters.items[pStall];
						if (tile.getLinked() != null && tile.getLinked().entryId == stall.entryId) {
							// Queues entry {0, 0, visitors}: kind 0 at age 0, with the value that
							// drawOverlay shows.
							tile.pushAt(0, stall.visitors, 0);
						}
					}
				}

				stall.salesTotal -= stall.computeBonus(stall.visitors);
				stall.addProgress(1);

				for (pStall = 0; pStall < game.activeScenes.length; ++pStall) {
					GameMap otherBoard = game.activeScenes[pStall];

					for (int i1 = 0; i1 < otherBoard.characters.size; ++i1) {
						MapTile tile = (MapTile) otherBoard.characters.items[i1];
						if (tile.getLinked() != null && tile.getLinked().entryId == stall.entryId) {
							tile.recalcStats();
						}
					}
				}

				cursor.map.currentStage.refreshStats(cursor.map);
			}
		} else {
			shelf.addSalesProgress(cursor);
		}

		this.counters[0] += 1;
		this.flash = 6;
		// The guest's type counts one more customer served, in the shop's month too.
		cursor.getStaff().recordService(cursor.map);
	}

	/**
	 * Advances this object by one frame on board. In order it updates the countdowns, obstruction
	 * wear for kind 18, the packed timer, the tag counters, the serve cooldown during the main
	 * round, the head pending animation, the slot records, the bonus timeline and finally the
	 * state machine. The cooldown and state handlers call onHit, finish and guest methods, so one
	 * tick can change other objects and guests.
	 */
	public final void tick(GameMap board) {
		int i1;
		int[] slot;
		++this.age;
		if (this.lives > 0) {
			--this.lives;
		}

		if (this.yy > 0) {
			--this.yy;
		}

		if (this.flash > 0) {
			--this.flash;
		}

		if (this.delay > 0) {
			--this.delay;
		}

		// Kind 18: checks the target half-cell of each linked unit, skipping one equal to the
		// previous. A cell is obstructed when its first object is not kind 18, or when it has no
		// object and its grid cell's template has flags3 set. Each obstructed tick costs 10
		// condition, so 100 falls to 0 after 10 ticks.
		if (this.getType().getKind().type == 18) {
			int lastX = -1;
			int lastY = -1;
			boolean obstructed = false;

			for (i1 = 0; i1 < this.slotsBlocks.size; ++i1) {
				City target = ((Unit) this.slotsBlocks.items[i1]).target;
				if (lastX != target.cellPos[0] || lastY != target.cellPos[1]) {
					lastX = target.cellPos[0];
					lastY = target.cellPos[1];
					ObjectList found = tilesAt(lastX, lastY, board);
					if (found.size > 0) {
						if (((MapTile) found.items[0]).getType().getKind().type != 18) {
							obstructed = true;
							break;
						}
					} else {
						Route n = target.map.getGridCell(lastX / 2, lastY / 2);
						if (n != null && n.getTemplate().flags3 != 0) {
							obstructed = true;
							break;
						}
					}
				}
			}

			if (obstructed) {
				this.condition = GameScreen.maxOf(this.condition - 10, 0);
			}
		}

		// Both packed countdowns drop by one with a floor of 0; for example, 1005 (high 10, low 5)
		// becomes 904. The low part stays valid only while it is below 100.
		if (this.timer != 0) {
			int low = this.timer % 100;
			int high = this.timer / 100;
			this.timer = GameScreen.maxOf(low - 1, 0) + GameScreen.maxOf(high - 1, 0) * 100;
		}

		if (this.tag != null) {
			if (this.tag[1] == 1) {
				this.tag[3] += 1;
			}

			if (this.tag[2] == 1) {
				this.tag[4] += 1;
			}
		}

		if (game.displayHandler.isInMainRound()) {
			Shelf shelf = this.getType();
			// The cycle runs when a flag-8 type has a nonzero status, a paid type has a stall, the
			// object lacks flag 2 and the shelf has an effect kind.
			if ((!BitUtil.has(shelf.flags, 8) || this.getStatusValue() != 0) && (!shelf.isPaidType() || this.getLinked() != null)
					&& !BitUtil.has(this.flags, 2) && shelf.effectKind != -1) {
				// In phase 0 the count runs only while no units are linked, while phase 1 always
				// counts. The initial limit is 0, so the first eligible tick fires.
				if (this.cooldown[0] != 0 || this.slotsBlocks.size <= 0) {
					this.cooldown[1] += 1;
				}

				if (this.cooldown[0] == 0) {
					if (this.cooldown[1] >= this.cooldown[2]) {
						this.cooldown[0] = 1;
						this.cooldown[1] = 0;
						// On firing, the guests that can see this object are shuffled, and the
						// first one standing on an occupied node is served, so there is at most
						// one hit per cycle.
						if (shelf.effectRange > 0) {
							if (tmpTiles.size > 0) {
								tmpTiles.clear();
							}

							for (i1 = 0; i1 < board.guests.size; ++i1) {
								City cursor = (City) board.guests.items[i1];
								if (cursor.canSee(this) != 0) {
									tmpTiles.add(cursor);
								}
							}

							// shuffle the candidates
							for (i1 = 0; i1 < tmpTiles.size; ++i1) {
								City cursor = (City) tmpTiles.items[i1];
								int other = GameScreen.randomInt(tmpTiles.size);
								if (other != i1) {
									Object swapped = tmpTiles.items[other];
									tmpTiles.items[i1] = swapped;
									tmpTiles.items[other] = cursor;
								}
							}

							search:
							for (i1 = 0; i1 < tmpTiles.size; ++i1) {
								City cursor = (City) tmpTiles.items[i1];

								for (int n = 0; n < this.occupied.size; ++n) {
									PathNode node = (PathNode) this.occupied.items[n];
									if (cursor.cellPos[0] == node.position[0] && cursor.cellPos[1] == node.position[1]) {
										this.onHit(cursor);
										break search;
									}
								}
							}
						}
					}
				} else if (this.cooldown[0] == 1 && this.cooldown[1] >= 0) {
					this.cooldown[0] = 0;
					this.cooldown[1] = 0;
					int[] cd = this.cooldown;
					int score = this.getStat(2);
					int step = 0;

					while (true) {
						if (step >= SCORE_STEPS.length) {
							step = 0;
							break;
						}

						if (score < SCORE_STEPS[step] || step == SCORE_STEPS.length - 1) {
							break;
						}

						++step;
					}

					int rank = step + this.getType().bonusA;
					cd[2] = GameScreen.interpolate(GameScreen.minInt(this.delay > 0 ? rank + 5 : rank, 10), 0, 10, 120, 30, true);
				}
			}
		}

		// Ages the head pending animation on every tick, inside or outside the main round.
		this.advanceBonus();

		// Runs backwards so that removals do not skip records. Kind 4 records expire at age 14,
		// and kind 5 records are removed on their first tick.
		for (i1 = this.slots.size - 1; i1 >= 0; --i1) {
			slot = (int[]) this.slots.items[i1];
			++slot[1];
			if (slot[0] == 4) {
				if (slot[1] >= STAGE_LIMITS[STAGE_LIMITS.length - 1]) {
					this.slots.remove(i1);
				}
			} else if (slot[0] == 5) {
				this.slots.remove(i1);
			}
		}

		// Bonus timeline: bonus[1] counts ticks, and bonus[2] is interpolated from bonus[3] to
		// bonus[4] over ticks 20 to 32. previous keeps the old value so that each crossing is seen
		// only once.
		if (this.bonus != null && this.bonus[0] == 1) {
			++this.bonus[1];
			int previous = this.bonus[2];
			this.bonus[2] = GameScreen.interpolate(this.bonus[1], LEVEL_THRESHOLDS[1], LEVEL_THRESHOLDS[2], this.bonus[3], this.bonus[4], true);
			if (BitUtil.has(this.getType().flags, 16)) {
				Stall stall = game.dialogs[this.bonus[5]];
				boolean active = false;

				for (i1 = 0; i1 < this.slots.size; ++i1) {
					slot = (int[]) this.slots.items[i1];
					if (slot[0] == 0 || slot[0] == 1) {
						active = true;
						break;
					}
				}

				// Fires on the tick when bonus[2] first reaches the stall's slots, unless a kind 0
				// or 1 record is active. It adds a kind 0 slot record and starts the stall on
				// board with the rolled grade.
				if (!active && this.bonus[2] >= stall.slots && previous < stall.slots) {
					BattleScreen.locateTile(this.getColor(), drawPos);
					int[] params = stall.buildParams(!BitUtil.has(stall.flags, 4));
					int reward = 0;
					int grade = 1;
					// With a linked unit, metric averages the stat 4 scores of its first guest's
					// staff. reward is 50..150 scaled by the condition percent, and volume is
					// 10..100, halved when isDead is true. Without units, reward stays 0 and grade
					// stays 1.
					if (this.slotsBlocks.size > 0) {
						City cursor = ((Unit) this.slotsBlocks.items[0]).links[0];
						int metric = (cursor.getStaff().getScaledStat(4) + cursor.getStaff().scoreFor(4)) / 2;
						int rate = this.condition;
						reward = GameScreen.interpolate(metric, 0, 1000, 50, 150, true) * rate / 100;
						int volume = GameScreen.interpolate(metric, 0, 1000, 10, 100, true);
						if (cursor.getStaff().isDead()) {
							volume /= 2;
						}

						// excess is the percent by which volume beats slots. For example, volume
						// 100 with slots 40 gives 150, which is step 1, so each grade weight is
						// interpolated between columns 1 and 2 of WEIGHTS and the roll picks a
						// grade from 1 to 5. Below slots there is a 10 percent chance of grade 2.
						if (stall.slots > 0 && volume >= stall.slots) {
							int excess = volume * 100 / stall.slots - 100;
							int step;
							if (excess >= LEVEL_LIMITS[5]) {
								step = 5;
							} else if (excess >= LEVEL_LIMITS[4]) {
								step = 4;
							} else if (excess >= LEVEL_LIMITS[3]) {
								step = 3;
							} else if (excess >= LEVEL_LIMITS[2]) {
								step = 2;
							} else if (excess >= LEVEL_LIMITS[1]) {
								step = 1;
							} else {
								step = 0;
							}

							for (int i = 0; i < weightRolls.length; ++i) {
								if (step == 5) {
									weightRolls[i] = WEIGHTS[i][5];
								} else {
									weightRolls[i] = GameScreen.interpolate(excess, LEVEL_LIMITS[step], LEVEL_LIMITS[step + 1], WEIGHTS[i][step], WEIGHTS[i][step + 1], true);
								}
							}

							grade = GameScreen.pickWeightedIndex(weightRolls) + 1;
						} else if (GameScreen.randomInt(100) < 10) {
							grade = 2;
						} else {
							grade = 1;
						}
					}

					// The record follows the slot layout, and its age starts at -(52 - bonus[1]),
					// for example -26 at tick 26; it turns into kind 1 once its age reaches 43.
					int[] plan = new int[]{0, -(LEVEL_THRESHOLDS[LEVEL_THRESHOLDS.length - 1] - this.bonus[1] + 5), this.getNextId(), stall.entryId, params[1], params[2], reward, 50, grade};
					this.slots.add(plan);
					board.startStall(stall, grade, true);
				}

				// The bonus ends at tick 47. bonus[5] and bonus[2] are cleared only if the target
				// was reached; otherwise bonus[2] is kept.
				if (this.bonus[1] >= LEVEL_THRESHOLDS[LEVEL_THRESHOLDS.length - 1]) {
					this.bonus[0] = 0;
					this.bonus[1] = 0;
					if (this.bonus[2] >= stall.slots) {
						this.bonus[5] = -1;
						this.bonus[2] = 0;
					}
				}
			} else {
				// Without flag 16 the target is a fixed 500, and crossing it spawns an agent for
				// the first guest of the first linked unit.
				if (this.bonus[2] >= 500 && previous < 500 && this.slotsBlocks.size > 0) {
					City cursor = ((Unit) this.slotsBlocks.items[0]).links[0];
					Agent agent = Agent.spawn(0, cursor.map, cursor, this);
					if (agent != null) {
						agent.frame = 5;
						agent.life = Agent.selectTarget(0, cursor).entryId;
					}
				}

				if (this.bonus[1] >= LEVEL_THRESHOLDS[LEVEL_THRESHOLDS.length - 1]) {
					this.bonus[0] = 0;
					this.bonus[1] = 0;
					if (this.bonus[2] >= 500) {
						this.bonus[2] = 0;
					}
				}
			}
		}

		// A kind 0 record becomes kind 1 at age 43 and restarts its age.
		for (i1 = 0; i1 < this.slots.size; ++i1) {
			slot = (int[]) this.slots.items[i1];
			if (slot[0] == 0 && slot[1] >= AGE_STEPS[AGE_STEPS.length - 1]) {
				slot[0] = 1;
				slot[1] = 0;
			}
		}

		// State machine. State 0 ends with finish after the shelf rating plus the last Staff
		// interval in ticks. States 1 and 4 wait here. State 2 moves to 3 after 300 ticks, or once
		// the first capacity chain guests are all in state 30. State 3 moves to 4 after 20 ticks
		// and sends the guests off. State 5 returns to 1 after 10 ticks.
		if (this.state == 0) {
			Shelf shelf = this.getType();
			if (this.age >= shelf.rating + Staff.intervals[Staff.intervals.length - 1]) {
				this.finish(board);
			}
		} else if (this.state != 1) {
			if (this.state == 2) {
				boolean ready = false;
				if (this.age >= 300) {
					ready = true;
				}

				// With fewer chain guests than capacity, the object waits for the 300-tick limit.
				if (!ready) {
					int required = this.getType().capacity;
					if (this.chainTiles.size >= required) {
						ready = true;

						for (int i = 0; i < required; ++i) {
							if (((City) this.chainTiles.items[i]).state != 30) {
								ready = false;
								break;
							}
						}
					}
				}

				if (ready) {
					this.setState(3);
				}
			} else if (this.state == 3) {
				if (this.age >= 20) {
					this.setState(4);
					City customer = null;

					// The guest whose target object is this one is reset and put in state 29 with
					// a 30-tick timer.
					for (int i = 0; i < board.guests.size; ++i) {
						City candidate = (City) board.guests.items[i];
						if (candidate.tile != null && candidate.tile.id == this.id) {
							customer = candidate;
							break;
						}
					}

					if (customer != null) {
						customer.reset();
						customer.setState(11);
						customer.setSpeed(9);
						customer.advance();
						customer.setSpeed(0);
						customer.setTarget(this.id);
						customer.setTimer(30);
						customer.setState(29);
					}

					int required = this.getType().capacity;

					// Chain guests still in state 30 are released with this object as their home
					// and owner.
					for (int i = 0; i < this.chainTiles.size && i < required; ++i) {
						City member = (City) this.chainTiles.items[i];
						if (member.state == 30) {
							member.reset();
							member.setHome(this.id);
							member.setSpeed(9);
							member.setTimer(120);
							member.setSpeed(0);
							member.moveTo(-1, 100, false);
							member.setOwner(this.id);
							if (member.group.isSameTarget(member)) {
								member.refresh();
							}
						}
					}

					return;
				}
			} else if (this.state != 4 && this.state == 5 && this.age >= 10) {
				this.setState(1);
			}
		}

	}

	public final void setCoord(int v) {
		this.extra[1] = GameScreen.maxOf(this.extra[1] - v, 0);
	}

	/**
	 * Sets state 1, then refreshes the board's shelf, list and quota data, drops the queued
	 * animations and refreshes the stage stats.
	 */
	public final void finish(GameMap board) {
		this.setState(1);
		Shelf.updateShelves(board, true);
		board.syncLists();
		board.updateQuota();
		if (this.pendingChains.size > 0) {
			this.pendingChains.clear();
		}

		board.currentStage.refreshStats(board);
	}

	/**
	 * Writes the absolute half-cell coordinates of the footprint into the shared pathBuf, with -1
	 * in unused rows. The second cell of effectShape 1 follows the same direction rule as tilesAt;
	 * for example, rotation 0 at (4, 6) adds (5, 6).
	 */
	public final int[][] getPathCells2() {
		int row;
		for (row = 0; row < pathBuf.length; ++row) {
			for (int col = 0; col < pathBuf[row].length; ++col) {
				pathBuf[row][col] = -1;
			}
		}

		Shelf shelf = this.getType();
		int dx;
		int dy;
		if (shelf.effectShape == 0) {
			pathBuf[0][0] = this.position[0];
			pathBuf[0][1] = this.position[1];
		} else if (shelf.effectShape == 1) {
			for (row = 0; row < 2; ++row) {
				if (row == 0) {
					pathBuf[row][0] = this.position[0];
					pathBuf[row][1] = this.position[1];
				} else {
					if (this.rotation == 0) {
						dx = 0;
						dy = 1;
					} else if (this.rotation == 1) {
						dx = -1;
						dy = 0;
					} else if (this.rotation == 2) {
						dx = 0;
						dy = -1;
					} else if (this.rotation == 3) {
						dx = 1;
						dy = 0;
					} else {
						dx = 0;
						dy = 0;
					}

					// dy is added to x and dx to y, which maps rotation 0 to +x, 1 to -y, 2 to -x
					// and 3 to +y.
					pathBuf[row][0] = dy + this.position[0];
					pathBuf[row][1] = dx + this.position[1];
				}
			}
		} else if (shelf.effectShape == 2) {
			for (row = 0; row < 4; ++row) {
				pathBuf[row][0] = this.position[0] + row / 2;
				pathBuf[row][1] = this.position[1] + row % 2;
			}
		}

		return pathBuf;
	}

	/**
	 * Builds corners for kind 20 objects only, in world units of 50 per half-cell (100 per cell).
	 * The unrotated square runs (x0,z0), (x0,z1), (x1,z1), (x1,z0), one half-cell wide for
	 * effectShape 0 and two for shape 2. corners[i] takes entry (rot + i) % 4, so rot 1 starts at
	 * (x0,z1). Shape 1 leaves corners unchanged, and y is not touched.
	 */
	public final void updateCorners() {
		int i = 0;
		int rot = this.getRotation(false);
		Shelf shelf = this.getType();
		if (cornerBuf == null) {
			cornerBuf = new MapPoint[4];

			for (int n = 0; n < cornerBuf.length; ++n) {
				cornerBuf[n] = new MapPoint();
			}
		}

		int k;
		if (this.getType().getKind().type == 20) {
			if (this.corners == null) {
				this.corners = new MapPoint[4];

				for (int n = 0; n < this.corners.length; ++n) {
					this.corners[n] = new MapPoint();
				}
			}

			if (shelf.effectShape == 0) {
				cornerBuf[0].x = (this.position[0] + 0) * 100.0F / 2.0F;
				cornerBuf[0].z = (this.position[1] + 0) * 100.0F / 2.0F;
				cornerBuf[1].x = (this.position[0] + 0) * 100.0F / 2.0F;
				cornerBuf[1].z = (this.position[1] + 1) * 100.0F / 2.0F;
				cornerBuf[2].x = (this.position[0] + 1) * 100.0F / 2.0F;
				cornerBuf[2].z = (this.position[1] + 1) * 100.0F / 2.0F;
				cornerBuf[3].x = (this.position[0] + 1) * 100.0F / 2.0F;
				cornerBuf[3].z = (this.position[1] + 0) * 100.0F / 2.0F;

				for (; i < this.corners.length; ++i) {
					k = (rot + i + 4) % 4;
					this.corners[i].x = cornerBuf[k].x;
					this.corners[i].z = cornerBuf[k].z;
				}
			} else if (shelf.effectShape == 2) {
				cornerBuf[0].x = (this.position[0] + 0) * 100.0F / 2.0F;
				cornerBuf[0].z = (this.position[1] + 0) * 100.0F / 2.0F;
				cornerBuf[1].x = (this.position[0] + 0) * 100.0F / 2.0F;
				cornerBuf[1].z = (this.position[1] + 2) * 100.0F / 2.0F;
				cornerBuf[2].x = (this.position[0] + 2) * 100.0F / 2.0F;
				cornerBuf[2].z = (this.position[1] + 2) * 100.0F / 2.0F;
				cornerBuf[3].x = (this.position[0] + 2) * 100.0F / 2.0F;
				cornerBuf[3].z = (this.position[1] + 0) * 100.0F / 2.0F;

				for (; i < this.corners.length; ++i) {
					k = (rot + i + 4) % 4;
					this.corners[i].x = cornerBuf[k].x;
					this.corners[i].z = cornerBuf[k].z;
				}
			}
		}

	}

	/**
	 * v 0 reloads the low countdown and v 1 the high one with 10; for example, timer 305 with v 1
	 * becomes 1005.
	 */
	public final void setCoordPair(int v) {
		int low = this.timer % 100;
		int high = this.timer / 100;
		if (v == 0) {
			low = SPAWN_COUNTS[SPAWN_COUNTS.length - 1];
		} else if (v == 1) {
			high = SPAWN_COUNTS[SPAWN_COUNTS.length - 1];
		}

		this.timer = high * 100 + low;
	}

	/**
	 * Returns one more than the largest slot id, or 1 when there are no records. Near the int
	 * limit it returns the smallest id not in use instead.
	 */
	public final int getNextId() {
		int maxId = 0;

		int i;
		int[] tag;
		for (i = 0; i < this.slots.size; ++i) {
			tag = (int[]) this.slots.items[i];
			if (maxId < tag[2]) {
				maxId = tag[2];
			}
		}

		// near overflow: reuse the smallest free id instead
		if (maxId + 1 >= 2147483646) {
			int candidate = 0;
			boolean free;
			do {
				free = true;

				for (int k = 0; k < this.slots.size; ++k) {
					tag = (int[]) this.slots.items[k];
					if (tag[2] == candidate) {
						++candidate;
						free = false;
						break;
					}
				}
			} while (!free);

			return candidate;
		}

		return maxId + 1;
	}

	/**
	 * Stat 1 reads as 1 for objects with flag 2; otherwise the method returns values[which].
	 */
	public final int getStat(int which) {
		return which != 1 || !BitUtil.has(this.flags, 2) ? this.values[which] : 1;
	}

	/**
	 * Scores on a 0..1000 scale: stat 0 is mapped from 0..75000, and the others map 0..1000 onto
	 * 0..700 and 1000..9999 onto 700..1000, matching the clamps in recalcStats.
	 */
	public final int getScore(int which) {
		int stat = this.getStat(which);
		int result;
		if (which == 0) {
			result = (int) GameScreen.interpolate(stat, 0L, 75000L, 0L, 1000L, true);
		} else if (stat < 1000) {
			result = GameScreen.interpolate(stat, 0, 1000, 0, 700, true);
		} else {
			result = GameScreen.interpolate(stat, 1000, 9999, 700, 1000, true);
		}

		return result;
	}

	/**
	 * World point of the footprint center at 100 units per cell, written into the shared colorB:
	 * origin*100, plus 50 for each odd half-cell coordinate, plus the shape offset. For example,
	 * origin (3, 4) with position (7, 8) and effectShape 0 gives (350, 400), then (375, 425).
	 */
	public final MapPoint getColor() {
		Shelf shelf = this.getType();
		MapPoint point = colorB;
		point.x = this.origin[0] * 100.0F;
		point.z = this.origin[1] * 100.0F;
		if (this.position[0] % 2 == 1) {
			point.x += 50.0F;
		}

		if (this.position[1] % 2 == 1) {
			point.z += 50.0F;
		}

		if (shelf.effectShape == 0) {
			point.x += 25.0F;
			point.z += 25.0F;
		} else if (shelf.effectShape == 1) {
			if (this.rotation == 0) {
				point.x += 50.0F;
				point.z += 25.0F;
			} else if (this.rotation == 1) {
				point.x += 25.0F;
			} else if (this.rotation == 2) {
				point.z += 25.0F;
			} else if (this.rotation == 3) {
				point.x += 25.0F;
				point.z += 50.0F;
			}
		} else if (shelf.effectShape == 2) {
			point.x += 50.0F;
			point.z += 50.0F;
		}

		return point;
	}

	/**
	 * Fill level as an integer percent of getMaxHp; for example, 33 of 66 gives 50. A maximum of 0
	 * reads as 100.
	 */
	public final int getStatusValue() {
		int max = this.getMaxHp();
		return max == 0 ? 100 : this.extra[1] * 100 / max;
	}

	/** Frame 0 to 5 of the status gauge, one per 20 percent of getStatusValue. */
	public final int getStatusFrame() {
		return GameScreen.clamp(this.getStatusValue() / 20, 0, 5);
	}

	/**
	 * Returns the limit of the linked stall, or the shelf's maxStock when there is none.
	 */
	public final int getTimerMax() {
		Stall stall;
		return (stall = this.getLinked()) != null ? stall.limit : this.getType().maxStock;
	}

	/**
	 * Returns 1 on success. Flag-8 types need a linked stall and succeed with a chance
	 * interpolated from 0 to 40 percent as the status goes from 50 to 100. Other types succeed 10
	 * percent of the time.
	 */
	public final int rollChance() {
		boolean z = false;
		if (BitUtil.has(this.getType().flags, 8)) {
			if (this.getLinked() != null) {
				int a = GameScreen.interpolate(this.getStatusValue(), 50, 100, 0, 40, true);
				if (GameScreen.randomInt(100) < a) {
					z = true;
				}
			}
		} else if (GameScreen.randomInt(100) < 10) {
			z = true;
		}

		return z ? 1 : 0;
	}

	/**
	 * Ages only the head pending entry, so queued entries play one after another, and drops it
	 * once its age reaches TIMERS for its kind. Nothing ages in state 0 or outside display modes 0
	 * and 6.
	 */
	public final void advanceBonus() {
		if (this.state != 0 && (game.displayHandler.mode == 0 || game.displayHandler.mode == 6) && this.pendingChains.size > 0) {
			int[] mg = (int[]) this.pendingChains.items[0];
			++mg[1];
			if (mg[1] >= TIMERS[mg[0]]) {
				this.pendingChains.remove(0);
			}
		}

	}

	/**
	 * Rebuilds values and stats2 from the shelf, the linked stall and the queue. Each value starts
	 * at the shelf quality; with a stall it adds the stall's dimension range interpolated over
	 * visitors 1..99, and the first three also add costsByTier. Queue entries then add reduced
	 * amounts, while a type 6 entry scales values 0 to 2 by 100 + 2*hp[1] percent (hp[1] of 10
	 * gives 120 percent). Flag 1 finally halves values[0], keeping at least 10.
	 */
	public final void recalcStats() {
		int m;
		int[] m2;
		for (m = 0; m < this.values.length; ++m) {
			this.values[m] = 0;
		}

		for (m = 0; m < this.stats2.length; ++m) {
			this.stats2[m] = 0;
		}

		Shelf shelf = this.getType();
		Stall stall = this.getLinked();

		int x;
		int[] m1;
		for (m = 0; m < this.values.length; ++m) {
			this.values[m] = shelf.calcQuality(m);
			if (stall != null) {
				x = GameScreen.interpolate(stall.visitors, 1, 99, stall.dimensions[m][0], stall.dimensions[m][1], true);
				if (m == 0 || m == 1 || m == 2) {
					x += stall.costsByTier[m];
					if (m == 1 || m == 2) {
						x = GameScreen.minInt(x, 9999);
					}
				}

				m1 = this.values;
				m1[m] += x;
			}

			if (m == 0) {
				this.values[m] = GameScreen.clamp(this.values[m], 0, 75000);
			} else {
				this.values[m] = GameScreen.clamp(this.values[m], 0, 9999);
			}
		}

		for (m = 0; m < this.stats2.length; ++m) {
			// Reads eight priceTable entries, so the shelf's table needs at least eight.
			this.stats2[m] = shelf.priceTable[m];
			if (stall != null) {
				this.stats2[m] += stall.tags[m];
			}

			this.stats2[m] = GameScreen.minInt(this.stats2[m], 9999);
		}

		boolean enabled = false;

		for (m = 0; m < this.queue.size; ++m) {
			m1 = (int[]) this.queue.items[m];
			x = Shelf.typeRank[m1[2]];
			if (m1[2] == 6) {
				enabled = true;
			} else {
				// Reduction levels 2, 3 and 4 keep 75, 50 and 25 percent, and the result is at
				// least 1; for example, amount 3 at level 4 gives 0, which is raised to 1.
				// typeRank 1 feeds values[0], 2 feeds values[2] and 3 feeds values[1].
				int withBuff = m1[3];
				int buff = m1[4];
				if (buff > 1) {
					if (buff == 2) {
						withBuff = withBuff * 75 / 100;
					} else if (buff == 3) {
						withBuff = withBuff * 50 / 100;
					} else if (buff == 4) {
						withBuff = withBuff * 25 / 100;
					}
				}

				withBuff = GameScreen.maxOf(withBuff, 1);
				if (x == 1) {
					m2 = this.values;
					m2[0] += withBuff * 1;
				} else if (x == 2) {
					m2 = this.values;
					m2[2] += withBuff * 1;
				} else if (x == 3) {
					m2 = this.values;
					m2[1] += withBuff * 1;
				}
			}
		}

		if (enabled) {
			m = this.hp[1] * 2 + 100;
			this.values[0] = this.values[0] * m / 100;
			this.values[2] = this.values[2] * m / 100;
			this.values[1] = m * this.values[1] / 100;
		}

		// Clamped again because the queue and the multiplier can push values past the limits.
		for (m = 0; m < this.values.length; ++m) {
			if (m == 0) {
				this.values[m] = GameScreen.clamp(this.values[m], 0, 75000);
			} else {
				this.values[m] = GameScreen.clamp(this.values[m], 0, 9999);
			}
		}

		if (BitUtil.has(this.flags, 1)) {
			this.values[0] = GameScreen.maxOf(this.values[0] / 2, 10);
		}

	}

	/**
	 * Returns the same value that getStats puts in out[0].
	 */
	public final int getOwnerId() {
		Shelf shelf = this.getType();
		int result;
		if (shelf.isPaidType()) {
			Stall stall = this.getLinked();
			result = stall == null ? -1 : stall.goals[0];
		} else {
			result = shelf.sellPrice;
		}

		return result;
	}

	/**
	 * stats[0] indexes game.buildings2.
	 */
	public final Card getSpecies() {
		return game.buildings2[this.stats[0]];
	}

	/**
	 * True when a record of kind 0 or 1 exists; tick makes the same check inline before it starts
	 * a stall.
	 */
	public final boolean hasActiveSlot() {
		boolean hasActive = false;

		for (int j = 0; j < this.slots.size; ++j) {
			int[] b = (int[]) this.slots.items[j];
			if (b[0] == 0 || b[0] == 1) {
				hasActive = true;
				break;
			}
		}

		return hasActive;
	}

	/**
	 * Shelf durability plus extra[2], capped at 99.
	 */
	public final int getMaxHp() {
		return GameScreen.minInt(this.getType().durability + this.extra[2], 99);
	}
}
