/*
 * Gives view ids Java names. The numbered fields are plain non-final static ints: they are not
 * compile-time constants, so they cannot be switch case labels, and assigning one changes the id
 * every later reader sees. The fields taken from R.id are final, and each copies a different R.id
 * field.
 */
package app.datamanager;

import app.reader.R;

public abstract class ViewIds {
	/**
	 * Uppercase values ascend from viewA to viewZ, and viewA is one above viewLowerZ.
	 */
	public static int viewA = 2131362179;
	public static int viewB = 2131362180;
	public static int viewC = 2131362193;
	public static int viewD = 2131362224;
	public static int viewE = 2131362225;
	public static int viewF = 2131362226;
	public static int viewG = 2131362227;
	public static int viewH = 2131362228;
	public static int viewI = 2131362229;
	public static int viewJ = 2131362230;
	public static int viewK = 2131362231;
	public static int viewL = 2131362232;
	public static int viewM = 2131362233;
	public static int viewN = 2131362234;
	public static int viewO = 2131362235;
	public static int viewP = 2131362236;
	public static int viewQ = 2131362237;
	public static int viewR = 2131362271;
	public static int viewS = 2131362273;
	public static int viewT = 2131362274;
	public static int viewU = 2131362275;
	public static int viewV = 2131362276;
	public static int viewW = 2131362277;
	public static int viewX = 2131362278;
	public static int viewY = 2131362279;
	public static int viewZ = 2131362288;
	/**
	 * Lowercase values ascend from viewLowerA to viewLowerZ. A name with a 0 suffix is a separate
	 * id, not an alias of its unsuffixed twin. The suffixed run ascends from viewLowerA0 to
	 * viewLowerQ0 and starts above viewZ.
	 */
	public static int viewLowerA = 2131361885;
	public static int viewLowerA0 = 2131362299;
	public static int viewLowerB = 2131361887;
	public static int viewLowerB0 = 2131362328;
	public static int viewLowerC = 2131361899;
	public static int viewLowerC0 = 2131362329;
	public static int viewLowerD = 2131361904;
	public static int viewLowerD0 = 2131362330;
	public static int viewLowerE = 2131361915;
	public static int viewLowerE0 = 2131362380;
	public static int viewLowerF = 2131361916;
	public static int viewLowerF0 = 2131362381;
	public static int viewLowerG = 2131361962;
	public static int viewLowerG0 = 2131362398;
	public static int viewLowerH = 2131361963;
	public static int viewLowerH0 = 2131362450;
	public static int viewLowerI = 2131361976;
	public static int viewLowerI0 = 2131362495;
	public static int viewLowerJ = 2131362020;
	public static int viewLowerJ0 = 2131362496;
	public static int viewLowerK = 2131362036;
	public static int viewLowerK0 = 2131362519;
	public static int viewLowerL = 2131362037;
	public static int viewLowerL0 = 2131362529;
	public static int viewLowerM = 2131362117;
	public static int viewLowerM0 = 2131362530;
	public static int viewLowerN = 2131362147;
	public static int viewLowerN0 = 2131362533;
	public static int viewLowerO = 2131362153;
	public static int viewLowerO0 = 2131362534;
	public static int viewLowerP = 2131362158;
	public static int viewLowerP0 = 2131362542;
	public static int viewLowerQ = 2131362159;
	public static int viewLowerQ0 = 2131362544;
	/**
	 * The suffixed run ends at viewLowerQ0, so viewLowerR through viewLowerZ have no 0-suffixed
	 * twin.
	 */
	public static int viewLowerR = 2131362160;
	public static int viewLowerS = 2131362161;
	public static int viewLowerT = 2131362172;
	public static int viewLowerU = 2131362173;
	public static int viewLowerV = 2131362174;
	public static int viewLowerW = 2131362175;
	public static int viewLowerX = 2131362176;
	public static int viewLowerY = 2131362177;
	public static int viewLowerZ = 2131362178;
	/**
	 * From here each name is final and follows its resource name, AUDIO_ID included.
	 */
	public static final int AUDIO_ID = R.id.AUDIO_ID;
	public static final int bottom_container = R.id.bottom_container;
	public static final int content_container = R.id.content_container;
	public static final int tabLayout = R.id.tabLayout;
	public static final int textFrame = R.id.textFrame;
	public static final int textLayout = R.id.textLayout;
	/**
	 * viewPager and view_pager copy two different R.id fields, as do tabLayout and tabs, so they
	 * are not interchangeable.
	 */
	public static final int viewPager = R.id.viewPager;
	public static final int addBibleButton = R.id.addBibleButton;
	public static final int search_entry = R.id.search_entry;
	public static final int search_input_panel = R.id.search_input_panel;
	public static final int search_bottom_panel = R.id.search_bottom_panel;
	public static final int result_list = R.id.result_list;
	public static final int results_panel = R.id.results_panel;
	public static final int search_view_switcher = R.id.search_view_switcher;
	public static final int info_panel = R.id.info_panel;
	public static final int progress_bar = R.id.progress_bar;
	public static final int progressMessage = R.id.progressMessage;
	public static final int cancel = R.id.cancel;
	public static final int search_panel = R.id.search_panel;
	public static final int lblOperation = R.id.lblOperation;
	public static final int lblCount = R.id.lblCount;
	public static final int search = R.id.search;
	public static final int ckbMatchWholeWords = R.id.ckbMatchWholeWords;
	public static final int ckbDiacritics = R.id.ckbDiacritics;
	public static final int edittextbuttonpanel = R.id.edittextbuttonpanel;
	/**
	 * search_input, search_entry and searchText are also three separate ids.
	 */
	public static final int search_input = R.id.search_input;
	public static final int search_container = R.id.search_container;
	public static final int search_buttons = R.id.search_buttons;
	public static final int header = R.id.header;
	public static final int searchText = R.id.searchText;
	public static final int listView = R.id.listView;
	public static final int emptyText = R.id.emptyText;
	public static final int bibleAbbreviation = R.id.bibleAbbreviation;
	public static final int bibleTitle = R.id.bibleTitle;
	public static final int languageName = R.id.languageName;
	public static final int languageEnglishName = R.id.languageEnglishName;
	public static final int contentLayout = R.id.contentLayout;
	public static final int webViewLayout = R.id.webViewLayout;
	public static final int imageView = R.id.imageView;
	public static final int tabs = R.id.tabs;
	public static final int view_pager = R.id.view_pager;
	public static final int song_list = R.id.song_list;
	public static final int panelWithLinearLayout = R.id.panelWithLinearLayout;
	public static final int itemWebViews = R.id.itemWebViews;
}
