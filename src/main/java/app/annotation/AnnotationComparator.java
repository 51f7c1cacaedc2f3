package app.annotation;

import app.scripture.BibleSession;
import app.scripture.Document;
import app.scripture.Reference;

import java.util.Comparator;

/**
 * Orders annotations for the annotation list. DATE_MODIFIED puts the newest first and undated ones
 * last; REFERENCE follows the order of the collections and books in the session, then chapter and
 * verse, with annotations without a reference last.
 */
public class AnnotationComparator implements Comparator<Annotation> {
	private final BibleSession session;
	private final AnnotationSortMode sortMode;

	public AnnotationComparator(BibleSession session, AnnotationSortMode sortMode) {
		this.session = session;
		this.sortMode = sortMode;
	}

	@Override
	public int compare(Annotation first, Annotation second) {
		if (sortMode == AnnotationSortMode.REFERENCE) {
			return compareReferences(first, second);
		}
		return compareDates(first, second);
	}

	private static int compareDates(Annotation first, Annotation second) {
		if (!first.hasDate() || !second.hasDate()) {
			// An undated annotation sorts after a dated one, and two undated ones compare equal.
			return Boolean.compare(!first.hasDate(), !second.hasDate());
		}
		// Arguments reversed, so the newest comes first.
		return second.getDate().compareTo(first.getDate());
	}

	private int compareReferences(Annotation first, Annotation second) {
		if (!first.hasReference() || !second.hasReference()) {
			return Boolean.compare(!first.hasReference(), !second.hasReference());
		}
		Reference a = first.getReference();
		Reference b = second.getReference();
		Document bookA = session.lookupBook(a.getCollectionId());
		Document bookB = session.lookupBook(b.getCollectionId());
		// A collection missing from the session has index -1, so it sorts before every known one.
		int result = Integer.compare(session.getBooks().indexOf(bookA), session.getBooks().indexOf(bookB));
		// Both books are looked up in the first collection. When that collection is unknown, the
		// books are not compared and the chapter decides.
		if (result == 0 && bookA != null) {
			result = Integer.compare(bookA.indexOfEntryId(a.getBookCode()), bookA.indexOfEntryId(b.getBookCode()));
		}
		if (result == 0) {
			result = Integer.compare(a.getChapter(), b.getChapter());
		}
		if (result == 0) {
			result = Integer.compare(a.getStartVerse(), b.getStartVerse());
		}
		return result;
	}
}
