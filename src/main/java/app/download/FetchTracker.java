package app.download;

import app.scripture.BookDocument;
import app.scripture.Document;

import android.content.SharedPreferences;

/**
 * Remembers the file names the audio URL service gave for chapters, keyed
 * "fetched-file:collection|book|chapter" in the app preferences, so they survive a restart.
 */
public class FetchTracker
{
  private final SharedPreferences preferences;
  private SharedPreferences.Editor editor;

  public FetchTracker(SharedPreferences preferences)
  {
    this.preferences = preferences;
  }

  public void addFileName(Document document, BookDocument book, int chapter, String fileName)
  {
    // One editor collects every name until save(), so several additions are written in a single
    // apply.
    if (editor == null) {
      editor = preferences.edit();
    }
    // Example: collection ABC, book GEN and chapter 3 give the key "fetched-file:ABC|GEN|3".
    editor.putString("fetched-file:" + document.getBookCode() + "|" + book.getBookCode() + "|" + chapter, fileName);
  }

  /**
   * Writes the names added since the last save.
   */
  public void save()
  {
    if (editor != null) {
      // apply() writes in the background. Dropping the editor makes the next addition start a new
      // one.
      editor.apply();
      editor = null;
    }
  }
}
