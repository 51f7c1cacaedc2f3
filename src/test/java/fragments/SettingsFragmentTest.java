/*
 * Drives the sample app's settings screen and checks that each change reaches its effect: reminder
 * alarms in the shadow AlarmManager, and verse numbers and font in the next reader page.
 * openSettings opens the screen from the drawer and waits until its HTML has an I-0 link; indexOf
 * turns a setting key into the position used in I-<position> links by matching the key against
 * each StyleRule's tooltip in the preference screen. Taps go through ReaderScreenTest.tapLink with
 * those asset URLs, followed by idle steps so the app can react.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import app.datamanager.MainActivity;
import app.field.FieldList;
import app.field.StyleRule;
import app.media.AppContext;
import app.notification.AlarmReceiverTest;
import app.pager.PlaylistSource;
import app.reader.R;
import app.reader.ui.ReaderScreenTest;

/**
 * The settings screen of the sample app, opened from the drawer menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void reminderTimeChangedOnTheSettingsScreenMovesTheAlarm() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        // The app sets the daily reminder at start and asks for POST_NOTIFICATIONS as the first
        // permission of its last request.
        ShadowAlarmManager.ScheduledAlarm before = AlarmReceiverTest.waitForAlarm(activity, "intent.action.DAILY_REMINDER", 0);
        assertNotNull("the reminder is set at the start", before);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        SettingsFragment settings = openSettings(activity);
        ReaderScreenTest.tapLink(settings, "file:///android_asset/I-" + indexOf(activity, "daily-reminder-time"));
        ReaderScreenTest.idle();
        // The row tap shows a TimeSettingsFragment under the tag Fragment-Settings-Time; its
        // TimePickerDialog is set to 21:15 and confirmed with the positive button.
        TimeSettingsFragment chooser = (TimeSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-Time");
        TimePickerDialog dialog = (TimePickerDialog) chooser.getDialog();
        dialog.updateTime(21, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The first alarm's trigger time is passed to waitForAlarm here; Calendar reads the
        // returned alarm in local time, so 21:15 is checked in the device's zone, and the settings
        // page must show the new value as >21:15<.
        ShadowAlarmManager.ScheduledAlarm after = AlarmReceiverTest.waitForAlarm(activity, "intent.action.DAILY_REMINDER", before.getTriggerAtMs());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(after.getTriggerAtMs());
        assertEquals(21, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));
        String page = ReaderScreenTest.loadedHtml(settings);
        assertTrue(page, page.contains("Daily reminder time") && page.contains(">21:15<"));
    }

    @Test
    public void notificationsTurnedOffOnTheSettingsScreenLoseTheirAlarmsAndTurnedOnGetThemAgain() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        SettingsFragment settings = openSettings(activity);
        ReaderScreenTest.assertImagesInAssets(ReaderScreenTest.loadedHtml(settings));
        // Each row gives a setting key, its alarm action and the time expected once the alarm is
        // back; the check formats with %02d, so hour 7 and minute 30 read as 07:30.
        String[][] notifications = {{"daily-reminder", "intent.action.DAILY_REMINDER", "07:30"}, {"verse-of-the-day", "intent.action.VERSE_OF_THE_DAY", "12:00"}};
        for (String[] notification : notifications) {
            assertNotNull(notification[0], AlarmReceiverTest.waitForAlarm(activity, notification[1], 0));
            // The first tap turns the setting off, after which no alarm with the action is found;
            // the second tap turns it back on and the alarm returns at the row's time.
            ReaderScreenTest.tapLink(settings, "file:///android_asset/I-" + indexOf(activity, notification[0]));
            ReaderScreenTest.idle();
            assertNull(notification[0], AlarmReceiverTest.waitForAlarm(activity, notification[1], 0));

            ReaderScreenTest.tapLink(settings, "file:///android_asset/I-" + indexOf(activity, notification[0]));
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(AlarmReceiverTest.waitForAlarm(activity, notification[1], 0).getTriggerAtMs());
            assertEquals(notification[2], String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
        }
    }

    @Test
    public void verseNumbersTurnedOffOnTheSettingsScreenAreGoneFromTheNextPageDrawn() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        List<CustomViewPager> pagers = ReaderScreenTest.waitForPagers(activity, 1);
        String page = ReaderScreenTest.waitForPageText(pagers.get(0), "The same was");
        // "2 The same was" is verse 2's number followed by its text; after the change the text
        // must stay while that prefix goes.
        assertTrue(page, page.contains("2 The same was"));

        SettingsFragment settings = openSettings(activity);
        ReaderScreenTest.tapLink(settings, "file:///android_asset/I-" + indexOf(activity, "verse-numbers"));
        ReaderScreenTest.idle();
        // popBackStack leaves the settings screen; waitForPagers is called again to get the pagers
        // shown after going back.
        activity.getSupportFragmentManager().popBackStack();

        pagers = ReaderScreenTest.waitForPagers(activity, 1);
        page = ReaderScreenTest.waitForPageText(pagers.get(0), "The same was");
        assertTrue(page, page.contains("The same was") && !page.contains("2 The same was"));
    }

    @Test
    public void fontChosenOnTheSettingsScreenIsUsedByTheNextPageDrawn() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        List<CustomViewPager> pagers = ReaderScreenTest.waitForPagers(activity, 1);
        ReaderScreenTest.waitForPageText(pagers.get(0), "In the beginning");
        // Before the change the first pager's current page has no sans-serif font family, so the
        // later check is not met by default.
        assertFalse(ReaderScreenTest.loadedHtml(((PlaylistSource) pagers.get(0).getAdapter()).getCurrentFragment()).contains("font-family: sans-serif"));

        SettingsFragment settings = openSettings(activity);
        ReaderScreenTest.tapLink(settings, "file:///android_asset/I-" + indexOf(activity, "font-C01"));
        ReaderScreenTest.idle();
        // The font-C01 row opens a FontChooserDialog tagged Fragment-Font-Chooser; its list starts
        // with serif, and the click at position 1 picks the next entry, which the checks below
        // expect to be sans-serif.
        FontChooserDialog chooser = (FontChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Font-Chooser");
        ListView fonts = ((AlertDialog) chooser.getDialog()).getListView();
        assertEquals("serif", fonts.getAdapter().getItem(0));
        fonts.performItemClick(null, 1, 1);
        ReaderScreenTest.idle();
        String page = ReaderScreenTest.loadedHtml(settings);
        // The settings page then shows the collection's title World English Bible beside its new
        // font.
        assertTrue(page, page.contains("World English Bible") && page.contains(">sans-serif<"));
        activity.getSupportFragmentManager().popBackStack();

        pagers = ReaderScreenTest.waitForPagers(activity, 1);
        ReaderScreenTest.waitForPageText(pagers.get(0), "In the beginning");
        page = ReaderScreenTest.loadedHtml(((PlaylistSource) pagers.get(0).getAdapter()).getCurrentFragment());
        assertTrue(page, page.contains("font-family: sans-serif"));
    }

    static SettingsFragment openSettings(MainActivity activity) throws Exception {
        ReaderScreenTest.openDrawerItem(activity, "Settings");
        // Up to 300 idle steps; the I-0 check makes sure the first setting's link is in the loaded
        // HTML before the caller taps, and an AssertionError is thrown if that never happens.
        for (int i = 0; i < 300; i++) {
            ReaderScreenTest.idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof SettingsFragment && ReaderScreenTest.loadedHtml(fragment).contains("I-0")) {
                return (SettingsFragment) fragment;
            }
        }
        throw new AssertionError("the settings screen opens");
    }

    static int indexOf(MainActivity activity, String key) {
        FieldList screen = ((AppContext) activity.getApplication()).getSettings().getPreferenceScreen();
        for (int i = 0; i < screen.size(); i++) {
            // Each screen entry is cast to StyleRule; the first whose tooltip equals key gives the
            // index, and an unknown key fails with an AssertionError naming it.
            if (key.equals(((StyleRule) screen.get(i)).getTooltip())) {
                return i;
            }
        }
        throw new AssertionError("no setting " + key);
    }
}
