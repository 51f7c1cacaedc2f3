/*
 * Shows one book's chapters as scrollable tabs over a ViewPager. newInstance stores the book id in
 * the arguments, and onCreateView reads it back and loads the book entry. onCreateView then hands
 * the entry and the library to a BookPagerAdapter, links the tab strip to the pager and tells the
 * host through OnPageLoadedListener. onAttach must capture that listener before onCreateView for
 * the notification to be sent. If the context was not an Activity, the listener stays null and no
 * notification happens.
 */
package app.reader.ui;

import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.adapters.BookPagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.media2.ViewUtils;

public class BookTabsFragment extends BaseReaderFragment {
    private ViewPager viewPager;
    private ChapterFragment.OnPageLoadedListener listener = null;
    private BookPagerAdapter pagerAdapter;

    /**
     * Returns null when no book is active or when the id matches no entry. The entry's content is
     * loaded through the reader session only when it has none yet, so repeated calls don't reload
     * it.
     */
    private BookDocument loadBook(String bookId) {
        Document doc = getLibrary().getActiveBook();
        if (doc != null) {
            BookDocument book = doc.findEntry(bookId);
            if ((book != null) && !book.hasContent()) {
                getReaderSession().loadBookAndLinks(doc, book);
            }
            return book;
        } else {
            return null;
        }
    }

    @Override
    public int getDefaultFragmentId() {
        return 53;
    }

    public static BookTabsFragment newInstance(String bookId) {
        BookTabsFragment result = new BookTabsFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The host activity must implement the appropriate listener interface
                listener = (ChapterFragment.OnPageLoadedListener) activity;
            } catch (ClassCastException ex) {
                // The host activity does not implement the listener interface
                throw new ClassCastException(activity.toString() + " must implement OnPageLoadedListener");
            }
        }
    }

    /**
     * Both colors come from the "ui.selector.tabs" style, with black and white as the fallbacks.
     * Unselected tabs use light gray, while the selected tab's text and its indicator share the
     * resolved text color.
     */
    private void styleTabs(TabLayout tabLayout) {
        if (tabLayout != null) {
            // background color
            String bgColor = getConfig().resolveAttribute("ui.selector.tabs",
                                                             "background-color");
            tabLayout.setBackgroundColor(ViewUtils.parseColorOrDefault(bgColor, Color.BLACK));
            // text-color
            String color = getConfig().resolveAttribute("ui.selector.tabs",
                                                       "color");
            Integer colorInt = ViewUtils.parseColorOrDefault(color, Color.WHITE);
            tabLayout.setTabTextColors(Color.LTGRAY, colorInt);
            tabLayout.setSelectedTabIndicatorColor(colorInt);
        }
    }

    /**
     * A null view yields a null tab layout, which setupTabs and styleTabs skip.
     */
    private TabLayout findTabLayout(@Nullable View view) {
        TabLayout result = null;
        if (view != null) {
            result = view.findViewById(ViewIds.tabs);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LayoutIds.fragment_book_tabs, container, false);
        applyBackgroundStyle(result);
        viewPager = result.findViewById(ViewIds.view_pager);
        // book is null when the entry can't be found, and it is passed to the adapter as is.
        BookDocument book = loadBook(getArguments().getString("book-id"));
        TabLayout tabLayout = findTabLayout(result);
        setupTabs(tabLayout);
        pagerAdapter = new BookPagerAdapter(getChildFragmentManager());
        pagerAdapter.setLibrary(getLibrary());
        pagerAdapter.setBook(book);
        viewPager.setAdapter(pagerAdapter);
        // This runs after setAdapter so that the tab strip is built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
        if (listener != null) {
            listener.onPageLoaded();
        }
        return result;
    }

    private void setupTabs(TabLayout tabLayout) {
        if (tabLayout != null) {
            // Scrollable mode keeps tabs readable for a book with many chapters instead of
            // squeezing them into the screen width.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            styleTabs(tabLayout);
        }
    }
}
