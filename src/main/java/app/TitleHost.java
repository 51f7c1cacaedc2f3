package app;

/**
 * A host activity that shows the title of the screen in front.
 */
public interface TitleHost {
    /**
     * Called with the title of the screen now in front.
     */
    void setScreenTitle(String title);
}
