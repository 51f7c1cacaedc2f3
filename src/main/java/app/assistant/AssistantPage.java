/*
 * Builds the assistant's HTML pages: a task list for a reference, a single task's response, and a
 * chat page. Each render method starts a document, writes a head with inline CSS, writes the body
 * content, and appends inline JavaScript, then returns the accumulated output. The scripts report
 * user actions through openAssistantLink, which calls window.java.onClick when that bridge exists
 * and otherwise navigates to the link text. The response areas carry a cursor div, which the
 * script moves along as addTextToResponse inserts text. showFooter hides the cursor again and
 * reveals the footer.
 */
package app.assistant;

import app.audio.UiKeys;

import app.css.CssRule;
import app.css.StyleSheet;
import app.css.StyledBase;

import app.html.StringUtils;

import app.html2.HtmlBuilder;
import app.html2.OutputFormat;

import app.scripture.BibleSession;
import app.scripture.LookupOptions;

import app.config.ColorScheme;

import java.util.ArrayList;

public class AssistantPage extends HtmlBuilder {

  private final BibleSession study;
  private final AssistantContext provider;
  private String language = "en";

  public AssistantPage(BibleSession study, AssistantContext provider) {
    this.study = study;
    this.provider = provider;
  }

  private String getLanguage() {
    return this.language;
  }

  private BibleSession getStudy() {
    return study;
  }

  private boolean hasChat() {
    var p = getProvider();
    return (p != null) && p.isChatEnabled();
  }

