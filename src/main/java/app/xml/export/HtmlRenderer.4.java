package app.xml.export;

import app.config.ColorScheme;
import css.CssFormat;
import app.css.CssRule;
import app.css.StyledBase;
import app.css.StyleSheet;
import app.font.FontFace;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import insert.InsertPosition;
import java.util.List;
import java.util.regex.Matcher;
import plan.HighlightSet;
import plan.PlanEntry;
import resource.ReferenceLabel;
import resource.Resource;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.GroupList;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.settings2.SettingsHolder;
import app.settings2.TextLayout;
import app.audio.TextDirection;
import app.zalnolio.Attributes2;
import app.html.StringUtils;

/**
 * Renders scripture documents as HTML and builds the CSS styles that go with them.
 */
public class HtmlRenderer extends TextExporterBase
{

  private SettingsHolder bookInfo;

  private BookDocument currentReference = null;

  private boolean numberChapters = true;

  private boolean forceLayout = false;

  private boolean hideFontSize;

  private boolean cssInline;

  /**
   * Glossary linking enabled
   */
  private boolean glossaryEnabled;

  private String baseUrl;

  private String blockClass;
  private String footnoteSeparator;

  private String bookNames;

  /**
   * The name of the CSS stylesheet file, by default this is "stylesheet.css".
   */
  private String stylesheetName = "stylesheet.css";

  private BibleSession book;

  /**
   * The color with which the stylesheet body element is to be set.
   */
  private String backgroundColor;

  private List menuItems = null;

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

    // Font faces are written only for fragment exports.
    if (exportAsFragment)
    {
      writeFontFaces(bookInfo.getFontFaces(), getLanguage(), out);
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

    // A book page layout counts only when it is non-empty, and it takes priority over the document
    // default style.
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


    StyleSheet baseSheet = bookInfo.getStyleSheet();
    StyledBase body = baseSheet.findRule("body");

    // The shared stylesheet from bookInfo is never mirrored in place. When the body direction in
    // it differs from the page direction, a mirrored copy is used for this call only.
    if (body != null && pageStyle != null && TextDirection.fromValue(body.getValue("direction")) != pageStyle.getDirection())
    {
      baseSheet = new StyleSheet(bookInfo.getStyleSheet());
      baseSheet.mirrorAll();
    }

    // Looked up again because baseSheet may now be the mirrored copy, whose body rule is a
    // different object.
    body = baseSheet.findRule("body");

    String saveBGC = null;

    if (body != null)
    {
      if (pageStyle != null)
      {
        body.setProperty("direction", pageStyle.getDirection().getValue());

        String fontFamily = doc.getFontNameFor(bookDoc);

        if (StringUtils.hasText(fontFamily))
        {
          body.setProperty("font-family", fontFamily);
        }
      }

      // Without mirroring, body is the rule held by the bookInfo stylesheet, so the previous
      // background color is kept and put back at the end of the method.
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

        // The line height is written as a percentage of progressPosition, and only when that
        // differs from pageCount. For example, 150 against 100 gives "line-height: 150%".
        int progress = progressPosition(doc, bookDoc);
        int pageCount = pageCount(doc, bookDoc);

        if (progress != pageCount)
        {
          body.setProperty("line-height", progress + "%");
        }
      }
    }

    ColorScheme colors = withTheme ? bookInfo.getColorScheme() : null;
    String themeName = bookInfo.getThemeName();
    // With a theme, HTML output gets multi-line CSS and other formats single-line CSS. Without a
    // theme, colors come out as CSS variables.
    CssFormat cssFormat = withTheme ? (format == OutputFormat.HTML ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE) : CssFormat.CSS_VARS;

    StyleSheet sheet = new StyleSheet();
    StyleSheet docSheet = docStyle != null ? docStyle.getStyleSheet() : null;
    StyleSheet bookSheet = bookStyle != null ? bookStyle.getStyleSheet() : null;

