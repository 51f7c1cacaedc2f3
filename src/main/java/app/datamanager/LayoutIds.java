/*
 * Gives layout resource ids Java names: numbered fields are plain non-final static ints, and the
 * rest copy final values from the generated R.
 */
package app.datamanager;

import app.reader.R;

public abstract class LayoutIds {
	/**
	 * Values ascend from layoutLowerA to layoutLowerW. Being non-final, these are not compile-time
	 * constants and cannot serve as switch case labels.
	 */
	public static int layoutLowerA = 2131558430;
	public static int layoutLowerB = 2131558451;
	public static int layoutLowerC = 2131558476;
	public static int layoutLowerD = 2131558478;
	public static int layoutLowerE = 2131558479;
	public static int layoutLowerF = 2131558480;
	public static int layoutLowerG = 2131558481;
	public static int layoutLowerH = 2131558482;
	public static int layoutLowerI = 2131558483;
	public static int layoutLowerJ = 2131558486;
	public static int layoutLowerK = 2131558487;
	public static int layoutLowerL = 2131558488;
	public static int layoutLowerM = 2131558489;
	public static int layoutLowerN = 2131558490;
	public static int layoutLowerO = 2131558495;
	public static int layoutLowerP = 2131558496;
	public static int layoutLowerQ = 2131558579;
	public static int layoutLowerR = 2131558582;
	public static int layoutLowerS = 2131558583;
	public static int layoutLowerT = 2131558600;
	public static int layoutLowerU = 2131558604;
	public static int layoutLowerV = 2131558605;
	public static int layoutLowerW = 2131558606;
	/**
	 * Each field from here on copies a different R.layout field, so no two names share an id.
	 */
	public static final int READER_LAYOUT = R.layout.reader_layout;
	public static final int layoutTabs = R.layout.layout_tabs;
	public static final int find_dialog = R.layout.find_dialog;
	public static final int fragment_search = R.layout.fragment_search;
	/**
	 * The Java name differs from the resource name landatro_fragment only in case.
	 */
	public static final int landaTroFragment = R.layout.landatro_fragment;
	public static final int bibleItem = R.layout.bible_item;
	public static final int languageItem = R.layout.language_item;
	public static final int fragmentContents = R.layout.fragment_contents;
	public static final int cropFragment = R.layout.crop_fragment;
	public static final int fragment_book_tabs = R.layout.fragment_book_tabs;
	public static final int fragment_song_list = R.layout.fragment_song_list;
	public static final int radio_player_fragment = R.layout.radio_player_fragment;
}
