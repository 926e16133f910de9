/*
 * Holds shop building records parsed from fifteen tab-separated columns plus saved state, and
 * derives weighted scores from a stall or a staff member. The weights list is indexed by the
 * positions in groups: entries 0–9 pair with staff stats and entries 10–12 with stall tier scores.
 * activateAvailable opens each building in GameScreen.buildings that is still in state 0 once
 * hasAccess accepts its layout. rollSlot picks the current key/value pair.
 */
package app.model;

import app.core.GameScreen;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import app.map.BattleScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Shop extends RecordBase {
    public String name;
    public int tier;
    public int cost;
    public int[][] layout;
    public int minRank;
    public int capacity;
    public int delay;
    public int cooldown;
    public int bonus;
    public int maxStock;
    public int[] keys;
    public int[] values;
    public int[] weights;
    public int currentKey;
    public int currentValue;
    public static GameScreen game;
    public static BattleScreen notifier;
    /**
     * Only the length of group 0, which is ten, is used; group 1 names the weights indexes that
     * pair with stall scores 0 to 2.
     */
    private static final int[][] groups;
    
    public Shop()
    {
        Shop.game = GameScreen.getInstance();
        Shop.notifier = BattleScreen.getInstance();
    }
    
    public Shop(final String s) {
        Shop.game = GameScreen.getInstance();
        Shop.notifier = BattleScreen.getInstance();
        final String[] array = StringUtil.split(s, "\t", true, false);
        this.entryId = Integer.parseInt(array[0]);
        this.name = array[1];
        this.tier = Integer.parseInt(array[2]);
        this.cost = Integer.parseInt(array[3]);
        this.layout = ShopMeta.parseMatrix(array[4]);
        this.minRank = Integer.parseInt(array[5]);
        this.capacity = Integer.parseInt(array[6]);
        this.delay = Integer.parseInt(array[7]);
        this.cooldown = Integer.parseInt(array[8]);
        this.bonus = Integer.parseInt(array[9]);
        this.maxStock = Integer.parseInt(array[10]);
        this.keys = StringUtil.splitInts(array[11], "&");
        this.values = StringUtil.splitInts(array[12], "&");
        this.weights = StringUtil.splitInts(array[13], "&");
        this.flags = Integer.parseInt(array[14]);
    }
    
    /**
     * Clears the rolled slot. With flag 1 the shop starts in state 1, but without the activated
     * marker that setState raises when leaving state 0.
     */
    public final void reset() {
        this.state = 0;
        this.activated = false;
        final int n = 0;
        this.currentValue = n;
        this.currentKey = n;
        if (BitUtil.has(this.flags, 1)) {
            this.setState(1);
            this.activated = false;
        }
    }
    
    public final void setState(final int state) {
        if (this.state == 0) {
            this.activated = true;
        }
        this.state = state;
        this.elapsed = 0;
    }
    
    /**
     * Field order must mirror writeState; elapsed is not saved, and state and currentKey are
     * stored as shorts.
     */
    public final void readState(final InputStream inputStream) throws IOException {
        this.state = StreamUtil.readShort(inputStream);
        this.activated = StreamUtil.readBoolean(inputStream);
        this.currentKey = StreamUtil.readShort(inputStream);
        this.currentValue = StreamUtil.readInt(inputStream);
    }
    
    public final void writeState(final OutputStream outputStream) throws IOException {
        StreamUtil.writeShort(outputStream, (short)this.state);
        StreamUtil.writeBoolean(outputStream, this.activated);
        StreamUtil.writeShort(outputStream, (short)this.currentKey);
        StreamUtil.writeInt(outputStream, this.currentValue);
    }
    
    public static void activateAvailable() {
        final GameScreen instance = GameScreen.getInstance();
        for (int i = 0; i < instance.buildings.length; ++i) {
            final Shop shop = instance.buildings[i];
            if (shop.state == 0 && instance.hasAccess(shop.layout)) {
                shop.setState(1);
            }
        }
    }
    
    /**
     * Average of stall.scoreOf(0..2) weighted by weights[10..12] and truncated by integer
     * division: scores 700, 1000 and 400 with weights 1, 1 and 2 give 2500/4 = 625.
     */
    public final int weightedScore(final Stall stall) {
        long n = 0L;
        long n2 = 0L;
        for (int i = 0; i < Shop.groups[1].length; ++i) {
            final int n3 = Shop.groups[1][i];
            n += (long)(stall.scoreOf(i) * this.weights[n3]);
            n2 += this.weights[n3];
        }
        return (int)(n / n2);
    }
    
    /**
     * Weights 0–4 apply to staff.getScaledStat(0..4) and weights 5–9 to staff.scoreFor(0..4); the
     * result is the integer weighted mean.
     */
    public final int weightedScoreByGroup(final Staff staff) {
        long n = 0L;
        long n2 = 0L;
        for (int i = 0; i < Shop.groups[0].length; ++i) {
            n += ((i < 5) ? staff.getScaledStat(i) : staff.scoreFor(i - 5)) * this.weights[i];
            n2 += this.weights[i];
        }
        return (int)(n / n2);
    }
    
    /**
     * keys and values are parallel lists, so one random index picks both halves of the slot.
     */
    public final void rollSlot() {
        final int randomInt = GameScreen.randomInt(this.keys.length);
        this.currentKey = this.keys[randomInt];
        this.currentValue = this.values[randomInt];
    }
    
    static {
        groups = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 10, 11, 12 } };
    }
}
