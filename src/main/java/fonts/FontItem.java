package fonts;

/**
 * A font setting: the preference it is stored under and the family chosen now.
 */
public class FontItem extends FontInfo {

    public FontItem(String key, String family) {
        super(key, family);
    }
}
