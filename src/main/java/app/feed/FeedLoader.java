/*
 * Supplies RssFeedHandler instances bound to one target feed; setFeed must run before a handler is
 * created, or the handler gets null.
 */
package app.feed;

import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

public class FeedLoader extends XmlHandlerProvider {
    private Feed feed;

    @Override
    protected XmlElementHandler createHandler() {
        RssFeedHandler handler = new RssFeedHandler();
        handler.setFeed(this.feed);
        return handler;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }
}
