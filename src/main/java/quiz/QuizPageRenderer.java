/*
 * Builds the HTML pages a quiz shows: a question page, a score page, a numeric keypad for locked
 * quizzes and a page listing the quizzes that must be passed first. Each render method starts a
 * fresh document through the inherited writer, writes a shared head with styles and small scripts,
 * and returns the collected output. Pages report back only by navigating to pseudo-URLs such as
 * Q-ANSWER-n, Q-NEXT and Q-UNLOCK-code. The head scripts recolour answers and reveal the
 * explanation and next button. Media paths resolve only after setMediaFiles supplies the known
 * file list.
 */
package quiz;

import app.audio.UiKeys;

import app.css.CssRule;

import app.html.StringUtils;

import app.html2.HtmlBuilder;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.EntryList;

import app.settings.ConfigStore;

import app.xml.export.TextExporterBase;

import app.config.ColorScheme;

import java.util.ArrayList;
import java.util.List;

public class QuizPageRenderer extends TextExporterBase {

    private final BibleSession course;
    private final Document localizer;
    private final BookDocument quizNode;
    private List mediaFiles;

    public QuizPageRenderer(BibleSession course, Document localizer, BookDocument quizNode) {
        this.course = course;
        this.localizer = localizer;
        this.quizNode = quizNode;
    }

    /**
     * Clicking navigates to Q-ANSWER-<index>, carrying the answer's position in the list as
     * rendered.
     */
    private String answerClickAttribute(int index) {
        return " onClick=\"" + "window.location.href = 'Q-ANSWER-" + index + "'" + "\"";
    }

    private void writeImageAnswer(int index, Answer answer, int columns) {
        // Integer division splits the row evenly: 2 columns give 50% each, and 1 gives 100%.
        int tdWidth = 100 / columns;
        // The answer-N id lets changeAnswerColor find this cell later.
        String id = " id=\"answer-" + index + "\"";
        writeLine("<td" + id + " width=\"" + tdWidth + "%\" style=\"padding:2%;\">");
        String imagePath = resolveMediaUrl(answer.getPictureUrl());
        writeLine("<img style=\"display:block;\" width=\"100%\"" + answerClickAttribute(index) + " src=\"" + imagePath + "\"/>");
        writeLine("</td>");
    }

    private void writeTextAnswer(int index, Answer answer, int columns) {
        int tdWidth = 100 / columns;
        writeLine("<td width=\"" + tdWidth + "%\">");
        // Here the id sits on the inner div rather than on the cell, so colour changes apply to
        // the answer box.
        String id = " id=\"answer-" + index + "\"";
        writeLine("<div class=\"quiz-answer\"" + id + answerClickAttribute(index) + ">" + fixPunctuationSpacing(answer.getText()) + "</div>");
        writeLine("</td>");
    }

    private void writeStyles() {
        ConfigStore settings = course.getSettings();
        writeFontFaces(settings.getScreens(), getTitle(), this.out);

        ColorScheme base = settings.getResources();

        String documentStyle = settings.getLanguageCode();
        // The CSS is multi-line only for plain HTML output and single-line for any other format.
        app.css.OutputFormat format = (this.format == app.html2.OutputFormat.HTML ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE);

        ArrayList cssList = settings.getFontRegistry();
        for (Object aCssList : cssList) {
            CssRule css = (CssRule) aCssList;
            // Rules whose selector is a UI key, or whose selector is empty, are left out of the
            // page.
            if (!UiKeys.isUiKey(css.getSelector())) {
                if (StringUtils.isNotEmpty(css.getSelector())) {
                    writeLine(css.toCss(base, documentStyle, format, this.resetBuilder()));
                }
            }
        }

        writeLine("#content {");
        // HTML output caps the content width, while other formats turn off the tap highlight
        // colour instead; the transparent value follows the rgba one as a second declaration.
        if (this.getFormat() == app.html2.OutputFormat.HTML) {
            writeLine("    max-width: 500px;");
        } else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }
        writeLine("}");

        writeLine("    .hidden { display: none; }");
        writeLine("    .arrow-ltr { background-image: url('arrow_right_48_black.png'); }");
        writeLine("    .arrow-rtl { background-image: url('arrow_left_48_black.png'); }");

