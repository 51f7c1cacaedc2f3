/*
 * Lists the songs of one book and reports a tapped song to the host activity. newInstance sets the
 * session directly on the fragment and puts the book id and order key in the arguments.
 * onCreateView loads the book and parses the order. onStart picks the matching song list and
 * builds the adapter, whose number column width is measured from the book's last chapters. An item
 * click maps the list position back into the same songList the adapter shows and passes that song
 * to the listener captured in onAttach.
 */
package app.reader.ui;

import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.media.BaseActivity;
import app.css.CssRule;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Song;
import app.scripture.SongList;
import app.scripture.SongOrder;
import app.media2.ViewUtils;
import app.adapters.SongListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class SongListFragment extends BaseReaderFragment {
    /**
     * The host activity must implement this callback, or onAttach throws ClassCastException.
     */
    public interface OnSongSelectedListener {
        public void onSongSelected(Song song);
    }

    private OnSongSelectedListener listener;
    private BookDocument book;
    private SongOrder songOrder;
    private SongList songList;
    private ListView listView;

    @Override
    public void onStart() {
        super.onStart();
        // If no book was found, onStart builds no list.
        if (book != null) {
            // Title order uses the book's secondary entries; every other order uses its text
            // entries.
            switch (songOrder) {
                case BY_SONG_TITLE:
                    songList = book.getSecondaryEntries();
                    break;

                default:
                    songList = book.getTextEntries();
                    break;
            }
            populateList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The host activity must implement the appropriate listener interface
                listener = (OnSongSelectedListener) activity;
            } catch (ClassCastException ex) {
                // The host activity does not implement the listener interface
                throw new ClassCastException(activity +
                        " must implement OnItemSelectedListener");
            }
        }
    }

    /**
     * Starts from a 40 dp minimum and widens to fit each chapter's offset text, drawn in the
     * ui.song.number font, plus 4 dp. With no chapters the loop doesn't run and the 40 dp minimum
     * is returned.
     */
    private int measureNumberWidth(BookDocument book) {
        int result = dpToPx(40);
        Rect bounds = new Rect();
        Document doc = getLibrary().getActiveBook();
        TextView textView = new TextView(getActivity());
        CssRule rule = getLibrary().getSettings().getStyleFor("ui.song.number");
        getTextStyler().applyFont(getLibrary(), textView, rule, getActivity());
        // At most the last ten chapters are measured. With 25 chapters, ch runs from 24 down to
        // 15; with 6 chapters, max(-4, 0) gives 0 and all six are measured.
        int lastChapter = Math.max(book.getChapters().size() - 10, 0);
        for (int ch = book.getChapters().size() - 1; ch >= lastChapter; ch--) {
            Chapter chapter = book.getChapters().get(ch);
            String sample = chapter.getOffsetText();
            textView.getPaint().getTextBounds(sample, 0, sample.length(), bounds);
            int width = bounds.width() + dpToPx(4);
            if (width > result) {
                result = width;
            }
        }
        return result;
    }

    private void populateList() {
        BaseActivity activity = (BaseActivity) getActivity();
        int numberWidth = measureNumberWidth(book);
        SongListAdapter adapter = new SongListAdapter(activity, getLibrary(), book, songList, songOrder);
        // Before adapter is attached, calculate and set width
        adapter.setNumberWidth(numberWidth);
        applyListStyle();
        listView.setFastScrollEnabled(false);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // The click listener reads from songList, which onStart assigns before calling
        // populateList.
        setupItemClickListener();
        adapter.notifyDataSetChanged();
    }

    private void setupItemClickListener() {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Clicks that arrive after the fragment has left its activity are ignored.
                    if (getActivity() != null) {
                        Song song = songList.get(position);
                        listener.onSongSelected(song);
                    }
                }
            });
        }
    }

    /**
     * Returns null when no book is active or the id is unknown; the entry's content is loaded only
     * when it has none yet.
     */
    private BookDocument loadBook(String bookId) {
        Document doc = getLibrary().getActiveBook();
        if (doc != null) {
            BookDocument book = doc.findEntry(bookId);
            if ((book != null) && !book.hasContent()) {
                getReaderSession().loadBookAndLinks(doc, book);
            }
            return book;
        }
        return null;
    }

    public static SongListFragment newInstance(BibleSession session,
                                               String bookId,
                                               SongOrder songOrder) {
        SongListFragment result = new SongListFragment();
        // The session goes straight into the library field rather than into the arguments.
        result.setSession(session);
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        // The order travels as its key string, and onCreateView turns it back into a SongOrder
        // with fromKey.
        args.putString("song-order", songOrder.getKey());
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LayoutIds.fragment_song_list, container, false);
        listView = result.findViewById(ViewIds.song_list);
        applyListInsets(listView);
        book = loadBook(getArguments().getString("book-id"));
        songOrder = SongOrder.fromKey(getArguments().getString("song-order"));
        applyBackground(result);
        return result;
    }

    private void applyBackground(View view) {
        if (view != null) {
            // The background color is looked up by language code. Color.parseColor throws
            // IllegalArgumentException for a value it can't parse.
            int color = Color.parseColor(getConfig().resolveColorValue("BackgroundColor", getConfig().getLanguageCode()));
            view.setBackgroundColor(color);
            // applyListStyle uses listView, which onCreateView assigns before calling this method.
            applyListStyle();
            if (listView != null) {
                listView.setBackgroundColor(color);
                // Redraw the visible rows
                listView.invalidateViews();
            }
        }
    }

    private void applyListStyle() {
        // An alpha of 51 out of 255 makes the ripple black at about 20% opacity.
        int rippleColor = Color.argb(51, 0, 0, 0);
        // A radius of 0 gives square-cornered ripples.
        Drawable background = createSelectorDrawable(rippleColor, 0);
        listView.setSelector(background);
        listView.setDrawSelectorOnTop(false);
        String colorText = getConfig().resolveAttribute("ui.song.border",
                                                       "background-color");
        // Row dividers use the ui.song.border background color, light gray by default, and are 1
        // dp high.
        int color = ViewUtils.parseColorOrDefault(colorText, Color.LTGRAY);
        ColorDrawable colorDrawable = new ColorDrawable(color);
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(dpToPx(1));
    }

    /**
     * The radius is given in dp and multiplied by screen density. The eight values are the x and y
     * radii of the four corners. The white mask only marks where the ripple may draw; its own
     * color is not shown.
     */
    private Drawable createSelectorDrawable(int color, float cornerRadius) {
        float px = cornerRadius * getContext().getResources().getDisplayMetrics().density;
        float[] radii = new float[]{px, px, px, px, px, px, px, px};
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable mask = new ShapeDrawable(shape);
        mask.getPaint().setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    private void setSession(BibleSession session) {
        library = session;
    }

    /**
     * These static accessors let other classes in the package reach the listener and the current
     * song list.
     */
    static OnSongSelectedListener getListener(SongListFragment fragment) {
        return fragment.listener;
    }

    static SongList getSongList(SongListFragment fragment) {
        return fragment.songList;
    }
}
