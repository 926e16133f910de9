/*
 * Upgrade records are parsed from a tab-separated line in a fixed column order and keep a savable
 * state of state, activated and researched. reset can start a record in state 1 through flag 1,
 * and getRangeForProgress maps progress onto a pair of values in two linear segments.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Upgrade extends RecordBase {

	public static GameScreen world;
	public static BattleScreen rules;

	public String name;
	public String description;
	public int cost;
	public int category;
	public int progress;
	public int maxProgress;
	public int priority;
	public String effectName;
	public int[][] costTable;
	public int[][] bonusTable;
	
	public boolean researched;

	// <BR><BR>Shared result buffer of getRangeForProgress.
	private static int[] cachedCoords = new int[2];

	public static int getMaxLevel() {
		return 3;
	}

	// <BR><BR>Create an upgrade instance.
	public Upgrade() {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
	}

	// <BR><BR> Create upgrade instance from string
	public Upgrade(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		String[] items = StringUtil.split(line, "\t",true,false);

		// <BR><BR>set to field with split string
		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		description = items[i++];
		cost = Integer.parseInt(items[i++]);
		costTable = ShopMeta.parseMatrix(items[i++]);
		bonusTable = ShopMeta.parseMatrix(items[i++]);
		progress = Integer.parseInt(items[i++]);
		maxProgress = Integer.parseInt(items[i++]);
		category = Integer.parseInt(items[i++]);
		priority = Integer.parseInt(items[i++]);
		effectName = items[i++];
		flags = Integer.parseInt(items[i++]);
	}

	// <BR><BR>Resets the upgrade state.
	public final void reset() {
		state = 0;
		activated = false;
		researched = false;


		// This applies the state-1 change inline: the activated flag set on leaving state 0 is
		// cleared again, so a reset never leaves the upgrade activated.
		if (BitUtil.has(flags,1)) {
			if (state == 0) {
				activated = true;
			}
			state = 1;
			elapsed = 0;
			activated = false;
		}
	}

	// <BR><BR>Restores the upgrade state.
	public final void loadState(java.io.InputStream is) throws java.io.IOException {
		// The read order state, activated, researched must match saveState.
		state = StreamUtil.readShort(is);
		activated = StreamUtil.readBoolean(is);
		researched = StreamUtil.readBoolean(is);
	}


	// <BR><BR>Saves the upgrade state.
	public final void saveState(java.io.OutputStream os) throws java.io.IOException {
		StreamUtil.writeShort(os, (short)state);
		StreamUtil.writeBoolean(os, activated);
		StreamUtil.writeBoolean(os, researched);
	}


	private final static int[][] rangeTable = {
		{3,1},
		{8,2},
		{13,3},
	};

	// <BR><BR>Returns the pair interpolated from the progress value.
	public final int[] getRangeForProgress() {
		// Progress below 50 interpolates between rows 0 and 1; from 50 up, progress minus 50
		// interpolates between rows 1 and 2, so progress 50 starts the second segment with an
		// offset of 0.
		if (progress < 50) {
			cachedCoords[0] = GameScreen.interpolate(progress, 0, 50, rangeTable[0][0], rangeTable[1][0], true);
			cachedCoords[1] = GameScreen.interpolate(progress, 0, 50, rangeTable[0][1], rangeTable[1][1], true);
		} else {
			cachedCoords[0] = GameScreen.interpolate(progress - 50, 0, 50, rangeTable[1][0], rangeTable[2][0], true);
			cachedCoords[1] = GameScreen.interpolate(progress - 50, 0, 50, rangeTable[1][1], rangeTable[2][1], true);
		}
		// Every call overwrites this same static array, so a caller that keeps the pair across
		// calls must copy it first.
		return cachedCoords;
	}

}
