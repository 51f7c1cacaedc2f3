package app.resource;

import java.util.ArrayList;

/**
 * The entries of one study-note collection for a chapter, under the collection's key.
 */
public class Resource extends ArrayList {
    /**
     * Fixed at construction; the entries themselves are kept untyped.
     */
    private final String key;

    public Resource(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
