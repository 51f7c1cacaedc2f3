package app.radio;

/**
 * A radio station of the app definition: its id, name, description and the address of its stream.
 */
public class RadioStationEntry {
    private final String id;
    private String name = "";
    private String description = "";
    private String streamUrl = "";

    public RadioStationEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String value) {
        name = value;
    }

    public void setDescription(String value) {
        description = value;
    }

    public void setStreamUrl(String value) {
        streamUrl = value;
    }
}
