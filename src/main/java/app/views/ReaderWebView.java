/*
 * Setting up takes several calls in order: setup stores the callback, activity and script
 * interface name, applyDefaultSettings and setEmbeddedYouTubeVideos adjust the settings, and
 * finishSetup then installs ReaderClient, and VideoClient only when embedded videos were enabled
 * before it. The ready flag is shared by the load overrides and ReaderClient: every load clears it
 * and onPageFinished sets it. Full-screen video state lives in fullScreenView and
 * fullScreenCallback, which VideoClient sets and only leaveFullScreen clears. release tears
 * everything down and nulls the callback, which each client method checks before using it.
 */
package app.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * The web view of a reading page. It loads the page HTML with the assets as base, runs page
 * scripts, exposes the page's script interface, and reports links, page loads and scrolling to
 * its WebViewCallback. Urls the callback maps to another asset address are served from the
 * assets.
 */
public class ReaderWebView extends CustomisedWebView {
    /**
     * Only resolved urls with this prefix are served from the assets by shouldInterceptRequest.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private WebViewCallback callback;
    private Activity activity;
    private String interfaceName;
    /**
     * Cleared by every load call and by onPageStarted, set again only in
     * ReaderClient.onPageFinished.
     */
    private boolean ready = false;
    /**
     * Read only by finishSetup, so setEmbeddedYouTubeVideos must be called before it to have any
     * effect.
     */
    private boolean embeddedVideos = false;
    private boolean allowFullScreen = false;
    /**
     * Non-null while a player is shown full screen; while it is set, VideoClient refuses a second
     * player.
     */
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;

    public ReaderWebView(Context context) {
        super(context);
    }

    /**
     * The callback and the script interface are attached here; the clients that use them are
     * installed by finishSetup.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setup(WebViewCallback callback, Activity activity, Object jsInterface, String interfaceName) {
        this.callback = callback;
        this.activity = activity;
        this.interfaceName = interfaceName;
        // The name is kept even without an interface, so release still calls
        // removeJavascriptInterface with it.
        if (jsInterface != null) {
            addJavascriptInterface(jsInterface, interfaceName);
        }
    }

    public void applyDefaultSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
    }

    /**
     * Embedded players (YouTube iframes) need a chrome client and may start without a gesture.
     */
    public void setEmbeddedYouTubeVideos(boolean enabled) {
        embeddedVideos = enabled;
        // Enabled means media may start without a gesture; disabled means a user gesture is
        // required.
        getSettings().setMediaPlaybackRequiresUserGesture(!enabled);
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }

    public void disableLongPress() {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the web view does not act on it.
                return true;
            }
        });
        setLongClickable(false);
        setHapticFeedbackEnabled(false);
    }

    public void finishSetup() {
        setWebViewClient(new ReaderClient());
        if (embeddedVideos) {
            setWebChromeClient(new VideoClient());
        }
    }

    /**
     * True once the page last loaded has finished loading.
     */
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadHtml(String html) {
        // A new load makes isReady false until the page reports that it has finished.
        ready = false;
        super.loadHtml(html);
    }

    @Override
    public void loadUrl(String url) {
        ready = false;
        super.loadUrl(url);
    }

    public void runJavaScript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Shows the whole page width (overview) when true, the page at its own scale otherwise.
     */
    public void setFullyZoomedOut(boolean zoomedOut) {
        getSettings().setLoadWithOverviewMode(zoomedOut);
        getSettings().setUseWideViewPort(zoomedOut);
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public void scrollToY(int y, boolean animate) {
        if (animate) {
            // Animates the scrollY property over 300 ms; each step moves the view, so
            // onScrollChanged reaches the callback on every frame.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(300L).start();
        } else {
            scrollTo(getScrollX(), y);
        }
    }

    public void getLocation(int[] location) {
        getLocationOnScreen(location);
    }

    /**
     * Empties the page.
     */
    public void clear() {
        stopLoading();
        // Goes through the loadHtml override, so ready is cleared too.
        loadHtml("");
    }

    /**
     * Leaves any full-screen video, detaches the view and frees the web view. It is not used
     * afterwards.
     */
    public void release() {
        // Full screen is left first, so the player view is taken out of the decor view and its
        // callback told before the web view is destroyed.
        leaveFullScreen();
        stopLoading();
        if (interfaceName != null) {
            removeJavascriptInterface(interfaceName);
        }
        // With the callback null, any later client event finds no callback and is dropped.
        callback = null;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        // Destroyed last, after it has been detached from its parent.
        destroy();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (callback != null) {
            callback.onScrollChanged();
        }
    }

    private void leaveFullScreen() {
        if (fullScreenView != null) {
            ViewGroup parent = (ViewGroup) fullScreenView.getParent();
            if (parent != null) {
                parent.removeView(fullScreenView);
            }
            fullScreenView = null;
            // fullScreenCallback is always set together with fullScreenView in onShowCustomView,
            // so it is non-null here.
            fullScreenCallback.onCustomViewHidden();
            fullScreenCallback = null;
        }
    }

    private class ReaderClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ready = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ready = true;
            // The callback is checked again before each call, so if onPageLoaded leads to release,
            // onPageFinished is skipped.
            if (callback != null) {
                callback.onPageLoaded();
            }
            if (callback != null) {
                callback.onPageFinished();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (callback == null) {
                return false;
            }
            // When the callback intercepts links, every navigation is handed to it and the web
            // view does not follow the url.
            if (callback.interceptsLinks()) {
                callback.onLinkClicked(url);
                return true;
            }
            // Otherwise a url the callback maps to a different address is loaded in its place;
            // returning false lets the web view load the url as it is.
            String resolved = callback.resolveUrl(url);
            if (resolved != null && !resolved.equals(url)) {
                view.loadUrl(resolved);
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request form reuses the string form, so both paths follow the same rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * A page resource whose url the callback maps to another asset is read from the assets.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Read once into a local, since this runs off the main thread and release may null the
            // field meanwhile.
            WebViewCallback current = callback;
            if (current != null) {
                String resolved = current.resolveUrl(url);
                if (resolved != null && !resolved.equals(url) && resolved.startsWith(ASSET_PREFIX)) {
                    String path = Uri.decode(Uri.parse(resolved).getPath()).substring("/android_asset/".length());
                    try {
                        InputStream stream = getContext().getAssets().open(path);
                        // The MIME type comes from the file extension; an unknown extension is
                        // served as application/octet-stream.
                        String mimeType = android.webkit.MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(resolved));
                        return new WebResourceResponse(mimeType != null ? mimeType : "application/octet-stream", null, stream);
                    } catch (IOException e) {
                        // A missing asset gives null, so the web view loads the url itself.
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Shows an embedded player full screen over the activity when full screen is allowed.
     */
    private class VideoClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            // A refused player is told at once that it is hidden, so the page does not stay
            // waiting in full screen.
            if (!allowFullScreen || activity == null || fullScreenView != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            // The view and its callback are kept together so leaveFullScreen can remove the one
            // and notify the other; the view is laid over the whole decor view.
            fullScreenView = view;
            fullScreenCallback = customViewCallback;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no player is full screen, since leaveFullScreen checks
            // fullScreenView first.
            leaveFullScreen();
        }
    }
}
