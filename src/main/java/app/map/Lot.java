/*
 * Models one placed lot on the town grid. It has one of four types (0 to 3) and is registered both
 * in BattleScreen.actors and as the occupant of its TownTile. create builds and registers a lot
 * per type, and each lot's level is the lowest index not yet taken by lots of the same type.
 * Monthly figures go into a two-cycle sales table that rotateSales shifts. addSales and addRevenue
 * also update running totals and their peaks in battle.history. findNeighbors must run before
 * spreadCompetition or computeLimit, because both read the neighbors list. load and save must keep
 * an identical field order.
 */
package app.map;

import app.core.GameScreen;
import app.game.GameForm;
import app.game.Controller;
import app.model.Piece;
import app.model.Staff;
import app.model.Store;
import app.model.Unit;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;

public final class Lot {
	public String name;
	public int level;
	public int type;
	/**
	 * Grid column then row; the grid itself is indexed [y][x].
	 */
	public int position[];
	/**
	 * resetStats writes 0, 12, 1 or 0 depending on full, and 0.
	 */
	public int status[];
	public long income[];
	/**
	 * Entries 2, 5 and 6 are seeded in the constructor, and 13 to 17 are rewritten by resetState.
	 */
	public int stats[];
	public int scores[];
	/**
	 * Slot 0 is the limit from computeLimit, 3 is kept at or below 2, 4 is the salary total, 6
	 * accumulates competition from neighbors, and 7 to 9 hold the manager's appearance.
	 */
	public int amounts[];
	public ObjectList neighbors;
	public int sales[][][]; // [0: current, 1: previous][month][0: added by addSales, 1: added by addRevenue]
	public int levels[];
	public int counters[];
	/**
	 * Each entry is an int[8]; load reads back exactly eight ints per record.
	 */
	public ObjectList records;
	public int demand[];
	public int weightedDemand[];

	/**
	 * Shared by all lots and reassigned by every constructor call, so static code that uses them
	 * needs at least one Lot to have been built.
	 */
	private static GameScreen screen;
	private static BattleScreen battle;

	public static final String saleLabels[] = { "年间销售" };
	/**
	 * A type 3 name joins one random entry from each row.
	 */
	private static final String nameParts[][] = {
			{
					"喷气式飞机", "超市", "曼哈顿", "金子", "明尼苏达", "龙卷风", "彩虹", "混沌", "火箭", "动物园", "机器人",
					"天空", "国王", "那以置信", "吓一跳" },
			{ "1号店", "秘密基地", "俱乐部", "商店", "公园", "岛", "商店", "房屋", "市场", "的咚", "女王", "商会", "商店", "专卖店",
					"堂", "塔" } };
	public static boolean featured = false;
	public static int budget[] = new int[] { 5000000, 4000 };
	/**
	 * Only index 7 has a nonzero weight, so for an eight-entry stat array computeScore's weighted
	 * average is just stat 7.
	 */
	private static final float[] weights = new float[] { 0, 0, 0, 0, 0, 0, 0, .9f };
	/**
	 * getTier returns the first index whose threshold exceeds the score. For example, 300 gives 3,
	 * and any score of 650 or more gives 6.
	 */
	private static final float[] thresholds = new float[] { 50, 150, 250, 350, 500, 650, 800 };
	public static int ratingCap = 250;

	public Lot(int _type, int x, int y) {
		this.screen = GameScreen.getInstance();
		this.battle = BattleScreen.getInstance();
		this.name = "";
		this.level = 0;
		this.type = 0;
		this.position = new int[2];
		this.status = new int[4];
		this.income = new long[3];
		this.stats = new int[18];
		this.stats[5] = GameMap.priceRange[0];
		this.stats[6] = GameMap.priceRange[0];
		this.stats[2] = BattleScreen.currentYearMonth();
		this.scores = new int[8];
		this.amounts = new int[10];
		this.neighbors = new ObjectList();
		this.sales = new int[2][12][2];
		this.levels = new int[3];
		this.levels[0] = 1;
		this.counters = new int[13];
		this.records = new ObjectList();
		this.demand = new int[Staff.customerTypeNames.length];
		this.weightedDemand = new int[Staff.customerTypeNames.length];

		// Runs before this lot is in actors, so only existing lots of the type are counted.
		this.level = this.countLotsOfType(_type);
		this.type = _type;
		this.position[0] = x;
		this.position[1] = y;
	}

