/*
 * Each test writes a definition, starts MainActivity through ReaderScreenTest.startLauncher, and
 * then drives the screens by fragment tag. It taps links in web dialogs, clicks views and calls
 * menu items, then asserts which fragment, bar and drawer state follow. Waiting is done by
 * polling: idle sleeps and runs the main looper, and waitFor repeats that until a fragment of the
 * wanted type has a view. Tests that depend on the device's identity set Settings.Secure
 * ANDROID_ID before loading the definition.
 */
package app.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.access.UserList;

import app.datamanager.MainActivity;
import app.reader.ui.ReaderScreenTest;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.reader.R;
import fragments.PinEntryFragment;

/**
 * The licence and access checks the launcher runs before the first screen, on app definitions of
 * the test's own: the sample definition with one element added.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {

    @Test
    public void licencePastItsExpiryDateStopsTheApp() throws Exception {
        // stop-on-expiry is true and the expiry date is already past, so the first start shows a
        // message in place of the reader.
        loadDefinitionWith("<expiry type=\"date\" stop-on-expiry=\"true\"><expiry-date value=\"2020-01-31\"/></expiry>");

        MainActivity first = startLauncher();
        BaseWebDialog message = waitForFragment(first, "Fragment-Message");
        assertNotNull("the expiry message is shown on the first start", message);
        assertFalse(first.isFinishing());
        assertNull("nothing opens behind it", first.getSupportFragmentManager().findFragmentByTag("Fragment-Reader"));
        // openLink is given the button's name as its link, the same way the refusal tests press OK
        // below.
        message.openLink("button-ok");
        assertTrue("OK on the expiry message closes the app", first.isFinishing());

        // The second launch gets no input at all; the loop polls up to 300 rounds of 50 ms, about
        // 15 seconds, for the activity to finish by itself.
        MainActivity second = startLauncher();
        for (int i = 0; i < 300 && !second.isFinishing(); i++) {
            idle();
        }
        assertTrue("later starts close at once", second.isFinishing());
    }

    @Test
    public void accessByCodeShowsTheGateAndRefusesAWrongCode() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // This is the same id that startAsListedDevice lists; here the definition lists no device,
        // so the code input appears instead of the reader.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
        loadDefinitionWith("<security mode=\"code\"/>");

        MainActivity activity = startLauncher();
        BaseWebDialog gate = waitForFragment(activity, "Fragment-Users-Input-Access-Code");
        assertNotNull("the access code input is shown", gate);

        // The gate's link carries the typed code as code=...; after the refusal, nothing has been
        // stored under access-code.
        gate.openLink("code=WRONG1234");
        BaseWebDialog refusal = waitForFragment(activity, "Fragment-Message");
        assertNotNull("a wrong code is refused with a message", refusal);
        assertEquals("", app.getPreferences().getString("access-code", ""));

        refusal.openLink("button-ok");
        idle();
        assertTrue("closing the refusal closes the app", activity.isFinishing());
    }

    @Test
    public void backOnARefusedDevicesMessageClosesTheApp() throws Exception {
        // restricted mode with no device element in the definition; the launcher answers with a
        // refusal message.
        loadDefinitionWith("<security mode=\"restricted\"/>");

        MainActivity activity = startLauncher();
        BaseWebDialog refusal = waitForFragment(activity, "Fragment-Message");
        assertNotNull("a device not in the device list is refused", refusal);
        assertFalse(activity.isFinishing());

        // Back is sent to the dialog itself rather than to the activity, so the dialog's own back
        // handling is what must close the app.
        refusal.getDialog().onBackPressed();
        idle();
        assertTrue("Back on the refusal closes the app as its button does", activity.isFinishing());
    }

    @Test
    public void calculatorHidesTheBarAndKeepsTheDrawerClosedUntilTheRightSum() throws Exception {
        // The security features set calc-code to 12+34; the calculator hides the bar and blocks
        // the drawer until that sum is entered.
        loadDefinitionWith("<security mode=\"calc\"><features type=\"security\">"
                + "<feature name=\"calc-code\" value=\"12+34\"/></features></security>");

        MainActivity activity = startLauncher();
        Fragment calculator = waitFor(activity, "Fragment-Calculator", Fragment.class);
        assertNotNull("the calculator is the first screen", calculator);
        assertFalse("the bar is hidden", activity.getSupportActionBar().isShowing());
        // openDrawer returns whether the home button made the drawer leave its idle state; false
        // here means it never started to open.
        assertFalse("the drawer stays closed", openDrawer(activity));

        // 1+2= is a different sum from the calc-code, so the calculator stays in place.
        press(calculator, R.id.key_1, R.id.plus, R.id.key_2, R.id.equals);
        assertNotNull("a wrong sum keeps the calculator", activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator"));

        // key_c is pressed before the sequence 12+34=, which matches the calc-code and swaps the
        // calculator for the reader.
        press(calculator, R.id.key_c, R.id.key_1, R.id.key_2, R.id.plus, R.id.key_3, R.id.key_4, R.id.equals);
        assertNotNull("the right sum opens the reader", waitFor(activity, "Fragment-Reader", Fragment.class));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator"));
        assertTrue("the bar is back", activity.getSupportActionBar().isShowing());
        assertTrue("the drawer opens", openDrawer(activity));
    }

    @Test
    public void registrationSavesOneRecordAndOpensTheReader() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // register mode with one text field and a completion message whose %name% placeholder is
        // filled from the entered name.
        loadDefinitionWith("<security mode=\"register\">" + NAME_FIELD
                + "<translation-mappings><translation-mapping id=\"Access_Registration_Completed_Message\">"
                + "<translation lang=\"default\">Welcome, %name%!</translation></translation-mapping></translation-mappings>"
                + "</security>");

        MainActivity activity = startLauncher();
        WebPageFragment form = waitFor(activity, "Fragment-Users-Register", WebPageFragment.class);
        assertNotNull("registration is the first screen", form);
        assertFalse(activity.getSupportActionBar().isShowing());

        // The link query carries the form input; the plus in the input-name value becomes a space,
        // as both the welcome text and the saved record show.
        form.handleLink("file:///android_asset/?input-name=Ann+Lee");
        assertTrue(loadedHtml(form).contains("Welcome, Ann Lee!"));
        // A link with an empty query is the step after the welcome page, and it is this step that
        // opens the reader.
        form.handleLink("file:///android_asset/?");

        assertNotNull("Start opens the reader", waitFor(activity, "Fragment-Reader", Fragment.class));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register"));
        assertTrue(activity.getSupportActionBar().isShowing());
        UserList users = app.getUserDataStore().loadAllRecords();
        assertEquals("one record is saved", 1, users.size());
        assertEquals("Ann Lee", users.get(0).getDetails().getDetail("name"));
        // Completing registration also stores a non-empty registered-user-id preference next to
        // the saved record.
        assertFalse(app.getPreferences().getString("registered-user-id", "").isEmpty());
    }

    @Test
    public void pinScreenRefusesAWrongPin() throws Exception {
        MainActivity activity = startAsListedDevice();
        // Menu item 310 leads to adding a user behind the PIN screen; 311 opens the users list and
        // 312 writes the CSV export, as the next test uses them.
        pressMenuItem(activity, 310);
        PinEntryFragment pin = waitFor(activity, "Fragment-PIN-Entry", PinEntryFragment.class);
        assertNotNull("adding a user asks for the PIN", pin);

        // 1357 differs from the PIN 2468 that startAsListedDevice puts into the definition.
        enterPin(pin, "1357");
        assertNotNull("a wrong PIN is refused with a message", waitForFragment(activity, "Fragment-Message"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Add"));
    }

    @Test
    public void anAddedUserIsInTheUsersListAndItsCsvLines() throws Exception {
        MainActivity activity = startAsListedDevice();
        pressMenuItem(activity, 310);
        enterPin(waitFor(activity, "Fragment-PIN-Entry", PinEntryFragment.class), "2468");
        WebPageFragment form = waitFor(activity, "Fragment-Users-Add", WebPageFragment.class);
        assertNotNull("the right PIN opens the add-user form", form);
        // The add form is submitted with input-name set and an empty device-id.
        form.handleLink("file:///android_asset/?input-name=Ann+Lee&device-id=");

        pressMenuItem(activity, 311);
        enterPin(waitFor(activity, "Fragment-PIN-Entry", PinEntryFragment.class), "2468");
        WebPageFragment list = waitFor(activity, "Fragment-Users-List", WebPageFragment.class);
        assertNotNull("the right PIN opens the users list", list);
        // The list page may be filled after it opens, so its HTML is polled for up to 100 rounds.
        for (int i = 0; i < 100 && !loadedHtml(list).contains("Ann Lee"); i++) {
            idle();
        }
        assertTrue(loadedHtml(list).contains("Ann Lee"));

        pressMenuItem(activity, 312);
        // Item 312 writes users.csv into the activity's cache directory; the added user's name
        // followed by a comma must open the file.
        String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), "users.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Ann Lee,"));
    }

    /**
     * A text user-detail with code name; input-name in a form link sets it, and getDetail("name")
     * reads it back from a saved record.
     */
    private static final String NAME_FIELD = "<user-detail code=\"name\" type=\"text\">"
            + "<title><translation lang=\"default\">Name</translation></title></user-detail>";

    /**
     * Code mode on a device that the definition lists, with the definition's PIN 2468.
     */
    private static MainActivity startAsListedDevice() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
        loadDefinitionWith("<security mode=\"code\"><pin>2468</pin>"
                + "<device><device-name>Office</device-name><device-id>5e1f00d1c0ffee42</device-id></device>"
                + NAME_FIELD + "</security>");
        MainActivity activity = startLauncher();
        assertNotNull("a listed device opens the reader", waitFor(activity, "Fragment-Reader", Fragment.class));
        return activity;
    }

    private static void pressMenuItem(MainActivity activity, int id) throws Exception {
        MenuItem item = null;
        // The toolbar menu may be filled only after start, so it is polled until the item with
        // this id exists, for up to 100 rounds.
        for (int i = 0; i < 100 && item == null; i++) {
            idle();
            item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        }
        assertNotNull("the bar offers item " + id, item);
        // The item is passed straight to onOptionsItemSelected rather than clicked on screen.
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static void enterPin(PinEntryFragment pin, String text) throws Exception {
        // The PIN fragment's view is read by position: child 0 must be the text field and child 1
        // the view whose click submits it.
        ViewGroup view = (ViewGroup) pin.getView();
        ((EditText) view.getChildAt(0)).setText(text);
        view.getChildAt(1).performClick();
        idle();
    }

    private static void press(Fragment calculator, int... keys) throws Exception {
        for (int key : keys) {
            calculator.getView().findViewById(key).performClick();
        }
        idle();
    }

    /**
     * Whether the bar's home button starts to open the drawer.
     */
    private static boolean openDrawer(MainActivity activity) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // This is an array so the anonymous listener can set it; any state other than idle counts
        // as the drawer having started to move.
        boolean[] moved = {false};
        DrawerLayout.DrawerListener listener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                moved[0] |= state != DrawerLayout.STATE_IDLE;
            }
        };
        drawer.addDrawerListener(listener);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        drawer.removeDrawerListener(listener);
        // The drawer is closed without animation, so a later call or assertion starts from a
        // closed drawer.
        drawer.closeDrawer(GravityCompat.START, false);
        return moved[0];
    }

    private static String loadedHtml(Fragment page) {
        // Robolectric does not render WebView pages, so the shadow's record of the last
        // loadDataWithBaseURL call stands in for the page's text.
        return Shadows.shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The sample definition with one element added after the app name.
     */
    private static void loadDefinitionWith(String element) throws Exception {
        // For example, security mode="restricted" ends up on the line right after </app-name>,
        // indented by two spaces.
        TestDefinition.load("</app-name>", "</app-name>\n  " + element);
    }

    private static MainActivity startLauncher() {
        return ReaderScreenTest.startLauncher();
    }

    private static BaseWebDialog waitForFragment(MainActivity activity, String tag) throws Exception {
        return waitFor(activity, tag, BaseWebDialog.class);
    }

    private static <T extends Fragment> T waitFor(MainActivity activity, String tag, Class<T> type) throws Exception {
        // The loop runs up to 300 rounds of 50 ms, about 15 seconds, and then returns null, which
        // is why callers assert non-null.
        for (int i = 0; i < 300; i++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment found by tag but without a view yet is not returned, because callers such
            // as enterPin and press read its view at once.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
            idle();
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives work running on other threads time to post to the main looper, and
        // idleMainLooper then runs what was posted.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }
}
