package app.xml.export;

import app.annotation.Color2;
import app.annotation.Linker;
import app.audio.IconSpec;
import app.audio.MediaType;
import app.audio.ZoomMode;
import app.config.ColorScheme;
import app.css.CssMode;
import app.css.CssRule;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.placement.InsertPosition;
import app.placement.Placement;
import app.placement.ProjectList;
import app.placement.VideoItem;
import app.resource.ReferenceLabel;
import app.resource.Resource;
import app.resource.ResourceEntry;
import app.resource.StudyNoteSet;
import app.scripture.Appendix;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.DocumentItem;
import app.scripture.Element;
import app.scripture.ElementList;
import app.scripture.Library;
import app.scripture.LookupOptions;
import app.scripture.RenderState;
import app.scripture.TextLevel;
import app.scripture.VerseRange;
import app.scripture.BibleSession;
import app.settings2.SettingsHolder;
import app.zalnolio.Attributes2;
import app.zalnolio.MarkerTag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {
   private BibleSession session;
   private Binding[] footerEntries;
   private ProjectList htmlOptions;
   private boolean expandBlocks;
   private SettingsHolder bookInfo;
   private String currentBookName;
   private String closingBrackets;
   private String blockClass;
   private String baseUrl;
   private String chapterRangeSeparator;
   private int audioEnd;
   private Library library;
   private int audioStart;
   private BookDocument currentReference = null;
   private Pattern bodyPattern = null;
   private boolean numberChapters = true;
   private boolean forceLayout = false;
   private boolean allowZoomImages = false;
   private boolean hasContent = false;
   private boolean inSection;
   private boolean autoLinksEnabled;
   private final String pageTitle;

   private void appendParagraphBlock(StringBuilder buffer, RenderState notes, PageState pageState,
                                     String currentTag, EnumSet<MarkerTag> hints) {
      String text = pageState.getHeader();
      BookDocument stack = pageState.getParent();
      boolean hasVerseNumbers = pageState.hasNumbering() && pageState.getNumbering().isNumbered();
      // Any pending break, open block and pending text are closed in this order before the heading
      // starts. The same order is used at the end of renderVerseBlocks.
      flushBreak(buffer, pageState);
      appendBlockEnd(buffer, notes, pageState);
      flushPending(buffer, pageState);
      if (currentTag.equals("mr") && isRefTag(text) && stack != null) {
         // In Psalms only, the reference suffix is stripped from an "mr" heading.
         if (stack.getBookCode().equals("PSA")) {
            text = stripRefSuffix(text);
         }
      }
      text = expandMarkup(pageState.getItem(), pageState.getParent(), text, notes, pageState);
      // References are parsed here for reference-type markers, but never for "mr".
      if (hints.contains(MarkerTag.REFERENCE) && !currentTag.equals("mr")) {
         text = processText(text, notes, pageState.getItem(), stack);
      }
      text = compactRanges(text);
      String mappedTag = mapTagName(currentTag);
      if (mappedTag.equals("s")) {
         // A blank line separates a section heading from whatever came before it, unless the
         // previous block was also an "s".
         if (!currentClass.equals("s")) {
            buffer.append(HtmlBuilder.lineSeparator);
         }
      }
      appendClosing(buffer, mappedTag);
      boolean verseGap = hasVerseNumbers && !hints.contains(MarkerTag.REFERENCE);
      String key = currentTag.replaceAll("\\d", "");
      pageState.getItems().add(key);
      // Digits are stripped from the tag first, so s1 and s2 share the key "s" and one counter.
      // Ids therefore run s1, s2, s3 across all section headings on the page rather than
      // restarting per marker level.
      String divId = key + countOccurrences(pageState.getItems(), key);
      // Verse-numbered headings open through appendVerseOpen and close through flushBreak. All
      // other headings get a plain div closed with closeDiv.
      if (verseGap) {
         if (BookDocument.isSingleFilePictureDocument(stack)) {
            String pre = pageState.getContext().getPrefix();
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
                                  Chapter ctx, StringBuilder html, RenderState notes) {
      boolean isIntroduction;
      boolean stored;
      PageState pageState = new PageState(document, stack, ctx);
      isIntroduction = (ctx == null || !ctx.isFlagged()) ? false : true;
      // Options must be read before the isOptionEnabled checks below.
      readOptions(document, stack);
      stored = isOptionEnabled("hide-empty-verses");
      boolean suppressLabel = isOptionEnabled("hide-verse-number-1");
      pageState.setScrollable(session.getVerseMode() == BaseFragment.VERSE_BY_VERSE);
      pageState.setCompact(session.getConfig().getString("verse-layout").contains("one"));
      // Sidebar content keeps the illustrations and stylesheet already set for the page.
      if (!elements.hasName("Sidebar")) {
         pageState.setSections(collectIllustrations(document, stack, ctx));
         htmlOptions = collectMatchingEntries(document, stack, ctx);
         pageState.setStylesheet(htmlOptions);
      }
      pageState.setLocator(chapterNumberFormat(stack));
      // An empty Color2 stands in when there is no chapter, so findLinker always has an object to
      // call.
      Color2 shadedArea = null != ctx ? ctx.getPageData() : new Color2();
      loadVerseFragments(stack, ctx);
      initSectionState(elements, pageState);
      // Top and bottom placements are emitted only for whole chapters.
      if (elements.hasName("Chapter")) {
         appendTopLevelBlock(InsertPosition.TOP, html, notes, pageState);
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
               // When "cl" follows, the chapter label comes from it, so the default chapter
               // heading is skipped.
               if (!marker.equals("cl")) {
                  appendVerseHeading(document, stack, ctx, html, pageState, entry);
               }
               pageState.clearHeader();
            } else if (tag.equals("cl") && !stack.hasSubtitle()) {
               appendChapterLabel(html, notes, pageState);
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
               appendBlock(html, pageState, tag);
            }
         }
         // Header text left over after the dispatch above is written as running text. Phrase-level
         // or expanded text is split into spans first.
         if (pageState.hasHeader()) {
            String text2 = expandMarkup(pageState.getItem(), pageState.getParent(), pageState.getHeader(), notes,
                  pageState);

            if (pageState.getTextLevel() == TextLevel.PHRASE_LEVEL ||
                  pageState.isExpanded()) {
               Linker linked = shadedArea.findLinker(pageState.getOffset());
               text2 = wrapTextSpans(text2, pageState.getCaption() + pageState.getOffset(),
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
               // Sidebars never get this indent. It is also withheld when the next marker is an
               // introduction paragraph ("ip" or "im").
               if (pageState.isHidden() && !next.equals("ip") && !next.equals("im")) {
                  appendIndent(html, pageState, expandBlocks);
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
         appendTopLevelBlock(InsertPosition.BOTTOM, html, notes, pageState);
      }
   }

   private void appendVerseByVerseStyles(StringBuilder output, Document document, BookDocument stack,
                                         ColorScheme theme, String size, CssMode format) {
      if (session.getVerseMode() != BaseFragment.VERSE_BY_VERSE) {
         return;
      }
      List<Document> languages = library.getSelectedBooks();
      // Selectors are numbered from 1. The loop skips the first selected book, so only books from
      // the second onward get a verse-by-verse-N rule.
      for (int jdx = 1; jdx < languages.size(); jdx++) {
         Document language = languages.get(jdx);
         String selector = "div.verse-by-verse-" + jdx;
         CssRule rule = session.getStyles().getRule(selector);
         // With no book in context, the font is looked up with a null entry. A custom-font default
         // is used only when no family is found.
         String family = language.getFontNameFor(language.findEntry(stack != null ? stack.getBookCode() : null));
         if (StringUtils.isEmpty(family) && session.isCustomFont()) {
            family = session.getFontSettings().getDefaults().getFamily();
         }
         if (StringUtils.isNotEmpty(family)) {
            rule.addProperty("font-family", family);
         }
         int baseSize = document.getDefaultTextStyle().getSize();
         // Scaled relative to the main document's text size and truncated. A size of 12 against a
         // base of 10 gives "120%"; a size of 11 against 12 gives "91%".
         String scaledSize = (int) (language.getDefaultTextStyle().getSize() * 100.0 / baseSize) + "%";
         rule.addProperty("font-size", scaledSize);
         rule.addProperty("direction", language.getDefaultTextStyle().getDirection().getValue());
         appendLine(output, rule.toCss(theme, size, format, createBuilder()));
      }
   }

   private boolean tryAppendResource(Resource resource, StringBuilder html, RenderState notes,
                                     PageState pageState, int chapter) {
      int count = resource.size();
      // Only the first entry for the requested chapter is rendered. The method returns false when
      // no entry matches, so the caller can tell whether anything was written.
      for (int index = 0; index < count; index++) {
         ResourceEntry link = (ResourceEntry) resource.get(index);
         LookupOptions options = link.getOptions();
         if (chapter != options.getChapter()) {
            continue;
         }
         StudyNoteSet store = library.getStudyNotes();
         ReferenceLabel label = store.findLabel(resource.getKey());
         ElementList elements = link.getElements();
         flushBreak(html, pageState);
         flushPending(html, pageState);
         boolean pinned = store.isPinned(label);
         appendResourceBlock(html, pageState, formatReferenceLabel(pageState, label, options), pinned,
               "resource-" + label.getName());
         // This renders the resource's own elements through the same verse renderer, into the same
         // html buffer.
         renderVerseBlocks(elements, pageState.getItem(), pageState.getParent(), pageState.getContext(), html,
               notes);
         appendIndent(html, pageState, pinned);
         return true;
      }
      return false;
   }

   private void appendHorizontalRule(StringBuilder output, PageState pageState) {
      flushPending(output, pageState);
      output.append("<hr/>");
      pageState.setWrapping(false);
      pageState.clearHeader();
   }

   private void appendFooter(StringBuilder output) {
      // The PWA script is loaded only for HTML output that needs audio.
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
      // 56.25% is 9/16. Padding-bottom sized from the width keeps a 16:9 box, and the absolutely
      // positioned iframe or video fills it.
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
      // Each "<body ...>" tag gets the text inserted right after it, each on its own line. The
      // lazy match stops at the first '>'. quoteReplacement keeps any '$' or '\' in the text
      // literal. If no body tag is present, the input is returned unchanged.
      while (mr.find()) {
         String body = mr.group(0);
         String newLine = HtmlBuilder.lineSeparator;
         mr.appendReplacement(sb,
               Matcher.quoteReplacement(body + newLine + text + newLine));
      }
      mr.appendTail(sb);
      return sb.toString();
   }

   private String replaceImageMarkup(String input, RenderState notes, PageState pageState) {
      String output;
      if (forceLayout && shouldShowImages(currentReference)) {
         Matcher mr = imagePattern().matcher(input);
         StringBuffer sb = new StringBuffer(input.length());
         int lastOffset = 0;
         while (mr.find()) {
            String markup = mr.group(1);
            // The prefix is the text between the previous match and this one. buildImageBlock
            // looks in it for "audio-link" to decide whether the image may zoom.
            String prefix = input.substring(lastOffset, mr.start());

            List<String> strings = StringUtils.splitOn(markup, '|');
            String target;
            String caption;
            String title;
            if (strings != null) {
               // Two-field form, such as "caption|src=... ref=...". This form is chosen only when
               // the second field holds an '='.
               if (strings.size() == 2 && strings.get(1).contains("=")) {
                  // Caption followed by named attributes
                  caption = strings.get(0);
                  Attributes2 attrs = new Attributes2(strings.get(1), null);
                  target = attrs.hasAttribute("src") ? attrs.getValue("src") : "";
                  title = attrs.hasAttribute("ref") ? attrs.getValue("ref") : "";
               } else {
                  // Positional form. The image is taken from field 1 when that field names an
                  // image file; otherwise the first field of any position that names one is used.
                  // The caption is field 5 and the title field 6, each empty when the split is
                  // shorter.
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
      // Auto-linking runs on every path, even when images are not laid out.
      return expandAutoLinks(output);
   }

   private void appendFooters(Document document, BookDocument stack, StringBuilder htmlPage) {
      List<String> entries = new ArrayList<>();
      String htmlContent = buildFooter(document, stack);
      if (StringUtils.isNotEmpty(htmlContent)) {
         // The footer of any book other than the active one gets the second-pane class.
         String divClass = document == library.getActiveBook() ? "footer" : "footer footer-pane2";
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
               // Further footers are compared by content, so a footer identical to one already
               // shown is skipped. <hr/> separates distinct footers.
               if (!entries.contains(htmlContent2)) {
                  if (!entries.isEmpty()) {
                     htmlPage.append("<hr/>");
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
      // Calls after the first are comma-separated. A first call with (1, 3) writes " { start: 1,
      // end: 3 }".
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
                                    RenderState notes, PageState pageState) {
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
                                        RenderState notes, PageState pageState) {
      // Nothing is placed until content has been written on the page, or where the parent book
      // disallows placements.
      if (!pageState.isEnabled() || !allowsPlacements(pageState.getParent())) {
         return false;
      }
      int offset = pageState.getOffset();
      VerseRange range = new VerseRange(offset);
      boolean matched = false;
      ArrayList<VideoItem> sheets = pageState.getPlacedItems();
      // One sheet is appended once for every placement of it that matches. A sheet with two
      // matching placements appears twice.
      for (VideoItem sheet : sheets) {
         for (Object item : sheet.getItems()) {
            Placement entry = (Placement) item;
            if (entry.getPlacement() != mode) {
               continue;
            }
            LookupOptions options = (LookupOptions) entry.getTarget();
            if (!isCachedFor(pageState.getItem(), pageState.getParent(),
                  pageState.getContext(), entry) ||
                  !isPositionVisible(mode, range, options)) {
               continue;
            }
            flushPending(output, pageState);
            appendVideoItem(output, sheet, notes);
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
         // A file name already used as an href value is left as written, because appendTail keeps
         // unreplaced matches. Any other name is swapped for its resolved file, or removed when it
         // cannot be resolved.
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
      // A single fresh PageState is shared by all notes in the list.
      PageState pageState = new PageState();
      int index = 0;
      for (Appendix note : notes) {
         // Ids run f0, f1, … and e0, e1, …. The index restarts for each list, and the prefix keeps
         // footnote and endnote ids apart.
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

   /**
    * Adds or removes at most one mark per call. With left “ and right ”: "“Hi" becomes "Hi" (a
    * lone leading mark is dropped), "said “Hi" becomes "said “Hi”" (a closing mark is added), and
    * "Hi”" becomes "Hi". If the counts differ by two or more, one call leaves them still unequal.
    * Equal counts, including an empty string, come back unchanged.
    */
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
                               RenderState notes) {
      // This cheap check skips the regex for the common case of no rq marker. It covers both the
      // plain and the nested "+" forms.
      if (!input.contains("\\rq") && !input.contains("\\+rq")) {
         return input;
      } else {
         Matcher mr = rqPattern().matcher(input);
         StringBuffer sb = new StringBuffer(input.length());
         while (mr.find()) {
            // Group 3 is the inner text. It is parsed for references before being wrapped.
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
         if (document.isPictureStory(stack)) {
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

   private String buildImageBlock(RenderState notes, String plain, String target, String description,
                                  String licence, PageState pageState) {
      String reference = findTargetFile(target);
      String html = "";
      // An unresolved file yields an empty string, and the image markup disappears.
      if (reference != null) {
         String text = reference;
         int imageCount = notes.getIndex(text);
         String source;
         switch (format) {
            case APP:
               if (plain.contains("audio-link")) {
                  source = "<img src=\"" + text + "\" />";
               } else {
                  IconSpec spot = session.getFontResources().find(StringUtils.normalizeName(text));
                  ZoomMode files = spot != null ? spot.getZoomMode() : ZoomMode.DEFAULT;
                  // A per-image zoom mode overrides the global setting. Only DEFAULT falls back to
                  // allowZoomImages.
                  if (files == ZoomMode.ALLOW_ZOOM || (files == ZoomMode.DEFAULT && allowZoomImages)) {
                     // The "I-" link carries the index that notes assigns to this file, so the app
                     // can open the zoomed image.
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
         // With no caption and no popup mode, only the bare image span is returned, with no
         // image-block wrapper and no div handling.
         if (!StringUtils.isNotEmpty(description) && !isPopupMode()) {
            return buildTitleSpan("image", source);
         }
         // Any div still open is closed before the image block is opened, so the block is not
         // nested inside it.
         if (pageState.needsClosingDiv()) {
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

   private String expandJumpLinks(Document document, String input, RenderState notes) {
      if (!input.contains("\\jmp") && !input.contains("\\+jmp")) {
         return input;
      }
      Matcher mr = jumpPattern().matcher(input);
      StringBuffer sb = new StringBuffer(input.length());
      while (mr.find()) {
         String target;
         String plain = mr.group(3) != null ? mr.group(3) : "";
         Attributes2 attrs = new Attributes2(mr.group(5), "link-href");
         // With no attributes, the link text itself is emitted and no link is built. Anchors ('#')
         // and image targets are handled the same way.
         if (attrs.isEmpty()) {
            target = plain;
         } else {
            target = attrs.getValue("link-href");
            attrs.getValue("link-id");
            attrs.getValue("link-title");
            if (!StringUtils.isNotEmpty(target)) {
               target = plain;
            } else if (target.startsWith("#") || isImageLink(target)) {
               target = plain;
            } else if (target.startsWith("prj:")) {
               // Reference into another project
               int pos = target.indexOf(' ');
               String key = target.substring(0, pos);
               Document newBook = library.lookupBook(key);
               String addr = target.substring(pos + 1);
               LookupOptions options = new LookupOptions(addr);
               // When the project is unknown, the book code parsed from the address is kept.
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
}
