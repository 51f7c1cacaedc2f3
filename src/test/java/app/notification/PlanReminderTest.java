/*
 * Sets a plan's start date and one reminder time in the preferences, then asks the app's
 * NotificationScheduler to schedule the plans alarm. It checks the alarm's trigger time and the
 * plan recorded for the notification. It also checks that the notification the scheduler builds
 * opens that plan's details screen in the running launcher.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.plans.ui.PlanDetailsFragment;
import app.reader.R;
import app.reader.ui.ReaderScreenTest;
import notification.NotificationBuilder;

/**
 * The plans alarm of the sample's plan, started earlier with one reminder time, and its reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanReminderTest {

    @Test
    public void thePlansAlarmIsSetForTheNextReminderAndItsReminderOpensThePlan() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ReaderScreenTest.waitForPagers(launcher.get(), 1);
        Calendar reminder = Calendar.getInstance();
        // Two hours ahead in whole minutes, because the reminder time is saved as HH:mm and the
        // expected trigger must match it to the millisecond.
        reminder.add(Calendar.HOUR_OF_DAY, 2);
        reminder.set(Calendar.SECOND, 0);
        reminder.set(Calendar.MILLISECOND, 0);
        // commit writes synchronously, so the scheduler called below reads these values.
        app.getPreferences().edit()
                .putString("plan-start-date-john", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putString("plan-reminder-times-john", new SimpleDateFormat("HH:mm", Locale.US).format(reminder.getTime()))
                .commit();

        // The app's backend is used as the NotificationScheduler and is called directly.
        NotificationScheduler scheduler = (NotificationScheduler) app.getBackend();
        scheduler.schedulePlansNotification();

        ShadowAlarmManager.ScheduledAlarm alarm = AlarmReceiverTest.waitForAlarm(app, "intent.action.PLANS", 0);
        assertNotNull("the plans alarm is set", alarm);
        assertEquals(reminder.getTimeInMillis(), alarm.getTriggerAtMs());
        // The scheduler records which plan the coming reminder belongs to.
        assertEquals("john", app.getPreferences().getString("plan-for-notification", ""));

        // A tap on the plans reminder brings the launcher to the plan.
        Notification reminderShown = scheduler.build(new NotificationBuilder("channel-plans", "Reader Sample", "Plans"));
        // The content intent is delivered as a new intent to the running launcher, which must then
        // show PlanDetailsFragment for plan john.
        launcher.newIntent(Shadows.shadowOf(reminderShown.contentIntent).getSavedIntent());
        Fragment screen = null;
        for (int i = 0; i < 300 && !(screen instanceof PlanDetailsFragment && screen.getView() != null); i++) {
            ReaderScreenTest.idle();
            screen = launcher.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        assertEquals("john", ((PlanDetailsFragment) screen).getPlan().getId());
    }
}
