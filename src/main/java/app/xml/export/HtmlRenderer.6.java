package app.xml.export;

import app.annotation.Color2;
import app.annotation.Linker;
import app.audio.IconSpec;
import app.audio.ItemTag;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.project.InsertPosition;
import app.project.Placement;
import app.project.ProjectList;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.Element;
import app.scripture.ElementList;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.scripture.Section;
import app.scripture.TextLevel;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.settings2.NumberFormat;
import app.zalnolio.Attributes2;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {

    private boolean cssInline;
    private String currentBookName;
    private String blockClass;
    private String stylesheetName = "stylesheet.css";
    private final boolean plainMode;
    private String footnoteSeparator;
    private String closingBrackets;
    private Pattern keywordPattern = null;
    private boolean hasFootnotes;
    private boolean numberVerses = true;
    private BookDocument currentReference = null;
    private ProjectList htmlOptions;
    private boolean autoLinksEnabled;
    private boolean hideFontSize;
    private String baseHref;
    private Color2 footnoteLookup;
    private boolean inlineImages;
    private Notes anchors;
    private boolean forceBreaks = false;
    private BibleSession book;
    private int audioStart;
    private int audioEnd;

    private void renderCurrent() {
        writeHeader(book.getFirstBook());
    }

    private void endBlock(Notes notes) {
        resetLabelCounter();
        if (notes != null) {
            notes.clearHeader();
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
        // The regex matches a literal "\zbr".
        return text.replaceAll("\\\\zbr", "<br/>");
    }

    /**
     * Closes the current li. All open lists are closed, innermost first, only when a following
     * marker exists and it is not a list item.
     */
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

    /**
     * Opens or closes nested ol/ul elements until the open depth equals the marker's number, then
     * starts an li. A marker without a number counts as depth 1. Any "o" in the type makes the
     * list ordered.
     */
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

        // Lists deeper than the target are closed innermost first, so the tags stay properly
        // nested.
        while (indices.size() > depth) {
            int last = indices.size() - 1;
            String movedIndex = indices.get(last);
            sb.append("</"); sb.append(movedIndex); sb.append(">");
            indices.remove(last);
        }

        // Counters for levels deeper than the target are dropped, so a level that is entered again
        // restarts at 1.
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
                // A newly opened ordered list resumes from the counter stored for its level.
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
            String id = TextToken.combine(page.getItem(), page.getNextLabel());
            openVerseDiv(sb, id, null, page);
        }

        // Bumps the counter for this level, so a list reopened at this depth continues the
        // numbering. For example, three items at depth 1 leave the counter at 4.
        int idx = depth - 1;
        int count = starts.get(idx);
        starts.set(idx, count + 1);
        lastStyle = type;
        page.setWrapping(false);
    }

    /**
     * EPUB gets only a title. HTML adds the viewport and script includes, plus the theme colour
     * and head links when audio is required. APP has its own head. Styles are then either inlined
     * or linked.
     */
    private void appendHead(Document document, BookDocument book, Section section) {
        writeLine("<head>");
        writeCharsetMeta();
        switch (format) {
            case EPUB -> appendTitle(book, section);
            case HTML -> {
                writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
                if (isRequiredAudio()) {
                    String themeColor = this.book.getSettings().lookupSetting("ui.pwa", "theme-color");
                    writeLine("<meta name=\"theme-color\" content=\"" + themeColor + "\">");
                }
                appendTitle(book, section);
                writeLine("");
                appendScriptIncludes(getBuffer());
                if (isRequiredAudio()) {
                    writeHeadLinks(getBuffer());
                }
            }
            case APP -> writeAppHead();
        }
        if (isCssInlined()) {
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

    /**
     * Overrides the start counter for one list level with the number found in the locator. A depth
     * beyond the levels currently tracked is ignored.
     */
    private void setListStart(String startAttr, PageState page) {
        int depth = StringUtils.extractNumber(startAttr);
        int start = StringUtils.extractNumber(page.getLocator());
        List<Integer> starts = page.getLines();
        if (starts.size() >= depth) {
            starts.set(depth - 1, start);
        }
        page.clear();
    }

    /**
     * Renders only the book's introduction section.
     */
    private void renderChapterContent(Document document, BookDocument book, StringBuilder sb) {
        Section intro = book.getIntroductionSection();
        renderVerseBlocks(intro.getElements(), document, book, intro, sb, intro.getNotes());
    }

    /**
     * Every element of the list must be a non-null String.
     */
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

    /**
     * True only when the tags include none of reference, section heading, illustration or video.
     */
    private boolean isBlockExcluded(EnumSet tags) {
        return !tags.contains(MarkerTag.REFERENCE) &&
            !tags.contains(MarkerTag.SECTION_HEADING) &&
            !tags.contains(MarkerTag.ILLUSTRATION) &&
            !tags.contains(MarkerTag.VIDEO);
    }

    /**
     * A null document falls back to the first book. For example, prefix "B", chapter index 1, book
     * "GEN" and chapter 5 give "B-01-GEN-005.html", with "#v" and the verse added when a range is
     * set.
     */
    private String buildFileName(Document document, LookupOptions options) {
        if (document == null) {
            document = book.getFirstBook();
        }
        String prefix = document.getMetadataProps().getPrefix();
        String base = (StringUtils.isNotEmpty(prefix) ? prefix + "-" : "") + StringUtils.padZeros(chapterIndexOf(document, options.getBookCode()), 2) + "-" +
            options.getBookCode() + "-" + StringUtils.padZeros(options.getChapterNumber(), 3) + ".html";
        if (options.hasVerseRange()) {
            base += "#v" + options.getVerse();
        }
        return base;
    }

    /**
     * Starts a paragraph div. When the page is not yet at a header, the markup is only buffered in
     * the page state and written out by a later call.
     */
    private void appendParagraph(ElementList elements, StringBuilder sb, Notes page, PageState notes, int index, String type, EnumSet tags, boolean isPara, Color2 linkLookup) {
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
            // Adds a suffix to the class when a verse number follows directly: "-vv" for a number
            // of two or more characters, "-v" for one. For example, "12" gives "-vv" and "7" gives
            // "-v".
            if (numberVerses && notes.isHeader()) {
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
            // A prose paragraph sets wrapping, so only the first poetry or list block after it
            // gets top spacing.
            if (notes.isWrapping()) {
                marker = base + " top-spacing";
                notes.setWrapping(false);
            } else {
                marker = base;
            }
        } else {
            // In expanded mode a plain "p" is written with the "m" class.
            if (notes.isExpanded() && marker.equals("p")) {
                marker = "m";
            }
            notes.setWrapping(true);
        }
        String content = HtmlBuilder.lineSeparator + formatClass(marker);
        // Content that was buffered earlier is closed before the new div is added after it.
        if (notes.hasBuffer()) {
            notes.appendBuffer("</div>");
        }
        content = notes.getBuffer() + content;
        lastStyle = marker;
        if (notes.isHeader()) {
            boolean inlineImage = inlineImages && !isPara &&
                (type.equals("im") || type.equals("ip"));
            if (inlineImage && !notes.isHidden()) {
                flushBreak(sb, notes);
                appendResourceBlock(sb, notes, hasFootnotes ? HtmlBuilder.localize("Annotation_Notes") : "", hasFootnotes, "study-bible");
            }
            sb.append(content);
            notes.clearBuffer();
            if (notes.getJustification() == NumberFormat.DROP_CAP && !inlineImage && notes.isExpanded()) {
                writeDropCap(sb, notes);
                notes.setDropCapText("");
            }
            // A verse div is opened only when the locator yields a position, and then only for
            // selected text or lists without a version element.
            String position = normalizeHeader(notes.getLocator());
            if (!StringUtils.isEmpty(position)) {
                if (notes.isSelected() || !elements.hasVersionElement()) {
                    String prefix = notes.getItem();
                    String number = notes.getCaption();
                    Linker link = linkLookup.findLinker(prefix);
                    if (notes.getState() == TextLevel.PHRASE_LEVEL) {
                        String id = TextToken.combine(number + prefix, notes.getNextLabel());
                        openVerseDiv(sb, id, link, notes);
                    } else {
                        notes.incrementSequence();
                        openVerseDiv(sb, number + prefix + "+" + notes.getSequence(), link, notes);
                    }
                }
            }
            notes.setReady(true);
            if (hasAnnotations(notes.getBook()) && notes.getLocator().contains("\\k")) {
                extractKeywordBlock(notes.getContext(), notes.getLocator(), elements, index);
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

    /**
     * Acts only while the hidden flag is set, then clears it, so the indent is written once. It
     * writes two indent levels, or three for a sibling.
     */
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

    /**
     * add is called once for each matching placement of a project. Nothing is collected without
     * both a book and a section.
     */
    private ItemTag collectIllustrations(Document document, BookDocument book, Section section) {
        ItemTag collected = new ItemTag("illustration");
        if (book != null && section != null) {
            for (Object project : this.book.getProjects().getItems()) {
                IconSpec spec = (IconSpec) project;
                if (spec.hasExtras()) {
                    for (Object item : spec.getExtras()) {
                        if (isCachedFor(document, book, section, (Placement) item)) {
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
     * When hideFontSize is off, links are converted directly. Otherwise each link match is
     * rendered with its own chapter separator and range dash.
     */
    private String replaceLinks(String text, Notes page, Document document, BookDocument book) {
        if (!hideFontSize) {
            return convertLinks(text);
        }
        String savedBaseHref = baseHref;
        setChapterSeparator(chapterSeparatorFor(text, savedBaseHref));
        Matcher matcher = getLinkPattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String linkBook = matcher.group(2);
            String rawAttributes = matcher.group(3);
            Attributes2 attrs = new Attributes2(rawAttributes, "link-href");
            String href = attrs.getValue("link-href");
            // An explicit link-href becomes the link text and clears the book name. Such links
            // always use ":" and "-".
            String linkText = StringUtils.isNotEmpty(href) ? href : linkBook;
            if (!StringUtils.isNotEmpty(href)) linkBook = null;
            String effectiveBaseHref = baseHref;
            String originalBookName = currentBookName;
            if (StringUtils.isNotEmpty(href)) {
                setChapterSeparator(":");
                setSecondaryRangeDash("-");
            } else {
                setChapterSeparator(chapterSeparatorFor(linkText, effectiveBaseHref));
            }
            // quoteReplacement keeps "$" and "\" in the generated HTML from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(applyLinks(linkText, page, document, book, linkBook)));
            // The separator and dash are set again after every match, so values forced for one
            // link do not carry over to the next.
            setChapterSeparator(effectiveBaseHref);
            setSecondaryRangeDash(originalBookName);
        }
        matcher.appendTail(buffer);
        String result = buffer.toString();
        // Puts back the separator that was in effect before the call.
        setChapterSeparator(savedBaseHref);
        return result;
    }

    private String convertWithContext(String text, String context, Notes page) {
        anchors = page;
        return renderLinks(text, context);
    }

    private boolean hasRightToLeftMark(String text) {
        // U+200F is the Unicode right-to-left mark.
        return text.contains("\u200F");
    }

    private void appendScripts(StringBuilder sb, Document document, BookDocument book, Section section) {
        appendLine(sb, "");
        boolean hasHls = section != null && section.getNotes() != null &&
            section.getNotes().getOptions() != null &&
            section.getNotes().getOptions().isEnabled();
        // hls.js is loaded when the HTML options allow it or the section's notes enable it.
        if ((htmlOptions != null && htmlOptions.isAvailable()) || hasHls) {
            appendLine(sb, "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }
        openScript(sb);
        appendLine(sb,"");
        // EPUB writes an empty script block. Only HTML writes audio and notes, and only when both
        // book and section are present.
        switch (format) {
            case HTML -> {
                if (book != null && section != null) {
                    appendAudioScript(sb, book, section);
                    appendLine(sb, "$(document).ready(function() {");
                    writeAudioScript(sb, book);
                    writeNotesSection(sb, document, section.getNotes());
                    appendLine(sb, "});");
                    int chapterIndex = chapterIndexOf(document, book.getBookCode());
                    appendChapterList(sb, document, book, chapterIndex, document.getMetadataProps().getPrefix());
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
                appendScrollableContent(sb, page, notes);
                closeDivInto(sb);
                int level = notes.getLevel();
                // Alternates the level between 1 and 2: 1 becomes 2, and 2 becomes 1.
                notes.setLevel(level % 2 + 1);
            } else if (notes.isCompact()) {
                flushPending(sb, notes);
            }
            // The ready flag is read before appendMatchingParts, which may change it. A "p" div is
            // reopened only if content was inserted and a paragraph was open.
            boolean pending = notes.isReady();
            if (appendMatchingParts(InsertPosition.AFTER, sb, page, notes) && pending) {
                appendDivStart(sb, "p");
                notes.setReady(true);
            }
        }
    }

    private String stripDoubleSlashes(String text) {
        // " // " must be replaced before " //". In the other order the space-padded form would
        // leave two spaces.
        return text.replace(" // ", " ").replace(" //", " ");
    }

    /**
     * True only for three or more trimmed characters that are all "-", all "*" or all "_". For
     * example, "--" returns false.
     */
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
    private void appendAudioScript(StringBuilder sb, BookDocument book, Section section) {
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
                if (singlePicture && verse.getOffset() != section.getOffset()) {
                    continue;
                }
                int start = verse.getStart();
                // The cue ends 250 before the verse end, but never before its start. A verse with
                // no usable end runs 10,000 past its start. For example, start 12000 and end 15000
                // give 14750, end 12100 gives 12000, and end 0 gives 22000.
                int end = verse.getEnd() > verse.getStart() ?
                    Math.max(verse.getEnd() - 250, verse.getStart()) :
                    verse.getStart() + 10_000;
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

    /**
     * Turns ruby markers that carry a gloss attribute into HTML ruby. Without the attribute, only
     * the base text is kept. Text without a ruby marker is returned unchanged.
     */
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
                // Colon-separated glosses are paired with base characters by position. For
                // example, base "ab" with gloss "x:y" gives a(x) b(y). Characters beyond the last
                // gloss get no annotation.
                if (glossValue.contains(":")) {
                    List<String> glosses = StringUtils.splitOn(glossValue, ':');
                    ruby.append("<ruby>");
                    for (int i = 0; i < replacement.length(); i++) {
                        ruby.append(replacement.charAt(i));
                        if (i < glosses.size()) {
                            String g = glosses.get(i);
                            // The rp parentheses show the gloss inline in browsers that do not
                            // render ruby.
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

    /**
     * Closes the pending div at most once, because the flag is cleared with it.
     */
    private void flushPending(StringBuilder sb, PageState notes) {
        if (notes.isReady()) {
            closeDivInto(sb);
            notes.setReady(false);
        }
    }

    /**
     * Closes the div left open by a break at most once, because the dirty flag is cleared with it.
     */
    private void flushBreak(StringBuilder sb, PageState notes) {
        if (notes.isDirty()) {
            closeDivInto(sb);
            notes.setDirty(false);
        }
    }

    private String processText(String text, Notes page, Document document, BookDocument book) {
        return applyLinks(text, page, document, book, null);
    }

    /**
     * The book's layout value takes precedence over the document default. An empty value gives no
     * attribute. The result carries its own leading space.
     */
    private String langAttribute(Document document, BookDocument book) {
        String lang;
        if (book.getPageLayout().isSet()) {
            lang = book.getPageLayout().getValue();
        } else {
            if (document.getDefaultTextStyle().isSet()) {
                lang = document.getDefaultTextStyle().getValue();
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

    /**
     * Apostrophes, the right single quote, hyphens and combining marks count as word characters,
     * so contractions, hyphenated words and accented letters are not split.
     */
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
        String theme = book.getSettings().isDarkTheme() ?
            "ic_launch_24_white.png" : "ic_launch_24_black.png";
        return iconUrl(theme);
    }

    /**
     * The generated function steps the colour every 50 ms. For example, 1000 ms gives 20 steps,
     * and the final colour is set on the last step.
     */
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
        // Toggles maxHeight between unset and the content's full scroll height.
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

    /**
     * Right-to-left text floats its element to the left.
     */
    private String getFloatClass() {
        return isRightToLeft() ? "float-left" : "float-right";
    }

    /**
     * Section headings and the qa, qd, sp and d markers are never inlined, even when they have a
     * value.
     */
    private boolean isInlineAllowed(Element e, EnumSet tags) {
        String type = StringUtils.normalizeMarker(e.getType());
        return e.hasValue() && !tags.contains(MarkerTag.SECTION_HEADING) &&
            !type.equals("qa") &&
            !type.equals("qd") &&
            !type.equals("sp") &&
            !type.equals("d");
    }
}
