/*
 * A named option with enabled and selected flags, starting enabled and not selected.
 */
package app.config;

public class ThemeColor {

    /**
     * Public, static and not final, so any code can change this shared default name.
     */
    public static String DEFAULT_NAME = "Normal";

    private String name;
    private boolean enabled = true;
    private boolean selected = false;

    public ThemeColor(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

}
