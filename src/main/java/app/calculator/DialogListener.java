/*
 * Routes MessageDialog callbacks to DialogHandle methods: selections reach onCheckChanged, a no-op
 * by default; clicks reach the abstract onButtonClicked.
 */
package app.calculator;

import app.audio.DialogButton;

import fragments.MessageCallback;
import fragments.MessageDialog;

/**
 * A MessageCallback that is told of the dialog as a DialogHandle.
 */
public interface DialogListener extends MessageCallback {
    default void onCheckChanged(DialogHandle dialog, int which, boolean checked) {
        DialogListenerDefaults.onCheckChanged(this, dialog, which, checked);
    }

    void onButtonClicked(DialogHandle dialog, DialogButton button);

    @Override
    default void onItemSelected(MessageDialog fragment, int index, boolean checked) {
        onCheckChanged(fragment, index, checked);
    }

    @Override
    default void onButtonClicked(MessageDialog fragment, DialogButton button) {
        // The cast selects the DialogHandle overload; without it the call would resolve to this
        // method and recurse.
        onButtonClicked((DialogHandle) fragment, button);
    }
}
