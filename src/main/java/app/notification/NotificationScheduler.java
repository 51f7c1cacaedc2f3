/*
 * Schedules and shows the app's local notifications: verse of the day, daily reminder, plans
 * reminder, download progress, and saved text-on-image pictures and videos. show() loads the app
 * definition if needed, cancels the three alarms, then schedules each one again. Each alarm is a
 * broadcast PendingIntent to the receiver class, keyed by a request code and an action, so the
 * cancel and schedule paths build matching intents. The same numbers serve as notification ids: 10
 * verse, 20 reminder, 30 image, 40 plans, 50 download. findNextPlanDate saves the chosen plan id
 * in preferences, and build reads it back when a plans notification is tapped.
 */
package app.notification;

import notification.BaseNotificationFactory;

import notification.NotificationBuilder;

import app.datamanager.AssistantActivity;

import app.audio.SettingList;
import app.audio.LoadingStyle;

import app.datamanager.DataManager;

import app.html.StringUtils;
import app.html.ParsedUrl;

import app.media.AppContext;

import app.settings.ProjectSettingsBase;

import app.plans.ui.PlanSyncTask;

import app.scripture.BibleSession;

import app.plan.Plan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings passed to the constructor are treated throughout as a BibleSession, through
 * getHost().
 */
public class NotificationScheduler extends BaseNotificationFactory implements DownloadNotifier {

    /**
     * Constructor.
     *
     * @param context  source of context
     * @param settings associated application settings
     */
    public NotificationScheduler (Context context, ProjectSettingsBase settings) {

        super (context, settings);
    }

    @Override
    protected void init () {

        super.init();
    }

    /**
     * Schedule the notification alarms.
     */
    @Override
    public void show() {

        // While isMediaActive() reports true, nothing happens here, so alarms that were set before
        // stay in place.
        if (!isMediaActive()) {

            // The schedule methods below read options from the host settings, so the app
            // definition and preferences must be applied before they run.
            loadAppDefinitionIfNeeded();

            Log.i("AB-Notifications", "Setting alarms...");

            // The schedule methods return without setting anything when their feature is off or
            // has no time. Cancelling first is what removes an alarm left over from an earlier
            // setting.
            cancelAllAlarms();

            scheduleDefaultVerseOfTheDay();
            scheduleDefaultDailyReminder();
            // Plans are synced before the next plan date is read, which can take longer than the
            // other two steps.
            schedulePlansNotification();
        }
    }

    public void cancelAllAlarms() {

        cancelVerseOfTheDayAlarm();
        cancelDailyReminderAlarm();
        cancelPlansAlarm();
    }

    public void cancelDailyReminderAlarm() {

        // The id and action here must match those in scheduleDailyReminder, or the PendingIntent
        // would not match and the alarm would stay set.
        cancelAlarm(20, "intent.action.DAILY_REMINDER");
    }

    public void cancelPlansAlarm() {

        cancelAlarm(40, "intent.action.PLANS");
    }

    public void cancelVerseOfTheDayAlarm() {

        cancelAlarm(10, "intent.action.VERSE_OF_THE_DAY");
    }

