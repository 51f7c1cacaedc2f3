package app.menu;

import app.audio.BundleItem;
import app.audio.ItemTag;
import app.html.StringUtils;

/**
 * Holds one menu item's type, its child items and its localized titles, labels and hints.
 */
public class MenuConfig {

    private MenuItemType type;
    private ItemTag items;
    private BundleItem titles, labels, hints;

    /**
     * Falls back from the requested language to the default language, then to the first text
     * present, so a bundle with any text never yields blank; a bundle with no text returns
     * whatever firstAvailableValue gives.
     */
    private String resolveText(BundleItem bundle, String language) {
        String value = bundle.getValueOrDefault(language);
        if (StringUtils.isBlank(value))
            value = bundle.getValueOrDefault(BundleItem.defaultName);
        if (StringUtils.isBlank(value))
            value = bundle.firstAvailableValue();
        return value;
    }

    /**
     * Every field gets a non-null value here, so the getters and hasItems never need null checks
     * after construction.
     */
    private void initialize() {
        type = MenuItemType.DEFAULT;
        titles = new BundleItem();
        labels = new BundleItem();
        hints = new BundleItem();
        items = new ItemTag("menu-item");
    }

    public ItemTag getItems() {
        return items;
    }

    public BundleItem getLabels() {
        return labels;
    }

    /**
     * Label, hint and title lookups share the same three-step fallback in resolveText.
     */
    public String getLabel(String language) {
        return resolveText(labels, language);
    }

    public BundleItem getHints() {
        return hints;
    }

    public String getHint(String language) {
        return resolveText(hints, language);
    }

    public BundleItem getTitles() {
        return titles;
    }

    public String getTitle(String language) {
        return resolveText(titles, language);
    }

    public MenuItemType getType() {
        return type;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    // Constructors ---------------------------

    public MenuConfig() {
        initialize();
    }

    // Public methods ----------------------------
    public void setType(MenuItemType type) {
        this.type = type;
    }

}
