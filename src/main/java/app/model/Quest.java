/*
 * Keeps quest records parsed from tab-separated lines with their saved progress state, and finds
 * the quest that a stall and a set of shop items fulfil. reset and activate set state to 1, and
 * they raise the activated marker only when leaving state 0. hasActive scans GameScreen.counters
 * for a quest in state 1 that still carries that marker. findMatching reuses one static scratch
 * list across calls to tick off required badges.
 */
package app.model;

import app.core.GameScreen;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import app.map.BattleScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Quest extends RecordBase {
    public String title;
    public int duration;
    public int kind;
    public int[] requiredIds;
    public String reward;
    public static GameScreen game;
    public static BattleScreen notifier;
    /**
     * Scratch list refilled for each findMatching candidate; every call shares it.
     */
    private static ObjectList pending;
    
    public Quest(final String s) {
        initStatics();
        final String[] array = StringUtil.split(s, "\t", true, false);
        this.entryId = Integer.parseInt(array[0]);
        this.title = array[1];
        this.duration = Integer.parseInt(array[2]);
        this.kind = Integer.parseInt(array[3]);
        this.requiredIds = StringUtil.splitInts(array[4], "&");
        this.reward = array[5];
        this.flags = Integer.parseInt(array[6]);
    }
    
    private static void initStatics() {
        Quest.game = GameScreen.getInstance();
        Quest.notifier = BattleScreen.getInstance();
    }
    
    public Quest() {
        initStatics();
    }

    /**
     * With flag 1 the quest starts in state 1 at reset, but the marker that activate raises is
     * cleared again, so the automatic start is not reported as new.
     */
    public final void reset() {
        this.state = 0;
        if (BitUtil.has(this.flags, 1)) {
            this.activate();
            this.activated = false;
        }
    }

    public final void activate() {
        if (this.state == 0) {
            this.activated = true;
        }
        this.state = 1;
        this.elapsed = 0;
    }

    /**
     * Reads fields in the order writeState writes them: short state, int elapsed, boolean
     * activated.
     */
    public final void readState(final InputStream inputStream) throws IOException {
        this.state = StreamUtil.readShort(inputStream);
        this.elapsed = StreamUtil.readInt(inputStream);
        this.activated = StreamUtil.readBoolean(inputStream);
    }

    public final void writeState(final OutputStream outputStream) throws IOException {
        StreamUtil.writeShort(outputStream, (short)this.state);
        StreamUtil.writeInt(outputStream, this.elapsed);
        StreamUtil.writeBoolean(outputStream, this.activated);
    }
    
    public static Quest findMatching(final Stall stall, final ShopItem[] array) {
        // Two passes over GameScreen.counters: the first considers only quests needing exactly
        // three badges, the second all others, so a three-badge quest is returned first when both
        // kinds match.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < Quest.game.counters.length; ++j) {
                final Quest quest = Quest.game.counters[j];
                if (quest.kind == stall.entryId) {
                    boolean b = false;
                    sizeCheck: {
                        if (i != 0) {
                            if (quest.requiredIds.length == 3) {
                                b = false;
                                break sizeCheck;
                            }
                        }
                        else if (quest.requiredIds.length != 3) {
                            b = false;
                            break sizeCheck;
                        }
                        b = true;
                    }
                    if (b) {
                        if (Quest.pending.size > 0) {
                            Quest.pending.clear();
                        }
                        // Each required id adds one badge entry, so a badge required twice must be
                        // matched by two items.
                        for (int k = 0; k < quest.requiredIds.length; ++k) {
                            Quest.pending.add(Quest.game.badges[quest.requiredIds[k]]);
                        }
                        boolean b2 = false;
                        // Each non-null item removes at most one pending badge with the same
                        // entryId, and extra items are ignored. Example: required {4,4,9} with
                        // items {4,9,4} empties the list at the third item. A quest with no
                        // required ids matches at the first item, but never when the item array is
                        // empty.
                        for (int l = 0; l < array.length; ++l) {
                            if (array[l] != null) {
                                for (int n = Quest.pending.size - 1; n >= 0; --n) {
                                    final ShopItem tile = (ShopItem)Quest.pending.items[n];
                                    if (array[l].entryId == tile.entryId) {
                                        Quest.pending.remove(n);
                                        break;
                                    }
                                }
                            }
                            if (Quest.pending.size == 0) {
                                b2 = true;
                                break;
                            }
                        }
                        if (b2) {
                            return quest;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true on the first counter in state 1 whose activated marker is still set.
     */
    public static boolean hasActive() {
        final GameScreen instance = GameScreen.getInstance();
        for (int i = 0; i < instance.counters.length; ++i) {
            if (instance.counters[i].state == 1 && instance.counters[i].activated) {
                return true;
            }
        }
        return false;
    }
    
    static {
        Quest.pending = new ObjectList();
    }
}
