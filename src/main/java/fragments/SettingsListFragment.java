/*
 * Offers the options of one list setting, found by its index in the preference screen, as a
 * translated single-choice list. Picking an item stores the matching option value in the rule,
 * closes the dialog and then tells the listener. The listener is not kept in the arguments, so the
 * caller must set it.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.calculator.SimpleFragment;
import app.field.StyleRule;
import app.html.Translator;
import ui.OwnerHost;

/**
 * Lets the user pick one option of a list setting; the owner is told of the new value.
 */
public class SettingsListFragment extends SimpleFragment {
    private OwnerHost listener;

    public static SettingsListFragment newInstance(int settingIndex) {
        SettingsListFragment fragment = new SettingsListFragment();
        Bundle args = new Bundle();
        args.putInt("setting-index", settingIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OwnerHost listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the index travels in the arguments; the rule is looked up again each time the
        // dialog is built.
        StyleRule rule = (StyleRule) getSessionHost().getPreferenceScreen().get(requireArguments().getInt("setting-index"));
        String[] options = rule.getOptions();
        String[] labels = new String[options.length];
        int selected = -1;
        for (int i = 0; i < options.length; i++) {
            labels[i] = Translator.INSTANCE.translate(options[i]);
            if (options[i].equals(rule.getSelectedLabel())) {
                selected = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(Translator.INSTANCE.translate(rule.getLabel()))
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    // Labels and option values share positions, so tapping item 2 stores
                    // getOptionValues()[2]. The check mark is found by comparing the untranslated
                    // option with the selected label.
                    rule.setValue(rule.getOptionValues()[which]);
                    dismiss();
                    if (listener != null) {
                        listener.onSettingChanged(rule);
                    }
                })
                .create();
    }
}
