/*
 * An ordered list of Setting objects, plus a map from key to setting for quick lookup. Adding
 * always appends and indexes. The put and set methods update an existing setting in place or add a
 * new one. The typed getters read through findSetting and convert the value, returning 0, false,
 * empty text or a supplied default when the key is missing.
 */
package app.audio;

import app.html.ParsedUrl;
import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingList extends ArrayList {
    private Map index;

    public SettingList() {
        createIndex();
    }

    private void createIndex() {
        index = new HashMap();
    }

    public Setting addInt(String key, int value) {
        return addSetting(key, Integer.toString(value));
    }

    /**
     * Does not check for an existing key: a second add keeps both settings in the list and
     * repoints the map to the newer one.
     */
    public Setting addSetting(String key, String value) {
        Setting result = new Setting(key, value);
        add(result);
        index.put(key, result);
        return result;
    }

    /**
     * Pairs without "=" are skipped, and the greedy pattern splits at the last "=", so "a=b=c"
     * stores key "a=b" with value "c". Values are not URL-decoded, and repeated keys are appended
     * rather than replaced.
     */
    public void addQueryString(String queryString) {
        List<String> pairs =  StringUtils.split(queryString, '&');
        Pattern pattern = Pattern.compile("(.*)=(.*)");
        Matcher match;

        for (String pair: pairs) {
            match = pattern.matcher(pair);
            if (match.find()) {
                addSetting(match.group(1), match.group(2));
            }
        }
    }

    public Setting putSetting(String key, String value) {
        Setting result = findSetting(key);

        if (result == null) {
            result = addSetting(key, value);
        } else {
            result.setValue(value);
        }

        return result;
    }

    public Setting putBoolean(String key, boolean value) {
        return putSetting(key, StringUtils.booleanToString(value));
    }

    /**
     * Equal when the sizes match and every key here finds a setting in the other list with an
     * equal value; order does not matter.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof SettingList) {
            SettingList otherList = (SettingList)o;

            result = otherList.size() == size();
            if (result) {
                for (Object obj : this) {
                    Setting thisSetting = (Setting)obj;
                    Setting otherSetting = otherList.findSetting(thisSetting.getKey());
                    if (otherSetting == null || !thisSetting.getValue().equals(otherSetting.getValue())) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The map is rebuilt separately because clear() is the inherited list method and leaves the
     * map untouched. A null source leaves this list empty.
     */
    public void copyFrom(SettingList otherList) {
        createIndex();
        clear();

        if (otherList != null) {
            for (Object obj : otherList) {
                Setting setting = (Setting) obj;
                addSetting(setting.getKey(), setting.getValue());
            }
        }
    }

    public boolean hasSetting(String key) {
        boolean result = false;

        result = findSetting(key) != null;
        return result;
    }

    /**
     * Tries a map hit first; the scan finds settings the map lacks, such as ones added through
     * inherited list methods or an older duplicate left in the list after removeSetting dropped
     * its key.
     */
    public Setting findSetting(String key) {
        Setting result = (Setting)index.get(key);

        if (result == null) {
            for (Object o : this) {
                Setting setting = (Setting)o;
                if (key.equals(setting.getKey())) {
                    result = setting;
                    break;
                }
            }
        }

        return result;
    }

    public boolean getBoolean(String key) {
        boolean result = false;
        Setting setting = findSetting(key);

        if (setting != null) {
            result = setting.asBoolean();
        }

        return result;
    }

    public float getFloat(String key) {
        float result = 0;
        Setting setting = findSetting(key);

        if (setting != null) {
            result = setting.asFloat();
        }

        return result;
    }

    public int getInt(String key) {
        int result = 0;
        Setting setting = findSetting(key);

        if (setting != null) {
            result = setting.asInt();
        }

        return result;
    }

    /**
     * The default applies only when the key is absent; a present but non-numeric value gives the
     * result of asInt instead.
     */
    public int getIntOrDefault(String key, int defaultValue) {
        int result = 0;
        Setting setting = findSetting(key);

        if (setting != null) {
            result = setting.asInt();
        }
        else {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Returns null when the key is missing; otherwise the stored text is handed to ParsedUrl
     * unchanged.
     */
    public ParsedUrl getUri(String key) {
        ParsedUrl result = null;
        Setting setting = findSetting(key);

        if (setting != null) {
            String value = setting.getValue();
            result = new ParsedUrl(value);
        }

        return result;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        Setting setting = findSetting(key);

        if (setting != null) {
            result = setting.getValue();
        }

        return result;
    }

    public boolean isTrue(String key) {
        return getBoolean(key);
    }

    /**
     * With duplicate keys, an older setting stays in the list after this call, and later lookups
     * find it by scan.
     */
    public void removeSetting(String key) {
        Setting setting = findSetting(key);
        if (setting != null) {
            remove(setting);
            index.remove(key);
        }
    }

    /**
     * Writes the same "true"/"false" text on both paths, whereas putBoolean formats through
     * StringUtils.booleanToString.
     */
    public void setBoolean(String key, boolean value) {
        Setting setting = findSetting(key);
        if (setting != null) {
            setting.setBoolean(value);
        } else {
            addSetting(key, value ? "true" : "false");
        }
    }

    public void setFloat(String key, float value) {
        Setting setting = findSetting(key);
        if (setting != null) {
            setting.setFloat(value);
        } else {
            addSetting(key, String.valueOf(value));
        }
    }

    public void setInt(String key, int value) {
        Setting setting = findSetting(key);
        if (setting != null) {
            setting.setInt(value);
        } else {
            addSetting(key, Integer.toString(value));
        }
    }

    public void setString(String key, String value) {
        putSetting(key, value);
    }
}
