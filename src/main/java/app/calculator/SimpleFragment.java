package app.calculator;

import androidx.fragment.app.DialogFragment;

import app.media.AppContext;
import app.settings.ProjectSettingsBase;

/**
 * A fragment that can also be shown as a dialog.
 */
public abstract class SimpleFragment extends DialogFragment {

    /**
     * The settings of the running app; the fragment must be attached.
     */
    protected ProjectSettingsBase getSessionHost() {
        // requireActivity throws IllegalStateException when detached, and the cast assumes the
        // Application class is AppContext.
        AppContext app = (AppContext) requireActivity().getApplicationContext();
        return app.getSettings();
    }
}
