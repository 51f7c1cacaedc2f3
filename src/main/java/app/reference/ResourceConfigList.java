package app.reference;

import java.util.ArrayList;

/**
 * The study-note collection settings of one book collection.
 */
public class ResourceConfigList extends ArrayList<ResourceConfig> {

    /**
     * The settings for the collection with the given id, added when there are none yet.
     */
    public ResourceConfig getConfig(String id) {
        for (ResourceConfig config : this) {
            // Ids match exactly and case-sensitively. The first match wins, so filling only
            // through here keeps one entry per id.
            if (config.getId().equals(id)) {
                return config;
            }
        }
        ResourceConfig config = new ResourceConfig(id);
        add(config);
        return config;
    }
}
