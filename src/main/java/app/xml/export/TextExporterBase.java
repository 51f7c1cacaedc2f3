package app.xml.export;

import app.config.ColorScheme;
import app.css.CssRule;
import app.font.FontFaceList;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.settings2.TextLayout;

import java.util.regex.Pattern;

/**
 * Base of the page writers built on HtmlBuilder (chapters, annotations, quizzes, downloads,
 * phrases). Most members are the names these writers use for HtmlBuilder's own methods.
 */
public abstract class TextExporterBase extends HtmlBuilder {
	/**
	 * A footnote or cross-reference (\f ... \f*, \fe, \ef, \x, \ex, with an optional "+"), with
	 * its content.
	 */
	private static final Pattern NOTE_PATTERN = Pattern.compile("\\\\(\\+?)(f|fe|ef|x|ex) .*?\\\\\\1\\2\\*", Pattern.DOTALL);
	/**
	 * The attributes of a character style, as in "\w word|lemma="x"\w*".
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("\\|[^\\\\|]*(?=\\\\\\+?[A-Za-z0-9-]+\\*)");

	public TextExporterBase() {
		super();
	}

	public TextExporterBase(BibleSession session, OutputFormat format) {
		super(session, format);
	}

	// ------------------------ Document -------------------------------

	protected void beginDocument() {
		startDocument();
	}

	protected void endDocument() {
		// endDocument and endHtml only close the html element; the body is closed separately with
		// endBody.
		closeHtml();
	}

	/**
	 * Clears what was written before, for writers that add their own doctype and html element.
	 */
	protected void reset() {
		out.setLength(0);
	}

	protected void writeDocType() {
		writeLine("<!DOCTYPE html>");
	}

	protected void beginHtml() {
		writeLine("<html>");
	}

	protected void endHtml() {
		closeHtml();
	}

	protected void beginHead() {
		openHead();
	}

	protected void endHead() {
		closeHead();
	}

	protected void beginStyle() {
		openStyle();
	}

	protected void endStyle() {
		closeStyle();
	}

	protected void beginBody(String cssClass) {
		openBodyWithClass(cssClass);
	}

	protected void endBody() {
		closeBody();
	}

	protected void write(String line) {
		writeLine(line);
	}

	protected String getHtml() {
		return getOutput();
	}

	protected String getBasePath() {
		return getTitle();
	}

	protected StringBuilder getTarget() {
		return getBuffer();
	}

	// ------------------------ Elements -------------------------------

	protected String span(String cssClass, String text) {
		// span, styledSpan, wrapSpan, wrapInSpan, styledText and formatLabel all give the same
		// title span.
		return buildTitleSpan(cssClass, text);
	}

	protected String styledSpan(String cssClass, String text) {
		return buildTitleSpan(cssClass, text);
	}

	protected String wrapSpan(String cssClass, String text) {
		return buildTitleSpan(cssClass, text);
	}

	protected String wrapInSpan(String cssClass, String text) {
		return buildTitleSpan(cssClass, text);
	}

	protected String styledText(String cssClass, String text) {
		return buildTitleSpan(cssClass, text);
	}

	protected String formatLabel(String cssClass, String text) {
		return buildTitleSpan(cssClass, text);
	}

	protected String div(String cssClass, String id, String content) {
		return buildDiv(cssClass, id, content);
	}

	protected String divWithText(String cssClass, String content) {
		return wrapDivContent(cssClass, content);
	}

	protected String formatParagraph(String cssClass, String content) {
		return wrapDivContent(cssClass, content);
	}

	protected String startDiv(String cssClass, String id) {
		return openDivWithId(cssClass, id);
	}

	protected String divStartTag(String cssClass) {
		return openDiv(cssClass);
	}

	protected String formatClass(String cssClass) {
		return openDiv(cssClass);
	}

	protected String openParagraph(String cssClass) {
		return openDiv(cssClass);
	}

	protected String endDiv() {
		return closeDiv();
	}

	protected String closeParagraph() {
		return closeDiv();
	}

	protected String indent() {
		return closeDiv();
	}

	protected void openDiv(StringBuilder sb, String cssClass) {
		appendDivStart(sb, cssClass);
	}

	protected void appendClosing(StringBuilder sb, String cssClass) {
		appendDivStart(sb, cssClass);
	}

	protected void closeDiv(StringBuilder sb) {
		closeDivInto(sb);
	}

	protected void appendDivEnd(StringBuilder sb) {
		closeDivInto(sb);
	}

