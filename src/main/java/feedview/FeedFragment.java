package feedview;

import android.os.Bundle;

import app.calculator.WebPageFragment;
import app.feed.Feed;
import app.feed.FeedItem;
import app.media.AppContext;
import app.settings.ProjectSettingsBase;

/**
 * Shows a feed from the app definition: all its items, or with an index of 0 or more that one item.
 */
public class FeedFragment extends WebPageFragment {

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
        int index = requireArguments().getInt("feed-index", -1);
        Feed feed = settings.getDownloadQueue().findFeedById(feedId);
        if (feed == null) {
            return;
        }
        String html;
        FeedItem item = index >= 0 ? settings.getDownloadQueue().getItem(feedId, index) : null;
        if (item != null) {
            html = app.getDataManager().createTaskParams().buildItemPage(feed, item);
        } else {
            html = app.getDataManager().createTaskParams().buildFeedHtml(feed);
        }
        getContentView().loadHtml(html);
    }
}
