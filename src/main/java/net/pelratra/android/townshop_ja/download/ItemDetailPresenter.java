package net.pelratra.android.townshop_ja.download;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.pelratra.android.townshop_ja.download.common.Constants;

/**
 * Drives an item's detail screen. On construction it starts downloads of the icon and of each
 * listed screenshot, builds the adapter from the item's text, and schedules the menu to open after
 * 400 ms. Finished images come back through ImageLoadHandler, which uses the adapter and
 * networkType. Button clicks go to ButtonClickListener, which reads and sets the activity, item,
 * clicked and connected fields. onItemsLoaded fills the adapter with a list and marks each entry
 * whose path matches an installed package name.
 */
public class ItemDetailPresenter implements ItemListCallback {
    public ItemAdapter adapter;
    Activity activity;
    boolean clicked = false;
    View.OnClickListener clickListener = new ButtonClickListener(this);
    boolean connected = false;
    private DownloadDialog dialog;
    private DownloadNotifier downloadCallback;
    private boolean loading = false;
    private Handler handler = new ImageLoadHandler(this);
    DownloadEntry item;
    /**
     * Number of screenshot URLs split from the item; ImageLoadHandler uses it as the exclusive
     * upper bound for screenshot indexes.
     */
    int networkType = 0;

    public ItemDetailPresenter(Activity activity, DownloadEntry item, boolean connected) {
        // With a null item the activity is finished and construction stops: no downloads start,
        // adapter stays null and nothing is posted.
        if (item == null) {
            activity.finish();
            return;
        }
        this.activity = activity;
        this.item = item;
        this.downloadCallback = new DownloadNotifier(activity, item, this.handler);
        // The icon is saved under the icon prefix in the item's folder and tagged -1, the index
        // ImageLoadHandler treats as the icon.
        net.pelratra.android.townshop_ja.download.transfer.DownloadTask main = new net.pelratra.android.townshop_ja.download.transfer.DownloadTask(item.iconUrl, DownloadUtils.getExternalFile(activity, Constants.ICON_PREFIX + Constants.IMAGE_SUFFIX, item.id), 0);
        main.setTag(-1);
        NotificationHelper.startDownload(activity, main, this.downloadCallback);
        // Screenshot URLs are separated by ';', so "a;b;c" makes networkType 3 and starts three
        // downloads tagged 0, 1 and 2. A null split leaves the count at 0.
        String[] urls = DownloadUtils.splitString(item.screenshotUrls, ";");
        if (urls != null) {
            this.networkType = urls.length;
        }
        // The adapter is created before the screenshot downloads start, so it exists by the time
        // their images are handed back.
        setupAdapter();
        for (int i = 0; i < this.networkType; i++) {
            net.pelratra.android.townshop_ja.download.transfer.DownloadTask imageTask = new net.pelratra.android.townshop_ja.download.transfer.DownloadTask(urls[i], DownloadUtils.getExternalFile(activity, i + Constants.IMAGE_SUFFIX, item.id), 0);
            imageTask.setTag(Integer.valueOf(i));
            NotificationHelper.startDownload(this.activity, imageTask, this.downloadCallback);
        }
        this.handler.postDelayed(new DelayedLoadTask(this), 400L);
    }

    private void markInstalled(List<DownloadInfo> infos) {
        // Compares each item's path with every installed package name. Matching items get
        // installed = true, and the rest are left as they were.
        List<PackageInfo> apps = this.activity.getPackageManager().getInstalledPackages(0);
        for (DownloadInfo i : infos) {
            for (PackageInfo j : apps) {
                if (i.path.equals(j.packageName)) {
                    i.installed = true;
                }
            }
        }
    }

    final void openMenu() {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // calls made while it is open do nothing.
        if (this.dialog == null || (this.dialog != null && !this.dialog.isShowing())) {
            this.dialog = new DownloadDialog(this.activity);
            this.dialog.setEntry(this.item);
            this.dialog.setCallback(this);
            this.adapter.showProgress();
        }
    }

    private void setupAdapter() {
        this.adapter = new ItemAdapter(this.activity);
        this.adapter.setScreenshotCount(this.networkType);
        this.adapter.setDescription(this.item.description);
        this.adapter.setTitle(this.item.title);
        this.adapter.setName(this.item.name);
        this.adapter.setCaption(this.item.caption);
        this.adapter.setNote(this.item.note);
        if (this.item.installed) {
            this.adapter.showInstalled();
        }
        this.adapter.setOnClickListener(this.clickListener);
        // Only types 1, 3, 5, 7 and 12 add version, release date and file size; every other type
        // shows only the shared text.
        switch (this.item.type) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 12:
                this.adapter.setVersionName(this.item.versionName);
                this.adapter.setReleaseDate(this.item.releaseDate);
                this.adapter.setFileSize(this.item.fileSize);
                return;
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                return;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.adapter.setOnItemClickListener(listener);
    }

    /**
     * Stores the flag that ButtonClickListener reads to choose between starting the service and
     * sending a direct request, then shows this adapter again.
     */
    protected void setConnected(boolean connected) {
        this.connected = connected;
        DownloadCenter.showContent(this.activity, this.adapter);
    }

    @Override
    public void onItemsLoaded(DownloadInfo[] data) {
        List<DownloadInfo> installed = new ArrayList<>();
        for (DownloadInfo i : data) {
            installed.add(i);
        }
        // An empty array leaves the adapter unchanged; loading is cleared in both cases.
        if (this.adapter != null && installed != null && installed.size() != 0) {
            markInstalled(installed);
            this.adapter.setItems(installed);
            this.adapter.refresh();
        }
        this.loading = false;
    }

    public boolean isAdapterReady() {
        return this.adapter.isReady();
    }
}
