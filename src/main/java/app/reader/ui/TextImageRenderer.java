/*
 * Renders text onto images by running a script inside an off-screen ReaderWebView and receiving
 * each result as a base64 image through a JavaScript bridge. The constructor attaches the view as
 * an invisible 1×1 child, registers the bridge under the name RendererBridge and loads the bundled
 * renderer page. renderAsync builds a call into that page; until the page reports it has loaded,
 * the call is held in pendingScript and later run from onPageLoaded. Only one callback and one
 * pending script are kept, so a later request replaces both. destroy releases and detaches the
 * view and clears both.
 */
package app.reader.ui;

import app.views.ReaderWebView;
import app.views.WebViewCallback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TextImageRenderer {
    private final Activity activity;

    private final ViewGroup container;

    private final ReaderWebView renderer;

    private final JsBridge bridge;

    /**
     * onPageLoaded sets this flag, and renderAsync runs scripts directly only once it is true.
     */
    private boolean ready = false;

    /**
     * Holds at most one script, so a second renderAsync before the page loads overwrites the
     * first.
     */
    private String pendingScript = null;

    private RenderCallback listener;

    public TextImageRenderer(Activity activity, ViewGroup container, ReaderWebView renderer) {
        this.activity = activity;
        this.container = container;
        this.renderer = renderer;
        bridge = new JsBridge();
        attachRendererView();
        initRenderer();
    }

    static RenderCallback getListener(TextImageRenderer textImageRenderer) {
        return textImageRenderer.listener;
    }

    static String getPendingScript(TextImageRenderer textImageRenderer) {
        return textImageRenderer.pendingScript;
    }

    static ReaderWebView getRenderer(TextImageRenderer textImageRenderer) {
        return textImageRenderer.renderer;
    }

    static void setReady(TextImageRenderer textImageRenderer, boolean ready) {
        textImageRenderer.ready = ready;
    }

    static void setPendingScript(TextImageRenderer textImageRenderer, String pendingScript) {
        textImageRenderer.pendingScript = pendingScript;
    }

    public void destroy() {
        // Failures while clearing or releasing are swallowed, so the view is still detached and
        // the state still cleared.
        try {
            renderer.clear();
            renderer.release();
        } catch (Exception ex) {
        }
        if (renderer instanceof  View) {
            View view = (View) renderer;
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
        }
        // Once the listener is cleared, later bridge calls return without reporting anything.
        listener = null;
        pendingScript = null;
    }

    private void initRenderer() {
        renderer.applyDefaultSettings();
        // URLs pass through unchanged and links are not intercepted; only the page-loaded event
        // has any effect here.
        renderer.setup(new WebViewCallback() {
            @Override
            public String resolveUrl(String url) {
                return url;
            }

            @Override
            public boolean interceptsLinks() {
                return false;
            }

            @Override
            public void onLinkClicked(String url) {
            }

            @Override
            public void onPageLoaded() {
                ready = true;
                if (pendingScript != null) {
                    String script = pendingScript;
                    // The pending script is cleared before it runs, so it runs only once.
                    pendingScript = null;
                    renderer.runJavaScript(script);
                }
            }

            @Override
            public void onPageFinished() {
            }

            @Override
            public void onScrollChanged() {
            }
        }, activity, bridge, "RendererBridge");
        renderer.finishSetup();
        // An unreadable asset yields an empty string, which is loaded as is.
        String html = readAsset("text-on-image-renderer.html");
        renderer.loadHtml(html);
    }

    public void renderAsync(int id, String payloadJson, RenderCallback callback) {
        this.listener = callback;
        // JSONObject.quote wraps the payload in double quotes and escapes it, so the payload
        // reaches the page as one JavaScript string literal.
        String quoted = JSONObject.quote(payloadJson);
        // A resolved promise sends its result to onRenderResult. A rejected promise or a
        // synchronous exception sends the id to onRenderError as a quoted string, which is parsed
        // back to an int there.
        String script = "try {window.ABTextOnImageRenderer.renderAsync(" + quoted +
                ").then(function(__abToiResult) {RendererBridge.onRenderResult(__abToiResult);}).catch(function() {RendererBridge.onRenderError('" + id + "');});" +
                "} catch (e) {RendererBridge.onRenderError('" + id + "');}";
        if (ready) {
            renderer.runJavaScript(script);
        } else {
            pendingScript = script;
        }
    }

    /**
     * Reads line by line and ends each line with '\n', so any non-empty result ends with a
     * newline.
     */
    private String readAsset(String assetPath) {
        StringBuilder sb = new StringBuilder();
        try (
                InputStream is = activity.getAssets().open(assetPath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    private void attachRendererView() {
        if (renderer instanceof View) {
            View view = (View) renderer;
            if (view.getParent() == null) {
                // The view only has to run the page, so it is added at 1×1 and invisible, and only
                // when it has no parent yet.
                view.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                view.setVisibility(View.INVISIBLE);
                container.addView(view);
            }
        }
    }

    public interface RenderCallback {
        void onRenderSucceeded(int requestId, Bitmap bitmap, int lineCount);
        void onRenderFailed(int requestId);
    }

    private class JsBridge {
        @JavascriptInterface
        public void onRenderResult(String encodedJson) {
            // The listener is read once into a local, so a concurrent destroy can't null it
            // between the check and the call.
            RenderCallback l = listener;
            if (l == null) {
                return;
            }
            try {
                // The result is URI-decoded before JSON parsing. Missing fields fall back to id
                // -1, textHeight 0 (passed on as the line count) and an empty image string.
                String json = Uri.decode(encodedJson);
                JSONObject obj = new JSONObject(json);
                int requestId = obj.optInt("requestId", -1);
                int lineCount = obj.optInt("textHeight", 0);
                String dataUrl = obj.optString("imageData", "");
                String base64Data = dataUrl;
                // Drops a data-URL prefix up to the first comma, so "data:image/png;base64,AAAA"
                // becomes "AAAA". Text without a comma is decoded whole.
                int comma = dataUrl.indexOf(',');
                if (comma >= 0) {
                    base64Data = dataUrl.substring(comma + 1);
                }
                byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that don't decode to an image give a null bitmap, which is reported as a
                // failure for the parsed id.
                if (bitmap != null) {
                    l.onRenderSucceeded(requestId, bitmap, lineCount);
                } else {
                    l.onRenderFailed(requestId);
                }
            } catch (JSONException | IllegalArgumentException ex) {
                // With malformed JSON or bad base64 the id is unknown, so the failure is reported
                // with -1.
                l.onRenderFailed(-1);
            }
        }

        @JavascriptInterface
        public void onRenderError(String id) {
            RenderCallback l = listener;
            if (l == null) {
                return;
            }
            int requestId = -1;
            try {
                // A non-numeric id leaves requestId at -1.
                requestId = Integer.parseInt(id);
            } catch (NumberFormatException ex) {
            }
            l.onRenderFailed(requestId);
        }
    }
}
