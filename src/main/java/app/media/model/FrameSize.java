package app.media.model;

/**
 * A video frame size in pixels; 0x0 means "not chosen", and the size is then taken from the
 * first image.
 */
public class FrameSize {
    private final int width;
    private final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height in pixels. */
    public int a() {
        return height;
    }

    /** The width in pixels. */
    public int b() {
        return width;
    }
}
