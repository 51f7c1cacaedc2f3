/*
 * An ArrayList of ItemTag groups. findGroup returns the first group whose name equals the given
 * one exactly, or null, and addGroup appends without checking for duplicates.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageGroupList extends ArrayList {
	
	public ItemTag addGroup(String name) {
		ItemTag group = new ItemTag(name);
		add(group);
		return group;
	}

	public ItemTag findGroup(String name) {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			ItemTag group = (ItemTag)iter.next();
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

}
