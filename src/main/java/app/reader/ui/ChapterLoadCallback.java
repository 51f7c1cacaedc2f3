package app.reader.ui;

import app.callbacks.FindCallback;
import app.media.compose.AudioFileRequest;
import app.scripture.Segment;

/**
 * Drives loading a chapter's audio file: it either loads the file now or waits for it to become
 * available.
 */
class ChapterLoadCallback implements FindCallback {

    final ReaderFragment owner;
    final Segment segment;
    final int index;

    ChapterLoadCallback(ReaderFragment owner, Segment segment, int index) {
        this.owner = owner;
        this.segment = segment;
        this.index = index;
    }

    @Override
    public void onFileMissing(AudioFileRequest request) {
        owner.hideProgress();
        // Continue loading once the file becomes available
        DeferredActionCallback dac = new DeferredActionCallback(this, request);
        request.setFileReadyListener(dac);
        ReaderFragment.showFilePending(owner);
    }

    @Override
    public void onFileError(AudioFileRequest request) {
        owner.hideProgress();
        owner.showMessage(request.getFileInfo().getMessage());
    }

    @Override
    public void onFileFound(AudioFileRequest request) {
        String path = request.getFileInfo().getPath();
        ReaderFragment.loadChapterFile(owner, segment, path, index);
    }

    @Override
    public void onFileNotReady(AudioFileRequest request) {
        // A file that is not ready yet is handled the same way as a missing one: wait and then
        // retry.
        onFileMissing(request);
    }
}
