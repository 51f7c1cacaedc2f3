package app.pager;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.reader.ui.ChapterFragment;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.settings.ConfigStore;

/**
 * The pages of one book of a document, one ChapterFragment per chapter page (plus one for the
 * introduction), for the pager of one pane. While suspended, for example when the book is not in
 * this pane's document, the adapter holds no pages.
 */
public class PlaylistSource extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    private final Document document;
    private final String bookId;
    private final int pageCount;
    private final int paneIndex;
    private final int introPages;
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private ChapterFragment currentFragment;
    private boolean suspended;

    /**
     * The book is the library's current one as found in this document. pageCount is the number of
     * its chapter pages, without the introduction.
     */
    public PlaylistSource(ConfigStore displayConfig, FragmentManager fragmentManager, BibleSession library,
            Document document, int pageCount, int paneIndex) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.document = document;
        this.pageCount = pageCount;
        this.paneIndex = paneIndex;
        BookDocument current = library.getCurrentChapter();
        BookDocument book = (current != null && document != null) ? document.findEntry(current.getBookCode()) : null;
        // Empty when the library has no current chapter, the document is null or the book is not
        // in this document; pages are then built with an empty book id.
        this.bookId = book != null ? book.getBookCode() : "";
        // One extra page when the book has an introduction, counted on top of pageCount.
        this.introPages = (book != null && book.hasIntroduction()) ? 1 : 0;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position counts every page, the introduction page included when there is one.
        return ChapterFragment.newInstance(bookId, document.getBookCode(), position, paneIndex);
    }

    @Override
    public int getCount() {
        // A negative pageCount counts as 0. For example, 5 chapter pages with an introduction give
        // 6 pages, and a suspended adapter gives 0.
        return suspended ? 0 : Math.max(pageCount, 0) + introPages;
    }

    /**
     * Pages are rebuilt whenever the data set changes, so a suspended adapter drops its pages.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Every live page is tracked by its position so release() can remove it from the fragment
        // manager.
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        pages.remove(position);
        // Cleared when its page goes, so getCurrentFragment never hands out a destroyed page.
        if (object == currentFragment) {
            currentFragment = null;
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // getItem builds only ChapterFragments, so this cast holds for every page.
        currentFragment = (ChapterFragment) object;
    }

    public ChapterFragment getCurrentFragment() {
        return currentFragment;
    }

    public Document getDocument() {
        return document;
    }

    public void setSuspended(boolean suspended) {
        // Only a real change notifies, so setting the same value again does not rebuild the pages.
        if (this.suspended != suspended) {
            this.suspended = suspended;
            notifyDataSetChanged();
        }
    }

    /**
     * Nothing is saved: release() removes the pages, and the pages are built again from the
     * session, so a pager restored from the back stack starts without the old ones.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Removes this adapter's pages from the fragment manager, so a new pager with the same id does
     * not pick them up.
     */
    public void release() {
        // Once the manager is destroyed no transaction can run; the local bookkeeping below is
        // still cleared.
        if (!fragmentManager.isDestroyed()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < pages.size(); i++) {
                transaction.remove(pages.valueAt(i));
            }
            // Runs at once, so the pages are gone before a new pager attaches, and it still
            // commits after the state has been saved.
            transaction.commitNowAllowingStateLoss();
        }
        pages.clear();
        currentFragment = null;
    }
}
