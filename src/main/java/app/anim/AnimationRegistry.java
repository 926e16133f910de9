/*
 * Keeps a shared list of image arrays taken from registered sprite sheets and frees their bitmaps,
 * either all at once through releaseAll or one by one as each image's lifetime counter runs out in
 * tickAll. GameTicker.tick calls tickAll once per frame, so a lifetime counts frames. The class
 * also holds shared tables: direction deltas with their names, and a sine table.
 */
package app.anim;

import java.util.Random;
import java.util.Vector;

import app.core.GameScreen;
import kairo.android.ui.Image;
import kairo.android.ui.SpriteSheet;
import kairo.android.storage.DataStore;

public final class AnimationRegistry {
    /**
     * Entry i pairs with DIRECTION_NAMES[i] as {dx, dy}. For example, index 1 (RIGHT) is {1, 0},
     * so x grows by one, and UP lowers y by one.
     */
    public static final int[][] DIRECTION_DELTAS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    public static final String[] DIRECTION_NAMES = {"UP", "RIGHT", "DOWN", "LEFT"};

    /**
     * Each entry is the images array of one registered SpriteSheet, held by reference, so
     * releasing an image here also affects the sheet that owns it.
     */
    public static Vector<Image[]> animations = new Vector<Image[]>();
    private static GameScreen gameState = null;
    public static DataStore store = null;

    public static void releaseAll() {
        if (animations == null) {
            return;
        }
        // Releases every non-null image that still has a bitmap. It keeps the arrays in the list,
        // so later tickAll and releaseAll passes still walk them and skip the entries whose bitmap
        // is gone.
        for (int g = 0; g < animations.size(); g++) {
            Image[] item = animations.elementAt(g);
            if (item != null) {
                for (int k = item.length - 1; k >= 0; k--) {
                    Image bitmapRef = item[k];
                    if (bitmapRef != null && bitmapRef.bitmap != null) {
                        bitmapRef.release();
                    }
                }
            }
        }
        // Asks for a garbage collection, yields and sleeps 100 ms after the releases. An interrupt
        // during the sleep is swallowed.
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(100L);
        } catch (Exception ok) {
        }
    }

    /**
     * Nothing checks for duplicates. A sheet registered twice is visited twice per pass, so
     * tickAll would take two off its images' lifetimes on each call.
     */
    public static void register(SpriteSheet animationData) {
        animations.add(animationData.images);
    }

    /** Counts down each loaded image's lifetime and releases it when it runs out. */
    public static void tickAll() {
        if (animations == null) {
            return;
        }
        for (int g = 0; g < animations.size(); g++) {
            Image[] item = animations.elementAt(g);
            if (item != null) {
                for (int k = item.length - 1; k >= 0; k--) {
                    Image bitmapRef = item[k];
                    // Only a positive lifetime counts down, so 0 or less means the image is never
                    // released here. For example, lifetime 3 is released on the third call.
                    if (bitmapRef != null && bitmapRef.lifetime > 0 && bitmapRef.bitmap != null) {
                        bitmapRef.lifetime--;
                        if (bitmapRef.lifetime <= 0) {
                            // Clamping to 0 keeps the image out of later countdowns.
                            bitmapRef.lifetime = 0;
                            bitmapRef.release();
                        }
                    }
                }
            }
        }
    }

    /** sin(0..90 degrees) scaled by 10000. */
    private static final int[] SINE_TABLE = new int[] {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};

    private static Random random = new Random();
    private static int[] quadBuffer = new int[4];
    private static int[] tripleBuffer = new int[3];
    private static int[] pairBuffer = new int[2];

}
