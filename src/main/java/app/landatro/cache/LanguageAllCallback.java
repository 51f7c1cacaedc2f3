/*
 * Fills the fragment's full-language feed from one request. On success, on the UI thread, it marks
 * the full feed loaded, rebuilds its rows from this callback's own client and refreshes the list;
 * the rows appear only while the All tab is selected in language mode. Errors and failures mark
 * the full feed as failed through the fragment.
 */
package app.landatro.cache;

import android.app.Activity;

import app.landatro.LandaTroApi;
import app.landatro.LandaTroCallback;

class LanguageAllCallback implements LandaTroCallback {
    final BibleLanguageFragment fragment;
    final LandaTroApi api;

    LanguageAllCallback(BibleLanguageFragment fragment, LandaTroApi api) {
        this.fragment = fragment;
        this.api = api;
    }

    @Override
    public void onResponseSuccess(String response) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The flag is set before the refresh so refreshLanguageList treats this feed as
                // ready and ends the progress.
                BibleLanguageFragment.setAllLoaded(fragment, true);
                BibleLanguageFragment.fillItems(fragment,
                        BibleLanguageFragment.getAllLanguages(fragment), api.getLanguages());
                BibleLanguageFragment.updateList(fragment);
            });
        }
    }

    @Override
    public void onResponseError(String error) {
        BibleLanguageFragment.showLanguageFailure(fragment, error,
                BibleLanguageFragment.Tab.ALL);
    }

    @Override
    public void onFailure(String reason) {
        BibleLanguageFragment.showLanguageFailure(fragment, reason,
                BibleLanguageFragment.Tab.ALL);
    }
}
