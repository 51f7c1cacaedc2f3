/*
 * A named marker with optional text; the text stays null until setText is called.
 */
package usfm;

public class Marker {
	private String text;
	private final String name;

	public Marker(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
