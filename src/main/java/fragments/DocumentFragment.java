/*
 * Reads an HTML file from the app's assets as UTF-8 and loads its whole text into the content
 * view. newInstance stores the file name in the arguments for loadPage to read back, so the
 * fragment must be created that way. A read error is only logged, and no page is loaded.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.calculator.WebPageFragment;

/**
 * Shows an HTML document of the app from the assets.
 */
public class DocumentFragment extends WebPageFragment {

    public static DocumentFragment newInstance(String filename) {
        DocumentFragment fragment = new DocumentFragment();
        Bundle args = new Bundle();
        args.putString("document-filename", filename);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultFragmentId() {
        return 8;
    }

    @Override
    protected void loadPage() {
        String filename = requireArguments().getString("document-filename");
        try (InputStream in = requireContext().getAssets().open(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream; this loop also stops on a zero-byte read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // The text is decoded only after the whole file is read, so characters split between
            // buffer reads stay whole.
            getContentView().loadHtml(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("AB-Document", "Cannot read " + filename, e);
        }
    }
}
