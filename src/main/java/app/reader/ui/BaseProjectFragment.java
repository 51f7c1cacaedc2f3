/*
 * Base for web-page fragments that reach the app session and data manager through the host app.
 * The session is looked up on first use and cached in project.
 */
package app.reader.ui;

import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.calculator.WebPageFragment;
import app.scripture.BibleSession;

public class BaseProjectFragment extends WebPageFragment {

    /**
     * Subclasses may read this field directly. It stays null until getProject has found a session.
     */
    protected BibleSession project;

    protected BibleSession getProject() {
        if (project == null) {
            AssistantActivity parentApp = getAppContext();
            project = (parentApp != null) ? parentApp.getAppState() : null;
        }

        return project;
    }
    protected AssistantActivity getAppContext() {
        return (AssistantActivity)getHostApp();
    }

    /**
     * Returns the app's downloader as the DataManager, or null without a host app.
     */
    protected DataManager getLibraryService() {
        AssistantActivity app = (AssistantActivity)getAppContext();
        return (app != null) ? app.getDownloader() : null;
    }
}
