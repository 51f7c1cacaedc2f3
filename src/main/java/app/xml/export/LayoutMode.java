/*
 * Lists the three layout modes, each tied to a text label, and maps labels back to modes through a
 * lookup table filled once when the enum class initializes.
 */
package app.xml.export;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum LayoutMode
{
    SINGLE_PANE("single"),
    TWO_PANE("two"),
    VERSE_BY_VERSE("verse-by-verse");

    private static final Map byLabel;
    private final String label;

    private LayoutMode(String label)
    {
        this.label = label;
    }

    public static LayoutMode fromLabel(String label)
    {
        // A null label, or one no mode carries such as "Two", gives null, because matching is
        // exact.
        return label != null ? (LayoutMode)byLabel.get(label) : null;
    }

    public String getLabel()
    {
        return label;
    }

    static
    {
        byLabel = new HashMap();
        Iterator i = EnumSet.allOf(LayoutMode.class).iterator();

        while (i.hasNext())
        {
            LayoutMode mode = (LayoutMode)i.next();
            byLabel.put(mode.getLabel(), mode);
        }

    }
}
