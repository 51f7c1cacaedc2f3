/*
 * Shows a font setting's families as a single-choice list and passes the chosen one, with the
 * setting's key, to a listener. The key, the current family and the family list travel in the
 * arguments bundle, so they survive a recreated fragment. The listener is a plain field, so
 * whoever shows the dialog must set it again.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.calculator.SimpleFragment;
import fonts.FontInfo;
import fonts.FontItem;
import fonts.FontPicker;

/**
 * Lets the user pick one of a font setting's families.
 */
public class FontChooserDialog extends SimpleFragment {
    private FontPicker.Listener listener;

    public static FontChooserDialog newInstance(FontItem item) {
        FontChooserDialog fragment = new FontChooserDialog();
        Bundle args = new Bundle();
        args.putString("font-key", item.getKey());
        args.putString("font-family", item.getFamily());
        args.putStringArray("font-families", item.getFamilies());
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FontPicker.Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String key = requireArguments().getString("font-key");
        String[] names = requireArguments().getStringArray("font-families");
        // Stays -1 when the current family is not among the names, which leaves every item
        // unchecked. The loop has no break, so if a name appears twice the last match wins.
        int selected = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(requireArguments().getString("font-family"))) {
                selected = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    dismiss();
                    if (listener != null) {
                        listener.onFontSelected(new FontInfo(key, names[which]));
                    }
                })
                .create();
    }
}
