package kairo.android.anim;

/**
 * Stands in for the engine's tween: the value between from and to at time t of dur, with t held
 * to 0..dur. The only mode callers use is 0; every mode is linear here.
 */
public final class Tween {
    private Tween() {}

    public static int value(int from, int to, int dur, int t, int mode) {
        if (dur <= 0 || t >= dur)
            return to;
        if (t <= 0)
            return from;
        return from + (to - from) * t / dur;
    }
}
