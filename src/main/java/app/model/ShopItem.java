/*
 * Shop items are parsed from long tab-separated rows and carry per-item progress: state, level,
 * pending level, count, bonus and elapsed ticks. reset and restart set that progress back,
 * setActiveAt and decreaseLevel change the level, and readState and writeState save and restore it
 * in one fixed binary layout. The cost and value helpers feed levels into GameScreen's
 * interpolation functions. displayStats picks the strongest attribute effect for display, and
 * rankAgainst compares two items by their counter ids, extra ids and rank.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class ShopItem extends RecordBase {

	 public String name;
	 public int kind;
	 public int slot;
	 public int rank;
	 public int[] effectIds;
	 public int[] counterIds;
	 public int[] extraIds;
	 public String description;
	 private int costBase;
	 private int baseValue;
	 public int[][] attributes;
	 public int speed;
	 public int requirement;
	 public int category;
	 public int tier;
	 public int rate;
	 public int lifeTime;
	 public int bonusValue;
	 public int cooldown;
	 public int[] requiredIds;
	 public int currentLevel;
	 public int upgradeLimit;
	 public int[] bonusStats;
	 
	 
	 public static GameScreen engine;
	 public static BattleScreen resources;
	 

	 /**
	  * Allocates the same buffers as the parsing constructor but leaves every parsed field at its
	  * default.
	  */
	 public ShopItem()
	 {
		 bonusStats = new int[3];
		 displayLines = new String[2];
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
	 }
	 
	 // Parses one tab-separated record; attribute pairs and id lists are '&'-separated.
	 public ShopItem(String data)
	 {
		 bonusStats = new int[3];
		 displayLines = new String[2];
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
		 
		 String[] tokens = StringUtil.split(data, "\t", true, false);
		 int cur = 0;
		 entryId = Integer.parseInt(tokens[cur++]);
		 name = tokens[cur++];
		 category = Integer.parseInt(tokens[cur++]);
		 kind = Integer.parseInt(tokens[cur++]);
		 tier = Integer.parseInt(tokens[cur++]);
		 requirement = Integer.parseInt(tokens[cur++]);
		 bonusValue = Integer.parseInt(tokens[cur++]);
		 int[] raw = StringUtil.splitInts(tokens[cur++], "&");
		 // The list must hold an even count of values: it becomes {start, end} pairs, so "1&5&2&9"
		 // gives {{1, 5}, {2, 9}}.
		 attributes = new int[raw.length / 2][2];
		 for (int i = 0; i < raw.length; i++)
		 {
			 attributes[i / 2][i % 2] = raw[i];
		 }
		 upgradeLimit = Integer.parseInt(tokens[cur++]);
		 baseLevel = Integer.parseInt(tokens[cur++]);
		 costRate = Integer.parseInt(tokens[cur++]);
		 rate = Integer.parseInt(tokens[cur++]);
		 speed = Integer.parseInt(tokens[cur++]);
		 baseValue = Integer.parseInt(tokens[cur++]);
		 // Three consecutive integer columns fill bonusStats in order.
		 for (int i = 0; i < bonusStats.length; i++)
		 {
			 bonusStats[i] = Integer.parseInt(tokens[cur++]);
		 }
		 effectIds = StringUtil.splitInts(tokens[cur++], "&");
		 slot = Integer.parseInt(tokens[cur++]);
		 rank = Integer.parseInt(tokens[cur++]);
		 counterIds = StringUtil.splitInts(tokens[cur++], "&");
		 extraIds = StringUtil.splitInts(tokens[cur++], "&");
		 costBase = Integer.parseInt(tokens[cur++]);
		 lifeTime = Integer.parseInt(tokens[cur++]);
		 cooldown = Integer.parseInt(tokens[cur++]);
		 description = tokens[cur++];
		 requiredIds = StringUtil.splitInts(tokens[cur++], "&");
		 flags = Integer.parseInt(tokens[cur++]);
	 }
	 
	 
	 
	 	/**
	 	 * The level that reset restores into currentLevel.
	 	 */
	 	public int baseLevel;
	 	public int costRate;
	    /**
	     * Set to upgradeLimit by reset.
	     */
	    public int pendingLevel; 
	    /**
	     * Used as the level in displayStats and as the loop bound in totalCost; reset sets it to
	     * 1.
	     */
	    public int count; 
	    public int bonus; 
	    public long elapsedTicks; 
	    public int spare; 
	    public int power; 

	 public static final String[] shopNames = {
		"购买经营商品", "购买装备品", "购买强化道具", "出售所有物"
	};
	 public static final String[] equipNames = {
		"经营商品", "装备品", "强化道具"
	};
	 public static final int[][] upgradeTable = {
		{1, 500000}, {5, 2000000}, {10, 3500000}, {50, 15000000}, {100, 25000000}, {300, 60000000}, {500, 75000000}
	};
	 public static final String[] currencyNames = {
		"设备", "道具", "钱", "EXP"
	};
	 public static final int[] levelOrder = { 4, 3, 2, 1, 0 };
	                                               
	 public static final int[] slotIds = { 12, 13, 14 };                                        
	 public static final int[] maxLevels = { 1, 2, 4, 6, 8, 10 };                                     
	 public static final int[] priceSteps = { 0, 50000, 200000, 1000000, 5000000, 10000000 };                                
	 public static final int[][] slotGroups = { { 2, 3, 4 }, { 1, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };                              
	 public static final int[] tierTable = {                                                    
	     0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 6, 6                 
	 };                                    
	 public static final int[] offsets = { 0, 1, -1, 2, 3 }; 

	 public String[] displayLines; 
	 public static ObjectList iconA; 
	 public static ObjectList iconB; 
	 public static ObjectList iconC; 

	 /**
	  * Level 0 or below costs 0, and totalCost adds this up once for each level below count.
	  */
	 public static int costFor(int level)
	 {
	     if (level <= 0)
	     {
	         return 0;
	     }
	     return GameScreen.easeInterpolate(500, 15000, 99, level, -80);
	 }

	 /**
	  * Every non-zero level gives the same result: baseValue times 1, 10 or 100 by tier, then
	  * divided by 40 with integer division. For example, baseValue 80 at tier 1 gives 800 / 40 =
	  * 20, and level 0 returns baseValue unscaled.
	  */
	 public final int valueAt(int level)
	 {
	     if (level == 0)
	     {
	         return baseValue;
	     }
	     int result = baseValue;
	     if (tier == 1)
	     {
	         result *= 10;
	     }
	     else if (tier == 2)
	     {
	         result *= 100;
	     }
	     return result / 40;
	 }
	 
	 /**
	  * targetId is a bit mask of kinds; a badge matches when it is in a non-zero state, has a
	  * level above 0, is activated and has bit 1 << kind set, so kind 2 matches mask bit 4.
	  */
	 public static boolean hasActiveFor(int targetId)
	 {
	     boolean found = false;
	     GameScreen app = GameScreen.getInstance();
	     for (int i = 0; i < app.badges.length; i++)
	     {
	         ShopItem item = app.badges[i];
	         if (item.state != 0 && item.currentLevel > 0)
	         {
	             if (item.activated)
	             {
	                 if (BitUtil.has(targetId, 1 << item.kind))
	                 {
	                     found = true;
	                     break;
	                 }
	             }
	         }
	     }
	     return found;
	 }

	 /**
	  * Interpolates between the idx-th attribute pair, from level 1 to level 99; idx must be below
	  * the number of pairs.
	  */
	 public final int effectAt(int idx, int level)
	 {
	     return GameScreen.interpolate(level, 1, 99, attributes[idx][0], attributes[idx][1], true);
	 }

	 /**
	  * activated is raised only on the first move out of state 0, and elapsed restarts on every
	  * call.
	  */
	 private void activate()
	 {
	     if (state == 0)
	     {
	         activated = true;
	     }
	     state = 1;
	     elapsed = 0;
	 }

	 public final void restart()
	 {
	     reset();
	     // Items with flag 1 or an upgrade limit begin in state 1, but activated is cleared
	     // straight away, so they start without the raised flag.
	     if (BitUtil.has(flags, 0x01) || upgradeLimit > 0)
	     {
	         activate();
	         activated = false;
	         if (upgradeLimit > 0)
	         {
	             pendingLevel = upgradeLimit;
	         }
	     }
	 }

	 /**
	  * The read order must match writeState field for field; changing either method alone breaks
	  * loading of saved data.
	  */
	 public final void readState(InputStream stream) throws IOException
	 {
	     state = StreamUtil.readShort(stream);
	     activated = StreamUtil.readBoolean(stream);
	     currentLevel = StreamUtil.readShort(stream);
	     pendingLevel = StreamUtil.readShort(stream);
	     count = StreamUtil.readShort(stream);
	     bonus = StreamUtil.readInt(stream);
	     elapsedTicks = StreamUtil.readLong(stream);
	 }

	 public final void writeState(OutputStream stream) throws IOException
	 {
	     // Shorts keep only 16 bits, so state, counts and levels must stay within -32768..32767 to
	     // survive a save.
	     StreamUtil.writeShort(stream, (short)state);
	     StreamUtil.writeBoolean(stream, activated);
	     StreamUtil.writeShort(stream, (short)currentLevel);
	     StreamUtil.writeShort(stream, (short)pendingLevel);
	     StreamUtil.writeShort(stream, (short)count);
	     StreamUtil.writeInt(stream, bonus);
	     StreamUtil.writeLong(stream, elapsedTicks);
	 }

	 public final void setActive(boolean flag)
	 {
	     setActiveAt(flag, 1);
	 }

	 /**
	  * Adds level to currentLevel, clamped to 0..99, so 98 plus 5 gives 99. The first call from
	  * state 0 also runs activate, and activated then always ends up equal to flag.
	  */
	 public final void setActiveAt(boolean flag, int level)
	 {
	     currentLevel = GameScreen.clamp(currentLevel + level, 0, 99);
	     if (state == 0)
	     {
	         activate();
	     }
	     activated = flag;
	 }

	 public final String describeItem(int level)
	 {
	     // Kind 1 uses the equipment prefix and every other kind the item prefix; the level is
	     // appended only when it is above 1.
	     String text = kind == 1 ? "装备「" + name + "」" : "道具「" + name + "」";
	     if (level > 1)
	     {
	         text = text + level + "ｺ";
	     }
	     return text;
	 }

	 /**
	  * Leaves activated unchanged; restart and setActiveAt set it afterwards where needed.
	  */
	 public final void reset()
	 {
	     state = 0;
	     currentLevel = baseLevel;
	     pendingLevel = upgradeLimit;
	     count = 1;
	     bonus = 0;
	     elapsedTicks = 0;
	 }

	 public final void decreaseLevel()
	 {
	     // Never goes below 0.
	     currentLevel = GameScreen.maxOf(currentLevel - 1, 0);
	 }

	 /**
	  * Returns this item's own displayLines buffer, which each call overwrites.
	  */
	 public final String[] displayStats()
	 {
	     if (requirement == 0x14)
	     {
	         displayLines[0] = "满足";
	         displayLines[1] = "+" + bonusValue;
	     }
	     else
	     {
	         // Show the strongest of the five attribute effects at the current count.
	         int maxValue = 0;
	         int maxIdx = 0;
	         for (int slot = 0; slot < 5; slot++)
	         {
	             int val = effectAt(slot, count);
	             if (val > maxValue)
	             {
	                 maxIdx = slot;
	                 maxValue = val;
	             }
	         }
	         displayLines[0] = Staff.skillNames[maxIdx];
	         displayLines[1] = "+" + maxValue;
	     }
	     return displayLines;
	 }

	 public final int upgradeCostAt(int level)
	 {
	     // Runs from costBase to costBase * 100 over 98 steps, taking level - 1 as the step.
	     return GameScreen.easeInterpolate(costBase, costBase * 0x64, 0x62, level - 1, -50);
	 }

	 /**
	  * Sums costFor(1) through costFor(count - 1) plus bonus as a long; for example, count 3 gives
	  * costFor(1) + costFor(2) + bonus, and count 1 gives only bonus.
	  */
	 public final long totalCost()
	 {
	     long total = 0;
	     for (int i = 1; i < count; i++)
	     {
	         total += costFor(i);
	     }
	     return total + bonus;
	 }

	 /**
	  * Checks run in order: other's entryId in item's counterIds gives 4; other's rank in
	  * extraIds, or a higher item rank, gives 1, or 0 when thresh is 1; a lower item rank gives 3;
	  * equal ranks or a null item give 2. other must be non-null whenever item is.
	  */
	 public static int rankAgainst(ShopItem item, ShopItem other, int thresh)
	 {
	     int result = 0;
	     if (item != null)
	     {
	         for (int k = 0; k < item.counterIds.length; k++)
	         {
	             if (item.counterIds[k] == other.entryId)
	             {
	                 return 4;
	             }
	         }
	         for (int k = 0; k < item.extraIds.length; k++)
	         {
	             if (item.extraIds[k] == other.rank)
	             {
	                 if (thresh != 1)
	                 {
	                     result = 1;
	                 }
	                 return result;
	             }
	         }
	         if (item.rank < other.rank)
	         {
	             return 3;
	         }
	         if (item.rank > other.rank)
	         {
	             if (thresh != 1)
	             {
	                 result = 1;
	             }
	             return result;
	         }
	         return 2;
	     }
	     return 2;
	 }



}
