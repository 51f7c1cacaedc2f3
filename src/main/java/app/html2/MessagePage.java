/*
 * Generates a complete HTML message dialog as one string: optional title, text lines, a progress
 * bar, checkboxes and a row of buttons. buildPage writes the head with styles from
 * writeMessageStyles, then the body markup, then the inline script from writeMessageScript, so the
 * script runs after the elements it binds to exist. The page reports user actions by assigning
 * window.location.href strings such as "button-<id>", "checkbox-checked-<n>" and
 * "measure-height-<px>". A right-to-left current font flips text alignment, the button float side,
 * the checkbox column class and the button order.
 */
package app.html2;

import app.audio.DialogButton;
import app.audio.ProgressType;
import app.css.CssRule;
import app.css.OutputFormat;
import app.css.StyleSheet;
import app.html.StringUtils;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.config.ColorScheme;
import app.language.LanguageInfo;

import java.util.EnumSet;
import java.util.List;

public class MessagePage extends HtmlBuilder {
	/**
	 * Source of the app configuration read on each call: theme, current font and its direction,
	 * stylesheet fonts, colors and language code.
	 */
	private final ProjectSettingsBase context2;

	public MessagePage(ProjectSettingsBase context2) {
		this.context2 = context2;
	}

	/**
	 * The button's own label becomes the element id, which onClickButton sends back as "button-"
	 * plus that id; the visible caption is the localized text from buttonLabel.
	 */
	private void appendButton(DialogButton button) {
		String label = buttonLabel(button);
		writeLine("  <button type=\"button\" class=\"message-button\" id=\"" + button.getLabel() + "\">" + label + "</button>");
	}

	/**
	 * Maps each handled button to its localization key; any other constant falls out of the switch
	 * and yields an empty caption.
	 */
	private String buttonLabel(DialogButton button) {
		switch (button) {
			case OK:
				return localize("Button_OK");
			case CANCEL:
				return localize("Button_Cancel");
			case YES:
				return localize("Button_Yes");
			case NO:
				return localize("Button_No");
			case NO_THANKS:
				return localize("Button_No_Thanks");
			case CLOSE:
				return localize("Button_Close");
			case DELETE:
				return localize("Button_Delete");
			case SIGN_OUT:
				return localize("Account_Sign_Out_Button");
		}
		return "";
	}

	/**
	 * Picks the white icons in dark theme and the black ones otherwise; the names are relative,
	 * with no base URL, and are also baked into the changeCheckbox script.
	 */
	private String checkboxImage(boolean checked) {
		if (context2.getApp().isDarkTheme()) {
			if (checked) {
				return "ic_checkbox_24_white.png";
			}
			return "ic_checkbox_outline_24_white.png";
		}
		if (checked) {
			return "ic_checkbox_24_black.png";
		}
		return "ic_checkbox_outline_24_black.png";
	}

	/**
	 * A missing current font counts as left-to-right, so null never reaches getTextDirection.
	 */
	private boolean isRightAligned() {
		LanguageInfo languageInfo = context2.getApp().getCurrentFont();
		if (languageInfo != null) {
			return languageInfo.getTextDirection().isRightToLeft();
		}
		return false;
	}

