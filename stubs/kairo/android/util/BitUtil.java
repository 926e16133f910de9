package kairo.android.util;

/** Stands in for the engine's bit-flag helpers on int flag words. */
public final class BitUtil {
    private BitUtil() {}

    /** True when any bit of mask is set in flags. */
    public static boolean has(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static int set(int flags, int mask) {
        return flags | mask;
    }

    public static int clear(int flags, int mask) {
        return flags & ~mask;
    }
}
