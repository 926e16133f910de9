package net.pelratra.android.townshop_ja;

import net.pelratra.android.townshop_ja.download.Rv;

/**
 * The download SDK's activity, declared in the manifest.
 */
public class DownloadCenterActivity extends Rv {
}
