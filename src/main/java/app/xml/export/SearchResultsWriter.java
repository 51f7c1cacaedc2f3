package app.xml.export;

import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.scripture.BibleSession;
import app.scripture.Document;
import app.scripture.SearchResult;

import java.util.List;

/**
 * Builds the search results page and the block of each result; the page's addSearchResult
 * script appends blocks while the search runs.
 */
public class SearchResultsWriter extends HtmlBuilder {

    private final BibleSession session;

    public SearchResultsWriter(BibleSession session) {
        super(session, OutputFormat.APP);
        this.session = session;
    }

    /**
     * The page lists the results already found, in the session's pending list.
     */
    public String buildSearchResultsPage(Document document) {
        startDocument();
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        closeHead();
        openBodyWithClass("search-results");
        writeLine("<div id=\"results\">");
        // The session's list is raw, and each item is cast to SearchResult. A null list writes an
        // empty results div.
        List results = session.getPendingSections();
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                // Results are numbered from 0 in list order, so R-n and S-n both refer to position
                // n of the pending list.
                writeLine(buildSearchResult((SearchResult) results.get(i), document, i));
            }
        }
        writeLine("</div>");
        StringBuilder sb = new StringBuilder();
        openScript(sb);
        appendLine(sb, "function addSearchResult(html) {");
        // Inserting at 'beforeend' of #results keeps later blocks after the ones written into the
        // page here.
        appendLine(sb, "  document.getElementById('results').insertAdjacentHTML('beforeend', html);");
        appendLine(sb, "}");
        closeScript(sb);
        writeLine(sb.toString());
        closeBody();
        closeHtml();
        return getOutput();
    }

    public String buildSearchResult(SearchResult result, Document document, int index) {
        StringBuilder sb = new StringBuilder();
        // The link "R-<index>" tells the search screen which result was chosen
        sb.append("<a href=\"R-").append(index).append("\">");
        sb.append("<div class=\"search-result-block\" id=\"S-").append(index).append("\">");
        // The reference and the context text are inserted as given, without escaping.
        sb.append("<div class=\"search-result-reference\">").append(result.getReference()).append("</div>");
        sb.append("<div class=\"search-result-context\">").append(result.getText()).append("</div>");
        sb.append("</div></a>");
        return sb.toString();
    }
}
