/*
 * Shows one contents screen, chosen by the "screen-id" argument, in a ReaderWebView. Clicked links
 * come through onLinkClicked, dispatchLink and handleLinkUrl. "I-" opens item n, "A-" plays item
 * n's audio, "F-" opens a footnote and "FEED-" opens a feed by id. Item links either go to the
 * host through ContentsListener or switch to another screen, which is pushed onto the tag stack
 * and reloaded. Feed items first have empty feeds loaded, and their image URLs go to the renderer.
 * onCreateView sets up the web view and loads it. onDestroyView releases it, and onDetach clears
 * the listener.
 */
package app.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.contents.ContentItem;
import app.contents.ContentScreen;
import app.contents.ContentsRenderer;
import app.contents.LinkAction;
import app.contents.LinkType;
import app.feed.Feed;
import app.feed2.FeedManager;
import app.media2.ViewUtils;
import app.media.compose.AudioService;
import app.menu.MenuItemType;
import app.scripture.BibleSession;
import app.html.StringUtils;
import app.views.ReaderWebView;
import app.views.WebViewCallback;

public class ContentsFragment extends BaseReaderFragment {

    public interface ContentsListener {
        void onItemOpened(ContentItem item);
        void onFootnoteOpened(String target, int index);
        void onContentsLoaded();
        void onBeforeLoad();
    }

    private LinearLayout container;
    private ContentsListener listener = null;
    /**
     * This is the screen last rendered. It is null when the screen id matches no page.
     */
    private ContentScreen contents;
    private String screenId;
    private ReaderWebView webView;

    static void dispatchLink(final ContentsFragment fragment, final String url) {
        fragment.handleLinkUrl(url);
    }

    /**
     * Only feed-type items whose feed exists in the download queue contribute image URLs. All
     * other items are skipped.
     */
    private List collectDownloadableItems(ContentScreen screen) {
        List result = new ArrayList();
        FeedManager feedManager = getReaderSession().createFeedManager();
        for (ContentItem item : screen.getItems()) {
            if (!item.getItemType().isFeed()) {
                continue;
            }

            Feed feed = getLibrary().getDownloadQueue().findFeedById(item.getLinkTarget());
            if (feed != null) {
                result.addAll(feedManager.getImageUrls(feed));
            }
        }

        return result;
    }

    @Override
    public int getDefaultFragmentId() {
        return 51;
    }

    public ContentScreen getContents() {
        return contents;
    }

    @Override
    protected LinearLayout getInsetLayout() {
        return container;
    }

    @Override
    protected LinearLayout getContentContainer() {
        // The inner content layout inside container, found by id.
        return container.findViewById(ViewIds.contentLayout);
    }

    /**
     * Unlike reloadContents, this also reapplies the background color and bottom bar style before
     * reloading.
     */
    public void refreshContents() {
        int backgroundColor = getBackgroundColor();
        container.setBackgroundColor(backgroundColor);
        applyBottomNavStyle();
        loadContentsHtml();
    }

    public void reloadContents() {
        loadContentsHtml();
    }

    /**
     * The HTML is still built when there is no web view. This keeps contents in step with
     * screenId.
     */
    private void loadContentsHtml() {
        String html = buildContentsHtml();
        ReaderWebView webView = getWebView();
        if (webView != null) {
            webView.loadHtml(html);
        }
    }

    private String buildContentsHtml() {
        // The screen is looked up again on each build, so a screenId changed by navigateToScreen
        // takes effect. A missing screen renders as an empty page.
        contents = getLibrary().getContentsContext().getPages().findById(screenId);
        if (contents == null) {
            return "";
        }

        ContentsRenderer renderer = getReaderSession().createVerseTask();
        // Feeds are loaded and their image URLs handed to the renderer before rendering.
        prepareLinks(renderer);
        getReaderApp().getImageEditorHelper().reset();
        // The renderer asks the host app whether each asset path exists.
        renderer.setPathChecker(new ContentsRenderer.PathChecker() {
            @Override
            public boolean exists(String path) {
                return getHostApp().isAssetFile(path);
            }
        });

        return renderer.renderPage(contents);
    }

