/*
 * Unit records are parsed from a tab-separated line in a fixed column order and keep a small
 * savable state (state, activated, energy, moves, rest), which reset, startMove and the move
 * counters change. The static placeUnit methods stamp a unit's building footprint onto the shared
 * GameScreen grid, then refresh road shapes, tower weights and the lot. Static fields hold unit
 * references and switches shared by every caller.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.Lot;
import app.map.TownMap;
import app.map.TownTile;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Unit extends RecordBase {
	
	/**
	 * Each of these tables has four rows indexed by direction 0 to 3, and each row lists (dx, dy)
	 * cell offsets.
	 */
	public final static int[][][] sideNeighborOffsets = new int[][][] {
			{
		{ -1,1},
		{ 0,1},
		{ 1,1},
			},
			{
		{ 1,1},
		{ 1,0},
		{ 1,-1},
			},
			{
		{ 1,-1},
		{ 0,-1},
		{ -1,-1},
			},
			{
		{ -1,-1},
		{ -1,0},
		{ -1,1},
			},
	};

	public final static int[][][] straightOffsets = new int[][][] {
			{
		{ 0,1},
		{ 0,2},
			},
			{
		{ 1,0},
		{ 2,0},
			},
			{
		{ 0,-1},
		{ 0,-2},
			},
			{
		{ -1,0},
		{ -2,0},
			},
	};

	public final static int[][][] cornerOffsets = new int[][][] {
			{
		{ 1,0},
		{ 1,-1},
		{ 0,-1},
			},
			{
		{ 0,-1},
		{ -1,-1},
		{ -1,0},
			},
			{
		{ -1,0},
		{ -1,1},
		{ 0,1},
			},
			{
		{ 0,1},
		{ 1,1},
		{ 1,0},
			},
	};
	
	public static Unit playerUnit=null;
	public static Unit spawnUnit=null;
	public static Unit targetUnit=null;
	public static Unit lastUnit=null;
	public static ObjectList sharedList;
	public static GameScreen world;
	public static BattleScreen rules;

	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean cheatMode = false;


	public String name;
	public int typeId;
	public int unitIndex;
	public int locationIndex;
	public int[] defenseTable;
	public int[] attackRange;
	public int[] moveRange;
	public int[] skillIds;
	public int[] equipment;
	public int speed;
	public int attackPower;
	public int maxHealth;
	public int cooldown;
	public int[] buffs;
	public int energy;
	public int moves;
	public int rest;
	public int[] resistances;
	public int idleTicks;
	private int baseStat;

	// <BR><BR>Initialize a new unit instance.
	public Unit() {
		super();
		initDefaults();
	}
	
	// <BR><BR>Initialize a new unit instance from a tab-separated string.
	public Unit(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
		// initDefaults runs before maxHealth is parsed, so the moves value it sets here is still
		// 0.
		initDefaults();
		String[] items = StringUtil.split(line, "\t",true,false);

		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		unitIndex = Integer.parseInt(items[i++]);
		typeId = Integer.parseInt(items[i++]);
		locationIndex = Integer.parseInt(items[i++]);
		moveRange = StringUtil.splitInts(items[i++],"&");
		attackRange = StringUtil.splitInts(items[i++],"&");
		defenseTable = StringUtil.splitInts(items[i++],"&");
		baseStat = Integer.parseInt(items[i++]);
		speed = Integer.parseInt(items[i++]);
		attackPower = Integer.parseInt(items[i++]);
		maxHealth = Integer.parseInt(items[i++]);
		skillIds = StringUtil.splitInts(items[i++],"&");
		equipment = StringUtil.splitInts(items[i++],"&");
		buffs = StringUtil.splitInts(items[i++],"&");
		cooldown = Integer.parseInt(items[i++]);
		resistances = StringUtil.splitInts(items[i++],"&");
		flags = Integer.parseInt(items[i++]);

		// moves is set again now that maxHealth is known, so a freshly loaded unit starts with
		// moves equal to maxHealth.
		moves = maxHealth;
	}
	
	public static int[] lastCell = new int[2];

	/**
	 * This overload writes x and y into the shared scratchCell and passes a null lot on to the
	 * array overload.
	 */
	public static void placeUnit(int x, int y, Unit u, boolean force, int mode, int fid, boolean adv, boolean decorate) {
		scratchCell[0] = x;
		scratchCell[1] = y;
		placeUnit(scratchCell,u,force,mode,fid,null,adv,decorate);
	}

	private static int[] scratchCell = new int[2];
	
	// <BR><BR>Places the unit's shape on the map around the given cell.
	public static void placeUnit(int loc[], Unit u, boolean force, int mode, int fid, Lot lot, boolean adv, boolean decorate) {
		// The footprint offsets and frame indices both come from the template's shape and are read
		// in step, so offsets[i] pairs with chips[i].
		Building o = u.getTemplate();

		GameScreen world = GameScreen.getInstance();
		TownTile tile = world.grid[loc[1]][loc[0]];
		int[][] offsets = Building.footprintA[o.shape];
		int[] chips = Building.frameIndex[o.shape];
		for (int i = 0; i < offsets.length; i++) {
			int x = loc[0] + offsets[i][0];
			int y = loc[1] + offsets[i][1];
			// Footprint cells that fall off the grid are skipped, but the anchor cell itself must
			// be on the grid or the lookup above fails.
			if (x < 0 || x >= world.grid[0].length || y < 0 || y >= world.grid.length) {
				continue;
			}
			tile = world.grid[y][x];
			// With flag 128 set the tile keeps its current chip and only its occupant, item index,
			// mode and stats change.
			if (!BitUtil.has(u.flags,128)) {
				// The chip id is the unit's base index plus the frame for this footprint cell; for
				// example a base of 40 and frame 2 gives chip 42.
				tile.setMapchipId(u.locationIndex + chips[i]);
			}
			tile.occupant = null;

			tile.itemIndex = u.entryId;
			tile.setMode(mode);
			if (decorate) {
				tile.setStats(u.moveRange);
			}
		}


		// Road shapes are rebuilt only when force is set; tower weights are recounted on every
		// placement.
		if (force) {
			TownMap.updateRoadShapes();
		}
		BattleScreen.recountTowerWeights();

		Lot.create(fid, loc[0], loc[1], lot);

		// tile here is the last in-bounds footprint cell written, or the anchor cell if none were,
		// and it is raised by five updateLevel calls.
		if (adv) {
			for (int j =0; j < 5; j++) {
				tile.updateLevel();
			}
		}
	}

	private void initDefaults() {
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		energy = 10;
		moves = maxHealth;
		rest = 0;
		idleTicks=0;
	}

	public final void reset() {
		this.initDefaults();
		state = 0;
		activated = false;

		// Flag 1 starts the unit moving at reset, but activated is cleared afterwards so that
		// start does not count as an activation.
		if (BitUtil.has(flags, 1)) {
			this.startMove();
			activated = false;
		}
	}


	// <BR><BR>Restores the unit state.
	public final void loadState(java.io.InputStream is) throws java.io.IOException {
		// Fields must be read in the same order and widths that saveState writes them.
		state = StreamUtil.readShort(is);
		activated = StreamUtil.readBoolean(is);
		energy = StreamUtil.readShort(is);
		moves = StreamUtil.readShort(is);
		rest = StreamUtil.readShort(is);
	}


	// <BR><BR>Saves the unit state.
	public final void saveState(java.io.OutputStream os) throws java.io.IOException {
		// Each int is stored as a short, so values outside the 16-bit range do not survive a save.
		StreamUtil.writeShort(os, (short)state);
		StreamUtil.writeBoolean(os, activated);
		StreamUtil.writeShort(os, (short)energy);
		StreamUtil.writeShort(os, (short)moves);
		StreamUtil.writeShort(os, (short)rest);
	}

	/**
	 * Only a change into state 1 marks the unit activated and lifts moves from 0 to 1; calling it
	 * again in state 1 just restarts elapsed.
	 */
	public final void startMove() {
		if (state != 1) {
			this.activated = true;
			if (moves == 0) {
				incrementMoves();
			}
		}
		state = 1;
		elapsed = 0;
	}

	public final Upgrade2 getCellInfo() {
		return world.events[unitIndex];
	}

	public final Building getTemplate() {
			return world.nodes[locationIndex];
	}

	public final void incrementMoves() {
		// moves stays within 0 to 99 through these two methods.
		moves = GameScreen.minInt(moves + 1, 99);
	}

	public final void decrementMoves() {
		moves = GameScreen.maxOf(moves - 1, 0);
	}

	// <BR><BR>Returns the stat value; the player unit's is derived from the scene and resource counts.
	public final int computeStat() {
		int stat = baseStat;
		// playerUnit must be set before this is called, or the entryId read throws.
		if (entryId == playerUnit.entryId) {
			int start = 0;
			int end = 1000000;
			int iMax = 20;
			int peak = world.activeScenes.length + rules.resources.size;
			int cycle = -80;
			int x =  GameScreen.easeInterpolate(start, end, iMax, peak, cycle);
			// The eased value is rounded down to a whole thousand, so 123456 becomes 123000.
			stat = x - (x % 1000);
		}
		return stat;
	}

}
