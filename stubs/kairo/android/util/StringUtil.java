package kairo.android.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the engine's text helpers: splitting on a literal separator, int lists, one-value
 * templates and the lines of a text file in an {@link Archive} (UTF-8).
 */
public final class StringUtil {
    private StringUtil() {}

    /**
     * Splits s on the literal separator sep. With keepEmpty every column is kept, empty ones
     * included (leading and trailing too), so "a\t\tb" gives {"a", "", "b"}; without it empty
     * columns are dropped. With trim each column is trimmed first.
     */
    public static String[] split(String s, String sep, boolean keepEmpty, boolean trim) {
        ObjectList<String> parts = new ObjectList<>();
        int start = 0;
        while (true) {
            int end = s.indexOf(sep, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (trim)
                part = part.trim();
            if (keepEmpty || part.length() > 0)
                parts.add(part);
            if (end < 0)
                break;
            start = end + sep.length();
        }
        String[] out = new String[parts.size];
        System.arraycopy(parts.items, 0, out, 0, parts.size);
        return out;
    }

    /**
     * The ints of s split on sep: "10&200" gives {10, 200} and "" gives {}. A token that is not a
     * number, an empty one included, throws NumberFormatException.
     */
    public static int[] splitInts(String s, String sep) {
        if (s.length() == 0)
            return new int[0];
        String[] parts = split(s, sep, true, false);
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = Integer.parseInt(parts[i]);
        return out;
    }

    /** Puts arg in place of each "{0}", "%s" or "%d" in template. */
    public static String format(String template, String arg) {
        return template.replace("{0}", arg).replace("%s", arg).replace("%d", arg);
    }

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** The non-empty lines of the UTF-8 text file name in the archive, without line ends. */
    public static String[] readLines(Archive archive, String name) throws IOException {
        String text = new String(StreamUtil.readAll(archive.open(name)), StandardCharsets.UTF_8);
        return split(text.replace("\r", ""), "\n", false, false);
    }
}
