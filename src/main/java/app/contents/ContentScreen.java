/*
 * Represents one screen: an id, per-language titles, settings and a list of items taken from the
 * shared resources. Container items on the screen have their children counted in place, and
 * getItem flattens them into one index sequence. The title bundle, item list and settings are
 * created in the constructor and are never replaced.
 */
package app.contents;

import app.audio.BundleItem;
import app.audio.SettingList;
import app.html.StringUtils;

public class ContentScreen {

    private final BundleItem titleProps;
    private final ContentItemList items;
    private final SettingList properties;
    private String id;

    public ContentScreen(String id) {
        this.id = id;
        titleProps = new BundleItem();
        items = new ContentItemList();
        properties = new SettingList();
    }

    public SettingList getProperties() {
        return properties;
    }

    public String getId() {
        return id;
    }

    /**
     * DEFAULT and HEADING items take one position each, CAROUSEL and GRID items are replaced by
     * their children, and FEED and VIDEO items take no position. For example, items [heading,
     * carousel of 3, default] give index 0 to the heading, 1–3 to the carousel children and 4 to
     * the last item; an index out of range returns null.
     */
    public ContentItem getItem(int index) {
        int currentIndex = 0;
        for (Object item : items)
            switch (((ContentItem) item).getItemType()) {
                case DEFAULT:
                case HEADING:
                    if (currentIndex == index) return (ContentItem) item;
                    currentIndex++;
                    break;
                case CAROUSEL:
                case GRID:
                    for (Object carouselItem : ((ContentItem) item).getChildren()) {
                        if (currentIndex == index) return (ContentItem) carouselItem;
                        currentIndex++;
                    }
            }
        return null;
    }

    public ContentItemList getItems() {
        return items;
    }

    public BundleItem getTitleProps() {
        return titleProps;
    }

    public boolean hasFeedItems() {
        for (Object o : items) {
            ContentItem item = (ContentItem) o;
            if ((item.getItemType().isFeed()))
                return true;
        }
        return false;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(id);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Decides only on the first item that has a title or subtitle. The result is true when that
     * item has no "image-width" setting or the width parses to 95 or less, so "80" gives true and
     * "120" gives false. A screen with no such item returns false.
     */
    public boolean hasNarrowImage() {
        for (Object itemObject : items) {
            ContentItem item = (ContentItem) itemObject;
            if (item.hasTitleProps() || item.hasSubtitleProps()) {
                String width = item.hasProperties() ? item.getProperties().getString("image-width", null) : null;
                return width == null || StringUtils.parseInt(width) <= 95;
            }
        }
        return false;
    }

    public void setId(String id) {
        this.id = id;
    }
}
