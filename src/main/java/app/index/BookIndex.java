package app.index;

import app.html.StringUtils;
import app.scripture.LookupOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A book's verse mapping: each entry maps a "chapter:verse" of the book's own versification to
 * the standard one, such as "3:17" to "3:16".
 */
public class BookIndex extends HashMap<String, String> {
    private final String bookCode;

    public BookIndex(String bookCode) {
        this.bookCode = bookCode;
    }

    /**
     * Null when the reference's verse is not mapped.
     */
    public LookupOptions toStandard(LookupOptions reference) {
        return convert(reference, this);
    }

    /**
     * Null when no verse of the book maps to the reference's verse.
     */
    public LookupOptions fromStandard(LookupOptions reference) {
        // If two book verses map to the same standard verse, only one survives, and which one
        // depends on HashMap iteration order.
        Map inverse = new HashMap();
        for (Iterator iterator = entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            inverse.put(entry.getValue(), entry.getKey());
        }

        return convert(reference, inverse);
    }

    private LookupOptions convert(LookupOptions reference, Map map) {
        // The key is the chapter, a colon and the verses text exactly as given, so "16-17" only
        // matches an entry with that same text.
        String target = (String) map.get(reference.getChapter() + ":" + reference.getVerses());
        if (target == null) {
            return null;
        }

        // A mapped value without a colon gives null, the same as an unmapped verse.
        int colon = target.indexOf(':');
        return colon < 0 ? null : new LookupOptions(bookCode, StringUtils.parseInt(target.substring(0, colon)),
                target.substring(colon + 1));
    }
}