        // Both arrow classes are defined so renderQuestion can pick one by text direction.
        writeLine("    div.quiz-next-button { text-align: center; width: 60px; height: 50px; margin: auto; margin-top: 30px; padding-left:16px; padding-right:16px; border:1px; border-radius:10px; background-color:white; background-position: center; background-repeat: no-repeat; }");

        writeLine("body.quiz-keypad, html { height:100%; margin:0; padding:0; font-family:Arial, sans-serif; position:relative; }");
        writeLine("#quiz-keypad-container { height:100%; position:relative; }");
        writeLine("#input-box { display: block; width:90%; font-size:30px; text-align:center; padding:10px; border:1px; background-color:white; margin: 0 auto; }");
        writeLine("#keypad { position:absolute; bottom:0; left:0; right:0; padding:10px; box-sizing:border-box; }");
        writeLine(".quiz-keypad-button { width:30%; height:60px; margin:5px 1%; padding:15px 0; font-size:30px; border:none; background-color:white; display:inline-block; transition: background-color 0.2s; }");
        writeLine(".quiz-keypad-button:active { background-color:#dddddd; }");
    }

    private void writeHead(String pageTitle) {
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        writeLine("<title>" + pageTitle + "</title>");

        writeStyleSheet();
        writeScripts();

        closeHead();
        writeLine("");
    }

    /**
     * changeAnswerColor, showExplanation and showNextButton act on the ids written by
     * renderQuestion and do nothing when the element is absent. The keypad functions edit the
     * value of input-box.
     */
    private void writeScripts() {
        writeLine("<script>");

        writeLine("function changeAnswerColor(id, textColor, backgroundColor) {");
        writeLine("    var el = document.getElementById(id);");
        writeLine("    if (el) {");
        writeLine("        el.style.color = textColor;");
        writeLine("        el.style.backgroundColor = backgroundColor;");
        writeLine("    }");
        writeLine("}");
        writeLine("");

        writeLine("function showNextButton() {");
        writeLine("    var el = document.getElementById('next-button');");
        writeLine("    if (el) {");
        writeLine("        el.style.display = 'block';");
        writeLine("    }");
        writeLine("}");
        writeLine("");

        writeLine("function showExplanation(text) {");
        writeLine("    var el = document.getElementById('explanation');");
        writeLine("    if (el) {");
        writeLine("        el.style.display = 'block';");
        // The text is inserted as HTML, not as plain text.
        writeLine("        el.innerHTML = text;");
        writeLine("    }");
        writeLine("}");

        writeLine("function showExplanationAndNextButton(text) {");
        writeLine("    showExplanation(text);");
        writeLine("    showNextButton();");
        writeLine("}");

        writeLine("function addNumber(num) {");
        writeLine("const inputBox = document.getElementById(\"input-box\");");
        writeLine("    inputBox.value += num;");
        writeLine("}");

        writeLine("function backspaceInput() {");
        writeLine("    var el = document.getElementById(\"input-box\");");
        writeLine("    var inputValue = el.value;");
        writeLine("    var newValue = inputValue.slice(0, -1);");
        writeLine("    el.value = newValue;");
        writeLine("}");

        writeLine("function unlock() {");
        // The typed code is appended directly to Q-UNLOCK-; for example, typing 4 then 2 navigates
        // to Q-UNLOCK-42.
        writeLine("    window.location.href = \"Q-UNLOCK-\" + document.getElementById(\"input-box\").value");
        writeLine("}");

        writeLine("</script>");
    }

    private void writeStyleSheet() {
        writeLine("<style type=\"text/css\">");
        writeStyles();
        writeLine("</style>");
    }

    /**
     * Replaces tildes and no-break spaces with spaceEntity. It does the same for the ordinary
     * space inside guillemets and before ? and !, so "Oui ?" becomes "Oui" followed by spaceEntity
     * and "?".
     */
    public String fixPunctuationSpacing(String text) {

        if (text.contains("~")) {
            text = text.replaceAll("~", spaceEntity);
        }
        if (text.contains("\u00A0")) {
            text = text.replaceAll("\u00A0", spaceEntity);
        }
        // guillemet-style quotation
        if (text.contains("\u00AB ")) {
            String s = "\u00AB";
            text = text.replaceAll("\u00AB ", s + spaceEntity);
        }
        if (text.contains(" \u00BB")) {
            String s = "\u00BB";
            text = text.replaceAll(" \u00BB", spaceEntity + s);
        }
        // question mark and exclamation mark
        if (text.contains(" ?")) {
            // The question mark is escaped because replaceAll takes a regular expression; ! needs
            // no escape.
            text = text.replaceAll(" \\?", spaceEntity + "?");
        }
        if (text.contains(" !")) {
            text = text.replaceAll(" !", spaceEntity + "!");
        }
        return text;
    }

    public String renderKeypad() {
        quizNode.getAnnotations();

        startDocument();
        writeHead("Quiz Locked");
        openBodyWithClass("quiz-keypad");

        writeLine(openDivWithId("", "quiz-keypad-container"));
        writeLine(wrapDivContent("quiz-keypad-title", this.quizNode.getBookName()));
        writeLine(wrapDivContent("quiz-keypad-message", HtmlBuilder.localize("Quiz_Access_Code_Message")));

        writeLine("<input id=\"input-box\" readonly/>");
        writeLine(openDivWithId("quiz-keypad", "keypad"));

        // Digits 1 to 9 come first, followed by a row of backspace, 0 and unlock.
        for (int i = 1; i < 10; i++) {
            writeLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(" + i + ")\">" + i + "</button>");
        }
        writeLine("<button class=\"quiz-keypad-button\" onclick=\"backspaceInput()\"><img src=\"ic_backspace_black_24.png\"></button>");
        writeLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(0)\">0</button>");
        writeLine("<button class=\"quiz-keypad-button\" onclick=\"unlock()\"><img src=\"ic_lock_open_black_24.png\"></button>");

        writeLine(closeDiv());
        writeLine(closeDiv());

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Walks back along the access-after chain from the given quiz. While the current node is a
     * quiz locked with AFTER, it moves to the quiz named by access-after, stopping at one already
     * passed or already collected. Each prerequisite is inserted at the front, so the earliest
     * unpassed quiz prints first. For example, with C after B after A and none passed, B then A
     * are collected and shown as A, B. The quizNode parameter shadows the field; reassigning it
     * changes only this method's copy.
     */
    public String renderLockedAfter(Document currentDocument, BookDocument quizNode) {

        startDocument();
        writeHead("Quiz Locked");
        openBodyWithClass("quiz-locked");

        writeLine(wrapDivContent("quiz-locked-title", quizNode.getBookName()));
        writeLine(wrapDivContent("quiz-locked-message", HtmlBuilder.localize("Quiz_Access_After_Message")));

        EntryList entries = new EntryList();
        while (BookDocument.isQuizDocument(quizNode) && quizNode.getAnnotations().getAccessType() == AccessType.AFTER) {
            quizNode = currentDocument.findEntry(quizNode.getAnnotations().getAccessAfter());
            if (quizNode == null) continue;
            if (quizNode.getAnnotations().isPassed()) break;
            // a quiz seen before means the chain loops back on itself
            if (entries.contains(quizNode)) break;
            entries.insertAt(0, quizNode);
        }
        for (Object e : entries) {
            writeLine(wrapDivContent("quiz-locked-name", ((BookDocument) e).getBookName()));
        }

        closeBody();
        closeHtml();
        return getOutput();
    }

    public String renderQuestion(Question question) {
        startDocument();

        if (question != null) {
            writeHead("Quiz Question " + question.getNumber());
            openBodyWithClass("quiz");

            writeLine("<div id=\"content\">");
            // The question number goes through localizer.getStyleValue for this quiz node rather
            // than being written raw.
            writeLine(wrapDivContent("quiz-question-number", this.localizer.getStyleValue(quizNode, Integer.toString(question.getNumber()))));

            // first and only question block
            writeLine(openDiv("quiz-question-block"));

            if (question.hasImageUrl()) {
                String imagePath = resolveMediaUrl(question.getImageUrl());
                writeLine("<img class=\"quiz-question-image\" src=\"" + imagePath + "\" height=\"160px\"/>");
            }

            if (question.hasText()) {
                writeLine(wrapDivContent("quiz-question", fixPunctuationSpacing(question.getText())));
            }
            writeLine(closeDiv());

            writeLine("<table class=\"quiz-answer-block\" width=\"100%\">");

            // A row opens every columns answers: with 2 columns, answers 0 and 2 start rows, and
            // each new row after the first closes the previous one.
            int columns = question.getColumns();
            int index = 0;
            for (Object obj : question.getAnswers()) {
                Answer answer = (Answer) obj;
                if (index % columns == 0) {
                    if (index > 0) writeLine("</tr>");
                    writeLine("<tr>");
                }

                // Picture answers become image cells; every other answer, including an audio
                // answer with empty text, renders as a text cell.
                if (answer.hasPictureUrl()) {
                    writeImageAnswer(index, answer, columns);
                } else {
                    writeTextAnswer(index, answer, columns);
                }
                index++;
            }

            // Pads the last row with empty cells to a full row: 3 answers in 2 columns get one
            // blank cell. An empty answer list writes no row at all.
            if (index > 0) {
                while ((index % columns) != 0) {
                    writeLine("<td></td>");
                    index++;
                }
                writeLine("</tr>");
            }
            writeLine("</table>");

            // The hidden explanation box is written only when some explanation text exists;
            // otherwise showExplanation finds no element.
            if (question.hasExplanation() || question.getAnswers().hasAnyCaption()) {
                writeLine(buildDiv("quiz-answer-explanation hidden", "explanation", ""));
            }

            // When the localizer flag is set, the arrow-rtl class, whose image points left, is
            // used.
            String direction = localizer.hasTextStyleFlag(quizNode) ? "arrow-rtl" : "arrow-ltr";
            // The button starts hidden and navigates to Q-NEXT once showNextButton reveals it.
            writeLine("<div class=\"quiz-next-button " + direction + " hidden\" id='next-button' onClick=\"window.location.href = 'Q-NEXT'\"></div>");

            writeLine(closeDiv());
            closeBody();
        }
        // For a null question the page has no head or body, only the document start and the
        // closing html.
        closeHtml();
        return getOutput();
    }

    public String renderScore() {
        Quiz quiz = quizNode.getAnnotations();

        startDocument();
        writeHead("Score Page");
        openBodyWithClass("quiz");
        writeLine("<div id=\"content\">");

        // A message set in the quiz settings takes precedence; an empty one falls back to the
        // localized default.
        String messageBefore = quiz.getSettings().getString("score-page-message-before");
        if (StringUtils.isEmpty(messageBefore)){
            messageBefore = HtmlBuilder.localize("Quiz_Score_Page_Message_Before");
        }
        writeLine(wrapDivContent("quiz-score-before", fixPunctuationSpacing(messageBefore)));

        // The score is the number of questions marked shown.
        int score = quiz.countAnswered();
        String span = buildTitleSpan("quiz-score", this.localizer.getStyleValue(quizNode, Integer.toString(score)));
        writeLine(wrapDivContent("quiz-score-block", span));

        String messageAfter = quiz.getSettings().getString("score-page-message-after");
        if (StringUtils.isEmpty(messageAfter)){
            messageAfter = HtmlBuilder.localize("Quiz_Score_Page_Message_After");
        }
        // %n% in the after-message becomes the total question count, so "out of %n%" reads "out of
        // 10" for ten questions.
        messageAfter = messageAfter.replace("%n%", Integer.toString(quiz.getQuestions().size()));
        writeLine(wrapDivContent("quiz-score-after", fixPunctuationSpacing(messageAfter)));

        // No commentary is written when no band covers the score.
        String commentary = quiz.getScoreCommentaries().getCommentary(score);
        if (StringUtils.isNotEmpty(commentary)) {
            writeLine(wrapDivContent("quiz-score-commentary", fixPunctuationSpacing(commentary)));
        }
        writeLine(closeDiv());

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Looks up the URL in the media file list, ignoring case, both with the session key prefix for
     * this quiz and bare. The matching stored name, not the given URL, goes to resolveImagePath.
     * With no media list, an empty URL or no match, null is passed to prefixBaseUrl.
     */
    public String resolveMediaUrl(String url) {
        String filePath = null;
        if (mediaFiles != null) {
            if (StringUtils.isNotEmpty(url)) {
                String prefix = BibleSession.buildKeyPrefix(this.localizer, quizNode);
                String mediaUrl = prefix + url;
                for (String s : (List<String>) mediaFiles) {
                    if (s.equalsIgnoreCase(mediaUrl) || s.equalsIgnoreCase(url)) {
                        filePath = resolveImagePath(s);
                        break;
                    }
                }
            }
        }
        return prefixBaseUrl(filePath);
    }

    /**
     * Must be called before rendering for any media path to resolve.
     */
    public void setMediaFiles(List mediaFiles) {
        this.mediaFiles = mediaFiles;
    }
}
