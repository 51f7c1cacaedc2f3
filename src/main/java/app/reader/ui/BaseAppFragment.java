/*
 * Base fragment that finds the app's session and audio tracker through the application context.
 * The session is looked up on first use and then cached.
 */
package app.reader.ui;

import android.content.Context;

import app.datamanager.AssistantActivity;
import app.calculator.SimpleFragment;
import app.download.AudioController;
import app.scripture.BibleSession;

abstract public class BaseAppFragment extends SimpleFragment {
    private BibleSession bibleSession;

    protected BibleSession getProject() {
        // Only a non-null session is cached, so a null result is looked up again on the next call.
        if (bibleSession == null) {
            AssistantActivity parentApp = getAppContext();
            bibleSession = (parentApp != null) ? parentApp.getAppState() : null;
        }

        return bibleSession;
    }

    protected AssistantActivity getAppContext() {
        // Needs an attached activity; getActivity() must not be null.
        Context context = getActivity().getApplicationContext();
        return (AssistantActivity) context;
    }

    AudioController getContentHelper() {
        AssistantActivity app = getAppContext();
        return (app != null) ? app.getTracker() : null;
    }
}
