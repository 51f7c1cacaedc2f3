/*
 * Holds a title and a body with a visibility flag. The body starts empty and setBody maps null to
 * empty, and new instances start visible.
 */
package app.audio;

public class StringTable {
	private String title, body;
	private boolean visible;
	
	public StringTable() {
		body = "";
		setVisible(true);
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getBody() {
		return body;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean value) {
		this.visible = value;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setBody(String body) {
		this.body = (body == null) ? "" : body;
	}
}
