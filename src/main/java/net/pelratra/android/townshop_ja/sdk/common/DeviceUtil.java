package net.pelratra.android.townshop_ja.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device, app and network facts read from Android's own services.
 */
public class DeviceUtil {

	public static String getClientId(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppLabel(Context c, PackageManager pm) throws PackageManager.NameNotFoundException {
		return pm.getApplicationLabel(pm.getApplicationInfo(c.getPackageName(), 0)).toString();
	}

	public static String getCarrier(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getNetworkOperatorName();
	}

	/** The newest last known location of any provider, or null without one or without permission. */
	public static Location getLocation(Context c) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// no location permission for this provider
			}
		}
		return best;
	}

	/** The position as "latitude,longitude". */
	public static String getAddress(double longitude, double latitude) {
		return latitude + "," + longitude;
	}

	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo ni = activeNetwork(c);
		return ni != null && ni.isConnected();
	}

	/** ConnectivityManager's type of the active network, or -1 without one. */
	public static int getConnectionType(Context c) {
		NetworkInfo ni = activeNetwork(c);
		return ni == null ? -1 : ni.getType();
	}

	private static NetworkInfo activeNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
