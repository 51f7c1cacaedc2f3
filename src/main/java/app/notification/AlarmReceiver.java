package app.notification;

import app.html.Translator;
import app.media.AppContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationBuilder;

/**
 * Receives the alarms that NotificationScheduler sets: it shows the reminder and sets the alarm
 * for the next time. After a restart, when the system has dropped all alarms, it sets them again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private void notify(NotificationScheduler scheduler, AppContext app, int id, String channelId, String textKey) {
        String title = app.getDataManager().getLocale();
        NotificationBuilder config = new NotificationBuilder(channelId, title, Translator.INSTANCE.translate(textKey));
        scheduler.notifyNow(id, scheduler.build(config));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppContext app = (AppContext) context.getApplicationContext();
        NotificationScheduler scheduler = (NotificationScheduler) app.getBackend();
        String action = intent.getAction();
        if ("intent.action.DAILY_REMINDER".equals(action)) {
            scheduler.showDailyReminder(app.getDataManager().getLocale());
            scheduler.scheduleDailyReminder(true);
        } else if ("intent.action.VERSE_OF_THE_DAY".equals(action)) {
            scheduler.showVerseOfTheDay(app.getDataManager().getLocale());
            scheduler.scheduleVerseOfTheDayReminder(true);
        } else if ("intent.action.PLANS".equals(action)) {
            notify(scheduler, app, 40, "channel-plans", "Notification_Channel_Name_Plans");
            scheduler.schedulePlansNotification();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduler.show();
        }
    }
}
