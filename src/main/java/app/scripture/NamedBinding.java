/*
 * Extends Binding with a free-text name and renders the binding as text by joining book code,
 * chapter offset text and name.
 */
package app.scripture;

import app.html.StringUtils;

/**
 * Binding with an optional name shown after a colon.
 */
public class NamedBinding extends Binding {


    private String name;


    public String getName() {
        return name;
    }


    public boolean hasName() {
        return StringUtils.hasText(this.name);
    }


    public void setName(String offset) {
        this.name = offset;
    }


    /**
     * With book code "GEN", chapter offset text "3" and name "16" this gives "GEN 3:16". A missing
     * book drops the code and its space, and a blank name drops the colon.
     */
    public String toString() {
        String bookNameText = "";

        if (hasBook()) {
            bookNameText = getBook().getBookCode() + " ";
        }

        if (hasChapter()) {
            bookNameText += getChapter().getOffsetText();
        }

        if (hasName()) {
            return bookNameText + ':' + getName();
        }

        return bookNameText;
    }


}
