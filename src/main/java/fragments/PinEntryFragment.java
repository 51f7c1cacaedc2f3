/*
 * Builds a masked numeric PIN field and an OK button in code, then checks the entered PIN against
 * the code stored in the access settings. A match calls the hosting activity, which must implement
 * Listener, with the mode given to newInstance. Any other entry, or no stored code, shows an error
 * message and leaves the screen as it is.
 */
package fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.audio.AccessSettings;
import app.calculator.AudioBaseFragment;
import app.html.StringUtils;

/**
 * Asks for the administrator PIN of the app definition. Only the stored PIN is accepted; without
 * one, nothing passes.
 */
public class PinEntryFragment extends AudioBaseFragment {

    public interface Listener {
        void onPinAccepted(int mode);
    }

    public static PinEntryFragment newInstance(int mode) {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putInt("pin-mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(requireContext());
        // The number class with the password variation gives a digits-only keyboard and hides the
        // typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(getLocalizedString("Access_PIN"));
        Button button = new Button(requireContext());
        button.setText(getLocalizedString("Button_OK"));
        // Trims the text so that surrounding spaces do not make a correct PIN fail.
        button.setOnClickListener(v -> checkPin(input.getText().toString().trim()));
        layout.addView(input);
        layout.addView(button);
        return layout;
    }

    private void checkPin(String pin) {
        AccessSettings access = getConfig().getStylesSet();
        String stored = access.getStoredCode();
        // Checking the stored code first means an unset or blank code rejects every entry, even an
        // empty one.
        if (StringUtils.hasText(stored) && stored.equals(pin)) {
            ((Listener) requireActivity()).onPinAccepted(requireArguments().getInt("pin-mode"));
        } else {
            showHostMessage("", getLocalizedString("Access_PIN_Incorrect"));
        }
    }
}
