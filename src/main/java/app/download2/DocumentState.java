package app.download2;

/**
 * The download state of a row on the downloads page.
 */
public enum DocumentState {
    /**
     * Every new DocumentItem starts in this state.
     */
    NOT_DOWNLOADED_YET,
    DOWNLOAD_PENDING,
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOAD_NOT_REQUIRED
}
