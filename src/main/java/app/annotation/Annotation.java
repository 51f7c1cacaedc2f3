package app.annotation;

import app.html.StringUtils;
import app.scripture.Reference;

import java.util.Date;

/**
 * A bookmark, highlight or note on one verse of a chapter. The section is the verse id the
 * annotation is attached to; the color is the highlight number used in the "hlp" classes.
 */
public class Annotation {
	/**
	 * Fixed at creation; an annotation cannot change its type.
	 */
	private final AnnotationType type;
	/**
	 * Verse id as text, e.g. "5" or "5a"; hasSection is false for null or empty.
	 */
	private String section;
	private String color;
	private String title;
	private String text;
	/**
	 * Null until dated. AnnotationList compares dates only to the second.
	 */
	private Date date;
	private Reference reference;

	public Annotation(AnnotationType type) {
		this.type = type;
	}

	public AnnotationType getType() {
		return type;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public boolean hasSection() {
		return StringUtils.isNotEmpty(section);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean hasTitle() {
		return StringUtils.isNotEmpty(title);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean hasText() {
		return StringUtils.isNotEmpty(text);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean hasDate() {
		return date != null;
	}

	public Reference getReference() {
		return reference;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public boolean hasReference() {
		return reference != null;
	}
}
