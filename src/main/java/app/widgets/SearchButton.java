package app.widgets;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Small text button of the reader's bars, coloured by its background drawable.
 */
public class SearchButton extends AppCompatButton {

    /**
     * There is only the code constructor, so this button cannot be inflated from a layout file.
     */
    public SearchButton(Context context) {
        super(context);
    }
}
