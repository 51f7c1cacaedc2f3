package fragments;

import app.calculator.WebPageFragment;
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
        getContentView().loadHtml(app.getDataManager().createFileManager()
                .renderUserListPage(app.getUserDataStore().loadAllRecords()));
    }

    /**
     * Reads the users again and shows the new list.
     */
    public void reload() {
        if (getContentView() != null) {
            loadPage();
        }
    }
}
