package app.calculator;

import app.audio.DialogButton;

import fragments.MessageInfo;

import java.util.EnumSet;

/**
 * A message for a MessageDialog whose listener is told of the dialog as a DialogHandle.
 */
public class ProgressDialog extends MessageInfo {

    public ProgressDialog(String title, String message) {
        super(title, message);
    }

    public ProgressDialog() {
        this("", "");
    }

    public void setListener(DialogListener listener) {
        // Stored through setCallback, so DialogListener's defaults turn MessageDialog callbacks
        // into DialogHandle ones.
        setCallback(listener);
    }

    /**
     * Makes the message a question answered with yes or no.
     */
    public void prepare() {
        setButtons(EnumSet.of(DialogButton.YES, DialogButton.NO));
    }
}
