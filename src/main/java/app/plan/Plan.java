package app.plan;

import app.audio.BundleItem;
import app.audio.IconSpec;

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

    public void setDays(int value) {
        days = value;
    }

    public BundleItem getTitle() {
        return title;
    }

    /**
     * Text directly inside the plan element is its title without a language.
     */
    public void setTitle(String value) {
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
}
