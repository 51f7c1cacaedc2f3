/*
 * Pairs a primary and a secondary IconSpec, created once and never replaced, with a label and a
 * scale; reset clears both specs in place and sets the scale to 0 and the label to empty.
 */
package app.audio;

public class ImageSet {
	private final IconSpec primary, secondary;
	private String label;
	private double scale;
	
	public ImageSet() {
		primary = new IconSpec();
		secondary = new IconSpec();
		reset();
	}
	
	public void reset() {
		primary.reset();
		secondary.reset();
		scale = 0.0;
		label = "";
	}
	
	public IconSpec getSecondary() {
		return secondary;
	}
	
	public IconSpec getPrimary() {
		return primary;
	}
	
	public void setLabel(String value) {
		this.label = value;
	}
	
	public void setScale(double value) {
		this.scale = value;
	}
}
