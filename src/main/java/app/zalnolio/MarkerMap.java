/*
 * Registry from marker names to UsfmMarker objects, each holding a style type and a set of
 * MarkerTag categories. registerDefaults fills the map, and the map starts empty, so lookups find
 * nothing until it runs. findMarker resolves a name, falling back to a template in which every
 * digit becomes '#', and caches a hit under the exact name. getCategories, hasMarker and
 * hasCategory all go through findMarker, so plain queries can add alias entries to the map.
 */
package app.zalnolio;

import static app.zalnolio.MarkerTag.*;

import app.css.StyleType;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Keys are literal names such as "p", templates such as "q#" or "tc#-#", and, after lookups,
 * aliases such as "q1" that share their template's UsfmMarker object.
 */
public class MarkerMap extends HashMap<String, UsfmMarker> {

    /**
     * Tests only the three literal names and never consults the map, so "c1" is not structural. A
     * null marker throws NullPointerException.
     */
    public static boolean isStructural(String marker) {
        return (marker.equals("c") || marker.equals("v") ||
                marker.equals("page"));
    }

    /**
     * The argument is the marker name. put replaces any entry under that name, but aliases cached
     * earlier by findMarker keep pointing at the replaced object.
     */
    public UsfmMarker createMarker(String parent) {
        final UsfmMarker m = new UsfmMarker(parent);
        this.put(parent, m);
        return m;
    }

    /**
     * Categories stay null here, so UsfmMarker.isInline falls back to checking whether the style
     * is CHARACTER_STYLE.
     */
    public UsfmMarker addMarker(String marker, StyleType styleType) {
        UsfmMarker m = createMarker(marker);
        m.setStyle(styleType);
        return m;
    }

    /**
     * The EnumSet is stored as given, without a copy, so it becomes the marker's own category set.
     */
    public UsfmMarker addMarkerWithCategories(String marker, StyleType styleType, EnumSet tags) {
        UsfmMarker m = createMarker(marker);
        m.setStyle(styleType);
        m.setCategories(tags);
        return m;
    }

