package app.map;

import app.core.GameScreen;
import app.game.GameTicker;
import app.game2.ScreenManager;
import app.model.Staff;
import model.Tools;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.draw.DrawOptions;
import kairo.android.geom.vector.MapPoint;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

public final class BattleScreen {
	public static final String[] categoryNames = new String[] {
			"生活", "买卖", "工业", "建设", "环境", "资产", "人气", "埋葬"
	};

	public static GameScreen game;
	public UiLayer background;

	public int mode2;
	public static City[] units;

	public int[] gridPosition, cellSizes;
	public static final float[][] tileOffsets = new float[][] {
			{ -BattleScreen.tileSize / 2, BattleScreen.tileSize / 2, BattleScreen.tileSize, BattleScreen.tileSize },
			{ -BattleScreen.tileSize / 2, BattleScreen.tileSize / 2, BattleScreen.tileSize, BattleScreen.tileSize }
	};

	public static MapPoint[][] tileGrid;
	public static int[][][] cellTileIndices;
	public ObjectList actors;
	public ObjectList buildings, resources;
	public int[] indices;
	public ObjectList buffList;
	public ObjectList cursorCell;
	public int flagsLow, flagsHigh;
	public int[] stats;
	public int[][][] cellFlags;
	public boolean hasSelection;
	public int[] cityPlan;
	public ObjectList actionQueue2;

	public ObjectList animList;
	public int[] cameraPos;
	public long[] bonusValues;
	public boolean paused2, armed;

	public int[] buildingLevels;

	public int[][] cellGrid;
	public Staff currentChar;
	public ObjectList unitList;
	public int[] config;
	public int[] flags;
	public ObjectList armyList, gridB;
	public ObjectList activeUnits;

	public ObjectList buildQueue;
	public ObjectList eventQueue;
	public ObjectList bulletList;
	public int[] colors;
	public int[] counters;
	public int[] attackCounts;
	public int[] angles;

	public long[] history;
	public int[] slotCounts;

	public ObjectList animations;
	public int[] counters2;
	public int activeUnit;
	public int[][][] actionHistory;
	public int activeCount = 0;
	public int countX = 0, countZ = 0;
	public int[] counters3 = new int[3];
	private GameTicker ticker;

	public long nextRefreshTime;
	public int curTicks, prevTicks, historyIndex;
	public int[] history2;
	public boolean flagA;
	public int averageRate, cooldown;
	public int spawnCounter;
	public static int activeCount2 = 0;
	public int[] bufferTypes;

	public static final int[] levelThresholds = new int[] { 15, 135, 150 };
	public static int[] baseValues = new int[] { 0, 0, 8000, 150, 10 };

	public int currentChar2;
	public static ObjectList effectList = new ObjectList();
	public int errorLine;

