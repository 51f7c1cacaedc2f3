package history;

import app.html.StringUtils;
import app.scripture.LookupOptions;
import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

import bookmarks.BookmarkStore;

import org.xml.sax.Attributes;

/**
 * Reads the history file that BookmarkSerializer writes into a store; each non-empty reference
 * element adds one entry.
 */
public class BookmarkXmlParser extends XmlHandlerProvider {

	private BookmarkStore store;

	/**
	 * Must be set before parsing, or the first reference throws.
	 */
	public void setStore(BookmarkStore store) {
		this.store = store;
	}

	@Override
	protected XmlElementHandler createHandler() {
		return new XmlElementHandler() {
			@Override
			protected void handleStartElement(String name, Attributes attributes) {
			}

			@Override
			protected void handleEndElement(String name, String text) {
				// Other elements are ignored, and blank references are skipped.
				if (name.equals("reference") && StringUtils.hasText(text)) {
					// Trimmed, so whitespace around the text in the file does not reach the
					// reference.
					store.add(new LookupOptions(text.trim()));
				}
			}
		};
	}
}
