package app.content;

/**
 * One checkbox of a document: its number, the text shown beside it and whether it is checked.
 */
public class Checkbox {
    /**
     * id and label are fixed; only the checked state changes, and it starts false.
     */
    private final int id;
    private final String label;
    private boolean checked;

    public Checkbox(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
