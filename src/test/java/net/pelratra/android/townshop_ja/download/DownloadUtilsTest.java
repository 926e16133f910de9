package net.pelratra.android.townshop_ja.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.pelratra.android.townshop_ja.DownloadCenterActivity;
import net.pelratra.android.townshop_ja.R;
import net.pelratra.android.townshop_ja.StatsReceiver;
import net.pelratra.android.townshop_ja.StatsService;
import net.pelratra.android.townshop_ja.download.config.Constants;

import org.junit.Test;

public class DownloadUtilsTest extends SdkTestBase {

    @Test
    public void prepareDownloadFetchesTheFileUnderItsName() throws Exception {
        DownloadEntry e = entry(6, 1, "Farm");
        e.url = serve("files/farm-1.apk", "apk".getBytes(StandardCharsets.UTF_8));
        e.needsHeader = 1;
        DownloadUtils.prepareDownload(app, e);
        assertEquals(Constants.DOWNLOADING_TITLE, notificationTitle(6));
        idle();
        assertTrue(new File(ext, "townshop/download/6/Farm.apk").isFile());
        assertEquals(Constants.DOWNLOADED_TITLE, notificationTitle(6));
    }

    @Test
    public void downloadFileFetchesTheUpdate() throws Exception {
        byte[] apk = "update".getBytes(StandardCharsets.UTF_8);
        DownloadUtils.downloadFile(serve("update.apk", apk), null);
        assertArrayEquals(apk, Files.readAllBytes(new File(ext, "townshop/download/update/townshop.apk").toPath()));
    }

    @Test
    public void downloadedAndPromotionNotifications() throws Exception {
        DownloadEntry e = entry(7, 1, "Farm");
        e.status = 4;
        DownloadUtils.saveEntry(app, e);
        File dir = new File(ext, "townshop/download/7");
        dir.mkdirs();
        Files.write(new File(dir, "Farm.apk").toPath(), new byte[1]);
        DownloadUtils.refreshDownloadNotifications(app);
        assertEquals(Constants.DOWNLOADED_TITLE, notificationTitle(7));

        // a promotion whose icon is on file uses the layout from res
        Files.write(new File(dir, "download_icon.png").toPath(), png());
        e.title = "新活动";
        e.message = "今天打折";
        DownloadUtils.showDownloadNotification(app, new Intent(), android.R.drawable.stat_sys_download, e, DownloadUtils.unsetFlag, true, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(400007);
        assertEquals(R.layout.download_notification, n.contentView.getLayoutId());
        assertEquals(0xff00ff00, n.ledARGB);
        DownloadUtils.showDownloadNotification(app, null, -1, e, DownloadUtils.unsetFlag, false, true);
        assertNull(shadowOf(nm).getNotification(400007));
    }

    @Test
    public void launchAndOpen() {
        ActivityInfo main = new ActivityInfo();
        main.packageName = "com.example.game";
        main.name = "com.example.game.Main";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        assertTrue(DownloadUtils.launchPackage(app, "com.example.game"));
        assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(DownloadUtils.launchPackage(app, "com.example.none"));

        DownloadUtils.openFile(app, "/x/Farm.apk", "key", 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("file:///x/Farm.apk", open.getDataString());
        assertEquals(Constants.OPEN_FILE_TYPE, open.getType());
    }

    @Test
    public void manifestComponentsAndResourcesAreFound() {
        assertEquals(DownloadCenterActivity.class, DownloadUtils.getRvClass(app));
        assertEquals(StatsService.class, DownloadUtils.getVfsrClass(app));
        assertEquals(StatsReceiver.class, DownloadUtils.getPlClass(app));
        assertEquals(R.layout.download_notification, DownloadUtils.lookupResourceId(app, Constants.LAYOUT_CLASS, Constants.NOTIFICATION_LAYOUT));
        assertEquals(R.id.download_icon, DownloadUtils.lookupResourceId(app, Constants.ID_CLASS, Constants.ICON_NAME));
        assertEquals(-1, DownloadUtils.lookupResourceId(app, Constants.ID_CLASS, "none"));
    }

    @Test
    public void helpers() throws Exception {
        DownloadEntry e = entry(1, 1, "Farm");
        e.url = "http://127.0.0.1:1/files/farm.apk? ";
        assertEquals("farm.apk", DownloadUtils.getFileName(e));
        assertEquals(400, DownloadUtils.getExternalFreeSpace());
        assertEquals(15, DownloadUtils.dpToPx(app, 15));
        assertEquals(1, DownloadUtils.getVersionCode(app));
        assertFalse(DownloadUtils.isSystemApp(app));

        File png = new File(ext, "a.png");
        Files.write(png.toPath(), png());
        assertNotNull(DownloadUtils.loadBitmap(app, png.getPath(), false));
        assertNull(DownloadUtils.loadBitmap(app, null, false));
        Bitmap both = DownloadUtils.overlayBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        assertEquals(4, both.getHeight());
    }

    @Test
    public void bytesAreBigEndian() {
        assertArrayEquals(new byte[] {0, 0, 1, 2}, ByteUtils.intToBytes(258));
        assertEquals(258, ByteUtils.bytesToLong(ByteUtils.intToBytes(258)));
        assertEquals(511, ByteUtils.bytesToLong(ByteUtils.shortToBytes((short) 511)));
        assertEquals(255, ByteUtils.bytesToLong(new byte[] {(byte) 0xFF}));
        assertEquals(0x0102030405060708L, ByteUtils.bytesToLong(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals(0, ByteUtils.bytesToLong(new byte[3]));
    }
}
