/*
 * Looks up feeds by id, and single items by feed id and position.
 */
package app.feed;

import app.audio.SettingList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of Feed objects, together with image-resize settings that default to enabled and 1080
 * wide.
 */
public class FeedList extends ArrayList<Feed> {
    private final SettingList settings = new SettingList();

    public FeedList() {
        this.settings.addSetting("feed-images-resize", "true");
        this.settings.addInt("feed-images-resize-width", 1080);
    }

    public Feed findFeedById(String feedId) {
        Iterator it = iterator();
        while (it.hasNext()) {
            Feed feed = (Feed) it.next();
            // Feeds with an empty id are skipped, and the first match in list order wins; null
            // means no match.
            if (feed.hasId() && feed.getId().equals(feedId)) {
                return feed;
            }
        }
        return null;
    }

    public FeedItem getItem(String feedId, int index) {
        Feed feed = findFeedById(feedId);
        // The index is zero-based. An unknown feed, or an index outside 0..size-1, yields null
        // instead of throwing.
        if (feed == null || index < 0 || index >= feed.getItems().size()) {
            return null;
        }
        return (FeedItem) feed.getItems().get(index);
    }
}
