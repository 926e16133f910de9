package net.pelratra.android.townshop_ja.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.pelratra.android.townshop_ja.download.config.Constants;
import net.pelratra.android.townshop_ja.stub.PromoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The stand-in server on a folder, the SDK's server setting pointed at it, external storage
 * mounted with 400 KB free, and AsyncTasks run in place (their results still go through the main
 * looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    PromoServer server;
    File ext;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new PromoServer(folder.getRoot());
        ApiClient.instance = null;
        app.getSharedPreferences(Constants.SETTINGS_PREFS_NAME, 0).edit().putString(Constants.SERVER_KEY, server.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(ext, 100, 100, 100);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts data in the server's folder; returns its URL. */
    String serve(String path, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return server.url() + path;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static DownloadEntry entry(int id, int type, String name) {
        DownloadEntry e = new DownloadEntry();
        e.id = id;
        e.type = type;
        e.name = name;
        e.label = name;
        e.url = "http://127.0.0.1:1/" + name + ".apk";
        return e;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String notificationTitle(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
