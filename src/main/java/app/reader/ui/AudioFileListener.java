package app.reader.ui;

import android.util.Log;

import app.audio.FilesetKind;
import audiodownload.AudioDownloadEvent;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.media.compose.AudioFileRequest;
import app.media.compose.PlaybackState;
import app.scripture.Binding;
import app.scripture.Document;
import viewer.FindCallback;

/**
 * Handles each outcome of finding the audio file for one item. Each ends in playback, a download,
 * or the toolbar back in paused.
 */
class AudioFileListener implements FindCallback {
    final AudioReaderFragment audioReader;
    final AudioItem item;

    AudioFileListener(final AudioReaderFragment audioReader, final AudioItem item) {
        this.audioReader = audioReader;
        this.item = item;
    }

    // There is no audio file for this request.
    // Show the user an error and give up.
    @Override
    public void onFileNotFound(final AudioFileRequest request) {
        audioReader.showAudioNotFound(request.getFileInfo().getPath());
        audioReader.updateAudioToolbar(PlaybackState.PAUSED);

        // Player info is cancelled only when the request carries one.
        if (request.hasPlayerInfo()) {
            request.getPlayerInfo().cancel();
        }
    }

    // The audio file needs to be downloaded.
    @Override
    public void onFileNeedsToBeDownloaded(final AudioFileRequest req) {
        Log.d("AB-Audio", "Find file #" + req.getId() + ": onFileNeedsToBeDownloaded");
        // The request passed in must be an AudioRequest.
        audioReader.requestPlayback((AudioRequest)req);
    }

    // The file was found. Go ahead and start playing it.
    @Override
    public void onFileFound(final AudioFileRequest request) {
        AudioReaderFragment.onNoteResult(audioReader, request);
    }

    // The file needs to be streamed; FCBH files that are not streamable are downloaded first.
    @Override
    public void onFileNeedsToBeStreamed(final AudioFileRequest request) {
        Log.d("AB-Audio", "Find file #" + request.getId() + ": onFileNeedsToBeStreamed");

        // The download event uses the active book, the current segment's book, the item's request
        // code and the file info. The original request is attached so DownloadCallback can resume
        // it.
        if (request.getSource().getKind() == FilesetKind.FCBH && !request.getFileInfo().isStreamable()) {
            DownloadCallback callback = new DownloadCallback(this, request);
            Document book = AudioReaderFragment.getActiveAudioItem(audioReader);
            Binding reference = AudioReaderFragment.getCurrentSegment(audioReader);
            AudioDownloadEvent request2 = new AudioDownloadEvent(book, reference.getBook(), item.getRequest().getCode(), request.getFileInfo());
            request2.setRequest(request);
            audioReader.getDisplayManager().download(request2, callback);
        }  else {
            // Streamable files and files of other kinds go straight to playback.
            onFileFound(request);
        }
    }
}
