package annotations;

import app.plan.Plan;
import app.plans.PlanEntry;
import model.PlanDay;
import model.PlanItem;

import java.util.ArrayList;

/**
 * The reading-plan entries whose passages are being read, the active one first.
 */
public class HighlightSet extends ArrayList {
    /**
     * Starts empty, never null unless set to null.
     */
    private String title = "";

    /**
     * The title of the reading plan.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The plan is completed when every entry is.
     */
    public boolean isCompleted() {
        for (Object entry : this) {
            if (!((PlanEntry) entry).isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entry after the given one; null for the last.
     */
    public PlanEntry nextEntry(PlanEntry entry) {
        int index = indexOf(entry);
        // Also null for an entry that is not in the set.
        return index >= 0 && index < size() - 1 ? (PlanEntry) get(index + 1) : null;
    }

    /**
     * Null when no entry is being read.
     */
    public Object getActive() {
        // The first entry is the active one, since setCurrentEntry drops those before it.
        return isEmpty() ? null : get(0);
    }

    /**
     * Makes the entry the one being read: the entries before it are dropped, so it comes first.
     */
    public void setCurrentEntry(PlanEntry entry) {
        int index = indexOf(entry);
        // At index 0 nothing is dropped. An entry not in the set (-1) drops nothing but is still
        // marked active below.
        if (index > 0) {
            ((PlanEntry) get(0)).setActive(false);
            subList(0, index).clear();
        }
        entry.setActive(true);
    }

    /**
     * The plan reading is closed: no entry is being read any more.
     */
    public void close() {
        clear();
    }

    /**
     * The readings of the plan day are read from the chosen one on.
     */
    public void recordSelection(Plan plan, PlanDay day, PlanItem item) {
        clear();
        setTitle(plan.getTitle().firstAvailableValue());
        addAll(day.getItems());
        // Items before the chosen one in the day are dropped.
        setCurrentEntry(item);
    }
}
