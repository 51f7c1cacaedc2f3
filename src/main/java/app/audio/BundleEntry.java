package app.audio;

/**
 * One named value of a BundleItem. An entry with no name, or with the default name, is the
 * default entry.
 */
public class BundleEntry {
	/**
	 * The key is fixed once the entry is made; only the value can change.
	 */
	private final String key;
	private String value;

	public BundleEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null key also counts as the default, so an entry read without a name needs none filled in.
	 */
	public boolean isDefault() {
		return key == null || key.equals(BundleItem.defaultName);
	}
}
