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
	 * Null or unknown values give null.
	 */
	public static StorageLocation fromValue(String value) {
		for (StorageLocation location : values()) {
			if (location.value.equals(value)) {
				return location;
			}
		}
		return null;
	}
}
