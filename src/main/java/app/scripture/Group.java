/*
 * Groups a name with its own element list and tag set, and GroupList looks groups up by that name.
 */
package app.scripture;

import app.html.StringUtils;

/**
 * List of items and metadata for found list.
 */
public class Group {
    private String name;
    private final ElementList elements;
    private final TagSet tags;

    public Group(String name) {
        this.name = name;
        this.elements = new ElementList();
        this.tags = new TagSet();
    }
    public ElementList getElements() {
        return elements;
    }
    public String getName() {
        return name;
    }
    /**
     * GroupList.indexOfGroup falls back to this key, with formatting stripped and then trimmed,
     * when no raw name matches.
     */
    public String getTrimmedName() {
        return StringUtils.stripFormatting(name).trim();
    }
}
