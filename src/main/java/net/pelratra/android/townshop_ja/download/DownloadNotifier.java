package net.pelratra.android.townshop_ja.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import net.pelratra.android.townshop_ja.download.common.Constants;
import net.pelratra.android.townshop_ja.download.transfer.DownloadListener;
import net.pelratra.android.townshop_ja.download.transfer.DownloadTask;

/**
 * Listens to one entry's downloads. With a handler (the detail screen's images), a finished
 * download sends it {KEY_INDEX: the task's tag, KEY_PATH: the file}; without one (a file to keep),
 * the download goes on to DownloadCallback.
 */
class DownloadNotifier implements DownloadListener {
    private final Handler handler;
    private final DownloadListener callback;

    DownloadNotifier(Context context, DownloadEntry item, Handler handler) {
        this.handler = handler;
        this.callback = new DownloadCallback(context, item);
    }

    @Override // net.pelratra.android.townshop_ja.download.transfer.DownloadListener
    public void onStatusChanged(DownloadTask task, int status) {
        if (handler == null) {
            callback.onStatusChanged(task, status);
        } else if (status == 4) {
            Message msg = handler.obtainMessage();
            msg.getData().putInt(Constants.KEY_INDEX, (Integer) task.getTag());
            msg.getData().putString(Constants.KEY_PATH, task.getFile().getPath());
            handler.sendMessage(msg);
        }
    }

    @Override // net.pelratra.android.townshop_ja.download.transfer.DownloadListener
    public void onProgress(DownloadTask task, long bytes) {
    }
}
