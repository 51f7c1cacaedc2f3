/*
 * Handles the answer to adding a chosen Bible. On success it looks up the response string as a
 * book code in the reader session on the UI thread and passes a found document to the host's
 * layout listener. With no listener, no document or a detached fragment nothing happens. Errors
 * and failures go to the fragment's error report.
 */
package app.landatro.cache;

import android.app.Activity;

import app.landatro.LandaTroCallback;
import app.scripture.Document;

class BibleSelectCallback implements LandaTroCallback {
    final BibleLanguageFragment fragment;

    BibleSelectCallback(BibleLanguageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponseSuccess(String response) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Document document = BibleLanguageFragment.getLibrary(fragment).findBookByCode(response);
                if (BibleLanguageFragment.getListener(fragment) != null && document != null) {
                    BibleLanguageFragment.getListener(fragment).onCollectionAdded(document);
                }
            });
        }
    }

    @Override
    public void onResponseError(String error) {
        BibleLanguageFragment.reportError(fragment, error);
    }

    @Override
    public void onFailure(String reason) {
        BibleLanguageFragment.reportError(fragment, reason);
    }
}
