/*
 * Retry action for an audio request: once the file is available, it prepares the chapter at the
 * parent's index, then resumes loading through the parent's onFound with the same request.
 */
package app.reader.ui;

import app.media.compose.AudioFileRequest;
import app.player.Action;

class DeferredActionCallback implements Action {
    final ChapterLoadCallback parent;
    final AudioFileRequest request;

    DeferredActionCallback(ChapterLoadCallback parent, AudioFileRequest request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public void onComplete() {
        BaseReaderFragment.prepareChapter(parent.owner, parent.index);
        parent.onFound(request);
    }
}
