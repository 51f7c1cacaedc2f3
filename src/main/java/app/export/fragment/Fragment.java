package app.export.fragment;

/**
 * One piece of text to align with audio, under its key (a verse, a phrase label or a heading).
 */
public class Fragment {
  private final String key;
  private String text;

  public Fragment(String key, String text) {
    this.key = key;
    // The key is fixed at construction; setText may replace the text later.
    this.text = text;
  }

  public String getKey() {
    return key;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
