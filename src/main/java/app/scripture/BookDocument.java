/*
 * Holds one book's descriptive fields, its chapters, its audio sections and per-page info, and
 * derives chapter lists, timing offsets and labels from them. addParsedItem receives parsed
 * elements and files each one into the introduction, a chapter, the book headers or the major
 * titles. Chapters come from a range spec (setChapterRange, refreshChapters), a space-separated
 * spec (applyChapterSpec), or bookmarks and page infos (resolveLinks), and sortChapters orders
 * them by number. Each chapter is linked to the Segment with the same index, and
 * getOrCreateSection keeps that list in index order. chaptersByNumber and sectionsByNumber are
 * lookup maps backed by list scans, and chapter offsets and total duration are cached in a
 * PreferenceStore that clearContents empties.
 */
package app.scripture;

import app.audio.AssetEntry;
import app.audio.AssetList;
import app.audio.AttributeList;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.ItemTag;
import app.audio.MediaItem;
import app.audio.MediaItemList;
import app.audio.MediaProcessor;
import app.audio.PreferenceStore;
import app.audio.ProcessContext;
import app.audio.ProcessResult;
import app.audio.RegexRuleList;
import app.audio.SettingList;
import app.html.FileChecks;
import app.html.StringUtils;
import app.importer.LinkResolver;
import app.index.BookIndex;
import app.settings2.TextLayout;
import app.settings2.FontScope;
import app.settings2.FontSettings;
import app.settings2.PageInfo;
import app.zalnolio.MarkerTag;
import quiz.Quiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookDocument {

	/**
	 * Raw-typed set of lower-case extensions with no leading dot; HashSet lookups are
	 * case-sensitive, so an upper-case extension does not match.
	 */
	public static final Set SOURCE_EXTENSIONS = new HashSet(Arrays.asList(new String[] {
			"usfm", "sfm", "ptx", "usx", "docx", "html", "htm"}));//$NON-NLS-1$
	private String shortName = ""; //$NON-NLS-1$
	private String alias = ""; //$NON-NLS-1$

	private String category = ""; //$NON-NLS-1$
	private Quiz quiz;
	private String languageCode = null;

	private String bookName = ""; //$NON-NLS-1$

	/**
	 * Created lazily by getMetadata through initMetadata; hasMetadata reports whether that has
	 * happened yet.
	 */
	private Preface metadata;
	/**
	 * Stays null until getSortKeys builds it from the book code; needsIndex and hasSortKeys test
	 * exactly this null.
	 */
	private BookIndex sortKeys = null;

	private String bookGroup = ""; //$NON-NLS-1$

	/**
	 * Space-separated chapter numbers and ranges used by applyChapterSpec; when non-empty,
	 * getVisibleChapters returns the chapters list itself, unfiltered.
	 */
	private String chapterSpec;
	/**
	 * Digits and digit ranges read by parseChapterNumbers; getChapterRange fills it through
	 * computeChapterRange when it is empty.
	 */
	private String chapterRangeSpec;
	private String abbreviation;
	private SongList textEntries;
	private SongList secondaryEntries;
	// Song list files of a song book; no loader sets them yet
	private String primarySongListPath;
	private String secondarySongListPath;
	private String shortHeading;

	private String altHeading;
	private String outline;
	private String subtitle;
	private String longHeading;

	private String bookCode = ""; //$NON-NLS-1$
	private String title;
	private String copyright = ""; //$NON-NLS-1$
	private String chapterLabel;
	private String fullName = ""; //$NON-NLS-1$
	private String altShortHeading;
	private String summary;
	private String altName = ""; //$NON-NLS-1$

	/**
	 * HTML is the only format under which resolveLinks hands bookmark targets to LinkResolver.
	 */
	private OutputFormat format = OutputFormat.SFM;
	private boolean dirty = false;
	private boolean hidden = false;
	private boolean draftMode = false;
	private RegexRuleList layout;
	private ElementList bookHeaders = null;
	private ElementList majorTitles = null;
	private DefaultChapter introduction = null;
	/**
	 * Created lazily by getChapters; several methods read the field directly and treat null as "no
	 * chapters", so its order is list order until sortChapters runs.
	 */
	private List chapters = null;
	/**
	 * Cached result of getVisibleChapters, rebuilt only after invalidateVisibleChapters sets it
	 * back to null; it may be the same list object as chapters.
	 */
	private List visibleChapters = null;
	/**
	 * Audio sections kept in ascending index order by getOrCreateSection, which inserts each new
	 * one before the first larger index.
	 */
	private List sections = null;

	private ItemTag illustrations = null;
	private MediaItemList contentMap = null;
	private SettingList glossary = null;
	private AttributeList extras = null;
	private Caption markers = null;
	/**
	 * Holds "page-N" chapter offsets and "total-duration"; a stored 0 counts as "not cached", and
	 * clearContents empties it.
	 */
	private final PreferenceStore cache;
	/**
	 * Number-to-chapter index; getChapter refills it from a list scan on a miss, and
	 * refreshChapters and clearContents clear it.
	 */
	private final Map chaptersByNumber = new HashMap();
	/**
	 * Written only by getOrCreateSection; getSectionByNumber falls back to scanning sections
	 * without storing the hit.
	 */
	private final Map sectionsByNumber = new HashMap();
	/**
	 * Page infos keyed by page number; clearContents keeps them, and syncPageInfos writes chapter
	 * titles back into them so createChapter can restore them later.
	 */
	private final Map pageInfos = new HashMap();

	private final TextLayout settings = new TextLayout();

	private final FontSettings fontSettings;
	/**
	 * Starts at -1; setChapterRange sets it to the count of parsed numbers, which can differ from
	 * chapters.size().
	 */
	private int chapterCount;
	/**
	 * A positive value makes hasIntroduction true even when the introduction has no elements.
	 */
	private int introChapter;
	private AssetList bookmarks = null;
	private List extraChapters;
	private List extraEntries = null;
	private SectionType kind = SectionType.UNDEFINED;
	/**
	 * Together with the PICTURE_STORY kind, SINGLE_FILE switches offsets, durations and section
	 * lookup to the first section.
	 */
	private FileMode layoutMode = FileMode.NONE;

	/**
	 * chapterCount and introChapter start at -1, so hasIntroduction depends on introduction
	 * content until setIntroChapter gives a positive value.
	 */
	public BookDocument() {
		settings.setBookLevel(true);
		fontSettings = new FontSettings();
		fontSettings.setFontScope(FontScope.BOOK_COLLECTION_FONTS);
		chapterCount = -1;
		introChapter = -1;
		cache = new PreferenceStore();
		extraChapters = null;
	}

	/**
	 * The static is... helpers below are null-safe: a null document answers false instead of
	 * throwing.
	 */
	public static boolean isQuizDocument(BookDocument document) {
		return document != null && document.isQuiz();
	}

	public static boolean isSingleFilePictureDocument(BookDocument document) {
		if (document != null) {
			return document.isSingleFilePicture();
		}
		return false;
	}

	/**
	 * A book with an introduction and no chapters.
	 */
	public static boolean isIntroOnly(BookDocument document) {
		return document != null && document.hasIntroduction() && !document.hasChapters();
	}

	public static boolean isSongBookDocument(BookDocument document) {
		return document != null && document.isSongBook();
	}

	public static boolean isPictureStoryDocument(BookDocument document) {
		return document != null && document.isPictureStory();
	}

	/**
	 * Timings kept for the whole book: a single-file picture story whose one audio file has
	 * timings keyed by page number.
	 */
	public static boolean hasBookAudioTimings(BookDocument document) {
		// isSingleFilePictureDocument is evaluated first, so a null document returns false before
		// hasTimings is reached.
		return isSingleFilePictureDocument(document) && document.hasTimings();
	}

	/**
	 * Only fills an empty bookCode, so the first "id" element wins and a value from setBookCode is
	 * kept. It takes the text before the first space and strips commas and periods, e.g. "GEN.
	 * Genesis" gives "GEN"; a space at index 0 keeps the whole text.
	 */
	private void parseBookCode(String text) {
		if (StringUtils.isEmpty(bookCode)) {
			int spaceIndex = text.indexOf(" "); //$NON-NLS-1$

			if (spaceIndex > 0) {
				bookCode = text.substring(0, spaceIndex);
			} else {
				bookCode = text;
			}

			bookCode = bookCode.replace(",", "").replace(".", ""); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		}
	}

	// Chapters are laid out one after another with a gap of 1000 between them.
	private int computeChapterOffset(int chapterNumber) {
		if (isSingleFilePicture()) {
			Segment activeSection = getActiveSection(null);
			int offset;

			if (activeSection != null) {
				TextToken verse = activeSection.getVerses().findByChapter(chapterNumber);
				offset = (verse != null ? verse.getStartOffset() : 0) + (chapterNumber - 1)
						* 1000;
			} else {
				offset = 0;
			}

			return Math.max(0, offset);
		} else {
			int offset = 0;
			boolean found = false;

			for (Iterator iterator = getChapters().iterator(); iterator
					.hasNext();) {
				Chapter chapter = (Chapter) iterator.next();
				found = chapter.getOffset() == chapterNumber;

				if (found) {
					break;
				}

				Segment segment = chapter.getBook();
				if (segment != null) {
					// The long duration is added and the sum is cast to int.
					offset = (int) (offset + segment.getDurationMillis());
				}

				offset += 1000;
			}

			return !found ? 0 : offset;
		}
	}

	/**
	 * Single-file books take the main track's duration, others sum every chapter section; a
	 * positive total then gains 1000 per gap between chapters, e.g. 60000 + 50000 with three
	 * chapters gives 112000. A zero total gets no gaps added.
	 */
	private long computeTotalDuration() {
		long total = 0L;
		if (isSingleFilePicture()) {
			Segment segment = getActiveSection(null);
			if (segment != null) {
				total = segment.getMain().getDuration();
			}
		} else {
			for (Iterator iterator = getChapters().iterator(); iterator
					.hasNext();) {
				Chapter chapter = (Chapter) iterator.next();
				Segment segment = chapter.getBook();
				if (segment != null) {
					total += segment.getDurationMillis();
				}
			}
		}

		if (total > 0L) {
			total += (getChapters().size() - 1) * 1000L;
		}

		return total;
	}

	/**
	 * Appends the chapter and registers it in the number map without sorting; the section with the
	 * same index (null if none yet) is linked, and title, subtitle and credit are restored from
	 * any page info.
	 */
	private Chapter createChapter(int number, int index) {
		Chapter chapter = new Chapter(index, number);
		chapters.add(chapter);
		chaptersByNumber.put(number, chapter);
		chapter.setBook(getSectionByNumber(number));
		PageInfo pageInfo = getPageInfo(number);
		if (pageInfo != null) {
			chapter.setTitle(pageInfo.getTitle());
			chapter.setSubtitle(pageInfo.getSubtitle());
			chapter.setCredit(pageInfo.getImage());
		}

		return chapter;
	}

	/**
	 * An empty list counts as not cached, so getTextEntries rebuilds an empty result on every
	 * call.
	 */
	private boolean hasCachedTextEntries() {
		return textEntries != null && !textEntries.isEmpty();
	}

	/**
	 * Reverse of createChapter: copies each chapter's title, subtitle and credit into its page
	 * info, creating one only when the chapter has a title, a subtitle or a link. clearContents
	 * calls it before dropping chapters so that data survives a reload.
	 */
	private void syncPageInfos() {
		for (Iterator iterator = chapters.iterator(); iterator.hasNext();) {
			Chapter chapter = (Chapter) iterator.next();
			PageInfo pageInfo = getPageInfo(chapter.getOffset());
			if (pageInfo == null
					&& (chapter.hasTitle() || chapter.hasSubtitle() || chapter.isLinked())) {
				pageInfo = getOrCreatePageInfo(chapter.getOffset());
			}

			if (pageInfo != null) {
				pageInfo.setTitle(chapter.getTitle());
				pageInfo.setSubtitle(chapter.getSubtitle());
				pageInfo.setImage(chapter.getCredit());
			}
		}

	}

	public static boolean isPsalmsDocument(BookDocument document) {
		return document != null && BookNames.isPsalms(document.getBookCode());
	}

	public static boolean isDirtyDocument(BookDocument document) {
		return document != null && document.isDirty();
	}

	/**
	 * Each digit run with an optional "-digits" end counts; anything else only separates. "1-3, 5"
	 * gives [1, 2, 3, 5]; a reversed range such as "5-3" adds nothing, and repeats are kept, so "1
	 * 1" gives [1, 1]. An empty spec gives an empty list.
	 */
	private List parseChapterNumbers() {
		List numbers = new ArrayList();
		if (StringUtils.isNotEmpty(chapterRangeSpec)) {
			Pattern pattern = Pattern.compile("(\\d+)(?:-(\\d+))?"); //$NON-NLS-1$
			Matcher matcher = pattern.matcher(chapterRangeSpec);
			while (matcher.find()) {
				String startText = matcher.group(1);
				String endText = matcher.group(2);
				if (StringUtils.isNotEmpty(endText)) {
					int start = StringUtils.toInt(startText);
					int end = StringUtils.toInt(endText);
					for (int i = start; i <= end; ++i) {
						numbers.add(i);
					}
				} else {
					numbers.add(StringUtils.toInt(startText));
				}
			}
		}

		return numbers;
	}

	public String getTitle() {
		return title;
	}

	public String getHeading(boolean isLong) {
		if (isLong) {
			return longHeading;
		}
		return shortHeading;
	}

	public boolean isDraftMode() {
		return draftMode;
	}

	/**
	 * Offsets are cached under "page-N". Because 0 means "not cached", a real offset of 0 (usually
	 * chapter 1) is recomputed each call. Cached values stay until clearContents, even if chapters
	 * change.
	 */
	public int getPageNumber(int chapterNumber) {
		String key = "page-" + chapterNumber; //$NON-NLS-1$
		int offset = getCache().getInt(key, 0);
		if (offset == 0) {
			offset = computeChapterOffset(chapterNumber);
			getCache().putInt(key, offset);
		}

		return offset;
	}

	public String getAltHeading() {
		return altHeading;
	}

	public boolean isQuiz() {
		return kind == SectionType.QUIZ;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	/**
	 * The long form is the same sanitized value as getAltHeading(); the short form is
	 * altShortHeading as stored.
	 */
	public String getAltHeading(boolean isLong) {
		if (isLong) {
			return altHeading;
		} else {
			return altShortHeading;
		}
	}

	public String getOutline() {
		return outline;
	}

	/**
	 * Collects section-heading elements ("s", "s1", "zs") from each chapter as songs carrying the
	 * chapter number and title. With allEntries false the loop stops at the first matching element
	 * in each chapter even when its text is empty, so a chapter whose first "s" is empty
	 * contributes nothing.
	 */
	public SongList buildTextEntries(boolean allEntries) {
		SongList songs = new SongList();
		if (chapters != null) {
			for (Iterator chapterIterator = chapters.iterator(); chapterIterator
					.hasNext();) {
				Chapter chapter = (Chapter) chapterIterator.next();
				ArrayList elements = chapter.getElements();

				for (Iterator elementIterator = elements.iterator(); elementIterator
						.hasNext();) {
					Element element = (Element) elementIterator.next();
					if (element.getType().equals("s") || element.getType().equals("s1") //$NON-NLS-1$ //$NON-NLS-2$
							|| element.getType().equals("zs")) {//$NON-NLS-1$
						// The parser keeps an element's words in its value (addParsedItem).
						String text = element.getValue();
						if (StringUtils.isNotEmpty(text)) {
							Song song = new Song();
							song.setChapterNumber(chapter.getOffset());
							song.setChapterTitle(chapter.getTitle());
							// Replacing " \zbr" first folds a preceding space into the
							// substitution, so "a\zbrb" becomes "a b" and the spaced form adds no
							// extra space.
							song
									.setText(text.replace(" \\zbr", " ").replace("\\zbr", " "));//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
							songs.add(song);
						}

						if (!allEntries) {
							break;
						}
					}
				}
			}
		}

		return songs;
	}

	/**
	 * This test switches computeChapterOffset, computeTotalDuration and getActiveSection to the
	 * first section's timings.
	 */
	public boolean isSingleFilePicture() {
		return isPictureStory() && getLayoutMode() == FileMode.SINGLE_FILE;
	}

	/**
	 * Reads no fields; only spaces are replaced, e.g. "Old Testament" gives
	 * "Book_Group_Old_Testament", and an empty or null group gives "".
	 */
	public String bookGroupId(String group) {
		if (StringUtils.isNotEmpty(group)) {
			return "Book_Group_" + group.replace(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Builds with allEntries false, so at most one entry per chapter; a list set through
	 * setTextEntries is returned as long as it is non-empty.
	 */
	public SongList getTextEntries() {
		if (!hasCachedTextEntries()) {
			textEntries = buildTextEntries(false);
		}

		return textEntries;
	}

	public String getBookCode() {
		return bookCode;
	}

	public SongList getSecondaryEntries() {
		return secondaryEntries;
	}

	public String getPrimarySongListPath() {
		return primarySongListPath;
	}

	public String getSecondarySongListPath() {
		return secondarySongListPath;
	}

	public boolean isSongBook() {
		return kind == SectionType.SONG_BOOK;
	}

	/**
	 * Recomputed from the full name on every call, so setFullName changes the platform as well.
	 */
	public SourceFormat getPlatform() {
		return SourceFormat.fromFileName(getFullName());
	}

	public String getCategory() {
		return category;
	}

	public SectionType getKind() {
		return kind;
	}

	public FileMode getLayoutMode() {
		return layoutMode;
	}

	public boolean isPictureStory() {
		return kind == SectionType.PICTURE_STORY;
	}

	public RegexRuleList getLayout() {
		if (layout == null) {
			layout = new RegexRuleList();
		}

		return layout;
	}

	public TextLayout getPageLayout() {
		return settings;
	}

	/**
	 * Numbers of 0 or less map to the introduction without creating it. On a miss the chapters
	 * list is scanned by number and a hit is stored in the map, which refills it after
	 * refreshChapters or clearContents.
	 */
	public Chapter getChapter(int number) {
		Chapter chapter;
		if (number > 0) {
			chapter = (Chapter) chaptersByNumber.get(number);
		} else {
			chapter = introduction;
		}

		if (chapter == null && chapters != null) {
			Iterator iterator = chapters.iterator();

			while (iterator.hasNext()) {
				Chapter candidate = (Chapter) iterator.next();
				if (candidate.getOffset() == number) {
					chaptersByNumber.put(number, candidate);
					return candidate;
				}
			}
		}

		return chapter;
	}

	public String getShortName() {
		return shortName;
	}

	public boolean isBloomPlayer() {
		return getKind() == SectionType.BLOOM_PLAYER;
	}

	public PageInfo getPageInfo(int number) {
		return (PageInfo) pageInfos.get(number);
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Removes chapters whose numbers are not in the range spec, clears the number map, then
	 * creates any missing ones. New chapters are appended, not sorted: chapters [1, 2, 5] with
	 * spec "1-3" become [1, 2, 3]. Repeated numbers find the existing chapter on the second pass.
	 */
	public void refreshChapters() {
		List numbers = parseChapterNumbers();
		if (chapters != null) {
			List toRemove = new ArrayList();
			Iterator chapterIterator = chapters.iterator();

			while (chapterIterator.hasNext()) {
				Chapter chapter = (Chapter) chapterIterator.next();
				if (!numbers.contains(chapter.getOffset())) {
					toRemove.add(chapter);
				}
			}

			chapters.removeAll(toRemove);
		}

		invalidateVisibleChapters();
		chaptersByNumber.clear();

		for (Iterator iterator = numbers.iterator(); iterator.hasNext();) {
			Integer number = (Integer) iterator.next();
			getOrCreateChapter(number);
		}

	}

	public int getChapterCount() {
		return chapterCount;
	}

	public ElementList getMajorTitles() {
		if (majorTitles == null) {
			majorTitles = new ElementList();
		}

		return majorTitles;
	}

	public void setBookGroup(String group) {
		bookGroup = group;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Cached under "total-duration" as an int, so only totals that fit an int survive the round
	 * trip unchanged; a total of 0 is recomputed each call.
	 */
	public long getTotalDuration() {
		long total = getCache().getInt("total-duration", 0); //$NON-NLS-1$
		if (total == 0L) {
			total = computeTotalDuration();
			getCache().putInt("total-duration", (int) total);//$NON-NLS-1$
		}

		return total;
	}

	/**
	 * The count includes repeats, e.g. "1-3 5" sets 4; no chapters are created here, which is left
	 * to refreshChapters.
	 */
	public void setChapterRange(String spec) {
		chapterRangeSpec = spec;
		setChapterCount(parseChapterNumbers().size());
	}

	/**
	 * Folds consecutive visible chapter numbers into runs in list order, e.g. 1, 2, 3, 5, 7, 8
	 * gives "1-3 5 7-8". start and end both 0 mark "no run yet", and with no visible chapters the
	 * result is "0".
	 */
	public String formatChapterRange() {
		StringBuilder builder = new StringBuilder();
		List list = getVisibleChapters();
		int start = 0;
		int end = 0;
		if (list != null) {
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				Chapter chapter = (Chapter) iterator.next();
				if (start == 0 && end == 0) {
					start = chapter.getOffset();
					end = chapter.getOffset();
				} else if (chapter.getOffset() == end + 1) {
					end = chapter.getOffset();
				} else {
					if (builder.length() > 0) {
						builder.append(" "); //$NON-NLS-1$
					}

					builder.append(start);
					if (end > start) {
						builder.append("-"); //$NON-NLS-1$
						builder.append(end);
					}

					start = chapter.getOffset();
					end = chapter.getOffset();
				}
			}
		}

		// The last run is still open when the loop ends, so it is written here, with a separating
		// space if earlier runs exist.
		if (builder.length() > 0) {
			builder.append(" "); //$NON-NLS-1$
		}

		builder.append(start);
		if (end > start) {
			builder.append("-"); //$NON-NLS-1$
			builder.append(end);
		}

		return builder.toString();
	}

	/**
	 * Built once from the book code at the first call, so a later setBookCode does not change
	 * existing keys; after this call needsIndex returns false.
	 */
	public BookIndex getSortKeys() {
		if (sortKeys == null) {
			sortKeys = new BookIndex(getBookCode());
		}

		return sortKeys;
	}

	public void setTitle(String value) {
		title = value;
	}

	/**
	 * Returns the live list: callers that add or remove through it bypass chaptersByNumber and the
	 * visible-chapter cache.
	 */
	public List<Chapter> getChapters() {
		if (chapters == null) {
			chapters = new ArrayList();
		}

		return chapters;
	}

	public boolean hasBookGroup() {
		return StringUtils.isNotEmpty(bookGroup);
	}

	public void setDirty(boolean value) {
		dirty = value;
	}

	public OutputFormat getFormat() {
		return format;
	}

	public boolean hasNotesList() {
		return extraEntries != null && !extraEntries.isEmpty();
	}

	public void setAbbreviation(String value) {
		abbreviation = value;
	}

	public List getExtraChapters() {
		return extraChapters;
	}

	public boolean hasBookmarks() {
		return bookmarks != null && !bookmarks.isEmpty();
	}

	public void setOutline(String value) {
		outline = value;
	}

	public Caption getMarkers() {
		if (markers == null) {
			markers = new Caption();
		}

		return markers;
	}

	/**
	 * Every chapter is checked; the introduction counts only when no chapter has audio.
	 * getChapters creates an empty list as a side effect.
	 */
	public boolean hasAnyAudio() {
		boolean hasAudio = false;
		Iterator iterator = getChapters().iterator();

		while (iterator.hasNext()) {
			Chapter chapter = (Chapter) iterator.next();
			if (chapter.hasBookContext()) {
				hasAudio = true;
			}
		}

		if (!hasAudio && hasIntroduction()) {
			hasAudio = getIntroductionSection().hasBookContext();
		}

		return hasAudio;
	}

	public void setBookCode(String value) {
		bookCode = value;
	}

	public SettingList getGlossary() {
		if (glossary == null) {
			glossary = new SettingList();
		}

		return glossary;
	}

	public boolean hasContentMap() {
		return contentMap != null && !contentMap.isEmpty();
	}

	public String getFullName() {
		return fullName;
	}

	public boolean hasFlaggedSection() {
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.isFirstPlayable()) {
					return true;
				}
			}
		}

		return false;
	}

	public void setHidden(boolean value) {
		hidden = value;
	}

	/**
	 * Long form gives altName except for the two player kinds, which use fullName in both forms.
	 */
	public String getFullNameFor(boolean isLong) {
		if (isLong && !isBloomPlayer() && !isHtml5Module()) {
			return altName;
		}
		return fullName;
	}

	public boolean hasTitle() {
		return StringUtils.isNotEmpty(title);
	}

	public void setKind(SectionType value) {
		kind = value;
	}

	public String getChapterHeading(int number) {
		return buildChapterLabel(number, false);
	}

	public boolean hasSectionOfType(FilesetKind type) {
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.hasType(type)) {
					return true;
				}
			}
		}

		return false;
	}

	public void setChapterCount(int value) {
		chapterCount = value;
	}

	// Prefixes the label with the zero-padded number, each digit shifted and the result reversed.
	public String buildChapterLabel(int number, boolean isLong) {
		String label = getFullNameFor(isLong);
		if (StringUtils.isNotEmpty(label)) {
			if (isQuiz()) {
				return label;
			}

			String numberText = StringUtils.padNumber(number, 3);
			StringBuilder builder = new StringBuilder();

			for (int index = 0; index < numberText.length(); ++index) {
				int charValue = numberText.charAt(index);
				if (index % 2 == 0) {
					charValue += 20;
					builder.append((char) charValue);
				} else {
					charValue += 50;
					builder.append((char) charValue);
				}
			}

			builder.reverse();
			builder.append(label);
			return builder.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	public boolean hasStreamedSection() {
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.hasType(FilesetKind.FCBH)) {
					return true;
				}
			}
		}

		return false;
	}

	public void setSubtitle(String value) {
		subtitle = value;
	}

	/**
	 * Gives the lowest-index section, since getOrCreateSection keeps the list sorted; the list is
	 * created if needed.
	 */
	public Segment getFirstSection() {
		List list = getSections();
		if (!list.isEmpty()) {
			return (Segment) list.get(0);
		}
		return null;
	}

	public boolean hasDownloadedSection() {
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.hasType(FilesetKind.DOWNLOAD)) {
					return true;
				}
			}
		}

		return false;
	}

	public void setChapterSpec(String value) {
		chapterSpec = value;
	}

	/**
	 * The first chapter in list order, which is the lowest number only after sortChapters.
	 */
	public Chapter getFirstChapter() {
		if (chapters == null) {
			return null;
		} else {
			if (!chapters.isEmpty()) {
				return (Chapter) chapters.get(0);
			}
			return null;
		}
	}

	public boolean hasAbbreviation() {
		return StringUtils.isNotEmpty(abbreviation);
	}

	public void setFormat(OutputFormat value) {
		format = value;
	}

	public int getFirstChapterNumber() {
		Chapter chapter = getFirstChapter();
		if (chapter != null) {
			return chapter.getOffset();
		}
		// 0 also results when the first chapter is numbered 0.
		return 0;
	}

	public boolean hasOutline() {
		return StringUtils.isNotEmpty(outline);
	}

	public void setExtraChapters(List value) {
		extraChapters = value;
	}

	/**
	 * Creates the section if missing and in all cases resets its main track's source name to "",
	 * including for an existing section.
	 */
	public Segment getSection(int number) {
		return getOrCreateSection(number, ""); //$NON-NLS-1$
	}

	public Chapter getLeadChapter() {
		if (hasIntroduction()) {
			return getIntroductionSection();
		} else {
			return getFirstChapter();
		}
	}

	public boolean hasLayoutEntries() {
		return layout != null && !layout.isEmpty();
	}

	public void setFullName(String value) {
		fullName = value;
	}

	/**
	 * Walks the index-ordered list: a match is reused, the first larger index gets a new section
	 * inserted before it, and otherwise one is appended, e.g. [1, 3, 4] with 2 gives [1, 2, 3, 4].
	 * It then sets the label, links the chapter with that number (the introduction for 0 or less)
	 * and registers the section in sectionsByNumber.
	 */
	public Segment getOrCreateSection(int number, String label) {
		Segment segment = null;
		boolean found = false;
		int index = 0;
		List list = getSections();
		Iterator iterator = list.iterator();

		while (iterator.hasNext()) {
			segment = (Segment) iterator.next();
			if (segment.getIndex() == number) {
				found = true;
				break;
			}

			if (segment.getIndex() > number) {
				segment = new Segment();
				list.add(index, segment);
				found = true;
				break;
			}

			++index;
		}

		if (!found) {
			segment = new Segment();
			list.add(segment);
		}

		segment.setIndex(number);
		segment.getMain().setSourceName(label);
		Chapter chapter = getChapter(number);
		if (chapter != null) {
			chapter.setBook(segment);
		}

		sectionsByNumber.put(number, segment);
		return segment;
	}

	public Chapter getFirstVisibleChapter() {
		List list = getVisibleChapters();
		if (list == null) {
			return null;
		}

		if (!list.isEmpty()) {
			return (Chapter) list.get(0);
		}

		return null;
	}

	public boolean hasChapters() {
		return chapters != null && !chapters.isEmpty();
	}

	public void setAlias(String value) {
		alias = value;
	}

	/**
	 * Only adds chapters, e.g. "1-3 7" ensures 1, 2, 3 and 7; it neither removes nor sorts
	 * chapters and leaves the visible-chapter cache alone.
	 */
	public void applyChapterSpec() {
		if (StringUtils.isNotEmpty(chapterSpec)) {
			List spans = StringUtils.split(chapterSpec, ' ');

			for (Iterator spanIterator = spans.iterator(); spanIterator
					.hasNext();) {
				String span = (String) spanIterator.next();
				if (span.contains("-")) {//$NON-NLS-1$
					int start = StringUtils.parseRangeStart(span);
					int end = StringUtils.parseRangeEnd(span);
					for (int i = start; i <= end; ++i) {
						getOrCreateChapter(i);
					}
				} else {
					getOrCreateChapter(StringUtils.parseRangeStart(span));
				}
			}
		}

	}

	public FontSettings getFontSettings() {
		return fontSettings;
	}

	public boolean hasSubtitle() {
		return StringUtils.isNotEmpty(subtitle);
	}

	public void setIntroChapter(int value) {
		introChapter = value;
	}

	/**
	 * Both tag and text empty give null and nothing is stored. An "id" element only feeds
	 * parseBookCode, and comment-marked elements are dropped, but both are still returned.
	 * Introduction content goes to the passed chapter once chapters exist, else to the
	 * introduction; major titles go to a chapter, then an existing introduction, then majorTitles.
	 * Elements with none of these markers are returned unstored. A null tag throws
	 * NullPointerException.
	 */
	public Element addParsedItem(Chapter chapter, String tag,
			EnumSet markers, String text) {
		if (tag.isEmpty() && text.isEmpty()) {
			return null;
		} else {
			Element element = new Element(tag, "", //$NON-NLS-1$
					text);
			if (tag.equals("id")) //$NON-NLS-1$
			{
				parseBookCode(text);
			} else if (!markers.contains(MarkerTag.COMMENT)) {
				if (markers.contains(MarkerTag.INTRODUCTION)) {
					if (hasChapters() && chapter != null) {
						chapter.appendElement(element);
					} else {
						getIntroductionSection().appendElement(element);
					}
				} else if (markers.contains(MarkerTag.BOOK_HEADER)) {
					getBookHeaders().add(element);
				} else if (markers.contains(MarkerTag.MAJOR_TITLE)) {
					if (hasChapters() && chapter != null) {
						chapter.appendElement(element);
					} else if (hasIntroduction()) {
						getIntroductionSection().appendElement(element);
					} else {
						getMajorTitles().add(element);
					}
				}
			}

			return element;
		}
	}

	public Preface getMetadata() {
		if (metadata == null) {
			initMetadata();
		}

		return metadata;
	}

	public boolean hasMarkers() {
		return markers != null;
	}

	public void setDraftMode(boolean value) {
		draftMode = value;
	}

	/**
	 * Replaces any existing metadata with a fresh Preface, discarding what was there.
	 */
	public void initMetadata() {
		metadata = new Preface();
	}

	public String getAlias() {
		return alias;
	}

	public boolean hasMetadata() {
		return metadata != null;
	}

	public void setBookName(String value) {
		bookName = value;
	}

	public void finishLoading() {
		resolveLinks(null);
	}

	public ElementList getBookHeaders() {
		if (bookHeaders == null) {
			bookHeaders = new ElementList();
		}

		return bookHeaders;
	}

	public boolean hasAlias() {
		return StringUtils.isNotEmpty(alias);
	}

	public void setChapterLabel(String value) {
		chapterLabel = value;
	}

	/**
	 * Each bookmark with a folder and a file name is either resolved by a new LinkResolver (HTML
	 * format, resolvable target), which marks the book dirty, or attached as the source path of
	 * the chapter named by its folder. Every page info then ensures its chapter exists, and the
	 * list is sorted last so appended chapters land in number order.
	 */
	public void resolveLinks(FilesetVariant variant) {
		ArrayList items = getBookmarks();

		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			AssetEntry item = (AssetEntry) iterator.next();
			if (item.hasFolder()) {
				String target = item.getFileName();
				if (target != null) {
					if (format == OutputFormat.HTML && LinkResolver.canResolve(target)) {
						LinkResolver resolver = new LinkResolver(this);
						resolver.resolve(target, variant);
						dirty = true;
					} else {
						Chapter chapter = getOrCreateChapterByName(item.getFolder());
						chapter.setSourcePath(target);
					}
				}
			}
		}

		Iterator iterator = pageInfos.values().iterator();

		while (iterator.hasNext()) {
			PageInfo pageInfo = (PageInfo) iterator.next();
			getOrCreateChapter(pageInfo.getChapterNumber());
		}

		sortChapters();
	}

	public ItemTag getIllustrations() {
		if (illustrations == null) {
			illustrations = new ItemTag("illustration"); //$NON-NLS-1$
		}

		return illustrations;
	}

	public boolean hasIllustrations() {
		return illustrations != null && !illustrations.isEmpty();
	}

	/**
	 * Unlike most setters, the value passes through FileChecks.sanitize before it is stored.
	 */
	public void setShortHeading(String value) {
		shortHeading = FileChecks.sanitize(value);
	}

	public int getIntroChapter() {
		return introChapter;
	}

	/**
	 * A positive introChapter is enough; otherwise an introduction must exist with at least one
	 * element, so an empty one created by getIntroductionSection does not count.
	 */
	public boolean hasIntroduction() {
		if (introChapter <= 0) {
			if (introduction == null || introduction.getElements().isEmpty()) {
				return false;
			}
		}

		return true;
	}

	public void setSummary(String value) {
		summary = value;
	}

	public void setAltHeading(String value) {
		altHeading = FileChecks.sanitize(value);
	}

	/**
	 * Links section 0 only if it exists at creation time; a section 0 made later is linked by
	 * getOrCreateSection through getChapter(0).
	 */
	public DefaultChapter getIntroductionSection() {
		if (introduction == null) {
			introduction = new DefaultChapter();
			introduction.setBook(getSectionByNumber(0));
		}
		return introduction;
	}

	public boolean hasExtras() {
		return extras != null;
	}

	public void setTextEntries(SongList value) {
		textEntries = value;
	}

	/**
	 * syncPageInfos must run before chapters.clear so titles stay in the page infos. The
	 * introduction is reset and dropped, bookmark URLs are cleared but entries kept, and the cache
	 * is emptied so offsets and duration are recomputed. Sections, sectionsByNumber, page infos
	 * and metadata are kept.
	 */
	public void clearContents() {
		if (bookHeaders != null) {
			bookHeaders.clear();
		}

		if (majorTitles != null) {
			majorTitles.clear();
		}

		if (introduction != null) {
			introduction.reset();
			introduction = null;
		}

		if (chapters != null) {
			syncPageInfos();
			chapters.clear();
		}

		if (bookmarks != null) {
			bookmarks.clearUrls();
		}

		chaptersByNumber.clear();
		cache.clear();
		invalidateVisibleChapters();
		clearEntries();
		if (quiz != null) {
			quiz.clearContent();
		}

	}

	public Chapter getLastChapter() {
		if (hasChapters()) {
			return (Chapter) chapters.get(chapters.size() - 1);
		}
		return null;
	}

	/**
	 * Tests the visible list, so a chapter filtered out by getVisibleChapters answers false.
	 */
	public boolean hasChapter(int number) {
		List list = getVisibleChapters();
		if (list != null) {
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				Chapter chapter = (Chapter) iterator.next();
				if (chapter.getOffset() == number) {
					return true;
				}
			}
		}

		return false;
	}

	public void setSecondaryEntries(SongList value) {
		secondaryEntries = value;
	}

	/**
	 * Needed after chapters, kind or chapter spec change; the next getVisibleChapters call
	 * rebuilds the list.
	 */
	public void invalidateVisibleChapters() {
		visibleChapters = null;
	}

	public int getLastChapterNumber() {
		Chapter chapter = getLastChapter();
		if (chapter != null) {
			return chapter.getOffset();
		}
		return 0;
	}

	public boolean hasChapterLabel() {
		return StringUtils.isNotEmpty(chapterLabel);
	}

	public void setCategory(String value) {
		category = value;
	}

	/**
	 * Lists are emptied in place, so the next getTextEntries call finds no cached entries and
	 * rebuilds them.
	 */
	public void clearEntries() {
		if (textEntries != null) {
			textEntries.clear();
		}

		if (secondaryEntries != null) {
			secondaryEntries.clear();
		}

	}

	public AttributeList getExtras() {
		if (extras == null) {
			extras = new AttributeList();
		}

		return extras;
	}

	public boolean hasLinkedChapters() {
		if (chapters != null) {
			Iterator iterator = chapters.iterator();

			while (iterator.hasNext()) {
				Chapter chapter = (Chapter) iterator.next();
				if (chapter.isLinked()) {
					return true;
				}
			}
		}

		return false;
	}

	public void setLayoutMode(FileMode value) {
		layoutMode = value;
	}

	public String getBookName() {
		return bookName;
	}

	public void setShortName(String value) {
		shortName = value;
	}

	public void refreshAll() {
		if (chapters != null) {
			Iterator iterator = chapters.iterator();

			while (iterator.hasNext()) {
				Chapter chapter = (Chapter) iterator.next();
				chapter.clearAnchor();
			}
		}

		if (introduction != null) {
			introduction.clearAnchor();
		}

	}

	/**
	 * indexOf gives -1 for a chapter not in the list, which passes the bound check and returns the
	 * first chapter.
	 */
	public Chapter getNextChapter(Chapter chapter) {
		if (chapter != null) {
			int index = chapters.indexOf(chapter);
			if (index < chapters.size() - 1) {
				return (Chapter) chapters.get(index + 1);
			}
		}

		return null;
	}

	public boolean hasLanguageCode() {
		return StringUtils.isNotEmpty(languageCode);
	}

	public void setLanguageCode(String value) {
		languageCode = value;
	}

	public String getBookGroup() {
		return bookGroup;
	}

	public int getVisibleChapterCount() {
		List list = getVisibleChapters();
		return list != null ? list.size() : 0;
	}

	/**
	 * Reads chapters directly, so it throws NullPointerException when the list was never created.
	 */
	public boolean hasAnyTitle() {
		Iterator iterator = chapters.iterator();

		while (iterator.hasNext()) {
			Chapter chapter = (Chapter) iterator.next();
			if (chapter.hasTitle()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sorts in place by ascending number; Collections.sort is stable, so equal numbers keep their
	 * order. A separate visible-chapter copy keeps its old order until invalidated.
	 */
	public void sortChapters() {
		if (chapters != null) {
			Collections.sort(chapters, new ChapterComparator());
		}
	}

	public List getNotesList() {
		if (extraEntries == null) {
			extraEntries = new ArrayList();
		}

		return extraEntries;
	}

	/**
	 * With a non-empty chapter spec the chapters list itself is returned. Audio-only books keep
	 * chapters that have a section; other kinds skip chapters whose isParseEnabled is true, except
	 * the quiz and player kinds, which keep all. Null while chapters is null.
	 */
	public List getVisibleChapters() {
		if (visibleChapters == null && chapters != null) {
			if (StringUtils.isNotEmpty(chapterSpec)) {
				visibleChapters = chapters;
			} else {
				visibleChapters = new ArrayList();
				Iterator iterator = chapters.iterator();

				while (iterator.hasNext()) {
					Chapter chapter = (Chapter) iterator.next();
					if (!isAudioOnly()) {
						if (chapter.isParseEnabled() && !isBloomPlayer() && !isQuiz()
								&& !isHtml5Module()) {
							continue;
						}

						visibleChapters.add(chapter);
					} else if (chapter.hasBookContext()) {
						visibleChapters.add(chapter);
					}
				}
			}
		}

		return visibleChapters;
	}

	public boolean hasSortKeys() {
		return sortKeys != null;
	}

	/**
	 * Checks in order: chapter label text, then the Psalms chapter count from BookNames, then the
	 * number of sections, e.g. four sections give "1-4" and one gives "1". With none of these the
	 * spec is left as it was.
	 */
	public void computeChapterRange() {
		if (hasChapterLabel()) {
			setChapterRange(getChapterLabelText());
		} else if (isPsalmsBook()) {
			setChapterRange("1-" + BookNames.getChapterCount(getBookCode())); //$NON-NLS-1$
		} else {
			int size = getSections().size();
			if (size > 0) {
				setChapterRange(size == 1 ? "1" : "1-" + size); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

	}

	public AssetList getBookmarks() {
		if (bookmarks == null) {
			bookmarks = new AssetList();
		}

		return bookmarks;
	}

	/**
	 * A new chapter is appended with the current list size as its index, so sortChapters is needed
	 * afterwards for number order.
	 */
	public Chapter getOrCreateChapter(int number) {
		Chapter chapter = getChapter(number);
		if (chapter == null) {
			chapter = createChapter(number, getChapters().size());
		}

		return chapter;
	}

	public boolean isAudioOnly() {
		return kind == SectionType.AUDIO_ONLY;
	}

	public MediaItemList getContentMap() {
		if (contentMap == null) {
			contentMap = new MediaItemList();
		}

		return contentMap;
	}

	/**
	 * A name that parses to 0 is mapped to chapter 1.
	 */
	public Chapter getOrCreateChapterByName(String name) {
		int number = StringUtils.toInt(name);
		return getOrCreateChapter(number == 0 ? 1 : number);
	}

	public boolean isPsalmsBook() {
		return BookNames.isPsalms(getBookCode());
	}

	/**
	 * A section with children processes each child that has a file name; otherwise its main track
	 * is processed. Only the last processed result in a section is checked, and a result other
	 * than CONTINUE stops at that section. With no sections or no files the result is CONTINUE.
	 */
	public ProcessResult runSectionHandlers(MediaProcessor processor,
			ProcessContext context) {
		ProcessResult result = ProcessResult.CONTINUE;
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.hasChildren()) {
					Iterator itemIterator = segment.getChildren().iterator();

					while (itemIterator.hasNext()) {
						MediaItem item = (MediaItem) itemIterator.next();
						if (item.hasFileName()) {
							result = item.process(processor, context);
						}
					}
				} else if (segment.hasMainTrack()) {
					MediaItem item = segment.getMain();
					if (item.hasFileName()) {
						result = item.process(processor, context);
					}
				}

				if (result != ProcessResult.CONTINUE) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Counts sections whose own first-playable flag is set, unlike countSectionsWithFlag, which
	 * checks each main track.
	 */
	public int countFlaggedSections() {
		int count = 0;
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.isFirstPlayable()) {
					++count;
				}
			}
		}

		return count;
	}

	public PageInfo getOrCreatePageInfo(int number) {
		PageInfo pageInfo = getPageInfo(number);
		if (pageInfo == null) {
			pageInfo = new PageInfo(number);
			pageInfos.put(number, pageInfo);
		}

		return pageInfo;
	}

	public int countSectionsWithFlag() {
		int count = 0;
		if (sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment segment = (Segment) iterator.next();
				if (segment.getMain().isFlagged()) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * The introduction adds one whenever hasIntroduction is true, including through a positive
	 * introChapter.
	 */
	public int getChapterCountWithIntro() {
		int size = chapters != null ? chapters.size() : 0;
		if (hasIntroduction()) {
			++size;
		}

		return size;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * A hit from the list scan is returned without being stored in the map.
	 */
	public Segment getSectionByNumber(int number) {
		Segment segment = (Segment) sectionsByNumber.get(number);
		if (segment == null && sections != null) {
			Iterator iterator = sections.iterator();

			while (iterator.hasNext()) {
				Segment candidate = (Segment) iterator.next();
				if (candidate.getIndex() == number) {
					return candidate;
				}
			}
		}

		return segment;
	}

	/**
	 * Returns the highest number from 1 to the chapter count whose offset is at or below time, or
	 * 0 before all of them; offsets 0, 61000 and 112000 with time 70000 give 2. Each getPageNumber
	 * call fills the cache.
	 */
	public int findChapterAtTime(long time) {
		int number = 0;
		int chapterCount = getChapters().size();

		for (int index = 1; index <= chapterCount; ++index) {
			if (time >= getPageNumber(index)) {
				number = index;
			}
		}

		return number;
	}

	/**
	 * A chapter without a section context gets null, except in single-file books, which fall back
	 * to the first section.
	 */
	public Segment getSectionFor(Chapter chapter) {
		Segment segment = null;
		if (chapter != null && chapter.hasBookContext()) {
			segment = chapter.getBook();
		}

		if (segment == null && isSingleFilePicture()) {
			segment = getFirstSection();
		}

		return segment;
	}

	public String getChapterLabelText() {
		return chapterLabel;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Single-file books ignore the chapter and always use the first section.
	 */
	public Segment getActiveSection(Chapter chapter) {
		return isSingleFilePicture() ? getFirstSection() : getSectionFor(
				chapter);
	}

	/**
	 * A chapter not in the list gives index -1 and so null.
	 */
	public Chapter getPreviousChapter(Chapter chapter) {
		int index = chapters.indexOf(chapter);
		return index > 0 ? (Chapter) chapters.get(index - 1) : null;
	}

	public boolean isLandaTro() {
		return getPlatform() == SourceFormat.LANDATRO;
	}

	public List getSections() {
		if (sections == null) {
			sections = new ArrayList();
		}

		return sections;
	}

	public Quiz getAnnotations() {
		if (quiz == null) {
			quiz = new Quiz();
		}

		return quiz;
	}

	public boolean isGlossary() {
		return kind == SectionType.GLOSSARY;
	}

	public PreferenceStore getCache() {
		return cache;
	}

	public boolean isHtml5Module() {
		return getKind() == SectionType.HTML5_MODULE;
	}

	/**
	 * Computing the range also calls setChapterRange, which updates chapterCount.
	 */
	public String getChapterRange() {
		if (StringUtils.isEmpty(chapterRangeSpec)) {
			computeChapterRange();
		}

		return chapterRangeSpec;
	}

	public String getShortHeading() {
		return shortHeading;
	}

	/**
	 * Any introduction object counts here, even an empty one, unlike hasIntroduction; introChapter
	 * is ignored.
	 */
	public boolean hasContent() {
		boolean hasChapters = chapters != null && !chapters.isEmpty();
		boolean hasIntro = introduction != null;
		return hasChapters || hasIntro;
	}

	public static class ChapterComparator implements Comparator {
		/**
		 * Compares with < and > instead of subtracting, so no int chapter numbers can overflow the
		 * result.
		 */
		public int compareChapters(Chapter left, Chapter right) {
			if (left.getOffset() > right.getOffset()) {
				return 1;
			}
			if (left.getOffset() < right.getOffset()) {
				return -1;
			}
			return 0;
		}

		/**
		 * The raw Comparator casts both arguments, so anything other than a Chapter throws
		 * ClassCastException.
		 */
		@Override
		public int compare(Object o, Object o1) {
			return compareChapters((Chapter) o, (Chapter) o1);
		}
	}

	/**
	 * A book is indexed once its sort keys exist; getSortKeys creates them.
	 */
	public boolean needsIndex() {
		return !hasSortKeys();
	}

	/**
	 * True when any audio section of the book carries verse timings.
	 */
	public boolean hasTimings() {
		// getSections creates the list if needed; the first section with verses ends the scan.
		for (Object section : getSections()) {
			if (((Segment) section).hasVerses()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The book's "lock-orientation" feature asks for portrait.
	 */
	public boolean isPortraitLayout() {
		// equalsIgnoreCase on a null setting returns false, so a missing setting makes both
		// orientation tests false; getGlossary creates an empty list on first use.
		return "portrait".equalsIgnoreCase(getGlossary().getString("lock-orientation"));
	}

	/**
	 * The book's "lock-orientation" feature asks for landscape.
	 */
	public boolean isLandscapeLayout() {
		return "landscape".equalsIgnoreCase(getGlossary().getString("lock-orientation"));
	}

	/**
	 * Bloom player books and HTML5 modules fill the screen with their own player and controls.
	 */
	public boolean isFullScreen() {
		return isBloomPlayer() || isHtml5Module();
	}

	/**
	 * The book's "full-screen-video" feature.
	 */
	public boolean hasFullScreenVideo() {
		return getGlossary().isTrue("full-screen-video");
	}

	/**
	 * A Bloom player book opens in portrait until the player reports that it can rotate.
	 */
	public boolean requiresPortrait() {
		return isBloomPlayer();
	}

	/**
	 * The book's "large-top-margin" feature: more space above a page's top image.
	 */
	public boolean hasLargeTopMargin() {
		return getGlossary().isTrue("large-top-margin");
	}

	/**
	 * The book's "top-image" feature: the image shown above pages that have none of their own.
	 */
	public boolean hasImage() {
		// True for any non-empty "top-image" setting; getImageFilename returns that raw value.
		return StringUtils.isNotEmpty(getImageFilename());
	}

	public String getImageFilename() {
		return getGlossary().getString("top-image");
	}
}
