/*
 * Callback for one chapter request, tagged with its requestId. Failures and errors go straight to
 * the fragment's onChapterRequestFailed. A success moves to the UI thread and refreshes the page
 * only if this request is still the fragment's active one.
 */
package app.reader.ui;

import android.app.Activity;
import android.util.Log;

import app.landatro.LandaTroCallback;

class ChapterRequestCallback implements LandaTroCallback {
    final ChapterFragment fragment;
    final String requestId;

    ChapterRequestCallback(final ChapterFragment fragment, final String requestId) {
        this.fragment = fragment;
        this.requestId = requestId;
    }

    @Override
    public void onFailure(final String error) {
        Log.e("AB-Platform", "Platform chapter request failure: " + this.requestId + ", message=" + error);
        this.fragment.onChapterRequestFailed(this.requestId, error);
    }

    @Override
    public void onResponseSuccess(final String response) {
        Log.i("AB-Platform", "Platform chapter request success: " + this.requestId);
        Activity activity = this.fragment.getActivity();
        // With no activity, a success is dropped and nothing is refreshed.
        if (activity != null) {

            activity.runOnUiThread(() -> {
                Log.d("AB-Platform", "Platform chapter request callback success: requestId=" + requestId + ", fragment=" + fragment.getPageTitle() + ", activeRequestId=" + fragment.activeRequestId);
                // A newer request has replaced this one, so refreshing here would show the wrong
                // chapter state.
                if (!requestId.equals(fragment.activeRequestId)) {
                    Log.d("AB-Platform", "Ignoring success callback for stale request: " + requestId + ", fragment=" + fragment.getPageTitle());
                    return;
                }
                // Both ids are cleared before refreshing, so the refresh does not see this request
                // as still pending.
                fragment.activeRequestId = null;
                fragment.lastRequestId = null;
                fragment.refreshPage();
            });
        }

    }

    @Override
    public void onResponseError(final String error) {
        Log.e("AB-Platform", "Platform chapter request error: " + requestId + ", error=" + error);
        fragment.onChapterRequestFailed(requestId, error);
    }
}
