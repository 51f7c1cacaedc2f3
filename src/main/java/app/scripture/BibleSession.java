/*
 * Keeps the reader's whole library session: the ordered list of loaded books, an upper-cased
 * book-code index over them, the books picked for each pane, the current chapter and section, and
 * several stores that are created on first use. Navigation methods take a book, chapter and
 * section and return a Binding for the next, previous or tab-shifted position, loading a chapter's
 * section list on demand and caching it on the chapter. Settings are looked up chapter first, then
 * book, then app. Other methods format references, build share links and assistant prompts, and
 * fill the settings screen. Any change to the book list must be followed by a rebuild of the code
 * index, which is what addBook, removeBook and rebuildBookIndex do.
 */
package app.scripture;

import app.assistant.AssistantContext;
import app.assistant.AssistantFilter;
import app.audio.AttributeList;
import app.audio.BundleEntry;
import app.audio.BundleItem;
import app.audio.MediaItem;
import app.audio.MediaProcessor;
import app.audio.PageState;
import app.audio.ProcessContext;
import app.audio.ProcessResult;
import app.audio.SettingList;
import app.contents.ContentsContext;
import app.field.FieldList;
import app.field.FieldType;
import app.field.StyleRule;
import app.html.AnalyticsInfo;
import app.html.AnalyticsInfoBuilder;
import app.html.StringUtils;
import app.settings.AppConfig;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.settings2.DocumentState;
import app.settings2.FontScope;
import app.settings2.FontSettings;
import app.settings2.MediaDisplayMode;
import app.settings2.Note;
import app.settings2.NotificationState;
import app.settings2.PageSequence;
import app.settings2.TabSetup;
import app.settings2.SectionRole;
import app.settings2.SettingsHolder;
import app.settings2.ThemeColors;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import app.xml.export.LayoutMode;
import quiz.Quiz;
import playback.MediaQueue;
import playback.RepeatMode;
import bookmarks.BookmarkStore;
import annotations.HighlightSet;
import annotations.PaneStore;
import app.resource.StudyNoteSet;
import app.resource.StudyNoteType;
import app.radio.RadioStationList;
import app.config.ColorScheme;
import app.config.ColorValue;
import app.config.ThemeColor;
import app.deeplink.BranchFeature;
import app.deeplink.LinkData;
import app.deeplink.LinkType;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.ai.Messages;

/**
 * getApp returns the SettingsHolder built in the constructor, so the base class reads app settings
 * through this same holder.
 */
public class BibleSession extends ProjectSettingsBase {
  /**
   * Only clearCaches writes this field, where it is reset to false.
   */
  private boolean dirty;
  private boolean loading;
  private PaneStore paneStore;
  private HighlightSet highlights;
  private MediaQueue mediaQueue;
  /**
   * Selected books by pane: index 0 is the primary pane and index 1 the second. It stays null
   * until getSelectedBooks creates it, and clearBooks and clearCaches set it back to null.
   */
  private List selectedBooks;
  /**
   * Set through setCurrentChapter, which replaces a hidden chapter with the matching chapter from
   * a book group.
   */
  private BookDocument currentChapter;
  private Chapter currentSection;
  private String filterText;
  private PageSequence displayPages;
  /**
   * Null until clearPendingSections first runs. hasPendingSections treats null and an empty list
   * alike.
   */
  private List pendingSections;
  private AssistantContext promptBuilder;
  private StudyNoteSet studyNotes;
  private RadioStationList radioStations;
  private NotificationState notificationState;
  /**
   * The page state passed in by the host. clearCaches sets it back to null.
   */
  private PageState document = null;
  private BookmarkStore bookmarkStore = null;
  /**
   * A non-empty id means a verse is selected (see isVerseSelected). resetHighlights sets it back
   * to null.
   */
  private String selectedVerseId;

  private final SettingsHolder settings;
  /**
   * The list order matters: getFirstBook, applyLayoutChoice's fallbacks and renumberBookCodes all
   * rely on position.
   */
  private final List<Document> books;
  /**
   * A cache from upper-cased book code to book. It can lag behind the list, for example after
   * renumberBookCodes clears it, so lookupBook falls back to scanning the list.
   */
  private final Map booksByCode;
  private final ContentsContext contentsContext;

  /**
   * The final fields are assigned before clearCaches runs. clearCaches resets this.settings and
   * clears books and booksByCode, so calling it earlier would dereference null fields.
   */
  public BibleSession(AppConfig config) {
    this.settings = new SettingsHolder(config);
    this.books = new ArrayList();
    this.booksByCode = new HashMap();
    this.contentsContext = new ContentsContext();
    this.clearCaches();
  }

  /**
   * Null slots are skipped. Once any non-null book is found unrestricted, the result stays false,
   * because the !result test keeps sending later slots to the false branch. Example: [restricted,
   * null, unrestricted] gives true, then true (skipped), then false. An array of only nulls
   * returns true.
   */
  private boolean areAllRestricted(Document[] bookArray) {
      boolean result = true;

      for(Document book : bookArray) {
         if (book != null) {
            if (!result || !this.isLayoutRestricted(book)) {
               result = false;
            } else {
               result = true;
            }
         }
      }

      return result;
   }

  /**
   * A null book counts as unrestricted, so mixing null slots into an array never makes it
   * "restricted".
   */
  private boolean isLayoutRestricted(Document book) {
      return book != null && book.getSettings().isTrue("bc-layout-restricted");
   }

  /**
   * Adds each UTF-16 char of the text as a one-character string. The set drops repeats, so "1 1"
   * adds only "1" and " ".
   */
  private void addCharsToSet(String text, Set letterSet) {
      int i = 0;

      for(int length = text.length(); i < length; ++i) {
         letterSet.add(text.substring(i, i + 1));
      }

   }

  /**
   * Builds the key prefix used for per-chapter resources. With a book coded C01 and a chapter
   * coded MAT, the result is "C01-MAT-". If that chapter is hidden with language "en", the result
   * is "C01-MAT-en-". With only a book it is "C01-", and with no book it is "".
   */
  public static String buildKeyPrefix(Document book, BookDocument chapter) {
      String result;
      if (book != null && chapter != null) {
         result = book.getBookCode() + "-" + chapter.getBookCode() + "-";
         if (chapter.isHidden()) {
            result = result + chapter.getLanguageCode() + "-";
         }
      } else if (book != null) {
         result = book.getBookCode() + "-";
      } else {
         result = "";
      }

      return result;
   }

  /**
   * For "all", each non-empty notice is appended, with a blank line before it whenever the builder
   * already holds text. This is also true across calls, so resolveVariable can collect notices
   * from several books into one block. The single-type modes append without any separator. An
   * unrecognised mediaType appends nothing.
   */
  private void appendCopyright(StringBuilder out, Document book, String mediaType) {
      AttributeList variables = book.getVariables();
      String text = variables.getValueByName("copyright-text");
      String audio = variables.getValueByName("copyright-audio");
      String images = variables.getValueByName("copyright-images");
      if (mediaType.equals("all")) {
         if (StringUtils.hasText(text)) {
            if (out.length() > 0) {
               out.append("\n\n");
            }

            out.append(text);
         }

         if (StringUtils.hasText(audio)) {
            if (out.length() > 0) {
               out.append("\n\n");
            }

            out.append(audio);
         }

         if (StringUtils.hasText(images)) {
            if (out.length() > 0) {
               out.append("\n\n");
            }

            out.append(images);
         }
      } else if (mediaType.equals("text")) {
         if (StringUtils.hasText(text)) {
            out.append(text);
         }
      } else if (mediaType.equals("audio")) {
         if (StringUtils.hasText(audio)) {
            out.append(audio);
         }
      } else if (mediaType.equals("images")) {
         if (StringUtils.hasText(images)) {
            out.append(images);
         }
      }

   }

  /**
   * Merges in argument order and keeps the first time each book appears. Books are compared by
   * identity, not equals. Null entries are dropped, including the leading null that
   * getBooksForLayoutAt adds for pane 2 and up.
   */
  private static List mergeUniqueBooks(List... bookLists) {
      IdentityHashMap seen = new IdentityHashMap();
      List results = new ArrayList();
      List[] lists = bookLists;
      int count = bookLists.length;

      for(int i = 0; i < count; ++i) {
         List bookList = lists[i];

         for(Object o : bookList) {
            Document book = (Document)o;
            if (book != null && !seen.containsKey(book)) {
               seen.put(book, Boolean.TRUE);
               results.add(book);
            }
         }
      }

      return results;
   }

  /**
   * Turns em dashes and en dashes into HTML numeric entities. formatReferenceFull applies this to
   * the chapter-range separator when appendBookName is true.
   */
  private String escapeDashes(String text) {
      return text.replace("\u2014", "&#8212;").replace("\u2013", "&#8211;");
   }

  /**
   * Compares by reference, so a null target counts the null slots.
   */
  private int countOccurrences(Document[] bookArray, Document target) {
      int count = 0;

      for(Document book : bookArray) {
         if (target == book) {
            ++count;
         }
      }

      return count;
   }

  /**
   * Tries codes from the next position onward and moves up until hasBookCode, which ignores case,
   * finds no clash. With three books it starts at bn = 4; if that code is taken it moves to 5, and
   * so on.
   */
  private String nextFreeBookCode() {
      int bn = this.books.size() + 1;

      String code;
      for(code = "C" + StringUtils.padNumber(bn, 2); this.hasBookCode(code); code = "C" + StringUtils.padNumber(bn, 2)) {
         ++bn;
      }

      return code;
   }

  /**
   * Books whose "bc-allow-verse-of-the-day" setting is true, in library order.
   */
  private List getVerseOfDayBooks() {
      List result = new ArrayList();

      for(Object o : this.getBooks()) {
         Document book = (Document)o;
         if (book.getSettings().isTrue("bc-allow-verse-of-the-day")) {
            result.add(book);
         }
      }

      return result;
   }

