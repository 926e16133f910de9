package net.pelratra.android.townshop_ja.download;

import android.content.Context;

/**
 * Download listener that acts only on status value 4, passing the finished file's path and the
 * captured entry to DownloadCenter.onDownloadComplete. Progress reports are ignored.
 */
final class DownloadCallback implements net.pelratra.android.townshop_ja.download.transfer.DownloadListener {
    final Context context;
    final DownloadEntry item;

    DownloadCallback(Context context, DownloadEntry item) {
        this.context = context;
        this.item = item;
    }

    @Override // net.pelratra.android.townshop_ja.download.transfer.DownloadListener
    public void onStatusChanged(net.pelratra.android.townshop_ja.download.transfer.DownloadTask task, int downloaded) {
        // Any other status value triggers nothing here.
        if (downloaded == 4) {
            DownloadCenter.onDownloadComplete(this.context, task.getFile().getPath(), this.item);
        }
    }

    @Override // net.pelratra.android.townshop_ja.download.transfer.DownloadListener
    public void onProgress(net.pelratra.android.townshop_ja.download.transfer.DownloadTask task, long downloaded) {
    }
}
