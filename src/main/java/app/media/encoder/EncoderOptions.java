package app.media.encoder;

/**
 * Codec choices for a compose request.
 */
public class EncoderOptions {
    private String audioCodec;
    private String videoCodec;
    private String pixelFormat;
    private EncodingSpeed speed;
    private boolean verseAudioOnly;

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setPixelFormat(String pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setSpeed(EncodingSpeed speed) {
        this.speed = speed;
    }

    public void setVerseAudioOnly(boolean verseAudioOnly) {
        this.verseAudioOnly = verseAudioOnly;
    }
}
