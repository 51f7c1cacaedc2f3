package app.xml.export;

import app.html.ScriptType;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.labels.LabelType;
import app.labels.ReferenceLabel;
import app.media.MediaSource;
import app.projects.ProjectList;
import app.references.ReferenceCollector;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.BookTypes;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.ElementList;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.settings2.DisplayMode;
import app.settings2.DisplaySettings;
import app.settings2.NumberFormat;
import app.settings2.NumberingMode;
import app.settings2.TextLayout;
import app.settings2.VerseMarkerType;
import app.tags.TagParser;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Renders books, chapters and reference popups as HTML for the app, EPUB and browser output.
public class HtmlRenderer extends TextExporterBase {

	// Start and end offsets of a piece of text.
	private static class Span {
		/**
		 * compactRanges passes end + 1 as an exclusive bound, so end is the index of the last
		 * character of the span.
		 */
		private final int start;
		private final int end;

		Span(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
	}

	private static final Map CLASS_NAMES = createClassAliases();

	private DisplaySettings bookInfo;
	private Binding[] footerEntries;
	private Notes anchors;
	private PageRenderer chapterListener;
	private ProjectList htmlOptions;

	private boolean cacheEnabled;
	private boolean showIcons;
	private boolean hideFontSize;
	private boolean cssInline;
	private boolean glossaryEnabled;
	private boolean inlineImages;
	private boolean hasFootnotes;

	private NumberingMode footnoteMode;
	private NumberingMode crossRefMode;

	private String footnoteCallerSymbol;
	private String crossRefCallerSymbol;
	private String audioPhraseEndChars;
	private String blockClass;
	private String footnoteSeparator;
	private String closingBrackets;
	private String chapterVerseSeparator;
	private String chapterRangeSeparator;
	private String secondaryRangeSeparator;
	private String itemJoiner;
	private String bookNames;

	private boolean compactMode;
	private int audioStart;
	private BibleSession session;
	private int audioEnd;

	private BookDocument currentBook = null;
	private Document bookContext = null;
	private Pattern crossRefPattern = null;
	private Pattern bodyPattern = null;
	private Pattern keywordPattern = null;
	private Pattern bookPattern = null;
	private Pattern secondaryRangePattern = null;
	private Pattern primaryRangePattern = null;
	private Pattern validPattern = null;
	private String backgroundColor = null;

	private boolean inFootnote = false;
	private boolean showTitles = true;
	private boolean numberChapters = true;
	private boolean numberVerses = true;
	private boolean inSection = false;
	private boolean inParagraph = false;
	private boolean autoLinksEnabled = false;

	private List chapterFiles = null;
	private int labelCounter = 0;
	private String stylesheetName = "stylesheet.css";
	private String headerHtml = "";
	private String footerHtml = "";
	private String customCss = "";
	private String customScript = "";
	private List highlightedVerses = null;
	private boolean popupMode = false;

	private final boolean plainMode;
	private MediaSource primaryMedia;
	private MediaSource secondaryMedia;
	private boolean embedded;
	private boolean showToolbar;
	private boolean showFooter;
	private boolean cssLoaded;
	private String selectedVerse;
	private boolean inTable;

	private final DecimalFormat decimalFormat;
	private final String wordInternalChars;
	private final String punctuationChars;

	public HtmlRenderer(BibleSession session, OutputFormat outputFormat) {
		super(session, outputFormat);
		plainMode = false;
		primaryMedia = null;
		secondaryMedia = null;
		embedded = false;
		showToolbar = true;
		showFooter = true;
		cssLoaded = false;
		selectedVerse = null;
		inTable = false;
		// The final fields below are assigned after these calls, so they are still null while
		// those calls run.
		attachBook(session);
		loadShowOptions();

		// "#.##" keeps at most two decimals and drops trailing zeros: 2.0 gives "2", 1.234 gives
		// "1.23".
		decimalFormat = new DecimalFormat("#.##");
		wordInternalChars = ".-'\u2019";
		punctuationChars = ".,:-;";

		setQuoteStyle(null);
	}

