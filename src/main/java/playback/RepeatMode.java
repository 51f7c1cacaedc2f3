package playback;

/**
 * What the player does at the end of the page or selection it is playing.
 */
public enum RepeatMode {
    REPEAT_OFF_STOP_AT_END_OF_PAGE,
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE,
    REPEAT_PAGE,
    REPEAT_SELECTION;

    /**
     * The constant name in lower case with dashes, such as "repeat-page".
     */
    public String getId() {
        // Locale.ROOT keeps lower-casing independent of the device language.
        return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    }

    /**
     * The number the mode is stored under.
     */
    public int getValue() {
        // The ordinal is stored, so reordering or inserting constants changes what saved numbers
        // mean. Add new modes at the end.
        return ordinal();
    }

    /**
     * The mode stored under this number; null for an unknown number.
     */
    public static RepeatMode fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }

    /**
     * The mode with this constant name; null for null or an unknown name.
     */
    public static RepeatMode fromName(String name) {
        for (RepeatMode mode : values()) {
            // Matches the exact constant name, such as "REPEAT_PAGE", not getId's form.
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
