package app.xml.export;

import app.language.LanguageInfo;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.audio.AssetEntry;
import app.audio.IconSpec;
import app.audio.ItemTag;
import app.audio.MediaItem;
import app.audio.MediaType;
import app.audio.SettingList;
import app.audio.TextDirection;
import app.audio.ZoomMode;
import app.config.ColorScheme;
import app.css.CssRule;
import app.css.StyleSheet;
import app.css.StyledBase;
import app.export.phrase.PhraseTextBuilder;
import app.font.FontFace;
import app.html.ScriptType;
import app.html.StringUtils;
import app.html.TextNormalizer;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.labels.LabelType;
import app.labels.ReferenceLabel;
import app.plans.PlanEntry;
import app.references.ReferenceCollector;
import app.resource.Resource;
import app.resource.ResourceEntry;
import app.scripture.Appendix;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.BookTypes;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.DocumentItem;
import app.scripture.Element;
import app.scripture.ElementList;
import app.scripture.ExtraChapter;
import app.scripture.Group;
import app.scripture.GroupList;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.scripture.Preface;
import app.scripture.Segment;
import app.scripture.StudyNote;
import app.scripture.TextLevel;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.scripture.VerseRange;
import app.selection.ItemRange;
import app.selection.VerseEntry;
import app.settings2.MediaDisplayMode;
import app.settings2.NumberFormat;
import app.settings2.NumberingMode;
import app.settings2.SettingsHolder;
import app.settings2.TextLayout;
import app.settings2.VerseMarkerType;
import app.tags.TagParser;
import app.video.InsertPosition;
import app.video.Placement;
import app.video.ProjectList;
import app.video.VideoItem;
import app.zalnolio.Attributes2;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import annotations.HighlightSet;
import app.resource.StudyNoteSet;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Renders books, chapters and reference popups as HTML for the app, EPUB and browser output.
/**
 * Renders scripture documents as HTML and builds the CSS styles that go with them.
 */
public class HtmlRenderer extends TextExporterBase {

	// Start and end offsets of a piece of text.
	private static class Span {
		/**
		 * Offsets into the HTML string that findTextRanges scans; end is the index of the run's
		 * last character, inclusive, so compactRanges adds one wherever it needs an exclusive
		 * bound.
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

    /**
     * Maps marker names to style class aliases.
     */
	private static final Map CLASS_NAMES = createClassAliases();

	/**
	 * The session settings, taken from the session by attachBook; they supply the base stylesheet
	 * through getFontRegistry, the layout mode, the line spacing and the font size level that
	 * renderInlineEntry and renderResource lower for a moment.
	 */
	private SettingsHolder bookInfo;
	/**
	 * One Binding per selected book after the first, in selection order, left null where that book
	 * lacks the chapter or is the document being rendered; loadVerseFragments fills it for the
	 * verse-by-verse layout, and renderVerseByVerse and appendFooters read it.
	 */
	private Binding[] footerEntries;
	/**
	 * The note list that resolveLink hands to linkFor while renderLinks runs; convertWithContext
	 * sets it just before each renderLinks call, so app links get numbers in the right list.
	 */
	private Notes anchors;
	/**
	 * Told by writeVerseByVerse when a parallel book's verse lands in another chapter than the one
	 * being shown.
	 */
	private PageRenderer chapterListener;
	/**
	 * Video projects placed in the chapter being rendered, collected by renderVerseBlocks;
	 * appendScripts adds the hls.js include when it is available.
	 */
	private ProjectList htmlOptions;

	/**
	 * When set, renderContent stores a rendered body on the chapter with setAnchor and returns
	 * that stored body on later calls instead of rendering again.
	 */
	private boolean cacheEnabled;
	private boolean showIcons;
	/**
	 * When set, writeStyles drops the body font size and also strips every direction declaration
	 * from the CSS it writes.
	 */
	private boolean hideFontSize;
	/**
	 * Chooses between writing the styles into a style element of each page and linking the
	 * stylesheet file; inlineStylesheets reads it too for linked CSS assets.
	 */
	private boolean cssInline;
  /**
   * Glossary linking enabled
   */
	private boolean glossaryEnabled;

	/**
	 * Caller styles for footnotes and cross references, read from the document by readOptions;
	 * nextLabel turns them into labels, and with DEFAULT a caller of "-" drops the note
	 * altogether.
	 */
	private NumberingMode footnoteMode;
	private NumberingMode crossRefMode;

	/**
	 * The label every note gets when the caller style is CUSTOM_SYMBOL.
	 */
	private String footnoteCallerSymbol;
	private String crossRefCallerSymbol;
	/**
	 * Characters that end an audio phrase for the current document and book, set by
	 * setAudioPhraseEnd; containsDropCapChar tests them when wrapTextSpans looks for a place to
	 * split a verse, and a null value gives no split on characters.
	 */
	private String audioPhraseEndChars;
    /**
     * Quotation marks that isLeadingChar accepts, filled by setQuoteStyle; when wrapTextSpans
     * splits a verse, such a mark right after the break stays with the phrase that ends instead of
     * opening the next one.
     */
    private String blockClass; // char(187) is >>
	/**
	 * The same quotation marks without the ASCII double quote, tested by isTrailingChar for the
	 * character that follows a space at a split point.
	 */
	private String footnoteSeparator;
	/**
	 * Closing brackets tested by isPunctuationChar, so ")" or "]" after a phrase end stays in the
	 * phrase that ends.
	 */
	private String closingBrackets;
	/**
	 * Separator between chapter and verse, as the ":" in "3:16"; setChapterSeparator changes it
	 * and clears the cached patterns, and link parsing switches it to "." or ":" to suit each text
	 * and puts it back afterwards.
	 */
	private String chapterVerseSeparator;
	/**
	 * Separator between chapters in a range, "—" by default; when it is "-", the patterns also
	 * accept the non-breaking hyphen U+2011.
	 */
	private String chapterRangeSeparator;
	/**
	 * Separator between verses in a range, "-" by default; set through setSecondaryRangeDash,
	 * which clears the cached patterns.
	 */
	private String secondaryRangeSeparator;
	/**
	 * Separator in a list of verses, "," by default; successive links are joined by it and one
	 * space.
	 */
	private String itemJoiner;
	/**
	 * Extra labels from the "ref-extra-material" setting as a "|" list; readOptions sorts them
	 * longest first and escapes them, and buildReferencePattern lets one stand before and after a
	 * reference.
	 */
	private String bookNames;

	/**
	 * Cleared when renderAnnotatedText starts on a note and set once it has linked an xt fragment.
	 */
	private boolean compactMode;
	/**
	 * Start and end in milliseconds of a single-file picture section's audio, found by
	 * appendAudioScript and written out by writeAudioScript; appendAudioScript starts audioStart
	 * at -1 so the first timing it sees sets it.
	 */
	private int audioStart;
	private BibleSession session;
	private int audioEnd;

    /**
     * The book and the document being rendered, set by renderContent, renderCover and
     * renderSegment; note callers, navigation links and file lookups read them, and
     * renderAnnotatedText swaps bookContext for a note's document and puts it back.
     */
    private BookDocument currentReference = null;
	private Document bookContext = null;
	/**
	 * Lazily compiled patterns. bookPattern and the two range patterns embed the current
	 * separators, so clearPatternCache drops them whenever a separator is set; the others do not
	 * depend on settings and are kept once built.
	 */
	private Pattern crossRefPattern = null;
	private Pattern bodyPattern = null;
	private Pattern keywordPattern = null;
	private Pattern bookPattern = null;
	private Pattern secondaryRangePattern = null;
	private Pattern primaryRangePattern = null;
	private Pattern validPattern = null;
  /**
   * The color with which the stylesheet body element is to be set.
   */
	private String backgroundColor = null;

	private boolean inFootnote = false;
	private boolean showTitles = true;
	/**
	 * Global "show-chapter-numbers" option, the starting value that showChapterNumber may override
	 * per book.
	 */
	private boolean numberChapters = true;
	/**
	 * Set per book by readOptions through showVerseNumber; appendVerseNumber writes nothing while
	 * it is false.
	 */
	private boolean numberVerses = true;
	/**
	 * appendAudioToolbar writes the audio player only while this is set.
	 */
	private boolean inSection = false;
	private boolean inParagraph = false;
	/**
	 * Gate for expandAutoLinks; while false, web addresses stay plain text.
	 */
	private boolean autoLinksEnabled = false;

	/**
	 * Names of the files in the output; getFullId and findMatchingFile look names up in it, and
	 * null turns the lookup off, so findMatchingFile returns null and getFullId keeps the bare
	 * name.
	 */
	private List<String> fileList = null;
	/**
	 * Running count behind letter labels, shared by footnotes and cross references; endBlock and
	 * newNotes reset it so each page or note list starts again at "a".
	 */
	private int labelCounter = 0;
  /**
   * The name of the CSS stylesheet file, by default this is "stylesheet.css".
   */
	private String stylesheetName = "stylesheet.css";
	private String headerHtml = "";
	private String footerHtml = "";
	private String customCss = "";
	private String customScript = "";
	private List highlightedVerses = null;
	/**
	 * Read by buildImageBlock: in popup mode an image without a caption still gets a full image
	 * block instead of an inline span.
	 */
	private boolean popupMode = false;

	private final boolean plainMode;
	/**
	 * When set, renderPopup puts a launch icon linking to the reference at the top of the popup.
	 */
	private boolean embedded;
	/**
	 * Controls the toolbar markup written by appendMenus and the top margin that
	 * writeToolbarStyles leaves for it.
	 */
	private boolean showToolbar;
	private boolean showFooter;
	/**
	 * Returned by isTimestamped; when set, stylesheet links get a time query so the browser
	 * fetches the file again.
	 */
	private boolean cssLoaded;
	private String selectedVerse;
	/**
	 * Carries across writeTableRow calls so only the first row of a run opens the table and the
	 * row before a non-row element closes it.
	 */
	private boolean inTable;

	/**
	 * Formats audio times in seconds with at most two decimals.
	 */
	private final DecimalFormat decimalFormat;
	/**
	 * Characters that PhraseTextBuilder.isJoiningChar treats as joining within a word when
	 * wrapTextSpans looks for splits.
	 */
	private final String wordInternalChars;
	/**
	 * Punctuation that wrapTextSpans leaves alone between digits, as in "3:16" or "1,2", and that
	 * isJoiningChar also receives.
	 */
	private final String punctuationChars;

    private boolean hasAnchor = false;
    /**
     * Bookmarks (footnoteLookup) and notes (crossRefLookup) of the verse being written, set by
     * writeVerseContent from the chapter's annotations; appendBookmarks and appendNotes write
     * their icons and set the field back to null, so each verse's icons appear once.
     */
    private AnnotationList footnoteLookup;
    private AnnotationList crossRefLookup;
	private String baseUrl;
	private String backMatter = "";
	private String copyrightText = "";
  /**
   * Books whose pages exist in an EPUB; containsReference checks it, so EPUB links only point at
   * included books, and a null list means no EPUB links at all.
   */
  private List menuItems = null;
   /**
    * Default used for images whose zoom mode is DEFAULT: when set, app images link to "I-" plus
    * their index.
    */
   private boolean allowZoomImages = false;
   private boolean hasContent = false;
    /**
     * Set for scripts without word spaces; formatText then turns zero-width spaces into <wbr>
     * break points.
     */
    private boolean forceBreaks = false;
   /**
    * appendHead writes the script block only while this is set.
    */
   private boolean enabled = true;
	/**
	 * Note and reference display options of the current document, loaded by readOptions.
	 */
	private boolean showFootnotes;
	private boolean showCrossRefs;
	private boolean showScriptureRefs;
	private boolean showRedLetters;
	/**
	 * Study bible options: introduction paragraphs (\ip, \im) go into a resource block, which can
	 * be made collapsible.
	 */
	private boolean explanatoryTextBox;
	private boolean explanatoryTextCollapsible;
	/**
	 * \fig markers become images only while this is set and images are shown for the book.
	 */
	private boolean showIllustrations = false;
	/**
	 * Returned by getTocText.
	 */
	private String markupPattern = "";
	/**
	 * Progressive web app extras: manifest links, a theme colour meta tag, the pwa-main.js include
	 * and toolbar colours taken from the theme.
	 */
	private boolean requiredAudio;
	private String htmlTitle;
  /**
   * The text whose separators findReferences uses; it is swapped for the search text and restored
   * afterwards.
   */
  private String filterText;
  private String currentTitle = null;
  private String frontMatter = "";
  private Pattern crossRefPattern2 = null;

	public HtmlRenderer(BibleSession session, OutputFormat outputFormat) {
		super(session, outputFormat);
		plainMode = false;
		embedded = false;
		showToolbar = true;
		showFooter = true;
		cssLoaded = false;
		selectedVerse = null;
		inTable = false;
		// attachBook sets session and bookInfo, and loadShowOptions reads bookInfo next, so this
		// order is needed.
		attachBook(session);
		loadShowOptions();

		decimalFormat = new DecimalFormat("#.##");
		wordInternalChars = ".-'\u2019";
		punctuationChars = ".,:-;";

		// Fills the quote-mark sets with the closing marks before any document is read, so the
		// split helpers never see null sets.
		setQuoteStyle(null);
	}

	/**
	 * Builds the body of a chapter page: menus and a content div for the browser, a credit image
	 * for picture stories, major titles on the first chapter, the chapter or introduction text,
	 * EPUB note asides, footers, the audio toolbar and page scripts. The chapter's notes are
	 * registered while the text is written, and appendScripts reads them later, which is why
	 * renderContent writes the head only after this returns.
	 */
	private String renderBody(Document bookDoc, BookDocument doc, Chapter chap) {
		boolean isHtml = format == OutputFormat.HTML;
		boolean isEpub = format == OutputFormat.EPUB;
		StringBuilder sb = new StringBuilder();
		String bodyClass;
		String direction;
		String attrs;

		sb.setLength(0);
		// wrapTextSpans reads audioPhraseEndChars, so it is set for this document and book before
		// any text is written.
		setAudioPhraseEnd(bookDoc, doc);
		// Footnotes, cross references and glossary entries are registered in this list while the
		// text is written; clearing it restarts their numbers for this render.
		chap.getNotes().clear();
		bodyClass = bodyClass(doc);
		// The direction comes from the base stylesheet's body rule, not from the document's own
		// text style.
		direction = " dir=\"" + bookInfo.getFontRegistry().findRule("body").getValue("direction") + "\"";
		attrs = langAttribute(bookDoc, doc);

		sb.append("<body class=\"").append(bodyClass).append("\"").append(direction).append(attrs).append(">").append(HtmlBuilder.lineSeparator);
		sb.append(HtmlBuilder.lineSeparator);

		if (isHtml) {
			appendMenus(sb, doc, chap);
			sb.append("<div id=\"content\">").append(HtmlBuilder.lineSeparator);
		}

		// Picture stories show the chapter's credit image at the top of browser and EPUB pages,
		// named through getFullId so it matches the output file.
		if ((isHtml || isEpub) && doc.isPictureStory() && chap.hasCredit()) {
			String credit = chap.getCredit();
			String name = getFullId(credit, bookDoc, doc);
			sb.append("<img src=\"").append(name).append("\" />").append(HtmlBuilder.lineSeparator);
		}

		endBlock(chap.getNotes());

		// Major titles are written only for chapters with an offset of 1 or less.
		if (chap.getOffset() <= 1) {
			PageState ctx = new PageState();
			appendVerseStyles(bookDoc, doc, sb, chap.getNotes(), ctx);
		}

		// A flagged chapter gets the book's introduction section rendered in place of its own
		// elements.
		if (chap.isFlagged()) {
			renderChapterContent(bookDoc, doc, sb);
		} else {
			appendRenderedVerse(bookDoc, doc, chap, sb);
		}

		// Only EPUB gathers the notes as aside elements at the end of the page; the app and
		// browser reach them through links and scripts.
		if (isEpub()) {
			appendNotes(bookDoc, chap, sb);
		}

		appendFooters(bookDoc, doc, sb);
		sb.append(HtmlBuilder.lineSeparator);

		if (isHtml) {
			sb.append("</div>").append(HtmlBuilder.lineSeparator);
			appendAudioToolbar(sb, doc, chap);
		}

		// hasNotes is true only for the app format, so the selection and highlighting script is
		// written there alone.
		if (hasNotes()) {
			openScript(sb);
			writeSelectionScript(sb);
			closeScript(sb);
		}

		appendFooter(sb);
		sb.append("</body>");
		return sb.toString();
	}

	/**
	 * Picks the white or black note icon to match a dark or light theme.
	 */
	private String noteIconUrl() {
		boolean isDark = session.getSettings().isDarkTheme();
		String name;

		if (isDark) {
			name = "ic_note_24_white.png";
		} else {
			name = "ic_note_24_black.png";
		}

		return imageUrl(name);
	}

	/**
	 * The two menu divs start empty and hidden; the menu script fills them. The top toolbar holds
	 * the navigation bar built from the pages of the neighbouring books and chapters.
	 */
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

	/**
	 * EPUB links are made only to books listed in the menu items; with no list every reference
	 * counts as missing.
	 */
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

