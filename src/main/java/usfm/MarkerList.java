/*
 * Untyped list of Marker objects; addMarker appends one and returns it so its text can be set.
 */
package usfm;

import java.util.ArrayList;

public class MarkerList extends ArrayList {
	public Marker addMarker(String name) {
		Marker marker = new Marker(name);
		add(marker);
		return marker;
	}
}
