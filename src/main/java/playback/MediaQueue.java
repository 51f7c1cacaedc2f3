package playback;

import java.util.ArrayList;

/**
 * Media items waiting to be played, in play order.
 */
public class MediaQueue extends ArrayList {
}
