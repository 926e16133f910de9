package kairo.android.input;

/**
 * Stands in for the engine's touch area settings handed to the game's touch and draw calls: a
 * kind, flags and four insets that widen the touch rectangle (left, right, top, bottom). id is
 * the area's id as an InputEvent's source.
 */
public class HitArea {
    public int id;
    public int kind;
    public int flags;
    public int left;
    public int right;
    public int top;
    public int bottom;

    public static HitArea obtain() {
        return new HitArea();
    }

    public static HitArea obtain(int kind) {
        HitArea a = new HitArea();
        a.kind = kind;
        return a;
    }

    public HitArea setInsets(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        return this;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
