package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.datamanager.MainActivity;
import app.reader.R;

/**
 * The contents screen of the sample app, opened from the drawer menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsScreenTest {

    @Test
    public void drawerOpensTheContentsAndAnItemOpensItsBook() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        String page = tapItems(activity, "Gaius", "I-2");
        assertTrue(page, page.contains("Gaius"));
    }

    @Test
    public void aReferenceToTheOtherCollectionOpensItsChapter() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        // "Translations", then its "King James Version" item, link C02.JHN.1.
        String page = tapItems(activity, "In the beginning", "I-3", "I-1");
        assertTrue(page, page.contains("In the beginning was the Word, and the Word was with God, and the Word was God."));
    }

    private static String tapItems(MainActivity activity, String expected, String... links) throws Exception {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(1001, 0);

        ContentsFragment contents = null;
        String html = "";
        for (int i = 0; i < 300 && !html.contains("3 John"); i++) {
            ReaderScreenTest.idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof ContentsFragment && fragment.getView() != null) {
                contents = (ContentsFragment) fragment;
                html = ReaderScreenTest.loadedHtml(contents);
            }
        }
        assertNotNull("the contents screen opens", contents);
        assertTrue(html, html.contains("Gospel and letter"));
        assertTrue(html, html.contains("id=\"I-2\""));

        // A tap on an item makes the page load "I-<index of the item on its screen>".
        for (String link : links) {
            WebView view = ReaderScreenTest.webView(contents);
            Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
            ReaderScreenTest.idle();
        }
        List<CustomViewPager> pagers = ReaderScreenTest.waitForPagers(activity, 1);
        assertEquals(1, pagers.size());
        return ReaderScreenTest.waitForPageText(pagers.get(0), expected);
    }
}
