package app.download;

import android.view.View;

import app.media.compose.AudioService;
import app.scripture.BookDocument;

/**
 * The host activity of the reader screens, told of the audio bar's buttons and asked to play a
 * short audio file.
 */
public interface AudioEventListener {
    void onPlayClicked();

    void onPauseClicked();

    void onBookChanged(BookDocument book);

    void onShowAudioSettingsMenu(View anchor);

    void onIconClicked();

    /**
     * Plays a file outside the reader's playlist, with its own completion listener.
     */
    void playAudio(String audio, AudioService.CompletionListener listener);
}
