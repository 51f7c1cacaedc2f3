package app.references;

import app.scripture.LookupOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The references found while links are made in a text, and the book names met there that could
 * not be resolved to one book (such as "John" beside "1 John"). Those are tried again, name by
 * name, in a second pass.
 */
public class ReferenceCollector extends ArrayList<LookupOptions> {
    /**
     * getUnresolvedBooks returns this list itself, so callers add to and clear it directly.
     */
    private final List<String> unresolvedBooks = new ArrayList<>();
    private boolean resolveLater;
    private boolean parsing;
    private boolean lastName;

    public List<String> getUnresolvedBooks() {
        return unresolvedBooks;
    }

    public boolean hasUnresolved() {
        return !unresolvedBooks.isEmpty();
    }

    /**
     * Set for the first pass: unresolved names are kept for the second pass.
     */
    public void setResolveLater(boolean value) {
        resolveLater = value;
    }

    /**
     * Set for the second pass, which tries the kept names one by one.
     */
    public void setParsing(boolean value) {
        parsing = value;
    }

    /**
     * Set while the second pass tries the last (shortest) name of a book.
     */
    public void setLastName(boolean value) {
        lastName = value;
    }

    /**
     * Unresolved names are not kept again in the second pass, nor when no second pass follows.
     */
    public boolean ignoresUnresolved() {
        // Kept only when resolveLater is set and parsing is not, that is in the first pass.
        return !resolveLater || parsing;
    }

    /**
     * Whether a reference without a book name belongs to the book named last. In the second pass
     * only the last name may claim such references, so that a longer name tried earlier does not
     * take the references of a shorter one.
     */
    public boolean usesCurrentBook() {
        // Always true outside the second pass; within it, true only while lastName is set.
        return !parsing || lastName;
    }
}
