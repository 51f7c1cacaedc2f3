/*
 * Tests audio downloads against a MockWebServer. serveTheAudio rewrites the sample Config.xml so
 * that chapter 2 of the first collection names a download source whose audio and connection-check
 * addresses are on this server. It then installs ChapterAudioTest's clock-driven players. The app
 * requests /generate_204 first and the audio file second, so most tests queue a 204 and then the
 * file's response in that order; one test uses a dispatcher instead. Each test starts a download
 * from the downloads screen or the play button. It then idles until the saved file, the
 * Fragment-Message fragment or notification 50 appears, and checks what is left after success,
 * failure, cancellation or a dead server.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.datamanager.MainActivity;
import app.datamanager.TestDefinition;
import app.html.Translator;
import app.media.compose.PlaybackState;
import app.media2.FileUtils;
import app.reader.R;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Audio that is only on a server: John 2 of the first collection comes from a download source
 * whose address is the test's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {
    /**
     * One server per test instance, started before the definition is loaded and shut down after
     * each test.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void serveTheAudio() throws Exception {
        // Must run before the server.url calls in the replacements below, which build addresses
        // with the server's port.
        server.start();
        String sample;
        // The whole definition is read as UTF-8 so the edited copy can be handed to
        // TestDefinition.load next to the original.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.xml")) {
            sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Four literal edits. Chapter 2's filename source becomes d1, d1's file becomes
        // tone-5s.wav, and both the audio base and the generate_204 check address move to this
        // server. If any target text is missing, its replace changes nothing and the tests fail
        // later.
        TestDefinition.load(sample, sample
                .replace("<audio chapter=\"2\">\n        <filename src=\"a1\">", "<audio chapter=\"2\">\n        <filename src=\"d1\">")
                .replace("<filename src=\"d1\">JHN-001.wav", "<filename src=\"d1\">tone-5s.wav")
                .replace("http://localhost:8080/audio/ENGWEB", server.url("/audio/ENGWEB").toString())
                .replace("http://localhost:8080/generate_204", server.url("/generate_204").toString()));
        // Reuses ChapterAudioTest's @Before on a throwaway instance, because this class's runner
        // does not run it, so players here also move with the test clock.
        new ChapterAudioTest().playOnTheClock();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void aChapterDownloadedFromTheDownloadsScreenPlaysFromTheSavedFile() throws Exception {
        // The asset WAV is copied into an okio Buffer that the queued response sends as its body.
        Buffer wav = new Buffer();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/tone-5s.wav")) {
            wav.readFrom(in);
        }
        // The first request, the connection check, gets the 204; the second, the file, gets the
        // WAV.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(204));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav));
        MainActivity activity = ReaderScreenTest.startLauncher();
        DownloadFragment downloads = downloadJohnTwo(activity);
        ReaderScreenTest.assertImagesInAssets(ReaderScreenTest.loadedHtml(downloads));

        // Waits up to 300 idle rounds for both requests before takeRequest reads them in arrival
        // order.
        for (int i = 0; i < 300 && server.getRequestCount() < 2; i++) {
            ReaderScreenTest.idle();
        }
        assertEquals("/generate_204", server.takeRequest().getPath());
        assertEquals("/audio/ENGWEB/tone-5s.wav", server.takeRequest().getPath());
        File saved = waitForFile(activity);
        // Over 40000 bytes shows the WAV body was written, not only an empty file.
        assertTrue(saved.length() > 40000);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 50 is where the download shows its progress; the later tests expect it
        // gone after failure or cancellation.
        assertNotNull("the download shows its progress", Shadows.shadowOf(notifications).getNotification(50));

        // Back from the downloads screen to the reader, where index 1 of the pager is John 2.
        activity.getOnBackPressedDispatcher().onBackPressed();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        pager.setCurrentItem(1);
        ReaderScreenTest.waitForPageText(pager, "wedding in Cana");
        AudioReaderFragment reader = (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ChapterAudioTest.playButton(reader).performClick();
        ChapterAudioTest.highlightsFor(pager, 500);
        assertEquals("file://" + saved.getAbsolutePath(), ChapterAudioTest.playingUri(reader));

        // A tap on the download notification shows the downloads screen again.
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(50).contentIntent).getSavedIntent();
        // onNewIntent is protected on the activity, so it is called through reflection with the
        // notification's saved intent.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
        ReaderScreenTest.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DownloadFragment);
        // John 1 in the app and John 2 downloaded, after the reader showed John 1 again.
        String page = ReaderScreenTest.loadedHtml(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // Tags are replaced by spaces and runs of whitespace collapsed, so the phrase matches even
        // when it spans several elements.
        assertTrue(page, page.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").contains("World English Bible 2 of 2 downloaded"));
    }

    @Test
    public void playOnAChapterOnlyOnTheServerAsksThenPlaysTheDownloadedFile() throws Exception {
        Buffer wav = new Buffer();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/tone-5s.wav")) {
            wav.readFrom(in);
        }
        // A dispatcher answers any number of requests in any order: 204 for the connection check,
        // the WAV for everything else.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return request.getPath().equals("/generate_204") ? new okhttp3.mockwebserver.MockResponse().setResponseCode(204)
                        : new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav.clone());
            }
        });
        // Granted before the launch so the app can read the network state when play asks for a
        // download.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        // John 1 of the second collection, its last chapter with audio, from the contents.
        ContentsScreenTest.tapItems(activity, "In the beginning", "I-3", "I-1");
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ChapterAudioTest.playButton(reader).performClick();
        Fragment dialog = null;
        // Polls up to 300 idle rounds for the download offer, shown as the fragment tagged
        // Fragment-Message.
        for (int i = 0; i < 300 && dialog == null; i++) {
            ReaderScreenTest.idle();
            dialog = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        }
        assertNotNull("the download is offered", dialog);
        ReaderScreenTest.tapLink(dialog, "button-yes");

        // Waits until the file exists, then lets the player run 500 ms of clock time before
        // reading its media item.
        File saved = waitForFile(activity);
        ChapterAudioTest.highlightsFor(pager, 500);
        assertEquals("file://" + saved.getAbsolutePath(), ChapterAudioTest.playingUri(reader));
        // At the end of the last audio the bar's button shows Play again.
        ChapterAudioTest.highlightsFor(pager, 5000);
        assertEquals(PlaybackState.PAUSED, ChapterAudioTest.playButton(reader).getAudioState());
    }

    @Test
    public void playWithTheServerDownShowsTheConnectionMessageAndStartsNoDownload() throws Exception {
        // Shut down before the launch; the definition loaded in serveTheAudio still names this
        // server's address, so nothing answers there.
        server.shutdown();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = ChapterAudioTest.openJohnOne(activity, pager);
        pager.setCurrentItem(1);
        ReaderScreenTest.waitForPageText(pager, "wedding in Cana");
        ChapterAudioTest.playButton(reader).performClick();

        // The expected message is the translated text, compared with each visible TextView's text
        // via contentEquals.
        String message = Translator.INSTANCE.translate("Audio_Download_Connect");
        List<TextView> shown = new ArrayList<>();
        // Each round idles, then collects the window's TextViews afresh, until one is shown with
        // the message or 300 rounds pass.
        for (int i = 0; i < 300 && shown.stream().noneMatch(text -> text.isShown() && message.contentEquals(text.getText())); i++) {
            ReaderScreenTest.idle();
            shown.clear();
            ReaderScreenTest.collect(activity.getWindow().getDecorView(), TextView.class, shown);
        }
        assertTrue("the connection message shows", shown.stream().anyMatch(text -> text.isShown() && message.contentEquals(text.getText())));
        assertNull("no download is offered", activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // No progress notification shows that the download never started.
        assertNull("no download notification", Shadows.shadowOf(notifications).getNotification(50));
    }

    @Test
    public void aFailedDownloadShowsTheMessageAndLeavesNoFile() throws Exception {
        // The connection check passes, then the file request gets a 404.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(204));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        MainActivity activity = ReaderScreenTest.startLauncher();
        downloadJohnTwo(activity);

        Fragment message = null;
        for (int i = 0; i < 300 && message == null; i++) {
            ReaderScreenTest.idle();
            message = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        }
        assertNotNull("the failure is shown", message);
        String text = ReaderScreenTest.loadedHtml(message);
        // The translated failure message with its "%book %chapter" placeholder filled, for example
        // "... John 2 ...".
        assertTrue(text, text.contains(Translator.INSTANCE.translate("Download_Failure_Message").replace("%book %chapter", "John 2")));
        assertFalse("no file is left", savedFile(activity).exists());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull("no download notification is left", Shadows.shadowOf(notifications).getNotification(50));
    }

    @Test
    public void aDownloadCancelledFromItsNotificationLeavesNoFileAndNoNotification() throws Exception {
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(204));
        // 400000 zero bytes sent 8192 at a time every 100 ms is about 49 chunks, close to 4.9 s.
        // The transfer is therefore still running when the cancel arrives.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(new byte[400000])).throttleBody(8192, 100, TimeUnit.MILLISECONDS));
        MainActivity activity = ReaderScreenTest.startLauncher();
        downloadJohnTwo(activity);
        // Returns as soon as the partial file exists, long before the throttled body is complete.
        File partial = waitForFile(activity);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = null;
        // Polls until the progress notification is posted, which the cancel below needs.
        for (int i = 0; i < 300 && progress == null; i++) {
            ReaderScreenTest.idle();
            progress = Shadows.shadowOf(notifications).getNotification(50);
        }

        // The intent behind the notification's first action is replayed as if the user had tapped
        // it.
        Intent cancel = Shadows.shadowOf(progress.actions[0].actionIntent).getSavedIntent();
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, cancel));
        // Waits until the partial file is deleted; one more idle round then runs what the activity
        // posted after the deletion.
        for (int i = 0; i < 300 && partial.exists(); i++) {
            ReaderScreenTest.idle();
        }
        ReaderScreenTest.idle();
        assertFalse("no partial file is left to play", partial.exists());
        assertNull("the notification goes", Shadows.shadowOf(notifications).getNotification(50));
    }

    /**
     * Opens the downloads screen from the audio bar's menu, goes to John in the first collection,
     * selects chapter 2 and starts the download.
     */
    private static DownloadFragment downloadJohnTwo(MainActivity activity) throws Exception {
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = ChapterAudioTest.openJohnOne(activity, pager);
        // The bar's settings button is a private field of the reader, read through reflection.
        View menuButton = ReflectionHelpers.getField(reader, "audioSettingsButton");
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 2 opens the downloads screen.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        DownloadFragment downloads = null;
        // Waits until the container holds a DownloadFragment whose item list is built, since the
        // clicks below need it.
        for (int i = 0; i < 300 && (downloads == null || downloads.getItemList() == null); i++) {
            ReaderScreenTest.idle();
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            downloads = screen instanceof DownloadFragment ? (DownloadFragment) screen : null;
        }
        assertNotNull("the downloads screen opens", downloads);
        // The web view link taps ITEM-0, ITEM-0 and CHECKBOX-1 must come in this order; each click
        // idles once.
        click(downloads, "ITEM-0");
        click(downloads, "ITEM-0");
        click(downloads, "CHECKBOX-1");

        // After the taps the item list holds exactly one entry.
        assertEquals(1, downloads.getItemList().getItems().size());
        // The download action first checks the connection, at the definition's check address.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Menu item 316 starts the download.
        Shadows.shadowOf(activity).clickMenuItem(316);
        return downloads;
    }

    private static void click(DownloadFragment downloads, String link) throws Exception {
        List<WebView> webViews = new ArrayList<>();
        ReaderScreenTest.collect(downloads.getView(), WebView.class, webViews);
        WebView webView = webViews.get(0);
        // Uses the WebResourceRequest overload with the bare link name, then idles once so the
        // page handles it.
        Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ReaderScreenTest.request(link));
        ReaderScreenTest.idle();
    }

    /**
     * Up to 300 idle rounds; the path is returned whether or not the file exists, so callers check
     * it themselves.
     */
    private static File waitForFile(MainActivity activity) throws Exception {
        File file = null;
        for (int i = 0; i < 300 && (file == null || !file.exists()); i++) {
            ReaderScreenTest.idle();
            file = savedFile(activity);
        }
        return file;
    }

    /**
     * Where the downloaded file of John 2 is kept: the app's audio folder of its source.
     */
    private static File savedFile(Context context) {
        // The source d1 and file name tone-5s.wav match the edits made to the definition in
        // serveTheAudio.
        return new File(FileUtils.getAppFolderPath(context, "d1", "audio"), "tone-5s.wav");
    }
}
