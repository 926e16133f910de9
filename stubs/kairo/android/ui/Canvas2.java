package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stands in for the engine's 2D drawing context: draws onto an android.graphics.Canvas over a
 * Bitmap. Every position is moved by the translation set with setTranslate. Colours are ARGB
 * ints; rgb gives an opaque one. A rectangle is (x, y, width, height). A string's (x, y) is its
 * top-left corner; anchor 2 centres it on x and anchor 4 puts its right end at x. In a rich
 * string "<co=RRGGBB>" starts a colour and "</co>" ends it; other tags are dropped. Blend mode 0
 * draws opaque; any other mode draws with alpha a (0..255). setClip replaces the clip.
 */
public class Canvas2 {
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private Matrix matrix = new Matrix();
    private Font font = new Font();
    private int color = 0xFF000000;
    private int alpha = 255;
    private int tx;
    private int ty;
    private final int base;

    Canvas2(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        base = canvas.save();
    }

    public static int rgb(float r, float g, float b) {
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static int rgba(int r, int g, int b, int a) {
        return Color.argb(a, r, g, b);
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setBlend(int mode, int a, int b) {
        alpha = mode == 0 ? 255 : Math.max(0, Math.min(255, a));
    }

    public void setBlend(int mode, int a) {
        setBlend(mode, a, 255 - a);
    }

    public void resetBlend() {
        alpha = 255;
    }

    public void setAntiAlias(boolean on) {
        paint.setAntiAlias(on);
    }

    public boolean isAntiAlias() {
        return paint.isAntiAlias();
    }

    public Matrix getMatrix() {
        return new Matrix(matrix);
    }

    public void setMatrix(Matrix m) {
        matrix = new Matrix(m);
        canvas.setMatrix(matrix);
    }

    public void setTranslate(int x, int y) {
        tx = x;
        ty = y;
    }

    public int getTranslateX() {
        return tx;
    }

    public int getTranslateY() {
        return ty;
    }

    public void setClip(float x, float y, float w, float h) {
        canvas.restoreToCount(base);
        canvas.save();
        canvas.clipRect(x + tx, y + ty, x + tx + w, y + ty + h);
        canvas.setMatrix(matrix);
    }

    public void resetClip() {
        canvas.restoreToCount(base);
        canvas.save();
        canvas.setMatrix(matrix);
    }

    public void fillRect(float x, float y, float w, float h) {
        canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, shapePaint(Paint.Style.FILL));
    }

    public void drawRect(float x, float y, float w, float h) {
        canvas.drawRect(x + tx + 0.5f, y + ty + 0.5f, x + tx + w + 0.5f, y + ty + h + 0.5f, shapePaint(Paint.Style.STROKE));
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1 + tx, y1 + ty, x2 + tx, y2 + ty, shapePaint(Paint.Style.STROKE));
    }

    /** A clock hand from its pivot (x, 8) to (x2, y2); the caller's clock pivots at y 8. */
    public void drawHand(float x, float x2, float y2) {
        drawLine(x, 8, x2, y2);
    }

    public void drawImage(Image img, float x, float y) {
        if (img != null && img.bitmap != null)
            drawImage(img, x, y, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight());
    }

    /** The (sx, sy, sw, sh) part of img, scaled into (dx, dy, dw, dh). */
    public void drawImage(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        if (img == null || img.bitmap == null)
            return;
        src.set(sx, sy, sx + sw, sy + sh);
        dst.set(dx + tx, dy + ty, dx + tx + dw, dy + ty + dh);
        paint.setAlpha(alpha);
        paint.setFilterBitmap(img.filtered || paint.isAntiAlias());
        canvas.drawBitmap(img.bitmap, src, dst, paint);
    }

    /** The (sx, sy, w, h) part of img with its top-left corner at (x, y). */
    public void drawRegion(Image img, float x, float y, int sx, int sy, int w, int h) {
        drawImage(img, x, y, w, h, sx, sy, w, h);
    }

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    public void drawString(String s, float x, float y, int anchor) {
        Paint p = textPaint(color);
        x -= anchorShift(p.measureText(s), anchor);
        canvas.drawText(s, x + tx, y + ty - p.ascent(), p);
    }

    public void drawRichString(String s, float x, float y, int anchor) {
        String plain = s.replaceAll("<[^>]*>", "");
        Paint p = textPaint(color);
        x -= anchorShift(p.measureText(plain), anchor);
        int c = color;
        for (String part : s.split("(?=<)")) {
            if (part.startsWith("<co=") && part.indexOf('>') == 10)
                c = 0xFF000000 | Integer.parseInt(part.substring(4, 10), 16);
            else if (part.startsWith("</co>"))
                c = color;
            String text = part.startsWith("<") ? part.substring(part.indexOf('>') + 1) : part;
            p = textPaint(c);
            canvas.drawText(text, x + tx, y + ty - p.ascent(), p);
            x += p.measureText(text);
        }
    }

    /** Drawing goes straight to the bitmap, so there is nothing to flush. */
    public void flush() {
    }

    public void dispose() {
        canvas.restoreToCount(base);
    }

    private static float anchorShift(float width, int anchor) {
        return (anchor & 2) != 0 ? width / 2 : (anchor & 4) != 0 ? width : 0;
    }

    private Paint shapePaint(Paint.Style style) {
        paint.setStyle(style);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        return paint;
    }

    private Paint textPaint(int c) {
        Paint p = font.paint;
        p.setColor(c);
        p.setAlpha(Color.alpha(c) * alpha / 255);
        return p;
    }
}
