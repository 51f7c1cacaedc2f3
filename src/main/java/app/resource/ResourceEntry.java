package app.resource;

import app.html.StringUtils;
import app.scripture.ElementList;
import app.scripture.LookupOptions;

/**
 * One study note (resource) of a collection: the reference it belongs to, or its name for a
 * stand-alone resource, and its SFM content.
 */
public class ResourceEntry {
    private String name;
    private LookupOptions reference;
    /**
     * Starts empty, so getElements can split it before any setContent.
     */
    private String content = "";
    private ElementList elements;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return StringUtils.isNotEmpty(name);
    }

    public LookupOptions getReference() {
        return reference;
    }

    public void setReference(LookupOptions reference) {
        this.reference = reference;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Dropping the cached elements makes getElements parse the new content on its next call.
        elements = null;
    }

    /**
     * The content split into elements, one for each line that starts with a marker such as
     * "\p text"; a line without a marker continues the element before it. Built on first use.
     */
    public ElementList getElements() {
        if (elements == null) {
            elements = new ElementList();
            // Splits on "\n" or "\r\n". Each line is trimmed, so indented markers still count.
            for (String line : content.split("\\r?\\n")) {
                String text = line.trim();
                if (text.startsWith("\\")) {
                    elements.addParsed(text.substring(1));
                } else if (!text.isEmpty() && elements.getLast() != null) {
                    elements.getLast().appendValue(text);
                }
            }
        }
        return elements;
    }
}
