package app.settings;

import app.language.LanguageInfo;

import java.util.ArrayList;

/**
 * The interface languages, in the order of the app definition.
 */
public class ToggleBase extends ArrayList {

	/**
	 * Returns null when no language has this code.
	 */
	public LanguageInfo findLanguage(String code) {
		for (Object item : this) {
			// The list is raw, so each item is cast; an item that is not a LanguageInfo throws
			// ClassCastException.
			LanguageInfo language = (LanguageInfo) item;
			// The comparison is exact and case-sensitive; a null code matches nothing, as equals
			// is called on each language's code.
			if (language.getCode().equals(code)) {
				return language;
			}
		}
		return null;
	}

	public boolean hasLanguage(String code) {
		return findLanguage(code) != null;
	}

	public void addLanguage(LanguageInfo language) {
		add(language);
	}

	public void insertLanguage(int index, LanguageInfo language) {
		add(index, language);
	}

	public void clearLanguages() {
		clear();
	}

	public int getEnabledCount() {
		int count = 0;
		for (Object item : this) {
			if (((LanguageInfo) item).isEnabled()) {
				count++;
			}
		}
		return count;
	}
}