	private String renderBody(Document bookDoc, BookDocument doc, Chapter chap) {
		boolean isHtml = format == OutputFormat.HTML;
		boolean isEpub = format == OutputFormat.EPUB;
		StringBuilder sb = new StringBuilder();
		String bodyClass;
		String direction;
		String attrs;

		sb.setLength(0);
		setAudioPhraseEnd(bookDoc, doc);
		// Notes are cleared first, so notes from an earlier render of this chapter are not written
		// again.
		chap.getNotes().clear();
		bodyClass = bodyClass(doc);
		direction = " dir=\"" + bookInfo.getStyleSheet().getRule("body").getProperty("direction") + "\"";
		attrs = langAttribute(bookDoc, doc);

		sb.append("<body class=\"").append(bodyClass).append("\"").append(direction).append(attrs).append(">").append(HtmlBuilder.lineSeparator);
		sb.append(HtmlBuilder.lineSeparator);

		if (isHtml) {
			appendMenus(sb, doc, chap);
			sb.append("<div id=\"content\">").append(HtmlBuilder.lineSeparator);
		}

		if ((isHtml || isEpub) && doc.isPictureStory() && chap.hasCredit()) {
			String credit = chap.getCredit();
			String name = getFullId(credit, bookDoc, doc);
			sb.append("<img src=\"").append(name).append("\" />").append(HtmlBuilder.lineSeparator);
		}

		endBlock(chap.getNotes());

		// Verse styles are written only for chapter numbers of 1 or less.
		if (chap.getNumber() <= 1) {
			PageState ctx = new PageState();
			appendVerseStyles(bookDoc, doc, sb, chap.getNotes(), ctx);
		}

		if (chap.isFlagged()) {
			renderChapterContent(bookDoc, doc, sb);
		} else {
			appendRenderedVerse(bookDoc, doc, chap, sb);
		}

		if (isNotesShown()) {
			appendNotes(bookDoc, chap, sb);
		}

		appendFooters(bookDoc, doc, sb);
		sb.append(HtmlBuilder.lineSeparator);

		// The content div opened for browser output is closed after the notes and footers, and the
		// audio toolbar follows it.
		if (isHtml) {
			sb.append("</div>").append(HtmlBuilder.lineSeparator);
			appendAudioToolbar(sb, doc, chap);
		}

		if (hasNotes()) {
			openScript(sb);
			writeSelectionScript(sb);
			closeScript(sb);
		}

		appendFooter(sb);
		sb.append("</body>");
		return sb.toString();
	}

	private String noteIconUrl() {
		boolean isDark = session.getTheme().isDark();
		String name;

		if (isDark) {
			name = "ic_note_24_white.png";
		} else {
			name = "ic_note_24_black.png";
		}

		return imageUrl(name);
	}

	private void appendMenus(StringBuilder sb, BookDocument doc, Chapter chapter) {
		if (isToolbarShown()) {
			sb.append("<div id=\"book-menu\"></div>").append(HtmlBuilder.lineSeparator);
			sb.append("<div id=\"chapter-menu\"></div>").append(HtmlBuilder.lineSeparator);
			sb.append(HtmlBuilder.lineSeparator);

			sb.append("<div id=\"toolbar-top\">").append(HtmlBuilder.lineSeparator);
			writeNavigation(sb, doc, chapter, "navigation-top");
			sb.append("</div>").append(HtmlBuilder.lineSeparator);
			sb.append(HtmlBuilder.lineSeparator);
		}
	}

	private String renderPassage(Document bookDoc, BookDocument doc) {
		Chapter chap = doc.getIntroductionSection();
		return renderBody(bookDoc, doc, chap);
	}

	private boolean containsReference(LookupOptions ref) {
		if (getMenuItems() != null) {
			Iterator i = getMenuItems().iterator();

			while (i.hasNext()) {
				BookDocument d = (BookDocument) i.next();

				if (d.getBookCode().equals(ref.getBookCode())) {
					return true;
				}
			}
		}

		return false;
	}

	private String rewriteImageSources(Document bookDoc, BookDocument doc, String html) {
		StringBuffer sb = new StringBuffer(html.length());
		// Matches only "src" or "SRC", not mixed case, and rewrites every match to double quotes.
		Pattern p = compilePattern("(?:src|SRC)=[\"'](.*?)[\"']");
		Matcher m = p.matcher(html);

		while (m.find()) {
			String name = m.group(1);
			String ext = StringUtils.getExtension(name);
			String s;

			if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
					|| ext.equalsIgnoreCase("gif")) {
				// The directory part of the path is dropped; only the file name is passed to
				// getFullId.
				String full = getFullId(StringUtils.getFileName(name), bookDoc, doc);
				s = "src=\"" + full + "\"";
			} else {
				s = m.group(0);
			}

			// quoteReplacement stops a '$' or '\' in a path from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(s));
		}

