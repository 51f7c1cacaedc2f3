/*
 * Receives the answer to a Bible-list request. On success it reads the Bibles from the fragment's
 * shared client on the UI thread and hands them to the fragment, and does nothing once the
 * fragment is detached. Response errors and failures both go to the fragment's error report.
 */
package app.landatro.cache;

import android.app.Activity;

import app.landatro.LandaTroCallback;

class BibleListCallback implements LandaTroCallback {
    final BibleLanguageFragment fragment;

    BibleListCallback(BibleLanguageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponseSuccess(String response) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> BibleLanguageFragment.applyBibles(
                    fragment, BibleLanguageFragment.clientOf(fragment).getBibles()));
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