    /**
     * Create the notification channels.
     */
    @Override
    protected void createChannels() {

        // The base channels are created first; each channel below is added only when the feature
        // it serves is enabled.
        super.createChannels();

        if (isChannelSupported()) {
            NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                // A single set of audio attributes marks the sound of every sounding channel below
                // as a notification sound.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // The channel is gated by the settings-verse-of-the-day option, while the alarm
                // itself is gated by verse-of-the-day.
                if (isVerseSettingEnabled()) {
                    String name = getLocalizedString("Notification_Channel_Name_Verse_Of_The_Day", "Verse of the Day");

                    NotificationChannel verseChannel = new NotificationChannel("channel-verse",
                            name,
                            getChannelFlags("channel-verse"));

                    verseChannel.setDescription(name);
                    verseChannel.setSound(getSoundUri(), audioAttributes);

                    notificationManager.createNotificationChannel(verseChannel);
                }

                if (isDailyReminderSettingEnabled()) {
                    String name = getLocalizedString("Notification_Channel_Name_Daily_Reminder", "Daily Reminder");

                    NotificationChannel dailyAlarmChannel = new NotificationChannel("channel-reminder",
                            name,
                            getChannelFlags("channel-reminder"));

                    dailyAlarmChannel.setDescription(name);
                    dailyAlarmChannel.setSound(getSoundUri(), audioAttributes);

                    notificationManager.createNotificationChannel(dailyAlarmChannel);
                }

                if (getSettings2().isTrue("text-on-image")) {
                    String name = getLocalizedString("Notification_Channel_Name_Images", "Images");

                    NotificationChannel imagesChannel = new NotificationChannel("channel-image",
                            name,
                            getChannelFlags("channel-image"));

                    imagesChannel.setDescription(name);
                    // Passing null for both sound and attributes makes the images channel silent.
                    imagesChannel.setSound(null, null);

                    notificationManager.createNotificationChannel(imagesChannel);
                }

                if (getHost().hasPaneSettings()) {
                    String name = getLocalizedString("Notification_Channel_Name_Plans", "Plans");

                    NotificationChannel plansChannel = new NotificationChannel("channel-plans",
                            name,
                            getChannelFlags("channel-plans"));

                    plansChannel.setDescription(name);
                    plansChannel.setSound(getSoundUri(), audioAttributes);

                    notificationManager.createNotificationChannel(plansChannel);
                }

                // The download channel exists only for apps flagged as having downloadable audio.
                // getChannelFlags gives it low importance.
                if (getHost().getSettings().isFlagSet("has-downloadable-audio")) {
                    String name = getLocalizedString("Notification_Channel_Name_Download", "Downloads");

                    NotificationChannel downloadChannel = new NotificationChannel("channel-download",
                            name,
                            getChannelFlags("channel-download"));

                    downloadChannel.setDescription(name);
                    downloadChannel.setSound(getSoundUri(), audioAttributes);

                    notificationManager.createNotificationChannel(downloadChannel);
                }
            }
        }
    }

    /**
     * Show a notification signalling the progress of a download.
     *
     * @param title    message title shown to user
     * @param message  message shown to user
     * @param progress percent complete; below 100 a cancel action is offered
     */
    @Override
    public void showDownloadProgress (String title, String message, int progress) {

        NotificationBuilder builder = new NotificationBuilder ("channel-download", title, message);

        builder.setLayout(LoadingStyle.PROGRESS);
        builder.setProgress(progress);

        // For example, progress 42 shows the bar plus a Cancel item carrying the cancel-download
        // action, while progress 100 shows the bar alone.
        if (progress < 100) {
            Map<String, String> callbackData = new HashMap<>();

            callbackData.put("notification-action", "notification-action-cancel-download");

            builder.addItem(localize("Button_Cancel"), callbackData);
        }

        // Id 50 makes each update replace the same notification, and it is the id that
        // hideDownloadProgress cancels.
        notifyNow(50, build(builder));
    }

    @Override
    public void hideDownloadProgress () {
        NotificationManagerCompat.from(getContext()).cancel(50);
    }

    /**
     * Show a notification for successfully saving a text on image picture.
     *
     * @param picturePath the path and file name of the newly saved picture
     * @param uri         the URI of the saved picture
     */
    public void showTextOnImageSaved (String picturePath, Uri uri) {

        String title = localize("Text_On_Image_Saved");
        // Only the file name part of the path is shown as the message.
        String message = StringUtils.getFileName(picturePath);

        NotificationBuilder builder = new NotificationBuilder ("channel-image", title, message);

        builder.setLayout(LoadingStyle.PICTURE);
        builder.setImagePath(picturePath);
        builder.setImageUri(uri);

        // The picture and the video notifications share id 30, so a newer save replaces the
        // previous notice.
        notifyNow(30, build(builder));
    }

    /**
     * Show a notification for successfully saving a text on image video.
     *
     * @param videoPath     the path and file name of the newly saved video
     * @param videoUri      the URI of the saved video
     * @param thumbnailPath the path and file name of the image shown in the notification
     */
    public void showTextOnImageVideoSaved (String videoPath, Uri videoUri, String thumbnailPath) {

        String title = localize("Text_On_Image_Video_Saved");
        String message = StringUtils.getFileName(videoPath);

        NotificationBuilder builder = new NotificationBuilder ("channel-image", title, message);

        builder.setLayout(LoadingStyle.PICTURE);
        // The thumbnail is the image shown, while the video path and URI are attached separately.
        builder.setImagePath(thumbnailPath);
        builder.setVideoPath(videoPath);
        builder.setVideoUri(videoUri);

        notifyNow(30, build(builder));
    }

    /**
     * The daily reminder: the app's title and the reminder text of the app definition, or a
     * plain English text when it has none.
     */
    public void showDailyReminder(String title) {
        // Id 20 matches the reminder alarm's request code, so the alarm and the notice it raises
        // share one number.
        String text = getLocalizedString("Notification_Daily_Reminder_Text", "Time for your daily reading.");
        notifyNow(20, build(new NotificationBuilder("channel-reminder", title, text)));
    }

    /**
     * The verse of the day for the collection chosen in the settings (the first collection when
     * none is chosen); with a style other than "default" its text is drawn in the
     * ui.verse-notification style of the app definition.
     */
    public void showVerseOfTheDay(String title) {
        String code = getSettings2().getString("verse-of-the-day-book-collection");
        // An empty code skips the lookup. An unknown code also gives null, so both cases fall back
        // to the first book.
        app.scripture.Document collection = StringUtils.isEmpty(code) ? null : getHost().lookupBook(code);
        if (collection == null) {
            collection = getHost().getFirstBook();
        }
        String text = getLocalizedString("Notification_Channel_Name_Verse_Of_The_Day", "Verse of the Day");
        if (collection != null) {
            // For example, the text becomes "Verse of the Day: " followed by the collection's
            // title.
            text = text + ": " + collection.getTitleProps().getValueOrDefault(app.audio.BundleItem.defaultName);
        }
        NotificationBuilder builder = new NotificationBuilder("channel-verse", title, text);
        // "default".equals(null) is false, so an unset style also takes the custom layout.
        if (!"default".equals(getSettings2().getString("verse-of-the-day-style"))) {
            builder.setLayout(LoadingStyle.CUSTOM);
            builder.setBackground(getSettings().getApp().getFontRegistry().findRule("ui.verse-notification"));
        }
        notifyNow(10, build(builder));
    }

    /**
     * Schedule the default daily reminder.
     */
    public void scheduleDefaultDailyReminder() {

        scheduleDailyReminder(false);
    }

    /**
     * Schedule the daily reminder.
     *
     * @param tomorrow if has been done today start tomorrow
     */
    public void scheduleDailyReminder (boolean tomorrow) {

        // Both the daily-reminder option and a stored time are needed. Without a time, no alarm is
        // set.
        if (isDailyReminderEnabled()) {
            ParsedUrl time = getDailyReminderTime();

            if (time != null) {
                Calendar alarmTime = computeAlarmTime(time, tomorrow);

                scheduleAlarm(alarmTime, "intent.action.DAILY_REMINDER", 20, "Daily Reminder");
            }
        }
    }

    public void schedulePlansNotification () {
        if (getHost().hasPaneSettings()) {

            // First update the plans.
            new PlanSyncTask(getContext(), getHost()).sync();

            // Get the earliest date in the plans.
            Date date = findNextPlanDate();

            // When no plan has a date, no plans alarm is set.
            if (date != null) {

                // Set alarm for that date.
                Calendar alarmTime = Calendar.getInstance();

                // The plan's date is used as it is: unlike computeAlarmTime, no adjustment is made
                // when that moment has already passed.
                alarmTime.setTime(date);

                scheduleAlarm(alarmTime, "intent.action.PLANS", 40, "Plans");
            }
        }
    }

    /**
     * A plans reminder opens the plan that its alarm was set for, saved as plan-for-notification;
     * a tap on the download progress opens the downloads screen.
     */
    @Override
    public Notification build(NotificationBuilder config) {
        // Only the content intent is replaced, and only for the plans and download channels. Other
        // channels keep what super.build set.
        Notification notification = super.build(config);

        if ("channel-plans".equals(config.getKey())) {
            Map<String, String> extras = new HashMap<>();

            // The id comes from findNextPlanDate; it is the empty string when none has been saved.
            extras.put("plan-id", getPreferences().getString("plan-for-notification", ""));
            notification.contentIntent = createPendingIntent(extras, 40);
        } else if ("channel-download".equals(config.getKey())) {
            // Tapping the download notice opens the downloads screen through the show-downloads
            // action.
            notification.contentIntent = createPendingIntent(Map.of("notification-action", "notification-action-show-downloads"), 50);
        }

        return notification;
    }

    /**
     * Schedule the default Verse of the Day alarm.
     */
    public void scheduleDefaultVerseOfTheDay() {

        // False means today's time is used if it is still ahead, otherwise tomorrow's.
        scheduleVerseOfTheDayReminder(false);
    }

    /**
     * Schedule the Verse of the Day alarm.
     *
     * @param tomorrow if has been done today start tomorrow
     */
    public void scheduleVerseOfTheDayReminder (boolean tomorrow) {

        if (isVerseOfTheDayEnabled()) {
            ParsedUrl time = getVerseOfTheDayTime();

            if (time != null) {
                Calendar alarmTime = computeAlarmTime(time, tomorrow);

                // Id 10 and this action must stay paired with cancelVerseOfTheDayAlarm.
                scheduleAlarm(alarmTime, "intent.action.VERSE_OF_THE_DAY", 10, "Verse of the Day");
            }
        }
    }

    /**
     * Cancel an alarm.
     *
     * @param id     used when setting the alarm
     * @param action used when setting the alarm, so that the PendingIntent matches
     */
    private void cancelAlarm (int id, String action) {

        AlarmManager alarmManager = getAlarmManager();

        if ((alarmManager != null) && hasReceiverClass()) {
            // The intent is rebuilt like the one in scheduleAlarm. PendingIntent matching compares
            // the request code, component and action, not extras.
            Intent intent = new Intent (getContext(), getReceiverClass());

            intent.setAction(action);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, getPendingIntentFlags());

            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Compute the alarm time based upon a user specified time 24-hr clock.
     *
     * @param time     user specified
     * @param tomorrow if has been done today
     *
     * @return alarm calendar
     */
    private Calendar computeAlarmTime (ParsedUrl time, boolean tomorrow) {

        Calendar current = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();

        // Only the hour and minute come from the setting; the date stays today and seconds are
        // zeroed.
        alarmTime.set(Calendar.HOUR_OF_DAY, time.getHour());
        alarmTime.set(Calendar.MINUTE, time.getMinute());
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // For example, with a time of 07:30 and tomorrow false, at 09:00 today's 07:30 has passed,
        // so the alarm moves to tomorrow 07:30; at 06:00 it stays today. With tomorrow true it
        // always moves a day, even if 07:30 is still ahead. Adding to DAY_OF_MONTH rolls over
        // month and year ends.
        if (tomorrow) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        } else if (alarmTime.before(current)) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        return alarmTime;
    }

    private ParsedUrl getDailyReminderTime() {

        // The time is stored as a ParsedUrl and read with getHour and getMinute. A null return
        // means no reminder time is set.
        return getSettings2().getUri("daily-reminder-time");
    }

    private DataManager getDataStore() {

        // The cast requires the application object to be an AssistantActivity; any other type
        // throws ClassCastException.
        AssistantActivity activity = (AssistantActivity) getContext().getApplicationContext();

        return activity.getPageController();
    }

    private SettingList getSettings2() {

        return getHost().getSettings().getSettings();
    }

    private BibleSession getHost() {

        return (BibleSession) getSettings();
    }

    private Date findNextPlanDate() {
        ArrayList<Plan> plans = getHost().getPaneSettings();

        Date result = null;
        Plan earliest = null;

        // Plans without a date are skipped. Because the test is strictly before, a tie keeps the
        // earlier plan in list order.
        for (Plan plan : plans) {
            Date date = plan.getDate();

            if (date != null) {
                if ((result == null) || date.before(result)) {
                    earliest = plan;
                    result = date;
                }
            }
        }

        if (result != null) {
            // The earliest plan's id is saved so that build can open that plan when its
            // notification is tapped. apply() writes it in the background.
            SharedPreferences.Editor editor = getPreferences().edit();

            editor.putString("plan-for-notification", earliest.getId());
            editor.apply();
        }

        return result;
    }

    private SharedPreferences getPreferences() {

        AppContext appContext = getAppContainer();
        SharedPreferences result = null;

        // Null is returned when there is no app container.
        if (appContext != null) {
            result = appContext.getPreferences();
        }

        return result;
    }

    private ParsedUrl getVerseOfTheDayTime() {

        return getSettings2().getUri("verse-of-the-day-time");
    }

    private boolean isDailyReminderSettingEnabled() {

        // The settings-* options decide whether a channel is created. The plain options checked
        // below decide whether an alarm is scheduled.
        return getHost().getSettings().hasOption("settings-daily-reminder");
    }

    private boolean isVerseSettingEnabled() {

        return getHost().getSettings().hasOption("settings-verse-of-the-day");
    }

    private boolean isDailyReminderEnabled() {

        return getHost().getSettings().hasOption("daily-reminder");
    }

    private boolean isVerseOfTheDayEnabled() {

        return getHost().getSettings().hasOption("verse-of-the-day");
    }

    private void loadAppDefinitionIfNeeded() {

        // The library is loaded only when the host is not yet loaded, but preferences are applied
        // on every call.
        if (!getHost().isLoaded()) {

            Log.i("AB-Notifications",
                    "Loading app definition for " + getAppContainer().getPackageName());

            getDataStore().loadLibrary(false);
        }

        getDataStore().applyPreferences();
    }

    private void setAlarm (Calendar calendar, AlarmManager alarmManager, PendingIntent pendingIntent) {

        // On Android S and later, exact alarms need permission. Without it, the alarm may fire
        // anywhere in a ten-minute window starting at the set time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10 * DateUtils.MINUTE_IN_MILLIS, pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, alarms are allowed to fire even while the device is idle. Before
            // that, setExact is the only exact option.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private void scheduleAlarm (Calendar calendar, String action, int id, String name) {

        AlarmManager alarmManager = getAlarmManager();

        // Without an alarm manager or a receiver class, nothing is scheduled and nothing is
        // logged.
        if ((alarmManager != null) && hasReceiverClass()) {
            Intent intent = new Intent (getContext(), getReceiverClass());

            intent.setAction(action);

            // The request code and action let cancelAlarm rebuild a matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, getPendingIntentFlags());

            Log.i("AB-Notifications", "Setting alarm for " + name + " at " + calendar.getTime());

            setAlarm(calendar, alarmManager, pendingIntent);
        }
    }

    /**
     * Get the importance of a notification channel.
     *
     * @param channelId identifier of the channel
     */
    @Override
    protected int getChannelFlags(String channelId) {

        // The result is 0 when channels are unsupported. The download channel gets low importance
        // so progress updates stay quiet; every other channel uses the base value.
        int channelFlags = 0;

        if (isChannelSupported()) {
            if (channelId.equals("channel-download")) {
                channelFlags = NotificationManager.IMPORTANCE_LOW;
            } else {
                channelFlags = super.getChannelFlags(channelId);
            }
        }

        return channelFlags;
    }

    /**
     * Get the priority of a notification channel.
     *
     * @param channelId identifier of the channel
     */
    @Override
    protected int getChannelPriority(String channelId) {

        int result;

        // The priority is used where channels don't apply, and it keeps the download notice low
        // there too. An empty or null id goes to the base method.
        if (StringUtils.isNotEmpty(channelId) && channelId.equals("channel-download")) {
            result = Notification.PRIORITY_LOW;
        } else {
            result = super.getChannelPriority(channelId);
        }

        return result;
    }
}
