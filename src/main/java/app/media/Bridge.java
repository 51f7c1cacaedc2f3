package app.media;

/**
 * Joins the application to the pages it serves; made once in onCreate, before initialize.
 */
public class Bridge {
    /**
     * Held for the bridge's whole life; one bridge exists per application.
     */
    private final AppContext app;

    public Bridge(AppContext app) {
        this.app = app;
    }
}
