package net.pelratra.android.townshop_ja.download.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCache {
    /**
     * Decodes the image file at path; null if it can't be read.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}
