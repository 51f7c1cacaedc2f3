// Stand-in for the outside sign-in service's sign-in screen. The service is not part of this
// project; this screen only says that sign-in is not available, and nothing signs anyone in.
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class SignInFragment extends AccountFragment {

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        TextView text = new TextView(requireContext());
        text.setText("Sign-in is not available in this build.");
        return text;
    }
}
