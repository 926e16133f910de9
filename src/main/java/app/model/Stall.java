/*
 * Models a stall: a record parsed from twenty-five tab-separated columns, plus saved progress such
 * as upgrade level, visitors, sales and open flags. Static helpers scan GameScreen.dialogs to test
 * or clear the activated marker, and decide whether a product fits a stall, optionally through a
 * shelf order. changeState drives state changes; a move from state 0 or 1 into state 2 opens the
 * stall, guarantees a first level and a first visitor, and refreshes the active scenes. Tier
 * revenue is interpolated from the dimensions table and feeds scoreOf, which Shop.weightedScore
 * averages.
 */
package app.model;

import app.core.GameScreen;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import app.map.BattleScreen;
import app.map.GameMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Stall extends RecordBase {
    public String name;
    public int type;
    public int[] allowedIds;
    public int[] requiredKinds;
    public int maxItems;
    /**
     * Four values; buildParams reads entries 0 and 1 or entries 2 and 3, depending on its flag.
     */
    private int[] settings;
    public int[] tags;
    public int[] prices;
    public int[] rewards;
    public int slots;
    public int[][] dimensions;
    public int[] positions;
    public int speed;
    public int maxAge;
    public int baseCost;
    public int[][] pairs;
    public int initialLevel;
    public int[] bonusIds;
    public int[] goals;
    public int weight;
    public int limit;
    public String description;
    public static GameScreen game;
    public static BattleScreen notifier;
    public int upgradeLevel;
    public int visitors;
    public int salesTotal;
    public boolean unlocked;
    public boolean open;
    public boolean hasBeenOpened;
    /**
     * Three per-tier amounts added to revenue and saved as shorts.
     */
    public int[] costsByTier;
    public int mood;
    public int[] thresholds;
    public boolean selected;
    public static final String[] shopNames;
    /**
     * Reused result of buildParams; each call overwrites it in place, and slots that a case does
     * not set keep their earlier values.
     */
    private int[] outputBuffer;
    
    public Stall(final String s) {
        this.outputBuffer = new int[4];
        Stall.game = GameScreen.getInstance();
        Stall.notifier = BattleScreen.getInstance();
        // resetFields runs before initialLevel is parsed, so upgradeLevel starts at 0 here;
        // reset() copies initialLevel later.
        this.resetFields();
        final String[] array = StringUtil.split(s, "\t", true, false);
        this.entryId = Integer.parseInt(array[0]);
        this.name = array[1];
        this.type = Integer.parseInt(array[2]);
        this.settings = StringUtil.splitInts(array[3], "&");
        this.allowedIds = StringUtil.splitInts(array[4], "&");
        this.requiredKinds = StringUtil.splitInts(array[5], "&");
        this.maxItems = Integer.parseInt(array[6]);
        this.tags = StringUtil.splitInts(array[7], "&");
        this.prices = StringUtil.splitInts(array[8], "&");
        this.rewards = StringUtil.splitInts(array[9], "&");
        this.slots = Integer.parseInt(array[10]);
        // Column 11 holds min/max pairs, one per revenue tier, read two values at a time; it needs
        // an even count.
        final int[] c = StringUtil.splitInts(array[11], "&");
        this.dimensions = new int[c.length / 2][2];
        for (int i = 0; i < c.length; ++i) {
            this.dimensions[i / 2][i % 2] = c[i];
        }
        this.positions = StringUtil.splitInts(array[12], "&");
        this.speed = Integer.parseInt(array[13]);
        this.maxAge = Integer.parseInt(array[14]);
        this.baseCost = Integer.parseInt(array[15]);
        // Columns 16 and 17 are zipped into pairs by position, so column 17 must hold at least as
        // many values as column 16.
        final int[] c2 = StringUtil.splitInts(array[16], "&");
        final int length = c2.length;
        this.pairs = new int[length][2];
        final int[] c3 = StringUtil.splitInts(array[17], "&");
        for (int j = 0; j < length; ++j) {
            this.pairs[j][0] = c2[j];
            this.pairs[j][1] = c3[j];
        }
        this.initialLevel = Integer.parseInt(array[18]);
        this.bonusIds = StringUtil.splitInts(array[19], "&");
        this.goals = StringUtil.splitInts(array[20], "&");
        this.weight = Integer.parseInt(array[21]);
        this.limit = Integer.parseInt(array[22]);
        this.description = array[23];
        this.flags = Integer.parseInt(array[24]);
    }
    
    public Stall() {
        this.outputBuffer = new int[4];
        Stall.game = GameScreen.getInstance();
        Stall.notifier = BattleScreen.getInstance();
        this.resetFields();
    }

    // True when some activated stall accepts the store.
    public static boolean checkActivated(final Store product) {
        // Only GameScreen.dialogs entries with the activated marker are tested, and with no shelf
        // order only the stall's allowedIds list matters.
        final GameScreen instance = GameScreen.getInstance();
        for (int i = 0; i < instance.dialogs.length; ++i) {
            final Stall stall = instance.dialogs[i];
            if (stall.activated) {
                if (accepts(product, null, stall)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A kind of 99 acts as a wildcard on either side.
    public static boolean accepts(final Store product, final Shelf order, final Stall stall) {
        boolean result = false;
        // Without an order, an empty stall list accepts any product; otherwise the product id must
        // be listed.
        if (order == null) {
            if (stall.allowedIds.length != 0) {
                for (int i = 0; i < stall.allowedIds.length; ++i) {
                    if (stall.allowedIds[i] == product.entryId) {
                        return true;
                    }
                }
                return result;
            }
            result = true;
        }
        else {
            // orderIndex records where the product sits in the order list; a non-empty order list
            // that lacks the product rejects it.
            int orderIndex = -1;
            if (order.allowedIds.length != 0) {
                for (int i = 0; i < order.allowedIds.length; ++i) {
                    if (order.allowedIds[i] == product.entryId) {
                        orderIndex = i;
                        break;
                    }
                }
                if (orderIndex == -1) {
                    return result;
                }
            }
            // Example: order ids {4,7} with types {2,99}, and stall ids {7,4} with kinds {2,5}.
            // Product 7 gives orderIndex 1 and type 99, so it is accepted. Product 4 gives
            // orderIndex 0 and stallIndex 1, and kind 5 does not equal type 2, so it is rejected.
            if (stall.allowedIds.length != 0) {
                int stallIndex = -1;
                for (int i = 0; i < stall.allowedIds.length; ++i) {
                    if (stall.allowedIds[i] == product.entryId) {
                        stallIndex = i;
                        break;
                    }
                }
                if (stallIndex != -1) {
                    if (order.allowedIds.length == 0) {
                        return true;
                    }
                    // order.typeIds is parallel to order.allowedIds and requiredKinds to allowedIds.
                    // An empty list on either side places no restriction.
                    if (order.typeIds.length != 0 && order.typeIds[orderIndex] != 99) {
                        if (stall.requiredKinds.length == 0) {
                            return true;
                        }
                        if (stall.requiredKinds[stallIndex] == 99) {
                            return true;
                        }
                        if (stall.requiredKinds[stallIndex] == order.typeIds[orderIndex]) {
                            result = true;
                        }
                        return result;
                    }
                    result = true;
                }
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Clears the activated marker on every stall in GameScreen.dialogs, whatever its state.
     */
    public static void clearActivated() {
        final GameScreen instance = GameScreen.getInstance();
        for (int i = 0; i < instance.dialogs.length; ++i) {
            instance.dialogs[i].activated = false;
        }
    }
    
    /**
     * A new three-entry costsByTier array is made on each call, which fixes the three shorts that
     * readState and writeState expect.
     */
    private void resetFields() {
        this.state = 0;
        this.upgradeLevel = this.initialLevel;
        this.visitors = 0;
        this.salesTotal = 0;
        this.unlocked = false;
        this.open = true;
        this.hasBeenOpened = false;
        this.costsByTier = new int[3];
        this.mood = 0;
    }
    
    /**
     * n selects the tier row of dimensions, and n2 is a level from 1 to 99 passed with that row's
     * bounds to GameScreen.interpolate. Tiers 0–2 add costsByTier, and tiers 1 and 2 are capped at
     * 9999 both before and after the map bonus.
     */
    public final int computeRevenue(final int n, final int n2, final GameMap gameMap) {
        long interpolate = GameScreen.interpolate(n2, 1L, 99L, this.dimensions[n][0], this.dimensions[n][1], true);
        if (n == 0 || n == 1 || n == 2) {
            interpolate += this.costsByTier[n];
            if (n == 1 || n == 2) {
                interpolate = GameScreen.minLong(interpolate, 9999L);
            }
        }
        // Stalls of type 6 or with flag 4 gain 5 percent per quotaCount: 3 quotas turn 2000 into
        // 2000*115/100 = 2300.
        if (gameMap != null && (this.type == 6 || BitUtil.has(this.flags, 4))) {
            interpolate = interpolate * (100 + gameMap.quotaCount * 5) / 100L;
            if (n == 1 || n == 2) {
                interpolate = GameScreen.minLong(interpolate, 9999L);
            }
        }
        return (int)interpolate;
    }
    
    /**
     * Uses visitors as the level argument, not upgradeLevel.
     */
    public final int computeRevenueNow(final int n, final GameMap gameMap) {
        return this.computeRevenue(n, this.visitors, gameMap);
    }
    
    /**
     * With flag 1 or a positive initialLevel, changeState(2) runs from state 0 and may add a
     * level, so upgradeLevel is set back to initialLevel afterwards. With initialLevel 0 and flag
     * 1, the stall ends at level 0 in state 2.
     */
    public final void reset() {
        this.resetFields();
        if (BitUtil.has(this.flags, 1) || this.initialLevel > 0) {
            this.changeState(2, true);
            this.upgradeLevel = this.initialLevel;
        }
        else if (BitUtil.has(this.flags, 2) && this.state == 0) {
            this.changeState(1, true);
        }
        // Transitions made by reset do not leave the activated marker set.
        this.activated = false;
    }
    
    public final void setState(final int n) {
        this.changeState(n, true);
    }
    
    public final void changeState(final int state, final boolean b) {
        // The opening branch runs only for a move from state 0 or 1 into state 2; any other move
        // raises the activated marker only for a move from 0 to 1.
        if ((this.state != 0 && this.state != 1) || state != 2) {
            if (this.state == 0 && state == 1) {
                this.activated = true;
            }
        }
        else {
            this.activated = true;
            if (this.visitors == 0) {
                this.visitors = 1;
            }
            // state is assigned only at the end, so from state 0 addLevels still sees state 0 and
            // calls changeState(2) once more. That inner call finds upgradeLevel 1, adds nothing,
            // and also refreshes the scenes before the outer call finishes.
            if (b && this.upgradeLevel == 0) {
                this.addLevels(1);
            }
            // Each non-null active scene gets updateQuota and then refreshVisibility; a null game
            // or scene array skips this step.
            if (Stall.game != null && Stall.game.activeScenes != null) {
                for (int i = 0; i < Stall.game.activeScenes.length; ++i) {
                    if (Stall.game.activeScenes[i] != null) {
                        Stall.game.activeScenes[i].updateQuota();
                        Stall.game.activeScenes[i].refreshVisibility();
                    }
                }
            }
            this.hasBeenOpened = true;
        }
        this.state = state;
        this.elapsed = 0;
    }
    
    /**
     * Field order must mirror writeState; elapsed is not saved.
     */
    public final void readState(final InputStream inputStream) throws IOException {
        this.state = StreamUtil.readShort(inputStream);
        this.activated = StreamUtil.readBoolean(inputStream);
        this.upgradeLevel = StreamUtil.readShort(inputStream);
        this.visitors = StreamUtil.readShort(inputStream);
        this.salesTotal = StreamUtil.readInt(inputStream);
        this.unlocked = StreamUtil.readBoolean(inputStream);
        this.open = StreamUtil.readBoolean(inputStream);
        this.hasBeenOpened = StreamUtil.readBoolean(inputStream);
        for (int i = 0; i < this.costsByTier.length; ++i) {
            this.costsByTier[i] = StreamUtil.readShort(inputStream);
        }
        // mood is stored as one byte and read back signed, so only values from -128 to 127 survive
        // a save.
        this.mood = StreamUtil.readBytes(inputStream, 1)[0];
    }
    
    public final void writeState(final OutputStream outputStream) throws IOException {
        StreamUtil.writeShort(outputStream, (short)this.state);
        StreamUtil.writeBoolean(outputStream, this.activated);
        StreamUtil.writeShort(outputStream, (short)this.upgradeLevel);
        StreamUtil.writeShort(outputStream, (short)this.visitors);
        StreamUtil.writeInt(outputStream, this.salesTotal);
        StreamUtil.writeBoolean(outputStream, this.unlocked);
        StreamUtil.writeBoolean(outputStream, this.open);
        StreamUtil.writeBoolean(outputStream, this.hasBeenOpened);
        for (int i = 0; i < this.costsByTier.length; ++i) {
            StreamUtil.writeShort(outputStream, (short)this.costsByTier[i]);
        }
        outputStream.write((byte)this.mood);
    }
    
    /**
     * b chooses settings 0 and 1 or settings 2 and 3. The first of the pair picks the codes placed
     * in slots 0, 1 and 3, and the second is copied into slot 2.
     */
    public final int[] buildParams(final boolean b) {
        int n;
        if (b) {
            n = this.settings[0];
        }
        else {
            n = this.settings[2];
        }
        int n2;
        if (b) {
            n2 = this.settings[1];
        }
        else {
            n2 = this.settings[3];
        }
        this.outputBuffer[2] = n2;
        // Types 0, 1, 6 and 7 set slots 0 and 1; types 2–4 set only slot 0; types 100–105, 200 and
        // 201 set slots 0, 1 and 3. Any other type leaves all slots but slot 2 as before.
        if (n == 0) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 0;
        }
        else if (n == 1) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 1;
        }
        else if (n == 2) {
            this.outputBuffer[0] = 17;
        }
        else if (n == 3) {
            this.outputBuffer[0] = 17;
        }
        else if (n == 4) {
            this.outputBuffer[0] = 17;
        }
        else if (n == 5) {
            // Type 5 leaves the buffer unchanged.
        }
        else if (n == 6) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 2;
        }
        else if (n == 7) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 3;
        }
        else if (n == 100) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 4;
            this.outputBuffer[3] = 549;
        }
        else if (n == 101) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 5;
            this.outputBuffer[3] = 550;
        }
        else if (n == 102) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 6;
            this.outputBuffer[3] = 551;
        }
        else if (n == 103) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 7;
            this.outputBuffer[3] = 552;
        }
        else if (n == 104) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 8;
            this.outputBuffer[3] = 553;
        }
        else if (n == 105) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 9;
            this.outputBuffer[3] = 554;
        }
        else if (n == 200) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 10;
            this.outputBuffer[3] = 555;
        }
        else if (n == 201) {
            this.outputBuffer[0] = 24;
            this.outputBuffer[1] = 11;
            this.outputBuffer[3] = 556;
        }
        return this.outputBuffer;
    }

    public final void upgrade() {
        this.addLevels(1);
    }

    /**
     * Zero does nothing. The level is capped at 99, and a stall still in state 0 is opened through
     * changeState(2).
     */
    public final void addLevels(final int n) {
        if (n != 0) {
            this.upgradeLevel = GameScreen.minInt(this.upgradeLevel + n, 99);
            if (this.state == 0) {
                this.changeState(2, true);
            }
        }
    }

    /**
     * Tier 0 maps revenue 0–75000 onto 0–1000. Other tiers use two ranges: 0–1000 onto 0–700, and
     * 1000–9999 onto 700–1000.
     */
    public final int scoreOf(final int n) {
        final int computeRevenueNow = this.computeRevenueNow(n, null);
        int n2;
        if (n == 0) {
            n2 = GameScreen.interpolate(computeRevenueNow, 0, 75000, 0, 1000, true);
        }
        else if (computeRevenueNow < 1000) {
            n2 = GameScreen.interpolate(computeRevenueNow, 0, 1000, 0, 700, true);
        }
        else {
            n2 = GameScreen.interpolate(computeRevenueNow, 1000, 9999, 700, 1000, true);
        }
        return n2;
    }
    
    /**
     * Lowers the level by one, but not below 0.
     */
    public final void decrementLevel() {
        this.upgradeLevel = GameScreen.maxOf(this.upgradeLevel - 1, 0);
    }
    
    /**
     * A non-positive n returns 300. Otherwise the eased value for n-1 is multiplied by a factor
     * that GameScreen.interpolate derives from speed over 0–1000 and 1–10, and *= truncates the
     * float product back to int.
     */
    public final int computeBonus(final int n) {
        int n2 = 300;
        if (n > 0) {
            n2 = GameScreen.easeInterpolate(300, 9000, 98, n - 1, -80);
            n2 *= GameScreen.interpolate(this.speed, 0.0f, 1000.0f, 1.0f, 10.0f, true);
        }
        return n2;
    }

    /**
     * Only the first call sets unlocked and calls addToPhase with Achievement.costs[3] and 3;
     * later calls do nothing.
     */
    public final void unlock() {
        if (!this.unlocked) {
            this.unlocked = true;
            Stall.notifier.addToPhase(Achievement.costs[3], 3);
        }
    }

    /**
     * visitors is capped at 99, then each active scene's current stage refreshes its stats for
     * that scene.
     */
    public final void addProgress(final int n) {
        this.visitors = GameScreen.minInt(this.visitors + n, 99);
        for (int i = 0; i < Stall.game.activeScenes.length; ++i) {
            Stall.game.activeScenes[i].currentStage.refreshStats(Stall.game.activeScenes[i]);
        }
    }
    
    static {
        shopNames = new String[] { "\u5168\u5e97\u94fa\u5171\u901a", "\u6e38\u620f\u5546\u5e97", "\u5feb\u9910\u5e97", "\u6d0b\u88c5\u5e97", "\u4e66\u5e97", "\u4e2d\u534e\u6599\u7406\u5e97", "\u9762\u5305\u5e97", "\u9732\u5929\u644a", "\u535a\u7269\u9986", "etc" };
    }
}
