/*
 * Keeps two lazily created collections, labels and video records, and returns the position at
 * which each new entry was added. The get methods create a collection on first use, while the
 * clear methods leave a collection that was never created as null.
 */
package app.audio;

import app.video.ProjectList;
import app.video.VideoItem;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoIndex {

    private List labels = null;
    private ProjectList records = null;

    public int addLabel(String label) {

        getLabels().add(label);

        // Reads the field directly because getLabels above has already created it; the new label
        // is last, so size-1 is its index.
        return labels.size()-1;

    }

    public int addRecord(VideoItem item) {

        getRecords().add(item);

        return records.size()-1;

    }

    /**
     * The position of the video among the records, where it is added when it is not one of them.
     */
    public int indexOf(VideoItem item) {
        int index = getRecords().indexOf(item);
        // An absent item is appended, so repeated calls with the same item return the same index.
        return index >= 0 ? index : addRecord(item);
    }

    public void clearAll() {

        clearLabels();
        clearRecords();

    }

    public void clearLabels() {

        if (labels != null) {
            labels.clear();
        }

    }

    public void clearRecords() {

        if (records != null) {
            records.clear();
        }

    }

    public String getLabel(int pos) {

        String out = "";

        // pos must not be negative; a position at or past the end, or no labels yet, gives an
        // empty string.
        if (labels != null && pos < labels.size()) {
            out = (String) labels.get(pos);
        }

        return out;

    }

    public List getLabels() {

        if (labels == null) {
            labels = new ArrayList();
        }

        return labels;

    }

    public ProjectList getRecords() {

        if (records == null) {
            records = new ProjectList();
        }

        return records;

    }

}
