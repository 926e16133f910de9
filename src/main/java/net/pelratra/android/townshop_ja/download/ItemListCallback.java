package net.pelratra.android.townshop_ja.download;

public interface ItemListCallback {
    /**
     * The related items of an entry, never null.
     */
    void onItemsLoaded(DownloadInfo[] items);
}
