package net.pelratra.android.townshop_ja.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.pelratra.android.townshop_ja.download.transfer.DownloadTask;

public class NotificationHelper {
    private static final String CHANNEL = "download";

    /**
     * Runs the download in the background; the notifier hears how it ends.
     */
    public static void startDownload(Context context, DownloadTask task, DownloadNotifier notifier) {
        task.setListener(notifier);
        task.execute();
    }

    /**
     * The header of downloads that need one: the app key.
     */
    public static String getAuthHeader(Context context) {
        return DownloadUtils.getStoredMeta(context);
    }

    /**
     * Posts notification id. flags are Notification's (16 auto cancel, 32 no clear); progress 0
     * shows a running bar, -1 none. A tap starts intent.
     */
    public static void showNotification(int icon, Context context, String title, int id, int flags, Intent intent, String text, int progress) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, CHANNEL).setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setProgress(0, 0, progress == 0)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE)).build();
        notification.flags |= flags;
        nm.notify(id, notification);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
