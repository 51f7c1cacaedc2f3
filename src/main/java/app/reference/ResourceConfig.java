package app.reference;

/**
 * How one study-note (resource) collection is offered with a book collection: whether it is
 * available and whether it is shown.
 */
public class ResourceConfig {
    private final String id;
    /**
     * A new collection starts available and hidden; it is shown only after setDisplay(true).
     */
    private boolean available = true;
    private boolean display = false;

    public ResourceConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public boolean isDisplayed() {
        return display;
    }

    public void setDisplay(boolean value) {
        display = value;
    }
}
