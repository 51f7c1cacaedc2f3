package app.plan;

import app.audio.BundleItem;
import app.audio.IconSpec;

import model.PlanDay;
import model.PlanRecord;
import model.PlanRecords;
import model.QuestionNav;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A reading plan of the app definition: its id, its length in days, its title in each language
 * and its image.
 */
public class Plan {
    private final String id;
    private final BundleItem title = new BundleItem();
    private final IconSpec imageTarget = new IconSpec();
    private int days;
    private Date startDate;
    private Date date;
    private final List<String> reminderTimes = new ArrayList<>();

    public Plan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Need not match the schedule: getCurrentDay counts the records, not this value.
     */
    public void setDays(int value) {
        days = value;
    }

    /**
     * The length of the plan that the app definition gives; 0 when it gives none.
     */
    public int getDays() {
        return days;
    }

    public BundleItem getTitle() {
        return title;
    }

    /**
     * Text directly inside the plan element is its title without a language.
     */
    public void setTitle(String value) {
        // Stored under BundleItem.defaultName, the key for the title without a language.
        title.putEntry(BundleItem.defaultName, value);
    }

    public IconSpec getImageTarget() {
        return imageTarget;
    }

    /**
     * A plan is started once it has a start date.
     */
    public boolean isStarted() {
        return startDate != null;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Null stops the plan.
     */
    public void setStartDate(Date value) {
        startDate = value;
    }

    /**
     * The reminder times of day, each as "HH:mm".
     */
    public List<String> getReminderTimes() {
        // The live list: callers change it in place, and stop() clears it.
        return reminderTimes;
    }

    /**
     * The time of the next reminder, null when none is due; set by PlanSyncTask.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        date = value;
    }

    private final PlanRecords records = new PlanRecords();
    private final QuestionNav questionNav = new QuestionNav();
    private boolean loaded;

    /**
     * True once PlanLoader has read the schedule.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean value) {
        loaded = value;
    }

    public PlanRecords getRecords() {
        return records;
    }

    /**
     * The day with the number (from 1); null outside the schedule.
     */
    public PlanDay getDay(int number) {
        PlanRecord record = records.getRecordAt(number);
        return record != null ? record.getPlanDay() : null;
    }

    /**
     * The day to read today, counted from the start date; null for a plan not started.
     */
    public PlanDay getCurrentDay() {
        if (startDate == null) {
            return null;
        }
        // Whole 24-hour spans since the start, rounded down, not calendar days. For example, a
        // plan started yesterday at 23:00 is still on day 1 at 10:00 today; 36 hours after the
        // start gives 1, so day 2.
        long days = (System.currentTimeMillis() - startDate.getTime()) / 86400000L;
        // Clamped to 1 through the number of records. Before the start date this gives day 1, and
        // after the end it stays on the last day. The clamp also keeps the int cast in range.
        return getDay((int) Math.max(1, Math.min(days + 1, records.getRecordList().size())));
    }

    public QuestionNav getQuestionNav() {
        return questionNav;
    }

    /**
     * The setup is done: the plan takes the answered start date and reminder times.
     */
    public void markComplete() {
        questionNav.applyTo(this);
    }
}
