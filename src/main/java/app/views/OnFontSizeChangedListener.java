package app.views;

/**
 * Told when the reader changes the font size with a pinch.
 */
public interface OnFontSizeChangedListener {
    /**
     * Carries no value, so the listener must read the new size itself.
     */
    void onFontSizeChanged();
}
