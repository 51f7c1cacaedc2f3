/*
 * Screen that walks the user from a LandaTro language list to that language's Bibles and then adds
 * the chosen Bible. On start it fires two concurrent language requests, one for the device country
 * and one for all languages. Their callbacks fill suggestedLanguages or allLanguages, set a loaded
 * flag and call refreshLanguageList. That method copies the selected tab's feed into allItems, and
 * filterItems narrows allItems into filteredItems, the list the adapter draws. Picking a language
 * switches mode and fetches its Bibles; picking a Bible asks the reader session to add it. The
 * package's callbacks reach private state through the static accessors at the end and post their
 * UI work to the activity's UI thread.
 */
package app.landatro.cache;

import app.datamanager.LayoutIds;
import app.TitleHost;
import app.datamanager.ViewIds;
import app.landatro.ApiClient;
import app.landatro.LandaTroApi;
import app.calculator.ProgressDialog;
import app.audio.ProgressType;
import app.reader.ui.BaseReaderFragment;
import app.scripture.BibleSession;
import app.html.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.LanguageItem;

public class BibleLanguageFragment extends BaseReaderFragment {

    /**
     * LANGUAGES shows the tabbed language list; BIBLES shows the picked language's Bibles, and
     * late language answers are ignored while in it.
     */
    private enum Mode {
        LANGUAGES,
        BIBLES
    }

    /**
     * Package-visible so callbacks can name the feed that failed; SUGGESTED is tab position 0 and
     * ALL is position 1.
     */
    enum Tab {
        SUGGESTED,
        ALL
    }

    /**
     * One list row: the shown texts plus the LanguageItem or BibleItem it was built from, returned
     * on click.
     */
    private static class ListItem {
        private final String primary;
        private final String secondary;
        private final Object payload;

        ListItem(String primary, String secondary, Object payload) {
            this.primary = primary;
            // A secondary text equal to the primary ignoring case is blanked so the row hides it,
            // e.g. primary "English" with secondary "english" shows only "English".
            this.secondary = secondary != null && secondary.equalsIgnoreCase(primary) ? "" : secondary;
            this.payload = payload;
        }

        private static String primary(ListItem item) {
            return item.primary;
        }

        private static String secondary(ListItem item) {
            return item.secondary;
        }

        private static Object payload(ListItem item) {
            return item.payload;
        }
    }

    /**
     * Draws ListItems from the list it is given; the fragment passes filteredItems itself, so
     * refiltering only needs notifyDataSetChanged. layoutMode 1 uses the Bible row, any other
     * value the language row.
     */
    private static class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List items;
        private final int highlightColor;
        private final int layoutMode;
        private final int textColor;