		m.appendTail(sb);
		return sb.toString();
	}

	private void renderVerseByVerse(StringBuilder sb, Notes notes, PageState ctx) {
		if (footerEntries != null && footerEntries.length > 0) {
			openDiv(sb, "verse-by-verse-block");
			// The 1-based number counts every entry, including skipped ones, so each entry keeps
			// the number of its position in the array.
			int i = 1;

			Binding[] arr = footerEntries;
			int len = arr.length;
			int j = 0;

			while (j < len) {
				Binding item = arr[j];

				if (item != null && item.hasChapter()) {
					writeVerseByVerse(i, item, sb, notes, ctx);
				}

				++i;
				++j;
			}

			closeDiv(sb);
		}
	}

	private String renderPopup(Document bookDoc, LookupOptions ref, Notes notes) {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);

		endBlock(notes);

		BookDocument doc = bookDoc.findEntry(ref.getBookCode());
		Chapter start = null;

		if (doc != null) {
			start = doc.getChapter(ref.getChapter());
		}

		ElementList result = new ElementList();

		if (start != null) {
			if (ref.isMultiChapter()) {
				int limit = StringUtils.toInt(start.getLastVerse());
				// The first chapter runs from the start verse to its last verse.
				layoutRange(start, result, ref.getStartVerse(), limit);

				Chapter current = start;
				boolean done = false;
				int index = 1;

				// Walks the following chapters until the end chapter is reached, the book runs
				// out, or getMaxDepth() chapters have been taken.
				while (!done && index < getMaxDepth()) {
					Chapter next = doc.getNextChapter(current);

					if (next == null) {
						break;
					}

					if (next.getNumber() == ref.getEndChapter()) {
						layoutRange(next, result, 0, ref.getEndVerse());
						done = true;
					} else {
						layoutRange(next, result, 0, 0);
					}

					++index;
					current = next;
				}
			} else {
				int end = ref.getEndVerse();

				// No end verse means the popup shows the start verse alone.
				if (end <= 0) {
					end = ref.getStartVerse();
				}

				layoutRange(start, result, ref.getStartVerse(), end);
			}

			removeTrailingHeadings(result);
		}

		sb.append("<body class=\"").append("scrpopup").append("\">");

		if (isEmbedded()) {
			// The launch link uses the reference's position in the notes' reference list as its
			// "L-" id.
			int ordinal = notes.getReferenceList().add(ref);
			String base = "icon-launch " + getFloatClass();
			String cls = startDiv(base, null);
			write(cls);
			String iconName = launchIconName();
			String img = "<img src=\"" + iconName + "\" />";
			String link = "<a href=\"L-" + ordinal + "\">" + img + "</a>";
			write(link);
			write(endDiv());
		}

		String reference = session.getReferenceTitle(bookDoc, ref);
		reference = span("ref", reference);
		reference = div("ref", null, reference);
		sb.append(reference);

		setAudioPhraseEnd(bookDoc, doc);

		if (!result.isEmpty()) {
			renderVerseBlocks(result, bookDoc, doc, start, sb, notes);
		}

