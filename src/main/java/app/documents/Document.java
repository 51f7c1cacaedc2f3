package app.documents;

/**
 * A document file listed in the app definition, with its title. The file name is kept as given,
 * together with the flag that tells whether it is stored obfuscated.
 */
public class Document {
    /**
     * The title and file name start empty, not null, so the getters give null only if a setter was
     * given null.
     */
    private String filename = "";
    private boolean obfuscated;
    private String title = "";

    public String getFilename() {
        return filename;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public void setFilename(String filename, boolean obfuscated) {
        this.filename = filename;
        this.obfuscated = obfuscated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
