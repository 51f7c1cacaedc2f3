package app.audio;

import app.video.VideoItem;

/**
 * A video to download and the fileset it comes from.
 */
public class VideoDownloadRequest {
    /**
     * Both fields are fixed at construction, and neither is checked for null.
     */
    private final FilesetVariant fileset;
    private final VideoItem video;

    public VideoDownloadRequest(FilesetVariant fileset, VideoItem video) {
        this.fileset = fileset;
        this.video = video;
    }

    public FilesetVariant getFileset() {
        return fileset;
    }

    public VideoItem getVideo() {
        return video;
    }
}