	/** static method */
	public static Lot create(int _type, int x, int y, Lot _former) {
		BattleScreen bs = BattleScreen.getInstance();
		TownTile tile = GameScreen.getInstance().grid[y][x];
		Lot result = null;
		Lot other;

		if (_type == 3) {
			result = new Lot(3, x, y);
			result.name = nameParts[0][GameScreen.randomInt(nameParts[0].length)]
					+ nameParts[1][GameScreen.randomInt(nameParts[1].length)];
			bs.actors.add(result);
			tile.occupant = result;
			screen.cameraController.cameraPos[0] = x;
			screen.cameraController.cameraPos[1] = y;
			screen.runBlock(40, null, null);
			result.amounts[1] = (int) battle.bonusValues[2];
			// The new lot's neighbors list is still empty here, so only the random spread is
			// applied.
			result.computeLimit();
			// Adds a spread of roughly ±10%: for 1000, 200 gives randomInt(200) minus 100. Below
			// 5, the spread is 0 and no random draw is made.
			int variation = ((int) battle.bonusValues[3]) * 20 / 100;
			variation = variation > 0 ? GameScreen.randomInt(variation) - variation / 2 : 0;
			result.amounts[2] = ((int) battle.bonusValues[3]) + variation;
			// Rounds down to a multiple of 10. A value like 7 would become 0, hence the minimum of
			// 1 below. amounts[4] gets no such minimum.
			result.amounts[2] -= result.amounts[2] % 10;
			if (result.amounts[2] <= 0)
				result.amounts[2] = 1;
			result.amounts[3] = result.amounts[2];
			variation = ((int) battle.bonusValues[4]) * 20 / 100;
			variation = variation > 0 ? GameScreen.randomInt(variation) - variation / 2 : 0;
			result.amounts[4] = ((int) battle.bonusValues[4]) + variation;
			result.amounts[4] -= result.amounts[4] % 10;
			Staff manager = Staff.createRandom(Staff.findTemplate(0), true, false);
			result.amounts[7] = manager.portrait;
			result.amounts[8] = manager.outfit;
			result.amounts[9] = manager.gender;
		} else if (_type == 2) {
			// Clears every lot already at this spot; walking from the end keeps the indices valid
			// if clearTile removes entries.
			for (int i = bs.actors.size - 1; i >= 0; i--) {
				other = (Lot) bs.actors.items[i];
				if ((other.position[0] == x && other.position[1] == y))
					bs.clearTile(other, false);
			}
			result = new Lot(2, x, y);
			bs.actors.add(result);
			if (_former != null)
				bs.actors.remove(_former);
			result.resetStats(false);
			// Overwrites the sell price that resetStats just stored.
			result.income[0] = screen.cameraController.currentTimestamp();
			if (screen.activeScenes.length > 0) {
				if (screen.isAvailable(173) == false) {
					screen.runBlock(173, screen.activeScenes.length + 1 + "\t" + result.status[1] + "\t"
							+ GameForm.formatNumber(result.income[0]), null);
				}
			}
			result.name = "超市店铺";
			tile.occupant = result;
		} else if (_type == 0) {
			result = new Lot(0, x, y);
			result.name = "空地" + (result.level + 1);
			bs.actors.add(result);
			tile.occupant = result;
			result.resetStats(false);
		} else if (_type == 1) {
			result = new Lot(1, x, y);
			result.name = tile.getMapchipData().getTarget() != null ? tile.getMapchipData().getTarget().name : "";
			bs.actors.add(result);
			tile.occupant = result;
			result.levels[1] = 5;
		}
		return result;
	}

	/**
	 * Returns the smallest non-negative level unused by lots of this type. The scan restarts after
	 * each hit, so order does not matter: levels 0, 2, 1 give 3, and levels 0, 2 give 1.
	 */
	private static int countLotsOfType(int _type) {
		BattleScreen bs = BattleScreen.getInstance();

		int result = 0;
		Lot other;
		boolean sure;
		for (;;) {
			sure = true;
			for (int i = 0; i < bs.actors.size; i++) {
				other = (Lot) bs.actors.items[i];
				if (other.type == _type && other.level == result) {
					result++;
					sure = false;
					break;
				}
			}
			if (sure)
				break;
		}
		return result;
	}