	/**
	 * Writes the CSS inside the style element. The stylesheet rules body.message and
	 * button.message-button are patched first with the language's font family and scaled size, and
	 * body alignment, so the loop below emits them already patched.
	 */
	private void writeMessageStyles() {
		ConfigStore config = context2.getApp();
		boolean rightAligned = isRightAligned();
		writeFontFaces(config.getScreens(), getTitle(), getBuffer());
		StyleSheet stylesheet = new StyleSheet(config.getFontRegistry());
		ColorScheme colorScheme = config.getResources();
		String locale = config.getLanguageCode();
		OutputFormat format = OutputFormat.SINGLE_LINE;
		LanguageInfo langInfo = config.getCurrentFont();
		// With no current font the stylesheet rules are emitted unpatched.
		if (langInfo != null) {
			String textAlign = rightAligned ? "right" : "left";
			int fontScale = langInfo.getFontRelativeSize();
			CssRule rule = stylesheet.findRule("body.message");
			if (rule != null) {
				rule.setProperty("font-family", langInfo.getFontFamily());
				rule.setProperty("text-align", textAlign);
				scaleFontSize(rule, fontScale);
			}
			rule = stylesheet.findRule("button.message-button");
			if (rule != null) {
				rule.setProperty("font-family", langInfo.getFontFamily());
				scaleFontSize(rule, fontScale);
			}
		}
		writeLine("html, body { height: 100%; }");
		writeLine("div.message-header { height: 20px; }");
		if (rightAligned) {
			writeLine("div.message-buttons { float: left; }");
		} else {
			writeLine("div.message-buttons { float: right; }");
		}
		writeLine("div.message-footer:after { content: ''; display: table; clear: both; }");
		writeLine("div.message-progress { padding-left: 20px; padding-right: 20px; padding-top: 20px; padding-bottom: 20px;}");
		// Emits only non-UI rules with a non-empty selector containing "message", each serialised
		// on one line with the current colors and language code.
		int length = stylesheet.size();
		for (int i = 0; i < length; i++) {
			CssRule rule = (CssRule) stylesheet.get(i);
			if (StringUtils.isNotEmpty(rule.getSelector()) && !rule.isUi()) {
				String selector = rule.getSelector();
				if (selector.contains("message")) {
					writeLine(rule.toCss(colorScheme, locale, format, resetBuilder()));
				}
			}
		}
		// These two rules come after everything above so that, by CSS order and !important, they
		// override the earlier height: 100% and any footer positioning from earlier rules, letting
		// the page height follow its content.
		writeLine("html, body { height: auto !important; min-height: 0 !important; }");
		writeLine("div.message-footer { position: static !important; bottom: auto !important; clear: both; overflow: auto; min-height: 40px !important; padding-top: 12px; }");
	}

