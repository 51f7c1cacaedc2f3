/*
 * Holds a static applyFeed entry that takes a FeedWriter and a Feed.
 */
package app.feed;

public abstract class FeedActions {
    public static void applyFeed(FeedWriter writer, Feed feed) {
    }

}
