package net.pelratra.android.townshop_ja.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import net.pelratra.android.townshop_ja.DownloadCenterActivity;
import net.pelratra.android.townshop_ja.StatsService;
import net.pelratra.android.townshop_ja.download.common.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DetailScreenTest extends SdkTestBase {

    private static void click(ItemDetailPresenter p, int tag) {
        p.adapter.content.findViewWithTag(tag).performClick();
    }

    private String related() throws Exception {
        return serve("related/3", ("[{\"id\":8,\"name\":\"Fish\",\"size\":2048,\"version\":\"1.2\",\"path\":\"" + app.getPackageName()
                + "\"},{\"id\":9,\"name\":\"Mine\",\"path\":\"com.example.none\"}]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void detailScreenShowsImagesThenRelatedItems() throws Exception {
        related();
        DownloadEntry e = entry(3, 1, "Farm");
        e.iconUrl = serve("icon.png", png());
        e.screenshotUrls = serve("a.png", png()) + ";" + serve("b.png", png());
        Activity activity = Robolectric.setupActivity(Activity.class);

        ItemDetailPresenter p = new ItemDetailPresenter(activity, e, false);
        idle();
        assertTrue(new File(ext, "townshop/download/3/download_icon.png").isFile());
        assertTrue(new File(ext, "townshop/download/3/1.png").isFile());
        assertNotNull(((ImageView) p.adapter.content.getChildAt(0)).getDrawable());
        LinearLayout screenshots = (LinearLayout) p.adapter.content.getChildAt(7);
        assertNotNull(((ImageView) screenshots.getChildAt(1)).getDrawable());
        assertFalse(p.adapter.isReady());

        // 400 ms later the menu loads the related items, marking those installed
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(p.adapter.isReady());
        assertEquals(2, p.adapter.getCount());
        assertTrue(p.adapter.getItem(0).installed);
        assertFalse(p.adapter.getItem(1).installed);
    }

    @Test
    public void downloadCenterShowsTheStoredEntryAndARelatedItemOnClick() throws Exception {
        related();
        DownloadUtils.saveEntry(app, entry(3, 1, "Farm"));
        Activity activity = Robolectric.setupActivity(DownloadCenterActivity.class);
        idle();
        ItemDetailPresenter first = DownloadCenter.presenter;
        assertEquals("Farm", first.item.name);
        ViewGroup shown = activity.findViewById(android.R.id.content);
        assertSame(first.adapter.content, shown.getChildAt(0));

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView list = (ListView) first.adapter.content.getChildAt(first.adapter.content.getChildCount() - 1);
        list.performItemClick(null, 0, 0);
        DownloadEntry fish = DownloadCenter.presenter.item;
        assertEquals("Fish", fish.name);
        assertEquals(12, fish.type);
        assertEquals(2, fish.fileSize);
        assertEquals("1.2", fish.versionName);
        assertSame(DownloadCenter.presenter.adapter.content, shown.getChildAt(0));
        assertEquals("8,0", DownloadUtils.popPending(app));
    }

    @Test
    public void nullItemFinishesTheScreen() {
        Activity activity = Robolectric.setupActivity(DownloadCenterActivity.class);
        idle();
        assertTrue(activity.isFinishing());
        assertNull(DownloadCenter.presenter.adapter);
    }

    @Test
    public void mainButtonDownloadsTheFileAndNotifiesWhenDone() throws Exception {
        byte[] apk = "apk".getBytes(StandardCharsets.UTF_8);
        DownloadEntry e = entry(5, 1, "Farm");
        e.url = serve("Farm.apk", apk);
        DownloadUtils.saveEntry(app, e);
        Activity activity = Robolectric.setupActivity(DownloadCenterActivity.class);
        idle();

        click(DownloadCenter.presenter, 1);
        assertEquals(Constants.MSG_DOWNLOADING, notificationTitle(5));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(StatsService.class.getName(), service.getComponent().getClassName());
        assertEquals(10, service.getIntExtra(Constants.EXTRA_CALLER, 0));
        assertTrue(activity.isFinishing());

        idle();
        assertArrayEquals(apk, Files.readAllBytes(new File(ext, "townshop/download/5/Farm.apk").toPath()));
        assertEquals(4, DownloadUtils.loadEntries(app)[0].status.intValue());
        assertEquals(net.pelratra.android.townshop_ja.download.config.Constants.DOWNLOADED_TITLE, notificationTitle(5));
    }

    @Test
    public void mainButtonOfALinkOpensItAndReportsIt() {
        DownloadUtils.appendPending(app, "8,0");
        DownloadEntry e = entry(6, 2, "Sale");
        e.url = "http://127.0.0.1:1/sale";
        Activity activity = Robolectric.setupActivity(Activity.class);
        click(new ItemDetailPresenter(activity, e, false), 1);
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(e.url, view.getDataString());
        assertEquals("", DownloadUtils.popPending(app));
    }

    /**
     * The button row scrolled to the button with tag, then a tap at the button's middle, through
     * the window as Android delivers it.
     */
    private static void tap(Activity activity, int tag) {
        View b = DownloadCenter.presenter.adapter.content.findViewWithTag(tag);
        ((View) b.getParent().getParent()).scrollTo(b.getLeft(), 0);
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        b.getLocationInWindow(at);
        assertTrue(b.getWidth() > 0 && at[0] >= 0 && at[0] + b.getWidth() <= root.getWidth());
        assertTrue(b.getHeight() > 0 && at[1] + b.getHeight() <= root.getHeight());
        float x = at[0] + b.getWidth() / 2f, y = at[1] + b.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The stored entry's screen shows all seven buttons on the screen, and each acts on a tap. */
    @Test
    public void everyButtonShowsAndActsOnATap() {
        DownloadEntry e = entry(4, 1, "Farm");
        e.notifyType = 1;
        DownloadUtils.saveEntry(app, e);
        Activity activity = Robolectric.setupActivity(DownloadCenterActivity.class);
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(400004, new Notification());

        tap(activity, 2); // no more reminders: the entry's notice goes
        assertNull(shadowOf(nm).getNotification(400004));
        tap(activity, 11);
        Intent shareApp = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shareApp.getStringExtra(Intent.EXTRA_TEXT).endsWith(e.url));
        tap(activity, 21);
        assertEquals("「Farm」有新消息时会通知您", ShadowToast.getTextOfLatestToast());
        tap(activity, 22);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我在玩「Farm」，快来下载吧：" + e.url, share.getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, 23); // more: the menu loads
        assertEquals(View.VISIBLE, DownloadCenter.presenter.adapter.content.getChildAt(11).getVisibility());
        tap(activity, 1);
        assertEquals(Constants.MSG_DOWNLOADING, notificationTitle(4));
        assertTrue(activity.isFinishing());
        tap(activity, 0);
        assertEquals("已将 [Farm] 保存到下载中心", ShadowToast.getTextOfLatestToast());
    }
}
