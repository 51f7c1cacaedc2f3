package app.annotation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of annotation. The value is the name written in the annotation XML (type attribute) and
 * passed in the "type" argument of the annotations screen.
 */
public enum AnnotationType {
	/**
	 * These values are written to the saved annotation XML; fromValue gives null for a name not
	 * listed here.
	 */
	BOOKMARK("bookmark"),
	HIGHLIGHT("highlight"),
	NOTE("note");

	/**
	 * Filled from every constant in the static block below.
	 */
	private static final Map<String, AnnotationType> lookup = new HashMap<>();
	static {
		for (AnnotationType type : EnumSet.allOf(AnnotationType.class))
			lookup.put(type.getValue(), type);
	}

	private final String value;

	AnnotationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns null for a null value or a value that names no type.
	 */
	public static AnnotationType fromValue(String value) {
		return value != null ? lookup.get(value) : null;
	}
}
