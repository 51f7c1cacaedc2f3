/*
 * Names each analytics provider with a long label and a short code; the static block puts both
 * forms into one map, so fromKey accepts either. No label equals any code, so no entry overwrites
 * another.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnalyticsProvider {
    S3_DIGEST("s3-digest-analytics", "s3"), FCBH_DIGEST("faith-comes-by-hearing", "fcbh"),
    FIREBASE("firebase-analytics", "fb"), AMPLITUDE("amplitude-analytics", "amp"),
    MATOMO("matomo-analytics", "matomo"), FACEBOOK("facebook-analytics", "face");

    private static final Map lookup = new HashMap();

    static {
        for (AnalyticsProvider m : EnumSet.allOf(AnalyticsProvider.class)) {
            lookup.put(m.getLabel(), m);
            lookup.put(m.getCode(), m);
        }
    }

    private final String code;
    private final String label;

    AnalyticsProvider(String label, String code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Returns null for null or unknown keys; "s3" and "s3-digest-analytics" both give S3_DIGEST.
     */
    public static AnalyticsProvider fromKey(String key) {
        AnalyticsProvider result = null;

        if (key != null) {
            result = (AnalyticsProvider) lookup.get(key);
        }

        return result;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
