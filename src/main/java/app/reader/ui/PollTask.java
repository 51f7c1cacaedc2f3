/*
 * Timer task that polls the audio controller. Each run posts a progress update to the main thread.
 * Once nothing is pending, it stops its timer and posts the fragment's finish handlers, the second
 * of them 100 ms after the first.
 */
package app.reader.ui;

import android.os.Handler;
import android.os.Looper;

import app.download.AudioController;

import java.util.Timer;
import java.util.TimerTask;

class PollTask extends TimerTask {
    final AudioReaderFragment audioReader;
    final Timer timer;

    PollTask(final AudioReaderFragment audioReader, final Timer timer) {
        this.audioReader = audioReader;
        this.timer = timer;
    }

    @Override
    public void run() {
        final AudioController helper = audioReader.getAudioController();
        // run executes on the timer's thread, so all UI work is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(helper::updateProgress);
        if (helper.getPendingCount() == 0) {
            // Cancel and purge stop further runs and drop the queued tasks.
            timer.cancel();
            timer.purge();

            handler.post(() -> AudioReaderFragment.onPollFinished(audioReader));

            handler.postDelayed(() -> AudioReaderFragment.afterPollFinished(audioReader), 100);
        }
    }
}
