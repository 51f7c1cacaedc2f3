package app.plans;

import app.scripture.LookupOptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * One reading of a reading plan: the passage to read, or a link to open, and whether it is the
 * active reading and whether it has been read.
 */
public class PlanEntry {
    private final LookupOptions reference;
    private Context context;
    private String link;
    private boolean active;
    private boolean complete;

    public PlanEntry(LookupOptions reference) {
        this.reference = reference;
    }

    /**
     * A link reading; its reference is empty.
     */
    public PlanEntry(Context context, String link) {
        // A link entry still gets a LookupOptions, so getReference never returns null.
        this(new LookupOptions("", -1, ""));
        // The application context is kept so a long-lived entry does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.link = link;
    }

    public LookupOptions getReference() {
        return reference;
    }

    public boolean hasReference() {
        // False only when a link was given through the link constructor.
        return link == null;
    }

    public String getLink() {
        return link;
    }

    /**
     * Opens the link of a link reading in the browser.
     */
    public void open() {
        // Only for link entries, since a reference entry has no context. NEW_TASK is needed to
        // start an activity from the application context.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
