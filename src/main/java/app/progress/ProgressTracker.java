package app.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * The study notes a book collection's progress is measured against.
 */
public class ProgressTracker {
    private final List notes = new ArrayList();

    public void update(List studyNotes) {
        // Replaces rather than appends, so a repeated update leaves no duplicates.
        notes.clear();
        notes.addAll(studyNotes);
    }

    public void reset() {
        notes.clear();
    }
}
