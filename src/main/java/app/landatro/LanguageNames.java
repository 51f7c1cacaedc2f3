/*
 * Holds static lookup tables and helpers that pick a language's display name from a map keyed by
 * language code. English names pass through an alias table and other names through a spelling
 * table, both matched case-insensitively on the first column. The helpers fall back to empty
 * strings or a given default.
 */
package app.landatro;

import app.html.StringUtils;

import java.util.Map;
import java.util.Set;

public abstract class LanguageNames {
    /**
     * Each row mixes an Integer, two strings and a Boolean, so readers must cast each element by
     * position.
     */
    public static final Object[][] BIBLES = new Object[][]{
            new Object[]{2, "Biblica", "CCB, APD, BDS, HD, EIV, SCB and more", false},
            new Object[]{3, "Lockman", "LBLA, NASB1995, NBLA, AMP, NASB2020", false},
            new Object[]{4, "Broadsheet", "TPT", true},
            new Object[]{5, "Mission Assist", "EASY", true},
            new Object[]{6, "SIL", "aix, fag, mxm, bxh, lbv, ggaNTP and more", true},
            new Object[]{7, "Wycliffe", "acr, acuNT, cakSMJ, cle, cpa, nhe and more", true},
            new Object[]{38, "Biblion", "B21", true},
            new Object[]{39, "Hawaii Pidgin", "HPB", true},
    };

    private static final String[][] NAME_ALIASES = new String[][]{
            {"Chinese (Simplified, China)", "Chinese (China)"},
            {"Dyula", "Jula (Dyula)"},
            {"Estonian, Standard", "Estonian"},
            {"Mamara Senoufo", "Minyanka"},
    };

    private static final String[][] NAME_SPELLINGS = new String[][]{
            {"Dyula", "Dioula"},
            {"Español (América Latina)", "Español"},
            {"Mamara Senoufo", "Mamara (Minianka)"},
            {"Supyire Senoufo", "Sénoufo, Supyire"},
    };

    /**
     * Returns "" when the map is null or lacks an "en" key; e.g. {"en": "dyula"} gives "Jula
     * (Dyula)" because alias matching ignores case.
     */
    public static String getEnglishName(Map<String, String> displayNames, String countryCode) {
        if (displayNames != null && displayNames.containsKey("en")) {
            String value = displayNames.get("en");
            return LanguageNames.resolveAlias(value);
        } else {
            return "";
        }
    }

    /**
     * Scans rows in order and stops at the first match; unmatched input is returned unchanged.
     */
    public static String resolveAlias(String input) {
        String result = input;
        for (String[] row : LanguageNames.NAME_ALIASES) {
            if (input.equalsIgnoreCase(row[0])) {
                result = row[1];
                break;
            }
        }
        return result;
    }

    /**
     * Takes the first non-English, non-empty entry in the map's iteration order and applies a
     * spelling fix. Failing that, it uses the raw English name without alias, then defaultValue,
     * else "".
     */
    public static String getLocalizedName(Map<String, String> displayNames, String defaultValue) {
        String result = "";
        if (displayNames != null) {
            for (Map.Entry<String, String> entry : displayNames.entrySet()) {
                if (!"en".equalsIgnoreCase(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue())) {
                    result = LanguageNames.resolveSpelling(entry.getValue());
                    break;
                }
            }

            if (StringUtils.isEmpty(result) && displayNames.containsKey("en")) {
                result = displayNames.get("en");
            }
        }

        if (StringUtils.isEmpty(result) && StringUtils.isNotEmpty(defaultValue)) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Same lookup as resolveAlias, using the spelling table; e.g. "DYULA" becomes "Dioula".
     */
    public static String resolveSpelling(String input) {
        String result = input;
        for (String[] row : LanguageNames.NAME_SPELLINGS) {
            if (input.equalsIgnoreCase(row[0])) {
                result = row[1];
                break;
            }
        }
        return result;
    }
}
