package fragments;

import android.util.TypedValue;
import android.view.Window;

import app.audio.DialogButton;
import app.calculator.BaseWebDialog;
import app.calculator.DialogHandle;
import app.html.StringUtils;
import app.media.AppContext;

/**
 * Shows a MessageInfo as an HTML page built by MessagePage. The page reports a pressed button as
 * "button-<label>", a checkbox as "checkbox-checked-<n>" or "checkbox-unchecked-<n>", and its
 * height as "measure-height-<px>".
 */
public class MessageDialog extends BaseWebDialog implements DialogHandle {
    /**
     * Set only by newInstance and not saved with the fragment.
     */
    private MessageInfo info;

    public static MessageDialog newInstance(MessageInfo info) {
        MessageDialog dialog = new MessageDialog();
        dialog.info = info;
        return dialog;
    }

    @Override
    protected void onWindowReady() {
        AppContext app = getApp();
        // A dialog recreated by the system has lost its message, so it closes at once.
        if (info == null || app == null) {
            dismissAllowingStateLoss();
            return;
        }
        String html = app.getDataManager().createDownloader().buildPage(info.getTitle(), info.getText(), null,
                info.getButtons(), info.getProgressType());
        getWebView().loadHtml(html);
    }

    @Override
    protected String getBodyStyleKey() {
        return "body.message";
    }

    @Override
    protected void onPageLoaded() {
        // The page answers through openLink with a "measure-height-<px>" link.
        getWebView().evaluateJavascript("measureHeight();", null);
    }

    @Override
    protected void openLink(String url) {
        if (url.startsWith("button-")) {
            DialogButton button = DialogButton.fromLabel(url.substring("button-".length()));
            // Closes before the callback runs, as MessageCallback promises.
            dismiss();
            // A label that names no DialogButton gives null and is not reported.
            if (info.getCallback() != null && button != null) {
                info.getCallback().onButtonClicked(this, button);
            }
        } else if (url.startsWith("checkbox-")) {
            boolean checked = url.startsWith("checkbox-checked-");
            // The index is the text after the last '-': "checkbox-checked-3" gives 3.
            int index = StringUtils.toInt(url.substring(url.lastIndexOf('-') + 1));
            if (info.getCallback() != null) {
                info.getCallback().onItemSelected(this, index, checked);
            }
        } else if (url.startsWith("measure-height-")) {
            int height = StringUtils.toInt(url.substring("measure-height-".length()));
            Window window = getDialog() != null ? getDialog().getWindow() : null;
            // A height of zero or less leaves the window size unchanged.
            if (window != null && height > 0) {
                // The page measures in CSS pixels, which are density-independent.
                int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                        getResources().getDisplayMetrics());
                // Only the height follows the page; the width stays at getWindowWidth().
                window.setLayout(getWindowWidth(), pixels);
            }
        } else {
            // Any other link is handled by the base dialog.
            super.openLink(url);
        }
    }

    /**
     * Back on a message with one button ends it as that button does, so a refusal or an expiry
     * that closes the app closes it either way.
     */
    @Override
    protected void onClosed() {
        // With no buttons or several buttons, Back reports nothing.
        if (info != null && info.getCallback() != null && info.getButtons().size() == 1) {
            info.getCallback().onButtonClicked(this, info.getButtons().iterator().next());
        }
    }

    /**
     * Moves the progress bar to the given percent.
     */
    public void setProgress(int value) {
        // Before the web view exists, a progress update is dropped.
        if (getWebView() != null) {
            getWebView().evaluateJavascript("updateProgress(" + value + ");", null);
        }
    }
}
