package app.search;

import app.audio.PageState;
import app.html.StringUtils;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.SearchResult;
import app.xml.export.HtmlRenderer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the verses of every book of the session's active collection for the session's search
 * request (a PageState: name = the text typed, title = the pattern built from it, visible = whole
 * words, hidden = match accents, limit = the length of the text shown around a match). Each match
 * is counted in the request and handed to the sink, in book, chapter and verse order.
 */
public class SearchSession {
    private final ResultSink sink;
    private BibleSession request;
    private volatile boolean cancelFlag = false;

    public SearchSession(ResultSink sink) {
        this.sink = sink;
    }

    public void setRequest(BibleSession request) {
        this.request = request;
    }

    public void setCancelFlag(boolean flag) {
        cancelFlag = flag;
    }

    public void performSearch() {
        cancelFlag = false;
        PageState state = request.getDocument();
        Document document = request.getActiveBook();
        if (state == null || document == null) {
            return;
        }
        boolean matchAccents = state.isHidden();
        Pattern pattern = compile(state, matchAccents);
        // With whole words the term is group 2 of the pattern, otherwise group 1
        int group = state.isVisible() && pattern.matcher("").groupCount() >= 2 ? 2 : 1;
        HtmlRenderer renderer = sink.getResultSink();
        List entries = new ArrayList(document.getEntries());
        for (Object entry : entries) {
            BookDocument book = (BookDocument) entry;
            if (!book.hasContent()) {
                sink.reportFailure(document, book);
            }
            for (Chapter chapter : new ArrayList<>(book.getChapters())) {
                if (cancelFlag) {
                    return;
                }
                if (!chapter.isDirty()) {
                    sink.reportResult(document, book, chapter);
                }
                for (String verse : new ArrayList<>(chapter.getValues())) {
                    LookupOptions reference = new LookupOptions(book.getBookCode(), chapter.getOffset(), verse);
                    String text = renderer.getReferenceText(document, reference);
                    String searched = matchAccents ? text : removeAccents(text);
                    Matcher matcher = pattern.matcher(searched);
                    if (matcher.find()) {
                        state.increment();
                        String label = getBookName(book) + " " + chapter.getOffset() + ":" + verse;
                        String context = markMatch(text, matcher.start(group), matcher.end(group), state.getLimit());
                        sink.onResultFound(new SearchResult(label, context, document.getBookCode(),
                                book.getBookCode(), chapter.getOffset(), verse));
                    }
                }
            }
        }
    }

    /**
     * Case is ignored. The search screen quotes the typed text, so the pattern always compiles.
     */
    private static Pattern compile(PageState state, boolean matchAccents) {
        String title = matchAccents ? state.getTitle() : removeAccents(state.getTitle());
        return Pattern.compile(title, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Removing combining marks keeps every other character in place, so positions found in the
     * text without accents hold in the text itself for precomposed (NFC) text.
     */
    private static String removeAccents(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        String stripped = decomposed.replaceAll("\\p{M}", "");
        return stripped.length() == text.length() ? stripped : text;
    }

    private static String getBookName(BookDocument book) {
        if (StringUtils.isNotEmpty(book.getShortName())) {
            return book.getShortName();
        }
        if (StringUtils.isNotEmpty(book.getTitle())) {
            return book.getTitle();
        }
        return book.getBookCode();
    }

    /**
     * The verse text, cut to about limit characters around the match when it is longer, as HTML
     * with the match in bold.
     */
    private static String markMatch(String text, int start, int end, int limit) {
        int from = 0;
        int to = text.length();
        if (limit > 0 && to > limit) {
            int room = Math.max(0, limit - (end - start)) / 2;
            from = Math.max(0, start - room);
            to = Math.min(text.length(), Math.max(end + room, from + limit));
            // Cut at spaces so no word is split
            if (from > 0) {
                int space = text.indexOf(' ', from);
                from = (space >= 0 && space < start) ? space + 1 : from;
            }
            if (to < text.length()) {
                int space = text.lastIndexOf(' ', to);
                to = (space >= end) ? space : to;
            }
        }
        return (from > 0 ? "\u2026" : "") + StringUtils.escapeHtml(text.substring(from, start))
                + "<b>" + StringUtils.escapeHtml(text.substring(start, end)) + "</b>"
                + StringUtils.escapeHtml(text.substring(end, to)) + (to < text.length() ? "\u2026" : "");
    }
}
