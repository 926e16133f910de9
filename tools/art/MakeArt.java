import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Makes the game's placeholder data under src/main/assets: the sprite sheets (store1/1, 2, 3, 4,
 * 8, 9, 10-13, 14-17 and load.dat, in the layout of stubs/kairo/android/ui/SpriteSheet.java),
 * the town maps (store1/5.dat, a zip of town00..02.gmap in TownMap.parseMap's layout), system.dat
 * and common.dat. Every image is solid shapes: one per image, or one per cell of a strip or grid
 * the code cuts into frames or icons. Run from the repository root: java tools/art/MakeArt.java
 */
public class MakeArt {
    static final String OUT = "src/main/assets/";
    static final String CJK = findCjkFont();
    // colours by role
    static final Color PANEL = new Color(239, 228, 176), BUTTON = new Color(108, 167, 255), PRESSED = new Color(52, 96, 186),
            MARK = new Color(255, 210, 40), PERSON = new Color(240, 140, 60), DARK = new Color(68, 68, 68);

    /** A sheet being made: images by index, each a list of cells; animations as frames of parts. */
    static class Sheet {
        TreeMap<Integer, List<Object[]>> images = new TreeMap<>();
        TreeMap<Integer, int[][]> anims = new TreeMap<>();
        int nextOwn;

        /** A cell (x, y, w, h) of image i: a shape in colour c, with a word or glyph on it. */
        void cell(int i, int x, int y, int w, int h, Color c, String shape, String word) {
            images.computeIfAbsent(i, k -> new ArrayList<>()).add(new Object[] {x, y, w, h, c, shape, word});
        }

        /** Image i as one shape. */
        Sheet img(int i, int w, int h, Color c, String shape, String word) {
            cell(i, 0, 0, w, h, c, shape, word);
            return this;
        }

        /** Image i as n icon cells of w x h, cols to a row, each its own hue. */
        void grid(int i, int cols, int n, int w, int h) {
            for (int k = 0; k < n; k++)
                cell(i, k % cols * w, k / cols * h, w, h, hue(k * 7 + i, 0.55f, 0.9f), k % 2 == 0 ? "rect" : "oval", null);
        }

        /** Animation a: frames parts of image i at the given (sx, sy, w, h, dx, dy) sixes. */
        void frames(int a, int i, int... p) {
            int[][] f = new int[p.length / 6][];
            for (int k = 0; k < f.length; k++)
                f[k] = new int[] {i, p[k * 6], p[k * 6 + 1], p[k * 6 + 2], p[k * 6 + 3], p[k * 6 + 4], p[k * 6 + 5]};
            anims.put(a, f);
        }

        /**
         * Animation a of n frames, w x h, drawn at (dx, dy): frame f is the cell (f * w, y) of the
         * image img (a new image of its own when img is -1) and of every image in also, y being the
         * first free row of them all. Frames share the shape and colour, a shade apart.
         */
        void anim(int a, int n, int w, int h, int dx, int dy, Color c, String shape, int img, int... also) {
            if (img < 0)
                img = nextOwn++;
            int y = bottom(img);
            for (int i : also)
                y = Math.max(y, bottom(i));
            int[][] f = new int[n][];
            for (int k = 0; k < n; k++) {
                f[k] = new int[] {img, k * w, y, w, h, dx, dy};
                Color s = shade(c, k);
                cell(img, k * w, y, w, h, s, shape, null);
                for (int i : also)
                    cell(i, k * w, y, w, h, s, shape, null);
            }
            anims.put(a, f);
        }

        /** A digit font: 11 frames (0-9, then sep) of w x h glyphs in colour c on image img. */
        void font(int a, int img, int extra, int w, int h, Color c, String sep) {
            int n = 11 + extra;
            int[][] f = new int[n][];
            for (int k = 0; k < n; k++) {
                String g = k < 10 ? String.valueOf(k) : k == 10 ? sep : k == 20 ? "/" : k == 11 ? "+" : "%";
                cell(img, k * w, 0, w, h, c, "glyph", g);
                f[k] = new int[] {img, k * w, 0, w, h, 0, 0};
            }
            anims.put(a, f);
        }

        int bottom(int i) {
            int b = 0;
            for (Object[] c : images.getOrDefault(i, List.of()))
                b = Math.max(b, (int) c[1] + (int) c[3]);
            return b;
        }

        /** Fills the gaps up to nImages and nAnims with plain placeholders, hue by index. */
        void fill(int nImages, int nAnims) {
            for (int i = 0; i < nImages; i++)
                if (!images.containsKey(i))
                    img(i, 16, 16, hue(i, 0.45f, 0.85f), "rect", null);
            nextOwn = Math.max(nextOwn, nImages);
            for (int a = 0; a < nAnims; a++)
                if (!anims.containsKey(a))
                    anim(a, 8, 16, 16, 0, 0, hue(a * 3, 0.6f, 0.8f), "oval", -1);
        }

        byte[] bytes(float tint, Color tintColour) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            int n = images.isEmpty() ? 0 : images.lastKey() + 1;
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                byte[] png = png(images.get(i), tint, tintColour);
                out.writeInt(png.length);
                out.write(png);
            }
            int m = anims.isEmpty() ? 0 : anims.lastKey() + 1;
            out.writeShort(m);
            for (int a = 0; a < m; a++) {
                int[][] f = anims.get(a);
                out.writeShort(f.length);
                for (int[] p : f) {
                    out.writeShort(100);
                    out.writeShort(1);
                    out.writeShort(0);
                    for (int v : p)
                        out.writeShort(v);
                }
            }
            return b.toByteArray();
        }
    }

    static byte[] png(List<Object[]> cells, float tint, Color tc) throws IOException {
        if (cells == null)
            return new byte[0];
        int w = 1, h = 1;
        for (Object[] c : cells) {
            w = Math.max(w, (int) c[0] + (int) c[2]);
            h = Math.max(h, (int) c[1] + (int) c[3]);
        }
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (Object[] c : cells) {
            int x = (int) c[0], y = (int) c[1], cw = (int) c[2], ch = (int) c[3];
            Color col = mix((Color) c[4], tc, tint);
            String shape = (String) c[5], word = (String) c[6];
            Color edge = col.darker().darker();
            if (shape.equals("glyph")) {
                text(g, word, x, y, cw, ch, col, "DejaVu Sans Mono", true);
                continue;
            }
            g.setColor(col);
            if (shape.equals("oval"))
                g.fillOval(x, y, cw, ch);
            else if (shape.equals("diamond"))
                g.fillPolygon(new Polygon(new int[] {x, x + cw / 2, x + cw, x + cw / 2}, new int[] {y + ch / 2, y, y + ch / 2, y + ch}, 4));
            else if (shape.equals("ring")) {
                g.setStroke(new BasicStroke(Math.max(1, Math.min(cw, ch) / 6)));
                g.drawRect(x + 1, y + 1, cw - 3, ch - 3);
            } else {
                g.fillRect(x, y, cw, ch);
                if (cw > 2 && ch > 2 && !shape.equals("fill")) {
                    g.setColor(edge);
                    g.drawRect(x, y, cw - 1, ch - 1);
                }
            }
            if (word != null)
                text(g, word, x, y, cw, ch, luminance(col) > 140 ? DARK : Color.WHITE, CJK, false);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** A word centred in the cell, as large as fits; left out when the machine has no font for it. */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, Color c, String family, boolean mono) {
        if (family == null || s == null)
            return;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, mono ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int size = h + 2;
        FontMetrics fm;
        do {
            g.setFont(new Font(family, Font.BOLD, --size));
            fm = g.getFontMetrics();
        } while (size > 5 && (fm.stringWidth(s) > w || fm.getAscent() - fm.getDescent() / 2 > h));
        g.setColor(c);
        g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
    }

    static String findCjkFont() {
        for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
            if (f.canDisplayUpTo("返回菜单") == -1 && !f.getFamily().startsWith("Dialog") && !f.getFamily().startsWith("Sans"))
                return f.getFamily();
        System.err.println("no CJK font: button words are left out");
        return null;
    }

    static Color hue(int i, float s, float b) {
        return Color.getHSBColor((i * 0.137f) % 1f, s, b);
    }

    /** Frame k of an animation: the colour a shade lighter or darker by turns. */
    static Color shade(Color c, int k) {
        return k == 0 ? c : mix(c, k % 2 == 1 ? Color.BLACK : Color.WHITE, Math.min(0.5f, 0.1f + 0.03f * k));
    }

    static Color mix(Color a, Color b, float t) {
        return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t), (int) (a.getGreen() * (1 - t) + b.getGreen() * t),
                (int) (a.getBlue() * (1 - t) + b.getBlue() * t));
    }

    static int luminance(Color c) {
        return (c.getRed() * 3 + c.getGreen() * 6 + c.getBlue()) / 10;
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(OUT + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        write("store1/1.dat", mainSheet().bytes(0, Color.WHITE));
        write("store1/2.dat", furnitureSheet().bytes(0, Color.WHITE));
        write("store1/4.dat", buttonSheet().bytes(0, Color.WHITE));
        Sheet message = new Sheet();
        message.anim(0, 2, 16, 16, 0, 0, MARK, "oval", -1);
        message.anim(1, 2, 12, 12, 0, 0, new Color(255, 200, 0), "oval", -1);
        write("store1/8.dat", message.bytes(0, Color.WHITE));
        Sheet footer = new Sheet();
        footer.img(0, 8, 8, PANEL, "rect", null);
        for (int a = 0; a < 30; a++)
            footer.frames(a, 0, 0, 0, 8, 8, 0, 0);
        write("store1/9.dat", footer.bytes(0, Color.WHITE));
        // loaded and kept by the game, never drawn from
        for (int r : new int[] {3, 14, 15, 16, 17}) {
            Sheet s = new Sheet();
            s.anim(0, 1, 8, 8, 0, 0, hue(r, 0.5f, 0.8f), "rect", 0);
            write("store1/" + r + ".dat", s.bytes(0, Color.WHITE));
        }
        // the town chips in the four seasons (spring, summer, autumn, winter)
        Color[] seasons = {new Color(255, 170, 200), new Color(40, 160, 40), new Color(230, 120, 30), Color.WHITE};
        for (int k = 0; k < 4; k++)
            write("store1/" + (10 + k) + ".dat", townSheet().bytes(0.2f, seasons[k]));
        write("load.dat", loadSheet().bytes(0, Color.WHITE));
        write("store1/5.dat", townMaps());
        // system.dat: the layer table (a count, then an int per slot) and the status view's state
        // (0, the full band); common.dat: the layer table again
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(8);
        for (int i = 0; i < 8; i++)
            out.writeInt(i);
        write("common.dat", b.toByteArray());
        out.writeInt(0);
        write("system.dat", b.toByteArray());
    }

    /** Record 1, the main sheet (spriteSheet). */
    static Sheet mainSheet() {
        Sheet s = new Sheet();
        s.nextOwn = 570;
        // number fonts: animation, image, extra frames, glyph size, colour; frame 10 the separator
        s.font(9, 103, 10, 8, 11, DARK, "-");
        s.font(10, 105, 10, 8, 11, new Color(30, 70, 200), "-");
        s.font(13, 109, 0, 8, 11, new Color(210, 30, 30), "-");
        s.font(11, 107, 0, 7, 9, new Color(20, 110, 40), "-");
        s.font(7, 101, 0, 6, 8, DARK, "-");
        s.font(12, 108, 0, 6, 8, new Color(120, 60, 20), "-");
        s.font(14, 110, 0, 6, 8, new Color(220, 60, 140), "-");
        s.font(17, 112, 0, 6, 8, DARK, "-");
        s.font(18, 111, 0, 5, 7, DARK, ":");
        // buttons: 62 holds three 34x34 cells (normal, pressed, lit) of the back button (127)
        s.cell(62, 0, 0, 34, 34, BUTTON, "rect", "返回");
        s.cell(62, 34, 0, 34, 34, PRESSED, "rect", "返回");
        s.cell(62, 68, 0, 34, 34, BUTTON.brighter(), "rect", "返回");
        s.frames(127, 62, 0, 0, 34, 34, -17, -17);
        s.cell(566, 0, 0, 20, 20, BUTTON, "rect", "菜单");
        s.cell(566, 20, 0, 20, 20, PRESSED, "rect", "菜单");
        s.frames(129, 566, 0, 0, 20, 20, 0, 0, 20, 0, 20, 20, 0, 0);
        s.cell(383, 0, 0, 33, 33, BUTTON.brighter(), "rect", null);
        s.cell(383, 33, 0, 33, 33, BUTTON, "rect", null);
        s.frames(55, 383, 0, 0, 33, 33, 0, 0, 33, 0, 33, 33, 0, 0);
        s.img(384, 25, 16, PANEL, "rect", "全部");
        s.anim(0, 5, 16, 16, 0, 0, BUTTON, "oval", 0);
        // UI panels, bars and frames (light, for dark text)
        s.img(11, 165, 20, PANEL, "rect", null).img(26, 120, 40, PANEL, "rect", null).img(435, 70, 16, PANEL, "rect", null);
        s.img(563, 120, 24, PANEL, "rect", null).img(382, 12, 67, new Color(200, 225, 245), "rect", null);
        s.img(449, 165, 45, PANEL, "rect", null).img(452, 160, 46, PANEL, "rect", null).img(567, 37, 33, PANEL, "rect", null);
        s.img(394, 240, 20, PANEL, "fill", null).img(460, 74, 22, new Color(250, 250, 240), "rect", null);
        s.img(468, 44, 18, new Color(250, 250, 240), "rect", null).img(454, 60, 12, PANEL, "rect", null);
        s.img(455, 60, 12, new Color(220, 235, 250), "rect", null).img(442, 60, 80, PANEL, "rect", null);
        s.img(505, 30, 30, new Color(200, 225, 245), "fill", null).img(472, 40, 40, PANEL, "rect", null);
        for (int i = 86; i <= 89; i++)
            s.img(i, 40, 12, hue(i, 0.3f, 1f), "rect", null);
        s.cell(7, 0, 0, 72, 21, new Color(250, 250, 240), "rect", null);
        s.frames(23, 7, 0, 0, 6, 21, 0, 0, 66, 0, 6, 21, 0, 0);
        // bars: a frame above its fill
        s.cell(424, 0, 0, 31, 5, DARK, "rect", null);
        s.cell(424, 0, 5, 31, 3, new Color(80, 200, 80), "rect", null);
        s.cell(453, 0, 0, 76, 9, DARK, "rect", null);
        s.cell(453, 0, 9, 76, 7, new Color(230, 60, 60), "rect", null);
        s.cell(565, 0, 0, 18, 7, DARK, "rect", null);
        s.cell(565, 18, 0, 19, 7, new Color(80, 200, 80), "rect", null);
        s.cell(517, 0, 0, 23, 19, MARK, "oval", null);
        s.cell(517, 23, 0, 18, 19, new Color(120, 200, 255), "rect", null);
        s.cell(450, 0, 0, 9, 32, new Color(60, 120, 230), "rect", null);
        s.cell(450, 9, 0, 9, 32, new Color(230, 90, 60), "rect", null);
        // small marks and icons drawn whole
        for (int i : new int[] {80, 142, 417, 436, 438, 465, 473, 510, 524, 535})
            s.img(i, 16, 16, hue(i, 0.7f, 0.95f), "oval", null);
        s.img(148, 12, 12, MARK, "oval", null).img(431, 12, 12, new Color(255, 110, 150), "oval", null);
        s.img(129, 20, 10, MARK, "rect", null).img(402, 16, 8, MARK, "rect", null).img(451, 8, 8, new Color(230, 60, 60), "rect", null);
        s.img(461, 16, 8, new Color(255, 120, 0), "rect", null);
        // icon grids: face icons (8x7 and 16x16, ten to a row, portraits up to 216), goods and
        // equipment icons, tab icons
        for (int i : new int[] {542, 543})
            s.grid(i, 10, 220, 8, 7);
        for (int i : new int[] {548, 557})
            s.grid(i, 10, 100, 8, 7);
        for (int i : new int[] {549, 550})
            s.grid(i, 10, 220, 16, 16);
        for (int i = 551; i <= 556; i++)
            s.grid(i, 10, 100, 16, 16);
        for (int i : new int[] {519, 539, 540})
            s.grid(i, 14, 28, 14, 14);
        s.grid(245, 1, 16, 16, 16);
        s.grid(230, 12, 24, 16, 16);
        s.grid(395, 12, 12, 18, 18);
        s.grid(444, 8, 8, 13, 13);
        s.grid(490, 10, 10, 8, 9);
        s.grid(514, 8, 8, 16, 16);
        s.grid(520, 8, 8, 14, 14);
        s.grid(527, 8, 8, 16, 16);
        s.grid(528, 8, 8, 15, 15);
        s.grid(558, 8, 8, 24, 24);
        s.grid(390, 1, 5, 17, 20);
        // animations drawn with a named image: anim, frames, size, offset, colour, shape, image
        s.anim(100, 15, 16, 16, 0, 0, hue(100, 0.6f, 0.9f), "oval", 459);
        s.anim(1, 1, 16, 16, 0, 0, MARK, "oval", 72);
        s.anim(29, 4, 16, 16, 0, 0, hue(29, 0.6f, 0.9f), "rect", 400);
        s.anim(30, 8, 16, 16, 0, 0, hue(30, 0.6f, 0.9f), "rect", 298);
        s.anim(31, 8, 20, 10, 0, 0, Color.WHITE, "ring", 350);
        s.anim(32, 3, 8, 8, -4, -8, MARK, "diamond", 351);
        s.anim(45, 2, 40, 8, 0, -20, new Color(80, 200, 80), "rect", 364);
        s.anim(46, 8, 16, 10, 0, 0, new Color(230, 230, 230), "oval", 367);
        s.anim(79, 8, 16, 10, 0, 0, new Color(200, 230, 255), "oval", 433);
        s.anim(101, 8, 16, 10, 0, 0, new Color(255, 230, 200), "oval", 521);
        s.anim(102, 8, 16, 10, 0, 0, new Color(220, 255, 220), "oval", 522);
        s.anim(48, 1, 16, 6, -8, -3, new Color(60, 60, 60), "oval", 369);
        s.anim(49, 7, 20, 20, 0, -10, new Color(160, 160, 170), "rect", 375);
        s.anim(130, 7, 20, 20, 0, -10, new Color(120, 120, 200), "rect", 568);
        s.anim(51, 2, 16, 16, -8, -8, MARK, "oval", 378);
        s.anim(56, 2, 20, 10, 0, 0, new Color(255, 200, 120), "rect", 386);
        s.anim(61, 8, 24, 16, 0, 0, hue(61, 0.6f, 0.9f), "rect", 126);
        s.anim(63, 1, 40, 20, 0, -10, new Color(255, 255, 150), "diamond", 405);
        s.anim(131, 1, 40, 20, 0, -10, new Color(150, 150, 255), "diamond", 569);
        s.anim(67, 2, 40, 20, 0, -10, MARK, "diamond", 409);
        s.anim(68, 1, 40, 20, 0, -10, new Color(120, 220, 255), "diamond", 410);
        s.anim(71, 3, 16, 16, -8, -8, MARK, "oval", 413);
        s.anim(74, 4, 40, 40, 0, -30, new Color(150, 200, 255), "rect", 416);
        s.anim(76, 4, 16, 16, -8, -8, new Color(255, 120, 0), "diamond", 419);
        s.anim(77, 13, 16, 24, -8, -24, PERSON, "oval", 422);
        s.anim(86, 2, 8, 8, 0, 0, new Color(230, 40, 40), "oval", 147);
        s.anim(88, 8, 8, 8, -4, -4, MARK, "diamond", 475);
        s.anim(93, 1, 16, 16, -8, -8, MARK, "diamond", 269);
        s.anim(94, 1, 16, 16, 0, 0, hue(94, 0.6f, 0.9f), "oval", 504);
        s.anim(95, 2, 16, 16, 0, 0, new Color(255, 90, 90), "oval", 506);
        s.anim(97, 3, 24, 14, 0, 0, new Color(255, 250, 220), "rect", 509);
        s.anim(120, 3, 24, 14, 0, 0, new Color(255, 220, 220), "rect", 560);
        s.anim(104, 1, 12, 6, 0, 0, new Color(200, 140, 80), "rect", 529);
        s.anim(106, 1, 40, 20, -20, -10, new Color(90, 90, 90), "diamond", 534);
        // goods on shelves and counters (frame = goods icon, up to 4), stacked goods
        s.anim(115, 20, 8, 8, 0, 0, hue(115, 0.6f, 0.9f), "oval", 544);
        s.anim(116, 10, 8, 8, 0, 0, hue(116, 0.6f, 0.9f), "oval", 545);
        s.anim(117, 20, 8, 8, 0, 0, hue(117, 0.6f, 0.9f), "oval", 546);
        for (int a = 107; a <= 114; a++)
            s.anim(a, 8, 6, 6, 0, 0, hue(a, 0.6f, 0.9f), "oval", -1);
        s.anim(118, 10, 6, 6, 0, 0, hue(118, 0.6f, 0.9f), "oval", -1);
        s.anim(25, 8, 10, 10, 0, 0, MARK, "diamond", -1);
        s.anim(87, 2, 40, 8, 0, 0, new Color(120, 200, 255), "rect", -1);
        s.anim(123, 4, 8, 8, 0, 0, new Color(255, 255, 255), "rect", -1);
        s.anim(124, 4, 12, 12, -6, -6, new Color(255, 120, 0), "diamond", -1);
        s.anim(125, 4, 16, 16, -8, -8, new Color(255, 120, 0), "diamond", -1);
        s.anim(126, 9, 40, 20, 0, -10, MARK, "diamond", -1);
        s.fill(570, 132);
        return s;
    }

    /**
     * Record 2, the furniture sheet (effectSheet): animation b is mapchip_main's bank b, 16 frames
     * (rotation + 4 * layer) in a row of image 3 (the table's sheet column): 40x20 floor tiles
     * (banks 0-2), 40x40 walls, door, window and fixtures; bank 1 doubles as the spark drawn with
     * image 6.
     */
    static Sheet furnitureSheet() {
        Sheet s = new Sheet();
        Color[] role = {new Color(235, 215, 170), new Color(170, 185, 210), new Color(160, 190, 150), new Color(150, 100, 60),
            new Color(170, 50, 40), new Color(170, 220, 250)};
        for (int b = 0; b < 12; b++) {
            Color c = b < role.length ? role[b] : hue(b * 2, 0.6f, 0.85f);
            if (b < 3)
                s.anim(b, 16, 40, 20, 0, -10, c, "diamond", 3, b == 1 ? new int[] {6} : new int[0]);
            else
                s.anim(b, 16, 40, 40, 0, -30, c, "rect", 3);
        }
        s.fill(7, 12);
        return s;
    }

    /** Record 4, buttonSheet: the shop's progress marks and icons over fixtures. */
    static Sheet buttonSheet() {
        Sheet s = new Sheet();
        s.anim(6, 4, 24, 24, -12, -12, MARK, "oval", 0);
        s.anim(1, 3, 16, 16, -8, -8, new Color(255, 255, 180), "diamond", 6);
        s.anim(9, 4, 40, 20, 0, -10, new Color(120, 220, 120), "diamond", 25);
        s.anim(10, 7, 24, 24, 0, 0, new Color(120, 180, 255), "oval", 26);
        s.cell(27, 0, 0, 32, 18, new Color(250, 250, 240), "rect", null);
        s.fill(28, 11);
        return s;
    }

    /**
     * Records 10-13, the town chips (cardSprites), by mapchip_town: image = a building (40x40
     * block), animation = a chip; ground chips (image -1) draw 40x20 tiles of their own.
     */
    static Sheet townSheet() {
        Sheet s = new Sheet();
        s.nextOwn = 18;
        int[] image = {-1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        for (int a = 0; a < image.length; a++) {
            Color c = a == 0 ? new Color(220, 200, 160) : a == 1 ? new Color(110, 190, 90) : a == 2 ? new Color(40, 120, 50)
                    : a == 3 ? new Color(70, 130, 230) : a <= 16 ? (a == 7 || a == 8 ? new Color(200, 200, 200) : new Color(120, 120, 120))
                    : a == 28 ? new Color(255, 80, 80) : hue(a, 0.5f, 0.85f);
            if (image[a] < 0)
                s.anim(a, 2, 40, 20, 0, -10, c, "diamond", -1);
            else
                s.anim(a, 2, 40, 40, 0, -30, c, a == 2 ? "oval" : "rect", image[a]);
        }
        return s;
    }

    /** load.dat, BootForm's loading scene. */
    static Sheet loadSheet() {
        Sheet s = new Sheet();
        s.img(0, 16, 120, new Color(170, 100, 70), "fill", null);
        s.cell(1, 0, 0, 61, 8, DARK, "rect", null);
        s.cell(1, 0, 8, 61, 4, new Color(255, 200, 60), "rect", null);
        s.img(2, 8, 8, PANEL, "rect", null).img(3, 8, 8, PANEL, "rect", null);
        s.img(4, 48, 16, new Color(250, 240, 220), "rect", null);
        s.img(5, 16, 24, new Color(90, 60, 40), "fill", null).img(6, 8, 8, PANEL, "rect", null);
        s.img(7, 16, 24, new Color(90, 60, 40), "fill", null).img(8, 8, 8, PANEL, "rect", null);
        s.img(9, 142, 20, new Color(250, 240, 220), "rect", null);
        s.cell(10, 0, 0, 75, 6, new Color(120, 180, 90), "fill", null);
        s.frames(6, 10, 0, 0, 75, 6, 0, 0, 0, 0, 75, 6, 0, 0);
        s.nextOwn = 11;
        s.anim(0, 4, 12, 18, -6, -18, PERSON, "oval", -1);
        s.anim(2, 4, 12, 18, -6, -18, new Color(80, 160, 240), "oval", -1);
        s.anim(5, 1, 12, 6, -6, -6, new Color(255, 220, 120), "rect", -1);
        s.fill(0, 7);
        return s;
    }

    /**
     * Store 1 record 5: the town maps named by townMapData (its name column + .gmap), 12 x 12 chips of
     * mapchip_town in TownMap.parseMap's layout: width, height, then (chip id, frame) shorts for
     * each row from the bottom, then three empty lists (two of ranges, one of points).
     */
    static byte[] townMaps() throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        List<String> towns = java.nio.file.Files.readAllLines(new File("src/main/tables/townMapData.txt").toPath());
        for (int t = 0; t < 3; t++) {
            int[][] m = new int[12][12];
            for (int[] row : m)
                java.util.Arrays.fill(row, 1);
            for (int k = 0; k < 12; k++)
                m[11][k] = 3;
            m[0][0] = m[0][11] = m[10][0] = m[10][11] = 2;
            int road = 4 + t;
            for (int k = 1; k < 11; k++)
                m[road][k] = m[k][5] = 4;
            // buildings along the roads: station, the player's shop, tenants, empty plots
            int[][] b = {{23, road + 1, 1}, {28, road + 1, 6}, {17, road - 1, 2}, {18, road + 1, 3}, {19, road - 1, 7},
                {20, road + 1, 9}, {21, road - 1, 8}, {22, road - 2, 4}, {24, road + 1, 8}, {25, road + 2, 4},
                {26, road - 2, 6}, {27, road + 3, 6}, {29, road - 1, 10}, {30, road - 1, 3}, {31, road + 1, 10}, {0, road + 2, 6}};
            for (int[] e : b)
                m[Math.min(e[1] + t % 2, 10)][e[2]] = e[0];
            ByteArrayOutputStream b2 = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b2);
            out.writeShort(12);
            out.writeShort(12);
            for (int j = 11; j >= 0; j--)
                for (int k = 0; k < 12; k++) {
                    out.writeShort(m[j][k]);
                    out.writeShort(0);
                }
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            ZipEntry e = new ZipEntry(towns.get(t).split("\t")[1] + ".gmap");
            e.setTime(315532800000L);
            zip.putNextEntry(e);
            zip.write(b2.toByteArray());
            zip.closeEntry();
        }
        zip.close();
        return zipBytes.toByteArray();
    }
}
