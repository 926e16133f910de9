package app.map;

import app.core.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import kairo.android.engine.data.MapPoint;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import app.model.Staff;

/**
 * Holds the battle map state and writes it to, or reads it from, one flat binary stream; the load
 * order must match the save order exactly, since nothing in the stream is tagged.
 */
public final class BattleScreen {

	/**
	 * These points are static, so a load replaces them for every instance.
	 */
	public static GameScreen game;
	public static MapPoint cursorPoint;
	public static MapPoint extraB;
	public static MapPoint progressPos;

	public int[] buildingLevels;
	public int[][] cellGrid;
	public Staff currentChar;
	public ObjectList<int[]> unitList;
	public int[] config;
	public int[] flags;
	public ObjectList<int[]> armyList;
	public ObjectList<int[]> gridB;
	public ObjectList<Staff> activeUnits;
	public ObjectList<Staff> buildQueue;
	public ObjectList<int[]> eventQueue;
	public ObjectList<int[]> bulletList;
	public int[] colors;
	public int[] counters;
	public int[] attackCounts;
	public int[] angles;
	public long[] history;
	public int[] scores;
	public ObjectList<int[]> animations;
	public int[] counters2;
	public int mode;
	private int[][] firstPairs;
	private int[][] secondPairs;
	// Serial of the current staff as read from a save
	private int currentCharSerial;
	// Serials of the active units and the build queue as read from a save
	private int[] activeUnitSerials;
	private int[] buildQueueSerials;
	public int[] gridPosition;
	public int[] cellSizes;
	public ObjectList<MapObject> actors;
	public ObjectList<int[]> npcs;
	public int[] indices;
	public ObjectList<int[]> flagManager;
	public ObjectList<MapPoint> landingZones;
	public int flagsLow;
	public int flagsHigh;
	public int[] stats;
	public int[][][] cellFlags;
	public boolean eulPath;
	public int[] cityPlan;
	public ObjectList<int[]> combatLog;
	public ObjectList<int[]> worldActions;
	public ObjectList<int[]>[] actionGroups;
	public int[] slotValues;
	public long[] timers;
	public ObjectList<int[]>[] buffs;
	public ObjectList<MapObject>[] layers;
	public boolean paused;
	public boolean armed;

