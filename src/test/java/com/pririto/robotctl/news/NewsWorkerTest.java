/*
 * Finds the periodic unique work "announcement-poll" that the app has enqueued, checks its
 * six-hour interval and network constraint, then runs it twice through WorkManager. The first run
 * against the default feed only records the feed's newest createdAt. The second run gets a feed
 * with four newer items and a period start pushed back six hours; it posts three notifications and
 * raises the watermark.
 */
package com.pririto.robotctl.news;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.pririto.robotctl.ui.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class NewsWorkerTest {
    /** The servers outlive a test; stopped, they show no update dialog to later tests. */
    @After public void stopServers() throws Exception { Servers.start().close(); }

    private static final long NEWEST = 1736935200000L; // the newest item of stubs/news.json

    @Test public void pollsEverySixHoursAndNotifiesNewAnnouncements() throws Exception {
        Servers servers = Servers.start();
        servers.reset();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences news = app.getSharedPreferences("news", 0);
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // The app must already have enqueued this unique work, or get(0) fails.
        String id = wm.getWorkInfosForUniqueWork("announcement-poll").get().get(0).getId().toString();
        WorkSpecDao specs = wm.getWorkDatabase().workSpecDao();
        WorkSpec spec = specs.getWorkSpec(id);
        assertEquals(TimeUnit.HOURS.toMillis(6), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        run(wm, id); // the first run only records the newest
        assertEquals(NEWEST, news.getLong("lastNotifiedAt", 0));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        StringBuilder feed = new StringBuilder("[{\"id\":\"old\",\"createdAt\":1}");
        // Each insert at index 1 goes in front of the previous one, so the feed reads n4, n3, n2,
        // n1, old, with createdAt NEWEST + 4 down to NEWEST + 1, and old at 1.
        for (int i = 1; i <= 4; i++) feed.insert(1, "{\"id\":\"n" + i + "\",\"title\":\"News " + i + "\",\"createdAt\":" + (NEWEST + i) + "},");
        servers.setAnnouncements(feed.append("]").toString());
        // six hours later (WorkManager reads the wall clock, which Robolectric leaves running)
        specs.setPeriodStartTime(id, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6));
        run(wm, id);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Four items are newer than the watermark and the cap is three: News 2, 3 and 4 are
        // posted, and News 1 is skipped. With the watermark at NEWEST + 4, News 1 is never offered
        // again.
        assertEquals(3, posted.size());
        for (Notification n : posted) {
            assertEquals(NewsStore.CHANNEL_ID, n.getChannelId());
            assertTrue(n.extras.getString(Notification.EXTRA_TITLE).matches("News [234]"));
            // Tapping a notification opens HomeActivity.
            assertEquals(HomeActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(NEWEST + 4, news.getLong("lastNotifiedAt", 0));
    }

    /** Runs the work as the system's job would, and waits for it to settle. */
    private static void run(WorkManagerImpl wm, String id) throws Exception {
        wm.startWork(id);
        shadowOf(getMainLooper()).idle(); // WorkManager starts the worker on the main thread
        // Periodic work goes back to ENQUEUED once a run ends, which is the state checked here
        // before the results are read.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfoById(UUID.fromString(id)).get().getState());
    }
}
