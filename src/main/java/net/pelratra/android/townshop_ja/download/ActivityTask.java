package net.pelratra.android.townshop_ja.download;

import android.app.Activity;

/**
 * Runnable that, when run, opens the download center for the activity captured when it was
 * constructed.
 */
final class ActivityTask implements Runnable {
    final Activity activity;

    ActivityTask(Activity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        DownloadCenter.open(this.activity);
    }
}
