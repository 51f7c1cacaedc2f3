/*
 * Song list rows are built in code rather than inflated. Each row is a horizontal LinearLayout
 * whose first child shows the song's chapter number and whose second shows its text. A row is
 * built once and reused. Only its texts are replaced on each getView, so fonts and the number
 * width are fixed when it is built.
 */
package app.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.BaseActivity;
import app.media.TextStyler;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Song;
import app.scripture.SongList;
import app.scripture.SongOrder;

/**
 * One row per song: its number in a column of the set width, styled "ui.song.number", then its
 * text, styled "ui.song.title".
 */
public class SongListAdapter extends BaseAdapter {
    private final BaseActivity activity;
    private final BibleSession library;
    private final BookDocument book;
    private final SongList songs;
    private final SongOrder songOrder;
    /**
     * The number column's width in pixels. It stays 0 until setNumberWidth is called, and it is
     * read only when a row is built, so a later change affects new rows only.
     */
    private int numberWidth;

    public SongListAdapter(BaseActivity activity, BibleSession library, BookDocument book, SongList songs, SongOrder songOrder) {
        this.activity = activity;
        this.library = library;
        this.book = book;
        this.songs = songs;
        this.songOrder = songOrder;
    }

    public void setNumberWidth(int numberWidth) {
        this.numberWidth = numberWidth;
    }

    @Override
    public int getCount() {
        return (songs != null) ? songs.size() : 0;
    }

    @Override
    public Song getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view must be a row this adapter built, because children 0 and 1 are read as
        // TextViews below.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 8dp in pixels, e.g. 16 at a density of 2.0.
            int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            TextView number = new TextView(activity);
            TextStyler.INSTANCE.applyFont(library, number, library.getSettings().getStyleFor("ui.song.number"), activity);
            row.addView(number, new LinearLayout.LayoutParams(numberWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView title = new TextView(activity);
            TextStyler.INSTANCE.applyFont(library, title, library.getSettings().getStyleFor("ui.song.title"), activity);
            // Zero width with weight 1 lets the title fill whatever space the number column
            // leaves.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        Song song = getItem(position);
        ((TextView) row.getChildAt(0)).setText(String.valueOf(song.getChapterNumber()));
        ((TextView) row.getChildAt(1)).setText(song.getText());
        return row;
    }
}
