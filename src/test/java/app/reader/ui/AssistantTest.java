/*
 * Checks the assistant end to end under Robolectric. Each test points the sample definition's
 * provider at a local MockWebServer and queues a reply. It then triggers a question or a task
 * through a web view client link and waits for the page to react. The ScriptLog shadow records
 * every evaluateJavascript call in a static list that setUp empties, so waitForScript and the
 * contains checks see only the current test's scripts. Once the page has shown its result,
 * takeRequest reads the request the app sent, and the test checks its path, headers and JSON body.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.datamanager.MainActivity;
import app.datamanager.TestDefinition;
import app.pager.PlaylistSource;
import app.reader.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The assistant of the sample app: the chat page from the drawer and the task list on the reading
 * page's assistant tab, against a MockWebServer that streams as each AI provider does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistantTest.ScriptLog.class)
public class AssistantTest {
    /**
     * Provider base address as the sample definition writes it. TestDefinition.load gets it
     * together with the server's address so that the app's requests arrive at this server, as the
     * takeRequest checks confirm.
     */
    private static final String SAMPLE_URL = "http://localhost:8080/openai/v1/";
    /**
     * Two output_text.delta events and a closing [DONE] line, each event ended by a blank line as
     * server-sent events require. The tests expect one addTextToResponse script per delta, so "The
     * Word " and "was with God." arrive as separate calls.
     */
    private static final String OPENAI_STREAM =
            "event: response.output_text.delta\n"
            + "data: {\"type\":\"response.output_text.delta\",\"delta\":\"The Word \"}\n\n"
            + "event: response.output_text.delta\n"
            + "data: {\"type\":\"response.output_text.delta\",\"delta\":\"was with God.\"}\n\n"
            + "data: [DONE]\n\n";

    /**
     * JUnit 4 builds a new test instance for every test method, so each test gets its own server,
     * started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    /** Keeps every script a web view runs, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow, not the test. It is therefore shared by
         * every web view and every test, and is synchronized so adds and the test's reads touch it
         * one at a time.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the script is listed even if the super call throws.
            scripts.add(script);
            // Keeps the default shadow behaviour for the script and its callback.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Without this, a showFooter or addTextToResponse script left by an earlier test would
        // satisfy the waits and checks at once.
        ScriptLog.scripts.clear();
        // start() without a port picks a free one, so server.url("/") is known only after this
        // line.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port and ends any stream still held open by the app.
        server.shutdown();
    }

    @Test
    public void chatQuestionComesBackAsTheOpenAIStreamedReply() throws Exception {
        // After this the provider's base address is the server root, so the Responses call arrives
        // as "/responses".
        TestDefinition.load(SAMPLE_URL, server.url("/").toString());
        // MockWebServer serves queued responses in order, so this answers the first request the
        // app makes.
        server.enqueue(stream(OPENAI_STREAM));
        askOnChatPage("Who was the Word with?");

        // waitForScript returns false after 300 idle rounds instead of throwing, so a reply that
        // never arrives fails this assertion.
        assertTrue(waitForScript("showFooter();"));
        assertTrue(ScriptLog.scripts.contains("addTextToResponse(\"The Word \", 0);"));
        assertTrue(ScriptLog.scripts.contains("addTextToResponse(\"was with God.\", 0);"));
        // takeRequest blocks until a request is recorded; one already is, since the reply has been
        // shown.
        RecordedRequest request = server.takeRequest();
        assertEquals("/responses", request.getPath());
        // The key the definition holds for this provider, sent as a Bearer token.
        assertEquals("Bearer local-openai-key", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("Who was the Word with?"));
        // The JSON body asks for a streamed reply, which matches the text/event-stream response
        // queued above.
        assertTrue(body, body.contains("\"stream\":true"));
    }

    @Test
    public void chatQuestionComesBackAsTheAnthropicStreamedReply() throws Exception {
        // Replaces the whole provider opening element and its base-url child, so the definition
        // names the Anthropic service at the server's address instead of the OpenAI one.
        TestDefinition.load("<provider service=\"openai\">\n      <base-url value=\"" + SAMPLE_URL + "\"/>",
                "<provider service=\"anthropic\">\n      <base-url value=\"" + server.url("/") + "\"/>");
        // A message_start event, one text_delta content block and a message_stop event; only the
        // delta's text should reach the page.
        server.enqueue(stream("event: message_start\ndata: {\"type\":\"message_start\",\"message\":{}}\n\n"
                + "event: content_block_delta\n"
                + "data: {\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":\"Life and light.\"}}\n\n"
                + "event: message_stop\ndata: {\"type\":\"message_stop\"}\n\n"));
        askOnChatPage("What was in him?");

        assertTrue(waitForScript("showFooter();"));
        assertTrue(ScriptLog.scripts.contains("addTextToResponse(\"Life and light.\", 0);"));
        RecordedRequest request = server.takeRequest();
        // With the base address at the server root, the Messages endpoint arrives as "/messages".
        assertEquals("/messages", request.getPath());
        String body = request.getBody().readUtf8();
        // The system prompt travels as the top-level "system" field of the JSON body, not as a
        // chat message.
        assertTrue(body, body.contains("\"system\":\"You are a helpful assistant"));
        assertTrue(body, body.contains("What was in him?"));
    }

    @Test
    public void providerErrorShowsTheErrorOnTheChatPage() throws Exception {
        TestDefinition.load(SAMPLE_URL, server.url("/").toString());
        // A plain 401 with a JSON body and no event stream, so the app takes its error path.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"bad key\"}"));
        askOnChatPage("Who was the Word with?");

        // hideCursor is the script this test waits on for the end of the failed reply.
        assertTrue(waitForScript("hideCursor();"));
        // The error text contains the response body, and its quotes are escaped inside the
        // JavaScript string. In Java source, \\\" yields \" in the script, so {"error":"bad key"}
        // appears as {\"error\":\"bad key\"}.
        assertTrue(ScriptLog.scripts.toString(),
                ScriptLog.scripts.contains("addTextToResponse(\"Error: HTTP 401 {\\\"error\\\":\\\"bad key\\\"}\", 0);"));
    }

    @Test
    public void taskOnTheReadingPagesAssistantTabStartsItsTopic() throws Exception {
        TestDefinition.load(SAMPLE_URL, server.url("/").toString());
        server.enqueue(stream(OPENAI_STREAM));
        WebView page = openReadingPagesAssistantTab();
        // "AT-0" goes through the String overload of shouldOverrideUrlLoading, as a bare link name
        // with no asset prefix.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "AT-0");

        assertTrue(waitForScript("showFooter();"));
        assertTrue(ScriptLog.scripts.contains("addTextToResponse(\"was with God.\", 0);"));
        String body = server.takeRequest().getBody().readUtf8();
        // The body sent for the task holds its prompt for the chapter shown, which includes
        // "Summarise John".
        assertTrue(body, body.contains("Summarise John"));
    }

    @Test
    public void questionOnTheReadingPagesAssistantTabOpensTheChatPage() throws Exception {
        TestDefinition.load(SAMPLE_URL, server.url("/").toString());
        server.enqueue(stream(OPENAI_STREAM));
        WebView page = openReadingPagesAssistantTab();
        // Uri.encode turns the question into "Who%20was%20the%20Word%20with%3F", so the spaces and
        // question mark survive as one link.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ASSISTANT-ASK-" + Uri.encode("Who was the Word with?"));

        String html = "";
        // Polls for up to 300 idle rounds, reading the HTML last loaded into the same web view
        // until the question shows up in it.
        for (int i = 0; i < 300 && !html.contains("Who was the Word with?"); i++) {
            ReaderScreenTest.idle();
            html = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
        }
        assertTrue("the chat page opens with the question: " + html, html.contains("Who was the Word with?"));
    }

    /** Starts the app and opens the assistant tab of John 1, whose page lists the assistant's tasks. */
    private static WebView openReadingPagesAssistantTab() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        ReaderScreenTest.waitForPageText(pager, "In the beginning");
        List<TabLayout> tabs = new ArrayList<>();
        ReaderScreenTest.collect(activity.getWindow().getDecorView(), TabLayout.class, tabs);
        // Exactly two tabs, so index 1 below is the last one.
        assertEquals(2, tabs.get(0).getTabCount());
        tabs.get(0).getTabAt(1).select();

        // The tab switch reloads the page asynchronously; waitForPageText idles until the task
        // list text is there.
        String page = ReaderScreenTest.waitForPageText(pager, "Summarise this passage");
        assertTrue(page, page.contains("Summarise this passage"));
        // The adapter's current fragment is the chapter on screen, whose first web view holds the
        // page with the task links.
        ChapterFragment chapter = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        List<WebView> webViews = new ArrayList<>();
        ReaderScreenTest.collect(chapter.getView(), WebView.class, webViews);
        return webViews.get(0);
    }

    private static MockResponse stream(String events) {
        // Only the content type and body are set; MockWebServer sends the whole body and closes,
        // which ends the stream.
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events);
    }

    /** Opens the chat page from the drawer and sends the question as the page's send button does. */
    private static void askOnChatPage(String question) throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        ReaderScreenTest.openDrawerItem(activity, "Assistant");
        AssistantFragment chat = null;
        String html = "";
        // Idles up to 300 rounds until the fragment container holds an AssistantFragment with a
        // view whose loaded HTML contains "assistant-query". Until then chat stays null or holds a
        // page not yet ready.
        for (int i = 0; i < 300 && !html.contains("assistant-query"); i++) {
            ReaderScreenTest.idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof AssistantFragment && fragment.getView() != null) {
                chat = (AssistantFragment) fragment;
                html = ReaderScreenTest.loadedHtml(chat);
            }
        }
        // chat stays null only if the drawer item never put an AssistantFragment in the container.
        assertNotNull("the chat page opens", chat);
        WebView webView = (WebView) chat.getView();
        Uri link = Uri.parse("file:///android_asset/ASSISTANT-ASK-" + Uri.encode(question));
        Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ReaderScreenTest.request(link.toString()));
    }

    private static boolean waitForScript(String script) throws Exception {
        // Up to 300 idle rounds; the final contains call gives the result, so a script that
        // arrives in the last round still counts.
        for (int i = 0; i < 300 && !ScriptLog.scripts.contains(script); i++) {
            ReaderScreenTest.idle();
        }
        return ScriptLog.scripts.contains(script);
    }
}