	public final void init() {
		game = GameScreen.getInstance();
		background = UiLayer.getInstance();

		ticker = GameTicker.getInstance();
		mode2 = 0;
		gridPosition = new int[2];
		gridPosition[0] = 10;
		gridPosition[1] = 10;
		cellSizes = new int[4];
		actors = new ObjectList();
		buildings = new ObjectList();
		resources = new ObjectList();
		indices = new int[11];
		buffList = new ObjectList();
		cursorCell = new ObjectList();
		flagsLow = flagsHigh = 0;
		stats = new int[53];
		cellFlags = new int[12][6][2];
		hasSelection = false;
		cityPlan = new int[8];
		actionQueue2 = new ObjectList();
		animList = new ObjectList();
		cameraPos = new int[7];
		bonusValues = new long[5];
		for (int i = 0; i < bonusValues.length; i++) {
			// baseValues must have at least as many entries as bonusValues, and both hold 5.
			bonusValues[i] = baseValues[i];
		}

		paused2 = armed = false;

		buildingLevels = new int[15];
		buildingLevels[0] = 100;

		cellGrid = new int[3][9];
		currentChar = null;
		unitList = new ObjectList();
		config = new int[19];
		flags = new int[13];
		armyList = new ObjectList();
		gridB = new ObjectList();
		activeUnits = new ObjectList();
		buildQueue = new ObjectList();
		eventQueue = new ObjectList();
		bulletList = new ObjectList();
		colors = new int[16];
		counters = new int[5];

		attackCounts = new int[10];
		angles = new int[3];
		history = new long[6];
		slotCounts = new int[8];
		animations = new ObjectList();
		counters2 = new int[4];
		counters2[0] = 1;

		activeUnit = 0;
		actionHistory = new int[2][12][2];

		activeCount = countX = countZ = 0;

		counters3 = new int[3];

		// corner points of each tile outline and their screen positions
		tileGrid = new MapPoint[tileOffsets.length][];
		cellTileIndices = new int[tileOffsets.length][][];
		for (int i = 0; i < tileOffsets.length; i++) {
			// For offset (-s/2, s/2) with an even s and size s × s, the corners are (-s, s), (0,
			// s), (0, 0) and (-s, 0).
			tileGrid[i] = new MapPoint[] {
					new MapPoint(tileOffsets[i][0] - (float) tileOffsets[i][2] / 2,
							(float) tileOffsets[i][1] + (float) tileOffsets[i][3] / 2),
					new MapPoint(tileOffsets[i][0] + (float) tileOffsets[i][2] / 2,
							(float) tileOffsets[i][1] + (float) tileOffsets[i][3] / 2),
					new MapPoint(tileOffsets[i][0] + (float) tileOffsets[i][2] / 2,
							(float) tileOffsets[i][1] - (float) tileOffsets[i][3] / 2),
					new MapPoint(tileOffsets[i][0] - (float) tileOffsets[i][2] / 2,
							(float) tileOffsets[i][1] - (float) tileOffsets[i][3] / 2)
			};
			cellTileIndices[i] = new int[4][2];
			for (int j = 0; j < cellTileIndices[i].length; j++)
				applyLayout(tileGrid[i][j], cellTileIndices[i][j]);

		}

		initShopData();
	}

	public final void addGauge(int index, int amount) {
		// The gauge is capped at 9999, but the history entry gets the full amount, so the two
		// drift apart once the cap is reached. index must be 0 or 1, and stage values[2] must be
		// below 12.
		gridPosition[index] = GameScreen.minInt(gridPosition[index] + amount, 9999);
		actionHistory[index][game.stageInfo.values[2]][0] += amount;
	}

	public final void addCounter2(int index, long value) {
		int[] cell = cellFlags[game.stageInfo.values[2]][index];
		// The sum is cut to int, so results beyond the int range wrap.
		cell[1] = (int) (cell[1] + value);
	}

	public final void addFlags(long v) {
		// values from bit 32 upward go to the high word
		if (v >= 4294967296L)
			flagsHigh = BitUtil.setBits(flagsHigh, (int) (v >> 32));
		else
			flagsLow = BitUtil.setBits(flagsLow, (int) v);
	}

	public final void setTargetPosition(Staff gameChar) {
		counters[0] = gameChar.portrait;
		counters[1] = 1;
	}

