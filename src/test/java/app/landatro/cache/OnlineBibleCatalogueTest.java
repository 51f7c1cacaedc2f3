/*
 * Drives the app's online Bible catalogue against a local MockWebServer, whose dispatcher answers
 * only requests that carry the key "local-app-key" and ask for one of a fixed set of paths. Each
 * test first calls useServer, which rewrites the sample definition so the app reads the chosen key
 * and the server's URL. A test then works either through the launcher's screens or straight
 * through the DataManager. The helpers pick, waitForScreen and await poll with
 * ReaderScreenTest.idle for up to 300 rounds, so the app's work and the main looper advance before
 * each check. The flag biblesFail lets one test make the Bible list fail while everything else
 * still answers.
 */
package app.landatro.cache;

import static app.reader.ui.ReaderScreenTest.idle;
import static app.reader.ui.ReaderScreenTest.loadedHtml;
import static app.reader.ui.ReaderScreenTest.startLauncher;
import static app.reader.ui.ReaderScreenTest.waitForPageText;
import static app.reader.ui.ReaderScreenTest.waitForPagers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.datamanager.DataManager;
import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.datamanager.ViewIds;
import app.landatro.LandaTroCallback;
import app.reader.R;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The online Bible catalogue of the sample definition, on a MockWebServer that answers as the
 * Bible API does: one language, one Bible (111) with John 1.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBibleCatalogueTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile; it
     * stays false unless a test sets it before useServer.
     */
    private volatile boolean biblesFail;

    @Before
    public void startServer() throws Exception {
        // The key is checked before the path, so with a refused key every request gets a 401,
        // whatever it asks for.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"local-app-key".equals(request.getHeader("x-yvp-app-key"))) {
                    // The list of all languages is refused last, after the suggested ones of the country.
                    return new MockResponse().setResponseCode(401).setBody("{\"message\":\"Invalid app key\"}")
                            .setHeadersDelay(request.getRequestUrl().queryParameter("country") == null ? 300 : 0,
                                    java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                // encodedPath leaves out the query, so "/v1/bibles?language_ranges[]=en" matches
                // "/v1/bibles" here and the query is checked on its own.
                String path = request.getRequestUrl().encodedPath();
                String body;
                if (path.equals("/v1/languages")) {
                    body = "{\"data\":[{\"id\":\"en\",\"display_names\":{\"en\":\"English\"},\"speaking_population\":1}]}";
                } else if (path.equals("/v1/bibles") && !biblesFail && "en".equals(request.getRequestUrl().queryParameter("language_ranges[]"))) {
                    body = "{\"data\":[" + BIBLE + "]}";
                } else if (path.equals("/v1/bibles/111")) {
                    body = BIBLE;
                } else if (path.equals("/v1/bibles/111/books")) {
                    // One book, JHN, with one chapter whose passage id JHN.1 is the path fetched
                    // next.
                    body = "{\"data\":[{\"id\":\"JHN\",\"title\":\"John\",\"chapters\":[{\"id\":\"1\",\"passage_id\":\"JHN.1\"}]}]}";
                } else if (path.equals("/v1/bibles/111/passages/JHN.1")) {
                    // The passage content is HTML inside JSON: a marker for verse 1, its label "1"
                    // and the verse text, which the reader is expected to show as "1 Online text
                    // of John one."
                    body = "{\"id\":\"JHN.1\",\"content\":\"<div><div class=\\\"p\\\"><span class=\\\"yv-v\\\" v=\\\"1\\\"></span>"
                            + "<span class=\\\"yv-vlbl\\\">1</span>Online text of John one.</div></div>\"}";
                } else {
                    // Any path not listed gets 404, including the Bible list in its failing case.
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(body);
            }
        });
        server.start();
    }

    private static final String BIBLE = "{\"id\":111,\"abbreviation\":\"TST\",\"title\":\"Test Bible\",\"language_tag\":\"en\"}";

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void aBibleChosenInTheCatalogueIsSelectedAndShowsItsFirstChapter() throws Exception {
        useServer("local-app-key");
        MainActivity activity = startLauncher();
        waitForPagers(activity, 1);
        activity.onChangeViewerClicked();
        LayoutTabsFragment chooser = waitForScreen(activity, LayoutTabsFragment.class);
        Button add = chooser.getView().findViewById(ViewIds.addBibleButton);
        // The Add button must be visible because the rewritten definition holds an app key;
        // tapping it opens the catalogue.
        assertEquals("the chooser offers Add with an app key", View.VISIBLE, add.getVisibility());
        add.performClick();

        BibleLanguageFragment catalogue = waitForScreen(activity, BibleLanguageFragment.class);
        // Language first, then the Bible by its abbreviation; each pick waits until its row is
        // listed, since the rows come from the server.
        pick(catalogue, ViewIds.languageName, "English");
        pick(catalogue, ViewIds.bibleAbbreviation, "TST");

        // Choosing the Bible returns to the chooser.
        waitForScreen(activity, LayoutTabsFragment.class);
        // Once the catalogue is left, the screens show the app's title again.
        assertEquals("Reader Sample", activity.getSupportActionBar().getTitle().toString());
        // Back leaves the chooser for the reader, whose single pager must show the fetched passage
        // with its verse label in front.
        activity.getOnBackPressedDispatcher().onBackPressed();
        String text = waitForPageText(waitForPagers(activity, 1).get(0), "Online text of John one.");
        assertTrue(text, text.contains("1 Online text of John one."));
        assertEquals("Reader Sample", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aChapterReadAgainComesFromTheCacheWithoutARequest() throws Exception {
        useServer("local-app-key");
        DataManager dataManager = ((ReaderApplication) RuntimeEnvironment.getApplication()).getPageController();
        // The callback's answer is used as the code under which the library holds Bible 111, so
        // the Bible, its book JHN and chapter 1 are looked up from it.
        String code = await(callback -> dataManager.setLayoutMode(111, callback));
        BibleSession library = dataManager.getLibrary();
        Document bible = library.findBookByCode(code);
        BookDocument john = bible.findEntry("JHN");
        Chapter chapter = john.getChapter(1);

        await(callback -> dataManager.tryFetchChapter(bible, john, chapter, callback));
        // The first fetch goes to the server; the request count after it is the baseline.
        int requests = server.getRequestCount();
        // reset makes the second fetch get the content again; the answer CACHED and an unchanged
        // request count show it was not taken from the server.
        chapter.reset();
        assertEquals("CACHED", await(callback -> dataManager.tryFetchChapter(bible, john, chapter, callback)));

        assertEquals(requests, server.getRequestCount());
        assertTrue(chapter.isContentLoaded());
    }

    @Test
    public void aKeyTheApiRefusesShowsTheMessageAndAddsNothing() throws Exception {
        useServer("refused-key");
        MainActivity activity = startLauncher();
        waitForPagers(activity, 1);
        BibleSession library = ((ReaderApplication) RuntimeEnvironment.getApplication()).getPageController().getLibrary();
        // Counted before the attempt, so the refusal can be shown to add no collection.
        int collections = library.getBooks().size();
        activity.onAddBible();

        // The catalogue's progress message comes first, under the same tag.
        Fragment message = null;
        // Polls until the fragment under this tag shows 401; an earlier find under the tag may
        // still be the progress message.
        for (int i = 0; i < 300 && (message == null || !loadedHtml(message).contains("401")); i++) {
            idle();
            message = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        }
        assertNotNull("the refusal is shown", message);
        assertTrue(loadedHtml(message), loadedHtml(message).contains("Request Languages Error: 401"));
        // The extra rounds give the delayed refusal of all languages time to arrive; the same
        // fragment instance must still be shown afterwards.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        assertEquals("the refusal of all languages leaves it shown",
                message, activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
        assertEquals(collections, library.getBooks().size());
    }

    @Test
    public void aBibleListThatFailsLeavesNoLanguageRowToTapAsABible() throws Exception {
        // Set before the definition loads, so every Bible list request from here on gets 404 while
        // the languages still load.
        biblesFail = true;
        useServer("local-app-key");
        MainActivity activity = startLauncher();
        waitForPagers(activity, 1);
        activity.onAddBible();
        BibleLanguageFragment catalogue = waitForScreen(activity, BibleLanguageFragment.class);
        ListView list = catalogue.getView().findViewById(ViewIds.listView);
        pick(catalogue, ViewIds.languageName, "English");
        for (int i = 0; i < 50; i++) {
            idle();
        }
        // After English is tapped and its Bible list fails, the list must be empty, with no
        // language row left behind to be tapped as a Bible.
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Replaces the sample's app key and base-url feature with the given key and the server's /v1/
     * URL; the search text must match the sample exactly, since String.replace leaves the text
     * unchanged when it is not found and the app would then keep the sample's localhost:8080
     * address.
     */
    private void useServer(String key) throws Exception {
        TestDefinition.load("<app-key>local-app-key</app-key>\n  <features type=\"landatro\">\n"
                        + "    <feature name=\"base-url\" value=\"http://localhost:8080/landatro/v1/\"/>",
                "<app-key>" + key + "</app-key>\n  <features type=\"landatro\">\n"
                        + "    <feature name=\"base-url\" value=\"" + server.url("/v1/") + "\"/>");
    }

    /** Taps the row of the catalogue's list whose text view shows the text, once it is listed. */
    private static void pick(BibleLanguageFragment catalogue, int textId, String text) throws Exception {
        // Each of up to 300 rounds idles first, then builds every row's view afresh with getView
        // and compares its label by content; the row index serves as both position and id of the
        // click.
        ListView list = catalogue.getView().findViewById(ViewIds.listView);
        for (int i = 0; i < 300; i++) {
            idle();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                View view = list.getAdapter().getView(row, null, list);
                TextView label = view.findViewById(textId);
                if (label != null && text.contentEquals(label.getText())) {
                    list.performItemClick(view, row, row);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /**
     * Returns the container's fragment only once it has the type and its view exists, since a
     * fragment can be in place before its view is created.
     */
    private static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private interface Request {
        void send(LandaTroCallback callback);
    }

    /** The answer of one request of the app, waited for while the main looper runs. */
    private static String await(Request request) throws Exception {
        // Each outcome is stored with its own prefix, so a caller comparing the answer can tell a
        // success from an error or a failure; the loop below stops as soon as any of them arrives.
        AtomicReference<String> answer = new AtomicReference<>();
        request.send(new LandaTroCallback() {
            @Override
            public void onResponseSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onResponseError(String error) {
                answer.set("error: " + error);
            }

            @Override
            public void onFailure(String reason) {
                answer.set("failure: " + reason);
            }
        });
        for (int i = 0; i < 300 && answer.get() == null; i++) {
            idle();
        }
        assertNotNull("the request is answered", answer.get());
        return answer.get();
    }
}
