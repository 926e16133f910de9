package kairo.android.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import kairo.android.widget.Animation;

/**
 * Stands in for the engine's sprite sheet: images and the animations drawn from them, loaded
 * from bytes in this layout (big-endian, as DataInput reads it):
 * <pre>
 * u16 imageCount
 *   imageCount times: i32 length, then length bytes of a PNG file (length 0: no image, null)
 * u16 animationCount
 *   animationCount times: u16 frameCount
 *     frameCount times: u16 milliseconds, u16 partCount
 *       partCount times: 8 x i16: flags (0), image index, sx, sy, w, h, dx, dy
 * </pre>
 * Empty bytes give an empty sheet. A part draws the (sx, sy, w, h) part of images[image index]
 * at (dx, dy) from the point the animation is drawn at.
 */
public class SpriteSheet {
    public Image[] images = new Image[0];
    public Animation[] animations = new Animation[0];
    public byte[] rawData;
    private boolean filtering;

    /** The images this sheet loads afterwards are drawn with bitmap filtering. */
    public SpriteSheet enableFiltering() {
        filtering = true;
        return this;
    }

    public void load(byte[] data) {
        rawData = data;
        if (data.length == 0)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            images = new Image[in.readUnsignedShort()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                if (png.length > 0) {
                    images[i] = new Image(png);
                    images[i].filtered = filtering;
                }
            }
            animations = new Animation[in.readUnsignedShort()];
            for (int i = 0; i < animations.length; i++)
                animations[i] = new Animation(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("sprite sheet data ends early", e);
        }
    }

    /** Draws frame of animation anim with the sheet's images. */
    public void draw(Canvas2 g, int x, int y, int anim, int frame) {
        animations[anim].draw(g, x, y, images, frame);
    }

    public void dispose() {
        for (Image img : images)
            if (img != null)
                img.release();
        images = new Image[0];
        animations = new Animation[0];
        rawData = null;
    }
}
