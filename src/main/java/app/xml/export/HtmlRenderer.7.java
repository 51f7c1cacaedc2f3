package app.xml.export;

import app.html.StringUtils;
import app.html.TextNormalizer;
import app.html2.HtmlBuilder;
import app.layout.InsertPosition;
import app.reference.ReferenceCollector;
import app.scripture.Appendix;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.BookTypes;
import app.scripture.Binding;
import app.scripture.Chapter;
import app.scripture.DocumentItem;
import app.scripture.Document;
import app.scripture.ElementList;
import app.scripture.Element;
import app.scripture.ExtraChapter;
import app.scripture.StudyNote;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.scripture.VerseRange;
import app.settings2.DisplayMode;
import app.zalnolio.Attributes2;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;

import java.util.EnumSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {

   private BibleSession book;

   private String baseUrl;
   private boolean cacheEnabled;
   private BookDocument currentReference = null;
   private Document bookContext = null;
   private boolean enabled = true;
   private boolean tableOpen = false;

   private String currentBookName;
   private String bookNames;
   private final boolean plainMode;
   private String blockClass;
   private String baseHref;
   private String chapterRangeSeparator;

   private int audioStart;
   private int audioEnd;

   private boolean hideFontSize;
   private boolean compactMode;

   private String applyLinks(String parserSeparator, Notes pendingNotes, Document projectFile, BookDocument singleBook, String postprocessLink) {
      String ret = parserSeparator;

      // Runs only when hideFontSize is set, notes are present and the text is not blank; otherwise
      // the text comes back unchanged.
      if (hideFontSize && pendingNotes != null && !isBlank(parserSeparator)) {
         String prevHref = baseHref;
         // The separator is changed only for this call and restored before returning.
         setChapterSeparator(chapterSeparatorFor(parserSeparator, baseHref));

         // Linkify full book names
         Pattern pattern = buildBookPattern(projectFile);

         ReferenceCollector munger = new ReferenceCollector();
         munger.setResolveLater(true);
         parserSeparator = resolveReferences(pattern, parserSeparator, pendingNotes, munger, projectFile, singleBook, postprocessLink);

         // The second pass runs only when the first left book names unresolved.
         if (munger.hasUnresolved()) {
            parserSeparator = resolveUnresolvedReferences(pendingNotes, projectFile, singleBook, postprocessLink, parserSeparator, munger);
         }

         setChapterSeparator(prevHref);
         ret = parserSeparator;
      }

      return ret;
   }

   public static String formatIndex(Document projectFile, BookDocument singleBook, int i) {
      // Locale.US keeps the digits ASCII whatever the default locale, so the style key for 12 is
      // "12".
      return projectFile.getStyleValue(singleBook, String.format(Locale.US, "%d", i));
   }

   private int getMaxDepth() {
      return 3;
   }

   private void writeAudioScript(StringBuilder sb, BookDocument singleBook) {
      // The script is written only when audioStart is positive or the book is a single-file
      // picture document.
      if (audioStart <= 0 && !BookDocument.isSingleFilePictureDocument(singleBook)) {
         return;
      }

      appendLine(sb, "// Audio start and stop times");
      appendLine(sb, "var startTime = " + formatSeconds(this.audioStart) + ";");
      appendLine(sb, "var stopTime  = " + formatSeconds(this.audioEnd) + ";");
      appendLine(sb, "");
      appendLine(sb, "var audio = document.getElementById(\"audio\");");
      // When playback can begin before startTime, it seeks forward to startTime.
      appendLine(sb, "audio.addEventListener('canplaythrough', function() {");
      appendLine(sb, "   if (this.currentTime < startTime) {");
      appendLine(sb, "      this.currentTime = startTime;");
      appendLine(sb, "   }");
      appendLine(sb, "});");
      appendLine(sb, "");
      // Past stopTime, playback pauses and rewinds, so the next play starts from startTime again.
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
      // The backslash must be escaped first. Escaping it later would double the backslashes the
      // other replacements add: "." would become "\." and then "\\.".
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
      // Gives "" when the list is null or idx is at or past its end.
      return (elements == null || idx >= elements.size()) ? "" : elements.get(idx).getType();
   }

   private boolean hasNotes() {
      return hasNoteContent();
   }

   private String resolveReferences(Pattern pattern, String line, Notes pendingNotes, ReferenceCollector munger, Document projectFile, BookDocument singleBook, String postprocessLink) {
      Matcher matcher = pattern.matcher(line);
      StringBuffer sb = new StringBuffer(line.length());
      String currentBook = (singleBook != null ? singleBook.getBookCode() : "");

      // Each match is a bare number (group 0 numeric) or a reference with an optional book name in
      // group 2. currentBook carries the book from one match to the next, so a later reference
      // without a name links to the last book named.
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
                  // A name that more than one entry ends with counts as ambiguous: it is left
                  // unlinked and queued in the collector for the second pass in applyLinks.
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
            // rebuilt with baseHref between chapter and verse, so it uses the current separator.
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
               ref.setToChapter(chapterToInt);
               ref.setToVerse(group8);
               munger.addReference(ref);
               String innerHtml = lead + bookPart + group4 + this.baseHref + group5 + group6 + group7 + this.baseHref + group8 + trail;
               result = buildLink(linkFor(projectFile, ref, pendingNotes), innerHtml, postprocessLink);
            }
            else if (matcher.group(9) != null) {
               String chapter = matcher.group(10);
               int chapterInt = TextNormalizer.toInteger(chapter);

               String separator = StringUtils.nullToEmpty(matcher.group(11));

               // A non-breaking hyphen counts as "-" when currentBookName is "-".
               if (separator.equals("\u2011") && currentBookName.equals("-")) {
                  separator = "-";
               }

               String group12 = matcher.group(12);

               int bookType = BookTypes.chapterCount(currentBook);

               // Single-chapter book: the number is a verse
               if (bookType == 1) {
                  // With chapter count 1, "3" becomes chapter 1 verse 3. "3-5" keeps "3-5" as the
                  // verse when the separator equals currentBookName. Any other separator keeps
                  // only group 12.
                  if (group12 != null) {
                     if (separator.equals(currentBookName)) {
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
                  munger.addReference(ref);
                  result = buildLink(linkFor(projectFile, ref, pendingNotes), lead + bookPart + chapter + trail, postprocessLink);
               }
               else if (separator.equals(chapterRangeSeparator) && bookType > 1) {
                  result = linkifyReferences(line, pendingNotes, munger, projectFile, postprocessLink, currentBook, bookPart, lead, trail, chapter + chapterRangeSeparator + group12);
               }
               else if (separator.equals(this.baseHref) || bookType == 1) {
                  result = renderMatchedRefs(line, pendingNotes, munger, projectFile, postprocessLink, currentBook, bookPart, lead, trail, chapter, chapterInt, group12);
               }
               else {
                  // Any other separator: the group 9 text is emitted without a link.
                  result = matcher.group(9);
               }
            }
            else {
               // A book name with neither form of reference is replaced by empty text.
               result = "";
            }

            // quoteReplacement is needed because link HTML may hold "$" or "\", which
            // appendReplacement would read as group references or escapes.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(result));
         }
         else {
            if (isNumber && StringUtils.isNotEmpty(href)) {
               String group0 = matcher.group(0);
               int verseInt = StringUtils.extractInt(group0);

               // A bare number links as a chapter of the previous book only within its chapter
               // count; if chapterCount gives 4, "5" is not linked.
               if (verseInt <= BookTypes.chapterCount(href)) {
                  LookupOptions ref = new LookupOptions(href, verseInt, "");
                  munger.addReference(ref);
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

            // Restores the book in effect before this match, so a following bare number still
            // refers to it.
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
      // An unknown marker with the prefix "p_" is treated as a paragraph.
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
      DisplayMode displayMode = DisplayMode.fromCode(getOption("display-images-in-bible-text", DisplayMode.NORMAL.getCode()));
      // Images are hidden only for a Psalms document with mode HIDDEN; every other document shows
      // them.
      return (!BookDocument.isPsalmsDocument(singleBook) || displayMode != DisplayMode.HIDDEN);
   }

   private void writeStudyBibleNote(StringBuilder sb, Notes pendingNotes, PageState outState, Element el) {
      // Pending break and output are flushed first so they land before the note block.
      flushBreak(sb, outState);
      flushPending(sb, outState);

      if (el instanceof StudyNote) {
         StudyNote note = (StudyNote) el;
         Document projectFile = outState.getItem();

         boolean collapsibleNotes = projectFile.getSettings().getBoolean("study-bible-sidebars-collapsible");

         String header = (note.hasTitle() ? note.getTitle() : "...");

         // A non-collapsible note gets no header, so "..." appears only for a collapsible note
         // without a title.
         if (!collapsibleNotes) {
            header = "";
         }

         appendResourceBlock(sb, outState, header, collapsibleNotes, "study-bible");

         renderVerseBlocks(note.getContent(), outState.getItem(), outState.getParent(), null, sb, pendingNotes);

         appendIndent(sb, outState, collapsibleNotes);
      }

      // State is reset even when el is not a StudyNote.
      outState.setEnabled(true);
      outState.clearHeader();
   }

   private void writeNotesSection(StringBuilder sb, Document projectFile, Notes pendingNotes) {
      boolean hasSpine = pendingNotes.hasFootnotes() || pendingNotes.hasCrossReferences() || pendingNotes.hasEndnotes();

      if (hasSpine) {
         appendLine(sb, "");
         appendLine(sb, "// Footnotes and Cross-references");
      }

      // Footnotes and endnotes share the "footnotes" array, told apart by the prefixes "F" and
      // "E". The call order sets their order in the output.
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
      return book.getSettings().getMarkerMap();
   }

   private boolean isPositionVisible(InsertPosition position, VerseRange referencedVerses, LookupOptions ref) {
      boolean rendered = false;

      switch (position) {
         case BEFORE:
         case AFTER:
            // BEFORE and AFTER show only when the verse is in the referenced range; TOP and BOTTOM
            // always show; any other position does not.
            rendered = (referencedVerses.contains(ref.getVerse()));
            break;
         case TOP:
         case BOTTOM:
            rendered = true;
            break;
      }

      return rendered;
   }

   private String expandVerseNumbers(String parserSeparator, PageState outState) {
      // The contains check skips the regex when there is no marker. Group 1 is "7" or "7-9" from
      // "\v 7" or "\v 7-9".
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
      if (book.hasPaneSettings()) {
         appendLine(sb, "var els = document.getElementsByClassName(\"plan-progress-button\");");
         appendLine(sb, "var i;");
         appendLine(sb, "");
         appendLine(sb, "for (i = 0; i < els.length; i++) {");
         appendLine(sb, "    els[i].addEventListener(\"click\", function(e) {");
         appendLine(sb, "        var target = e.target;");
         // Climbs to the nearest ancestor with a non-empty id and navigates to that id.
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
      // compactMode is reset on every call and set to true once an xt fragment has been handled.
      compactMode = false;
      // bookContext is saved here and restored at the end, so this file does not stay the context
      // after the call.
      Document prevBookContext = bookContext;

      bookContext = projectFile;

      readOptions(projectFile, null);

      sb.append(openParagraph("footnote-p"));
      String prevCode = "";

      while (matcher.find()) {
         String code = matcher.group(1);
         String fragment = matcher.group(2);

         // A closing marker (ending in "*") sets the style of the following text back to
         // spineType.
         if (code.endsWith("*")) {
            // Closing tag
            code = spineType;
         }
         else {
            // Opening tag
            if (fragment.startsWith(" ") || fragment.startsWith("\u00a0")) {
               // Only one leading space or no-break space is removed.
               fragment = fragment.substring(1);
            }

            if (code.equals("xt") || code.equals("+xt")) {
               // Source reference in a footnote or cross reference
               fragment = "\\xt " + fragment + "\\xt*";
               String prevHref = baseHref;
               setChapterSeparator(chapterSeparatorFor(fragment, baseHref));

               Matcher linkMatcher = getLinkPattern().matcher(fragment);
               StringBuffer sb2 = new StringBuffer(fragment.length());

               while (linkMatcher.find()) {
                  String link = linkMatcher.group(2);
                  String group3 = linkMatcher.group(3);
                  Attributes2 markTag = new Attributes2(group3, "link-href");
                  String attr = markTag.getValue("link-href");

                  // With link-href, the attribute is parsed using fixed ":" and "-", and the
                  // visible text (group 2) goes in as the replacement text. Without it, the
                  // visible text is parsed with a separator derived from it, and null goes in.
                  String postprocessLink = (StringUtils.isNotEmpty(attr) ? attr : link);

                  if (!StringUtils.isNotEmpty(attr)) {
                     link = null;
                  }

                  String prevHref2 = baseHref;
                  String prevBookName = currentBookName;

                  if (StringUtils.isNotEmpty(attr)) {
                     setChapterSeparator(":");
                     setSecondaryRangeDash("-");
                  }
                  else {
                     setChapterSeparator(chapterSeparatorFor(postprocessLink, baseHref));
                  }

                  linkMatcher.appendReplacement(sb2, Matcher.quoteReplacement(applyLinks(postprocessLink, pendingNotes, projectFile, item.getBook(), link)));

                  // The separator and range dash saved before this link are put back after it.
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
            // "fp" starts a new paragraph styled with the previous code. prevCode is not updated,
            // so consecutive "fp" markers keep that style.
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
         // Converts to standard form with singleBook's sort keys, then out of standard form with
         // the binding's book's sort keys.
         check = singleBook.getSortKeys().toStandard(ret);

         if (check != null) {
            ret = check;
         }
      }

      if (binding.getBook().hasSortKeys()) {
         return binding.getBook().getSortKeys().fromStandard(ret);
      }

      // When the binding's book has no sort keys, this gives null if singleBook has none or its
      // conversion gives null.
      return check;
   }

   private void writeTableRow(ElementList elements, StringBuilder sb, Notes pendingNotes, int idx, PageState outState) {
      flushBreak(sb, outState);
      flushPending(sb, outState);

      // A table opens only at the first row of a run; tableOpen carries across calls.
      if (!tableOpen) {
         sb.append(HtmlBuilder.lineSeparator);
         sb.append(HtmlBuilder.lineSeparator);
         sb.append("<table cellpadding=\"5\">");
         sb.append(HtmlBuilder.lineSeparator);
         tableOpen = true;
      }

      sb.append("<tr>");

      // Matches cells like "\tc1", "\th2", "\tcr3" or "\tc1-3". Column numbers are single digits,
      // and cell text runs to the next "\t" or the end.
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
            // Without a range, a cell spans one column.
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
         // "\tc2-4" gives colspan="3" and class "tc2". A reversed range such as "\tc4-2" keeps
         // "-2" in the class and gets no colspan.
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

      // The table closes when this is the last element or the next one is not "tr".
      if (nextEl == null || !nextEl.getType().equals("tr")) {
         sb.append("</table>");
         sb.append(HtmlBuilder.lineSeparator);
         tableOpen = false;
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
      // Also handles ids suffixed "a" to "z" (codes 97 to 122), stopping at the first missing one.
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
      // Walks id, id+'+1', id+'+2', and so on. Returns true when the base element exists.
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
      // Clears pens 0 through 9.
      appendLine(sb, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
      appendLine(sb, "        var styleName = 'hlp' + penIndex;");
      appendLine(sb, "        modifyClassOfElements(id, styleName, false);");
      appendLine(sb, "    }");
      appendLine(sb, "}");
      appendLine(sb, "");
      appendLine(sb, "function removeIdSuffixes(id) {");
      // "v12-14b+2" becomes "v12-14": first the "+" suffix is cut, then anything after the first
      // number or range.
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

}
