package media;

import app.documents.Document;

import java.util.ArrayList;

/**
 * The documents of the app definition, in file order.
 */
public class MediaManager extends ArrayList<Document> {

    /**
     * Returns the first document with this file name, or null.
     */
    public Document findDocument(String filename) {
        for (Document document : this) {
            // The name must match exactly, case included, and each document needs a non-null file
            // name.
            if (document.getFilename().equals(filename)) {
                return document;
            }
        }
        // Also returned for an empty list.
        return null;
    }
}