	/**
	 * Step costs come from fCosts for staff kind 1 and from hCosts otherwise, plus the per-tile
	 * penalty. Any exception, such as a start position off the grid, yields null instead of a
	 * path.
	 */
	public final int[] findPath(City gameUnit, int[] srcPos, int[][] destination, int moveType, GameMap stage) {
		for (int row = 0; row < stage.tiles.length; row++) {
			for (int col = 0; col < stage.tiles[row].length; col++)
				stage.tiles[row][col].size = 0;

		}

		// a bare tile at the start or the goal makes the tile it faces costly
		for (int pass = 0; pass < 2; pass++) {
			int x = 0;
			int y = 0;
			if (pass == 0) {
				x = srcPos[0];
			} else {
				// Only the first destination cell is checked for a bare tile.
				x = destination[0][0];
			}
			if (pass == 0) {
				y = srcPos[1];
			} else {
				y = destination[0][1];
			}
			ObjectList tileQuery2 = MapTile.tilesAt(x, y, stage);
			if (tileQuery2.size > 0) {
				MapTile mapTile = (MapTile) tileQuery2.items[0];
				Tools mt = mapTile.getType();
				if (mt.content == 0 &&
						mt.layer == 0 &&
						mt.depth == 0 &&
						mt.extra == 0) {
					// Rotations 0 to 3 step +y, +x, -y and -x. Any other value leaves the position
					// unchanged, so the bare tile itself gets the penalty.
					if (mapTile.rotation == 0) {
						x += 0;
						y++;
					} else if (mapTile.rotation == 1) {
						x++;
						y += 0;
					} else if (mapTile.rotation == 2) {
						x += 0;
						y--;
					} else if (mapTile.rotation == 3) {
						x--;
						y += 0;
					}
					// The width is read from row 0, so the grid is assumed rectangular.
					if (x >= 0 && x < stage.tiles[0].length && y >= 0 && y < stage.tiles.length) {
						stage.tiles[y][x].size = 10000;
					}
				}
			}
		}

		if (gameUnit.pendingPaths.size > 0) {
			gameUnit.pendingPaths.clear();
		}
		gameUnit.searchCount = 0;

		try {
			int row;
			int col;
			for (row = 0; row < stage.tiles.length; row++) {
				for (col = 0; col < stage.tiles[row].length; col++) {
					stage.tiles[row][col].cost = Integer.MAX_VALUE;
					stage.tiles[row][col].open = false;
					stage.tiles[row][col].parent = null;
				}
			}

			// the staff kind decides which cost table is used
			if (gameUnit.getStaff().kind == 1) {
				for (row = 0; row < stage.tiles.length; row++) {
					for (col = 0; col < stage.tiles[row].length; col++) {
						for (int k = 0; k < stage.tiles[row][col].gCosts.length; k++)
							stage.tiles[row][col].gCosts[k] = stage.tiles[row][col].fCosts[k] + stage.tiles[row][col].size;

					}

				}

			} else {
				for (row = 0; row < stage.tiles.length; row++) {
					for (col = 0; col < stage.tiles[row].length; col++) {
						for (int k = 0; k < stage.tiles[row][col].gCosts.length; k++)
							stage.tiles[row][col].gCosts[k] = stage.tiles[row][col].hCosts[k] + stage.tiles[row][col].size;

					}

				}

			}

			// This is set after the reset loop, which would otherwise overwrite it with
			// Integer.MAX_VALUE.
			stage.tiles[srcPos[1]][srcPos[0]].cost = 0;

			return searchPath(srcPos, destination, stage, moveType == 9 || gameUnit.gameMode == 21);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final boolean hasPendingNotice() {
		boolean flag = false;
		// Which state must be zero depends on hasSelection. A notice is pending when cameraPos[0]
		// or bonusValues[0] is nonzero.
		if (hasSelection ? game.cameraController.value == 0 : game.displayHandler.state == 0) {
			if (cameraPos[0] != 0) {
				flag = true;
			} else if (bonusValues[0] != 0) {
				flag = true;
			}
		}
		return flag;
	}

	public final void resetTiming() {
		nextRefreshTime = 0;
		curTicks = prevTicks = 0;
		historyIndex = 0;
		history2 = new int[5];
		flagA = false;
		averageRate = 0;
		spawnCounter = 0;
	}

	/**
	 * Requires resetTiming to have run first, because history2 is only allocated there. Returns
	 * true while the averaged rate is below 15.
	 */
	public final boolean updateSpawnRate() {
		// once a second, average the tick counts of the recent seconds
		if (nextRefreshTime < System.currentTimeMillis()) {
			nextRefreshTime = System.currentTimeMillis() + 1000;
			prevTicks = curTicks;
			// The call that rolls the window over counts as the first tick of the new second.
			curTicks = 1;
			history2[historyIndex] = prevTicks;
			historyIndex = (historyIndex + 1) % history2.length;
			// The sum starts at 1, not 0, so the average is (1 + sum of nonzero samples) / count.
			// Samples 20, 10 and three zeros give 31 / 2 = 15.
			averageRate = 1;
			int count = 0;
			for (int i = 0; i < history2.length; i++) {
				if (history2[i] > 0) {
					count++;
					averageRate += history2[i];
				}
			}
			if (count > 0) {
				averageRate /= count;
				flagA = averageRate < 15;
				if (averageRate <= 12) {
					bufferTypes = new int[] { 2 };
				} else {
					int i;
					cooldown = 0;
					if (averageRate < 18) {
						// Between 13 and 17 the table has one slot per averaged tick. The first
						// (20 - rate) / 2 slots are 2 and the rest are 1, so a rate of 14 gives 3
						// twos and 11 ones before the shuffle.
						bufferTypes = new int[averageRate];
						for (i = 0; i < bufferTypes.length; i++) {
							if (i < (20 - averageRate) / 2)
								bufferTypes[i] = 2;
							else
								bufferTypes[i] = 1;
						}
						for (i = 0; i < bufferTypes.length; i++) {
							count = GameScreen.randomInt(bufferTypes.length);
							int tmp = bufferTypes[i];
							bufferTypes[i] = bufferTypes[count];
							bufferTypes[count] = tmp;
						}
					} else {
						bufferTypes = new int[] { 1 };
					}
				}
			} else {
				flagA = false;
			}
		} else {
			curTicks++;
		}
		return flagA;
	}

	/**
	 * This must mirror writeTo: one short, then 2 × 12 × 2 = 48 ints in the same nesting order.
	 * activeUnit travels as a short, so values outside 16 bits do not survive a round trip.
	 */
	public final void readFrom(InputStream is) throws IOException {
		activeUnit = StreamUtil.readShort(is);
		for (int i = 0; i < actionHistory.length; i++) {
			for (int i2 = 0; i2 < actionHistory[i].length; i2++) {
				for (int i3 = 0; i3 < actionHistory[i][i2].length; i3++)
					actionHistory[i][i2][i3] = StreamUtil.readInt(is);
			}
		}
	}

	public final void writeTo(OutputStream os) throws IOException {
		StreamUtil.writeShort(os, (short) activeUnit);
		for (int i = 0; i < actionHistory.length; i++) {
			for (int i2 = 0; i2 < actionHistory[i].length; i2++) {
				for (int i3 = 0; i3 < actionHistory[i][i2].length; i3++)
					StreamUtil.writeInt(os, actionHistory[i][i2][i3]);
			}
		}
	}

	/**
	 * Fills flags[0..12] in slot order. It then rebuilds gridB with random entries, reattaches
	 * active staff to their workers and copies them into buildQueue.
	 */
	public final void computeStats(Lot dungeon) {
		int rating = 0;
		int slot = 0;

		flags[slot++] = 1;
		flags[slot++] = 0;
		flags[slot++] = 0;
		flags[slot++] = dungeon.getWorkers() * GameScreen.subCell * 7;
		flags[slot++] = 0;

		flags[slot++] = dungeon.position[0];
		flags[slot++] = dungeon.position[1];
		flags[slot++] = 0;
		flags[slot++] = 0;
		flags[slot++] = 0;

		rating = dungeon.computeScore();
		// flags[10] holds 0 here. The loop below sums efficiencies into it and then scales by 10.
		flags[slot++] = 0;
		flags[slot++] = GameScreen.interpolate(rating, 0, 1000, 100, 700, true) * 10;
		flags[slot++] = GameScreen.interpolate(rating, 0, 1000, 5, 30, true);
		for (int pos = 0; pos < activeUnits.size; pos++) {
			Staff ch = (Staff) activeUnits.items[pos];
			flags[10] += ch.getEfficiency();
		}
		flags[10] *= 10;
		if (gridB.size > 0) {
			gridB.clear();
		}
		int[][] infects = new int[][] {
				{ 1, 1 },
				{ 2, 3 }
		};

		int[][] score = new int[][] {
				{ 2, 4 },
				{ 4, 7 },
		};
		// The ranges widen with dungeon.levels[0] from 1 to 5. First-type counts go from 1..1 to
		// 2..3 and second-type counts from 2..4 to 4..7, and a roll of 0..99 picks a count within
		// each range.
		int firstMin = GameScreen.interpolate(dungeon.levels[0], 1, 5, infects[0][0], infects[1][0], true);
		int firstMax = GameScreen.interpolate(dungeon.levels[0], 1, 5, infects[0][1], infects[1][1], true);
		int tileCount = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, firstMin, firstMax, true);

		int secondMin = GameScreen.interpolate(dungeon.levels[0], 1, 5, score[0][0], score[1][0], true);
		int secondMax = GameScreen.interpolate(dungeon.levels[0], 1, 5, score[0][1], score[1][1], true);
		int gridLen = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, secondMin, secondMax, true);

		// candidate positions in percent; neighbours of a taken one are dropped too
		ObjectList positions = new ObjectList();
		// The candidates are 10, 13, …, 94, which makes 29 positions.
		for (int q = 10; q < 95; q += 3) {
			positions.add(new Integer(q));
		}

		ObjectList entries = new ObjectList();
		for (int n = 0; n < tileCount + gridLen; n++) {
			int pick = GameScreen.randomInt(positions.size);
			entries.add(new int[] {
					n < tileCount ? 0 : 1,
					GameScreen.interpolate(((Integer) positions.items[pick]).intValue(), 0, 100, 0, flags[3], true),
					GameScreen.randomInt(100) <= 70 ? 0 : 1
			});
			// Removing the higher index first keeps pick and pick - 1 pointing at the same
			// entries.
			if ((pick + 1) < positions.size)
				positions.remove(pick + 1);
			positions.remove(pick);
			if ((pick - 1) >= 0)
				positions.remove(pick - 1);
		}

		// sort by position
		for (int i = 0; i < entries.size - 1; i++) {
			// Each outer pass leaves the smallest remaining position in slot i.
			for (int j = entries.size - 1; j > i; j--) {
				int[] ia = (int[]) entries.items[i];
				int[] ib = (int[]) entries.items[j];
				if (ib[1] < ia[1]) {
					entries.items[i] = ib;
					entries.items[j] = ia;
				}
			}
		}

		for (int i = 0; i < entries.size; i++) {
			int[] tmp = (int[]) entries.items[i];
			int[] entry = new int[8];
			entry[0] = tmp[0];
			entry[1] = tmp[1];
			entry[7] = tmp[2];
			// Type 0 entries start with both entry[3] and entry[4] at the dungeon upkeep.
			if (entry[0] == 0) {
				entry[2] = -21;
				entry[4] = dungeon.getUpkeep();
				entry[3] = entry[4];
				System.out.println("■UserData.java regist_search() i = " + i + ", hp = " + entry[4]);
			} else if (entry[0] == 1) {
				entry[2] = -17;
			}
			gridB.add(entry);
		}
		// effectList is static, so clearing it affects every instance.
		if (effectList.size > 0)
			effectList.clear();

		// Staff without a facility are skipped. The others are reattached only to the first worker
		// whose staff serial matches.
		for (int i = 0; i < activeUnits.size; i++) {
			Staff char2 = (Staff) activeUnits.items[i];
			if (char2.facility == null)
				continue;
			GameMap facility = char2.facility;
			for (int j = 0; j < facility.workers.size; j++) {
				City unit = (City) facility.workers.items[j];
				if (char2.serial == unit.getStaff().serial) {
					City.assignTo(unit);
					break;
				}
			}
		}
		if (buildQueue.size > 0)
			buildQueue.clear();

		for (int i = 0; i < activeUnits.size; i++) {
			Staff targetChar = (Staff) activeUnits.items[i];
			buildQueue.add(targetChar);
		}
		// 0x800000000L is 8 shifted left by 32, so it takes the high-word branch with 8 as the
		// value passed to setBits.
		addFlags(0x800000000L);
	}

