package app.xml.export;

import app.audio.SettingList;
import app.audio.MediaItem;
import app.html.StringUtils;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings2.NumberFormat;
import app.settings2.NumberingMode;
import app.settings2.SettingsHolder;

import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.ChapterAudio;
import app.scripture.Document;
import app.scripture.Element;
import app.scripture.Reference;
import app.scripture.RenderState;
import app.scripture.TextToken;
import app.scripture.TextLevel;
import app.scripture.VerseRange;
import app.scripture.Section;
import app.scripture.SectionList;

import layout.InsertPosition;
import layout.Placement;
import links.AnnotationTable;
import app.annotation.Linker;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import app.html2.HtmlBuilder;
import references.ReferenceCollector;

public class HtmlRenderer extends TextExporterBase
{
	private SettingsHolder bookInfo;
	
	private boolean showFootnotes;
	
	private boolean showCrossRefs;
	
	private boolean showScriptureRefs;
	
	private boolean showRedLetters;
	
	private boolean glossaryEnabled;
	
	private boolean explanatoryTextBox;
	
	private boolean explanatoryTextCollapsible;
	
	private NumberingMode footnoteMode;
	
	private NumberingMode crossRefMode;
	
	private String footnoteCallerSymbol;
	
	private String crossRefCallerSymbol;
	
	private String dropCapChars;
	
	private String closingBrackets;
	
	private String chapterRangeSeparator;
	
	private String itemJoiner;
	
	private String extraMaterial;

	private BibleSession session;

	private BookDocument currentBook = null;
	
	private boolean numberChapters = true;
	
	private boolean numberVerses = true;
	
	private boolean showIllustrations = false;
	
	private boolean allowZoomImages = false;
	
	private boolean forceBreaks = false;
	
	private String markupPattern = "";
	
	/**
	 * Orders strings by descending length. Equal lengths compare as 0, and Collections.sort is
	 * stable, so their original order is kept. For example, a 7-character name sorts before a
	 * 5-character one.
	 */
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
	
	private AnnotationTable footnoteLookup;
	
	private AnnotationTable crossRefLookup;
	
	private boolean requiredAudio;
	
	private String pageTitle;
	
	private final DecimalFormat secondsFormat;
	
	private final String configuredValue;
	
	/**
	 * Book ids are deduplicated first so that each book's names are applied once. Names are sorted
	 * longest first, which lets a longer name be tried before any shorter name it contains.
	 * setLastName is true only for the final name of each book.
	 */
	private String applyReferencePatterns(RenderState renderState, Document document, BookDocument bookDoc, String bookId, String newText, ReferenceCollector collector)
	{
		StringUtils.removeDuplicates(collector.getBookIds());
		collector.setParsing(true);
		LengthComparator comparator = new LengthComparator();
		Iterator iterator = collector.getBookIds().iterator();
		String text = newText;
		while (iterator.hasNext())
		{
			List names = document.getBookNames((String)iterator.next());
			Collections.sort(names, comparator);
			Iterator nameIterator = names.iterator();
			int index = 0;
			while (nameIterator.hasNext())
			{
				String name = (String)nameIterator.next();
				// Dots are escaped so they match literally in the pattern; the \w alternative is
				// appended to every name.
				name = name.replace(".", "\\.") + "|\\w";
				Pattern p = buildReferencePattern(name, document);
				collector.setLastName(index == names.size() - 1);
				text = resolveReferences(p, text, renderState, collector, document, bookDoc, bookId);
				index++;
			}
		}
		return text;
	}
	
	/**
	 * .m3u8 streams use Hls when it is supported, else native HLS playback; the page must define
	 * Hls. Any other URL is embedded in an iframe.
	 */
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
	
	/**
	 * Converts milliseconds to seconds; for example, 1500 gives 1.5 before formatting. Any comma
	 * from a locale decimal separator is turned into a dot.
	 */
	private String formatSeconds(int milliseconds)
	{
		double decimal = (double)milliseconds / 1000;
		String text = secondsFormat.format(decimal);
		return text.replace(',','.');
	}
	
