package kairo.android.widget;

import kairo.android.ui.Canvas2;

/**
 * Stands in for the engine's view element: a position, a size and a scale percent (its base
 * size, 100 to start with), drawn by its Container. It is active while visible.
 */
public class Widget {
    public boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scale = 100;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScale(int percent) {
        scale = percent;
    }

    public int getBaseSize() {
        return scale;
    }

    public boolean isActive() {
        return visible;
    }

    public void draw(Canvas2 g) {
    }

    public void drawOverlay(Canvas2 g) {
    }
}
