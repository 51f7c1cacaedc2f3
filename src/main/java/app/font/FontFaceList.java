package app.font;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only FontFace objects in practice; every lookup casts each element to FontFace.
 */
public class FontFaceList extends ArrayList<FontFace> {
    /**
     * One per list; it starts as primary because fallback defaults to false.
     */
    private final FontFallbackInfo scriptInfo = new FontFallbackInfo();

    public FontFace addFace(String family) {
        FontFace face = new FontFace(family);
        this.add(face);
        return face;
    }

    /**
     *
     * @return The number of distinct font families contained in this FontFaceList
     */
    public int countFamilies() {
        return getFamilyNames().size();
    }

    /**
     *
     * @return A list of family names (without repeats) for the fonts in this FontFaceList
     */
    public List getFamilyNames() {
        // Keeps first-seen order and compares with equals, so "Arial" and "arial" count as two
        // families.
        List families = new ArrayList();
        for (Object o : this) {
            String name = ((FontFace) o).getFamily();
            if (!families.contains(name)) {
                families.add(name);
            }
        }
        return families;
    }

    /**
     * Returns null on an empty list; findFace uses this as its last fallback.
     */
    public FontFace getFirstFace() {
        if (hasFaces()) {
            return (FontFace) get(0);
        } else {
            return null;
        }
    }

    /**
     * Retrieves the {@link FontFace} containing the specified family, or returns {@code null}
     * if no such {@code FontFace} is found.
     * This method simply checks all the {@link FontFace} objects in this {@link FontFaceList}
     * for one that matches the specified family name.
     * Note that unlike {@link #findFace(String, String, String)} this method does not compare styles.
     * @param family The family name of the font.
     * @return The {@link FontFace} in this {@link FontFaceList} that contains the family name, or
     * null if no such {@link FontFace} can be found.
     */
    public FontFace findFaceByFamily(String family) {
        // A null or empty family returns null without scanning; matching here is case-sensitive,
        // unlike findFace.
        if (StringUtils.isNotEmpty(family)) {
            for (Object o : this) {
                FontFace ff = (FontFace) o;
                if (ff.getFamily().equals(family)) {
                    return ff;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the {@link FontFace} matching the specified family name, font weight, and font style.
     * Note that this method uses a hierarchy to select one font out of all of the fonts in this
     * {@link FontFaceList}, falling back to the first face.
     * @param family The font family name.
     * @param fontWeight The desired font weight.
     * @param fontStyle The desired font style.
     * @return The {@link FontFace} that most closely matches the specified family name,
     * font weight, and font style specified.
     */
    public FontFace findFace(String family, String fontWeight, String fontStyle) {
        // Passes run in order: exact, family only, weight only, then the first face, so the result
        // is null only for an empty list. For example, with faces Arial 400 normal and Arial 700
        // italic, findFace("arial", "700", "") returns the 400 face, because the second pass
        // ignores weight.
        FontFace match = null;

        // Null arguments become empty strings so the equalsIgnoreCase calls below can run on them.
        if (family == null) {
            family = "";
        }
        if (fontWeight == null) {
            fontWeight = "";
        }
        if (fontStyle == null) {
            fontStyle = "";
        }

        // check for an exact match (family name, font weight, and font style)
        for (Object o : this) {
            FontFace ff = (FontFace) o;
            String workingWeight = ff.getValue("font-weight");
            String workingStyle = ff.getValue("font-style");
            String workingFamily = ff.getFamily();

            // An empty requested style also accepts a face whose style is "normal".
            if (family.equalsIgnoreCase(workingFamily) &&
                    fontWeight.equalsIgnoreCase(workingWeight) &&
                    (fontStyle.equalsIgnoreCase(workingStyle) ||
                            (fontStyle.equals("") && workingStyle.equals("normal")))) {
                match = ff;
                break;
            }
        }

        // if an exact match wasn't found, search for one with the correct family name
        if (match == null) {
            for (Object o : this) {
                FontFace ff = (FontFace) o;
                String workingFamily = ff.getFamily();
                if (family.equalsIgnoreCase(workingFamily)) {
                    match = ff;
                    break;
                }
            }
        }

        // if a matching family name is not found, check against the font weight
        if (match == null) {
            // This pass ignores family, so it can return a face from another family.
            for (Object o : this) {
                FontFace ff = (FontFace) o;
                String workingWeight = ff.getValue("font-weight");
                if (fontWeight.equalsIgnoreCase(workingWeight)) {
                    match = ff;
                    break;
                }
            }
        }

        return match == null ? getFirstFace() : match;
    }

    public FontFallbackInfo getScriptInfo() {
        return this.scriptInfo;
    }

    /**
     * A null or empty family gives false without a scan.
     */
    public boolean hasFamily(String family) {
        return StringUtils.isNotEmpty(family) && findFaceByFamily(family) != null;
    }

    /**
     * Returns {@code true} if this FontFaceList has a FontFace matching the given parameters.
     * The family name, font weight and font style are compared ignoring case;
     * an empty font style also matches "normal".
     * @param family The font family name.
     * @param fontWeight The desired font weight.
     * @param fontStyle The desired font style.
     * @return {@code true} if this FontFaceList has a FontFace matching the given parameters.
     */
    public boolean hasFace(String family, String fontWeight, String fontStyle) {
        // check for an exact match (family name, font weight, and font style)
        if (fontWeight == null) {
            fontWeight = "";
        }
        if (fontStyle == null) {
            fontStyle = "";
        }

        // Same test as the first pass of findFace; for a non-null family, true means findFace
        // returns an exact match.
        for (Object o : this) {
            FontFace ff = (FontFace) o;
            String workingWeight = ff.getValue("font-weight");
            String workingStyle = ff.getValue("font-style");
            String workingFamily = ff.getFamily();

            if (family.equalsIgnoreCase(workingFamily) &&
                    fontWeight.equalsIgnoreCase(workingWeight) &&
                    (fontStyle.equalsIgnoreCase(workingStyle) ||
                            (fontStyle.equals("") && workingStyle.equals("normal")))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFaces() {
        return !isEmpty();
    }
}
