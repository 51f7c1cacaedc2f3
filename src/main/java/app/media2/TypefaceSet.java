package app.media2;

import android.graphics.Typeface;

/**
 * The regular, bold, italic and bold-italic typefaces of one font family. A variant that was not
 * set is null, and TextDrawer then synthesises it from the regular face.
 */
public class TypefaceSet {
    private Typeface regular;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    public Typeface getRegular() {
        return regular;
    }

    public Typeface getBold() {
        return bold;
    }

    public Typeface getItalic() {
        return italic;
    }

    public Typeface getBoldItalic() {
        return boldItalic;
    }

    public boolean hasBold() {
        return bold != null;
    }

    public boolean hasItalic() {
        return italic != null;
    }

    public boolean hasBoldItalic() {
        return boldItalic != null;
    }

    public void setRegular(Typeface regular) {
        this.regular = regular;
    }

    public void setBold(Typeface bold) {
        this.bold = bold;
    }

    public void setItalic(Typeface italic) {
        this.italic = italic;
    }

    public void setBoldItalic(Typeface boldItalic) {
        this.boldItalic = boldItalic;
    }
}
