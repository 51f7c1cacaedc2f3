package app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.html.Translator;
import app.reader.ui.SongListFragment;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.SongOrder;

/**
 * The tabs of a song book: its song list in the book's order and, when the book has a title list,
 * by title. A null book has no tabs.
 */
public class BookPagerAdapter extends FragmentStatePagerAdapter {
    private BibleSession library;
    private BookDocument book;

    public BookPagerAdapter(FragmentManager fragmentManager) {
        // Only the fragment of the visible tab is resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setLibrary(BibleSession library) {
        this.library = library;
    }

    public void setBook(BookDocument book) {
        this.book = book;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // position indexes SongOrder.values(), so the enum order is the tab order. A second tab
        // exists only when the book has secondary entries.
        return SongListFragment.newInstance(library, book.getBookCode(), SongOrder.values()[position]);
    }

    @Override
    public int getCount() {
        // No tabs until setBook gives a book, so getItem is not called while the book is null.
        if (book == null) {
            return 0;
        }
        return (book.getSecondaryEntries() != null && !book.getSecondaryEntries().isEmpty()) ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every order other than BY_SONG_TITLE gets the by-number title.
        return Translator.INSTANCE.translate(SongOrder.values()[position] == SongOrder.BY_SONG_TITLE
                ? "Song_List_By_Title" : "Song_List_By_Number");
    }
}
