package app.player;

import app.video.VideoItem;

/**
 * The outcome of a video download: the video, whether it succeeded, and whether the user asked
 * for it.
 */
public class DownloadResult {
    /**
     * All fields are final, so a result never changes after it is built.
     */
    private final VideoItem video;
    private final boolean successful;
    private final boolean userInitiated;

    public DownloadResult(VideoItem video, boolean successful, boolean userInitiated) {
        this.video = video;
        this.successful = successful;
        this.userInitiated = userInitiated;
    }

    public VideoItem getVideo() {
        return video;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }
}