  /**
   * Checks each slot against the whole array, so the cost is quadratic in the number of slots. Two
   * null slots count as a duplicate, because null == null, so [A, null, null] returns true.
   */
  private boolean hasDuplicates(Document[] bookArray) {
      boolean result = false;

      for(Document book : bookArray) {
         if (countOccurrences(bookArray, book) > 1) {
            result = true;
            break;
         }
      }

      return result;
   }

  /**
   * Returns the first non-null match from any book's findReference, searched in library order.
   * Returns null if no book knows the section.
   */
  private Chapter findSection(Chapter section) {
      Chapter result = null;

      for(Object o : this.getBooks()) {
         Document book = (Document)o;
         result = book.findReference(section);
         if (result != null) {
            break;
         }
      }

      return result;
   }

  /**
   * Builds the list of localized reasons shown for notifications. Verse of the day counts only
   * when the scripture-app flag is set. Daily reminders and push messaging are checked separately,
   * so between zero and three entries are returned, in that order.
   */
  @Override
  public List getItemList() {
      List notifications = new ArrayList();
      SettingList appSettings = this.getApp().getSettings();
      if (appSettings.isTrue("verse-of-the-day") && this.getSettings().isScriptureApp()) {
         notifications.add(ProjectSettingsBase.localizeKey("Notification_Reason_Verse_Of_The_Day"));
      }

      if (appSettings.isTrue("daily-reminder")) {
         notifications.add(ProjectSettingsBase.localizeKey("Notification_Reason_Daily_Reminders"));
      }

      if (this.getSettings().getPageSettings().usesFirebaseMessaging()) {
         notifications.add(ProjectSettingsBase.localizeKey("Notification_Reason_Push_Notifications"));
      }

      return notifications;
   }

  public Chapter getCurrentSection() {
      return this.currentSection;
   }

  /**
   * Reapplies the book selection saved for the current layout mode.
   */
  public void reapplyPaneSelection() {
      // getOrCreateForLayout supplies a state even when none was saved yet. applyLayoutChoice then
      // fills in fallback books when that state names none.
      SettingsHolder settings = this.getSettings();
      LayoutMode layoutMode = settings.getLayoutMode();
      DocumentState desired = settings.getLayoutSettings().getOrCreateForLayout(layoutMode);
      this.applyLayoutChoice(desired);
  }

  /**
   * Falls back to the current chapter's introduction only when no section is set. Returns null
   * when there is neither a section nor an introduction.
   */
  public Chapter getCurrentSectionOrDefault() {
      Chapter result = this.getCurrentSection();
      if (result == null) {
         BookDocument chapter = this.getCurrentChapter();
         if (chapter != null && chapter.hasIntroduction()) {
            result = chapter.getIntroductionSection();
         }
      }

      return result;
   }

  public void clearPendingSections() {
      this.pendingSections = new ArrayList();
   }

  public HighlightSet getHighlights() {
      if (this.highlights == null) {
         this.highlights = new HighlightSet();
      }

      return this.highlights;
   }

  /**
   * Out-of-range indexes and a null sequence both give null instead of throwing.
   */
  public TabSetup getDisplayPageAt(int index) {
      TabSetup result = null;
      if (this.displayPages != null && index >= 0 && index < this.displayPages.size()) {
         result = (TabSetup)this.displayPages.get(index);
      }

      return result;
   }

  /**
   * Returns false before the chapter is touched when no filters exist, so a null chapter is only a
   * problem when filters are present. Dirty chapters and quiz chapters never match. Otherwise the
   * result is true at the first filter whose matchesReference accepts the book code, the chapter's
   * code and chapter 1. The while(true) loop is just an indexed scan that stops at the first
   * match.
   */
  public boolean matchesRules(Document book, BookDocument currentChapter) {
      boolean result = false;
      if (!this.getPromptBuilder().hasFilters() || currentChapter.isDirty() || currentChapter.isQuiz()) {
         return result;
      }

      ArrayList filters = this.getPromptBuilder().getFilters();
      int size = filters.size();
      int i = 0;

      while(true) {
         if (i < size) {
            Object o = filters.get(i);
            ++i;
            AssistantFilter filter = (AssistantFilter)o;
            if (!filter.matchesReference(new LookupOptions(book.getBookCode(), currentChapter.getBookCode(), 1))) {
               continue;
            }

            result = true;
            break;
         }

         break;
      }

      return result;
   }

  public String getFilterText() {
      return this.filterText;
   }

  /**
   * The project option is the default. A chapter glossary value of "yes" or "no" overrides it, and
   * any other value, or none, keeps the default.
   */
  public boolean shouldGotoNextChapter(BookDocument chapter) {
      boolean result = this.getSettings().hasOption("audio-goto-next-chapter");
      if (chapter != null) {
         String gtn = chapter.getGlossary().getString("audio-goto-next-chapter");
         if (gtn != null) {
            if (gtn.equals("yes")) {
               result = true;
            } else if (gtn.equals("no")) {
               result = false;
            }
         }
      }

      return result;
   }

  /**
   * At the last section, with swiping between books on, playback continues only if
   * "audio-goto-next-book" is set. Otherwise it stops at the end of the page, even when
   * "audio-goto-next-chapter" is set. Before the last section, or without book swiping, the
   * per-chapter rule from shouldGotoNextChapter decides.
   */
  public RepeatMode getRepeatMode(BookDocument currentChapter, Chapter section) {
      RepeatMode result = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
      if (this.isLastSectionInChapter(currentChapter, section) && this.getSettings().hasOption("book-swipe-between-books")) {
         if (this.getSettings().hasOption("audio-goto-next-book")) {
            result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
         }
      } else if (this.shouldGotoNextChapter(currentChapter)) {
         result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
      }

      return result;
   }

  public boolean isAutoAdvanceEnabled(BookDocument chapter) {
      return this.shouldGotoNextChapter(chapter);
   }

  /**
   * Returns "" unless the link feature is initialized, the reference is valid, its key has text
   * and a branch-link domain with a URL exists. The key's "|" separators become "/", so a key
   * "a|b|c" is appended as "?ref=a/b/c".
   */
  public String buildShareLink(LookupOptions reference) {
      String result = "";
      BranchFeature feature = this.getSettings().getSessionStore();
      if (feature.isInitialized() && reference != null && reference.isValid()) {
         String referenceKey = reference.getReferenceKey();
         if (StringUtils.hasText(referenceKey)) {
            LinkData domain = feature.getLinks().findLinkByType(LinkType.BRANCH_LINK_DOMAIN);
            if (domain != null) {
               result = domain.getUrl();
            }

            if (StringUtils.hasText(result)) {
               result = result + "?ref=" + referenceKey.replace("|", "/");
            }
         }
      }

      return result;
   }

  /**
   * Scans the list, not the code index, so it still works after the index has been cleared.
   * Matching ignores case. A blank code returns false.
   */
  public boolean hasBookCode(String bookCode) {
      boolean result = false;
      if (StringUtils.hasText(bookCode)) {
         Iterator iterator = this.books.iterator();

         while(iterator.hasNext()) {
            Document book = (Document)iterator.next();
            if (book.getBookCode().equalsIgnoreCase(bookCode)) {
               result = true;
               break;
            }
         }
      }

      return result;
   }

  @Override
  public AnalyticsInfo getFeatures() {
      // Starts from the base features and adds the Bloom and WebM flags on top. hasWebmAudio walks
      // every media item, so this call can be costly.
      AnalyticsInfo base = super.getFeatures();
      AnalyticsInfoBuilder builder = new AnalyticsInfoBuilder();
      builder.add(base);
      if (this.hasBloomChapters()) {
         builder.addFeature(21, "Bloom Player");
      }

      if (this.hasWebmAudio()) {
         builder.addFeature(16, "WebM Audio");
      }

      return builder.build();
   }

  /**
   * Collects the elements whose current verse falls in [from, to]. Elements before the first "v"
   * marker count as verse 1. The verse number is the leading digits of the marker's text, so
   * "12-13" gives 12. Text that does not start with digits makes parseInt throw
   * NumberFormatException.
   */
  public ElementList extractVerseRange(Chapter section, int from, int to) {
      ElementList result = new ElementList();
      ArrayList elements = section.getElements();
      int verse = 1;
      Element prevElement = null;
      int i = 0;

      for(int size = elements.size(); i < size; ++i) {
         Object o = elements.get(i);
         Element element = (Element)o;
         if (element.getType().equals("v")) {
            int verseNumber = 0;
            verseNumber = Integer.parseInt(StringUtils.valueOrDefault(element.getText(), verseNumber).replaceAll("(?s)^\\s*(\\d+).*$", "$1"));
            verse = verseNumber;
         }

         // When the first element in range is reached, a valueless paragraph, poetry or list
         // marker just before it is added too, so the range keeps its paragraph opening. Example
         // for 3 to 4: [p, v3, t, v4, t, v5, t] gives [p, v3, t, v4, t].
         if (verse >= from && verse <= to) {
            if (prevElement != null && result.isEmpty() && !prevElement.hasValue()) {
               UsfmMarker markdef = (UsfmMarker)this.getSettings().getMarkerMap().get(prevElement.getType());
               AbstractCollection categories = UsfmMarker.categoriesOf(markdef);
               if (categories.contains(MarkerTag.PARAGRAPH) || categories.contains(MarkerTag.POETRY) || categories.contains(MarkerTag.LIST)) {
                  result.add(prevElement);
               }
            }

            result.add(element);
         }

         prevElement = element;
      }

      return result;
   }

  /**
   * The chapter glossary overrides the project default. Its key is "show-border-intro" for a
   * flagged section and "show-border" otherwise. "yes" or "true" forces the border on, "no" or
   * "false" forces it off, and any other text keeps the default.
   */
  public boolean shouldShowBorder(BookDocument chapter, Chapter section) {
      boolean result = this.isShowBorder();
      if (chapter != null) {
         String key = section != null && section.isFlagged() ? "show-border-intro" : "show-border";
         String value = chapter.getGlossary().getString(key);
         if (StringUtils.hasText(value)) {
            if (!value.equals("yes") && !value.equals("true")) {
               if (value.equals("no") || value.equals("false")) {
                  result = false;
               }
            } else {
               result = true;
            }
         }
      }

      return result;
   }

