/*
 * Mutable holder for one feed's metadata and its FeedItemList, with names for files and caches
 * derived from it. The has* checks treat null and empty strings alike through
 * StringUtils.isNotEmpty. The item list is created with the object and never replaced, so getItems
 * never returns null. Equality covers id, title, description, link and items, but not subtitle,
 * extra or source path.
 */
package app.feed;

import app.html.StringUtils;

import java.util.Objects;

public class Feed {
    private String description;
    private String extra;
    private String id;
    private FeedItemList items = new FeedItemList();
    private String link;
    private String sourcePath;
    private String subtitle;
    private String title;

    public boolean equals(Object obj) {
        if (!(obj instanceof Feed)) {
            return false;
        }
        Feed other = (Feed) obj;
        // Fields are compared with Objects.equals, so two nulls match; the items go through
        // FeedItemList.equals, which compares them in order.
        if (!Objects.equals(other.getId(), getId()) || !Objects.equals(other.getTitle(), getTitle()) || !Objects.equals(other.getDescription(), getDescription()) || !Objects.equals(other.getLink(), getLink()) || !other.getItems().equals(getItems())) {
            return false;
        }
        return true;
    }

    /**
     * The id doubles as the base name, so getFileName and the fallback cache key both follow it.
     */
    public String getBaseName() {
        return getId();
    }

    public String getCacheKey() {
        String str;
        StringBuilder sb;
        // A non-empty source path wins over the id. For id "news" with no source path the key is
        // "newsi".
        if (hasSourcePath()) {
            str = StringUtils.toSafeName(getSourcePath());
            sb = new StringBuilder();
        } else {
            str = getBaseName();
            sb = new StringBuilder();
        }
        sb.append(str);
        sb.append("i");
        return sb.toString();
    }

    public String getDescription() {
        return this.description;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getFileName() {
        // Appends ".xml" to the base name, so id "news" gives "news.xml"; a null id becomes
        // "null.xml" through StringBuilder.
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseName());
        sb.append(".xml");
        return sb.toString();
    }

    public String getId() {
        return this.id;
    }

    public FeedItemList getItems() {
        return this.items;
    }

    public String getLink() {
        return this.link;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(this.id);
    }

    public boolean hasLink() {
        return StringUtils.isNotEmpty(this.link);
    }

    public boolean hasNoItems() {
        return this.items.isEmpty();
    }

    public boolean hasSourcePath() {
        return StringUtils.isNotEmpty(this.sourcePath);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
