package app.media.model;

import java.util.ArrayList;

/**
 * The images of a slideshow in playback order, each with how long it is shown.
 */
public class ClipList extends ArrayList<ClipList.Clip> {

    public static class Clip {
        private final String imagePath;
        private final long durationMs;

        public Clip(String imagePath, long durationMs) {
            this.imagePath = imagePath;
            this.durationMs = durationMs;
        }

        /** How long the image is shown, in milliseconds. */
        public long a() {
            return durationMs;
        }

        /** The path of the image file. */
        public String b() {
            return imagePath;
        }
    }

    public void addImageFrame(String imagePath, long durationMs) {
        add(new Clip(imagePath, durationMs));
    }

    /**
     * An image with no duration of its own: a single image is shown for the whole audio.
     */
    public void addImage(String imagePath) {
        addImageFrame(imagePath, 0);
    }
}
