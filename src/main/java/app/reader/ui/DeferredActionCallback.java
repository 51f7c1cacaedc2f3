package app.reader.ui;

import app.callbacks.FileReadyListener;
import app.media.compose.AudioFileRequest;

/**
 * Resumes a chapter load that was waiting on a file.
 */
class DeferredActionCallback implements FileReadyListener {
    final ChapterLoadCallback parent;
    final AudioFileRequest request;

    DeferredActionCallback(ChapterLoadCallback parent, AudioFileRequest request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public void onFileReady() {
        // The chapter is prepared again before the file is loaded, because the progress state was
        // cleared while waiting.
        ReaderFragment.prepareChapter(parent.owner, parent.index);
        parent.onFileFound(request);
    }
}