	/**
	 * Emits the page script; only the indeterminate progress type adds the animation functions and
	 * the load-time timer.
	 */
	private void writeMessageScript(ProgressType progressType) {
		writeLine("function onClickButton(e) {");
		writeLine("    var target = e.target;");
		// A click can land on a child such as button text or a span, so the handlers climb to the
		// nearest ancestor with a non-empty id.
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		writeLine("    window.location.href = 'button-' + target.id;");
		writeLine("}");
		writeLine("");

		writeLine("function onClickCheckbox(e) {");
		writeLine("    var target = e.target;");
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		// The id reached may be "checkbox-3" or the image's "checkbox-image-3"; either way the
		// first digit run gives "3".
		writeLine("    var chkIndex = target.id.match(/\\d+/)[0];");
		writeLine("");
		writeLine("    var checked = isCheckboxChecked(chkIndex);");
		writeLine("    changeCheckbox(chkIndex, !checked);");
		writeLine("");
		// Reports the new state: an unchecked box that is clicked becomes checked and sends
		// "checkbox-checked-<n>".
		writeLine("    if (!checked) {");
		writeLine("        window.location.href = 'checkbox-checked-' + chkIndex;");
		writeLine("    }");
		writeLine("    else {");
		writeLine("        window.location.href = 'checkbox-unchecked-' + chkIndex;");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		// Nothing in this script calls measureHeight or updateProgress; they stay defined on the
		// page. measureHeight reports the largest of body plus footer height, footer bottom and
		// document scroll height, rounded up, so 312.4 becomes 313.
		writeLine("function measureHeight() {");
		writeLine("    var elBody   = document.getElementById('message-body');");
		writeLine("    var elFooter = document.getElementById('message-footer');");
		writeLine("    var bodyAndFooterHeight = elBody.offsetHeight + elFooter.offsetHeight;");
		writeLine("    var footerBottom = elFooter.getBoundingClientRect().bottom;");
		writeLine("    var documentHeight = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight);");
		writeLine("    var height = Math.ceil(Math.max(bodyAndFooterHeight, footerBottom, documentHeight));");
		writeLine("    window.location.href = 'measure-height-' + height;");
		writeLine("}");
		writeLine("");
		writeLine("function updateProgress(percent) {");
		writeLine("    var el = document.getElementById('progress');");
		writeLine("    el.src = 'progress_' + padWithZeros(percent, 3) + '.png';");
		writeLine("}");
		writeLine("");
		// Indeterminate frames advance by 5 every 100 ms from progress_i000 to progress_i165 and
		// then wrap to 0, so 34 images cycle until stopIndeterminateProgress clears the timer.
		if (progressType == ProgressType.INDETERMINATE) {
			writeLine("function updateIndeterminateProgress() {");
			writeLine("    var el = document.getElementById('progress');");
			writeLine("    el.src = 'progress_i' + padWithZeros(indProgress, 3) + '.png';");
			writeLine("    indProgress += 5;");
			writeLine("    if (indProgress > maxIndProgress) {");
			writeLine("        indProgress = 0;");
			writeLine("    }");
			writeLine("}");
			writeLine("");
			writeLine("function stopIndeterminateProgress() {");
			writeLine("    clearInterval(timerId);");
			writeLine("}");
			writeLine("");
		}
		// Pads to three digits, fixed by the branches: 7 gives "007", 42 gives "042", 100 stays
		// "100".
		writeLine("function padWithZeros(value, length) {");
		writeLine("    var result = '';");
		writeLine("    if (value < 10) {");
		writeLine("        result = '00' + value;");
		writeLine("    }");
		writeLine("    else if (value < 100) {");
		writeLine("        result = '0' + value;");
		writeLine("    }");
		writeLine("    else {");
		writeLine("        result = '' + value;");
		writeLine("    }");
		writeLine("    return result;");
		writeLine("}");
		writeLine("");
		// Checkbox state lives in the image's class name: any class containing "unchecked" counts
		// as unchecked, and changeCheckbox switches both class and icon.
		writeLine("function isCheckboxChecked(index) {");
		writeLine("    var el = document.getElementById('checkbox-image-' + index);");
		writeLine("    return (el.className.indexOf('unchecked') < 0);");
		writeLine("}");
		writeLine("");
		writeLine("function changeCheckbox(index, value) {");
		writeLine("    var el = document.getElementById('checkbox-image-' + index);");
		writeLine("    if (value) {");
		writeLine("        el.className = 'checked';");
		writeLine("        el.src = '" + checkboxImage(true) + "';");
		writeLine("    }");
		writeLine("    else {");
		writeLine("        el.className = 'unchecked';");
		writeLine("        el.src = '" + checkboxImage(false) + "';");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		// Binds handlers only to elements whose class is exactly message-button or
		// message-checkbox; clicks on their children bubble up to these.
		writeLine("els = document.getElementsByTagName('button');");
		writeLine("");
		writeLine("for (var i = 0; i < els.length; i++) {");
		writeLine("    if (els[i].className === 'message-button') {");
		writeLine("        els[i].addEventListener('click', onClickButton, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		writeLine("els = document.getElementsByTagName('div');");
		writeLine("");
		writeLine("for (var i = 0; i < els.length; i++) {");
		writeLine("    if (els[i].className === 'message-checkbox') {");
		writeLine("        els[i].addEventListener('click', onClickCheckbox, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("");
		// The state variables are declared at the end, but the functions only read them once the
		// load event has started the timer.
		if (progressType == ProgressType.INDETERMINATE) {
			writeLine("var indProgress = 0;");
			writeLine("var maxIndProgress = 165;");
			writeLine("var timerId;");
			writeLine("");
			writeLine("window.addEventListener('load', function() {");
			writeLine("    timerId = setInterval(updateIndeterminateProgress, 100);");
			writeLine("})");
		}
	}

	/**
	 * Builds the whole page in one pass and returns getOutput(). checkboxes must hold Strings, as
	 * anything else fails the cast; null checkboxes or buttons simply omit those sections.
	 */
	public String buildPage(String title, String text, List checkboxes, EnumSet buttons, ProgressType progressType) {
		// Direction is read once so checkbox classes and button order agree across the page.
		boolean isRightAligned = isRightAligned();
		startDocument();
		openHead();
		writeCharsetMeta();
		writeViewportMeta();
		writeLine("<style type=\"text/css\">");
		writeMessageStyles();
		writeLine("</style>");
		closeHead();
		openBodyWithClass("message");
		writeLine(openDivWithId("message-body", "message-body"));
		writeLine(wrapDivContent("message-header", ""));
		if (StringUtils.isNotEmpty(title)) {
			writeLine(wrapDivContent("message-title", title));
		}
		if (StringUtils.isNotEmpty(text)) {
			// Each piece from StringUtils.split becomes its own message-text div; an empty piece
			// gets &nbsp; so a blank line keeps its height.
			List<String> list = StringUtils.split(text);
			for (String s : list) {
				if (StringUtils.isEmpty(s)) {
					s = "&nbsp;";
				}
				writeLine(wrapDivContent("message-text", s));
			}
		}
		// Any progress type other than NONE adds the bar, starting at frame progress_000.png;
		// INDETERMINATE also gets the animation script.
		if (progressType != ProgressType.NONE) {
			writeLine(openDiv("message-progress"));
			writeLine("<img id=\"progress\" width=\"100%\" height=\"4\" src=\"progress_000.png\"/>");
			writeLine(closeDiv());
		}
		if (checkboxes != null) {
			int index = 0;
			for (Object obj : checkboxes) {
				String caption = (String) obj;
				String divClass;
				if (isRightAligned) {
					divClass = "message-checkbox-right";
				} else {
					divClass = "message-checkbox-left";
				}
				// Ids follow list position: the third caption gets checkbox-2 and
				// checkbox-image-2, the numbers the script extracts and reports. Every box starts
				// unchecked.
				writeLine(openDivWithId("message-checkbox", "checkbox-" + index));
				writeLine(openDiv(divClass));
				String tag = "<img id=\"checkbox-image-" + index + "\" class=\"unchecked\" src=\"" + checkboxImage(false) + "\" />";
				writeLine("<span>" + tag + "</span>");
				writeLine(closeDiv());
				writeLine(wrapDivContent("message-checkbox-caption", caption));
				writeLine(closeDiv());
				index++;
			}
		}
		// Closes message-body before the footer; these are the two blocks whose heights
		// measureHeight adds.
		writeLine(closeDiv());
		writeLine(openDivWithId("message-footer", "message-footer"));
		writeLine(openDiv("message-buttons"));
		// A null set still writes the empty button container. For OK plus CANCEL the left-to-right
		// order is CANCEL, OK and the right-to-left order is OK, CANCEL.
		if (buttons != null) {
			// Button order is mirrored for right-to-left layouts
			if (isRightAligned) {
				if (buttons.contains(DialogButton.CLOSE)) {
					appendButton(DialogButton.CLOSE);
				}
				if (buttons.contains(DialogButton.YES)) {
					appendButton(DialogButton.YES);
				}
				if (buttons.contains(DialogButton.NO_THANKS)) {
					appendButton(DialogButton.NO_THANKS);
				}
				if (buttons.contains(DialogButton.NO)) {
					appendButton(DialogButton.NO);
				}
				if (buttons.contains(DialogButton.OK)) {
					appendButton(DialogButton.OK);
				}
				if (buttons.contains(DialogButton.DELETE)) {
					appendButton(DialogButton.DELETE);
				}
				if (buttons.contains(DialogButton.SIGN_OUT)) {
					appendButton(DialogButton.SIGN_OUT);
				}
				if (buttons.contains(DialogButton.CANCEL)) {
					appendButton(DialogButton.CANCEL);
				}
			} else {
				if (buttons.contains(DialogButton.CANCEL)) {
					appendButton(DialogButton.CANCEL);
				}
				if (buttons.contains(DialogButton.OK)) {
					appendButton(DialogButton.OK);
				}
				if (buttons.contains(DialogButton.NO)) {
					appendButton(DialogButton.NO);
				}
				if (buttons.contains(DialogButton.NO_THANKS)) {
					appendButton(DialogButton.NO_THANKS);
				}
				if (buttons.contains(DialogButton.YES)) {
					appendButton(DialogButton.YES);
				}
				if (buttons.contains(DialogButton.CLOSE)) {
					appendButton(DialogButton.CLOSE);
				}
				if (buttons.contains(DialogButton.DELETE)) {
					appendButton(DialogButton.DELETE);
				}
				if (buttons.contains(DialogButton.SIGN_OUT)) {
					appendButton(DialogButton.SIGN_OUT);
				}
			}
		}
		// Closes message-buttons, then message-footer.
		writeLine(closeDiv());
		writeLine(closeDiv());
		// The script follows all markup because it looks up buttons and divs as soon as it runs.
		writeLine("<script>");
		writeMessageScript(progressType);
		writeLine("</script>");
		closeBody();
		closeHtml();
		return getOutput();
	}
}
