package fragments;

import java.util.List;

import app.calculator.WebPageFragment;
import app.common.ShareHelper;
import app.media.AppContext;

/**
 * Lists the users registered on this device.
 */
public class UsersListFragment extends WebPageFragment {

    public static UsersListFragment newInstance() {
        return new UsersListFragment();
    }

    @Override
    protected void loadPage() {
        AppContext app = (AppContext) requireContext().getApplicationContext();
        // The records are read again on every load.
        getContentView().loadHtml(app.getDataManager().createFileManager()
                .renderUserListPage(app.getUserDataStore().loadAllRecords()));
    }

    /**
     * Reads the users again and shows the new list.
     */
    public void reload() {
        // A reload is ignored while there is no view.
        if (getContentView() != null) {
            loadPage();
        }
    }

    /**
     * Shares the users as a CSV file, one line a user.
     */
    public void shareCsv() {
        AppContext app = (AppContext) requireContext().getApplicationContext();
        List<String> lines = app.getDataManager().createFileManager().toCsvLines(app.getUserDataStore().loadAllRecords());
        // Lines are joined by "\n" and the text ends with a newline: two users give "a\nb\n", and
        // no users give "\n".
        new ShareHelper(requireActivity(), app.getSettings())
                .shareAsFile(getLocalizedString("Share_Via"), String.join("\n", lines) + "\n", "users.csv");
    }
}
