/*
 * Exercises DownService, the receivers that drive it and the alarm-based news check. Each test
 * gets a fresh device and a created service; static helpers such as pause or togglePause only
 * start the service with an intent, so command() must pass that intent to this instance before
 * their effect shows. The private static state is read through reflection, queued offers are
 * followed through their page files and working and whole flags, and alarmFires drives one full
 * check cycle.
 */
package pl.renbetix.gazetki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import pl.renbetix.gazetki.model.Index;

/** The download queue, its rules, and the new-leaflet check with its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownServiceTest {
    App app;
    DownService service;
    AlarmManager alarms;

    @Before public void device() throws Exception {
        app = Env.device();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        service = Robolectric.buildService(DownService.class).create().get();
    }

    /**
     * getInt(null) works only because state is static, so it is shared by every service instance.
     */
    static int state() throws Exception {
        Field f = DownService.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    void wifi(boolean on) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    /** Hands the service the intent the app last started it with. */
    void command() {
        // Robolectric returns started-service intents in order and removes each one it returns, so
        // each command() consumes one start.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The scheduled alarm fires: the check runs until it re-arms the alarm. */
    void alarmFires() throws Exception {
        // Cancelling the alarm first keeps peekNextScheduledAlarm null until the check re-arms it,
        // which the final wait detects; clearing notifications leaves only those this round posts.
        alarms.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, CheckNewsListener.class), PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new CheckNewsListener().onReceive(app, new Intent());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(DownService.CHECK4UPDATES, check.getAction());
        // The check runs in a second service built with the listener's intent, not in the test's
        // own service.
        Robolectric.buildService(DownService.class, check).create().startCommand(0, 1);
        Env.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    void addToIndex(String offerJson) throws Exception {
        String index = FileUtils.readFileToString(Env.index(), "UTF-8");
        // Puts the given offer first in the served index's offers array, so the next check sees
        // it.
        FileUtils.writeStringToFile(Env.index(), index.replace("\"offers\": [", "\"offers\": [" + offerJson + ","), "UTF-8");
    }

    @Test public void j10_newLeafletNotifiesOnceNamingItsChainAndOpensTheApp() throws Exception {
        new BootComplete().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CheckNewsListener.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // On a fresh install the sample index is all news, so the first round notifies once and
        // the second, with nothing new, posts nothing.
        alarmFires();
        assertEquals(1, notifications().size());
        alarmFires();
        assertEquals(0, notifications().size());

        addToIndex("{\"c\": \"beta\", \"i\": \"b3\", \"t\": \"31.12.2099\", \"p\": 1}");
        alarmFires();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Od: Market Beta", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification may carry several intents; the last is the screen it opens, here
        // MainActivity_ with show_feature 0.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals("pl.pelrenor.activities.MainActivity_", open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("show_feature", -1));

        Settings.i().setShowNews(false);
        addToIndex("{\"c\": \"beta\", \"i\": \"b4\", \"t\": \"31.12.2099\", \"p\": 1}");
        alarmFires();
        assertEquals(0, notifications().size());
    }

    @Test public void checkIndexForUpdatesStoresIdsOnceAndFiltersOnlyMyChains() throws Exception {
        String json = FileUtils.readFileToString(Env.index(), "UTF-8");
        // Returns text naming each chain with new offers, or null when the same index is checked
        // again.
        String first = service.checkIndexForUpdates(app, Index.fromJson(json));
        assertTrue(first.startsWith("Od: "));
        for (String chain : new String[] {"Sklep Alfa", "Market Beta", "Dom Gamma"}) assertTrue(first.contains(chain));
        assertNull(service.checkIndexForUpdates(app, Index.fromJson(json)));

        Settings.i().setShowOnlyMyNews(true);
        // With only-my-news on and no chain observed, the new beta offer is still reported; once
        // alfa is observed, a new beta offer b5 yields null and a new alfa offer a5 yields only
        // Sklep Alfa.
        assertEquals("Od: Market Beta", service.checkIndexForUpdates(app, Index.fromJson(
                json.replace("\"offers\": [", "\"offers\": [{\"c\": \"beta\", \"i\": \"b3\"},"))));
        app.observeChain(Index.fromJson(json).getChain("alfa"));
        String newer = json.replace("\"offers\": [", "\"offers\": [{\"c\": \"beta\", \"i\": \"b5\"},");
        assertNull(service.checkIndexForUpdates(app, Index.fromJson(newer)));
        assertEquals("Od: Sklep Alfa", service.checkIndexForUpdates(app, Index.fromJson(
                newer.replace("\"offers\": [", "\"offers\": [{\"c\": \"alfa\", \"i\": \"a5\"},"))));
    }

    @Test public void addDownloadQueuesPlaceholdersWritesDescriptorOnceAndFlags() throws Exception {
        wifi(false);
        // With 3 and 2 the empty placeholders are pages 3 and 4 (m00003, m00004) plus the cover,
        // page 2 is not created, and with wifi off the queue pauses at once.
        service.addDownload("alfa", "a1", 3, 2, false, "{\"i\": \"a1\"}");
        File folder = DownService.getOfferFolder(app, "alfa", "a1");
        for (String name : new String[] {"cover.jpg", "m00003.jpg", "m00004.jpg"}) {
            assertEquals(0, new File(folder, name).length());
            assertTrue(new File(folder, name).exists());
        }
        assertFalse(new File(folder, "m00002.jpg").exists());
        assertTrue(DownService.isOfferWorking(app, "alfa", "a1"));
        assertFalse(DownService.isOfferWhole(app, "alfa", "a1"));
        assertEquals(DownService.STATE_PAUSED_NO_WIFI, state());

        // A second call keeps the first descriptor but takes the true flag, marking the offer
        // whole.
        service.addDownload("alfa", "a1", 1, 3, true, "{\"i\": \"other\"}");
        assertEquals("{\"i\": \"a1\"}", FileUtils.readFileToString(DownService.getOfferDescFile(app, "alfa", "a1"), "UTF-8"));
        assertTrue(DownService.isOfferWhole(app, "alfa", "a1"));

        DownService.setOfferNotWorking(app, "alfa", "a1");
        // An offer set not working is not put back by a later addDownload.
        service.addDownload("alfa", "a1", 1, 4, true, "{}");
        assertFalse(DownService.isOfferWorking(app, "alfa", "a1"));
    }

    @Test public void downloadWaitsForPauseMediaAndWifiUnlessGsmAllowed() throws Exception {
        wifi(false);
        service.addDownload("beta", "b2", 1, 2, true, "{}");
        assertEquals(DownService.STATE_PAUSED_NO_WIFI, state());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage outranks missing wifi, so a forced start reports STATE_NO_MEDIA; storage
        // is remounted so later steps can write pages.
        DownService.forceStart(app);
        command();
        assertEquals(DownService.STATE_NO_MEDIA, state());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        DownService.pause(app);
        command();
        assertTrue(service.isPaused());
        // Allowing GSM lifts the wifi block but the explicit pause holds, so state is STATE_PAUSED
        // and page 1 stays an empty placeholder.
        DownService.toggleGsm(app);
        command();
        assertEquals(DownService.STATE_PAUSED, state());
        assertEquals(0, DownService.getOfferPage(app, "beta", "b2", 1).length());

        DownService.togglePause(app);
        command();
        Env.idleUntil(() -> !DownService.isOfferWorking(app, "beta", "b2"));
        assertTrue(DownService.getOfferPage(app, "beta", "b2", 2).length() > 0);
        assertEquals(DownService.STATE_IDLE, state());
    }

    @Test public void aTaskKeepsItsOfferQueuedOnlyWhenCancelledAndFetchesEachPageAfresh() throws Exception {
        wifi(false);
        service.addDownload("beta", "b2", 1, 3, true, "{}");
        DownService.DownloadTask task = service.new DownloadTask("beta", "b2");
        // Run on the test thread, the task fills page 2 but leaves page 3 empty, and still takes
        // b2 off the working set.
        task.doInBackground();
        assertTrue(DownService.getOfferPage(app, "beta", "b2", 2).length() > 0);
        assertEquals(0, DownService.getOfferPage(app, "beta", "b2", 3).length());
        assertFalse(DownService.isOfferWorking(app, "beta", "b2"));

        service.addDownload("alfa", "a2", 1, 2, true, "{}");
        DownService.DownloadTask cancelled = service.new DownloadTask("alfa", "a2");
        // A task cancelled before it runs leaves no temp file and keeps a2 queued.
        cancelled.cancel(false);
        cancelled.doInBackground();
        assertFalse(service.getTempFile().exists());
        assertTrue(DownService.isOfferWorking(app, "alfa", "a2"));

        File page = DownService.getOfferPage(app, "beta", "b2", 1);
        // The leftover temp file must not be appended to: the fetched page has to equal the
        // server's file byte for byte.
        FileUtils.writeStringToFile(service.getTempFile(), "cut off", "UTF-8");
        task.downloadFile(Constants.getOfferFileUrl("beta", "b2", page.getName()), page);
        assertTrue(FileUtils.contentEquals(new File(Env.DATA, "pg/v1/data/beta/b2/" + page.getName()), page));
    }

    @Test public void pauseAfterACopiedPageStopsTheTaskAndTheOldTasksCancelKeepsTheNewOne() throws Exception {
        wifi(false);
        service.addDownload("beta", "b2", 1, 2, true, "{}");
        DownService.DownloadTask old = service.new DownloadTask("beta", "b2");
        File page = DownService.getOfferPage(app, "beta", "b2", 1);
        old.downloadFile(Constants.getOfferFileUrl("beta", "b2", page.getName()), page);
        // The private task field is set by hand so pause() sees old as the running task.
        Field task = DownService.class.getDeclaredField("task");
        task.setAccessible(true);
        task.set(service, old);
        service.pause();
        assertTrue(service.isPaused());

        wifi(true);
        service.unpause();
        Object current = task.get(service);
        assertNotNull(current);
        // unpause() started a new task; the old one's late onCancelled must leave that new task in
        // place.
        old.onCancelled();
        assertSame(current, task.get(service));
        Env.idleUntil(() -> !DownService.isOfferWorking(app, "beta", "b2"));
    }

    @Test public void eighthHardErrorPausesDownloads() throws Exception {
        // After abort(), seven hard errors leave downloads running and the eighth pauses them.
        service.abort();
        for (int i = 0; i < 7; i++) service.incHardErrors();
        assertFalse(service.isPaused());
        service.incHardErrors();
        assertTrue(service.isPaused());
    }
}
