package net.pelratra.android.townshop_ja.download;

import android.view.View;
import android.widget.AdapterView;

/**
 * When a list row is tapped, converts its DownloadInfo into an entry and replaces DownloadCenter's
 * shared presenter with a new one for that entry. It then wires the new presenter back to the
 * shared item listener and shows its adapter.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
    ItemClickListener() {
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter must return DownloadInfo objects, or the cast throws. The new presenter is
        // built with connected set to false.
        DownloadInfo info = (DownloadInfo) parent.getAdapter().getItem(position);
        DownloadEntry temp = DownloadUtils.convertToEntry(info);
        DownloadCenter.presenter = new ItemDetailPresenter(DownloadCenter.activity, temp, false);
        DownloadCenter.presenter.setOnItemClickListener(DownloadCenter.itemClickListener);
        DownloadCenter.showContent(DownloadCenter.activity, DownloadCenter.presenter.adapter);
        // Queues an "id,0" record that goes out with the next request. For example, id 5 queues
        // "5,0".
        DownloadUtils.appendPending(DownloadCenter.activity, info.id + ",0");
    }
}
