/*
 * Runs a text search off the UI thread and streams each match back to the screen. The search
 * session drives the work and calls back into this object: each result found goes through
 * publishProgress to onProgressUpdate, which either adds it to the result adapter or hands it to
 * the callback, then refreshes the status and count labels. Chapter loading and renderer creation
 * are delegated to the host's page controller. The setters and attach must all run before execute,
 * because the background and progress code read these fields without null checks for the callback,
 * context and request.
 */
package app.reader.ui;

import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.html.Translator;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.SearchResult;
import app.xml.export.HtmlRenderer;

import app.search.ResultSink;
import app.search.SearchSession;

import app.adapter.ResultAdapter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.UnknownFormatConversionException;

/**
 * Runs a text search in the background and reports its progress
 */
public class SearchTask extends AsyncTask<Void, SearchResult, Void> implements ResultSink {

    /**
     * This task itself calls only onFirstResultFound, onResultAdded and onSearchComplete, all from
     * AsyncTask hooks that run on the UI thread.
     */
    public interface SearchCallback {
        void onResultSelected(int position);
        void onSearchStart();
        void onSearchComplete();
        void onFirstResultFound();
        void onResultAdded(SearchResult result );
    }

    // Data maintained to monitor the search progress
    private ResultAdapter resultAdapter;
    private TextView countText;
    private TextView statusText;

    // Fields invariant across searches
    private String searchingLabel;
    /**
     * Filled in doInBackground, so it is set before any progress update formats the count.
     */
    private String countFormat;
    private SearchCallback callback;
    private BibleSession searchRequest;
    private Context appContext;

    // Other fields
    private SearchSession searchSession = new SearchSession(this);

    /**
     * Gets the page controller from the host
     */
    private DataManager getHost() {
        // Requires attach to have run first; the cast fails if the stored context is not an
        // AssistantActivity.
        AssistantActivity app = (AssistantActivity) appContext;
        return app.getPageController();
    }

    /**
     * Displays a status message and the current result count
     */
    private void showStatus(String message) {
        if (statusText != null) {
            statusText.setText(message);
        }
        if (countText != null) {
            // The count comes from the request's document, not from the adapter, so it is correct
            // whether results go to the list or to the callback.
            try {
                int count = searchRequest.getDocument().getCount();
                String output = String.format(countFormat, count);
                countText.setText(output);
            }
            catch (UnknownFormatConversionException e) {
                countText.setText("");
            }
        }
    }

    /**
     * Called when the search adds a viable match
     *
     * @param result the new match
     */
    @Override
    public void onResultFound(SearchResult result) {
        // Called on the background thread; AsyncTask delivers the result to onProgressUpdate on
        // the UI thread.
        publishProgress(result);
    }

    @Override
    public void reportResult(Document request,
                             BookDocument data, Chapter chapter) {
        getHost().loadChapterWithLinks(request, data, chapter,
                false);
    }

    @Override
    public HtmlRenderer getResultSink() {
        return getHost().createDisplayTask();
    }

    @Override
    public void reportFailure ( Document document, BookDocument book ) {
        DataManager controller = getHost();
        controller.ensureBookLoaded(document, book);
    }

    @Override
    protected Void doInBackground(Void... args) {
        Translator filter = Translator.INSTANCE;
        searchingLabel = filter.translate("Search_Searching");
        countFormat = filter.translate("Search_Number_Found");
        searchSession.performSearch ();
        return null;
    }

    @Override
    protected void onProgressUpdate(SearchResult... results) {
        if (results != null) {
            // Each publishProgress call carries exactly one result, so only the first element is
            // read.
            SearchResult item = results[0];
            if (item != null ) {
                if ( resultAdapter != null ) {
                    resultAdapter.add ( item );
                    // A count of 1 right after adding means this is the first match, so the
                    // callback fires once per search.
                    if ( resultAdapter.getCount () == 1 ) {
                        callback.onFirstResultFound();
                    }
                }
                else {
                    callback.onResultAdded( item );
                }
            }
        }
        showStatus(searchingLabel);
    }

    @Override
    protected void onPostExecute(Void ignored) {
        // Clears the searching label while still showing the final count.
        showStatus("");
        callback.onSearchComplete();
    }

    public void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setStatusViews(TextView statusLabel, TextView countLabel) {
        statusText = statusLabel;
        countText = countLabel;
    }

    public void setRequest(BibleSession request) {
        this.searchRequest = request;
        // The task and the session share the same request object.
        searchSession.setRequest( request );
    }

    public void setCancelFlag(boolean flag) {
        // Lets the session stop early, for example when the user picks a result mid-search.
        searchSession.setCancelFlag( flag);
    }

    public void setCallback(SearchCallback searchCallback) {
        callback = searchCallback;
    }

    public void setAdapter(ResultAdapter adapter) {
        resultAdapter = adapter;
    }

}
