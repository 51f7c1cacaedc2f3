/*
 * Builds a BibleSession's object model from a configuration XML document read as a stream of
 * start, text and end events. handleStartElement maps each tag to an ElementKind and opens a
 * cursor field such as currentBibleBook, currentBook, currentChapter, layoutSettings, readingPlan
 * or aiProvider; handleText and handleEndElement write element text into the innermost open cursor
 * and then reset it. The overridden AppConfigHandler hooks (createStyle, getMetaHandler,
 * createChanges, findImageTarget and others) send the base handler's generic output to that same
 * open object. setLibrary must run before parsing, because nearly every path dereferences
 * bibleLibrary and appConfig. endDocument then runs a fixed post-pass that moves old global
 * settings into collections, fills missing font families, turns custom styles into markers and
 * resolves collection names recorded during the parse.
 */
package app.bible.parse;

import app.assistant.AssistantContext;
import app.assistant.AssistantFilter;
import app.assistant.FilterList;
import app.assistant.ReferenceLevel;
import app.audio.AssetEntry;
import app.audio.Attribute;
import app.audio.AttributeList;
import app.audio.BundleItem;
import app.audio.DisplayMode;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.FilesetVariantList;
import app.audio.IconSpec;
import app.audio.ItemTag;
import app.audio.IniFile;
import app.audio.LayoutConfig;
import app.audio.MediaItem;
import app.audio.RegexRuleList;
import app.audio.Setting;
import app.audio.SettingList;
import app.audio.TextDirection;
import app.config.ColorScheme;
import app.css.CssRule;
import app.css.StyleSheet;
import app.css.StyleType;
import app.css.StyledBase;
import app.font.FontFace;
import app.config2.AppConfigHandler;
import app.html.ScriptType;
import app.html.StringUtils;
import app.labels.ReferenceLabel;
import app.language.LanguageInfo;
import app.plan.Plan;
import app.radio.RadioStationEntry;
import app.reference.ResourceConfig;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.BookNames;
import app.scripture.Caption;
import app.scripture.Document;
import app.scripture.FileMode;
import app.scripture.Outline;
import app.scripture.OutputFormat;
import app.scripture.PlayMode;
import app.scripture.SectionType;
import app.scripture.Segment;
import app.settings.AppConfig;
import app.settings2.DefaultSettings;
import app.settings2.DocumentState;
import app.settings2.FontScope;
import app.settings2.FontSettings;
import app.settings2.Note;
import app.settings2.NoteType;
import app.settings2.SettingsHolder;
import app.settings2.TabSetup;
import app.settings2.TabStyle;
import app.settings2.TextLayout;
import app.settings2.VerseMarkerType;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import app.xml.export.LayoutMode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.xml.sax.Attributes;

/**
 * Parse position is held in nullable cursor fields: each is set by its start element and reset to
 * null by its end element, so nested content lands in the innermost object that is still open.
 */
public class ScriptureXmlHandler extends AppConfigHandler
{
	/**
	 * Session being filled; setLibrary also caches its settings in appConfig, and most handlers
	 * dereference it without a null check.
	 */
	private BibleSession bibleLibrary;
	/**
	 * Settings of bibleLibrary, cached by setLibrary; it stays null if setLibrary is only ever
	 * given null.
	 */
	private SettingsHolder appConfig;
	/**
	 * App type supplied through setApplicationKind; setAppType compares it with each new type and
	 * never updates it.
	 */
	private AppConfig    applicationKind;
	private ReferenceLabel resourceCollection;
	/**
	 * Book element being read, or the tab entry that replaces it after a book-tab start; cleared
	 * at the end of book.
	 */
	private BookDocument currentBook = null;
	/**
	 * Collection opened by a books element, or preset through setBibleBook; cleared at the end of
	 * books.
	 */
	private Document     currentBibleBook = null;
	/**
	 * Section chosen by readAudio; reset at each audio start and end, so timing and background
	 * file text only apply inside one audio element.
	 */
	private Segment      currentChapter = null;
	/**
	 * Free-standing clip that readAudio creates when audio sits under audio-files or outside any
	 * book.
	 */
	private MediaItem    currentAudioClip = null;
	/**
	 * Caption that receives the text of an epub element: the book's markers inside a book, else
	 * the collection's sequences.
	 */
	private Caption      epubSource = null;
	/**
	 * Layout chosen by a layout element's mode; receives layout features and layout-collection
	 * notes until the end of layout.
	 */
	private DocumentState layoutSettings = null;
	/**
	 * Target of the text-style elements: readBibleBook points it at the collection's default style
	 * and styles-info inside a book points it at the book's page layout.
	 */
	private TextLayout    styleSettings = null;
	/**
	 * Last numeric num of a page element; -1 means no page yet, which readAudio treats as no
	 * chapter unless the audio element has its own chapter attribute.
	 */
	private int          pageNumber = -1;
	/**
	 * lang of the last collection name, abbreviation, description or footer start; a footer
	 * without lang stores "" here.
	 */
	private String       language = null;
	private Plan         readingPlan = null;
	private RadioStationEntry radioStation = null;
	/**
	 * Footer text rebuilt as HTML: a footer start resets it to "", inline a, b, i and u elements
	 * add their tags, and the footer end stores the result.
	 */
	private String       textBuffer = null;
	/**
	 * These file attributes come from readFileAttributes and are consumed by the next audio text
	 * or background-filename end.
	 */
	private String       audioId = null;
	/**
	 * Fileset id of the next clip; an empty value falls back to the primary fileset id, and
	 * handleText resets it to null after every text event.
	 */
	private String       audioSource2 = null;
	/**
	 * Stays 100 when the volume attribute is missing or not numeric.
	 */
	private int          audioVolume = 100;
	private int          audioLength = 0;
	private long         audioSize = 0;
	private String       obfuscatedName = null;
	/**
	 * Open tab-type element; while it is set, findImages returns the tab's icons.
	 */
	private TabSetup tabType = null;
	/**
	 * Open assistant element; while it is set, footer and heading elements point link at the
	 * assistant's parts instead of writing book metadata.
	 */
	private AssistantContext assistantSettings = null;
	/**
	 * Filter list of the open tasks element; task elements only create filters while it is set.
	 */
	private FilterList taskGroup = null;
	private AssistantFilter bookFilter = null;
	/**
	 * Provider added by the last provider start with a service; cleared at the end of provider.
	 */
	private AIProvider aiProvider = null;
	/**
	 * Becomes true once any text-direction element sets a direction; cleanupSettings then skips
	 * copying the body direction into the collections.
	 */
	private boolean    textDirectionSet = false;
	/**
	 * Kind of the first element in the document; a BOOK_DETAILS root makes cleanupSettings do
	 * nothing.
	 */
	private ElementKind rootTag = null;
	/**
	 * Read from an app-key start and reset after its end, so a key without the attribute is stored
	 * as plain text.
	 */
	private boolean    encryptedKey = false;
	/**
	 * Set when any book carries bloom="true"; endDocument then disables swiping between books.
	 */
	private boolean    bloomEnabled = false;
	/**
	 * Set once readAudio resolves a number of zero or more, even when no section matches it.
	 */
	private boolean    chapterFound = false;

	/**
	 * Notes that a layout collection recorded by name; endDocument swaps each name for the
	 * matching collection's code once the whole document is read.
	 */
	private final List pendingCollections = new ArrayList();

	/**
	 * Replaces the open task's items with the collections whose codes appear in value; codes with
	 * no matching collection are dropped, so a list naming one known and one unknown code leaves
	 * one item.
	 */
	private void applyBookCollections(String value)
	{
		// bookFilter must be non-null here; the only caller checks it before calling.
		List list = AssistantFilter.parseList(value);
		bookFilter.getItems().clear();
		for (String item : (List<String>) list)
		{
			Document book = this.getLibrary().findBookByCode(item);
			if (book != null)
				bookFilter.getItems().add(book);
		}
	}

