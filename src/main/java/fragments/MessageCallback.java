package fragments;

import app.audio.DialogButton;

/**
 * Told what the user does in a MessageDialog. The dialog closes itself before a button is
 * reported.
 */
public interface MessageCallback {
    /**
     * By default a checkbox change is ignored; override this to react to it.
     */
    default void onItemSelected(MessageDialog fragment, int index, boolean checked) {
        MessageCallbackDefaults.onItemSelected(this, fragment, index, checked);
    }

    /**
     * Also called when Back closes a message that has exactly one button.
     */
    void onButtonClicked(MessageDialog fragment, DialogButton button);
}
