package net.pelratra.android.townshop_ja.sdk;

import java.util.Locale;

import android.content.Context;

/**
 * Device settings sent with the SDK's requests.
 */
public class AdIdHelper {

	/** The language of the device's current configuration, or null if it has none. */
	public static String getLanguage(Context c) {
		Locale locale = c.getResources().getConfiguration().locale;
		return locale == null ? null : locale.getLanguage();
	}
}
