package resources;

import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.scripture.BibleSession;

/**
 * Page builder handed out by DataManager.createSyncTask.
 */
public class SyncTask extends HtmlBuilder {

    public SyncTask(BibleSession session) {
        // Pages built by this task are always in the APP output format.
        super(session, OutputFormat.APP);
    }
}
