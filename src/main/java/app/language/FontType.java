package app.language;

/**
 * The roles a writing system can have. The code is matched against the types attribute of a
 * writing-system element.
 */
public enum FontType {
	/**
	 * These codes are compared with the types attribute, so their spelling must match it.
	 */
	VERNACULAR("vernacular"),
	GLOSS("gloss"),
	INTERFACE("interface");

	private final String code;

	FontType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
