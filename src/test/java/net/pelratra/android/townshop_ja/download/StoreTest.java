package net.pelratra.android.townshop_ja.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;

import net.pelratra.android.townshop_ja.download.config.Constants;

import org.junit.Test;

public class StoreTest extends SdkTestBase {

    @Test
    public void entryStoreKeepsRisingStatusesAndListsThem() {
        DownloadEntry farm = entry(3, 1, "Farm");
        assertTrue(DownloadUtils.saveEntry(app, farm));
        assertTrue(DownloadUtils.saveEntry(app, entry(4, 1, "Mine")));
        assertEquals(0, farm.index);
        assertEquals("Mine", DownloadUtils.findEntryByUrl(app, "http://127.0.0.1:1/Mine.apk").name);

        farm.status = 4;
        assertTrue(DownloadUtils.updateEntry(app, farm));
        farm.status = 2;
        assertFalse(DownloadUtils.updateEntry(app, farm));
        farm.status = 3;
        assertTrue(DownloadUtils.updateEntry(app, farm));
        assertEquals(3, DownloadUtils.findEntryById(app, "Farm").status.intValue());

        // each update is listed for the statistics report; the list drains and can be put back
        assertEquals("3,4;3,2;3,3;", DownloadUtils.drainPendingList(app));
        assertEquals("", DownloadUtils.drainPendingList(app));
        DownloadUtils.importEntries(app, "5,1;5,2");
        assertEquals("5,1;5,2;", DownloadUtils.drainPendingList(app));

        app.getSharedPreferences(Constants.ENTRY_PREFS, 0).edit().putString("9", "{bad").commit();
        assertNull(DownloadUtils.loadEntries(app));
        assertNull(DownloadUtils.loadEntries(app));
    }

    @Test
    public void cleanupDropsOldAndFinishedEntriesAndDailyStateFollowsTheDate() {
        DownloadEntry old = entry(1, 5, "Old");
        old.createdAt -= 11 * 86400000L;
        DownloadEntry opened = entry(2, 2, "Opened");
        opened.status = 2;
        DownloadEntry installed = entry(3, 3, "Installed");
        installed.status = 3;
        DownloadEntry running = entry(4, 1, "Running");
        running.status = 2;
        for (DownloadEntry e : new DownloadEntry[] {old, opened, installed, running}) {
            DownloadUtils.saveEntry(app, e);
        }
        DownloadUtils.cleanupExpired(app);
        DownloadEntry[] left = DownloadUtils.loadEntries(app);
        assertEquals(1, left.length);
        assertEquals("Running", left[0].name);

        // saveEntry also stamps the entry's daily state with today's date
        assertEquals(-1, DownloadUtils.getDailyState(app));
        app.getSharedPreferences(Constants.DAILY_PREFS, 0).edit().putString(Constants.REFRESH_KEY, "1").commit();
        assertEquals(2, DownloadUtils.getDailyState(app));
        app.getSharedPreferences(Constants.DAILY_PREFS, 0).edit().putString(Constants.DAILY_DATE_KEY, "2000-0-1").commit();
        assertEquals(1, DownloadUtils.getDailyState(app));
        DownloadEntry first = entry(5, 1, "First");
        first.dailyState = 1;
        DownloadUtils.saveEntry(app, first);
        assertEquals(0, DownloadUtils.getDailyState(app));
    }

    @Test
    public void recordStoreAndConversions() {
        DownloadRecord r = new DownloadRecord();
        r.id = 7;
        r.name = "Fish";
        r.size = 4096;
        r.needsHeader = true;
        assertTrue(DownloadUtils.saveRecord(app, r));
        DownloadRecord found = DownloadUtils.findRecord(app, "Fish");
        assertEquals(4096, found.size);
        assertTrue(found.needsHeader);

        DownloadEntry e = DownloadUtils.convertToEntry(found);
        assertEquals(4, e.fileSize);
        assertEquals(1, e.needsHeader);
        assertEquals(12, e.type);
        DownloadRecord back = DownloadUtils.convertToRecord(e);
        assertEquals(4096, back.size);
        assertEquals(2, back.kind);

        DownloadUtils.removeRecord(app, found);
        assertNull(DownloadUtils.findRecord(app, "Fish"));
    }

    @Test
    public void countersAndInstalledPackageList() {
        assertEquals(0, DownloadUtils.getStoredCount(app));
        DownloadUtils.setStoredInt(app, 2);
        assertEquals(2, DownloadUtils.getStoredCount(app));
        assertEquals(0, DownloadUtils.loadCounter());
        assertEquals(60, DownloadUtils.loadTimestamp());
        DownloadUtils.saveCounter(5);
        DownloadUtils.saveTimestamp(123456789L);
        assertEquals(5, DownloadUtils.loadCounter());
        assertEquals(123456789L, DownloadUtils.loadTimestamp());

        assertNull(DownloadUtils.getInstalledListedIds(app));
        assertTrue(DownloadUtils.savePackageList("1," + app.getPackageName() + ";2,com.example.none;3," + app.getPackageName()));
        assertEquals("1,3", DownloadUtils.getInstalledListedIds(app));
        assertTrue(DownloadUtils.getInstalledPackageNames(app).contains(app.getPackageName()));

        new File(ext, Constants.DOWNLOAD_DIR + "7").mkdirs();
        new File(ext, Constants.DOWNLOAD_DIR + "121").mkdirs();
        assertEquals(1, DownloadUtils.countDownloadedFiles());
    }

    @Test
    public void storedIdIsKeptAndTheAppKeyReadBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals("460001234567890", DownloadUtils.getStoredKey(app));
        String encoded = app.getSharedPreferences(Constants.ID_PREFS, 0).getString(Constants.VALUE_KEY, null);
        assertEquals("460001234567890", DownloadUtils.decode(encoded));

        // the id stays once stored: from the file, or without it from the preferences
        shadowOf(tm).setSubscriberId("999");
        assertEquals("460001234567890", DownloadUtils.getStoredKey(app));
        assertTrue(new File(ext, Constants.ID_FILE).delete());
        assertEquals("460001234567890", DownloadUtils.getStoredKey(app));

        assertEquals("YOUR_APP_KEY", DownloadUtils.getAppMetaValue(app, app.getPackageManager()));
        assertEquals("YOUR_APP_KEY", DownloadUtils.getStoredMeta(app));
        DownloadUtils.storeString(app, "k-42");
        assertEquals("k-42", DownloadUtils.getStoredMeta(app));
        assertEquals("YOUR_APP_KEY", DownloadUtils.initAppKey(app));
        assertEquals("YOUR_APP_KEY", DownloadUtils.getStoredMeta(app));
    }
}
