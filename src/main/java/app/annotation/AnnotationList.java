package app.annotation;

import java.util.ArrayList;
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

	private AnnotationList findAll(AnnotationType type, String section) {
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

	private static boolean isOnVerse(Annotation annotation, String section) {
		return section != null && section.equals(annotation.getSection());
	}
}
