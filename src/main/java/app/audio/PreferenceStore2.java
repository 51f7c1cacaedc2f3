/*
 * Holds six dialog-style text fields, each starting as an empty string. The setters shown turn a
 * null argument into an empty string, so these fields never hold null.
 */
package app.audio;

public class PreferenceStore2 {

    private String title = "";
    private String negativeLabel = "";
    private String body = "";
    private String positiveLabel = "";
    private String subtitle = "";
    private String neutralLabel = "";

    public void setPositiveLabel(String label) {

        // A null label is stored as "", so callers reading it later get an empty string rather
        // than null.
        if (label == null) {
            label = "";
        }

        positiveLabel = label;

    }

    public void setNeutralLabel(String label) {

        if (label == null) {
            label = "";
        }

        neutralLabel = label;

    }

    public void setTitle(String title) {

        if (title == null) {
            title = "";
        }

        this.title = title;

    }

    public void setBody(String body) {

        if (body == null) {
            body = "";
        }

        this.body = body;

    }

}
