package app.scripture;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How a book's audio is split into files: not set, one file for the whole book, or one file per
 * phrase.
 */
public enum FileMode {
    NONE("none"),
    SINGLE_FILE("single-file"),
    FILE_PER_PHRASE("file-per-phrase");

    /**
     * Maps each mode's text to the mode. It is filled when the class loads, once all constants
     * exist.
     */
    private static final Map byValue = new HashMap();
    private final String value;

    static {
        for (FileMode mode : EnumSet.allOf(FileMode.class)) {
            byValue.put(mode.getValue(), mode);
        }
    }

    FileMode(String value) {
        this.value = value;
    }

    /**
     * Null and unknown values give NONE, so a book keeps the unset mode.
     */
    public static FileMode fromValue(String value) {
        // Case-sensitive, so "Single-File" gives NONE.
        FileMode mode = value != null ? (FileMode) byValue.get(value) : null;
        return mode != null ? mode : NONE;
    }

    public String getValue() {
        return value;
    }
}
