/*
 * Lists the kinds an entry can have, each with a string code. A static map from code to constant
 * is filled once when the enum loads; fromCode returns the matching constant, or null for a null
 * or unknown code, and codes match case-sensitively.
 */
package app.scripture;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SectionType {
    DEFAULT("default"),
    PICTURE_STORY("story"),
    SONG_BOOK("songs"),
    AUDIO_ONLY("audio-only"),
    BLOOM_PLAYER("bloom-player"),
    HTML5_MODULE("html5-module"),
    GLOSSARY("glossary"),
    QUIZ("quiz"),
    UNDEFINED("undefined");

    private static final Map byCode = new HashMap();
    private final String code;

    static {
        for(SectionType type : EnumSet.allOf(SectionType.class)) {
            byCode.put(type.getCode(), type);
        }
    }

    private SectionType(String value) {
        this.code = value;
    }

    public static SectionType fromCode(String value) {
        return value != null ? (SectionType) byCode.get(value) : null;
    }

    public String getCode() {
        return this.code;
    }
}
