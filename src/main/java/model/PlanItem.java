package model;

import app.plans.PlanEntry;
import app.scripture.LookupOptions;

import android.content.Context;

/**
 * One reading of a plan day: the passage or link and whether it has been read. Chosen readings
 * are the entries the reading screen follows (HighlightSet).
 */
public class PlanItem extends PlanEntry {
    /**
     * A reading of a passage; the other constructor makes a link that is opened instead of read.
     */
    public PlanItem(LookupOptions reference) {
        super(reference);
    }

    public PlanItem(Context context, String link) {
        super(context, link);
    }
}
