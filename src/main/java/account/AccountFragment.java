package account;

/**
 * The account screens; their host is told where the user wants to go next.
 */
public abstract class AccountFragment extends androidx.fragment.app.Fragment {

    /**
     * Implemented by the host of an account screen; each call says where the user wants to go
     * next.
     */
    public interface AccountListener {
        void onSignIn();

        void onSignUp();

        void onDeleteRequested();

        void onChangePassword();

        void onChangeProfile();

        void onEnterPassword(String email, String code);

        void onNoticeShown(String id, String message);

        void onCloseRequested();
    }
}
