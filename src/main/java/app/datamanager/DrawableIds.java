/*
 * Gives drawable resource ids Java names. The numbered fields are plain non-final static ints, so
 * they are not compile-time constants: they cannot be switch case labels, and assigning one
 * changes the id every later reader sees. The fields copied from R are final. A few of them hold
 * the same id under two names, so code cannot tell those names apart by value.
 */
package app.datamanager;

import app.reader.R;

/**
 * Holds drawable resource ids as plain ints. The numbered ones keep their values, which
 * res/values/public.xml pins to the drawable_* resources (and to ic_close and ic_image), so aapt
 * gives those resources these ids; the named ones below come from the generated R.
 */
public abstract class DrawableIds {
	/**
	 * A value changed here must be changed in res/values/public.xml too.
	 */
	public static int drawableA = 2131231023;
	public static int drawableB = 2131231024;
	public static int drawableC = 2131231028;
	public static int drawableD = 2131231029;
	public static int drawableE = 2131231037;
	public static int drawableF = 2131231059;
	public static int drawableG = 2131231060;
	public static int drawableH = 2131231061;
	public static int drawableI = 2131231062;
	public static int drawableJ = 2131231064;
	public static int drawableK = 2131231065;
	public static int drawableL = 2131231066;
	public static int drawableM = 2131231067;
	public static int drawableN = 2131231068;
	public static int drawableO = 2131231073;
	public static int drawableP = 2131231074;
	public static int drawableQ = 2131231076;
	public static int drawableR = 2131231077;
	public static int drawableS = 2131231078;
	public static int drawableT = 2131231079;
	public static int drawableU = 2131231080;
	public static int drawableV = 2131231084;
	public static int drawableW = 2131231220;
	public static int drawableX = 2131231245;
	/**
	 * Lowercase values ascend from drawableLowerA to drawableLowerZ, and the largest sits one
	 * below drawableA. The uppercase run above ascends from drawableA to drawableX.
	 */
	public static int drawableLowerA = 2131230967;
	public static int drawableLowerB = 2131230969;
	public static int drawableLowerC = 2131230970;
	public static int drawableLowerD = 2131230971;
	public static int drawableLowerE = 2131230972;
	public static int drawableLowerF = 2131230973;
	public static int drawableLowerG = 2131230988;
	public static int drawableLowerH = 2131230990;
	public static int drawableLowerI = 2131230997;
	public static int drawableLowerJ = 2131230998;
	public static int drawableLowerK = 2131231000;
	public static int drawableLowerL = 2131231001;
	public static int drawableLowerM = 2131231002;
	public static int drawableLowerN = 2131231003;
	public static int drawableLowerO = 2131231004;
	public static int drawableLowerP = 2131231005;
	public static int drawableLowerQ = 2131231007;
	public static int drawableLowerR = 2131231009;
	/**
	 * TextOnImageController uses this id as the image item's icon in both its save and share
	 * action sheets.
	 */
	public static int drawableLowerS = 2131231013;
	public static int drawableLowerT = 2131231014;
	public static int drawableLowerU = 2131231016;
	public static int drawableLowerV = 2131231018;
	public static int drawableLowerW = 2131231019;
	public static int drawableLowerX = 2131231020;
	public static int drawableLowerY = 2131231021;
	public static int drawableLowerZ = 2131231022;
	/**
	 * The named icons below are taken from the generated R.
	 */
	public static final int bookmarks = R.drawable.bookmarks;
	public static final int highlights = R.drawable.highlights;
	public static final int ic_chapter_next = R.drawable.ic_chapter_next;
	public static final int ic_chapter_previous = R.drawable.ic_chapter_previous;
	public static final int ic_close = R.drawable.ic_close;
	public static final int ic_copy = R.drawable.ic_copy;
	public static final int ic_favorite = R.drawable.ic_favorite;
	public static final int ic_layout_alternate = R.drawable.ic_layout_alternate;
	public static final int ic_pause = R.drawable.ic_pause;
	public static final int ic_repeat_off = R.drawable.ic_repeat_off;
	public static final int ic_repeat_on = R.drawable.ic_repeat_on;
	public static final int ic_skip_back = R.drawable.ic_skip_back;
	public static final int ic_skip_forward = R.drawable.ic_skip_forward;
	public static final int ic_text_on_image = R.drawable.ic_text_on_image;
	public static final int ic_verse_next = R.drawable.ic_verse_next;
	public static final int ic_verse_previous = R.drawable.ic_verse_previous;
	public static final int notes = R.drawable.notes;
	public static final int repeat_off_continue_to_next_page = R.drawable.repeat_off_continue_to_next_page;
	public static final int repeat_off_stop_at_end_of_page = R.drawable.repeat_off_stop_at_end_of_page;
	public static final int repeat_page = R.drawable.repeat_page;
	public static final int repeat_selection = R.drawable.repeat_selection;
	public static final int centerIcon = R.drawable.center_icon;
	/**
	 * Holds the same id as repeat_selection, since both copy R.drawable.repeat_selection.
	 */
	public static final int repeatSelection = R.drawable.repeat_selection;
	public static final int shareText = R.drawable.share_text;
	public static final int shareTextAlt = R.drawable.share_text_alt;
	/**
	 * Holds the same id as ic_text_on_image.
	 */
	public static final int textOnImage = R.drawable.ic_text_on_image;
	/**
	 * The six layout icons form light and dark pairs for the single pane, two pane and verse
	 * layouts.
	 */
	public static final int drawableSinglePaneLight = R.drawable.layout_single_pane_light;
	public static final int drawableSinglePaneDark = R.drawable.layout_single_pane_dark;
	public static final int drawableTwoPaneLight = R.drawable.layout_two_pane_light;
	public static final int drawableTwoPaneDark = R.drawable.layout_two_pane_dark;
	public static final int drawableVerseLight = R.drawable.layout_verse_light;
	public static final int drawableVerseDark = R.drawable.layout_verse_dark;
	/**
	 * Plan screen tabs: overview and day.
	 */
	public static final int drawableFirst = R.drawable.ic_menu;
	/**
	 * Holds the same id as notes, so the day tab and the notes icon share one drawable.
	 */
	public static final int drawableSecond = R.drawable.notes;
}
