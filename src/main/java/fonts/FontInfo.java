package fonts;

/**
 * A font the user chose for a font setting.
 */
public class FontInfo {
    private final String key;
    private final String family;

    /**
     * key is the preference name that FontUtils.applyFont stores the family under.
     */
    public FontInfo(String key, String family) {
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
