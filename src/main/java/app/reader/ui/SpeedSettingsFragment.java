package app.reader.ui;

import fragments.SettingsFragment;
import app.field.FieldList;
import app.media.compose.AudioService;

/**
 * Settings page that hides the audio speed option when it is unsupported
 */
public class SpeedSettingsFragment extends SettingsFragment {

    /**
     * Removes the audio speed item when the audio service reports no support
     */
    @Override
    protected void prepareItems () {
        FieldList list = getSettingList();
        // The audio-speed item is removed whenever the audio service reports no support.
        if ( !AudioService.isSupported()) {
            list.removeByName("audio-speed");
        }
    }
}
