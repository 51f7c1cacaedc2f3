package app.audio;

/**
 * A registered device. NamedEntryList matches a device id against the name, the code and the
 * alias.
 */
public class NamedEntry {
	private String name;
	private String code;
	private String alias;
	private String imei;
	private String serial;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * imei and serial are stored but have no getter here, so only name, code and alias can be read
	 * back.
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
