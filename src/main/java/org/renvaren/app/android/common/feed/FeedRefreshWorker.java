/*
 * startWork checks a stored timestamp, the app configuration and the download queue, then starts
 * one fetch per feed, each with its own FeedWriter callback. The callbacks share a countdown; the
 * last success or not-modified callback saves the refresh time and completes with success. A
 * failure callback completes with retry. resultFuture and completed are shared by all callbacks,
 * so whichever result is set first is the one WorkManager sees.
 */
package org.renvaren.app.android.common.feed;

import app.settings.ProjectSettingsBase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.feed.Feed;
import app.feed.FeedList;
import app.feed.FeedWriter;

import app.feed2.FeedManager;

import app.media.AppContext;
import app.media.DataManager;
import app.media.MediaFileManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WorkManager worker that refreshes all configured feeds, at most once
 * every three hours.
 */
public class FeedRefreshWorker extends ListenableWorker {

    private static final long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);

    /**
     * Returned from startWork and completed at most once, through completeWith.
     */
    private final SettableFuture resultFuture = SettableFuture.create();
    private final AtomicBoolean completed = new AtomicBoolean(false);

    public FeedRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * compareAndSet lets only the first result through. Later calls, such as a success arriving
     * after a retry, are ignored but still get the same future back.
     */
    private ListenableFuture completeWith(ListenableWorker.Result result) {
        if (completed.compareAndSet(false, true)) {
            resultFuture.set(result);
        }
        return resultFuture;
    }

    private void saveRefreshTime(Context context) {
        // apply() commits the preference write asynchronously.
        long now = System.currentTimeMillis();
        context.getSharedPreferences("feed_refresh", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_refresh_ms", now)
                .apply();
    }

    /**
     * A missing timestamp defaults to 0, so the first run is always due. A refresh 2 h 59 min ago
     * is skipped and one exactly 3 h ago is due; a clock set backwards gives a negative gap and
     * skips.
     */
    private boolean isRefreshDue(Context context) {
        long lastRefreshMs = context.getSharedPreferences("feed_refresh", Context.MODE_PRIVATE)
                .getLong("last_refresh_ms", 0);
        long now = System.currentTimeMillis();
        return now - lastRefreshMs >= REFRESH_INTERVAL_MS;
    }

    @Override
    public ListenableFuture startWork() {
        final Context context = getApplicationContext();
        // The cast throws ClassCastException unless the application object is an AppContext.
        AppContext app = (AppContext) context;
        Log.i("AB-FeedRefreshWorker", "Refreshing feeds...");

        if (!isRefreshDue(context)) {
            Log.i("AB-FeedRefreshWorker", "Skipping refresh: last refresh too recent");
            return completeWith(ListenableWorker.Result.success());
        }

        DataManager dataManager = app.getDataManager();

        ProjectSettingsBase settings = app.getSettings();
        // Retry is requested only when the settings are not downloadable and the data manager is
        // also unconfigured.
        if (!settings.isDownloadable() && !dataManager.isConfigured()) {
            Log.i("AB-FeedRefreshWorker", "Unable to load app definition; retrying");
            return completeWith(ListenableWorker.Result.retry());
        }

        MediaFileManager fileManager = dataManager.getPreferencesStore();
        FeedManager feedManager = new FeedManager(settings, fileManager);
        FeedList list = settings.getDownloadQueue();
        if (list == null || list.isEmpty()) {
            Log.i("AB-FeedRefreshWorker", "No feeds configured");
            return completeWith(ListenableWorker.Result.success());
        }

        Log.i("AB-FeedRefreshWorker", "Refreshing feeds: count=" + list.size());
        // Sized before any fetch starts and shared by every writer, so each success or
        // not-modified callback counts one feed.
        final AtomicInteger remaining = new AtomicInteger(list.size());
        for (Feed feed : list) {
            Log.i("AB-FeedRefreshWorker", "Refreshing feed: " + feed.getId());
            // Stopping mid-loop completes with failure, and later callbacks cannot change that
            // result.
            if (isStopped()) {
                Log.i("AB-FeedRefreshWorker", "Work stopped; aborting");
                return completeWith(ListenableWorker.Result.failure());
            }

            FeedWriter writer = new FeedWriter() {
                // Only the decrement that reaches zero saves the time and reports success. With 3
                // feeds, the third callback does this.
                private void checkAllDone() {
                    if (remaining.decrementAndGet() == 0) {
                        Log.i("AB-FeedRefreshWorker", "All feeds processed");
                        saveRefreshTime(context);
                        completeWith(ListenableWorker.Result.success());
                    }
                }

                @Override
                public void writeFeed(Feed feed, String feedContent) {
                    Log.i("AB-FeedRefreshWorker", "Feed refreshed: " + feed.getId());
                    checkAllDone();
                }

                @Override
                public void prepareFeed(Feed feed) {
                    Log.i("AB-FeedRefreshWorker", "Feed not modified: " + feed.getId());
                    checkAllDone();
                }

                // This path does not decrement remaining, so the count cannot reach zero through a
                // failed feed. The refresh time is not saved, and the next run is due again.
                @Override
                public void writeItemPage(Feed feed, String errorMessage) {
                    Log.i("AB-FeedRefreshWorker", "Feed refresh failed: " + feed.getId() +
                            " error=" + errorMessage);
                    completeWith(ListenableWorker.Result.retry());
                }
            };

            feedManager.fetchFeed(feed, writer);
        }
        // May still be pending while fetches run; the writer callbacks complete it later.
        return resultFuture;
    }
}
