/*
 * Three callbacks on a Feed, two of which also take a string.
 */
package app.feed;

public interface FeedWriter {
    void prepareFeed(Feed feed);

    void writeFeed(Feed feed, String str);

    void writeItemPage(Feed feed, String str);
}
