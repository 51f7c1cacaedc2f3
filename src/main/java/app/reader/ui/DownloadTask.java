package app.reader.ui;

import app.calculator.AudioBaseFragment;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioPathResolver;
import app.player.FindCallback;

/**
 * Searches the fileset folders of the downloader for a requested file that is not known to be on
 * the device.
 */
class DownloadTask extends AudioBaseFragment.FindFileTask {
    private final AudioPathResolver fileSource;

    DownloadTask(BaseReaderFragment fragment, AudioFileRequest request, FindCallback callback) {
        // FindFileTask is an inner class of AudioBaseFragment, so the fragment is passed as its
        // enclosing instance.
        fragment.super(request, callback);
        // Captured once here, so the downloader must exist when the task is made.
        this.fileSource = fragment.getDownloader().getStorage();
    }

    @Override
    protected AudioPathResolver getFileSource() {
        return fileSource;
    }
}
