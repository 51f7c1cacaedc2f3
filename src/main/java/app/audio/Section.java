/*
 * A named section that owns its own BundleItem of entries, created with the section and never
 * replaced.
 */
package app.audio;

public class Section {
    private final BundleItem settings;
    private String name;
    private boolean enabled = true;

    public Section(String n) {
        name = n;
        settings = new BundleItem();
    }

    public String getName() {
        return name;
    }

    public BundleItem getSettings() {
        return settings;
    }

    /**
     * Calls the bundle's addEntry rather than a lookup, so every call takes the add path.
     */
    public BundleEntry findEntry(String key, String value) {
        return settings.addEntry(key, value);
    }

    public void setName(String value) {
        name = value;
    }
}
