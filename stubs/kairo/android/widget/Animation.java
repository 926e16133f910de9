package kairo.android.widget;

import java.io.DataInputStream;
import java.io.IOException;

import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;

/**
 * Stands in for the engine's sprite animation, an element of SpriteSheet.animations: a list of
 * frames, each shown for a number of milliseconds and drawn as parts. A part is 8 ints: flags
 * (unused, 0), image index, source x, source y, width, height, and the x and y offsets at which
 * the part is drawn. It reads itself from a sheet (layout in SpriteSheet). There is no playback:
 * the status is always 0 and the repeat count and mode are not kept.
 */
public class Animation {
    private final int[] durations;
    private final int[][][] parts;

    public Animation(DataInputStream in) throws IOException {
        int frames = in.readUnsignedShort();
        durations = new int[frames];
        parts = new int[frames][][];
        for (int f = 0; f < frames; f++) {
            durations[f] = in.readUnsignedShort();
            parts[f] = new int[in.readUnsignedShort()][8];
            for (int[] part : parts[f])
                for (int k = 0; k < 8; k++)
                    part[k] = in.readShort();
        }
    }

    /** Draws every part of the frame with (x, y) as the frame's origin. */
    public void draw(Canvas2 g, float x, float y, Image[] images, int frame) {
        for (int[] p : parts[frame])
            g.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
    }

    /** Draws every part of the frame from the one image img, whatever its image index. */
    public void draw(Canvas2 g, float x, float y, Image img, int frame) {
        for (int[] p : parts[frame])
            g.drawRegion(img, x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
    }

    /** The 8 ints of a part of a frame (see above). */
    public int[] getFrame(int frame, int part) {
        return parts[frame][part];
    }

    /** The sum of the frames' times, in milliseconds. */
    public long getDuration() {
        long sum = 0;
        for (int d : durations)
            sum += d;
        return sum;
    }

    public int getStatus() {
        return 0;
    }

    public void setRepeat(int count) {
    }

    public void setMode(int mode) {
    }
}
