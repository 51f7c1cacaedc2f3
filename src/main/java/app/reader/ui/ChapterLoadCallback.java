/*
 * Handles the outcome of looking up the audio file for one chapter segment on behalf of the owning
 * fragment. A found file is loaded through the owner with the stored segment and index. A missing
 * or not-yet-downloaded file hides progress, registers a DeferredActionCallback as the request's
 * retry action and shows a pending notice. A file that can't be found shows its file name.
 */
package app.reader.ui;

import app.media.compose.AudioFileRequest;
import app.player.FindCallback;
import app.scripture.Segment;

class ChapterLoadCallback implements FindCallback {

    final BaseReaderFragment owner;
    final Segment segment;
    final int index;

    ChapterLoadCallback(BaseReaderFragment owner, Segment segment, int index) {
        this.owner = owner;
        this.segment = segment;
        this.index = index;
    }

    @Override
    public void onDownloadRequired(AudioFileRequest request) {
        owner.hideProgress();
        // Continue loading once the file becomes available
        DeferredActionCallback dac = new DeferredActionCallback(this, request);
        request.setRetryAction(dac);
        BaseReaderFragment.showFilePending(owner);
    }

    @Override
    public void onNotFound(AudioFileRequest request) {
        owner.hideProgress();
        owner.showMessage(request.getItem().getFileName());
    }

    @Override
    public void onFound(AudioFileRequest request) {
        String path = request.getItem().getUrl();
        BaseReaderFragment.loadChapterFile(owner, segment, path, index);
    }

    @Override
    public void onMissing(AudioFileRequest request) {
        // Missing is treated exactly like download required, so it gets the same deferred retry.
        onDownloadRequired(request);
    }
}
