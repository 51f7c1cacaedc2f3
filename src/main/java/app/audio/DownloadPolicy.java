/*
 * Download policies, each tied to a text value, with a lookup from text that also accepts boolean
 * strings.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DownloadPolicy {
    ALWAYS_PROMPT("prompt"),
    AUTOMATIC("auto"),
    AUTOMATIC_IF_WIFI("auto-wifi");

    private String value;
    DownloadPolicy (String v) {
        value = v;
    }

    private static final Map lookup = new HashMap();
    static {
        for (DownloadPolicy a : EnumSet.allOf(DownloadPolicy.class))
            lookup.put(a.getValue(), a);
        // Boolean strings map as well: "true" means automatic and "false" means always prompt.
        lookup.put("true", AUTOMATIC);
        lookup.put("false", ALWAYS_PROMPT);
    }

    public String getValue() { return value; }

    /**
     * The match is exact and case-sensitive. Null or unknown text such as "TRUE" returns null, so
     * callers must supply their own default.
     */
    public static DownloadPolicy fromValue(String value) {
        DownloadPolicy result = null;
        if (value != null)
            result = (DownloadPolicy)lookup.get(value);
        return result;
    }
}
