package app.video;

import app.audio.SettingList;
import app.html.StringUtils;
import app.image.ImageExtras;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A video of the app definition: its id, where it comes from (a file or an online address), its
 * size, title, thumbnail and the places in the text where it appears.
 */
public class VideoItem {
    /**
     * Final, so placements are added to this list in place and never replaced.
     */
    private final ImageExtras placements = new ImageExtras();
    private String id;
    private String source;
    private int width;
    private int height;
    private String filename;
    private String title;
    private String thumbnail;
    private String onlineUrl;
    private int thumbnailFrame;
    private String filesetId;
    private String localPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

    public void setOnlineUrl(String onlineUrl) {
        this.onlineUrl = onlineUrl;
    }

    public int getThumbnailFrame() {
        return thumbnailFrame;
    }

    public void setThumbnailFrame(int thumbnailFrame) {
        this.thumbnailFrame = thumbnailFrame;
    }

    /**
     * The fileset a video file is played or downloaded from.
     */
    public String getFilesetId() {
        return filesetId;
    }

    public void setFilesetId(String filesetId) {
        this.filesetId = filesetId;
    }

    /**
     * Where the downloaded file is kept: a file path or a content:// address.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isDownloaded() {
        return StringUtils.isNotEmpty(localPath);
    }

    public ImageExtras getPlacements() {
        return placements;
    }

    public boolean hasUrl() {
        return StringUtils.isNotEmpty(onlineUrl);
    }

    public boolean hasLocalFile() {
        return StringUtils.isNotEmpty(filename);
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    /**
     * A video can be shown when it has an online address or a file.
     */
    public boolean isEnabled() {
        return hasUrl() || hasLocalFile();
    }

    /**
     * An online MP4 file is played directly rather than through an embedded player.
     */
    public boolean isFileUrl() {
        // Goes through getType, so a src attribute of "mp4" also counts, with or without an
        // address.
        return getType() == VideoType.MP4;
    }

    /**
     * The source named by the src attribute, such as "youtube"; else the kind of the online
     * address; NONE without one.
     */
    public VideoType getType() {
        // The src attribute wins over the address: a source matching a CSS name, ignoring case,
        // decides the type whatever the address is. A null source matches nothing.
        for (VideoType type : VideoType.values()) {
            if (type.getCssName().equalsIgnoreCase(source)) {
                return type;
            }
        }
        if (!hasUrl()) {
            return VideoType.NONE;
        }
        // Checked in this order, so a YouTube address that contains ".m3u8" is still YOUTUBE. Only
        // an address ending in .mp4 is MP4; "clip.mp4?t=1" falls to OTHER.
        String url = onlineUrl.toLowerCase();
        if (url.contains("youtube.com") || url.contains("youtu.be")) {
            return VideoType.YOUTUBE;
        } else if (url.contains("vimeo.com")) {
            return VideoType.VIMEO;
        } else if (url.contains("dailymotion.com")) {
            return VideoType.DAILY_MOTION;
        } else if (url.contains(".m3u8")) {
            return VideoType.HLS_PLAYLIST;
        } else if (url.endsWith(".mp4")) {
            return VideoType.MP4;
        }
        return VideoType.OTHER;
    }

    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/)([\\w-]+)");
    private static final Pattern VIMEO_ID = Pattern.compile("vimeo\\.com/(?:video/)?(\\d+)");

    /**
     * The embedded-player address of a YouTube or Vimeo video, started at once when autoplay is
     * set; YouTube follows the "video-allow-fullscreen" and "video-youtube-related-same-channel"
     * settings. Other addresses are returned as they are.
     */
    public static String getVideoUrl(String url, boolean autoplay, SettingList settings) {
        // url must not be null, and settings must not be null for YouTube addresses.
        Matcher matcher = YOUTUBE_ID.matcher(url);
        if (url.contains("youtu") && matcher.find()) {
            // fs=0 hides the full-screen button when full screen is not allowed; rel=0 keeps
            // related videos to the same channel.
            return "https://www.youtube.com/embed/" + matcher.group(1) + "?autoplay=" + (autoplay ? 1 : 0)
                    + (settings.getBoolean("video-allow-fullscreen") ? "" : "&fs=0")
                    + (settings.getBoolean("video-youtube-related-same-channel") ? "&rel=0" : "");
        }
        // Takes vimeo.com/123 and vimeo.com/video/123 alike; both give player.vimeo.com/video/123.
        matcher = VIMEO_ID.matcher(url);
        if (matcher.find()) {
            return "https://player.vimeo.com/video/" + matcher.group(1) + "?autoplay=" + (autoplay ? 1 : 0);
        }
        // Other addresses, including Vimeo ones without a numeric id, are returned unchanged.
        return url;
    }
}
