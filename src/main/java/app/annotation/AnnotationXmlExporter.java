/*
 * Writes the annotations stored on one chapter as an XML document. The root element carries the
 * book-collection code, the book code and the chapter text. Each annotation becomes an element
 * with its type, section and optional date, plus content that depends on its type. The date
 * pattern and the encoding of line breaks match what AnnotationXmlHandler parses back.
 */
package app.annotation;

import app.html2.HtmlWriter;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AnnotationXmlExporter extends HtmlWriter {

	/**
	 * Escapes the value and encodes all new-lines
	 */
	private String escapeXml(String value) {
		// Escapes the value first, then turns each LF or CRLF into a backslash followed by n.
		// AnnotationXmlHandler turns that pair back into a newline.
		String output = escape(value);
		output = output.replaceAll("\\r?\\n", "\\\\n");

		return output;
	}


	public static String fileName(Document book, BookDocument section, Chapter startingSection) {
		// Joins a-, the collection code, the book code and the chapter offset formatted with
		// formatOffset(3), separated by hyphens and followed by .xml.
		return "a-" + book.getBookCode() + "-" + section.getBookCode() + "-" + startingSection.formatOffset(3) + ".xml";
	}


	public String writeXml(Document book, BookDocument section, Chapter startingSection) {
		reset();
		appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The handler copies these root values into the reference of every annotation it reads.
		String line = "<annotations " + "bc=\"" + book.getBookCode() + "\"";
		line += " book=\"" + section.getBookCode() + "\"";
		line += " chapter=\"" + startingSection.getOffsetText() + "\"";
		line += ">";
		appendLine(line);

		ArrayList<Annotation> annotations = startingSection.getPageData();
		// Locale.US and a 24-hour pattern keep the date text independent of the device locale,
		// matching the handler's parser.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (Annotation annotation : annotations) {
			String typeText = " type=\"" + annotation.getType().getValue() + "\"";
			String sectionText = " section=\"" + annotation.getSection() + "\"";
			String dateText = "";
			if (annotation.hasDate()) {
				dateText = " date=\"" + dateFormat.format(annotation.getDate()) + "\"";
			}
			// Bookmarks keep their title and text, highlights add a color attribute and keep only
			// their text, and notes keep only their text. Any other type writes nothing.
			switch (annotation.getType()) {
				case BOOKMARK:
					appendIndented(1, "<annotation" + typeText + sectionText + dateText + ">");
					if (annotation.hasTitle()) {
						appendIndented(2, "<title>" + escapeXml(annotation.getTitle()) + "</title>");
					}
					if (annotation.hasText()) {
						appendIndented(2, "<text>" + escapeXml(annotation.getText()) + "</text>");
					}
					appendIndented(1, "</annotation>");
					break;
				case HIGHLIGHT:
					String colorText = " color=\"" + annotation.getColor() + "\"";
					appendIndented(1, "<annotation" + typeText + sectionText + colorText + dateText + ">");
					if (annotation.hasText()) {
						appendIndented(2, "<text>" + escapeXml(annotation.getText()) + "</text>");
					}
					appendIndented(1, "</annotation>");
					break;
				case NOTE:
					appendIndented(1, "<annotation" + typeText + sectionText + dateText + ">");
					if (annotation.hasText()) {
						appendIndented(2, "<text>" + escapeXml(annotation.getText()) + "</text>");
					}
					appendIndented(1, "</annotation>");
					break;
			}
		}

		appendLine("</annotations>");

		return getResult();
	}
}
