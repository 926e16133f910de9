package net.pelratra.android.townshop_ja.download.common;

public class LogTag {
    public static final String TAG = "townshop";
}
