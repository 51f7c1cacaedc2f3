package app.scripture;

import app.html.StringUtils;

/**
 * Tag and text in a chapter of a digital book.
 */
public class Element {
    private String type;
    private String value;
    private String text;

    /************************** Constructors *************************/
    public Element() {
        this.type = "";
        this.value = "";
        this.text = "";
    }

    /**
     * Create an element with name and value.
     *
     * @param type Tag of element.
     * @param value Value of element.
     */
    public Element(String type,  String value) {
        this.type = type;
        this.text = "";
        this.value = value;
    }

    /**
     * Copy an element.
     *
     * @param other Other element.
     */
    public Element(Element other) {
        this.type = other.getType();
        this.value = other.getValue();
        this.text = other.getText();
    }

    /**
     * Create an element with name, text and value.
     *
     * @param type Tag of element.
     * @param text Text of element.
     * @param value Value of element.
     */
    public Element(String type, String text, String value) {
        this.type = type;
        this.value = value;
        this.text = text;
    }

    /**
     * Create an element from element tag and value split by a space.
     * @param value Tag and value separated by a space.
     */
    public Element(String value) {
        // Splits at the first space only, so "p some text" gives type "p" and value "some text";
        // the text field is left null by this constructor.
        String[] parts = value.split(" ", 2);

        this.type = parts[0];
        this.value = parts.length > 1 ? parts[1] : "";
    }

    /************************** Public Methods **************************/
    public void appendValue(String value) {
        if (StringUtils.isNotEmpty(this.value)) {
            // A space separates appended values only when a value already exists, so no leading
            // space appears.
            this.value += " " + value;
        } else {
            this.value = value;
        }
    }

    public boolean hasValue() {
        return StringUtils.isNotEmpty(value);
    }

    /**
     * A verse marker starts a new verse.
     */
    public boolean isNewVerse() {
        return "v".equals(type);
    }

    public boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
