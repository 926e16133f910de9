/*
 * Models one town grid tile: eight stats, a level, a building chip id, and links to a Lot
 * (occupant) and a shop map (resident). Value, purchase cost, level growth, rating, income and
 * neighbour popularity are all derived by weighting the stats, squashing them piecewise onto
 * 0..1000 and mapping that onto ranges taken from the chip's target Unit. save stores occupant and
 * resident only as keys; load restores those keys but not the objects, so refreshReferences must
 * run after loading. tick advances per-tile mode timers, and both GameScreen and BattleScreen
 * singletons are captured at construction.
 */
package app.map;

import app.core.GameScreen;
import app.game.Controller;
import app.model.Building;
import app.model.Staff;
import app.model.Unit;
import app.model.Upgrade2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;

public final class TownTile {

	/**
	 * The weights sum to 1.0: stat 0 counts 0.7 and stats 4, 5 and 6 count 0.1 each.
	 */
	private static final float[] weightsLevel = { 0.7F, 0.0F, 0.0F, 0.0F, 0.1F, 0.1F, 0.1F, 0.0F};

	private static final float[] weightsValue = { 0.0F, 0.0F, 0.0F, 0.0F, 0.1F, 0.8F, 0.1F, 0.0F};

	/**
	 * Only stat 5 carries weight, so the weighted average in calcRating is just that stat.
	 */
	private static final float[] weightsRating = { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9F, 0.0F, 0.0F};

	public int mapchipId;
	private int[] stats;
	public int[] popularity;
	public int level;
	public Lot occupant;
	public GameMap resident;
	public int mode;
	public int timer;
	public int itemIndex;
	public int previousMapchipId;
	public int pendingValue;
	public boolean locked;
	/** Set each frame while a rival's entry stands on the tile. */
	public boolean occupied;
	public int[] bonuses;
	public int tally;
	public int lastRevenue;
	public int[] position;
	public int[] offset;
	/**
	 * Occupant and resident keys read by load and consumed by refreshReferences.
	 */
	private int savedOccupantType;
	private int savedOccupantId;
	private int savedResidentId;
	public GameScreen appData;
	private BattleScreen mapData;

	public TownTile() {
		popularity = new int[Staff.customerTypeNames.length];
		initialize();
		appData = GameScreen.getInstance();
		mapData = BattleScreen.getInstance();
		
	}

	public TownTile(int positionX, int positionY) {
		popularity = new int[Staff.customerTypeNames.length];
		initialize();
		appData = GameScreen.getInstance();
		mapData = BattleScreen.getInstance();
		position[0] = positionX;
		position[1] = positionY;
	}

	/**
	 * Sums, over every active scene, the squashed stat of the tile under that scene's currentStage
	 * lot. Stats below 1000 map 0..1000 onto 0..700 and higher ones map 1000..9999 onto 700..1000,
	 * so a stat of 1000 yields 700 on either branch. No active scenes gives 0, and each scene's
	 * currentStage must be non-null.
	 */
	public static int sumStatValue(int statIndex) {
		int total = 0;
		GameScreen screen = GameScreen.getInstance();
		int idx = 0;
		while (idx < screen.activeScenes.length) {
			Lot lot = screen.activeScenes[idx].currentStage;
			int stat = screen.grid[lot.position[1]][lot.position[0]].stats[statIndex];
			if (stat < 1000) {
				total = total + GameScreen.interpolate(stat, 0, 1000, 0, 700, true);
			} else {
				total = total + GameScreen.interpolate(stat, 1000, 9999, 700, 1000, true);
			}
			idx++;
		}

		return total;
	}

	private void initialize() {
		stats = new int[8];
		level = GameScreen.randomInt(11) + 5;
		occupant = null;
		resident = null;
		mode = 0;
		timer = 0;
		itemIndex = -1;
		mapchipId = 0;
		previousMapchipId = 0;
		pendingValue = 0;
		locked = false;
		bonuses = new int[8];
		tally = 0;
		lastRevenue = 0;
		position = new int[2];
		offset = new int[2];
	}

