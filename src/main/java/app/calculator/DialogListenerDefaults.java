package app.calculator;

/**
 * What a DialogListener does by default: a ticked or cleared checkbox needs no answer.
 */
public final class DialogListenerDefaults {
    private DialogListenerDefaults() {
    }

    /**
     * Ignores all its arguments; a listener that needs checkbox changes overrides onCheckChanged.
     */
    public static void onCheckChanged(DialogListener listener, DialogHandle dialog, int which, boolean checked) {
    }
}
