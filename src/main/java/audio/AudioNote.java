package audio;

/**
 * A note on a range of verses, such as "3-5", whose text is taken from those verses.
 */
public class AudioNote {
	private String verses;
	private String text;

	public String getVerses() {
		return verses;
	}

	/**
	 * The range is kept as text such as "3-5"; nothing here checks or parses it.
	 */
	public void setVerses(String verses) {
		this.verses = verses;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
