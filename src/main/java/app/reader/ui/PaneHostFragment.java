package app.reader.ui;

/**
 * A reader fragment whose child ChapterFragment pages share one assistant mode: while it is on,
 * the pages show the assistant instead of their text.
 */
public abstract class PaneHostFragment extends BaseReaderFragment {
    /**
     * Starts off, so the pages show their text until setAssistantActive(true) is called.
     */
    private boolean assistantActive = false;

    public boolean isAssistantActive() {
        return assistantActive;
    }

    public void setAssistantActive(boolean active) {
        assistantActive = active;
    }
}
