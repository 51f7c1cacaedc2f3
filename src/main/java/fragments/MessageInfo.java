/*
 * Holds the content and options of one message. Title and text are fixed at construction; buttons,
 * progress type, callback and the log flag are set afterwards and start as no buttons, no progress
 * bar, no callback and no logging.
 */
package fragments;

import app.audio.DialogButton;
import app.audio.ProgressType;
import app.html.StringUtils;

import java.util.EnumSet;

/**
 * What a MessageDialog shows: title, text, buttons and progress bar, and who is told of the
 * user's choice.
 */
public class MessageInfo {
    private final String title;
    private final String text;
    /**
     * Starts as an empty set rather than null, so callers may iterate over it or add to it without
     * a check.
     */
    private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
    private ProgressType progressType = ProgressType.NONE;
    private MessageCallback callback;
    private boolean shouldLog;

    public MessageInfo(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public String getText() {
        return text;
    }

    public EnumSet<DialogButton> getButtons() {
        return buttons;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes to that set show in the message;
     * passing null replaces the empty default.
     */
    public void setButtons(EnumSet<DialogButton> buttons) {
        this.buttons = buttons;
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    public MessageCallback getCallback() {
        return callback;
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Whether the message is also written to the log when shown.
     */
    public boolean shouldLog() {
        return shouldLog;
    }

    public void setShouldLog(boolean shouldLog) {
        this.shouldLog = shouldLog;
    }
}
