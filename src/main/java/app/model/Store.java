package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.TownTile;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Store extends RecordBase {

	public static GameScreen world;
	public static BattleScreen rules;

	// <BR><BR>The category names.
	public final static String[] categoryNames = new String[] {
			"飲食系",
			"販売系",
			"露天系",
			"展示系",
	};

	// <BR><BR>Level notation.
	public final static String[] levelNames = new String[] {
			"Lv1 小型店",
			"Lv2 中型店",
			"Lv3 大型店",
			"Lv4 超大型店",
			"Lv5 超豪華大型店",
	};

	public String name;
	public int tier;
	public int width;
	public int height;
	public int rentCost;
	public int reputation;
	public int baseRent;
	public int maintenance;
	public int capacity;
	public int upgradeCost;
	public int[][] sizeTable;
	public int openHour;
	public int catalogIndex;
	public int advertisement;
	public int queueLimit;
	public int[] itemPrices;
	public int kind;
	// <BR><BR>The store's size level, shown with levelNames; carried over into a new game.
	public int level;
	public int[] levelRange;
	public String[] itemNames;

	// <BR><BR>Create a new store instance.
	public Store() {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
	}

	// <BR><BR>Load a new store from a tab separated string.
	public Store(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		String[] items = StringUtil.split(line, "\t",true,false);

		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		tier = Integer.parseInt(items[i++]);
		width = Integer.parseInt(items[i++]);
		height = Integer.parseInt(items[i++]);
		openHour = Integer.parseInt(items[i++]);
		reputation = Integer.parseInt(items[i++]);
		rentCost = Integer.parseInt(items[i++]);
		catalogIndex = Integer.parseInt(items[i++]);
		advertisement = Integer.parseInt(items[i++]);
		queueLimit = Integer.parseInt(items[i++]);

		// Five name and price pairs follow as alternating columns, so ten columns are consumed
		// here.
		itemNames = new String[5];
		itemPrices = new int[5];
		for (int j = 0; j < itemNames.length; j++) {
			itemNames[j] = items[i++];
			itemPrices[j] = Integer.parseInt(items[i++]);
		}
		int[] sizes = StringUtil.splitInts(items[i++],"&");
		// Values are paired into rows, e.g. "1&2&3&4" gives {{1,2},{3,4}}; the count must be even
		// or the last write runs past the array.
		sizeTable = new int[sizes.length / 2][2];
		for (int j = 0; j < sizes.length; j++) {
			sizeTable[j / 2][j % 2] = sizes[j];
		}
		baseRent = Integer.parseInt(items[i++]);
		maintenance = Integer.parseInt(items[i++]);
		capacity = Integer.parseInt(items[i++]);
		upgradeCost = Integer.parseInt(items[i++]);
		// Kind 1 is a special store that opens exactly at levelRange[0]; kind 0 opens within the
		// range of town levels.
		kind = Integer.parseInt(items[i++]);
		levelRange = StringUtil.splitInts(items[i++],"&");
		flags = Integer.parseInt(items[i++]);
	}

	// <BR><BR>Weighted average of the tile stats, mapped onto the level thresholds.
	public final static int calcTierFromScore(TownTile tile) {
		int tier = 0;
		Building tpl = tile.getMapchipData();
		Unit info = tpl.getTarget();
		// A tile without tile info always yields tier 0.
		if (info != null) {
			int[] stats = tile.getActiveStats();
			float total = 0.0f;
			float totalWeight = 0.0f;
			for (int i = 0; i < stats.length; i++) {
				// The defense table acts as weights, e.g. weights {1,3} with stats {4,8} give (4 +
				// 24) / 4 = 7; it needs at least as many entries as the stats.
				total += info.defenseTable[i] * stats[i];
				totalWeight += info.defenseTable[i];
			}
			int power = (int)(total / totalWeight);
			int lvThreshold = 0;
			for (int i = 0; i < BattleScreen.levelCosts.length; i++) {
				lvThreshold = BattleScreen.levelCosts[i];
				// The first threshold above the power picks the tier; a power reaching every
				// threshold takes the last index.
				if (power < lvThreshold || i == BattleScreen.levelCosts.length - 1) {
					tier = i;
					break;
				}
			}

			// The tier is capped by the tile info's typeId.
			tier = GameScreen.clamp(tier,0,info.typeId);
		}
		return tier;
	}

	
	// <BR><BR>Each store form has its own entry in the store types.
	public final StoreType getType() {
		return world.storeTypes[entryId];
	}

		// <BR><BR>Resets the store state.
	public final void reset() {
		state = 0;
		activated = false;


		// With both flags set, the store ends in state 2, and the linked entry activates only once
		// because the second call starts from state 1.
		if (BitUtil.has(flags,2)) {
			setState(1);
			activated = false;
		}
		if (BitUtil.has(flags,1)) {
			setState(2);
			activated = false;
		}
	}


	// <BR><BR>Changes the store state.
	public final void setState(int s) {
		// Activated is only set when leaving state 0.
		if (state == 0 && s != 0) {
			activated = true;
		}

		// <BR><BR>Leaving the inactive state activates the linked entry.
		if (state == 0 && (s == 1 || s == 2)) {
			world.actorEntries[catalogIndex].activate();
		}
		state = s;
		elapsed = 0;
	}


	// <BR><BR>Restores the store state.
	public final void loadState(java.io.InputStream is) throws java.io.IOException {
		// Reads the same order saveState writes.
		state = StreamUtil.readShort(is);
		activated = StreamUtil.readBoolean(is);
	}


	// <BR><BR>Saves the store state.
	public final void saveState(java.io.OutputStream os) throws java.io.IOException {
		StreamUtil.writeShort(os, (short)state);
		StreamUtil.writeBoolean(os, activated);
	}

}