	/**
	 * The class followed by the class of the book collection and, when a book is given, the class
	 * of that book in the collection, as written by writeTextStyleRule.
	 */
	protected String classWithBook(String cssClass, String collectionCode, String bookCode) {
		// classWithBook("verse", "C01", "GEN") gives "verse C01 C01-GEN". Without a collection
		// code, a book code adds nothing.
		StringBuilder sb = new StringBuilder(cssClass);
		if (StringUtils.isNotEmpty(collectionCode)) {
			sb.append(' ').append(collectionCode);
			if (StringUtils.isNotEmpty(bookCode)) {
				sb.append(' ').append(collectionCode).append('-').append(bookCode);
			}
		}
		return sb.toString();
	}

	// ------------------------ Helpers -------------------------------

	protected Pattern compilePattern(String pattern) {
		return compileRegex(pattern);
	}

	protected StringBuilder getScratchBuffer() {
		return resetBuilder();
	}

	protected StringBuilder createBuilder() {
		return resetBuilder();
	}

	protected StringBuilder getCssContext() {
		return resetBuilder();
	}

	protected String imageUrl(String fileName) {
		return prefixBaseUrl(fileName);
	}

	protected String iconUrl(String fileName) {
		return prefixBaseUrl(fileName);
	}

	protected String getFileUrl(String fileName) {
		return resolveImagePath(fileName);
	}

	protected boolean getBooleanOption(String name) {
		return isOptionEnabled(name);
	}

	protected String getStringOption(String name, String defaultValue) {
		// Read directly from the app settings, with the default used when the name is not set.
		return getContext().getApp().getSettings().getString(name, defaultValue);
	}

	/**
	 * The text in Unicode normal form C.
	 */
	protected String normalizeText(String text) {
		return StringUtils.normalize(text);
	}

	/**
	 * Text of a USFM element without its footnotes, cross-references, attributes, markers and
	 * tags; "~" becomes a no-break space.
	 */
	protected String toPlainText(String text) {
		// Null gives an empty string, never null.
		if (text == null) {
			return "";
		}
		// Notes are removed before markers are stripped, so that their content goes too. The
		// backreferences make "\+f ..." end only at "\+f*". For example, "word \f + a note\f*
		// more" leaves "word  more", and the double space is collapsed below.
		text = NOTE_PATTERN.matcher(text).replaceAll("");
		// This runs while the closing marker that the lookahead needs is still present: "\w
		// word|lemma="x"\w*" becomes "\w word\w*".
		text = ATTRIBUTE_PATTERN.matcher(text).replaceAll("");
		text = StringUtils.stripFormatting(text);
		// After this replacement, "~" is a no-break space and is no longer matched by the space
		// rule below, which matches only U+0020.
		text = text.replace('~', '\u00A0');
		// Removed notes and markers leave runs of spaces. trim drops only characters up to U+0020,
		// so a leading or trailing no-break space stays.
		return text.replaceAll(" {2,}", " ").trim();
	}

	protected String formatText(String text) {
		return toPlainText(text);
	}

	// ------------------------ Styles -------------------------------

	protected void writeBaseStyles(FontFaceList fontFaces, String relPath, StringBuilder sb) {
		writeFontFaces(fontFaces, relPath, sb);
	}

	/**
	 * Writes the selector scoped to the book collection (and to one of its books when entry is
	 * given; see classWithBook) with the font family and direction of the text layout; a book's
	 * own text size is written relative to the collection's.
	 */
	protected void writeTextStyleRule(String selector, ColorScheme colorScheme, String language,
			Document book, BookDocument entry, TextLayout layout) {
		// The scope is ".C01", or ".C01.C01-GEN" for a book, which matches the classes that
		// classWithBook writes.
		String scope = "." + book.getBookCode();
		if (entry != null) {
			scope = scope + "." + book.getBookCode() + "-" + entry.getBookCode();
		}
		CssRule rule = new CssRule(selector + scope);
		String family = book.getFontNameFor(entry);
		// When the family is null or empty, no font-family property is written.
		if (StringUtils.isNotEmpty(family)) {
			rule.setProperty("font-family", family);
		}
		rule.setProperty("direction", layout.getTextDirection().getValue());
		int baseSize = book.getDefaultTextStyle().getTextSize();
		// The size is written only for a book rule with both sizes positive, which also keeps a
		// zero divisor out. Integer division truncates: size 18 on base 16 gives 112%.
		if (entry != null && baseSize > 0 && layout.getTextSize() > 0) {
			rule.setProperty("font-size", (layout.getTextSize() * 100 / baseSize) + "%");
		}
		// The HTML format gets multi-line CSS; every other format gets single-line CSS.
		app.css.OutputFormat cssFormat = format == OutputFormat.HTML ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE;
		writeLine(rule.toCss(colorScheme, language, cssFormat, resetBuilder()));
	}

	protected void writeStyleRule(String selector, ColorScheme colorScheme, String language,
			Document book, BookDocument entry, TextLayout layout) {
		writeTextStyleRule(selector, colorScheme, language, book, entry, layout);
	}
}
