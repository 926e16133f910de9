package net.pelratra.android.townshop_ja.download;

/**
 * A promoted item as the detail screen shows it and the entry store keeps it. index is its slot
 * in the store (-1 until saved); status 2 started, 4 downloaded. serialize() and deserialize()
 * work as DownloadRecord's.
 */
public class DownloadEntry {
    public int id = -1;
    public int index = -1;
    public int type;
    public Integer status = 0;
    public long createdAt = System.currentTimeMillis();
    public int fileSize;
    public int priority;
    public int autoInstall;
    public int autoLaunch;
    public int needsHeader;
    public int silent;
    public int notifyType;
    public int dailyState;
    public int showAppLabel;
    public boolean installed;
    public String label;
    public String name;
    public String title;
    public String description;
    public String message;
    public String caption;
    public String note;
    public String category;
    public String vendor;
    public String versionName;
    public String releaseDate;
    public String packageName;
    public String url;
    public String iconUrl;
    public String screenshotUrls;
    public String campaign;
    public String source;
    public String tag;

    public String serialize() {
        return DownloadRecord.toJson(this);
    }

    public boolean deserialize(String json) {
        return DownloadRecord.fromJson(this, json);
    }
}
