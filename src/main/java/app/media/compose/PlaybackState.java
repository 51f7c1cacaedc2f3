package app.media.compose;

/**
 * The constants are declared in a fixed order, so reordering them changes the values returned by
 * ordinal().
 */
public enum PlaybackState {
    OFF,

    PLAYING,

    PAUSED,

    // When the media player is preparing the audio resource
    PREPARING,

    NO_AUDIO

}
