/*
 * Playback modes, each tied to a short text key. A static map is filled once at class load so that
 * fromKey can turn a stored key back into its mode.
 */
package app.scripture;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio playback mode.
 */
public enum PlayMode {
    NONE("none"),
    CONTINUE_FROM_PREVIOUS("continue"),
    PLAY_FILE("play");

    private final String key;
    private final static Map byKey = new HashMap();
    static {
        for (PlayMode type : EnumSet.allOf(PlayMode.class)) {
            byKey.put(type.getKey(), type);
        }
    }


    PlayMode(String key) {
        this.key = key;
    }


    public String getKey() {
        return key;
    }


    /**
     * Returns null both for a null key and for any text that is not one of the three keys; the
     * lookup is exact and case-sensitive.
     */
    public static PlayMode fromKey(String key) {
        PlayMode fileType = null;
        if (key != null) {
            fileType = (PlayMode) byKey.get(key);
        }
        return fileType;
    }
}
