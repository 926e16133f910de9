package app.core;

/** The sound player's ids of the game's sounds, by the game's sound number (the same numbers). */
public final class SoundTable {
    public final int[] ids;

    SoundTable(int count) {
        ids = new int[count];
        for (int i = 0; i < count; i++)
            ids[i] = i;
    }
}
