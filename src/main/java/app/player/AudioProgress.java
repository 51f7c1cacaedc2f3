package app.player;

import android.content.Context;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The seek bar of the audio bar. Its listener hears only the changes the user makes, not the
 * progress set while playing.
 */
public class AudioProgress extends AppCompatSeekBar {

    public AudioProgress(Context context) {
        super(context);
    }

    /**
     * Wraps the listener in a SeekBar listener, which replaces any listener set before.
     */
    public void setOnSeekBarChangeListener(final ProgressChangeListener listener) {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code reports fromUser false and is dropped, so updating the
                // bar while playing does not seek.
                if (fromUser) {
                    listener.onProgressChanged(AudioProgress.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public interface ProgressChangeListener {
        void onProgressChanged(AudioProgress progress, int position);
    }
}
