package app.resource;

/**
 * The kind of a study-note collection, from its "type" setting.
 */
public enum StudyNoteType {
    /**
     * The "type" setting must equal this text exactly.
     */
    STUDY_NOTES("study-notes");

    private final String value;

    StudyNoteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
