package net.pelratra.android.townshop_ja;

import net.pelratra.android.townshop_ja.download.Pl;

/**
 * The download SDK's receiver, declared in the manifest.
 */
public class StatsReceiver extends Pl {
}
