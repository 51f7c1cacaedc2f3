package app.media;

import app.css.CssRule;
import app.font.FontFace;
import app.font.FontFaceList;
import app.html.StringUtils;
import app.media2.FileUtils;
import app.media2.FontLoader;
import app.media2.TypefaceSet;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles font loading and text styling for media rendering.
 */
public enum TextStyler {

    /**
     * The single instance owns one typeface cache that every caller in the process shares.
     */
    INSTANCE;

    // Typeface cache keyed by font face
    private final Map fontCache = new HashMap<>();

    // region Caching

    private Typeface getCachedTypeface(FontFace data) {
        // The key is the family followed by the normalized family, with no separator. Weight and
        // style are not part of it, so faces that agree on both names share one entry.
        String typefaceKey = data.getFamily() + data.getNormalizedFamily();
        return (Typeface)fontCache.get(typefaceKey);
    }

    private void cacheTypeface(FontFace data, Typeface typeface) {
        // This must build the key exactly as getCachedTypeface does, or stored typefaces are never
        // found again.
        String typefaceKey = data.getFamily() + data.getNormalizedFamily();
        fontCache.put(typefaceKey, typeface);
    }

    // endregion

    // region Font Loading

    /** Gets the font file path for a font data name. */
    public String getFontFile(Context context, String fontName) {
        return FileUtils.resolveFile(context, fontName, "fonts");
    }

    /** Gets the font weight from a style. */
    public int getFontWeight(ProjectSettingsBase project, CssRule style) {
        // A null style, or a missing or empty font-weight, gives NORMAL. Only "bold" in any letter
        // case gives BOLD, so numeric weights such as "700" also give NORMAL.
        if (style != null) {
            String fontWeight = style.getValue("font-weight");

            if (StringUtils.isNotEmpty(fontWeight)) {
                return fontWeight.equalsIgnoreCase("bold") ? Typeface.BOLD : Typeface.NORMAL;
            }
        }
        return Typeface.NORMAL;
    }

    public Typeface resolveTypeface(ProjectSettingsBase project, String selector, Context context) {
        ConfigStore app = project.getApp();
        CssRule style = app.getStyleFor(selector);
        return getTypefaceForStyle(context, project, style);
    }

    public Typeface getTypefaceForStyle(Context context, ProjectSettingsBase project, CssRule style) {
        // A null style passes empty strings, and loadTypeface returns null for an empty family.
        String family = (style != null ? style.getValue("font-family") : "");
        String weight = (style != null ? style.getValue("font-weight") : "");
        String fontStyle = (style != null ? style.getValue("font-style") : "");
        return loadTypeface(context, project, family, weight, fontStyle);
    }

    public Typeface getTypefaceForFamily(Context context, ProjectSettingsBase project, String familyName) {
        CssRule rule = project.getApp().getFontRegistry().findRule(familyName);
        return getTypefaceForStyle(context, project, rule);
    }

    // Loads the typeface for a matching font face, using the cache when possible.
    public Typeface loadTypeface(Context context, ProjectSettingsBase project, String family, String weight, String style) {
        ConfigStore app = project.getApp();

        // A null typeface means no custom font. TextView.setTypeface(null, style) then falls back
        // to the default family.
        if (StringUtils.isEmpty(family) || family.equalsIgnoreCase("system")) {
            return null;
        }
        FontFace data = app.getScreens().findFace(family, weight, style);

        if (data != null) {
            String fontFile = getFontFile(context, data.getNormalizedFamily());
            Typeface typeface = getCachedTypeface(data);

            // Only successful loads are cached, so a font file that fails to load is tried again
            // on every call.
            if (typeface == null) {
                typeface = FontLoader.loadTypeface(context, fontFile);

                if (typeface != null) {
                    cacheTypeface(data, typeface);
                }
                return typeface;
            }
            return typeface;
        }
        return null;
    }

    // Build a set of typeface objects with the regular, bold, italic, and bold italic fonts.
    // Variants without a matching font face are left unset.
    public TypefaceSet buildTypefaceSet(Context context, ProjectSettingsBase project, String fontFamily) {
        TypefaceSet fonts = new TypefaceSet();
        FontFaceList screens = project.getApp().getScreens();

        // The regular face is always requested and may be null when no face matches.
        fonts.setRegular(loadTypeface(context, project, fontFamily, "normal", "normal"));

        // Variants are loaded only when a face with that exact weight and style exists. Otherwise
        // they stay unset, and applyFontStyle in TextDrawer synthesises bold or slant from a
        // loaded face.
        if (screens.hasFace(fontFamily, "bold", "normal")) {
            fonts.setBold(loadTypeface(context, project, fontFamily, "bold", "normal"));
        }

        if (screens.hasFace(fontFamily, "normal", "italic")) {
            fonts.setItalic(loadTypeface(context, project, fontFamily, "normal", "italic"));
        }

        if (screens.hasFace(fontFamily, "bold", "italic")) {
            fonts.setBoldItalic(loadTypeface(context, project, fontFamily, "bold", "italic"));
        }
        return fonts;
    }
    // endregion

    // region Text Styling

    /** Applies font styling from a CSS style to a TextView. */
    public void applyFont(ProjectSettingsBase project, TextView view, CssRule style, Context context) {
        Typeface typeface = getTypefaceForStyle(context, project, style);
        applyTypeface(project, view, style, typeface);
    }

    /** Applies a typeface and style to a TextView. */
    public void applyTypeface(ProjectSettingsBase project, TextView view, CssRule style, Typeface typeface) {
        // A null view makes the whole call a no-op.
        if (view != null) {
            int weight = getFontWeight(project, style);
            view.setTypeface(typeface, weight);

            // A null style or a font-size of zero or less leaves the view's current text size
            // unchanged.
            int fontSize = (style != null ? style.getIntValue("font-size") : 0);

            if (fontSize > 0) {
                // SP units for Android (scales with user preferences)
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            String color = project.getApp().resolveValue(style, "color");

            if (StringUtils.isNotEmpty(color)) {
                // parseColor accepts #RRGGBB, #AARRGGBB or a named colour. Any other string throws
                // IllegalArgumentException, which is not caught here.
                view.setTextColor(Color.parseColor(color));
            }
        }
    }

    /** Applies font family by name with style from project. */
    public void applyFontFamily(ProjectSettingsBase project, TextView view, String fontFamily, Context context) {
        Typeface typeface = getTypefaceForFamily(context, project, fontFamily);
        applyTypefaceByName(project, view, fontFamily, typeface);
    }

    /** Applies a typeface by name, looking up style in project registry. */
    public void applyTypefaceByName(ProjectSettingsBase project, TextView view, String fontFamily, Typeface typeface) {
        // The same name both picks the typeface and looks up the rule whose size, weight and
        // colour are applied.
        CssRule rule = project.getApp().getFontRegistry().findRule(fontFamily);
        applyTypeface(project, view, rule, typeface);
    }

    // endregion
}
