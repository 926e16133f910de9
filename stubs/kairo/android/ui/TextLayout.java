package kairo.android.ui;

/**
 * Stands in for the engine's wrapped text: text drawn in color inside the box (x, y, w, h),
 * broken at '\n' and wherever the next character would pass the width, lineGap pixels between
 * lines; lines that would pass the box's bottom are not drawn. anchor is as in drawString.
 */
public final class TextLayout {
    private TextLayout() {}

    public static void drawWrapped(Canvas2 g, String text, float x, float y, float w, float h, int color, int lineGap, int anchor) {
        Font font = g.getFont();
        int step = font.getSize() + lineGap;
        g.setColor(color);
        int start = 0;
        for (float top = y; start < text.length() && top + font.getSize() <= y + h; top += step) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n'
                    && (end == start || font.stringWidth(text.substring(start, end + 1)) <= w))
                end++;
            g.drawString(text.substring(start, end), x, top, anchor);
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }
}
