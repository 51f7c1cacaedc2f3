/*
 * Holds one assistant task's settings and decides whether that task applies to a scripture
 * reference. The matching chain in matchesTask runs in a fixed order: the filter must be active,
 * then matchesBook must pass, then matchesItem must pass, and the reference's level must be among
 * the enabled types. Headings, subheadings and prompts are per-language bundles. Each list setter
 * replaces the whole list with the parsed result of comma-separated text.
 */
package app.assistant;

import app.audio.BundleItem;
import app.audio.SettingList;

import app.html.StringUtils;

import app.scripture.BookCodeUtils;
import app.scripture.Document;
import app.scripture.LookupOptions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AssistantFilter {

  /**
   * Created lazily by getItems and null until then, so hasItems can report false without
   * allocating a list.
   */
  private List items;
  private boolean allowAll;
  private boolean active;
  private final BundleItem headings;
  private final BundleItem subheadings;
  private float scale;
  private String name;
  private final BundleItem prompts = new BundleItem();
  /**
   * Starts as every ReferenceLevel value, so by default matchesTask accepts chapters, single
   * verses and verse ranges alike.
   */
  private EnumSet types;
  private final SettingList builder;
  /**
   * Compared against BookCodeUtils.toCode results in matchesBook; it starts with the two codes
   * added in the constructor.
   */
  private List bookCodes;
  private List includedBooks;
  private List wordFilters;

  public AssistantFilter() {
    allowAll = true;
    active = true;
    headings = new BundleItem();
    subheadings = new BundleItem();
    scale = defaultScale();
    name = "";
    builder = new SettingList();
    types = EnumSet.allOf(ReferenceLevel.class);
    bookCodes = new ArrayList<>();
    bookCodes.add("OT");
    bookCodes.add("NT");
    includedBooks = new ArrayList<>();
    wordFilters = new ArrayList<>();
  }

  public static float defaultScale() {
    return 0.7f;
  }

  /**
   * Trims the text and then splits it on commas. A null argument throws NullPointerException at
   * trim.
   */
  public static List parseList(String s) {
    return StringUtils.split(s.trim(), ',', true);
  }

  public EnumSet getTypes() {
    return types;
  }

  public List getWordFilters() {
    return wordFilters;
  }

  public List getBookCodes() {
    return bookCodes;
  }
  
  public List getIncludedBooks() {
    return includedBooks;
  }

  public List getItems() {
    if (items == null) {
      items = new ArrayList();
    }
    return items;
  }

  public BundleItem getHeadings() {
    return headings;
  }

  public String getName() {
    return name;
  }

  public float getScale() {
    return scale;
  }

  public BundleItem getSubheadings() {
    return subheadings;
  }

  public boolean hasItems() {
    return (items != null) &&
           !items.isEmpty();
  }

  /**
   * With allowAll set, this returns true without scanning. Otherwise it returns true only if some
   * item, cast to Document, has exactly this book code; with no items it returns false.
   */
  public boolean matchesItem(String bookCode) {
    boolean result = isAllowAll();
    if (!result) {
      for (Document item : (List<Document>)getItems()) {
        if (item.getBookCode().equals(bookCode)) {
          return true;
        }
      }
    }
    return result;
  }

  /**
   * A null or empty name gives false. Otherwise an exact entry in includedBooks wins. If there is
   * none, a name listed in wordFilters gives false. Any other name is converted with
   * BookCodeUtils.toCode, and that code must be in bookCodes.
   */
  public boolean matchesBook(String bookName) {
    boolean result;
    if (StringUtils.isNotEmpty(bookName)) {
      result = getIncludedBooks().contains(bookName);
      // Names listed in the word filters are never matched by book code
      if (!result && !getWordFilters().contains(bookName)) {
        String bookCode = BookCodeUtils.toCode(bookName);
        result = getBookCodes().contains(bookCode);
      }
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * The && chain short-circuits, so an inactive filter never reaches the book or item lookups.
   */
  public boolean matchesReference(LookupOptions reference) {
    return isActive() &&
           matchesBook(reference.getBookName()) &&
           matchesItem(reference.getBookCode());
  }

  public boolean matchesTask(LookupOptions reference, ReferenceLevel level) {
    return matchesReference(reference) &&
           getTypes().contains(level);
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAllowAll() {
    return allowAll;
  }

  public void setActive(boolean value) {
    this.active = value;
  }

  public void setWordFilters(String value) {
    this.wordFilters = parseList(value);
  }

  public void setBookCodes(String text) {
    bookCodes = parseList(text);
  }

  public void setIncludedBooks(String text) {
    includedBooks = parseList(text);
  }

  /** The task's prompt, per language */
  public BundleItem getPrompts() {
    return prompts;
  }

  public void setPrompt(String value) {
    prompts.putEntry(BundleItem.defaultName, value);
  }

  public void setName(String name) {
    this.name = name;
  }
}
