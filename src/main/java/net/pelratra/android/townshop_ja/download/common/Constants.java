package net.pelratra.android.townshop_ja.download.common;

/**
 * Keys, log lines and the texts of the detail screen.
 */
public class Constants {
    /** Extra of the service's Intent: who started it (10 = the detail screen's main button). */
    public static final String EXTRA_CALLER = "caller";
    public static final String KEY_INDEX = "index";
    public static final String KEY_PATH = "path";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_DETAIL = "statusDetail";
    public static final String STATUS_INITIAL = "new";

    /** The icon is written under the name the notification reads it by. */
    public static final String ICON_PREFIX = net.pelratra.android.townshop_ja.download.config.Constants.ICON_NAME;
    public static final String IMAGE_SUFFIX = net.pelratra.android.townshop_ja.download.config.Constants.IMAGE_SUFFIX;
    /** Where a download goes when external storage is short: the directory whose space is measured. */
    public static final String DOWNLOAD_DIR = net.pelratra.android.townshop_ja.download.config.Constants.DATA_DIR;

    public static final String MSG_DOWNLOADING = "正在下载";
    public static final String MSG_NO_SPACE = "存储空间不足，无法下载";
    public static final String MSG_SAVED_PREFIX = "已将";
    public static final String MSG_SAVED_SUFFIX = "保存到下载中心";
    public static final String MSG_NOTICE_PREFIX = "「";
    public static final String MSG_NOTICE_SUFFIX = "」有新消息时会通知您";
    public static final String MSG_NO_ASSETS = "no assets, nothing sent";
    public static final String MSG_ASSETS_FOUND = "assets found";
    public static final String MSG_INITIAL_STATUS = "initial status, first report";
    public static final String MSG_SKIPPED = "nothing due";

    public static final String SHARE_MIME_TYPE = "text/plain";
    public static final String SHARE_SUBJECT = "推荐一款好玩的游戏";
    public static final String SHARE_CHOOSER_TITLE = "推荐给好友";
    public static final String SHARE_APP_CHOOSER_TITLE = "分享";
    public static final String SHARE_TEXT_PREFIX = "我在玩「";
    public static final String SHARE_TEXT_MIDDLE = "」，快来下载吧：";
}
