/*
 * Lists fileset kinds, each with a name and a one-letter code; the static map holds both forms, so
 * fromKey resolves either one.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FilesetKind {
    // Kind (NONE|ASSETS|FOLDER|DOWNLOAD|FCBH)
    NONE("none", "n"),
    ASSETS("assets", "a"),
    FOLDER("folder", "f"),
    DOWNLOAD("download", "d"),
    FCBH("fcbh", "h");

    private static final Map lookup = new HashMap();

    static {
        for (FilesetKind m : EnumSet.allOf(FilesetKind.class)) {
            lookup.put(m.getName(), m);
            lookup.put(m.getCode(), m);
        }
    }

    private final String code;
    private final String name;

    FilesetKind(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Example: "d" and "download" both give DOWNLOAD; null or unknown keys give null rather than
     * NONE. MediaItem.getMediaType relies on the one-letter form.
     */
    public static FilesetKind fromKey(String key) {
        FilesetKind result = null;

        if (key != null) {
            result = (FilesetKind) lookup.get(key);
        }

        return result;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
