/*
 * Drives the sample app's feed screen against a local MockWebServer. The dispatcher serves a
 * thumbnail at /images/a.png and, for any other path, an RSS body with a Last-Modified header, or
 * 304 when the request's If-Modified-Since is not before modified; unchangedAnswers counts those
 * 304s so the test can wait for one. The first test loads the list, opens an item, follows its
 * website link, then reopens after clearing the feed's items; the second points the feed at a
 * closed port and reads the snackbar.
 */
package feedview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.widget.TextView;

import androidx.fragment.app.Fragment;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.datamanager.MainActivity;
import app.feed.Feed;
import app.feed.ImageCache;
import app.media.AppContext;
import app.reader.R;
import app.reader.ui.ReaderScreenTest;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The sample's feed menu item opens the feed screen, which fetches the feed from a server that
 * answers as an RSS host does (Last-Modified, 304 when not modified since).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
    /**
     * Each test instance gets its own server, and stopServer shuts it down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher runs on the server's own threads, so an atomic counter lets the test thread
     * see each increment.
     */
    private final AtomicInteger unchangedAnswers = new AtomicInteger();
    /**
     * Later than any copy saved before (the app's own refresh may fetch the sample's feed first).
     */
    private final ZonedDateTime modified = ZonedDateTime.now(ZoneOffset.UTC).withNano(0).plusHours(1);

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void feedShowsItsHeadlinesAnItemOpensAndAnUnchangedFeedKeepsThem() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/images/a.png")) {
                    // The body is four bytes long, which the image file length check later
                    // expects.
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
                }
                String since = request.getHeader("If-Modified-Since");
                // RFC 1123 dates keep whole seconds only, and modified is truncated to seconds, so
                // a client echoing the Last-Modified value parses back to exactly modified;
                // isBefore is then false and the answer is 304. Without withNano(0) the echoed
                // date would be earlier by the dropped nanoseconds and no request would get 304.
                if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(modified)) {
                    unchangedAnswers.incrementAndGet();
                    return new MockResponse().setResponseCode(304);
                }
                // The content:encoded text is escaped HTML holding the whole first story; only the
                // first item has a thumbnail, and its URL points back at this server.
                return new MockResponse().setHeader("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified)).setBody(
                        "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                        + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                        + "<title>News</title><link>http://localhost/</link>"
                        + "<item><title>First headline</title><link>http://localhost/1</link>"
                        + "<description>Short text</description><content:encoded>"
                        + "&lt;p&gt;The whole first story&lt;/p&gt;</content:encoded>"
                        + "<media:thumbnail url=\"" + server.url("/images/a.png") + "\"/></item>"
                        + "<item><title>Second headline</title><link>http://localhost/2</link></item>"
                        + "</channel></rss>");
            }
        });
        server.start();
        MainActivity activity = ReaderScreenTest.startLauncher();
        // Waits for the reader's first pager before reading the app's settings and its download
        // queue.
        ReaderScreenTest.waitForPagers(activity, 1);
        // The sample's feed, at this server instead of the sample's local server.
        Feed feed = ((AppContext) activity.getApplication()).getSettings().getDownloadQueue().findFeedById("news");
        feed.setSourcePath(server.url("/feeds/news.xml").toString());
        ReaderScreenTest.openDrawerItem(activity, "News");
        String list = waitForHtml(activity, "Second headline");
        // The list is taken once it shows the second headline; it must also hold the first one and
        // an F-1 id, the link later tapped to open the first item.
        assertTrue(list, list.contains("First headline") && list.contains("id=\"F-1\""));
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feeds/images");
        // The thumbnail is expected under the files directory in feeds/images, named by
        // ImageCache.cacheFileName of its URL and four bytes long, and the list page refers to it
        // by its absolute file path.
        File image = new File(images, ImageCache.cacheFileName(server.url("/images/a.png").toString()));
        assertEquals(4, image.length());
        assertTrue(list, list.contains(image.getAbsolutePath()));

        // A tap on the first item opens its page with the whole story.
        ReaderScreenTest.tapLink(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "file:///android_asset/F-1");
        String item = waitForHtml(activity, "The whole first story");
        assertTrue(item, item.contains("FEED-website"));
        ReaderScreenTest.tapLink(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "file:///android_asset/FEED-website");
        assertEquals("http://localhost/1", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        // Opened again with nothing in memory, the feed shows the saved copy and keeps it when the
        // server answers that it is unchanged.
        feed.getItems().clear();
        // The counter is read before reopening, so the loop below waits for a 304 caused by this
        // open, bounded at 300 idle steps.
        int unchangedBefore = unchangedAnswers.get();
        ReaderScreenTest.openDrawerItem(activity, "News");
        for (int i = 0; i < 300 && unchangedAnswers.get() == unchangedBefore; i++) {
            ReaderScreenTest.idle();
        }
        assertTrue("the server was asked whether the feed changed", unchangedAnswers.get() > unchangedBefore);
        // One more idle after the 304 lets the screen settle before waitForHtml checks that both
        // headlines are still shown.
        ReaderScreenTest.idle();
        String again = waitForHtml(activity, "Second headline");
        assertTrue(again, again.contains("First headline"));
    }

    @Test
    public void withNoConnectionAndNoSavedCopyTheFeedShowsTheError() throws Exception {
        // Starting and then shutting down the server yields a URL on a port with nothing
        // listening, so the feed's fetch gets a refused connection.
        server.start();
        String url = server.url("/feeds/news.xml").toString();
        server.shutdown();
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        ((AppContext) activity.getApplication()).getSettings().getDownloadQueue().findFeedById("news").setSourcePath(url);
        ReaderScreenTest.openDrawerItem(activity, "News");
        String message = "";
        for (int i = 0; i < 300 && message.isEmpty(); i++) {
            ReaderScreenTest.idle();
            List<TextView> texts = new ArrayList<>();
            ReaderScreenTest.collect(activity.getWindow().getDecorView(), TextView.class, texts);
            // Every TextView in the window is scanned each step; message takes the text of one
            // with the snackbar_text id and otherwise keeps its value, so the loop ends once any
            // snackbar text is non-empty.
            for (TextView text : texts) {
                message = text.getId() == com.google.android.material.R.id.snackbar_text ? text.getText().toString() : message;
            }
        }
        assertTrue(message, message.contains("Connection refused"));
    }

    /**
     * Polls up to 300 idle steps for the fragment in fragment_container to be a FeedFragment whose
     * loaded HTML contains expected, and returns the last HTML seen even if it never matched, so
     * the caller's assert message shows it; any other fragment there leaves html unchanged.
     */
    private static String waitForHtml(MainActivity activity, String expected) throws Exception {
        String html = "";
        for (int i = 0; i < 300 && !html.contains(expected); i++) {
            ReaderScreenTest.idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof FeedFragment) {
                html = ReaderScreenTest.loadedHtml(fragment);
            }
        }
        return html;
    }
}
