/*
 * Downloads the announcement list as JSON, compares each item's createdAt with a watermark stored
 * in shared preferences, and posts system notifications for items newer than it. fetch does the
 * network I/O and returns plain items, while notifyNew owns the watermark and creates the
 * notification channel through ensureChannel before posting.
 */
package com.pririto.robotctl.news;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pririto.robotctl.R;
import com.pririto.robotctl.ui.HomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetch + diff + notify for announcements. */
public final class NewsStore {
    private NewsStore() {}

    public static final String CHANNEL_ID = "announcements";
    private static final String PREFS = "news";
    private static final String KEY_LAST = "lastNotifiedAt"; // createdAt of newest notified item

    public static final class Item {
        public final String id, title, body, url;
        public final long createdAt;
        Item(String id, String title, String body, String url, long createdAt) {
            this.id = id; this.title = title; this.body = body; this.url = url; this.createdAt = createdAt;
        }
    }

    /** Blocking fetch of the announcement list. Call off the main thread. */
    public static List<Item> fetch() throws Exception {
        URL u = new URL("https://news.example/api/announcements");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        // A missing or non-array announcements field yields an empty list rather than an error,
        // and absent fields in an item become empty strings or 0.
        JSONArray arr = new JSONObject(body).optJSONArray("announcements");
        List<Item> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            out.add(new Item(
                    o.optString("id"), o.optString("title"), o.optString("body"),
                    o.optString("url"), o.optLong("createdAt")));
        }
        return out;
    }

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel whose id already exists does not add a second one, so this can run
        // before every batch of posts.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Announcements", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("News from Example Robotics (new firmware, features, builds)");
        nm.createNotificationChannel(ch);
    }

    /**
     * Post a notification for each item newer than the last one we notified about, then advance
     * the watermark. On the very first run it just records the newest timestamp and posts nothing.
     * Returns the count actually posted.
     */
    public static int notifyNew(Context ctx, List<Item> items) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = sp.getLong(KEY_LAST, 0L);

        // Zero means no watermark yet; storing at least 1 keeps an empty first feed from looking
        // unset on the next run.
        if (last == 0L) {
            long newest = 0;
            for (Item it : items) newest = Math.max(newest, it.createdAt);
            sp.edit().putLong(KEY_LAST, Math.max(1L, newest)).apply();
            return 0;
        }

        List<Item> fresh = new ArrayList<>();
        long newest = last;
        for (Item it : items) {
            // Items at or below the watermark are skipped, so one with exactly the stored
            // createdAt is never posted.
            if (it.createdAt > last) fresh.add(it);
            newest = Math.max(newest, it.createdAt);
        }
        if (fresh.isEmpty()) return 0;

        // The watermark moves before notifications are checked or posted, so items not posted in
        // this run, including fresh ones past the third, are not offered again.
        sp.edit().putLong(KEY_LAST, newest).apply();

        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        if (!nm.areNotificationsEnabled()) return 0;
        ensureChannel(ctx);

        int posted = 0;
        for (Item it : fresh) {
            if (posted >= 3) break; // at most 3 per run
            Intent i = new Intent(ctx, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The item id's hash serves as both request code and notification id, so items with
            // the same id replace one another's pending intent and notification.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, it.id.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_brand)
                    .setContentTitle(it.title)
                    .setContentText(it.body == null || it.body.isEmpty() ? "Open the app for details" : it.body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(it.body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            try {
                nm.notify(it.id.hashCode(), n);
                posted++;
            } catch (SecurityException e) {
                // A SecurityException ends the loop, and the returned count covers only what was
                // posted before it.
                break; // notification permission missing
            }
        }
        return posted;
    }
}
