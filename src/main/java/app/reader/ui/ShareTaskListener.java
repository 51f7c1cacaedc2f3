/*
 * Playback callbacks for playing a contents item. When the service is prepared,
 * ContentsFragment.finishShare starts the task. Errors go to AudioPlayerUtils.dispatchError.
 */
package app.reader.ui;

import app.media.compose.AudioPlayerUtils;
import app.media.compose.AudioService;

public final class ShareTaskListener implements AudioService.PlaybackCallbacks {
    public final AudioService task;

    public ShareTaskListener(final AudioService task) {
        this.task = task;
    }

    @Override
    public final void onPrepared(final AudioService service) {
        ContentsFragment.finishShare(this.task, service);
    }

    @Override
    public void onError(final AudioService playback, final int what, final String msg) {
        AudioPlayerUtils.dispatchError(this, playback, what, msg);
    }
}
