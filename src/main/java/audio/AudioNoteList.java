/*
 * A plain list of audio notes, adding nothing to ArrayList.
 */
package audio;

import java.util.ArrayList;

public class AudioNoteList extends ArrayList<AudioNote> {
}