	private String getVerseSpacing()
	{
		return styledSpan("vsp", nonBreakingSpace);
	}
	
	/**
	 * The extension check ignores case and accepts only png, jpg and jpeg.
	 */
	private boolean isImageFile(String name)
	{
		String fileType = StringUtils.getExtension(name);
		return fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg");
	}
	
	/**
	 * Writes the verse anchor, any drop cap and the verse number before the verse text. A verse is
	 * started when the element is not the first one, or when only blank content follows it.
	 */
	private void writeVerseContent(SectionList section, StringBuilder out, RenderState renderState, PageState pageState, int index, boolean isFirst, Element element, AnnotationTable annotations, boolean shortDropCap)
	{
		flushPending(out, pageState);
		flushBreak(out, renderState, pageState);
		boolean isBlank = isBlankFollowing(section, pageState.getText(), index);
		boolean startVerse = !isFirst || isBlank;
		if (startVerse)
		{
			String style;
			pageState.setVerseNumber(element.getNumber());
			if (pageState.inBook() && pageState.getSection().hasTimings())
			{
				TextToken timing = pageState.hasTimingData() ? pageState.getTimingData().getTiming(pageState.getVerseNumber()) : null;
				pageState.setTimingLevel(timing != null ? timing.getLevel(): TextLevel.NONE);
				pageState.setTimingLabel(timing != null ? timing.getLabel(): "");
				pageState.setPhraseIndex(0);
				if (pageState.getTimingLevel() == TextLevel.VERSE_LEVEL)
				{
					// Phrase timing is checked only for verse-level timing; every other level
					// clears the flag.
					pageState.setVerseTimed(pageState.getTimingData().hasPhrases(pageState.getVerseNumber(), ""));
				}
				else
				{
					pageState.setVerseTimed(false);
				}
			}
			if (pageState.useVerseBlocks())
			{
				style = "verse-block-" + pageState.getBlockLevel();
				out.append(HtmlBuilder.NEWLINE);
				out.append("<div class=\"");
				out.append(style);
				out.append("\" id=\"verseblock-");
				out.append(pageState.getVerseNumber());
				out.append("\" >");
			}
			else if (pageState.useSimpleBlocks())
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
					String checkedNumber = StringUtils.toIdentifier(pageState.getVerseNumber());
					out.append("<a id=\"");
					out.append("v");
					out.append(checkedNumber);
					out.append("\"></a>");
					break;
					
				default:
					break;
			}
			pageState.setVerseStarted(true);
		}
		if (pageState.hasPendingText())
		{
			out.append(pageState.getPendingText());
			pageState.clearPendingText();
			pageState.setTextStarted(true);
		}
		appendMatchingParts(InsertPosition.BEFORE, out, renderState, pageState);
		// The drop cap is written once and then cleared, so later verses in the paragraph do not
		// repeat it.
		if (pageState.getVerseNumberFormat() == NumberFormat.DROP_CAP && pageState.hasDropCap())
		{
			writeDropCap(out, pageState);
			pageState.setDropCapText("");
			pageState.setAtParagraphStart(false);
		}
		if (startVerse)
		{
			String rawNumber = pageState.getVerseNumber();
			Linker links = annotations.getLinks(rawNumber);
			footnoteLookup = annotations.getFootnotes(rawNumber);
			crossRefLookup = annotations.getCrossReferences(rawNumber);
			String checkedNumber;
			// At phrase level the node id carries the next phrase index, which advances on every
			// call.
			if (pageState.getTimingLevel() == TextLevel.PHRASE_LEVEL)
			{
				checkedNumber = TextToken.withPhrase(rawNumber, pageState.nextPhraseIndex());
				appendNodeContent(out, checkedNumber, links, pageState);
			}
			else
			{
				checkedNumber = rawNumber;
				appendNodeContent(out, checkedNumber, links, pageState);
			}
			pageState.setWordIndex(0);
			String verseText = pageState.getText();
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
			pageState.setText(verseText);
			// The number is left out only for verse 1 with a short drop cap that is not forced,
			// because the drop cap stands in its place.
			if (!rawNumber.equals("1") || pageState.forceVerseNumber() || pageState.getVerseNumberFormat() != NumberFormat.DROP_CAP || !shortDropCap)
			{
				appendVerseNumber(verseNumber, out, pageState);
			}
		}
	}
	
	/**
	 * Writes one verse, or the verse range that verse resolves to, inside its own div. It starts
	 * at location's position and stops at the first element that matches neither. The position is
	 * then left there so the next call resumes from it.
	 */
	private void writeVerseByVerse(int position, Binding location, StringBuilder out, RenderState renderState, PageState pageState)
	{
		String rangePrefix = "verse-by-verse-verse verse-by-verse-";
		String number = pageState.getVerseNumber();
		String resolvedNumber;
		Reference reference;
		reference = resolveLink(pageState.getBook(), pageState.getSection(), location, number);
		// When both verse 1 and verse 2 resolve to verse 0, nothing is written for verse 1. When
		// verse 2 resolves elsewhere or not at all, verse 1 is rendered normally.
		if (reference != null && number != null && number.equals("1") && reference.getFirstVerse() == 0 )
		{
			Reference next = resolveLink(pageState.getBook(), pageState.getSection(), location, "2");
			if (next == null || next.getFirstVerse() != 0)
			{
			}
			else
			{
				return;
			}
		}
		Section currentSection = location.getSection();
		// The reference may point into another chapter. In that case elements are read from that
		// chapter and the listener is told about the switch.
		if (reference != null && (reference.getChapter() != currentSection.getNumber()))
		{
			currentSection = location.getBook().getSection(reference.getChapter());
			notifyListener(location.getDocument(), location.getBook(), currentSection);
		}
		resolvedNumber = reference != null ? reference.getVerseText(): number;
		VerseRange numberRange;
		// numberRange stays null when the resolved text is not a valid range. Hyphenated verse
		// numbers then test whether the resolved number lies within them.
		if (VerseRange.isValid(resolvedNumber))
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
			String code = current.getMarker();
			AbstractCollection styles = UsfmMarker.categoriesOf(getMarkerMap().getMarker(code));
			boolean include = false;
			// Once a match has started, every following element up to the next new verse belongs
			// to it.
			if (started && !current.isNewVerse())
			{
				include = true;
			}
			if (!include && styles.contains(MarkerTag.VERSE_NUMBER))
			{
				String verseNumber = current.getNumber();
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
						include = numberRange.isWithin(currentRange);
					}
					else
					{
						include = currentRange.overlaps(numberRange);
					}
				}
				else if (numberRange != null)
				{
					VerseRange currentRange = new VerseRange(verseNumber);
					include = currentRange.isWithin(numberRange);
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
			// Headings other than d and blank lines still count as started but add no text.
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
					// A paragraph, poetry or list marker closes the current div and opens a new
					// one with the same class, so each paragraph stays a separate block.
					if (styles.contains(MarkerTag.PARAGRAPH) || styles.contains(MarkerTag.POETRY) || styles.contains(MarkerTag.LIST))
					{
						out.append("</div><div class=\"");
						out.append(rangePrefix);
						out.append(position);
						out.append("\">");
					}
					String content = current.getContent();
					if (StringUtils.hasText(content))
					{
						String text = expandMarkup(location.getDocument(), location.getBook(), content, renderState, pageState);
						out.append(text);
					}
				}
				started = true;
			}
			// stop rendering after finding a non-matching verse or verse range
			else if (started)
			{
				// Records where the matched verse ended, so the caller can continue from the first
				// non-matching element.
				location.setPosition(i);
				break;
			}
		}
		appendDivEnd(out);
	}
	
	/**
	 * Every ~ becomes a plain space here. formatText instead turns ~ into a non-breaking space.
	 */
	public static String replaceTildes(String text)
	{
		String result = text;
		result = result.replace('~', ' ');
		return result;
	}
	
	/**
	 * Returns true when every element from index up to the next v marker, or up to the end of the
	 * list, has no content. index must be within the list.
	 */
	private boolean isVerseAhead(SectionList list, int index)
	{
		int next = index;
		Element element = (Element)list.get(index);
		while (!(next >= list.size() || element.getMarker().equals("v")))
		{
			if (element.hasContent())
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
	
	private void writeParagraph(StringBuilder out, RenderState renderState, PageState pageState)
	{
		closeOpenParagraph(out, pageState);
		String text = pageState.getText().trim();
		appendPlainText(out, renderState, text);
		pageState.setAtParagraphStart(true);
		pageState.clearText();
	}
	
	private void writeNavigation(StringBuilder out, BookDocument bookDoc, Section section, String text)
	{
		writeNavigationBar(out, bookDoc, section, text, getPreviousBookLink(), getPreviousChapterLink(), getNextBookLink(), getNextChapterLink());
	}
	
	/**
	 * Order matters here. Brackets and \fig are replaced before the general backslash conversion
	 * sees the text. Spaces inside guillemets and before ? and ! become non-breaking, so the
	 * punctuation cannot wrap onto a line of its own.
	 */
	private String formatText(String text, RenderState renderState, PageState pageState)
	{
		String newText = text;
		if (newText.contains("["))
		{
			newText = resolveBracketMarkup(newText, "text", renderState);
		}
		if (newText.contains("\\fig"))
		{
			newText = replaceImageMarkup(newText, renderState, pageState);
		}
		if (newText.contains("\\"))
		{
			newText = convertMarkers(newText);
		}
		newText = newText.replace("~", nonBreakingSpace);
		newText = newText.replace("\u00a0", nonBreakingSpace);
		// forceBreaks is set only for scripts without word spaces. Zero-width spaces then become
		// <wbr> break opportunities.
		if (forceBreaks && newText.contains("\u200b"))
		{
			newText = newText.replace("\u200b", "<wbr>");
		}
		newText = newText.replace("« ", "«" + nonBreakingSpace);
		newText = newText.replace(" »", nonBreakingSpace + "»");
		newText = newText.replace(" ?", nonBreakingSpace + "?");
		newText = newText.replace(" !", nonBreakingSpace + "!");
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
	
	/**
	 * Returns false when there is no document. Introductions are parsed only with
	 * ref-parse-introductions. Text outside a book or inside a glossary is parsed only with
	 * ref-parse-glossary.
	 */
	private static boolean shouldParseReferences(PageState pageState)
	{
		boolean flag = false;
		
		if (pageState.hasDocument())
		{
			if ((pageState.isIntroduction()) && (pageState.getDocument().getSettings().getBoolean("ref-parse-introductions")))
			{
				flag = true;
			}
			if ((!pageState.inBook() || pageState.getBook().isGlossary()) && (pageState.getDocument().getSettings().getBoolean("ref-parse-glossary")))
			{
				flag = true;
			}
		}
		
		return flag;
	}
	
	private void readOptions(Document document, BookDocument bookDoc)
	{
		// The pattern cache is cleared first so that patterns built from an earlier document's
		// separators are not reused. The quote style is applied even when document is null.
		clearPatternCache();
		if (document != null)
		{
			SettingList settings = document.getSettings();
			showScriptureRefs = settings.getBoolean("show-scripture-refs");
			setChapterSeparator(settings.getString("ref-chapter-verse-separator", ":"));
			setVerseRangeSeparator(settings.getString("ref-verse-range-separator", "-"));
			chapterRangeSeparator = settings.getString("ref-chapter-range-separator", "—");
			itemJoiner = settings.getString("ref-verse-list-separator", ",");
			extraMaterial = settings.getString("ref-extra-material", "");
			showFootnotes = settings.getBoolean("show-footnotes");
			footnoteMode = document.getFootnoteMode();
			footnoteCallerSymbol = settings.getString("footnote-caller-symbol", NumberingMode.DEFAULT.getSymbol());
			showCrossRefs = settings.getBoolean("show-cross-refs");
			crossRefMode = document.getCrossRefMode();
			crossRefCallerSymbol = settings.getString("crossref-caller-symbol", NumberingMode.DEFAULT.getSymbol());
			explanatoryTextBox = settings.getBoolean("study-bible-explanatory-text-box");
			explanatoryTextCollapsible = settings.getBoolean("study-bible-explanatory-text-collapsible");
			// Book names are sorted and the search term escaped only when extra material is
			// configured.
			if (StringUtils.hasText(extraMaterial))
			{
				sortBookNames();
				escapeSearchTerm();
			}
			numberVerses = showVerseNumber(bookDoc);
		}
		setQuoteStyle(document);
	}
	
	/**
	 * The book buttons appear when either neighbouring book link is present, and the chapter
	 * buttons follow the same rule. Link values are inserted into the attributes as given. An
	 * introduction section shows "i" instead of a number.
	 */
	public static void writeNavigationBar(StringBuilder out, BookDocument bookDoc, Section section, String navId, String prevBook, String prevChapter, String nextBook, String nextChapter)
	{
		String currentBook = bookDoc.getDisplayName();
		boolean hasBook = StringUtils.hasText(prevBook) || StringUtils.hasText(nextBook);
		boolean hasChapter = StringUtils.hasText(prevChapter) || StringUtils.hasText(nextChapter);
		out.append("<div class=\"");
		out.append(navId);
		out.append("\">");
		out.append(HtmlBuilder.NEWLINE);
		if (hasBook)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + prevBook + "' title='" + HtmlBuilder.localize("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
			out.append(HtmlBuilder.NEWLINE);
		}
		if (hasChapter)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + prevChapter + "' title='" + HtmlBuilder.localize("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
			out.append(HtmlBuilder.NEWLINE);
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
		out.append(HtmlBuilder.NEWLINE);
		if (section != null)
		{
			String chapterNumber = section.isIntroduction() ? "i": section.getNumberText();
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
			out.append(HtmlBuilder.NEWLINE);
		}
		if (hasChapter)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + nextChapter + "' title='" + HtmlBuilder.localize("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
			out.append(HtmlBuilder.NEWLINE);
		}
		if (hasBook)
		{
			out.append("  ");
			HtmlBuilder.appendElement(out, "button", "<a href='" + nextBook + "' title='" + HtmlBuilder.localize("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
			out.append(HtmlBuilder.NEWLINE);
		}
		out.append("</div>");
		out.append(HtmlBuilder.NEWLINE);
	}
	
	private String getAudioUrl(BookDocument bookDoc, Section section)
	{
		ChapterAudio recording = bookDoc.getAudio(section);
		if ((recording != null) && (recording.hasAudio()))
		{
			String fileName;
			if (recording.hasFileList())
			{
				MediaItem media = (MediaItem)recording.getFiles().get(0);
				fileName = media.getFileName();
			}
			else
			{
				fileName = recording.getFile().getFileName();
			}
			SettingList info = session.getProject().getSettings();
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
	 * A null dropCapChars always gives false. Any punctuation marks given are checked together
	 * with it.
	 */
	private boolean containsDropCapChar(char target, String punctuationMarks)
	{
		if (dropCapChars != null)
		{
			if (StringUtils.hasText(punctuationMarks))
			{
				String combined = dropCapChars + punctuationMarks;
				if (combined.indexOf(target) >= 0)
				{
					return true;
				}
			}
			else if (dropCapChars.indexOf(target) >= 0)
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
		// Red letters need both the wj-enabled and the show-red-letters option.
		showRedLetters = isOptionEnabled("wj-enabled") && isOptionEnabled("show-red-letters");
		glossaryEnabled = isOptionEnabled("show-glossary-words");
		forceBreaks = !(bookInfo.getLanguage().getScript().usesWordSpaces());
	}
	
	/**
	 * The manifest and the icon are referenced relative to the page and must sit beside it.
	 */
	private void writeHeadLinks(StringBuilder out)
	{
		appendLine(out, "");
		appendLine(out, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
		appendLine(out, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
		appendLine(out, "");
	}
	
	/**
	 * The parsed Reference is stored on the placement, so later calls reuse it. A reference
	 * without a module counts as belonging to this document.
	 */
	private boolean isLinkToChapter(Document document, BookDocument bookDoc, Section section, Placement location)
	{
		boolean result = false;
		if (location.isReference())
		{
			Reference reference;
			if (location.hasTarget())
			{
				reference = (Reference)location.getTarget();
			}
			else
			{
				reference = new Reference(location.getReferenceString());
				location.setTarget(reference);
			}
			if (!reference.hasModule() || (reference.getModuleId().equals(document.getId())))
			{
				if ((reference.getBookId().equals(bookDoc.getId())) && (reference.getChapter() == section.getNumber()))
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Drops headings and empty elements from the end of the list. This can leave the list empty.
	 */
	private void removeTrailingHeadings(SectionList list)
	{
		if (list.isEmpty())
		{
			return;
		}
		Element element = (Element)list.get(list.size() - 1);
		AbstractCollection styles = getMarkerMap().getCategories(element.getMarker());
		while ((styles.contains(MarkerTag.SECTION_HEADING)) || (!element.hasContent()))
		{
			list.remove(list.size() - 1);
			if (list.isEmpty())
			{
				return;
			}
			element = (Element)list.get(list.size() - 1);
			styles = getMarkerMap().getCategories(element.getMarker());
		}
	}
	
	private void writeStyles(Document document, BookDocument bookDoc)
	{
		writeLine("<style type=\"text/css\">");
		writeStyleRules(output, document, bookDoc);
		writeLine("</style>");
	}
	
	public boolean isRequiredAudio()
	{
		return requiredAudio;
	}
	
	/**
	 * Runs the pattern twice so that markers still present after the first pass are also
	 * converted. quoteReplacement keeps any $ or \ in the content literal.
	 */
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
	
	/**
	 * Returns "" when the book or chapter is not found. Elements are joined with single spaces,
	 * and only included blocks add text.
	 */
	public String getReferenceText(Document document, Reference reference)
	{
		Element element;
		SectionList section = new SectionList();
		MarkerMap markerType = session.getStylesheet().getMarkerMap();
		BookDocument bookDoc = document.getBook(reference.getBookId());
		Section selectedSection = null;
		if (bookDoc != null)
		{
			selectedSection = bookDoc.getSection(reference.getChapter());
		}
		if (selectedSection != null)
		{
			StringBuilder result = new StringBuilder();
			selectedSection.collectVerses(section, markerType, reference.getFirstVerse(), reference.getLastVerse());
			for (int i = 0; i < section.size(); i++)
			{
				element = (Element)section.get(i);
				if (result.length() > 0)
				{
					result.append(" ");
				}
				if (isIncludedBlock(UsfmMarker.categoriesOf(markerType.getMarker(element.getMarker()))))
				{
					result.append(toPlainText(element.getContent()));
				}
			}
			return fixQuoteMarks(result.toString(), document, bookDoc);
		}
		return "";
	}
	
	public void setHtmlTitle(String title)
	{
		pageTitle = title;
	}
}
