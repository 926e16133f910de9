package net.pelratra.android.townshop_ja.download.transfer;

public interface DownloadListener {
    /**
     * Status 4: the file is complete.
     */
    void onStatusChanged(DownloadTask task, int status);

    void onProgress(DownloadTask task, long bytes);
}
