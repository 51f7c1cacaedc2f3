package app.resource;

import app.audio.SettingList;
import app.labels.ReferenceLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * The study-note (resource) collections of the app definition, with the settings they share.
 */
public class StudyNoteSet extends ArrayList<ReferenceLabel> {
    private final SettingList settings = new SettingList();

    public SettingList getSettings() {
        return settings;
    }

    /**
     * The collection with the given id, or null.
     */
    public ReferenceLabel findLabel(String id) {
        for (ReferenceLabel label : this) {
            // Names are compared exactly; the first match wins.
            if (label.getName().equals(id)) {
                return label;
            }
        }
        return null;
    }

    /**
     * The collection with the given id, added when there is none yet.
     */
    public ReferenceLabel getLabel(String id) {
        ReferenceLabel label = findLabel(id);
        if (label == null) {
            label = new ReferenceLabel(id);
            add(label);
        }
        return label;
    }

    /**
     * A collection's notes show in collapsible blocks unless its own or the shared "collapsible"
     * setting turns them off.
     */
    public boolean isPinned(ReferenceLabel label) {
        // Only the exact value "true" counts. The shared setting, then "true", is passed as the
        // fallback for the collection's own.
        return "true".equals(label.getSettings().getString("collapsible", settings.getString("collapsible", "true")));
    }

    /**
     * The collections whose "type" setting names the given type.
     */
    public List<ReferenceLabel> getNotesOfType(StudyNoteType type) {
        List<ReferenceLabel> result = new ArrayList<>();
        for (ReferenceLabel label : this) {
            // The type's value goes first, so a collection without a "type" setting does not match
            // instead of throwing.
            if (type.getValue().equals(label.getSettings().getString("type"))) {
                result.add(label);
            }
        }
        return result;
    }
}
