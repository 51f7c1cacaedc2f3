package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;

/**
 * The plans alarm of the sample's plan, started earlier with one reminder time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanReminderTest {

    @Test
    public void thePlansAlarmIsSetForTheNextReminderOfTheSavedPlan() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        TestDefinition.load("Two days with John", "Two days with John");
        Calendar reminder = Calendar.getInstance();
        reminder.add(Calendar.HOUR_OF_DAY, 2);
        reminder.set(Calendar.SECOND, 0);
        reminder.set(Calendar.MILLISECOND, 0);
        app.getPreferences().edit()
                .putString("plan-start-date-john", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putString("plan-reminder-times-john", new SimpleDateFormat("HH:mm", Locale.US).format(reminder.getTime()))
                .commit();

        ((NotificationScheduler) app.getBackend()).schedulePlansNotification();

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("the plans alarm is set", alarm);
        assertEquals(reminder.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals("john", app.getPreferences().getString("plan-for-notification", ""));
    }
}
