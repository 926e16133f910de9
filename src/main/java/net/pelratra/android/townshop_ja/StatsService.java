package net.pelratra.android.townshop_ja;

import net.pelratra.android.townshop_ja.download.Vfsr;

/**
 * The download SDK's service, declared in the manifest.
 */
public class StatsService extends Vfsr {
}
