package model;

import app.plan.Plan;

/**
 * A plan setup question, keyed by its string name. A question that follows from an answer of
 * an earlier one applies only while that answer is chosen.
 */
public class PlanQuestion {
    private final String key;
    /**
     * The same object as the earlier question's answer, so checking that answer changes whether
     * this question applies; null means it always applies.
     */
    private final CheckItem condition;
    private final CheckItemList items = new CheckItemList();

    public PlanQuestion(String key, CheckItem condition, String... itemKeys) {
        this.key = key;
        this.condition = condition;
        for (String itemKey : itemKeys) {
            items.add(new CheckItem(itemKey));
        }
        // The first answer is chosen beforehand, so a choice question always has an answer; a date
        // or time question has no items.
        if (itemKeys.length > 0) {
            ((CheckItem) items.get(0)).setChecked(true);
        }
    }

    public String getKey() {
        return key;
    }

    public CheckItemList getItems() {
        return items;
    }

    /**
     * True when the question has items to choose from, false for a date or time question.
     */
    public boolean hasChoices() {
        return !items.isEmpty();
    }

    public boolean appliesTo(Plan plan) {
        return condition == null || condition.isChecked();
    }
}
