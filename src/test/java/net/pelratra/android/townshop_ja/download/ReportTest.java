package net.pelratra.android.townshop_ja.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import net.pelratra.android.townshop_ja.StatsService;
import net.pelratra.android.townshop_ja.download.common.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportTest extends SdkTestBase {

    @Test
    public void reportTakesThePendingQueueAlong() {
        DownloadUtils.appendPending(app, "5,0");
        DownloadUtils.appendPending(app, "6,2");
        assertEquals("5,0;6,2", DownloadUtils.popPending(app));
        assertEquals("", DownloadUtils.popPending(app));

        DownloadUtils.appendPending(app, "5,0");
        TaskLauncher.getInstance().startRequest(app, 12, 1);
        idle();
        assertEquals("", DownloadUtils.popPending(app));
    }

    @Test
    public void failedReportIsQueuedAgain() {
        DownloadUtils.appendPending(app, "5,0");
        server.stop();
        TaskLauncher.getInstance().startRequest(app, 12, 1);
        idle();
        assertEquals("5,0;12,1", DownloadUtils.popPending(app));
    }

    @Test
    public void statsServiceReportsOnEachStart() throws Exception {
        SharedPreferences settings = app.getSharedPreferences(net.pelratra.android.townshop_ja.download.config.Constants.SETTINGS_PREFS_NAME, 0);
        DownloadUtils.importEntries(app, "7,2");
        Vfsr service = Robolectric.setupService(StatsService.class);

        // the first report, while the status is still the initial one; the status list goes along
        service.onStartCommand(new Intent(), 0, 1);
        shadowOf(service.looper).idle();
        assertEquals("ok", settings.getString(Constants.KEY_STATUS, null));
        assertEquals("type=0&installed=null&list=7,2;", settings.getString(Constants.KEY_STATUS_DETAIL, null));

        // the detail screen's main button starts it with caller 10
        service.onStartCommand(new Intent().putExtra(Constants.EXTRA_CALLER, 10), 0, 2);
        shadowOf(service.looper).idle();
        assertEquals("type=10&installed=null&list=", settings.getString(Constants.KEY_STATUS_DETAIL, null));

        // a periodic start with no package list yet fetches it (type 3), then sends a counted report
        serve("packages", ("1," + app.getPackageName() + ";2,com.example.none").getBytes(StandardCharsets.UTF_8));
        service.onStartCommand(new Intent(), 0, 3);
        shadowOf(service.looper).idle();
        assertEquals("type=0&installed=1&list=", settings.getString(Constants.KEY_STATUS_DETAIL, null));
        assertEquals(1, DownloadUtils.getStoredCount(app));
    }
}
