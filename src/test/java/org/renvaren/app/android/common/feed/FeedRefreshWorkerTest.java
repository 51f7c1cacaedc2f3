/*
 * Checks that the app's feed refresh runs through WorkManager once a network is up and then writes
 * the feed to storage. The test waits for unique work named feed-refresh to exist, points the news
 * feed at a MockWebServer with one queued answer, reports a validated network, and waits until the
 * feed_refresh preferences hold a nonzero last_refresh_ms before reading feeds/news.xml under the
 * files directory.
 */
package org.renvaren.app.android.common.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.datamanager.ReaderApplication;
import app.feed.Feed;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The app enqueues the feed refresh when its definition names a feed; WorkManager runs it once a
 * network is connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FeedRefreshWorkerTest.FirstStartApplication.class)
public class FeedRefreshWorkerTest {

    /**
     * The app as on a device's first start: WorkManager is set up afresh for it, not kept from
     * an app of an earlier test in this JVM.
     */
    public static class FirstStartApplication extends ReaderApplication {
        @Override
        public void onCreate() {
            // The delegate is set before super.onCreate, so work the app enqueues while starting
            // goes to a WorkManagerImpl built for this app from its own WorkManager configuration.
            Configuration configuration = getWorkManagerConfiguration();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
            super.onCreate();
        }
    }

    @Test
    public void refreshRunsWhenTheNetworkIsUpAndSavesTheFeed() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        List<WorkInfo> work = null;
        // Work is queried only once the page controller is configured, and the loop stops as soon
        // as the list is non-empty or after 300 idle steps; work stays null if that never happens.
        for (int i = 0; i < 300 && (work == null || work.isEmpty()); i++) {
            idle();
            if (app.getPageController().isConfigured()) {
                work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed-refresh").get();
            }
        }
        assertNotNull("the library loads", work);
        // Exactly one entry is expected under the unique name.
        assertEquals(1, work.size());

        MockWebServer server = new MockWebServer();
        // Only one response is queued, enough for a single fetch of the feed.
        server.enqueue(new MockResponse().setBody("<rss version=\"2.0\"><channel><item><title>Refreshed headline</title></item></channel></rss>"));
        server.start();
        Feed feed = app.getSettings().getDownloadQueue().findFeedById("news");
        feed.setSourcePath(server.url("/feeds/news.xml").toString());

        // A validated network comes up.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities carry both INTERNET and VALIDATED; the test then calls
        // onCapabilitiesChanged itself on every registered callback with the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }

        // last_refresh_ms staying 0 means the refresh has not finished; the loop allows up to 300
        // steps of about 20 ms each plus main-looper work.
        for (int i = 0; i < 300 && app.getSharedPreferences("feed_refresh", 0).getLong("last_refresh_ms", 0) == 0; i++) {
            idle();
        }
        // The server is stopped before the asserts, so a failing assert does not leave it running.
        server.shutdown();
        assertTrue("the refresh finished", app.getSharedPreferences("feed_refresh", 0).getLong("last_refresh_ms", 0) > 0);
        // new String(byte[]) decodes with the platform default charset; the check only needs the
        // ASCII headline.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "feeds/news.xml").toPath()));
        assertTrue(saved, saved.contains("Refreshed headline"));
    }

    private static void idle() throws InterruptedException {
        // The sleep gives WorkManager's background threads time to run; idleMainLooper then runs
        // whatever is queued on the main looper.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }
}