	/**
	 * Fixed arrays are written without a length, so each one must have the same length on save and
	 * load. Lists are written as a short count followed by their records.
	 */
	public final void save(OutputStream out) throws IOException {
		// Only values in short range round-trip; larger modes come back truncated.
		StreamUtil.writeShort(out, (short) mode);
		for (int i = 0; i < gridPosition.length; i++) {
			StreamUtil.writeInt(out, gridPosition[i]);
		}
		for (int i = 0; i < cellSizes.length; i++) {
			StreamUtil.writeShort(out, (short) cellSizes[i]);
		}
		// Counts are written as shorts, so a list with more than 32767 items would be read back
		// with a negative count.
		StreamUtil.writeShort(out, (short) actors.size);
		for (int i = 0; i < actors.size; i++) {
			((MapObject) actors.items[i]).writeTo(out);
		}
		StreamUtil.writeShort(out, (short) npcs.size);
		for (int i = 0; i < npcs.size; i++) {
			// Each record is written at its own length, but load reads 11 ints per NPC, so records
			// must be exactly that long.
			int[] k = (int[]) npcs.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		for (int i = 0; i < indices.length; i++) {
			StreamUtil.writeInt(out, indices[i]);
		}
		StreamUtil.writeShort(out, (short) flagManager.size);
		for (int i = 0; i < flagManager.size; i++) {
			int[] k = (int[]) flagManager.items[i];
			// Only the first two entries are saved, each truncated to a short.
			StreamUtil.writeShort(out, (short) k[0]);
			StreamUtil.writeShort(out, (short) k[1]);
		}
		StreamUtil.writeShort(out, (short) landingZones.size);
		for (int i = 0; i < landingZones.size; i++) {
			StreamUtil.writeMapPoint(out, (MapPoint) landingZones.items[i]);
		}
		StreamUtil.writeInt(out, flagsLow);
		StreamUtil.writeInt(out, flagsHigh);
		for (int i = 0; i < stats.length; i++) {
			StreamUtil.writeInt(out, stats[i]);
		}
		for (int i = 0; i < cellFlags.length; i++) {
			for (int j = 0; j < cellFlags[i].length; j++) {
				for (int l = 0; l < cellFlags[i][j].length; l++) {
					StreamUtil.writeInt(out, cellFlags[i][j][l]);
				}
			}
		}
		StreamUtil.writeBoolean(out, eulPath);
		for (int i = 0; i < cityPlan.length; i++) {
			StreamUtil.writeInt(out, cityPlan[i]);
		}
		StreamUtil.writeShort(out, (short) combatLog.size);
		for (int i = 0; i < combatLog.size; i++) {
			// Load reads 7 ints per combat log record.
			int[] k = (int[]) combatLog.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		StreamUtil.writeShort(out, (short) worldActions.size);
		for (int i = 0; i < worldActions.size; i++) {
			// Load reads 4 ints per world action and 4 per action group record.
			int[] k = (int[]) worldActions.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		// A short marker of 0 means present and -1 means null, so null can be restored without a
		// length.
		StreamUtil.writeShort(out, (short) (actionGroups != null ? 0 : -1));
		if (actionGroups != null) {
			StreamUtil.writeShort(out, (short) actionGroups.length);
			for (int row = 0; row < actionGroups.length; row++) {
				StreamUtil.writeShort(out, (short) actionGroups[row].size);
				for (int i = 0; i < actionGroups[row].size; i++) {
					int[] k = (int[]) actionGroups[row].items[i];
					for (int j = 0; j < k.length; j++) {
						StreamUtil.writeInt(out, k[j]);
					}
				}
			}
		}
		for (int i = 0; i < slotValues.length; i++) {
			StreamUtil.writeInt(out, slotValues[i]);
		}
		for (int i = 0; i < timers.length; i++) {
			StreamUtil.writeLong(out, timers[i]);
		}
		StreamUtil.writeShort(out, (short) (buffs != null ? 0 : -1));
		if (buffs != null) {
			StreamUtil.writeShort(out, (short) buffs.length);
			for (int row = 0; row < buffs.length; row++) {
				StreamUtil.writeShort(out, (short) buffs[row].size);
				for (int i = 0; i < buffs[row].size; i++) {
					// Load reads 9 ints per buff record.
					int[] k = (int[]) buffs[row].items[i];
					for (int j = 0; j < k.length; j++) {
						StreamUtil.writeInt(out, k[j]);
					}
				}
			}
		}
		// The layer count is not written; loading reads exactly two pair tables
		StreamUtil.writeShort(out, (short) (layers != null ? 0 : -1));
		// The stream stays aligned only while there are exactly two layer rows. Only x and y are
		// kept, as shorts.
		if (layers != null) {
			for (int row = 0; row < layers.length; row++) {
				StreamUtil.writeShort(out, (short) layers[row].size);
				for (int i = 0; i < layers[row].size; i++) {
					MapObject k = (MapObject) layers[row].items[i];
					StreamUtil.writeShort(out, (short) k.x);
					StreamUtil.writeShort(out, (short) k.y);
				}
			}
		}
		StreamUtil.writeBoolean(out, paused);
		StreamUtil.writeBoolean(out, armed);
		for (int i = 0; i < buildingLevels.length; i++) {
			StreamUtil.writeInt(out, buildingLevels[i]);
		}
		for (int i = 0; i < cellGrid.length; i++) {
			for (int j = 0; j < cellGrid[i].length; j++) {
				StreamUtil.writeInt(out, cellGrid[i][j]);
			}
		}
		// -1 stands for no current staff; a serial must fit in a short.
		StreamUtil.writeShort(out, (short) (currentChar != null ? currentChar.serial : -1));
		StreamUtil.writeShort(out, (short) unitList.size);
		for (int i = 0; i < unitList.size; i++) {
			// Load reads 8 ints per unit record and per gridB record, 1 per army record, and 5 per
			// event or bullet record.
			int[] k = (int[]) unitList.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		for (int i = 0; i < config.length; i++) {
			StreamUtil.writeInt(out, config[i]);
		}
		for (int i = 0; i < flags.length; i++) {
			StreamUtil.writeInt(out, flags[i]);
		}
		StreamUtil.writeShort(out, (short) armyList.size);
		for (int i = 0; i < armyList.size; i++) {
			int[] k = (int[]) armyList.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		StreamUtil.writeShort(out, (short) gridB.size);
		for (int i = 0; i < gridB.size; i++) {
			int[] k = (int[]) gridB.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		StreamUtil.writeShort(out, (short) activeUnits.size);
		for (int i = 0; i < activeUnits.size; i++) {
			StreamUtil.writeShort(out, (short) ((Staff) activeUnits.items[i]).serial);
		}
		StreamUtil.writeShort(out, (short) buildQueue.size);
		for (int i = 0; i < buildQueue.size; i++) {
			StreamUtil.writeShort(out, (short) ((Staff) buildQueue.items[i]).serial);
		}
		StreamUtil.writeShort(out, (short) eventQueue.size);
		for (int i = 0; i < eventQueue.size; i++) {
			int[] k = (int[]) eventQueue.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		StreamUtil.writeShort(out, (short) bulletList.size);
		for (int i = 0; i < bulletList.size; i++) {
			int[] k = (int[]) bulletList.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeInt(out, k[j]);
			}
		}
		for (int i = 0; i < colors.length; i++) {
			StreamUtil.writeInt(out, colors[i]);
		}
		for (int i = 0; i < counters.length; i++) {
			StreamUtil.writeInt(out, counters[i]);
		}
		for (int i = 0; i < attackCounts.length; i++) {
			StreamUtil.writeInt(out, attackCounts[i]);
		}
		for (int i = 0; i < angles.length; i++) {
			StreamUtil.writeInt(out, angles[i]);
		}
		for (int i = 0; i < history.length; i++) {
			StreamUtil.writeLong(out, history[i]);
		}
		for (int i = 0; i < scores.length; i++) {
			StreamUtil.writeInt(out, scores[i]);
		}
		StreamUtil.writeShort(out, (short) animations.size);
		for (int i = 0; i < animations.size; i++) {
			// Animation records are written as shorts and read back as two-element arrays.
			int[] k = (int[]) animations.items[i];
			for (int j = 0; j < k.length; j++) {
				StreamUtil.writeShort(out, (short) k[j]);
			}
		}
		for (int i = 0; i < counters2.length; i++) {
			StreamUtil.writeInt(out, counters2[i]);
		}
		StreamUtil.writeMapPoint(out, cursorPoint);
		StreamUtil.writeMapPoint(out, extraB);
		StreamUtil.writeMapPoint(out, progressPos);
	}

	/**
	 * Reads fields in the same order as save. Fixed arrays must already exist at the length they
	 * had when saved.
	 */
	public final void load(InputStream in) throws IOException {
		mode = StreamUtil.readShort(in);
		for (int i = 0; i < gridPosition.length; i++) {
			gridPosition[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < cellSizes.length; i++) {
			cellSizes[i] = StreamUtil.readShort(in);
		}
		int xCount = StreamUtil.readShort(in);
		// Lists are cleared first so a load replaces their contents rather than adding to them.
		if (actors.size > 0) {
			actors.clear();
		}
		for (int i = 0; i < xCount; i++) {
			// The coordinates given here are placeholders that readFrom overwrites.
			MapObject k = new MapObject(0, 0, 0);
			k.readFrom(in);
			actors.add(k);
		}
		xCount = StreamUtil.readShort(in);
		if (npcs.size > 0) {
			npcs.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[11];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			npcs.add(k);
		}
		for (int i = 0; i < indices.length; i++) {
			indices[i] = StreamUtil.readInt(in);
		}
		xCount = StreamUtil.readShort(in);
		if (flagManager.size > 0) {
			flagManager.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[2];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readShort(in);
			}
			flagManager.add(k);
		}
		xCount = StreamUtil.readShort(in);
		if (landingZones.size > 0) {
			landingZones.clear();
		}
		for (int i = 0; i < xCount; i++) {
			MapPoint k = StreamUtil.readMapPoint(in);
			landingZones.add(k);
		}
		flagsLow = StreamUtil.readInt(in);
		flagsHigh = StreamUtil.readInt(in);
		for (int i = 0; i < stats.length; i++) {
			stats[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < cellFlags.length; i++) {
			for (int j = 0; j < cellFlags[i].length; j++) {
				for (int l = 0; l < cellFlags[i][j].length; l++) {
					cellFlags[i][j][l] = StreamUtil.readInt(in);
				}
			}
		}
		eulPath = StreamUtil.readBoolean(in);
		for (int i = 0; i < cityPlan.length; i++) {
			cityPlan[i] = StreamUtil.readInt(in);
		}
		xCount = StreamUtil.readShort(in);
		if (combatLog.size > 0) {
			combatLog.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[7];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			combatLog.add(k);
		}
		xCount = StreamUtil.readShort(in);
		if (worldActions.size > 0) {
			worldActions.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[4];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			worldActions.add(k);
		}
		// The count that follows the marker sets the number of groups.
		if (StreamUtil.readShort(in) != -1) {
			actionGroups = new ObjectList[StreamUtil.readShort(in)];
			for (int row = 0; row < actionGroups.length; row++) {
				actionGroups[row] = new ObjectList<>();
				int groupCount = StreamUtil.readShort(in);
				for (int i = 0; i < groupCount; i++) {
					int[] k = new int[4];
					for (int j = 0; j < k.length; j++) {
						k[j] = StreamUtil.readInt(in);
					}
					actionGroups[row].add(k);
				}
			}
		}
		for (int i = 0; i < slotValues.length; i++) {
			slotValues[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < timers.length; i++) {
			timers[i] = StreamUtil.readLong(in);
		}
		// Set to null first so a -1 marker leaves no buffs from the previous state.
		buffs = null;
		if (StreamUtil.readShort(in) != -1) {
			buffs = new ObjectList[StreamUtil.readShort(in)];
			for (int row = 0; row < buffs.length; row++) {
				buffs[row] = new ObjectList<>();
				int groupCount = StreamUtil.readShort(in);
				for (int i = 0; i < groupCount; i++) {
					int[] k = new int[9];
					for (int j = 0; j < k.length; j++) {
						k[j] = StreamUtil.readInt(in);
					}
					buffs[row].add(k);
				}
			}
		}
		layers = null;
		firstPairs = null;
		secondPairs = null;
		// Layers are saved as x/y pairs and loaded into two pair tables
		if (StreamUtil.readShort(in) != -1) {
			for (int row = 0; row < 2; row++) {
				int pairCount = StreamUtil.readShort(in);
				if (row == 0) {
					int[] dims = {pairCount, 2};
					// Builds a pairCount by 2 table, one row per saved x/y pair.
					firstPairs = (int[][]) Array.newInstance(int.class, dims);
					for (int i = 0; i < pairCount; i++) {
						firstPairs[i][0] = StreamUtil.readShort(in);
						firstPairs[i][1] = StreamUtil.readShort(in);
					}
				} else {
					int[] dims = {pairCount, 2};
					secondPairs = (int[][]) Array.newInstance(int.class, dims);
					for (int i = 0; i < pairCount; i++) {
						secondPairs[i][0] = StreamUtil.readShort(in);
						secondPairs[i][1] = StreamUtil.readShort(in);
					}
				}
			}
		}
		paused = StreamUtil.readBoolean(in);
		armed = StreamUtil.readBoolean(in);
		for (int i = 0; i < buildingLevels.length; i++) {
			buildingLevels[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < cellGrid.length; i++) {
			for (int j = 0; j < cellGrid[i].length; j++) {
				cellGrid[i][j] = StreamUtil.readInt(in);
			}
		}
		currentCharSerial = StreamUtil.readShort(in);
		xCount = StreamUtil.readShort(in);
		if (unitList.size > 0) {
			unitList.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[8];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			unitList.add(k);
		}
		for (int i = 0; i < config.length; i++) {
			config[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = StreamUtil.readInt(in);
		}
		xCount = StreamUtil.readShort(in);
		if (armyList.size > 0) {
			armyList.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[1];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			armyList.add(k);
		}
		xCount = StreamUtil.readShort(in);
		if (gridB.size > 0) {
			gridB.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[8];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			gridB.add(k);
		}
		// A negative count here makes the array allocation throw, unlike the list loops, which
		// simply read nothing.
		activeUnitSerials = new int[StreamUtil.readShort(in)];
		for (int i = 0; i < activeUnitSerials.length; i++) {
			activeUnitSerials[i] = StreamUtil.readShort(in);
		}
		buildQueueSerials = new int[StreamUtil.readShort(in)];
		for (int i = 0; i < buildQueueSerials.length; i++) {
			buildQueueSerials[i] = StreamUtil.readShort(in);
		}
		xCount = StreamUtil.readShort(in);
		if (eventQueue.size > 0) {
			eventQueue.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[5];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			eventQueue.add(k);
		}
		xCount = StreamUtil.readShort(in);
		if (bulletList.size > 0) {
			bulletList.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[5];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readInt(in);
			}
			bulletList.add(k);
		}
		for (int i = 0; i < colors.length; i++) {
			colors[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < attackCounts.length; i++) {
			attackCounts[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < angles.length; i++) {
			angles[i] = StreamUtil.readInt(in);
		}
		for (int i = 0; i < history.length; i++) {
			history[i] = StreamUtil.readLong(in);
		}
		for (int i = 0; i < scores.length; i++) {
			scores[i] = StreamUtil.readInt(in);
		}
		xCount = StreamUtil.readShort(in);
		if (animations.size > 0) {
			animations.clear();
		}
		for (int i = 0; i < xCount; i++) {
			int[] k = new int[2];
			for (int j = 0; j < k.length; j++) {
				k[j] = StreamUtil.readShort(in);
			}
			animations.add(k);
		}
		for (int i = 0; i < counters2.length; i++) {
			counters2[i] = StreamUtil.readInt(in);
		}
		cursorPoint = StreamUtil.readMapPoint(in);
		extraB = StreamUtil.readMapPoint(in);
		progressPos = StreamUtil.readMapPoint(in);
		// Needs stats to be read first and to hold at least 16 entries; stats[15] picks the audio
		// source.
		game.resources.position = game.audioSources[stats[15]];
		// Refresh runs only after every field has been read.
		for (int i = 0; i < actors.size; i++) {
			((MapObject) actors.items[i]).refresh();
		}
	}
}
