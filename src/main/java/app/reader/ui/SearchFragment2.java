package app.reader.ui;

import app.audio.PageState;
import app.audio.SettingList;
import app.css.CssRule;
import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.html.StringUtils;
import app.keyboard.TextEvent;
import app.media.MediaIds;
import app.media.TextStyler;
import app.media2.ViewUtils;
import app.scripture.Document;
import app.scripture.SearchResult;
import app.xml.export.SearchResultsWriter;

import app.adapter.ResultAdapter;

import app.views.ReaderWebView;
import app.views.WebViewCallback;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fragment for managing searches and displaying search results
 */
public class SearchFragment2 extends BaseReaderFragment {

    // Optional row of input buttons
    private LinearLayout buttonBar = null;

    // Dialog fields
    private ReaderWebView tempResultView;
    private ListView resultList;
    private ProgressBar progressBar;
    private TextView searchButton;
    private TextView cancelButton;
    private TextView progressLabel;
    private TextView infoLabel;
    private TextView infoCountText;
    private View bottomPanel;
    private View infoPanel;
    private EditText searchInput;
    private View rootView;
    private CheckBox wholeWordsBox;
    private CheckBox accentsBox;
    private ViewSwitcher viewSwitcher;
    private ReaderWebView resultView;

    // Search interface
    private SearchTask.SearchCallback callback;
    private SearchTask searchTask = null;
    private ResultAdapter resultAdapter;
    private Typeface infoTypeface;
    private SearchResultsWriter searchHelper;
    private boolean wholeWordsDefault;
    private boolean accentsDefault;
    private EditText inlineInput;
    private Typeface entryTypeface;

