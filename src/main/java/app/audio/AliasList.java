/*
 * Keeps an ordered list of AliasPair objects, and addAlias builds each pair from its raw string,
 * appends it and returns it.
 */
package app.audio;

import java.util.ArrayList;
import java.util.List;

public class AliasList {
	private List aliases;
	
	public AliasList() {
		aliases = new ArrayList();
	}
	
	public AliasPair addAlias(String value) {
		AliasPair pair = new AliasPair(value);
		aliases.add(pair);
		return pair;
	}
	
	public List getAliases() {
		return aliases;
	}

}
