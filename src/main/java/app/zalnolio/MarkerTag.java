package app.zalnolio;

/**
 * Each marker has a set of these tags. INLINE is combined with the structural tag and, when
 * present, decides whether a marker is inline.
 */
public enum MarkerTag {
    BLANK_LINE, // b
    BLOCK, // zblock, zblocke
    BOOK_HEADER, // h, toc1, toc2
    CHAPTER_NUMBER, // c
    CHAPTER_CHARACTER, // cp
    CHAPTER_LABEL, // cl
    CHARACTER_STYLING, // em, bd
    COMMENT, // rem, ide
    CROSS_REF, // x, xo
    /**
     * Always used together with another tag, such as MAJOR_TITLE or SECTION_HEADING.
     */
    ENDING, // imte
    FOOTNOTE, // f, ef
    GLOSSARY, // w
    ID, // id
    ILLUSTRATION, // fig
    INLINE, // generic category for character styles
    INTRODUCTION, // ip, ipi, ipr, ipq, im, imi, imq, io1, io2, iot, iq1, iq2, ior, iex, ib
    INVISIBLE, // zs
    LINK, // jmp
    LIST, // li1, li2
    LIST_ITEM, // zoli,zuli
    LIST_ITEM_SETTINGS, // zon
    MAJOR_TITLE, // mt, st
    PARAGRAPH, // p, pi
    POETRY, // q1, q2
    REFERENCE, // r
    RUBY, // rb
    SIDEBAR, // esb
    SPECIAL_TEXT, // add, k
    SECTION_HEADING, // s1, s2, s3, s4
    TABLE, // tr, th, tc
    VERSE_NUMBER, // v
    HORIZONTAL_LINE, // zhr
    /**
     * STORY, QUIZ and VIDEO are used only by the z-prefixed and story markers in MarkerMap.
     */
    STORY,
    QUIZ,
    VIDEO

}
