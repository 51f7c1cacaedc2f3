package model;

/**
 * A day of the plan's schedule (numbered from 1) with the readings for it.
 */
public class PlanRecord {
    /**
     * Equal to the number of its PlanDay, as PlanLoader builds them.
     */
    private final int dayNumber;
    private final PlanDay planDay;

    public PlanRecord(int dayNumber, PlanDay planDay) {
        this.dayNumber = dayNumber;
        this.planDay = planDay;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public PlanDay getPlanDay() {
        return planDay;
    }
}
