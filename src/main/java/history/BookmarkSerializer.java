package history;

import app.html2.HtmlWriter;
import app.scripture.LookupOptions;

import bookmarks.BookmarkStore;

/**
 * Writes the reading history as XML, one reference element per entry in the text form of
 * LookupOptions. BookmarkXmlParser reads it back.
 */
public class BookmarkSerializer extends HtmlWriter {

	public String serialize(BookmarkStore store) {
		// Clears earlier output, so a second call does not append to the first result.
		reset();
		writeXmlHeader();
		appendLine("<history>");
		for (Object item : store) {
			// Every entry must be a LookupOptions, or the cast throws.
			LookupOptions reference = (LookupOptions) item;
			// Escaped, so a reference holding '<' or '&' still gives valid XML.
			appendIndented(1, "<reference>" + escape(reference.getRefString()) + "</reference>");
		}
		appendLine("</history>");
		return getResult();
	}
}