	private static int priceLevel(int x) {
		return GameScreen.easeInterpolate(5, budget[1], budget[0], x, 80);
	}

	/**
	 * Averages (sales slot 0 minus slot 1) over months whose slot 0 is positive, walking back from
	 * phase. For phase 2 that means current months 2, 1, 0, then previous months 11 to 3. Phase 0
	 * instead reads all 24 months of both cycles. The average is scaled by a percentage
	 * interpolated from the sumStats/calcComfort ratio, with a separate curve for losses. The
	 * result is never below -500, and it is 0 when no month qualifies or comfort is 0.
	 */
	public final int estimateProfit(int phase, GameMap map) {
		int g = 0;
		long total = 0;
		int cycle;
		int monthIndex;
		for (int i = 0;; i++) {
			monthIndex = (phase - i + 12) % 12;
			cycle = i <= phase ? 0 : (-(phase - i) + 12) / 12;
			if (phase == 0) {
				monthIndex = i % 12;
				cycle = i / 12;
			}
			if (cycle >= 2 || monthIndex < 0)
				break;
			if (this.sales[cycle][monthIndex][0] > 0) {
				total += (this.sales[cycle][monthIndex][0] - this.sales[cycle][monthIndex][1]);
				g++;
			}
		}
		int result;
		if (g == 0) {
			result = 0;
		} else {
			total /= g;
			int score = map.sumStats();
			int maxScore = map.calcComfort();
			result = (int) GameScreen.maxOf((maxScore == 0 ? 0L
					: total >= 0 ? GameScreen.interpolate(score * 100L / maxScore, 0L, 100L, 10L, 100L, true) * total / 100L
							: GameScreen.interpolate(score * 100L / maxScore, 0L, 100L, 500L, 100L, true) * total / 100L),
					-500L);
		}
		return result;
	}

	public final Store getProduct() {
		return screen.paths[this.stats[0]];
	}

	/**
	 * The current month is taken from colorTable.values[2]; history[4] keeps the peak of
	 * history[1].
	 */
	public final void addSales(int d) {
		this.sales[0][screen.colorTable.values[2]][0] += d;
		battle.history[1] += d;
		if (battle.history[1] > battle.history[4])
			battle.history[4] = battle.history[1];
	}

	public final void refreshStats(GameMap map) {
		if (map != null)
			this.recalcStats(map, map.stats);
	}

	/**
	 * Here neighbors holds indices into screen.walls, not the neighbors field. scores become the
	 * tile's base stats plus each wall piece's counts and each map character's stats2.
	 */
	public final void recalcStats(GameMap map, int[] neighbors) {
		int i, j;
		if (map != null) {
			for (i = 0; i < this.scores.length; i++)
				this.scores[i] = 0;
			int[] baseStats = screen.grid[this.position[1]][this.position[0]].getStats();
			for (i = 0; i < baseStats.length; i++)
				this.scores[i] = baseStats[i];
			Piece obs;
			for (i = 0; i < neighbors.length; i++) {
				obs = screen.walls[neighbors[i]];
				for (j = 0; j < obs.counts.length; j++)
					this.scores[j] += obs.counts[j];
			}
			MapTile mt;
			for (int k = 0; k < map.characters.size; k++) {
				mt = (MapTile) map.characters.items[k];
				for (j = 0; j < mt.stats2.length; j++)
					this.scores[j] += mt.stats2[j];
			}
			this.amounts[2] = map.sumValues();
			this.amounts[4] = 0;
			Staff s;
			for (i = 0; i < map.slots.length; i++) {
				s = map.slots[i];
				if (s != null)
					this.amounts[4] += s.getSalary();
			}
			// Keeps amounts[3] at or below amounts[2]. For example, 900 against 800 becomes 800,
			// and when amounts[5] is 0 it is reset to amounts[2] outright.
			if (this.amounts[3] > this.amounts[2])
				this.amounts[3] = this.amounts[2];
			if (this.amounts[5] == 0)
				this.amounts[3] = this.amounts[2];
		}
	}

