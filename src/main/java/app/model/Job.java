package app.model;

import app.core.GameScreen;
import app.game.GameMessage;
import app.map.BattleScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

// Job record loaded from a tab-separated line, with a savable state.

public final class Job extends RecordBase {

	public static GameScreen world;
	public static BattleScreen rules;
	public String name;
	public int kind;
	public int waitTime;
	public String iconName;
	public int price;
	public int cost;
	public String label;
	public String tooltip;
	public int maxCount;
	public int duration;
	public int maxStamina;
	public int stamina;
	public int[] durationRange;
	public int level;
	public int speed;
	public int reward;
	public int chance;
	
	public int capacity;
	public int slotIndex;
	public int[][] slots;
	public int bonus;
	public int failCount;
	public int[] unlockCosts;
	public int stepCount;
	public int wage;
	public boolean wandering;
	public boolean finished;
	
	public static Job jobOne;
	public static Job jobTwo;
	public static Job jobThree;
	public static Job jobFour;
	public static Job jobFive;
	public static Job jobSix;
	public static Job jobSeven;
	
	// <BR><BR>Create a new job instance.
	public Job() {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
	}

	// <BR><BR>Loads data from a tab-separated string.
	public Job(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		// Columns are read in a fixed order, each consuming one index; a short line throws
		// ArrayIndexOutOfBoundsException and a non-numeric column throws NumberFormatException.
		String[] items = StringUtil.split(line, "\t",true,false);

		int[] x ;
		int[] y ;

		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		kind = Integer.parseInt(items[i++]);
		waitTime = Integer.parseInt(items[i++]);
		speed = Integer.parseInt(items[i++]);
		level = Integer.parseInt(items[i++]);
		capacity = Integer.parseInt(items[i++]);
		slotIndex = Integer.parseInt(items[i++]);
		x = StringUtil.splitInts(items[i++],"&");
		y = StringUtil.splitInts(items[i++],"&");
		// Slots pair x and y by index, so the second list needs at least as many entries as the
		// first; extra y entries are ignored.
		slots = new int[x.length][2];
		for (int j = 0; j < slots.length; j++) {
			slots[j][0] = x[j];
			slots[j][1] = y[j];
		}
		iconName = items[i++];
		price = Integer.parseInt(items[i++]);
		cost = Integer.parseInt(items[i++]);
		duration = Integer.parseInt(items[i++]);
		reward = Integer.parseInt(items[i++]);
		bonus = Integer.parseInt(items[i++]);
		durationRange = StringUtil.splitInts(items[i++],"&");
		wage = Integer.parseInt(items[i++]);
		chance = Integer.parseInt(items[i++]);
		unlockCosts = StringUtil.splitInts(items[i++],"&");
		maxCount = Integer.parseInt(items[i++]);
		maxStamina = Integer.parseInt(items[i++]);
		label = items[i++];
		tooltip = items[i++];
		flags = Integer.parseInt(items[i++]);

		// A freshly loaded job starts with full stamina.
		stamina = maxStamina;
	}

	
	// <BR><BR>Returns the given level as a percentage of the summed levels of the flagged events.
	public static int calcShare(Upgrade2 building, int level) {
		// The given level is clamped separately, so a negative argument counts as zero for the
		// given building.
		level = GameScreen.maxOf(level,0);

		// <BR><BR>Negative levels are clamped to zero.
		for (int i = 0; i < world.events.length; i++) {
			// This writes the clamped level back into the shared event, changing world state and
			// not just this sum.
			Upgrade2 s = world.events[i];
			s.level = GameScreen.maxOf(s.level,0);
		}

		int totalShare = 0;
		for (int i = 0; i < world.events.length; i++) {
			Upgrade2 s = world.events[i];
			// Only events with flag 8 and without flag 4 count toward the total.
			if (!BitUtil.has(s.flags, 8)) {
				continue;
			}
			if (BitUtil.has(s.flags, 4)) {
				continue;
			}

			// <BR><BR>The given building counts with the given level.
			if (s.entryId == building.entryId) {
				totalShare += level;
			} else {
				totalShare += s.level;
			}
		}

		int ret = 0;
		// A zero total returns 0 instead of dividing; otherwise levels 2, 3 and 5 with the
		// building at 5 give 5 * 100 / 10 = 50.
		if (totalShare != 0) {
			ret = GameScreen.maxOf(level * 100 / totalShare, 0);
		}

		return ret;
	}


	// <BR><BR>Rolls the wandering flag of every active job.
	public static void rollWandering() {
		GameScreen world = GameScreen.getInstance();
		for (int i = 0; i < world.heroes.length; i++) {
			Job who = world.heroes[i];
			// The flag is cleared first, so jobs in state 0 or 5 always end the roll as not
			// wandering.
			who.wandering = false;
			if (who.state == 0 || who.state == 5) {
				continue;
			}
			// The job's chance is compared against randomInt(100), so it acts as a percentage
			// roll.
			if (GameScreen.randomInt(100) < who.chance) {
				who.wandering = true;
			}
		}
	}