	/**
	 * Points every png, jpg, jpeg or gif source in the page at its output file name through
	 * getFullId; other sources are copied unchanged. The replacement is quoted because file names
	 * may hold '$' or '\'.
	 */
	private String rewriteImageSources(Document bookDoc, BookDocument doc, String html) {
		StringBuffer sb = new StringBuffer(html.length());
		Pattern p = compilePattern("(?:src|SRC)=[\"'](.*?)[\"']");
		Matcher m = p.matcher(html);

		while (m.find()) {
			String name = m.group(1);
			String ext = StringUtils.getExtension(name);
			String s;

			if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
					|| ext.equalsIgnoreCase("gif")) {
				String full = getFullId(StringUtils.getFileName(name), bookDoc, doc);
				s = "src=\"" + full + "\"";
			} else {
				s = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(s));
		}

		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Writes one pane per parallel book for the current verse. The pane number counts null entries
	 * too, so pane N belongs to selected book N and matches the div.verse-by-verse-N rule that
	 * appendVerseByVerseStyles writes.
	 */
	private void renderVerseByVerse(StringBuilder sb, Notes notes, PageState ctx) {
		if (footerEntries != null && footerEntries.length > 0) {
			openDiv(sb, "verse-by-verse-block");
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

	/**
	 * Renders the verses of one reference as the body of a popup: the verses are laid out into a
	 * fresh element list, trailing headings are dropped, and a heading with the formatted
	 * reference comes first.
	 */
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
			// A range across chapters takes the first chapter from the start verse to its last
			// verse, whole middle chapters, and the end chapter up to the end verse. The loop runs
			// at most twice, so 3:16 to 5:2 gives chapter 3 from 16, chapter 4 whole and chapter 5
			// to verse 2, while a range reaching chapter 7 stops after chapter 5.
			if (ref.hasEndChapter()) {
				int limit = StringUtils.toInt(start.findLastVersion());
				layoutRange(start, result, ref.getStartVerse(), limit);

				Chapter current = start;
				boolean done = false;
				int index = 1;

				while (!done && index < getMaxDepth()) {
					Chapter next = doc.getNextChapter(current);

					if (next == null) {
						break;
					}

					if (next.getOffset() == ref.getEndChapter()) {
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

				// An end verse of zero or less means a single verse, so 3:16 lays out verse 16 to
				// verse 16.
				if (end <= 0) {
					end = ref.getStartVerse();
				}

				layoutRange(start, result, ref.getStartVerse(), end);
			}

			removeTrailingHeadings(result);
		}

		sb.append("<body class=\"").append("scrpopup").append("\">");

		// An embedded popup gets a launch icon whose "L-" link carries the reference's position in
		// the note list, floated left in right-to-left layouts and right otherwise.
		if (isEmbedded()) {
			int ordinal = notes.addReference(ref);
			String base = "icon-launch " + getFloatClass();
			String cls = startDiv(base, null);
			sb.append(cls);
			String iconName = launchIconName();
			String img = "<img src=\"" + iconName + "\" />";
			String link = "<a href=\"L-" + ordinal + "\">" + img + "</a>";
			sb.append(link);
			sb.append(endDiv());
		}

		String reference = session.formatReference(bookDoc, ref);
		reference = span("ref", reference);
		reference = div("ref", null, reference);
		sb.append(reference);

		// Set after the layout and before writing, since the verse writers split phrases on these
		// characters.
		setAudioPhraseEnd(bookDoc, doc);

		if (!result.isEmpty()) {
			renderVerseBlocks(result, bookDoc, doc, start, sb, notes);
		}

		sb.append("</body>");
		return sb.toString();
	}

	/**
	 * The link target of a reference depends on the output: a page file name for the browser, a
	 * chapter file for EPUB only when the book is included, and "R-" with the reference's index in
	 * the note list for the app. An empty string means no link, which buildLink turns into plain
	 * text.
	 */
	private String linkFor(Document bookDoc, LookupOptions ref, Notes notes) {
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
				return "R-" + notes.addReference(ref);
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

	/**
	 * Writes the number as a span of class "v" (plus "ayah" for end-of-ayah numbering), wrapped in
	 * a "V-" link in the app and followed by the verse spacing. The displayed number goes through
	 * the document's number style for the book.
	 */
	private void appendVerseNumber(String verse, StringBuilder sb, PageState ctx) {
		if (numberVerses) {
			Document doc = ctx.getItem();
			BookDocument book = ctx.getParent();
			String num = doc.getStyleValue(book, verse);
			TextLayout style = doc.getTextStyleFor(book);
			boolean compactRange = num.contains("-");
			String klass = "v";

			if (style.getVerseNumberStyle() == VerseMarkerType.END_OF_AYAH) {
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
			} else if (style.isRightToLeft() && style.getNumeralSystem() == ScriptType.DEFAULT) {
				num = "&#x200f;" + num;

				if (compactRange && !num.contains("&#x200f;-")) {
					num = num.replace("-", "&#x200f;-");
				}
			}

			// Only the app format wraps the number in a "V-" link.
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

	/**
	 * The browser output always gets "browser"; otherwise verse-by-verse layout wins over picture
	 * stories, and any other page is "single".
	 */
	private String bodyClass(BookDocument doc) {
		if (format == OutputFormat.HTML) {
			return "browser";
		}

		if (bookInfo.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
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

	/**
	 * Book type 1 never shows chapter numbers and type 0 shows them only when the book has more
	 * than one chapter; for other books a "show-chapter-numbers" value in the book's glossary
	 * overrides the global option.
	 */
	private boolean showChapterNumber(BookDocument doc) {
		boolean show = numberChapters;

		if (doc != null) {
			int type = BookTypes.getType(doc.getBookCode());

			if (type == 1) {
				return false;
			} else if (type == 0) {
				return doc.getChapters().size() > 1;
			}

			String val = doc.getGlossary().getString("show-chapter-numbers");
			show = StringUtils.toBoolean(val, show);
		}

		return show;
	}

	private void clearPatternCache() {
		bookPattern = null;
		secondaryRangePattern = null;
		primaryRangePattern = null;
	}

	/**
	 * Returns the one-based position of the book in the outline, or in the entry list when there
	 * is no outline, and 0 when it is not found.
	 */
	private int chapterIndexOf(Document bookDoc, String ch) {
		int pos = 0;

		if (bookDoc.hasOutline()) {
			int index = bookDoc.getOutline().indexOfItem(ch);

			if (index >= 0) {
				pos = index + 1;
			}
		} else {
			pos = bookDoc.indexOfEntryId(ch) + 1;
		}

		return pos;
	}

	/**
	 * A non-empty message replaces the shown text, so a reference in a note can show its original
	 * wording while linking to the parsed reference; with no URL the text comes back unlinked.
	 */
	private String buildLink(String url, String range, String msg) {
		String res;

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

	/**
	 * A book's glossary value for "show-verse-numbers" is read with the global option passed as
	 * the fallback.
	 */
	private boolean showVerseNumber(BookDocument doc) {
		boolean show = getBooleanOption("show-verse-numbers");

		if (doc != null) {
			String val = doc.getGlossary().getString("show-verse-numbers");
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

	/**
	 * Gives the next note label. ABC and the "+" caller count through 'a' to 'z' and wrap: counter
	 * 0 gives "a", 25 gives "z" and 26 gives "a" again. CUSTOM_SYMBOL always gives the symbol,
	 * CUSTOM_SEQUENCE always "a" while still advancing the counter, and any other caller is used
	 * as written, so a "*" caller gives "*".
	 */
	private String nextLabel(String prefix, NumberingMode style, String sym) {
		String res;

		switch (style) {
		case ABC:
			int i = labelCounter % 26 + 97;
			res = Character.toString((char) i);
			++labelCounter;
			break;

		case CUSTOM_SYMBOL:
			res = sym;
			break;

		case CUSTOM_SEQUENCE:
			res = "a";
			++labelCounter;
			break;

		default:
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
			label = p.getTitle();
			break;

		case REFERENCE:
			label = session.formatReferenceFull(ctx.getItem(), ref, false, true);
			break;

		case CUSTOM:
			label = p.getCustomText();

			// A custom label may hold %reference%, which becomes the full formatted reference, so
			// "Notes on %reference%" reads as "Notes on" followed by it.
			if (label.contains("%reference%")) {
				String sref = session.formatReferenceFull(ctx.getItem(), ref, false, true);
				label = label.replace("%reference%", sref);
			}
			break;

		default:
			label = "";
		}

		return label;
	}

	/**
	 * A reference naming a collection needs that collection in the session, and a reference naming
	 * a book needs that book in the collection's document or, without a collection, in the given
	 * document. A reference with neither counts as available.
	 */
	private boolean isReferenceAvailable(LookupOptions ref, Document bookDoc) {
		boolean res = true;

		if (ref.hasCollection()) {
			res = session.hasBook(ref.getCollectionId());
		}

		if (res && ref.hasBook()) {
			if (ref.hasCollection()) {
				bookDoc = session.lookupBook(ref.getCollectionId());
			}

			if (bookDoc != null) {
				res = bookDoc.hasEntry(ref.getBookCode());
			} else {
				res = false;
			}
		}

		return res;
	}

	/**
	 * The book glossary's "chapter-number-format" wins over the global setting when it is not
	 * empty.
	 */
	private NumberFormat chapterNumberFormat(BookDocument doc) {
		NumberFormat res = NumberFormat.fromValue(bookInfo.getSettings().getString("chapter-number-format"));

		if (doc != null) {
			String val = doc.getGlossary().getString("chapter-number-format");

			if (StringUtils.isNotEmpty(val)) {
				res = NumberFormat.fromValue(val);
			}
		}

		return res;
	}

	/**
	 * A book name is an optional "1 ", "2 " or "3 " and a letter, then letters, marks, spaces and
	 * the characters of the session's index key, whose hyphens are escaped for the character
	 * class. The result is cached until clearPatternCache runs.
	 */
	private Pattern buildBookPattern(Document bookDoc) {
		if (bookPattern == null) {
			String sep = session.buildIndexKey(bookDoc);
			sep = sep.replace("-", "\\-");
			String pattern = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" + sep + "]*";
			bookPattern = buildReferencePattern(pattern, bookDoc);
		}

		return bookPattern;
	}

	/**
	 * Tests a whole tag read by TagParser against TagParser's pattern; wrapTextSpans uses the
	 * answer to decide which tags to step over.
	 */
	private boolean isNumericReference(String text) {
		if (validPattern == null) {
			validPattern = TagParser.getPattern();
		}

		Matcher m = validPattern.matcher(text);
		return m.matches();
	}

	/**
	 * Chooses the chapter separator the text itself uses: "." when it has digits around a dot,
	 * else ":" when it has digits around a colon, else the default. The dot test comes first, so
	 * "3.16 and 4:1" gives ".".
	 */
	private String chapterSeparatorFor(String chap, String def) {
		String res = def;

		if (StringUtils.isNotEmpty(chap)) {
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
		// Capture groups that resolveReferences reads by number: 1 a leading label, 2 the book
		// name, 3 a full chapter range with 4 and 5 its start chapter and verse, 6 its dash, 7 and
		// 8 its end chapter and verse; 9 the other form, with 10 the chapter, 11 the separator and
		// 12 the verse list; 13 a trailing label. With no extra labels, groups 1 and 13 are empty
		// groups that always match.
		String startLabel;
		String lab = "()";

		if (StringUtils.isNotEmpty(bookNames)) {
			lab = "(" + bookNames + ")?";
		}

		startLabel = lab;
		String chapterSeparator = "\\.";
		String rangeSeparators;
		String verseLookahead;
		String verse;
		String verse2;
		String verses;
		String range;
		String ref;
		String seps;
		String d = "\\.";

		// A "." separator would match any character in a regex, so the escaped form is kept for
		// it; any other separator goes into the pattern as written.
		if (!chapterVerseSeparator.equals(".")) {
			chapterSeparator = chapterVerseSeparator;
		}

		if (!itemJoiner.equals(".")) {
			d = itemJoiner;
		}

		// Matches a range from one chapter and verse to another
		String chapterRange = "(\\d{1,3})" + chapterSeparator + "(\\d{1,3})";

		String chapterRangeDash = this.chapterRangeSeparator;
		// A chapter range dash of "-" also accepts the non-breaking hyphen U+2011.
		chapterRange += "(" + (chapterRangeDash.equals("-") ? chapterRangeDash + "|\\u2011" : chapterRangeDash) + ")";

		chapterRange += "(\\d{1,3})" + chapterSeparator + "(\\d{1,3})";

		rangeSeparators = this.chapterRangeSeparator;

		// Verse ranges accept both the chapter range separator and the verse range separator, plus
		// U+2011 when either of them is "-".
		if (!rangeSeparators.equals(secondaryRangeSeparator)) {
			rangeSeparators += "|" + (secondaryRangeSeparator.equals("-") ? "\\-" : secondaryRangeSeparator);
		}

		if (this.chapterRangeSeparator.equals("-") || secondaryRangeSeparator.equals("-")) {
			rangeSeparators += "|\\u2011";
		}

		// A verse number must not be followed by digits and the chapter separator, which would
		// make it a chapter, nor by a capital letter, directly or after one digit or a space. So
		// in "3:16, 4:1" the "4" is not taken as a second verse of chapter 3.
		verseLookahead = "(?!(?:\\d*" + chapterSeparator + "\\d)|" + "(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";

		// Matches single verse
		verse = "\\d{1,3}" + verseLookahead;
		verse += "(?:[\\u200f]?(?:" + rangeSeparators + ")\\d{1,3})?";

		// Matches a list of verses.
		verses = "(" + verse + "(?:" + d + "\\s?" + verse + ")*" + ")";

		// Matches a range or chapter separator.
		seps = "([" + rangeSeparators + chapterSeparator + "])";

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
		// The lookahead rejects a match followed by '>' before any '<', which means it sits inside
		// a tag, and one followed by a closing tag with no other tag between, which means it sits
		// in an element's text, such as an existing link.
		ref += "(?![^<]*>|[^<>]*</)";

		return compilePattern(ref);
	}

	/**
	 * Only Psalms can hide videos; for any other book the display mode is not consulted.
	 */
	private boolean showVideos(BookDocument doc) {
		MediaDisplayMode mode = MediaDisplayMode.fromValue(
				getStringOption("display-videos-in-bible-text", MediaDisplayMode.NORMAL.getValue()));

		if (BookDocument.isPsalmsDocument(doc)) {
			return mode != MediaDisplayMode.HIDDEN;
		}

		return true;
	}

	private String closeIconUrl() {
		boolean isDark = session.getSettings().isDarkTheme();
		String fileName;

		if (isDark) {
			fileName = "ic_close_white_18.png";
		} else {
			fileName = "ic_close_black_18.png";
		}

		return imageUrl(fileName);
	}

	/**
	 * Matches a chapter number, optionally followed by a right-to-left mark, one character of the
	 * chapter range separator (or U+2011 when it is "-") and a second number, so "3-5" gives
	 * groups "3" and "5". The separator goes into a character class, so each character of a longer
	 * separator is accepted on its own.
	 */
	private Pattern buildPrimaryRangePattern() {
		if (primaryRangePattern == null) {
			String base = "(\\d{1,3})";
			String verse = "(?:" + "[\\u200f]?[";
			String seps = this.chapterRangeSeparator;

			seps += seps.equals("-") ? "\\u2011" : "";
			verse += seps + "]" + "(\\d{1,3})" + ")?";
			String pattern = base + verse;
			primaryRangePattern = compilePattern(pattern);
		}

		return primaryRangePattern;
	}

	// Glues the last references together with non-breaking spaces while they stay short.
	private String compactRanges(String input) {
		// Works on the word runs from findTextRanges. Starting with the last two runs, the group
		// widens backwards while the visible text from its first run to the end stays at 14
		// characters or fewer. For "Gen 1, 2, 3" the runs are Gen, 1, 2 and 3; "2, 3" counts 4,
		// "1, 2, 3" counts 7 and the whole 11, so every space in it becomes spaceEntity and the
		// line cannot wrap inside it.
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
				// spans still to be handled, even if spaceEntity is longer than one
				// character.
				for (int index = spans.size() - 1; index > first; --index) {
					Span prev = spans.get(index - 1);
					int pos = spans.get(index).getStart() - 1;

					while (pos > prev.getEnd()) {
						char ch = sb.charAt(pos);

						if (Character.isWhitespace(ch)) {
							sb.replace(pos, pos + 1, spaceEntity);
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

	/**
	 * Each call clears the cached book and range patterns, since the book pattern embeds this
	 * separator.
	 */
	private void setChapterSeparator(String separator) {
		chapterVerseSeparator = separator;
		clearPatternCache();
	}

	private String iconPositionClass() {
		return isRightToLeft() ? "icon-left" : "icon-right";
	}

	/**
	 * As buildPrimaryRangePattern but with the verse range separator, for verse lists such as
	 * "16-18" after a chapter.
	 */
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
			chapterListener.onChapterChanged(bookDoc, doc, chapter);
		}
	}

	private void setSecondaryRangeDash(String sep) {
		secondaryRangeSeparator = sep;
		clearPatternCache();
	}

	/**
	 * Cross references draw their letters from the same counter as footnotes, with their own
	 * caller style and symbol.
	 */
	private String nextLabelFor(String prefix) {
		return nextLabel(prefix, crossRefMode, crossRefCallerSymbol);
	}

	/**
	 * Links a chapter range such as "3-5" as chapters 3 to 5 of the book. The first pass counts
	 * the matches so the trailing label goes on the last link only. The first link shows the
	 * leading label and book part, as in "(Gen 3-5" plus ")", later ones only their numbers,
	 * joined by the verse list separator and a space; each reference is also added to the
	 * collector.
	 */
	private String linkifyReferences(String inText, Notes notes, ReferenceCollector targets,
			Document bookDoc, String overrideText, String bookCode,
			String chapterPrefix, String bookNamePrefix, String suffix, String text) {
		Matcher matcher = buildPrimaryRangePattern().matcher(text);
		int count = 0;

		while (matcher.find()) {
			++count;
		}

		matcher.reset();
		String result = "";
		boolean first = true;
		int index = 0;

		while (matcher.find()) {
			String chapter = matcher.group(1);
			String verse = matcher.group(2);
			// The right-to-left mark is looked for in the whole source text, not the match, so in
			// right-to-left text every rebuilt range gets the mark before its separator.
			boolean rtl = hasRightToLeftMark(inText);
			String ref = chapter;

			if (verse != null) {
				if (rtl) {
					ref = ref + "\u200f" + chapterRangeSeparator + verse;
				} else {
					ref += chapterRangeSeparator + verse;
				}
			}

			// The second number is stored as the end chapter, not as a verse.
			LookupOptions options = new LookupOptions(bookCode, TextNormalizer.toInteger(chapter), "");
			options.setEndChapter(TextNormalizer.toInteger(verse));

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
		// For "Ps|Psalm" the result is "Psalm|Ps", so "Psalm 23" is matched with its full name
		// instead of as "Ps" followed by "alm".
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

	/**
	 * Splits cross reference text at each \x marker: group 1 is the marker, as "xo", "xt" or a
	 * closing "xt*", and group 2 the text up to the next \x marker or the end; renderCrossRefText
	 * renders each part in its marker's style.
	 */
	private Pattern buildCrossRefPattern() {
		if (crossRefPattern == null) {
			String pattern = "\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)";
			crossRefPattern = compilePattern(pattern);
		}

		return crossRefPattern;
	}

	/**
	 * A footnote (\f, \fe) or study note (\ef): group 3 is the marker, group 5 the caller and group
	 * 6 the note text up to the closing marker. Groups 1 and 2 are set when the note has a
	 * keyword: "\fk" and the keyword text after it.
	 */
	private static final Pattern FOOTNOTE_PATTERN = Pattern.compile(
			"\\\\(?=(?:(?!\\\\(?:f|fe|ef)\\*).)*?(\\\\fk)\\s*([^\\\\]*)|)(f|fe|ef)( +)(\\S+)\\s(.*?)\\\\\\3\\*");
	/**
	 * A cross reference (\x, \ex): group 3 is the caller and group 4 the text up to the closing
	 * marker.
	 */
	private static final Pattern CROSS_REF_PATTERN = Pattern.compile("\\\\(x|ex)( +)(\\S+)\\s(.*?)\\\\\\1\\*");
	/**
	 * Removes a whole note, \f, \fe or \ef up to its own closing marker, when footnotes are
	 * hidden; the back-reference makes "\fe" end only at "\fe*".
	 */
	private static final Pattern FOOTNOTE_STRIP_PATTERN = Pattern.compile("\\\\(f|fe|ef) .*?\\\\\\1\\*");
	/**
	 * Removes a whole cross reference, \x or \ex up to its own closing marker, when cross
	 * references are hidden.
	 */
	private static final Pattern CROSS_REF_STRIP_PATTERN = Pattern.compile("\\\\(x|ex) .*?\\\\\\1\\*");
	/**
	 * Character styles with optional "|attributes": \w glossary words, \rq quotation references,
	 * \jmp links and \rb ruby text, each also in the nested "\+" form.
	 */
	private static final Pattern GLOSSARY_PATTERN = characterStylePattern("w");
	private static final Pattern RQ_PATTERN = characterStylePattern("rq");
	private static final Pattern JUMP_PATTERN = characterStylePattern("jmp");
	private static final Pattern RUBY_PATTERN = characterStylePattern("rb");
	/**
	 * A target reference: group 2 is the text and group 3 the attributes, as in
	 * "\xt Gen 1:1|link-href="GEN 1:1"\xt*".
	 */
	private static final Pattern TARGET_LINK_PATTERN = Pattern.compile("\\\\(\\+?xt) ([^|\\\\]*)(?:\\|([^\\\\]*))?\\\\\\1\\*");
	/**
	 * A figure: group 1 is everything between "\fig" and "\fig*".
	 */
	private static final Pattern IMAGE_PATTERN = Pattern.compile("\\\\\\+?fig (.*?)\\\\\\+?fig\\*");
	/**
	 * An innermost character style: group 2 is the marker and group 3 the text, which holds no
	 * other marker.
	 */
	private static final Pattern MARKUP_PATTERN = Pattern.compile("\\\\(\\+?)([a-z0-9]+) ([^\\\\]*?)\\\\\\1\\2\\*");
	/**
	 * A web address not directly after a quote, '=', '>' or '/', so addresses already in an
	 * attribute or forming a link's text are left alone.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("(?<![\"'=>/])\\b(https?://[^\\s<\"]+)");

	/**
	 * "\tag text|attributes\tag*", also in the nested "\+tag" form: group 3 is the text and group
	 * 5 the attributes.
	 */
	private static Pattern characterStylePattern(String tag) {
		return Pattern.compile("\\\\(\\+?)(" + tag + ") ([^|\\\\]*)(\\|([^\\\\]*))?\\\\\\1\\2\\*");
	}

	private Pattern footnotePattern() {
		return FOOTNOTE_PATTERN;
	}

	private Pattern crossRefPattern() {
		return CROSS_REF_PATTERN;
	}

	private String stripFootnotes(String text) {
		return FOOTNOTE_STRIP_PATTERN.matcher(text).replaceAll("");
	}

	private String stripCrossRefs(String text) {
		return CROSS_REF_STRIP_PATTERN.matcher(text).replaceAll("");
	}

	private Pattern glossaryPattern() {
		return GLOSSARY_PATTERN;
	}

	private Pattern rqPattern() {
		return RQ_PATTERN;
	}

	private Pattern jumpPattern() {
		return JUMP_PATTERN;
	}

	private Pattern getRubyPattern() {
		return RUBY_PATTERN;
	}

	private Pattern imagePattern() {
		return IMAGE_PATTERN;
	}

	private Pattern getTargetLinkPattern() {
		return TARGET_LINK_PATTERN;
	}

	/**
	 * A fresh matcher over an empty string; convertMarkers resets it onto its text for each pass.
	 */
	private Matcher markupMatcher() {
		return MARKUP_PATTERN.matcher("");
	}

	/**
	 * Target references without reference parsing: one with a link-href becomes a link when the
	 * reference is found (see resolveLink); otherwise only its text is kept.
	 */
	private String convertLinks(String text) {
		Matcher matcher = getTargetLinkPattern().matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String linkText = matcher.group(2);
			String href = new Attributes2(matcher.group(3), "link-href").getValue("link-href");
			// When resolveLink finds no reference, the link's words are kept as plain text.
			String link = StringUtils.isNotEmpty(href) ? resolveLink(linkText, href) : null;
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(link != null ? link : linkText));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * While autoLinksEnabled is set, web addresses in the text that are not yet inside a link or
	 * attribute become links.
	 */
	private String expandAutoLinks(String text) {
		// Text without "http" skips the regex entirely.
		if (!autoLinksEnabled || !text.contains("http")) {
			return text;
		}
		return URL_PATTERN.matcher(text).replaceAll("<a href=\"$1\" class=\"web-link\">$1</a>");
	}

    /* Opens a resource block, with a collapsible button when requested. */
    private void openResourceBlock(StringBuilder output, PageState state, String title, boolean collapsible, String type) {
        // The page state's hidden flag marks an open block: a second call while it is set writes
        // nothing, and appendIndent clears it when the block ends. A collapsible block puts the
        // title on a button followed by a collapsible-element div, which the collapsible script
        // opens through nextElementSibling; otherwise a non-empty title gets its own title div.
        if (!state.isHidden()) {
            output.append(HtmlBuilder.lineSeparator);
            output.append(HtmlBuilder.lineSeparator);
            output.append(divStartTag("resource-block " + type + "-block"));
            if (collapsible) {
                String buttonClass = "resource-collapsible-button " + type + "-collapsible-button";
                output.append("<button class=\"collapsible-button ");
                output.append(buttonClass);
                output.append("\">");
                output.append(title);
                output.append("</button>");
                output.append(divStartTag("collapsible-element"));
            }
            output.append(HtmlBuilder.lineSeparator);
            output.append(divStartTag("resource-content " + type + "-content"));
            state.setHidden(true);
            if (!collapsible && StringUtils.isNotEmpty(title)) {
                output.append(wrapDivContent("resource-title " + type + "-title", title));
            }
        }
    }

    /**
     * Writes a bookmark icon linking to "B-" plus the annotation's index for each bookmark of the
     * verse, each in a span "bookmark" plus the index, the id the removeBookmark script looks for.
     * With a title they sit in a span "bookmarks" plus the title, which the addBookmark script
     * finds by section id. The list is then set to null so a verse's bookmarks appear once.
     */
    private void appendBookmarks(StringBuilder output, Notes notes, String title) {
        boolean hasTitle = StringUtils.isNotEmpty(title);
        if (hasTitle) {
            output.append("<span id=\"bookmarks");
            output.append(title);
            output.append("\">");
        }

        ArrayList<Annotation> bookmarks = footnoteLookup;
        if (bookmarks != null) {
            for (Annotation anchor : bookmarks) {
                int number = notes.indexOf(anchor);
                String href = bookmarkIconUrl();
                String img = "<img src=\"" + href + "\" class=\"annotation-bookmark\"/>";
                String bookmarkAnchor = "<a href=\"B-" + number + "\">" + img + "</a>";
                output.append("<span id=\"bookmark");
                output.append(number);
                output.append("\">");
                output.append(bookmarkAnchor);
                output.append("</span>");
            }
            footnoteLookup = null;
        }

        if (hasTitle) {
            output.append("</span>");
        }
    }

    /**
     * Links a verse list such as "16, 18-20" after a chapter. As resolveReferences passes them:
     * bookRef is the whole source text, style the override text, documentBook the book code,
     * prefix the book part, pre and post the leading and trailing labels, separator the chapter
     * text and document1 the verse list. For "Gen 3:16, 18" it gives a link "Gen 3:16" and, after
     * ", ", a link "18".
     */
    private String renderMatchedRefs(
            String bookRef,
            Notes notes,
            ReferenceCollector refColl,
            Document document,
            String style,
            String documentBook,
            String prefix,
            String pre,
            String post,
            String separator,
            int chapter,
            String document1) {
        final Pattern pattern = buildSecondaryRangePattern();
        final Matcher matcher = pattern.matcher(document1);

        // The first pass counts the matches so the trailing label goes on the last link only.
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        matcher.reset();
        String template = "";
        int index = 0;
        boolean multiple = true;
        while (matcher.find()) {
            String verse = matcher.group(1);
            String anotherVerse = matcher.group(2);
            boolean rtl = hasRightToLeftMark(bookRef);
            // Group 2 is present only for a range. In a right-to-left book reference, U+200F is
            // put before secondaryRangeSeparator so the two numbers keep their order.
            if (anotherVerse != null) {
                if (rtl) {
                    verse = verse + "\u200f" + secondaryRangeSeparator + anotherVerse;
                } else {
                    verse = verse + secondaryRangeSeparator + anotherVerse;
                }
            }
            LookupOptions options = new LookupOptions(documentBook, chapter, verse);
            String url = linkFor(document, options, notes);
            refColl.add(options);
            if (multiple) {
                String label = (prefix + separator).trim();
                if (StringUtils.isNotEmpty(verse)) {
                    if (hasRightToLeftMark(bookRef)) {
                        label = label + "\u200f";
                    }
                    // Without a separator, the verse follows the trimmed prefix after one space,
                    // so prefix "v" and verse "3" give "v 3". With a separator, chapterVerseSeparator is placed
                    // between the label and the verse.
                    if (StringUtils.isEmpty(separator)) {
                        label = (label + " " + verse).trim();
                    } else {
                        label = label + chapterVerseSeparator + verse;
                    }
                }
                String label1 = pre + label;
                if (index == count - 1) {
                    label1 = label1 + post;
                }
                template = buildLink(url, label1, style);
                multiple = false;
            } else {
                if (index == count - 1) {
                    verse = verse + post;
                }
                template = template + itemJoiner + " " + buildLink(url, verse, style);
            }
            index++;
        }
        return template;
    }

    /**
     * Opens a verse div for a heading, with no highlight annotation.
     */
    private void appendVerseOpen(StringBuilder output, final String location, PageState state) {
        openVerseDiv(output, location, null, state);
    }

    /**
     * Writes the note and bookmark icons of the verse in the page footer once: the page state's
     * title keeps the last verse written, so a second call for the same verse does nothing.
     */
    private void flushAnnotations(StringBuilder output, Notes notes, PageState state) {
        String next = state.getFooter();
        if (!state.getTitle().equals(next)) {
            appendNotes(output, notes);
            appendBookmarks(output, notes, next);
            state.setTitle(next);
        }
    }

    /**
     * Line height in percent for the current section.
     * @param item    Book item.
     * @param bitem   Bible book item.
     * @return The line height relative to the first book, scaled by the line spacing setting.
     */
    private int progressPosition(Document item, BookDocument bitem) {
        // This item's line height relative to the first selected book, scaled by the line
        // spacing setting. A set page layout overrides the item's own value. For example, 150
        // against 100 with spacing 100 gives 150.
        int pageCountRef = session.getFirstBook().getDefaultTextStyle().getLineHeight();
        int pageCount = item.getDefaultTextStyle().getLineHeight();
        if (bitem != null && !bitem.getPageLayout().isEmpty()) {
            pageCount = bitem.getPageLayout().getLineHeight();
        }
        double progress = ((double) pageCount / (double) pageCountRef);
        return (int) (bookInfo.getLineSpacing() * progress);
    }

    private String progressButtonClass() {
        return "plan-progress-button";
    }

    /**
     * Opens the div for a verse or phrase and sets the dirty flag so flushBreak closes it. App
     * divs get "seltxt" while a verse is open, which the selection script attaches click handlers
     * to, and "hlp" plus the colour for a highlight. EPUB gets a plain div. The browser opens one
     * only when the audio timings have a token for this label, with "T" and the id with '='
     * replaced, and otherwise clears the flag so nothing is closed.
     */
    private void openVerseDiv(StringBuilder output, String location, Annotation reference, PageState state) {
        final String prefix = "txs";
        String baseClass = prefix;
        String className = "";

        switch (format) {
            case APP:
                if (state.isLocked()) {
                    baseClass = baseClass + " seltxt";
                }
                className = baseClass;
                if (reference != null) {
                    className = className + " hlp" + reference.getColor();
                }
                output.append("<div id=\"");
                output.append(location);
                output.append("\" class=\"");
                output.append(className);
                output.append("\">");
                state.setDirty(true);
                break;
            case EPUB:
                output.append("<div id=\"");
                output.append(location);
                output.append("\" class=\"");
                output.append(prefix);
                output.append("\">");
                state.setDirty(true);
                break;
            case HTML:
                TextToken verseNumber = state.hasNumbering() ? state.getNumbering().findByLabel(location) : null;
                if (verseNumber != null) {
                    String displayId = "T" + toHtmlId(location);
                    output.append("<div id=\"");
                    output.append(displayId);
                    output.append("\" class=\"");
                    output.append(prefix);
                    output.append("\">");
                    state.setDirty(true);
                }
                else
                {
                    state.setDirty(false);
                }
                break;
        }
    }

    /**
     * Writes a note icon linking to "N-" plus the annotation's index for each note of the verse,
     * then sets the list to null so it is written once.
     */
    private void appendNotes(StringBuilder output, Notes notes) {
        ArrayList<Annotation> references = crossRefLookup;
        if (references != null) {
            for (Annotation reference : references) {
                int number = notes.indexOf(reference);
                String href = noteIconUrl();
                String img = "<img src=\"" + href + "\" class=\"annotation-note\"/>";
                String verseAnchor = "<a href=\"N-" + number + "\">" + img + "</a>";
                output.append(buildTitleSpan("note", verseAnchor));
            }
            crossRefLookup = null;
        }
    }

    /**
     * The default line spacing, at which no line height is written.
     * @param item        Current HTML publication.
     * @param bookDoc        Current reference book.
     * @return The default line spacing in percent.
     */
    private int pageCount(Document item, BookDocument bookDoc) {
        return bookInfo.getDefaultLineSpacing();
    }

    /**
     * Map a marker name to its style class name.
     * @param name      Marker name.
     * @return Style class name, or the name itself when it has no alias.
     */
    private String mapTagName(final String name) {
        String newName = (String) CLASS_NAMES.get(name);
        if (newName == null) {
            newName = name;
        }
        return newName;
    }

    /**
     * Replaces '=' so ids built from timing labels agree between the browser's verse divs and the
     * audio timing list, which both use this.
     */
    private String toHtmlId(final String location) {
        return location.replace("=", "-");
    }

    /**
     * Documents with the default style set take ‘ “ » › and the ASCII quote as the leading set,
     * others ’ ” » › and the ASCII quote; the bracket set is the same for both. wrapTextSpans uses
     * these to keep such marks with the phrase before a split.
     */
    private void setQuoteStyle(Document document) {
        if (document != null && document.isDefaultStyleSet()) {
            blockClass = "\u2018\u201c\u00bb\u203a\"";
            footnoteSeparator = "\u2018\u201c\u00bb\u203a";
            closingBrackets = ")]";
            return;
        }
        blockClass = "\u2019\u201d\u00bb\u203a\"";
        footnoteSeparator = "\u2019\u201d\u00bb\u203a";
        closingBrackets = ")]";
    }

    /**
     * Paired with appendCollapsibleScript: content starts at max-height 0 and the script sets it
     * to its scroll height on click; the button shows a plus sign, and a minus sign while it has
     * the "active" class.
     */
    private void appendCollapsibleStyles(StringBuilder target) {
        this.appendLine(target, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
        this.appendLine(target, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
        this.appendLine(target, ".active:after { content: '\\2212'; }");
        this.appendLine(target, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
    }


    /**
     * The timing list of the book's active audio section for the chapter, or null when the book
     * has no such section.
     */
    private VerseList findSection(BookDocument bookDoc, Chapter chapter) {
        Segment segment = bookDoc != null ? bookDoc.getActiveSection(chapter) : null;
        return segment != null ? segment.getVerses() : null;
    }

    /**
     * Loads the chapter's audio timings into the page state. Single-file picture documents take
     * the caption from the chapter label and extra phrase-end characters from the token with that
     * label, splitting into phrases only when the section has phrase timings; other documents
     * split into phrases when timings exist and the elements hold no version element.
     */
    private void initSectionState(ElementList elements, PageState state) {
        VerseList section = findSection(state.getParent(), state.getContext());
        state.setNumbering(section);
        state.setExpanded(false);
        if (state.hasNumbering()) {
            boolean isPicture = BookDocument.isSingleFilePictureDocument(state.getParent());
            if (isPicture) {
                //Setup picture section.
                state.setCaption(state.getContext().getDisplayLabel());
                TextToken imageSpec = section.findByLabel(state.getCaption());
                if (imageSpec != null) {
                    state.setNotes(imageSpec.getValue());
                    state.setState(section.hasPhrase() ? TextLevel.PHRASE_LEVEL : TextLevel.NONE);
                }
            } else if (!elements.hasVersionElement()) {

                state.setState( TextLevel.PHRASE_LEVEL);
            }
        }
    }

    /* Loads parallel verse content from other Bibles. */
    private void loadVerseFragments(BookDocument bookDoc, Chapter chapter) {
        // Only for the verse-by-verse layout with more than one selected book. Entry i-1 belongs
        // to selected book i and stays null when that book lacks the book or chapter, or is the
        // document being rendered, so positions keep matching the pane numbers.
        footerEntries = null;
        if (bookDoc != null && bookInfo.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
            List bookSet = session.getSelectedBooks();
            if (bookSet.size() > 1) {
                Binding[] entries = new Binding[bookSet.size() - 1];
                int chapterNum = chapter != null ? chapter.getOffset() : 0;
                for (int i = 1; i < bookSet.size(); i++) {
                    Document srcDoc = (Document) bookSet.get(i);
                    BookDocument altDoc = srcDoc.findEntry(bookDoc.getBookCode());
                    entries[i - 1] = null;
                    if (altDoc != null && srcDoc != bookContext) {
                        Chapter altChapter = altDoc.getChapter(chapterNum);
                        if (altChapter != null) {
                            entries[i - 1] = new Binding(srcDoc, altDoc, altChapter);
                        }
                    }
                }
                footerEntries = entries;
            }
        }
    }

    /**
     * EPUB chapter file: the book's one-based position, its code and the chapter, padded to two
     * and three digits, as "01-GEN-003.xhtml", plus "#v16" when the reference names verse 16; the
     * anchor matches the "v" anchors that writeVerseContent writes.
     */
    private String buildChapterFileName(Document document, LookupOptions ref) {
        String indexLabel = StringUtils.zeroPad(document.indexOfEntryId(ref.getBookCode()) + 1, 2);
        String chapterLabel = StringUtils.zeroPad(ref.getChapter(), 3);
        String fileName = indexLabel + "-" + ref.getBookCode() + "-" + chapterLabel + ".xhtml";
        if (ref.hasVerses()) {
            fileName = fileName + "#v" + ref.getStartVerse();
        }
        return fileName;
    }

    /**
     * Collect the entries with a placement matching the chapter.
     *
     * @param appDoc    Current reference bible.
     * @param bDoc      Book document.
     * @param chapter   Book chapter.
     * @return Matching entries.
     */
    private ProjectList collectMatchingEntries(Document appDoc, BookDocument bDoc, Chapter chapter) {
        // A video item is added once for each of its placements that points at this chapter.
        ProjectList entries = new ProjectList();
        if (bDoc != null && chapter != null) {
            ArrayList<VideoItem> items = session.getActiveProjects();
            for (VideoItem item : items) {
                if (item.isEnabled()) {
                    ArrayList<Placement> placements = item.getPlacements();
                    for (Placement p : placements) {
                        if (isLinkToChapter(appDoc, bDoc, chapter, p)) {
                            entries.add(item);
                        }
                    }
                }
            }
        }
        return entries;
    }

    /**
     * A blank-line marker: flushes the open verse and paragraph and writes a div with the marker
     * as its class holding one space entity. Wrapping is cleared so a following poetry line gets
     * no top spacing.
     */
    private void appendSectionEnd(StringBuilder output, PageState state, String section) {
        flushBreak(output, state);
        flushPending(output, state);
        output.append(wrapDivContent(section, spaceEntity));
        state.setWrapping(false);
    }

    /**
     * True when the verse has something to show: its own pending text is not empty, or an element
     * before the next verse marker that is not a section heading has text. A "\v 3" followed only
     * by a heading and then "\v 4" gives false.
     */
    private boolean isBlankFollowing(ElementList list, String section, int index) {
        boolean empty = StringUtils.isNotEmpty(section);
        if (!empty) {
            int position = index + 1;
            while (!empty && position < list.size()) {
                Element check = (Element) list.get(position);
                if (check.getType().equals("v")) {
                    break;
                }
                if (!getBookSettings().getCategories(check.getType()).contains(MarkerTag.SECTION_HEADING)) {
                    empty = StringUtils.isNotEmpty(check.getText());
                }
                position++;
            }
        }
        return empty;
    }

    /* Lays out content for specified range of verse text. */
    private void layoutRange(Chapter chapter, ElementList source, int startVerse, int endVerse) {
        chapter.collectElementsInRange(source, getBookSettings(), startVerse, endVerse);
    }

    /**
     * The footer is the first available value of the book's metadata, or of the document's markers
     * when the book has none; variables are expanded and image file names swapped for file links
     * before renderLinks.
     */
    private String buildFooter(Document document, BookDocument bookDoc) {
        String footer = "";
        if (document != null) {
            Preface meta = null;
            if (bookDoc != null && bookDoc.hasMetadata()) {
                meta = bookDoc.getMetadata();
            } else {
                meta = document.getMarkers();
            }
            if (meta != null && !meta.isEmpty()) {
                String image = linkImageFiles(session.expandVariables(meta.firstAvailableValue()));
                footer = renderLinks(image, "footer");
            }
        }
        return footer;
    }

    /**
     * Count visible characters for sub-string of the segment by skipping tags and entities.
     *
     * @param segment    Content for processing.
     * @param start   Start index in segment.
     * @param end     End position in segment.
     * @return Number of visible characters.
     */
    private int countVisibleChars(String segment, int start, int end) {
        int count = 0;
        boolean inTag = false;
        boolean inEntity = false;
        // Characters inside a tag count nothing, and an entity counts as one character at its '&'.
        // For example, "a&amp;<b>c</b>" counts 3. An unclosed tag or entity hides the rest of the
        // range.
        for (int index = start; index < end; index++) {
            char current = segment.charAt(index);
            if (inTag) {
                if (current == '>') {
                    inTag = false;
                }
            } else if (inEntity) {
                if (current == ';') {
                    inEntity = false;
                }
            } else if (current == '<') {
                inTag = true;
            } else if (current == '&') {
                inEntity = true;
                count++;
            } else {
                count++;
            }
        }
        return count;
    }

    /* Closes the open block and opens the next one unless the key ends the blocks. */
    private void appendBlockEnd(StringBuilder output, PageState state, String key) {
        flushBreak(output, state);
        flushPending(output, state);
        if (state.isVisible()) {
            state.setVisible(false);
            closeDivInto(output);
        }
        // The number in the key picks the class, with 0 giving "block1"; "zblocke" only closes the
        // open block and opens none.
        if (!key.equals("zblocke")) {
            int level = StringUtils.toInt(key);
            String classType = "block" + (level == 0 ? 1 : level);
            appendDivStart(output, classType);
            state.setVisible(true);
        }
    }

    /**
     * webm and 3gp audio gets three sources with the same base name, the original, .caf and .mp3,
     * so the browser can play whichever it supports; other files get one source. Spaces in the
     * path become %20.
     */
    private void appendAudioPlayer(StringBuilder output, String source) {
        output.append("<div class=\"audio-player\">");
        output.append(HtmlBuilder.lineSeparator);
        output.append("  <audio id=\"audio\" controls>");
        output.append(HtmlBuilder.lineSeparator);
        String ext = StringUtils.getExtension(source);
        if (ext.equalsIgnoreCase("webm") ||
                ext.equalsIgnoreCase("3gp")) {
            String mediaSrc = StringUtils.removeExtension(source);
            mediaSrc = mediaSrc.replace(" ", "%20");
            output.append("    <source id=\"audio1\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/");
            output.append(ext);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
            ext = "caf";
            output.append("    <source id=\"audio2\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/x-caf\" />");
            output.append(HtmlBuilder.lineSeparator);
            ext = "mp3";
            output.append("    <source id=\"audio3\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/");
            output.append(ext);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
        } else {
            String mediaSrc = source.replace(" ", "%20");
            output.append("    <source id=\"audio1\" src=\"");
            output.append(mediaSrc);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
        }
        output.append("  </audio>");
        output.append(HtmlBuilder.lineSeparator);
        output.append("</div>");
        output.append(HtmlBuilder.lineSeparator);
    }

    /**
     * Each line of the footer becomes its own div with a "footer" span.
     */
    private void appendFooterLines(StringBuilder output, String text) {
        List<String> rows = StringUtils.splitLines(text);
        for (String row : rows) {
            output.append("<div class=\"" + "footer-line" + "\">");
            output.append("<span class=\"" + "footer" + "\">");
            output.append(row);
            output.append("</span>");
            output.append("</div>");
        }
    }

    /**
     * Footnote labels from the shared counter, with the footnote caller style and symbol.
     */
    private String quoteText(String text) {
        return nextLabel(text, footnoteMode, footnoteCallerSymbol);
    }

    /**
     * Reads "audio-phrase-end-chars" for the document and book and normalizes it for
     * PhraseTextBuilder.
     */
    private void setAudioPhraseEnd(Document appDoc, BookDocument bDoc) {
        audioPhraseEndChars = PhraseTextBuilder.normalizeChars(session.resolveSetting(appDoc, bDoc, "audio-phrase-end-chars"));

    }

    /**
     * Writes a \cl chapter label as the "cl" label. The locator then becomes TOP_OF_PAGE, so no
     * drop cap is written for this chapter, and the page stays disabled until text follows.
     */
    private void appendTopLevelBlock(StringBuilder output, Notes notes, PageState state) {
        String label = expandMarkup(
                state.getItem(),
                state.getParent(),
                state.getHeader(),
                notes,
                state);
        appendLabel(output, state.getParent(), label, "cl", state);
        state.setLocator(NumberFormat.TOP_OF_PAGE);
        state.setEnabled(false);
        state.clearHeader();
    }

    /**
     * Writes each major title as a div and span of its mapped class, then two empty "b" divs after
     * them.
     */
    private void appendVerseStyles(Document document, BookDocument bookDoc, StringBuilder output, Notes notes, PageState state) {
        //Write the major titles.
        ArrayList<Element> headers = bookDoc.getMajorTitles();
        for (int index = 0; index < headers.size(); index++) {
            Element label = headers.get(index);
            final String style = mapTagName(label.getType());
            final String title = expandMarkup(document, bookDoc, label.getValue(), notes, state);
            output.append(wrapDivContent(style, buildTitleSpan(style, title)));
        }

        output.append(wrapDivContent( "b", ""));
        output.append(wrapDivContent( "b", ""));
    }

    /**
     * Splits footnote text at each \f... or \xt marker: group 1 is the marker, as "ft", "fr", "fq"
     * or a closing one with '*', and group 2 the text up to the next \f or \xt marker or the end.
     */
    private Pattern getFootnotePattern() {
        if (bodyPattern == null) {
            String regex = "\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)";
            bodyPattern = compileRegex(regex);
        }
        return bodyPattern;
    }

    private boolean appendMatchingParts(InsertPosition position, StringBuilder output, Notes notes, PageState state) {
        state.getFooter();
        // The four writers are joined with '|', not '||', so each one runs even when an earlier
        // one wrote something; the result says whether any of them did.
        boolean result = writeResourceBlocks(position, output, notes, state) |
                appendMatchingNotes2(position, output, notes, state) |
                appendMatchingNotes(position, output, notes, state) |
                writePlanProgress(position, output, notes, state);

        return result;
    }

    /**
     * Decides how the chapter number appears. The chapter's own label wins over the number in the
     * document's number style. A book subtitle writes subtitle and label together at once;
     * TOP_OF_PAGE writes the label at once; any other format keeps it in the page subtitle for
     * writeDropCap, or empties it when chapter numbers are hidden.
     */
    private void appendVerseHeading(Document bibleDoc, BookDocument bookDoc, Chapter chapter, StringBuilder output, PageState state,
                                    Element label) {
        String authorLabel = chapter.getLabel();
        authorLabel = StringUtils.isEmpty(authorLabel) ? bibleDoc.getStyleValue(bookDoc, (label.getText())) : authorLabel;
        if (bookDoc.hasSubtitle()) {
            appendLabel(output, bookDoc, bookDoc.getSubtitle() + " " + authorLabel, "cl",state);
            authorLabel = "";
        } else switch (state.getLocator()) {
            case TOP_OF_PAGE: {
                appendLabel(output, bookDoc, authorLabel, "c", state);
                authorLabel = "";
                break;
            }
            default: {
                if (!showChapterNumber(bookDoc)) {
                    authorLabel = "";
                }
                break;
            }
        }
        state.setSubtitle(authorLabel);
        state.setEnabled(false);
    }

    /**
     * The player is written only while inSection is set and the chapter has an audio file.
     */
    private void appendAudioToolbar(StringBuilder output, BookDocument bookDoc, Chapter chapter) {
        if (isInSection()) {
            String audioSrc = getAudioUrl(bookDoc, chapter);

            if (StringUtils.isNotEmpty(audioSrc)) {
                output.append(HtmlBuilder.lineSeparator);
                output.append("<div id=\"toolbar-bottom\">");
                output.append(HtmlBuilder.lineSeparator);
                appendAudioPlayer(output, audioSrc);
                output.append("</div>");
                output.append(HtmlBuilder.lineSeparator);
                output.append(HtmlBuilder.lineSeparator);
            }
        }
    }

    /**
     * For a glossary paragraph with "\k keyword\k*", fills the glossary group named by the trimmed
     * keyword: an "m" element holding the paragraph text, then copies of the following elements up
     * to the next one whose text holds "\k". A section heading left at the end of the group is
     * removed.
     */
    private void extractKeywordBlock(Document document, String id, List list, int index) {

        if (keywordPattern == null) {
            keywordPattern = compileRegex("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        }
        Matcher matcher = keywordPattern.matcher(id);
        if (matcher.find()) {
            final String keyword = matcher.group(1);
            Group rec = document.getReferences().getGroup(keyword.trim());
            Element title = new Element("m", "",((Element) list.get(index)).getText());
            rec.getElements().add(title);
            for (int position = index + 1; position < list.size(); position++) {
                Element element = (Element) list.get(position);
                final boolean keywordToken = element.getText().contains("\\k");
                if (keywordToken) {
                    break;
                } else {
                    Element em = new Element(element);
                    rec.getElements().add(em);
                }
            }
            Element endToken = rec.getElements().getLast();
            final boolean val = endToken != null && UsfmMarker.categoriesOf(getBookSettings().findMarker(endToken.getType())).contains(MarkerTag.SECTION_HEADING);
            if (val) {
                rec.getElements().remove(endToken);
            }
        }
    }

    /**
     * Each linked .css file found among the book's assets is replaced, either by a style element
     * holding the asset's URL value or by a link under "css/"; other links stay as they are.
     */
    private String inlineStylesheets(String text, BookDocument bookDoc) {
        String cssTagPattern = "<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?";
        Pattern pattern = compileRegex(cssTagPattern);
        Matcher matcher = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String href = matcher.group(1);
            String ext = StringUtils.getExtension(href);
            StringBuilder replacement = new StringBuilder();
            if (ext.equalsIgnoreCase("css")) {
                String fileName = StringUtils.getFileName(href);
                AssetEntry item = bookDoc.getBookmarks().findAsset(fileName);
                if (item != null && isValid(fileName)) {
                    if (isCssInline()) {
                        replacement.append("<style>");
                        replacement.append(HtmlBuilder.lineSeparator);
                        if (item.hasUrl()) {
                            replacement.append(item.getUrl());
                        }
                        replacement.append("</style>");
                        replacement.append(HtmlBuilder.lineSeparator);
                    } else {
                        replacement.append("<link rel=\"stylesheet\" ");
                        replacement.append("href=\"");
                        replacement.append("css/");
                        replacement.append(fileName);
                        replacement.append("\" type=\"text/css\" />");
                    }
                } else {
                    replacement.append(matcher.group(0));
                }
            } else {
                replacement.append(matcher.group(0));
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void appendRenderedVerse(Document document, BookDocument bookDoc, Chapter chapter, StringBuilder output) {
            ElementList list = chapter.getElements();
            Notes notes = chapter.getNotes();
            renderVerseBlocks(list, document, bookDoc, chapter, output, notes);
    }

    /**
     * The title is the book name and the chapter label, with "i" for an introduction.
     */
    private void appendTitle(BookDocument bookDoc, Chapter chapter) {
        String bookPrefix = bookDoc != null ? bookDoc.getBookName() : "";
        bookPrefix += chapter != null ? " " + (chapter.isFlagged() ? "i" : chapter.getDisplayLabel()) : "";
        writeLine("<title>"+ bookPrefix + "</title>");

    }

    /**
     * Links glossary words in the text, makes the document the current bookContext so link lookups
     * use it, and runs formatText.
     */
    private String renderSegment(Document document, DocumentItem item, Notes notes, String baseUrl1, PageState state) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        baseUrl1 = linkGlossaryTerms(document, baseUrl1, notes);

        bookContext = document;

        String content = formatText(baseUrl1, notes, state);
        sb.append(content);

        return sb.toString();
    }

    /**
     * Writes illustrations whose placement matches this position and chapter, skipped for Psalms
     * when images are hidden. Before and after placements also need the reference's start verse in
     * the verse just written.
     */
    private boolean appendMatchingNotes(InsertPosition position, StringBuilder output, Notes notes, PageState state) {
        boolean result = false;
        if (state.hasSections() && shouldShowImages(state.getParent())) {
            VerseRange verseRange = new VerseRange(state.getFooter());
            ArrayList<IconSpec> matches = state.getSections();
            for (IconSpec entry : matches) {
                ArrayList<Placement> placements = entry.getExtras();
                for (Placement mapping : placements) {
                    if (mapping.getPosition() == position) {
                        LookupOptions ref = (LookupOptions) mapping.getTarget();
                        if (isLinkToChapter(state.getItem(), state.getParent(), state.getContext(), mapping) &&
                                isPositionVisible(position, verseRange, ref)) {
                            flushPending(output, state);
                            String imageCaption = mapping.hasCaption() ? mapping.getCaption() : "";
                            output.append(buildImageBlock(notes, "", entry.getUrl(), imageCaption, "", state));
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Splits the HTML of a verse into several verse divs at phrase ends so each phrase can be
	 * highlighted against its audio timing. The timing token of the next phrase decides whether a
	 * split is allowed; at a split the open span is closed, the div ends, and a new div with the
	 * next phrase id is opened with the span reopened inside it. Closing quotes, brackets, closing
	 * spans and footnote spans right after the break stay with the ending phrase.
	 */
	private String wrapTextSpans(String html_, String text_, Annotation keys_, PageState page_) {
		int len = html_.length();
		StringBuilder wrap = new StringBuilder(len);
		String tag = "";
		char testChar;
		VerseList numbering = page_.getNumbering();
		boolean enabled = false;
		String trigger = page_.getNotes();
		String id = page_.previousLabel();
		// Looks this verse up in the timings, starting from the position kept in the page state's
		// columns, and stores where it was found.
		int start = numbering.indexOfFrom(text_, id, page_.getColumns());
		page_.setColumns(start);
		boolean prevJoin = false;
		TextToken group = numbering.next(start);
		int count = 0;
		int i = 0;
		// Wrap text in spans ready for a break point within the text
		while (i < len) {
			testChar = html_.charAt(i);
			wrap.append(testChar);
			boolean isGroup = group != null && group.getLabel().equals(text_);
			// A '<' followed by a letter or '/' starts a tag; when TagParser's pattern accepts it,
			// the tag is stepped over to its '>' without looking for breaks, and an opening span
			// is remembered so it can be reopened after a split.
			if (testChar == '<' && !enabled) {
				// Read the tag that starts here
				if (i < len - 1) {
					testChar = html_.charAt(i + 1);
					if (Character.isLetter(testChar) || testChar == '/') {
						String readTag = TagParser.readTag(html_, i);
						enabled = isNumericReference(readTag);
						if (enabled) {
							if (readTag.startsWith("<span")) {
								tag = readTag;
							} else if (readTag.startsWith("</span>")) {
								tag = "";
							}
						}
					}
				}
			} else if (testChar == '>' && enabled) {
				// End of the tag
				enabled = false;
			} else if (!enabled) {
				// Text that starts with a joining character counts it at once.
				if (i == 0 && PhraseTextBuilder.isJoiningChar(html_, 0, wordInternalChars, punctuationChars)) {
					// Start with a dash character
					count++;
					prevJoin = true;
				} else if (i > 0 && i < len - 4 && isGroup) {
					// Get the next part of the group when we have spare characters
					boolean hasSeparator = false;
					// Here the next timing token belongs to this verse and at least four
					// characters follow. A phrase end needs a breakable token and a character from
					// audioPhraseEndChars or the section's extra phrase-end characters.
					if (!group.isBreakable() || !containsDropCapChar(testChar, trigger)) {
					} else {
						// The token look for is present before a break
						hasSeparator = true;
					}

					// Three cases cancel a phrase end: punctuation between digits, as in "3:16" or
					// "1, 2"; '!' or '?' directly before a letter; and the ';' that closes an
					// entity.
					if (hasSeparator) {
						// Check for digits that we should leave alone
						if (punctuationChars.indexOf(testChar) >= 0 && Character.isDigit(html_.charAt(i - 1))) {
							char c1_ = html_.charAt(i + 1);
							char c2_ = html_.charAt(i + 2);
							if ((Character.isDigit(c1_) || c1_ == ' ' && Character.isDigit(c2_))) {
								hasSeparator = false;
							}
						}
						if (testChar == '!' || testChar == '?') {
							if (Character.isLetter(html_.charAt(i + 1))) {
								hasSeparator = false;
							}
						}
						// A ';' that ends "&nbsp;", "&lt;" or "&gt;" closes an entity, so breaking
						// there would cut it. The search looks back at most 7 characters in the
						// output.
						if (testChar == ';') {
							// This could be a character symbol, check and avoid break
							int sym = wrap.lastIndexOf("&");
							if (sym >= 0 && wrap.length() - sym < 8) {
								CharSequence symbol = wrap.subSequence(sym, wrap.length());
								String sym2 = symbol.toString();
								if (sym2.equals("&nbsp;") || sym2.equals("&lt;") || sym2.equals("&gt;")) {
									hasSeparator = false;
								}
							}
						}
					}

					if (hasSeparator) {
						count = 0;
					}
					// Without a phrase end, tokens that allow splitting break at the end of a run
					// of joining characters once count reaches the token's break limit minus one.
					boolean breakOk = false;

					// Check for following dash characters
					if (!hasSeparator && group.isSplitAllowed()) {
						boolean isDash = PhraseTextBuilder.isJoiningChar(html_, i + 1, wordInternalChars, punctuationChars);
						if (isDash && prevJoin == false) {
							count++;
							prevJoin = true;
						} else if (!isDash && prevJoin) {
							prevJoin = false;
							breakOk = true;
						}
						breakOk = breakOk && count == group.getBreakLimit() - 1;
					}
					if (hasSeparator || breakOk) {
						// The space that ended the phrase is taken off here; unless a closing mark
						// follows it, the spaces loop below picks it up again and writes it after
						// the closing div, between the two phrases.
						if (testChar == ' ' && hasSeparator) {
							// Remove the trailing space
							wrap.setLength(wrap.length() - 1);
							i--;
						} else if (testChar == '\u0591') {
							// Include the rest of the word
							while (i < len - 1 && Character.isAlphabetic(html_.charAt(i + 1))) {
								i++;
								wrap.append(html_.charAt(i));
							}
						}
						// Token found check we have make a valid split
						char c3_ = i < len - 1 ? html_.charAt(i + 1) : 0;
						// The loop below keeps with the ending phrase any closing quote, bracket
						// or phrase-end character after the break, a space followed by one of
						// these, and a closing span with or without a space before it.
						char c4_ = i < len - 2 ? html_.charAt(i + 2) : 0;

						// Check for punctuation, closing tags and spaces
						while (i < len - 1 && (isLeadingChar(c3_) || isPunctuationChar(c3_)
								|| c3_ != ' ' && containsDropCapChar(c3_, trigger) || c3_ == '>'
								|| c3_ == ' ' && (isTrailingChar(c4_) || isPunctuationChar(c4_) || c4_ == '>')
								|| c3_ == '<' && c4_ == '/' && TagParser.readTag(html_, i + 1).equals("</span>")
								|| c3_ == ' ' && c4_ == '<' && TagParser.readTag(html_, i + 2).equals("</span>")
								)) {
							// "</span>" is seven characters, so i moves 7 to land on its '>', or 8
							// when a space comes first.
							if (c3_ == '<') {
								wrap.append("</span>");
								i += 7;
								tag = "";
							} else if (c3_ == ' ' && c4_ == '<') {
								// Skip the space and close the span
								wrap.append("</span>");
								i += 8;
								tag = "";
							} else if (c3_ == ' ') {
								wrap.append(c3_);
								wrap.append(c4_);
								i += 2;
							} else {
								wrap.append(c3_);
								i++;
							}
							if (i < len - 1) {
								c3_ = html_.charAt(i + 1);
							} else {
								c3_ = 0;
							}
							if (i < len - 2) {
								c4_ = html_.charAt(i + 2);
							} else {
								c4_ = 0;
							}
							if (i >= len - 1) {
								break;
							}
						}
						// Look for footnotes
						String html2 = html_.substring(i + 1);
						// Footnote and punctuation spans right after the break stay with the
						// ending phrase, each taken up to its first closing span.
						while (html2.startsWith("<span class=\"footnote") || html2.startsWith("<span class=\"punct")) {
							// Include all the tags that wrap footnotes
							int endTag = html2.indexOf("</span>");
							if (endTag > 0) {
								endTag += "</span>".length();
								String html3 = html2.substring(0, endTag);
								wrap.append(html3);
								i += html3.length();
							} else {
								break;
							}
							html2 = html_.substring(i + 1);
						}
						// Check for short endings
						if (len - i < 4) {
							// Fewer than four characters left do not make a phrase of their own
							// and are appended to this one.
							i++;
							html2 = html_.substring(i);
							wrap.append(html2);
							i = len - 1;
						}
						// Check for spaces following
						StringBuilder space = new StringBuilder();
						while (i < len - 1) {
							if (html_.charAt(i + 1) == ' ') {
								i++;
								space.append(' ');
							} else {
								break;
							}
						}
						// A split happens only if text remains after the spaces; otherwise the
						// spaces are simply appended.
						if (i < len - 1) {
							if (StringUtils.hasText(tag)) {
								wrap.append("</span>");
							}
							wrap.append("</div>");
							wrap.append(space);

							String label;
							if (hasSeparator) {
								// Build the label for the next part of the same token
								label = page_.nextLabel();
								id = TextToken.withSuffix(text_, label);
								start = numbering.indexOfFrom(text_, label, start);
							} else {
								// Without a phrase end the id is the token's next label and the
								// search moves one token on.
								id = group.getNextLabel();
								start++;
							}
							// Start a new div going
							openVerseDiv(wrap, id, keys_, page_);
							if (StringUtils.hasText(tag)) {
								wrap.append(tag);
							}
							group = numbering.next(start);
							prevJoin = false;
						} else {
							wrap.append(space);
						}
					}
				}
			}
			i++;
		}
		return wrap.toString();
	}

	/**
	 * Writes the formatted label and a space only when chapter numbers are shown for the book.
	 */
	private void appendLabel(StringBuilder builder_, BookDocument ref_, String text_, String label_, PageState page_) {
		if (showChapterNumber(ref_)) {
			String verse = formatLabel(label_, text_);
			builder_.append(verse);
			builder_.append(" ");
		}
		return;
	}

	/**
	 * Prefixes the name with the document and book key when the file list holds that prefixed
	 * name, then normalizes it; otherwise the bare name is normalized.
	 */
	private String getFullId(String id_, Document book_, BookDocument ref_) {
		String id = id_;
		if (book_ != null && ref_ != null && fileList != null) {
			// Finish the name so it matches the href links
			String f = BibleSession.buildKeyPrefix(book_, ref_);
			if (fileList.contains(f + id)) {
				id = f + id;
			}
		}
		id = normalizeText(id);
		return id;

	}

	/**
	 * Scripts whose base name is a book asset become inline script elements holding the asset's
	 * URL value; other script tags are kept.
	 */
	private String inlineScripts(String html_, BookDocument ref_) {
		// Inline the javascripts included in the article
		Matcher scripts = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(html_);
		StringBuilder list = new StringBuilder();
		StringBuffer swap = new StringBuffer(html_.length());
		while (scripts.find()) {
			String file = scripts.group(1);
			String ext = StringUtils.getExtension(file);
			list.setLength(0);
			String rpl;
			if (ext.equalsIgnoreCase("js")) {
				// Inline the text of the script
				String n = StringUtils.getBaseName(file);
				AssetEntry entry = ref_.getBookmarks().findAsset(n);
				if (entry != null) {
					list.append("<script>");
					list.append(HtmlBuilder.lineSeparator);
					if (entry.hasUrl()) {
						list.append(entry.getUrl());
					}
					list.append("</script>");
					list.append(HtmlBuilder.lineSeparator);
					rpl = list.toString();
				} else {
					rpl = scripts.group(0);
				}
			} else {
				rpl = scripts.group(0);
			}
			scripts.appendReplacement(swap, Matcher.quoteReplacement(rpl));
		}
		scripts.appendTail(swap);
		return swap.toString();
	}

	/**
	 * With cross references hidden they are stripped. Otherwise each \x note is registered in the
	 * note list and replaced by a superscript label: an "X-" link in the app, a selectable span
	 * with the "X-" id in the browser, where the crossrefs script supplies its text. Other
	 * formats, EPUB among them, get an empty anchor, so the note leaves no trace.
	 */
	private String replaceCrossRefs(String html_, BookDocument ref_, Notes block_) {
		String html2 = html_;
		if (!showCrossRefs) {
			// Remove cross refs
			html2 = stripCrossRefs(html2);
		} else {
			// Replace the cross references
			String unique;
			String id;
			String anchor;
			Matcher ref = crossRefPattern().matcher(html2);
			StringBuffer swap = new StringBuffer(html2.length());

			int crossId;
			while (ref.find()) {
				anchor = "";
				String caller;
				if (ref.group(3) != null) {
					caller = ref.group(3).trim();
				} else {
					caller = "";
				}
				if (caller.equals("-") && bookContext != null && bookContext.getSettings().isTrue("crossref-caller-no-caller-to-auto")) {
					// Label the cross references using only auto numbers
					caller = "+";
				}
				// A "-" caller with the DEFAULT style means no caller: the note is dropped without
				// a label.
				if (!caller.equals("-") || crossRefMode != NumberingMode.DEFAULT) {
					crossId = block_.registerCrossRef(ref.group(4), ref_);
					unique = nextLabelFor(caller);
					switch (format) {
					case APP:
						id = "X-" + crossId;
						anchor = "<a href=\"" + id + "\">" + "<sup>" + unique + "</sup>" + "</a>";
						anchor = wrapInSpan("footnote", anchor);
						break;
					case HTML:
						id = "X-" + crossId;
						anchor = "<span class=\"footnote selectable\" id=\"" + id + "\"><sup>" + unique + "</sup></span>";
						break;
					default:
						break;
					}
				}
				ref.appendReplacement(swap, Matcher.quoteReplacement(anchor));
			}
			ref.appendTail(swap);
			html2 = swap.toString();
		}
		return html2;
	}

	/**
	 * Full styles with theme colours, as written into a page's style element.
	 */
	private void appendNodeContent(StringBuilder builder_, Document book_, BookDocument ref_) {
		writeStyles(builder_, book_, ref_, true, true);
		return;
	}

	/**
	 * Writes a JavaScript object mapping keys such as "F-0" to note HTML and calls initFootnotes
	 * with it. Appendix items are rendered as footnotes and ExtraChapter items as cross
	 * references; Integer items are glossary indices whose group is rendered as verse blocks.
	 * Newlines are removed, a leading "m" paragraph div becomes a plain div and double quotes are
	 * escaped so the HTML fits a string literal.
	 */
	private void writeFootnoteJs(StringBuilder body_, Document book_, List buffer_, String varName_, String prefix_) {
		Notes block;
		String html2;
		PageState page = new PageState();
		if (!buffer_.isEmpty()) {
			appendLine(body_, "var " + varName_ + " = {");
			int pos = 0;
			block = newNotes();
			int size = buffer_.size();
			String text;
			for (Object obj : buffer_) {
				Appendix append;
				ExtraChapter cross;
				int flag;
				if (obj instanceof DocumentItem) {
					DocumentItem item = (DocumentItem) obj;

					if (item instanceof Appendix) {
						append = (Appendix) item;
						html2 = renderFootnoteText(append, block, book_, page);
					} else if (item instanceof ExtraChapter) {
						cross = (ExtraChapter) item;
						html2 = renderCrossRefText(cross, block, book_, page);
					} else {
						html2 = null;
					}
					html2 = renderSegment(book_, item, null, html2, page);
					// Document items are keyed by the number of entries written before them, while
					// Integer items use their own value.
					flag = pos;
				} else if (obj instanceof Integer) {
					Group group_;
					flag = (Integer) obj;
					group_ = book_.getReferences().getGroup(flag);
					StringBuilder content = new StringBuilder();
					renderVerseBlocks(group_.getElements(), book_, null, null, content, block);
					html2 = content.toString();
				} else {
					flag = 0;
					html2 = null;
				}
				if (StringUtils.hasText(html2)) {
					html2 = html2.replaceAll("\\r?\\n", "");
					final String paraStart = "<div class=\"m\">";
					if (html2.startsWith(paraStart)) {
						html2 = "<div>" + html2.substring(paraStart.length());
					}
					final String html3 = html2.replace("\"", "\\\"");
					final String html4 = "    \"" + prefix_ + "-" + flag + "\": \"" + html3 + "\"";
					pos++;
					if (pos < size) {
						text = html4 + ",";
					} else {
						text = html4;
					}
					appendLine(body_, text);
				}
			}
			appendLine(body_, "};");
			appendLine(body_, "");
			appendLine(body_, "initFootnotes(" + varName_ + ");");
			appendLine(body_, "");
		}
		return;
	}

	/**
	 * Collects runs of word characters (letters, digits, marks, apostrophes, hyphens) outside
	 * tags; a tag or any other character ends a run. Ends are inclusive: "<b>ab</b> c" gives runs
	 * 3 to 4 and 10 to 10.
	 */
	private List findTextRanges(String html_) {
		List<Span> spanList = new ArrayList<Span>();
		StringBuilder buffer = new StringBuilder();
		int index = -1;
		boolean tag = false;
		char c = 0;
		for (int i = 0; i < html_.length(); i++) {
			// Build up a buffer of valid text characters
			c = html_.charAt(i);
			if (tag) {
				if (c == '>') {
					tag = false;
				}
			} else if (c == '<') {
				if (index >= 0) {
					spanList.add(new Span(index, i - 1));
					buffer.setLength(0);
					index = -1;
				}
				tag = true;
			} else if (isWordChar(c)) {
				// Start a new marker if not present
				if (index < 0) {
					buffer.setLength(0);
					index = i;
				}
				// Continue building existing span.
				buffer.append(c);
			} else if (index >= 0) {
				spanList.add(new Span(index, i - 1));
				buffer.setLength(0);
				index = -1;
			}
		}
		if (index >= 0) {
			spanList.add(new Span(index, html_.length() - 1));
		}
		return spanList;
	}

	private String wrapBodyContent(String html_, BookDocument ref_, Chapter chapter_) {
		int g = 0;
		// Put the menus after the body tag and wrap the content in a div
		Matcher body = compilePattern("<body.*?>").matcher(html_);
		StringBuffer swap = new StringBuffer(html_.length());
		while (body.find()) {
			StringBuilder replace = new StringBuilder();
			replace.append(body.group(g));
			replace.append(HtmlBuilder.lineSeparator);
			appendMenus(replace, ref_, chapter_);
			replace.append("<div id=\"content\">");
			replace.append(HtmlBuilder.lineSeparator);
			body.appendReplacement(swap, Matcher.quoteReplacement(replace.toString()));
		}
		body.appendTail(swap);
		html_ = swap.toString();
		// Every "</body>" gets the closing content div before it.
		html_ = html_.replace("</body>", "</div>\n</body>");
		return html_;
	}

	/**
	 * With footnotes hidden they are stripped. Otherwise each \f, \fe or \ef note is registered,
	 * \ef as an endnote with "E-" and the others as footnotes with "F-", and replaced by its
	 * caller label or, when it has an \fk keyword, by the keyword.
	 */
	private String replaceFootnotes(String html_, BookDocument ref_, Notes block_) {
		int start = 0;

		String html2;
		if (!showFootnotes) {
			html2 = stripFootnotes(html_);
		} else {
			// Replace the footnotes
			String anchor;
			String unique;
			Matcher footnote = footnotePattern().matcher(html_);
			StringBuffer swap = new StringBuffer(html_.length());
			boolean key_ok = false;

			while (footnote.find()) {
				// Normalize keywords
				String keyword = StringUtils.normalize(footnote.group(1));
				key_ok = StringUtils.hasText(keyword);
				keyword = StringUtils.normalize(footnote.group(2));
				// Only the \ef marker contains "ef", so \fe is registered as a footnote.
				boolean isEndnote = footnote.group(3).contains("ef");
				anchor = "";
				String caller;
				if (footnote.group(5) != null) {
					caller = footnote.group(5).trim();
				} else {
					caller = "";
				}
				if (caller.equals("-") && bookContext != null && bookContext.getSettings().isTrue("footnote-caller-no-caller-to-auto")) {
					// Label the footnotes using only auto numbers
					caller = "+";
				}
				// A "-" caller with the DEFAULT style and no keyword drops the note without any
				// anchor.
				if (!caller.equals("-") || footnoteMode != NumberingMode.DEFAULT || key_ok) {
					String note = footnote.group(6);
					unique = quoteText(caller);
					// Take out the category marker
					Pattern cat = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
					Matcher catMatcher = cat.matcher(note);
					String category;
					if (catMatcher.find()) {
						category = catMatcher.group(1);
						note = note.replace(catMatcher.group(0), "");
					} else {
						category = "";
					}
					// Put the footnote in the map and add a link
					int id;
					String prefix;
					String append;
					if (isEndnote) {
						prefix = "E-";
						append = "#e";
						// Endnotes with a keyword keep only the text from "\fk" on, and endnotes
						// get the \cat category taken out above.
						if (key_ok) {
							start = note.indexOf("\\fk");
							note = note.substring(start);
						}
						id = block_.registerEndnote(unique, note, ref_);
						block_.getNote(id).setCategory(category);
					} else {
						prefix = "F-";
						append = "#f";
						id = block_.registerFootnote(unique, note, ref_);
					}
					// App anchors link to the note id, with keyword links only when the document
					// sets "study-bible-footnote-keyword-links"; browser anchors are selectable
					// spans whose id the footnotes script fills; EPUB anchors are noterefs to "#f"
					// or "#e" plus the id, pointing at the asides appendNoteList writes.
					switch (format) {
					case APP:
						SettingList set_ = null;
						if (bookContext != null) {
							set_ = bookContext.getSettings();
						}
						boolean keyLinks = set_ != null && set_.getBoolean("study-bible-footnote-keyword-links");
						if (key_ok && keyLinks) {
							anchor = "<a href=\"" + prefix + id + "\">" + keyword + "</a>";
							anchor = wrapInSpan("k footnote", anchor);
						} else {
							anchor = "<a href=\"" + prefix + id + "\"><sup>" + unique + "</sup></a>";
							anchor = wrapInSpan("footnote", anchor);
						}
						break;
					case HTML:
						if (key_ok) {
							anchor = "<span class=\"k footnote selectable\" id=\"" + prefix + id + "\">" + keyword + "</span>";
						} else {
							anchor = "<span class=\"footnote selectable\" id=\"" + prefix + id + "\"><sup>" + unique + "</sup></span>";
						}
						break;
					case EPUB:
						if (key_ok) {
							anchor = "<a epub:type=\"noteref\" href=\"" + append + id + "\">" + keyword + "</a>";
							anchor = wrapInSpan("k footnote", anchor);
						} else {
							anchor = "<a epub:type=\"noteref\" href=\"" + append + id + "\">" + unique + "</a>";
							anchor = "<sup>" + anchor + "</sup>";
							anchor = wrapInSpan("footnote", anchor);
						}
						break;
					default:
						break;
					}
				}
				footnote.appendReplacement(swap, Matcher.quoteReplacement(anchor));
			}
			footnote.appendTail(swap);
			html2 = swap.toString();
		}
		return html2;
	}

  /**
   * Writes the CSS styles to the output buffer: font faces, the base stylesheet
   * merged with the document and book styles, body overrides (direction, font
   * family, background color, font size, line height) and the styles specific
   * to the output format.
   *
   * @param out the buffer to append CSS text to
   */
  private void writeStyles(StringBuilder out, Document doc, BookDocument bookDoc, boolean exportAsFragment, boolean withTheme)
  {

    // With exportAsFragment the output is complete: font faces, every base rule and the helper
    // rules below; without it only rules the document or book overrides, plus body.
    if (exportAsFragment)
    {
      writeFontFaces(bookInfo.getScreens(), getTitle(), out);
    }

    TextLayout docStyle;
    TextLayout bookStyle;
    TextLayout pageStyle;

    if (doc != null)
    {
      docStyle = doc.getDefaultTextStyle();
    }
    else
    {
      docStyle = null;
    }

    // A book's own page layout, when present, overrides the document's default style.
    if (bookDoc != null && !bookDoc.getPageLayout().isEmpty())
    {
      bookStyle = bookDoc.getPageLayout();
    }
    else
    {
      bookStyle = null;
    }

    if (bookStyle != null)
    {
      pageStyle = bookStyle;
    }
    else
    {
      pageStyle = docStyle;
    }


    StyleSheet baseSheet = bookInfo.getFontRegistry();
    StyledBase body = baseSheet.findRule("body");

    // When the base body direction differs from the page's, a mirrored copy of the base sheet is
    // used so the shared registry is not mirrored.
    if (body != null && pageStyle != null && TextDirection.fromValue(body.getValue("direction")) != pageStyle.getTextDirection())
    {
      baseSheet = new StyleSheet(bookInfo.getFontRegistry());
      baseSheet.mirrorAll();
    }

    body = baseSheet.findRule("body");

    String saveBGC = null;

    if (body != null)
    {
      if (pageStyle != null)
      {
        body.setProperty("direction", pageStyle.getTextDirection().getValue());

        String fontFamily = doc.getFontNameFor(bookDoc);

        if (StringUtils.hasText(fontFamily))
        {
          body.setProperty("font-family", fontFamily);
        }
      }

      if (backgroundColor != null)
      {
        saveBGC = body.getValue("background-color");
        body.setProperty("background-color", backgroundColor);
      }

      if (isHideFontSize())
      {
        body.removeDeclaration("font-size");
      }
      else if (doc != null)
      {
        body.setProperty("font-size", scaledFontSize(doc, bookDoc) + "px");

        int progress = progressPosition(doc, bookDoc);
        int pageCount = pageCount(doc, bookDoc);

        if (progress != pageCount)
        {
          body.setProperty("line-height", progress + "%");
        }
      }
    }

    ColorScheme colors = withTheme ? bookInfo.getResources() : null;
    String themeName = bookInfo.getLanguageCode();
    app.css.OutputFormat cssFormat = withTheme ? (format == OutputFormat.HTML ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE) : app.css.OutputFormat.CSS_VARS;

    StyleSheet sheet = new StyleSheet();
    StyleSheet docSheet = docStyle != null ? docStyle.getStyleSheet() : null;
    StyleSheet bookSheet = bookStyle != null ? bookStyle.getStyleSheet() : null;

    for (CssRule rule : baseSheet)
    {
      String selector = rule.getSelector();

      if (rule.isUi() || !StringUtils.hasText(selector))
      {
        continue;
      }

      CssRule docRule = docSheet != null ? docSheet.findRule(selector) : null;
      CssRule bookRule = bookSheet != null ? bookSheet.findRule(selector) : null;

      if (bookRule != null || docRule != null)
      {
        if (exportAsFragment)
        {
          sheet.add(StyleSheet.mergeAll(rule, docRule, bookRule));
        }
        else
        {
          sheet.add(StyleSheet.merge(docRule, bookRule));
        }
      }
      else if (exportAsFragment || selector.equals("body"))
      {
        sheet.add(rule);
      }
    }

    if (format != OutputFormat.APP)
    {
      sheet.removeRuleBySelector("div.selected");
    }

    if (!showRedLetters)
    {
      sheet.removeRuleBySelector("span.wj");
    }

    if (!isOptionEnabled("audio-highlight-phrase"))
    {
      sheet.removeRuleBySelector("highlighting");
    }

    if (isOptionEnabled("video-full-screen-width"))
    {
      StyledBase baseStyle = sheet.findRule("body." + bodyClass(bookDoc));

      if (baseStyle != null)
      {
        String margin_left = baseStyle.getValue("margin-left");
        String margin_right = baseStyle.getValue("margin-right");

        StyledBase rule = sheet.findRule("div.video-block");

        if (rule != null)
        {
          if (StringUtils.hasText(margin_left))
          {
            rule.setProperty("margin-left", "-" + margin_left);
          }

          if (StringUtils.hasText(margin_right))
          {
            rule.setProperty("margin-right", "-" + margin_right);
          }
        }
      }
    }

    for (CssRule rule : baseSheet)
    {
      String fontFamily = rule.getValue("font-family");

      if (StringUtils.hasText(fontFamily))
      {
        FontFace fontFace = bookInfo.getScreens().findFaceByFamily(fontFamily);

        if (fontFace != null)
        {
          if (fontFace.hasFontLanguage())
          {
            rule.setProperty("font-language-override", fontFace.getFontLanguage());
          }

          if (fontFace.hasFontFeatures())
          {
            rule.setProperty("font-feature-settings", fontFace.getFontFeatureSettings());
          }
        }
      }
    }

    for (CssRule rule : sheet)
    {
      String css = rule.toCss(colors, themeName, cssFormat, getScratchBuffer());

      if (isHideFontSize())
      {
        css = css.replaceAll("direction:\\s*\\w*;", "");
      }

      if (StringUtils.hasText(css))
      {
        appendLine(out, css);
      }
    }

    if (exportAsFragment)
    {
      appendLine(out, "img { max-width: 100%; }");
      appendLine(out, ".txs { display: inline; }");

      switch (format)
      {
        case APP -> appendLine(out, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
        case EPUB -> appendLine(out, ".-epub-media-overlay-active { background-color: #FFFF99; }");
        case HTML -> writeToolbarStyles(out, doc);
      }

      appendLine(out, ".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
      appendLine(out, ".float-left { float: left; overflow:hidden; }");
      appendLine(out, ".float-right { float: right; overflow:hidden; }");
      appendLine(out, ".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
      appendLine(out, ".icon-left { position: absolute; left:6px; }");
      appendLine(out, ".icon-right { position: absolute; right:6px; }");

      appendVideoStyles(out);
      appendLine(out, "span.footnote > a:link { text-decoration: none; }");
      appendCollapsibleStyles(out);

      writeResourceStyles(out, baseSheet);
      appendVerseByVerseStyles(out, doc, bookDoc, colors, themeName, cssFormat);
    }

    if (!withTheme && exportAsFragment)
    {
      writeColorThemes(bookInfo, out);
    }

    if (saveBGC != null && body != null)
    {
      body.setProperty("background-color", saveBGC);
    }
  }

  /**
   * Writes the title, collapsible-button and content styles of each study-note
   * resource of the book.
   *
   * @param out   the buffer to append CSS text to
   * @param sheet the stylesheet whose body font family is used when a resource
   *              title has none
   */
  private void writeResourceStyles(StringBuilder out, StyleSheet sheet)
  {
    ColorScheme colors = session.getSettings().getResources();
    String themeName = session.getSettings().getLanguageCode();
    
    for (ReferenceLabel label : session.getStudyNotes())
    {
      String name = label.getName();
      StyleSheet styles = label.getStyleSheet();
      StyledBase bodyStyle = styles.getOrCreateRule(".title");

      String font = bodyStyle != null ? bodyStyle.getValue("font-family") : "";

      if (StringUtils.isBlank(font))
      {
        bodyStyle = sheet.findRule("body");

        if (bodyStyle != null)
        {
          font = bodyStyle.getValue("font-family");
        }
      }

      if (StringUtils.hasText(font))
      {
        font = "font-family: " + font;

        appendLine(out, ".resource-" + name + "-title { " + font + " }");
        appendLine(out, ".resource-" + name + "-collapsible-button { " + font + " }");
      }

      bodyStyle = styles.getOrCreateRule(".content");

      appendLine(out, ".resource-" + name + "-content { " + bodyStyle.toCss(colors, themeName, app.css.OutputFormat.SINGLE_LINE) + " }");
    }
  }

  /**
   * Appends the reading plan progress block when the active plan entry covers
   * the current chapter.
   *
   * @return true when the block was written
   */
  private boolean writePlanProgress(InsertPosition insertPosition, StringBuilder out, Notes notes, PageState pageState)
  {
    if ((insertPosition == InsertPosition.AFTER || insertPosition == InsertPosition.BOTTOM) && session.hasHighlights() && !pageState.isSelected())
    {
      HighlightSet highlights = session.getHighlights();
      PlanEntry planListEntry = (PlanEntry) highlights.getActive();

      if (!planListEntry.isComplete() && planListEntry.isActive())
      {
        LookupOptions reference = planListEntry.getReference();
        int chapter = pageState.getContext().getOffset();

        if (reference.isValid() && reference.getBookCode().equalsIgnoreCase(pageState.getParent().getBookCode()) && reference.covers(chapter))
        {
          boolean addAfterCurrent = false;
          boolean showLink;

          if (reference.hasEndChapter() && chapter < reference.getEndChapter())
          {
            showLink = insertPosition == InsertPosition.BOTTOM;
            addAfterCurrent = showLink;
          }
          else
          {
            // Java precedence reads this as (BOTTOM and not open-ended) or (the verse just written,
            // the footer, is the reading's last verse: its end verse, or its one verse).
            showLink = insertPosition == InsertPosition.BOTTOM && !reference.isOpenEnded() || reference.hasVerses() && StringUtils.parseInt(pageState.getFooter()) == (reference.hasEndVerse() ? reference.getEndVerse() : reference.getStartVerse());
          }

          if (showLink)
          {
            flushPending(out, pageState);
            out.append(openDivWithId("plan-progress-block", "plan-progress"));
            out.append(openDiv("plan-close-icon " + iconPositionClass()));

            String url = closeIconUrl();

            String html = "<img src=\"" + url + "\" />";

            out.append("<a href=\"PLAN-close\">");
            out.append(html);
            out.append("</a>");
            out.append(closeDiv());

            String reference2 = session.formatReference(session.getActiveBook(), planListEntry.getReference());
            boolean entryCompleted = highlights.isCompleted();

            if (addAfterCurrent)
            {
              String title = HtmlBuilder.localize("Plans_Progress_Item_Reading");
              out.append(wrapDivContent("plan-progress-info", title));
              out.append(wrapDivContent("plan-progress-reference", reference2));

              String action = progressButtonClass();
              String link = "PLAN-continue";
              String text = HtmlBuilder.localize("Plans_Button_Continue_Reading");

              out.append(buildDiv(action, link, text));
            }
            else if (entryCompleted)
            {
              String title = HtmlBuilder.localize("Plans_Progress_Congratulations");
              out.append(wrapDivContent("plan-progress-title", title));

              title = HtmlBuilder.localize("Plans_Progress_Plan_Completed");
              out.append(wrapDivContent("plan-progress-info", title));

              title = highlights.getTitle();
              out.append(wrapDivContent("plan-progress-info", title));

              String action = progressButtonClass();
              String link = "PLAN-view";
              String text = HtmlBuilder.localize("Plans_Button_View_Plans");

              out.append(buildDiv(action, link, text));
            }
            else
            {
              String title = HtmlBuilder.localize("Plans_Progress_Item_Completed");
              out.append(wrapDivContent("plan-progress-info", title));
              out.append(wrapDivContent("plan-progress-reference", reference2));

              PlanEntry planEntry = highlights.nextEntry(planListEntry);

              if (planEntry != null)
              {
                String nextReference = planEntry.hasReference() ? session.formatReference(session.getActiveBook(), planEntry.getReference()) : planEntry.getLink();
                out.append("<hr/>");

                title = HtmlBuilder.localize("Plans_Progress_Next_Reading");
                out.append(wrapDivContent("plan-progress-info", title));
                out.append(wrapDivContent("plan-progress-reference", nextReference));

                String action = progressButtonClass();
                String link = "PLAN-next";
                String text = HtmlBuilder.localize("Plans_Button_Next_Reading");

                out.append(buildDiv(action, link, text));
              }
              else
              {
                String action = progressButtonClass();
                String link = "PLAN-view";
                String text = HtmlBuilder.localize("Plans_Button_View_Plan");
                out.append(buildDiv(action, link, text));
              }
            }

            out.append(closeDiv());

            pageState.setSelected(true);

            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Replaces the \w word markers of the text by the word, linked to its
   * glossary entry when the glossary has one.
   */
  private String linkGlossaryTerms(Document doc, String text, Notes notes)
  {
    if (text.contains("\\w") || text.contains("\\+w"))
    {
      GroupList references = doc != null ? doc.getReferences() : null;
      Matcher matcher = glossaryPattern().matcher(text);

      StringBuffer str = new StringBuffer(text.length());

      while (matcher.find())
      {
        String word = "";

        if (matcher.group(3) != null)
        {
          word = matcher.group(3);
        }

        int glossaryIndex = -1;

        if (glossaryEnabled && references != null)
        {
          Attributes2 attrs = new Attributes2(matcher.group(5), "lemma");
          String entry = attrs.hasAttribute("lemma") ? attrs.getValue("lemma") : word;

          glossaryIndex = references.indexOfGroup(entry);
        }

        if (glossaryIndex >= 0)
        {
          switch (format)
          {
            case APP:
            {
              String id = "G-" + session.getBooks().indexOf(doc) + "-" + glossaryIndex;
              word = wrapSpan("glossary", "<a href=\"" + id + "\">" + word + "</a>");
            }
            break;

            case HTML:
            {
              if (notes != null)
              {
                notes.recordGlossaryIndex(glossaryIndex);
              }

              word = "<span class=\"footnote selectable\" id=\"G-" + glossaryIndex + "\">" + word + "</span>";
            }
            break;
          }
        }

        matcher.appendReplacement(str, Matcher.quoteReplacement(word));
      }

      matcher.appendTail(str);
      text = str.toString();
    }

    return text;
  }

  private void writeDropCap(StringBuilder out, PageState state)
  {
    if (showChapterNumber(state.getParent()))
    {
      out.append(wrapDivContent("c-drop", state.getSubtitle()));
      out.append(" ");
    }
  }

  private void writeToolbarStyles(StringBuilder out, Document doc)
  {
    boolean leftToRight = doc != null && doc.isDefaultStyleSet();

    String topColor = "#FAFAFA";
    String bottomColor = "#FAFAFA";
    String pad = "2px";
    String gap = "12px";

    if (isRequiredAudio())
    {
      pad = "0px";
      gap = "4px";

      topColor = session.getSettings().resolveAttribute("ui.bar.action", "background-color");
      bottomColor = session.getSettings().resolveAttribute("ui.bar.audio", "background-color");
      String backgroundColor = session.getSettings().resolveAttribute("ui.background", "background-color");

      appendLine(out, "");
      appendLine(out, "@media(max-width: 368px) {");
      appendLine(out, "    .navigation-top span {");
      appendLine(out, "        font-size: 14px;");
      appendLine(out, "    }");
      appendLine(out, "}");
      appendLine(out, "body {");
      appendLine(out, "    background-color: " + backgroundColor + ";");
      appendLine(out, "}");
    }

    appendLine(out, "");
    appendLine(out, "body {");
    appendLine(out, "    margin-left: 0;");
    appendLine(out, "    margin-right: 0;");
    appendLine(out, "}");
    appendLine(out, "#toolbar-top {");
    appendLine(out, String.format("    background: %s;", topColor));
    appendLine(out, "    border-bottom: 1px solid #DDD;");
    appendLine(out, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
    appendLine(out, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
    appendLine(out, "    box-shadow: 0 5px 5px -5px #CCC;");
    appendLine(out, "    top: 0px;");
    appendLine(out, "    width: 100%;");
    appendLine(out, "    position: fixed;");
    appendLine(out, "    z-index: 2000;");
    appendLine(out, "    text-align: center;");
    appendLine(out, "}");
    appendLine(out, "#content {");
    appendLine(out, "    max-width: 800px;");
    appendLine(out, "    height: auto;");
    appendLine(out, "    padding-left: 5%;");
    appendLine(out, "    padding-right: 5%;");

    if (isToolbarShown())
    {
      appendLine(out, "    margin: 80px auto 150px;");
    }
    else
    {
      appendLine(out, "    margin: 20px auto 150px;");
    }

    appendLine(out, "}");
    appendLine(out, "#toolbar-bottom {");
    appendLine(out, "    background: " + bottomColor + ";");
    appendLine(out, "    border-top: 1px solid #DDD;");
    appendLine(out, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
    appendLine(out, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
    appendLine(out, "    box-shadow: 0 -5px 5px -5px #CCC;");
    appendLine(out, "    bottom: 0px;");
    appendLine(out, "    width: 100%;");
    appendLine(out, "    position: fixed;");
    appendLine(out, "    text-align: center;");
    appendLine(out, "}");
    appendLine(out, ".audio-player {");
    appendLine(out, "    padding-top: 20px;");
    appendLine(out, "    padding-bottom: 12px;");
    appendLine(out, "}");
    appendLine(out, ".navigation-top {");
    appendLine(out, "    text-align: center;");
    appendLine(out, "    padding-top: 16px;");
    appendLine(out, "    padding-bottom: 10px;");
    appendLine(out, "}");
    appendLine(out, ".button {");
    appendLine(out, "    -webkit-border-radius: 4px;");
    appendLine(out, "    -moz-border-radius: 4px;");
    appendLine(out, "    border-radius: 4px;");
    appendLine(out, "    border: solid 1px #CCCCCC;");
    appendLine(out, "    background: #F0F0F0;");
    appendLine(out, "    padding: " + pad + ";");
    appendLine(out, "    margin-left: " + pad + ";");
    appendLine(out, "    margin-right: " + pad + ";");
    appendLine(out, "    text-decoration: none;");
    appendLine(out, "    color: #808080;");
    appendLine(out, "    font-family: Arial, Helvetica, sans-serif;");
    appendLine(out, "    font-weight: bold;");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");
    appendLine(out, ".button:hover {");
    appendLine(out, "    background: #DDDDDD;");
    appendLine(out, "}");
    appendLine(out, ".button a:link, .button a:visited {");
    appendLine(out, "    text-decoration: none;");
    appendLine(out, "    color: #808080;");
    appendLine(out, "\t   font-weight: bold;");
    appendLine(out, "}");
    appendLine(out, ".selectable {");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");
    appendLine(out, ".txs.selected:hover {");
    appendLine(out, "    background-color: #FFFF20;");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");
    appendLine(out, ".txs.selected {");
    appendLine(out, "    background-color: #FFFF99;");
    appendLine(out, "}");
    appendLine(out, ".txs:hover {");
    appendLine(out, "    background-color: #EEEEEE;");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");
    appendLine(out, ".tooltipster-theme {");
    appendLine(out, "    border-radius: 5px;");
    appendLine(out, "    background: #fff;");
    appendLine(out, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
    appendLine(out, "    color: #2c2c2c;");
    appendLine(out, "}");
    appendLine(out, ".tooltipster-theme .tooltipster-content {");
    appendLine(out, "    font-family: font1, 'Arial', sans-serif;");
    appendLine(out, "    font-size: 15px;");
    appendLine(out, "    line-height: 16px;");
    appendLine(out, "    padding: 8px 10px;");
    appendLine(out, "}");
    appendLine(out, "#book-selector {");
    appendLine(out, "    -webkit-border-radius: 4px;");
    appendLine(out, "    -moz-border-radius: 4px;");
    appendLine(out, "    border-radius: 4px;");
    appendLine(out, "    border: solid 1px #CCCCCC;");
    appendLine(out, "    background: #F0F0F0;");
    appendLine(out, "    padding: 2px;");

    if (leftToRight)
    {
      appendLine(out, "    margin-left: 2px;");
      appendLine(out, "    margin-right: " + gap + ";");
    }
    else
    {
      appendLine(out, "    margin-left: " + gap + ";");
      appendLine(out, "    margin-right: 2px;");
    }

    appendLine(out, "    text-decoration: none;");
    appendLine(out, "    color: #808080;");
    appendLine(out, "    font-weight: bold;");
    appendLine(out, "    cursor: pointer;\t");
    appendLine(out, "}");
    appendLine(out, "#book-selector a {");
    appendLine(out, "    text-decoration:none;");
    appendLine(out, "    color: inherit;");
    appendLine(out, "}");
    appendLine(out, "#book-selector:hover {");
    appendLine(out, "    background-color: #DDDDDD;");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");
    appendLine(out, "#chapter-selector {");
    appendLine(out, "    -webkit-border-radius: 4px;");
    appendLine(out, "    -moz-border-radius: 4px;");
    appendLine(out, "    border-radius: 4px;");
    appendLine(out, "    border: solid 1px #CCCCCC;");
    appendLine(out, "    background: #F0F0F0;");
    appendLine(out, "    padding: 2px;");

    if (leftToRight)
    {
      appendLine(out, "    margin-left: " + gap + ";");
      appendLine(out, "    margin-right: 2px;");
    }
    else
    {
      appendLine(out, "    margin-left: 2px;");
      appendLine(out, "    margin-right: " + gap + ";");
    }

    appendLine(out, "    text-decoration: none;");
    appendLine(out, "    color: #808080;");
    appendLine(out, "    font-weight: bold;");
    appendLine(out, "    cursor: pointer;\t");
    appendLine(out, "}");
    appendLine(out, "#chapter-selector a {");
    appendLine(out, "    text-decoration:none;");
    appendLine(out, "    color: inherit;");
    appendLine(out, "}");
    appendLine(out, "#chapter-selector:hover {");
    appendLine(out, "    background-color: #DDDDDD;");
    appendLine(out, "    cursor: pointer;");
    appendLine(out, "}");

    appendMenuCss(out);
  }

  private boolean writeResourceBlocks(InsertPosition after, StringBuilder out, Notes notes, PageState state)
  {
    boolean added = false;

    if (after == InsertPosition.AFTER && !state.getContext().getLists().isEmpty())
    {
      int footer = StringUtils.parseInt(state.getFooter());

      for (Resource resource : state.getContext().getLists())
      {
        if (tryAppendResource(resource, out, notes, state, footer))
        {
          added = true;
        }
      }
    }

    return added;
  }

   /**
    * Heading text that ends in a reference in brackets, such as "Book One (Psalms 1-41)".
    */
   private boolean isRefTag(String text) {
      return text != null && text.trim().matches(".*\\S.*\\s*\\([^()]*\\d[^()]*\\)");
   }

   /**
    * The heading without its bracketed reference at the end.
    */
   private String stripRefSuffix(String text) {
      return text.trim().replaceFirst("\\s*\\([^()]*\\)$", "");
   }

   private void appendParagraphBlock(StringBuilder buffer, Notes notes, PageState pageState,
                                     String currentTag, EnumSet<MarkerTag> hints) {
      String text = pageState.getHeader();
      BookDocument stack = pageState.getParent();
      boolean hasVerseNumbers = pageState.hasNumbering() && pageState.getNumbering().firstNumber() > 0;
      flushBreak(buffer, pageState);
      appendBlockEnd(buffer, notes, pageState);
      flushPending(buffer, pageState);
      if (currentTag.equals("mr") && isRefTag(text) && stack != null) {
         if (stack.getBookCode().equals("PSA")) {
            text = stripRefSuffix(text);
         }
      }
      text = expandMarkup(pageState.getItem(), pageState.getParent(), text, notes, pageState);
      if (hints.contains(MarkerTag.REFERENCE) && !currentTag.equals("mr")) {
         text = processText(text, notes, pageState.getItem(), stack);
      }
      text = compactRanges(text);
      String mappedTag = mapTagName(currentTag);
      if (mappedTag.equals("s")) {
         if (!currentClass.equals("s")) {
            buffer.append(HtmlBuilder.lineSeparator);
         }
      }
      appendClosing(buffer, mappedTag);
      boolean verseGap = hasVerseNumbers && !hints.contains(MarkerTag.REFERENCE);
      String key = currentTag.replaceAll("\\d", "");
      pageState.getItems().add(key);
      String divId = key + countOccurrences(pageState.getItems(), key);
      if (verseGap) {
         if (BookDocument.isSingleFilePictureDocument(stack)) {
            String pre = pageState.getContext().getDisplayLabel();
            appendVerseOpen(buffer, pre + divId, pageState);
         } else {
            appendVerseOpen(buffer, divId, pageState);
         }
      } else {
         buffer.append(String.format("<div id=\"%s\">", divId));
      }
      buffer.append(text);
      pageState.setEnabled(true);
      pageState.clearHeader();
      if (verseGap) {
         flushBreak(buffer, pageState);
      } else {
         String suffix = closeDiv();
         buffer.append(suffix);
      }
      closeDivInto(buffer);
      currentClass = currentTag;
      pageState.setWrapping(true);
   }

   private void renderVerseBlocks(ElementList elements, Document document, BookDocument stack,
                                  Chapter ctx, StringBuilder html, Notes notes) {
      boolean isIntroduction;
      boolean stored;
      PageState pageState = new PageState(document, stack, ctx);
      isIntroduction = (ctx == null || !ctx.isFlagged()) ? false : true;
      readOptions(document, stack);
      stored = isOptionEnabled("hide-empty-verses");
      boolean suppressLabel = isOptionEnabled("hide-verse-number-1");
      pageState.setScrollable(session.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
      pageState.setCompact(session.getSettings().getSettings().getString("verse-layout").contains("one"));
      if (!elements.hasName("Sidebar")) {
         pageState.setSections(collectIllustrations(document, stack, ctx));
         htmlOptions = collectMatchingEntries(document, stack, ctx);
         pageState.setStylesheet(htmlOptions);
      }
      pageState.setLocator(chapterNumberFormat(stack));
      // An empty AnnotationList stands in when there is no chapter, so findLinker always has an object to
      // call.
      AnnotationList shadedArea = null != ctx ? ctx.getPageData() : new AnnotationList();
      loadVerseFragments(stack, ctx);
      initSectionState(elements, pageState);
      if (elements.hasName("Chapter")) {
         appendMatchingParts(InsertPosition.TOP, html, notes, pageState);
      }
      for (int idx = 0; idx < elements.size(); idx++) {
         Element entry = (Element) elements.get(idx);
         String tag = entry.getType();
         pageState.setHeader(entry.getValue());
         EnumSet<MarkerTag> mask = parseStyleFlags(tag);
         if (mask.contains(MarkerTag.PARAGRAPH) || mask.contains(MarkerTag.LIST) ||
               mask.contains(MarkerTag.POETRY)) {
            appendParagraph(elements, html, notes, pageState, idx, tag,
                  mask, isIntroduction, shadedArea);
         } else {
            if (mask.contains(MarkerTag.VERSE_NUMBER)) {
               writeVerseContent(elements, html, notes, pageState, idx, stored, entry,
                     shadedArea, suppressLabel);
            } else if ((mask.contains(MarkerTag.SECTION_HEADING) ||
                  mask.contains(MarkerTag.MAJOR_TITLE)) && pageState.hasHeader()) {
               appendParagraphBlock(html, notes, pageState, tag, mask);
            } else if (tag.equals("c")) {
               flushPending(html, pageState);
               String marker = textAt(elements, idx + 1);
               if (!marker.equals("cl")) {
                  appendVerseHeading(document, stack, ctx, html, pageState, entry);
               }
               pageState.clearHeader();
            } else if (tag.equals("cl") && !stack.hasSubtitle()) {
               appendTopLevelBlock(html, notes, pageState);
            } else if (mask.contains(MarkerTag.HORIZONTAL_LINE)) {
               appendHorizontalRule(html, pageState);
            } else if (mask.contains(MarkerTag.INVISIBLE)) {
               flushPending(html, pageState);
               pageState.clearHeader();
            } else if (mask.contains(MarkerTag.SIDEBAR)) {
               writeStudyBibleNote(html, notes, pageState, entry);
            } else if (mask.contains(MarkerTag.TABLE)) {
               writeTableRow(elements, html, notes, idx, pageState);
            } else if (mask.contains(MarkerTag.VIDEO)) {
               appendVideo(html, notes, pageState);
            } else if (mask.contains(MarkerTag.BLANK_LINE)) {
               appendSectionEnd(html, pageState, tag);
            } else if (mask.contains(MarkerTag.LIST_ITEM_SETTINGS) && pageState.hasHeader()) {
               setListStart(tag, pageState);
            } else if (mask.contains(MarkerTag.LIST_ITEM)) {
               appendListItem(html, pageState, tag);
            } else if (mask.contains(MarkerTag.BLOCK)) {
               appendBlockEnd(html, pageState, tag);
            }
         }
         if (pageState.hasHeader()) {
            String text2 = expandMarkup(pageState.getItem(), pageState.getParent(), pageState.getHeader(), notes,
                  pageState);

            if (pageState.getState() == TextLevel.PHRASE_LEVEL ||
                  pageState.isExpanded()) {
               Annotation linked = shadedArea.findLinker(pageState.getFooter());
               text2 = wrapTextSpans(text2, pageState.getCaption() + pageState.getFooter(),
                     linked, pageState);
            }
            if (shouldParseReferences(pageState)) {
               text2 = processText(text2, notes, document, stack);
            }
            boolean hasClass = currentClass.equals("d");
            if (hasClass) {
               html.append("<span class=\"");
               html.append(currentClass);
               html.append("\">");
            }
            html.append(text2);
            pageState.setEnabled(true);
            if (hasClass) {
               html.append("</span>");
            }
            if (!elements.hasName("Sidebar")) {
               String next = textAt(elements, idx + 1);
               if (pageState.isHidden() && !next.equals("ip") && !next.equals("im")) {
                  appendIndent(html, pageState, explanatoryTextCollapsible);
               }
            }
         }
         if (mask.contains(MarkerTag.LIST_ITEM)) {
            closeListItem(elements, html, idx, pageState);
         }
      }
      flushBreak(html, pageState);
      appendBlockEnd(html, notes, pageState);
      flushPending(html, pageState);
      if (elements.hasName("Chapter")) {
         appendMatchingParts(InsertPosition.BOTTOM, html, notes, pageState);
      }
   }

   private void appendVerseByVerseStyles(StringBuilder output, Document document, BookDocument stack,
                                         ColorScheme theme, String size, app.css.OutputFormat format) {
      if (session.getLayoutMode() != LayoutMode.VERSE_BY_VERSE) {
         return;
      }
      List<Document> languages = session.getSelectedBooks();
      for (int jdx = 1; jdx < languages.size(); jdx++) {
         Document language = languages.get(jdx);
         String selector = "div.verse-by-verse-" + jdx;
         CssRule rule = bookInfo.getFontRegistry().findRule(selector);
         String family = language.getFontNameFor(language.findEntry(stack != null ? stack.getBookCode() : null));
         if (StringUtils.isEmpty(family) && session.getFirstBook().getAllFonts().hasFontName()) {
            family = session.getFirstBook().getAllFonts().getFontName();
         }
         if (StringUtils.isNotEmpty(family)) {
            rule.setProperty("font-family", family);
         }
         int baseSize = document.getDefaultTextStyle().getTextSize();
         String scaledSize = (int) (language.getDefaultTextStyle().getTextSize() * 100.0 / baseSize) + "%";
         rule.setProperty("font-size", scaledSize);
         rule.setProperty("direction", language.getDefaultTextStyle().getTextDirection().getValue());
         appendLine(output, rule.toCss(theme, size, format, createBuilder()));
      }
   }

   private boolean tryAppendResource(Resource resource, StringBuilder html, Notes notes,
                                     PageState pageState, int verse) {
      int count = resource.size();
      // Only the first entry that starts at the requested verse is rendered. The method returns
      // false when no entry matches, so the caller can tell whether anything was written.
      for (int index = 0; index < count; index++) {
         ResourceEntry link = (ResourceEntry) resource.get(index);
         LookupOptions options = link.getReference();
         if (verse != options.getStartVerse()) {
            continue;
         }
         StudyNoteSet store = session.getStudyNotes();
         ReferenceLabel label = store.findLabel(resource.getKey());
         ElementList elements = link.getElements();
         flushBreak(html, pageState);
         flushPending(html, pageState);
         boolean pinned = store.isPinned(label);
         openResourceBlock(html, pageState, formatReferenceLabel(pageState, label, options), pinned,
               "resource-" + label.getName());
         renderVerseBlocks(elements, pageState.getItem(), pageState.getParent(), pageState.getContext(), html,
               notes);
         appendIndent(html, pageState, pinned);
         return true;
      }
      return false;
   }

   /**
    * A \video marker: its text names the video (see HtmlBuilder.writeVideo).
    */
   private void appendVideo(StringBuilder output, Notes notes, PageState pageState) {
      flushPending(output, pageState);
      writeVideo(output, notes, pageState.getHeader().trim());
      pageState.clearHeader();
   }

   private void appendHorizontalRule(StringBuilder output, PageState pageState) {
      flushPending(output, pageState);
      output.append("<hr/>");
      pageState.setWrapping(false);
      pageState.clearHeader();
   }

   private void appendFooter(StringBuilder output) {
      if (format == OutputFormat.HTML && isRequiredAudio()) {
         appendLine(output, "<script type='text/javascript' src='./pwa-main.js'></script>");
      }
      appendLine(output, "");
      openScript(output);
      appendCollapsibleScript(output);
      writePlanProgressScript(output);
      closeScript(output);
   }

   private void appendVideoStyles(StringBuilder output) {
      appendLine(output, "");
      appendLine(output, ".video-container { "
            + "position:relative; height:0; overflow:hidden; "
            + "background-size:contain; background-repeat:no-repeat; background-position:center; }");
      appendLine(output, ".video-16-9 { padding-bottom:56.25%; }");
      appendLine(output, ".video-youtube { padding-top:0px; }");
      appendLine(output, ".video-vimeo { padding-top:0px; }");
      appendLine(output, ".video-jesus { "
            + "padding-top:0px; "
            + "padding-bottom: calc(56.25% + 16px); "
            + "background-position: 8px 8px; "
            + "background-size: calc(100% - 16px);"
            + "}");
      appendLine(output, ".video-container iframe, .video-container object, .video-container embed { "
            + "position:absolute; top:0; left:0; width:100%; height:100%; }");
      appendLine(output, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
      appendLine(output, ".video-container img { "
            + "max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
      appendLine(output, "");
      appendLine(output, "@media (min-width: 500px) {");
      appendLine(output, "    div.video-block {");
      appendLine(output, "        max-width: 480px;");
      appendLine(output, "        margin-left: auto;");
      appendLine(output, "        margin-right: auto;");
      appendLine(output, "    }");
      appendLine(output, "}");
   }

   private String insertAfterBodyTag(String render, String text) {
      Pattern base = compileRegex("<body.*?>");
      Matcher mr = base.matcher(render);
      StringBuffer sb = new StringBuffer(render.length());
      while (mr.find()) {
         String body = mr.group(0);
         String newLine = HtmlBuilder.lineSeparator;
         mr.appendReplacement(sb,
               Matcher.quoteReplacement(body + newLine + text + newLine));
      }
      mr.appendTail(sb);
      return sb.toString();
   }

   private String replaceImageMarkup(String input, Notes notes, PageState pageState) {
      String output;
      if (showIllustrations && shouldShowImages(currentReference)) {
         Matcher mr = imagePattern().matcher(input);
         StringBuffer sb = new StringBuffer(input.length());
         int lastOffset = 0;
         while (mr.find()) {
            String markup = mr.group(1);
            String prefix = input.substring(lastOffset, mr.start());

            List<String> strings = StringUtils.splitOn(markup, '|');
            String target;
            String caption;
            String title;
            if (strings != null) {
               if (strings.size() == 2 && strings.get(1).contains("=")) {
                  // Caption followed by named attributes
                  caption = strings.get(0);
                  Attributes2 attrs = new Attributes2(strings.get(1), null);
                  target = attrs.hasAttribute("src") ? attrs.getValue("src") : "";
                  title = attrs.hasAttribute("ref") ? attrs.getValue("ref") : "";
               } else {
                  if (strings.size() <= 1 || !MediaType.isImageFile(target = strings.get(1).trim())) {
                     target = "";
                  }
                  if (StringUtils.isEmpty(target)) {
                     for (String alt : strings) {
                        String candidate = alt.trim();
                        if (MediaType.isImageFile(candidate)) {
                           target = candidate;
                           break;
                        }
                     }
                  }
                  caption = strings.size() > 5 ? strings.get(5).trim() : "";
                  title = strings.size() > 6 ? strings.get(6).trim() : "";
               }
            } else {
               target = "";
               caption = "";
               title = "";
            }
            mr.appendReplacement(sb,
                  Matcher.quoteReplacement(buildImageBlock(notes, prefix, target, caption, title, pageState)));
            lastOffset = mr.end();
         }
         mr.appendTail(sb);
         output = sb.toString();
      } else {
         output = input;
      }
      return expandAutoLinks(output);
   }

   private void appendFooters(Document document, BookDocument stack, StringBuilder htmlPage) {
      List<String> entries = new ArrayList<>();
      String htmlContent = buildFooter(document, stack);
      if (StringUtils.isNotEmpty(htmlContent)) {
         String divClass = document == session.getActiveBook() ? "footer" : "footer footer-pane2";
         htmlPage.append("<div class=\"");
         htmlPage.append(divClass);
         htmlPage.append("\">");
         appendFooterLines(htmlPage, htmlContent);
         entries.add(htmlContent);
      }
      if (footerEntries != null) {
         for (Binding next : footerEntries) {
            if (next == null) {
               continue;
            }
            String htmlContent2 = buildFooter(next.getTestament(), next.getBook());
            if (StringUtils.isNotEmpty(htmlContent2)) {
               if (!entries.contains(htmlContent2)) {
                  if (!entries.isEmpty()) {
                     htmlPage.append("<hr/>");
                  } else {
                     htmlPage.append("<div class=\"");
                     htmlPage.append(next.getTestament() == session.getActiveBook() ? "footer" : "footer footer-pane2");
                     htmlPage.append("\">");
                  }
                  appendFooterLines(htmlPage, htmlContent2);
                  entries.add(htmlContent2);
               }
            }
         }
      }
      if (!entries.isEmpty()) {
         htmlPage.append("</div>");
      }
   }

   private void appendRange(StringBuilder selectorBuffer, int start, int end) {
      if (selectorBuffer.length() > 0) {
         selectorBuffer.append(",");
      }
      selectorBuffer.append(" { start: ");
      selectorBuffer.append(start);
      selectorBuffer.append(", end: ");
      selectorBuffer.append(end);
      selectorBuffer.append(" }");
   }

   private String buildBodyDocument(Document document, DocumentItem root, String text, String suffix,
                                    Notes notes, PageState pageState) {
      startDocument();
      writeHeader(document);
      writeLine("<body class='" + suffix + "'>");
      writeLine("<div>");
      String response = renderSegment(document, root, notes, text, pageState);
      writeLine(response);
      writeLine("</div>");
      closeBody();
      closeHtml();
      String html = getOutput();
      return html;
   }

   private boolean appendMatchingNotes2(InsertPosition mode, StringBuilder output,
                                        Notes notes, PageState pageState) {
      if (!pageState.isEnabled() || !showVideos(pageState.getParent())) {
         return false;
      }
      String offset = pageState.getFooter();
      VerseRange range = new VerseRange(offset);
      boolean matched = false;
      ArrayList<VideoItem> sheets = pageState.getStylesheet();
      for (VideoItem sheet : sheets) {
         for (Object item : sheet.getPlacements()) {
            Placement entry = (Placement) item;
            if (entry.getPosition() != mode) {
               continue;
            }
            LookupOptions options = (LookupOptions) entry.getTarget();
            if (!isLinkToChapter(pageState.getItem(), pageState.getParent(),
                  pageState.getContext(), entry) ||
                  !isPositionVisible(mode, range, options)) {
               continue;
            }
            flushPending(output, pageState);
            writeVideoBlock(output, sheet, notes);
            matched = true;
         }
      }
      return matched;
   }

   private String linkImageFiles(String input) {
      Pattern pattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
      StringBuffer sb = new StringBuffer(input.length());
      Matcher mr = pattern.matcher(input);
      while (mr.find()) {
         String image = mr.group(0);
         if (!input.contains("href=\"" + image + "\"")) {
            String formatted = StringUtils.normalizeName(image);
            image = findTargetFile(formatted);
            if (!StringUtils.isNotEmpty(image)) {
               image = "";
            }
            mr.appendReplacement(sb, Matcher.quoteReplacement(image));
         }
      }
      mr.appendTail(sb);
      return sb.toString();
   }

   private void appendNoteList(List<Appendix> notes, String prefix, Document document,
                               Chapter chapter, StringBuilder htmlFile) {
      PageState pageState = new PageState();
      int index = 0;
      for (Appendix note : notes) {
         String osisId = prefix + index;
         htmlFile.append(HtmlBuilder.lineSeparator);
         htmlFile.append("<aside epub:type=\"footnote\" id=\"");
         htmlFile.append(osisId);
         htmlFile.append("\">");
         htmlFile.append("<div>");
         htmlFile.append("<sup>");
         htmlFile.append(note.getLabel());
         htmlFile.append("</sup>");
         htmlFile.append(getVerseSpacing());
         htmlFile.append(renderNote(document, note, null, pageState));
         htmlFile.append("</div>");
         htmlFile.append("</aside>");
         index++;
      }
   }

   private String balancePair(String text, char left, char right) {
      int countLeft = StringUtils.countChar(text, left);
      int countRight = StringUtils.countChar(text, right);
      boolean hasLeft2 = text.startsWith(String.valueOf(left));
      boolean hasRight2 = text.endsWith(String.valueOf(right));
      if (countLeft > countRight) {
         if (hasLeft2 && !hasRight2) {
            return text.substring(1);
         } else {
            return text + right;
         }
      } else if (countLeft < countRight) {
         if (!hasLeft2 && hasRight2) {
            return text.substring(0, text.length() - 1);
         } else {
            return left + text;
         }
      } else {
         return text;
      }
   }

   private boolean isInSection() {
      return inSection;
   }

   private String expandRqTags(Document document, BookDocument stack, String input,
                               Notes notes) {
      if (!input.contains("\\rq") && !input.contains("\\+rq")) {
         return input;
      } else {
         Matcher mr = rqPattern().matcher(input);
         StringBuffer sb = new StringBuffer(input.length());
         while (mr.find()) {
            String plain = mr.group(3) != null ? mr.group(3) : "";
            String text = processText(plain, notes, document, stack);
            mr.appendReplacement(sb, Matcher.quoteReplacement("<span class=\"rq\">" + text + "</span>"));
         }
         mr.appendTail(sb);
         return sb.toString();
      }
   }

   private void appendNotes(Document document, Chapter chapter, StringBuilder htmlFile) {
      htmlFile.append(HtmlBuilder.lineSeparator);
      htmlFile.append("<div>&#160;</div>");
      htmlFile.append(HtmlBuilder.lineSeparator);
      appendNoteList(chapter.getNotes().getFootnotes(), "f", document, chapter, htmlFile);
      if (chapter.getNotes().hasEndnotes()) {
         appendNoteList(chapter.getNotes().getEndnotes(), "e", document, chapter, htmlFile);
      }
   }

   // Balances unmatched quotation marks, with the pairs reversed where the document asks for it
   private String fixQuoteMarks(String input, Document document, BookDocument stack) {
      String result = input;
      if (StringUtils.isNotEmpty(result)) {
         if (document.hasTextStyleFlag(stack)) {
            result = balancePair(result, '\u201d', '\u201c');
            result = balancePair(result, '\u203a', '\u2039');
            result = balancePair(result, '\u00bb', '\u00ab');
         } else {
            result = balancePair(result, '\u201c', '\u201d');
            result = balancePair(result, '\u2039', '\u203a');
            result = balancePair(result, '\u00ab', '\u00bb');
         }
      }
      return result;
   }

   private String buildImageBlock(Notes notes, String plain, String target, String description,
                                  String licence, PageState pageState) {
      String reference = findTargetFile(target);
      String html = "";
      if (reference != null) {
         String text = reference;
         int imageCount = notes.getIndex(text);
         String source;
         switch (format) {
            case APP:
               if (plain.contains("audio-link")) {
                  source = "<img src=\"" + text + "\" />";
               } else {
                  IconSpec spot = session.getSettings().getIllustrationImage().findVariantByNormalizedUrl(text);
                  ZoomMode files = spot != null ? spot.getZoomMode() : ZoomMode.DEFAULT;
                  if (files == ZoomMode.ALLOW_ZOOM || (files == ZoomMode.DEFAULT && allowZoomImages)) {
                     source = "<a href=\"I-" + imageCount + "\">";
                     source += "<img src=\"" + text + "\" />";
                     source += "</a>";
                  } else {
                     source = "<img src=\"" + text + "\" />";
                  }
               }
               break;
            default:
               source = "<img src=\"" + text + "\" />";
         }
         if (!StringUtils.isNotEmpty(description) && !isPopupMode()) {
            return buildTitleSpan("image", source);
         }
         if (pageState.isActive()) {
            html += "</div>";
            pageState.setReady(false);
         }
         html += openDiv("image-block");
         html += buildTitleSpan("image", source);
         if (StringUtils.isNotEmpty(description)) {
            if (StringUtils.isNotEmpty(licence)) {
               description += " (" + licence + ")";
            }
            html += wrapDivContent("caption", buildTitleSpan("caption", description));
         }
         html += closeDiv();
      }
      return html;
   }

   private String expandJumpLinks(Document document, String input, Notes notes) {
      if (!input.contains("\\jmp") && !input.contains("\\+jmp")) {
         return input;
      }
      Matcher mr = jumpPattern().matcher(input);
      StringBuffer sb = new StringBuffer(input.length());
      while (mr.find()) {
         String target;
         String plain = mr.group(3) != null ? mr.group(3) : "";
         Attributes2 attrs = new Attributes2(mr.group(5), "link-href");
         if (attrs.isEmpty()) {
            target = plain;
         } else {
            target = attrs.getValue("link-href");
            attrs.getValue("link-id");
            attrs.getValue("link-title");
            if (!StringUtils.isNotEmpty(target)) {
               target = plain;
            } else if (target.startsWith("#") || isImageFile(target) || (target.startsWith("prj:") && target.indexOf(' ') < 0)) {
               target = plain;
            } else if (target.startsWith("prj:")) {
               // Reference into another project
               int pos = target.indexOf(' ');
               String key = target.substring(0, pos);
               Document newBook = session.lookupBook(key);
               String addr = target.substring(pos + 1);
               LookupOptions options = new LookupOptions(addr);
               if (null != newBook) {
                  options.setBookCode(newBook.getBookCode());
               }
               target = linkFor(document, options, notes);
               target = buildReferenceLink(target, plain);
            } else {
               target = linkFor(document, new LookupOptions(target), notes);
               target = buildReferenceLink(target, plain);
            }
         }
         mr.appendReplacement(sb, Matcher.quoteReplacement(target));
      }
      mr.appendTail(sb);
      return sb.toString();
   }

    private void renderCurrent() {
        writeHeader(session.getFirstBook());
    }

    private void endBlock(Notes notes) {
        resetLabelCounter();
        if (notes != null) {
            notes.clear();
        }
    }

    private boolean isLeadingChar(char c) {
        return blockClass.indexOf(c) >= 0;
    }

    private boolean isPunctuationChar(char c) {
        return closingBrackets.indexOf(c) >= 0;
    }

    private boolean isTrailingChar(char c) {
        return footnoteSeparator.indexOf(c) >= 0;
    }

    private String replaceLineBreaks(String text) {
        return text.replaceAll("\\\\zbr", "<br/>");
    }

    private void closeListItem(ElementList elements, StringBuilder sb, int index, PageState page) {
        flushBreak(sb, page);
        sb.append("</li>");
        String nextType = textAt(elements, index + 1);
        if (StringUtils.isNotEmpty(nextType) &&
            !UsfmMarker.categoriesOf(getBookSettings().findMarker(nextType)).contains(MarkerTag.LIST_ITEM)) {
            List<String> tags = page.getEntries();
            while (!tags.isEmpty()) {
                sb.append(HtmlBuilder.lineSeparator);
                sb.append("</");
                sb.append(tags.get(tags.size() - 1));
                sb.append(">");
                tags.remove(tags.size() - 1);
            }
        }
    }

    private void appendListItem(StringBuilder sb, PageState page, String type) {
        flushBreak(sb, page);
        flushPending(sb, page);

        int depth = StringUtils.extractNumber(type);
        if (depth == 0) {
            depth = 1;
        }

        List<String> indices = page.getEntries();
        List<Integer> starts = page.getLines();
        boolean isSequence = type.contains("o");
        String listItemTag = isSequence ? "oli" : "uli";

        while (indices.size() > depth) {
            int last = indices.size() - 1;
            String movedIndex = indices.get(last);
            sb.append("</"); sb.append(movedIndex); sb.append(">");
            indices.remove(last);
        }

        while (starts.size() > depth) {
            starts.remove(starts.size() - 1);
        }
        while (starts.size() < depth) {
            starts.add(1);
        }

        while (indices.size() < depth) {
            if (isSequence) {
                indices.add("ol");
                String listClass = "ol" + depth;
                String cssClasses = " class=\"" + listClass + "\"";
                int listStart = starts.get(indices.size() - 1);
                sb.append(HtmlBuilder.lineSeparator);
                sb.append("<ol start=\"") ; sb.append(listStart) ;sb.append("\"");
                sb.append(cssClasses); sb.append(">");
            } else {
                indices.add("ul");
                String listClass = "ul" + depth;
                String cssClasses = " class=\"" + listClass + "\"";
                sb.append(HtmlBuilder.lineSeparator);
                sb.append("<ul"); sb.append(cssClasses); sb.append(">");
            }
        }

        String itemClass = listItemTag + depth;
        String css = " class=\"" + itemClass + "\"";
        sb.append(HtmlBuilder.lineSeparator);
        sb.append("  <li"); sb.append(css); sb.append(">");
        if (page.getState() == TextLevel.PHRASE_LEVEL) {
            String id = TextToken.withSuffix(page.getFooter(), page.nextLabel());
            openVerseDiv(sb, id, null, page);
        }

        int idx = depth - 1;
        int count = starts.get(idx);
        starts.set(idx, count + 1);
        currentClass = type;
        page.setWrapping(false);
    }

    private void appendHead(Document document, BookDocument book, Chapter section) {
        writeLine("<head>");
        writeCharsetMeta();
        switch (format) {
            case EPUB -> appendTitle(book, section);
            case HTML -> {
                writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
                if (isRequiredAudio()) {
                    String themeColor = this.session.getSettings().resolveAttribute("ui.pwa", "theme-color");
                    writeLine("<meta name=\"theme-color\" content=\"" + themeColor + "\">");
                }
                appendTitle(book, section);
                writeLine("");
                appendScriptIncludes(getBuffer());
                if (isRequiredAudio()) {
                    writeHeadLinks(getBuffer());
                }
            }
            case APP -> writeViewportMeta();
        }
        if (isCssInline()) {
            writeStyles(document, book);
        } else {
            String sheetName = stylesheetName;
            if (isTimestamped()) {
                // Cache-busting query parameter
                sheetName += "?t=" + System.currentTimeMillis();
            }
            writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sheetName + "\" />");
        }
        if (isEnabled()) {
            appendScripts(getBuffer(), document, book, section);
        }
        writeLine("</head>");
        writeLine("");
    }

    // Maps numbered markers to the base CSS class they share
    private static Map createClassAliases() {
        Map<String, String> aliases = new HashMap<>();
        aliases.put("s1", "s");
        aliases.put("sd1", "sd");
        aliases.put("li1", "li");
        aliases.put("pi1", "pi");
        aliases.put("q1", "q");
        aliases.put("qm1", "qm");
        aliases.put("m1", "m");
        aliases.put("ms1", "ms");
        aliases.put("mt1", "mt");
        aliases.put("mte1", "mte");
        aliases.put("ili1", "ili");
        aliases.put("im1", "im");
        aliases.put("imt1", "imt");
        aliases.put("imte1", "imte");
        aliases.put("io1", "io");
        aliases.put("is1", "is");
        aliases.put("zoli1", "zoli");
        aliases.put("zuli1", "zuli");
        aliases.put("st", "mt2");
        return Collections.unmodifiableMap(aliases);
    }

    private void setListStart(String startAttr, PageState page) {
        int depth = StringUtils.extractNumber(startAttr);
        if (depth == 0) {
            depth = 1;
        }
        int start = StringUtils.extractNumber(page.getHeader());
        List<Integer> starts = page.getLines();
        if (starts.size() >= depth) {
            starts.set(depth - 1, start);
        }
        page.clearHeader();
    }

    private void renderChapterContent(Document document, BookDocument book, StringBuilder sb) {
        Chapter intro = book.getIntroductionSection();
        renderVerseBlocks(intro.getElements(), document, book, intro, sb, intro.getNotes());
    }

    private int countOccurrences(List list, String value) {
        int count = 0;
        for (String item : (List<String>) list) {
            if (item.equals(value)) {
                count++;
            }
        }
        return count;
    }

    private Notes newNotes() {
        resetLabelCounter();
        return new Notes();
    }

    private boolean isIncludedBlock(EnumSet tags) {
        return !tags.contains(MarkerTag.REFERENCE) &&
            !tags.contains(MarkerTag.SECTION_HEADING) &&
            !tags.contains(MarkerTag.ILLUSTRATION) &&
            !tags.contains(MarkerTag.VIDEO);
    }

    private String buildFileName(Document document, LookupOptions options) {
        if (document == null) {
            document = session.getFirstBook();
        }
        String prefix = document.getMetadataProps().firstAvailableValue();
        String base = (StringUtils.isNotEmpty(prefix) ? prefix + "-" : "") + StringUtils.padZeros(chapterIndexOf(document, options.getBookCode()), 2) + "-" +
            options.getBookCode() + "-" + StringUtils.padZeros(options.getChapter(), 3) + ".html";
        if (options.hasVerses()) {
            base += "#v" + options.getStartVerse();
        }
        return base;
    }

    /**
     * The pending text as plain text (see toPlainText); empty when it holds no text to show.
     */
    private String normalizeHeader(String header) {
        return toPlainText(header);
    }

    private void appendParagraph(ElementList elements, StringBuilder sb, Notes page, PageState notes, int index, String type, EnumSet tags, boolean isPara, AnnotationList linkLookup) {
        flushBreak(sb, notes);
        boolean preserveLabels = isVerseAhead(elements, index);
        if (preserveLabels) {
            flushAnnotations(sb, page, notes);
        }
        flushPending(sb, notes);
        String marker = mapTagName(type);
        boolean hasPoetry = tags.contains(MarkerTag.POETRY);
        String base = "m";
        if (hasPoetry || tags.contains(MarkerTag.LIST)) {
            if (numberVerses && notes.hasHeader()) {
                int nextIndex = index + 1;
                if (textAt(elements, nextIndex).equals("v")) {
                    Element verseNum = (Element) elements.get(nextIndex);
                    if (verseNum.getText().length() > 1) {
                        marker = marker + "-vv";
                    } else {
                        marker = marker + "-v";
                    }
                }
            }
            if (!notes.isExpanded()) {
                base = marker;
            }
            if (notes.isWrapping()) {
                marker = base + " top-spacing";
                notes.setWrapping(false);
            } else {
                marker = base;
            }
        } else {
            if (notes.isExpanded() && marker.equals("p")) {
                marker = "m";
            }
            notes.setWrapping(true);
        }
        String content = HtmlBuilder.lineSeparator + formatClass(marker);
        if (notes.hasBuffer()) {
            notes.appendBuffer("</div>");
        }
        content = notes.getBuffer() + content;
        currentClass = marker;
        if (notes.hasHeader()) {
            boolean inlineImage = explanatoryTextBox && !isPara &&
                (type.equals("im") || type.equals("ip"));
            if (inlineImage && !notes.isHidden()) {
                flushBreak(sb, notes);
                openResourceBlock(sb, notes, explanatoryTextCollapsible ? HtmlBuilder.localize("Annotation_Notes") : "", explanatoryTextCollapsible, "study-bible");
            }
            sb.append(content);
            notes.clearBuffer();
            if (notes.getLocator() == NumberFormat.DROP_CAP && !inlineImage && notes.isExpanded()) {
                writeDropCap(sb, notes);
                notes.setSubtitle("");
            }
            String position = normalizeHeader(notes.getHeader());
            if (!StringUtils.isEmpty(position)) {
                if (notes.isSelected() || !elements.hasVersionElement()) {
                    String prefix = notes.getFooter();
                    String number = notes.getCaption();
                    Annotation link = linkLookup.findLinker(prefix);
                    if (notes.getState() == TextLevel.PHRASE_LEVEL) {
                        String id = TextToken.withSuffix(number + prefix, notes.nextLabel());
                        openVerseDiv(sb, id, link, notes);
                    } else {
                        notes.incrementSequence();
                        openVerseDiv(sb, number + prefix + "+" + notes.getSequence(), link, notes);
                    }
                }
            }
            notes.setReady(true);
            if (hasAnnotations(notes.getParent()) && notes.getHeader().contains("\\k")) {
                extractKeywordBlock(notes.getItem(), notes.getHeader(), elements, index);
            }
        } else {
            notes.setBuffer(content);
        }
    }

    private void appendScriptIncludes(StringBuilder sb) {
        appendLine(sb, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/book-names.js'></script>");
        appendLine(sb, "");
        appendLine(sb, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }

    private void appendIndent(StringBuilder sb, PageState notes, boolean sibling) {
        if (notes.isHidden()) {
            sb.append(HtmlBuilder.lineSeparator);
            sb.append(indent());
            sb.append(indent());
            if (sibling) {
                sb.append(indent());
            }
            notes.setHidden(false);
        }
    }

    private ItemTag collectIllustrations(Document document, BookDocument book, Chapter section) {
        ItemTag collected = new ItemTag("illustration");
        if (book != null && section != null) {
            for (Object project : this.session.getSettings().getIllustrationImage()) {
                IconSpec spec = (IconSpec) project;
                if (spec.hasExtras()) {
                    for (Object item : spec.getExtras()) {
                        if (isLinkToChapter(document, book, section, (Placement) item)) {
                            collected.add(spec);
                        }
                    }
                }
            }
        }
        return collected;
    }

    private boolean hasAnnotations(BookDocument book) {
        return book != null && book.isGlossary();
    }

    /**
     * When showScriptureRefs is off, links are converted directly. Otherwise each link match is
     * rendered with its own chapter separator and range dash.
     */
    private String replaceLinks(String text, Notes page, Document document, BookDocument book) {
        if (!showScriptureRefs) {
            return convertLinks(text);
        }
        String savedBaseHref = chapterVerseSeparator;
        setChapterSeparator(chapterSeparatorFor(text, savedBaseHref));
        Matcher matcher = getTargetLinkPattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String linkBook = matcher.group(2);
            String rawAttributes = matcher.group(3);
            Attributes2 attrs = new Attributes2(rawAttributes, "link-href");
            String href = attrs.getValue("link-href");
            String linkText = StringUtils.isNotEmpty(href) ? href : linkBook;
            if (!StringUtils.isNotEmpty(href)) linkBook = null;
            String effectiveBaseHref = chapterVerseSeparator;
            String originalBookName = secondaryRangeSeparator;
            if (StringUtils.isNotEmpty(href)) {
                setChapterSeparator(":");
                setSecondaryRangeDash("-");
            } else {
                setChapterSeparator(chapterSeparatorFor(linkText, effectiveBaseHref));
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(applyLinks(linkText, page, document, book, linkBook)));
            setChapterSeparator(effectiveBaseHref);
            setSecondaryRangeDash(originalBookName);
        }
        matcher.appendTail(buffer);
        String result = buffer.toString();
        setChapterSeparator(savedBaseHref);
        return result;
    }

    private String convertWithContext(String text, String context, Notes page) {
        anchors = page;
        return renderLinks(text, context);
    }

    private boolean hasRightToLeftMark(String text) {
        return text.contains("\u200F");
    }

    private void appendScripts(StringBuilder sb, Document document, BookDocument book, Chapter section) {
        appendLine(sb, "");
        boolean hasHls = section != null && section.getNotes().getRecords().isAvailable();
        if ((htmlOptions != null && htmlOptions.isAvailable()) || hasHls) {
            appendLine(sb, "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }
        openScript(sb);
        appendLine(sb,"");
        switch (format) {
            case HTML -> {
                if (book != null && section != null) {
                    appendAudioScript(sb, book, section);
                    appendLine(sb, "$(document).ready(function() {");
                    writeAudioScript(sb, book);
                    writeNotesSection(sb, document, section.getNotes());
                    appendLine(sb, "});");
                    int chapterIndex = chapterIndexOf(document, book.getBookCode());
                    appendChapterList(sb, document, book, chapterIndex, document.getMetadataProps().firstAvailableValue());
                }
            }
            case APP -> appendMenuScripts(sb);
        }
        appendLine(sb, "");
        closeScript(sb);
    }

    private void appendBlockEnd(StringBuilder sb, Notes page, PageState notes) {
        if (notes.isLocked()) {
            notes.setLocked(false);
            flushAnnotations(sb, page, notes);
            if (notes.isScrollable()) {
                flushPending(sb, notes);
                renderVerseByVerse(sb, page, notes);
                closeDivInto(sb);
                int level = notes.getLevel();
                notes.setLevel(level % 2 + 1);
            } else if (notes.isCompact()) {
                flushPending(sb, notes);
            }
            boolean pending = notes.isActive();
            if (appendMatchingParts(InsertPosition.AFTER, sb, page, notes) && pending) {
                appendDivStart(sb, "p");
                notes.setReady(true);
            }
        }
    }

    private String stripDoubleSlashes(String text) {
        return text.replace(" // ", " ").replace(" //", " ");
    }

    private boolean isHorizontalRule(String text) {
        if (!StringUtils.isNotEmpty(text)) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() <= 2) {
            return false;
        }
        return StringUtils.consistsOf(trimmed, '-') ||
            StringUtils.consistsOf(trimmed, '*') ||
            StringUtils.consistsOf(trimmed, '_');
    }

    // Emits the Popcorn.js cue list for the audio of the current section
    private void appendAudioScript(StringBuilder sb, BookDocument book, Chapter section) {
        VerseList verses = findSection(book, section);
        if (verses != null && !verses.isEmpty()) {
            appendLine(sb, "// Audio");
            appendLine(sb, "$(window).load(function() {");
            appendLine(sb, "");
            appendLine(sb, "var pop = Popcorn(\"#audio\");");
            appendLine(sb, "");
            appendLine(sb,"var timings = [");
            audioStart = -1;
            int count = 0;
            audioEnd = 0;
            boolean singlePicture = book.isSingleFilePicture();
            for (Object item : verses) {
                TextToken verse = (TextToken) item;
                if (singlePicture && verse.getChapterNumber() != section.getOffset()) {
                    continue;
                }
                int start = verse.getStartOffset();
                int end = verse.getEndOffset() > verse.getStartOffset() ?
                    Math.max(verse.getEndOffset() - 250, verse.getStartOffset()) :
                    verse.getStartOffset() + 10_000;
                if (singlePicture) {
                    if (audioStart < 0) {
                        audioStart = start;
                    }
                    audioEnd = end;
                }
                String startString = formatSeconds(start);
                String endString = formatSeconds(end);
                String line = "    { label: \"" + toHtmlId(verse.getLabel()) + "\", " +
                    "start: " + startString + ", end: " + endString + " }";
                count++;
                if (count < verses.size()) {
                    line += ",";
                }
                appendLine(sb, line);
            }
            appendLine(sb, "];");
            appendLine(sb, "");
            appendLine(sb, "initAudioTimings(pop, timings);");
            appendLine(sb, "});");
            appendLine(sb, "");
        }
    }

    private String applyRubyGloss(String text) {
        if (!text.contains("\\rb") && !text.contains("\\+rb")) {
            return text;
        }
        Matcher matcher = getRubyPattern().matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            String replacement = matcher.group(3) != null ? matcher.group(3) : "";
            Attributes2 attrs = new Attributes2(matcher.group(5), "gloss");
            if (attrs.hasAttribute("gloss")) {
                String glossValue = attrs.getValue("gloss");
                StringBuilder ruby = new StringBuilder();
                if (glossValue.contains(":")) {
                    List<String> glosses = StringUtils.splitOn(glossValue, ':');
                    ruby.append("<ruby>");
                    for (int i = 0; i < replacement.length(); i++) {
                        ruby.append(replacement.charAt(i));
                        if (i < glosses.size()) {
                            String g = glosses.get(i);
                            ruby.append("<rp>(</rp>")
                                .append("<rt>").append(g).append("</rt>")
                                .append("<rp>)</rp>");
                        }
                    }
                } else {
                    ruby.append("<ruby>");
                    ruby.append(replacement)
                        .append("<rp>(</rp>")
                        .append("<rt>").append(glossValue).append("</rt>")
                        .append("<rp>)</rp>");
                }
                ruby.append("</ruby>");
                replacement = ruby.toString();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private void flushPending(StringBuilder sb, PageState notes) {
        if (notes.isActive()) {
            closeDivInto(sb);
            notes.setReady(false);
        }
    }

    private void flushBreak(StringBuilder sb, PageState notes) {
        if (notes.isDirty()) {
            closeDivInto(sb);
            notes.setDirty(false);
        }
    }

    private String processText(String text, Notes page, Document document, BookDocument book) {
        return applyLinks(text, page, document, book, null);
    }

    private String langAttribute(Document document, BookDocument book) {
        String lang;
        if (!book.getPageLayout().isEmpty()) {
            lang = book.getPageLayout().getLanguageCode();
        } else {
            if (!document.getDefaultTextStyle().isEmpty()) {
                lang = document.getDefaultTextStyle().getLanguageCode();
            } else {
                lang = "";
            }
        }

        if (StringUtils.isNotEmpty(lang)) {
            lang = " lang=\"" + lang + "\"";
        } else {
            lang = "";
        }
        return lang;
    }

    private boolean isWordChar(char c) {
        int type = Character.getType(c);
        return Character.isLetterOrDigit(c) ||
            type == Character.NON_SPACING_MARK ||
            type == Character.COMBINING_SPACING_MARK ||
            c == '\'' ||
            c == '\u2019' ||
            c == '-';
    }

    private String launchIconName() {
        String theme = session.getSettings().isDarkTheme() ?
            "ic_launch_24_white.png" : "ic_launch_24_black.png";
        return iconUrl(theme);
    }

    private void appendFadeScript(StringBuilder sb) {
        appendLine(sb, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(sb, "");
        appendLine(sb, "    var steps = time_elapsed / 50;");
        appendLine(sb, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        appendLine(sb, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        appendLine(sb, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        appendLine(sb, "");
        appendLine(sb, "    var currentcolor = startcolor;");
        appendLine(sb, "    var displaycolor = [0,0,0];");
        appendLine(sb, "    var stepcount = 0;");
        appendLine(sb, "");
        appendLine(sb, "    var timer = setInterval(function(){");
        appendLine(sb, "\t    currentcolor[0] -= red_change;");
        appendLine(sb, "\t    currentcolor[1] -= green_change;");
        appendLine(sb, "\t    currentcolor[2] -= blue_change;");
        appendLine(sb, "");
        appendLine(sb, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        appendLine(sb, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        appendLine(sb, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        appendLine(sb, "");
        appendLine(sb, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        appendLine(sb, "\t    stepcount += 1;");
        appendLine(sb, "\t    if (stepcount >= steps) {");
        appendLine(sb, "\t        element.style.backgroundColor = finalcolor;");
        appendLine(sb, "\t        clearInterval(timer);");
        appendLine(sb, "\t    }");
        appendLine(sb, "\t}, 50);");
        appendLine(sb, "}");
    }

    private void appendCollapsibleScript(StringBuilder sb) {
        appendLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
        appendLine(sb, "var i;");
        appendLine(sb, "");
        appendLine(sb, "for (i = 0; i < coll.length; i++) {");
        appendLine(sb, "    coll[i].addEventListener(\"click\", function() {");
        appendLine(sb, "        this.classList.toggle(\"active\");");
        appendLine(sb, "        var content = this.nextElementSibling;");
        appendLine(sb, "        if (content.style.maxHeight) {");
        appendLine(sb, "            content.style.maxHeight = null;");
        appendLine(sb, "        } else {");
        appendLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
        appendLine(sb, "        }");
        appendLine(sb, "    });");
        appendLine(sb, "}");
    }

    private boolean isValid(String verse) {
        return true;
    }

    private String getFloatClass() {
        return isRightToLeft() ? "float-left" : "float-right";
    }

    private boolean isInlineAllowed(Element e, EnumSet tags) {
        String type = StringUtils.normalizeMarker(e.getType());
        return e.hasValue() && !tags.contains(MarkerTag.SECTION_HEADING) &&
            !type.equals("qa") &&
            !type.equals("qd") &&
            !type.equals("sp") &&
            !type.equals("d");
    }

   private String applyLinks(String parserSeparator, Notes pendingNotes, Document projectFile, BookDocument singleBook, String postprocessLink) {
      String ret = parserSeparator;

      // Runs only when showScriptureRefs is set, notes are present and the text is not blank; otherwise
      // the text comes back unchanged.
      if (showScriptureRefs && pendingNotes != null && !StringUtils.isBlank(parserSeparator)) {
         String prevHref = chapterVerseSeparator;
         setChapterSeparator(chapterSeparatorFor(parserSeparator, chapterVerseSeparator));

         // Linkify full book names
         Pattern pattern = buildBookPattern(projectFile);

         ReferenceCollector munger = new ReferenceCollector();
         munger.setResolveLater(true);
         parserSeparator = resolveReferences(pattern, parserSeparator, pendingNotes, munger, projectFile, singleBook, postprocessLink);

         if (munger.hasUnresolved()) {
            parserSeparator = applyReferencePatterns(pendingNotes, projectFile, singleBook, postprocessLink, parserSeparator, munger);
         }

         setChapterSeparator(prevHref);
         ret = parserSeparator;
      }

      return ret;
   }

   public static String formatIndex(Document projectFile, BookDocument singleBook, int i) {
      return projectFile.getStyleValue(singleBook, String.format(Locale.US, "%d", i));
   }

   private int getMaxDepth() {
      return 3;
   }

   private void writeAudioScript(StringBuilder sb, BookDocument singleBook) {
      if (audioStart <= 0 && !BookDocument.isSingleFilePictureDocument(singleBook)) {
         return;
      }

      appendLine(sb, "// Audio start and stop times");
      appendLine(sb, "var startTime = " + formatSeconds(this.audioStart) + ";");
      appendLine(sb, "var stopTime  = " + formatSeconds(this.audioEnd) + ";");
      appendLine(sb, "");
      appendLine(sb, "var audio = document.getElementById(\"audio\");");
      appendLine(sb, "audio.addEventListener('canplaythrough', function() {");
      appendLine(sb, "   if (this.currentTime < startTime) {");
      appendLine(sb, "      this.currentTime = startTime;");
      appendLine(sb, "   }");
      appendLine(sb, "});");
      appendLine(sb, "");
      appendLine(sb, "audio.addEventListener('timeupdate', function() {");
      appendLine(sb, "   if (this.currentTime > stopTime) {");
      appendLine(sb, "      this.pause();");
      appendLine(sb, "      this.currentTime = startTime;");
      appendLine(sb, "   }");
      appendLine(sb, "});");
      appendLine(sb, "");
   }

   // Escapes regex metacharacters in the book names
   private void escapeSearchTerm() {
      bookNames = bookNames.replace("\\", "\\\\");
      bookNames = bookNames.replace("+", "\\+");
      bookNames = bookNames.replace(".", "\\.");
      bookNames = bookNames.replace("?", "\\?");
      bookNames = bookNames.replace("*", "\\*");
      bookNames = bookNames.replace("^", "\\^");
      bookNames = bookNames.replace("$", "\\$");
      bookNames = bookNames.replace("(", "\\(");
      bookNames = bookNames.replace(")", "\\)");
      bookNames = bookNames.replace("[", "\\[");
      bookNames = bookNames.replace("]", "\\]");
   }

   private String textAt(ElementList elements, int idx) {
      return (elements == null || idx >= elements.size()) ? "" : elements.get(idx).getType();
   }

   private boolean hasNotes() {
      return isAppFormat();
   }

   private String resolveReferences(Pattern pattern, String line, Notes pendingNotes, ReferenceCollector munger, Document projectFile, BookDocument singleBook, String postprocessLink) {
      Matcher matcher = pattern.matcher(line);
      StringBuffer sb = new StringBuffer(line.length());
      String currentBook = (singleBook != null ? singleBook.getBookCode() : "");

      while (matcher.find()) {
         boolean isNumber = StringUtils.isNumeric(matcher.group(0));
         String sourceBook = matcher.group(2);
         // Book in effect before this match, restored when no link is made
         String href = null;

         if (!isNumber) {
            if (StringUtils.isNotEmpty(sourceBook)) {
               currentBook = projectFile.findEntryIdByName(sourceBook);

               if (currentBook == null && StringUtils.isNotEmpty(postprocessLink) && projectFile.hasEntry(sourceBook)) {
                  currentBook = sourceBook;
               }

               if (!munger.ignoresUnresolved()) {
                  if (projectFile.countEntriesEndingWith(sourceBook) > 1) {
                     currentBook = null;
                  }

                  if (currentBook == null) {
                     munger.getUnresolvedBooks().add(sourceBook);
                  }
               }
            }
            else if (munger.usesCurrentBook()) {
               href = currentBook;
               sourceBook = "";
            }
            else {
               href = currentBook;
               currentBook = null;
            }
         }
         else {
            href = currentBook;
            currentBook = null;
         }

         if (currentBook != null) {
            String bookPart = (StringUtils.isEmpty(sourceBook) ? "" : sourceBook + " ");
            String lead = StringUtils.nullToEmpty(matcher.group(1));
            String trail = StringUtils.nullToEmpty(matcher.group(13));
            String result;

            // Group 3 is a full range such as chapter:verse-chapter:verse. The shown text is
            // rebuilt with chapterVerseSeparator between chapter and verse, so it uses the current separator.
            if (matcher.group(3) != null) {
               // Chapter, separator, verse, range token, chapter to, separator, verse to
               String group4 = matcher.group(4);
               String group5 = matcher.group(5);
               String group6 = matcher.group(6);
               String group7 = matcher.group(7);
               String group8 = matcher.group(8);

               int chapterInt = StringUtils.toInt(group4);
               int chapterToInt = StringUtils.toInt(group7);

               LookupOptions ref = new LookupOptions(currentBook, chapterInt, group5);
               ref.setEndChapter(chapterToInt);
               ref.setEndVerse(group8);
               munger.add(ref);
               String innerHtml = lead + bookPart + group4 + this.chapterVerseSeparator + group5 + group6 + group7 + this.chapterVerseSeparator + group8 + trail;
               result = buildLink(linkFor(projectFile, ref, pendingNotes), innerHtml, postprocessLink);
            }
            else if (matcher.group(9) != null) {
               String chapter = matcher.group(10);
               int chapterInt = TextNormalizer.toInteger(chapter);

               String separator = StringUtils.nullToEmpty(matcher.group(11));

               // A non-breaking hyphen counts as "-" when secondaryRangeSeparator is "-".
               if (separator.equals("\u2011") && secondaryRangeSeparator.equals("-")) {
                  separator = "-";
               }

               String group12 = matcher.group(12);

               int bookType = BookTypes.getChapterCount(currentBook);

               // Single-chapter book: the number is a verse
               if (bookType == 1) {
                  // With chapter count 1, "3" becomes chapter 1 verse 3. "3-5" keeps "3-5" as the
                  // verse when the separator equals secondaryRangeSeparator. Any other separator keeps
                  // only group 12.
                  if (group12 != null) {
                     if (separator.equals(secondaryRangeSeparator)) {
                        chapter += separator + group12;
                     }
                     else {
                        chapter = group12;
                     }
                  }

                  group12 = chapter;
                  chapter = "";

                  chapterInt = 1;
               }

               if (group12 == null) {
                  LookupOptions ref = new LookupOptions(currentBook, chapterInt, "");
                  munger.add(ref);
                  result = buildLink(linkFor(projectFile, ref, pendingNotes), lead + bookPart + chapter + trail, postprocessLink);
               }
               else if (separator.equals(chapterRangeSeparator) && bookType > 1) {
                  result = linkifyReferences(line, pendingNotes, munger, projectFile, postprocessLink, currentBook, bookPart, lead, trail, chapter + chapterRangeSeparator + group12);
               }
               else if (separator.equals(this.chapterVerseSeparator) || bookType == 1) {
                  result = renderMatchedRefs(line, pendingNotes, munger, projectFile, postprocessLink, currentBook, bookPart, lead, trail, chapter, chapterInt, group12);
               }
               else {
                  result = matcher.group(9);
               }
            }
            else {
               result = "";
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(result));
         }
         else {
            if (isNumber && StringUtils.isNotEmpty(href)) {
               String group0 = matcher.group(0);
               int verseInt = StringUtils.extractInt(group0);

               if (verseInt <= BookTypes.getChapterCount(href)) {
                  LookupOptions ref = new LookupOptions(href, verseInt, "");
                  munger.add(ref);
                  String encloser = "" + verseInt;
                  encloser = buildLink(linkFor(projectFile, ref, pendingNotes), encloser, postprocessLink);

                  matcher.appendReplacement(sb, Matcher.quoteReplacement(encloser));
               }
               else if (StringUtils.isNotEmpty(postprocessLink)) {
                  matcher.appendReplacement(sb, Matcher.quoteReplacement(postprocessLink));
               }
               else {
                  matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
               }
            }
            else if (StringUtils.isNotEmpty(postprocessLink)) {
               matcher.appendReplacement(sb, Matcher.quoteReplacement(postprocessLink));
            }
            else {
               matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
            }

            currentBook = href;
         }
      }

      matcher.appendTail(sb);
      return sb.toString();
   }

   private String renderCrossRefText(ExtraChapter xref, Notes pendingNotes, Document projectFile, PageState outState) {
      return renderAnnotatedText(xref, pendingNotes, projectFile, buildCrossRefPattern(), "xt", outState);
   }

   private EnumSet parseStyleFlags(String style) {
      EnumSet ret = EnumSet.noneOf(MarkerTag.class);

      UsfmMarker bookStyle = getBookSettings().findMarker(style);
      if (bookStyle == null && style.startsWith("p_")) {
         ret.add(MarkerTag.PARAGRAPH);
         return ret;
      }

      ret = UsfmMarker.categoriesOf(bookStyle);
      return ret;
   }

   private boolean isEnabled() {
      return enabled;
   }

   private boolean shouldShowImages(BookDocument singleBook) {
      MediaDisplayMode displayMode = MediaDisplayMode.fromValue(getStringOption("display-images-in-bible-text", MediaDisplayMode.NORMAL.getValue()));
      return (!BookDocument.isPsalmsDocument(singleBook) || displayMode != MediaDisplayMode.HIDDEN);
   }

   private void writeStudyBibleNote(StringBuilder sb, Notes pendingNotes, PageState outState, Element el) {
      flushBreak(sb, outState);
      flushPending(sb, outState);

      if (el instanceof StudyNote) {
         StudyNote note = (StudyNote) el;
         Document projectFile = outState.getItem();

         boolean collapsibleNotes = projectFile.getSettings().getBoolean("study-bible-sidebars-collapsible");

         String header = (note.hasTitle() ? note.getTitle() : "...");

         if (!collapsibleNotes) {
            header = "";
         }

         openResourceBlock(sb, outState, header, collapsibleNotes, "study-bible");

         renderVerseBlocks(note.getContent(), outState.getItem(), outState.getParent(), null, sb, pendingNotes);

         appendIndent(sb, outState, collapsibleNotes);
      }

      outState.setEnabled(true);
      outState.clearHeader();
   }

   private void writeNotesSection(StringBuilder sb, Document projectFile, Notes pendingNotes) {
      boolean hasSpine = pendingNotes.hasFootnotes() || pendingNotes.hasCrossReferences() || pendingNotes.hasEndnotes();

      if (hasSpine) {
         appendLine(sb, "");
         appendLine(sb, "// Footnotes and Cross-references");
      }

      if (pendingNotes.hasFootnotes()) {
         writeFootnoteJs(sb, projectFile, pendingNotes.getFootnotes(), "footnotes", "F");
      }
      if (pendingNotes.hasEndnotes()) {
         writeFootnoteJs(sb, projectFile, pendingNotes.getEndnotes(), "footnotes", "E");
      }
      if (pendingNotes.hasCrossReferences()) {
         writeFootnoteJs(sb, projectFile, pendingNotes.getCrossReferences(), "crossrefs", "X");
      }

      if (pendingNotes.hasGlossaryEntries()) {
         appendLine(sb, "");
         appendLine(sb, "// Glossary entries");
         writeFootnoteJs(sb, projectFile, pendingNotes.getGlossaryEntries(), "glossary", "G");
      }
   }

   private String renderFootnoteText(Appendix footnote, Notes pendingNotes, Document projectFile, PageState outState) {
      return renderAnnotatedText(footnote, pendingNotes, projectFile, getFootnotePattern(), "ft", outState);
   }

   private MarkerMap getBookSettings() {
      return session.getSettings().getMarkerMap();
   }

   private boolean isPositionVisible(InsertPosition position, VerseRange referencedVerses, LookupOptions ref) {
      boolean rendered = false;

      switch (position) {
         case BEFORE:
         case AFTER:
            rendered = (referencedVerses.contains(ref.getStartVerse()));
            break;
         case TOP:
         case BOTTOM:
            rendered = true;
            break;
      }

      return rendered;
   }

   private String expandVerseNumbers(String parserSeparator, PageState outState) {
      if (parserSeparator.contains("\\v")) {
         Matcher matcher = compilePattern("\\\\v (\\d+(-\\d+)?)").matcher(parserSeparator);
         StringBuffer sb = new StringBuffer(parserSeparator.length());
         while (matcher.find()) {
            String range = matcher.group(1);
            StringBuilder marker = new StringBuilder();
            appendVerseNumber(range, marker, outState);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(marker.toString()));
         }
         matcher.appendTail(sb);
         parserSeparator = sb.toString();
      }
      return parserSeparator;
   }

   private void writePlanProgressScript(StringBuilder sb) {
      if (session.hasPaneSettings()) {
         appendLine(sb, "var els = document.getElementsByClassName(\"plan-progress-button\");");
         appendLine(sb, "var i;");
         appendLine(sb, "");
         appendLine(sb, "for (i = 0; i < els.length; i++) {");
         appendLine(sb, "    els[i].addEventListener(\"click\", function(e) {");
         appendLine(sb, "        var target = e.target;");
         appendLine(sb, "        while (target.id == '') { target = target.parentNode; }");
         appendLine(sb, "        window.location.href = target.id;");
         appendLine(sb, "    });");
         appendLine(sb, "}");
         appendLine(sb, "");
         appendLine(sb, "function hidePlanProgressBlock() {");
         appendLine(sb, "    var el = document.getElementById(\"plan-progress\");");
         appendLine(sb, "    el.style.display = \"none\";");
         appendLine(sb, "}");
      }
   }

   private String renderAnnotatedText(DocumentItem item, Notes pendingNotes, Document projectFile, Pattern pattern, String spineType, PageState outState) {
      String line = item.getText();
      Matcher matcher = pattern.matcher(line);
      StringBuffer sb = new StringBuffer(line.length());
      compactMode = false;
      Document prevBookContext = bookContext;

      bookContext = projectFile;

      readOptions(projectFile, null);

      sb.append(openParagraph("footnote-p"));
      String prevCode = "";

      while (matcher.find()) {
         String code = matcher.group(1);
         String fragment = matcher.group(2);

         if (code.endsWith("*")) {
            // Closing tag
            code = spineType;
         }
         else {
            // Opening tag
            if (fragment.startsWith(" ") || fragment.startsWith("\u00a0")) {
               fragment = fragment.substring(1);
            }

            if (code.equals("xt") || code.equals("+xt")) {
               // Source reference in a footnote or cross reference
               fragment = "\\xt " + fragment + "\\xt*";
               String prevHref = chapterVerseSeparator;
               setChapterSeparator(chapterSeparatorFor(fragment, chapterVerseSeparator));

               Matcher linkMatcher = getTargetLinkPattern().matcher(fragment);
               StringBuffer sb2 = new StringBuffer(fragment.length());

               while (linkMatcher.find()) {
                  String link = linkMatcher.group(2);
                  String group3 = linkMatcher.group(3);
                  Attributes2 markTag = new Attributes2(group3, "link-href");
                  String attr = markTag.getValue("link-href");

                  String postprocessLink = (StringUtils.isNotEmpty(attr) ? attr : link);

                  if (!StringUtils.isNotEmpty(attr)) {
                     link = null;
                  }

                  String prevHref2 = chapterVerseSeparator;
                  String prevBookName = secondaryRangeSeparator;

                  if (StringUtils.isNotEmpty(attr)) {
                     setChapterSeparator(":");
                     setSecondaryRangeDash("-");
                  }
                  else {
                     setChapterSeparator(chapterSeparatorFor(postprocessLink, chapterVerseSeparator));
                  }

                  linkMatcher.appendReplacement(sb2, Matcher.quoteReplacement(applyLinks(postprocessLink, pendingNotes, projectFile, item.getBook(), link)));

                  setChapterSeparator(prevHref2);
                  setSecondaryRangeDash(prevBookName);
               }

               linkMatcher.appendTail(sb2);
               fragment = sb2.toString();

               compactMode = true;
               setChapterSeparator(prevHref);
            }
            else {
               fragment = expandMarkup(projectFile, currentReference, fragment, pendingNotes, outState);
            }
         }

         String value;

         if (code.equals("fp")) {
            value = closeParagraph() + openParagraph("footnote-p") + styledText(prevCode, fragment);
         }
         else {
            value = styledText(code, fragment);
            prevCode = code;
         }

         matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
      }

      matcher.appendTail(sb);
      sb.append(closeParagraph());

      bookContext = prevBookContext;
      return sb.toString();
   }

   private LookupOptions resolveLink(BookDocument singleBook, Chapter chapter, Binding binding, String verse) {
      LookupOptions ret = new LookupOptions(singleBook.getBookCode(), chapter.getOffset(), verse);

      LookupOptions check = null;

      if (singleBook.hasSortKeys()) {
         check = singleBook.getSortKeys().toStandard(ret);

         if (check != null) {
            ret = check;
         }
      }

      if (binding.getBook().hasSortKeys()) {
         return binding.getBook().getSortKeys().fromStandard(ret);
      }

      return check;
   }

   private void writeTableRow(ElementList elements, StringBuilder sb, Notes pendingNotes, int idx, PageState outState) {
      flushBreak(sb, outState);
      flushPending(sb, outState);

      // A table opens only at the first row of a run; inTable carries across calls.
      if (!inTable) {
         sb.append(HtmlBuilder.lineSeparator);
         sb.append(HtmlBuilder.lineSeparator);
         sb.append("<table cellpadding=\"5\">");
         sb.append(HtmlBuilder.lineSeparator);
         inTable = true;
      }

      sb.append("<tr>");

      Matcher matcher = compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)").matcher(outState.getHeader());
      StringBuffer sb2 = new StringBuffer(outState.getHeader().length());

      while (matcher.find()) {
         String tag = matcher.group(1);

         int colStart = 1;
         int colEnd = 1;

         // First column
         if (StringUtils.isNotEmpty(matcher.group(2))) {
            colStart = StringUtils.extractInt(matcher.group(2));
         }

         // Last column
         if (StringUtils.isNotEmpty(matcher.group(3))) {
            colEnd = StringUtils.extractInt(matcher.group(3));
         }
         else {
            colEnd = colStart;
         }

         String group4 = matcher.group(4).trim();
         String group4B = expandVerseNumbers(expandMarkup(outState.getItem(), outState.getParent(), group4, pendingNotes, outState), outState);

         String group5;
         if (shouldParseReferences(outState)) {
            group5 = processText(group4B, pendingNotes, outState.getItem(), outState.getParent());
         }
         else {
            group5 = group4B;
         }

         String prefix = "";
         if (colEnd > colStart) {
            prefix = " colspan=\"" + (colEnd - colStart + 1) + "\"";
            tag = tag.substring(0, tag.indexOf('-'));
         }

         matcher.appendReplacement(sb2, Matcher.quoteReplacement("<td class=\"" + tag + "\"" + prefix + ">" + group5 + "</td>"));
      }

      matcher.appendTail(sb2);
      sb.append(sb2);

      sb.append("</tr>");
      sb.append(HtmlBuilder.lineSeparator);

      Element nextEl = (idx < elements.size() - 1 ? elements.get(idx + 1) : null);

      if (nextEl == null || !nextEl.getType().equals("tr")) {
         sb.append("</table>");
         sb.append(HtmlBuilder.lineSeparator);
         inTable = false;
      }

      outState.setEnabled(true);
      outState.clearHeader();
   }

   private void writeSelectionScript(StringBuilder sb) {
      appendClickScript(sb);
      appendSelectionScript(sb);

      appendLine(sb, "els = document.getElementsByTagName('div');");
      appendLine(sb, "");
      appendLine(sb, "for (var i = 0; i < els.length; i++) {");
      appendLine(sb, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
      appendLine(sb, "        els[i].addEventListener('click', onClickText, false);");
      appendLine(sb, "    }");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function modifyClassOfElements(id, clsName, select) {");
      appendLine(sb, "    modifyClassOfElement(id, clsName, select);");
      appendLine(sb, "");
      appendLine(sb, "    for (var i = 97; i <= 122; i++) {");
      appendLine(sb, "        var letter = String.fromCharCode(i);");
      appendLine(sb, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
      appendLine(sb, "    }");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function modifyClassOfElement(id, clsName, select) {");
      appendLine(sb, "    var found = false;");
      appendLine(sb, "    var i = 0;");
      appendLine(sb, "    var el = document.getElementById(id);");
      appendLine(sb, "");
      appendLine(sb, "    while (el) {");
      appendLine(sb, "        if (select) {");
      appendLine(sb, "            if (el.className.indexOf(clsName) < 0) {");
      appendLine(sb, "                el.className = clsName + ' ' + el.className;");
      appendLine(sb, "            }");
      appendLine(sb, "        }");
      appendLine(sb, "        else {");
      appendLine(sb, "            el.className = el.className.replace(clsName, '');");
      appendLine(sb, "        }");
      appendLine(sb, "        i++;");
      appendLine(sb, "        el = document.getElementById(id + '+' + i);");
      appendLine(sb, "        found = true;");
      appendLine(sb, "    }");
      appendLine(sb, "");
      appendLine(sb, "    return found;");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function isSelectableText(target) {");
      appendLine(sb, "    return (target.className.indexOf('seltxt') >= 0);");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function isClickable(target) {");
      appendLine(sb, "    return (target.tagName == 'A');");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function selectElements(id) {");
      appendLine(sb, "    modifyClassOfElements(id, 'selected', true);");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function deselectElements(id) {");
      appendLine(sb, "    modifyClassOfElements(id, 'selected', false);");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function deselectAllElements() {");
      appendLine(sb, "    var els = document.getElementsByTagName('div');");
      appendLine(sb, "    for (var i = 0; i < els.length; i++) {");
      appendLine(sb, "        if (els[i].id != '') {");
      appendLine(sb, "            els[i].className = els[i].className.replace('selected', '');");
      appendLine(sb, "        }");
      appendLine(sb, "    }");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function highlightElements(id, penIndex) {");
      appendLine(sb, "    var styleName = 'hlp' + penIndex;");
      appendLine(sb, "    modifyClassOfElements(id, styleName, true);");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function removeHighlightingFromElements(id) {");
      appendLine(sb, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
      appendLine(sb, "        var styleName = 'hlp' + penIndex;");
      appendLine(sb, "        modifyClassOfElements(id, styleName, false);");
      appendLine(sb, "    }");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function removeIdSuffixes(id) {");
      appendLine(sb, "    if (id.indexOf('+') > 0) {");
      appendLine(sb, "        id = id.substring(0, id.indexOf('+'));");
      appendLine(sb, "    }");
      appendLine(sb, "");
      appendLine(sb, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
      appendLine(sb, "    if (num) {");
      appendLine(sb, "        id = id.substring(0, id.indexOf(num) + num.length);");
      appendLine(sb, "    }");
      appendLine(sb, "");
      appendLine(sb, "    return id;");
      appendLine(sb, "}");
      appendLine(sb, "");

      String src = bookmarkIconUrl();
      appendLine(sb, "function addBookmark(sectionId, linkIndex) {");
      appendLine(sb, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
      appendLine(sb, "    var bookmarkSpan = document.createElement('span');");
      appendLine(sb, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
      appendLine(sb, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"" + src + "\" class=\"annotation-bookmark\"/>' + '</a>';");
      appendLine(sb, "    parentElement.appendChild(bookmarkSpan);");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function removeBookmark(index) {");
      appendLine(sb, "    var el = document.getElementById('bookmark' + index);");
      appendLine(sb, "    el.parentNode.removeChild(el);");
      appendLine(sb, "}");
      appendLine(sb, "");

   }

	public static class LengthComparator implements Comparator
	{
		public int compareLengths(String one, String two)
		{
			if (one.length() > two.length())
			{
				return -1;
			}
			else if (one.length() < two.length())
			{
				return 1;
			}
			// don't require any special sorting for equals strings
			return 0;
		}

		@Override
		public int compare(Object one, Object two)
		{
			return compareLengths((String)one, (String)two);
		}
	}
	
	private String applyReferencePatterns(Notes renderState, Document document, BookDocument bookDoc, String bookId, String newText, ReferenceCollector collector)
	{
		StringUtils.removeDuplicates(collector.getUnresolvedBooks());
		collector.setParsing(true);
		LengthComparator comparator = new LengthComparator();
		Iterator iterator = collector.getUnresolvedBooks().iterator();
		String text = newText;
		while (iterator.hasNext())
		{
			List names = document.findSuffixMatches((String)iterator.next());
			Collections.sort(names, comparator);
			Iterator nameIterator = names.iterator();
			int index = 0;
			while (nameIterator.hasNext())
			{
				String name = (String)nameIterator.next();
				name = name.replace(".", "\\.") + "|\\w";
				Pattern p = buildReferencePattern(name, document);
				collector.setLastName(index == names.size() - 1);
				text = resolveReferences(p, text, renderState, collector, document, bookDoc, bookId);
				index++;
			}
		}
		return text;
	}
	
	private void appendVideoScript(StringBuilder out)
	{
		appendLine(out, "function playOnlineVideo(id, url) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    var htmlVideo = \"\";");
		appendLine(out, "    if (url.includes(\".m3u8\")) {");
		appendLine(out, "        var videoId = \"video-\" + Date.now();");
		appendLine(out, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
		appendLine(out, "        el.innerHTML = htmlVideo;");
		appendLine(out, "        var video = document.getElementById(videoId);");
		appendLine(out, "        if (Hls.isSupported()) {");
		appendLine(out, "            var hls = new Hls();");
		appendLine(out, "            hls.loadSource(url);");
		appendLine(out, "            hls.attachMedia(video);");
		appendLine(out, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
		appendLine(out, "        }");
		appendLine(out, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
		appendLine(out, "            video.src = url;");
		appendLine(out, "            video.addEventListener(\"canplay\", function() { video.play(); });");
		appendLine(out, "        }");
		appendLine(out, "    } else {");
		appendLine(out, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
		appendLine(out, "            \"frameborder=\\\"0\\\" \" +");
		appendLine(out, "            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
		appendLine(out, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
		appendLine(out, "        el.innerHTML = htmlVideo;");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function playVideoFile(id, filename) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    var htmlVideo = \"<video controls autoplay>\";");
		appendLine(out, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
		appendLine(out, "    htmlVideo = htmlVideo + \"</video>\";");
		appendLine(out, "    el.innerHTML = htmlVideo;");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function resetVideo(id, url) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    el.innerHTML = \"\";");
		appendLine(out, "}");
	}
	
	private String formatSeconds(int milliseconds)
	{
		double decimal = (double)milliseconds / 1000;
		String text = decimalFormat.format(decimal);
		return text.replace(',','.');
	}
	
	private String getVerseSpacing()
	{
		return styledSpan("vsp", spaceEntity);
	}
	
	private boolean isImageFile(String name)
	{
		String fileType = StringUtils.getExtension(name);
		return fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg");
	}
	
	private void writeVerseContent(ElementList section, StringBuilder out, Notes renderState, PageState pageState, int index, boolean isFirst, Element element, AnnotationList annotations, boolean shortDropCap)
	{
		flushBreak(out, pageState);
		appendBlockEnd(out, renderState, pageState);
		boolean isBlank = isBlankFollowing(section, pageState.getHeader(), index);
		boolean startVerse = !isFirst || isBlank;
		if (startVerse)
		{
			String style;
			pageState.setFooter(element.getText());
			if (pageState.hasContext() && pageState.getContext().hasBookNumbering())
			{
				TextToken timing = pageState.hasNumbering() ? pageState.getNumbering().findByKey(pageState.getFooter()) : null;
				pageState.setState(timing != null ? timing.getLevel(): TextLevel.NONE);
				pageState.setTimingLabel(timing != null ? timing.getLabel(): "");
				pageState.setPageNumber(0);
				if (pageState.getState() == TextLevel.VERSE_LEVEL)
				{
					pageState.setVerseTimed(pageState.getNumbering().hasQualified(pageState.getFooter(), ""));
				}
				else
				{
					pageState.setVerseTimed(false);
				}
			}
			if (pageState.isScrollable())
			{
				style = "verse-block-" + pageState.getLevel();
				out.append(HtmlBuilder.lineSeparator);
				out.append("<div class=\"");
				out.append(style);
				out.append("\" id=\"verseblock-");
				out.append(pageState.getFooter());
				out.append("\" >");
			}
			else if (pageState.isCompact())
			{
				appendDivStart(out, "verse-block");
			}
			else if (pageState.needsSpace())
			{
				out.append(" ");
			}
			switch (format)
			{
				case EPUB:
				case HTML:
					String checkedNumber = StringUtils.toIdentifier(pageState.getFooter());
					out.append("<a id=\"");
					out.append("v");
					out.append(checkedNumber);
					out.append("\"></a>");
					break;
					
				default:
					break;
			}
			pageState.setLocked(true);
		}
		if (pageState.hasBuffer())
		{
			out.append(pageState.getBuffer());
			pageState.clearBuffer();
			pageState.setReady(true);
		}
		appendMatchingParts(InsertPosition.BEFORE, out, renderState, pageState);
		if (pageState.getLocator() == NumberFormat.DROP_CAP && pageState.hasSubtitle())
		{
			writeDropCap(out, pageState);
			pageState.setSubtitle("");
			pageState.setAtParagraphStart(false);
		}
		if (startVerse)
		{
			String rawNumber = pageState.getFooter();
			Annotation links = annotations.findLinker(rawNumber);
			footnoteLookup = annotations.getBookmarks(rawNumber);
			crossRefLookup = annotations.getNotes(rawNumber);
			String checkedNumber;
			if (pageState.getState() == TextLevel.PHRASE_LEVEL)
			{
				checkedNumber = TextToken.withSuffix(rawNumber, pageState.nextLabel());
				openVerseDiv(out, checkedNumber, links, pageState);
			}
			else
			{
				checkedNumber = rawNumber;
				openVerseDiv(out, checkedNumber, links, pageState);
			}
			pageState.setColumns(0);
			String verseText = pageState.getHeader();
			int startPos;
			int endPos;
			String verseNumber = rawNumber;
			// a published number given by \vp ... \vp* replaces the displayed verse number
			if (verseText.startsWith("\\vp"))
			{
				startPos = 4;
				endPos = verseText.indexOf("\\vp*");
				if (endPos > 0)
				{
					verseNumber = verseText.substring(startPos, endPos).trim();
					verseText = verseText.substring(endPos + 4).trim();
				}
			}
			pageState.setHeader(verseText);
			if (!rawNumber.equals("1") || pageState.forceVerseNumber() || pageState.getLocator() != NumberFormat.DROP_CAP || !shortDropCap)
			{
				appendVerseNumber(verseNumber, out, pageState);
			}
		}
	}
	
	private void writeVerseByVerse(int position, Binding location, StringBuilder out, Notes renderState, PageState pageState)
	{
		String rangePrefix = "verse-by-verse-verse verse-by-verse-";
		String number = pageState.getFooter();
		String resolvedNumber;
		LookupOptions reference;
		reference = resolveLink(pageState.getParent(), pageState.getContext(), location, number);
		if (reference != null && number != null && number.equals("1") && reference.getStartVerse() == 0 )
		{
			LookupOptions next = resolveLink(pageState.getParent(), pageState.getContext(), location, "2");
			if (next == null || next.getStartVerse() != 0)
			{
			}
			else
			{
				return;
			}
		}
		Chapter currentSection = location.getChapter();
		if (reference != null && (reference.getChapter() != currentSection.getOffset()))
		{
			currentSection = location.getBook().getChapter(reference.getChapter());
			notifyListener(location.getTestament(), location.getBook(), currentSection);
		}
		resolvedNumber = reference != null ? reference.getVerses(): number;
		VerseRange numberRange;
		if (VerseRange.isRange(resolvedNumber))
		{
			numberRange = new VerseRange(resolvedNumber);
		}
		else
		{
			numberRange = null;
		}
		appendDivStart(out, rangePrefix + position);
		boolean atChapterStart = location.getPosition() <= 0;
		boolean started = false;
		for (int i = location.getPosition(); i < currentSection.getElements().size(); i++)
		{
			Element current = (Element)currentSection.getElements().get(i);
			String code = current.getType();
			AbstractCollection styles = UsfmMarker.categoriesOf(getBookSettings().findMarker(code));
			boolean include = false;
			if (started && !current.isNewVerse())
			{
				include = true;
			}
			if (!include && styles.contains(MarkerTag.VERSE_NUMBER))
			{
				String verseNumber = current.getText();
				if (verseNumber.equals(resolvedNumber))
				{
					include = true;
				}
				else if (verseNumber.contains("-"))
				{
					VerseRange currentRange = new VerseRange(verseNumber);
					if (numberRange == null)
					{
						numberRange = new VerseRange(resolvedNumber);
						include = numberRange.overlaps(currentRange);
					}
					else
					{
						include = currentRange.overlaps(numberRange);
					}
				}
				else if (numberRange != null)
				{
					VerseRange currentRange = new VerseRange(verseNumber);
					include = currentRange.overlaps(numberRange);
				}
				atChapterStart = false;
			}
			// also consider a paragraph marker if present at position
			// before the first verse
			else if (resolvedNumber != null && (resolvedNumber.equals("0") || resolvedNumber.equals("1")) && atChapterStart
					&& (styles.contains(MarkerTag.PARAGRAPH) || code.equals("d")))
			{
				include = true;
			}
			if (include)
			{
				// ignore section headings that appear before the follow-on verse
				if (styles.contains(MarkerTag.SECTION_HEADING) && !code.equals("d"))
				{
				}
				// ignore blank lines
				else if (styles.contains(MarkerTag.BLANK_LINE))
				{
				}
				else
				{
					if (styles.contains(MarkerTag.PARAGRAPH) || styles.contains(MarkerTag.POETRY) || styles.contains(MarkerTag.LIST))
					{
						out.append("</div><div class=\"");
						out.append(rangePrefix);
						out.append(position);
						out.append("\">");
					}
					String content = current.getValue();
					if (StringUtils.hasText(content))
					{
						String text = expandMarkup(location.getTestament(), location.getBook(), content, renderState, pageState);
						out.append(text);
					}
				}
				started = true;
			}
			// stop rendering after finding a non-matching verse or verse range
			else if (started)
			{
				location.setPosition(i);
				break;
			}
		}
		appendDivEnd(out);
	}
	
	public static String replaceTildes(String text)
	{
		String result = text;
		result = result.replace('~', ' ');
		return result;
	}
	
	private boolean isVerseAhead(ElementList list, int index)
	{
		int next = index;
		Element element = (Element)list.get(index);
		while (!(next >= list.size() || element.getType().equals("v")))
		{
			if (element.hasValue())
			{
				return false;
			}
			next++;
			if (next < list.size())
			{
				element = (Element)list.get(next);
			}
		}
		return true;
	}
	
	private void writeParagraph(StringBuilder out, Notes renderState, PageState pageState)
	{
		flushPending(out, pageState);
		String text = pageState.getHeader().trim();
		appendPlainText(out, renderState, text);
		pageState.setAtParagraphStart(true);
		pageState.clearHeader();
	}
	
	/**
	 * Writes the text on a line of its own, with its character styles as spans.
	 */
	private void appendPlainText(StringBuilder out, Notes renderState, String text)
	{
		out.append(HtmlBuilder.lineSeparator);
		out.append(convertMarkers(text));
	}
	
	private void writeNavigation(StringBuilder out, BookDocument bookDoc, Chapter section, String text)
	{
		writeNavigationBar(out, bookDoc, section, text, getPreviousBookLink(bookDoc), getPreviousChapterLink(bookDoc, section), getNextBookLink(bookDoc), getNextChapterLink(bookDoc, section));
	}
	
	/**
	 * Page of the first chapter of the book before bookDoc in the current document; "" for the
	 * first book.
	 */
	private String getPreviousBookLink(BookDocument bookDoc)
	{
		return firstChapterLink(bookContext.getPreviousEntry(bookDoc));
	}
	
	private String getNextBookLink(BookDocument bookDoc)
	{
		return firstChapterLink(bookContext.getNextEntry(bookDoc));
	}
	
	private String getPreviousChapterLink(BookDocument bookDoc, Chapter section)
	{
		return chapterLink(bookDoc, section != null ? bookDoc.getPreviousChapter(section) : null);
	}
	
	private String getNextChapterLink(BookDocument bookDoc, Chapter section)
	{
		// getNextChapter gives the first chapter for a chapter not in the book, so the last chapter
		// is checked here.
		List chapters = bookDoc.getChapters();
		if (section == null || chapters.isEmpty() || chapters.get(chapters.size() - 1) == section)
		{
			return "";
		}
		return chapterLink(bookDoc, bookDoc.getNextChapter(section));
	}
	
	private String firstChapterLink(BookDocument bookDoc)
	{
		if (bookDoc == null || bookDoc.getChapters().isEmpty())
		{
			return "";
		}
		return chapterLink(bookDoc, (Chapter) bookDoc.getChapters().get(0));
	}
	
	private String chapterLink(BookDocument bookDoc, Chapter chapter)
	{
		if (chapter == null || chapter == bookDoc.getIntroductionSection())
		{
			return "";
		}
		return buildFileName(bookContext, new LookupOptions(bookDoc.getBookCode(), chapter.getOffset(), ""));
	}
	
	private String formatText(String text, Notes renderState, PageState pageState)
	{
		String newText = text;
		if (newText.contains("["))
		{
			newText = convertWithContext(newText, "text", renderState);
		}
		if (newText.contains("\\fig"))
		{
			newText = replaceImageMarkup(newText, renderState, pageState);
		}
		if (newText.contains("\\"))
		{
			newText = convertMarkers(newText);
		}
		newText = newText.replace("~", spaceEntity);
		newText = newText.replace("\u00a0", spaceEntity);
		if (forceBreaks && newText.contains("\u200b"))
		{
			newText = newText.replace("\u200b", "<wbr>");
		}
		newText = newText.replace("« ", "«" + spaceEntity);
		newText = newText.replace(" »", spaceEntity + "»");
		newText = newText.replace(" ?", spaceEntity + "?");
		newText = newText.replace(" !", spaceEntity + "!");
		if (newText.contains("//"))
		{
			newText = stripDoubleSlashes(newText);
		}
		if (newText.contains("\\zbr"))
		{
			newText = replaceLineBreaks(newText);
		}
		return newText;
	}
	
	private static boolean shouldParseReferences(PageState pageState)
	{
		boolean flag = false;
		
		if (pageState.hasItem())
		{
			if ((pageState.isContextActive()) && (pageState.getItem().getSettings().getBoolean("ref-parse-introductions")))
			{
				flag = true;
			}
			if ((!pageState.hasContext() || pageState.getParent().isGlossary()) && (pageState.getItem().getSettings().getBoolean("ref-parse-glossary")))
			{
				flag = true;
			}
		}
		
		return flag;
	}
	
	private void readOptions(Document document, BookDocument bookDoc)
	{
		clearPatternCache();
		if (document != null)
		{
			SettingList settings = document.getSettings();
			showScriptureRefs = settings.getBoolean("show-scripture-refs");
			setChapterSeparator(settings.getString("ref-chapter-verse-separator", ":"));
			setSecondaryRangeDash(settings.getString("ref-verse-range-separator", "-"));
			chapterRangeSeparator = settings.getString("ref-chapter-range-separator", "—");
			itemJoiner = settings.getString("ref-verse-list-separator", ",");
			bookNames = settings.getString("ref-extra-material", "");
			showFootnotes = settings.getBoolean("show-footnotes");
			footnoteMode = document.getFootnoteCallerType();
			footnoteCallerSymbol = settings.getString("footnote-caller-symbol", NumberingMode.DEFAULT.getSymbol());
			showCrossRefs = settings.getBoolean("show-cross-refs");
			crossRefMode = document.getCrossRefCallerType();
			crossRefCallerSymbol = settings.getString("crossref-caller-symbol", NumberingMode.DEFAULT.getSymbol());
			explanatoryTextBox = settings.getBoolean("study-bible-explanatory-text-box");
			explanatoryTextCollapsible = settings.getBoolean("study-bible-explanatory-text-collapsible");
			if (StringUtils.hasText(bookNames))
			{
				sortBookNames();
				escapeSearchTerm();
			}
			numberVerses = showVerseNumber(bookDoc);
		}
		setQuoteStyle(document);
	}
	
	public static void writeNavigationBar(StringBuilder out, BookDocument bookDoc, Chapter section, String navId, String prevBook, String prevChapter, String nextBook, String nextChapter)
	{
		String currentBook = bookDoc.getBookName();
		boolean hasBook = StringUtils.hasText(prevBook) || StringUtils.hasText(nextBook);
		boolean hasChapter = StringUtils.hasText(prevChapter) || StringUtils.hasText(nextChapter);
		out.append("<div class=\"");
		out.append(navId);
		out.append("\">");
		out.append(HtmlBuilder.lineSeparator);
		if (hasBook)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + prevBook + "' title='" + HtmlBuilder.localize("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
			out.append(HtmlBuilder.lineSeparator);
		}
		if (hasChapter)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + prevChapter + "' title='" + HtmlBuilder.localize("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
			out.append(HtmlBuilder.lineSeparator);
		}
		out.append("  ");
		String bookLabel = "&nbsp;&nbsp;" + currentBook + "&nbsp;&nbsp;";
		if (hasBook)
		{
			out.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
			out.append(bookLabel);
			out.append("</a></span>");
		}
		else
		{
			out.append("<span id=\"book-selector\">");
			out.append(bookLabel);
			out.append("</span>");
		}
		out.append(HtmlBuilder.lineSeparator);
		if (section != null)
		{
			String chapterNumber = section.isFlagged() ? "i": section.getDisplayLabel();
			String chapterLabel = "&nbsp;&nbsp;" + chapterNumber + "&nbsp;&nbsp;";
			if (hasChapter)
			{
				out.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
				out.append(chapterLabel);
				out.append("</a></span>");
			}
			else
			{
				out.append("<span id=\"chapter-selector\">");
				out.append(chapterLabel);
				out.append("</span>");
			}
			out.append(HtmlBuilder.lineSeparator);
		}
		if (hasChapter)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + nextChapter + "' title='" + HtmlBuilder.localize("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
			out.append(HtmlBuilder.lineSeparator);
		}
		if (hasBook)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + nextBook + "' title='" + HtmlBuilder.localize("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
			out.append(HtmlBuilder.lineSeparator);
		}
		out.append("</div>");
		out.append(HtmlBuilder.lineSeparator);
	}
	
	private String getAudioUrl(BookDocument bookDoc, Chapter section)
	{
		Segment recording = bookDoc.getActiveSection(section);
		if ((recording != null) && (recording.isFirstPlayable()))
		{
			String fileName;
			if (recording.hasChildren())
			{
				MediaItem media = (MediaItem)recording.getChildren().get(0);
				fileName = media.getFileName();
			}
			else
			{
				fileName = recording.getMain().getFileName();
			}
			SettingList info = session.getSettings().getSettings();
			if (info.getString("export-html-audio-path-type").equals("path"))
			{
				fileName = info.getString("export-html-audio-path") + "/" + StringUtils.getFileName(fileName);
			}
			else
			{
				if ((!fileName.contains("\\")) && (!fileName.contains("/")) && (StringUtils.hasText(getMediaFolder()))) {
					fileName = getMediaFolder() + "/" + fileName;
				}
				fileName = "file://" + fileName.replace('\\', '/');
			}
			return fileName;
		}
		return "";
	}
	
	/**
	 * The folder of the downloaded audio files, for audio given by bare file name.
	 */
	private String getMediaFolder()
	{
		return session.getDownloadDirectory();
	}
	
	/**
	 * A null audioPhraseEndChars always gives false. Any punctuation marks given are checked together
	 * with it.
	 */
	private boolean containsDropCapChar(char target, String punctuationMarks)
	{
		if (audioPhraseEndChars != null)
		{
			if (StringUtils.hasText(punctuationMarks))
			{
				String combined = audioPhraseEndChars + punctuationMarks;
				if (combined.indexOf(target) >= 0)
				{
					return true;
				}
			}
			else if (audioPhraseEndChars.indexOf(target) >= 0)
			{
				return true;
			}
		}
		return false;
	}
	
	private void loadShowOptions()
	{
		numberChapters = isOptionEnabled("show-chapter-numbers");
		showIllustrations = isOptionEnabled("show-illustrations");
		allowZoomImages = isOptionEnabled("zoom-illustrations");
		showRedLetters = isOptionEnabled("wj-enabled") && isOptionEnabled("show-red-letters");
		glossaryEnabled = isOptionEnabled("show-glossary-words");
		LanguageInfo lang = bookInfo.getCurrentFont();
		forceBreaks = lang != null && !lang.getScript().usesWordSpaces();
	}
	
	private void writeHeadLinks(StringBuilder out)
	{
		appendLine(out, "");
		appendLine(out, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
		appendLine(out, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
		appendLine(out, "");
	}
	
	private boolean isLinkToChapter(Document document, BookDocument bookDoc, Chapter section, Placement location)
	{
		boolean result = false;
		if (location.isReference())
		{
			LookupOptions reference;
			if (location.hasTarget())
			{
				reference = (LookupOptions)location.getTarget();
			}
			else
			{
				reference = new LookupOptions(location.getRef());
				location.setTarget(reference);
			}
			if (!reference.hasCollection() || (reference.getCollectionId().equals(document.getBookCode())))
			{
				if ((reference.getBookCode().equals(bookDoc.getBookCode())) && (reference.getChapter() == section.getOffset()))
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	private void removeTrailingHeadings(ElementList list)
	{
		if (list.isEmpty())
		{
			return;
		}
		Element element = (Element)list.get(list.size() - 1);
		AbstractCollection styles = getBookSettings().getCategories(element.getType());
		while ((styles.contains(MarkerTag.SECTION_HEADING)) || (!element.hasValue()))
		{
			list.remove(list.size() - 1);
			if (list.isEmpty())
			{
				return;
			}
			element = (Element)list.get(list.size() - 1);
			styles = getBookSettings().getCategories(element.getType());
		}
	}
	
	private void writeStyles(Document document, BookDocument bookDoc)
	{
		writeLine("<style type=\"text/css\">");
		appendNodeContent(out, document, bookDoc);
		writeLine("</style>");
	}
	
	public boolean isRequiredAudio()
	{
		return requiredAudio;
	}
	
	public String convertMarkers(String input)
	{
		Matcher matches = markupMatcher();
		String text = input;
		for (int i = 0; i < 2; i++)
		{
			matches.reset(text);
			StringBuffer newText = new StringBuffer(text.length());
			while (matches.find())
			{
				String marker = matches.group(2);
				String replacement;
				if (marker.equals("vp"))
				{
					replacement = styledSpan("v", matches.group(3));
				}
				else if (marker.equals("fv"))
				{
					replacement = styledSpan("fv", matches.group(3));
				}
				else if (marker.equals("va"))
				{
					replacement = styledSpan("va", "(" + matches.group(3) + ")");
				}
				else if (marker.equals("sup"))
				{
					replacement = "<sup>" + matches.group(3) + "</sup>";
				}
				else
				{
					replacement = styledSpan(marker, matches.group(3));
				}
				matches.appendReplacement(newText, Matcher.quoteReplacement(replacement));
			}
			matches.appendTail(newText);
			text = newText.toString();
		}
		return text;
	}
	
	public String getReferenceText(Document document, LookupOptions reference)
	{
		Element element;
		ElementList section = new ElementList();
		MarkerMap markerType = session.getSettings().getMarkerMap();
		BookDocument bookDoc = document.findEntry(reference.getBookCode());
		Chapter selectedSection = null;
		if (bookDoc != null)
		{
			selectedSection = bookDoc.getChapter(reference.getChapter());
		}
		if (selectedSection != null)
		{
			StringBuilder result = new StringBuilder();
			selectedSection.collectElementsInRange(section, markerType, reference.getStartVerse(), reference.getEndVerse());
			for (int i = 0; i < section.size(); i++)
			{
				element = (Element)section.get(i);
				if (result.length() > 0)
				{
					result.append(" ");
				}
				if (isIncludedBlock(UsfmMarker.categoriesOf(markerType.findMarker(element.getType()))))
				{
					result.append(toPlainText(element.getValue()));
				}
			}
			return fixQuoteMarks(result.toString(), document, bookDoc);
		}
		return "";
	}
	
	public void setHtmlTitle(String title)
	{
		htmlTitle = title;
	}

  public void setFileList(List files) { this.fileList = files; }

  public String findTargetFile(String href) {
    return findMatchingFile(href, bookContext, currentReference);
  }

  public String findMatchingFile(String href, Document book, BookDocument ref) {
    if ((fileList == null) || !StringUtils.isNotEmpty(href))
      return null;

    String key = StringUtils.getBaseName(href);

    String prefix = BibleSession.buildKeyPrefix(book, ref);
    String grep = prefix + key;

    for (String name : (List<String>) fileList) {
      String base = StringUtils.getBaseName(name);
      if (base.equalsIgnoreCase(grep) || base.equalsIgnoreCase(key))
        return getFileUrl(name);
    }

    return null;
  }

  public boolean isTimestamped() { return cssLoaded; }
  private boolean isCssInline() { return cssInline; }
  public void setCssInline(boolean inline) { cssInline = inline; }

  /**
   * A collection with a stylesheet of its own: pages link that file in place of "stylesheet.css".
   */
  public void setCustomStyles(IconSpec styles) { stylesheetName = styles.getUrl(); }
  private boolean isHideFontSize() { return hideFontSize; }
  private boolean isCaching() { return cacheEnabled; }

  public boolean isRightToLeft() {
    return session.getSettings().getAppState().getInt("layout-direction", 0) == 1;
  }

  public List findReferences(String text, Document book, boolean expandWords) {
    readOptions(book, null);
    Notes notes = new Notes();
    String previousFilter = this.filterText;
    setFilterText(mergeFilterText(text, previousFilter));
    Pattern pattern = getSearchPattern(book);
    ReferenceCollector state = new ReferenceCollector();
    state.setResolveLater(true);
    String marked = resolveReferences(pattern, text, notes, state, book, null, null);
    List list = state;

    if (state.hasUnresolved()) {
      if (expandWords) {
        // replace each matched word by each of its forms
        StringUtils.sortByLength(state.getUnresolvedBooks());
        for (String word : (List<String>) state.getUnresolvedBooks()) {
          for (String form : (List<String>) book.findSuffixMatches(word)) {
            String replaced = text.replace(word, form);
            list.add(new LookupOptions(replaced));
          }
        }
      }
      else {
        // collect the references linked in the rendered result
        String html = applyReferencePatterns(notes, book, null, null, marked, state);
        list.clear();
        Matcher matcher = Pattern.compile("<a href=\"R-(\\d+)\">").matcher(html);
        while (matcher.find()) {
          LookupOptions ref = notes.getReference(StringUtils.toInt(matcher.group(1)));
          if (ref != null) {
            list.add(ref);
          }
        }
      }
    }

    setFilterText(previousFilter);
    return list;
  }

  /**
   * The text the search takes its reference separators from: the caller's text when it has any,
   * else the filter in effect.
   */
  private String mergeFilterText(String text, String filter) {
    return StringUtils.hasText(text) ? text : filter;
  }

  private void setFilterText(String text) {
    filterText = text;
  }

  /**
   * The book-name reference pattern used for links, with the chapter separator the filter text
   * uses ("3.16" or "3:16"), as applyLinks does for the text it links.
   */
  private Pattern getSearchPattern(Document book) {
    setChapterSeparator(chapterSeparatorFor(filterText, chapterVerseSeparator));
    return buildBookPattern(book);
  }

  @Override
  protected String resolveLink(String txt, String target) {
    if (target.startsWith("r-")) {
      return buildReferenceLink(target, txt);
    } else {
      LookupOptions ref = new LookupOptions(target);
      Document key = bookContext;
      if (key == null)
        key = session.getActiveBook();

      boolean found;
      if (isReferenceAvailable(ref, key)) {
        found = true;
      } else if (ref.hasCollection()) {
        found = false;
      } else {
        // look the reference up in the other books
        found = false;
        for (Document k : (Iterable<Document>) session.getBooks()) {
          if (isReferenceAvailable(ref, k)) {
            found = true; key = k;
            break;
          }
        }
      }

      if (found) {
        String link = linkFor(key, ref, anchors);
        if (StringUtils.isNotEmpty(link)) {
          return buildReferenceLink(link, txt);
        }
      }
    }

    return null;
  }

  public void attachBook(BibleSession m) {
    this.session = m;
    this.bookInfo = m.getSettings();
    clearPatternCache();
  }

  public void setResolver(PageRenderer notes) {
    chapterListener = notes;
  }

  public boolean isEmbedded() { return embedded; }
  public void setEmbedded(boolean embed) { this.embedded = embed; }

  public String getFrontMatter() { return frontMatter; }
  public String getBackMatter() { return backMatter; }
  public String getCopyrightText() { return copyrightText; }

  public String getCurrentTitle() { return currentTitle; }

  public String getTocText() { return markupPattern; }

  public String renderCrossref(Document book, ExtraChapter note, Notes ctx) {
    PageState sty = new PageState(book, currentReference, null);
    String msg = renderCrossRefText(note, ctx, book, sty);
    return buildBodyDocument(book, note, msg, "crossref", ctx, sty);
  }

  public String renderFootnote(Document book, Appendix note, Notes ctx) {
    PageState sty = new PageState(book, currentReference, null);
    String msg = renderFootnoteText(note, ctx, book, sty);
    return buildBodyDocument(book, note, msg, "footnote", ctx, sty);
  }

  public String renderParagraphs(Document book,
                                   BookDocument ref,
                                   Chapter section,
                                   ItemRange verses) {
    StringBuilder text = new StringBuilder();
    boolean detach = false;
    String current = "";
    String last = "";

    ArrayList items = section.getElements();
    int count = items.size();
    int i = 0;

    while (i < count) {
      Element item = (Element)items.get(i); i++;
      String mark = item.getType();
      if (mark.equals("v"))
        current = item.getText();

      if (verses.containsVerse(current)) {
        EnumSet styles = UsfmMarker.categoriesOf(getBookSettings().findMarker(mark));

        if (text.length() > 0) {
          if (StringUtils.isNotEmpty(last) && !last.equals(current)) {
            int prev = StringUtils.lastNumber(last);
            int next = StringUtils.firstNumber(current);
            if (next > prev + 1) {
              detach = true;
            }
          }

          if (styles.contains(MarkerTag.PARAGRAPH) ||
              styles.contains(MarkerTag.POETRY) ||
              styles.contains(MarkerTag.LIST)) {
            detach = true;
          }
        }

        if (isInlineAllowed(item, styles)) {
          String value = toPlainText(item.getValue());
          if (value.contains("//")) {
            value = value.replace(" // ", "\n");
            value = value.replace(" //", "\n");
          }

          if (text.length() > 0) {
            if (detach) {
              detach = false;
              text.append("\n");
            }
            else {
              text.append(" ");
            }
          }

          text.append(value);
        }

        last = current;
      }
    }

    String body = text.toString();
    return fixQuoteMarks(body, book, ref);
  }

  public String renderFragment(Document book, BookDocument document, Chapter module, ItemRange verses) {
    String body = renderParagraphs(book, document, module, verses);
    LookupOptions range = buildPageRanges(book, document, module, verses);
    String label = this.session.formatReference(book, range);
    return body + "\n" + label;
  }

  public void prepareSections(Document book, BookDocument ref) {
    if (ref != null) {
      book.getReferences().clearGroups();
      if (ref.hasIntroduction()) {
        renderCover(book, ref);
      }

      Iterator it = ref.getChapters().iterator();
      while (it.hasNext()) {
        Chapter scope = (Chapter)it.next();
        renderBody(book, ref, scope);
      }
    }
  }

  public int scaledFontSize(Document doc, BookDocument ref) {
    int af = session.getFirstBook().getDefaultTextStyle().getTextSize();
    int df = doc.getDefaultTextStyle().getTextSize();
    int sz = bookInfo.getFontSizeLevel();
    int rf = df;

    if ((ref != null) && !ref.getPageLayout().isEmpty())
      rf = ref.getPageLayout().getTextSize();

    double scale = (double) rf / af;
    sz = (int) (sz * scale);
    return sz;
  }

  public LookupOptions buildPageRanges(Document book,
                                  BookDocument ref,
                                  Chapter section,
                                  ItemRange verses) {
    LookupOptions ctx = new LookupOptions(book.getBookCode(), ref.getBookCode(), section.getOffset());
    String range = "";
    int start = 0, end = 0;
    int count = verses.size();
    int i = 0;

    while (i < count) {
      VerseEntry span = (VerseEntry)verses.get(i); i++;
      if (start == 0) {
        start = StringUtils.firstNumber(span.getVerse());
        end = StringUtils.lastNumber(span.getVerse());
      }
      else {
        int n = StringUtils.firstNumber(span.getVerse());
        if (n == end + 1) {
          end = StringUtils.lastNumber(span.getVerse());
        }
        else {
          if (StringUtils.isNotEmpty(range))
            range += ", ";
          range += start;
          if (end > start)
            range += "-" + end;

          start = StringUtils.firstNumber(span.getVerse());
          end = StringUtils.lastNumber(span.getVerse());
        }
      }
    }

    if (StringUtils.isNotEmpty(range))
      range += ", ";
    range += start;
    if (end > start)
      range += "-" + end;

    ctx.setVerses(range);
    return ctx;
  }

  public String renderPage(Document book, BookDocument ref, Chapter section, String body) {
    OutputFormat format = this.format;
    boolean partial = format == OutputFormat.HTML;
    boolean epub = format == OutputFormat.EPUB;

    body = rewriteImageSources(book, ref, body);
    body = inlineStylesheets(body, ref);

    StringBuilder head = new StringBuilder();

    if (isCssInline()) {
      head.append("<style>");
      head.append(HtmlBuilder.lineSeparator);
      appendNodeContent(head, book, ref);
      head.append("</style>");
      head.append(HtmlBuilder.lineSeparator);
    }
    else {
      String s = stylesheetName;

      if (isTimestamped())
        s += "?t=" + System.currentTimeMillis();

      head.append("<link rel=\"stylesheet\" href=\"");
      head.append(s);
      head.append("\" type=\"text/css\" />");
      head.append(HtmlBuilder.lineSeparator);
    }

    if (partial) {
      appendScriptIncludes(head);
    }

    appendScripts(head, book, ref, section);
    // replaceFirst treats "$" and "\" in its replacement as special, so the head markup
    // (stylesheets, scripts) is quoted to stay literal. The head is inserted before the
    // first "</head>" only; a body without one gets no head content.
    body = body.replaceFirst("</head>", Matcher.quoteReplacement(head.append("</head>").toString()));
    body = inlineScripts(body, ref);

    if (partial || epub) {
      if (ref.isPictureStory() && (section != null) && section.hasCredit()) {
        String file = section.getCredit();
        file = getFullId(file, book, ref);
        String link = "<div align=\"center\"><img src=\"" + file + "\" /></div>";
        body = insertAfterBodyTag(body, link);
      }
    }

    if (partial) {
      body = wrapBodyContent(body, ref, section);
    }

    return body;
  }

  public String renderAbout(String txt, Notes ctx) {
    new PageState();
    txt = convertWithContext(txt, "about-", ctx);
    txt = linkImageFiles(txt);

    String[] lines = txt.split("[\r]*\n");
    if (getFormat() != OutputFormat.PARTIAL_HTML) {
      beginDocument();
      renderCurrent();
      write("<body class=\"about\">");
    }

    for (String line : lines) {
      if (StringUtils.isEmpty(line))
        write("<div style='line-height:50%'>" + spaceEntity + "</div>");
      else if (isHorizontalRule(line))
        write("<hr/>");
      else
        write(formatParagraph("", line));
    }

    if (getFormat() != OutputFormat.PARTIAL_HTML) {
      closeBody();
      endDocument();
    }

    String html = getOutput();
    return html;
  }

  public String expandMarkup(Document book, BookDocument ref, String txt, Notes ctx, PageState sty) {
    txt = txt.replace("<", "&lt;");

    if (txt.contains("\\")) {
      if (txt.contains("\\f ") || txt.contains("\\ef ")) {
        txt = replaceFootnotes(txt, ref, ctx);
      }
      if (txt.contains("\\x ") || txt.contains("\\ex ")) {
        txt = replaceCrossRefs(txt, ref, ctx);
      }
      if (txt.contains("\\xt") || txt.contains("\\+xt")) {
        txt = replaceLinks(txt, ctx, book, ref);
      }
      if (txt.contains("\\w") || txt.contains("\\+w")) {
        txt = linkGlossaryTerms(book, txt, ctx);
      }
      if (txt.contains("\\jmp") || txt.contains("\\+jmp")) {
        txt = expandJumpLinks(book, txt, ctx);
      }
      if (txt.contains("\\rb") || txt.contains("\\+rb")) {
        txt = applyRubyGloss(txt);
      }
      if (txt.contains("\\rq") || txt.contains("\\+rq")) {
        txt = expandRqTags(book, ref, txt, ctx);
      }
    }

    return formatText(txt, ctx, sty);
  }

  public String renderNote(Document book, Appendix note, Notes ctx, PageState sty) {
    String s = renderFootnoteText(note, ctx, book, sty);
    return renderSegment(book, note, ctx, s, sty);
  }

  public String renderContent(Document book, BookDocument ref, Chapter section) {
    bookContext = book;
    currentReference = ref;
    hasContent = ((section != null) && !section.getElements().isEmpty());

    if ((section != null) && section.hasSectionTitle()) {
      String text = section.getSectionTitle();
      return renderPage(book, ref, section, text);
    }
    else {
      if (ref.isGlossary() && book.getReferences().hasNoGroups()) {
        prepareSections(book, ref);
      }

      String body = "";

      beginDocument();
      if (section != null) {
        body = section.getAnchor();
        if (body == null) {
          body = renderBody(book, ref, section);
          if (isCaching())
            section.setAnchor(body);
        }

        appendHead(book, ref, section);
        write(body);
      }
      endDocument();

      String content = getOutput();
      return content;
    }
  }

  public String renderCover(Document book, BookDocument ref) {
    this.bookContext = book;
    this.currentReference = ref;

    beginDocument();
    appendHead(book, ref, ref.getIntroductionSection());
    String html = renderPassage(book, ref);
    write(html);
    endDocument();

    html = getOutput();
    return html;
  }

  protected void writeHeader(Document book) {
    appendHead(book, null, null);
  }

  public String renderInlineEntry(Document book, LookupOptions ref, Notes ctx) {
    beginDocument();
    int sz = bookInfo.getFontSizeLevel();
    bookInfo.setFontSizeLevel((int) (sz * 0.9));
    writeHeader(book);
    bookInfo.setFontSizeLevel(sz);
    String content = renderPopup(book, ref, ctx);
    write(content);
    endDocument();

    content = getOutput();
    return content;
  }

  public String renderResource(ResourceEntry scope, Notes ctx) {
    beginDocument();
    int sz = bookInfo.getFontSizeLevel();
    bookInfo.setFontSizeLevel((int) (sz * 0.9));
    renderCurrent();
    bookInfo.setFontSizeLevel(sz);

    openBody();
    if (scope.hasName()) {
      String text = scope.getName();
      String html = formatParagraph("resource-name", text);
      write(html);
    }

    renderVerseBlocks(scope.getElements(), null, null, null, out, ctx);
    closeBody();
    endDocument();

    String text = getOutput();
    return text;
  }

  public String renderGlossary(Document book, Group term, Notes ctx) {
    beginDocument();
    writeHeader(book);
    write("<body class=\"glossary\">");

    endBlock(ctx);
    renderVerseBlocks(term.getElements(), book, null, null, out, ctx);
    closeBody();
    endDocument();

    String body = getOutput();
    return body;
  }

  public void appendMenuCss(StringBuilder s) {
    appendLine(s, "#book-menu {");
    appendLine(s, "    position: absolute;");
    appendLine(s, "    visibility: hidden;");
    appendLine(s, "    overflow: auto;");
    appendLine(s, "    border: 1px solid #D0D0D0;");
    appendLine(s, "    background-color: #F9F9F9;");
    appendLine(s, "    padding: 5px;");
    appendLine(s, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    z-index: 999;");
    appendLine(s, "}");
    appendLine(s, "#chapter-menu {");
    appendLine(s, "    position: absolute;");
    appendLine(s, "    visibility: hidden;");
    appendLine(s, "    overflow: auto;");
    appendLine(s, "    border: 1px solid #D0D0D0;");
    appendLine(s, "    background-color: #F9F9F9;");
    appendLine(s, "    padding: 5px;");
    appendLine(s, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
    appendLine(s, "    z-index: 999;");
    appendLine(s, "}");
    appendLine(s, ".book-menu-item {");
    appendLine(s, "    color: black;");
    appendLine(s, "    padding-left: 6px;");
    appendLine(s, "    padding-right: 6px;");
    appendLine(s, "    padding-top: 4px;");
    appendLine(s, "    padding-bottom: 4px;");
    appendLine(s, "}");
    appendLine(s, ".book-menu-item a {");
    appendLine(s, "    text-decoration:none;");
    appendLine(s, "    color: inherit;");
    appendLine(s, "    width: 100%;");
    appendLine(s, "    display: block;");
    appendLine(s, "}");
    appendLine(s, ".book-menu-item:hover {");
    appendLine(s, "    background-color: #EEEEEE;");
    appendLine(s, "    cursor: pointer;");
    appendLine(s, "}");
    appendLine(s, ".chapter-table {");
    appendLine(s, "    table-layout: fixed;");
    appendLine(s, "    width: 100%;");
    appendLine(s, "    border: none;");
    appendLine(s, "}");
    appendLine(s, ".chapter-menu-cell {");
    appendLine(s, "    padding-left: 2px;");
    appendLine(s, "    padding-right: 2px;");
    appendLine(s, "}");
    appendLine(s, ".chapter-menu-item {");
    appendLine(s, "    text-align: center;");
    appendLine(s, "    color: black;");
    appendLine(s, "    background-color: #EEEEEE;");
    appendLine(s, "    width: 100%;");
    appendLine(s, "    display: block;");
    appendLine(s, "    border: 1px solid #E0E0E0;");
    appendLine(s, "    padding: 6px 0px 6px 0px;");
    appendLine(s, "}");
    appendLine(s, ".chapter-menu-item a {");
    appendLine(s, "    text-decoration:none;");
    appendLine(s, "    color: inherit;");
    appendLine(s, "    width: 100%;");
    appendLine(s, "    display: block;");
    appendLine(s, "}");
    appendLine(s, ".chapter-menu-item:hover {");
    appendLine(s, "    background-color: #DDDDDD;");
    appendLine(s, "    cursor: pointer;");
    appendLine(s, "}");
    appendLine(s, ".intro-menu-item {");
    appendLine(s, "    color: black;");
    appendLine(s, "    background-color: #EEEEEE;");
    appendLine(s, "    text-align: center;");
    appendLine(s, "    border: 1px solid #E0E0E0;");
    appendLine(s, "    padding: 4px 6px 4px 6px;");
    appendLine(s, "    margin: 2px 2px 2px 4px;");
    appendLine(s, "}");
    appendLine(s, ".intro-menu-item a {");
    appendLine(s, "    text-decoration:none;");
    appendLine(s, "    color: inherit;");
    appendLine(s, "    width: 100%;");
    appendLine(s, "    display: block;");
    appendLine(s, "}");
    appendLine(s, ".intro-menu-item:hover {");
    appendLine(s, "    background-color: #DDDDDD;");
    appendLine(s, "    cursor: pointer;");
    appendLine(s, "}");
  }

  protected void appendSelectionScript(StringBuilder s) {
    appendLine(s, "document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");
    appendLine(s, "document.addEventListener('selectionchange', function() {");
    appendLine(s, "   var sel = window.getSelection();");
    appendLine(s, "   if (sel.rangeCount > 0) {");
    appendLine(s, "      var range = sel.getRangeAt(0);");
    appendLine(s, "      var rect = range.getBoundingClientRect();");
    appendLine(s, "      var selectedText = sel.toString();");
    appendLine(s, "      if (selectedText.length > 0) {");
    appendLine(s, "          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
    appendLine(s, "      }");
    appendLine(s, "   }");
    appendLine(s, "});");
  }

  protected void appendClickScript(StringBuilder s) {
    appendLine(s, "function onClickText(e) {");
    appendLine(s, "    var target = e.target;");
    appendLine(s, "");
    appendLine(s, "    while (!isSelectableText(target) && !isClickable(target)) {");
    appendLine(s, "        target = target.parentNode;");
    appendLine(s, "    }");
    appendLine(s, "");
    appendLine(s, "    if (isSelectableText(target)) {");
    appendLine(s, "        var id = removeIdSuffixes(target.id);");
    appendLine(s, "");
    appendLine(s, "        if (target.className.indexOf('selected') < 0) {");
    appendLine(s, "            window.location.href = 'SELECT-' + id;");
    appendLine(s, "        }");
    appendLine(s, "        else {");
    appendLine(s, "            window.location.href = 'DESELECT-' + id;");
    appendLine(s, "        }");
    appendLine(s, "    }");
    appendLine(s, "}");
    appendLine(s, "");
  }

  public List getMenuItems() {
    return menuItems;
  }

  protected void appendMenuScripts(StringBuilder s) {
    appendFadeScript(s);

    if (!session.getActiveProjects().isEmpty()) {
      appendLine(s, "");
      appendVideoScript(s);
    }
  }

  public void appendChapterList(StringBuilder s, Document book, BookDocument ref, int index, String prefix) {
    List chapters = ref.getVisibleChapters();
    int start = -1; int end = -1;
    boolean gap = false;

    StringBuilder t = new StringBuilder();
    if (chapters != null) {
      Chapter lastChapter = ref.getLastChapter();
      Iterator it = chapters.iterator();
      while (it.hasNext()) {
        Chapter section = (Chapter)it.next();
        boolean done = false;

        if (start < 0) {
          start = section.getOffset();
        }
        else if (section.getOffset() != end + 1){
          gap = true;
          done = true;
        }

        if (section == lastChapter) {
          done = true;
          if (gap) {
            appendRange(t, start, end);
            start = section.getOffset();
          }
          end = section.getOffset();
        }

        if (done) {
          appendRange(t, start, end);
          start = section.getOffset();
          gap = false;
        }

        end = section.getOffset();
      }
    }
    String chapterPrefix = (StringUtils.isNotEmpty(prefix) ? prefix + "-" : "") +
      StringUtils.padNumber(index, 2) + "-" + ref.getBookCode();

    appendLine(s, "");
    appendLine(s, "// Chapters");
    appendLine(s, "var chapters = [" + t + "];");
    appendLine(s, "var hasIntro = " + (ref.hasIntroduction() ? "true;" : "false;"));
    appendLine(s, "var baseRef  = \"" + chapterPrefix + "-\";");
    appendLine(s, "");
  }
}
