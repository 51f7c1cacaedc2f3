/*
 * Starts the app under Robolectric, opens the search screen from the reading screen, clicks
 * search, then calls ReaderScreenTest.idle repeatedly and reads the pending results held in the
 * application's state. One test expects two verses with the word and checks that choosing one
 * opens the reading screen; the other expects a full stop in the search text to match only a full
 * stop.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.datamanager.MainActivity;
import app.datamanager.ViewIds;
import app.reader.R;
import app.scripture.SearchResult;

/**
 * The search screen, opened from the reading screen the way its verse menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void searchFindsTheVersesWithTheWordAndOpensTheChosenOne() throws Exception {
        MainActivity activity = search("light");

        List results = pendingResults(activity);
        // Stops once two results are in, or after 300 idle steps if they never arrive.
        for (int i = 0; i < 300 && results.size() < 2; i++) {
            ReaderScreenTest.idle();
        }
        assertEquals(2, results.size());
        assertEquals("4", ((SearchResult) results.get(0)).getVerse());
        assertEquals("5", ((SearchResult) results.get(1)).getVerse());

        // Index 1 is the second result, verse 5.
        activity.onResultSelected(1);
        assertNotNull("the reading screen opens at the chosen chapter", ReaderScreenTest.waitForFragment(activity, AudioReaderFragment.class));
    }

    @Test
    public void aFullStopInTheSearchTextMatchesOnlyAFullStop() throws Exception {
        MainActivity activity = search("with God.");

        List results = pendingResults(activity);
        // Runs all 300 steps with no early exit, so any late extra match is still counted before
        // asserting exactly one.
        for (int i = 0; i < 300; i++) {
            ReaderScreenTest.idle();
        }
        assertEquals(1, results.size());
        assertEquals("2", ((SearchResult) results.get(0)).getVerse());
    }

    /**
     * Starts the app and searches for the text from the reading screen.
     */
    private static MainActivity search(String text) throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        activity.searchText(text);
        Fragment search = ReaderScreenTest.waitForFragment(activity, SearchFragment2.class);
        assertNotNull("the search screen opens", search);
        search.getView().findViewById(ViewIds.search).performClick();
        return activity;
    }

    private static List pendingResults(MainActivity activity) {
        // The tests keep this list and check its size after idling, so it must be the list results
        // are added to.
        return ((app.datamanager.ReaderApplication) activity.getApplication()).getAppState().getPendingSections();
    }
}
