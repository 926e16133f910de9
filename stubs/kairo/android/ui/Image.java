package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stands in for the engine's image: an android.graphics.Bitmap, decoded from PNG bytes or made
 * blank by {@link #create}. {@link #release} drops the bitmap; drawing a released image draws
 * nothing. lifetime is a countdown the game keeps on it.
 */
public class Image {
    public Bitmap bitmap;
    public int lifetime;
    boolean filtered;
    private final int width;
    private final int height;

    Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    Image(byte[] png) {
        this(decode(png));
    }

    private static Bitmap decode(byte[] png) {
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (b == null)
            throw new IllegalArgumentException("not a PNG image");
        return b;
    }

    /** A blank (transparent) image of w by h pixels to draw into. */
    public static Image create(int w, int h) {
        return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A new drawing context over this image. */
    public Canvas2 getCanvas() {
        return new Canvas2(bitmap);
    }

    public void release() {
        bitmap = null;
    }
}
