package app.calculator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * A screen showing an HTML page. Links on the page are not followed: each goes to handleLink.
 */
public abstract class WebPageFragment extends AudioBaseFragment {
    private CustomisedWebView contentView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A new web view is made each time the view is created, so a recreated view loads its page
        // again.
        contentView = new CustomisedWebView(requireContext());
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link, relative ones included, reaches handleLink unchanged; unlike
                // BaseWebDialog, no base URL is stripped.
                handleLink(request.getUrl().toString());
                // Returning true stops the web view from navigating by itself.
                return true;
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadPage runs after super.onViewCreated, once the content view exists.
        loadPage();
    }

    /**
     * Builds the page and loads it into the content view.
     */
    protected void loadPage() {
    }

    protected CustomisedWebView getContentView() {
        return contentView;
    }

    /**
     * Opens the link outside the app unless a subclass handles it.
     */
    protected void handleLink(String link) {
        openLink(link);
    }

    /**
     * Opens the dialler with the number of a "tel:" link filled in.
     */
    protected void dial(String link) {
        // ACTION_DIAL only fills in the number and the user still presses call, so no call
        // permission is needed.
        startExternal(new Intent(Intent.ACTION_DIAL, Uri.parse(link)));
    }

    protected void openLink(String link) {
        // Any link is sent out, with or without a scheme. When no app takes it, startExternal only
        // logs.
        startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private void startExternal(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AB-Link", "No app to open " + intent.getData());
        }
    }
}
