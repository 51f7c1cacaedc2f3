package app.xml.export;

import app.annotation.Color2;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.resources.Resource;
import app.scripture.Appendix;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Element;
import app.scripture.ExtraChapter;
import app.scripture.Group;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.selection.ItemRange;
import app.selection.SearchState;
import app.selection.VerseEntry;
import app.settings2.SettingsHolder;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {

  private boolean cacheEnabled;
  private boolean cssInline;
  private boolean cssLoaded;

  private boolean embedded;

  private SettingsHolder bookInfo;
  private BibleSession book;

  private BookDocument currentReference = null;
  private Document bookContext = null;

  private String filterText;
  private String currentTitle = null;
  private String stylesheetName = "stylesheet.css";
  private String frontMatter = "";
  private String backMatter = "";
  private String copyrightText = "";
  private String markupPattern = "";

  private boolean hasContent = false;

  private PageRenderer footnoteLookup;
  private Notes anchors;
  private List fileList = null;
  private List menuItems = null;

  private Pattern bodyPattern = null;
  private Pattern bookPattern = null;
  private Pattern crossRefPattern2 = null;

  private static class Span {
    private final int start; private final int end;
    Span(int start, int end) { this.start = start; this.end = end; }
    public int getEnd() { return end; }
    public int getStart() { return start; }
  }

  public void setFileList(List files) { this.fileList = files; }

  public String findTargetFile(String href) {
    return findMatchingFile(href, bookContext, currentReference);
  }

  public String findMatchingFile(String href, Document book, BookDocument ref) {
    // Returns null with no file list or an empty href. Otherwise the first file whose base name
    // equals, ignoring case, either the prefixed key or the bare key wins, in list order.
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

  /**
   * Stylesheet links get a timestamp whenever cssLoaded is set.
   */
  public boolean isTimestamped() { return cssLoaded; }

  public boolean isRightToLeft() {
    // A "layout-direction" of 1 means right-to-left; any other value, including the default 0, is
    // left-to-right.
    return book.getSettings().getPreferences().getInt("layout-direction", 0) == 1;
  }

  public List findReferences(String text, Document book, boolean expandWords) {
    initializeRendering(book, null);
    Notes notes = new Notes();
    // The search runs with the caller's text merged into the filter. The previous filter is put
    // back before returning.
    String previousFilter = this.filterText;
    setFilterText(mergeFilterText(text, previousFilter));
    Pattern pattern = getSearchPattern(book);
    SearchState state = new SearchState();
    state.setCollecting(true);
    String marked = markSearchMatches(pattern, text, notes, state, book, null, null);
    List list = state.getResults();

    if (state.isWordSearch()) {
      if (expandWords) {
        // replace each matched word by each of its forms
        StringUtils.sortByLength(state.getWords());
        for (String word : (List<String>) state.getWords()) {
          for (String form : (List<String>) book.getWordForms(word)) {
            // Each replacement starts from the original text, giving one lookup per word/form pair
            // rather than one text with every form combined.
            String replaced = text.replace(word, form);
            list.add(new LookupOptions(replaced));
          }
        }
      }
      else {
        // collect the references linked in the rendered result
        String html = renderSearchResult(notes, book, null, null, marked, state);
        // In this branch the collected results are discarded and rebuilt from the "R-<n>" links in
        // the rendered HTML. Indices the notes cannot resolve are skipped.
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

  @Override
  protected String resolveLink(String txt, String target) {
    // Targets beginning "r-" are already link ids and go out unchanged.
    if (target.startsWith("r-")) {
      return buildReferenceLink(target, txt);
    } else {
      LookupOptions ref = new LookupOptions(target);
      Document key = bookContext;
      if (key == null)
        key = book.getActiveBook();

      boolean found;
      if (isReferenceAvailable(ref, key)) {
        found = true;
      } else if (ref.isQualified()) {
        found = false;
      } else {
        // look the reference up in the other books
        found = false;
        for (Document k : (Iterable<Document>) book.getBooks()) {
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

    // Null when the reference is found nowhere or yields an empty link.
    return null;
  }

  public void attachBook(BibleSession m) {
    this.book = m;
    this.bookInfo = m.getSettings();
    // Cached patterns belong to the previous session and are dropped when a new one is attached.
    clearPatternCache();
  }

  public void setResolver(PageRenderer notes) {
    footnoteLookup = notes;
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

      // Elements before the first "v" marker carry the empty verse id "", so they are kept only if
      // the range accepts "". Once a verse is selected, all its following elements are kept until
      // the next "v" marker.
      if (verses.containsVerse(current)) {
        EnumSet styles = UsfmMarker.categoriesOf(getMarkerRegistry().findMarker(mark));

        // A break is needed only between pieces of text, never before the first. Example: last
        // "3-4", current "6": 6 > 4 + 1, so a newline; current "5" joins with a space.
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
            // " // " must be replaced before " //" so the space after the slashes is consumed too;
            // reversed, "a // b" would become "a\n b".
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
    String label = this.book.formatReference(book, range);
    // The body is followed by the reference label built from the selected verse ranges.
    return body + "\n" + label;
  }

  public void prepareSections(Document book, BookDocument ref) {
    // A null reference leaves the book's references untouched. Otherwise they are cleared, then
    // the cover (when there is an introduction) and every chapter are rendered.
    if (ref != null) {
      book.getReferences().clear();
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
    int af = book.getFirstBook().getDefaultTextStyle().getFontSize();
    int df = doc.getDefaultTextStyle().getFontSize();
    int sz = bookInfo.getFontSize();
    int rf = df;

    if ((ref != null) && !ref.getPageLayout().isDefault())
      rf = ref.getPageLayout().getFontSize();

    // The configured size is scaled by the ratio of the page's font size to the first book's
    // default, then truncated. Example: af 12, rf 15, sz 16 gives 20.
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

    // Merges consecutive verse numbers into runs, assuming the entries come in ascending order.
    // Example: 1, 2, 3, 5, 7-8 gives "1-3, 5, 7-8". Zero marks "no run yet", so an empty selection
    // yields "0".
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

    // Flushes the run still open when the loop ends; runs are otherwise written only when a later
    // verse breaks them.
    if (StringUtils.isNotEmpty(range))
      range += ", ";
    range += start;
    if (end > start)
      range += "-" + end;

    ctx.setVerses(range);
    return ctx;
  }

  public String renderPage(Document book, BookDocument ref, Chapter section, String body) {
    OutputFormat format = outputFormat;
    boolean partial = format == OutputFormat.HTML;
    boolean epub = format == OutputFormat.EPUB;

    body = rewriteImageSources(book, ref, body);
    body = inlineStylesheets(body, ref);

    StringBuilder head = new StringBuilder();

    if (isInlineStylesheet()) {
      head.append("<style>");
      head.append(HtmlBuilder.lineSeparator);
      appendNodeContent(head, book, ref);
      head.append("</style>");
      head.append(HtmlBuilder.lineSeparator);
    }
    else {
      String s = stylesheetName;

      // A changing query string makes each page request the stylesheet anew whenever
      // isTimestamped() is true.
      if (isTimestamped())
        s += "?t=" + System.currentTimeMillis();

      head.append("<link rel=\"stylesheet\" href=\"");
      head.append(s);
      head.append("\" type=\"text/css\" />");
      head.append(HtmlBuilder.lineSeparator);
    }

    // Script includes and body wrapping apply to HTML output only; the picture-story credit image
    // applies to HTML and EPUB.
    if (partial) {
      appendScriptIncludes(head);
    }

    appendScripts(head, book, ref, section);
    // replaceFirst treats "$" in its replacement as a group reference, so every "$" in the head
    // markup (stylesheets, scripts) is escaped to stay literal. The head is inserted before the
    // first "</head>" only; a body without one gets no head content.
    body = body.replaceFirst("</head>", head.append("</head>").toString().replace("$", "\\$"));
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

    // Splits on "\n" with any preceding "\r" characters, so CRLF input gives no trailing "\r".
    // Empty lines become half-height spacers.
    String[] lines = txt.split("[\r]*\n");
    // Partial HTML gets no document, head or body wrapper, only the lines.
    if (getFormat() != OutputFormat.PARTIAL_HTML) {
      beginDocument();
      renderCurrent();
      write("<body class=\"about\">");
    }

    for (String line : lines) {
      if (StringUtils.isEmpty(line))
        write("<div style='line-height:50%'>" + spacer + "</div>");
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

  public static class LengthComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return compareLengths((String)o1, (String)o2);
    }

    public int compareLengths(String a, String b) {
      // Orders longer strings first; strings of equal length compare as equal.
      if (a.length() > b.length())
        return -1;
      if (a.length() < b.length())
        return 1;

      return 0;
    }
  }

  private Color2 crossRefLookup;
  private String chapterRangeSeparator;

  public String formatText(Document book, BookDocument ref, String txt, Notes ctx, PageState sty) {
    // "<" is escaped before any marker is rendered, so only source text is escaped, not the tags
    // added below. Each step sees the output of the steps before it, so reordering changes what
    // the later steps match.
    txt = txt.replace("<", "&lt;");

    if (txt.contains("\\")) {
      if (txt.contains("\\f ") || txt.contains("\\ef ")) {
        txt = renderFootnoteMarkers(txt, ref, ctx);
      }
      if (txt.contains("\\x ") || txt.contains("\\ex ")) {
        txt = renderCrossRefMarkers(txt, ref, ctx);
      }
      if (txt.contains("\\xt") || txt.contains("\\+xt")) {
        txt = renderTargetReferences(txt, ctx, book, ref);
      }
      if (txt.contains("\\w") || txt.contains("\\+w")) {
        txt = renderWordMarkers(book, txt, ctx);
      }
      if (txt.contains("\\jmp") || txt.contains("\\+jmp")) {
        txt = renderJumpLinks(book, txt, ctx);
      }
      if (txt.contains("\\rb") || txt.contains("\\+rb")) {
        txt = renderRubyMarkers(txt);
      }
      if (txt.contains("\\rq") || txt.contains("\\+rq")) {
        txt = renderQuoteReferences(book, ref, txt, ctx);
      }
    }

    return convertCharacterStyles(txt, ctx, sty);
  }

  public String renderNote(Document book, Appendix note, Notes ctx, PageState sty) {
    String s = renderFootnoteText(note, ctx, book, sty);
    return renderSegment(book, note, ctx, s, sty);
  }

  public String renderContent(Document book, BookDocument ref, Chapter section) {
    // Later link and file lookups (resolveLink, findTargetFile) use this book and reference.
    bookContext = book;
    currentReference = ref;
    hasContent = ((section != null) && section.getElements().hasContent());

    // A section with a title is rendered from the title text through renderPage, without the
    // document wrapper used below.
    if ((section != null) && section.hasSectionTitle()) {
      String text = section.getSectionTitle();
      return renderPage(book, ref, section, text);
    }
    else {
      // Glossary sections are prepared once, when the book has no references yet; prepareSections
      // clears them before filling.
      if (ref.isGlossary() && book.getReferences().isEmpty()) {
        prepareSections(book, ref);
      }

      String body = "";

      beginDocument();
      if (section != null) {
        body = section.getAnchor();
        // A cached body is stored in the section's anchor and reused while caching is on; null
        // means not rendered yet.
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
    int sz = bookInfo.getFontSize();
    // The header is written at 90% of the configured size (20 becomes 18, truncated), then the
    // size is restored so the content uses the full size.
    bookInfo.setFontSize((int) (sz * 0.9));
    writeHeader(book);
    bookInfo.setFontSize(sz);
    String content = renderPopup(book, ref, ctx);
    write(content);
    endDocument();

    content = getOutput();
    return content;
  }

  public String renderResource(Resource scope, Notes ctx) {
    beginDocument();
    int sz = bookInfo.getFontSize();
    // Same 90% reduction as renderInlineEntry, restored before the body is written.
    bookInfo.setFontSize((int) (sz * 0.9));
    renderCurrent();
    bookInfo.setFontSize(sz);

    openBody();
    if (scope.hasName()) {
      String text = scope.getName();
      String html = formatParagraph("resource-name", text);
      write(html);
    }

    renderVerseBlocks(scope.getContent(), null, null, null, buffer, ctx);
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
    renderVerseBlocks(term.getElements(), book, null, null, buffer, ctx);
    closeBody();
    endDocument();

    String body = getOutput();
    return body;
  }

  public void appendMenuCss(StringBuilder s) {
    // Both menus start hidden and absolutely positioned; they appear only when a script changes
    // their visibility.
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
    // The context menu is suppressed; a non-empty selection reports its top-left position by
    // navigating to "TEXT-SELECTED-x,y".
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
    // Walks up from the clicked node to the nearest selectable or clickable ancestor. The
    // "selected" class decides between SELECT- and DESELECT-.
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

    // The video script is added only when the session has media files.
    if (!book.getMediaFiles().isEmpty()) {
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
      // Collects runs of consecutive chapter offsets. Example: offsets 1, 2, 3, 5, 6 with 6 last
      // give the runs 1-3 and 5-6. A run is flushed on a gap or at the last chapter; an empty list
      // leaves the array empty.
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
          // The last chapter starts a new run after a gap, so the run before it is flushed first.
          // Example: 1, 2, 4 gives 1-2, then 4-4.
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
    // With a non-empty prefix the script base becomes prefix + "-" + padded index + "-" + book
    // code + "-". Without a prefix it starts at the padded index.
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
