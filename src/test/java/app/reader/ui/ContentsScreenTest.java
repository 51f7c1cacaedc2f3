/*
 * Drives the drawer's contents screen through Robolectric, with ReaderScreenTest's helpers doing
 * the work. Each test starts the launcher, opens the contents fragment and fakes taps by handing
 * "I-n" links to its web view's client. It then polls the main looper until the expected page or
 * fragment appears. openContents is also used by ReaderScreenTest's two-pane test. The radio test
 * points the station at a MockWebServer that serves a WAV asset, and it must change the definition
 * before startLauncher so the launched app reads it.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.media.compose.AudioService;
import app.pager.PlaylistSource;
import app.player.AudioPlayerController;
import app.reader.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * The contents screen of the sample app, opened from the drawer menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsScreenTest {

    @Test
    public void drawerOpensTheContentsAndAnItemOpensItsBook() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager john = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        // Moving to chapter two and waiting for its text first makes the later book check
        // meaningful: a tap that merely turned the page would land on chapter three of John, not
        // on 3JN.
        ChapterAudioTest.openJohnOne(activity, john);
        john.setCurrentItem(1);
        ReaderScreenTest.waitForPageText(john, "wedding in Cana");
        // Taps "I-2" on the contents home screen and returns the reading page's text once it
        // mentions "Gaius".
        String page = tapItems(activity, "Gaius", "I-2");
        assertTrue(page, page.contains("Gaius"));
        // From John 2, 3 John and its first chapter become current, not the page after John 2.
        app.scripture.BibleSession library = ((ReaderApplication) activity.getApplication()).getAppState();
        // The application's shared session holds the current chapter and section; both are read
        // after the tap.
        assertEquals("3JN", library.getCurrentChapter().getBookCode());
        assertEquals(1, library.getCurrentSection().getOffset());

        AudioReaderFragment reader = (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertFalse("3 John has no audio: the bar and its play button are hidden", ChapterAudioTest.playButton(reader).isShown());
        assertNull(reader.getAudioPlayer());
        // Its page's picture opens from the assets.
        ReaderScreenTest.assertImagesInAssets(ReaderScreenTest.loadedHtml(((PlaylistSource) ReaderScreenTest.waitForPagers(activity, 1).get(0).getAdapter()).getCurrentFragment()));
    }

    @Test
    public void aReferenceToTheOtherCollectionOpensItsChapter() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        // Waiting for the reading pager first means the drawer opens over a fully built reader
        // screen.
        ReaderScreenTest.waitForPagers(activity, 1);
        // "Translations", then its "King James Version" item, link C02.JHN.1.
        String page = tapItems(activity, "In the beginning", "I-3", "I-1");
        // The taps run in order: "I-3" on the home screen, then "I-1" on the screen that tap
        // loads.
        assertTrue(page, page.contains("In the beginning was the Word, and the Word was with God, and the Word was God."));
    }

    /**
     * Opens the contents and checks its home list, then feeds each link in turn, idling after each
     * so that the next link reaches the page the previous one loaded. It returns the reading
     * pager's text once it contains expected; after 300 polls it returns whatever text it last
     * saw, so the caller's assertion fails and shows that text.
     */
    static String tapItems(MainActivity activity, String expected, String... links) throws Exception {
        ContentsFragment contents = openContents(activity, "3 John");
        String html = ReaderScreenTest.loadedHtml(contents);
        assertTrue(html, html.contains("Gospel and letter"));
        assertTrue(html, html.contains("id=\"I-2\""));

        // A tap on an item makes the page load "I-<index of the item on its screen>".
        for (String link : links) {
            ReaderScreenTest.tapLink(contents, link);
            ReaderScreenTest.idle();
        }
        List<CustomViewPager> pagers = ReaderScreenTest.waitForPagers(activity, 1);
        // waitForPagers stops as soon as it has at least one pager, so this exact check rules out
        // a second pane.
        assertEquals(1, pagers.size());
        return ReaderScreenTest.waitForPageText(pagers.get(0), expected);
    }

    /**
     * The drawer's contents screen once its page shows this text.
     */
    static ContentsFragment openContents(MainActivity activity, String text) throws Exception {
        ReaderScreenTest.openDrawerItem(activity, "Contents");
        ContentsFragment contents = ReaderScreenTest.waitForFragment(activity, ContentsFragment.class);
        assertNotNull("the contents screen opens", contents);
        // Polls up to 300 times, each a 20 ms sleep plus a looper drain; on timeout it still
        // returns the fragment, and the caller's own HTML checks fail.
        for (int i = 0; i < 300 && !ReaderScreenTest.loadedHtml(contents).contains(text); i++) {
            ReaderScreenTest.idle();
        }
        return contents;
    }

    @Test
    public void theRadioItemOpensTheStationAndItsPlayButtonPlaysTheStream() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // The player's clock, not an audio output, moves the stream on, so it plays until the test ends.
        new ChapterAudioTest().playOnTheClock();
        // Only one response is queued, so the server answers a single request; takeRequest at the
        // end proves that request was for the station's file.
        MockWebServer server = new MockWebServer();
        try (InputStream in = app.getAssets().open("audio/tone-5s.wav")) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(in.readAllBytes())));
        }
        server.start();
        try {
            // The second argument carries the mock server's address in place of the first, and
            // this must run before startLauncher so the app starts with the station moved.
            TestDefinition.load("http://localhost:8080/radio/web", server.url("/radio.wav").toString());
            MainActivity activity = ReaderScreenTest.startLauncher();
            ReaderScreenTest.waitForPagers(activity, 1);
            ContentsFragment contents = openContents(activity, "World English Bible Radio");
            String html = ReaderScreenTest.loadedHtml(contents);
            // "I-6" is the station's item; it must be present before it is tapped.
            assertTrue(html, html.contains("id=\"I-6\""));

            ReaderScreenTest.tapLink(contents, "I-6");
            RadioPlayerFragment radio = ReaderScreenTest.waitForFragment(activity, RadioPlayerFragment.class);
            assertNotNull("the radio screen opens", radio);
            List<AudioPlayerController> play = new ArrayList<>();
            // collect walks the view tree parent-first, so index 0 is the first play controller in
            // the radio screen's layout order.
            ReaderScreenTest.collect(radio.getView(), AudioPlayerController.class, play);
            play.get(0).performClick();
            AudioService player = app.getTracker().getService();
            // Playback starts asynchronously, so the loop polls the tracker's service up to 300
            // times.
            for (int i = 0; i < 300 && !player.isPlaying(); i++) {
                ReaderScreenTest.idle();
            }
            assertTrue("the station plays", player.isPlaying());
            assertEquals("World English Bible Radio", player.getTitle());
            // takeRequest blocks until the server has seen a request and returns it, so this
            // checks the path the player fetched.
            assertEquals("/radio.wav", server.takeRequest().getPath());
        } finally {
            // Shutting down in finally releases the server even when an assertion above fails.
            server.shutdown();
        }
    }
}
