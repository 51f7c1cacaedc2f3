/*
 * Holds the views of one controls row (a button row, a separator and a left-side container) along
 * with a label, and reports whether they are visible. hasVisibleButton looks only at direct
 * children of the left container and returns at the first shown ImageButton or SearchButton.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.widgets.SearchButton;

public class ControlsHolder {
    private final LinearLayout buttonRow;
    private final View separator;
    private final LinearLayout leftContainer;
    private final String label;

    public ControlsHolder(LinearLayout buttonRow, View separator, LinearLayout leftContainer, String label) {
        this.buttonRow = buttonRow;
        this.separator = separator;
        this.leftContainer = leftContainer;
        this.label = label;
    }

    public LinearLayout getLeftContainer() { return leftContainer; }
    public View getSeparator() { return separator; }
    public LinearLayout getButtonRow() { return buttonRow; }

    // If at least one ImageButton or SearchButton in leftContainer is VISIBLE, return true
    public boolean hasVisibleButton() {
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            if ((child instanceof ImageButton ||
                    child instanceof SearchButton)
                    && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
    public boolean isButtonRowVisible() {
        // A null buttonRow counts as not visible instead of throwing.
        return buttonRow != null && buttonRow.getVisibility() == View.VISIBLE;
    }
}
