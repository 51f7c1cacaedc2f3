package annotations;

import java.util.ArrayList;

/**
 * The reading plans of the session, in the order they were added.
 */
public class PaneStore extends ArrayList {
}
