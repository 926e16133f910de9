/*
 * Holds one facility record parsed from a tab-separated line of ten columns, with list columns
 * split on "&". Both constructors also cache the GameScreen and BattleScreen instances in static
 * fields shared by all facilities.
 */
package app.model;

import app.core.GameScreen;
import kairo.android.util.StringUtil;
import app.map.BattleScreen;

public final class Facility extends RecordBase {
    public String name;
    public int type;
    public int capacity;
    public int rank;
    public int[] itemIds;
    public int[] costs;
    public int[][] rewardPairs;
    public int duration;
    public static GameScreen game;
    public static BattleScreen notifier;
    
    public Facility() {
        Facility.game = GameScreen.getInstance();
        Facility.notifier = BattleScreen.getInstance();
    }
    
    public Facility(final String s) {
        Facility.game = GameScreen.getInstance();
        Facility.notifier = BattleScreen.getInstance();
        final String[] array = StringUtil.split(s, "\t", true, false);
        this.entryId = Integer.parseInt(array[0]);
        this.name = array[1];
        this.type = Integer.parseInt(array[2]);
        this.capacity = Integer.parseInt(array[3]);
        this.rank = Integer.parseInt(array[4]);
        this.itemIds = StringUtil.splitInts(array[5], "&");
        this.costs = StringUtil.splitInts(array[6], "&");
        // Column 7 is a flat list read two values at a time, so "5&10&6&20" becomes
        // {{5,10},{6,20}}; it needs an even count of values.
        final int[] c = StringUtil.splitInts(array[7], "&");
        this.rewardPairs = new int[c.length / 2][2];
        for (int i = 0; i < c.length; ++i) {
            this.rewardPairs[i / 2][i % 2] = c[i];
        }
        this.duration = Integer.parseInt(array[8]);
        this.flags = Integer.parseInt(array[9]);
    }
}
