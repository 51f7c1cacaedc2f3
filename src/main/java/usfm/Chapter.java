/*
 * One chapter: its number and its markers in order, which UsfmConverter turns into lines.
 */
package usfm;

public class Chapter {
	private final MarkerList elements;
	private final int number;

	public Chapter(int number) {
		this.number = number;
		elements = new MarkerList();
	}
	
	public int getNumber() {
		return number;
	}
	
	public MarkerList getElements() {
		return elements;
	}
	
	/**
	 * A number of 0 or below means no chapter line is written.
	 */
	public boolean hasNumber() {
		return number > 0;
	}
}