	/**
	 * Creates empty sections for missing chapters, but only when the primary fileset is of kind
	 * FCBH and the book code is one BookNames reports as fixed. For a chapter count of 3 with
	 * sections 1 and 3 present, only section 2 is created, tagged with the primary fileset id.
	 */
	private void fillMissingChapters()
	{
		FilesetVariant testament = appConfig.getPageLayout().findPrimary();
		if ((testament != null) && (testament.getKind() == FilesetKind.FCBH))
		{
			boolean fixed = BookNames.isFixed(currentBook.getBookCode());
			int size = BookNames.getChapterCount(currentBook.getBookCode());
			if (fixed)
			{
				for (int chapterNum = 1; chapterNum <= size; chapterNum++)
				{
					Segment chapter = currentBook.getSectionByNumber(chapterNum);
					if (chapter == null)
						currentBook.getOrCreateSection(chapterNum, appConfig.getPageLayout().getPrimaryId());
				}
			}
		}
	}

	/**
	 * Fills an empty font-family on a global UI rule and on the same selector in every collection
	 * and entry. The global rule gets the first screen face, or "" when there is none; each
	 * collection rule gets its default text font and each left-to-right entry gets its page-layout
	 * font. Rules that already have a family are left alone, and nothing happens when the global
	 * rule is absent or already has a family.
	 */
	private void adjustFontFamily(String selector)
	{
		StyledBase interfaceSelector = appConfig.getFontRegistry().findRule(selector);
		if (interfaceSelector != null)
		{
			String face = interfaceSelector.getValue("font-family");
			if (StringUtils.isEmpty(face))
			{
				FontFace interfaceFont = appConfig.getScreens().getFirstFace();
				interfaceSelector.setProperty("font-family", (interfaceFont != null) ? interfaceFont.getFamily() : "");
				for (Document book : bibleLibrary.getBooks())
				{
					StyleSheet bookStyleSheet = book.getDefaultTextStyle().getStyleSheet();
					String family = book.getDefaultTextStyle().getFontFamily();
					// getOrCreateRule adds the selector to a collection sheet that lacks it, so
					// the family is set even where the sheet had no such rule.
					StyledBase bookSelector =  bookStyleSheet.getOrCreateRule(selector);
					if (bookSelector != null)
					{
						face = bookSelector.getValue("font-family");
						if (StringUtils.isEmpty(face))
							bookSelector.setProperty("font-family", family);
					}

					for (BookDocument chapter : (List<BookDocument>) book.getEntries())
					{
						// Right-to-left entries are skipped, so their sheets keep whatever family
						// they had.
						if (!chapter.getPageLayout().isRightToLeft())
						{
							family = chapter.getPageLayout().getFontFamily();
							StyledBase chapterSelector = chapter.getPageLayout().getStyleSheet().getOrCreateRule(selector);
							if (chapterSelector != null)
							{
								face = chapterSelector.getValue("font-family");
								if (StringUtils.isEmpty(face))
									chapterSelector.setProperty("font-family", family);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Picks where the following audio text is written. Both targets are reset first, so an element
	 * that matches nothing writes nowhere. Under audio-files the book's content map gets a new
	 * blank item; elsewhere in a book a chapter attribute overrides pageNumber, and a number of
	 * zero or more selects that section. Outside any book a new processor item is added at session
	 * level.
	 */
	private void readAudio(Attributes attributes)
	{
		currentAudioClip = null;
		currentChapter = null;
		if (currentBook != null)
		{
			int pageNum = pageNumber;
			String parentTag = getParentElement();
			if (StringUtils.isNotEmpty(parentTag) && parentTag.equals("audio-files"))
				currentAudioClip = currentBook.getContentMap().addItem("");
			else
			{
				String value = attributes.getValue("chapter");
				if (value != null)
					pageNum = StringUtils.parseInt(value);

				// With pageNumber -1 and no chapter attribute no section is chosen, and handleText
				// then ignores the element's file name.
				if (pageNum >= 0)
				{
					currentChapter = currentBook.getSection(pageNum);
					// The flag is set from the number alone, even when getSection finds no
					// section.
					chapterFound = true;
				}
				// background and duration only apply when a section was found.
				if (currentChapter != null)
				{
					value = attributes.getValue("background");
					if (value != null)
						currentChapter.setMode(PlayMode.fromKey(value));
				}
				if (currentChapter != null)
				{
					value = attributes.getValue("duration");
					if (value != null)
						currentChapter.setDurationText(value);
				}
			}
		}
		else
		{
			currentAudioClip = bibleLibrary.getProcessors().addItem("");
		}
	}

	/**
	 * Finds or inserts the entry with this id in the open collection, so currentBibleBook must be
	 * set. Elements without an id are ignored and leave currentBook as it was.
	 */
	private void handleBook(Attributes attributes)
	{
		String value = attributes.getValue("id");
		if (value != null)
		{
			currentBook = currentBibleBook.findEntry(value);
			if (currentBook == null)
				currentBook = currentBibleBook.insertEntry(value);
			value = attributes.getValue("type");
			if (value != null)
			{
				SectionType kind = SectionType.fromCode(value);
				currentBook.setKind(kind);
			}
			else
				currentBook.setKind(SectionType.DEFAULT);

			value = attributes.getValue("bloom");
			if (value != null)
			{
				boolean bloom = StringUtils.parseBoolean(value, false);
				// The parsed bloom value is stored through setDirty, and bloom-id is only read
				// when that value is true.
				currentBook.setDirty(bloom);
				if (bloom)
				{
					bloomEnabled = true;
					value = attributes.getValue("bloom-id");
					if (value != null)
						currentBook.setChapterSpec(value);
				}
			}

			value = attributes.getValue("group");
			if (value != null)
				currentBook.setBookGroup(value);

			value = attributes.getValue("subgroup");
			if (value != null)
				currentBook.setSubtitle(value);

			value = attributes.getValue("format");
			if (value != null)
			{
				// "html" in any case selects HTML; any other value selects SFM.
				OutputFormat kind = value.equalsIgnoreCase("html") ? OutputFormat.HTML : OutputFormat.SFM;
				currentBook.setFormat(kind);
			}

		}
	}

	/**
	 * Opens a collection; the id may be null and is passed to addBook as given.
	 */
	private void readBibleBook(Attributes attributes)
	{
		String value = attributes.getValue("id");
		currentBibleBook = bibleLibrary.addBook(value);
		value = attributes.getValue("bibleId");
		// A missing or non-numeric bibleId gives 0.
		int bibleId = StringUtils.parseIntOrDefault(value, 0);
		currentBibleBook.setNestingDepth(bibleId);
		value = attributes.getValue("lang");
		if (StringUtils.isNotEmpty(value))
			currentBibleBook.setMetadataValue(value);
		styleSettings = currentBibleBook.getDefaultTextStyle();
	}

	/**
	 * Adds a note to the open layout, so layoutSettings must be set. With an id the note is only
	 * added when the session already has that collection. With a name it is always added and
	 * queued, and endDocument replaces the name with the collection's code when one matches. A
	 * missing type gives MAIN.
	 */
	private void handleLayoutCollection(Attributes attributes)
	{
		Note link;
		String value = attributes.getValue("id");
		String typeValue = attributes.getValue("type");
		if (value != null)
		{
			NoteType type = (typeValue != null) ? NoteType.fromValue(typeValue) : NoteType.MAIN;
			if (bibleLibrary.hasBook(value))
			{
				link = layoutSettings.getNotes().addNote(type, value);
			}
		}
		else
		{
			value = attributes.getValue("name");
			if (value != null)
			{
				NoteType type = (typeValue != null) ? NoteType.fromValue(typeValue) : NoteType.MAIN;
				link = layoutSettings.getNotes().addNote(type, value);
				pendingCollections.add(link);
			}
		}
	}

	/**
	 * Registers a marker only when both name and type are present; character styles get
	 * CHARACTER_STYLING and INLINE, paragraph styles get PARAGRAPH, and any other kind is added
	 * without categories being set here.
	 */
	private void handleMarker(Attributes attributes)
	{
		String value1 = attributes.getValue("name");
		String value2 = attributes.getValue("type");
		if ((value1 != null) && (value2 != null))
		{
			StyleType kind = StyleType.fromName(value2);
			MarkerMap markerMap = appConfig.getMarkerMap();
			UsfmMarker marker = markerMap.addMarker(value1, kind);
			switch (kind)
			{
				case CHARACTER_STYLE:
					marker.setCategories(EnumSet.of(MarkerTag.CHARACTER_STYLING, MarkerTag.INLINE));
					break;
				case PARAGRAPH_STYLE:
					marker.setCategories(EnumSet.of(MarkerTag.PARAGRAPH));
					break;
			}
		}
	}

	private boolean isBookDetails()
	{
		return rootTag == ElementKind.BOOK_DETAILS;
	}

	/**
	 * Moves the parm value into attr: when both hold text they are joined by a blank line, so "A"
	 * and "B" give "A\n\nB"; an empty attr simply takes the parm text.
	 */
	private void appendLicenseText(AttributeList metadata, String attr, String parm)
	{
		String newValue = metadata.getValueByName(parm);
		if (StringUtils.isNotEmpty(newValue))
		{
			Attribute match = metadata.findByName(attr);
			if (match != null)
				metadata.putValue(attr, match.getValue() + "\n\n" + newValue);
			else
				metadata.putValue(attr, newValue);
		}
		// parm is removed even when it was empty, so the old key never remains.
		metadata.removeByName(parm);
	}

	/**
	 * Copies a global setting into every collection, replacing any value the collection had, then
	 * deletes it globally; an absent setting changes nothing.
	 */
	private void removeSetting(String name)
	{
		SettingList settings = appConfig.getSettings();
		Setting setting = settings.findSetting(name);
		if (setting != null)
		{
			for (Document book : bibleLibrary.getBooks())
				book.getSettings().putSetting(setting.getKey(), setting.getValue());

			settings.remove(setting);
		}
	}

	private void mergeLicenses()
	{
		for (Document book : this.getLibrary().getBooks())
		{
			AttributeList metadata = book.getVariables();
			appendLicenseText(metadata,"copyright-text", "license-text");
			appendLicenseText(metadata, "copyright-audio", "license-audio");
			appendLicenseText(metadata, "copyright-images", "license-images");
		}
	}

	/**
	 * Turns each custom CSS rule whose selector is a single token into a marker in the session's
	 * marker map, keeping any marker that already exists.
	 */
	private void registerStyles()
	{
		MarkerMap targetMap = getLibrary().getSettings().getMarkerMap();
		CssRule targetStyle;
		String name1;
		for (Object rule : getSettings().getFontRegistry())
		{
			targetStyle = (CssRule)rule;
			if (targetStyle.isCustom())
			{
				name1 = targetStyle.getSelector();
				// Selectors with a space are skipped. For the rest "div." and "span." are
				// stripped, then every remaining dot: "div.xyz" becomes "xyz" and "span.a.b"
				// becomes "ab".
				if (!name1.contains(" "))
				{
					name1 = name1.replace("div.", "");
					name1 = name1.replace("span.", "");
					name1 = name1.replace(".", "");
					if (!targetMap.hasMarker(name1))
					{
						// Only paragraph and character styles are added, with the same categories
						// handleMarker gives them.
						switch (targetStyle.getStyleType())
						{
							case PARAGRAPH_STYLE:
								targetMap.addMarkerWithCategories(name1, StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerTag.PARAGRAPH));
								break;
							case CHARACTER_STYLE:
								targetMap.addMarkerWithCategories(name1, StyleType.CHARACTER_STYLE, EnumSet.of(MarkerTag.CHARACTER_STYLING, MarkerTag.INLINE));
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Post-parse migration, skipped when the document root is BOOK_DETAILS. Reference, footnote
	 * and cross-reference settings move from the global list into each collection through
	 * removeSetting.
	 */
	private void cleanupSettings()
	{
		if (!isBookDetails())
		{
			removeSetting("show-scripture-refs");
			removeSetting("ref-chapter-verse-separator");
			removeSetting("ref-verse-range-separator");
			removeSetting("ref-verse-list-separator");
			removeSetting("ref-chapter-range-separator");
			removeSetting("ref-chapter-list-separator");
			removeSetting("numerals-type");

			removeSetting("show-footnotes");
			removeSetting("footnote-caller-type");
			removeSetting("footnote-caller-symbol");

			removeSetting("show-cross-refs");
			removeSetting("crossref-caller-type");
			removeSetting("crossref-caller-symbol");

			// Only when no text-direction element was seen: a body direction of "RTL" in any case
			// sets right-to-left on every collection, and any other non-empty value sets
			// left-to-right.
			if (!textDirectionSet)
			{
				String direction = appConfig.getStringAttribute("body", "direction");
				if (StringUtils.isNotEmpty(direction))
				{
					TextDirection kind = TextDirection.LEFT_TO_RIGHT;
					if (direction.equalsIgnoreCase("RTL"))
						kind = TextDirection.RIGHT_TO_LEFT;
					for (Document book : bibleLibrary.getBooks())
						book.getDefaultTextStyle().setTextDirection(kind);
				}
			}

			for (Document book : this.getLibrary().getBooks())
			{
				SettingList settings = book.getSettings();
				// One old flag becomes three: bc-allow-copy-share true sets copy, share and
				// long-press select to true, and the old key is removed.
				if (settings.hasSetting("bc-allow-copy-share"))
				{
					boolean value = settings.isTrue("bc-allow-copy-share");
					settings.putBoolean("bc-allow-copy-text", value);
					settings.putBoolean("bc-allow-share-text", value);
					settings.putBoolean("bc-allow-long-press-select", value);
					settings.removeSetting("bc-allow-copy-share");
				}
				if (settings.hasSetting("bc-allow-single-pane"))
				{
					// The value is inverted: bc-allow-single-pane true gives bc-layout-restricted
					// false.
					settings.putBoolean("bc-layout-restricted", !settings.isTrue("bc-allow-single-pane"));
					settings.removeSetting("bc-allow-single-pane");
				}
			}
		}
	}

	/**
	 * Removes each listed section from the preferences file; sections that are absent are passed
	 * to removeSection all the same.
	 */
	private void removeStaleStrings()
	{
		String[] strings = { "Settings_App_Layout_Direction", "Settings_App_Layout_Direction_LTR", "Settings_App_Layout_Direction_RTL",
			   "Settings_App_Layout_Direction_Interface_Language", "Settings_App_Layout_Direction_Text",
			   "Settings_Text_Display", "Settings_Interface",
			   "Plans_Setup_Question_Dates", "Plans_Setup_Question_Dates_Yes", "Plans_Setup_Question_Dates_No" };

		IniFile iniFile = this.getSettings().getPrefs();
		for (int index = 0; index < strings.length; index++)
			iniFile.removeSection(strings[index]);
	}

	/**
	 * Runs only when the session is dirty. In each collection's div.footer rule, a left or right
	 * declaration whose value is RTL or LTR in any case is removed; other values stay.
	 */
	private void clearFooterAlignment()
	{
		if ((getLibrary().isDirty()))
		{
			for (Document book : this.getLibrary().getBooks())
			{
				// getOrCreateRule adds the footer rule to a sheet that lacks it.
				StyledBase footerStyle = book.getDefaultTextStyle().getStyleSheet().getOrCreateRule("div.footer");
				if (footerStyle != null)
				{
					String alignment = footerStyle.getValue("left");
					if ((alignment != null) && (alignment.equalsIgnoreCase("RTL") || alignment.equalsIgnoreCase("LTR")))
						footerStyle.removeDeclaration("left");
					alignment = footerStyle.getValue("right");
					if ((alignment != null) && (alignment.equalsIgnoreCase("RTL") || alignment.equalsIgnoreCase("LTR")))
						footerStyle.removeDeclaration("right");
				}
			}
		}
	}

	/**
	 * Runs only when the session is not dirty, and fills empty font families for a fixed list of
	 * UI selectors through adjustFontFamily.
	 */
	private void removeUnusedFonts()
	{
		if (!bibleLibrary.isDirty())
		{
			adjustFontFamily("ui.selector.book");
			adjustFontFamily("ui.selector.chapter");
			adjustFontFamily("ui.button.book-list");
			adjustFontFamily("ui.button.book-grid");
			adjustFontFamily("ui.text.book-group-title");
			adjustFontFamily("ui.button.chapter-number");
			adjustFontFamily("ui.button.chapter-intro");
			adjustFontFamily("ui.button.verse-number");
			adjustFontFamily("ui.song.number");
			adjustFontFamily("ui.song.title");
			adjustFontFamily("ui.search.entry-text");
		}
	}

	@Override
	protected void applySignInMessages()
	{
		super.applySignInMessages();

		SettingsHolder interfaceSettings = bibleLibrary.getSettings();
		IniFile iniFile = interfaceSettings.getPrefs();
		iniFile.removeSection("Notification_Daily_Reminder_Text");
		iniFile.removeSection("Settings_Glossary_Links");
		if (interfaceSettings.isScriptureApp())
		{
			iniFile.removeSection("Button_Read");
			iniFile.removeSection("Button_Listen");
			iniFile.removeSection("Button_Create_Image");
		}
	}

	@Override
	protected void setAppType(AppConfig value)
	{
		super.setAppType(value);
		if ((applicationKind != null) && (applicationKind == AppConfig.SAB) && (value == AppConfig.RAB))
		{
			SettingsHolder state = bibleLibrary.getSettings();
			DefaultSettings.overrideDefaults(state, AppConfig.RAB);
		}
	}

	@Override
	protected void addFeature(String key, String value)
	{
		super.addFeature(key, value);
		String parentTag = getFeatureType();
		if (parentTag.equals("main"))
		{
			// Under main, input-buttons has its own setter and every other key becomes an option.
			if (key.equals("input-buttons"))
				appConfig.setInputButtons(value);
			else
				appConfig.putOption(key, value);
		}
		else if ((parentTag.equals("bc")) && (currentBibleBook != null))
		{
			currentBibleBook.getSettings().putSetting(key, value);
		}
		else if (parentTag.equals("epub"))
		{
			appConfig.getEpubSettings().putSetting(key, value);
		}
		else if ((parentTag.equals("layout")) && (layoutSettings != null))
		{
			layoutSettings.getSettings().putSetting(key, value);
		}
		else if (parentTag.equals("plans"))
		{
			bibleLibrary.getPaneSettings().getSettings().putSetting(key, value);
		}
		else if ((parentTag.equals("resource")) && (resourceCollection != null))
		{
			resourceCollection.getSettings().putSetting(key, value);
		}
		else if (parentTag.equals("resources"))
		{
			bibleLibrary.getStudyNotes().getSettings().putSetting(key, value);
		}
		else if (parentTag.equals("landatro"))
		{
			bibleLibrary.getNotificationState().getSettings().putSetting(key, value);
		}
		else if (parentTag.equals("assistant"))
		{
			bibleLibrary.getPromptBuilder().getItems().putSetting(key, value);
		}
		else if ((parentTag.equals("ai-provider")) && (aiProvider != null))
		{
			aiProvider.getFeatures().putSetting(key, value);
		}
		else if (currentBook != null)
		{
			// A quiz book's quiz features go to its annotation settings; all other book features
			// go to its glossary.
			if (currentBook.isQuiz() && parentTag.equals("quiz"))
				currentBook.getAnnotations().getSettings().putSetting(key, value);
			else
				currentBook.getGlossary().putSetting(key, value);
		}
	}

	@Override
	protected void readFileAttributes(Attributes atts)
	{
		super.readFileAttributes(atts);
		audioId = atts.getValue("id");
		audioSource2 = atts.getValue("src");
		String textValue = atts.getValue("len");
		if (StringUtils.isNumeric(textValue))
			audioLength = StringUtils.parseInt(textValue);
		else
			audioLength = 0;
		textValue = atts.getValue("size");
		if (StringUtils.isNumeric(textValue))
			audioSize = StringUtils.parseLong(textValue);
		else
			audioSize = 0;
		textValue = atts.getValue("volume");
		if (StringUtils.isNumeric(textValue))
			audioVolume = StringUtils.parseInt(textValue);
		else
			audioVolume = 100;
		obfuscatedName = atts.getValue("obf");
	}

	@Override
	protected void readTranslationMappings(String text)
	{
		if (assistantSettings != null)
			translationMappings = assistantSettings.getTranslations();
		else
			super.readTranslationMappings(text);
	}

	@Override
	public void endDocument()
	{
		super.endDocument();

		// When no audio element resolved a chapter, a variant list holding only one NONE fileset
		// is emptied; a list of two or a single non-NONE variant is kept.
		if (!chapterFound)
		{
			FilesetVariantList variants = this.appConfig.getPageLayout();
			if ((variants.size() == 1) && (((FilesetVariant) variants.get(0)).getKind() == FilesetKind.NONE))
				variants.clear();
		}

		bibleLibrary.updateStudyNotes();
		bibleLibrary.renumberBookCodes();

		if (!bibleLibrary.isDirty())
		{
			// Books with bloom on disable swiping between books, and when every chapter is loaded
			// also disable search and the chapter number on the app bar.
			if (bloomEnabled)
			{
				SettingList settings = appConfig.getSettings();
				settings.putBoolean("book-swipe-between-books", false);
				if (bibleLibrary.areAllChaptersLoaded())
				{
					settings.putBoolean("search", false);
					settings.putBoolean("show-chapter-number-on-app-bar", false);
				}
			}
		}

		removeUnusedFonts();
		registerStyles();
		clearFooterAlignment();

		// Each queued note whose name matches a collection gets that collection's code; names that
		// match nothing keep their name text.
		if (!pendingCollections.isEmpty())
		{
			for (Note callback : (List<Note>) pendingCollections)
			{
				String name = callback.getText();
				Document book = bibleLibrary.findBook(name);
				if (book != null)
					callback.setText(book.getBookCode());
			}
		}

		// cleanupSettings reads textDirectionSet and rootTag, which are final only after the whole
		// document has been read.
		cleanupSettings();
		mergeLicenses();
		removeStaleStrings();
	}

	@Override
	protected LanguageInfo findOrCreateWritingSystem(String name, EnumSet templates)
	{
		if (currentBibleBook != null)
		{
			LanguageInfo result = currentBibleBook.getCommentary();
			result.setCode(name);
			return result;
		}
		else
			return super.findOrCreateWritingSystem(name, templates);
	}

	/**
	 * Presets the collection cursor, so elements read without a books wrapper write into the given
	 * collection.
	 */
	public void setBibleBook(Document value)
	{
		currentBibleBook = value;
	}

	@Override
	protected void handleText(String value)
	{
		super.handleText(value);
		String parentTag = getParentElement();
		if (ElementKind.BOOK.matches(parentTag) || ElementKind.BOOK_DETAILS.matches(parentTag)
				|| ElementKind.BOOK_TAB.matches(parentTag))
		{
			if (currentBook != null)
				currentBook.setTitle(value);
		}
		else if (ElementKind.AUDIO.matches(parentTag))
		{
			// An empty src falls back to the primary fileset id.
			if (StringUtils.isEmpty(audioSource2))
				audioSource2 = appConfig.getPageLayout().getPrimaryId();

			if (currentChapter != null)
			{
				MediaItem clip;
				// An id on the audio element selects the section's main clip and switches the book
				// to FILE_PER_PHRASE; without an id the primary track is used.
				if (StringUtils.isNotEmpty(audioId))
				{
					clip = currentChapter.getMain();
					clip.setId(audioId);
					if ((currentBook != null) && (currentBook.getLayoutMode() != FileMode.FILE_PER_PHRASE))
						currentBook.setLayoutMode(FileMode.FILE_PER_PHRASE);
				}
				else
					clip = currentChapter.getPrimaryTrack();

				clip.setSize(audioLength);
				clip.setDuration(audioSize);
				clip.setProgress(audioVolume);
				clip.setTypeCode(audioSource2);
				clip.setFileName(value);
				// The obf value is stored through setAlternateOrFileName only when it is
				// non-empty.
				if (StringUtils.isNotEmpty(obfuscatedName))
					clip.setAlternateOrFileName(obfuscatedName, true);
			}
			else if (currentAudioClip != null)
			{
				currentAudioClip.setTypeCode(audioSource2);
				currentAudioClip.setSize(audioLength);
				currentAudioClip.setAlternateOrFileName(value, false);
				currentAudioClip.setAlternateOrFileName(obfuscatedName, true);
			}
		}
		else if (ElementKind.PLAN.matches(parentTag))
		{
			if (readingPlan != null)
				readingPlan.setTitle(value);
		}
		else if (ElementKind.RESOURCE_COLLECTION.matches(parentTag))
		{
			if (resourceCollection != null)
				resourceCollection.setName(value);
		}
		// Reset after every text event so a src attribute does not carry over to the next file.
		audioSource2 = null;
	}

	@Override
	protected void handleEndElement(String tag, String text)
	{
		super.handleEndElement(tag, text);
		// Any kind not listed falls to default and does nothing.
		ElementKind kind = ElementKind.fromName(tag);
		switch (kind)
		{
			// The closing inline tag is appended with the text before it, then flushText hands the
			// buffer on; the matching opening tag was added at the start element.
			case A:
			{
				textBuffer += (text + "</a>");
				flushText();
				break;
			}
			case B:
			{
				textBuffer += (text + "</b>");
				flushText();
				break;
			}
			case I:
			{
				textBuffer += (text + "</i>");
				flushText();
				break;
			}
			case U:
			{
				textBuffer += (text + "</u>");
				flushText();
				break;
			}
			case SHORT_NAME:
			{
				if (currentBook != null)
					currentBook.setShortName(text);
				break;
			}
			case API_KEY:
			{
				if (aiProvider != null)
					aiProvider.setApiKey(text);
				break;
			}
			case APP_KEY:
			{
				// The encrypted flag from the start element decides which form stores the key, and
				// it is reset so the next key defaults to plain.
				if (encryptedKey)
					bibleLibrary.getNotificationState().setEncrypted(text);
				else
					bibleLibrary.getNotificationState().setPlain(text);
				encryptedKey = false;
				break;
			}
			case ASSISTANT:
			{
				assistantSettings = null;
				break;
			}
			case AUDIO:
			{
				currentChapter = null;
				break;
			}
			case FILENAME:
			{
				// The file name only sets the full name when its parent is book or book-tab.
				if (currentBook != null && (ElementKind.BOOK.matches(getParentElement()) || ElementKind.BOOK_TAB.matches(getParentElement())))
					currentBook.setFullName(text);
				break;
			}
			case BACKGROUND_FILENAME:
			{
				// Fills the section's extra clip with the cached file attributes; the fileset
				// falls back to the primary id when empty.
				if (currentChapter != null)
				{
					MediaItem clip = currentChapter.getExtra();
					clip.setSize(audioLength);
					clip.setDuration(audioSize);
					clip.setProgress(audioVolume);
					clip.setFileName(text);
					if (StringUtils.isNotEmpty(obfuscatedName))
						clip.setAlternateOrFileName(obfuscatedName, true);
					if (StringUtils.isEmpty(audioSource2))
						audioSource2 = appConfig.getPageLayout().getPrimaryId();
					clip.setTypeCode(audioSource2);
				}
				break;
			}
			case BOOK:
			{
				if (currentBook != null)
				{
					// Missing chapters are filled only when the session is not dirty. A picture
					// story with exactly one flagged section and no layout mode becomes
					// SINGLE_FILE.
					if (!bibleLibrary.isDirty())
						fillMissingChapters();
					if ((currentBook.isPictureStory()) && (currentBook.countFlaggedSections() == 1) && (currentBook.getLayoutMode() == FileMode.NONE))
						currentBook.setLayoutMode(FileMode.SINGLE_FILE);
					currentBook = null;
					// styleSettings is cleared rather than restored to the collection style, so
					// style elements after a book and before the next styles-info are ignored.
					styleSettings = null;
				}
				break;
			}
			case BOOKS:
			{
				currentBibleBook = null;
				styleSettings = null;
				break;
			}
			case BOOK_COLLECTION_NAME:
			{
				if (currentBibleBook != null)
				{
					// A missing lang stores the name under BundleItem.defaultName.
					String lang = StringUtils.isNotEmpty(language) ? language : BundleItem.defaultName;
					currentBibleBook.getTitleProps().putEntry(lang, text);
				}
				break;
			}
			case BOOK_COLLECTION_ABBREV:
			{
				if (currentBibleBook != null)
				{
					String lang = StringUtils.isNotEmpty(language) ? language : BundleItem.defaultName;
					// readBibleBook set the collection's lang as the default value: the abbreviation
					// in that language takes its place.
					if (lang.equals(currentBibleBook.getMetadataProps().getValue(BundleItem.defaultName)))
						currentBibleBook.setMetadataValue(text);
					currentBibleBook.getMetadataProps().putEntry(lang, text);
				}
				break;
			}
			case BOOK_COLLECTION_DESCRIPTION:
			{
				if (currentBibleBook != null)
				{
					String lang = StringUtils.isNotEmpty(language) ? language : BundleItem.defaultName;
					currentBibleBook.getNoteProps().putEntry(lang, text);
				}
				break;
			}
			case BOOK_LABEL:
			{
				if (currentBook != null)
					currentBook.setShortHeading(text);
				break;
			}
			case OUTLINE:
			{
				if (currentBibleBook != null)
				{
					// Each outline element replaces the collection's outline with a new one that
					// holds only a title.
					Outline outline = new Outline();
					outline.setTitle(text);
					currentBibleBook.setOutline(outline);
				}
				break;
			}
			case EPUB:
			{
				if (epubSource != null)
					epubSource.setText(text);
				break;
			}
			case ABOUT:
			{
				bibleLibrary.getStrings().setBody(text);
				break;
			}
			case FONT:
			{
				// Appends to the book's font list inside a book, else to the collection's, so a
				// collection must be open outside a book; a font-choice start clears the list
				// first.
				if (StringUtils.isNotEmpty(text))
				{
					FontSettings fontScope1 = (currentBook != null) ? currentBook.getFontSettings() : currentBibleBook.getAllFonts();
					fontScope1.getFonts().add(text);
				}
				break;
			}
			case FOOTER:
			{
				// Inside an assistant only link is cleared; the footer text itself is not stored
				// here.
				if (assistantSettings != null)
				{
					link = null;
					break;
				}
				if (language != null)
				{
					// The text after the last inline tag is appended, and each two-character
					// sequence backslash-n becomes a newline, so "a\nb" stored literally becomes
					// two lines; the result goes to the book's metadata or else the collection's
					// markers under language.
					String value = (textBuffer += text).replace("\\n", "\n");
					if (currentBook != null)
						currentBook.getMetadata().putEntry(language, value);
					else if (currentBibleBook != null)
						currentBibleBook.getMarkers().putEntry(language, value);
				}
				break;
			}
			case GROUP:
			{
				if (currentBook != null)
					currentBook.setBookGroup(text);
				break;
			}
			case HEADING:
			{
				link = null;
				break;
			}
			case DESCRIPTION:
			{
				// Picture stories take precedence, and their page label uses the current
				// pageNumber; then a plan's image description, then a radio station.
				if ((currentBook != null) && currentBook.isPictureStory())
					currentBook.getOrCreatePageInfo(pageNumber).setLabel(text);
				else if (readingPlan != null)
					readingPlan.getImageTarget().setDescription(text);
				else if (radioStation != null)
					radioStation.setDescription(text);
				break;
			}
			case LAYOUT:
			{
				layoutSettings = null;
				break;
			}
			case NAME:
			{
				// parent "book" sets the book name and additional-names adds to the notes list;
				// inside a task the name only clears the link set at the start element.
				String parent = getParentElement();
				if (parent.equals("book"))
				{
					if (currentBook != null)
						currentBook.setBookName(text);
				}
				else if (parent.equals("additional-names"))
					currentBook.getNotesList().add(text);
				else if (bookFilter != null)
					link = null;
				else if (parent.equals("radio-station") && (radioStation != null))
					radioStation.setName(text);
				break;
			}
			case PLAN:
			{
				readingPlan = null;
				break;
			}
			case PROMPT:
			{
				if (bookFilter != null)
					bookFilter.setPrompt(text);
				break;
			}
			case PROVIDER:
			{
				aiProvider = null;
				break;
			}
			case RADIO_STATION:
			{
				radioStation = null;
				break;
			}
			case RESOURCE_COLLECTION:
			{
				resourceCollection = null;
				break;
			}
			case ROLE:
			{
				// assistantSettings must be open here; the system prompt is only set when the
				// assistant is not dirty.
				if (!assistantSettings.isDirty())
					assistantSettings.setSystemPrompt(text);
				// falls through
			}
			case SUMMARY:
			{
				if (currentBook != null)
					currentBook.setSummary(text);
				break;
			}
			case SECTION_HEADING:
			{
				if (currentBook != null)
					currentBook.setAltHeading(text);
				break;
			}
			case ABBREVIATION:
			{
				String parent = getParentElement();
				if (parent.equals("book") || (parent.equals("book-tab")))
				{
					if (currentBook != null)
						currentBook.setAbbreviation(text);
				}
				break;
			}
			case STREAM_URL:
			{
				if (radioStation != null)
					radioStation.setStreamUrl(text);
				break;
			}
			case SUBTITLE:
			{
				if (currentBook != null)
					currentBook.setSubtitle(text);
				break;
			}
			case TAB_TYPE:
			{
				tabType = null;
				break;
			}
			case TASK:
			{
				bookFilter = null;
				break;
			}
			case TASKS:
			{
				taskGroup = null;
				break;
			}
			case TIMING:
			{
				// Timing text applies only to the section chosen by the enclosing audio element.
				if (currentChapter != null)
					currentChapter.setTimings(text);
				break;
			}
			case TITLE:
			{
				// link was pointed at a plan title or a task's subheadings by the start element.
				link = null;
				if (resourceCollection != null)
					resourceCollection.setTitle(text);
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void handleStartElement(String tag, Attributes atts)
	{
		super.handleStartElement(tag, atts);
		String textValue;
		ElementKind kind = ElementKind.fromName(tag);
		// The first element's kind is kept as the root for cleanupSettings.
		if (rootTag == null)
			rootTag = kind;
		switch (kind)
		{
			case ROLE:
			{
				textValue = atts.getValue("default");
				// A missing or unparsable default attribute gives true; assistantSettings must
				// already be open.
				assistantSettings.setRoleDefault(StringUtils.parseBoolean(textValue, true));
				break;
			}
			case CONTEXT:
			{
				if (bookFilter != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						// value is split on '|' and each part is added to the task as a
						// ReferenceLevel.
						List<String> refs = StringUtils.split(textValue, '|');
						for (String ref : refs)
						{
							ReferenceLevel level = ReferenceLevel.fromKey(ref);
							bookFilter.getBookCodes().add(level);
						}
					}
				}
				break;
			}
			case APP_KEY:
			{
				encryptedKey = StringUtils.parseBoolean(atts.getValue("encrypted"), false);
				break;
			}
			case TEXT_DIRECTION:
			{
				// Each text-style element writes only while styleSettings is set and its value is
				// non-empty, and each write also clears the target's dirty flag.
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						TextDirection direction = TextDirection.fromValue(textValue);
						styleSettings.setTextDirection(direction);
						styleSettings.setDirty(false);
						textDirectionSet = true;
					}
				}
				break;
			}
			case TEXT_SIZE:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						int size = StringUtils.parseInt(textValue);
						styleSettings.setTextSize(size);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case LANGUAGE_CODE:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						styleSettings.setLanguageCode(textValue);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case LINE_HEIGHT:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						int height = StringUtils.parseInt(textValue);
						styleSettings.setLineHeight(height);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case TEXT_FONT:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("family");
					if (StringUtils.isNotEmpty(textValue))
					{
						styleSettings.setFontFamily(textValue);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case BOOKS:
			{
				readBibleBook(atts);
				break;
			}
			case BOOKSHELF:
			{
				if (currentBibleBook != null)
				{
					String value = atts.getValue("id");
					if (value != null)
						currentBibleBook.setCategory(value);
				}
				break;
			}
			case BOOK_TAB:
			{
				// A book must be open: its code names the group in the collection, and currentBook
				// becomes the new tab entry, so following elements write to the tab until the book
				// end clears it.
				String bookCode = currentBook.getBookCode();
				textValue = atts.getValue("type");
				currentBook = currentBibleBook.getOrCreateGroup(bookCode).createEntry(textValue);
				textValue = atts.getValue("format");
				if (textValue != null)
				{
					OutputFormat format = textValue.equalsIgnoreCase("html") ? OutputFormat.HTML : OutputFormat.SFM;
					currentBook.setFormat(format);
				}
				break;
			}
			case BOOK_TABS:
			{
				textValue = atts.getValue("main-type");
				if (StringUtils.isNotEmpty(textValue))
					currentBook.setCategory(textValue);
				break;
			}
			case MARKER:
			{
				handleMarker(atts);
				break;
			}
			case BOOK_COLLECTION_NAME:
			case BOOK_COLLECTION_ABBREV:
			case BOOK_COLLECTION_DESCRIPTION:
			{
				// Captures lang for the matching end element; a missing lang leaves null, which
				// the end element replaces with the default key.
				language = atts.getValue("lang");
				break;
			}
			case BOOK:
			{
				handleBook(atts);
				break;
			}
			case PAGE:
			{
				int chapterNum;
				textValue = atts.getValue("num");
				// A non-numeric num leaves pageNumber unchanged, and a char attribute is then also
				// skipped.
				if (StringUtils.isNumeric(textValue))
				{
					chapterNum = StringUtils.parseInt(textValue);
					pageNumber = chapterNum;
					textValue = atts.getValue("char");
					if (StringUtils.isNotEmpty(textValue))
						currentBook.getOrCreatePageInfo(pageNumber).setCharacter(textValue);
				}
				break;
			}
			case CHAPTER_NUMBERS:
			{
				textValue = atts.getValue("value");
				if (StringUtils.isNotEmpty(textValue))
					currentBook.setChapterLabel(textValue);
				break;
			}
			case PLAN:
			{
				String id = atts.getValue("id");
				String sDays = atts.getValue("days");
				if (StringUtils.isNotEmpty(id))
				{
					readingPlan = getLibrary().getPaneSettings().getPlan(id);
					// A plan is only fetched when id is non-empty; days is parsed with
					// StringUtils.parseInt.
					readingPlan.setDays(StringUtils.parseInt(sDays));
				}
				break;
			}
			case RADIO_STATION:
			{
				String id = atts.getValue("id");
				if (StringUtils.isNotEmpty(id))
					radioStation = bibleLibrary.getRadioStations().getStation(id);
				break;
			}
			case RESOURCE_COLLECTION:
			{
				String id = atts.getValue("id");
				if (StringUtils.isNotEmpty(id))
				{
					resourceCollection = bibleLibrary.getStudyNotes().getLabel(id);
					String value = atts.getValue("lang");
					if (StringUtils.isNotEmpty(value))
						resourceCollection.setLanguage(value);
					value = atts.getValue("code");
					if (StringUtils.isNotEmpty(value))
						resourceCollection.setCode(value);
				}
				break;
			}
			case RESOURCE_COLLECTION_CONFIG:
			{
				String id = atts.getValue("id");
				if (StringUtils.isNotEmpty(id))
				{
					if (currentBibleBook != null)
					{
						ResourceConfig target = currentBibleBook.getResourceConfigs().getConfig(id);
						textValue = atts.getValue("available");
						// available defaults to true and display to false when parseBoolean cannot
						// read the value.
						if (StringUtils.isNotEmpty(textValue))
							target.setAvailable(StringUtils.parseBoolean(textValue, true));
						textValue = atts.getValue("display");
						if (StringUtils.isNotEmpty(textValue))
							target.setDisplay(StringUtils.parseBoolean(textValue, false));
					}
				}
				break;
			}
			case EPUB:
			{
				if (currentBook != null)
					epubSource = currentBook.getMarkers();
				else if (currentBibleBook != null)
					epubSource = currentBibleBook.getSequences();
				break;
			}
			case IMAGE_MOTION:
			{
				String start = atts.getValue("start");
				String stop = atts.getValue("end");
				// Motion is set on the current page only when both start and end are present; a
				// book must be open.
				if ((start != null) && (stop != null))
				{
					LayoutConfig motion = new LayoutConfig(start, stop);
					currentBook.getOrCreatePageInfo(pageNumber).setMotion(motion);
				}
				break;
			}
			case BACKGROUND_FILENAME:
			{
				// The file attributes are read at the start so the background-filename end can use
				// them.
				readFileAttributes(atts);
				break;
			}
			case B:
			{
				// The text before an inline tag plus the opening tag is appended; the end element
				// adds the inner text and the closing tag, so bold inside a footer is kept as
				// "<b>…</b>" in the buffer.
				textValue = getCurrentText();
				textBuffer += (textValue + "<b>");
				break;
			}
			case I:
			{
				textValue = getCurrentText();
				textBuffer += (textValue + "<i>");
				break;
			}
			case U:
			{
				textValue = getCurrentText();
				textBuffer += (textValue + "<u>");
				break;
			}
			case A:
			{
				String href = atts.getValue("href");
				textValue = getCurrentText();
				// href is placed in the tag as given, including when it is null.
				textBuffer += (textValue + "<a href=\"" + href + "\">");
				break;
			}
			case AUDIO_STORY_BOOK:
			{
				if (currentBook != null)
				{
					textValue = atts.getValue("mode");
					if (textValue != null)
						currentBook.setLayoutMode(FileMode.fromValue(textValue));
				}
				break;
			}
			case AUDIO_CHAPTERS:
			{
				textValue = atts.getValue("value");
				if (textValue != null)
					currentBook.setChapterRange(textValue);
				break;
			}
			case AUDIO:
			{
				readAudio(atts);
				break;
			}
			case COUNT:
			{
				// c and i each set a book count and, for a book that is not hidden, add to the
				// collection's page total; with c="50" and i="1" a visible book adds 50 and then
				// 1. A missing attribute sets 0 and adds nothing, and Integer.parseInt throws on a
				// non-numeric value.
				textValue = atts.getValue("c"); //chapter count
				if (textValue != null)
				{
					int chapterCount = Integer.parseInt(textValue);
					currentBook.setChapterCount(chapterCount);
					if (!currentBook.isHidden())
						currentBibleBook.addPages(chapterCount);
				}
				else
					currentBook.setChapterCount(0);
				textValue = atts.getValue("i");
				if (textValue != null)
				{
					int chapterCount = Integer.parseInt(textValue);
					currentBook.setIntroChapter(chapterCount);
					if (!currentBook.isHidden())
						currentBibleBook.addPages(chapterCount);
				}
				else
					currentBook.setIntroChapter(0);
				break;
			}
			case FONT_CHOICE:
			{
				textValue = atts.getValue("type");
				if (textValue != null)
				{
					// A type attribute picks the scope and clears the font list, so the font
					// elements that follow replace earlier ones.
					FontSettings fontSettings = (currentBook != null) ? currentBook.getFontSettings() : currentBibleBook.getAllFonts();
					fontSettings.setFontScope(FontScope.fromValue(textValue));
					fontSettings.getFonts().clear();
				}
				break;
			}
			case FOOTER:
			{
				// Inside an assistant the footer text is routed through link to the assistant's
				// footer, and language and textBuffer are left alone.
				if (assistantSettings != null)
				{
					link = assistantSettings.getFooter();
					break;
				}
				language = atts.getValue("lang");
				if (language == null)
					language = "";
				textBuffer = "";
				break;
			}
			case HEADING:
			{
				if (assistantSettings != null)
					link = assistantSettings.getHeading();
				break;
			}
			case NAME:
			{
				if (bookFilter != null)
					link = bookFilter.getHeadings();
				break;
			}
			case TITLE:
			{
				// A plan takes precedence over a task when both are open.
				if (readingPlan != null)
					link = readingPlan.getTitle();
				else if (bookFilter != null)
					link = bookFilter.getSubheadings();
				break;
			}
			case VERSE_MAPPING:
			{
				String source = atts.getValue("from");
				String target = atts.getValue("to");
				// A mapping is kept only inside a book and when both from and to are non-empty.
				if ((currentBook != null) && (StringUtils.isNotEmpty(source)) && (StringUtils.isNotEmpty(target)))
					currentBook.getSortKeys().put(source, target);
				break;
			}
			case FILE:
			{
				String sourceName = atts.getValue("name");
				if (StringUtils.isNotEmpty(sourceName))
				{
					if (currentBook != null)
					{
						// The asset is found or added by name; obf and index are set only when
						// non-empty.
						AssetEntry entry = currentBook.getBookmarks().getOrAddAsset(sourceName);
						String value = atts.getValue("obf");
						if (StringUtils.isNotEmpty(value))
							entry.setHash(value);
						value = atts.getValue("index");
						if (StringUtils.isNotEmpty(value))
							entry.setFolder(value);
					}
				}
				break;
			}
			case BOOK_CONTEXT:
			{
				String type = atts.getValue("type");
				String value = atts.getValue("value");
				if ((type != null) && (bookFilter != null))
				{
					// Each type sets one kind of book selection on the open task; unknown types
					// are ignored.
					if (type.equals("include-groups"))
						bookFilter.setBookCodes(value);
					else if (type.equals("include-books"))
						bookFilter.setIncludedBooks(value);
					else if (type.equals("exclude-books"))
						bookFilter.setWordFilters(value);
					else if (type.equals("include-book-collections"))
						applyBookCollections(value);
				}
				break;
			}
			case TASKS:
			{
				if (assistantSettings != null)
				{
					// The task list is cleared so a reloaded document replaces earlier tasks
					// instead of adding to them.
					taskGroup = assistantSettings.getFilters();
					taskGroup.clear();
				}
				break;
			}
			case ASSISTANT:
			{
				assistantSettings = getLibrary().getPromptBuilder();
				// A reload replaces the providers, as the tasks element replaces the tasks.
				assistantSettings.getProviders().clear();
				textValue = atts.getValue("enabled");
				if (StringUtils.isNotEmpty(textValue))
					assistantSettings.setEnabled(StringUtils.parseBoolean(textValue, true));
				break;
			}
			case TASK:
			{
				// A task outside a tasks element creates no filter and leaves bookFilter as it
				// was.
				if (taskGroup != null)
				{
					bookFilter = taskGroup.addFilter();
					textValue = atts.getValue("enabled");
					if (StringUtils.isNotEmpty(textValue))
						bookFilter.setActive(StringUtils.parseBoolean(textValue, true));
				}
				break;
			}
			case BASE_URL:
			{
				if (aiProvider != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
						aiProvider.setCustomBaseUrl(textValue);
				}
				break;
			}
			case MODEL:
			{
				if (aiProvider != null)
				{
					textValue = atts.getValue("value");
					aiProvider.setModel(textValue);
				}
				break;
			}
			case PROVIDER:
			{
				// Each provider element with a service adds a new provider; one without a service
				// leaves aiProvider unset after the previous end.
				textValue = atts.getValue("service");
				if (StringUtils.isNotEmpty(textValue))
				{
					AIProviderService type = AIProviderService.fromString(textValue);
					aiProvider = bibleLibrary.getPromptBuilder().getProviders().add(type);
					textValue = atts.getValue("enabled");
					if (StringUtils.isNotEmpty(textValue))
						aiProvider.setEnabled(StringUtils.parseBoolean(textValue, true));
				}
				break;
			}
			case LAYOUT:
			{
				textValue = atts.getValue("mode");
				if (textValue != null)
				{
					LayoutMode mode = LayoutMode.fromLabel(textValue);
					// Boolean.parseBoolean treats any value except "true" in some case as false.
					if ((layoutSettings = appConfig.getLayoutSettings().getOrCreateForLayout(mode)) != null)
					{
						textValue = atts.getValue("enabled");
						if (textValue != null)
							layoutSettings.setEnabled(Boolean.parseBoolean(textValue));
					}
				}
				break;
			}
			case LAYOUTS:
			{
				textValue = atts.getValue("default");
				if (textValue != null)
					appConfig.getLayoutSettings().setDefault(LayoutMode.fromLabel(textValue));
				break;
			}
			case LAYOUT_COLLECTION:
			{
				handleLayoutCollection(atts);
				break;
			}
			case STYLES_INFO:
			{
				// Inside a book the style elements go to the book's page layout, otherwise to the
				// collection's default style.
				if (currentBook != null)
					styleSettings = currentBook.getPageLayout();
				else if (currentBibleBook != null)
					styleSettings = currentBibleBook.getDefaultTextStyle();
				break;
			}
			case KEYBOARD_ID:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						styleSettings.setKeyboardId(textValue);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case VERSE_NUMBER_STYLE:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						VerseMarkerType verseNumberKind = VerseMarkerType.fromValue(textValue);
						styleSettings.setVerseNumberStyle(verseNumberKind);
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			// default sits before these cases, but a switch matches labels, so PORTIONS,
			// NUMERAL_SYSTEM and TAB_TYPE are still reached.
			default:
				break;
			case PORTIONS:
			{
				if (currentBook != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
						currentBook.setChapterSpec(textValue);
				}
				break;
			}
			case NUMERAL_SYSTEM:
			{
				if (styleSettings != null)
				{
					textValue = atts.getValue("value");
					if (StringUtils.isNotEmpty(textValue))
					{
						styleSettings.setNumeralSystem(ScriptType.fromLabel(textValue));
						styleSettings.setDirty(false);
					}
				}
				break;
			}
			case TAB_TYPE:
			{
				String id = atts.getValue("id");
				if (StringUtils.isNotEmpty(id))
				{
					// The tab is fetched by id, and link is pointed at its title so the title text
					// is stored there.
					tabType = appConfig.getTabs().getTab(id);
					link = (tabType.getTitle());
					String value = atts.getValue("style");
					if (StringUtils.isNotEmpty(value))
						tabType.setStyle(TabStyle.fromValue(value));
					value = atts.getValue("layout");
					if (StringUtils.isNotEmpty(value))
						tabType.setMode(DisplayMode.fromValue(value));
				}
				break;
			}
		}
	}

	public BibleSession getLibrary()
	{
		return bibleLibrary;
	}

	public void setApplicationKind(AppConfig value)
	{
		applicationKind = value;
	}

	/**
	 * Also registers the session as the base handler's project; a null session leaves appConfig as
	 * it was.
	 */
	public void setLibrary(BibleSession value)
	{
		bibleLibrary = value;
		setProject(value);
		if (value != null)
			appConfig = value.getSettings();
	}

	@Override
	protected RegexRuleList createChanges(String scope)
	{
		RegexRuleList result = super.createChanges(scope);
		if (currentBook != null)
			result = currentBook.getLayout();
		else if (currentBibleBook != null)
			result = currentBibleBook.getIndexCache();
		else if (StringUtils.isNotEmpty(scope) && scope.equals("sync"))
			result = appConfig.getSyncChanges();
		return result;
	}

	@Override
	protected ColorScheme createColors(String name)
	{
		ColorScheme result = null;
		if (name.equals("main"))
			result = appConfig.getResources();
		else if (name.equals("books"))
			result = appConfig.getBookColors();
		return result;
	}

	/**
	 * A non-null base result always wins; the collection comes before a plan, a plan before a
	 * radio station.
	 */
	@Override
	protected IconSpec findImageTarget()
	{
		IconSpec result = super.findImageTarget();
		if (result == null)
		{
			if (currentBibleBook != null)
				result = currentBibleBook.getStyles();
			else if (readingPlan != null)
				result = readingPlan.getImageTarget();
			else if (radioStation != null)
				result = radioStation.getImageTarget();
		}
		return result;
	}

	@Override
	protected ItemTag findImages(String code)
	{
		ItemTag result = super.findImages(code);
		if (tabType != null)
			result = tabType.getIcons();
		return result;
	}

	@Override
	protected AttributeList getMetaHandler()
	{
		AttributeList result = null;
		if (currentBook != null)
			result = currentBook.getExtras();
		else if (currentBibleBook != null)
			result = currentBibleBook.getVariables();
		return result;
	}

	@Override
	protected ItemTag findImageSet(String name)
	{
		ItemTag result = null;
		if (currentBook != null)
			result = currentBook.getIllustrations();
		else
			result = super.findImageSet(name);
		return result;
	}

	@Override
	protected CssRule createStyle(String target, StyleSheet sheet)
	{
		CssRule result = null;
		if (currentBook != null)
		{
			result = super.createStyle(target, currentBook.getPageLayout().getStyleSheet());
			currentBook.getPageLayout().setDirty(false);
		}
		else if (currentBibleBook != null)
		{
			result = super.createStyle(target, currentBibleBook.getDefaultTextStyle().getStyleSheet());
			currentBibleBook.getDefaultTextStyle().setDirty(false);
		}
		else if (resourceCollection != null)
			result = super.createStyle(target, resourceCollection.getStyleSheet());
		else
			result = super.createStyle(target, sheet);
		return result;
	}

	/**
	 * Presets the book cursor, so elements read without a book start write into the given book.
	 */
	public void setCurrentBook(BookDocument value)
	{
		currentBook = value;
	}
}
