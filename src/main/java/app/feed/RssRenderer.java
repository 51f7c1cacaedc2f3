/*
 * Serialises a Feed back to RSS 2.0 text with the content and media namespaces, writing the
 * channel link and then each item in list order. Only non-empty fields are written. Plain fields
 * pass through escape, while description and content are wrapped with wrapCdata so their markup
 * survives.
 */
package app.feed;

import app.html2.HtmlWriter;

import java.util.Iterator;

public class RssRenderer extends HtmlWriter {
    private void renderItem(FeedItem item) {
        appendLine("");
        appendLine("<item>");
        if (item.hasTitle()) {
            appendLine("<title>" + escape(item.getTitle()) + "</title>");
        }
        if (item.hasLink()) {
            appendLine("<link>" + escape(item.getLink()) + "</link>");
        }
        if (item.hasPubDate()) {
            appendLine("<pubDate>" + escape(item.getPubDate()) + "</pubDate>");
        }
        if (item.hasGuid()) {
            // The guid is always marked as not a permalink, whatever its value.
            appendLine("<guid isPermaLink=\"false\">" + escape(item.getGuid()) + "</guid>");
        }
        if (item.hasImageUrl()) {
            // The image URL is written as media:thumbnail, which RssFeedHandler reads back as the
            // item's image.
            appendLine("<media:thumbnail url=\"" + escape(item.getImageUrl()) + "\"/>");
        }
        if (item.hasDescription()) {
            appendLine("<description>" + wrapCdata(item.getDescription()) + "</description>");
        }
        if (item.hasContent()) {
            appendLine("<content:encoded>" + wrapCdata(item.getContent()) + "</content:encoded>");
        }
        appendLine("</item>");
    }

    public String buildFeedXml(Feed feed) {
        // Resetting first means repeated calls on one renderer do not append to earlier output.
        reset();
        appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        appendLine("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
        appendLine("<channel>");
        if (feed.hasLink()) {
            appendLine("<link>" + escape(feed.getLink()) + "</link>");
        }
        Iterator it = feed.getItems().iterator();
        while (it.hasNext()) {
            renderItem((FeedItem) it.next());
        }
        appendLine("</channel>");
        appendLine("</rss>");
        return getResult();
    }
}
