package net.pelratra.android.townshop_ja.download;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import net.pelratra.android.townshop_ja.download.common.Constants;

/**
 * Handles taps on the detail screen's buttons and picks an action from the Integer tag on the
 * clicked view. It reads and updates the item, activity and flags held by its presenter, so the
 * presenter must be fully built before a click arrives. Depending on the tag, it saves an entry,
 * starts the item (launches it, downloads it to storage or opens its URL), shows a notification,
 * shares text through a chooser or opens the presenter's menu. The save and start actions finish
 * the activity afterwards.
 */
class ButtonClickListener implements View.OnClickListener {
    final ItemDetailPresenter presenter;

    ButtonClickListener(ItemDetailPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Builds a SEND intent that carries the message as text plus a fixed subject, then wraps it in
     * a chooser so the user picks the target app.
     */
    private Intent createShareIntent(String message) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType(Constants.SHARE_MIME_TYPE);
        putText(message, shareIntent);
        shareIntent.putExtra("android.intent.extra.SUBJECT", Constants.SHARE_SUBJECT);
        return Intent.createChooser(shareIntent, Constants.SHARE_CHOOSER_TITLE);
    }

    private void saveToStorage() {
        // Integer division truncates: a fileSize of 2048000 gives 2000, and any fileSize under
        // 1024 gives 0.
        int itemSize = presenter.item.fileSize / 1024;
        File targetFile;
        // External storage is tried first and the download directory second. When neither has more
        // free space than itemSize, a toast is shown and no download starts.
        if (((int) DownloadUtils.getExternalFreeSpace()) > itemSize) {
            targetFile = DownloadUtils.getExternalFile(presenter.activity, DownloadUtils.getFileName(presenter.item), presenter.item.id);
        } else if (DownloadUtils.getDownloadFreeSpace() > itemSize) {
            targetFile = new File(Constants.DOWNLOAD_DIR + presenter.activity.getPackageName() + "/" + DownloadUtils.getFileName(presenter.item));
            File parent = targetFile.getParentFile();
            // Creates the package-named folder under the download directory on first use, so the
            // download task has a place to write the file.
            if (!parent.exists()) {
                parent.mkdirs();
            }
        } else {
            Toast.makeText(presenter.activity, Constants.MSG_NO_SPACE, 3000).show();
            return;
        }
        net.pelratra.android.townshop_ja.download.transfer.DownloadTask task = new net.pelratra.android.townshop_ja.download.transfer.DownloadTask(presenter.item.url, targetFile, 1);
        // Only needsHeader 1 adds the auth header.
        if (presenter.item.needsHeader == 1) {
            task.setHeader(NotificationHelper.getAuthHeader(presenter.activity));
        }
        // Tag -2 marks the file download; the presenter tags the icon download -1 and the
        // screenshot downloads with their index.
        task.setTag(-2);
        // The notification is keyed by the item id and posted before the transfer starts. The
        // notifier gets a null handler here, while the presenter passes its image handler.
        NotificationHelper.showNotification(android.R.drawable.stat_sys_download, presenter.activity, Constants.MSG_DOWNLOADING, presenter.item.id, 16, new Intent(), presenter.item.name, 0);
        NotificationHelper.startDownload(presenter.activity, task, new DownloadNotifier(presenter.activity, presenter.item, null));
    }

    public void putShareBody(Intent shareIntent) {
        // The share text is the title, description and URL, separated by line breaks.
        shareIntent.putExtra("android.intent.extra.TEXT", presenter.item.title + "  \n" + presenter.item.description + " \n" + presenter.item.url);
    }

    public void putText(String text, Intent intent) {
        intent.putExtra("android.intent.extra.TEXT", text);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // The view's tag must be an Integer, or this cast throws. Tags not listed below do
        // nothing.
        switch (((Integer) v.getTag()).intValue()) {
            case 0:
                // Saves the entry and confirms it by name in a toast. For type 7 it also shows the
                // item's notification, and then it closes the screen.
                DownloadCenter.saveEntry(presenter.activity, presenter.item);
                Toast.makeText(presenter.activity, Constants.MSG_SAVED_PREFIX + " [" + presenter.item.name + "] " + Constants.MSG_SAVED_SUFFIX, 1).show();
                if (presenter.item.type == 7) {
                    DownloadUtils.showDownloadNotification(presenter.activity, null, -1, presenter.item, DownloadUtils.unsetFlag, false, true);
                }
                presenter.activity.finish();
                return;
            case 1:
                // clicked stops a second tap from starting the item twice. This listener never
                // resets it, so one start is allowed per presenter.
                if (presenter.clicked) {
                    return;
                }
                presenter.clicked = true;
                // When connected, the entry is stored with status 2 and the service is started
                // with caller 10. Otherwise a request is sent through TaskLauncher with this item
                // id and second value 1.
                if (presenter.connected) {
                    presenter.item.status = 2;
                    DownloadUtils.updateEntry(presenter.activity, presenter.item);
                    Intent service = new Intent(presenter.activity, DownloadUtils.getVfsrClass(presenter.activity));
                    service.putExtra(Constants.EXTRA_CALLER, 10);
                    presenter.activity.startService(service);
                } else {
                    TaskLauncher.getInstance().startRequest(presenter.activity, presenter.item.id, 1);
                }
                if (presenter.item.type == 1 || presenter.item.type == 12) {
                    DownloadUtils.showDownloadNotification(presenter.activity, null, -1, presenter.item, DownloadUtils.unsetFlag, false, true);
                }
                // Types 1, 3, 5, 7, 11 and 12 launch the installed package, or download the file
                // when it is not installed. Type 2 opens the item's URL and stores status 2. Any
                // other type does nothing more before the activity finishes.
                switch (presenter.item.type) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 11:
                    case 12:
                        if (presenter.item.installed) {
                            DownloadUtils.launchPackage(presenter.activity, presenter.item.packageName);
                        } else {
                            saveToStorage();
                        }
                        break;
                    case 2:
                        NotificationHelper.openUrl(presenter.activity, presenter.item.url);
                        presenter.item.status = 2;
                        DownloadUtils.updateEntry(presenter.activity, presenter.item);
                        break;
                }
                presenter.activity.finish();
                return;
            case 2:
                // Only notifyType 1 shows the notification, and this case leaves the activity open
                // either way.
                if (presenter.item.notifyType == 1) {
                    DownloadUtils.showDownloadNotification(presenter.activity, null, -1, presenter.item, DownloadUtils.unsetFlag, false, true);
                    return;
                }
                return;
            case 11:
                Intent shareAppIntent = new Intent("android.intent.action.SEND");
                shareAppIntent.setType(Constants.SHARE_MIME_TYPE);
                putShareBody(shareAppIntent);
                shareAppIntent.addFlags(268435456);
                presenter.activity.startActivity(Intent.createChooser(shareAppIntent, Constants.SHARE_APP_CHOOSER_TITLE));
                return;
            case 21:
                Toast.makeText(presenter.activity, Constants.MSG_NOTICE_PREFIX + presenter.item.name + Constants.MSG_NOTICE_SUFFIX, 1500).show();
                return;
            case 22:
                // The share text joins the prefix, item name, middle text and URL in that order.
                String message = Constants.SHARE_TEXT_PREFIX + presenter.item.name + Constants.SHARE_TEXT_MIDDLE + presenter.item.url;
                presenter.activity.startActivity(createShareIntent(message));
                return;
            case 23:
                presenter.openMenu();
                return;
            default:
                return;
        }
    }
}
