package app.radio;

import app.audio.IconSpec;

/**
 * A radio station of the app definition: its id, name, description, image and the address of its
 * stream.
 */
public class RadioStationEntry {
    private final String id;
    /**
     * Text fields start empty rather than null, so a station without such an element still gives
     * strings.
     */
    private String name = "";
    private String description = "";
    private String streamUrl = "";
    /**
     * Made with the entry and never replaced; the image element fills it in place.
     */
    private final IconSpec imageTarget = new IconSpec();

    public RadioStationEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * The image element inside the station fills this; its url stays null when there is none.
     */
    public IconSpec getImageTarget() {
        return imageTarget;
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
