package app.xml.export;

import app.audio.Attribute;
import app.audio.BundleEntry;
import app.audio.BundleItem;
import app.html.StringUtils;
import app.html2.HtmlWriter;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.settings2.SettingsHolder;

/**
 * Writes one book collection as a "books" element of the app definition, so that
 * BookCollectionReader can load it back into a session: id, bibleId (the nesting depth), the
 * name, abbreviation and description in each language, the meta values, and each book with its
 * name, abbreviation, group, file name, chapter count and chapter numbers.
 */
public class BookXmlWriter extends HtmlWriter {
    private final String language;

    /**
     * The language goes on the books element; null leaves it out.
     */
    public BookXmlWriter(BibleSession session, SettingsHolder settings, String language) {
        this.language = language;
    }

    public String buildBookXml(Document book) {
        reset();
        writeXmlHeader();
        // The nesting depth is written under the name bibleId, the name BookCollectionReader reads
        // it from.
        appendLine("<books id=\"" + escape(book.getBookCode()) + "\""
                + " bibleId=\"" + book.getNestingDepth() + "\""
                + (StringUtils.isNotEmpty(language) ? " lang=\"" + escape(language) + "\"" : "")
                + ">");
        writeBundle("book-collection-name", book.getTitleProps());
        writeBundle("book-collection-abbrev", book.getMetadataProps());
        writeBundle("book-collection-description", book.getNoteProps());
        for (Attribute variable : book.getVariables()) {
            // The reader turns a literal backslash-n in the content back into a newline.
            appendIndented(1, "<meta name=\"" + escape(variable.getName()) + "\""
                    + (variable.hasQualifier() ? " lang=\"" + escape(variable.getQualifier()) + "\"" : "")
                    + " content=\"" + escape(StringUtils.nullToEmpty(variable.getValue()).replace("\n", "\\n")) + "\"/>");
        }
        // Every entry is cast to BookDocument; an entry of any other type throws
        // ClassCastException.
        for (Object entry : book.getEntries()) {
            writeEntry((BookDocument) entry);
        }
        appendLine("</books>");
        return getResult();
    }

    /**
     * One element per language; the default entry is written without a lang attribute.
     */
    private void writeBundle(String tag, BundleItem bundle) {
        for (BundleEntry entry : bundle) {
            // A language with a null or empty value is left out instead of being written as an
            // empty element.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                appendIndented(1, "<" + tag
                        + (entry.isDefault() ? "" : " lang=\"" + escape(entry.getKey()) + "\"")
                        + ">" + escape(entry.getValue()) + "</" + tag + ">");
            }
        }
    }

    private void writeEntry(BookDocument entry) {
        appendIndented(1, "<book id=\"" + escape(entry.getBookCode()) + "\""
                + (StringUtils.isNotEmpty(entry.getBookGroup()) ? " group=\"" + escape(entry.getBookGroup()) + "\"" : "")
                + ">");
        writeElement("name", entry.getBookName());
        writeElement("abbreviation", entry.getAbbreviation());
        writeElement("filename", entry.getFullName());
        // The chapter numbers are written as a space-separated list, which the reader's portions
        // value takes as the chapter spec.
        StringBuilder numbers = new StringBuilder();
        for (Chapter chapter : entry.getChapters()) {
            if (numbers.length() > 0) {
                numbers.append(' ');
            }
            // Chapters with offsets 0, 1 and 2 give "0 1 2".
            numbers.append(chapter.getOffset());
        }
        // c is the chapter count and i the intro chapter value. count is written even for a book
        // with no chapters, while portions is then left out.
        appendIndented(2, "<count c=\"" + entry.getChapters().size() + "\" i=\"" + entry.getIntroChapter() + "\"/>");
        if (numbers.length() > 0) {
            appendIndented(2, "<portions value=\"" + numbers + "\"/>");
        }
        appendIndented(1, "</book>");
    }

    private void writeElement(String tag, String text) {
        // Null or empty text writes no element at all.
        if (StringUtils.isNotEmpty(text)) {
            appendIndented(2, "<" + tag + ">" + escape(text) + "</" + tag + ">");
        }
    }
}
