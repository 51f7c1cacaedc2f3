package app.scripture;

import java.util.HashSet;

/**
 * The tags of a found-list group.
 */
public class TagSet extends HashSet<String> {
}