  /**
   * The first level that has the setting wins, even if its value is empty. Example: a chapter that
   * sets the name to "" returns "", even when the book has a value. If neither the chapter nor the
   * book has it, the app settings are read without a presence check.
   */
  public String resolveSetting(Document book, BookDocument chapter, String name) {
      String result = null;
      if (chapter != null && chapter.getGlossary().hasSetting(name)) {
         result = chapter.getGlossary().getString(name);
      } else if (book != null && book.getSettings().hasSetting(name)) {
         result = book.getSettings().getString(name);
      } else {
         result = this.getSettings().getSettings().getString(name);
      }

      return result;
   }

  public boolean shouldShowBorderFor(Binding binding) {
      return this.shouldShowBorder(binding.getBook(), binding.getChapter());
   }

  /**
   * The active book's first entry, or null when there is no active book.
   */
  public BookDocument getActiveChapter() {
      BookDocument result = null;
      Document book = this.getActiveBook();
      if (book != null) {
         result = book.getFirstEntry();
      }

      return result;
   }

  public boolean isDirty() {
      return this.dirty;
   }

  public boolean isLoading() {
      return this.loading;
   }

  public void setLoading(boolean loading) {
      this.loading = loading;
   }

  /**
   * The library counts as loaded once it holds books.
   */
  public boolean isLoaded() {
      return this.hasBooks();
   }

  /**
   * Drops the books and everything that points into them: the index, the pane selection and the
   * current chapter and section. Settings and stores are kept, unlike clearCaches.
   */
  public void clearBooks() {
      // Clearing the code index together with the list keeps lookupBook from returning books that
      // were removed.
      this.books.clear();
      this.booksByCode.clear();
      this.selectedBooks = null;
      this.currentChapter = null;
      this.currentSection = null;
   }

  /**
   * The first book whose name (see Document.getEntryName) equals the given one, or null.
   */
  public Document findBook(String name) {
      for(Object o : this.books) {
         Document book = (Document)o;
         if (book.getEntryName().equals(name)) {
            return book;
         }
      }

      return null;
   }

  /**
   * The base class's result is discarded. Books are visited in library order, and the first result
   * other than CONTINUE stops the walk and is returned. With no books the result is CONTINUE.
   */
  @Override
  public ProcessResult runProcessors(MediaProcessor processor, ProcessContext context) {
      super.runProcessors(processor, context);
      ProcessResult result = ProcessResult.CONTINUE;

      for(Object o : this.getBooks()) {
         Document book = (Document)o;
         result = book.visitEntries(processor, context);
         if (result != ProcessResult.CONTINUE) {
            break;
         }
      }

      return result;
   }

  public Document getFirstBook() {
      Document result = null;
      if (!this.books.isEmpty()) {
         result = (Document)this.books.get(0);
      }

      return result;
   }

  /**
   * Reads the field directly, so asking does not create a HighlightSet.
   */
  public boolean hasHighlights() {
      return this.highlights != null && this.highlights.getActive() != null;
   }

  /**
   * addBook indexes the new book, because nextFreeBookCode always returns a code.
   */
  public Document addBookWithNewCode() {
      return this.addBook(this.nextFreeBookCode());
   }

  /**
   * Returns the first book in library order that has an entry with this name, or null.
   */
  public Document findBookByAbbreviation(String abbreviation) {
      Document result = null;
      Iterator iterator = this.books.iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         if (book.hasEntry(abbreviation)) {
            result = book;
            break;
         }
      }