  /**
   * Font sizes are set on the registry rules before the CSS loop runs, because that loop
   * serialises those same rules. For example, a level of 18 sets font-size to "18px" on each of
   * the three body rules that exist. A level of 0 or less leaves them untouched.
   */
  private void writeStyles() {

    // Write font faces and adjust the body font sizes in the StyleSheet
    var settings = study.getSettings();
    writeFontFaces(settings.getScreens(), getTitle(), out);
    if (settings.getFontSizeLevel() > 0) {
      StyledBase rule;
      rule = settings.getFontRegistry().findRule("body.assistant-tasks");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSizeLevel() + "px");
      }
      rule = settings.getFontRegistry().findRule("body.assistant-response");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSizeLevel() + "px");
      }
      rule = settings.getFontRegistry().findRule("body.assistant-chat");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSizeLevel() + "px");
      }
    }

    // Get styles and write CSS
    ColorScheme scheme = settings.getResources();
    String themeName = settings.getLanguageCode();
    // HTML output gets multi-line CSS. Every other builder format gets single-line CSS.
    app.css.OutputFormat format = (this.format == OutputFormat.HTML)?
      app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE;
    ArrayList<CssRule> sheet = settings.getFontRegistry();
    for (CssRule rule : sheet) {
      // Rules whose selector is a UI key, or whose selector is empty, are not written to the page.
      if (!UiKeys.isUiKey(rule.getSelector()) && StringUtils.isNotEmpty(rule.getSelector())) {
        writeLine(rule.toCss(scheme, themeName, format, resetBuilder()));
      }
    }

    // Append extra styles
    StyleSheet extra = new StyleSheet();
    extra.addRule(".visible", "display: block;");
    extra.addRule(".hidden", "display: none;");
    extra.addRule("div.assistant-chat-controls", "position:fixed; left:0; right:0; bottom:0; display:flex; flex-direction:column; background-color:AssistantBackgroundColor; box-shadow:0 -2px 6px rgba(0,0,0,0.08);");
    extra.addRule("div.assistant-input-bar", "padding:12px 4%; display:flex; align-items:center;");
    extra.addRule("div.assistant-input-wrapper", "flex:1; position:relative; display:flex; align-items:center;");
    extra.addRule("input.assistant-input", "width:100%; font-size:100%; padding:10px 44px 10px 12px; border-radius:16px; border:1px solid #cccccc; box-sizing:border-box;");
    extra.addRule("input.assistant-input:focus", "outline:none; border-color:#999999; box-shadow:none;");
    extra.addRule("div.assistant-send-button", "position:absolute; right:8px; top:50%; transform:translateY(-50%); width:32px; height:32px; border-radius:16px; display:flex; align-items:center; justify-content:center; cursor:pointer; user-select:none; color:AssistantButtonTextColor; background-color:AssistantButtonColor; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);");
    extra.addRule(".assistant-send-button .assistant-send-icon", "width: 18px; height: 18px; fill: currentColor;");
    extra.addRule(".assistant-send-button .assistant-send-icon-stop", "display: none;");
    extra.addRule(".assistant-send-button.busy .assistant-send-icon-send", "display: none;");
    extra.addRule(".assistant-send-button.busy .assistant-send-icon-stop", "display: inline;");
    extra.addRule(".assistant-cursor", "display:inline-block; width:0.7em; height:0.7em; font-weight:bold; background-color:#444444; margin-left:0.2em; margin-right:0.2em; animation:blink 1.5s infinite;");
    for (CssRule rule : (ArrayList<CssRule>) extra) {
      writeLine(rule.toCss(scheme, themeName, format, resetBuilder()));
    }
    // Supplies the blink animation named by the .assistant-cursor rule above.
    writeLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }");
  }

  /**
   * The style block goes inside the head, so writeStyles runs during header output, before any
   * body content.
   */
  private void writeHeader() {
    openHead();
    writeCharsetMeta();
    writeViewportMeta();
    writeLine("<title>Assistant</title>");
    writeStyleBlock();
    closeHead();
    writeLine("");
  }

  /**
   * onClickButton walks up from the clicked node to the nearest ancestor that has an id, then
   * passes that id on as the link. It is bound at load to every element with class
   * assistant-button. Assigning window.onload does not stop the chat script's
   * addEventListener('load') handler from also running.
   */
  private void writeClickScript() {
    writeLine("function onClickButton(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var target = e.target;");
    writeLine("    while (target.id == '') { target = target.parentNode; }");
    writeLine("    openAssistantLink(target.id);");
    writeLine("}");
    writeLine("");
    writeLine("window.onload = function () {");
    writeLine("    els = document.getElementsByClassName('assistant-button');");
    writeLine("");
    writeLine("    for (var i = 0; i < els.length; i++) {");
    writeLine("        els[i].addEventListener('click', onClickButton, false);");
    writeLine("    }");
    writeLine("");
    writeLine("}");
  }

  /**
   * addChatQuestion removes any existing cursor, then appends the question and a new response div.
   * That div's id comes from the current time, and it becomes currentResponseId, so later
   * addTextToResponse calls fill it. The function hides the footer, clears the input and marks the
   * send button busy. sendAssistantQuery turns a busy button into a stop request, ignores blank
   * input, and otherwise URI-encodes the text; for example "hi there" becomes
   * ASSISTANT-ASK-hi%20there. Pressing Enter in the input sends it the same way.
   * setAssistantSendState is defined by writeResponseScript, so the two scripts are written into
   * the same page.
   */
  private void writeChatScript() {
    writeLine("function addChatQuestion(text) {");
    writeLine("    var log = document.getElementById('chat-log');");
    writeLine("    if (!log) { return; }");
    writeLine("");
    writeLine("    var cursorEl = document.getElementById('cursor');");
    writeLine("    if (cursorEl && cursorEl.parentNode) {");
    writeLine("        cursorEl.parentNode.removeChild(cursorEl);");
    writeLine("    }");
    writeLine("");
    writeLine("    var questionDiv = document.createElement('div');");
    writeLine("    questionDiv.className = 'assistant-chat-question';");
    writeLine("    questionDiv.textContent = text;");
    writeLine("");
    writeLine("    var responseDiv = document.createElement('div');");
    writeLine("    responseDiv.className = 'assistant-response';");
    writeLine("    var responseId = 'response-' + new Date().getTime();");
    writeLine("    responseDiv.id = responseId;");
    writeLine("    responseDiv.innerHTML = '" + cursorHtml() + "';");
    writeLine("");
    writeLine("    log.appendChild(questionDiv);");
    writeLine("    log.appendChild(responseDiv);");
    writeLine("");
    writeLine("    currentResponseId = responseId;");
    writeLine("");
    writeLine("    var footer = document.getElementById('footer');");
    writeLine("    if (footer) {");
    writeLine("        footer.className = 'assistant-footer hidden';");
    writeLine("    }");
    writeLine("");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (input) { input.value = ''; }");
    writeLine("    setAssistantSendState(true);");
    writeLine("");
    writeLine("    window.scrollTo(0, document.body.scrollHeight);");
    writeLine("}");
    writeLine("");
    writeLine("function sendAssistantQuery(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (sendButton && sendButton.classList.contains('busy')) {");
    writeLine("        openAssistantLink('ASSISTANT-STOP');");
    writeLine("        return;");
    writeLine("    }");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (!input) { return; }");
    writeLine("    var text = input.value.trim();");
    writeLine("    if (text.length == 0) { return; }");
    writeLine("    openAssistantLink('ASSISTANT-ASK-' + encodeURIComponent(text));");
    writeLine("}");
    writeLine("");
    writeLine("function isAssistantEnterKey(e) {");
    writeLine("    return e && (e.key === 'Enter' || e.keyCode === 13 || e.which === 13);");
    writeLine("}");
    writeLine("");
    writeLine("window.addEventListener('load', function () {");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (sendButton) {");
    writeLine("        sendButton.addEventListener('click', sendAssistantQuery, false);");
    writeLine("    }");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (input) {");
    writeLine("        input.addEventListener('keydown', function (e) {");
    writeLine("            if (isAssistantEnterKey(e)) {");
    writeLine("                e.preventDefault();");
    writeLine("                e.stopPropagation();");
    writeLine("                sendAssistantQuery(e);");
    writeLine("            }");
    writeLine("        });");
    writeLine("    }");
    writeLine("});");
  }

  /**
   * Defines the helpers that the other script blocks call. Each render method writes this block
   * first.
   */
  private void writeCommonScript() {
    writeLine("function preventAssistantClick(e) {");
    writeLine("    if (!e) { return; }");
    writeLine("    e.preventDefault();");
    writeLine("    e.stopPropagation();");
    writeLine("}");
    writeLine("");
    writeLine("function openAssistantLink(url) {");
    writeLine("    if (window.java && window.java.onClick) {");
    writeLine("        window.java.onClick(url);");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        window.location.href = url;");
    writeLine("    }");
    writeLine("}");
    writeLine("");
  }

  /**
   * currentResponseId starts as 'response', the id of the response div that each page renders.
   * addTextToResponse first strips the cursor markup from the content. It then inserts the text
   * fromEnd characters before the end, with the cursor right after the text. For example, content
   * "abc</b>" with fromEnd 4 becomes "abc" + text + cursor + "</b>". With fromEnd 0 or less, the
   * text and cursor are simply appended. showFooter reveals the buttons and footer and then,
   * through hideCursor, resets the send button to its idle state.
   */
  private void writeResponseScript() {
    writeLine("var currentResponseId = 'response';");
    writeLine("function addTextToResponse(text, fromEnd) {");
    writeLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
    writeLine("    var divElement = document.getElementById(responseId);");
    writeLine("    if (divElement) {");
    writeLine("        var cursor = '" + cursorHtml() + "'");
    writeLine("        var content = divElement.innerHTML;");
    writeLine("        content = content.replace(cursor, '');");
    writeLine("        if (fromEnd > 0) {");
    writeLine("            var contentStart   = content.substring(0, content.length - fromEnd);");
    writeLine("            var contentEnd     = content.substring(content.length - fromEnd);");
    writeLine("            divElement.innerHTML = contentStart + text + cursor + contentEnd;");
    writeLine("        }");
    writeLine("        else {");
    writeLine("            divElement.innerHTML = content + text + cursor;");
    writeLine("        }");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    writeLine("function showFooter() {");
    writeLine("    var divElement = document.getElementById('buttons');");
    writeLine("    if (divElement) {");
    writeLine("        divElement.className = 'assistant-buttons visible';");
    writeLine("    }");
    writeLine("    var divElement = document.getElementById('footer');");
    writeLine("    if (divElement) {");
    writeLine("        divElement.className = 'assistant-footer visible';");
    writeLine("    }");
    writeLine("    hideCursor();");
    writeLine("}");
    writeLine("function hideCursor() {");
    writeLine("    var divElement = document.getElementById('cursor');");
    writeLine("    if (divElement) {");
    writeLine("        divElement.className = 'hidden';");
    writeLine("    }");
    writeLine("    setAssistantSendState(false);");
    writeLine("}");
    writeLine("function setAssistantSendState(isBusy) {");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (!sendButton) { return; }");
    writeLine("    if (isBusy) {");
    writeLine("        sendButton.classList.add('busy');");
    writeLine("        sendButton.setAttribute('aria-label', 'Stop');");
    writeLine("        sendButton.setAttribute('title', 'Stop');");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        sendButton.classList.remove('busy');");
    writeLine("        sendButton.setAttribute('aria-label', 'Send');");
    writeLine("        sendButton.setAttribute('title', 'Send');");
    writeLine("    }");
    writeLine("}");
  }

  /**
   * The binding loop runs as soon as the script is parsed, not on load. It therefore only sees
   * divs written before it, which is why renderTaskList writes this script after the task divs.
   * Any div whose class contains the substring assistant-task is bound, including the chat entry.
   * Ids that start with AT- are re-sent as AT- plus their suffix, and other ids are sent
   * unchanged.
   */
  private void writeTaskScript() {
    writeLine("function onClickItem(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var target = e.target;");
    writeLine("    while (target.id == '') { target = target.parentNode; }");
    writeLine("    var id = target.id;");
    writeLine("    if (id.indexOf('AT-') == 0) {");
    writeLine("        index = id.substring(3);");
    writeLine("        openAssistantLink('AT-' + index);");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        openAssistantLink(id);");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    writeLine("els = document.getElementsByTagName('div');");
    writeLine("");
    writeLine("for (var i = 0; i < els.length; i++) {");
    writeLine("    if (els[i].className.indexOf('assistant-task') >= 0) {");
    writeLine("        els[i].addEventListener('click', onClickItem, false);");
    writeLine("    }");
    writeLine("}");
  }

  private void writeStyleBlock() {
    writeLine("<style type=\"text/css\">");
    writeStyles();
    writeLine("</style>");
  }

  /**
   * The ampersand is replaced first, so the entities added by the later replacements are not
   * escaped a second time. Null becomes an empty string.
   */
  private static String escapeHtml(String s) {
    if (s == null) return "";
    return s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
  }

  /**
   * Escapes first, so only the markdown markers produce tags. Bold is converted before italic so
   * that double asterisks are not read as two single ones; for example, "**a** *b*" becomes
   * "<b>a</b> <i>b</i>". Newlines become <br/> only after the regexes, and "." does not match a
   * newline, so a marker pair that spans lines is left as literal asterisks.
   */
  private static String formatMarkdown(String s) {
    String t = escapeHtml(s);
    t = t.replaceAll("\\*\\*(.*?)\\*\\*", "<b>$1</b>");
    t = t.replaceAll("\\*(.*?)\\*", "<i>$1</i>");
    t = t.replace("\n", "<br/>");
    return t;
  }

  private AssistantContext getProvider() {
    return provider;
  }

  /**
   * isFirst selects the provider's title format, and otherwise its heading, each resolved for the
   * given language. Without a provider the result is an empty string.
   */
  private String localize(String language, boolean isFirst) {
    String alternate = "";
    var p = getProvider();
    if (p != null) {
      if (isFirst) {
        return p.getTitleFormat().getValueOrDefault(language);
      }
      else {
        return p.getHeading().getValueOrDefault(language);
      }
    }
    return alternate;
  }

  /**
   * A reference with verses and an end verse is VERSES, one with verses but no end verse is VERSE,
   * and one with no verses is CHAPTER.
   */
  private ReferenceLevel getReferenceLevel(LookupOptions reference) {
    ReferenceLevel level;
    if (reference.hasVerses()) {
      if (reference.hasEndVerse()) {
        level = ReferenceLevel.VERSES;
      }
      else {
        level = ReferenceLevel.VERSE;
      }
    }
    else {
      level = ReferenceLevel.CHAPTER;
    }
    return level;
  }

  /**
   * This markup is also embedded in single-quoted JavaScript literals, so it must contain no
   * single quotes. addTextToResponse also finds the cursor by exact text match against this
   * string.
   */
  private String cursorHtml() {
    return "<div class=\"assistant-cursor\" id=\"cursor\"></div>";
  }

  public void setLanguage(String value) {
    this.language = value;
  }

  /**
   * Passes a null reference and isNewQuestion true, so the page has no reference line and uses the
   * title format as its heading.
   */
  public String renderNewChat(String prompt, String response) {
    return renderChatPage(null, prompt, response, true);
  }

  /**
   * A chapter-0 reference on a follow-up question yields only the introduction message, with no
   * chat log, input or scripts. A new question or a null reference skips that branch. The trailing
   * cursor is added only when the prompt or the response is non-empty. The footer starts hidden
   * while the response is empty, until showFooter reveals it.
   */
  public String renderChatPage(LookupOptions reference, String prompt, String response, boolean isNewQuestion) {

    // Get the language
    String language = getLanguage();

    // Main content
    startDocument();
    writeHeader();
    openBodyWithClass("assistant-chat");
    if (!isNewQuestion && (reference != null) && (reference.getChapter() == 0)) {
      String message = HtmlBuilder.localize("Assistant_Introduction_Chapter_Message");
      writeLine(wrapDivContent("assistant-message", message));
    }
    else {
      if (reference != null) {
        String referenceHtml = getStudy().formatReference(getStudy().getActiveBook(), reference);
        writeLine(wrapDivContent("assistant-reference", referenceHtml));
      }
      String heading = localize(language, isNewQuestion);
      writeLine(wrapDivContent("assistant-heading", heading));
      writeLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
      if (StringUtils.isNotEmpty(prompt)) {
        String escaped = escapeHtml(prompt);
        writeLine(wrapDivContent("assistant-chat-question", escaped));
      }
      String formatted = formatMarkdown(response);
      String responseHtml;
      if (StringUtils.isNotEmpty(prompt) || StringUtils.isNotEmpty(response)) {
        responseHtml = formatted + cursorHtml();
      }
      else {
        responseHtml = formatted;
      }
      // The id "response" matches the script's default currentResponseId, so the first streamed
      // text lands here.
      writeLine(buildDiv("assistant-response", "response", responseHtml));
      writeLine("</div>");
      // The placeholder is escaped because it is written inside a double-quoted attribute.
      String placeholder = escapeHtml(HtmlBuilder.localize("Assistant_Chat_Placeholder"));
      writeLine("<div class=\"assistant-chat-controls\" id=\"assistant-chat-controls\">");
      writeLine("<div class=\"assistant-input-bar\" id=\"assistant-input-bar\">");
      writeLine("<div class=\"assistant-input-wrapper\" id=\"assistant-input-wrapper\">");
      writeLine("<input class=\"assistant-input\" id=\"assistant-query\" type=\"text\" placeholder=\"" + placeholder + "\"/>");
      writeLine("<div class=\"assistant-send-button\" id=\"assistant-send\" role=\"button\" aria-label=\"Send\" title=\"Send\">");
      writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-send\" aria-hidden=\"true\" focusable=\"false\">");
      writeLine("    <path d=\"M2 21l21-9L2 3v7l15 2-15 2z\"/>");
      writeLine("  </svg>");
      writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-stop\" aria-hidden=\"true\" focusable=\"false\">");
      writeLine("    <rect x=\"6\" y=\"6\" width=\"12\" height=\"12\" rx=\"2\"/>");
      writeLine("  </svg>");
      writeLine("</div>");
      writeLine("</div>");
      writeLine("</div>");
      // The footer is written before the closing tag below, so it sits inside the fixed
      // assistant-chat-controls bar. The three preceding closing tags end the send button, the
      // input wrapper and the input bar.
      String footer = getProvider().getFooter().getValueOrDefault(language);
      String footerClass = StringUtils.isEmpty(response)?
        "assistant-footer" + " hidden" : "assistant-footer";
      writeLine(buildDiv(footerClass, "footer", footer));
      writeLine("</div>");
      writeLine("<script>");
      writeCommonScript();
      writeClickScript();
      writeResponseScript();
      writeChatScript();
      writeLine("</script>");
    }
    closeBody();
    closeHtml();
    return getOutput();
  }

  /**
   * The response div always ends with a cursor. The Back button and the footer stay hidden until
   * showFooter reveals them, except that the footer is visible from the start when the response is
   * non-empty.
   */
  public String renderTaskResponse(AssistantFilter task, LookupOptions reference, String response) {

    // Get the language
    String language = getLanguage();

    // Get task display properties
    int taskNo = ((study.getPromptBuilder().getFilters().indexOf(task)) % 4) + 1;

    // Main content
    startDocument();
    writeHeader();
    openBodyWithClass("assistant-response");
    String referenceHtml = getStudy().formatReference(getStudy().getActiveBook(), reference);
    writeLine(wrapDivContent("assistant-reference", referenceHtml));
    String heading = task.getSubheadings().getValueOrDefault(language);
    String headingClass = "assistant-task assistant-task-color-" + taskNo;
    writeLine(wrapDivContent(headingClass, heading));
    String responseHtml = formatMarkdown(response) + cursorHtml();
    writeLine(buildDiv("assistant-response", "response", responseHtml));
    writeLine(openDivWithId("assistant-buttons hidden", "buttons"));
    // The assistant-button class makes onClickButton handle this element, so a click sends
    // ASSISTANT-button-back.
    writeLine(buildDiv("assistant-button", "ASSISTANT-button-back", "< Back"));
    writeLine(closeDiv());
    String footer = getProvider().getFooter().getValueOrDefault(language);
    String footerClass = StringUtils.isEmpty(response)?
      "assistant-footer" + " hidden" :
      "assistant-footer";
    writeLine(buildDiv(footerClass, "footer", footer));
    writeLine("<script>");
    writeCommonScript();
    writeClickScript();
    writeResponseScript();
    writeLine("</script>");
    closeBody();
    closeHtml();
    return getOutput();
  }

  /**
   * The level is derived once from the reference and passed to every filter's matchesTask call. A
   * reference whose chapter is 0 gets only the introduction message.
   */
  public String renderTaskList(LookupOptions reference) {

    // Get local values
    String language = getLanguage();
    ReferenceLevel level = getReferenceLevel(reference);
    int taskNo = 1;
    int taskIndex = 0;

    // Renders the content of the page
    startDocument();
    writeHeader();
    openBodyWithClass("assistant-tasks");
    if (reference.getChapter() == 0) {
      String message = HtmlBuilder.localize("Assistant_Introduction_Chapter_Message");
      writeLine(wrapDivContent("assistant-message", message));
    }
    else {
      String referenceHtml = getStudy().formatReference(getStudy().getActiveBook(), reference);
      writeLine(wrapDivContent("assistant-reference", referenceHtml));
      String heading = getProvider().getTaskFormat().getValueOrDefault(language);
      writeLine(wrapDivContent("assistant-heading", heading));
      // taskIndex counts every filter, matched or not, so an AT-n id is the filter's position in
      // the provider's list. taskNo advances only on matches. For example, filters A (match), B
      // (no match) and C (match) give AT-0 with colour 1 and AT-2 with colour 2.
      for (AssistantFilter filter : (ArrayList<AssistantFilter>) getProvider().getFilters()) {
        if (filter.matchesTask(reference, level)) {
          String filterHeading = filter.getSubheadings().getValueOrDefault(language);
          String headingClass = "assistant-task assistant-task-color-" + taskNo;
          writeLine(buildDiv(headingClass,"AT-" + taskIndex, filterHeading));
          taskNo = (taskNo % 4) + 1;
        }
        taskIndex++;
      }
      if (hasChat()) {
        String headingClass = "assistant-task assistant-task-color-1 assistant-chat-task";
        String chatHeading = getProvider().getHeading().getValueOrDefault(language);
        // The id ASSISTANT-CHAT has no AT- prefix, so onClickItem forwards it unchanged.
        writeLine(buildDiv(headingClass, "ASSISTANT-CHAT", chatHeading));
      }
      writeLine("<script>");
      writeCommonScript();
      writeTaskScript();
      writeLine("</script>");
    }
    closeBody();
    closeHtml();
    return getOutput();
  }
}
