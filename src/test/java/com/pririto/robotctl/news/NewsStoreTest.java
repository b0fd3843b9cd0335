/*
 * notifyNew keeps a watermark, lastNotifiedAt in the "news" preferences, posts notifications only
 * for items newer than it, at most three per call, and moves it to the newest createdAt seen.
 * fetch parses the announcement feed served by Servers and reports bad JSON or a failed request as
 * exceptions.
 */
package com.pririto.robotctl.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class NewsStoreTest {
    /** The servers outlive a test; stopped, they show no update dialog to later tests. */
    @After public void stopServers() throws Exception { Servers.start().close(); }

    @Test public void watermarkAndCapOfThree() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("news", 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, NewsStore.notifyNew(app, List.of()));
        assertEquals(1, sp.getLong("lastNotifiedAt", 0)); // an empty first run still ends first-run handling
        // With the watermark at 1, a at 5 is newer and notified while b at 1 is not, since only
        // strictly newer items count; the watermark becomes 5.
        assertEquals(1, NewsStore.notifyNew(app, List.of(item("a", 5), item("b", 1))));
        assertEquals(0, NewsStore.notifyNew(app, List.of(item("a", 5))));
        // Four items are newer but only three are notified, and the watermark still jumps to 9.
        assertEquals(3, NewsStore.notifyNew(app, List.of(item("c", 9), item("d", 8), item("e", 7), item("f", 6))));
        assertEquals(0, NewsStore.notifyNew(app, List.of(item("f", 6)))); // past the cap: not offered again
        assertEquals(9, sp.getLong("lastNotifiedAt", 0));
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications blocked nothing is posted, yet the watermark moves to 10, so g is not
        // kept for a later call.
        assertEquals(0, NewsStore.notifyNew(app, List.of(item("g", 10))));
        assertEquals(10, sp.getLong("lastNotifiedAt", 0));
        // One notification from the first batch plus three from the capped one.
        assertEquals(4, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void feedParsingAndErrors() throws Exception {
        Servers servers = Servers.start();
        servers.reset();
        // The second item carries only an id, and its createdAt comes back as 0; the first item's
        // missing url reads as an empty string.
        servers.setAnnouncements("[{\"id\":\"x\",\"title\":\"T\",\"createdAt\":7},{\"id\":\"y\"}]");
        List<NewsStore.Item> items = NewsStore.fetch();
        assertEquals(2, items.size());
        assertEquals("T", items.get(0).title);
        assertEquals("", items.get(0).url);
        assertEquals(7, items.get(0).createdAt);
        assertEquals(0, items.get(1).createdAt);
        servers.setAnnouncements("null");
        assertEquals(0, NewsStore.fetch().size()); // no array: an empty list
        servers.setAnnouncements("[{");
        assertThrows(JSONException.class, NewsStore::fetch);
        servers.setNewsFailing(true);
        assertThrows(IOException.class, NewsStore::fetch);
        servers.setNewsFailing(false);
        servers.setNewsUnreachable(true);
        assertThrows(IOException.class, NewsStore::fetch);
        servers.reset();
    }

    private static NewsStore.Item item(String id, long createdAt) {
        return new NewsStore.Item(id, id, "", "", createdAt);
    }
}
