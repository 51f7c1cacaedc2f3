package app.settings2;

import app.audio.SettingList;
import app.html.StringUtils;

/**
 * Settings for the online Bible catalogue: its features and the app key. A key that the app
 * definition marks as encrypted is kept as given and is not decoded here.
 */
public class NotificationState
{
	private final SettingList settings = new SettingList();
	private String plainKey = "";
	/**
	 * Stored only; getApiKey and isEnabled read the plain key.
	 */
	private String encryptedKey = "";

	public SettingList getSettings()
	{
		return settings;
	}

	public void setPlain( String key )
	{
		plainKey = key;
	}

	public void setEncrypted( String key )
	{
		encryptedKey = key;
	}

	/**
	 * The plain app key, or "" when there is none.
	 */
	public String getApiKey()
	{
		return plainKey;
	}

	/**
	 * The catalogue is used only with a plain app key.
	 */
	public boolean isEnabled()
	{
		return StringUtils.hasText( plainKey );
	}

	/**
	 * Whether readers may add Bibles from the catalogue: on unless the feature "add-bibles" is
	 * set to false.
	 */
	public boolean isSecondaryEnabled()
	{
		// A missing feature counts as on; only a setting read as false turns it off.
		return !settings.hasSetting( "add-bibles" ) || settings.getBoolean( "add-bibles" );
	}
}
