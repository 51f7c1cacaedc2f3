package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * A web view for the app's own pages, with JavaScript on and the assets as the base of relative
 * links and images.
 */
public class CustomisedWebView extends WebView {
    /**
     * Relative links and images in the loaded HTML resolve inside the app's assets.
     */
    public static final String BASE_URL = "file:///android_asset/";

    @SuppressLint("SetJavaScriptEnabled")
    public CustomisedWebView(Context context) {
        super(context);
        // The app's pages need scripts, such as the plan pages' replaceHtmlInsideContainer.
        getSettings().setJavaScriptEnabled(true);
    }

    public void loadHtml(String html) {
        loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
    }

    /**
     * Stops any page still loading and forgets the pages before, so a new page starts afresh.
     */
    public void reset() {
        stopLoading();
        // clearHistory keeps the current entry and drops only the ones before it.
        clearHistory();
    }
}
