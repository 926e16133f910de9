package net.pelratra.android.townshop_ja.download;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;

import java.io.File;

import net.pelratra.android.townshop_ja.download.config.Constants;

/**
 * The download center: the detail screen of a stored entry, shown in the activity that opened it.
 * A click on a related item puts that item's detail screen in its place.
 */
public class DownloadCenter {
    static Activity activity;
    static ItemDetailPresenter presenter;
    static AdapterView.OnItemClickListener itemClickListener = new ItemClickListener();

    /**
     * Shows the first stored entry, connected to the store; with none stored the detail screen
     * finishes the activity.
     */
    static void open(Activity activity) {
        DownloadCenter.activity = activity;
        DownloadEntry[] entries = DownloadUtils.loadEntries(activity);
        presenter = new ItemDetailPresenter(activity, entries == null ? null : entries[0], true);
        if (presenter.adapter != null) {
            presenter.setOnItemClickListener(itemClickListener);
            presenter.setConnected(true);
        }
    }

    static void showContent(Activity activity, ItemAdapter adapter) {
        activity.setContentView(adapter.content);
    }

    /**
     * The entry's file is complete: it is marked downloaded (4) and a notification opens the file.
     */
    static void onDownloadComplete(Context context, String path, DownloadEntry entry) {
        entry.status = 4;
        DownloadUtils.updateEntry(context, entry);
        NotificationHelper.showNotification(android.R.drawable.stat_sys_download_done, context, Constants.DOWNLOADED_TITLE, entry.id, 32, DownloadUtils.createOpenFileIntent(context, new File(path), 0), entry.label, -1);
    }

    static void saveEntry(Activity activity, DownloadEntry entry) {
        DownloadUtils.saveEntry(activity, entry);
    }
}
