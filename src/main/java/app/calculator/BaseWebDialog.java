package app.calculator;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.html.Translator;
import app.media.AppContext;
import app.media.BaseActivity;
import app.media2.ViewUtils;
import app.settings.ProjectSettingsBase;

import org.renvaren.app.android.common.components.CustomisedWebView;

import ui.ClickCallback;

/**
 * A dialog showing one of the app's HTML pages. Links on the page are not followed: each goes to
 * openLink, relative to the assets, so a page link "SHARE" arrives as "SHARE".
 */
public abstract class BaseWebDialog extends DialogFragment {
    private CustomisedWebView webView;

    /**
     * Stored in the arguments under "fragment-id", so the id is still there when the system
     * recreates the dialog.
     */
    public static void initArguments(BaseWebDialog dialog, int fragmentId) {
        Bundle args = new Bundle();
        args.putInt("fragment-id", fragmentId);
        dialog.setArguments(args);
    }

    /**
     * Builds the page and loads it into the web view; called once the view exists.
     */
    protected abstract void onWindowReady();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The web view is the whole dialog content, and no layout is inflated.
        webView = new CustomisedWebView(requireContext());
        webView.setBackgroundColor(getBackgroundColor());
        if (!isShareable()) {
            // Without long-press selection the page text cannot be copied out.
            webView.setOnLongClickListener(v -> true);
            webView.setLongClickable(false);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A link outside BASE_URL is passed on whole, scheme included.
                if (url.startsWith(CustomisedWebView.BASE_URL)) {
                    url = url.substring(CustomisedWebView.BASE_URL.length());
                }
                openLink(url);
                // Returning true keeps the web view on its page for every link, whatever openLink
                // does with it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onPageLoaded();
            }
        });
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page is built only after super has run, once the web view from onCreateView is in
        // place.
        onWindowReady();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, and then
        // no window settings apply.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            if (isSecure()) {
                // The flag is only ever added here, never cleared.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            window.setGravity(getGravity());
            // Set on every start, once the dialog's window exists.
            window.setLayout(getWindowWidth(), getWindowHeight());
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs for back or a touch outside, not for dismiss(), so onClosed is not called
        // when code closes the dialog.
        onClosed();
    }

    /**
     * Called when the user closes the dialog without choosing anything, e.g. with back.
     */
    protected void onClosed() {
    }

    protected void onPageLoaded() {
    }

    /**
     * A link with a scheme, such as "https:" or "mailto:", is opened by the app that handles it;
     * other links are ignored.
     */
    protected void openLink(String url) {
        Uri uri = Uri.parse(url);
        // Relative links such as "SHARE" have no scheme and are dropped here, so a subclass that
        // needs them must override openLink. A detached dialog starts nothing.
        if (uri.getScheme() != null && getActivity() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Log.w("AB-Dialog", "No app to open " + url);
            }
        }
    }

    /**
     * A secure dialog cannot be captured in screenshots.
     */
    protected boolean isSecure() {
        return false;
    }

    /**
     * Whether the page text may be selected and copied.
     */
    protected boolean isShareable() {
        return true;
    }

    /**
     * The style whose background colour the dialog takes.
     */
    protected String getBodyStyleKey() {
        return "body";
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    protected int getWindowWidth() {
        // 90% of the visible width, e.g. 972 px on a 1080 px wide screen. The height follows the
        // content.
        return (int) (.9 * ViewUtils.getVisibleWidth(requireActivity()));
    }

    protected int getWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private int getBackgroundColor() {
        ProjectSettingsBase project = getProject();
        // With no project, null is passed and white is used as the fallback colour.
        String color = project != null ? project.getApp().resolveAttribute(getBodyStyleKey(), "background-color") : null;
        return ViewUtils.parseColorOrDefault(color, Color.WHITE);
    }

    protected CustomisedWebView getWebView() {
        return webView;
    }

    /**
     * Null while the dialog is not attached.
     */
    protected AppContext getApp() {
        // The application context is cast to AppContext, so any other Application class throws
        // ClassCastException.
        return getActivity() != null ? (AppContext) getActivity().getApplicationContext() : null;
    }

    protected ProjectSettingsBase getProject() {
        AppContext app = getApp();
        return app != null ? app.getSettings() : null;
    }

    protected String localize(String key) {
        return Translator.INSTANCE.translate(key);
    }

    protected void showMessage(String title, String text, ClickCallback callback) {
        // The host must be a BaseActivity. Nothing is shown while the dialog is detached.
        BaseActivity host = (BaseActivity) getActivity();
        if (host != null) {
            host.showMessageDialog(title, text, callback, false);
        }
    }
}
