package app.media;

/**
 * Holds the latest window insets the screens have applied: the start and end insets (system bars
 * or display cutout, whichever is larger) and the bottom inset of the system bars.
 */
public class InsetsHandler {
    private int startInset;
    private int endInset;
    private int bottomInset;

    /**
     * Each call replaces all three values. Before the first call all three are 0.
     */
    public void setInsets(int startInset, int endInset, int bottomInset) {
        this.startInset = startInset;
        this.endInset = endInset;
        this.bottomInset = bottomInset;
    }
}
