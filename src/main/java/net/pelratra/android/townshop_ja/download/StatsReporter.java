package net.pelratra.android.townshop_ja.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import net.pelratra.android.townshop_ja.download.common.Constants;

/**
 * Sends the statistics report for StartupHandler. The report is "type=…&installed=…&list=…": the
 * request type, the ids of listed packages that are installed, and the drained status list. The
 * server's status is kept for the next start; a type-3 report also fetches the package list.
 */
public class StatsReporter {
    public static Context context;
    /** Counted reports sent so far. */
    public static int sendCount;
    public static final Config config = new Config();

    public static class Config {
        public String status;
        public String statusDetail;
        public int requestType;
        public String installedIds;
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(net.pelratra.android.townshop_ja.download.config.Constants.SETTINGS_PREFS_NAME, 0);
    }

    public static void loadConfig(Context context) {
        config.status = settings(context).getString(Constants.KEY_STATUS, Constants.STATUS_INITIAL);
        config.statusDetail = settings(context).getString(Constants.KEY_STATUS_DETAIL, "");
        config.installedIds = DownloadUtils.getInstalledListedIds(context);
        sendCount = DownloadUtils.getStoredCount(context);
    }

    /**
     * Up to three tries. A counted report that got through adds one to sendCount and stamps the
     * time; if none got through, the status list is put back.
     */
    public static void sendWithRetry(Context context, boolean counted) {
        String list = DownloadUtils.drainPendingList(context);
        String body = "type=" + config.requestType + "&installed=" + config.installedIds + "&list=" + list;
        for (int i = 0; i < 3; i++) {
            ApiResponse response = ApiClient.getInstance(context).post("stats", body);
            if (response != null && response.code == 0) {
                settings(context).edit().putString(Constants.KEY_STATUS, response.status).putString(Constants.KEY_STATUS_DETAIL, response.statusDetail).commit();
                if (config.requestType == 3) {
                    DownloadUtils.savePackageList(ApiClient.getInstance(context).get("packages"));
                }
                if (counted) {
                    DownloadUtils.setStoredInt(context, ++sendCount);
                    DownloadUtils.saveTimestamp(DownloadUtils.currentTimeMillis());
                }
                return;
            }
        }
        DownloadUtils.importEntries(context, list);
    }

    /**
     * An hour since the last counted report.
     */
    public static boolean isIntervalElapsed() {
        return DownloadUtils.currentTimeMillis() - DownloadUtils.loadTimestamp() >= 3600000L;
    }

    /**
     * Midnight to 6 o'clock.
     */
    public static boolean isQuietHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6;
    }
}
