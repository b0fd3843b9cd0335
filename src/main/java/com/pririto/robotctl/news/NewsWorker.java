/*
 * Runs the announcement check as periodic background work: each run fetches the feed and hands it
 * to NewsStore.notifyNew, and scheduling registers a six-hour request that needs a network
 * connection.
 */
package com.pririto.robotctl.news;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Background poll of the announcements feed. Failures just retry later — never user-visible. */
public final class NewsWorker extends Worker {
    private static final String UNIQUE = "announcement-poll";

    public NewsWorker(Context context, WorkerParameters p) {
        super(context, p);
    }

    @Override
    public Result doWork() {
        try {
            NewsStore.notifyNew(getApplicationContext(), NewsStore.fetch());
            return Result.success();
        } catch (Exception e) {
            // Any exception, from the network, parsing or notifying, asks WorkManager to run the
            // work again later with backoff.
            return Result.retry();
        }
    }

    /** Idempotent — WorkManager keeps the existing schedule. */
    public static void schedule(Context ctx) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NewsWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an already enqueued request with this name in place, so repeated calls do
        // not restart the period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req);
    }
}
