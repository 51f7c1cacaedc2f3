package app.storage;

/**
 * Where downloaded media files are stored.
 */
public enum StorageLocation {
	MEDIA_STORE("media-store"),
	APP_SPECIFIC("app-specific");

	private final String value;

	StorageLocation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Media store files are shared with other apps, so reading them needs a media permission.
	 */
	public boolean isScoped() {
		// Only MEDIA_STORE is scoped; APP_SPECIFIC files need no media permission.
		return this == MEDIA_STORE;
	}

	/**
	 * Null or unknown values give null.
	 */
	public static StorageLocation fromValue(String value) {
		for (StorageLocation location : values()) {
			// Comparing from the constant side lets a null value fall through to null instead of
			// throwing.
			if (location.value.equals(value)) {
				return location;
			}
		}
		return null;
	}
}