      return result;
   }

  /**
   * Compares by reference against the last entry of the section list. Getting that list may load
   * and cache it on the chapter. Returns false for a null chapter or an empty list.
   */
  public boolean isLastSectionInChapter(BookDocument currentChapter, Chapter section) {
      boolean result = false;
      List sections = this.getSectionsForChapter(currentChapter);
      if (sections != null && !sections.isEmpty()) {
         Chapter lastSection = (Chapter)sections.get(sections.size() - 1);
         result = section == lastSection;
      }

      return result;
   }

  /**
   * A book without a code goes into the list but not into the index. Index keys are upper-cased to
   * match lookupBook.
   */
  public Document addBook(String bookCode) {
      Document document = new Document(bookCode, this.getSettings().getBuilderType());
      this.books.add(document);
      if (document.hasBookCode()) {
         this.booksByCode.put(document.getBookCode().toUpperCase(), document);
      }

      return document;
   }

  public BookmarkStore getBookmarkStore() {
      if (this.bookmarkStore == null) {
         this.bookmarkStore = new BookmarkStore();
      }

      return this.bookmarkStore;
   }

  /**
   * The labelled-free double break stops both loops at the first Bloom player chapter.
   */
  public boolean hasBloomChapters() {
      boolean result = false;
      Iterator iterator = this.books.iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         ArrayList chapters = book.getEntries();
         int i = 0;

         for(int size = chapters.size(); i < size; ++i) {
            Object o = chapters.get(i);
            BookDocument chapter = (BookDocument)o;
            if (chapter.isBloomPlayer()) {
               result = true;
               break;
            }
         }

         if (result) {
            break;
         }
      }

      return result;
   }

  /**
   * Uses the task's prompt in the interface language. buildMessages explains the placeholders.
   */
  public Messages buildReferenceMessages(AssistantFilter filter, LookupOptions reference) {
      return this.buildMessages(filter, reference, this.getSettings().getPrefs().getLanguage());
   }

  /**
   * A flagged (introduction) section moves to the chapter's first section. Otherwise the section
   * after this one is used. A section missing from the list has indexOf -1, which also leads to
   * the first section. When the chapter has no later section, the book's next entry is loaded and
   * its lead section returned. Returns null for a null section or at the end of the book.
   */
  public Binding getNextSection(Document book, BookDocument currentChapter, Chapter currentSection) {
      Binding result = null;
      if (currentSection != null) {
         Chapter nextSection = null;
         List sections = this.getSectionsForChapter(currentChapter);
         if (sections != null) {
            if (currentSection.isFlagged()) {
               if (!sections.isEmpty()) {
                  nextSection = (Chapter)sections.get(0);
               }
            } else {
               int index = sections.indexOf(currentSection);
               if (index < sections.size() - 1) {
                  nextSection = (Chapter)sections.get(index + 1);
               }
            }

            if (nextSection != null) {
               result = new Binding(book, currentChapter, nextSection);
            }
         }

         if (result == null) {
            BookDocument nextChapter = book.getNextEntry(currentChapter);
            if (nextChapter != null) {
               this.loadChapterVerses(nextChapter);
               Chapter chapter = nextChapter.getLeadChapter();
               result = new Binding(book, nextChapter, chapter);
            }
         }
      }

      return result;
   }

  /**
   * Rebuilds the whole index from the list. Null books and books without codes are skipped. Call
   * this after codes change, or lookupBook has to scan the list instead.
   */
  public void rebuildBookIndex() {
      this.booksByCode.clear();
      Iterator iterator = this.books.iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         if (book != null && book.hasBookCode()) {
            this.booksByCode.put(book.getBookCode().toUpperCase(), book);
         }
      }

   }

  @Override
  protected String resolveVariable(String text) {
      String result = super.resolveVariable(text);
      if (text.startsWith("copyright")) {
         Pattern pattern = Pattern.compile("copyright-(\\w*)(?::(.*))?");
         Matcher matcher = pattern.matcher(text);
         if (matcher.find()) {
            String mediaType = matcher.group(1);
            String bookCode = matcher.group(2);
            if (StringUtils.hasText(mediaType)) {
               StringBuilder out = new StringBuilder();
               if (StringUtils.hasText(bookCode)) {
                  // BibleSession.this is the same object as this here, because the method is not
                  // inside an inner class.
                  Document book = BibleSession.this.findBookByCode(bookCode);
                  if (book != null) {
                     this.appendCopyright(out, book, mediaType);
                  }
               } else {
                  for(Object o : BibleSession.this.getBooks()) {
                     Document book = (Document)o;
                     this.appendCopyright(out, book, mediaType);
                  }
               }

               result = out.toString();
            }
         }

         return result;
      } else {
         return result;
      }
   }

  /**
   * With a reference, %reference% becomes "%book% %chapter%:%verses%", and the chapter is found in
   * the active book (which must not be null) by the reference's book code. Without a reference,
   * the current chapter and section offset are used, and %reference% shrinks to "%book% %chapter%"
   * or "%book%". If there is no current chapter, %reference% is left in place.
   */
  public Messages buildMessages(AssistantFilter filter, LookupOptions reference, String key) {
      String verses = null;
      String prompt = this.getPromptBuilder().buildPrompt(filter, key);
      BookDocument chapter = null;
      int section = 0;
      if (reference != null) {
         verses = reference.hasVerses() ? reference.getVerses() : "";
         chapter = this.getActiveBook().findEntry(reference.getBookCode());
         section = reference.getChapter();
         prompt = prompt.replace("%reference%", "%book% %chapter%:%verses%");
      } else {
         verses = "";
         chapter = this.getCurrentChapter();
         if (this.getCurrentSection() != null) {
            section = this.getCurrentSection().getOffset();
         }

         if (chapter != null) {
            if (section > 0) {
               prompt = prompt.replace("%reference%", "%book% %chapter%");
            } else {
               prompt = prompt.replace("%reference%", "%book%");
            }
         }
      }

      // %biblical-language% is only filled when a chapter was found. It becomes "Greek" for books
      // BookNames marks as Greek and "Hebrew" otherwise.
      if (chapter != null) {
         prompt = prompt.replace("%book%", BookNames.getBookName(chapter.getBookCode())).replace("%biblical-language%", BookNames.isGreek(chapter.getBookCode()) ? "Greek" : "Hebrew");
      }

      // Example: a reference with chapter 5 and verses "3-12" turns "Explain %reference%" into
      // "Explain <book name> 5:3-12". With no chapter, %chapter% becomes "".
      if (section > 0) {
         prompt = prompt.replace("%chapter%", Integer.toString(section));
      } else {
         prompt = prompt.replace("%chapter%", "");
      }

      prompt = prompt.replace("%verses%", verses);
      Messages result = new Messages();
      // The system prompt is sent only when the provider has no assistant id. The user prompt is
      // always the last message.
      if (!this.getPromptBuilder().getProvider().hasAssistantId()) {
         result.add("system", this.getPromptBuilder().getSystemPrompt());
      }

      result.add("user", prompt);
      return result;
   }

  /**
   * The regex removes every letter and combining mark, so only the other characters remain:
   * digits, spaces and punctuation from chapter names, groups and notes. Example: "1 John" and "2
   * John" give the set {"1", " ", "2"}. The order of the result follows HashSet iteration, so it
   * is unspecified.
   */
  public String buildIndexKey(Document book) {
      StringBuilder value = new StringBuilder();
      Set letterSet = new HashSet();
      ArrayList chapters = book.getEntries();
      int i = 0;

      for(int size = chapters.size(); i < size; ++i) {
         Object o = chapters.get(i);
         BookDocument chapter = (BookDocument)o;
         String letters = chapter.getBookName().replaceAll("[\\p{L}\\p{M}]", "");
         this.addCharsToSet(letters, letterSet);
         letters = chapter.getBookGroup().replaceAll("[\\p{L}\\p{M}]", "");
         this.addCharsToSet(letters, letterSet);

         for(Object o2 : chapter.getNotesList()) {
            String note = (String)o2;
            letters = note.replaceAll("[\\p{L}\\p{M}]", "");
            this.addCharsToSet(letters, letterSet);
         }
      }

      for(Object letter : letterSet) {
         value.append((String)letter);
      }

      return value.toString();
   }

  /**
   * Returns false and changes nothing if the book was not in the list. Otherwise the book's traces
   * are removed in this order: index, pane selection, notes keyed by its code in every layout
   * state, and assistant filters. If the selection then becomes empty while books remain, the
   * saved layout selection is reapplied, and chapter state is refreshed last.
   */
  public boolean removeBook(Document book) {
      boolean result = false;
      if (book != null) {
         result = this.books.remove(book);
         if (result) {
            this.rebuildBookIndex();
            this.getSelectedBooks().remove(book);
            ArrayList states = this.getSettings().getLayoutSettings();
            int i = 0;

            for(int size = states.size(); i < size; ++i) {
               Object o = states.get(i);
               DocumentState state = (DocumentState)o;
               state.removeNotesByKey(book.getBookCode());
            }

            this.getPromptBuilder().getFilters().removeItemFromAll(book);
            if (this.getSelectedBooks().isEmpty() && this.hasBooks()) {
               this.reapplyPaneSelection();
            }

            this.refreshChapters();
         }
      }

      return result;
   }

  /**
   * Switching the mode first means later layout lookups see single pane. The saved single-pane
   * notes are replaced by this one book code before being applied.
   */
  public void selectSingleBook(Document book) {
      this.getSettings().setLayoutMode(LayoutMode.SINGLE_PANE);
      DocumentState configuration = this.getSettings().getLayoutSettings().getOrCreateForLayout(LayoutMode.SINGLE_PANE);
      configuration.getNotes().clear();
      configuration.getNotes().addMainNote(book.getBookCode());
      this.applyLayoutChoice(configuration);
   }

  /**
   * Any book other than the second selected one, including books not selected at all, counts as
   * pane 0.
   */
  public int getPaneIndexOf(Document book) {
      return book == this.getSecondBook() ? 1 : 0;
   }

  /**
   * A hidden chapter is replaced by the first group entry that matches it in any book. If no book
   * has one, the current chapter becomes null.
   */
  public void setCurrentChapter(BookDocument value) {
      this.currentChapter = value != null && value.isHidden() ? this.findMatchingChapter(value) : value;
   }

  public PaneStore getPaneSettings() {
      if (this.paneStore == null) {
         this.paneStore = new PaneStore();
      }

      return this.paneStore;
   }

  /**
   * The app-state key is "tab-index" plus the pane number, so pane 1 is stored under "tab-index1".
   * getTabIndex reads the same key.
   */
  public void setTabIndex(int tab, int index) {
      this.getSettings().getAppState().putInt("tab-index" + tab, index);
   }

  @Override
  protected boolean isShareUsageAllowed() {
      return super.isShareUsageAllowed() || this.hasBloomChapters();
   }

  /**
   * Gives a code to each book that has none. bn follows the book's 1-based position but moves past
   * codes already taken, and that higher value carries on to later books. Example: [C02, uncoded]
   * starts the second book at 2, finds C02 taken and assigns C03. The index is cleared, not
   * updated, so lookupBook scans the list until rebuildBookIndex runs.
   */
  public void renumberBookCodes() {
      int bn = 0;

      for(Object o : this.books) {
         Document book = (Document)o;
         ++bn;
         if (!book.hasBookCode()) {
            String bookCode;
            for(bookCode = "C" + StringUtils.padNumber(bn, 2); this.hasBookCode(bookCode); bookCode = "C" + StringUtils.padNumber(bn, 2)) {
               ++bn;
            }

            book.setBookCode(bookCode);
            this.booksByCode.clear();
         }
      }

   }

  /**
   * A flagged (introduction) section skips the same-chapter search. Otherwise the section before
   * this one is used, and from the first section, or one not in the list, the chapter's
   * introduction is used if it has one. When none of these applies, the book's previous entry is
   * loaded and its last section returned. Returns null for a null section or at the start of the
   * book.
   */
  public Binding getPreviousSection(Document book, BookDocument currentChapter, Chapter currentSection) {
      Binding result = null;
      if (currentSection != null) {
         Chapter prevSection = null;
         BookDocument prevChapter = null;
         if (!currentSection.isFlagged()) {
            List sections = this.getSectionsForChapter(currentChapter);
            if (sections != null) {
               int index = sections.indexOf(currentSection);
               if (index > 0) {
                  prevSection = (Chapter)sections.get(index - 1);
                  result = new Binding(book, currentChapter, prevSection);
               } else if (currentChapter.hasIntroduction()) {
                  prevSection = currentChapter.getIntroductionSection();
                  result = new Binding(book, currentChapter, prevSection);
               }
            }
         }

         if (result == null) {
            prevChapter = book.getPreviousEntry(currentChapter);
            if (prevChapter != null) {
               this.loadChapterVerses(prevChapter);
               prevSection = prevChapter.getLastChapter();
               result = new Binding(book, prevChapter, prevSection);
            }
         }
      }

      return result;
   }

  /**
   * Does nothing if the section is unchanged. While either pane shows a non-zero tab, a section
   * that is neither in the current chapter nor its introduction is looked up across all books, and
   * it can become null. The repeat mode is recomputed for the new section only when the stored
   * preference is REPEAT_SELECTION or REPEAT_OFF_CONTINUE_TO_NEXT_PAGE. The preference's default
   * of -1 is passed to fromValue.
   */
  public void setCurrentSection(Chapter value) {
      if (value != this.currentSection) {
         Chapter introductionSection;
         if (this.getTabIndex(0) > 0 || this.getTabIndex(1) > 0) {
            BookDocument chapter = this.getCurrentChapter();
            if (chapter != null && value != null && !chapter.getChapters().contains(value) && value != chapter.getIntroductionSection()) {
               introductionSection = this.findSection(value);
               value = introductionSection;
            }
         }

         SettingsHolder settings = this.getSettings();
         RepeatMode mode = RepeatMode.fromValue(settings.getPreferences().getInt("repeat-mode", -1));
         if (mode == RepeatMode.REPEAT_SELECTION) {
            settings.setRepeatMode(this.getRepeatMode(this.getCurrentChapter(), value));
         } else if (mode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
            settings.setRepeatMode(this.getRepeatMode(this.getCurrentChapter(), value));
         }

         this.currentSection = value;
      }
   }

  /**
   * Refreshes each chapter and then every chapter in its group. A chapter that belongs to a group
   * can therefore be refreshed once for itself and again for each member of its group. Reassigning
   * chapter inside the inner loop does not affect the outer loop, which is driven by i.
   */
  public void refreshChapters() {
      for(Object o0 : this.getBooks()) {
         Document book = (Document)o0;
         ArrayList chapters = book.getEntries();
         int i = 0;

         for(int size = chapters.size(); i < size; ++i) {
            Object o1 = chapters.get(i);
            BookDocument chapter = (BookDocument)o1;
            chapter.refreshAll();
            ArrayList group = book.findGroup(chapter);
            if (group != null) {
               int j = 0;

               for(int groupSize = group.size(); j < groupSize; ++j) {
                  Object o2 = group.get(j);
                  chapter = (BookDocument)o2;
                  chapter.refreshAll();
               }
            }
         }
      }

   }

  public MediaQueue getMediaQueue() {
      if (this.mediaQueue == null) {
         this.mediaQueue = new MediaQueue();
      }

      return this.mediaQueue;
   }

  public void setDisplayPages(PageSequence sections) {
      this.displayPages = sections;
   }

  /**
   * Walks single pane, then two pane, then verse by verse, and stops at the first mode the active
   * book allows. VERSE_BY_VERSE is returned even if that mode is not allowed either. The active
   * book must not be null.
   */
  public LayoutMode getLayoutMode() {
      LayoutMode result = this.getSettings().getLayoutMode();
      Document book = this.getActiveBook();
      if (!book.allowsLayout(result)) {
         result = LayoutMode.SINGLE_PANE;
         if (!book.allowsLayout(result)) {
            result = LayoutMode.TWO_PANE;
            if (!book.allowsLayout(result)) {
               result = LayoutMode.VERSE_BY_VERSE;
            }
         }
      }

      return result;
   }

  public String formatReference(Document book, LookupOptions reference) {
      return this.formatReferenceWithFlag(book, reference, true);
   }

  public void setFilterText(String bookCode) {
      this.filterText = bookCode;
   }

  public AssistantContext getPromptBuilder() {
      if (this.promptBuilder == null) {
         this.promptBuilder = new AssistantContext();
      }

      return this.promptBuilder;
   }

  public String formatReferenceWithFlag(Document book, LookupOptions reference, boolean includeBookName) {
      // showChapter is fixed to true here, so the chapter's book name is always included on this
      // path.
      return this.formatReferenceFull(book, reference, true, includeBookName);
   }

  public void setDocument(PageState value) {
      this.document = value;
   }

  /**
   * The chapter's own content map is checked first. If it has no such item, the session-wide
   * processors are searched.
   */
  public MediaItem findResource(String name, BookDocument chapter) {
      MediaItem result = null;
      if (chapter != null && chapter.hasContentMap()) {
         result = chapter.getContentMap().findItem(name);
      }

      return (MediaItem)(result != null ? result : this.getProcessors().findItem(name));
   }

  /**
   * showChapter decides whether the chapter's book name leads the text, and appendBookName decides
   * whether the chapter-range separator gets its dashes HTML-escaped. A null book returns "".
   * Numbers go through the book's getStyleValue. Example with the default ":" separator: name
   * "Mark", chapter 3, verses "1-5" gives "Mark 3:1-5". Chapter 0 gives the name followed by the
   * localized introduction title.
   */
  public String formatReferenceFull(Document book, LookupOptions reference, boolean showChapter, boolean appendBookName) {
      String bookName = "";
      if (book != null) {
         BookDocument chapter = book.findEntry(reference.getBookCode());
         String chapterText = chapter != null ? chapter.getBookName() : reference.getBookCode();
         if (showChapter) {
            bookName = chapterText;
         }

         // With the default style set and a non-blank name, the name is padded on both sides, and
         // right-to-left marks (U+200F) go before the separator and before each "-" and list
         // separator in the verses. This keeps the punctuation in order in right-to-left text.
         boolean letterSpacing = book.isDefaultStyleSet() && !StringUtils.isBlank(chapterText);
         String separator = book.getSettings().getString("ref-chapter-verse-separator");
         if (StringUtils.isEmpty(separator)) {
            separator = ":";
         }

         String chapterIndex;
         if (reference.getChapter() > 0) {
            chapterIndex = book.getStyleValue(chapter, Integer.toString(reference.getChapter()));
            if (StringUtils.hasText(bookName)) {
               if (letterSpacing) {
                  bookName = " " + bookName + " ";
               } else {
                  bookName = bookName + " ";
               }
            }

            bookName = bookName + chapterIndex;
         } else if (reference.getChapter() == 0) {
            if (StringUtils.hasText(bookName)) {
               bookName = bookName + " ";
            }

            bookName = bookName + ProjectSettingsBase.localizeKey("Chapter_Introduction_Title");
         }

         if (reference.hasVerses()) {
            String refVerses = book.getStyleValue(chapter, reference.getVerses());
            if (StringUtils.hasText(refVerses)) {
               // chapterIndex is reused here to hold the verse-list separator, which defaults to
               // ",". Every comma in the verse text is replaced with it.
               chapterIndex = book.getSettings().getString("ref-verse-list-separator");
               if (StringUtils.isEmpty(chapterIndex)) {
                  chapterIndex = ",";
               }

               if (letterSpacing) {
                  bookName = bookName + "\u200f" + separator + refVerses.replace("-", "\u200f-").replace(",", "\u200f" + chapterIndex);
               } else {
                  bookName = bookName + separator + refVerses.replace(",", chapterIndex);
               }
            }
         }

         // Adds the end chapter after the "ref-chapter-range-separator" setting, and then
         // ":endVerse" when the end verse is positive. Example: a range separator of "-", chapter
         // 3, verse "1", end chapter 4, end verse 2 gives "Mark 3:1-4:2".
         if (reference.hasEndChapter()) {
            chapterIndex = book.getSettings().getString("ref-chapter-range-separator");
            bookName = bookName + (appendBookName ? this.escapeDashes(chapterIndex) : chapterIndex) + book.getStyleValue(chapter, Integer.toString(reference.getEndChapter()));
            if (reference.getEndVerse() > 0) {
               if (letterSpacing) {
                  bookName = bookName + "\u200f";
               }

               bookName = bookName + separator + book.getStyleValue(chapter, Integer.toString(reference.getEndVerse()));
            }
         }
      }

      return bookName;
   }

  /**
   * Adds a colour section for each book id that the scheme does not have yet. The new section's
   * position, which is the scheme size minus one after adding, selects the palette colour for
   * every theme. Example: a scheme that had 2 sections gives the new one index 2. Ids that already
   * have a section keep their colours.
   */
  public void refreshBookStates() {
      Iterator bookIterator = this.getBooks().iterator();

      while(bookIterator.hasNext()) {
         Document book = (Document)bookIterator.next();
         List keys = book.listBookIds();
         ColorScheme scheme = this.getSettings().getBookColors();
         Iterator keyIterator = keys.iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            if (!this.getSettings().getBookColors().hasSection(key)) {
               ColorValue color = scheme.addSection(key);
               int themeColor = scheme.size() - 1;

               for(Object o : (ArrayList)this.getSettings().getFileList()) {
                  ThemeColor theme = (ThemeColor)o;
                  String colorName = ThemeColors.paletteColor(this.getSettings().getTitle(), theme.getName(), themeColor);
                  color.putEntry(theme.getName(), colorName);
               }
            }
         }
      }

   }

  /**
   * The code goes through lookupBook, so matching ignores case. Returns null when either the book
   * or the chapter is missing.
   */
  public BookDocument findChapter(String bookCode, String name) {
      BookDocument result = null;
      Document book = this.lookupBook(bookCode);
      if (book != null) {
         result = book.findEntry(name);
      }

      return result;
   }

  /**
   * The book and chapter prefix is added only when the chapter has a variant of this image.
   * Example: folder "img", book C01, chapter MAT and image "a.jpg" with a variant give
   * "img/C01-MAT-a.jpg". Without the variant the result is "img/a.jpg". With no folder, the folder
   * part is left out.
   */
  public String buildResourcePath(String imageName, Document book, BookDocument chapter) {
      String prefix = "";
      if (chapter != null && chapter.getIllustrations().hasVariant(imageName)) {
         prefix = buildKeyPrefix(book, chapter);
      }

      String imagesFolder = ProjectSettingsBase.getIllustrationsFolder();
      return StringUtils.hasText(imagesFolder) ? imagesFolder + "/" + prefix + imageName : prefix + imageName;
   }

  /**
   * Rebuilds the selection in place from the configuration's notes, each read as a book code.
   * Codes with no matching book are skipped. If nothing matched, the first book is used. In any
   * layout other than single pane with fewer than two picks, the library's second book is added
   * when one exists. prevCount is simply the library size. Chapter state is refreshed at the end.
   */
  public void applyLayoutChoice(DocumentState configuration) {
      List target = this.getSelectedBooks();
      int prevCount = this.getBooks().size();
      target.clear();
      ArrayList notes = configuration.getNotes();
      int i = 0;

      for(int size = notes.size(); i < size; ++i) {
         Object o = notes.get(i);
         Note note = (Note)o;
         Document book = this.lookupBook(note.getText());
         if (book != null) {
            target.add(book);
         }
      }

      if (target.isEmpty() && prevCount > 0) {
         target.add((Document)this.getBooks().get(0));
      }

      if (configuration.getDocument() != LayoutMode.SINGLE_PANE && target.size() < 2 && prevCount > 1) {
         target.add((Document)this.getBooks().get(1));
      }

      this.refreshChapters();
   }

  @Override
  protected void populateSettings(FieldList fields) {
      SettingsHolder settings = this.getSettings();
      SettingList appSettings = settings.getSettings();
      boolean isExtended = settings.isScriptureApp();
      fields.clear();
      boolean hasVersesSettings = this.hasVerseNumbers();
      // Category: Text Display
      if (appSettings.isTrue("settings-verse-numbers") && isExtended && hasVersesSettings) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Verse_Numbers");
         option.setTooltip("verse-numbers");
         option.setDefaultChecked(appSettings.isTrue("show-verse-numbers"));
      }

      if (appSettings.isTrue("settings-verse-layout") && isExtended && hasVersesSettings) {
         StyleRule option = fields.addField(FieldType.LIST);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Verse_Layout");
         option.setTooltip("verse-layout");
         option.setDefaultValue(appSettings.getString("verse-layout"));
         String[] options = new String[]{"Settings_Verse_Layout_Paragraphs", "Settings_Verse_Layout_One_Per_Line"};
         String[] values = new String[]{"paragraphs", "one-per-line"};
         option.setOptions(options);
         option.setOptionValues(values);
      }
      if (appSettings.isTrue("settings-show-border") && settings.hasExtraButtons()) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Show_Border");
         option.setHint("Settings_Show_Border_Summary");
         option.setTooltip("show-border");
         option.setDefaultChecked(settings.getAppState().getBoolean("border-enabled", true));
      }

      if (appSettings.isTrue("settings-red-letters") && appSettings.isTrue("wj-enabled") && isExtended) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Red_Letters");
         option.setHint("Settings_Red_Letters_Summary");
         option.setTooltip("red-letters");
         option.setDefaultChecked(appSettings.isTrue("show-red-letters"));
      }

      if (appSettings.isTrue("settings-glossary-links") && isExtended && this.hasAnyDefaultBook()) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Glossary_Words");
         option.setTooltip("glossary-words");
         option.setDefaultChecked(appSettings.isTrue("show-glossary-words"));
      }

      if (appSettings.isTrue("settings-display-images-in-bible-text") && isExtended && settings.hasIllustration()) {
         StyleRule option = fields.addField(FieldType.LIST);
         option.setName("Settings_Category_Text_Display");
         option.setLabel("Settings_Display_Images_In_Bible_Text");
         option.setTooltip("display-images-in-bible-text");
         option.setDefaultValue(appSettings.getString("display-images-in-bible-text", MediaDisplayMode.NORMAL.getValue()));
         String[] options = new String[]{"Settings_Display_Images_Normal", "Settings_Display_Images_Hidden"};
         String[] values = new String[]{"normal", "hidden"};
         option.setOptions(options);
         option.setOptionValues(values);
      }
      // A font picker is added for each book whose font scope is SELECTED_FONTS and that lists at
      // least one font. Its key is "font-" plus the book code, for example "font-C01".
      for (Object item : this.getBooks()) {
         Document collection = (Document) item;
         FontSettings fonts = collection.getAllFonts();
         if (fonts.getFontScope() == FontScope.SELECTED_FONTS && !fonts.getFonts().isEmpty()) {
            StyleRule option = fields.addField(FieldType.FONT);
            option.setName("Settings_Category_Text_Display");
            option.setLabel(collection.getTitleProps().getValueOrDefault(BundleItem.defaultName));
            option.setTooltip("font-" + collection.getBookCode());
            option.setDefaultValue(collection.getFontNameFor(null));
            option.setOptionValues((String[]) fonts.getFonts().toArray(new String[0]));
         }
      }
      // Category: Audio
      if (appSettings.isTrue("settings-audio-highlight-phrase") && settings.hasOption("has-sync-audio")) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Audio");
         option.setLabel("Settings_Audio_Highlight_Phrase");
         option.setHint("Settings_Audio_Highlight_Phrase_Summary");
         option.setTooltip("audio-highlight-phrase");
         option.setDefaultChecked(appSettings.isTrue("audio-highlight-phrase"));
      }

      if (appSettings.isTrue("settings-audio-speed") && settings.hasOption("has-audio")) {
         StyleRule option = fields.addField(FieldType.LIST);
         option.setName("Settings_Category_Audio");
         option.setLabel("Settings_Audio_Speed");
         option.setTooltip("audio-speed");
         option.setDefaultValue("1.0");
         // Labels and values are parallel arrays. Position 5 pairs the localized "Normal" label
         // with "1.0", which is also the default.
         String[] options = new String[]{"0.4x", "0.6x", "0.7x", "0.8x", "0.9x", "Settings_Audio_Speed_Normal", "1.1x", "1.2x", "1.3x", "1.4x", "1.6x"};
         String[] values = new String[]{"0.4", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.6"};
         option.setOptions(options);
         option.setOptionValues(values);
      }

      this.addAudioAccessSetting(fields, appSettings);
      this.addAudioDownloadSetting(fields, appSettings);
      if (appSettings.isTrue("settings-display-videos-in-bible-text") && isExtended && this.hasActiveProjects()) {
         StyleRule option = fields.addField(FieldType.LIST);
         option.setName("Settings_Category_Video");
         option.setLabel("Settings_Display_Videos_In_Bible_Text");
         option.setTooltip("display-videos-in-bible-text");
         option.setDefaultValue(appSettings.getString("display-videos-in-bible-text", MediaDisplayMode.NORMAL.getValue()));
         String[] options = new String[]{"Settings_Display_Videos_Normal", "Settings_Display_Videos_Hidden"};
         String[] values = new String[]{"normal", "hidden"};
         option.setOptions(options);
         option.setOptionValues(values);
      }

      this.addVideoAccessSetting(fields, appSettings);
      // Category: Notifications
      if (appSettings.isTrue("settings-verse-of-the-day") && isExtended && hasVersesSettings) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Notifications");
         option.setLabel("Settings_Verse_Of_The_Day");
         option.setTooltip("verse-of-the-day");
         option.setDefaultChecked(appSettings.isTrue("verse-of-the-day-default"));
      }

      if (appSettings.isTrue("settings-verse-of-the-day-time") && isExtended && hasVersesSettings) {
         StyleRule option = fields.addField(FieldType.TIME);
         option.setName("Settings_Category_Notifications");
         option.setLabel("Settings_Verse_Of_The_Day_Time");
         option.setTooltip("verse-of-the-day-time");
         option.setDefaultValue(appSettings.getString("verse-of-the-day-time"));
      }

      if (appSettings.isTrue("settings-verse-of-the-day-book-collection") && isExtended && hasVersesSettings) {
         List collectionBooks = this.getVerseOfDayBooks();
         // The collection picker appears only when more than one book allows verse of the day.
         // With no saved choice, it defaults to the first library book's code.
         if (collectionBooks.size() > 1) {
            StyleRule option = fields.addField(FieldType.LIST);
            option.setName("Settings_Category_Notifications");
            option.setLabel("Settings_Verse_Of_The_Day_Book_Collection");
            option.setTooltip("verse-of-the-day-book-collection");
            String collection = appSettings.getString("verse-of-the-day-book-collection");
            option.setDefaultValue(StringUtils.isEmpty(collection) ? this.getFirstBook().getBookCode() : collection);
            String[] options = new String[collectionBooks.size()];
            String[] values = new String[collectionBooks.size()];
            int bn = 0;

            for(Object o : collectionBooks) {
               Document book = (Document)o;
               options[bn] = book.getTitleProps().getValueOrDefault(BundleItem.defaultName);
               values[bn] = book.getBookCode();
               ++bn;
            }

            option.setOptions(options);
            option.setOptionValues(values);
         }
      }

      if (appSettings.isTrue("settings-daily-reminder")) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Notifications");
         option.setLabel("Settings_Daily_Reminder");
         option.setTooltip("daily-reminder");
         option.setDefaultChecked(appSettings.isTrue("daily-reminder-default"));
      }

      if (appSettings.isTrue("settings-daily-reminder-time")) {
         StyleRule option = fields.addField(FieldType.TIME);
         option.setName("Settings_Category_Notifications");
         option.setLabel("Settings_Daily_Reminder_Time");
         option.setTooltip("daily-reminder-time");
         option.setDefaultValue(appSettings.getString("daily-reminder-time"));
      }
      // Category: Navigation
      if (appSettings.isTrue("settings-book-selection") && isExtended && settings.hasOption("has-multiple-books")) {
         StyleRule option = fields.addField(FieldType.LIST);
         option.setName("Settings_Category_Navigation");
         option.setLabel("Settings_Book_Selection");
         option.setTooltip("book-selection");
         option.setDefaultValue(appSettings.getString("book-select"));
         String[] options = new String[]{"Settings_Book_Selection_List", "Settings_Book_Selection_Grid"};
         String[] values = new String[]{"list", "grid"};
         option.setOptions(options);
         option.setOptionValues(values);
      }

      if (appSettings.isTrue("settings-verse-selection") && isExtended && hasVersesSettings) {
         StyleRule option = fields.addField(FieldType.CHECKBOX);
         option.setName("Settings_Category_Navigation");
         option.setLabel("Settings_Verse_Selection");
         option.setTooltip("verse-selection");
         option.setDefaultChecked(appSettings.isTrue("show-verse-selector"));
      }

      this.addKeepScreenOnSetting(fields, appSettings);
      this.addShareUsageSetting(fields, appSettings);
      this.addInterfaceLanguageSetting(fields, appSettings);
      this.addLayoutDirectionSetting(fields, appSettings);
      this.addResizeKeyboardSetting(fields, appSettings);

   }

  /**
   * A pane on tab 0 keeps the chapter and the current-or-default section. A higher tab moves to
   * that grouped chapter through getSectionAtOffset.
   */
  public Binding getSectionForChapter(Document book, BookDocument currentChapter) {
      Chapter section = this.getCurrentSectionOrDefault();
      int tabIndex = this.getTabIndex(this.getPaneIndexOf(book));
      return tabIndex > 0 ? this.getSectionAtOffset(book, currentChapter, section, tabIndex) : new Binding(book, currentChapter, section);
   }

  public RadioStationList getRadioStations() {
      if (this.radioStations == null) {
         this.radioStations = new RadioStationList();
      }

      return this.radioStations;
   }

  public StudyNoteSet getStudyNotes() {
      if (this.studyNotes == null) {
         this.studyNotes = new StudyNoteSet();
      }

      return this.studyNotes;
   }

  /**
   * Chooses the visible sections when "hide-empty-chapters" is set and all sections otherwise. The
   * list is stored on the chapter, so getSectionsForChapter reuses it later instead of reloading.
   */
  public List loadChapterVerses(BookDocument chapter) {
      List result = null;
      if (chapter != null) {
         if (this.getSettings().hasOption("hide-empty-chapters")) {
            result = chapter.getVisibleChapters();
         } else {
            result = chapter.getChapters();
         }

         chapter.setExtraChapters((List)result);
      }

      return (List)result;
   }

  public Binding getNextSectionAfterCurrent() {
      // Uses the active book, so this is the binding for the first pane.
      return this.getSectionForChapter(this.getPrimaryBook(), this.getCurrentChapter());
   }

  public PageState getDocument() {
      return this.document;
   }

  // Fills the other slots with books not yet used when slots repeat a book or are all restricted.
  public boolean rebalanceBookSlots(Document[] bookSlots, int targetIndex) {
      // Nothing happens unless the target slot holds a book and the slots either repeat a book or
      // are all restricted. Null slots are left as they are.
      boolean result = false;
      Document newBook = bookSlots[targetIndex];
      if (newBook != null && (this.hasDuplicates(bookSlots) || this.areAllRestricted(bookSlots))) {
         ArrayList emptyIndices = new ArrayList();
         int index = 0;

         for(Document book : bookSlots) {
            if (index != targetIndex) {
               emptyIndices.add(index);
            }

            ++index;
         }

         List allBooks = this.getBooks();
         List usedBooks = new ArrayList();
         usedBooks.add(newBook);
         int i = 0;

         // Each other non-null slot tries the library's books in order, skipping books already
         // used. It keeps the first one that leaves the slots not all restricted. Example: slots
         // [A, A] with target 0 and library [A, B] become [A, B], and the method returns true.
         for(int size = emptyIndices.size(); i < size; ++i) {
            Integer emptyIndex = (Integer)emptyIndices.get(i);
            if (bookSlots[emptyIndex] != null) {
               Iterator iterator = allBooks.iterator();

               while(iterator.hasNext()) {
                  Document book = (Document)iterator.next();
                  if (!usedBooks.contains(book)) {
                     bookSlots[emptyIndex] = book;
                     boolean allRestricted = this.areAllRestricted(bookSlots);
                     if (!allRestricted) {
                        usedBooks.add(book);
                        result = true;
                        break;
                     }
                  }
               }
            }
         }
      }

      return result;
   }

  public Binding getPreviousSectionFromCurrent() {
      // Uses the second selected book, which is null when only one book is selected.
      return this.getSectionForChapter(this.getSecondBook(), this.getCurrentChapter());
   }

  public List getPendingSections() {
      return this.pendingSections;
   }

  public void updateStudyNotes() {
      // With study notes loaded, every book's progress tracker is updated with the notes of type
      // STUDY_NOTES. Without them, every tracker is reset.
      if (this.hasStudyNotes()) {
         List notes = this.studyNotes.getNotesOfType(StudyNoteType.STUDY_NOTES);
         Iterator iterator = this.getBooks().iterator();

         while(iterator.hasNext()) {
            Document book = (Document)iterator.next();
            book.getProgressTracker().update(notes);
         }
      } else {
         Iterator iterator = this.getBooks().iterator();

         while(iterator.hasNext()) {
            Document book = (Document)iterator.next();
            book.getProgressTracker().reset();
         }
      }

   }

  public Document findBookByCode(String bookCode) {
      return this.lookupBook(bookCode);
   }

  /**
   * Builds the tab sequence for a chapter. The main tab matches the chapter's language, or falls
   * back to the first configured tab. A tab is added for each grouped chapter, created when none
   * is configured, and an assistant tab is added when matchesRules holds. Roles are set on the
   * configured TabSetup objects themselves. The configured tabs must not be empty. Returns null
   * when only the main tab would show.
   */
  public PageSequence buildPageSequence(Document book, BookDocument chapter) {
      PageSequence result = new PageSequence();
      PageSequence sections = this.getSettings().getTabs();
      TabSetup match = sections.findEntry(chapter.getLanguageCode());
      if (match == null) {
         match = (TabSetup)sections.get(0);
      }

      match.setRole(SectionRole.MAIN);
      result.addPage(match);
      ArrayList related = book.findGroup(chapter);
      if (related != null) {
         int i = 0;

         for(int size = related.size(); i < size; ++i) {
            Object o = related.get(i);
            BookDocument related2 = (BookDocument)o;
            match = sections.findEntry(related2.getLanguageCode());
            if (match == null) {
               match = new TabSetup(related2.getLanguageCode());
            }
            match.setRole(SectionRole.OTHER);
            result.addPage(match);
         }
      }

      if (this.matchesRules(book, chapter)) {
         match = sections.findEntry(this.getPromptBuilder().getAssistantKey());
         if (match == null) {
            // The last configured tab serves as the assistant tab when none matches the assistant
            // key.
            match = (TabSetup)sections.get(sections.size() - 1);
         }

         match.setRole(SectionRole.ASSISTANT);
         result.addPage(match);
      }

      if (result.size() <= 1) {
         result = null;
      }

      return result;
   }

  public Document getPrimaryBook() {
      return this.getActiveBook();
   }

  public Document getSecondBook() {
      return this.getSelectedBooks().size() > 1 ? (Document)this.getSelectedBooks().get(1) : null;
   }

  public NotificationState getNotificationState() {
      if (this.notificationState == null) {
         this.notificationState = new NotificationState();
      }

      return this.notificationState;
   }

  @Override
  public boolean isDownloadable() {
      // True when the first book has entries, when layered audio is enabled, or when the media
      // queue holds items.
      return this.getFirstBook() != null && this.getFirstBook().hasEntries() || this.hasLayeredAudio() || this.hasMediaQueue();
   }

  /**
   * Returns the first book whose metadata entries, or failing those whose title entries, have a
   * key equal to the given string. Each book is searched in that order before moving on.
   */
  public Document findBookForVerse(String verse) {
      Document result = null;

      for(Object o0 : this.books) {
         Document book = (Document)o0;
         ArrayList notes = book.getMetadataProps();
         int i = 0;

         for(int size = notes.size(); i < size; ++i) {
            Object o1 = notes.get(i);
            BundleEntry entry = (BundleEntry)o1;
            if (entry.getKey().equals(verse)) {
               result = book;
               break;
            }
         }

         if (result == null) {
            ArrayList titles = book.getTitleProps();
            int j = 0;

            for(int titlesSize = titles.size(); j < titlesSize; ++j) {
               Object o2 = titles.get(j);
               BundleEntry entry = (BundleEntry)o2;
               if (entry.getKey().equals(verse)) {
                  result = book;
                  break;
               }
            }
         }

         if (result != null) {
            break;
         }
      }

      return result;
   }

  /**
   * CODE access requires the quiz to be finished. AFTER access requires the named earlier entry's
   * quiz to be passed, and is false when that entry does not exist. Every other access type leaves
   * the chapter visible.
   */
  public boolean isChapterVisible(Document book, BookDocument chapter) {
      boolean result = true;
      Quiz quiz = chapter.getAnnotations();
      switch (quiz.getAccessType()) {
         case CODE:
            result = quiz.isFinished();
            break;
         case AFTER:
            BookDocument prevChapter = book.findEntry(quiz.getAccessAfter());
            result = prevChapter != null ? prevChapter.getAnnotations().isPassed() : false;
      }

      return result;
   }

  /**
   * Books are checked in library order with containsEntry. A null chapter returns null.
   */
  public Document findBookContainingChapter(BookDocument chapter) {
      Document result = null;
      if (chapter != null) {
         Iterator iterator = this.getBooks().iterator();

         while(iterator.hasNext()) {
            Document book = (Document)iterator.next();
            if (book.containsEntry(chapter)) {
               result = book;
               break;
            }
         }
      }

      return result;
   }

  public boolean hasAnyChapters() {
      boolean result = false;
      Iterator iterator = this.getBooks().iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         if (!book.getEntries().isEmpty()) {
            result = true;
            break;
         }
      }

      return result;
   }

  /**
   * The index is tried first. On a miss the list is scanned, ignoring case, which covers a cleared
   * or stale index. The scan does not put its result back into the index. A blank code returns
   * null.
   */
  public Document lookupBook(String bookCode) {
      Document result = null;
      if (StringUtils.hasText(bookCode)) {
         result = (Document)this.booksByCode.get(bookCode.toUpperCase());
         if (result == null) {
            Iterator iterator = this.books.iterator();

            while(iterator.hasNext()) {
               Document book = (Document)iterator.next();
               if (book.getBookCode().equalsIgnoreCase(bookCode)) {
                  result = book;
                  break;
               }
            }
         }
      }

      return result;
   }

  public boolean hasChapterNamed(String name) {
      boolean result = false;
      Iterator iterator = this.getBooks().iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         if (book.hasEntry(name)) {
            result = true;
            break;
         }
      }

      return result;
   }

  @Override
  public void clearCaches() {
      super.clearCaches();
      this.settings.reset();
      this.books.clear();
      this.booksByCode.clear();
      this.currentChapter = null;
      this.currentSection = null;
      this.filterText = "";
      this.selectedBooks = null;
      this.displayPages = null;
      this.dirty = false;
      this.document = null;
      if (this.paneStore != null) {
         this.paneStore.clear();
      }

      if (this.highlights != null) {
         this.highlights.clear();
      }

      if (this.studyNotes != null) {
         this.studyNotes.clear();
      }

   }

  /**
   * Matches on the book's nesting depth, not its list position. Numbers 0 and below return null.
   */
  public Document getBookByNumber(int bn) {
      Document result = null;
      if (bn > 0) {
         Iterator iterator = this.getBooks().iterator();

         while(iterator.hasNext()) {
            Document book = (Document)iterator.next();
            if (book.getNestingDepth() == bn) {
               result = book;
               break;
            }
         }
      }

      return result;
   }

  public boolean hasBooks() {
      return !this.books.isEmpty();
   }

  public List<Document> getBooks() {
      return this.books;
   }

  public boolean hasBook(String bookCode) {
      return this.lookupBook(bookCode) != null;
   }

  public List getBooksForLayout(LayoutMode verseByVerse) {
      return this.getBooksForLayoutAt(verseByVerse, 0);
   }

  public boolean hasBookNumber(int bn) {
      return this.getBookByNumber(bn) != null;
   }

  /**
   * Pane 2 and up get a leading null entry, and pane 0 reads the "-1" selector keys while every
   * other pane reads the "-2" keys. Single pane requires the allow and selector settings and no
   * restriction. Two pane and verse by verse require the layout's allow setting plus the pane's
   * selector.
   */
  public List getBooksForLayoutAt(LayoutMode type, int startingPane) {
      List result = new ArrayList();
      if (startingPane >= 2) {
         result.add((Object)null);
      }

      for(Object o : this.getBooks()) {
         Document book = (Document)o;
         SettingList settings = book.getSettings();
         switch (type) {
            case SINGLE_PANE:
               if (settings.isTrue("bc-layout-allow-single-pane") && settings.isTrue("bc-layout-selector-single-pane") && !settings.isTrue("bc-layout-restricted")) {
                  result.add(book);
               }
               break;
            case TWO_PANE:
               if (settings.isTrue("bc-layout-allow-two-pane")) {
                  String selector = startingPane == 0 ? "bc-layout-selector-two-pane-1" : "bc-layout-selector-two-pane-2";
                  if (settings.isTrue(selector)) {
                     result.add(book);
                  }
               }
               break;
            case VERSE_BY_VERSE:
               if (settings.isTrue("bc-layout-allow-verse-by-verse")) {
                  String selector = startingPane == 0 ? "bc-layout-selector-verse-by-verse-1" : "bc-layout-selector-verse-by-verse-2";
                  if (settings.isTrue(selector)) {
                     result.add(book);
                  }
               }
         }
      }

      return result;
   }

  public boolean hasLayeredAudio() {
      return this.getContentsContext().isEnabled();
   }

  public boolean hasCurrentChapter() {
      return this.currentChapter != null;
   }

  @Override
  public ConfigStore getApp() {
      return this.settings;
   }

  public List getBooksWithFlag() {
      List result = new ArrayList();

      for(Object o : this.books) {
         Document book = (Document)o;
         if (book.hasSections()) {
            result.add(book);
         }
      }

      return result;
   }

  public boolean hasCurrentSection() {
      return this.currentSection != null;
   }

  /**
   * Each chapter starts included. Glossary chapters are then included only when
   * "book-show-glossary" is set, and a chapter's "show-in-book-selector" value overrides either
   * default through toBoolean.
   */
  public int countSelectorChapters(Document book) {
      int result = 0;
      boolean matchGlossary = this.getSettings().hasOption("book-show-glossary");
      ArrayList chapters = book.getEntries();
      int i = 0;

      boolean include;
      for(int size = chapters.size(); i < size; ++i) {
         Object o = chapters.get(i);
         BookDocument chapter = (BookDocument)o;
         include = true;
         if (chapter.isGlossary()) {
            include = matchGlossary;
         }

         include = StringUtils.toBoolean(chapter.getGlossary().getString("show-in-book-selector"), include);
         if (include) {
            ++result;
         }
      }

      return result;
   }

  public boolean hasFilterText() {
      return StringUtils.hasText(this.filterText);
   }

  public int countSections(BookDocument chapter) {
      int result = 0;
      List sections = this.getSectionsForChapter(chapter);
      if (sections != null) {
         result = sections.size();
      }

      return result;
   }

  public boolean hasAnyDefaultBook() {
      boolean result = false;
      Iterator iterator = this.getBooks().iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         if (book.hasGlossary()) {
            result = true;
            break;
         }
      }

      return result;
   }

  /**
   * Returns the list cached on the chapter when there is one, and otherwise loads and caches it.
   * Returns null for a null chapter.
   */
  public List getSectionsForChapter(BookDocument currentChapter) {
      List sections = null;
      if (currentChapter != null) {
         sections = currentChapter.getExtraChapters();
         if (sections == null) {
            sections = this.loadChapterVerses(currentChapter);
         }
      }

      return sections;
   }

  public SettingsHolder getSettings() {
      return this.settings;
   }

  /**
   * True only when at least one chapter exists and every chapter is a Bloom player chapter. Books
   * with no entries are ignored. The labelled break stops at the first chapter that is not Bloom.
   */
  public boolean areAllChaptersLoaded() {
      boolean result = true;
      boolean hasChapters = false;
      Iterator iterator = this.books.iterator();

      scan:
      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         ArrayList chapters = book.getEntries();
         int i = 0;

         for(int size = chapters.size(); i < size; ++i) {
            Object o = chapters.get(i);
            BookDocument chapter = (BookDocument)o;
            if (!chapter.isBloomPlayer()) {
               result = false;
               hasChapters = true;
               break scan;
            }

            hasChapters = true;
         }
      }

      return hasChapters && result;
   }

  public ContentsContext getContentsContext() {
      return this.contentsContext;
   }

  public boolean hasPaneSettings() {
      return this.paneStore != null && !this.paneStore.isEmpty();
   }

  /**
   * The tab index is 1-based within the chapter's group, so tab 1 picks group.get(0). A regular
   * section maps to the same offset in that chapter. A flagged or null section maps to its
   * introduction, or to null. A still-null section becomes the first one when the chapter has
   * exactly one. A group that is too small, or tab 0, keeps the original chapter and section.
   */
  public Binding getSectionAtOffset(Document book, BookDocument currentChapter, Chapter currentSection, int tabIndex) {
      if (tabIndex != 0) {
         BookDocument nextChapter = null;
         BookGroup group = book.findGroup(currentChapter);
         if (group != null && group.size() >= tabIndex) {
            nextChapter = (BookDocument)group.get(tabIndex - 1);
            if (currentSection != null && !currentSection.isFlagged()) {
               currentSection = nextChapter.getChapter(currentSection.getOffset());
            } else if (nextChapter.hasIntroduction()) {
               currentSection = nextChapter.getIntroductionSection();
            } else {
               currentSection = null;
            }

            if (currentSection == null && nextChapter.getChapters().size() == 1) {
               currentSection = nextChapter.getFirstChapter();
            }

            currentChapter = nextChapter;
         }
      }

      return new Binding(book, currentChapter, currentSection);
   }

  public boolean hasMediaQueue() {
      return this.mediaQueue != null && !this.mediaQueue.isEmpty();
   }

  /**
   * Returns the first group entry any book reports for the chapter, searched in library order, or
   * null.
   */
  public BookDocument findMatchingChapter(BookDocument value) {
      BookDocument chapter = null;
      Iterator iterator = this.books.iterator();

      while(iterator.hasNext()) {
         Document book = (Document)iterator.next();
         chapter = book.findGroupEntry(value);
         if (chapter != null) {
            break;
         }
      }

      return chapter;
   }

  public boolean hasStudyNotes() {
      return this.studyNotes != null && !this.studyNotes.isEmpty();
   }

  public boolean hasPendingSections() {
      return this.pendingSections != null && !this.pendingSections.isEmpty();
   }

  public BookDocument getCurrentChapter() {
      return this.currentChapter;
   }

  /**
   * Only two-pane layouts with the extra buttons qualify. A single shared border is used when both
   * panes would show one and the app setting allows it, and only while the border is enabled in
   * app state, which defaults to true.
   */
  public boolean shouldShowBorderForTwoPanes() {
      boolean result = false;
      if (this.getSettings().hasExtraButtons() && this.getSettings().getLayoutMode() == LayoutMode.TWO_PANE) {
         boolean showBorder1 = this.shouldShowBorderFor(this.getNextSectionAfterCurrent());
         boolean showBorder2 = this.shouldShowBorderFor(this.getPreviousSectionFromCurrent());
         if (showBorder1 && showBorder2) {
            result = this.getSettings().getSettings().isTrue("show-single-border-two-panes");
         }

         if (result) {
            result = this.getSettings().getAppState().getBoolean("border-enabled", true);
         }
      }

      return result;
   }

  public Document getActiveBook() {
      // The first selected book, or the library's first book while nothing is selected. Returns
      // null when the library is empty.
      return !this.getSelectedBooks().isEmpty() ? (Document)this.getSelectedBooks().get(0) : this.getFirstBook();
   }

  public boolean hasMultipleVerseByVerseBooks() {
      // Pane 2's list is pane 1's list with a leading null, which the merge drops. The result is
      // true only when more than two distinct books can appear in verse by verse.
      List books0 = this.getBooksForLayoutAt(LayoutMode.VERSE_BY_VERSE, 0);
      List books1 = this.getBooksForLayoutAt(LayoutMode.VERSE_BY_VERSE, 1);
      List books2 = this.getBooksForLayoutAt(LayoutMode.VERSE_BY_VERSE, 2);
      List mergeUniqueBooks = mergeUniqueBooks(books0, books1, books2);
      return mergeUniqueBooks.size() > 2;
   }

  public List getSelectedBooks() {
      if (this.selectedBooks == null) {
         this.selectedBooks = new ArrayList();
      }

      return this.selectedBooks;
   }

  public boolean hasVerseNumbers() {
      return this.getSettings().hasOption("has-verse-numbers");
   }

  public int getTabIndex(int tab) {
      // Unset tabs read as 0, which navigation treats as the chapter itself rather than a grouped
      // chapter.
      return this.getSettings().getAppState().getInt("tab-index" + tab, 0);
   }

  public boolean hasWebmAudio() {
      // A one-element array lets the anonymous processor set the flag. Every handler returns
      // CONTINUE, so every media item is visited and read errors are skipped instead of stopping
      // the walk.
      boolean[] found = new boolean[]{false};
      this.runProcessors(new MediaProcessor() {
         @Override
         public ProcessResult handleResult(Object item, ProcessContext context) {
            return this.checkWebm((MediaItem)item, context);
         }

         @Override
         public ProcessResult handleError(Object item, ProcessContext context, IOException e) {
            return this.ignoreFailure((MediaItem)item, context, e);
         }

         public ProcessResult checkWebm(MediaItem item, ProcessContext context) {
            ProcessResult result = ProcessResult.CONTINUE;
            String ext = StringUtils.getExtension(item.getFileName());
            if (ext.equalsIgnoreCase("webm")) {
               found[0] = true;
            }

            return result;
         }

         public ProcessResult ignoreFailure(MediaItem item, ProcessContext context, IOException e) {
            return ProcessResult.CONTINUE;
         }
      }, new EmptyItem());
      return found[0];
   }

  /**
   * Swiping stays off while the current section is locked.
   */
  public boolean isSwipeLocked() {
    return this.currentSection != null && this.currentSection.isLocked();
  }

  public boolean isVerseSelected() {
    return StringUtils.isNotEmpty(this.selectedVerseId);
  }

  public String getSelectedVerseId() {
    return this.selectedVerseId;
  }

  /**
   * Set by the host when a verse is selected on a page, and cleared with null.
   */
  public void setSelectedVerseId(String verseId) {
    this.selectedVerseId = verseId;
  }

  /**
   * Drops the verse selection when the reader changes tab. The highlight set holds the reading
   * plan's entries, which a tab change keeps.
   */
  public void resetHighlights() {
    this.selectedVerseId = null;
  }

  /**
   * The binding of the current chapter in the first pane (with the pane's tab applied).
   */
  public Binding getCurrentBinding() {
    return this.getNextSectionAfterCurrent();
  }

  /**
   * The reference's collection, or the active book when the reference names none.
   */
  private Document findBookFor(LookupOptions reference) {
      Document book = null;
      if (reference != null && reference.hasCollection()) {
         book = this.findBookByCode(reference.getCollectionId());
      }

      return book != null ? book : this.getActiveBook();
   }

  /**
   * The text copyright notice ("copyright-text") of the reference's collection; "" when it has none.
   */
  public String getCopyrightNotice(LookupOptions reference) {
      StringBuilder out = new StringBuilder();
      Document book = this.findBookFor(reference);
      if (book != null) {
         this.appendCopyright(out, book, "text");
      }

      return out.toString();
   }

  /**
   * The "annotation-share-subject" setting, or else the formatted reference.
   */
  public String getShareSubject(LookupOptions reference) {
      String subject = this.getApp().getSettings().getString("annotation-share-subject");
      // When no book can be found, formatReferenceFull receives null and returns "".
      return StringUtils.hasText(subject) ? subject : this.formatReference(this.findBookFor(reference), reference);
   }
}
