package fonts;

/**
 * A font setting: the preference it is stored under, the family chosen now and the families to
 * choose from.
 */
public class FontItem extends FontInfo {
    private final String[] families;

    public FontItem(String key, String family, String[] families) {
        super(key, family);
        // The array is kept as passed, so later changes to it show up here.
        this.families = families;
    }

    public String[] getFamilies() {
        return families;
    }
}
