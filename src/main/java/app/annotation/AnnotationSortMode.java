package app.annotation;

/**
 * Orders of the annotation list: newest change first, or by place in the books.
 */
public enum AnnotationSortMode {
	/**
	 * The comparator sorts by date in every mode other than REFERENCE.
	 */
	DATE_MODIFIED,
	REFERENCE
}
