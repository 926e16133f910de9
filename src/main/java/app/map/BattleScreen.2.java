package app.map;

import app.game.Controller;
import app.game.GameMessage;
import app.core.GameScreen;
import app.model.Quest;
import app.model.ShopItem;
import app.model.Stall;
import app.model.Staff;
import app.model.Upgrade2;
import app.game2.ScreenManager;

import kairo.android.engine.math.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class BattleScreen {
	public static GameScreen game;
	public static City[] cities;
	public static MapPoint cursorPoint;
	public static int panX = 0;
	public static int panY = 0;
	public static final int[] iconIds = {4, 44, 48};
	public static final int[] progressRate = {10, 7, 13, 10};
	public static final int[][] phaseWeights = {{35, 60}, {55, 5}, {10, 35}, {25, 25}};
	private static int[] phaseScratch = new int[BattleScreen.phaseWeights.length];
	public static final int[][] phaseDurations = {{60, 80}, {130, 160}, {80, 100}, {60, 80}};
	public static final int[] interruptChance = {6, 1, 15, 9};
	public static final int[] dropChance = {7, 13, 15, 20, 30};
	public static final int[] celebrateFrames = {5, 60, 8, 4, 8, 4, 8, 4, 35};
	private static int[] pointScratch = new int[2];
	public static int centerX = 0;
	public static int centerY = 0;
	public static int baseY = 0;
	public static int baseHeight = 0;
	public int[] misc;
	public int[][] meetBonus;
	public Staff currentStaff;
	public ObjectList effects;
	public int[] extraValues;
	public ObjectList unitList;
	public long[] history;
	public int mode2;
	public UiLayer background;
	public int kind;
	public ObjectList lotsList;
	public ObjectList actors;
	public ObjectList buildings;
	public int[] indices;
	public int[] config;
	public ObjectList activeUnits;
	public ObjectList[] layers;
	public int tally = 0;
	public boolean dirty = false;
	public int[] cornerA = new int[4];
	private ObjectList openSet;

	/**
	 * A rank is a tenth of the level. The event fires only when the rank changes and exceeds the
	 * stored record in records[5], so each rank is announced once.
	 */
	public static void checkRankUp(Staff target, int oldValue, int newValue) {
		int oldRank = Staff.toLevel(oldValue) / 10;
		int newRank = Staff.toLevel(newValue) / 10;
		if (oldRank != newRank && target.records[5] < newRank) {
			target.records[5] = newRank;
			GameMessage msg = new GameMessage(44);
			msg.target = target;
			msg.value = oldValue;
			msg.value2 = newValue;
			// Mode 0 only for a one-rank step onto an odd rank. Levels 29 to 31 give ranks 2 to 3,
			// so mode 0; levels 39 to 41 give ranks 3 to 4, so mode 1.
			msg.mode = newRank - oldRank < 2 && newRank % 2 != 0 ? 0 : 1;
			GameScreen.postEvent(msg);
		}
	}

	private static void copyToIsoPoint(MapPoint in, MapPoint result) {
		pointScratch[0] = (int) in.x;
		pointScratch[1] = (int) in.y;
		toIsoPoint(pointScratch, result);
	}

	/**
	 * Shifts by the screen centre minus the cursor, then flips y so larger map y is drawn higher
	 * up.
	 */
	public static void pointToScreen(MapPoint mapPoint, int[] out) {
		int xps = (int) mapPoint.x + centerX - (int) cursorPoint.x;
		int yps = (int) mapPoint.y + centerY - (int) cursorPoint.y;
		int flipped = baseY + baseHeight - yps;
		out[0] = xps;
		out[1] = flipped;
	}

	public static void draw(Canvas2 canvas2, int x, int y) {
		drawOverlay(canvas2, x, y);
	}

	public static void drawIcon(Canvas2 canvas2, int x, int y, int type, int index) {
		if (type == 0) {
			// Sheets for types 0 to 11 are grids ten cells wide. Index 23 is column 3, row 2, so
			// source 24,14 for 8x7 cells or 48,32 for 16x16 cells.
			canvas2.drawRegion(game.mainRes.images[542], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
		} else if (type == 1) {
			canvas2.drawRegion(game.mainRes.images[543], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
		} else if (type == 2) {
			canvas2.drawRegion(game.mainRes.images[548], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
		} else if (type == 3) {
			canvas2.drawRegion(game.mainRes.images[557], x, y, index % 10 * 8, index / 10 * 7, 8, 7);
		} else if (type == 4) {
			canvas2.drawRegion(game.mainRes.images[549], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 5) {
			canvas2.drawRegion(game.mainRes.images[550], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 6) {
			canvas2.drawRegion(game.mainRes.images[551], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 7) {
			canvas2.drawRegion(game.mainRes.images[552], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 8) {
			canvas2.drawRegion(game.mainRes.images[553], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 9) {
			canvas2.drawRegion(game.mainRes.images[554], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 10) {
			canvas2.drawRegion(game.mainRes.images[555], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 11) {
			canvas2.drawRegion(game.mainRes.images[556], x, y, index % 10 * 16, index / 10 * 16, 16, 16);
		} else if (type == 12) {
			int sx = index % 14 * 14;
			int sy = index / 14 * 14;
			canvas2.drawRegion(game.mainRes.images[519], x, y, sx, sy, 14, 14);
		} else if (type == 13) {
			int sx = index % 14 * 14;
			int sy = index / 14 * 14;
			canvas2.drawRegion(game.mainRes.images[539], x, y, sx, sy, 14, 14);
		} else if (type == 14) {
			int sx = index % 14 * 14;
			int sy = index / 14 * 14;
			canvas2.drawRegion(game.mainRes.images[540], x, y, sx, sy, 14, 14);
		} else if (type == 15) {
			int sy = index % 16 * 16;
			canvas2.drawRegion(game.mainRes.images[245], x, y, 0, sy, 16, 16);
		} else if (type == 16) {
			int sx = index % 12 * 16;
			int sy = index / 12 * 16;
			canvas2.drawRegion(game.mainRes.images[230], x, y, sx, sy, 16, 16);
		} else if (type == 17) {
			int sx = index % 12 * 18;
			canvas2.drawRegion(game.subRes.images[395], x, y, sx, 0, 18, 18);
		} else if (type == 18) {
			canvas2.drawImage(game.mainRes.images[524], x - 2, y + 6);
		} else if (type == 19) {
			GameScreen.drawFrame(canvas2, x, y, game.mainRes.metrics[30], game.mainRes.images[298], index);
		} else if (type == 20) {
			canvas2.drawImage(game.mainRes.images[436], x, y);
		} else if (type == 21) {
			canvas2.drawImage(game.mainRes.images[510], x, y);
		} else if (type == 22) {
			canvas2.drawImage(game.mainRes.images[438], x, y);
		} else if (type == 23) {
			canvas2.drawRegion(game.mainRes.images[444], x, y, index * 13, 0, 13, 13);
		} else if (type == 24) {
			canvas2.drawRegion(game.mainRes.images[490], x, y, index * 8, 0, 8, 9);
		} else if (type == 25) {
			canvas2.drawRegion(game.mainRes.images[459], x, y, index * 16, 0, 16, 16);
		} else if (type == 26) {
			canvas2.drawRegion(game.mainRes.images[514], x, y, index * 16, 0, 16, 16);
		} else if (type == 27) {
			canvas2.drawRegion(game.mainRes.images[520], x, y, index * 14, 0, 14, 14);
		} else if (type == 28) {
			canvas2.drawRegion(game.mainRes.images[527], x, y, index * 16, 0, 16, 16);
		} else if (type == 29) {
			canvas2.drawRegion(game.mainRes.images[528], x, y, index * 15, 0, 15, 15);
		} else if (type == 30) {
			canvas2.drawRegion(game.mainRes.images[558], x, y, index * 24, 0, 24, 24);
		} else if (type == 31) {
			int metric;
			int image;
			// Indices 0 to 2 use the first frame set; 3 and up are rebased onto the second.
			if (index < 3) {
				metric = 97;
				image = 509;
			} else {
				metric = 120;
				image = 560;
				index -= 3;
			}
			GameScreen.drawFrame(canvas2, x, y, game.mainRes.metrics[metric], game.mainRes.images[image], index);
		} else if (type == 32) {
			canvas2.drawRegion(game.mainRes.images[390], x, y, 0, index * 20, 17, 20);
		}
	}

	// Draws a left cap, a middle part tiled in chunks of at most maxChunk pixels, and a right cap.
	public static void drawStretched(Canvas2 canvas2, Image sheet, int maxChunk, int leftX, int leftY, int leftH,
			int midX, int midY, int midWidth, int midH, int rightX, int rightY, int rightSx, int rightH) {
		// Both caps are 10 pixels wide. The middle is taken from source x 10.
		canvas2.drawRegion(sheet, leftX, leftY, 0, 0, 10, leftH);
		while (midWidth > 0) {
			// The clamp keeps each chunk at least 1 pixel, so the loop always ends. A midWidth of
			// zero or less draws caps only.
			int cw = GameScreen.clamp(midWidth, 1, maxChunk);
			canvas2.drawRegion(sheet, midX, midY, 10, 0, cw, midH);
			midWidth -= cw;
			midX += cw;
		}
		canvas2.drawRegion(sheet, rightX, rightY, rightSx, 0, 10, rightH);
	}

	public static void toIsoPoint(int[] val, MapPoint ob) {
		float x1 = val[0];
		float y1 = val[1];
		// The x term is x - 2y and the z term is y + x/2, mapped from spans 0..80 and 0..40 onto
		// 0..100. The y of the result is always 0.
		float xx = GameScreen.scaleFloat(x1 - y1 * 80.0F / 40.0F, 0.0F, 80.0F, 0.0F, 100.0F, false);
		float yy = GameScreen.scaleFloat(y1 + x1 * 40.0F / 80.0F, 0.0F, 40.0F, 0.0F, 100.0F, false);
		ob.x = xx;
		ob.y = 0.0F;
		ob.z = yy;
	}

	public static void gridToScreen(int[] in, int[] out) {
		int xps = in[0] + centerX - (int) cursorPoint.x;
		int yps = in[1] + centerY - (int) cursorPoint.y;
		int flipped = baseY + baseHeight - yps;
		out[0] = xps;
		out[1] = flipped;
	}

	private boolean canOpenLot(Upgrade2 upgradeOption, Site site) {
		boolean build = true;
		int open = 0;
		for (int j = 0; j < lotsList.size; j++) {
			if (((Lot) lotsList.items[j]).state == 1) {
				open++;
			}
		}
		// Fails outright with more than five open lots or when an upgrade option is given.
		if (open <= 5 && upgradeOption == null) {
			// Per-mille chance that falls as lots open: 90 with none, then 63, 36, 10, 5, 1. Two
			// open lots give 36/1000, or 3.6%.
			int per = open == 0 ? 90 : open == 1 ? 63 : open == 2 ? 36 : open == 3 ? 10 : open == 4 ? 5 : 1;
			if (GameScreen.randomInt(1000) < per) {
				boolean check = false;
				for (int j = 0; j < lotsList.size; j++) {
					Lot lot = (Lot) lotsList.items[j];
					if (lot.state == 1) {
						int x = Math.abs(lot.position[0] - site.origin[0]);
						int y = Math.abs(lot.position[1] - site.origin[1]);
						// A new lot is refused if any open lot is within 4 cells on both axes.
						if (x <= 4 && y <= 4) {
							check = true;
							break;
						}
					}
				}
				if (!check) {
					return build;
				}
			}
		}
		return false;
	}

	// Walks back from the target node along the parents and stores the route in the city.
	public static boolean buildRoute(City city, int[] start, int[] target, GameMap map) {
		// Returns false when the parent chain ends without reaching the start node. The route is
		// not cleared first, so new steps join what is already there.
		PathNode tote = map.nodes[target[1]][target[0]];
		PathNode curr = map.nodes[start[1]][start[0]];
		while (tote != null) {
			if (!tote.equals(curr)) {
				// Each step goes to the front, so the route runs from the start side to the
				// target. The start node itself is never added.
				city.route.insert(tote.pos, 0);
				tote = tote.parent;
				continue;
			}
			// On a raised target tile the last entry, which is the target, is dropped.
			if (MapTile.at(target[0], target[1], city.tileMap).height > 0 && city.route.size > 0) {
				city.route.removeAt(city.route.size - 1);
			}
			if (city.route.size > 0) {
				int[] iop = (int[]) city.route.items[city.route.size - 1];
				city.nextStep[0] = iop[0];
				city.nextStep[1] = iop[1];
			}
			return true;
		}
		return false;
	}

	public static boolean isNearOccupied(GameMap currMap) {
		if (currMap != null) {
			for (int i = 0; i < Controller.ADJACENT.length; i++) {
				int cxs = currMap.gate.position[0] + Controller.ADJACENT[i][0];
				int cys = currMap.gate.position[1] + Controller.ADJACENT[i][1];
				if (cxs >= 0 && cxs < game.tiles[0].length && cys >= 0 && cys < game.tiles.length
						&& game.tiles[cys][cxs].occupied) {
					return true;
				}
			}
		}
		return false;
	}

	// Shortest-path search; with walkWay set, only cells flagged as walkable are entered.
	private int[] findPath(int[] startPos, int[][] endPos, GameMap currMap, boolean walkWay) {
		try {
			if (openSet.size > 0) {
				openSet.clear();
			}
			openSet.add(currMap.nodes[startPos[1]][startPos[0]]);
			if (!walkWay) {
				int depth = 1;
				while (openSet.size > 0) {
					int index = -1;
					int min = Integer.MAX_VALUE;
					for (int j = 0; j < openSet.size; j++) {
						PathNode node = (PathNode) openSet.items[j];
						if (node.cost < min) {
							min = node.cost;
							index = j;
						}
					}
					if (index == -1) {
						break;
					}
					PathNode curr = (PathNode) openSet.items[index];
					openSet.removeAt(index);
					curr.closed = true;
					if (curr.cost != Integer.MAX_VALUE) {
						depth = curr.cost;
					}
					// endPos is read until the first entry whose x is -1. The first end popped is
					// the cheapest one reached.
					for (int j = 0; j < endPos.length && endPos[j][0] != -1; j++) {
						if (curr.pos[0] == endPos[j][0] && curr.pos[1] == endPos[j][1]) {
							return curr.pos;
						}
					}
					for (int j = 0; j < GameScreen.dirs4.length; j++) {
						if (!curr.walls[j]) {
							int cxs = curr.pos[0] + GameScreen.dirs4[j][0];
							int cys = curr.pos[1] + GameScreen.dirs4[j][1];
							if (cxs >= 0 && cxs < currMap.nodes[0].length && cys >= 0 && cys < currMap.nodes.length) {
								PathNode neighbour = currMap.nodes[cys][cxs];
								// walls, stepCost and dirs4 share the direction index j.
								if (!neighbour.closed && neighbour.stepCost[j] + depth < neighbour.cost) {
									neighbour.cost = neighbour.stepCost[j] + depth;
									neighbour.parent = curr;
									openSet.add(neighbour);
								}
							}
						}
					}
				}
				return null;
			}
			int depth = 1;
			while (openSet.size > 0) {
				int index = -1;
				int min = Integer.MAX_VALUE;
				for (int j = 0; j < openSet.size; j++) {
					PathNode node = (PathNode) openSet.items[j];
					if (node.cost < min) {
						min = node.cost;
						index = j;
					}
				}
				if (index == -1) {
					break;
				}
				PathNode curr = (PathNode) openSet.items[index];
				openSet.removeAt(index);
				curr.closed = true;
				if (curr.cost != Integer.MAX_VALUE) {
					depth = curr.cost;
				}
				for (int j = 0; j < endPos.length && endPos[j][0] != -1; j++) {
					if (curr.pos[0] == endPos[j][0] && curr.pos[1] == endPos[j][1]) {
						return curr.pos;
					}
				}
				for (int j = 0; j < GameScreen.dirs4.length; j++) {
					if (!curr.walls[j]) {
						int cxs = curr.pos[0] + GameScreen.dirs4[j][0];
						int cys = curr.pos[1] + GameScreen.dirs4[j][1];
						if (cxs >= 0 && cxs < currMap.nodes[0].length && cys >= 0 && cys < currMap.nodes.length) {
							PathNode neighbour = currMap.nodes[cys][cxs];
							// Cells are half the node resolution, so one cell covers 2x2 nodes.
							// Flag 32 must be set to enter them.
							if (!neighbour.closed && BitFlags.has(currMap.cells[cys / 2][cxs / 2].getTile().flags, 32)
									&& neighbour.stepCost[j] + depth < neighbour.cost) {
								neighbour.cost = neighbour.stepCost[j] + depth;
								neighbour.parent = curr;
								openSet.add(neighbour);
							}
						}
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}

	private void resetOffsets() {
		// Offsets are in hundredths. An index of 3 gives 3 * 50 * 100 = 15000.
		indices[2] = indices[6] * 50 * 100;
		indices[3] = indices[7] * 50 * 100;
		indices[10] = 0;
		if (indices[7] == indices[9]) {
			// Adds a further half tile when indices[7] equals indices[9].
			indices[3] += 5000;
		}
	}

	/**
	 * State machine on misc[0]. 0, 4 and 99 wait 10 ticks; 1 makes progress; 2 plays the
	 * celebration; 3 and 98 wait 30 ticks; 100 is finished.
	 */
	private void updateTick() {
		int low = 4;
		boolean matched = true;
		ScreenManager sm = ScreenManager.getInstance();
		int x = sm.getBaseX();
		if (misc[0] == 100) {
			if (effects.size > 0) {
				effects.clear();
			}
		} else {
			if (misc[0] == 1 && game.session.isRunning()) {
				setState(4);
			}
			if (misc[0] == 5 && !game.session.isRunning() && (currentStaff == null || currentStaff.heldItem == null)) {
				setState(0);
			}
			for (int i = effects.size - 1; i >= 0; i--) {
				int[] g = (int[]) effects.items[i];
				// Effect coordinates are in hundredths. Only type 0 effects with a non-negative
				// age move, and g[6] keeps adding to the vertical speed g[5].
				if (g[0] == 0 && g[1] >= 0) {
					g[2] += g[4];
					g[5] += g[6];
					g[3] += -g[5];
					if (g[3] / 100 >= ScreenManager.getInstance().getBaseY() + 15) {
						effects.removeAt(i);
						continue;
					}
				}
				g[1]++;
			}
			// The current slot index is capped at 2.
			int c13 = GameScreen.minOf(misc[7], 2);
			for (int i = 0; i < meetBonus.length; i++) {
				if (meetBonus[i][8] > 0) {
					if (i == c13) {
						int diff = meetBonus[c13][6] - meetBonus[c13][7];
						if (diff > 0) {
							// Step size that lets [7] reach [6] before the counter [8] runs out. A
							// gap of 50 with 10 ticks left moves 6 per tick.
							int hmm = diff > meetBonus[c13][8] ? diff / meetBonus[c13][8] + 1 : 1;
							meetBonus[c13][7] = GameScreen.minOf(hmm + meetBonus[c13][7], meetBonus[c13][6]);
						}
					}
					meetBonus[i][8]--;
				}
			}
			misc[1]++;
			if (misc[0] != 0 && misc[0] != 4 && misc[0] != 99) {
				if (misc[0] == 98) {
					if (misc[1] >= 30) {
						setState(99);
					}
				} else if (misc[0] == 1) {
					misc[3]++;
					if (misc[3] >= misc[4]) {
						int ru = currentStaff.getAbility(4);
						for (int i = 0; i < phaseScratch.length; i++) {
							// Ability 4, read over 0..1000, blends each weight between its pair.
							// Ability 0 gives 35,55,10,25; ability 1000 gives 60,5,35,25.
							phaseScratch[i] = GameScreen.scaleInt(ru, 0, 1000, phaseWeights[i][0], phaseWeights[i][1], true);
						}
						int z = GameScreen.pickWeighted(phaseScratch);
						misc[2] = z;
						misc[3] = 0;
						// Duration is uniform over the inclusive range, so phase 0 lasts 60 to 80
						// ticks.
						misc[4] = phaseDurations[z][0] + GameScreen.randomInt(phaseDurations[z][1] - phaseDurations[z][0] + 1);
						misc[5] = 0;
						if (z == 1 || z == 2) {
							setState(3);
							return;
						}
					}
					if (GameScreen.randomInt(1000) < 4) {
						// Flips between 1 and 2 about 4 times in 1000 ticks and chooses the drop's
						// x offset.
						misc[10] = 3 - misc[10];
					}
					int m = meetBonus[c13][1];
					// meetBonus[c13][1] indexes dropChance, so it must stay in 0..4.
					if (GameScreen.randomInt(1000) < dropChance[m]) {
						int tx = rollDrop(c13);
						if (misc[10] == 1) {
							addDrop(x + 41, sm.getBaseY() - 20, tx, 0);
						} else {
							addDrop(x + 41 - 17, sm.getBaseY() - 20, tx, 0);
						}
					}
					meetBonus[c13][2] += progressRate[misc[2]];
					int sw2 = meetBonus[c13][2] * 100 / meetBonus[c13][3];
					// At 80% progress with no interruption yet, state 2 is forced once; misc[6]
					// then blocks a repeat.
					if (GameScreen.randomInt(1000) >= interruptChance[misc[2]] && (sw2 < 80 || misc[6] != 0)) {
						if (meetBonus[c13][2] >= meetBonus[c13][3]) {
							meetBonus[c13][2] = meetBonus[c13][3];
							misc[7]++;
							misc[6] = 0;
							// The slot check runs only when misc[7] is below 3, so it stays within
							// the three slots.
							if (misc[7] >= 3 || meetBonus[misc[7]][0] == -1) {
								setState(98);
							}
						}
					} else {
						setState(2);
						misc[5]++;
						misc[6]++;
					}
				} else if (misc[0] == 2) {
					misc[13]++;
					// misc[12] is the celebration step and misc[13] the tick within it. Kind 1
					// skips from step 4 to step 8 and kind 2 from step 6 to step 8.
					if (misc[13] >= celebrateFrames[misc[12]]) {
						misc[12]++;
						misc[13] = 0;
						if (misc[14] == 1 && misc[12] == 4) {
							misc[12] = 8;
						} else if (misc[14] == 2 && misc[12] == 6) {
							misc[12] = 8;
						}
						if (misc[12] == 3 || misc[12] == 5 || misc[12] == 7) {
							int hi;
							if (misc[12] == 3) {
								if (misc[14] == 1) {
									hi = 4;
									low = 1;
								} else {
									hi = 3;
									low = 1;
								}
							} else if (misc[12] == 5) {
								if (misc[14] == 2) {
									hi = 5;
									low = 2;
								} else {
									hi = 4;
									low = 1;
								}
							} else if (misc[12] == 7) {
								// Step 7 keeps the default low of 4, so it drops 4 to 9 items.
								hi = 9;
							} else {
								hi = 0;
								low = 0;
							}
							int s = GameScreen.randomInt(hi - low + 1) + low;
							for (int i = 0; i < s; i++) {
								int tx = rollDrop(c13);
								addDrop(x + 44, sm.getBaseY() - 26, tx, i * 2);
							}
							game.playSound(26);
						}
						if (misc[12] >= celebrateFrames.length) {
							setState(1);
							misc[12] = 0;
							misc[13] = 0;
						}
					}
				} else if (misc[0] == 3 && misc[1] >= 30) {
					setState(1);
				}
			} else if (misc[1] >= 10) {
				if (misc[0] == 0) {
					setState(1);
				} else if (misc[0] == 4) {
					setState(5);
					if (currentStaff.heldItem != null) {
						consumeItem(currentStaff, currentStaff.heldItem);
					}
				} else {
					setState(100);
					ShopItem[] g = new ShopItem[3];
					for (int i = 0; i < g.length; i++) {
						g[i] = meetBonus[i][0] != -1 ? game.shopItems[meetBonus[i][0]] : null;
					}
					Quest qu = Quest.findMatching(game.stalls[misc[9]], g);
					if (qu != null) {
						qu.complete();
						GameMessage msg = new GameMessage(149);
						msg.value = 4;
						GameScreen.postEvent(msg);
						Stall shop = game.stalls[qu.duration];
						if (shop.state != 2) {
							shop.mode = 1;
							shop.timer = 0;
						}
						GameMessage doneMsg = new GameMessage(59);
						doneMsg.target = currentStaff;
						doneMsg.quest = qu;
						GameScreen.postEvent(doneMsg);
					} else {
						matched = false;
					}
					// Message 149 with value 4 is posted whether or not a quest matched.
					if (!matched) {
						GameMessage msg = new GameMessage(149);
						msg.value = 4;
						GameScreen.postEvent(msg);
					}
					int yp = 0;
					for (int i = 0; i < meetBonus.length; i++) {
						yp += meetBonus[i][7];
					}
					GameMessage msg = new GameMessage(61);
					msg.payload = game.rewardTable[misc[8]];
					msg.value = yp;
					GameScreen.postEvent(msg);
					if (currentStaff.heldItem != null) {
						consumeItem(currentStaff, currentStaff.heldItem);
					}
					for (int i = 0; i < game.panels.length; i++) {
						game.panels[i].refresh();
					}
					// Energy falls by half of stat 0 and never below zero.
					currentStaff.energy = GameScreen.maxOf(currentStaff.energy - currentStaff.getStat(0) / 2, 0);
				}
			}
		}
	}
}
