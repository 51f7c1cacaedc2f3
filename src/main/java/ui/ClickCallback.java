package ui;

/**
 * Told when the user confirms a message.
 */
public interface ClickCallback {
    /**
     * Takes no arguments. Only the confirmation itself is reported.
     */
    void onClick();
}
