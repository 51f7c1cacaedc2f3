package app.plans.ui;

import app.media.AppContext;
import app.notification.NotificationScheduler;
import app.plan.Plan;
import app.scripture.BibleSession;

import android.content.Context;

import java.util.Date;

/**
 * Starting, resuming and stopping a reading plan: the plan's dates and the saved state and plan
 * reminders that follow from them.
 */
public class PlanActions {
    private final Context context;
    private final BibleSession session;

    public PlanActions(Context context, BibleSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Brings the plans in step with their saved start dates and reminder times before the plan
     * screen is built from them.
     */
    public void initialize() {
        // Runs on the caller's thread rather than as an AsyncTask, so the plans are in step when
        // this returns.
        new PlanSyncTask(context, session).sync();
    }

    /**
     * The plan starts today.
     */
    public void start(Plan plan) {
        // The start date includes the time of day; once saved, only the calendar date is kept.
        plan.setStartDate(new Date());
        updateReminders();
    }

    /**
     * The plan goes on from the dates its setup gave it.
     */
    public void resume(Plan plan) {
        // The plan's dates are left as they are; only the reminder alarm is redone.
        updateReminders();
    }

    /**
     * The plan is no longer followed: its start date, reminder times and their saved values go.
     */
    public void stop(Plan plan) {
        plan.setStartDate(null);
        plan.getReminderTimes().clear();
        // Without removing these keys, PlanSyncTask.sync would restore the stopped plan from them.
        // The key strings must match the ones PlanSyncTask uses.
        getApp().getPreferences().edit()
            .remove("plan-start-date-" + plan.getId())
            .remove("plan-reminder-times-" + plan.getId())
            .apply();
        updateReminders();
    }

    /**
     * Saves the plans and sets the plans alarm for the next reminder, if any.
     */
    private void updateReminders() {
        // Assumes the app's backend implements NotificationScheduler.
        NotificationScheduler scheduler = (NotificationScheduler) getApp().getBackend();
        // The old alarm is cancelled before one is scheduled from the current dates.
        scheduler.cancelPlansAlarm();
        scheduler.schedulePlansNotification();
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }
}
