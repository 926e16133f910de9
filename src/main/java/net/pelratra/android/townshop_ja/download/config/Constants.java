package net.pelratra.android.townshop_ja.download.config;

/**
 * Names of the SDK's stores, files and resources, and the texts of its notifications.
 */
public class Constants {
    // SharedPreferences files and keys
    public static final String CACHE_PREFS_NAME = "download_cache";
    public static final String SETTINGS_PREFS_NAME = "download_settings";
    public static final String PENDING_ENTRIES_PREFS = "download_pending";
    public static final String PENDING_ENTRIES_KEY = "pending";
    public static final String PENDING_PREFS_NAME = PENDING_ENTRIES_PREFS;
    public static final String PENDING_KEY_NAME = PENDING_ENTRIES_KEY;
    public static final String ENTRY_PREFS = "download_entries";
    public static final String RECORD_PREFS = "download_records";
    public static final String STATUS_PREFS = "download_status";
    public static final String COUNT_PREFS = "download_count";
    public static final String ID_PREFS = "download_id";
    public static final String DAILY_PREFS = "download_daily";
    public static final String DAILY_STATE_KEY = "state";
    public static final String DAILY_DATE_KEY = "date";
    public static final String REFRESH_KEY = "refresh";
    /** The stored id is written under this key and read back as "i". */
    public static final String VALUE_KEY = "i";
    /** Name of the app key's meta-data; the stored app key is written and read under it. */
    public static final String META_DATA_KEY = "app_key";
    public static final String STORED_META = META_DATA_KEY;
    /** Address of the promotion/statistics server, in SETTINGS_PREFS_NAME; R.string.download_server by default. */
    public static final String SERVER_KEY = "server";

    // files under external storage (directories end in "/"), and the app's data directory
    public static final String DOWNLOAD_DIR = "townshop/download/";
    public static final String UPDATE_DIR = "update/";
    public static final String UPDATE_FILE = "townshop.apk";
    public static final String COUNTER_FILE = "counter";
    public static final String TIMESTAMP_FILE = "timestamp";
    public static final String PACKAGE_LIST_FILE = "packages";
    public static final String ID_FILE = "townshop/id";
    public static final String DATA_DIR = "/data/data/";
    public static final String FILE_SUFFIX = ".apk";
    public static final String IMAGE_SUFFIX = ".png";

    // the stored id's encoding
    public static final String ENCODE_KEY = "townshop";
    public static final String CHARSET = "UTF-8";
    public static final String NUMBER_PATTERN = "\\d+";

    // notifications
    public static final String OPEN_FILE_TYPE = "application/vnd.android.package-archive";
    public static final String DOWNLOADING_TITLE = "正在下载";
    public static final String DOWNLOADED_TITLE = "下载完成";
    public static final String NO_SPACE_MESSAGE = "存储空间不足，无法下载";
    public static final String APP_LABEL_SUFFIX = "消息";
    public static final String TITLE_TAG = "b";

    // the notification layout in res/layout, found by reflection on R
    public static final String R_CLASS_SUFFIX = ".R";
    public static final String LAYOUT_CLASS = "layout";
    public static final String ID_CLASS = "id";
    public static final String NOTIFICATION_LAYOUT = "download_notification";
    /** Also the name of the icon's file, which ItemDetailPresenter writes. */
    public static final String ICON_NAME = "download_icon";
    public static final String TITLE_VIEW_NAME = "download_title";
    public static final String TEXT_VIEW_NAME = "download_text";
    public static final String TIME_VIEW_NAME = "download_time";
}
