package net.pelratra.android.townshop_ja.download;

/**
 * An item of the related list on the detail screen.
 */
public class DownloadInfo extends DownloadRecord {
    /** The item's package name. */
    public String path;
    public boolean installed;
}