	/**
	 * For loading and saving.
	 */
	public final void load(java.io.InputStream is) throws java.io.IOException {
		// Reads the layout save writes. Values stored as shorts wrap outside 16-bit range, and
		// neighbors, demand and rating fields are not stored.
		this.name = StreamUtil.readString(is);
		this.level = StreamUtil.readShort(is);
		this.type = StreamUtil.readShort(is);
		for (int i = 0; i < this.position.length; i++)
			this.position[i] = StreamUtil.readShort(is);
		for (int i = 0; i < this.status.length; i++)
			this.status[i] = StreamUtil.readShort(is);
		for (int i = 0; i < this.income.length; i++)
			this.income[i] = StreamUtil.readLong(is);
		for (int i = 0; i < this.stats.length; i++)
			this.stats[i] = StreamUtil.readInt(is);
		for (int i = 0; i < this.scores.length; i++)
			this.scores[i] = StreamUtil.readInt(is);
		for (int i = 0; i < this.amounts.length; i++)
			this.amounts[i] = StreamUtil.readInt(is);
		for (int i = 0; i < this.sales.length; i++)
			for (int j = 0; j < this.sales[i].length; j++)
				for (int k = 0; k < this.sales[i][j].length; k++)
					this.sales[i][j][k] = StreamUtil.readInt(is);
		for (int i = 0; i < this.levels.length; i++)
			this.levels[i] = StreamUtil.readShort(is);
		for (int i = 0; i < this.counters.length; i++)
			this.counters[i] = StreamUtil.readInt(is);
		short l = StreamUtil.readShort(is);
		// Clears existing records so loading replaces them rather than appending.
		if (this.records.size > 0)
			this.records.clear();
		for (int i = 0; i < l; i++) {
			int[] rec = new int[8];
			for (int j = 0; j < rec.length; j++)
				rec[j] = StreamUtil.readInt(is);
			this.records.add(rec);
		}
	}

	/**
	 * For loading and saving.
	 */
	public final void save(java.io.OutputStream os) throws java.io.IOException {
		StreamUtil.writeString(os, this.name);
		StreamUtil.writeShort(os, (short) this.level);
		StreamUtil.writeShort(os, (short) this.type);
		for (int i = 0; i < this.position.length; i++)
			StreamUtil.writeShort(os, (short) this.position[i]);
		for (int i = 0; i < this.status.length; i++)
			StreamUtil.writeShort(os, (short) this.status[i]);
		for (int i = 0; i < this.income.length; i++)
			StreamUtil.writeLong(os, this.income[i]);
		for (int i = 0; i < this.stats.length; i++)
			StreamUtil.writeInt(os, this.stats[i]);
		for (int i = 0; i < this.scores.length; i++)
			StreamUtil.writeInt(os, this.scores[i]);
		for (int i = 0; i < this.amounts.length; i++)
			StreamUtil.writeInt(os, this.amounts[i]);
		for (int i = 0; i < this.sales.length; i++)
			for (int j = 0; j < this.sales[i].length; j++)
				for (int k = 0; k < this.sales[i][j].length; k++)
					StreamUtil.writeInt(os, this.sales[i][j][k]);
		for (int i = 0; i < this.levels.length; i++)
			StreamUtil.writeShort(os, (short) this.levels[i]);
		for (int i = 0; i < this.counters.length; i++)
			StreamUtil.writeInt(os, this.counters[i]);
		StreamUtil.writeShort(os, (short) this.records.size);
		for (int i = 0; i < this.records.size; i++) {
			int[] rec = (int[]) this.records.items[i];
			for (int j = 0; j < rec.length; j++)
				StreamUtil.writeInt(os, rec[j]);
		}
	}

	/**
	 * With no active scenes and no resources, price and cost are zero and a full reset is forced.
	 */
	public final void resetStats(boolean full) {
		int i1, i2, i3;

		TownTile tile = screen.grid[this.position[1]][this.position[0]];
		long stamp;
		long tc;
		if ((screen.activeScenes != null ? screen.activeScenes.length : 0) + battle.resources.size == 0) {
			stamp = 0;
			tc = 0;
			full = true;
		} else {
			stamp = tile.getSellPrice();
			tc = tile.calcBaseCost();
		}

		i1 = 0;
		i2 = 12;
		i3 = 0;
		if (full) {
			i3 = 1;
		}
		this.status[0] = i1;
		this.status[1] = i2;
		this.status[2] = i3;
		this.status[3] = 0;
		this.income[0] = stamp;
		this.income[1] = tc;
		this.income[2] = 0;
	}