	public final void drawAll(GameMap stage) {
		// A failure while refreshing guests is printed with errorLine, and facilities are still
		// drawn afterwards.
		try {
			for (int i = 0; i < stage.getGuests().size; i++) {
				((City) stage.getGuests().items[i]).refreshAt(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("■UserData.java draw() error_line = " + errorLine);
		}
		for (int i = 0; i < stage.facilities.size; i++) {
			((Agent) stage.facilities.items[i]).draw(stage);
		}
	}

	public final void drawQueuePanel(Canvas2 canvas) {
		if (cityPlan[0] != 1)
			return;

		// the panel slides in from the left and back out again
		int slideX = 0;
		if (cityPlan[1] < levelThresholds[0]) // 0 <= diff < 15
			slideX = GameScreen.interpolate(cityPlan[1], 0, levelThresholds[0], -240, 0, true);
		else if (cityPlan[1] < levelThresholds[1]) // 15 <= diff < 135
			slideX = 0;
		else if (cityPlan[1] < levelThresholds[2]) // 135 <= diff < 150
			slideX = GameScreen.interpolate(cityPlan[1], levelThresholds[1], levelThresholds[2], 0, -240, true);
		else
			slideX = 0;
		for (int i = 0; i < game.activeScenes.length; i++) {
			GameMap stage = game.activeScenes[i];
			if (stage == null)
				continue;
			// Each stage row is 46 pixels tall, matching the frame height below.
			int y = i * 46 + 1;

			canvas.drawImage(game.spriteSheet.images[449], slideX, y);
			game.drawCountAt(canvas, 10, (long) (i + 1), slideX + 3, y + 2, 0, 1);

			int offsetY = stage.currentStage.values[0][cityPlan[2]][0]
					- stage.currentStage.values[0][cityPlan[2]][1];
			game.drawNumberAt(canvas, offsetY >= 0 ? 9 : 13, slideX + 159, y + 2, (long) Math.abs(offsetY), 2, 4);
			int barX = slideX + 16;
			int barBottom = y + 32;
			for (int s = 0; s < 12; s++) {
				// When cityPlan[2] is 11, bars 1 to 11 are drawn. Otherwise bars 0 to cityPlan[2]
				// are drawn.
				if ((cityPlan[2] == 11 ? s == 0 : s >= cityPlan[2] + 1)) continue;
				int x = barX + s * 12;
				int offsetX = Math.abs(stage.currentStage.values[0][s][0] - stage.currentStage.values[0][s][1]);
				// The difference is mapped from the cityPlan[3]..[4] range onto 1..19. A zero
				// difference draws nothing even though the mapping would give 1.
				int h = GameScreen.interpolate(offsetX, cityPlan[3], cityPlan[4], 1, 18 + 1, true);
				if (offsetX == 0)
					h = 0;
				if (h > 0) {
					int index = stage.currentStage.values[0][s][0] - stage.currentStage.values[0][s][1] >= 0 ? 1 : 0;
					// Source x is 0 for a non-negative difference and 9 for a negative one, and
					// each strip is 9 pixels wide.
					canvas.drawImageRegion(game.spriteSheet.images[450], x, barBottom - h + 1, index != 0 ? 0 : 9 * 1, 0, 9, h);
				}
				if (s == cityPlan[2]) {
					canvas.setColor(Canvas2.rgb(0xFF, 0xA9, 0x8E));
					canvas.drawRect(x - 2, y + 12, 12, 31);
					canvas.setColor(Canvas2.rgb(0xFF, 0xCF, 0xC0));
					canvas.drawRect(x - 1, y + 13, 10, 29);
				}
			}
			if (i == cityPlan[6]) {
				int x = slideX + 160;
				int boxY = y + 6;
				canvas.setColor(Canvas2.rgb(0x30, 0x48, 0x54));
				canvas.drawRect(x, boxY, 72, 32);
				canvas.setColor(Canvas2.rgb(0xFF, 0xFF, 0xFE));
				canvas.drawRect(x + 1, boxY + 1, 70, 30);
				canvas.setColor(Canvas2.rgb(0xAA, 0xF0, 0xE1));
				canvas.fillRect(x + 2, boxY + 2, 69, 29);
				canvas.setColor(Canvas2.rgb(0xEB, 0xFD, 0xFB));
				canvas.fillRect(x + 3, boxY + 3, 67, 13);
				canvas.setColor(Canvas2.rgb(0xFF, 0, 0));
				canvas.drawString("新记录", x + 36, boxY + 3, 2);
				game.drawBadge(canvas, x + 3, boxY + 18);
				canvas.setColor(Canvas2.rgb(0x23, 0x1, 0x1));
				canvas.drawTaggedString("获得硬币<co=0036FF>1枚</co>", x + 16, boxY + 18);

				if (cityPlan[1] >= levelThresholds[0] + 10 &&
						cityPlan[1] < levelThresholds[0] + 10 + 12) {
					// The icon plays during ticks 25 to 36, with frame = (tick - 25) / 3 giving
					// frames 0 to 3.
					int frame = (cityPlan[1] - (levelThresholds[0] + 10)) / 3;
					if (frame <= 3) {
						boxY += 16;
						GameScreen.drawIconValue(canvas, x + 36, boxY,
								game.buttonSheet.frames[6],
								game.buttonSheet.images[0], frame);
					}
				}
			}

			DrawOptions frameStyle = DrawOptions.obtain(8);
			frameStyle.setPadding(0, 20, 0, 10);
			frameStyle.setColor(134217728);
			ScreenManager.drawFrame(canvas, 4, slideX, y,
					162, 46, 65536 | 20,
					frameStyle);
		}
	}
}
