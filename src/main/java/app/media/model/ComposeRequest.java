package app.media.model;

import app.media.encoder.EncoderOptions;

import java.io.File;

/**
 * What to compose: the input audio file, the output file, the verse range with its start and end
 * times, and for a slideshow the images and frame size.
 */
public class ComposeRequest {
    private String input;
    private String outputFile;
    private String name;
    private String startVerse;
    private String endVerse;
    private long startTime;
    private long endTime;
    private final EncoderOptions options = new EncoderOptions();
    private final ClipList images = new ClipList();
    private final FrameSize frameSize = new FrameSize(0, 0);

    /** The audio file the clip or slideshow is made from. */
    public void setInputFolder(String input) {
        this.input = input;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartVerse(String startVerse) {
        this.startVerse = startVerse;
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = endVerse;
    }

    /** Start of the clip in milliseconds. */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** End of the clip in milliseconds. */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public EncoderOptions getOptions() {
        return options;
    }

    public ClipList getImages() {
        return images;
    }

    /**
     * Called once the input and output are set: a request without a name is named after its
     * output file.
     */
    public void initialize() {
        if (name == null && outputFile != null) {
            name = new File(outputFile).getName();
        }
    }

    /** The end verse label. */
    public String a() {
        return endVerse;
    }

    /** The end time in milliseconds. */
    public long b() {
        return endTime;
    }

    /** The slideshow images. */
    public ClipList c() {
        return images;
    }

    /** The input audio file path. */
    public String d() {
        return input;
    }

    /** The output file path. */
    public String f() {
        return outputFile;
    }

    /** The start verse label. */
    public String g() {
        return startVerse;
    }

    /** The start time in milliseconds. */
    public long h() {
        return startTime;
    }

    /** The requested frame size; 0x0 takes the size of the first image. */
    public FrameSize i() {
        return frameSize;
    }

    /** True when there is at least one image. */
    public boolean j() {
        return !images.isEmpty();
    }

    /** True when there is exactly one image. */
    public boolean m() {
        return images.size() == 1;
    }
}
