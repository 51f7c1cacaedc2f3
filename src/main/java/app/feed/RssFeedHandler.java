/*
 * Parses RSS XML into a preset Feed through start- and end-element callbacks. The start of the
 * document clears the feed's items. Each item start appends a fresh FeedItem that later fields
 * fill in, and the item's end releases it. Image URLs come from enclosure, media:content or
 * media:thumbnail attributes; a final pass at the end of the document takes the first img src from
 * the content of items that still have none. setFeed must be called before parsing.
 */
package app.feed;

import app.html.StringUtils;
import app.xml.XmlElementHandler;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class RssFeedHandler extends XmlElementHandler {
    /**
     * The item being filled, or null outside an item; this is how channel-level elements are told
     * apart.
     */
    private FeedItem currentItem;
    private Feed feed;

    private String extractAttribute(String html, String name) {
        String h = html.toLowerCase();
        String n = name.toLowerCase();
        // The search runs on a lowercased copy but reads the value from the original at the same
        // index, so names match case-insensitively while the value keeps its case. The quote must
        // follow the equals sign directly: src="a.png" gives "a.png", while src=a.png or src = "a"
        // gives null.
        int pos = h.indexOf(n + "=");
        if (pos < 0) {
            return null;
        }
        int valuePos = pos + n.length() + 1;
        if (valuePos >= html.length()) {
            return null;
        }
        char quote = html.charAt(valuePos);
        if (quote != '\"' && quote != '\'') {
            return null;
        }
        int start = valuePos + 1;
        int end = html.indexOf(quote, start);
        if (end < 0) {
            return null;
        }
        return html.substring(start, end).trim();
    }

    private String extractImageSrc(String value) {
        int imgPos = indexOfIgnoreCase(value, "<img");
        if (imgPos < 0) {
            return null;
        }
        // Only the first img tag is inspected, up to its closing bracket.
        int imgEnd = value.indexOf('>', imgPos);
        if (imgEnd < 0) {
            return null;
        }
        return extractAttribute(value.substring(imgPos, imgEnd + 1), "src");
    }

    private void fillImageFromContent(FeedItem item) {
        String candidate;
        // An image already set from an element is kept; only items with no image look in their
        // content.
        if (item != null && item.getImageUrl() == null) {
            String content = item.getContent();
            if (!StringUtils.isEmpty(content) && StringUtils.isNotEmpty((candidate = extractImageSrc(content)))) {
                item.setImageUrl(candidate);
            }
        }
    }

    private int indexOfIgnoreCase(String source, String token) {
        return source.toLowerCase().indexOf(token.toLowerCase());
    }

    private void setItemImageUrl(String value) {
        FeedItem feedItem = this.currentItem;
        if (feedItem != null) {
            feedItem.setImageUrl(value);
        }
    }

    @Override
    protected void handleEndElement(String name, String value) {
        // Element names here match case-sensitively, unlike the item check below. Outside an item
        // only link is stored, on the feed; channel title and description are dropped.
        if (name.equals("link")) {
            FeedItem feedItem = this.currentItem;
            if (feedItem != null) {
                feedItem.setLink(value);
            } else {
                this.feed.setLink(value);
            }
        } else if (name.equals("content:encoded")) {
            FeedItem feedItem2 = this.currentItem;
            if (feedItem2 != null) {
                feedItem2.setContent(value);
            }
        } else if (name.equals("description")) {
            FeedItem feedItem3 = this.currentItem;
            if (feedItem3 != null) {
                feedItem3.setDescription(value);
            }
        } else if (name.equals("guid")) {
            FeedItem feedItem4 = this.currentItem;
            if (feedItem4 != null) {
                feedItem4.setGuid(value);
            }
        } else if (name.equals("pubDate")) {
            FeedItem feedItem5 = this.currentItem;
            if (feedItem5 != null) {
                feedItem5.setPubDate(value);
            }
        } else if (name.equals("title")) {
            FeedItem feedItem6 = this.currentItem;
            if (feedItem6 != null) {
                feedItem6.setTitle(value);
            }
        }
        // This runs after the field branches, so an item's own fields are stored before the item
        // is released.
        if (name.equalsIgnoreCase("item")) {
            this.currentItem = null;
        }
    }

    @Override
    protected void handleStartElement(String name, Attributes attributes) {
        String thumbnailUrl;
        if (name.equalsIgnoreCase("item")) {
            this.currentItem = new FeedItem();
            this.feed.getItems().add(this.currentItem);
        }
        if (name.equalsIgnoreCase("enclosure")) {
            String url = attributes.getValue("url");
            String type = attributes.getValue("type");
            // Only image types are accepted; when several image elements appear in one item, the
            // last one read wins.
            if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(type) && type.startsWith("image")) {
                setItemImageUrl(url);
            }
        }
        if (name.equalsIgnoreCase("media:content")) {
            String url = attributes.getValue("url");
            String type = attributes.getValue("type");
            if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(type) && type.startsWith("image")) {
                setItemImageUrl(url);
            }
        }
        // Thumbnails need only a non-empty url, with no type check.
        if (name.equalsIgnoreCase("media:thumbnail") && StringUtils.isNotEmpty((thumbnailUrl = attributes.getValue("url")))) {
            setItemImageUrl(thumbnailUrl);
        }
    }

    @Override
    public void endDocument() {
        Iterator it = this.feed.getItems().iterator();
        while (it.hasNext()) {
            FeedItem item = (FeedItem) it.next();
            if (item.getImageUrl() == null) {
                fillImageFromContent(item);
            }
        }
    }

    public void setFeed(Feed value) {
        this.feed = value;
    }

    @Override
    public void startDocument() {
        // Clearing here lets the same Feed be parsed again without keeping old items.
        this.feed.getItems().clear();
    }
}
