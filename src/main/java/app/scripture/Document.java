/*
 * Keeps an ordered list of book entries for one collection, together with groups of hidden
 * entries, settings, fonts, text styles and several property bundles. Entries come in through
 * addEntry or insertEntry, both built by createEntry, and are looked up by book code through the
 * EntryList's name index. A hidden entry belongs to a BookGroup whose id is the book code of a
 * main entry in the list; indexOfEntry and findGroupEntry use that link to resolve it to the main
 * entry. Page positions are derived by summing chapter and intro-chapter values over the list, and
 * per-entry fonts and styles fall back to the collection-wide ones.
 */
package app.scripture;

import app.audio.AttributeList;
import app.audio.BundleItem;
import app.audio.IconSpec;
import app.audio.MediaProcessor;
import app.audio.ProcessContext;
import app.audio.ProcessResult;
import app.audio.RegexRuleList;
import app.audio.SettingList;
import app.content.CheckboxList;
import app.html.StringUtils;
import app.language.LanguageInfo;
import app.progress.ProgressTracker;
import app.reference.ResourceConfigList;
import app.settings.AppConfig;
import app.settings2.DefaultSettings;
import app.settings2.FontScope;
import app.settings2.FontSettings;
import app.settings2.NumberingMode;
import app.settings2.TextLayout;
import app.xml.export.LayoutMode;

import java.util.ArrayList;
import java.util.List;

public class Document {
   /**
    * Main, visible entries in collection order; lookups by code go through this list's name index,
    * and page positions follow its order.
    */
   private final EntryList entries;
   /**
    * Groups of hidden entries, each keyed by the book code of the main entry in entries that they
    * map onto.
    */
   private final BookGroupList groups;
   private final BundleItem titleProps;
   private final BundleItem metadataProps;
   private final BundleItem noteProps;
   private final IconSpec styles;
   private final GroupList references;
   private final SettingList settings;
   private final Caption sequences;
   private final Preface markers;
   private final AttributeList variables;
   private final FontSettings allFonts;
   private final ProgressTracker progressTracker;
   private final TextLayout defaultTextStyle;
   private LanguageInfo commentary;
   private Outline outline;
   private String bookCode;
   private String abbreviation;
   private String category;
   private int pageCount;
   private int nestingDepth;
   private RegexRuleList indexCache;
   private final ResourceConfigList resourceConfigs = new ResourceConfigList();
   private final CheckboxList checkboxes = new CheckboxList();

   public Document(String bookId, AppConfig config) {
      super();
      this.bookCode = bookId;
      this.entries = new EntryList();
      this.groups = new BookGroupList();
      this.titleProps = new BundleItem();
      this.metadataProps = new BundleItem();
      this.noteProps = new BundleItem();
      this.styles = new IconSpec();
      this.references = new GroupList();
      this.settings = new SettingList();
      // Settings start from the reference defaults taken from the given config, so the getString
      // and isTrue lookups below see those values unless they are changed later.
      DefaultSettings.applyRefDefaults(config, this.settings);
      this.sequences = new Caption();
      this.markers = new Preface();
      this.variables = new AttributeList();
      this.defaultTextStyle = new TextLayout();
      this.allFonts = new FontSettings();
      // Collection-wide font settings; getFontsFor falls back to these for entries whose own
      // settings are scoped to the whole collection.
      this.allFonts.setFontScope(FontScope.ALL_FONTS);
      this.progressTracker = new ProgressTracker();
      this.pageCount = 0;
      this.nestingDepth = 0;
   }

   private void notifyChanged() {
   }

   /**
    * Builds an entry for a book code without adding it; the code must not be null, since equals is
    * called on it. The code GLO also marks the entry as a glossary, which findGlossaryEntry and
    * hasGlossary rely on.
    */
   private BookDocument createEntry(String bookCode) {
      BookDocument entry = new BookDocument();
      entry.setBookCode(bookCode);
      if (bookCode.equals("GLO")) {
         entry.setKind(SectionType.GLOSSARY);
      }

      entry.setAlias(BookNames.getBookName(bookCode));
      entry.setShortName(BookNames.getShortName(bookCode));
      return entry;
   }

