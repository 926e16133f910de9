package kairo.android.util;

import java.util.Locale;

/**
 * Stands in for the engine's locale helpers. The game's own text is Chinese, so the default
 * locale is a device whose language is Chinese; there are no translation tables, so
 * {@link #translate} returns its text unchanged.
 */
public final class LocaleUtil {
    private LocaleUtil() {}

    public static boolean isDefaultLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static String translate(String text) {
        return text;
    }
}
