// Stand-in for the outside sign-in service's enter-password screen. The service is not part of this
// project; this screen only says that sign-in is not available, and nothing signs anyone in.
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class EnterPasswordFragment extends AccountFragment {

    public static EnterPasswordFragment newInstance(int mode, String email, String code) {
        return new EnterPasswordFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        TextView text = new TextView(requireContext());
        text.setText("Sign-in is not available in this build.");
        return text;
    }
}
