package kairo.android.ui;

/**
 * Stands in for the engine's wrapped text: text drawn in color inside the box (x, y, w, h),
 * broken at '\n' and wherever the next character would pass the width, lineGap pixels between
 * lines; lines that would pass the box's bottom are not drawn. anchor is as in drawString. The
 * colour markup of a rich string ("<co=RRGGBB>" ... "</co>") is drawn as colour, and a colour
 * still open at a line's end goes on in the next line.
 */
public final class TextLayout {
    private TextLayout() {}

    public static void drawWrapped(Canvas2 g, String text, float x, float y, float w, float h, int color, int lineGap, int anchor) {
        Font font = g.getFont();
        int step = font.getSize() + lineGap;
        g.setColor(color);
        String open = "";
        int start = 0;
        for (float top = y; start < text.length() && top + font.getSize() <= y + h; top += step) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                // a tag is taken whole and has no width
                int next = text.charAt(end) == '<' && text.indexOf('>', end) != -1 ? text.indexOf('>', end) + 1 : end + 1;
                if (end > start && font.stringWidth(text.substring(start, next).replaceAll("<[^>]*>", "")) > w)
                    break;
                end = next;
            }
            String line = open + text.substring(start, end);
            g.drawRichString(line, x, top, anchor);
            int colour = line.lastIndexOf("<co=");
            open = colour > line.lastIndexOf("</co>") ? line.substring(colour, line.indexOf('>', colour) + 1) : "";
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }
}
