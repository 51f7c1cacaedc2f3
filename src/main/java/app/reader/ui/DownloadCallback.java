package app.reader.ui;

import app.download.base.ChapterDownloadItem;
import app.ui.ModeChangeListener;
import app.media.compose.AudioFileRequest;
import app.media.compose.PlaybackState;

/**
 * Ties a download to the request and listener that asked for it. Completion resumes that same
 * request.
 */
class DownloadCallback implements ModeChangeListener {
    final AudioFileRequest request;
    final AudioFileListener listener;

    DownloadCallback(final AudioFileListener listener, final AudioFileRequest request) {
        this.listener = listener;
        this.request = request;
    }

    // There was an error downloading the audio files. Alert the user
    // and give up.
    @Override
    public void onItemAdded(ChapterDownloadItem event) {
        AudioReaderFragment audioReader = listener.audioReader;
        audioReader.hideProgress();
        audioReader.showAudioLocationFailed();
        // After a failed download the toolbar goes back to paused.
        PlaybackState state = PlaybackState.PAUSED;
        audioReader.updateAudioToolbar(state);
    }

    // A download has completed, so continue.
    @Override
    public void onItemRemoved(ChapterDownloadItem event) {
        // The downloaded file then follows the same path as a file found locally.
        listener.onFound(request);
    }
}
