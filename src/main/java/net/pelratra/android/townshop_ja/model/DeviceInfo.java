package net.pelratra.android.townshop_ja.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.pelratra.android.townshop_ja.sdk.AdIdHelper;
import net.pelratra.android.townshop_ja.sdk.common.DeviceUtil;
import net.pelratra.android.townshop_ja.sdk.common.JsonKeys;

import org.json.JSONObject;

/**
 * Snapshot of device, app, location and network state taken at construction. toJson and fromJson
 * use the same key for each field, so a toJson result read back through fromJson restores the same
 * values.
 */
public class DeviceInfo implements JsonModel {

    public String packageName;
    public String sdkVersion;
    public String product;
    public String clientId;
    public String imei;
    public String appId;
    public String appVersion;
    public int appVersionCode;
    public String appLabel;
    public int screenDensity;
    public int screenWidth;
    public int screenHeight;

    public String language;
    public String carrier;
    public double latitude;
    public double longitude;
    public String address;
    public boolean networkAvailable;
    public String token;
    public int connectionType;
    public static String libVersion = "1.0.5";
    public int timeout = 3;

    /**
     * Expects c to provide TELEPHONY_SERVICE and WINDOW_SERVICE. getDeviceId needs the
     * READ_PHONE_STATE permission, and without it the call throws and construction fails.
     */
    public DeviceInfo(Context c) {
        this.sdkVersion = android.os.Build.VERSION.SDK;
        this.product = android.os.Build.PRODUCT;

        // app/pkg info
        this.packageName = c.getPackageName();

        // client id
        this.clientId = DeviceUtil.getClientId(c);

        // get imei
        TelephonyManager tm = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.imei = tm.getDeviceId();

        // get metrics from WindowManager
        WindowManager wm = (WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // densityDpi is dots per inch, for example 160 or 320. The width and height follow the
        // current orientation.
        this.screenDensity = metrics.densityDpi;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        // get version & label from PackageManager
        PackageManager pm = c.getPackageManager();
        // If the package is not found, the exception is dropped, appVersion stays null and
        // appVersionCode stays 0.
        try {
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
            this.appVersion = pi.versionName;
            this.appVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // appLabel stays null when the lookup fails.
            this.appLabel = DeviceUtil.getAppLabel(c, pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.carrier = DeviceUtil.getCarrier(c);

        this.language = AdIdHelper.getLanguage(c);
        // language always ends up non-null after construction.
        if (this.language == null) {
            this.language = JsonKeys.DEFAULT_LANGUAGE;
        }

        // 現在位置
        Location loc = DeviceUtil.getLocation(c);
        // Without a location, latitude and longitude stay 0.0 and address stays null.
        if (loc != null) {
            this.longitude = loc.getLongitude();
            this.latitude = loc.getLatitude();

            // Longitude is passed first, then latitude. A null address leaves the field null.
            String address = DeviceUtil.getAddress(this.longitude, this.latitude);
            if (address != null) {
                this.address = address;
            }
        }

        // ネットワーク状態
        this.networkAvailable = DeviceUtil.isNetworkAvailable(c);
        this.connectionType = DeviceUtil.getConnectionType(c);
    }

    /**
     * ModelParser looks up this key in the response root.
     */
    public String getKey() {
        return JsonKeys.FIRST_KEY;
    }

    public String toString() {
        String string = "";
        return string;
    }

    /**
     * A null jo changes nothing. Missing keys reset fields to null, 0 or false, and an exception
     * stops reading partway.
     */
    public void fromJson(JSONObject jo) {

        try {
            if (jo != null) {
                this.sdkVersion = jo.isNull(JsonKeys.FIRST_KEY) ? null : jo.getString(JsonKeys.FIRST_KEY);
                this.product = jo.isNull(JsonKeys.SECOND_KEY) ? null : jo.getString(JsonKeys.SECOND_KEY);
                this.clientId = jo.isNull(JsonKeys.THIRD_KEY) ? null : jo.getString(JsonKeys.THIRD_KEY);
                this.imei = jo.isNull(JsonKeys.FOURTH_KEY) ? null : jo.getString(JsonKeys.FOURTH_KEY);
                this.appVersion = jo.isNull(JsonKeys.FIFTH_KEY) ? null : jo.getString(JsonKeys.FIFTH_KEY);
                this.appVersionCode = jo.isNull(JsonKeys.SIXTH_KEY) ? 0 : jo.getInt(JsonKeys.SIXTH_KEY);
                this.screenDensity = jo.isNull(JsonKeys.SEVENTH_KEY) ? 0 : jo.getInt(JsonKeys.SEVENTH_KEY);
                this.screenWidth = jo.isNull(JsonKeys.EIGHTH_KEY) ? 0 : jo.getInt(JsonKeys.EIGHTH_KEY);
                this.screenHeight = jo.isNull(JsonKeys.NINTH_KEY) ? 0 : jo.getInt(JsonKeys.NINTH_KEY);
                this.latitude = jo.isNull(JsonKeys.TENTH_KEY) ? 0 : jo.getDouble(JsonKeys.TENTH_KEY);
                this.longitude = jo.isNull(JsonKeys.ELEVENTH_KEY) ? 0 : jo.getDouble(JsonKeys.ELEVENTH_KEY);
                this.address = jo.isNull(JsonKeys.TWELFTH_KEY) ? null : jo.getString(JsonKeys.TWELFTH_KEY);
                this.language = jo.isNull(JsonKeys.THIRTEENTH_KEY) ? null : jo.getString(JsonKeys.THIRTEENTH_KEY);
                this.appLabel = jo.isNull(JsonKeys.FOURTEENTH_KEY) ? null : jo.getString(JsonKeys.FOURTEENTH_KEY);
                this.carrier = jo.isNull(JsonKeys.FIFTEENTH_KEY) ? null : jo.getString(JsonKeys.FIFTEENTH_KEY);
                this.networkAvailable = jo.isNull(JsonKeys.SIXTEENTH_KEY) ? false : jo.getBoolean(JsonKeys.SIXTEENTH_KEY);
                this.packageName = jo.isNull(JsonKeys.SEVENTEENTH_KEY) ? null : jo.getString(JsonKeys.SEVENTEENTH_KEY);
                this.appId = jo.isNull(JsonKeys.EIGHTEENTH_KEY) ? null : jo.getString(JsonKeys.EIGHTEENTH_KEY);
                // A missing connectionType falls back to 100008, not 0.
                this.connectionType = jo.isNull(JsonKeys.NINETEENTH_KEY) ? 100008 : jo.getInt(JsonKeys.NINETEENTH_KEY);
                this.token = jo.isNull(JsonKeys.TWENTIETH_KEY) ? null : jo.getString(JsonKeys.TWENTIETH_KEY);
                // libVersion is static, so this assignment changes it for every DeviceInfo and can
                // set it to null.
                this.libVersion = jo.isNull(JsonKeys.TWENTY_FIRST_KEY) ? null : jo.getString(JsonKeys.TWENTY_FIRST_KEY);
                // A missing key gives 0 here, while the constructor leaves timeout at 3.
                this.timeout = jo.isNull(JsonKeys.TWENTY_SECOND_KEY) ? 0 : jo.getInt(JsonKeys.TWENTY_SECOND_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if any put fails, for example on a NaN or infinite latitude or longitude. Null
     * string fields are left out, since put with a null value removes the key.
     */
    public JSONObject toJson() {
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put(JsonKeys.FIRST_KEY, this.sdkVersion);
            jo.put(JsonKeys.SECOND_KEY, this.product);
            jo.put(JsonKeys.THIRD_KEY, this.clientId);
            jo.put(JsonKeys.FOURTH_KEY, this.imei);
            jo.put(JsonKeys.FIFTH_KEY, this.appVersion);
            jo.put(JsonKeys.SIXTH_KEY, this.appVersionCode);
            jo.put(JsonKeys.SEVENTH_KEY, this.screenDensity);
            jo.put(JsonKeys.EIGHTH_KEY, this.screenWidth);
            jo.put(JsonKeys.NINTH_KEY, this.screenHeight);
            jo.put(JsonKeys.TENTH_KEY, this.latitude);
            jo.put(JsonKeys.ELEVENTH_KEY, this.longitude);
            jo.put(JsonKeys.TWELFTH_KEY, this.address);
            jo.put(JsonKeys.THIRTEENTH_KEY, this.language);
            jo.put(JsonKeys.FOURTEENTH_KEY, this.appLabel);
            jo.put(JsonKeys.FIFTEENTH_KEY, this.carrier);
            jo.put(JsonKeys.SIXTEENTH_KEY, this.networkAvailable);
            jo.put(JsonKeys.SEVENTEENTH_KEY, this.packageName);
            jo.put(JsonKeys.EIGHTEENTH_KEY, this.appId);
            jo.put(JsonKeys.NINETEENTH_KEY, this.connectionType);
            jo.put(JsonKeys.TWENTIETH_KEY, this.token);
            jo.put(JsonKeys.TWENTY_FIRST_KEY, this.libVersion);
            jo.put(JsonKeys.TWENTY_SECOND_KEY, this.timeout);
        } catch (Exception e) {
            jo = null;
            e.printStackTrace();
        }
        return jo;
    }
}