   public Caption getSequences() {
      return this.sequences;
   }

   public void setNestingDepth(int depth) {
      this.nestingDepth = depth;
   }

   public SettingList getSettings() {
      return this.settings;
   }

   /**
    * Runs each entry's section handlers in list order and stops at the first result other than
    * CONTINUE, returning that result; an empty list returns CONTINUE.
    */
   public ProcessResult visitEntries(MediaProcessor processor, ProcessContext context) {
      ProcessResult result = ProcessResult.CONTINUE;

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         result = entry.runSectionHandlers(processor, context);
         if (result != ProcessResult.CONTINUE) {
            break;
         }
      }

      return result;
   }

   /**
    * Prefers the default-named value from the metadata bundle and falls back to the title bundle
    * only when that is blank.
    */
   public String getEntryName() {
      String entryName = this.getMetadataProps().getValueOrDefault(BundleItem.defaultName);
      if (StringUtils.isBlank(entryName)) {
         entryName = this.getTitleProps().getValueOrDefault(BundleItem.defaultName);
      }

      return entryName;
   }

   public BookDocument findPrimaryEntry() {
      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (BookNames.isPrimary(entry.getBookCode())) {
            return entry;
         }
      }

      return null;
   }

   public BookDocument getFirstEntry() {
      BookDocument entry = null;
      if (!this.entries.isEmpty()) {
         entry = (BookDocument)this.entries.get(0);
      }

      return entry;
   }

   public FontSettings getAllFonts() {
      return this.allFonts;
   }

   /**
    * An entry uses its own font settings unless their scope is BOOK_COLLECTION_FONTS; a null entry
    * or that scope yields the collection-wide settings.
    */
   public FontSettings getFontsFor(BookDocument entry) {
      return entry != null && entry.getFontSettings().getFontScope() != FontScope.BOOK_COLLECTION_FONTS ? entry.getFontSettings() : this.allFonts;
   }

   public Preface getMarkers() {
      return this.markers;
   }

   /**
    * Reads the footnote-caller-type setting as text and converts it through
    * NumberingMode.fromValue.
    */
   public NumberingMode getFootnoteCallerType() {
      SettingList settings = this.getSettings();
      return NumberingMode.fromValue(settings.getString("footnote-caller-type"));
   }

   public GroupList getReferences() {
      return this.references;
   }

   public BookDocument findGlossaryEntry() {
      return this.entries.findByType(SectionType.GLOSSARY);
   }

   /**
    * Never returns null: a null or blank code is reported as an empty string.
    */
   public String getBookCode() {
      String result;
      if (StringUtils.isNotBlank(this.bookCode)) {
         result = this.bookCode;
      } else {
         result = "";
      }

      return result;
   }

   public IconSpec getStyles() {
      return this.styles;
   }

   public ResourceConfigList getResourceConfigs() {
      return this.resourceConfigs;
   }

   public CheckboxList getCheckboxes() {
      return this.checkboxes;
   }

   public AttributeList getVariables() {
      return this.variables;
   }

   public BundleItem getTitleProps() {
      return this.titleProps;
   }

   /**
    * Returns the entry after the given one, or null for the last entry. indexOf gives -1 for an
    * entry not in the list, so such an entry yields the first entry whenever the list is
    * non-empty.
    */
   public BookDocument getNextEntry(BookDocument entry) {
      BookDocument nextEntry = null;
      int i = this.entries.indexOf(entry);
      if (i < this.entries.size() - 1) {
         nextEntry = (BookDocument)this.entries.get(i + 1);
      }

      return nextEntry;
   }

   public BookGroup getOrCreateGroup(String bookCode) {
      return this.groups.getOrCreateGroup(bookCode);
   }

   public int getPageCount() {
      return this.pageCount;
   }

   /**
    * Counts pages before the entry by summing the chapter count and intro-chapter value of every
    * entry ahead of it, skipping negative values. With A (3 chapters, intro 1) then B (5 chapters,
    * intro 0), B starts at page 4; an entry not in the list gets the total over all entries, and
    * null gets 0.
    */
   public int getEntryStartPage(BookDocument entry) {
      int count = 0;
      if (entry != null) {
         for(Object item : this.entries) {
            BookDocument current = (BookDocument)item;
            // Compared by identity, not equals, so only the very instance held in the list stops
            // the count.
            if (current == entry) {
               break;
            }

            if (current.getChapterCount() >= 0) {
               count += current.getChapterCount();
            }

            if (current.getIntroChapter() >= 0) {
               count += current.getIntroChapter();
            }
         }
      }

      return count;
   }

   /**
    * Returns null for the first entry and for an entry not in the list, since both give an index
    * below 1.
    */
   public BookDocument getPreviousEntry(BookDocument entry) {
      BookDocument previousEntry = null;
      int i = this.entries.indexOf(entry);
      if (i > 0) {
         previousEntry = (BookDocument)this.entries.get(i - 1);
      }

      return previousEntry;
   }

   public ProgressTracker getProgressTracker() {
      return this.progressTracker;
   }

   /**
    * Starts from the font family of the entry's text style and replaces it with the name from the
    * resolved font settings only when those settings carry one.
    */
   public String getFontNameFor(BookDocument entry) {
      String fontName = this.getTextStyleFor(entry).getFontFamily();
      FontSettings fontSettings = this.getFontsFor(entry);
      if (fontSettings.hasFontName()) {
         fontName = fontSettings.getFontName();
      }

      return fontName;
   }

   public TextLayout getDefaultTextStyle() {
      return this.defaultTextStyle;
   }

   /**
    * An entry's own page layout wins when it is not empty; otherwise, and for a null entry, the
    * collection's default style is used.
    */
   public TextLayout getTextStyleFor(BookDocument entry) {
      TextLayout style;
      if (entry != null && !entry.getPageLayout().isEmpty()) {
         style = entry.getPageLayout();
      } else {
         style = this.defaultTextStyle;
      }

      return style;
   }

   /**
    * Collects each entry's short name in list order, skipping blank ones and duplicates.
    */
   public List listBookIds() {
      List bookList = new ArrayList();

      for(Object item : this.entries) {
         BookDocument book = (BookDocument)item;
         String bookCode = book.getShortName();
         if (StringUtils.isNotBlank(bookCode) && !bookList.contains(bookCode)) {
            bookList.add(bookCode);
         }
      }

      return bookList;
   }

   /**
    * Created on first access with an empty language value, so calling this makes hasCommentary
    * report true afterwards.
    */
   public LanguageInfo getCommentary() {
      if (this.commentary == null) {
         this.commentary = new LanguageInfo("");
      }

      return this.commentary;
   }

   /**
    * Appends the new entry at the end regardless of book order; insertEntry is the ordered
    * alternative.
    */
   public BookDocument addEntry(String bookCode) {
      BookDocument entry = this.createEntry(bookCode);
      this.entries.addEntry(entry);
      this.notifyChanged();
      return entry;
   }

   public int getNestingDepth() {
      return this.nestingDepth;
   }

   public boolean hasSections() {
      for(Object item : this.entries) {
         BookDocument entry = (BookDocument)item;
         if (entry.hasFlaggedSection()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Formats the named style value through the text style resolved for the entry, so a null entry
    * uses the default style.
    */
   public String getStyleValue(BookDocument entry, String styleName) {
      return this.getTextStyleFor(entry).formatNumber(styleName);
   }

   public boolean hasEntry(String bookCode) {
      return this.entries.findByName(bookCode) != null;
   }

   /**
    * True when the entry is in the main list or among any group's hidden entries.
    */
   public boolean containsEntry(BookDocument entry) {
      return this.entries.contains(entry) || this.groups.isEntryGrouped(entry);
   }

   public BundleItem getMetadataProps() {
      return this.metadataProps;
   }

   public boolean hasEntries() {
      return !this.entries.isEmpty();
   }

   public int countEntries() {
      return this.entries.size();
   }

   public int countUnits() {
      int count = 0;

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         count += entry.countFlaggedSections();
      }

      return count;
   }

   public boolean hasOutline() {
      return this.outline != null;
   }

   public int countSubunits() {
      int count = 0;

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         count += entry.countSectionsWithFlag();
      }

      return count;
   }

   /**
    * Does not create the cache, unlike getIndexCache; it is true only once the cache exists and
    * holds at least one rule.
    */
   public boolean hasMarkers() {
      return this.indexCache != null && !this.indexCache.isEmpty();
   }

   public BookDocument findEntry(String bookCode) {
      return this.entries.findByName(bookCode);
   }

   public boolean hasNoteValues() {
      return this.noteProps.hasValue();
   }

   /**
    * Matches the abbreviation exactly and case-sensitively, skipping entries without one; the
    * first match in list order wins.
    */
   public BookDocument findEntryByName(String bookName) {
      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (entry.hasAbbreviation() && entry.getAbbreviation().equals(bookName)) {
            return entry;
         }
      }

      return null;
   }

   public boolean hasGlossary() {
      return this.findGlossaryEntry() != null;
   }

   /**
    * Maps a zero-based page number to the first entry whose running total of chapter and
    * intro-chapter values reaches it; the count starts at -1 so that page 0 falls in the first
    * entry. With A (3 chapters, intro 1) and B (5, 0), pages 0 to 3 give A, 4 to 8 give B, and
    * higher pages give null.
    */
   public BookDocument getEntryAtPage(int page) {
      int count = -1;

      for(Object item : this.entries) {
         BookDocument entry = (BookDocument)item;
         if (entry.getChapterCount() >= 0) {
            count += entry.getChapterCount();
         }

         if (entry.getIntroChapter() >= 0) {
            count += entry.getIntroChapter();
         }

         if (page <= count) {
            return entry;
         }
      }

      return null;
   }

   public boolean hasBookCode() {
      return StringUtils.isNotBlank(this.bookCode);
   }

   /**
    * Matches case-insensitively against book name, book group and the group followed by a period,
    * returning the first such entry's code at once; bookName must not be null. A match in an
    * entry's notes list only records the code and the scan goes on, so a later direct match takes
    * precedence and among notes matches the last one found wins; no match gives null.
    */
   public String findEntryIdByName(String bookName) {
      String bookCode = null;

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (bookName.equalsIgnoreCase(entry.getBookName()) || bookName.equalsIgnoreCase(entry.getBookGroup()) || bookName.equalsIgnoreCase(entry.getBookGroup() + ".")) {
            return entry.getBookCode();
         }

         if (entry.hasNotesList()) {
            for(String value : (List<String>)entry.getNotesList()) {
               if (bookName.equalsIgnoreCase(value)) {
                  bookCode = entry.getBookCode();
                  // Leaves only the notes loop; the outer scan over entries continues.
                  break;
               }
            }
         }
      }

      return bookCode;
   }

   public boolean hasStyles() {
      return this.styles.hasUrl();
   }

   /**
    * Case-insensitive substring search over name and book group, then the notes list; the search
    * text must not be null. An entry matched by name or group is added once, but one matched
    * through notes is added once per matching note, so a code can appear more than once.
    */
   public List searchEntries(String search) {
      List matches = new ArrayList();
      List entries = this.getEntries();
      int i = entries.size();
      String searchString = search.toLowerCase();

      for(int j = 0; j < i; ++j) {
         BookDocument entry = (BookDocument)entries.get(j);
         if (!entry.getBookName().toLowerCase().contains(searchString) && !entry.getBookGroup().toLowerCase().contains(searchString)) {
            if (entry.hasNotesList()) {
               for(String value : (List<String>)entry.getNotesList()) {
                  if (value.toLowerCase().contains(searchString)) {
                     matches.add(entry.getBookCode());
                  }
               }
            }
         } else {
            matches.add(entry.getBookCode());
         }
      }

      return matches;
   }

   public boolean hasCommentary() {
      return this.commentary != null;
   }

   public int indexOfEntryId(String entryId) {
      return this.indexOfEntry(this.entries.findByName(entryId));
   }

   public boolean isNested() {
      return this.nestingDepth > 0;
   }

   /**
    * A visible entry reports its own position. A hidden entry reports the position of the main
    * entry its group maps to, or -1 when it is in no group or that main entry is absent; null also
    * gives -1.
    */
   public int indexOfEntry(BookDocument entry) {
      int index = -1;
      if (entry != null) {
         if (!entry.isHidden()) {
            index = this.entries.indexOf(entry);
         } else {
            BookDocument groupEntry = this.findGroupEntry(entry);
            if (groupEntry != null) {
               index = this.entries.indexOf(groupEntry);
            }
         }
      }

      return index;
   }

   /**
    * Zero and negative counts are ignored, so the page count never goes down.
    */
   public void addPages(int count) {
      if (count > 0) {
         this.pageCount += count;
      }

   }

   /**
    * Collects every name, book group and note that ends with the search text, compared
    * case-sensitively, then sorts them; the same value can appear more than once.
    */
   public List findSuffixMatches(String search) {
      List booklist = new ArrayList();

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (entry.getBookName().endsWith(search)) {
            booklist.add(entry.getBookName());
         }

         if (entry.getBookGroup().endsWith(search)) {
            booklist.add(entry.getBookGroup());
         }

         if (entry.hasNotesList()) {
            for(String value : (List<String>)entry.getNotesList()) {
               if (value.endsWith(search)) {
                  booklist.add(value);
               }
            }
         }
      }

      StringUtils.sortStrings(booklist);
      return booklist;
   }

   /**
    * When the book has a defined order, the new entry goes before the first existing entry whose
    * order is equal or greater; books without an order are appended. With existing orders 1, 3 and
    * 5, a new book of order 4 goes to index 2.
    */
   public BookDocument insertEntry(String bookCode) {
      BookDocument entry = this.createEntry(bookCode);
      if (BookNames.isOrdered(bookCode)) {
         int newOrder = BookNames.getOrder(bookCode);
         int index = 0;

         for(Object element : this.entries) {
            BookDocument item = (BookDocument)element;
            int order = BookNames.getOrder(item.getBookCode());
            if (newOrder <= order) {
               break;
            }

            ++index;
         }

         // insertAt also records the entry in the list's name index, so findEntry sees it at once.
         this.entries.insertAt(index, entry);
      } else {
         this.entries.addEntry(entry);
      }

      this.notifyChanged();
      return entry;
   }

   /**
    * An entry counts once even when both its name and its book group end with the text; the check
    * is case-sensitive.
    */
   public int countEntriesEndingWith(String bookEnd) {
      int count = 0;

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (entry.getBookName().endsWith(bookEnd) || entry.getBookGroup().endsWith(bookEnd)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns true when the abbreviation is not blank.
    */
   public boolean hasAbbreviation() {
      return StringUtils.isNotBlank(this.abbreviation);
   }

   /**
    * Looks up the group whose id equals the entry's own book code, which is the group of hidden
    * entries for that main entry; findGroupEntry goes the other way, from a hidden entry to its
    * main entry.
    */
   public BookGroup findGroup(BookDocument entry) {
      return entry != null ? this.groups.findGroupById(entry.getBookCode()) : null;
   }

   /**
    * True only when nesting is in effect and the first entry reports isLandaTro.
    */
   public boolean firstEntryHasFlag() {
      if (this.isNested()) {
         BookDocument firstEntry = null;
         if (this.hasEntries()) {
            firstEntry = this.getFirstEntry();
         }

         if (firstEntry != null && firstEntry.isLandaTro()) {
            return true;
         }
      }

      return false;
   }

   public EntryList getEntries() {
      return this.entries;
   }

   /**
    * Each layout mode reads its own boolean setting; a mode with no case here stays false.
    */
   public boolean allowsLayout(LayoutMode layoutMode) {
      SettingList settings = this.getSettings();
      boolean allowed = false;
      switch (layoutMode) {
         case TWO_PANE:
            allowed = settings.isTrue("bc-layout-allow-two-pane");
            break;
         case SINGLE_PANE:
            allowed = settings.isTrue("bc-layout-allow-single-pane");
            break;
         case VERSE_BY_VERSE:
            allowed = settings.isTrue("bc-layout-allow-verse-by-verse");
      }

      return allowed;
   }

   /**
    * Returns a new list, so adding to it does not change this document's entries.
    */
   public EntryList getSectionEntries() {
      EntryList entries = new EntryList();

      for(Object item : this.getEntries()) {
         BookDocument entry = (BookDocument)item;
         if (entry.hasFlaggedSection()) {
            entries.addEntry(entry);
         }
      }

      return entries;
   }

   /**
    * Reports whether the default text style is right-to-left.
    */
   public boolean isDefaultStyleSet() {
      return this.getDefaultTextStyle().isRightToLeft();
   }

   public String getAbbreviation() {
      return this.abbreviation;
   }

   /**
    * Reports whether the style resolved for the entry is right-to-left, falling back to the
    * default style for a null entry or an empty page layout.
    */
   public boolean hasTextStyleFlag(BookDocument entry) {
      return this.getTextStyleFor(entry).isRightToLeft();
   }

   public Outline getOutline() {
      return this.outline;
   }

   public void setMetadataValue(String metadataValue) {
      this.metadataProps.putEntry(BundleItem.defaultName, metadataValue);
   }

   /**
    * Created on first access and kept afterwards.
    */
   public RegexRuleList getIndexCache() {
      if (this.indexCache == null) {
         this.indexCache = new RegexRuleList();
      }

      return this.indexCache;
   }

   public void setAbbreviation(String abbreviation) {
      this.abbreviation = abbreviation;
   }

   /**
    * The id of the bookshelf the collection is shown on.
    */
   public void setCategory(String category) {
      this.category = category;
   }

   /**
    * Finds the group that holds the entry and returns the main entry whose book code is that
    * group's id, or null when either is missing.
    */
   public BookDocument findGroupEntry(BookDocument entry) {
      BookDocument groupEntry = null;
      BookGroup group = this.groups.findGroupContaining(entry);
      if (group != null) {
         groupEntry = this.findEntry(group.getBookId());
      }

      return groupEntry;
   }

   public void setOutline(Outline outline) {
      this.outline = outline;
   }

   // Maps a chapter of a grouped entry to the matching chapter of the group's main entry
   public Chapter findReference(Chapter chapter) {
      Chapter result = null;

      for(Object item : this.groups) {
         BookGroup group = (BookGroup)item;
         int n = group.size();

         for(int i = 0; i < n; ++i) {
            BookDocument entry = (BookDocument)group.get(i);
            // A chapter inside a grouped entry maps by its offset to the chapter at the same
            // offset in the main entry; an introduction section is matched by identity and maps to
            // the main entry's introduction.
            if (entry.getChapters().contains(chapter)) {
               BookDocument groupEntry = this.findEntry(group.getBookId());
               // When the main entry is missing, the scan goes on to the remaining entries and
               // groups.
               if (groupEntry != null) {
                  result = groupEntry.getChapter(chapter.getOffset());
                  break;
               }
            } else if (entry.getIntroductionSection() == chapter) {
               BookDocument groupEntry = this.findEntry(group.getBookId());
               if (groupEntry != null) {
                  result = groupEntry.getIntroductionSection();
                  break;
               }
            }
         }

         // Stops scanning groups once any mapping is found, so the first match wins; no match
         // gives null.
         if (result != null) {
            break;
         }
      }

      return result;
   }

   public void setNoteProperty(String notePropertyValue) {
      this.noteProps.putEntry(BundleItem.defaultName, notePropertyValue);
   }

   /**
    * Parses the crossref-caller-type setting the same way as the footnote caller type.
    */
   public NumberingMode getCrossRefCallerType() {
      SettingList settings = this.getSettings();
      return NumberingMode.fromValue(settings.getString("crossref-caller-type"));
   }

   public void setBookCode(String bookCode) {
      this.bookCode = bookCode;
   }

   public BundleItem getNoteProps() {
      return this.noteProps;
   }

   public void setTitleProperty(String titlePropertyValue) {
      this.titleProps.putEntry(BundleItem.defaultName, titlePropertyValue);
   }
}
