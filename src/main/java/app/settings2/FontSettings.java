package app.settings2;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 Font settings: a font scope, a list of fonts and a font name.
 */
public class FontSettings
{
    /**
     Specifies the scope to the font settings.
     */
    private FontScope fontScope;

    /**
     Font names attached to the scope setting.
     */
    private List fonts;

    /**
     Font name.
     */
    private String fontName;

    /**
     Return the font name.
     */
    public String getFontName ()
    {
        return fontName;
    }

    /**
     Return the font names attached to this scope.
     */
    public List getFonts()
    {
        // The list is created on first request, so getFonts never returns null, and callers can
        // add fonts to the returned list in place.
        if (fonts == null)
        {
            fonts = new ArrayList<>();
        }

        return fonts;
    }

    /**
     Return this font's scope.
     */
    public FontScope getFontScope()
    {
        return fontScope;
    }

    /**
     Return true if a font name has been set.
     */
    public boolean hasFontName()
    {
        // A null font name and an empty font name both count as not set.
        return StringUtils.isNotEmpty (fontName);
    }

    /**
     Set the font name.
     @param fontName font name to apply.
     */
    public void setFontName (String fontName)
    {
        this.fontName = fontName;
    }

    /**
     Set the font scope.
     @param fontScope font scope to apply.
     */
    public void setFontScope (FontScope fontScope)
    {
        this.fontScope = fontScope;
    }
}
