package fonts;

/**
 * A font setting: the preference it is stored under and the family chosen now.
 */
public class FontItem {
    private final String key;
    private final String family;

    public FontItem(String key, String family) {
        this.key = key;
        this.family = family;
    }

    public String getKey() {
        return key;
    }

    public String getFamily() {
        return family;
    }
}
