/*
 * A raw ArrayList subclass with no members of its own, used as an untyped list type.
 */
package app.audio;

import java.util.ArrayList;

public class ItemList extends ArrayList {
}
