package app.scripture;

/**
 * How finely a timing token divides the text: a whole verse, a phrase of a verse, or a heading.
 */
public enum TextLevel {
    /**
     * NONE is the level a TextToken has until one is set.
     */
    NONE,
    VERSE_LEVEL,
    PHRASE_LEVEL,
    HEADING_LEVEL
}
