package net.pelratra.android.townshop_ja.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import net.pelratra.android.townshop_ja.download.common.Constants;
import net.pelratra.android.townshop_ja.download.common.LogTag;

/**
 * Runs on the looper it is given and decides, for each message, whether StatsReporter sends a
 * report and which kind. It reloads the shared configuration, reads the caller type from the
 * Intent in message.obj, and stops early when the asset list is empty. The choice then depends on
 * the configured status, the caller type, a daily state value, the send interval and quiet hours.
 * config.requestType is set before each sendWithRetry call.
 */
public final class StartupHandler extends Handler {
    public StartupHandler(Looper looper) {
        super(looper);
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        int serviceStartId = message.arg1;
        StatsReporter.loadConfig(StatsReporter.context);
        Log.d(LogTag.TAG, Constants.KEY_STATUS + "=" + StatsReporter.config.status);
        Log.d(LogTag.TAG, Constants.KEY_STATUS_DETAIL + "=" + StatsReporter.config.statusDetail);
        // message.obj must be an Intent. Caller 10 is the value ButtonClickListener sets when it
        // starts the service.
        Intent serviceIntent = (Intent) message.obj;
        int callerType = serviceIntent.getIntExtra(Constants.EXTRA_CALLER, 0);
        try {
            String[] files = StatsReporter.context.getAssets().list("");
            if (files == null || files.length == 0) {
                Log.d(LogTag.TAG, Constants.MSG_NO_ASSETS);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LogTag.TAG, Constants.MSG_ASSETS_FOUND);
        String installed = DownloadUtils.getInstalledListedIds(StatsReporter.context);
        int pendingTimestamp = DownloadUtils.getDailyState(StatsReporter.context);
        // In the initial status, only a caller other than 10 sends, using sendCount as the request
        // type.
        if (Constants.STATUS_INITIAL.equals(StatsReporter.config.status)) {
            if (callerType != 10) {
                Log.d(LogTag.TAG, Constants.MSG_INITIAL_STATUS);
                StatsReporter.config.requestType = StatsReporter.sendCount;
                StatsReporter.sendWithRetry(StatsReporter.context, false);
            }
        } else if (callerType == 10 || pendingTimestamp == 2) {
            StatsReporter.config.requestType = 10;
            StatsReporter.sendWithRetry(StatsReporter.context, false);
        } else if (!StatsReporter.isIntervalElapsed() || (!StatsReporter.isQuietHour() && StatsReporter.sendCount == 2)) {
            // nothing is due yet
        } else {
            // With no installed list, this sends type 3 first and refreshes installedIds. It then
            // sends the sendCount type with the second flag set to true.
            if (installed == null && callerType != 10) {
                StatsReporter.config.requestType = 3;
                StatsReporter.sendWithRetry(StatsReporter.context, false);
                StatsReporter.config.installedIds = DownloadUtils.getInstalledListedIds(StatsReporter.context);
                StatsReporter.config.requestType = StatsReporter.sendCount;
                StatsReporter.sendWithRetry(StatsReporter.context, true);
            } else if (pendingTimestamp == 0 || pendingTimestamp == 1) {
                StatsReporter.config.requestType = StatsReporter.sendCount;
                StatsReporter.sendWithRetry(StatsReporter.context, true);
            } else {
                Log.d(LogTag.TAG, Constants.MSG_SKIPPED);
            }
        }
    }
}
