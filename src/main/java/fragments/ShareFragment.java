/*
 * One button that sends a store link for the app's package through the system share chooser, with
 * the app's default name as the subject. The button's label is read from the localized strings
 * when the view is created and again on each refresh.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.calculator.AudioBaseFragment;

/**
 * The share screen: sends the app's store link to another app.
 */
public class ShareFragment extends AudioBaseFragment {
    private Button shareButton;

    @Override
    public int getDefaultFragmentId() {
        return 4;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        shareButton = new Button(requireContext());
        shareButton.setOnClickListener(v -> shareApp());
        refresh();
        return shareButton;
    }

    /**
     * Shows the labels again, e.g. after a permission was granted.
     */
    public void refresh() {
        // Skipped until onCreateView has made the button, so a refresh that comes earlier does
        // nothing.
        if (shareButton != null) {
            shareButton.setText(getLocalizedString("Menu_Share_App"));
        }
    }

    private void shareApp() {
        String link = "https://play.google.com/store/apps/details?id=" + getStyleConfig().getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getStyleConfig().getDefaultName());
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // Wrapping the intent in a chooser lets the user pick the target app each time; the
        // chooser has the same title as the button.
        startActivity(Intent.createChooser(intent, getLocalizedString("Menu_Share_App")));
    }
}