	public final boolean canHost(Staff cast) {
		return cast.canAccept(screen.grid[this.position[1]][this.position[0]]);
	}

	/**
	 * Moves the current cycle into previous and zeroes current; the old previous cycle is lost.
	 */
	public final void rotateSales() {
		for (int i = 0; i < this.sales[0].length; i++) {
			for (int j = 0; j < this.sales[0][i].length; j++) {
				this.sales[1][i][j] = this.sales[0][i][j];
				this.sales[0][i][j] = 0;
			}
		}
	}

	public final void addRevenue(int d) {
		this.sales[0][screen.colorTable.values[2]][1] += d;
		battle.history[2] += d;
		if (battle.history[2] > battle.history[5])
			battle.history[5] = battle.history[2];
	}

	/**
	 * Target 0 reads month cityPlan[2] from the previous cycle when it is 11, else from current,
	 * for type 2. It reads the limit for type 3, and 0 for other types. Unknown targets also give
	 * 0.
	 */
	public final int getValue(int target) {
		int result = 0;
		if (target == 0) {
			if (this.type == 2) {
				int va = battle.cityPlan[2] == 11 ? 1 : 0;
				result = this.sales[va][battle.cityPlan[2]][0];
			} else if (this.type == 3) {
				result = this.amounts[0];
			}
		} else if (target == 1) {
			result = this.amounts[3];
		} else if (target == 2) {
			result = this.amounts[2];
		} else if (target == 3) {
			result = this.amounts[4];
		}
		return result;
	}

	public final void findNeighbors() {
		// Type 2 looks for type 3 lots and every other type looks for type 2, within 4 tiles on
		// each axis.
		int targetType = this.type == 2 ? 3 : 2;
		Lot other;
		if (this.neighbors.size > 0)
			this.neighbors.clear();
		int x, y;
		for (int i = 0; i < battle.actors.size; i++) {
			other = (Lot) battle.actors.items[i];
			if (other.type == targetType) {
				x = Math.abs((this.position[0]) - other.position[0]);
				y = Math.abs((this.position[1]) - other.position[1]);
				if (x > 4 || y > 4) {
					;
				} else
					this.neighbors.add(other);
			}
		}
	}

	/**
	 * Each neighbor's amounts[6] gains this lot's price level at 120% when it is higher than the
	 * neighbor's, 60% when lower, or unchanged, plus jitter. For example, 1000 against a lower
	 * level gives 1200 plus randomInt(120) minus 60, while a value of 8 becomes 9.
	 */
	public final void spreadCompetition() {
		int val, tv, myseed;
		myseed = priceLevel(getValue(0));
		Lot other;
		for (int i = 0; i < this.neighbors.size; i++) {
			other = (Lot) this.neighbors.items[i];
			tv = priceLevel(other.getValue(0));
			val = myseed > tv ? myseed * 120 / 100 : (myseed < tv ? myseed * 60 / 100 : myseed);
			val += (val > 10 ? GameScreen.randomInt(val / 10) : 1) - val / 10 / 2;
			other.amounts[6] += val;
		}
	}

	/**
	 * Applies the same resets to stats 13 to 17 and to battle.stats 34 to 38.
	 */
	public final void resetState(int extent) {
		this.stats[13] = 6;
		this.stats[14] = this.stats[15];
		this.stats[16] += extent;
		this.stats[17] = 0;
		battle.stats[34] = 6;
		battle.stats[35] = battle.stats[36];
		battle.stats[37] += extent;
		battle.stats[38] = 0;
	}

	public final int computeScore() {
		int[] stats = screen.grid[this.position[1]][this.position[0]].getStats();
		int i;
		float result = 0;
		float seed = 0;
		for (i = 0; i < stats.length; i++) {
			seed += weights[i] * stats[i];
			result += weights[i];
		}
		// Any value below 1000 is passed with the range 0 to 1000 onto 0 to 700, and higher values
		// with 1000 to 5000 onto 700 to 1000.
		i = (int) (seed / result);
		return i < 1000 ? GameScreen.interpolate(i, 0, 1000, 0, 700, true)
				: GameScreen.interpolate(i, 1000, 5000, 700, 1000, true);
	}

