/*
 * Item list whose equality checks size, then each pair of items in order through FeedItem.equals,
 * so reordering makes two lists unequal.
 */
package app.feed;

import java.util.ArrayList;

public class FeedItemList extends ArrayList {
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FeedItemList) {
            FeedItemList other = (FeedItemList) obj;
            if (other.size() == size()) {
                for (int i = 0; i < size(); i++) {
                    // Elements are cast to FeedItem, so any other element type throws
                    // ClassCastException.
                    if (!((FeedItem) other.get(i)).equals((FeedItem) get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