        ItemAdapter(Context context, List items, int highlightColor, int layoutMode,
                    int textColor) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.highlightColor = highlightColor;
            this.layoutMode = layoutMode;
            this.textColor = textColor;
        }

        /**
         * StateListDrawable matches states in the order added, so the empty state set must come
         * last as the catch-all; pressed or focused rows get the highlight colour.
         */
        private StateListDrawable stateBackground() {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    new ColorDrawable(highlightColor));
            drawable.addState(new int[] { android.R.attr.state_focused },
                    new ColorDrawable(highlightColor));
            drawable.addState(new int[] {},
                    new ColorDrawable(Color.TRANSPARENT));
            return drawable;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view keeps its layout; every mode change builds a new adapter through
            // setAdapter, which clears ListView's recycled views, so a language row is not handed
            // to Bible binding.
            if (view == null) {
                int layout = layoutMode == 1 ? LayoutIds.bibleItem : LayoutIds.languageItem;
                view = inflater.inflate(layout, parent, false);
            }

            ListItem item = (ListItem) items.get(position);
            if (layoutMode == 1) {
                TextView primary = view.findViewById(ViewIds.bibleAbbreviation);
                TextView secondary = view.findViewById(ViewIds.bibleTitle);
                primary.setText(ListItem.primary(item));
                primary.setTextColor(textColor);
                secondary.setText(ListItem.secondary(item));
                secondary.setTextColor(textColor);
                // The title line is hidden when empty, and the abbreviation is bold only when a
                // title follows it, e.g. "KJV" over "King James Version".
                secondary.setVisibility(StringUtils.isNotEmpty(ListItem.secondary(item))
                        ? View.VISIBLE : View.GONE);
                primary.setTypeface(null, StringUtils.isNotEmpty(ListItem.secondary(item))
                        ? Typeface.BOLD : Typeface.NORMAL);
            } else {
                TextView primary = view.findViewById(ViewIds.languageName);
                TextView secondary = view.findViewById(ViewIds.languageEnglishName);
                primary.setText(ListItem.primary(item));
                primary.setTextColor(textColor);
                secondary.setText(ListItem.secondary(item));
                secondary.setTextColor(textColor);
                secondary.setVisibility(StringUtils.isNotEmpty(ListItem.secondary(item))
                        ? View.VISIBLE : View.GONE);
            }

            // Set on every bind, recycled or not, so each row gets its own state drawable.
            view.setBackground(stateBackground());
            return view;
        }
    }

    public static BibleLanguageFragment newInstance() {
        return new BibleLanguageFragment();
    }

    /**
     * allItems holds the rows for the current source, either the selected tab's language feed or
     * the sorted Bibles; filteredItems is the part of it that matches the search.
     */
    private final List allItems = new ArrayList();
    private final List filteredItems = new ArrayList();
    /**
     * Each feed is kept apart so switching tabs needs no new request; they are cleared only by
     * startLanguages, fillList or a feed error.
     */
    private final List suggestedLanguages = new ArrayList();
    private final List allLanguages = new ArrayList();

    /**
     * Set in onAttach; receives the document for an added Bible and may be null if the context is
     * not an Activity.
     */
    private LayoutTabsFragment.LayoutListener listener;

    private ListView listView;

    private EditText searchBox;

    private TextView headerText;

    private TextView emptyText;

    private TabLayout tabLayout;

    private ItemAdapter adapter;

    private Mode mode = Mode.LANGUAGES;

    private Tab tab = Tab.SUGGESTED;

    /** The progress shows; hiding it dismisses whatever message the host shows. */
    private boolean loading = false;

    /**
     * Each flag becomes true once its feed has answered, failed or been skipped; until then
     * refreshLanguageList keeps the progress up for that tab.
     */
    private boolean suggestedLoaded = false;

    private boolean allLoaded = false;

    /**
     * -1 means not yet read from the header's layout; getTopMargin turns it into 0.
     */
    private int topMargin = -1;

    /**
     * Reused for the Bible list only, because BibleListCallback reads the results back through
     * clientOf, which returns this same instance.
     */
    private LandaTroApi apiClient;

    @Override
    public int getDefaultFragmentId() {
        return 52;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is checked; any other context leaves listener null, which
        // BibleSelectCallback tolerates.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (LayoutTabsFragment.LayoutListener) activity;
            } catch (ClassCastException exception) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.landaTroFragment, container, false);
        applySystemInsets(view);

        headerText = view.findViewById(ViewIds.header);
        searchBox = view.findViewById(ViewIds.searchText);
        listView = view.findViewById(ViewIds.listView);
        emptyText = view.findViewById(ViewIds.emptyText);
        tabLayout = view.findViewById(ViewIds.tabLayout);
        // Records the layout's own header margin before setHeaderGravity overwrites it, so
        // language and Bible modes can restore it after the 50dp "adding" layout.
        ViewGroup.LayoutParams layoutParams = headerText.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            topMargin = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
        }

        applyListInsets(listView);
        applyColors();
        setupTabs();

        int highlight = getStyleColorOr("div.layout-item-selected",
                "background-color", 0xFFCCCCCC);
        int colorA = getStyleColorOr("div.layout-language-name",
                "color", 0xFF000000);
        // Starts with language rows (mode 0); bindAdapter replaces this adapter on every list
        // change but always over the same filteredItems.
        adapter = new ItemAdapter(requireContext(), filteredItems, highlight, 0, colorA);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Shown when filteredItems is empty; filterItems sets its "not found" text.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener((parent, view1, position, id) -> onItemPicked(position));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters the current allItems with the new query.
                filterItems();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs last because it uses the header, search box, tabs and adapter set up above.
        startLanguages();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses any progress still shown on the host before the view goes away.
        hideProgress();
        // Leaving the catalogue gives the screens after it the app's title again.
        if (getActivity() instanceof TitleHost) {
            ((TitleHost) getActivity()).setScreenTitle(getAppConfig().getDefaultName());
        }
        super.onDestroyView();
    }

    /**
     * When the notification state is not enabled, both feeds are marked loaded with no rows, so
     * the list shows its "not found" text at once instead of a progress that never ends.
     */
    private void startLanguages() {
        if (!getLibrary().getNotificationState().isEnabled()) {
            showHostMessage("LandaTro", "No LandaTro app key has been configured.");
            suggestedLoaded = true;
            allLoaded = true;
            showLanguagesOrEmpty(Collections.emptyList());
            return;
        }

        // Both flags are cleared before selectTab, so a tab listener refresh shows progress rather
        // than stale rows.
        showLoading(true);
        mode = Mode.LANGUAGES;
        tab = Tab.SUGGESTED;
        suggestedLanguages.clear();
        allLanguages.clear();
        suggestedLoaded = false;
        allLoaded = false;
        headerText.setText("");
        setHeaderGravity(Gravity.START, getTopMargin());
        headerText.setVisibility(View.GONE);
        setSearchVisible(true);
        searchBox.setHint(localize("LandaTro_Languages_Search"));
        setTabsVisible(true);
        selectTab(tab);
        updateTitle();

        // The two requests run at the same time; the list appears when the selected tab's feed is
        // ready, whichever answers first.
        loadSuggestedLanguages();
        loadAllLanguages();
    }

    /**
     * The country comes from the default locale; a locale with no region gives an empty country,
     * so the suggested feed is marked loaded with no rows and no request is made.
     */
    private void loadSuggestedLanguages() {
        String country = currentCountry();
        if (StringUtils.isEmpty(country)) {
            suggestedLoaded = true;
            fillList(suggestedLanguages, Collections.emptyList());
            refreshLanguageList();
            return;
        }

        LandaTroApi client = newApiClient();
        client.fetchLanguages(country, true,
                new LanguageSuggestCallback(this, client));
    }

    private void loadAllLanguages() {
        LandaTroApi client = newApiClient();
        client.fetchLanguages(null, true,
                new LanguageAllCallback(this, client));
    }

    /**
     * Switches to Bible mode: the lists are emptied, tabs hidden, a Bible-row adapter bound and
     * progress shown until BibleListCallback answers. Clearing the search text re-runs the filter
     * on the empty list, which is why the empty text is reset after it.
     */
    private void selectLanguage(LanguageItem item) {
        if (item == null) {
            return;
        }

        showLoading(true);
        mode = Mode.BIBLES;
        allItems.clear();
        filteredItems.clear();
        headerText.setText(item.getLocalizedLanguageName());
        setHeaderGravity(Gravity.START, getTopMargin());
        headerText.setVisibility(View.VISIBLE);
        setSearchVisible(true);
        searchBox.setHint(localize("LandaTro_Bibles_Search"));
        searchBox.setText("");
        // The filter has just run on the emptied list; nothing is "not found" while the Bibles load.
        emptyText.setText("");
        setTabsVisible(false);
        bindAdapter(true);
        updateTitle();

        // Uses the shared client because BibleListCallback reads the Bibles back from it.
        obtainApiClient().fetchBibles(
                item.getId(), false, new BibleListCallback(this));
    }

    /**
     * Shows "adding" plus the Bible's label centred 50dp down with the search hidden, then hands
     * the id to the reader session; BibleSelectCallback receives the outcome.
     */
    private void selectBible(BibleItem item) {
        if (item == null) {
            return;
        }

        showLoading(true);
        String value = localize("LandaTro_Adding_Bible") + "\n" + bibleLabel(item);
        headerText.setText(value);
        setHeaderGravity(Gravity.CENTER_HORIZONTAL, dpToPx(50));
        headerText.setVisibility(View.VISIBLE);
        setSearchVisible(false);
        getReaderSession().setLayoutMode(item.getId(),
                new BibleSelectCallback(this));
    }

    /**
     * Fills only the feed of the current tab, then refreshes; startLanguages uses it with an empty
     * list when no key is set.
     */
    private void showLanguagesOrEmpty(List languages) {
        bindAdapter(false);
        fillList(tab == Tab.SUGGESTED ? suggestedLanguages : allLanguages, languages);
        refreshLanguageList();
    }

    /**
     * Selecting a TabLayout tab fires the listener, which sets the tab field and refreshes the
     * list; re-selecting the current tab only fires onTabReselected, which does nothing.
     */
    private void selectTab(Tab value) {
        if (tabLayout != null) {
            TabLayout.Tab tabItem = tabLayout.getTabAt(value == Tab.SUGGESTED ? 0 : 1);
            if (tabItem != null) {
                tabItem.select();
            }
        }
    }

    /**
     * Ignored in Bible mode so a language feed that answers late cannot replace the Bible list.
     */
    private void refreshLanguageList() {
        if (mode != Mode.LANGUAGES) {
            return;
        }

        allItems.clear();
        // Rebinds language rows, since the previous adapter may have used the Bible layout.
        bindAdapter(false);
        boolean ready;
        if (tab == Tab.SUGGESTED) {
            allItems.addAll(suggestedLanguages);
            ready = suggestedLoaded;
        } else {
            allItems.addAll(allLanguages);
            ready = allLoaded;
        }
        // A feed still loading keeps the progress and hides the list; the other feed may already
        // be shown. The progress is hidden only while it shows, so a refusal shown for one feed
        // stays when the other feed answers.
        if (ready) {
            if (loading) {
                showLoading(false);
            }
            // Applies the current search to the rows just copied in.
            filterItems();
        } else {
            showLoading(true);
        }
    }

    /**
     * Each call builds a new adapter whose row layout and text colour match the rows;
     * includeTitles true gives Bible rows.
     */
    private void bindAdapter(boolean includeTitles) {
        int highlight = getStyleColorOr("div.layout-item-selected",
                "background-color", 0xFFCCCCCC);
        int color = getStyleColorOr(includeTitles ? "div.layout-bible-name" : "div.layout-language-name",
                "color", 0xFF000000);
        adapter = new ItemAdapter(requireContext(), filteredItems, highlight,
                includeTitles ? 1 : 0, color);
        listView.setAdapter(adapter);
    }

    /**
     * Also hides the list while loading and blanks the empty text, so "not found" never shows
     * under the progress.
     */
    private void showLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            showProgress();
        } else {
            hideProgress();
        }

        if (listView != null) {
            listView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if (loading && emptyText != null) {
            emptyText.setText("");
        }
    }

    /**
     * An indeterminate progress message on the host; hideProgress dismisses it.
     */
    private void showProgress() {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setProgressType(ProgressType.INDETERMINATE);
        showHostProgress(dialog);
    }

    private void setSearchVisible(boolean visible) {
        if (searchBox != null) {
            searchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setTabsVisible(boolean visible) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gravity is always set; the top margin only when the header's params carry margins.
     */
    private void setHeaderGravity(int gravity, int topMargin) {
        headerText.setGravity(gravity);
        ViewGroup.LayoutParams layoutParams = headerText.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.topMargin = topMargin;
            headerText.setLayoutParams(params);
        }
    }

    /**
     * Query and rows go through normalizeText and match as substrings, with an empty query keeping
     * every row. Typing "francais" matches a row "Français" / "French" because that row normalizes
     * to "francais french".
     */
    private void filterItems() {
        String query = searchBox != null ? normalizeText(searchBox.getText().toString()) : "";
        filteredItems.clear();
        for (Object element : allItems) {
            ListItem item = (ListItem) element;
            String value = normalizeText(ListItem.primary(item) + " " + ListItem.secondary(item));
            if (StringUtils.isEmpty(query) || value.contains(query)) {
                filteredItems.add(item);
            }
        }

        // Switch to the full list when only it has matches for the query
        if (shouldShowAll(query)) {
            // Selecting ALL fires the tab listener, which refreshes from allLanguages and filters
            // again with the same query, so this pass stops here.
            selectTab(Tab.ALL);
            return;
        }

        adapter.notifyDataSetChanged();
        if (mode == Mode.BIBLES) {
            emptyText.setText(filteredItems.isEmpty()
                    ? localize("LandaTro_Bibles_Not_Found") : "");
        } else {
            emptyText.setText(filteredItems.isEmpty()
                    ? localize("LandaTro_Languages_Not_Found") : "");
        }
    }

    /**
     * True only on the suggested tab in language mode, with a non-empty query, no suggested match,
     * the full feed loaded and at least one full-feed match. On the ALL tab it is false, so
     * switching happens at most once.
     */
    private boolean shouldShowAll(String query) {
        return mode == Mode.LANGUAGES
                && tab == Tab.SUGGESTED
                && StringUtils.isNotEmpty(query)
                && filteredItems.isEmpty()
                && allLoaded
                && containsText(allLanguages, query);
    }

    /**
     * Matches like filterItems but only tests for a hit; the query is expected already normalized.
     */
    private boolean containsText(List items, String query) {
        if (items == null) {
            return false;
        }
        for (Object element : items) {
            ListItem item = (ListItem) element;
            String value = normalizeText(ListItem.primary(item) + " " + ListItem.secondary(item));
            if (value.contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tabs are rebuilt in a fixed order, Suggested at 0 and All at 1, which selectTab and the
     * listener below rely on.
     */
    private void setupTabs() {
        if (tabLayout == null) {
            return;
        }

        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(boldText(localize("LandaTro_Languages_Suggested"))));
        tabLayout.addTab(tabLayout.newTab().setText(boldText(localize("LandaTro_Languages_All"))));
        styleTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BibleLanguageFragment.this.tab = tab.getPosition() == 0
                        ? Tab.SUGGESTED : Tab.ALL;
                refreshLanguageList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void updateTitle() {
        Activity activity = getActivity();
        if (activity instanceof TitleHost) {
            String title = localize(mode == Mode.BIBLES
                    ? "LandaTro_Bibles_Title"
                    : "LandaTro_Languages_Title");
            ((TitleHost) activity).setScreenTitle(title);
        }
    }

    /**
     * Each search colour falls back to the box's current colour when the style has none; the
     * underline falls back to the hint colour.
     */
    private void applyColors() {
        if (searchBox != null) {
            int textColor = getStyleColorOr("ui.layout-search-text", "color",
                    searchBox.getCurrentTextColor());
            int hintColor = getStyleColorOr("ui.layout-search-hint", "color",
                    searchBox.getCurrentHintTextColor());
            int lineColor = getStyleColorOr("ui.layout-search-line", "color", hintColor);
            searchBox.setTextColor(textColor);
            searchBox.setHintTextColor(hintColor);
            searchBox.setBackgroundTintList(ColorStateList.valueOf(lineColor));
        }
    }

    private void styleTabs() {
        if (tabLayout == null) {
            return;
        }

        int background = getStyleColorOr("ui.layouts.tabs", "background-color",
                Color.WHITE);
        int color = getStyleColorOr("ui.layouts.tabs", "color",
                Color.BLACK);
        tabLayout.setBackgroundColor(background);
        tabLayout.setSelectedTabIndicatorColor(color);
        // Unselected tabs use the same colour at 60% of its alpha.
        tabLayout.setTabTextColors(blendColor(color, 0.6f), color);
    }

    /**
     * Only alpha changes: opaque black (alpha 255) at 0.6 gives alpha round(153.0) = 153 with the
     * same RGB.
     */
    private int blendColor(int color, float alpha) {
        int alphaValue = Math.round(Color.alpha(color) * alpha);
        return Color.argb(alphaValue, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Positions outside filteredItems are ignored; the payload is cast by mode, a LanguageItem in
     * language mode and a BibleItem otherwise.
     */
    private void onItemPicked(int position) {
        if (position < 0 || position >= filteredItems.size()) {
            return;
        }
        ListItem item = (ListItem) filteredItems.get(position);
        if (mode == Mode.LANGUAGES) {
            selectLanguage((LanguageItem) ListItem.payload(item));
        } else {
            selectBible((BibleItem) ListItem.payload(item));
        }
    }

    /**
     * Joins abbreviation and title with a space when a title exists, e.g. "KJV" and "King James
     * Version" give "KJV King James Version". Bibles are sorted by this label.
     */
    private String bibleLabel(BibleItem item) {
        if (item == null) {
            return "";
        }

        String abbreviation = bibleAbbreviation(item);
        String title = bibleTitle(item);
        return StringUtils.isNotEmpty(title) ? abbreviation + " " + title : abbreviation;
    }

    /**
     * Prefers the item's own abbreviation, then the localized one, then falls back to the title.
     */
    private String bibleAbbreviation(BibleItem item) {
        if (item == null) {
            return "";
        }
        if (item.hasAbbreviation()) {
            return item.getAbbreviation();
        }
        if (StringUtils.isNotEmpty(item.getLocalizedAbbreviation())) {
            return item.getLocalizedAbbreviation();
        }
        return bibleTitle(item);
    }

    /**
     * Prefers the localized title and otherwise returns the plain title.
     */
    private String bibleTitle(BibleItem item) {
        if (item == null) {
            return "";
        }
        if (StringUtils.isNotEmpty(item.getLocalizedTitle())) {
            return item.getLocalizedTitle();
        }
        return item.getTitle();
    }

    // Lower-cases the text and strips accents so that searches ignore diacritics
    private String normalizeText(String value) {
        String normalized = Normalizer.normalize(safeText(value)
                .trim()
                .toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // NFD splits an accented letter into its base letter and combining marks, and \p{M}
        // removes the marks, so "é" becomes "e".
        return normalized.replaceAll("\\p{M}+", "");
    }

    private String safeText(String value) {
        return value == null ? "" : value;
    }

    private CharSequence boldText(String value) {
        SpannableString spannable = new SpannableString(value);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * May be empty when the default locale has no region.
     */
    private String currentCountry() {
        return Locale.getDefault().getCountry();
    }

    private int getTopMargin() {
        return topMargin < 0 ? 0 : topMargin;
    }

    /**
     * Created once and then reused; the app key and the base URL are applied again on each call,
     * and the base URL is set on ApiClient for every client.
     */
    private LandaTroApi obtainApiClient() {
        if (apiClient == null) {
            apiClient = new LandaTroApi();
        }
        apiClient.setAppKey(getLibrary().getNotificationState().getApiKey());
        ApiClient.setBaseUrl(getLibrary().getNotificationState().getSettings().getString("base-url"));
        return apiClient;
    }

    /**
     * A fresh client per language request, so each language callback reads the languages from its
     * own request's client.
     */
    private LandaTroApi newApiClient() {
        LandaTroApi client = new LandaTroApi();
        client.setAppKey(getLibrary().getNotificationState().getApiKey());
        ApiClient.setBaseUrl(getLibrary().getNotificationState().getSettings().getString("base-url"));
        return client;
    }

    /**
     * Clears the target first so a repeated answer replaces rows; a null list leaves it empty.
     * Each row shows the localized name over the English name.
     */
    private void fillList(List target, List languages) {
        target.clear();
        if (languages != null) {
            for (Object element : languages) {
                LanguageItem item = (LanguageItem) element;
                target.add(new ListItem(item.getLocalizedLanguageName(),
                        item.getEnglishLanguageName(), item));
            }
        }
    }

    /**
     * Sorts a copy of the Bibles by label ignoring case, builds rows, then ends loading and
     * applies the current search.
     */
    private void setBibleItems(List bibles) {
        allItems.clear();
        bindAdapter(true);
        if (bibles != null) {
            ArrayList sorted = new ArrayList(bibles);
            sorted.sort(Comparator.comparing(this::bibleLabel, String.CASE_INSENSITIVE_ORDER));
            for (Object element : sorted) {
                BibleItem item = (BibleItem) element;
                allItems.add(new ListItem(bibleAbbreviation(item), bibleTitle(item), item));
            }
        }
        showLoading(false);
        filterItems();
    }

    /**
     * Does nothing once detached; otherwise it ends loading and shows the error on the UI thread.
     */
    private void reportError(String error) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                showLoading(false);
                showHostMessage("LandaTro", error);
            });
        }
    }

    /**
     * Marks the failed feed as loaded and empty so its tab stops waiting. The refresh runs before
     * the message because ending the progress dismisses any host message; the message is shown
     * only if the user is in language mode on that feed and the error is not empty.
     */
    private void onLanguageLoadError(String error, Tab feed) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (feed == Tab.SUGGESTED) {
                    suggestedLoaded = true;
                    suggestedLanguages.clear();
                } else {
                    allLoaded = true;
                    allLanguages.clear();
                }
                refreshLanguageList();
                if (mode == Mode.LANGUAGES
                        && tab == feed
                        && StringUtils.isNotEmpty(error)) {
                    showHostMessage("LandaTro", error);
                }
            });
        }
    }

    // Accessors used by the response callbacks
    static List getAllLanguages(BibleLanguageFragment fragment) {
        return fragment.allLanguages;
    }

    static LayoutTabsFragment.LayoutListener getListener(BibleLanguageFragment fragment) {
        return fragment.listener;
    }

    static BibleSession getLibrary(BibleLanguageFragment fragment) {
        return fragment.getLibrary();
    }

    static List getSuggestedLanguages(BibleLanguageFragment fragment) {
        return fragment.suggestedLanguages;
    }

    static void setAllLoaded(BibleLanguageFragment fragment, boolean value) {
        fragment.allLoaded = value;
    }

    static void setSuggestedLoaded(BibleLanguageFragment fragment, boolean value) {
        fragment.suggestedLoaded = value;
    }

    /**
     * Returns the shared client, the same instance that made the Bible request.
     */
    static LandaTroApi clientOf(BibleLanguageFragment fragment) {
        return fragment.obtainApiClient();
    }

    static void applyBibles(BibleLanguageFragment fragment, List bibles) {
        fragment.setBibleItems(bibles);
    }

    static void updateList(BibleLanguageFragment fragment) {
        fragment.refreshLanguageList();
    }

    static void showLanguageFailure(BibleLanguageFragment fragment, String error, Tab feed) {
        fragment.onLanguageLoadError(error, feed);
    }

    static void reportError(BibleLanguageFragment fragment, String error) {
        fragment.reportError(error);
    }

    static void fillItems(BibleLanguageFragment fragment, List target, List languages) {
        fragment.fillList(target, languages);
    }

}
