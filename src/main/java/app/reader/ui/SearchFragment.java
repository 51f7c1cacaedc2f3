/*
 * Base for search screens, built around a single text input that subclasses read through
 * getQueryText. setupInput, run from onCreateView, picks either the layout's EditText or, when the
 * keyboard is suppressed, a custom-keyboard EditText inserted at the top of the container. Either
 * choice is stored in input, which onResume, onStop, applyStyle and onButtonSelected use
 * afterwards. onResume focuses the input and hides or shows the system keyboard to match the mode,
 * and onStop hides it again.
 */
package app.reader.ui;

import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.html.StringUtils;
import app.media.TextStyler;
import app.keyboard.TextEvent;
import app.media2.ViewUtils;
import app.scripture.Document;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public abstract class SearchFragment extends BaseReaderFragment {
    /**
     * input is the field in use. inlineInput holds the custom-keyboard field only while it sits in
     * the container, so it can be removed when the mode changes.
     */
    private EditText input, inlineInput;
    private View rootView;
    private Typeface typeface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void setupInput(View view) {
        typeface = TextStyler.INSTANCE.getTypefaceForFamily(getActivity(),
                getLibrary(),
                "ui.search.entry-text");
        EditText wideInput = view.findViewById(ViewIds.search_input);
        LinearLayout container = view.findViewById(ViewIds.search_container);
        if (isKeyboardSuppressed()) {
            wideInput.setVisibility(View.GONE);
            input = inlineInput = getCustomKeyboard().createEditText(getActivity());
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The inline field gets 8 dp side margins, a 16 dp top margin and no bottom margin.
            inputParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
            input.setLayoutParams(inputParams);
            // Index 0 puts the field ahead of the container's other children.
            container.addView(input, 0);
            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches are consumed and the system keyboard is hidden, so only the custom
                    // keyboard edits this field.
                    hideKeyboard(input);
                    return true;
                }
            });
            TextEvent event = getTextEvent();
            getCustomKeyboard().onTextEvent(event);
        } else {
            // Removes an inline field added by an earlier setup, so switching back to the system
            // keyboard doesn't leave two inputs.
            if (inlineInput != null) {
                container.removeView(inlineInput);
                inlineInput = null;
            }
            input = wideInput;
            wideInput.setVisibility(View.VISIBLE);
        }
        // Relative button layout gets a single-space hint; otherwise the hint is empty.
        String hintText = (usesRelativeButtonLayout() ? " " : "");
        input.setHint(hintText);
        if (usesRelativeButtonLayout()) {
            input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        String initialText = getInitialText();
        if (StringUtils.hasText(initialText)) {
            // Clearing before appending makes the initial text replace whatever is there. Turning
            // off select-all on focus keeps that text from being selected when the field gains
            // focus.
            input.setText("");
            input.append(initialText);
            input.setSelectAllOnFocus(false);
        }
        if (getConfig().isFlagSet("search-input-buttons")) {
            populateButtons(view.findViewById(ViewIds.search_buttons));
        }
        applyStyle();
    }

    static EditText getInput(SearchFragment fragment) {
        return fragment.input;
    }

    /**
     * Reads the "text" argument; subclasses may override this to supply different starting text.
     */
    protected String getInitialText() {
        return getArguments().getString("text");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragment_search, container, false);
        applySystemInsets(rootView);
        setupInput(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        if (isKeyboardSuppressed()) {
            hideKeyboard(input);
        } else {
            // The system keyboard is requested 100 ms after requestFocus rather than at once.
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(input);
                }
            }, 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    public void hideKeyboard() {
        hideKeyboard(input);
    }

    /**
     * Surrounding whitespace is removed, so a query of only spaces comes back empty.
     */
    protected String getQueryText() {
        return input.getText().toString().trim();
    }

    /**
     * Reapplies the typeface resolved in setupInput to whichever input is active. The root
     * background comes from the body style, with white as the default.
     */
    protected void applyStyle() {
        if (input != null) {
            TextStyler.INSTANCE.applyTypefaceByName(library,
                    input,
                    "ui.search.entry-text",
                    typeface);
        }
        // Apply default background color
        int defaultColor = ViewUtils.parseColorOrDefault(getConfig().resolveAttribute("body", "background-color"),
                Color.WHITE);
        rootView.setBackgroundColor(defaultColor);
    }

    @Override
    protected boolean usesRelativeButtonLayout() {
        // Right-to-left mode depends on the active book; without one the setting is off.
        Document document = library.getActiveBook();
        return document != null && document.isDefaultStyleSet();
    }

    @Override
    protected void onButtonSelected(String inputText) {
        insertTextAtCursor(inputText, input);
    }
}
