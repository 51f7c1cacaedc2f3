/*
 * Reports a lookup's outcome to MainActivity on its UI thread. Both error callbacks show the
 * message in a snackbar unless it is null or empty. Success calls onLookupSuccess with the
 * document, options and index captured at construction.
 */
package app.datamanager;

import app.html.StringUtils;

import app.scripture.Document;

import app.scripture.LookupOptions;

import app.landatro.LandaTroCallback;

class ResultCallback implements LandaTroCallback {
	final MainActivity baseFragment;
	final Document document;
	final LookupOptions options;
	final int index;
	ResultCallback(MainActivity activity, Document document, LookupOptions options, int index) {
		baseFragment = activity;
		this.document = document;
		this.options = options;
		this.index = index;
	}
	@Override
	public void onFailure(String errorMessage) { baseFragment.runOnUiThread(() -> { if (StringUtils.isNotEmpty(errorMessage)) { baseFragment.showSnackbar(errorMessage, -1); } }); }
	@Override
	public void onResponseError(String errorMessage) { baseFragment.runOnUiThread(() -> { if (StringUtils.isNotEmpty(errorMessage)) { baseFragment.showSnackbar(errorMessage, -1); } }); }
	@Override
	public void onResponseSuccess(String html) { baseFragment.runOnUiThread(() -> baseFragment.onLookupSuccess(document, options, index)); }
}
