/*
 * Lists the two media kinds with their string values; isAudio and isVideo compare this constant by
 * identity, which works because each enum constant is a single instance.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MediaKind {
    AUDIO("audio"),
    VIDEO("video");

    private static final Map lookup = new HashMap();

    static {
        for (MediaKind m : EnumSet.allOf(MediaKind.class)) {
            lookup.put(m.getValue(), m);
        }
    }

    private final String value;

    MediaKind(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isAudio() {
        return this == AUDIO;
    }

    public boolean isVideo() {
        return this == VIDEO;
    }
}
