/*
 * Renders settings pages as HTML strings in two forms: buildPage lists each rule of the preference
 * screen as a clickable item grouped under category headers, and buildListPage shows the options
 * of one list rule as radio entries. Both write the same head through applyLayout and end with an
 * inline script that reports clicks by navigating to "I-<n>" or "L-<n>". Both store a rule's
 * default value into any rule that has none before reading it. Icon URLs pass through
 * prefixBaseUrl, and a right-to-left font swaps the side classes of radios and checkboxes.
 */
package app.html2;

import app.css.CssRule;
import app.css.OutputFormat;
import app.field.FieldType;
import app.field.StyleRule;
import app.css.StyleSheet;
import app.html.StringUtils;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.config.ColorScheme;
import app.language.LanguageInfo;

import java.util.ArrayList;

public class SettingsPage extends HtmlBuilder {
	private final ProjectSettingsBase context3;
	/**
	 * Starts true in the constructor; while true, RESIZE_KEYBOARD items get a summary line.
	 */
	private boolean resizeKeyboard;

	public SettingsPage(ProjectSettingsBase context3) {
		this.resizeKeyboard = true;
		this.context3 = context3;
	}

	/**
	 * Theme chooses white or black icons; the chosen URL is used both in the markup and inside the
	 * generated scripts.
	 */
	private String checkboxImage(boolean checked) {
		if (context3.getApp().isDarkTheme()) {
			if (checked) {
				return prefixBaseUrl("ic_checkbox_24_white.png");
			}
			return prefixBaseUrl("ic_checkbox_outline_24_white.png");
		}
		if (checked) {
			return prefixBaseUrl("ic_checkbox_24_black.png");
		}
		return prefixBaseUrl("ic_checkbox_outline_24_black.png");
	}

	private String radioImage(boolean checked) {
		if (context3.getApp().isDarkTheme()) {
			if (checked) {
				return prefixBaseUrl("ic_radio_button_checked_24_white.png");
			}
			return prefixBaseUrl("ic_radio_button_unchecked_24_white.png");
		}
		if (checked) {
			return prefixBaseUrl("ic_radio_button_checked_24_black.png");
		}
		return prefixBaseUrl("ic_radio_button_unchecked_24_black.png");
	}

	/**
	 * A null current font counts as left-to-right.
	 */
	private boolean isRightAligned() {
		LanguageInfo languageInfo = context3.getApp().getCurrentFont();
		if (languageInfo != null) {
			return languageInfo.getTextDirection().isRightToLeft();
		}
		return false;
	}

	/**
	 * Patches body.settings and body.settings-list with font family, alignment and scaled size,
	 * then emits each non-UI rule whose selector contains "settings", which covers both page
	 * types.
	 */
	private void applyLayout() {
		ConfigStore config = context3.getApp();
		boolean rightAligned = isRightAligned();
		writeFontFaces(config.getScreens(), getTitle(), getBuffer());
		StyleSheet stylesheet = new StyleSheet(config.getFontRegistry());
		ColorScheme colorScheme = config.getResources();
		String locale = config.getLanguageCode();
		OutputFormat format = OutputFormat.SINGLE_LINE;
		LanguageInfo langInfo = config.getCurrentFont();
		if (langInfo != null) {
			String textAlign;
			if (rightAligned) {
				textAlign = "right";
			} else {
				textAlign = "left";
			}
			int fontScale = langInfo.getFontRelativeSize();
			CssRule rule = stylesheet.findRule("body.settings");
			if (rule != null) {
				rule.setProperty("font-family", langInfo.getFontFamily());
				rule.setProperty("text-align", textAlign);
				scaleFontSize(rule, fontScale);
			}
			rule = stylesheet.findRule("body.settings-list");
			if (rule != null) {
				rule.setProperty("font-family", langInfo.getFontFamily());
				rule.setProperty("text-align", textAlign);
				scaleFontSize(rule, fontScale);
			}
		}
		int length = stylesheet.size();
		for (int i = 0; i < length; i++) {
			CssRule rule = (CssRule) stylesheet.get(i);
			if (StringUtils.isNotEmpty(rule.getSelector()) && !rule.isUi()) {
				String selector = rule.getSelector();
				if (selector.contains("settings")) {
					writeLine(rule.toCss(colorScheme, locale, format, resetBuilder()));
				}
			}
		}
	}

