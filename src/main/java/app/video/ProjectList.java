package app.video;

import java.util.ArrayList;

/**
 * The videos of the app definition, in file order.
 */
public class ProjectList extends ArrayList<VideoItem> {

    /**
     * Appends a blank video at the end, keeping file order, and returns it for the caller to fill.
     */
    public VideoItem addNew() {
        VideoItem video = new VideoItem();
        add(video);
        return video;
    }

    /**
     * The video with the given id or online address, or null.
     */
    public VideoItem findVideo(String name) {
        // name must not be null. The first match in file order wins; the id is checked before the
        // online address.
        for (VideoItem video : this) {
            if (name.equals(video.getId()) || name.equals(video.getOnlineUrl())) {
                return video;
            }
        }
        return null;
    }

    /**
     * True when an HLS playlist is among the videos, so the page needs hls.js.
     */
    public boolean isAvailable() {
        for (VideoItem video : this) {
            if (video.getType() == VideoType.HLS_PLAYLIST) {
                return true;
            }
        }
        return false;
    }
}