    /*
     * Sets a listener for the list view to react to user clicks
     */
    private void setupListClicks() {
        if (resultList != null) {
            // Blocks focus for row children so a focusable view inside a row cannot take the touch
            // and stop onItemClick from firing.
            resultList.setDescendantFocusability(ViewGroup.
                    FOCUS_BLOCK_DESCENDANTS);
            resultList.setOnItemClickListener(new AdapterView.
                    OnItemClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onItemClick(AdapterView parent,
                                        View view, int position, long id) {
                    // The list position is passed on unchanged as the 0-based result index.
                    selectResult(position);
                }
            });
        }
    }

    /**
     * Associates a user event with the search button
     */
    private void setupSearchClick() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageState request = buildSearchRequest();
                startSearch(request);
            }
        });
    }

    /**
     * Associates a user event with the cancel button
     */
    private void setupCancelClick() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });
    }

    /**
     * Associates a user event with the search text entry box
     */
    private void setupEditorAction() {
        searchInput.setOnEditorActionListener(new EditText.
                OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PageState request = buildSearchRequest();
                    startSearch(request);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Gets the search helper from the reader session, or creates a new one
     *
     * @return an object with diverse presentation methods
     */
    private SearchResultsWriter getSearchHelper() {
        if (searchHelper == null) {
            searchHelper = getReaderSession().createThemeTask();
        }
        return searchHelper;
    }

    /**
     * Optionally adds extra formatting so only whole words match
     *
     * @param name       - the user-entered search string
     * @param wholeWords - true to match whole words only
     * @return - the extra code
     */
    private String buildSearchPattern(String name, boolean wholeWords) {
        // The search term is group 2 here and group 1 otherwise. Opening quote marks (00AB, 2018,
        // 201C) are accepted only before the term and closing ones (00BB, 2019, 201D) only after
        // it. The term is quoted, so its characters match as typed. For example, "love" becomes
        // "(^|\s|...)(\Qlove\E)($|\s|...)".
        if (wholeWords) {
            // The character class is: start of line, white space, punctuation,
            //  or one of the following Unicode characters:
            //  00AB  left-pointing double angle quotation mark
            //  2018  left single quotation mark
            //  201C  left double quotation mark
            //  200B  zero width space
            //  FEFF  byte order mark
            return "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(" +
                    Pattern.quote(name) + ")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|" +
                    "\\uFEFF)";
        }
        else {
            // For example, "love" becomes "(\Qlove\E)", which matches inside longer words too.
            return "(" + Pattern.quote(name) + ")";
        }
    }

    /**
     * Prepares a request to match the user's entered search criteria
     *
     * @return an object with the initialized search fields
     */
    private PageState buildSearchRequest() {
        PageState request = new PageState();
        // The name is trimmed, so input of only spaces gives an empty name, and startSearch goes
        // ahead only when StringUtils.hasText accepts it.
        String name = searchInput.getText().toString().trim();
        request.setName(name);
        // The pattern is built from the trimmed name and the checkbox state at the moment of the
        // request, not from the defaults.
        String displayPattern = buildSearchPattern(request.getName(), wholeWordsBox.isChecked());
        request.setTitle(displayPattern);
        // The whole-words state travels in setVisible and the accents state in setHidden, so
        // readers of PageState must use those same accessors.
        request.setVisible(wholeWordsBox.isChecked());
        request.setHidden(accentsBox.isChecked());
        request.setLimit(66);
        return request;
    }

    /**
     * Handles a complex link received when the user clicks search
     * results in a web view
     *
     * @param href - the input string
     */
    private void parseResultLink(String href) {
        String message = StringUtils.getFormattedString(href);
        // Only messages of the form "R-<index>" select a result; "R-12" selects index 12. Any
        // other message is ignored, and a tail that is not a number makes parseInt throw
        // NumberFormatException.
        if (message.startsWith("R-")) {
            String tail;
            tail = message.substring("R-".length());
            int item = Integer.parseInt(tail);
            selectResult(item);
        }
    }

    /**
     * Initializes the search entry field
     */
    private void setupSearchEntry() {
        EditText entry = rootView.findViewById(ViewIds.search_entry);
        LinearLayout outerLayout = rootView.findViewById(ViewIds.
                search_input_panel);
        // With the keyboard suppressed, the layout's entry is hidden and a created EditText is put
        // first in the panel. inlineInput and searchInput then refer to that same view, and it is
        // built only once.
        if (isKeyboardSuppressed()) {
            if (inlineInput == null) {
                entry.setVisibility(View.GONE);
                inlineInput = searchInput = getCustomKeyboard().createEditText(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.
                        LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
                searchInput.setLayoutParams(params);
                outerLayout.addView(searchInput, 0);
                // Returning true consumes every touch, so the system keyboard is never brought up
                // by tapping this field.
                searchInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard(searchInput);
                        return true;
                    }
                });
            }
            // The style is applied on every call, including when the inline field is reused.
            TextEvent style = getTextEvent();
            getCustomKeyboard().onTextEvent(style);
        }
        else {
            // Switching back removes the inline field, so the panel holds only one search entry at
            // a time.
            if (inlineInput != null) {
                outerLayout.removeView(inlineInput);
                inlineInput = null;
            }
            searchInput = entry;
            entry.setVisibility(View.VISIBLE);
        }
        String hint = localize("Search_Text_Hint");
        // Relative button layouts get a leading space in the hint and any-RTL text direction.
        if (usesRelativeButtonLayout()) {
            hint = " " + hint;
            searchInput.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        searchInput.setHint(hint);
        // The listener must be attached after searchInput has been reassigned above, or it would
        // go to the hidden view.
        setupEditorAction();
        // Limits the text selection menu to a single paste item (id 5004)
        ActionMode.Callback callback = new ActionMode.Callback() {
            private final List ids = new ArrayList();

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Whatever the system supplies is cleared, and only item 5004 is added, with an
                // empty label so only the icon shows.
                menu.clear();
                ids.clear();
                ids.add(5004);
                int color = Color.GRAY;
                String label = "";
                menu.add(0, 5004, 0, ViewUtils.createIconText(
                        ViewUtils.getTintedDrawable(getActivity(),
                                MediaIds.ic_paste, color), label));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Ids are collected first and removed afterwards, because removing while walking
                // by index would shift the items and skip some. This drops entries the system adds
                // after creation.
                ArrayList toDelete = new ArrayList();
                for (int index = 0; index < menu.size(); index++) {
                    MenuItem item = menu.getItem(index);
                    int itemId = item.getItemId();
                    if (!ids.contains(itemId)) {
                        toDelete.add(itemId);
                    }
                }
                for (Object item : toDelete) {
                    menu.removeItem((Integer) item);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case 5004:
                        pasteFromClipboard();
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        searchInput.setCustomSelectionActionModeCallback(callback);
        // The insertion menu is customized only on O and later; earlier versions keep the default
        // cursor-handle menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchInput.setCustomInsertionActionModeCallback(callback);
        }
    }

    /**
     * Pads the bottom panel so it clears the navigation bar
     */
    private void applyBottomInsets() {
        View view = rootView.findViewById(ViewIds.search_bottom_panel);
        if (view != null) {
            // The original padding is captured once, outside the listener, so each inset pass adds
            // to it instead of to the last result. For example, bottom 8 px with a 48 px bar gives
            // 56 px however often insets are dispatched.
            final int left = view.getPaddingLeft();
            final int top = view.getPaddingTop();
            final int right = view.getPaddingRight();
            final int bottom = view.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(left, top, right, bottom + bottomInset);
                return insets;
            });
            // Requests a dispatch now so the padding is correct without waiting for the next
            // layout change.
            ViewCompat.requestApplyInsets(view);
        }
    }

    /**
     * Initializes the displayed list of search results
     */
    private void setupListView() {
        // Show the list of text items
        resultList = rootView.findViewById(ViewIds.result_list);
        setupListClicks();
        // The adapter survives view re-creation and is dropped only by cancelSearch. It is built
        // over the library's pending sections, so earlier results reappear.
        if (resultAdapter == null) {
            resultAdapter = new ResultAdapter(getActivity(),
                    getLibrary(), getLibrary().getPendingSections());
        }
        resultList.setFastScrollEnabled(true);
        resultList.setFastScrollAlwaysVisible(true);
        // Load the items in the text item viewer
        resultList.setAdapter(resultAdapter);
        applyListInsets(resultList);
        applyBottomInsets();
    }

    /**
     * Initializes the web view that displays the search results
     */
    private void setupResultsView() {
        // Hide the results list
        resultList = rootView.findViewById(ViewIds.result_list);
        // The phone path uses the web view instead of the list. resultList is still assigned so
        // refreshStyles treats both paths alike.
        resultList.setVisibility(View.GONE);
        if (resultView == null) {
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            resultView = createResultView(height);
            LinearLayout outer = rootView.findViewById(ViewIds.results_panel);
            // Zero height with weight 2 lets the layout weight decide the height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
            resultView.setLayoutParams(params);
            outer.addView(resultView, 0);
            resultView.applyDefaultSettings();
            resultView.finishSetup();
            // disableLongPress runs when there is no active book or the book does not set
            // bc-allow-long-press-select to true.
            if (allowsLongPressSelect()) {
                resultView.disableLongPress();
            }
            WebViewCallback callback = new WebViewCallback() {
                @Override
                public String resolveUrl(String url) {
                    return url;
                }

                @Override
                public boolean interceptsLinks() {
                    return true;
                }

                @Override
                public void onLinkClicked(String textIn) {
                    parseResultLink(textIn);
                }

                @Override
                public void onPageLoaded() {
                }

                @Override
                public void onPageFinished() {
                }

                @Override
                public void onScrollChanged() {
                }
            };
            resultView.setup(callback, getActivity(), null, null);
        }
        applyBackgroundColor();
        // Reloads the whole results page, including results already collected.
        updateResultsQuery();
        applyBottomInsets();
    }

    /**
     * Initializes the information panel and the results display
     */
    private void setupInfoPanel() {
        // Get required typeface
        infoTypeface = getTypeface(getLibrary(),
                "ui.search.info-panel");

        infoPanel = rootView.findViewById(ViewIds.info_panel);
        progressBar = rootView.findViewById(ViewIds.progress_bar);
        progressLabel = rootView.findViewById(ViewIds.progressMessage);
        progressLabel.setText(localize("Search_Searching"));
        cancelButton = rootView.findViewById(ViewIds.cancel);
        cancelButton.setText(localize("Search_Cancel_Button"));
        setupCancelClick();
        bottomPanel = rootView.findViewById(ViewIds.search_panel);
        infoLabel = rootView.findViewById(ViewIds.lblOperation);
        infoCountText = rootView.findViewById(ViewIds.lblCount);
        // Only the tablet path creates resultAdapter. On the web-view path it stays null, so
        // SearchTask hands each result to callback.onResultAdded instead.
        if (ViewUtils.isTablet(getActivity())) {
            setupListView();
        }
        else {
            setupResultsView();
        }
        // Are results already collected? (eg. from previous screen opening)
        if (getLibrary().hasPendingSections()) {
            int count = getLibrary().getDocument ()
                    .getCount();
            String output = String.format(localize("Search_Number_Found"),
                    count);
            infoCountText.setText(output);
            hideProgressPanel();
        }
        refreshStyles();
    }

    /**
     * Looks up the default states of the "Whole words" and "Accents" buttons
     */
    private void loadSearchDefaults() {
        SettingList list = getThemeSettings().getSettings();
        // These defaults overwrite the checkboxes on every call, so cancelSearch resets the user's
        // choices to the theme values.
        wholeWordsDefault = list.getBoolean("search-whole-words-default");
        accentsDefault = list.getBoolean("search-accents-default");
        setupViews();
    }

    /**
     * Initializes the search entry field, the search button and the search
     * filter buttons
     */
    private void setupViews() {
        entryTypeface = TextStyler.INSTANCE.getTypefaceForFamily(getHostActivity(),
                getLibrary(), "ui.search.entry-text");
        // Initialize the search entry
        setupSearchEntry();
        // Initialize the search button
        searchButton = rootView.findViewById(ViewIds.search);
        String text = localize("Search");
        if (usesRelativeButtonLayout()) {
            text = " " + text + " ";
        }
        searchButton.setText(text);
        setupSearchClick();
        // Map the search option checkbox buttons
        SettingList settings = getThemeSettings().getSettings();
        wholeWordsBox = rootView.findViewById(ViewIds.ckbMatchWholeWords);
        // The default is applied even when the box is hidden, and buildSearchRequest reads
        // isChecked, so a hidden option still affects the search.
        wholeWordsBox.setChecked(wholeWordsDefault);
        if (!settings.isTrue("search-whole-words-show")) {
            wholeWordsBox.setVisibility(View.GONE);
        }
        else {
            wholeWordsBox.setText(localize("Search_Match_Whole_Words"));
        }
        accentsBox = rootView.findViewById(ViewIds.ckbDiacritics);
        accentsBox.setChecked(accentsDefault);
        if (!settings.isTrue("search-accents-show")) {
            accentsBox.setVisibility(View.GONE);
        }
        else {
            accentsBox.setText(localize("Search_Match_Accents"));
        }
        if (getThemeSettings().isFlagSet("search-input-buttons")) {
            // buttonBar stays null unless the flag is set; it is passed as is to populateButtons
            // in onStart.
            buttonBar = rootView.findViewById(ViewIds.edittextbuttonpanel);
        }
        refreshStyles();
    }

    /**
     * Loads the complete search results page into the results view
     */
    private void updateResultsQuery() {
        if (resultView != null) {
            SearchResultsWriter solver = getSearchHelper();
            Document active = library.getActiveBook();
            String html = solver.buildSearchResultsPage(active);
            resultView.loadHtml(html);
        }
    }

    /**
     * Determines whether long-press handling is activated on the complete
     * search results view
     *
     * @return true when there is no active book or the active book does not
     * allow long-press selection
     */
    private boolean allowsLongPressSelect() {
        Document document = library.getActiveBook();
        // A missing active book counts the same as a book without the setting.
        return (document == null || !document.getSettings().
                isTrue("bc-allow-long-press-select"));
    }

    /**
     * Creates a new instance of this fragment class
     * @param text associated with the search
     * @return the created object
     */
    public static SearchFragment2 newInstance(String text ) {
        SearchFragment2 fragment = new SearchFragment2();
        Bundle bundle = new Bundle();
        // onCreateView reads this under the same "text" key.
        bundle.putString("text", text );
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onButtonSelected(String text) {
        // The text goes into whichever entry is current, either inline or from the layout.
        insertTextAtCursor(text, searchInput );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                // A host activity that does not implement SearchCallback fails here at attach
                // time. A non-Activity context leaves callback null.
                this.callback = (SearchTask.SearchCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity +
                        " must implement OnSearchListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String search = null;
        if ( arguments != null ) {
            search = arguments.getString("text");
        }
        rootView = inflater.inflate(LayoutIds.find_dialog, container, false);
        applySystemInsets(rootView);
        viewSwitcher = rootView.findViewById(ViewIds.search_view_switcher);

        // Are results already collected? (eg. from previous screen opening)
        if (getLibrary().hasPendingSections() && search == null ) {
            viewSwitcher.showNext();
            setupInfoPanel();
        }
        else {
            loadSearchDefaults();
            if ( search != null ) {
                searchInput.setText ( search );
            }
        }

        return rootView;
    }

    /**
     * Releases the result views when this fragment's view is discarded
     */
    @Override
    public void onDestroyView() {
        // The fields are nulled so a re-created view builds new web views; setupResultsView builds
        // one only when resultView is null.
        if ( tempResultView != null ) {
            tempResultView.release();
            tempResultView = null;
        }
        if ( resultView != null ) {
            resultView.release();
            resultView = null;
        }
        super.onDestroyView();
    }

    /**
     * Restores the search entry and the keyboard state
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs only on the form path; on the results path searchInput may be null.
        if ( !getLibrary().hasPendingSections() && searchInput != null) {
            boolean customKeyboard = isKeyboardSuppressed ();
            boolean needSetup;
            // The entry is rebuilt only when the keyboard mode changed since it was set up,
            // meaning an inline field exists without suppression or is missing with it.
            needSetup = ( customKeyboard
                    && inlineInput == null )
                    || ( !customKeyboard && inlineInput != null );
            if ( needSetup ) {
                setupSearchEntry();
            }
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            if (customKeyboard) {
                hideKeyboard(searchInput);
            }
            else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(searchInput);
                    }
                };
                // The keyboard is shown 100 ms later rather than during this resume pass.
                int delay = 100;
                searchInput.postDelayed(task, delay);
            }
        }
    }

    /**
     * Starts a search using the given input parameters
     *
     * @param request encapsulates the user-selected search criteria
     */
    private void startSearch(PageState request) {
        // The keyboard is hidden even when the text is empty and no search starts.
        hideKeyboard(searchInput);
        String text = request.getName();
        if (StringUtils.hasText(text)) {
            // Pending sections are cleared before setupInfoPanel, which otherwise would count old
            // results and hide the progress panel.
            library.setDocument(request);
            library.clearPendingSections();
            viewSwitcher.showNext();
            setupInfoPanel();

            // A new task is needed per search, since an AsyncTask can execute only once. The
            // adapter is read after setupInfoPanel, which creates it on the tablet path.
            searchTask = new SearchTask();
            searchTask.attach(getActivity());
            searchTask.setRequest(getLibrary());
            searchTask.setAdapter(resultAdapter);
            searchTask.setCallback(callback);
            searchTask.setStatusViews(infoLabel, infoCountText);
            callback.onSearchStart();
            searchTask.execute();
        }
    }

    /**
     * Leaves the search page and abandons the unfinished search
     */
    private void cancelSearch() {
        String text = localize("Search_Cancel_Button");
        // After showNoMatches the button reads "Search again", so no cancel is sent and the button
        // only returns to the form.
        if (cancelButton.getText().equals(text) && searchTask != null) {
            searchTask.cancel(true);
        }
        // Steps back from the results panel to the search form.
        viewSwitcher.showPrevious();
        // Dropping the adapter makes the next tablet search build a new one.
        resultAdapter = null;
        loadSearchDefaults();
        if (searchInput != null) {
            searchInput.requestFocus();
        }
    }

    /**
     * Gets a TextView to display rounded corners
     *
     * @param view a button or other view slated for modification
     */
    private void applyRoundedCorners(TextView view) {
        if (view != null) {
            Drawable back = view.getBackground();
            if (back instanceof GradientDrawable) {
                // mutate() keeps the 8 dp radius from changing the drawable shared with other
                // views loaded from the same resource. Backgrounds that are not GradientDrawable
                // stay unchanged.
                GradientDrawable drawable = (GradientDrawable) back.mutate();
                int radius = dpToPx(8);
                drawable.setCornerRadius(radius);
            }
        }
    }

    /**
     * Refreshes the background color of the current results view
     *
     * @return the parsed color
     */
    private int applyBackgroundColor() {
        String colorKey = getThemeSettings().resolveAttribute("body", "background-color");
        // The background falls back to white when the key does not parse.
        int color = ViewUtils.parseColorOrDefault(colorKey, Color.WHITE);
        rootView.setBackgroundColor(color);
        if (tempResultView != null) {
            tempResultView.setBackgroundColor(color);
        }
        if (resultView != null) {
            resultView.setBackgroundColor(color);
        }
        return color;
    }

    /**
     * Changes the highlight color for the search results
     */
    private void applySelectorColor() {
        String selectorAttribute = "background-color";
        String selectorScope = "ui.search.result-selected";
        int selectedColor = getStyleColor(selectorScope,
                selectorAttribute);
        StateListDrawable drawable = new StateListDrawable();
        ColorDrawable pressedDrawable = new ColorDrawable(selectedColor);
        ColorDrawable idleDrawable = new ColorDrawable(Color.TRANSPARENT);

        // A StateListDrawable uses the first matching state, so the empty default must be added
        // last or it would match every state.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                pressedDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected},
                pressedDrawable);
        drawable.addState(new int[]{android.R.attr.state_activated},
                pressedDrawable);
        drawable.addState(new int[]{}, idleDrawable);

        resultList.setSelector(drawable);
    }

    /**
     * Selects the result with the given ordinal position
     *
     * @param position 0-based index of item to select
     */
    private void selectResult(int position) {
        Log.i("Search Results", "User selected item: " + position);
        if (searchTask != null) {
            // Choosing a result stops the running search through the session's cancel flag.
            searchTask.setCancelFlag(true);
        }
        callback.onResultSelected(position);
    }

    /**
     * Adds a result while the search is still running
     *
     * @param data the search result
     */
    public void addSearchResult2(SearchResult data) {
        // Acts only on the web-view path; the tablet list gets results through SearchTask's
        // adapter.
        if (resultView != null) {
            library.getPendingSections().add(data);
            int position = library.getPendingSections().size() - 1;
            // The first result hides the progress panel.
            if (position == 0) {
                hideProgressPanel();
            }
            int displayNum = position;
            SearchResultsWriter helper = getSearchHelper();
            Document active = library.getActiveBook();
            String html = helper.buildSearchResult(data, active, displayNum );
            // Backslashes and double quotes are escaped and line breaks removed so the markup fits
            // in the double-quoted JavaScript literal below. For example, <a href="x"> becomes <a
            // href=\"x\">.
            html = html.replace("\\", "\\\\");
            html = html.replace("\"", "\\\"");
            html = html.replace("\n", "");
            html = html.replace("\r", "");
            String command = "addSearchResult(\"" + html + "\");";
            resultView.runJavaScript(command);
        }
    }

    @Override
    public int getDefaultFragmentId () {
        return 2;
    }

    /**
     * Creates the web view that shows the search results page
     *
     * @param height the layout height of the view
     */
    private ReaderWebView createResultView(int height) {
        ReaderWebView view = new ReaderWebView(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    /**
     * Gives the input buttons the style of the search button
     */
    private void refreshSearchButtons() {
        if (buttonBar != null) {
            Typeface typeface = getTypeface(getLibrary(), "ui.search.button");
            for (int row = 0; row < buttonBar.getChildCount(); row++) {
                View child = buttonBar.getChildAt(row);
                if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    for (int index = 0; index < group.getChildCount(); index++) {
                        if (group.getChildAt(index) instanceof TextView) {
                            applyTextStyle(getLibrary(), (TextView) group.getChildAt(index),
                                    "ui.search.button", typeface);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the information panel
     */
    public void hideProgressPanel() {
        if (infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts clipboard contents at the cursor position
     */
    public void pasteFromClipboard() {
        Activity activity = getActivity();
        if (searchInput != null && activity != null) {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipDescription description = clipboard.
                        getPrimaryClipDescription();
                if (description != null && description.hasMimeType
                        (ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // Only plain-text clips are pasted, from the first item of the clip.
                    ClipData clip = clipboard.getPrimaryClip();
                    ClipData.Item item = clip.getItemAt(0);
                    CharSequence text = item.getText();
                    String pasteData = text.toString();
                    Editable buffer = searchInput.getText();
                    // Selection offsets can be -1 with no selection and can run backwards.
                    // Clamping and ordering turns start 7, end 3 into replacing 3..7; a bare
                    // cursor at 5 inserts at 5.
                    int min = Math.max(searchInput.getSelectionStart(), 0);
                    int max = Math.max(searchInput.getSelectionEnd(), 0);
                    int start = Math.min(min, max);
                    int end = Math.max(min, max);
                    buffer.replace(start, end, pasteData, 0, pasteData.length());
                }
            }
        }
    }

    /**
     * Updates the information panel when a search produces no results
     */
    public void showNoMatches() {
        if (infoPanel != null) {
            infoPanel.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressLabel != null) {
            progressLabel.setText(localize("Search_No_Matches_Found"));
        }
        if (cancelButton != null) {
            // This relabel also changes what cancelSearch does: it no longer cancels the task.
            cancelButton.setText(localize("Search_Again_Button"));
        }
    }

    @Override
    protected boolean usesRelativeButtonLayout() {
        Document document = library.getActiveBook();
        return document != null && document.isDefaultStyleSet();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only on the form path, where the entry and button bar are set up.
        if (!getLibrary().hasPendingSections()) {
            populateButtons(buttonBar);
            if (entryTypeface != null && searchInput != null) {
                searchInput.setTypeface(entryTypeface);
            }
        }
    }

    /**
     * Called from both setupViews and setupInfoPanel, where only one set of views exists, so every
     * view is checked for null.
     */
    public void refreshStyles() {
        // Apply the entry text style
        if (searchInput != null) {
            CssRule entryRule;
            entryRule = getThemeSettings().getStyleFor("ui.search." +
                    "entry-text");
            getTextStyler().applyFont(library, searchInput,
                    entryRule, this.getActivity());
        }

        if (searchButton != null) {
            Typeface labelTypeface = getTypeface(getLibrary(), "ui.search.button");
            applyTextStyle(getLibrary(), searchButton, "ui.search.button", labelTypeface);
            applyRoundedCorners(searchButton);
        }

        refreshSearchButtons();

        if (progressLabel != null) {
            Typeface labelTypeface = getTypeface(getLibrary(), "ui.search.progress-label");
            getTextStyler().applyTypefaceByName(library,
                    progressLabel, "ui.search.progress-label", labelTypeface);
        }

        if (cancelButton != null) {
            Typeface labelTypeface = getTypeface(getLibrary(), "ui.search.progress-button");
            applyTextStyle(getLibrary(), cancelButton, "ui.search.progress-button",
                    labelTypeface);
            applyRoundedCorners(cancelButton);
        }

        if (resultList != null) {
            applySelectorColor();
        }

        if (wholeWordsBox != null || accentsBox != null) {
            Typeface labelTypeface = getTypeface(getLibrary(), "ui.search.checkbox");
            if (wholeWordsBox != null) {
                getTextStyler().applyTypefaceByName(library,
                        wholeWordsBox, "ui.search.checkbox", labelTypeface);
            }
            if (accentsBox != null) {
                getTextStyler().applyTypefaceByName(library,
                        accentsBox, "ui.search.checkbox", labelTypeface);
            }
        }
        // Refresh background color
        int background = applyBackgroundColor();
        applyBackgroundStyle(bottomPanel);
        if (resultList != null) {
            resultList.setBackgroundColor(background);
            getTextStyler().applyTypefaceByName(library,
                    infoLabel, "ui.search.info-panel", infoTypeface);
            getTextStyler().applyTypefaceByName(library,
                    infoCountText, "ui.search.info-panel", infoTypeface);
        }
    }
}
