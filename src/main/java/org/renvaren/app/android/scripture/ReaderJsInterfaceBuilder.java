package org.renvaren.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.media.JsInterface;
import app.reader.ui.ChapterFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the object the chapter pages' scripts call; the application hands it out from
 * createJsInterface.
 */
public class ReaderJsInterfaceBuilder implements JsInterface {

    /**
     * The scripts call on a background thread; every call is passed to the fragment on the UI
     * thread, in the order the page made them. The same object serves "JsInterface" and Bloom
     * player's "ParentProxy".
     */
    public Object build(final Activity activity, final ChapterFragment fragment) {
        return new Object() {
            private void post(Runnable action) {
                // On the UI thread runOnUiThread runs the action at once; from other threads it
                // queues actions in the order posted, which keeps the page's order.
                activity.runOnUiThread(action);
            }

            // Only methods marked @JavascriptInterface can be called from the page's scripts.
            @JavascriptInterface
            public void addVersePosition(final String elementId, final String top, final String bottom) {
                post(() -> fragment.addVersePosition(elementId, top, bottom));
            }

            /**
             * One JSON array of {id, top, bottom}; the batch is complete, so the positions are
             * then finished as well.
             */
            @JavascriptInterface
            public void addVersePositions(final String json) {
                post(() -> {
                    try {
                        // Parsed inside the posted action, so a failure is logged through the
                        // fragment on the UI thread.
                        JSONArray items = new JSONArray(json);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            // getString throws for a missing field; the positions added before the
                            // bad entry are kept.
                            fragment.addVersePosition(item.getString("id"), item.getString("top"), item.getString("bottom"));
                        }
                    } catch (JSONException e) {
                        fragment.logMessage("Verse positions not read: " + e.getMessage());
                    }
                    // Runs after a parse error too, so the fragment is not left waiting for the
                    // end of the batch.
                    fragment.finishedUpdatingVersePositions();
                });
            }

            @JavascriptInterface
            public void finishedUpdatingVersePositions() {
                post(fragment::finishedUpdatingVersePositions);
            }

            @JavascriptInterface
            public void addSectionHeadingPosition(final String elementId, final String top, final String bottom) {
                post(() -> fragment.addSectionHeadingPosition(elementId, top, bottom));
            }

            @JavascriptInterface
            public void scrollToYPos(final String top, final String bottom) {
                post(() -> fragment.scrollToYPos(top, bottom));
            }

            @JavascriptInterface
            public void retrievedSelectedText(final String text, final int action) {
                post(() -> fragment.retrievedSelectedText(text, action));
            }

            // The name Bloom player's "ParentProxy" calls to send its messages.
            @JavascriptInterface
            public void postMessage(final String message) {
                post(() -> fragment.receiveBloomMessage(message));
            }
        };
    }
}
