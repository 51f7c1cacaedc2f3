package app.adapter;

import app.scripture.BibleSession;
import app.scripture.SearchResult;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the search results list: the reference over the text around the match. Results
 * added go into the list it was made with.
 */
public class ResultAdapter extends ArrayAdapter<SearchResult> {

    public ResultAdapter(Context context, BibleSession session, List<SearchResult> results) {
        // The list passed in is the adapter's backing list, so adding to the adapter changes it.
        // The session is not kept.
        super(context, android.R.layout.simple_list_item_2, results);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused; otherwise a new one is inflated.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        SearchResult result = getItem(position);
        TextView reference = row.findViewById(android.R.id.text1);
        TextView text = row.findViewById(android.R.id.text2);
        reference.setText(result.getReference());
        // The result text is parsed as HTML, so its tags show as styling, not as text.
        text.setText(Html.fromHtml(result.getText(), Html.FROM_HTML_MODE_LEGACY));
        return row;
    }
}
