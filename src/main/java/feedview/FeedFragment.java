package feedview;

import android.app.Activity;
import android.os.Bundle;

import app.calculator.WebPageFragment;
import app.feed.Feed;
import app.feed.FeedHtmlRenderer;
import app.feed.FeedItem;
import app.feed.FeedWriter;
import app.feed2.FeedManager;
import app.media.AppContext;
import app.media.BaseActivity;
import app.settings.ProjectSettingsBase;

/**
 * Shows a feed from the app definition: all its items, or with an index of 0 or more that one item.
 * The list shows the saved copy first, then fetches the feed and shows the new copy.
 */
public class FeedFragment extends WebPageFragment {
    private boolean fetched;

    public static FeedFragment newInstance(String feedId, int index) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putString("feed-id", feedId);
        args.putInt("feed-index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultFragmentId() {
        return 9;
    }

    @Override
    protected void loadPage() {
        AppContext app = (AppContext) requireContext().getApplicationContext();
        ProjectSettingsBase settings = app.getSettings();
        String feedId = requireArguments().getString("feed-id");
        // -1, the value when no index was passed, means the whole list.
        int index = requireArguments().getInt("feed-index", -1);
        Feed feed = settings.getDownloadQueue().findFeedById(feedId);
        if (feed == null) {
            return;
        }
        FeedManager feedManager = app.getDataManager().createFeedManager();
        // Items are loaded from the saved copy only when the feed has none, so a repeated loadPage
        // reuses them.
        if (feed.hasNoItems()) {
            feedManager.loadFeed(feed);
        }
        String html;
        FeedHtmlRenderer renderer = app.getDataManager().createTaskParams();
        renderer.setResourceList(feedManager.getImageUrls(feed));
        FeedItem item = index >= 0 ? settings.getDownloadQueue().getItem(feedId, index) : null;
        // When no item is found, the list page is shown instead.
        if (item != null) {
            html = renderer.buildItemPage(feed, item);
        } else {
            html = renderer.buildFeedHtml(feed);
        }
        getContentView().loadHtml(html);
        // Only the list fetches, and only once per fragment instance. fetched is not saved, so a
        // recreated fragment fetches again.
        if (index < 0 && !fetched) {
            fetched = true;
            feedManager.fetchFeed(feed, new PageWriter(requireActivity()));
        }
    }

    /**
     * "F-n" opens the nth item (from 1) of the list; "FEED-website" opens the item's web page, or
     * the feed's site from the list.
     */
    @Override
    protected void handleLink(String link) {
        // Only the part after the last '/' counts, so anything in front of it, such as a base url,
        // is ignored.
        String id = link.substring(link.lastIndexOf('/') + 1);
        String feedId = requireArguments().getString("feed-id");
        int index = requireArguments().getInt("feed-index", -1);
        AppContext app = (AppContext) requireContext().getApplicationContext();
        // The page numbers items from 1, hence the -1. A non-number after "F-" throws
        // NumberFormatException.
        if (id.startsWith("F-")) {
            ((BaseActivity) requireActivity()).showFeedOrLink(feedId, Integer.parseInt(id.substring(2)) - 1);
        } else if (id.equals("FEED-website")) {
            FeedItem item = app.getSettings().getDownloadQueue().getItem(feedId, index);
            Feed feed = app.getSettings().getDownloadQueue().findFeedById(feedId);
            // When no item is found, the feed's own link is opened.
            openLink(item != null ? item.getLink() : feed.getLink());
        } else {
            super.handleLink(link);
        }
    }

    /**
     * Shows the new copy of the feed when it has been fetched; an unchanged feed leaves the page as
     * it is, and a failed fetch shows its error message over it.
     */
    private class PageWriter implements FeedWriter {
        private final Activity activity;

        PageWriter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void prepareFeed(Feed feed) {
        }

        @Override
        public void writeFeed(Feed feed, final String html) {
            // The update is posted to the UI thread. It is skipped when the fragment is no longer
            // added, has no content view, or gets null html.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getContentView() != null && html != null) {
                        getContentView().loadHtml(html);
                    }
                }
            });
        }

        @Override
        public void writeItemPage(Feed feed, final String errorMessage) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showMessage(errorMessage);
                    }
                }
            });
        }
    }
}
