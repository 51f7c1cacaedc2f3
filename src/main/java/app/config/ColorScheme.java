/*
 * Keeps an ordered list of named ColorValue sections with two helpers: an exact-name index for
 * lookup and a per-tag cache of name-to-value maps. Adding a section or clearing the list empties
 * the cache, so the next getValueMap call rebuilds its map from the current sections. findSection
 * tries the exact name in the index first and then scans the list ignoring case.
 */
package app.config;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ColorScheme extends ArrayList {

    private final String name;
    private final Map sectionIndex;
    private final Map valueCache;

    public ColorScheme(String name) {

        this.name = name;

        sectionIndex = new HashMap();
        valueCache = new HashMap();

    }

    public ColorValue addSection(String name) {

        ColorValue section = new ColorValue(name);

        add(section);

        // A second section with the same name replaces the index entry, but both stay in the list,
        // and an exact-name lookup then finds the newer one.
        sectionIndex.put(name, section);

        valueCache.clear();

        return section;

    }

    public String getValue(String key, String tag) {

        String out = "";
        ColorValue colorValue = findSection(key);

        if (colorValue != null) {
            out = colorValue.getValue(tag);
        }

        return out;

    }

    public ColorValue findSection(String key) {

        ColorValue colorValue;

        if (StringUtils.isNotEmpty(key)) {

            colorValue = (ColorValue) sectionIndex.get(key);

            // This fallback covers names that differ only in case: "header" finds a section added
            // as "Header". The first match in list order wins.
            if (colorValue == null) {

                int max = size();

                for (int i = 0; i < max; i++) {

                    ColorValue candidate = (ColorValue) get(i);

                    if (key.equalsIgnoreCase(candidate.getName())) {
                        return candidate;
                    }

                }

            }

        }
        else {
            colorValue = null;
        }

        return colorValue;

    }

    @Override
    public void clear() {

        // The index and cache are cleared together with the list, so neither keeps sections that
        // are no longer in it.
        super.clear();

        sectionIndex.clear();
        valueCache.clear();

    }

    public Map getValueMap(String tag) {

        Map valueMap;
        String value;

        if (!StringUtils.isEmpty(tag)) {

            // Until the cache is cleared, every call for this tag returns the same map instance.
            valueMap = (Map) valueCache.get(tag);

            if (valueMap == null) {

                ColorValue colorValue;

                valueMap = new HashMap();

                int max = size();

                for (int i = 0; i < max; i++) {

                    colorValue = (ColorValue) get(i);
                    value = colorValue.getName();

                    // Sections with empty names are skipped, and when names repeat, the later
                    // section's value ends up in the map.
                    if (StringUtils.isNotEmpty(value)) {
                        valueMap.put(value, colorValue.getValue(tag));
                    }

                }

                valueCache.put(tag, valueMap);

            }

        }
        else {
            // An empty tag gets a fresh empty map that is not cached.
            valueMap = new HashMap();
        }

        return valueMap;

    }

    public boolean hasSection(String name) {
        return (findSection(name) != null);
    }

}
