/*
 * Fills the fragment's suggested-language feed from the country request. On success, on the UI
 * thread, it marks the suggested feed loaded, rebuilds its rows from the languages held by this
 * callback's own client and refreshes the list; the rows appear only while the Suggested tab is
 * selected in language mode. Errors and failures mark the suggested feed as failed through the
 * fragment.
 */
package app.landatro.cache;

import android.app.Activity;

import app.landatro.LandaTroApi;
import app.landatro.LandaTroCallback;

class LanguageSuggestCallback implements LandaTroCallback {
    final BibleLanguageFragment fragment;
    final LandaTroApi api;

    LanguageSuggestCallback(BibleLanguageFragment fragment, LandaTroApi api) {
        this.fragment = fragment;
        this.api = api;
    }

    @Override
    public void onResponseSuccess(String response) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The flag is set before the refresh so the Suggested tab stops showing progress.
                BibleLanguageFragment.setSuggestedLoaded(fragment, true);
                BibleLanguageFragment.fillItems(fragment,
                        BibleLanguageFragment.getSuggestedLanguages(fragment), api
                        .getLanguages());
                BibleLanguageFragment.updateList(fragment);
            });
        }
    }

    @Override
    public void onResponseError(String error) {
        BibleLanguageFragment.showLanguageFailure(fragment, error,
                BibleLanguageFragment.Tab.SUGGESTED);
    }

    @Override
    public void onFailure(String reason) {
        BibleLanguageFragment.showLanguageFailure(fragment, reason,
                BibleLanguageFragment.Tab.SUGGESTED);
    }
}
