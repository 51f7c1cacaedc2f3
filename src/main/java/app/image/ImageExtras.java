package app.image;

import app.video.InsertPosition;
import app.video.Placement;

import java.util.ArrayList;

/**
 * The places where one picture or video appears in the text.
 */
public class ImageExtras extends ArrayList<Placement> {

    /**
     * Returns the new placement so the caller can finish it. The list keeps insertion order and
     * allows duplicates.
     */
    public Placement addPlacement(InsertPosition position, String ref) {
        Placement placement = new Placement(position, ref);
        add(placement);
        return placement;
    }
}
