/*
 * Parses shop metadata records whose cost and reward columns are small integer matrices. It also
 * provides the matrix parser that Shop uses for its layout column.
 */
package app.model;

import kairo.android.util.StringUtil;

public final class ShopMeta extends RecordBase {
    public String label;
    public int level;
    public int[][] costs;
    public int[][] rewards;
    public static String[] labels;
    
    public ShopMeta() {
    }
    
    public ShopMeta(final String s) {
        final String[] array = StringUtil.split(s, "\t", true, false);
        this.entryId = Integer.parseInt(array[0]);
        this.label = array[1];
        this.level = Integer.parseInt(array[2]);
        this.costs = parseMatrix(array[3]);
        this.rewards = parseMatrix(array[4]);
    }
    
    /**
     * Rows are split on "&" and columns on ",", so "1,2&3" gives {{1,2},{3}}, and rows may differ
     * in length; null or empty text gives zero rows.
     */
    public static int[][] parseMatrix(final String s) {
        int[][] array;
        if (s == null || s.length() == 0) {
            array = new int[0][];
        }
        else {
            final String[] array2 = StringUtil.split(s, "&", true, false);
            array = new int[array2.length][];
            for (int i = 0; i < array2.length; ++i) {
                final String[] array3 = StringUtil.split(array2[i], ",", true, false);
                array[i] = new int[array3.length];
                for (int j = 0; j < array3.length; ++j) {
                    array[i][j] = Integer.parseInt(array3[j]);
                }
            }
        }
        return array;
    }
}