    /**
     * Each call creates new marker objects and replaces entries with the same keys, while
     * previously cached aliases stay bound to the old objects. Names ending in '#' are templates
     * that are reached only through digit substitution in findMarker.
     */
    public void registerDefaults() {
        // Markers with style NONE carry no style of their own, so their categories alone decide
        // how they are classified.
        this.addMarkerWithCategories("id", StyleType.NONE, EnumSet.of(ID));
        this.addMarkerWithCategories("h", StyleType.NONE, EnumSet.of(BOOK_HEADER));
        // "h" matches literally, while "h1" or "h2" becomes "h#" and resolves here.
        this.addMarkerWithCategories("h#", StyleType.NONE, EnumSet.of(BOOK_HEADER));
        // toc1 to toc3 are literal entries; "toc4" turns into "toc#", which is not registered, so
        // it resolves to null.
        this.addMarkerWithCategories("toc1", StyleType.NONE, EnumSet.of(BOOK_HEADER));
        this.addMarkerWithCategories("toc2", StyleType.NONE, EnumSet.of(BOOK_HEADER));
        this.addMarkerWithCategories("toc3", StyleType.NONE, EnumSet.of(BOOK_HEADER));
        // Title markers use paragraph style; mt1 or mt2 resolve through "mt#".
        this.addMarkerWithCategories("mt", StyleType.PARAGRAPH_STYLE, EnumSet.of(MAJOR_TITLE));
        this.addMarkerWithCategories("mt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MAJOR_TITLE));
        this.addMarkerWithCategories("st", StyleType.PARAGRAPH_STYLE, EnumSet.of(MAJOR_TITLE));
        // The mte pair adds ENDING beside MAJOR_TITLE, so hasCategory can tell closing titles
        // apart from opening ones.
        this.addMarkerWithCategories("mte", StyleType.PARAGRAPH_STYLE, EnumSet.of(MAJOR_TITLE, ENDING));
        this.addMarkerWithCategories("mte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MAJOR_TITLE, ENDING));
        // Every marker in this group carries INTRODUCTION together with a block kind, so
        // hasCategory(name, INTRODUCTION) is true for all of them.
        this.addMarkerWithCategories("ip", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("ipi", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("im", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("imi", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("ipq", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("imq", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("ipr", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("iot", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("io", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        // "io1", "io2" and similar names all resolve to this one template.
        this.addMarkerWithCategories("io#", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("iex", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH,INTRODUCTION));
        this.addMarkerWithCategories("imt", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION));
        this.addMarkerWithCategories("imt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION));
        this.addMarkerWithCategories("is", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION));
        this.addMarkerWithCategories("is#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION));
        // These two entries carry three categories, combining heading, introduction and ending.
        this.addMarkerWithCategories("imte", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION,ENDING));
        this.addMarkerWithCategories("imte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING,INTRODUCTION,ENDING));
        this.addMarkerWithCategories("ili", StyleType.PARAGRAPH_STYLE, EnumSet.of(LIST,INTRODUCTION));
        this.addMarkerWithCategories("ili#", StyleType.PARAGRAPH_STYLE, EnumSet.of(LIST,INTRODUCTION));
        this.addMarkerWithCategories("iq", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY,INTRODUCTION));
        this.addMarkerWithCategories("iq#", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY,INTRODUCTION));
        this.addMarkerWithCategories("iqc", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY,INTRODUCTION));
        this.addMarkerWithCategories("iqr", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY,INTRODUCTION));
        // The only introduction marker with character style; it is also tagged INLINE and
        // REFERENCE.
        this.addMarkerWithCategories("ior", StyleType.CHARACTER_STYLE, EnumSet.of(INTRODUCTION, REFERENCE, INLINE));
        // Plain paragraph markers share the single PARAGRAPH category.
        this.addMarkerWithCategories("p", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("m", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("po", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("lit", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pc", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("cls", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pmo", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pm", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pmc", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pmr", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pr", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pi", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        // pi1 and pi2 are registered literally and are found without substitution, but "pi3"
        // becomes "pi#", which is not registered, so it resolves to null.
        this.addMarkerWithCategories("pi1", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("pi2", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("mi", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        // Section heading markers, some of which also carry REFERENCE.
        this.addMarkerWithCategories("ms", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("ms#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("mr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING, REFERENCE));
        this.addMarkerWithCategories("s", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        // "s1" becomes "s#" and resolves here, but "s10" becomes "s##" because each digit is
        // replaced separately, so it resolves to null.
        this.addMarkerWithCategories("s#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("sr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("r", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING, REFERENCE));
        // Unlike "r" just above it, "rq" is an inline character style.
        this.addMarkerWithCategories("rq", StyleType.CHARACTER_STYLE, EnumSet.of(INLINE, REFERENCE));
        this.addMarkerWithCategories("d", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("sp", StyleType.PARAGRAPH_STYLE, EnumSet.of(SECTION_HEADING));
        this.addMarkerWithCategories("lh", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        this.addMarkerWithCategories("li", StyleType.PARAGRAPH_STYLE, EnumSet.of(LIST));
        this.addMarkerWithCategories("li#", StyleType.PARAGRAPH_STYLE, EnumSet.of(LIST));
        this.addMarkerWithCategories("lf", StyleType.PARAGRAPH_STYLE, EnumSet.of(PARAGRAPH));
        // Poetry lines use paragraph style; q1 or q2 resolve through "q#".
        this.addMarkerWithCategories("q", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("q#", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qc", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qr", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qa", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qm", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qm#", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        this.addMarkerWithCategories("qd", StyleType.PARAGRAPH_STYLE, EnumSet.of(POETRY));
        // qac and qs are poetry-related names but carry no POETRY tag; they are inline character
        // styles only.
        this.addMarkerWithCategories("qac", StyleType.CHARACTER_STYLE, EnumSet.of(INLINE));
        this.addMarkerWithCategories("qs", StyleType.CHARACTER_STYLE, EnumSet.of(SPECIAL_TEXT,
                INLINE));
        // Markers tagged only COMMENT have no style.
        this.addMarkerWithCategories("rem", StyleType.NONE, EnumSet.of(COMMENT));
        this.addMarkerWithCategories("sts", StyleType.NONE, EnumSet.of(COMMENT));
        this.addMarkerWithCategories("usfm", StyleType.NONE, EnumSet.of(COMMENT));
        this.addMarkerWithCategories("ide", StyleType.NONE, EnumSet.of(COMMENT));
        this.addMarkerWithCategories("restore", StyleType.NONE, EnumSet.of(COMMENT));

        this.addMarkerWithCategories("periph", StyleType.NONE, EnumSet.of(COMMENT));

        // Paragraph/line spacing markers
        this.addMarkerWithCategories("b", StyleType.NONE, EnumSet.of(BLANK_LINE));
        // "ib" carries both BLANK_LINE and INTRODUCTION.
        this.addMarkerWithCategories("ib", StyleType.NONE, EnumSet.of(BLANK_LINE, INTRODUCTION));
        this.addMarkerWithCategories("sd", StyleType.NONE, EnumSet.of(BLANK_LINE));
        this.addMarkerWithCategories("sd#", StyleType.NONE, EnumSet.of(BLANK_LINE));
        // "c" and "v" are two of the three names isStructural matches; the third, "page", is
        // registered near the end.
        this.addMarkerWithCategories("c", StyleType.NONE, EnumSet.of(CHAPTER_NUMBER));
        this.addMarkerWithCategories("v", StyleType.NONE, EnumSet.of(VERSE_NUMBER));
        // "va" is the one marker near the chapter and verse entries that has character style.
        this.addMarkerWithCategories("va", StyleType.CHARACTER_STYLE, EnumSet.of(CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("cp", StyleType.NONE, EnumSet.of(CHAPTER_CHARACTER));
        this.addMarkerWithCategories("cl", StyleType.NONE, EnumSet.of(CHAPTER_LABEL));
        // Footnote markers have style NONE but include INLINE, so isInline returns true for them
        // because categories override style.
        this.addMarkerWithCategories("f", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fe", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fr", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fk", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fq", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fqa", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fl", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fp", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fv", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("ft", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fdc", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fm", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("fw", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        // Cross-reference markers follow the same pattern as footnotes: no style, but INLINE.
        this.addMarkerWithCategories("x", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xo", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xk", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xq", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xt", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xta", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xot", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xnt", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("xdc", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        this.addMarkerWithCategories("ef", StyleType.NONE, EnumSet.of(FOOTNOTE, INLINE));
        this.addMarkerWithCategories("ex", StyleType.NONE, EnumSet.of(CROSS_REF, INLINE));
        // Sidebar markers lack INLINE, so isInline is false for them.
        this.addMarkerWithCategories("esb", StyleType.NONE, EnumSet.of(SIDEBAR));
        this.addMarkerWithCategories("esbe", StyleType.NONE, EnumSet.of(SIDEBAR));
        // Links, glossary words, ruby and figures are inline even though they have no style.
        this.addMarkerWithCategories("jmp", StyleType.NONE, EnumSet.of(LINK, INLINE));
        this.addMarkerWithCategories("w", StyleType.NONE, EnumSet.of(GLOSSARY, INLINE));
        this.addMarkerWithCategories("rb", StyleType.NONE, EnumSet.of(RUBY, INLINE));
        this.addMarkerWithCategories("fig", StyleType.NONE, EnumSet.of(ILLUSTRATION, INLINE));
        // Special text markers all use character style with INLINE.
        this.addMarkerWithCategories("add", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("bk", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("dc", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("k", StyleType.CHARACTER_STYLE, EnumSet.of(SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("nd", StyleType.CHARACTER_STYLE, EnumSet.of(SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("ord", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("pn", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("png", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("qt", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("sig", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("sls", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("tl", StyleType.CHARACTER_STYLE, EnumSet.of(SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("vp", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("wj", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("wg", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("wh", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        this.addMarkerWithCategories("wa", StyleType.CHARACTER_STYLE, EnumSet.of
                (SPECIAL_TEXT, INLINE));
        // Character styling markers, such as bold and italic, use character style with INLINE.
        this.addMarkerWithCategories("em", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("bd", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("it", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("bdit", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("no", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("sc", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("sup", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        this.addMarkerWithCategories("ul", StyleType.CHARACTER_STYLE, EnumSet.of
                (CHARACTER_STYLING, INLINE));
        // "tr" is a row without INLINE, while the cell markers are templates. For example, "tc1"
        // resolves to "tc#" and "tc1-3" resolves to "tc#-#".
        this.addMarkerWithCategories("tr", StyleType.NONE, EnumSet.of(TABLE));
        this.addMarkerWithCategories("th#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));
        this.addMarkerWithCategories("thr#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));
        this.addMarkerWithCategories("tc#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));
        this.addMarkerWithCategories("tcr#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));
        this.addMarkerWithCategories("tc#-#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));
        this.addMarkerWithCategories("tcr#-#", StyleType.CHARACTER_STYLE, EnumSet.of(TABLE, INLINE));

        // The z markers and the story, quiz and video entries that follow are additions beyond the
        // markers above.
        this.addMarkerWithCategories("zhr", StyleType.NONE, EnumSet.of(HORIZONTAL_LINE)); // Horizontal rule
        // The line break carries only INLINE, so it counts as inline without any other category.
        this.addMarkerWithCategories("zbr", StyleType.NONE, EnumSet.of(INLINE));          // Line-break
        this.addMarkerWithCategories("zs", StyleType.NONE, EnumSet.of(INVISIBLE));           // Invisible text
        // "zon1" and similar names resolve here through the template.
        this.addMarkerWithCategories("zon#", StyleType.NONE, EnumSet.of(LIST_ITEM_SETTINGS));   // List item settings
        this.addMarkerWithCategories("zoli", StyleType.NONE, EnumSet.of(LIST_ITEM));        // Ordered List Item
        this.addMarkerWithCategories("zoli#", StyleType.NONE, EnumSet.of(LIST_ITEM));        // Ordered List Item
        this.addMarkerWithCategories("zuli", StyleType.NONE, EnumSet.of(LIST_ITEM));        // Unordered List Item
        this.addMarkerWithCategories("zuli#", StyleType.NONE, EnumSet.of(LIST_ITEM));        // Unordered List Item
        this.addMarkerWithCategories("zblock", StyleType.NONE, EnumSet.of(BLOCK));           // Block
        this.addMarkerWithCategories("zblock#", StyleType.NONE, EnumSet.of(BLOCK));          // Block
        this.addMarkerWithCategories("zblocke", StyleType.NONE, EnumSet.of(BLOCK));          // Block End
        // "page" is tagged STORY here and is also matched literally by isStructural.
        this.addMarkerWithCategories("page", StyleType.NONE, EnumSet.of(STORY));             // Page
        this.addMarkerWithCategories("img", StyleType.NONE, EnumSet.of(STORY));              // Image
        this.addMarkerWithCategories("imgms", StyleType.NONE, EnumSet.of(STORY));            // Image Multiple Start
        this.addMarkerWithCategories("imgme", StyleType.NONE, EnumSet.of(STORY));            // Image Multiple End
        this.addMarkerWithCategories("quiz", StyleType.NONE, EnumSet.of(QUIZ));              // Quiz
        this.addMarkerWithCategories("video", StyleType.NONE, EnumSet.of(VIDEO));            // Video
    }

    /**
     * For example, "q2" is not a key, so it is rewritten to "q#", which is found and stored under
     * "q2". Later calls then hit "q2" directly. A null marker throws NullPointerException during
     * the replaceAll step.
     */
    public UsfmMarker findMarker(String marker) {
        UsfmMarker m = (UsfmMarker) this.get(marker);
        if (m == null) {
            // fall back to the numbered pattern (e.g. q1 -> q#) and cache it under the exact name
            m = (UsfmMarker) this.get(marker.replaceAll("[0-9]", "#"));
            if (m != null) {
                // Each distinct numbered name that resolves adds one entry to the map; names that
                // do not resolve are not cached and are retried on every call.
                this.put(marker, m);
            }
        }
        return m;
    }

    /**
     * Unknown markers yield an empty set rather than null.
     */
    public EnumSet getCategories(String marker) {
        UsfmMarker m = this.findMarker(marker);
        return UsfmMarker.categoriesOf(m);
    }

    /**
     * Calling this may add an alias entry as a side effect.
     */
    public boolean hasMarker(String marker) {
        return (findMarker(marker) != null);
    }

    /**
     * For example, hasCategory("q2", POETRY) resolves through "q#" and returns true, while any
     * unknown name returns false.
     */
    public boolean hasCategory(String marker, MarkerTag tag) {
        EnumSet categories = getCategories(marker);
        return (categories != null && categories.contains(tag));
    }

}
