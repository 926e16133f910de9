package app.game2;

import java.io.IOException;

import kairo.android.ui.Canvas2;
import kairo.android.util.StreamUtil;
import kairo.android.widget.Widget;

/**
 * The status bar view, laid over the whole screen with the bar in the band of offset pixels at
 * its bottom, under the board. Its layout state is 0 (the full band), 1 (a band squeezed into the
 * space the board leaves) or 2 (no band: the board takes the screen).
 */
public final class StatusView extends Widget {
    /** The layout state system.dat holds, taken by the view when it is made. */
    private static int savedState;
    private int state;
    private int offset;

    private StatusView() {
        state = savedState;
    }

    public static StatusView createInstance() {
        return new StatusView();
    }

    public static void readState(StreamUtil in) throws IOException {
        savedState = StreamUtil.readInt(in);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The height of the band the bar takes at the bottom. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void draw(Canvas2 g) {
        if (state == 2 || offset <= 0)
            return;
        int top = getY() + getHeight() - offset;
        g.setColor(Canvas2.rgb(40, 40, 48));
        g.fillRect(getX(), top, getWidth(), offset);
        g.setColor(Canvas2.rgb(120, 120, 136));
        g.fillRect(getX(), top, getWidth(), 1);
    }
}
