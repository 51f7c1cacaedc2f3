package model;

/**
 * One answer of a plan setup question: its string key and whether it is chosen.
 */
public class CheckItem {
    private final String key;
    /**
     * Starts false; PlanQuestion checks the first answer of each question it builds.
     */
    private boolean checked;

    public CheckItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
