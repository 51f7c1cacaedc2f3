/*
 * Checks the daily reminder and verse-of-the-day alarms the app sets when it starts. Each check
 * finds an alarm with waitForAlarm, delivers its saved intent straight to AlarmReceiver, then
 * reads the posted notification and the rescheduled alarm from Robolectric's shadow managers.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.datamanager.ReaderApplication;

/**
 * The sample app's daily reminder, set by the app at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void remindersPostTheirNotificationsAndAreSetForTheNextDay() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // A notAt of 0 accepts any trigger time, so this takes the first reminder alarm found.
        ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm(app, "intent.action.DAILY_REMINDER", 0);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, first.get(Calendar.MINUTE));

        // The receiver gets the very intent the alarm's PendingIntent holds, as if the alarm had
        // gone off.
        new AlarmReceiver().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is read under notification id 20; the verse of the day is read under 10
        // below.
        Notification notification = Shadows.shadowOf(manager).getNotification(20);
        assertNotNull("the reminder is posted", notification);
        assertEquals("Reader", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Time for your daily reading.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Picks which alarm counts as the rescheduled one. Started after 7:30, the first alarm
        // already sits at tomorrow 7:30, equal to next, so notAt is 0 and that alarm passes.
        // Started at 6:00, the first alarm is today 7:30, so notAt excludes it and the wait lasts
        // until the receiver has set tomorrow's.
        long notAt = alarm.getTriggerAtMs() == next.getTimeInMillis() ? 0 : alarm.getTriggerAtMs();
        assertEquals(next.getTimeInMillis(), waitForAlarm(app, "intent.action.DAILY_REMINDER", notAt).getTriggerAtMs());

        // The verse of the day names the collection it comes from.
        alarm = waitForAlarm(app, "intent.action.VERSE_OF_THE_DAY", 0);
        new AlarmReceiver().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
        notification = Shadows.shadowOf(manager).getNotification(10);
        assertEquals("Verse of the Day: World English Bible", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * The alarm set for the action, other than at the given time; null when none is set in time.
     */
    public static ShadowAlarmManager.ScheduledAlarm waitForAlarm(Context context, String action, long notAt) throws Exception {
        // Polls up to 300 rounds of a 20 ms sleep plus a main looper idle, about six seconds, so
        // alarms set by other threads or by posted tasks have time to appear.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 300; i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
                if (action.equals(intent.getAction()) && alarm.getTriggerAtMs() != notAt) {
                    return alarm;
                }
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }
}
