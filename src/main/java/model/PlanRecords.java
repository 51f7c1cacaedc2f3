package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule of a plan: one record for each day, in day order.
 */
public class PlanRecords {
    private final List<PlanRecord> records = new ArrayList<>();

    public List<PlanRecord> getRecordList() {
        return records;
    }

    /**
     * The record of the day number (from 1); null outside the schedule.
     */
    public PlanRecord getRecordAt(int dayNumber) {
        // Day n is at position n-1. This holds only while records stay in day order with no gaps,
        // as PlanLoader adds them.
        return dayNumber >= 1 && dayNumber <= records.size() ? records.get(dayNumber - 1) : null;
    }

    /**
     * Null when no record holds the day.
     */
    public PlanRecord getRecordFor(PlanDay day) {
        for (PlanRecord record : records) {
            // Compared by identity: only the same PlanDay object matches.
            if (record.getPlanDay() == day) {
                return record;
            }
        }
        return null;
    }
}