	public final int getTier() {
		int i = this.computeScore();
		int result = 0;
		for (result = 0; result < thresholds.length - 1; result++) {
			if (i < thresholds[result])
				break;
		}
		if (result >= thresholds.length - 1)
			result = thresholds.length - 1;
		return result;
	}

	public final int getWorkers() {
		int i = this.computeScore();
		return GameScreen.interpolate(i, 0, 1000, 3, 32, false);
	}

	/**
	 * Drops the last digit and divides by 100, with a minimum of 3, then adds 3 per level above 1.
	 * For example, 2345 gives 23, or 26 at level 2, while 250 gives 2, raised to 3.
	 */
	public final int getRent() {
		int i1 = this.computeScore();
		int i = GameScreen.interpolate(i1, 0, 1000, 50, 7000, false);
		int i2 = (i - i % 10) / 100;
		i2 = i2 < 3 ? 3 : i2;

		return i2 + (this.levels[0] - 1) * 3;
	}

	public final int getUpkeep() {
		int i = this.computeScore();
		int result = GameScreen.easeInterpolate(10, 5000, 1000, i, -50);
		// Rounds down to a multiple of 10.
		return result -= result % 10;
	}

	/**
	 * Sets amounts[0] to amounts[1] with a ±10% spread. It then scales that by own tile income
	 * over the neighbors' average, clamped to 30 to 300 percent: own 150 against an average of 100
	 * gives 150%. An average of 0 or less leaves it at 100%.
	 */
	public final void computeLimit() {
		int i, i2;
		i2 = this.amounts[1] * 20 / 100;
		i2 = i2 > 0 ? GameScreen.randomInt(i2) - i2 / 2 : 0;
		this.amounts[0] = this.amounts[1] + i2;
		if (this.neighbors.size > 0) {
			Lot other;
			TownTile tile = screen.grid[this.position[1]][this.position[0]];
			int myseed = tile.getIncome();
			i2 = 0;
			for (i = 0; i < this.neighbors.size; i++) {
				other = (Lot) this.neighbors.items[i];
				tile = screen.grid[other.position[1]][other.position[0]];
				i2 += tile.getIncome();
			}
			i = i2 / this.neighbors.size;
			i = i > 0 ? GameScreen.clamp(myseed * 100 / i, 30, 300) : 100;
			this.amounts[0] = i * this.amounts[0] / 100;
		}
	}

	/**
	 * Sums resistances from adjacent grid tiles that have a target outside groups 7 and 8 and are
	 * not held by a type 3 lot. It then rescales by attractiveness and averages per counted tile.
	 * For example, resistances 30 and 50 with attractiveness 120 give demand 48 and weighted
	 * demand 480.
	 */
	public final void updateRating() {
		int j, i, i2;
		for (j = 0; j < this.demand.length; j++) {
			this.demand[j] = 0;
			this.weightedDemand[j] = 0;
		}
		i2 = 0;
		TownTile maptile;
		Unit mc;
		int x, y;
		for (j = 0; j < GameScreen.dirs4.length; j++) {
			x = this.position[0] + GameScreen.dirs4[j][0];
			y = this.position[1] + GameScreen.dirs4[j][1];
			if (x < 0 || x >= screen.grid[0].length || y < 0 || y >= screen.grid.length)
				continue;
			maptile = screen.grid[y][x];
			mc = maptile.getMapchipData().getTarget();
			if (mc == null || mc.getCellInfo().groupId == 7 || mc.getCellInfo().groupId == 8
					|| (maptile.occupant != null && maptile.occupant.type == 3))
				continue;
			for (i = 0; i < this.demand.length; i++) {
				this.demand[i] += mc.resistances[i];
				this.weightedDemand[i] += mc.resistances[i] * 10;
			}
			i2++;
		}
		this.customerCount = i2;
		// The count is interpolated over 0 to 30 onto 100 up to ratingCap.
		this.attractiveness = GameScreen.interpolate(i2, 0, 30, 100, ratingCap, true);
		if (i2 > 0) {
			for (j = 0; j < this.demand.length; j++) {
				this.demand[j] = this.demand[j] * this.attractiveness / 100 / i2;
				this.weightedDemand[j] = this.weightedDemand[j] * this.attractiveness / 100 / i2;
			}
		}
	}

	public int attractiveness;

	public int customerCount;

	public boolean dirty;
}
