package app.reader.ui;

import android.util.Log;

import app.audio.FilesetKind;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.download.base.ChapterDownloadItem;
import app.media.compose.AudioFileRequest;
import app.media.compose.PlaybackState;
import app.scripture.Binding;
import app.scripture.Document;
import app.player.FindCallback;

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
    public void onNotFound(final AudioFileRequest request) {
        audioReader.showAudioNotFound(request.getItem().getUrl());
        audioReader.updateAudioToolbar(PlaybackState.PAUSED);

        // The retry action is cancelled only when the request carries one.
        if (request.hasPlayerInfo()) {
            request.setRetryAction(null);
        }
    }

    // The audio file needs to be downloaded.
    @Override
    public void onDownloadRequired(final AudioFileRequest req) {
        Log.d("AB-Audio", "Find file #" + req.getRequestId() + ": onFileNeedsToBeDownloaded");
        // The request passed in must be an AudioRequest.
        audioReader.downloadAudioFile((AudioRequest)req);
    }

    // The file was found. Go ahead and start playing it.
    @Override
    public void onFound(final AudioFileRequest request) {
        audioReader.onAudioFileFound(request);
    }

    // The file can be streamed; an FCBH file whose URL is not fetched yet gets it from the server
    // first.
    @Override
    public void onMissing(final AudioFileRequest request) {
        Log.d("AB-Audio", "Find file #" + request.getRequestId() + ": onFileNeedsToBeStreamed");

        // The download event uses the primary document, the current frame's book, the chapter of
        // the item's segment and the media item. The original request is attached so DownloadCallback can resume
        // it.
        if (request.getVariant().getKind() == FilesetKind.FCBH && !request.getItem().hasCategory()) {
            DownloadCallback callback = new DownloadCallback(this, request);
            Document book = audioReader.getPrimaryLocation();
            Binding reference = audioReader.getCurrentFrame();
            ChapterDownloadItem request2 = new ChapterDownloadItem(book, reference.getBook(), item.getSegment().getIndex(), request.getItem());
            request2.setRequest(request);
            audioReader.getDownloader().fetchDownloadUrl(request2, callback);
        }  else {
            // Files with a URL and files of other kinds go straight to playback.
            onFound(request);
        }
    }
}
