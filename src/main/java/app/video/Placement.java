package app.video;

import app.html.StringUtils;
import app.scripture.LookupOptions;

/**
 * One place where a picture or video appears: a position and a reference such as "JHN.3.16",
 * with an optional caption.
 */
public class Placement {
    private final InsertPosition position;
    private final String ref;
    private String caption;
    /**
     * Null until setTarget is called; hasTarget reports whether the reference has been parsed yet.
     */
    private LookupOptions target;

    public Placement(InsertPosition position, String ref) {
        this.position = position;
        this.ref = ref;
    }

    public InsertPosition getPosition() {
        return position;
    }

    public String getRef() {
        return ref;
    }

    /**
     * False for a null or empty ref, which then has no reference to parse into a target.
     */
    public boolean isReference() {
        return StringUtils.isNotEmpty(ref);
    }

    /**
     * The reference parsed from ref, kept once a caller has parsed it.
     */
    public LookupOptions getTarget() {
        return target;
    }

    public boolean hasTarget() {
        return target != null;
    }

    public void setTarget(LookupOptions target) {
        this.target = target;
    }

    public String getCaption() {
        return caption;
    }

    public boolean hasCaption() {
        return StringUtils.isNotEmpty(caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
