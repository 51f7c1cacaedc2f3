package app.plans;

import app.scripture.LookupOptions;

/**
 * One reading of a reading plan: the passage to read and whether it is the active reading and
 * whether it has been read.
 */
public class PlanEntry {
    private final LookupOptions reference;
    private boolean active;
    private boolean complete;

    public PlanEntry(LookupOptions reference) {
        this.reference = reference;
    }

    public LookupOptions getReference() {
        return reference;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
