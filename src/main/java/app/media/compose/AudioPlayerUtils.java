/*
 * Static helper that pairs playback callbacks and a service with an error code and message.
 */
package app.media.compose;

public abstract class AudioPlayerUtils {
    public static void dispatchError(final AudioService.PlaybackCallbacks callbacks, final AudioService audioService, final int errorCode, final String errorMessage) {
    }
}
