package app.plans.ui;

import annotations.HighlightSet;

import app.html.ParsedUrl;
import app.html.StringUtils;

import app.media.AppContext;

import app.plan.Plan;

import app.plans.PlanEntry;

import app.scripture.BibleSession;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import model.PlanItem;
import model.PlanRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the plans of the session and their saved state in step: a started plan's start date and
 * reminder times are saved in the preferences, a plan not yet restored takes them from there, and
 * each plan's next reminder date is worked out from them. The readings read of each loaded plan
 * are saved as "day.index" of each reading (from day 1, index 0), separated by commas, which
 * PlanLoader reads back.
 */
public class PlanSyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Followed by the plan id; PlanLoader reads the same key.
     */
    public static final String PROGRESS_KEY = "plan-progress-";

    private final Context context;
    private final BibleSession session;

    public PlanSyncTask(Context context, BibleSession session) {
        this.context = context;
        this.session = session;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the main thread, so plans are changed from a background thread here.
        sync();
        return null;
    }

    /**
     * Marks the entry being read as completed and updates the plans.
     */
    public void markCompleted(HighlightSet progress) {
        // The active item of the set must be a PlanEntry or null.
        PlanEntry entry = (PlanEntry) progress.getActive();

        if (entry != null) {
            entry.setComplete(true);
        }

        // An AsyncTask runs only once, so each PlanSyncTask can take only one markCompleted call.
        execute();
    }

    /**
     * Brings the plans and their saved state in step now, on the caller's thread.
     */
    public void sync() {
        SharedPreferences preferences = getPreferences();

        // Without preferences nothing is synced and no reminder dates are set.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            // Every pane setting is taken to be a Plan.
            for (Object o : session.getPaneSettings()) {
                Plan plan = (Plan) o;
                String startKey = "plan-start-date-" + plan.getId();
                String timesKey = "plan-reminder-times-" + plan.getId();

                // A started plan in memory wins and is written out. A plan not started takes the
                // saved state only when a start date was saved; otherwise it is left alone.
                if (plan.isStarted()) {
                    // Only the date is saved, so a restored plan starts at midnight, local time,
                    // of that day.
                    editor.putString(startKey, formatDate(plan.getStartDate()));
                    editor.putString(timesKey, String.join(",", plan.getReminderTimes()));
                } else if (preferences.contains(startKey)) {
                    // An unreadable date leaves the plan not started, but its reminder times are
                    // still loaded.
                    plan.setStartDate(parseDate(preferences.getString(startKey, "")));
                    plan.getReminderTimes().clear();

                    // Splitting "" gives one empty item, which the blank check drops. For example,
                    // "08:00,,21:30" gives two times.
                    for (String time : preferences.getString(timesKey, "").split(",")) {
                        if (StringUtils.isNotBlank(time)) {
                            plan.getReminderTimes().add(time);
                        }
                    }
                }

                // Only loaded plans have their progress written, so an unloaded plan's saved
                // progress is kept.
                if (plan.isLoaded()) {
                    editor.putString(PROGRESS_KEY + plan.getId(), formatProgress(plan));
                }

                // Worked out for every plan, so a stopped plan gets null.
                plan.setDate(findNextReminder(plan));
            }

            // One write for all plans; apply() stores the values asynchronously.
            editor.apply();
        }
    }

    /**
     * The earliest reminder time still to come, not before the start date of the plan; null for a
     * plan not started or without reminder times.
     */
    private Date findNextReminder(Plan plan) {
        Date result = null;

        if (plan.isStarted()) {
            Calendar now = Calendar.getInstance();

            for (String value : plan.getReminderTimes()) {
                ParsedUrl time = new ParsedUrl(value);
                Calendar reminder = Calendar.getInstance();

                // A plan starting in the future counts from its start day, otherwise from today.
                if (plan.getStartDate().after(now.getTime())) {
                    reminder.setTime(plan.getStartDate());
                }

                reminder.set(Calendar.HOUR_OF_DAY, time.getHour());
                reminder.set(Calendar.MINUTE, time.getMinute());
                reminder.set(Calendar.SECOND, 0);
                reminder.set(Calendar.MILLISECOND, 0);

                // A reminder due now has just fired, so it comes again the next day.
                if (!reminder.after(now)) {
                    // For example, at 10:00 a time of 08:00 gives 08:00 tomorrow, while 21:30
                    // gives 21:30 today.
                    reminder.add(Calendar.DAY_OF_MONTH, 1);
                }

                // The earliest wins: with 08:00 and 21:30 at 10:00, the result is 21:30 today.
                if ((result == null) || reminder.getTime().before(result)) {
                    result = reminder.getTime();
                }
            }
        }

        return result;
    }

    private static String formatProgress(Plan plan) {
        List<String> done = new ArrayList<>();
        for (PlanRecord record : plan.getRecords().getRecordList()) {
            List<PlanItem> items = record.getPlanDay().getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isComplete()) {
                    // For example, the second reading of day 3 gives "3.1".
                    done.add(record.getDayNumber() + "." + i);
                }
            }
        }
        return String.join(",", done);
    }

    private SharedPreferences getPreferences() {
        return ((AppContext) context.getApplicationContext()).getPreferences();
    }

    private static String formatDate(Date date) {
        // A new format on each call because SimpleDateFormat is not thread-safe and sync may run
        // in the background. Locale.US keeps the digits the same on every device.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Null for an unreadable date, which leaves the plan not started.
     */
    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
