package app.video;

/**
 * Where a picture or video is placed relative to the verse it belongs to, or on the page.
 */
public enum InsertPosition {
    BEFORE("before"),
    AFTER("after"),
    TOP("top"),
    BOTTOM("bottom");

    private final String code;

    /**
     * code is the attribute value read from the definition.
     */
    InsertPosition(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or unknown values give null.
     */
    public static InsertPosition fromValue(String value) {
        for (InsertPosition position : values()) {
            // Comparing from the constant side means a null value matches nothing and gives null.
            if (position.code.equals(value)) {
                return position;
            }
        }
        return null;
    }
}
