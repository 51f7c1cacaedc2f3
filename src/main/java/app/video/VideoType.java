package app.video;

/**
 * Where a video is played from; the CSS name gives the "video-..." class of its container.
 */
public enum VideoType {
    YOUTUBE("youtube"),
    VIMEO("vimeo"),
    DAILY_MOTION("dailymotion"),
    JESUS("jesus"),
    GOSPEL_FILM("gospel-film"),
    /**
     * getType matches these names against the src attribute ignoring case, so each name is also a
     * valid src value.
     */
    HLS_PLAYLIST("hls"),
    MP4("mp4"),
    OTHER("other"),
    NONE("none");

    private final String cssName;

    VideoType(String cssName) {
        this.cssName = cssName;
    }

    public String getCssName() {
        return cssName;
    }
}
