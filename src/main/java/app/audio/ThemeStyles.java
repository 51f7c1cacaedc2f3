/*
 * Writes a fixed set of theme styles into the font registry of a ConfigStore. Rows are handled in
 * table order. A row with a selector updates the rule that already has that selector, or adds a
 * new one, and marks it dirty. A row with an empty selector adds a scoped rule named by its label,
 * which groups the rows below it. Every rule touched gets origin "text" and the app level, so
 * calling applyStyles again updates the selector rules rather than adding second copies.
 */
package app.audio;

import app.css.CssRule;
import app.settings2.SettingLevel;
import app.html.StringUtils;
import app.settings.ConfigStore;
import java.util.EnumSet;

public abstract class ThemeStyles
{
	/**
	 * Rows are selector, label and declaration text. An empty selector with empty declarations
	 * marks a section heading such as "Message Box". Colour words such as BackgroundColor are
	 * joined into the declaration text as plain words, and nothing here replaces them.
	 */
	private static final String[][] styles =
	{
		// Settings
		{"", "Settings", ""},
		{"body.settings", "Settings Body", "margin-top: 6px; margin-bottom: 60px; margin-left: 0; margin-right: 0; background-color: " + "BackgroundColor"  + "; font-size: 16px;"},
		{"body.settings-list", "Settings List Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 3px; margin-right: 3px; background-color: " + "DialogBackgroundColor"  + "; font-size: 16px;"},
		{"div.settings-category", "Settings Category", "color: " +  "TitlesColor" + "; font-weight:bold; margin-top:12px; margin-left: 6px; margin-right: 6px;"},

		{"div.settings-item", "Settings Item", "padding: 16px;"},
		{"div.settings-separator", "Settings Separator", "border-top: 1px solid " +  "SettingsSeparatorColor"  + ";"},
		{"div.settings-title", "Settings Item Title", "color: " +  "SettingsTitleColor" + ";"},
		{"div.settings-summary", "Settings Item Summary", "color: " +  "SettingsSummaryColor" + "; font-size: 90%; margin-top: 2px;"},

		{"div.settings-checkbox-right", "Settings Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
		{"div.settings-checkbox-left", "Settings Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},

		{"div.settings-list-title", "Settings List Title", "color: " +  "TitlesColor" + "; font-size: 20px; font-weight:bold; margin-top:12px; margin-bottom: 16px;"},
		{"div.settings-list-entry", "Settings List Entry", "margin-top: 16px; margin-bottom: 16px;"},
		{"div.settings-list-entry-name", "Settings List Entry Name", "color: " +  "SettingsTitleColor" + "; overflow:hidden; font-size: 18px; margin-top: 6px;"},
		{"div.settings-radio-left", "Settings Radio Button", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
		{"div.settings-radio-right", "Settings Radio Button", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},

		{"", "Message Box", ""},
		{"body.message", "Message Box Body", "margin: 0; background-color: " + "DialogBackgroundColor"  + "; font-size: 16px;"},
		{"div.message-title", "Message Box Title", "padding-left:20px; padding-right:20px; padding-bottom:8px; color: " +  "TitlesColor" + "; font-weight:bold; font-size: 125%;"},
		{"div.message-text", "Message Box Text", "padding-left:20px; padding-right:20px; color: " + "TextColor" + "; font-size: 100%;"},
		{"div.message-checkbox", "Message Box Checkbox Block", "padding-left:20px; padding-right:20px; padding-top:24px; padding-bottom:12px;"},
		{"div.message-checkbox-caption", "Message Box Checkbox Caption", "color: " + "TextColor"  + "; font-size: 100%; overflow: hidden;"},
		{"div.message-checkbox-left", "Message Box Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 1px; margin-right: 3px; margin-top: 0px;"},
		{"div.message-checkbox-right", "Message Box Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 1px; margin-top: 0px;"},
		{"div.message-footer", "Message Box Footer", "position: absolute; bottom: 0; margin: 0; min-height: 52px; width: 100%;"},
		{"button.message-button", "Message Box Button", "color: " + "TitlesColor" + "; background-color: transparent; font-weight: bold; letter-spacing: .08929em; text-transform: uppercase; " +
			"height: 36px; min-width: 64px; vertical-align: middle; border: none; outline: none; padding: 0 16px;"},

		// Onboarding Screens
		{"", "Onboarding Screens", ""},
		{"div.onboarding-top-text", "Onboarding Top Text Block", "margin-bottom:20px;"},
		{"div.onboarding-top-text-title", "Onboarding Top Title", "font-size:100%; font-weight:bold; color: " +  "OnboardingTitleColor"  + "; text-align:center;"},
		{"div.onboarding-top-text-subtitle", "Onboarding Top Subtitle", "font-size:80%; color: " +  "OnboardingSubtitleColor" + "; text-align:center;"},
		{"div.onboarding-bottom-text", "Onboarding Bottom Text Block", "margin-top:20px;"},
		{"div.onboarding-bottom-text-title", "Onboarding Bottom Title", "font-size:100%; font-weight:bold; color: " +  "OnboardingTitleColor"  + "; text-align:center;"},
		{"div.onboarding-bottom-text-subtitle", "Onboarding Bottom Subtitle", "font-size:80%; color: " +  "OnboardingSubtitleColor" + "; text-align:center;"},

		// User Accounts
		{"", "User Accounts", ""},
		{"ui.user-account.background", "User Accounts Background", "background-color: " + "BackgroundColor" + "; "},
		{"ui.user-account.title", "User Accounts Title", "color: " + "TitlesColor" + "; "},
		{"ui.user-account.text", "User Accounts Text", "color: " + "TextColor" + "; "},
		{"ui.user-account.hint", "User Accounts Hint", "color: " + "HintColor" + "; "},
		{"ui.user-account.button.major", "User Accounts Major Button", "color: " + "ShareButtonTextColor" + "; background-color: " + "ShareButtonColor"  + "; text-transform: uppercase;"},
		{"ui.user-account.button.minor", "User Accounts Minor Button", "color: " + "TextColor" + ";"}
	};


	/**
	 * The settings argument is used only for its font registry.
	 */
	public static void applyStyles (ConfigStore settings)
	{

		for (String[] style : styles)
		{
			// A new set is built for each row, so no two rules are handed the same set object.
			EnumSet<SettingLevel> levels = EnumSet.noneOf(SettingLevel.class);
			levels.add(SettingLevel.APP_LEVEL);

			CssRule rule;
			String selector = style[0];
			String label = style[1];
			String value = style[2];

			if (StringUtils.hasText(selector))
			{
				// Looking up by selector first means that an existing rule receives the table
				// declarations again, instead of a second rule being added with the same selector.
				rule = settings.getFontRegistry().findRule(selector);
				if (rule != null)
					rule.parseDeclarations(value);
				else
					rule = settings.getFontRegistry().addStyledRule(selector, label, value, "text");

				// Only selector rows are marked dirty; scoped headings are not.
				rule.setDirty(true);
			}
			else
				rule = settings.getFontRegistry().addScopedRule(label);
			// The origin is set here for both branches. New styled rules also receive "text"
			// through addStyledRule.
			rule.setOrigin("text");
			rule.setLevels(levels);
		}
		return;
	}
}
