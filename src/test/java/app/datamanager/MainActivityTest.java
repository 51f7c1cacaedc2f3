/*
 * Starts MainActivity from the launch intent the package manager reports, then waits for the
 * toolbar title to show the sample app's name. It then checks the navigation drawer menu: its item
 * count and the titles of its first nine items, in order.
 */
package app.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.reader.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsMainScreenWithAppNameAndMenu() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This confirms that the manifest's launcher entry is MainActivity, not only that the
        // activity can be started.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title may change only after setup, so the looper is run in 50 ms steps up to 300
        // times, about 15 seconds, until it matches.
        for (int i = 0; i < 300 && !"Reader Sample".contentEquals(toolbar.getTitle()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Reader Sample", toolbar.getTitle().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The definition's items, then the bookmark, highlight and note lists.
        assertEquals(11, menu.size());
        assertEquals("Website", menu.getItem(0).getTitle().toString());
        assertEquals("Contents", menu.getItem(1).getTitle().toString());
        assertEquals("Reading plan", menu.getItem(2).getTitle().toString());
        assertEquals("Assistant", menu.getItem(3).getTitle().toString());
        assertEquals("News", menu.getItem(4).getTitle().toString());
        assertEquals("Settings", menu.getItem(5).getTitle().toString());
        assertEquals("About", menu.getItem(6).getTitle().toString());
        assertEquals("Reading record", menu.getItem(7).getTitle().toString());
        assertEquals("Bookmarks", menu.getItem(8).getTitle().toString());
        assertFalse(activity.isFinishing());
    }
}