	/**
	 * Looks for a type 0, 2 or 3 lot on this tile. When one stands here, or isUpdate is set,
	 * income is summed from the income-enabled in-bounds neighbours from dirs4 and this tile is
	 * left out. Otherwise only this tile counts. Each tile adds level*10/100 in integer
	 * arithmetic, so level 15 adds 1 and level 9 adds 0.
	 */
	public final int calcIncome(boolean isUpdate) {
		boolean hasOccupant = false;
		int income = 0;
		int index = 0;

		while (index < mapData.actors.size) {
			Lot lot = (Lot) mapData.actors.items[index];
			if ((lot.type == 2 || lot.type == 3 || lot.type == 0)
					&& lot.position[0] == position[0] && lot.position[1] == position[1]) {
				hasOccupant = true;
				break;
			}
			index++;
		}

		if (hasOccupant || isUpdate) {
			income = 0;
			for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
				int nx = position[0] + GameScreen.dirs4[dir][0];
				int ny = position[1] + GameScreen.dirs4[dir][1];
				if (nx >= 0 && nx < appData.grid[0].length && ny >= 0
						&& ny < appData.grid.length) {
					TownTile neighbor = appData.grid[ny][nx];
					if (neighbor.isIncomeEnabled()) {
						income += neighbor.level * 10 / 100;
					}
				}
			}
		} else {
			if (isIncomeEnabled()) {
				income = level * 10 / 100;
			}
		}

