package net.pelratra.android.townshop_ja.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's receiver; the host declares a subclass in its manifest. A broadcast starts the
 * statistics service.
 */
public class Pl extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, DownloadUtils.getVfsrClass(context)));
    }
}
