package app.scripture;

import java.util.ArrayList;

public class ElementList extends ArrayList<Element> {
    private String name;

    /************************** Public Methods **************************/
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Append an element to element list by parsing text for tag and text.
     * @param text Text to parse.
     */
    public Element addParsed(String text) {
        Element element = new Element(text);
        add(element);

        return element;
    }

    /**
     * Append an element to element list with element tag and value.
     * @param type Tag for element.
     * @param value Value to add.
     */
    public Element addTyped(String type, String value) {
        Element element = new Element(type, value);
        add(element);

        return element;
    }

    public Element getLast() {
        // Returns null instead of throwing when the list is empty.
        return size() > 0 ? get(size() - 1) : null;
    }

    public boolean hasVersionElement() {
        for (Element element : this) {
            if (element.getType().equals("v")) {
                return true;
            }
        }

        return false;
    }

    public boolean hasName(String name) {
        // The list matches only after setName has been called; an unnamed list never matches.
        return this.name != null && this.name.equals(name);
    }
}
