/*
 * Keeps named sections in list order, each holding a BundleItem of entries. A name map gives fast
 * lookup, and a current language is used when reading a section's text. Lookups try the map by
 * exact name, then fall back to a case-insensitive scan of the list. Writes create a missing
 * section on demand through getOrAddSection.
 */
package app.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IniFile extends ArrayList {
    private final Section globalSection;
    private Map sectionIndex;
    private String language = "en";

    public IniFile() {
        globalSection = new Section("");
        createIndex();
    }

    /**
     * There is no duplicate check: adding an existing name appends a second section and repoints
     * the map to it, while the older section stays in the list.
     */
    public Section addSection(String sectionName) {
        Section result = new Section(sectionName);
        add(result);
        sectionIndex.put(sectionName, result);
        return result;
    }

    private void createIndex() {
        sectionIndex = new HashMap();
    }

    /**
     * The argument order is key then section, the reverse of getValue. The pair goes to the
     * section's findEntry, which adds through the BundleItem's addEntry.
     */
    public void setValue(String key, String sectionName, String value) {
        Section section = getOrAddSection(sectionName);

        section.findEntry(key, value);
    }

    /**
     * The key is looked up as a section name, and that section's text for the current language
     * (else the default text) is returned.
     */
    public String getSectionValue(String key) {
        String result = null;

        BundleItem settings = getSettings(key);
        if (settings != null) {
            result = settings.getValueOrDefault(language);
        }

        return result;
    }

    /**
     * The list and the name map are cleared together; otherwise findSection would still return
     * removed sections from the map.
     */
    @Override
    public void clear() {
        super.clear();
        sectionIndex.clear();
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Tries an exact map hit first, then the first section whose name matches ignoring case, so
     * "Audio" finds a section added as "audio".
     */
    public Section findSection(String name) {
        Section result = (Section)sectionIndex.get(name);

        if (result == null) {
            for (Object obj : this) {
                Section section = (Section)obj;

                if (section.getName().equalsIgnoreCase(name)) {
                    result = section;
                    break;
                }
            }
        }

        return result;
    }

    public Section getOrAddSection(String name) {
        Section result;

        result = findSection(name);
        if (result == null) {
            result = addSection(name);
        }
        return result;
    }

    public String getValue(String sectionName, String key) {
        String result = null;

        BundleItem settings = getSettings(sectionName);
        if (settings != null) {
            result = settings.getValue(key);
        }

        return result;
    }

    public BundleItem getSettings(String sectionName) {
        BundleItem result = null;

        Section section = findSection(sectionName);
        if (section != null) {
            result = section.getSettings();
        }

        return result;
    }

    /**
     * Scans every section's entries and stops at the first section that has the key; the current
     * language plays no part.
     */
    public boolean hasKey(String key) {
        boolean result = false;

        for (Object obj : this) {
            Section section = (Section)obj;
            BundleItem settings = section.getSettings();

            if (settings.hasEntry(key)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True when some section has a text for this language.
     */
    public boolean hasLanguage(String language) {
        for (Object obj : this) {
            if (((Section) obj).getSettings().hasEntry(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the map entry under the stored name, which can differ in case from the argument when
     * the scan made the match.
     */
    public void removeSection(String sectionName) {
        Section section = findSection(sectionName);
        if (section != null) {
            remove(section);
            sectionIndex.remove(section.getName());
        }
    }

    public void setLanguage(String value) {
        language = value;
    }
}
