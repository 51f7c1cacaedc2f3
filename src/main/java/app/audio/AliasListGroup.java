/*
 * An ArrayList of AliasList objects, where addAliasList appends a fresh empty list and returns it
 * to be filled.
 */
package app.audio;

import java.util.ArrayList;

public class AliasListGroup extends ArrayList {
	
	public AliasList addAliasList() {
		AliasList list = new AliasList();
		add(list);
		return list;
	}
}