	private void writeListScript() {
		writeLine("function onClickItem(e) {");
		writeLine("    var target = e.target;");
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		// Ids are a two-character prefix plus the index, so substring(2) turns "L-4" into "4".
		writeLine("    index = target.id.substring(2);");
		writeLine("    els = document.getElementsByTagName('img');");
		writeLine("");
		// Treats the i-th img as radio R-i, which holds because buildListPage writes exactly one
		// img per option in option order; only the clicked entry ends up checked.
		writeLine("    for (var i = 0; i < els.length; i++) {");
		writeLine("        isChecked = (i == index);");
		writeLine("        changeRadioButton(i, isChecked);");
		writeLine("    }");
		// The selection is reported 100 ms after the radios are redrawn.
		writeLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
		writeLine("}");
		writeLine("");
		writeLine("function onItemSelected(index) {");
		writeLine("    window.location.href = 'L-' + index;");
		writeLine("}");
		writeLine("");
		writeLine("function changeRadioButton(index, value) {");
		writeLine("    var el = document.getElementById('R-' + index)");
		writeLine("    if (value) {");
		writeLine("        el.src = '" + radioImage(true) + "';");
		writeLine("    }");
		writeLine("    else {");
		writeLine("        el.src = '" + radioImage(false) + "';");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		writeLine("els = document.getElementsByTagName('div');");
		writeLine("");
		writeLine("for (var i = 0; i < els.length; i++) {");
		writeLine("    if (els[i].className.indexOf('settings-list-entry') >= 0) {");
		writeLine("        els[i].addEventListener('click', onClickItem, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("");
	}

	private void writeItemScript() {
		writeLine("function onClickItem(e) {");
		writeLine("    var target = e.target;");
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		writeLine("    index = target.id.substring(2);");
		writeLine("    window.location.href = 'I-' + index;");
		writeLine("}");
		writeLine("");
		// changeCheckbox and changeSummary are not called by this script; they replace the C-<n>
		// icon and the S-<n> summary HTML of item n.
		writeLine("function changeCheckbox(index, value) {");
		writeLine("    var el = document.getElementById('C-' + index)");
		writeLine("    if (value) {");
		writeLine("        el.src = '" + checkboxImage(true) + "';");
		writeLine("    }");
		writeLine("    else {");
		writeLine("        el.src = '" + checkboxImage(false) + "';");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		writeLine("function changeSummary(index, value) {");
		writeLine("    var el = document.getElementById('S-' + index)");
		writeLine("    el.innerHTML = value;");
		writeLine("}");
		writeLine("");
		writeLine("els = document.getElementsByTagName('div');");
		writeLine("");
		writeLine("for (var i = 0; i < els.length; i++) {");
		writeLine("    if (els[i].className.indexOf('settings-item') >= 0) {");
		writeLine("        els[i].addEventListener('click', onClickItem, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Renders the options of one rule; the selected option is found by comparing the raw option
	 * key, before localization, with getSelectedLabel.
	 */
	public String buildListPage(StyleRule listRule) {
		boolean rightAligned = isRightAligned();
		startDocument();
		openHead();
		writeCharsetMeta();
		writeViewportMeta();
		writeLine("<style type=\"text/css\">");
		applyLayout();
		writeLine("</style>");
		closeHead();
		openBodyWithClass("settings-list");
		writeLine(wrapDivContent("settings-list-title", localize(listRule.getLabel())));
		// Fills in the default so getSelectedLabel has a value; this changes the rule passed in.
		if (!listRule.hasValue()) {
			listRule.setValue(listRule.getDefaultValue());
		}
		String selectedLabel = listRule.getSelectedLabel();
		int index = 0;
		for (String option : listRule.getOptions()) {
			String labelText = localize(option);
			boolean isSelected = option.equals(selectedLabel);
			// Entry n gets id L-n and radio image R-n, the ids the list script reads.
			writeLine(openDivWithId("settings-list-entry", "L-" + index));
			writeLine(openDiv(rightAligned ? "settings-radio-right" : "settings-radio-left"));
			String tag = "<img id=\"R-" + index + "\" src=\"" + radioImage(isSelected) + "\" />";
			writeLine("<span>" + tag + "</span>");
			writeLine(closeDiv());
			writeLine(wrapDivContent("settings-list-entry-name", labelText));
			writeLine(closeDiv());
			index++;
		}
		writeLine("<script>");
		writeListScript();
		writeLine("</script>");
		closeBody();
		closeHtml();
		return getOutput();
	}

	/**
	 * Walks getPreferenceScreen in order, and each element must be a StyleRule. The ids I-n, C-n
	 * and S-n come from a counter that only items advance, so n is the rule's position in the
	 * list.
	 */
	public String buildPage() {
		boolean rightAligned = isRightAligned();
		startDocument();
		openHead();
		writeCharsetMeta();
		writeViewportMeta();
		writeLine("<style type=\"text/css\">");
		applyLayout();
		writeLine("</style>");
		closeHead();
		openBodyWithClass("settings");
		ArrayList list = context3.getPreferenceScreen();
		String currentCategory = "";
		boolean isFirstItem = true;
		int count = 0;
		for (Object obj : list) {
			StyleRule rule = (StyleRule) obj;
			if (!rule.hasValue()) {
				rule.setValue(rule.getDefaultValue());
			}
			String category = "";
			if (rule.hasName()) {
				category = rule.getName();
			}
			// A header is written only when a non-empty category differs from the previous one,
			// and the next item then drops the separator class. For names A, A, B: header A, item,
			// separated item, header B, item. Unnamed rules stay under the current header.
			if (StringUtils.isNotEmpty(category) && !category.equals(currentCategory)) {
				String catText = localize(category);
				writeLine(wrapDivContent("settings-category", catText));
				currentCategory = category;
				isFirstItem = true;
			}
			boolean isCheckbox = rule.getType() == FieldType.CHECKBOX;
			String baseClass;
			if (isFirstItem) {
				baseClass = "settings-item";
			} else {
				baseClass = "settings-item settings-separator";
			}
			if (isCheckbox) {
				baseClass = baseClass + " checkbox";
			}
			String title = localize(rule.getLabel());
			boolean showSummary = false;
			String summaryText = "";
			// A checkbox shows its localized hint if it has one, TIME and RESIZE_KEYBOARD show the
			// value or an empty line, FONT the raw value and LIST the localized selected label;
			// other types show none.
			switch (rule.getType()) {
				case CHECKBOX:
					if (rule.hasHint()) {
						String hint = localize(rule.getHint());
						showSummary = true;
						summaryText = hint;
					}
					break;
				case TIME:
					if (StringUtils.isNotEmpty(rule.getValue())) {
						String timeVal = rule.getValue();
						showSummary = true;
						summaryText = timeVal;
					} else {
						showSummary = true;
						summaryText = "";
					}
					break;
				case FONT:
					showSummary = true;
					summaryText = rule.getValue();
					break;
				case LIST:
					String selLabel = localize(rule.getSelectedLabel());
					showSummary = true;
					summaryText = selLabel;
					break;
				case RESIZE_KEYBOARD:
					if (resizeKeyboard) {
						if (StringUtils.isNotEmpty(rule.getValue())) {
							String rkVal = rule.getValue();
							showSummary = true;
							summaryText = rkVal;
						} else {
							showSummary = true;
							summaryText = "";
						}
					}
					break;
			}
			String divClass = baseClass;
			writeLine(openDivWithId(divClass, "I-" + count));
			if (isCheckbox) {
				// The checkbox sits opposite the text: right-to-left uses the left-side class,
				// left-to-right the right-side class.
				writeLine(openDiv(rightAligned ? "settings-checkbox-left" : "settings-checkbox-right"));
				String chkTag = "<img id=\"C-" + count + "\" src=\"" + checkboxImage(rule.isChecked()) + "\" />";
				writeLine("<span>" + chkTag + "</span>");
				writeLine(closeDiv());
			}
			writeLine(wrapDivContent("settings-title", title));
			if (showSummary) {
				// Written even when the text is empty, so changeSummary has an S-n element to
				// fill.
				writeLine(buildDiv("settings-summary", "S-" + count, summaryText));
			}
			writeLine(closeDiv());
			count++;
			isFirstItem = false;
		}
		// The script follows all items so it can bind the settings-item divs at once.
		writeLine("<script>");
		writeItemScript();
		writeLine("</script>");
		closeBody();
		closeHtml();
		return getOutput();
	}
}
