package app.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;

/**
 * The licence and access checks the launcher runs before the first screen, on app definitions of
 * the test's own: the sample definition with one element added.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {

    @Test
    public void licencePastItsExpiryDateStopsTheApp() throws Exception {
        loadDefinitionWith("<expiry type=\"date\" stop-on-expiry=\"true\"><expiry-date value=\"2020-01-31\"/></expiry>");

        MainActivity first = startLauncher();
        BaseWebDialog message = waitForFragment(first, "Fragment-Message");
        assertNotNull("the expiry message is shown on the first start", message);
        assertFalse(first.isFinishing());
        message.openLink("button-ok");
        assertTrue("OK on the expiry message closes the app", first.isFinishing());

        MainActivity second = startLauncher();
        for (int i = 0; i < 300 && !second.isFinishing(); i++) {
            idle();
        }
        assertTrue("later starts close at once", second.isFinishing());
    }

    @Test
    public void accessByCodeShowsTheGateAndRefusesAWrongCode() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
        loadDefinitionWith("<security mode=\"code\"/>");

        MainActivity activity = startLauncher();
        BaseWebDialog gate = waitForFragment(activity, "Fragment-Users-Input-Access-Code");
        assertNotNull("the access code input is shown", gate);

        gate.openLink("code=WRONG1234");
        BaseWebDialog refusal = waitForFragment(activity, "Fragment-Message");
        assertNotNull("a wrong code is refused with a message", refusal);
        assertEquals("", app.getPreferences().getString("access-code", ""));

        refusal.openLink("button-ok");
        idle();
        assertTrue("closing the refusal closes the app", activity.isFinishing());
    }

    /**
     * The sample definition with one element added after the app name.
     */
    private static void loadDefinitionWith(String element) throws Exception {
        TestDefinition.load("</app-name>", "</app-name>\n  " + element);
    }

    private static MainActivity startLauncher() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static BaseWebDialog waitForFragment(MainActivity activity, String tag) throws Exception {
        for (int i = 0; i < 300; i++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof BaseWebDialog) {
                return (BaseWebDialog) fragment;
            }
            idle();
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }
}
