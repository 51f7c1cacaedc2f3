package app.media.compose;

import app.settings.ProjectSettingsBase;

import android.content.Context;

/**
 * Creates the audio players of the app and keeps the listener for their notification actions.
 */
public class PlaybackController {
    private final ProjectSettingsBase settings;
    private PathListener listener;

    public PlaybackController(ProjectSettingsBase settings) {
        this.settings = settings;
    }

    public AudioService createPlayer(Context context) {
        return new AudioService(context);
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }
}
