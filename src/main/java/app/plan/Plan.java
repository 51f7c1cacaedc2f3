package app.plan;

import app.audio.BundleItem;
import app.audio.IconSpec;

/**
 * A reading plan of the app definition: its id, its length in days, its title in each language
 * and its image.
 */
public class Plan {
    private final String id;
    private final BundleItem title = new BundleItem();
    private final IconSpec imageTarget = new IconSpec();
    private int days;

    public Plan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDays(int value) {
        days = value;
    }

    public BundleItem getTitle() {
        return title;
    }

    /**
     * Text directly inside the plan element is its title without a language.
     */
    public void setTitle(String value) {
        title.putEntry(BundleItem.defaultName, value);
    }

    public IconSpec getImageTarget() {
        return imageTarget;
    }
}
