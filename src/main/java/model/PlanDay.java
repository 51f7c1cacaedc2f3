package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The readings of one day of a plan; days are numbered from 1.
 */
public class PlanDay {
    private final int number;
    /**
     * Filled in place by PlanLoader after the day is made; callers get this same list.
     */
    private final List<PlanItem> items = new ArrayList<>();

    public PlanDay(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public List<PlanItem> getItems() {
        return items;
    }
}
