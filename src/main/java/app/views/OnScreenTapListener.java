package app.views;

/**
 * Told about taps on the reading page that are not on a link.
 */
public interface OnScreenTapListener {
    /**
     * Only the kind of tap is reported, with no position.
     */
    void onScreenTap();

    void onScreenDoubleTap();
}
