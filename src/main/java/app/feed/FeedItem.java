/*
 * Mutable record for one feed entry, filled field by field by RssFeedHandler and read by the HTML
 * and RSS renderers. Every has* check treats null and empty alike. hasThumbnail is simply another
 * name for a non-empty image URL. Two items are equal only when all seven string fields match
 * under Objects.equals, where two nulls count as equal.
 */
package app.feed;

import app.html.StringUtils;

import java.util.Objects;

public class FeedItem {
    /**
     * The full HTML body of the entry, kept apart from the shorter description; the detail page
     * shows this, while the list page shows the description.
     */
    private String content;
    private String guid;
    private String description;
    private String imageUrl;
    private String link;
    private String pubDate;
    private String title;

    public boolean equals(Object obj) {
        if (!(obj instanceof FeedItem)) {
            return false;
        }
        FeedItem other = (FeedItem) obj;
        if (!Objects.equals(other.getGuid(), getGuid()) || !Objects.equals(other.getTitle(), getTitle()) || !Objects.equals(other.getDescription(), getDescription()) || !Objects.equals(other.getLink(), getLink()) || !Objects.equals(other.getContent(), getContent()) || !Objects.equals(other.getPubDate(), getPubDate()) || !Objects.equals(other.getImageUrl(), getImageUrl())) {
            return false;
        }
        return true;
    }

    public String getContent() {
        return this.content;
    }

    public String getDescription() {
        return this.description;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLink() {
        return this.link;
    }

    public String getPubDate() {
        return this.pubDate;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasContent() {
        return StringUtils.isNotEmpty(this.content);
    }

    public boolean hasDescription() {
        return StringUtils.isNotEmpty(this.description);
    }

    public boolean hasGuid() {
        return StringUtils.isNotEmpty(this.guid);
    }

    public boolean hasImageUrl() {
        return StringUtils.isNotEmpty(this.imageUrl);
    }

    public boolean hasLink() {
        return StringUtils.isNotEmpty(this.link);
    }

    public boolean hasPubDate() {
        return StringUtils.isNotEmpty(this.pubDate);
    }

    /**
     * Renderers decide whether to show an image from this, so an item with an empty image URL
     * shows none.
     */
    public boolean hasThumbnail() {
        return hasImageUrl();
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(this.title);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
