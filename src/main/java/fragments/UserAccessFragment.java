package fragments;

import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.access.AccessHtmlRenderer;
import app.access.UserRecord;
import app.calculator.WebPageFragment;
import app.html.StringUtils;
import app.media.AppContext;

/**
 * Registers the user of this device (mode 24) or lets an administrator add a user (mode 22). The
 * form of the page arrives as a link with the entered details as query; a filled-in device id in
 * mode 22 is turned into that device's access code and shown.
 */
public class UserAccessFragment extends WebPageFragment {
    private Listener listener;

    public interface Listener {
        void onComplete();

        void onCancel();

        String transformCode(String accessCode);
    }

    public static UserAccessFragment newInstance(int mode) {
        UserAccessFragment fragment = new UserAccessFragment();
        Bundle args = new Bundle();
        args.putInt("user-access-mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getDefaultFragmentId() {
        // The mode doubles as the fragment id: 24 registers this device and 22 lets an
        // administrator add a user.
        return requireArguments().getInt("user-access-mode");
    }

    @Override
    protected void loadPage() {
        getContentView().loadHtml(renderer().renderAddUserPage());
    }

    @Override
    protected void handleLink(String link) {
        Uri uri = Uri.parse(link);
        // Tested on the whole link before the query, so any link ending in "SKIP" counts as a
        // skip.
        if (link.endsWith("SKIP")) {
            // The date is stored as "yyyy-MM-dd" with US digits, so its form is the same in every
            // locale.
            app().getPreferences().edit().putString("registration-skip-date",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).apply();
            // The listener must be set before the page can send links, or this throws.
            listener.onCancel();
        } else if (uri.getQuery() == null) {
            super.handleLink(link);
        } else if (uri.getQuery().isEmpty()) {
            // the start button of the page shown after saving submits an empty query
            listener.onComplete();
        } else {
            saveUser(uri);
        }
    }

    private void saveUser(Uri uri) {
        Date now = new Date();
        UserRecord record = new UserRecord();
        record.setDate(now);
        // For a name that repeats, getQueryParameter returns only its first value.
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (name.equals("device-id")) {
                record.setDeviceId(value);
            } else {
                // the page names each field's input "input-" and its key
                record.putDetail(name.startsWith("input-") ? name.substring("input-".length()) : name, value);
            }
        }
        // The record is stored before any result page is shown.
        app().getUserDataStore().addRecord(record, now);
        String deviceId = uri.getQueryParameter("device-id");
        // Each registration in mode 24 stores a new random id, replacing the earlier one.
        if (getDefaultFragmentId() == 24) {
            app().getPreferences().edit().putString("registered-user-id", UUID.randomUUID().toString()).apply();
            getContentView().loadHtml(renderer().renderRegisteredPage(record));
        } else if (StringUtils.hasText(deviceId)) {
            // The code shown is whatever the listener makes of the device id.
            getContentView().loadHtml(renderer().renderShowCodePage(listener.transformCode(deviceId)));
        } else {
            // With no device id, the result page is the same as after a registration.
            getContentView().loadHtml(renderer().renderRegisteredPage(record));
        }
    }

    private AccessHtmlRenderer renderer() {
        return app().getDataManager().createFileManager();
    }

    private AppContext app() {
        return (AppContext) requireContext().getApplicationContext();
    }
}