	// <BR><BR>Returns true if any runnable job has been activated.
	public static boolean anyActive() {
		boolean ret = false;
		GameScreen world = GameScreen.getInstance();
		for (int i = 0; i < world.heroes.length; i++) {
			Job who = world.heroes[i];
			if (who.isRunnable() && who.activated) {
				ret = true;
				break;
			}
		}
		return ret;
	}


	// <BR><BR>Computes the value of the given type for a level.
	public final int calcValue(int level, int type) {
		int value = 1;
		if (type == 0) {
			// Type 0 steps by level: 0-1 gives 1, 2-4 gives 2, 5 and up gives 3.
			if (level < 2) {
				value = 1;
			} else if (level < 5) {
				value = 2;
			} else {
				value = 3;
			}
		} else if (type == 1) {
			value = GameScreen.interpolate(level,0,6,30,100,true);
		} else if (type == 2) {
			value = GameScreen.interpolate(level,0,6,-20,-70,true);
		} else if (type == 3) {
			value =  rules.computeChance(this);
		} else if (type == 4) {
			value =  5 * level + 5;
		} else if (type == 5) {
			if (level < 3) {
				value = 1;
			} else if (level < 6) {
				value = 2;
			} else {
				value = 3;
			}
		} else if (type == 6) {
			value = 10 * level + 10;
		} else if (type == 7) {
			// Types 7 and 8 give the same result, e.g. level 2 gives -15.
			value = -5 * level - 5;
		} else if (type == 8) {
			value = -(5 * level + 5);
		} else if (type == 9) {
			value = 10 * level + 10;
		} else if (type == 10) {
			value = level + 3;
		} else if (type == 11) {
			value = level + 3;
		} else if (type == 12) {
			// <BR><BR>Random value between the interpolated lower and upper bounds.
			int x = GameScreen.interpolate(level,0,6,rangeTable[0][0],rangeTable[0][1],true);
			// The range is inclusive of both bounds; the lower bound moves from 10 to 70 and the
			// upper from 40 to 90 across levels 0 to 6.
			value = x + GameScreen.randomInt(GameScreen.interpolate(level,0,6,rangeTable[1][0],rangeTable[1][1],true) - x + 1);
		} else if (type == 13) {
			value =  GameScreen.interpolate(level,0,6,150,300,true);
		} else {
			// Unknown types yield 0.
			value = 0;
		}
		return value;
	}

	private final static int[][] rangeTable = {
			{10,70},	// <BR><BR>下限
			{40,90},	// <BR><BR>上限
			};
			
	// <BR><BR>Resets the job state.
	public final void reset() {
		state = 0;
		activated = false;
		stepCount = 0;
		wandering = false;
		failCount = 0;
		stamina = maxStamina;
		finished = false;


		if (BitUtil.has(flags,1)) {
			// Leaving state 0 sets activated, so it is cleared again after the start.
			setState(1);
			activated = false;
		}
	}


	// <BR><BR>Changes the job state.
	public final void setState(int s) {
		if (s == 3) {
			// Every entry into state 3 counts one failure, including repeated entries.
			failCount++;
		}

		if (s == 5 || s == 2 || s == 3) {
			stepCount = 0;
		}
		if (state == 0) {
			// Activated is only set here when leaving state 0 and is never cleared by this method.
			activated = true;
		}
		state = s;
		elapsed = 0;
	}


	// <BR><BR>Restores the job state.
	public final void loadState(InputStream is) throws IOException {
		// Fields must be read in the exact order saveState writes them.
		state = StreamUtil.readShort(is);
		activated = StreamUtil.readBoolean(is);
		stepCount = StreamUtil.readShort(is);
		wandering = StreamUtil.readBoolean(is);
		failCount = StreamUtil.readShort(is);
		stamina = StreamUtil.readShort(is);
		finished = StreamUtil.readBoolean(is);
	}


	// <BR><BR>Saves the job state.
	public final void saveState(OutputStream os) throws IOException {
		// Values are written as shorts, so anything outside the short range is truncated on save.
		StreamUtil.writeShort(os, (short)state);
		StreamUtil.writeBoolean(os, activated);
		StreamUtil.writeShort(os, (short)stepCount);
		StreamUtil.writeBoolean(os, wandering);
		StreamUtil.writeShort(os, (short)failCount);
		StreamUtil.writeShort(os, (short)stamina);
		StreamUtil.writeBoolean(os, finished);
	}

