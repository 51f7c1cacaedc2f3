/*
 * Exercises the quiz book through Robolectric. openQuiz reaches it through the drawer and
 * contents, and answers and buttons are pressed by handing "Q-..." links to the page's web view
 * client. tap also advances the main looper by 1.5 s so that the delayed display of a right answer
 * has run. Because the answers are shuffled, answer finds an answer's link by matching its text in
 * the loaded HTML. The scoring test ends on the quiz state kept in the session. The access test
 * changes the definition to require a code before the launcher starts.
 */
package app.reader.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.pager.PlaylistSource;
import app.reader.R;
import quiz.Quiz;

/**
 * The sample's quiz book, C01-QZJ.SFM, opened from the contents screen of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizScreenTest {

    @Test
    public void oneRightAndOneWrongAnswerGiveTheScoreAgainstThePassMark() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = openQuiz(activity);
        // The first question's text shows that the quiz page, not a leftover contents page, is
        // loaded.
        ReaderScreenTest.waitForPageText(pager, "Who was sent");
        // The page starts with its head; its styles stand in the style block, not as text.
        String html = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        assertTrue(html, html.startsWith("<html>\n<head>") && html.contains("<title>"));
        // The first "{" must come after "<style", so the CSS rules sit inside the style element;
        // no "font-size" after "</head>" means the body carries no inline sizes.
        assertTrue(html, html.indexOf("<style") < html.indexOf("{") && !html.substring(html.indexOf("</head>")).contains("font-size"));
        // This first attempt is left unfinished; reopening must discard it.
        answer(pager, "Andrew");

        // Opened again, the quiz starts afresh with its answers shuffled.
        pager = openQuiz(activity);
        // The quiz is opened again through the drawer, which loads it anew.
        String page = ReaderScreenTest.waitForPageText(pager, "Who was sent");
        assertTrue(page, page.contains("Who was sent from God to testify about the light?"));
        answer(pager, "John");
        tap(pager, "Q-NEXT");
        page = ReaderScreenTest.waitForPageText(pager, "wedding");
        assertTrue(page, page.contains("Capernaum") && page.contains("Cana of Galilee"));
        // Two questions are answered, and the score page must read 1 of 2, so exactly one of
        // "John" and "Capernaum" counts as right.
        answer(pager, "Capernaum");
        tap(pager, "Q-NEXT");

        String score = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        assertTrue(score, score.contains("<span class=\"quiz-score\">1</span>"));
        assertTrue(score, score.contains("of 2 right. Pass mark: 50%."));
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        Quiz quiz = app.getAppState().findBookByCode("C01").findEntry("QZJ").getAnnotations();
        // One right out of two is 50%, which meets the 50% pass mark, so the stored quiz state
        // must report a pass.
        assertTrue(quiz.isPassed());
    }

    @Test
    public void aWrongAccessCodeKeepsTheQuizLockedAndTheRightOneOpensIt() throws Exception {
        // The pass-mark feature is swapped for features that lock the quiz behind the code 2468,
        // and this must happen before startLauncher.
        TestDefinition.load("<feature name=\"pass-mark\" value=\"50%\"/>", "<feature name=\"access-type\" value=\"code\"/>"
                + "<feature name=\"access-code\" value=\"2468\"/>");
        CustomViewPager pager = openQuiz(ReaderScreenTest.startLauncher());
        // A locked quiz shows its title and keypad, not a question, so the wait is for the title.
        assertTrue(ReaderScreenTest.waitForPageText(pager, "John Quiz").contains("John Quiz"));
        String html = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        assertTrue(html, html.contains("id=\"keypad\""));

        // "Q-UNLOCK-" followed by digits is how the keypad submits a code; 1357 is not the
        // configured code.
        tap(pager, "Q-UNLOCK-1357");
        html = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        assertTrue(html, html.contains("id=\"keypad\""));
        assertFalse(html, html.contains("Who was sent"));

        tap(pager, "Q-UNLOCK-2468");
        assertTrue(ReaderScreenTest.waitForPageText(pager, "Who was sent").contains("Who was sent from God"));
    }

    /**
     * Drawer, Contents, then the quiz's item, the last on the home screen.
     */
    private static CustomViewPager openQuiz(MainActivity activity) throws Exception {
        ReaderScreenTest.waitForPagers(activity, 1);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The drawer item is fired by its menu id rather than by title, unlike openDrawerItem.
        drawer.getMenu().performIdentifierAction(1001, 0);
        String html = "";
        Fragment contents = null;
        for (int i = 0; i < 300 && !html.contains("John Quiz"); i++) {
            ReaderScreenTest.idle();
            contents = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // html is reset to empty whenever the container holds something else, so an earlier
            // screen's page cannot end the loop.
            html = contents instanceof ContentsFragment ? ReaderScreenTest.loadedHtml(contents) : "";
        }
        // The check on "I-3" confirms the home list is loaded before "I-4", the quiz's item, is
        // clicked.
        assertTrue(html, html.contains("id=\"I-3\""));
        click(contents, "I-4");
        return ReaderScreenTest.waitForPagers(activity, 1).get(0);
    }

    /**
     * A tap on the answer with this text, wherever the shuffle put it.
     */
    private static void answer(CustomViewPager pager, String text) throws Exception {
        String html = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        // The answer's text is placed in the pattern as given; in a page containing
        // 'Q-ANSWER-2'">John</div>, group 1 is "Q-ANSWER-2".
        Matcher answer = Pattern.compile("'(Q-ANSWER-\\d+)'\">" + text + "</div>").matcher(html);
        assertTrue(html, answer.find());
        tap(pager, answer.group(1));
    }

    private static void tap(CustomViewPager pager, String link) throws Exception {
        click(((PlaylistSource) pager.getAdapter()).getCurrentFragment(), link);
        // A wrong answer shows the right one after a second.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    /**
     * What a tap on the page's link makes the web view load.
     */
    private static void click(Fragment fragment, String link) throws Exception {
        List<WebView> webViews = new ArrayList<>();
        ReaderScreenTest.collect(fragment.getView(), WebView.class, webViews);
        // Uses the string form of shouldOverrideUrlLoading on the first web view found;
        // ReaderScreenTest.tapLink passes a request object instead.
        Shadows.shadowOf(webViews.get(0)).getWebViewClient().shouldOverrideUrlLoading(webViews.get(0), link);
        ReaderScreenTest.idle();
    }
}