    private ReaderWebView getWebView() {
        return webView;
    }

    private ReaderWebView createWebView(int backgroundColor) {
        ReaderWebView view = new ReaderWebView(getActivity());
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    private void handleFootnoteLink(String token) {
        // Splits at the last hyphen. For example, "sec-2-5" becomes section "sec-2" and index 5. A
        // token with no hyphen, a leading or trailing hyphen, or a non-numeric index is ignored.
        int sep = token.lastIndexOf('-');
        boolean success = false;
        String sectionId = "";
        int index = -1;
        if (sep > 0 && sep < token.length() - 1) {
            sectionId = token.substring(0, sep);
            String indexNum = token.substring(sep + 1);
            index = StringUtils.parseIntOrNegative(indexNum);
            if (index >= 0) {
                success = true;
            }
        }
        if (success) {
            notifyFootnote(sectionId, index);
        }
    }

    private void handleItemLink(int index) {
        // A negative or out-of-range index gives no item and nothing happens. Link types other
        // than the three handled here are ignored.
        ContentItem item = contents.getItem(index);
        if (item != null) {
            LinkType linkType = item.getLinkType();
            switch (linkType) {
                case LINK_TO_OTHER:
                    openFeedItem(item);
                    break;
                case LINK_TO_SCREEN:
                    navigateToScreen(item.getLinkTarget());
                    break;
                case LINK_TO_REFERENCE:
                    openReferenceItem(item);
                    break;
            }
        }
    }

    private void handleLinkUrl(String url) {
        // "F-" does not match "FEED-" because the second character differs, so the two branches
        // never overlap.
        String keyword = StringUtils.decodeLink(url);

        if (keyword.startsWith("I-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            handleItemLink(index);
        } else if (keyword.startsWith("A-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            shareContentsItem(index);
        } else if (keyword.startsWith("F-")) {
            handleFootnoteLink(keyword.substring(2));
        } else if (keyword.startsWith("FEED-")) {
            String target = keyword.substring(5);
            // Builds a temporary item that opens the feed the same way a feed item on the screen
            // would.
            ContentItem item = new ContentItem(target);
            item.setLinkAction(LinkAction.FEED);
            item.setLinkType(LinkType.LINK_TO_OTHER);
            item.setLinkTarget(target);
            openFeedItem(item);
        }
    }

    private void notifyFootnote(String target, int index) {
        if (listener != null) {
            listener.onFootnoteOpened(target, index);
        }
    }

    private void openFeedItem(final ContentItem item) {
        // Skipped when the fragment is detached or has no listener.
        if (isAdded() && listener != null) {
            listener.onItemOpened(item);
        }
    }

    private void openReferenceItem(final ContentItem item) {
        if (isAdded() && listener != null) {
            listener.onItemOpened(item);
        }
    }

    private void navigateToScreen(String id) {
        screenId = id;
        // Pushed under the same id this fragment reports as its default. pushUnique presumably
        // avoids a duplicate entry.
        getTagStack().pushUnique(51, id);
        loadContentsHtml();
    }

    public static ContentsFragment newInstance(String screenId) {
        ContentsFragment fragment = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString("screen-id", screenId);
        fragment.setArguments(args);

        return fragment;
    }

    private void prepareLinks(ContentsRenderer renderer) {
        // Only screens with feed items need feeds loaded and image URLs collected.
        if (contents.hasFeedItems()) {
            downloadSelectedItems(contents);
            List urls = collectDownloadableItems(contents);
            renderer.setItems(urls);
        }
    }

    private void shareContentsItem(int index) {
        ContentItem item = contents.getItem(index);

        if (item != null) {
            // The audio path is looked up by the current font code, or the default when there is
            // none.
            String code = getLibrary().getSettings().getCurrentFont().getCode();
            String path = item.getAudioProps().getValueOrDefault(code);
            AudioService task = new AudioService(getHostApp());
            task.addAssetFile(getAssetManager(), path);
            task.setCallbacks(new ShareTaskListener(task));
            // The asset plays only after preparation finishes, when ShareTaskListener calls
            // finishShare.
            task.prepare();
        }
    }

    private void setupWebView(LinearLayout container) {
        int backgroundColor = getBackgroundColor();
        webView = createWebView(backgroundColor);
        // The web view goes in first, at position 0 of the layout.
        container.addView((View) webView, 0);
        webView.applyDefaultSettings();
        webView.clear();
        webView.setEmbeddedYouTubeVideos(true);

        webView.setup(new WebViewCallback() {
            @Override
            public String resolveUrl(String url) {
                return url;
            }

            @Override
            public boolean interceptsLinks() {
                // Returning true routes clicks to onLinkClicked instead of letting the view follow
                // them.
                return true;
            }

            @Override
            public void onPageLoaded() {
            }

            @Override
            public void onScrollChanged() {
            }

            @Override
            public void onPageFinished() {
                if (isAdded() && listener != null) {
                    listener.onContentsLoaded();
                }
            }

            @Override
            public void onLinkClicked(String url) {
                dispatchLink(ContentsFragment.this, url);
            }
        }, getActivity(), null, null);
        webView.finishSetup();

        MenuItemType menuType = MenuItemType.CONTENTS;
        String menuItemId = screenId;
        // The bottom bar gets this screen's id only if its style map has an entry for this screen.
        // Otherwise it gets null.
        if (!getLibrary().getSettings().getStyleAttributesMap().containsItem(menuType, menuItemId)) {
            menuItemId = null;
        }
        buildBottomNavFor(menuType, menuItemId);
        loadContentsHtml();
    }

    /**
     * Called once the task is prepared, and starts it.
     */
    public static void finishShare(final AudioService task, AudioService playback) {
        task.start();
    }

    private void downloadSelectedItems(ContentScreen screen) {
        BibleSession settings = getLibrary();
        // The feed manager is created only when the first empty feed needs loading. Feeds that
        // already have items are left as they are.
        FeedManager feedManager = null;
        for (ContentItem item : screen.getItems()) {
            if (!item.getItemType().isFeed()) {
                continue;
            }

            Feed feed = settings.getDownloadQueue().findFeedById(item.getLinkTarget());
            if (feed != null && feed.hasNoItems()) {
                if (feedManager == null) {
                    feedManager = getReaderSession().createFeedManager();
                }
                feedManager.loadFeed(feed);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (activity != null) {
            try {
                listener = (ContentsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnContentsMenuListener");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (listener != null) {
            // The host is told before the arguments are read and the view is built.
            listener.onBeforeLoad();
        }

        readFragmentArgs();

        Bundle args = getArguments();
        if (args != null) {
            // screenId must be set before setupWebView, which uses it for the bottom bar and loads
            // the page.
            screenId = args.getString("screen-id");
        }

        this.container = (LinearLayout)inflater.inflate(LayoutIds.fragmentContents, container, false);
        applySystemInsets(this.container);
        LinearLayout webLayout = this.container.findViewById(ViewIds.webViewLayout);
        setupWebView(webLayout);

        return this.container;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.release();
            // With the field nulled, later loadContentsHtml calls skip loading.
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Page-finished and link callbacks that arrive later find no listener and do nothing.
        listener = null;
        super.onDetach();
    }

    protected int getBackgroundColor() {
        // Uses the theme's "BackgroundColor" for its language code. A value that fails to parse
        // falls back to -1.
        return ViewUtils.parseColorOrDefault(getThemeSettings().resolveColorValue("BackgroundColor",
                getThemeSettings().getLanguageCode()), -1);
    }
}
