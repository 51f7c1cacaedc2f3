/*
 * Splits one raw alias string into a name and an alias, or uses the whole string for both when it
 * is not split.
 */
package app.audio;

import app.html.StringUtils;
import java.util.List;

public class AliasPair {
	private String name, alias;
	
	public AliasPair(String value) {
		
		// A leading pipe turns splitting off, so "|x" keeps "|x" for both; "a|b" gives name a and
		// alias b, and if splitBy yields one piece the alias stays null.
		if (value.contains("|") && !value.startsWith("|")) {
			
			List pieces = StringUtils.splitBy(value, '|');
			name = ((String)pieces.get(0)).trim();
			if (pieces.size() > 1) {
				alias = ((String)pieces.get(1)).trim();
			}
			
		} else {
			
			name = value;
			alias = value;
			
		}
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getName() {
		return name;
	}
}
