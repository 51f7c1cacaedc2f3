package app.language;

import app.audio.BundleItem;
import app.audio.SettingList;
import app.audio.TextDirection;
import app.html.ScriptType;

import java.util.EnumSet;

/**
 * A writing system: its code, the roles it has (vernacular, gloss, interface), the text settings
 * that go with it and its names in other languages. A new writing system is enabled.
 */
public class LanguageInfo {
	private String code;
	/**
	 * An EnumSet keeps each role once and iterates in declaration order.
	 */
	private final EnumSet<FontType> fontTypes = EnumSet.noneOf(FontType.class);
	private final SettingList features = new SettingList();
	private final BundleItem displayNames = new BundleItem();
	private final BundleItem abbreviations = new BundleItem();
	/**
	 * Defaults for a writing system with no settings: left to right, relative size 100, no
	 * keyboard or font, enabled.
	 */
	private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;
	private int fontRelativeSize = 100;
	private String keyboardId = "";
	private String fontFamily = "";
	private boolean enabled = true;

	public LanguageInfo(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void addType(FontType type) {
		fontTypes.add(type);
	}

	public EnumSet<FontType> getFontTypes() {
		// This returns the live set, so changes through it change this writing system.
		return fontTypes;
	}

	/**
	 * False for a writing system that no types attribute gave a role.
	 */
	public boolean hasFontTypes() {
		return !fontTypes.isEmpty();
	}

	public boolean hasType(FontType type) {
		return fontTypes.contains(type);
	}

	public TextDirection getTextDirection() {
		return textDirection;
	}

	public void setTextDirection(TextDirection textDirection) {
		this.textDirection = textDirection;
	}

	public int getFontRelativeSize() {
		return fontRelativeSize;
	}

	public void setFontRelativeSize(int fontRelativeSize) {
		this.fontRelativeSize = fontRelativeSize;
	}

	public String getKeyboardId() {
		return keyboardId;
	}

	public void setKeyboardId(String keyboardId) {
		this.keyboardId = keyboardId;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public SettingList getFeatures() {
		return features;
	}

	/**
	 * The script named by the "script" feature, such as "Thai"; DEFAULT when there is none.
	 */
	public ScriptType getScript() {
		return ScriptType.fromLabel(features.getString("script"));
	}

	public BundleItem getDisplayNames() {
		return displayNames;
	}

	public boolean hasDisplayNames() {
		// The bundles are created with the object, so they are never null, only empty.
		return !displayNames.isEmpty();
	}

	public BundleItem getAbbreviations() {
		return abbreviations;
	}
}
