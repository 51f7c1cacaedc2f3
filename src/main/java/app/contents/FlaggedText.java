/*
 * Pairs a piece of text with an on/off flag, both fixed at construction.
 */
package app.contents;

public class FlaggedText {

    private final boolean enabled;
    private final String text;

    public FlaggedText(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
