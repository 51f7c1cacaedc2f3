package lang;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list of languages, each with its id, its language code and its display name.
 */
public class BaseFragment extends ArrayList<BaseFragment.Language> {

  /**
   * Appends at the end without checking for duplicates and returns the new language.
   */
  public Language add(String id, String code, String name) {
    Language language = new Language(id, code, name);
    add(language);
    return language;
  }

  /**
   * Orders the languages by name, ignoring case; languages without a name go last.
   */
  public void sort() {
    // The list sort is stable, so equal names keep their order. Case is ignored, so "apple" comes
    // before "Banana".
    sort(Comparator.comparing(Language::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
  }

  public static class Language {
    private final String id;
    private final String code;
    private final String name;

    public Language(String id, String code, String name) {
      this.id = id;
      this.code = code;
      this.name = name;
    }

    public String getId() {
      return id;
    }

    public String getCode() {
      return code;
    }

    public String getName() {
      return name;
    }
  }
}
