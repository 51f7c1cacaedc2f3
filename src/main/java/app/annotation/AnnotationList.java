package app.annotation;

import app.html.StringUtils;
import app.scripture.LookupOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The annotations of a chapter (or any list of annotations), looked up by verse id.
 */
public class AnnotationList extends ArrayList<Annotation> {

	/**
	 * The highlight on the verse, or null.
	 */
	public Annotation findLinker(String section) {
		for (Annotation annotation : this) {
			// With several highlights on the verse, the first is returned.
			if (annotation.getType() == AnnotationType.HIGHLIGHT && isOnVerse(annotation, section)) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * The bookmarks on the verse; null when there are none.
	 */
	public AnnotationList getBookmarks(String section) {
		// Null, not empty, when nothing matches, unlike find and removeAnnotations.
		return findAll(AnnotationType.BOOKMARK, section);
	}

	/**
	 * The notes on the verse; null when there are none.
	 */
	public AnnotationList getNotes(String section) {
		return findAll(AnnotationType.NOTE, section);
	}

	/**
	 * Removes the annotations of the type on the verse and returns them (empty when none).
	 */
	public AnnotationList removeAnnotations(AnnotationType type, String section) {
		AnnotationList removed = new AnnotationList();
		// The iterator's remove drops matches while the list is being walked.
		Iterator<Annotation> iterator = iterator();
		while (iterator.hasNext()) {
			Annotation annotation = iterator.next();
			if (annotation.getType() == type && isOnVerse(annotation, section)) {
				removed.add(annotation);
				iterator.remove();
			}
		}
		return removed;
	}

	/**
	 * The annotations of the type; empty when there are none.
	 */
	public AnnotationList find(AnnotationType type) {
		AnnotationList found = new AnnotationList();
		for (Annotation annotation : this) {
			if (annotation.getType() == type) {
				found.add(annotation);
			}
		}
		return found;
	}

	/**
	 * The first annotation of the type on the verse made at the date, or null.
	 */
	public Annotation findEntry(AnnotationType type, String section, Date date) {
		for (Annotation annotation : find(type)) {
			// A null date matches only annotations without a date.
			if (isOnVerse(annotation, section) && isSameDate(date, annotation.getDate())) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * The annotations of the type made at the date on the verse with the number; "5a" counts as
	 * verse 5.
	 */
	public AnnotationList findAt(AnnotationType type, int verse, Date date) {
		AnnotationList found = new AnnotationList();
		for (Annotation annotation : find(type)) {
			// StringUtils.parseInt reads the leading number, so "5a" counts as verse 5.
			if (StringUtils.parseInt(annotation.getSection()) == verse && isSameDate(date, annotation.getDate())) {
				found.add(annotation);
			}
		}
		return found;
	}

	/**
	 * Like findEntry, but the annotation must also be on the reference.
	 */
	public Annotation findEntryFor(LookupOptions reference, AnnotationType type, String section, Date date) {
		for (Annotation annotation : find(type)) {
			// References are compared by their reference strings.
			if (annotation.hasReference() && annotation.getReference().getRefString().equals(reference.getRefString())
					&& isOnVerse(annotation, section) && isSameDate(date, annotation.getDate())) {
				return annotation;
			}
		}
		return null;
	}

	private AnnotationList findAll(AnnotationType type, String section) {
		// Created on the first match, so the result stays null when nothing matches.
		AnnotationList found = null;
		for (Annotation annotation : this) {
			if (annotation.getType() == type && isOnVerse(annotation, section)) {
				if (found == null) {
					found = new AnnotationList();
				}
				found.add(annotation);
			}
		}
		return found;
	}

	/**
	 * The saved file keeps dates to the second, so an annotation read back from it matches the one
	 * made in this session.
	 */
	private static boolean isSameDate(Date date, Date other) {
		// Equal to the second: 12:00:00.250 and 12:00:00.900 match. Two nulls match; a single null
		// matches nothing.
		return (date == null || other == null) ? date == other : date.getTime() / 1000 == other.getTime() / 1000;
	}

	private static boolean isOnVerse(Annotation annotation, String section) {
		// A null section matches nothing, not even an annotation without a section.
		return section != null && section.equals(annotation.getSection());
	}
}
