/*
 * Maps the tag strings of scripture definition and book-details elements to constants, so a parser
 * can turn each tag it reads into an ElementKind and switch on it. A static table built once from
 * all constants serves fromName, while matches compares one constant's tag with a string directly.
 * Lookup is exact and case-sensitive: "book-tab" gives BOOK_TAB, but "Book-Tab" gives NONE.
 */
package app.bible.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Element names of the scripture part of the app definition and of book-details files, each with
 * the tag it is read from. An unknown tag gives NONE.
 */
public enum ElementKind {
    /**
     * NONE's empty tag is in the table too, so fromName("") finds NONE by lookup as well as by
     * fallback.
     */
    NONE(""),
    A("a"),
    B("b"),
    I("i"),
    U("u"),
    ABBREVIATION("abbreviation"),
    ABOUT("about"),
    API_KEY("api-key"),
    APP_KEY("app-key"),
    ASSISTANT("assistant"),
    AUDIO("audio"),
    AUDIO_CHAPTERS("audio-chapters"),
    AUDIO_STORY_BOOK("audio-story-book"),
    BACKGROUND_FILENAME("background-filename"),
    BASE_URL("base-url"),
    BOOK("book"),
    BOOKS("books"),
    BOOKSHELF("bookshelf"),
    BOOK_COLLECTION_ABBREV("book-collection-abbrev"),
    BOOK_COLLECTION_DESCRIPTION("book-collection-description"),
    BOOK_COLLECTION_NAME("book-collection-name"),
    BOOK_CONTEXT("book-context"),
    BOOK_DETAILS("book-details"),
    BOOK_LABEL("book-label"),
    BOOK_TAB("book-tab"),
    BOOK_TABS("book-tabs"),
    CHAPTER_NUMBERS("chapter-numbers"),
    CONTEXT("context"),
    COUNT("count"),
    DESCRIPTION("description"),
    EPUB("epub"),
    FILE("file"),
    FILENAME("filename"),
    FONT("font"),
    FONT_CHOICE("font-choice"),
    FOOTER("footer"),
    GROUP("group"),
    HEADING("heading"),
    IMAGE_MOTION("image-motion"),
    KEYBOARD_ID("keyboard-id"),
    LANGUAGE_CODE("language-code"),
    LAYOUT("layout"),
    LAYOUTS("layouts"),
    LAYOUT_COLLECTION("layout-collection"),
    LINE_HEIGHT("line-height"),
    MARKER("marker"),
    MODEL("model"),
    NAME("name"),
    NUMERAL_SYSTEM("numeral-system"),
    OUTLINE("outline"),
    PAGE("page"),
    PLAN("plan"),
    PORTIONS("portions"),
    PROMPT("prompt"),
    PROVIDER("provider"),
    RADIO_STATION("radio-station"),
    RESOURCE_COLLECTION("resource-collection"),
    RESOURCE_COLLECTION_CONFIG("resource-collection-config"),
    ROLE("role"),
    SECTION_HEADING("section-heading"),
    SHORT_NAME("short-name"),
    STREAM_URL("stream-url"),
    STYLES_INFO("styles-info"),
    SUBTITLE("subtitle"),
    SUMMARY("summary"),
    TAB_TYPE("tab-type"),
    TASK("task"),
    TASKS("tasks"),
    TEXT_DIRECTION("text-direction"),
    TEXT_FONT("text-font"),
    TEXT_SIZE("text-size"),
    TIMING("timing"),
    TITLE("title"),
    VERSE_MAPPING("verse-mapping"),
    VERSE_NUMBER_STYLE("verse-number-style");

    /**
     * Raw map from tag to constant, hence the cast in fromName; each tag listed here is distinct,
     * and if two shared one the later constant would win.
     */
    private static final Map byTag = new HashMap();
    private final String tag;

    static {
        // Filled here rather than in the constructor because enum constructors run before the
        // enum's static fields are set, and Java forbids them from reading those fields.
        for (ElementKind kind : values()) {
            byTag.put(kind.tag, kind);
        }
    }

    private ElementKind(String tag) {
        this.tag = tag;
    }

    /**
     * A null or unknown tag gives NONE, never null, so callers can switch on the result.
     */
    public static ElementKind fromName(String tag) {
        ElementKind kind = (tag != null) ? (ElementKind) byTag.get(tag) : null;
        return (kind != null) ? kind : NONE;
    }

    public boolean matches(String tag) {
        // Exact, case-sensitive comparison; a null tag gives false.
        return this.tag.equals(tag);
    }
}