		sb.append("</body>");
		return sb.toString();
	}

	private String linkFor(Document bookDoc, LookupOptions ref, Notes notes) {
		// An empty result makes buildLink return plain text with no anchor. EPUB links only to
		// books in the menu items, and APP links only when notes are given.
		switch (format) {
		case HTML:
			return buildFileName(bookDoc, ref);

		case EPUB:
			if (containsReference(ref)) {
				return buildChapterFileName(bookDoc, ref);
			}
			break;

		case APP:
			if (notes != null) {
				return "R-" + notes.getReferenceList().add(ref);
			}
			break;

		default:
			break;
		}

		return "";
	}

	private boolean isPopupMode() {
		return popupMode;
	}

	private void resetLabelCounter() {
		labelCounter = 0;
	}

	private void appendVerseNumber(String verse, StringBuilder sb, PageState ctx) {
		if (numberVerses) {
			Document doc = ctx.getItem();
			BookDocument book = ctx.getParent();
			String num = doc.getStyleValue(book, verse);
			TextLayout style = doc.getTextStyleFor(book);
			boolean compactRange = num.contains("-");
			String klass = "v";

			if (style.getVerseMarker() == VerseMarkerType.END_OF_AYAH) {
				// For "3-5" this gives "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5": each number gets the
				// end-of-ayah sign U+06DD, and the dash gets a right-to-left mark unless one is
				// already there.
				num = "&#x200f;&#x06dd;" + num;

				if (compactRange) {
					if (num.contains("&#x200f;-")) {
						num = num.replace("-", "-&#x06dd;");
					} else {
						num = num.replace("-", "&#x200f;-&#x06dd;");
					}
				}

				klass = klass + " ayah";
			} else if (style.isRightToLeft() && style.getScriptType() == ScriptType.DEFAULT) {
				num = "&#x200f;" + num;

				if (compactRange && !num.contains("&#x200f;-")) {
					num = num.replace("-", "&#x200f;-");
				}
			}

			// Only app output turns the number into a "V-" link.
			boolean anchor = format == OutputFormat.APP;

			if (anchor) {
				sb.append("<a href=\"V-").append(verse).append("\" class=\"verse-link\">");
			}

			sb.append(span(klass, num));

			if (anchor) {
				sb.append("</a>");
			}

			sb.append(getVerseSpacing());
		}
	}

	private String bodyClass(BookDocument doc) {
		if (format == OutputFormat.HTML) {
			// Browser output always uses "browser", whatever the layout.
			return "browser";
		}

		if (bookInfo.getLayout() == BaseFragment.VERSE_BY_VERSE) {
			return "verse-by-verse";
		}

		if (BookDocument.isPictureStoryDocument(doc)) {
			return "story";
		}

		return "single";
	}

	private String buildReferenceLink(String url, String range) {
		return buildLink(url, range, null);
	}

	private boolean showChapterNumber(BookDocument doc) {
		boolean show = numberChapters;

		if (doc != null) {
			int type = BookTypes.getType(doc.getBookCode());

			// Type 1 never shows chapter numbers. Type 0 shows them only when the book has more
			// than one chapter, and the content-map setting is not read for either.
			if (type == 1) {
				return false;
			} else if (type == 0) {
				return doc.getChapters().size() > 1;
			}

			String val = doc.getContentMap().getValue("show-chapter-numbers");
			show = StringUtils.toBoolean(val, show);
		}

		return show;
	}

	/**
	 * Only the patterns built from the separators are dropped; they are rebuilt on next use.
	 */
	private void clearPatternCache() {
		bookPattern = null;
		secondaryRangePattern = null;
		primaryRangePattern = null;
	}

	private int chapterIndexOf(Document bookDoc, String ch) {
		int pos = 0;

		if (bookDoc.hasOutline()) {
			// Returns a 1-based position; a chapter missing from the outline gives 0.
			int index = bookDoc.getOutline().indexOf(ch);

			if (index >= 0) {
				pos = index + 1;
			}
		} else {
			pos = bookDoc.indexOfEntryId(ch) + 1;
		}

		return pos;
	}

	private String buildLink(String url, String range, String msg) {
		String res;

		// A non-empty msg replaces the visible range text.
		if (StringUtils.isNotEmpty(msg)) {
			range = msg;
		}

		if (StringUtils.isNotEmpty(url)) {
			String link = "<a href=\"" + url + "\">" + range + "</a>";
			res = span("reflink", link);
		} else {
			res = range;
		}

		return res;
	}

	private boolean showVerseNumber(BookDocument doc) {
		boolean show = getBooleanOption("show-verse-numbers");

		if (doc != null) {
			String val = doc.getContentMap().getValue("show-verse-numbers");
			show = StringUtils.toBoolean(val, show);
		}

		return show;
	}

	private String bookmarkIconUrl() {
		return imageUrl("ic_bookmark_24_red.png");
	}

	private boolean isToolbarShown() {
		return showToolbar;
	}

	private String nextLabel(String prefix, NumberingMode style, String sym) {
		String res;

		switch (style) {
		case ABC:
			// Cycles a to z (97 is 'a'); with a counter of 27 this gives "b". The counter is
			// shared by every caller until resetLabelCounter.
			int i = labelCounter % 26 + 97;
			res = Character.toString((char) i);
			++labelCounter;
			break;

		case CUSTOM_SYMBOL:
			res = sym;
			break;

		// Always "a", but the counter still moves on, unlike CUSTOM_SYMBOL.
		case CUSTOM_SEQUENCE:
			res = "a";
			++labelCounter;
			break;

		default:
			// A "+" prefix behaves like ABC; any other prefix is used as the label and leaves the
			// counter alone.
			if (prefix.equals("+")) {
				int letter = labelCounter % 26 + 97;
				res = Character.toString((char) letter);
				++labelCounter;
			} else {
				res = prefix;
			}
		}

		return res;
	}

	private String formatReferenceLabel(PageState ctx, ReferenceLabel p, LookupOptions ref) {
		LabelType type = p.getType();
		String label;

		switch (type) {
		case COLLECTION_TITLE:
			label = p.getCollectionTitle();
			break;

		case REFERENCE:
			label = session.formatReference(ctx.getItem(), ref, false, true);
			break;

		case CUSTOM:
			label = p.getCustomText();

			if (label.contains("%reference%")) {
				String sref = session.formatReference(ctx.getItem(), ref, false, true);
				label = label.replace("%reference%", sref);
			}
			break;

		default:
			label = "";
		}

		return label;
	}

	private boolean isReferenceAvailable(LookupOptions ref, Document bookDoc) {
		boolean res = true;

		if (ref.hasDocumentId()) {
			res = session.hasDocument(ref.getDocumentId());
		}

		// With a document id, the book is looked up in that document rather than in the one passed
		// in. A reference without a book only needs its document to exist.
		if (res && ref.hasBook()) {
			if (ref.hasDocumentId()) {
				bookDoc = session.getDocument(ref.getDocumentId());
			}

			if (bookDoc != null) {
				res = bookDoc.hasEntry(ref.getBookCode());
			} else {
				res = false;
			}
		}

		return res;
	}

	private NumberFormat chapterNumberFormat(BookDocument doc) {
		NumberFormat res = bookInfo.getChapterNumberFormat();

		if (doc != null) {
			String val = doc.getContentMap().getValue("chapter-number-format");

			if (StringUtils.isNotEmpty(val)) {
				res = NumberFormat.fromString(val);
			}
		}

		return res;
	}

	private Pattern buildBookPattern(Document bookDoc) {
		if (bookPattern == null) {
			String sep = session.getBookNameChars(bookDoc);
			// Escaped so that '-' stays a literal inside the character class.
			sep = sep.replace("-", "\\-");
			// Allows a leading "1 ", "2 " or "3 " before the name.
			String pattern = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" + sep + "]*";
			bookPattern = buildReferencePattern(pattern, bookDoc);
		}

		return bookPattern;
	}

	private boolean isNumericReference(String text) {
		if (validPattern == null) {
			validPattern = TagParser.getPattern();
		}

		Matcher m = validPattern.matcher(text);
		// matches() requires the whole text to fit the pattern, not just a part of it.
		return m.matches();
	}

	private String chapterSeparatorFor(String chap, String def) {
		String res = def;

		if (StringUtils.isNotEmpty(chap)) {
			// A dot between digits wins over a colon: "3.16" gives ".", "3:16" gives ":", and
			// anything else keeps def.
			boolean dot = chap.matches(".*\\d+\\.\\d+.*");

			if (dot) {
				res = ".";
			} else {
				boolean colon = chap.matches(".*\\d+:\\d+.*");

				if (colon) {
					res = ":";
				}
			}
		}

		return res;
	}

	// Builds the pattern that finds scripture references outside of HTML tags.
	private Pattern buildReferencePattern(String bookNamePattern, Document bookDoc) {
		String startLabel;
		String lab = "()";

		if (StringUtils.isNotEmpty(bookNames)) {
			lab = "(" + bookNames + ")?";
		}

		startLabel = lab;
		String chapterSeparator = "\\.";
		String lookAhead;
		String lookBehind;
		String verse;
		String verse2;
		String verses;
		String range;
		String ref;
		String seps;
		String d = "\\.";

		if (!chapterVerseSeparator.equals(".")) {
			chapterSeparator = chapterVerseSeparator;
		}

		if (!itemJoiner.equals(".")) {
			d = itemJoiner;
		}

		// Matches a range from one chapter and verse to another
		String chapterRange = "(\\d{1,3})" + chapterSeparator + "(\\d{1,3})";

		String chapterRangeDash = this.chapterRangeSeparator;
		// A plain "-" separator also accepts U+2011, the non-breaking hyphen.
		chapterRange += "(" + (chapterRangeDash.equals("-") ? chapterRangeDash + "|\\u2011" : chapterRangeDash) + ")";

		chapterRange += "(\\d{1,3})" + chapterSeparator + "(\\d{1,3})";

		lookAhead = this.chapterRangeSeparator;

		if (!lookAhead.equals(secondaryRangeSeparator)) {
			lookAhead += "|" + (secondaryRangeSeparator.equals("-") ? "\\-" : secondaryRangeSeparator);
		}

		if (this.chapterRangeSeparator.equals("-") || secondaryRangeSeparator.equals("-")) {
			lookAhead += "|\\u2011";
		}

		// A negative lookahead: a verse number must not be followed by digit-separator-digit (that
		// would be a chapter and verse), nor by an uppercase letter with at most one digit or one
		// space before it.
		lookBehind = "(?!(\\d*" + chapterSeparator + "\\d)|" + "(\\d?\\p{Lu})|(\\d?\\s\\p{Lu}))";

		// Matches single verse
		verse = "\\d{1,3}" + lookBehind;
		// An optional right-to-left mark may come before the range dash, so that right-to-left
		// text still matches.
		verse += "(?:[\\u200f]?(?:" + lookAhead + ")\\d{1,3})?";

		// Matches a list of verses.
		verses = "(" + verse + "(?:" + d + "\\s?" + verse + ")*" + ")";

		// Matches a range or chapter separator.
		seps = "([" + lookAhead + chapterSeparator + "])";

		// Matches a verse range and a list of verses.
		range = "(\\d{1,3})" + "(?:[\\u200f]?" + seps + verses + ")?";
		verse2 = "(";
		verse2 = verse2 + chapterRange + ")";
		verse2 += "|";
		verse2 += "(" + range + ")";
		ref = startLabel;
		ref += "(?:(" + bookNamePattern + ")\\s)?";
		ref += "(?:" + verse2 + ")";
		ref += startLabel;
		// Rejects a match when the text up to the next '>' has no '<' (the match sits inside a
		// tag), or when the next markup after it is a closing tag.
		ref += "(?![^<]*>|[^<>]*</)";

		return compilePattern(ref);
	}

	private boolean showVideos(BookDocument doc) {
		DisplayMode mode = DisplayMode.fromString(
				getStringOption("display-videos-in-bible-text", DisplayMode.NORMAL.getValue()));

		if (BookDocument.isVideoDocument(doc)) {
			// Only video documents can be hidden; every other document shows.
			return mode != DisplayMode.HIDDEN;
		}

		return true;
	}

	private String closeIconUrl() {
		boolean isDark = session.getTheme().isDark();
		String fileName;

		if (isDark) {
			fileName = "ic_close_white_18.png";
		} else {
			fileName = "ic_close_black_18.png";
		}

		return imageUrl(fileName);
	}

	private Pattern buildPrimaryRangePattern() {
		if (primaryRangePattern == null) {
			String base = "(\\d{1,3})";
			String verse = "(?:" + "[\\u200f]?[";
			String seps = this.chapterRangeSeparator;

			// The dash comes first in the character class, so it is literal. For "3-5" group 1 is
			// "3" and group 2 is "5"; for "3" group 2 is null.
			seps += seps.equals("-") ? "\\u2011" : "";
			verse += seps + "]" + "(\\d{1,3})" + ")?";
			String pattern = base + verse;
			primaryRangePattern = compilePattern(pattern);
		}

		return primaryRangePattern;
	}

	// Glues the last references together with non-breaking spaces while they stay short.
	private String compactRanges(String input) {
		// Adds earlier references while the run from the first chosen one to the end of the last
		// stays within 14 visible characters. Fewer than two spans returns the input unchanged.
		List<Span> spans = findTextRanges(input);
		int size = spans.size();
		String text = input;

		if (spans.size() > 1) {
			int first = size - 2;
			Span last = spans.get(size - 1);
			int len = countVisibleChars(input, spans.get(first).getStart(), last.getEnd() + 1);

			if (len <= 14) {
				while (first > 0) {
					len = countVisibleChars(input, spans.get(first - 1).getStart(), last.getEnd() + 1);

					if (len <= 14) {
						--first;
					} else {
						break;
					}
				}

				StringBuilder sb = new StringBuilder(input);
				boolean modified = false;

				// Works from the last span backwards, so a replacement never shifts the offsets of
				// spans still to be handled, even if nonBreakingSpace is longer than one
				// character.
				for (int index = spans.size() - 1; index > first; --index) {
					Span prev = spans.get(index - 1);
					int pos = spans.get(index).getStart() - 1;

					// Only the whitespace strictly between two spans is replaced; text inside a
					// span is left as it is.
					while (pos > prev.getEnd()) {
						char ch = sb.charAt(pos);

						if (Character.isWhitespace(ch)) {
							sb.replace(pos, pos + 1, nonBreakingSpace);
							modified = true;
						}

						--pos;
					}
				}

				if (modified) {
					text = sb.toString();
				}
			}
		}

		return text;
	}

	private void setChapterSeparator(String separator) {
		chapterVerseSeparator = separator;
		clearPatternCache();
	}

	private String iconPositionClass() {
		return isRightToLeft() ? "icon-left" : "icon-right";
	}

	private Pattern buildSecondaryRangePattern() {
		if (secondaryRangePattern == null) {
			String base = "(\\d{1,3})";
			String verse = "(?:" + "[\\u200f]?[";
			String seps = this.secondaryRangeSeparator;

			seps += seps.equals("-") ? "\\u2011" : "";
			verse += seps + "]" + "(\\d{1,3})" + ")?";
			String pattern = base + verse;
			secondaryRangePattern = compilePattern(pattern);
		}

		return secondaryRangePattern;
	}

	private void notifyListener(Document bookDoc, BookDocument doc, Chapter chapter) {
		if (chapterListener != null) {
			chapterListener.render(bookDoc, doc, chapter);
		}
	}

	private void setSecondaryRangeDash(String sep) {
		secondaryRangeSeparator = sep;
		clearPatternCache();
	}

	private String nextLabelFor(String prefix) {
		return nextLabel(prefix, crossRefMode, crossRefCallerSymbol);
	}

	private String linkifyReferences(String inText, Notes notes, ReferenceCollector targets,
			Document bookDoc, String overrideText, String bookCode,
			String chapterPrefix, String bookNamePrefix, String suffix, String text) {
		// First pass only counts matches, so the last link can get the suffix; the matcher is
		// reset before the real pass.
		Matcher matcher = buildPrimaryRangePattern().matcher(text);
		int count = 0;

		while (matcher.find()) {
			++count;
		}

		matcher.reset();
		String result = "";
		boolean first = true;
		int index = 0;

		// For "3-5, 7" this gives two links: the first gets chapterPrefix and bookNamePrefix, and
		// the second is added after itemJoiner and a space, with the suffix. No match returns "".
		while (matcher.find()) {
			String chapter = matcher.group(1);
			String verse = matcher.group(2);
			boolean rtl = hasRightToLeftMark(inText);
			String ref = chapter;

			if (verse != null) {
				// When the source text has a right-to-left mark, one is put before the separator
				// to keep the range in reading order.
				if (rtl) {
					ref = ref + "\u200f" + chapterRangeSeparator + verse;
				} else {
					ref += chapterRangeSeparator + verse;
				}
			}

			LookupOptions options = new LookupOptions(bookCode, chapter, "");
			options.setEnd(verse);

			String r = linkFor(bookDoc, options, notes);
			targets.add(options);

			if (first) {
				result = chapterPrefix + ref;
				String first2 = bookNamePrefix + result;

				if (index == count - 1) {
					first2 += suffix;
				}

				result = buildLink(r, first2, overrideText);
				first = false;
			} else {
				String last = ref;

				if (index == count - 1) {
					last = ref + suffix;
				}

				String link = buildLink(r, last, overrideText);
				result = result + itemJoiner + " " + link;
			}

			++index;
		}

		return result;
	}

	// Orders the alternatives longest first so the regex prefers the longest match.
	private void sortBookNames() {
		List<String> list = StringUtils.split(bookNames, '|');
		Collections.sort(list, new Comparator() {
			public int compareLengths(String lhs, String rhs) {
				return Integer.compare(rhs.length(), lhs.length());
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareLengths((String) lhs, (String) rhs);
			}
		});

		StringBuilder sb = new StringBuilder();
		Iterator i = list.iterator();

		while (i.hasNext()) {
			String name = (String) i.next();

			if (sb.length() > 0) {
				sb.append("|");
			}

			sb.append(name);
		}

		bookNames = sb.toString();
	}

	private Pattern buildCrossRefPattern() {
		if (crossRefPattern == null) {
			// Matches a backslash marker starting with x, such as "\xo", with an optional '*'.
			// Group 2 is the text up to the next "\x" or the end.
			String pattern = "\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)";
			crossRefPattern = compilePattern(pattern);
		}

		return crossRefPattern;
	}
}
