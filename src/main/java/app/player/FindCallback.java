package app.player;

import app.media.compose.AudioFileRequest;

/**
 * Told how the search for a requested audio or video file ended.
 */
public interface FindCallback {
    /** The file was found in a local folder. */
    void onFound(AudioFileRequest request);

    /** The file is nowhere to be had. */
    void onNotFound(AudioFileRequest request);

    /** The file is not in a local folder, but its fileset allows streaming it. */
    void onMissing(AudioFileRequest request);

    /** The file is not in a local folder and must be downloaded before it can play. */
    void onDownloadRequired(AudioFileRequest request);
}
