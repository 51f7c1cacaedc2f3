/*
 * Names five ways an item's image and text can be arranged, each with a hyphenated label used in
 * settings. It answers whether a layout shows an image, text or both. A label is turned back into
 * its constant through a map that is built once when the enum is initialised.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentLayout {
    IMAGE_LEFT_TEXT_RIGHT("image-left-text-right"),
    IMAGE_RIGHT_TEXT_LEFT("image-right-text-left"),
    IMAGE_TOP_TEXT_BOTTOM("image-top-text-bottom"),
    TEXT_ONLY("text-only"),
    IMAGE_ONLY("image-only");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (ContentLayout m : EnumSet.allOf(ContentLayout.class))
            byLabel.put(m.getLabel(), m);
    }

    ContentLayout(String label) {
        this.label = label;
    }

    /**
     * Null or unknown labels return null; ContentItem.getLayout then uses IMAGE_LEFT_TEXT_RIGHT.
     */
    public static ContentLayout fromLabel(String label) {
        if (label != null)
            return (ContentLayout) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only TEXT_ONLY has no image.
     */
    public boolean hasImage() {
        switch (this) {
            case IMAGE_LEFT_TEXT_RIGHT:
            case IMAGE_RIGHT_TEXT_LEFT:
            case IMAGE_TOP_TEXT_BOTTOM:
            case IMAGE_ONLY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only IMAGE_ONLY has no text, so the three mixed layouts answer true to both checks.
     */
    public boolean hasText() {
        switch (this) {
            case IMAGE_LEFT_TEXT_RIGHT:
            case IMAGE_RIGHT_TEXT_LEFT:
            case IMAGE_TOP_TEXT_BOTTOM:
            case TEXT_ONLY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
