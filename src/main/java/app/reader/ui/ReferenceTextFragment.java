package app.reader.ui;

import android.os.Bundle;

import app.html.StringUtils;

import java.util.List;

/**
 * Search page prefilled with start text plus a reference on its own line. extractText separates
 * the two again.
 */
public class ReferenceTextFragment extends SearchFragment {

    private String referenceText;

    /**
     * Creates a new reference text fragment.
     *
     * @return the reference text fragment
     */
    static public ReferenceTextFragment newInstance(String start, String text) {
        ReferenceTextFragment ret = new ReferenceTextFragment();
        Bundle args = new Bundle();

        args.putString("text", start);
        args.putString("ref-text", text);

        ret.setArguments(args);

        return ret;
    }

    @Override
    protected String getInitialText() {
        // A start of " abc " with reference "Ref 12" gives "abc\nRef 12". A missing or blank
        // reference leaves only the trimmed start.
        Bundle bundle = getArguments();
        String text = "";
        String ref = "";

        if (bundle != null) {
            String t = bundle.getString("text");

            if (t != null) {
                text = t.trim();
            }

            String r = bundle.getString("ref-text");

            if (StringUtils.hasText(r)) {
                ref = r.trim();
                text = text + "\n" + ref;
            }
        }

        return text;
    }

    /**
     * Gets the reference text.
     *
     * @return the reference text
     */
    public String getReferenceText() {
        return referenceText;
    }

    /**
     * Extract text.
     *
     * @return the string
     */
    public String extractText() {
        String text = getQueryText();
        Bundle bundle = getArguments();
        String ref = null;

        if (bundle != null) {
            ref = bundle.getString("ref-text");
        }

        // Cleared on every call, so it is empty unless this call found the reference line.
        this.referenceText = "";

        if (StringUtils.hasText(ref)) {
            List<String> lines = StringUtils.splitLines(text);

            // A single line is never split off, even if it contains the sample.
            if (lines.size() > 1) {
                String last = lines.get(lines.size() - 1);

                // The last line is taken as the reference when it contains the reference's first characters
                String sample = ref.substring(0, Math.min(4, ref.length()));

                // A reference shorter than four characters is used whole. Only this prefix has
                // to survive the user's edits.
                if (last.contains(sample)) {
                    // Drops the last line, then trims the newline left in front of it.
                    text = StringUtils.substringTo(text, text.length() - last.length()).trim();
                    this.referenceText = last;
                }
            }

        }

        return text;
    }

    @Override
    public int getDefaultFragmentId() {
        return 77;
    }
}
