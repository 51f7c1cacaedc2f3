/*
 * Rebuilds annotations from the XML written by AnnotationXmlExporter through start and end element
 * callbacks. The root annotations element sets the book code, book name and chapter number that
 * every later annotation copies into a new Reference. Each typed annotation element creates an
 * annotation, appends it to the list at once, and stays current until its end tag, so the title
 * and text contents attach to it. setAnnotations must be called before parsing.
 */
package app.annotation;

import app.html.StringUtils;
import app.scripture.Reference;
import app.xml.XmlElementHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

public class AnnotationXmlHandler extends XmlElementHandler {

	// Parse state
	private AnnotationList annotations;
	/**
	 * Null outside an annotation element, so stray title or text elements are ignored.
	 */
	private Annotation currentAnnotation;
	private String bookCode;
	private String bookName;
	/**
	 * Stays 0, and the codes stay null, until the root element is seen.
	 */
	private int chapterNumber;


	/**
	 * Unescapes new-lines
	 */
	private String unescapeNewlines(String value) {
		// Reverses the exporter's encoding: each backslash-n pair becomes a real newline.
		return value.replaceAll("\\\\n", "\n");
	}


	@Override
	protected void handleEndElement(String localName, String contents) {
		if (localName.equals("annotation")) {
			// Clearing the current annotation stops later title or text elements from being
			// attached to it.
			currentAnnotation = null;
		} else if (localName.equals("text")) {
			if (currentAnnotation != null) {
				String text = unescapeNewlines(contents);
				currentAnnotation.setText(text);
			}
		} else if (localName.equals("title")) {
			if (currentAnnotation != null) {
				String title = unescapeNewlines(contents);
				currentAnnotation.setTitle(title);
			}
		}
	}


	@Override
	protected void handleStartElement(String localName, Attributes attributes) {
		if (localName.equals("annotation")) {
			String typeName = attributes.getValue("type");
			// An annotation element without a type is skipped entirely, and the current annotation
			// stays null.
			if (typeName != null) {
				AnnotationType type = AnnotationType.fromValue(typeName);
				currentAnnotation = new Annotation(type);
				final Reference reference = new Reference(bookCode, bookName, chapterNumber);
				currentAnnotation.setReference(reference);
				// The annotation is added before its other fields are set, so the later setters
				// change the object already in the list.
				annotations.add(currentAnnotation);

				String section = attributes.getValue("section");
				if (StringUtils.isNotEmpty(section)) {
					currentAnnotation.setSection(section);
					// The section is stored on the annotation and also applied as the verses of
					// its reference.
					currentAnnotation.getReference().setVerses(section);
				}

				// The pattern and locale must stay identical to the exporter's, or the dates
				// written there will not parse.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				String dateText = attributes.getValue("date");
				if (StringUtils.isNotEmpty(dateText)) {
					try {
						Date date = dateFormat.parse(dateText);
						if (date != null) {
							currentAnnotation.setDate(date);
						}
					} catch (ParseException ignore) {
						// Ignore; leave date unset
					}
				}

				// Only highlights read a color.
				switch (type) {
					case HIGHLIGHT:
						String colorText = attributes.getValue("color");
						if (colorText != null) {
							currentAnnotation.setColor(colorText);
						}
						break;
				}
			}
		} else if (localName.equals("annotations")) {
			bookCode = attributes.getValue("bc");
			bookName = attributes.getValue("book");
			// The chapter text is converted with StringUtils.toInt, and each annotation's
			// Reference then uses the result.
			chapterNumber = StringUtils.toInt(attributes.getValue("chapter"));
		}
	}


	/** Sets the list of annotations to populate */
	public void setAnnotations(AnnotationList annotations) {
		this.annotations = annotations;
	}
}
