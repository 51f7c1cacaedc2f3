package app.media.compose;

import app.player.ProgressListener;

/**
 * Looks for the local file of a requested audio or video item. Each method returns the path of
 * the file found, or null. The listener, when not null, is told while the search goes on.
 */
public interface AudioPathResolver {
    String findAudio(AudioFileRequest request, ProgressListener listener);

    String findVideo(AudioFileRequest request, ProgressListener listener);
}