		return income;
	}

	/**
	 * Rebuilds occupant and resident from the keys read by load. A lot matches on its type and its
	 * level field, and a shop map matches on its id. A key of -1 or a key with no match leaves the
	 * reference null.
	 */
	public final void refreshReferences() {
		int idx = 0;
		occupant = null;
		if (savedOccupantType != -1) {
			for (int i = 0; i < mapData.actors.size; i++) {
				Lot lot = (Lot) mapData.actors.items[i];
				if (lot.type == savedOccupantType && lot.level == savedOccupantId) {
					occupant = lot;
					break;
				}
			}
		}

		resident = null;
		if (savedResidentId != -1) {
			while (idx < appData.activeScenes.length) {
				if (appData.activeScenes[idx].id == savedResidentId) {
					resident = appData.activeScenes[idx];
					break;
				}
				idx++;
			}
		}
		// The shop map stands on its lot's tile.
		if (resident != null)
			resident.currentStage = occupant;
	}

	/**
	 * Switching mode always restarts the timer, which tick counts from.
	 */
	public final void setMode(int modeValue) {
		mode = modeValue;
		timer = 0;
	}

	/**
	 * Fields are read in exactly the order save writes them. The single-byte fields are
	 * sign-extended, so a saved -1 comes back as -1.
	 */
	public final void load(InputStream inputStream) throws IOException {
		for (int i = 0; i < stats.length; i++)
			stats[i] = (int) StreamUtil.readShort(inputStream);

		level = StreamUtil.readInt(inputStream);
		savedOccupantType = StreamUtil.readBytes(inputStream, 1)[0];
		savedOccupantId = (int) StreamUtil.readShort(inputStream);
		savedResidentId = StreamUtil.readBytes(inputStream, 1)[0];
		mode = StreamUtil.readBytes(inputStream, 1)[0];
		timer = StreamUtil.readInt(inputStream);
		itemIndex = (int) StreamUtil.readShort(inputStream);
		mapchipId = (int) StreamUtil.readShort(inputStream);
		previousMapchipId = (int) StreamUtil.readShort(inputStream);
	}

	/**
	 * Occupant and resident are written as type/level and id keys, with -1 standing for none.
	 * Stats and ids are narrowed to shorts or bytes, so values outside those ranges wrap.
	 */
	public final void save(OutputStream outputStream) throws IOException {
		for (int i = 0; i < stats.length; i++)
			StreamUtil.writeShort(outputStream, (short)stats[i]);

		StreamUtil.writeInt(outputStream, level);
		outputStream.write((byte)(occupant != null ? occupant.type : -1));
		StreamUtil.writeShort(outputStream, (short)(occupant != null ? occupant.level : -1));
		outputStream.write((byte)(resident != null ? resident.id : -1));
		outputStream.write((byte)mode);
		StreamUtil.writeInt(outputStream, timer);
		StreamUtil.writeShort(outputStream, (short)itemIndex);
		StreamUtil.writeShort(outputStream, (short)mapchipId);
		StreamUtil.writeShort(outputStream, (short)previousMapchipId);
	}

	/**
	 * Copies the first eight entries; statsIn must hold at least eight.
	 */
	public final void setStats(int[] statsIn) {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = statsIn[i];
		}
	}

	/**
	 * Gives 0 when BitUtil.has reports bit 2 in the building's flags, or when isUpdate is false
	 * and no scene is active. Otherwise calcValue is mapped from 0..10000 onto 30000..5000000 and
	 * tripled unless the target's group is 5 or 7. The result is rounded down to a multiple of
	 * 1000, so 123456 becomes 123000.
	 */
	public final long calcCost(boolean isUpdate) {
		long result = 0L;
		Building building = getMapchipData();
		if (!BitUtil.has(building.flags, 2) && (isUpdate || appData.activeScenes.length != 0)) {
			long costValue = GameScreen.interpolate(calcValue(), 0L, 10000L, 30000L, 5000000L, false);
			Unit unit = building.getTarget();
			if (unit != null) {
				Upgrade2 info = unit.getCellInfo();
				if (info.groupId != 7 && info.groupId != 5) {
					costValue *= 3L;
				}
			}
			result = costValue - costValue % 1000L;
		}
		return result;
	}

	/**
	 * The timer always advances, whatever the mode, and modes other than 1 to 3 only count.
	 */
	public final void tick() {
		timer++;
		if (mode != 0) {
			// Mode 1 lasts 200 ticks, but ends on the current tick once the chip's target Unit
			// lacks flag 32, because timer is forced to 200.
			if (mode == 1) {
				Unit unit = getMapchipData().getTarget();
				if (unit != null && !BitUtil.has(unit.flags, 32))
					timer = 200;

				if (timer >= 200)
					setMode(0);
			} else if (mode == 2) {
				// The wait is attackPower*subCell ticks of the cursor Unit. With itemIndex -1 the
				// rate is 0, so the mode ends on the first tick without running a block.
				Unit unit = itemIndex != -1 ? appData.cursors[itemIndex] : null;
				int rate = unit != null ? unit.attackPower * GameScreen.subCell : 0;
				if (timer >= rate) {
					setMode(0);
					Building building = getMapchipData();
					// On completion the camera moves onto this tile and block 37 runs with the
					// unit's name, but only when the building's offset is 0.
					if (unit != null && building.offset == 0) {
						appData.cameraController.cameraPos[0] = position[0];
						appData.cameraController.cameraPos[1] = position[1];
						appData.runBlock(37, unit.name, null);
					}
				}
			} else if (mode == 3) {
				Unit unit = itemIndex != -1 ? appData.cursors[itemIndex] : null;
				int rate = unit != null ? unit.attackPower * GameScreen.subCell : 0;
				if (timer >= rate) {
					setMode(0);
					Building building = getMapchipData();
					if (unit != null && building.offset == 0) {
						appData.cameraController.cameraPos[0] = position[0];
						appData.cameraController.cameraPos[1] = position[1];
						// Block 38 runs here in place of the block 37 that mode 2 uses.
						appData.runBlock(38, unit.name, null);
						return;
					}
				}
			}
		}
	}

	public final void setMapchipId(int id) {
		previousMapchipId = mapchipId;
		mapchipId = id;
	}

	/**
	 * A chip id of -1 maps to node 34. An index outside nodes is caught and logged, and null is
	 * returned.
	 */
	public final Building getMapchipData() {
		Building building = null;

		try {
			if (mapchipId == -1)
				building = appData.nodes[34];
			else
				building = appData.nodes[mapchipId];

		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println((new StringBuilder())
					.append("\u25A0MapchipTown.java mapchipDataId_ = ")
					.append(mapchipId)
					.append(", apdat_.mapchipTownData_.length = ")
					.append(appData.nodes.length)
					.toString());
		}
		return building;
	}

	public final int getIncome() {
		return calcIncome(false);
	}

	/**
	 * Target level comes from the weighted stats squashed to 0..1000 and mapped onto the Unit's
	 * equipment[0]..equipment[1], or onto 5..400 without a Unit. Stat 4, squashed the same way,
	 * maps inversely onto a divisor between 20 and 5, so a higher stat 4 closes the gap faster.
	 * With target 200, level 100 and divisor 20, delta is 5.
	 */
	public final void updateLevel() {
		float sum = 0.0F;
		float weight = 0.0F;
		for (int i = 0; i < stats.length; i++) {
			weight += weightsLevel[i];
			sum += (float)stats[i] * weightsLevel[i];
		}

		long statAvg = (int)(sum / weight);
		Unit unit = getMapchipData().getTarget();
		int scaled;
		if (statAvg < 1000L)
			scaled = (int)GameScreen.interpolate(statAvg, 0L, 1000L, 0L, 700L, true);
		else
			scaled = (int)GameScreen.interpolate(statAvg, 1000L, 9999L, 700L, 1000L, true);

		int target;
		if (unit != null)
			target = GameScreen.interpolate(scaled, 0, 1000, unit.equipment[0], unit.equipment[1], true);
		else
			target = GameScreen.interpolate(scaled, 0, 1000, 5, 400, true);

		int base = stats[4];
		if (base < 1000)
			base = GameScreen.interpolate(base, 0, 1000, 0, 700, false);
		else
			base = GameScreen.interpolate(base, 1000, 9999, 700, 1000, false);

		base = GameScreen.interpolate(base, 0, 1000, 20, 5, true);
		int freq = base;
		int delta = (target - level) / freq;
		// Level never falls here: at or above target it still rises by 1 on 30 of every 100 random
		// draws.
		if (delta <= 0) {
			if (GameScreen.randomInt(100) < 30)
				delta = 1;
			else
				delta = 0;
		}

		if (delta > 0)
			level += delta;

		// A Unit with a positive equipment[0] keeps the level at 10 or more.
		if (unit != null && unit.equipment[0] > 0 && level < 10)
			level = 10;
	}

	public final int calcValue() {
		float sum = 0.0F;
		float weight = 0.0F;
		for (int i = 0; i < stats.length; i++) {
			weight += weightsValue[i];
			sum += (float)stats[i] * weightsValue[i];
		}

		// Level joins the average with weight 0.5. With stat 5 at 1000, the rest zero and level
		// 100: (800 + 50) / 1.5 gives 566.
		long statAvg = (int)((sum + (float)level * 0.5F) / (0.5F + weight));
		int scaled;
		if (statAvg < 1000L)
			scaled = (int)GameScreen.interpolate(statAvg, 0L, 1000L, 0L, 700L, true);
		else
			scaled = (int)GameScreen.interpolate(statAvg, 1000L, 9999L, 700L, 1000L, true);

		Unit unit = getMapchipData().getTarget();
		if (unit != null)
			return GameScreen.interpolate(scaled, 0, 1000, unit.buffs[0], unit.buffs[1], true);
		else
			return GameScreen.interpolate(scaled, 0, 1000, 15, 1500, true);
	}

	/**
	 * Works like calcCost with a floor of 50000 instead of 30000 and no tripling. It needs at
	 * least one active scene whatever the caller.
	 */
	public final long calcBaseCost() {
		long result = 0L;
		Building building = getMapchipData();
		if (!BitUtil.has(building.flags, 2) && appData.activeScenes.length != 0) {
			long costValue = GameScreen.interpolate(calcValue(), 0L, 10000L, 50000L, 5000000L, false);
			result = costValue - costValue % 1000L;
		}
		return result;
	}

	public final long getSellPrice() {
		// With a value of 1500 this gives 1,600,000.
		return calcValue() * 1000 + 100000;
	}

	public final boolean isSpecial() {
		Unit unit = getMapchipData().getTarget();
		if (unit != null && unit.getCellInfo().groupId == 8)
			return true;
		else
			return false;
	}

	/**
	 * The lot's scores replace the tile's own stats only when both the shop map and the lot are
	 * linked.
	 */
	public final int[] getActiveStats() {
		if (resident != null && occupant != null)
			return occupant.scores;
		else
			return stats;
	}

	public final int[] getStats() {
		return stats;
	}

	/**
	 * Gives false when a type 2 or 3 lot occupies the tile, when there is no target Unit, or when
	 * the group is 7 to 10.
	 */
	public final boolean isIncomeEnabled() {
		boolean result = false;
		Unit unit = getMapchipData().getTarget();
		if (occupant != null && (occupant.type == 2 || occupant.type == 3))
			result = false;
		else if (unit != null) {
			int typeCode = unit.getCellInfo().groupId;
			if (typeCode == 7 || typeCode == 8 || typeCode == 9 || typeCode == 10)
				result = false;
			else
				result = true;
		}
		return result;
	}

	public final int calcRating() {
		int rating = 0;
		Unit unit = getMapchipData().getTarget();
		if (unit != null) {
			int[] activeStats = getActiveStats();
			float sum = 0.0F;
			float weight = 0.0F;
			// The loop runs over activeStats but indexes the eight weights, so activeStats must
			// not be longer than eight.
			for (int idx = 0; idx < activeStats.length; idx++) {
				sum += (float)activeStats[idx] * weightsRating[idx];
				weight += weightsRating[idx];
			}

			int wavg = (int)(sum / weight);
			int scaled;
			if (wavg < 1000)
				scaled = GameScreen.interpolate(wavg, 0, 1000, 0, 700, true);
			else
				scaled = GameScreen.interpolate(wavg, 1000, 9999, 700, 1000, true);

			rating = GameScreen.interpolate(scaled, 0, 1000, unit.skillIds[0], unit.skillIds[1], true);
		}

		return rating;
	}

	/**
	 * Adds the resistances of every in-bounds neighbour whose target is outside groups 7 and 8 and
	 * which holds no type 3 lot. count is then mapped from 0..30 onto a percentage from 100 to
	 * Lot.ratingCap, and each total is scaled by it and divided by count. With no qualifying
	 * neighbour everything stays 0.
	 */
	public final void updatePopularity() {
		for (int i = 0; i < popularity.length; i++)
			popularity[i] = 0;

		int count = 0;
		for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
			int nx = position[0] + GameScreen.dirs4[dir][0];
			int ny = position[1] + GameScreen.dirs4[dir][1];
			if (nx >= 0 && nx < appData.grid[0].length && ny >= 0
					&& ny < appData.grid.length) {
				TownTile tile = appData.grid[ny][nx];
				Unit unit = tile.getMapchipData().getTarget();
				if (unit != null && unit.getCellInfo().groupId != 7
						&& unit.getCellInfo().groupId != 8
						&& (tile.occupant == null || tile.occupant.type != 3)) {
					for (int j = 0; j < popularity.length; j++) {
						popularity[j] += unit.resistances[j];
					}

					count++;
				}
			}
		}

		int scaleLimit = GameScreen.interpolate(count, 0, 30, 100, Lot.ratingCap, true);
		if (count > 0) {
			for (int i = 0; i < popularity.length; i++) {
				popularity[i] = popularity[i] * scaleLimit / 100 / count;
			}
		}

		// Logs the neighbour count and each popularity value to standard output on every call.
		String debugText = (new StringBuilder())
				.append("\u25A0Store.java update_popular() \u5EFA\u8A2D\u6570 = ")
				.append(count)
				.append(", point = ")
				.toString();
		for (int i = 0; i < popularity.length; i++)
			debugText = (new StringBuilder()).append(debugText).append(popularity[i])
					.append(", ").toString();

		System.out.println(debugText);
	}
}
