package net.pelratra.android.townshop_ja.download;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.pelratra.android.townshop_ja.download.common.Constants;
import net.pelratra.android.townshop_ja.download.common.ImageCache;

/**
 * Main-thread handler that puts downloaded images into the presenter's adapter. Each message
 * carries an index and a file path, and the bitmap is loaded from that path. Index -1 sets the
 * icon, and an index from 0 up to, but not including, the screenshot count sets that screenshot.
 */
class ImageLoadHandler extends Handler {
    final ItemDetailPresenter presenter;

    ImageLoadHandler(ItemDetailPresenter presenter) {
        super();
        this.presenter = presenter;
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        Bundle msgData = msg.getData();
        int index = msgData.getInt(Constants.KEY_INDEX);
        String filePath = msgData.getString(Constants.KEY_PATH);
        // The message is dropped when the path is null, the bitmap fails to load, the adapter is
        // missing or the index is out of range. For example, index 3 is ignored when there are 3
        // screenshots.
        if (filePath != null) {
            Bitmap bitmap = ImageCache.loadBitmap(this.presenter.activity, filePath);
            if (bitmap != null && this.presenter.adapter != null) {
                if (index == -1) {
                    this.presenter.adapter.setIcon(bitmap);
                } else if (index > -1 && index < this.presenter.networkType) {
                    this.presenter.adapter.setScreenshot(bitmap, index);
                }
            }
        }
    }
}
