package app.reader.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the two texts of the text-on-image screen: the reference line and the verse text (the
 * subtext). The host reads them back with getText and getSubtext.
 */
public class EditTextOnImageFragment extends BaseReaderFragment {
    private EditText textField;
    private EditText subtextField;

    public static EditTextOnImageFragment newInstance(String reference, String subtext) {
        EditTextOnImageFragment ret = new EditTextOnImageFragment();
        Bundle args = new Bundle();
        args.putString("reference", reference);
        args.putString("subtext", subtext);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout fields = new LinearLayout(inflater.getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 this is 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        fields.setPadding(padding, padding, padding, padding);
        subtextField = new EditText(inflater.getContext());
        // Only the verse text takes several lines; the reference line keeps the default
        // single-line input.
        subtextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // getString with a default also gives "" for a null argument.
        subtextField.setText(requireArguments().getString("subtext", ""));
        textField = new EditText(inflater.getContext());
        textField.setText(requireArguments().getString("reference", ""));
        // The verse text is placed above the reference line.
        fields.addView(subtextField);
        fields.addView(textField);

        return fields;
    }

    /**
     * The edited reference line; the given one while there is no view.
     */
    public String getText() {
        // The fields are not cleared when the view goes, so after that this still returns the last
        // edited text; without arguments requireArguments throws.
        return textField != null ? textField.getText().toString() : requireArguments().getString("reference", "");
    }

    /**
     * The edited verse text; the given one while there is no view.
     */
    public String getSubtext() {
        return subtextField != null ? subtextField.getText().toString() : requireArguments().getString("subtext", "");
    }
}