    for (CssRule rule : baseSheet)
    {
      String selector = rule.getSelector();

      // UI rules and rules with an empty selector never reach the output.
      if (rule.isUi() || !StringUtils.hasText(selector))
      {
        continue;
      }

      CssRule docRule = docSheet != null ? docSheet.findRule(selector) : null;
      CssRule bookRule = bookSheet != null ? bookSheet.findRule(selector) : null;

      // With a document or book override, a fragment export writes the base rule merged with both
      // overrides, while a full export writes only the merged overrides. Without an override, only
      // body is kept outside fragment exports.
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

    if (!cssInline && !isRequiredAudio())
    {
      sheet.removeRuleBySelector("span.wj");
    }

    if (!isOptionEnabled("audio-highlight-phrase"))
    {
      sheet.removeRuleBySelector("highlighting");
    }

    if (isOptionEnabled("video-full-screen-width"))
    {
      // The video block gets negative margins equal to the body margins, so it spans the full
      // width. For example, "margin-left: 16px" on the body gives "margin-left: -16px" on
      // div.video-block.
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

    // Runs over baseSheet after the merge loop and changes its rules in place, which may be the
    // bookInfo stylesheet itself.
    for (CssRule rule : baseSheet)
    {
      String fontFamily = rule.getValue("font-family");

      if (StringUtils.hasText(fontFamily))
      {
        FontFace fontFace = bookInfo.getFontFaces().findFontFace(fontFamily);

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
        // With the font size hidden, direction declarations are also stripped from every rule. For
        // example, "direction: rtl;" is removed from the CSS text.
        css = css.replaceAll("direction:\\s*\\w*;", "");
      }

      // Rules that render to no text are not written.
      if (StringUtils.hasText(css))
      {
        appendLine(out, css);
      }
    }

    if (exportAsFragment)
    {
      appendLine(out, "img { max-width: 100%; }");
      appendLine(out, ".txs { display: inline; }");

      // Formats not listed here add no format-specific rule.
      switch (format)
      {
        case APP -> appendLine(out, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
        case EPUB -> appendLine(out, ".-epub-media-overlay-active { background-color: #FFFF99; }");
        case HTML -> writeToolbarStyles(out, doc);
      }

      writeLine(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
      writeLine(".float-left { float: left; overflow:hidden; }");
      writeLine(".float-right { float: right; overflow:hidden; }");
      writeLine(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
      writeLine(".icon-left { position: absolute; left:6px; }");
      writeLine(".icon-right { position: absolute; right:6px; }");

      appendVideoStyles(out);
      appendLine(out, "span.footnote > a:link { text-decoration: none; }");
      appendCollapsibleStyles(out);

      writeResourceStyles(out, baseSheet);
      appendVerseByVerseStyles(out, doc, bookDoc, colors, themeName, cssFormat);
    }

    // The base styles are written only for themeless fragment exports, which use the CSS-variable
    // format.
    if (!withTheme && exportAsFragment)
    {
      writeBaseStyles(bookInfo, out);
    }

    // Puts back the background color saved above. Other body overrides made in this method
    // (direction, font family, font size, line height) are left on the rule.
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
    ColorScheme colors = book.getSettings().getColorScheme();
    String themeName = book.getSettings().getThemeName();
    
    for (ReferenceLabel label : book.getStudyNotes())
    {
      String name = label.getName();
      StyleSheet styles = label.getStyles();
      StyledBase bodyStyle = styles.getOrCreateRule(".title");

      // A resource title without its own font falls back to the body font of the given stylesheet.
      // With no font at all, the title and button rules are skipped.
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

      // The content rule is always written, even when it has no declarations. For a resource named
      // "notes" the selector is ".resource-notes-content".
      appendLine(out, ".resource-" + name + "-content { " + bodyStyle.toCss(colors, themeName, CssFormat.SINGLE_LINE) + " }");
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
    // Only the AFTER and BOTTOM positions qualify, and only while the page has not been marked
    // selected.
    if ((insertPosition == InsertPosition.AFTER || insertPosition == InsertPosition.BOTTOM) && book.hasHighlights() && !pageState.isSelected())
    {
      HighlightSet highlights = book.getHighlights();
      PlanEntry planListEntry = highlights.getCurrentEntry();

      if (!planListEntry.isComplete() && planListEntry.isActive())
      {
        LookupOptions reference = planListEntry.getReference();
        int chapter = pageState.getContext().getNumber();

        // Book codes are compared ignoring case, and the chapter of the current context must fall
        // inside the plan reference.
        if (reference.isValid() && reference.getBookCode().equalsIgnoreCase(pageState.getParent().getBookCode()) && reference.covers(chapter))
        {
          boolean addAfterCurrent = false;
          boolean showLink;

          // Inside a multi-chapter range, before its last chapter, the block appears only at
          // BOTTOM and offers "continue reading" instead of the completion text.
          if (reference.isRange() && chapter < reference.getLastChapter())
          {
            showLink = insertPosition == InsertPosition.BOTTOM;
            addAfterCurrent = showLink;
          }
          else
          {
            // Java precedence reads this as (BOTTOM and not open-ended) or (footer chapter equals
            // the reference chapter). A footer of "5" against a reference starting at chapter 5
            // shows the link at either position.
            showLink = insertPosition == InsertPosition.BOTTOM && !reference.isOpenEnded() || StringUtils.parseInt(pageState.getFooter()) == reference.getChapter();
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

            String reference2 = book.formatReference(book.getActiveBook(), planListEntry.getReference());
            boolean entryCompleted = highlights.getPlanList().isCompleted(planListEntry);

            // One of three variants is shown: continue within a range, whole plan completed, or
            // this entry completed.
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

              String planName = book.getSettings().getPlanInfo().getName();

              title = highlights.getPlanList().getPlanInfo().getTitle(planName);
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

              // With no next entry, a "view plan" button takes the place of the next reading.
              PlanEntry planEntry = highlights.getEntryList().nextEntry(planListEntry);

              if (planEntry != null)
              {
                String nextReference = book.formatReference(book.getActiveBook(), planEntry.getReference());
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

            // Marks the page so later calls for the same page fail the check at the top, and the
            // block is written at most once.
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
    // Text without a \w or \+w marker is returned as is, without running the pattern.
    if (text.contains("\\w") || text.contains("\\+w"))
    {
      GroupList references = doc != null ? doc.getReferences() : null;
      Matcher matcher = glossaryPattern().matcher(text);

      StringBuffer str = new StringBuffer(text.length());

      while (matcher.find())
      {
        String word = "";

        // A match without group 3 is replaced by an empty string.
        if (matcher.group(3) != null)
        {
          word = matcher.group(3);
        }

        int glossaryIndex = -1;

        if (glossaryEnabled && references != null)
        {
          // A lemma attribute, when present, is the glossary key in place of the displayed word.
          Attributes2 attrs = new Attributes2(matcher.group(5), "lemma");
          String entry = attrs.hasAttribute("lemma") ? attrs.getValue("lemma") : word;

          glossaryIndex = references.indexOfGroup(entry);
        }

        // A negative index leaves the word plain.
        if (glossaryIndex >= 0)
        {
          switch (format)
          {
            case APP:
            {
              // The link id joins the document index and the glossary index. For example, document
              // 2 and entry 14 give "G-2-14".
              String id = "G-" + book.getBooks().indexOf(doc) + "-" + glossaryIndex;
              word = wrapSpan("glossary", "<a href=\"" + id + "\">" + word + "</a>");
            }
            break;

            case HTML:
            {
              // In HTML the index is recorded in notes, and the span id holds only the glossary
              // index, such as "G-14".
              if (notes != null)
              {
                notes.recordGlossaryIndex(glossaryIndex);
              }

              word = "<span class=\"footnote selectable\" id=\"G-" + glossaryIndex + "\">" + word + "</span>";
            }
            break;
          }
        }

        // The replacement is quoted so that "$" or "\" in a word is inserted literally and not
        // read as a group reference.
        matcher.appendReplacement(str, Matcher.quoteReplacement(word));
      }

      matcher.appendTail(str);
      text = str.toString();
    }

    return text;
  }

  private void writeDropCap(StringBuilder out, PageState state)
  {
    // The subtitle is written as a drop cap, followed by a space, only when chapter numbers are
    // shown for the parent.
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

    // Audio output uses tighter button padding and a smaller selector gap, and takes its bar and
    // page colors from the UI style settings.
    if (isRequiredAudio())
    {
      pad = "0px";
      gap = "4px";

      topColor = book.getSettings().getStyleValue("ui.bar.action", "background-color");
      bottomColor = book.getSettings().getStyleValue("ui.bar.audio", "background-color");
      String backgroundColor = book.getSettings().getStyleValue("ui.background", "background-color");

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

    // The top toolbar is fixed, so the content needs a larger top margin while it is shown.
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

    // The book and chapter selectors carry the gap on opposite sides, and both sides swap when
    // leftToRight is false.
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

    // Resources are written only at the AFTER position.
    if (after == InsertPosition.AFTER && state.getContext().hasResources())
    {
      // The footer is parsed once and passed to every resource.
      int footer = StringUtils.parseInt(state.getFooter());

      // Every resource is tried, with no stop after the first one appended. The result is true if
      // any was appended.
      for (Resource resource : (List<Resource>) state.getContext().getResources())
      {
        if (tryAppendResource(resource, out, notes, state, footer))
        {
          added = true;
        }
      }
    }

    return added;
  }

}
