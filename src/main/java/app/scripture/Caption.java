/*
 * Holds one caption string, which stays null until setText assigns it.
 */
package app.scripture;

public class Caption {
    private String text;

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
}
