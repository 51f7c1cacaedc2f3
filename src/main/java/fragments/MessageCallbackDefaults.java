package fragments;

/**
 * What a MessageCallback does by default: a ticked or cleared checkbox needs no answer.
 */
public final class MessageCallbackDefaults {
    /**
     * Holds only static methods and has no instances.
     */
    private MessageCallbackDefaults() {
    }

    /**
     * Does nothing, so a checkbox change needs no answer.
     */
    public static void onItemSelected(MessageCallback callback, MessageDialog fragment, int index, boolean checked) {
    }
}
