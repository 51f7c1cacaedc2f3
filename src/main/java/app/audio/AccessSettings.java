/*
 * Keeps the settings for user access on one device: the device access mode, a user store, device
 * id and name, typed settings, an ini registry, a stylesheet and form templates. The constructor
 * builds these holders, stores default settings for the access code and calls syncPages. syncPages
 * keeps the stylesheet in step with the mode: it adds or removes the rules of styleRules whose
 * flags match the current mode. setDeviceMode runs syncPages again after each mode change. Access
 * codes are four-digit numbers made by generateCode and cached by getGeneratedCode until replaced
 * through setGeneratedCode.
 */
package app.audio;

import app.access.FormFieldList;
import app.css.CssRule;
import app.css.StyleSheet;
import app.html.StringUtils;
import java.security.SecureRandom;

public class AccessSettings
{
	/**
	 * One static SecureRandom shared by every instance; generateCode draws from it each time it is
	 * called.
	 */
	private static final SecureRandom codeRandom = new SecureRandom();
	/**
	 * Each row holds a flag pair, a CSS selector, a title and the declaration text. The first flag
	 * character is 'C' for code-required pages and the second is 'R' for register pages; a dash
	 * leaves that mode out, so "CR" rows go to both. Words such as PrimaryColor are joined into
	 * the declaration text as plain words, and this class never replaces them.
	 */
	private static final String[][] styleRules =
	{
		{"C-", "body.user-access", "Body for User Access", "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
		{"CR", "body.user-add", "Body for Add User", "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
		{"-R", "body.user-registered", "Body for User Registered", "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
		{"C-", "body.user-list", "Body for Users List", "font-family: sans-serif;"},
		{"CR", "div.image-block", "Image block", "text-align: center;"},
		{"CR", "img.top-image", "Top image", "margin-left: auto; margin-right: auto; margin-bottom: 10px; width: 50%;"},
		{"CR", "div.title", "Title", "padding-top: 0.4em; padding-bottom: 0.9em; font-size: 120%; font-weight: bold; text-align: center;"},
		{"CR", "div.message-top", "Message (top)", "padding-top: 0.0em; padding-bottom: 0.0em;"},
		{"CR", "div.message-bottom", "Message (bottom)", "padding-top: 0.9em; padding-bottom: 0.2em;"},
		{"CR", "div.text-line", "Line with text", "padding-top: 0.4em;"},
		{"CR", "div.blank-line", "Blank line", "padding-top: 0;"},
		{"C-", "span.device-id", "Device ID", "font-size: 120%; font-weight: bold;"},
		{"C-", "span.access-code", "Access Code", "font-size: 130%; font-weight: bold;"},
		{"CR", "div.input-form", "Input Form", "padding-top: 0; padding-bottom: 20em;"},
		{"CR", "div.user-detail-title", "User Detail Title", "font-weight: bold; padding-top: 1em; padding-bottom: 0.2em;"},
		{"CR", "div.user-detail-description", "User Detail Description", "padding-top: 0em; padding-bottom: 0.3em; font-size: 90%;"},
		{"CR", "input.user-detail-input", "User Detail Input", "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid " +  "#D0D0D0" + ";"},
		{"CR", "input.user-detail-input:focus", "User Detail Input Focus", "outline: none; border-bottom: 2px solid " +  "#404040" + "; background-color: white;"},
		{"CR", "select.user-detail-list", "User Detail List", "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid " +  "#D0D0D0" + ";"},
		{"CR", "select.user-detail-list:focus", "User Detail List Focus", "outline: none; border-bottom: 2px solid " +  "#404040" + "; background-color: white;"},
		{"CR", "span.input-field", "Input Field Span", "display: block; overflow: hidden;"},
		{"C-", "#input-device-id", "Device ID Input", "width: 90%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid " +  "#D0D0D0" + ";"},
		{"C-", "#input-device-id:focus", "Device ID Input Focus", "outline: none; border-bottom: 2px solid " +  "#404040" + "; background-color: white;"},
		{"C-", "#input-access-code", "Access Code Input", "width: 90%; margin-top: 0.3em; font-size: 140%; padding-left: 0.5em; padding-right: 0.5em; border:none; border-bottom: 2px solid " +  "#D0D0D0" + ";"},
		{"C-", "#input-access-code:focus", "Access Code Input Focus", "outline: none; border-bottom: 2px solid " +  "#404040" + "; background-color: white;"},
		{"-R", "div.button-block-center", "Button block (center)", "margin-top: 1em; text-align: center;"},
		{"CR", "#submit-button", "Submit button", "margin-top: 1.2em; margin-left: 0.3em; color: #fff; background-color: " +  "PrimaryColor" + "; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
		{"CR", "#submit-button:focus", "Submit button (focused)", "outline: 0;"},
		{"-R", "#skip-button", "Skip button", "margin-top: 1.2em; margin-left: 0.3em; color: #000; background-color: #eee; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
		{"-R", "#skip-button:focus", "Skip button (focused)", "outline: 0;"},
		{"-R", "#start-button", "Start button", "margin-top: 2em; color: #fff; background-color: " +  "PrimaryColor" + "; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
		{"CR", ".button1", "Button (one on line)", "width: 90%;"},
		{"-R", ".button2", "Button (two on line)", "width: 45%;"},
		{"C-", "div.user-block", "Users List Block", "background-color: " +  "AnnotationItemBackgroundColor" + "; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 8px; padding-right: 8px"},
		{"C-", "div.user-date", "Users List Date", "width: 100%; text-align: right; font-weight:normal; font-size: 90%; color: gray; margin-top: 0.5em; padding-right: 12px;"},
		{"C-", "div.app-version", "App Version", "text-align: center; font-weight:normal; font-size: 90%; color: gray; margin-top: 2em;"}
	};

	/**
	 * Starts as ANY_DEVICE in initialize. Set it only through setDeviceMode so that the stylesheet
	 * rules follow the new mode.
	 */
	private DeviceAccessMode deviceMode;
	private NamedEntryList userStore;
	private String deviceId;
	private String deviceName;
	private SettingList settings;
	private IniFile registry;
	/**
	 * The stylesheet that syncPages edits; it holds only the styleRules entries that match the
	 * current mode, plus any rules it already had.
	 */
	private StyleSheet documents;
	private FormFieldList templates;
	/**
	 * Filled lazily by getGeneratedCode; null or blank counts as "no code", and the next call then
	 * makes a new one.
	 */
	private String generatedCode;
	/**
	 * Only ever set through setStoredCode; this class never compares it with generatedCode.
	 */
	private String storedCode;

	/**
	 * The order matters: initialize creates the settings list before any default is stored, and
	 * syncPages runs last. Under the default ANY_DEVICE mode no row matches, so no style rule is
	 * added at construction.
	 */
	public AccessSettings ()
	{
		initialize();
		// Stored as the text "8"; getCodeLength reads this key back through getInt.
		this.settings.addSetting("access-code-length", Integer.toString(8));
		this.settings.addSetting("access-code-algorithm", "D");
		this.settings.setBoolean("require-internet", false);
		this.settings.addSetting("calc-code", "");
		syncPages();
	}

	private void initialize ()
	{
		this.deviceMode = DeviceAccessMode.ANY_DEVICE;
		this.userStore = new NamedEntryList();
		this.settings = new SettingList();
		this.registry = new IniFile();
		this.documents = new StyleSheet();
		this.templates = new FormFieldList();
	}

	/**
	 * Only CODE_REQUIRED and REGISTER can match, on 'C' and 'R' in the flag text. Every other mode
	 * returns false, so under those modes syncPages removes every table rule it finds. Example:
	 * flags "-R" under CODE_REQUIRED give false.
	 */
	private boolean hasModeFlag (String flags)
	{
		switch (getDeviceMode())
		{
			case CODE_REQUIRED:   return(flags.contains("C"));
			case REGISTER:        return(flags.contains("R"));
			case ANY_DEVICE:
			case RESTRICTED_DEVICES:
			case CALCULATOR:
			default: break;
		}
		return(false);
	}

	/**
	 * Walks styleRules in order, so rules are added in table order. A row that matches the mode
	 * and is absent is added and marked dirty. A row that matches and is already present stays as
	 * it is. A row that does not match is removed if present. Example: switching from
	 * CODE_REQUIRED to REGISTER removes the "C-" rules, keeps the "CR" rules untouched and adds
	 * the "-R" rules.
	 */
	public void syncPages ()
	{
		for (String[] item : styleRules)
		{
			String flags = item[0];
			String selector = item[1];
			String title = item[2];
			String contents = item[3];

			// A row with an empty selector would become a scoped rule titled by its title; every
			// row in this table has a selector.
			if (StringUtils.hasText(selector))
			{
				CssRule rule = getDocuments().findRule(selector);
				if (hasModeFlag(flags))
				{
					// An existing rule is not overwritten, so any change already made to its
					// declarations survives repeated syncs.
					if (rule == null)
						getDocuments().addStyledRule(selector, title, contents, "").setDirty(true);
				}
				else
				{
					if (rule != null)
						getDocuments().removeRule(rule);
				}
			}
			else
				getDocuments().addScopedRule(title);
		}
		return;
	}

	public int getCodeLength ()
		{ return(this.settings.getInt("access-code-length")); }

	public String getCalcCode ()
		{ return(getSettings().getString("calc-code")); }

	public NamedEntryList getUserStore ()
		{ return(this.userStore); }

	public SettingList getSettings ()
		{ return(this.settings); }

	public String getDeviceId ()
		{ return(this.deviceId); }

	public String getDeviceName ()
		{ return(this.deviceName); }

	public IniFile getRegistry ()
		{ return(this.registry); }

	public DeviceAccessMode getDeviceMode ()
		{ return(this.deviceMode); }

	/**
	 * Makes a code the first time, or again after the field was cleared to null or blank; every
	 * later call returns the same cached value.
	 */
	public String getGeneratedCode ()
	{
		if (!hasGeneratedCode())
			this.generatedCode = generateCode();
		return(this.generatedCode);
	}

	public String getStoredCode ()
		{ return(this.storedCode); }

	/**
	 * nextInt(9000) yields 0 to 8999, and adding 1000 moves this to 1000 to 9999, so the result
	 * always has four digits. For example, 0 becomes "1000" and 8999 becomes "9999". The
	 * access-code-length setting is not read here.
	 */
	public String generateCode ()
	{
		int value = codeRandom.nextInt(9000);
		return(Integer.toString(value + 1000));
	}

	public StyleSheet getDocuments ()
		{ return(this.documents); }

	public FormFieldList getTemplates ()
		{ return(this.templates); }

	/**
	 * Reads the "users-database-path" setting, using "app-specific" when it is missing. A label
	 * that fromLabel does not know gives null, and null falls back to APP_SPECIFIC. Example:
	 * "top-level" gives TOP_LEVEL, while "other" gives APP_SPECIFIC.
	 */
	public DatabaseLocation getDatabaseLocation ()
	{
		SettingList settings = getSettings();
		DatabaseLocation defaultLocation = DatabaseLocation.APP_SPECIFIC;
		DatabaseLocation databaseLocation = DatabaseLocation.fromLabel(settings.getString("users-database-path", defaultLocation.getLabel()));
		return((databaseLocation != null) ? databaseLocation : defaultLocation);
	}

	public boolean hasDeviceId ()
		{ return(StringUtils.hasText(this.deviceId)); }

	public boolean hasGeneratedCode ()
		{ return(StringUtils.hasText(this.generatedCode)); }

	/**
	 * True only for RESTRICTED_DEVICES and CODE_REQUIRED. RESTRICTED_DEVICES therefore needs a
	 * code even though hasModeFlag adds no page styles for it.
	 */
	public boolean requiresCode ()
	{
		switch (this.deviceMode)
		{
			case RESTRICTED_DEVICES:
			case CODE_REQUIRED:
				return(true);
			case ANY_DEVICE:
			case CALCULATOR:
			case REGISTER:
			default:  break;
		}
		return(false);
	}

	public void setDeviceId (String deviceId)
		{ this.deviceId = deviceId; }

	public void setDeviceName (String deviceName)
		{ this.deviceName = deviceName; }

	/**
	 * The field is assigned before syncPages, because syncPages reads the mode through
	 * getDeviceMode.
	 */
	public void setDeviceMode (DeviceAccessMode deviceMode)
	{
		this.deviceMode = deviceMode;
		syncPages();
	}

	/**
	 * Passing null or an empty string makes the next getGeneratedCode call draw a fresh code.
	 */
	public void setGeneratedCode (String code)
		{ this.generatedCode = code; }

	public void setStoredCode (String code)
		{ this.storedCode = code; }
}
