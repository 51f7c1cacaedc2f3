/*
 * Walks the sample's reading plan through the launcher: opening it from the drawer, starting it
 * through the setup questions and reading its first entry in the pager. It then reloads the
 * definition as a restart and checks that the read entry stays marked. The plan screens are web
 * pages, so the helpers read their loaded HTML and hand link names to the first web view's client
 * in place of taps. waitForScreen polls until the expected text appears and returns what it last
 * saw, so a page that never shows it surfaces as the HTML in the failed assertion.
 */
package app.plans.ui;

import static org.junit.Assert.assertEquals;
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

import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.plans.PlanEntry;
import app.pager.PlaylistSource;
import app.reader.R;
import app.reader.ui.ChapterFragment;
import app.reader.ui.ReaderScreenTest;

/**
 * The sample's reading plan, opened from the drawer: two days, John 1 and 3 John 1, then the
 * chapter range John 1-2 and a link.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanScreenTest {

    @Test
    public void startedPlanOpensItsFirstReadingWhichStaysReadAfterARestart() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        openPlanFromDrawer(activity);
        String html = waitForScreen(activity, PlanDetailsFragment.class, "PLAN-start");
        assertTrue(html, html.contains("Two days with John"));

        // Start: the setup questions (start today, no reminders), then the plan's first day.
        tap(activity, "PLAN-start");
        // The number of setup questions is not fixed here: Next is tapped up to five times until
        // the page offers Continue.
        html = waitForScreen(activity, PlanQuestionFragment.class, "PLAN-next");
        for (int i = 0; i < 5 && !html.contains("PLAN-continue"); i++) {
            tap(activity, "PLAN-next");
            html = ReaderScreenTest.loadedHtml(screen(activity));
        }
        tap(activity, "PLAN-continue");
        html = waitForScreen(activity, PlanDetailsFragment.class, "R-1");
        assertTrue(html, html.contains(">John 1</span>"));
        assertTrue(html, html.contains(">3 John 1</span>"));

        // The first reading opens in the reader, which offers the next reading at its end.
        tap(activity, "R-0");
        // Tapping R-0 opens the first reading, John 1, in a single pager.
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        assertTrue(ReaderScreenTest.waitForPageText(pager, "In the beginning").contains("In the beginning was the Word"));
        Fragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        html = ReaderScreenTest.loadedHtml(page);
        assertTrue(html, html.contains("PLAN-next"));
        // The box follows the reading's last verse: a whole chapter's at its end, verse 4 of John 1:3-4.
        assertTrue(html, html.indexOf("id=\"plan-progress\"") > html.indexOf("The light shines in the darkness"));
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        ((PlanEntry) app.getAppState().getHighlights().getActive()).getReference().setVerses("3-4");
        ((ChapterFragment) page).refreshPage();
        html = ReaderScreenTest.loadedHtml(page);
        int box = html.indexOf("id=\"plan-progress\"");
        assertTrue(html, box > html.indexOf("the light of men") && box < html.indexOf("The light shines in the darkness"));
        // PLAN-next on the reader page moves on to the next reading, 3 John 1, whose text names
        // Gaius.
        tap(page, "PLAN-next");
        assertTrue(ReaderScreenTest.waitForPageText(ReaderScreenTest.waitForPagers(activity, 1).get(0), "Gaius").contains("Gaius"));

        // A restart: the session's plans are read again from the definition and the saved state.
        for (int i = 0; i < 300 && !app.getPreferences().getString("plan-progress-john", "").equals("1.0"); i++) {
            ReaderScreenTest.idle();
        }
        // Clearing the pane settings and closing the highlights, then loading the definition with
        // its own text as the replacement, reloads the unchanged definition as a start does.
        app.getAppState().getPaneSettings().clear();
        app.getAppState().getHighlights().close();
        TestDefinition.load("Two days with John", "Two days with John");
        MainActivity restarted = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(restarted, 1);
        openPlanFromDrawer(restarted);
        html = waitForScreen(restarted, PlanDetailsFragment.class, "R-1");
        // Only John 1 carries the completed class; 3 John 1 stays plain.
        assertTrue(html, html.contains("<div class=\"plan-item-completed\"><span class=\"plan-item-reference\">John 1</span>"));
        assertTrue(html, html.contains("<div><span class=\"plan-item-reference\">3 John 1</span>"));

        // The second day's chapter range opens at its first chapter.
        tap(restarted, "D-2");
        String day = Shadows.shadowOf(ReaderScreenTest.webView(screen(restarted))).getLastEvaluatedJavascript();
        assertTrue(day, day.contains(">John 1\u20142</span>"));
        tap(restarted, "R-0");
        pager = ReaderScreenTest.waitForPagers(restarted, 1).get(0);
        assertTrue(ReaderScreenTest.waitForPageText(pager, "In the beginning").contains("In the beginning was the Word"));
    }

    private static void openPlanFromDrawer(MainActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The third menu item must be the plan entry; its id is taken from the menu rather than
        // fixed.
        assertEquals("Reading plan", drawer.getMenu().getItem(2).getTitle().toString());
        drawer.getMenu().performIdentifierAction(drawer.getMenu().getItem(2).getItemId(), 0);
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String waitForScreen(MainActivity activity, Class<?> type, String expected) throws Exception {
        String html = "";
        for (int i = 0; i < 300 && !html.contains(expected); i++) {
            ReaderScreenTest.idle();
            html = type.isInstance(screen(activity)) ? ReaderScreenTest.loadedHtml(screen(activity)) : "";
        }
        return html;
    }

    private static void tap(MainActivity activity, String link) throws Exception {
        tap(screen(activity), link);
    }

    /**
     * What a tap on the page's link makes the web view load.
     */
    private static void tap(Fragment fragment, String link) throws Exception {
        List<WebView> webViews = new ArrayList<>();
        ReaderScreenTest.collect(fragment.getView(), WebView.class, webViews);
        // Only the first web view found in the fragment receives the link.
        Shadows.shadowOf(webViews.get(0)).getWebViewClient().shouldOverrideUrlLoading(webViews.get(0), link);
        // A chosen reading opens after a short delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }
}