	// <BR><BR>Runs the events of the job when it starts.
	public final void activate() {

		if (kind == 2) {
			// Kind 2 sends message 126 once per slot with that slot's cursor and value, then ends
			// in state 3.
			world.runBlock(56,null,null);
			for (int i = 0; i < slots.length; i++) {
				GameMessage msg = new GameMessage(126);
				msg.cursor = world.cursors[slots[i][0]];
				msg.value = slots[i][1];
				world.sendMessage(msg);
			}

			setState(3);
		} else {
			// The other kinds run in state 3, where their effects read them (jobOne to jobSeven),
			// until the clock ends them after duration hours.
			if (kind != 3) {
				setState(3);
				return;
			}
			world.runBlock(58,iconName,null);
			int chance = rules.computeChance(this);
			// The message value starts at 0 when the roll falls below the chance; unless a handler
			// sets it nonzero, the branch below runs and state 5 is never reached.
			boolean takeDamage = GameScreen.randomInt(100) < chance ? false : true;
			GameMessage msg = new GameMessage(121);
			msg.source = this;
			msg.value = takeDamage ? 1 : 0;
			world.sendMessage(msg);
			// <BR><BR>The value may be changed by the message handlers.
			boolean failed = msg.value == 0;
			if (failed) {
				msg = new GameMessage(120);
				msg.source = this;
				world.sendMessage(msg);

				setState(3);

				// Capacity is used as a cursor index here; every grid tile whose template matches
				// it at tier 0 gets distributeHarvest.
				Building enemy = world.cursors[capacity].getTemplate();
				for (int i = 0; i < world.grid.length; i++) {
					for (int j = 0; j < world.grid[i].length; j++) {
						Building tpl = world.grid[i][j].getMapchipData();
						if (tpl.entryId == enemy.entryId && tpl.offset == 0) {
							rules.distributeHarvest(this, world.grid[i][j]);
						}
					}
				}

				return;
			}
		}
		setState(5);
	}


	// <BR><BR>Runs the events of the job when it is deactivated.
	public final void deactivate() {
		if (kind == 3) {
			String param = iconName + "\t" + world.colorTable.names[0];
			world.runBlock(59,param,null);
			// The list is walked backwards so remove does not skip the entry that shifts into
			// the freed slot.
			for (int i = rules.bulletList.size - 1; i >= 0; i--) {
				int[] e = (int[])rules.bulletList.items[i];
				if (e[0]  == entryId) {
					rules.bulletList.remove(i);
				}
			}
			for (int i = rules.eventQueue.size - 1; i >= 0; i--) {
				int[] e = (int[])rules.eventQueue.items[i];
				if (e[0]  == entryId) {
					rules.eventQueue.remove(i);
				}
			}

			setState(5);
		} else {
			// Every kind ends in state 5.
			setState(5);
		}
	}


	// <BR><BR>Interpolates the duration range by the level value.
	public final int rollDuration() {
		// Needs at least two entries in durationRange; the level value is interpolated over 0 to
		// 6.
		return GameScreen.interpolate(getLevelValue(),0,6,durationRange[0],durationRange[1],true);
	}

	public final int getLevelValue() {
		return rules.countItems(level);
	}
	// <BR><BR>Returns true if the job can run.
	public final boolean isRunnable() {
		// A job is not runnable in states 0 or 5, when flag 16 is set while config[14] is 0, or
		// while stamina is above zero.
		if ((this.state == 0 || this.state == 5) ||
				((BitUtil.has(flags,16) && rules.config[14] == 0)
			) || 
			((stamina > 0))
		) {
			return false;
		}

		if (this.kind == 2) {
			if (state == 4) {
				return false;
			}
			// Counts each slot unit's moves plus every mode-0 tile whose tile info is that unit; a
			// total above maxCount blocks the job.
			int cnt = 0;
			for (int i = 0; i < this.slots.length; i++) {
				Unit u = world.cursors[this.slots[i][0]];
				cnt += u.moves;
				for (int m = 0; m < world.grid.length; m++) {
					for (int n = 0; n < world.grid[m].length; n++) {
						if (world.grid[m][n].mode != 0) {
							continue;
						}
						Unit t = world.grid[m][n].getMapchipData().getTarget();
						if (t != null && t.entryId == u.entryId) {
							cnt++;
						}
					}
				}
			}
			if (cnt > this.maxCount) {
				return false;
			}
		}

		if (this.kind == 9) {
			if (state == 4) {
				return false;
			} else if (world.events[this.slotIndex].unlocked + 1 != this.waitTime) {
				return false;
			}
		} else if (this.kind == 10) {
			// Kinds 10 and 11 wait on jobSeven and jobSix being in state 0 or 1, so those statics
			// must be set before this is called.
			if (jobSeven.state != 1 && jobSeven.state != 0) {
				return false;
			}
		} else if (this.kind == 11) {
			if (jobSix.state != 1 && jobSix.state != 0) {
				return false;
			}
		}

		return true;
	}
}
