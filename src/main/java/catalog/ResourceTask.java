package catalog;

import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.scripture.BibleSession;

/**
 * Page builder for the collection screens (DataManager.createCollectionTask).
 */
public class ResourceTask extends HtmlBuilder {

    public ResourceTask(BibleSession session) {
        // Pages are always built in the APP output format.
        super(session, OutputFormat.APP);
    }
}
