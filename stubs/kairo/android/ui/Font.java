package kairo.android.ui;

import android.graphics.Paint;

/** Stands in for the engine's font: the default typeface at a pixel size, 12 to start with. */
public class Font {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Font() {
        paint.setTextSize(12);
    }

    public int getSize() {
        return (int) paint.getTextSize();
    }

    public void setSize(int size) {
        paint.setTextSize(size);
    }

    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }
}
