package app.media.encoder;

/**
 * How much encoding quality is traded for speed.
 */
public enum EncodingSpeed {
    VERY_FAST
}
