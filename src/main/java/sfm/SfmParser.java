package sfm;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Element;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;

import quiz.Question;
import quiz.Quiz;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SFM text into a book. The text is split at each marker that starts a new item, that is
 * every marker the session's marker map does not list as inline; inline markers such as \w, \f
 * and \x and all closing markers stay in the item's text. Line breaks count as spaces.
 * <p>
 * Each item goes through BookDocument.addParsedItem, which keeps the book code, header, title and
 * introduction items; the others go to the current chapter, or to the introduction before the
 * first \c. A \c or \v item keeps its number as the element text and the rest as its value.
 * A chapter that receives text is marked dirty, which tells the loader its text is read.
 * <p>
 * A quiz book is one page, chapter 1, and its items fill the book's quiz: \quiz starts a question
 * (its text, or a picture or sound file name), \ar adds a right answer and \aw a wrong one (text,
 * picture or sound file name), and \ae gives the question's explanation (text or sound file name).
 * Its other items are read as in any book.
 */
public class SfmParser {
    /**
     * Group 1 is the marker without its backslash, e.g. "\v" gives "v" and "\+w*" gives "+w*".
     */
    private static final Pattern MARKER = Pattern.compile("\\\\(\\+?[A-Za-z0-9]+\\*?)");

    private final MarkerMap markers;

    public SfmParser(BibleSession session) {
        this.markers = session.getSettings().getMarkerMap();
    }

    /**
     * A \c starts that chapter of the book, creating it when needed. What an earlier parse read
     * is cleared first, so loading a book again does not add its text twice.
     */
    public void parseBook(List<String> lines, BookDocument book) {
        book.clearContents();
        parse(lines, book, null, true);
        if (book.isQuiz()) {
            // A quiz book always gets chapter 1, marked dirty even when no item went there.
            target(book, book.getOrCreateChapter(1));
        }
    }

    /**
     * Everything goes into the given chapter; a \c is kept as an element of it.
     */
    public void parseChapter(List<String> lines, BookDocument book, Chapter chapter) {
        parse(lines, book, chapter, false);
    }

    private void parse(List<String> lines, BookDocument book, Chapter chapter, boolean wholeBook) {
        // The lines are joined with \n, which addItem later turns into spaces.
        String text = String.join("\n", lines);
        Matcher matcher = MARKER.matcher(text);
        String tag = null;
        int start = 0;
        while (matcher.find()) {
            String marker = matcher.group(1);
            // Markers that start no item stay inside the current item's text.
            if (!startsItem(marker)) {
                continue;
            }

            // Text before the first item-starting marker is dropped.
            if (tag != null) {
                // The returned chapter is carried on, so a \c switches where later items go.
                chapter = addItem(book, chapter, tag, text.substring(start, matcher.start()), wholeBook);
            }
            tag = marker;
            start = matcher.end();
        }

        if (tag != null) {
            addItem(book, chapter, tag, text.substring(start), wholeBook);
        }
    }

    private boolean startsItem(String marker) {
        // Closing markers (ending in *) and nested markers (starting with +) never start an item.
        return !marker.endsWith("*") && !marker.startsWith("+")
                && !UsfmMarker.isInlineOf(markers.findMarker(marker));
    }

    /**
     * Returns the chapter that later items go to.
     */
    private Chapter addItem(BookDocument book, Chapter chapter, String tag, String body, boolean wholeBook) {
        // Whitespace runs collapse to one space, e.g. "3\n  In the" becomes "3 In the".
        String text = body.replaceAll("\\s+", " ").trim();
        // Quiz markers taken here never reach a chapter.
        if (book.isQuiz() && addQuizItem(book.getAnnotations(), tag, text)) {
            return chapter;
        }
        if (tag.equals("c") || tag.equals("v")) {
            // Example: "16 For God" gives the number "16" and the rest "For God". "3" gives "3"
            // and an empty rest.
            String[] parts = text.split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            // In parseChapter, a \c stays in the given chapter and switches nothing.
            if (tag.equals("c") && wholeBook) {
                chapter = book.getOrCreateChapterByName(parts[0]);
            }
            target(book, chapter).addElement(tag, parts[0], rest);
            return chapter;
        }

        EnumSet categories = markers.getCategories(tag);
        Element element = book.addParsedItem(chapter, tag, categories, text);
        // A null element, or one of these kinds, stays only where addParsedItem put it.
        if (element != null && !tag.equals("id") && !categories.contains(MarkerTag.COMMENT)
                && !categories.contains(MarkerTag.INTRODUCTION) && !categories.contains(MarkerTag.BOOK_HEADER)
                && !categories.contains(MarkerTag.MAJOR_TITLE)) {
            target(book, chapter).appendElement(element);
        }
        return chapter;
    }

    /**
     * False for a marker that is not a quiz marker, or an answer or explanation before the first
     * question.
     */
    private boolean addQuizItem(Quiz quiz, String tag, String text) {
        if (tag.equals("quiz")) {
            quiz.addQuestion(text);
            return true;
        }
        // Answers and explanations always belong to the last question added.
        Question question = quiz.getQuestions().isEmpty() ? null : (Question) quiz.getQuestions().get(quiz.getQuestions().size() - 1);
        if (question != null && (tag.equals("ar") || tag.equals("aw"))) {
            question.addAnswer(text, tag.equals("ar"));
            return true;
        }
        if (question != null && tag.equals("ae")) {
            question.setExplanation(text);
            return true;
        }
        // Returning false lets the item be read as in any other book.
        return false;
    }

    private Chapter target(BookDocument book, Chapter chapter) {
        // A null chapter means the item comes before the first \c.
        Chapter result = chapter != null ? chapter : book.getIntroductionSection();
        result.setDirty(true);
        return result;
    }
}
