package app.views;

/**
 * What a ReaderWebView reports to the screen that shows it: links, page loads and scrolling.
 */
public interface WebViewCallback {
    /**
     * The address to load for a url the page asks for; the url itself when nothing maps it.
     */
    String resolveUrl(String url);

    /**
     * True when links on the page go to onLinkClicked instead of being followed.
     */
    boolean interceptsLinks();

    /**
     * Receives a tapped link's url in place of following it, when interceptsLinks returns true.
     */
    void onLinkClicked(String url);

    void onPageLoaded();

    void onPageFinished();

    void onScrollChanged();
}
