/*
 * Opens the system time picker for one time setting, found by its index in the preference screen
 * and preset to the stored or default time. A picked time is written back as a zero-padded "HH:mm"
 * and reported to the listener. The picker follows the device's 12- or 24-hour format.
 */
package fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.calculator.SimpleFragment;
import app.field.StyleRule;
import ui.OwnerHost;

/**
 * Lets the user pick the time of a time setting, stored as "HH:mm"; the owner is told of it.
 */
public class TimeSettingsFragment extends SimpleFragment {
    private OwnerHost listener;

    public static TimeSettingsFragment newInstance(int settingIndex) {
        TimeSettingsFragment fragment = new TimeSettingsFragment();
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
        StyleRule rule = (StyleRule) getSessionHost().getPreferenceScreen().get(requireArguments().getInt("setting-index"));
        int hour = 8;
        int minute = 0;
        // Uses the default value when the rule has none; if neither fits the pattern, the picker
        // opens at 08:00. For example, "7:05" gives hour 7 and minute 5.
        String value = rule.hasValue() ? rule.getValue() : rule.getDefaultValue();
        if (value != null && value.matches("\\d{1,2}:\\d{2}")) {
            hour = Integer.parseInt(value.substring(0, value.indexOf(':')));
            minute = Integer.parseInt(value.substring(value.indexOf(':') + 1));
        }
        return new TimePickerDialog(requireContext(), (view, h, m) -> {
            // Locale.US keeps the digits ASCII whatever the device language, so hour 7 and minute
            // 5 become "07:05".
            rule.setValue(String.format(Locale.US, "%02d:%02d", h, m));
            if (listener != null) {
                listener.onSettingChanged(rule);
            }
        }, hour, minute, DateFormat.is24HourFormat(requireContext()));
    }
}
