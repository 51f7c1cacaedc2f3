package app.widgets;

/**
 * Told when the reading position changes, with a PositionMode code or a delay in milliseconds.
 */
public interface PositionListener {
    void onPositionChanged(int mode);
}
