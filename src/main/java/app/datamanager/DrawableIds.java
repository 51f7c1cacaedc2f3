package app.datamanager;

/**
 * Holds drawable resource ids as plain ints. These are mutable statics with no link to a generated
 * resource table, so each value must match the packaged resources or lookups will resolve to the
 * wrong drawable.
 */
public abstract class DrawableIds {
	/**
	 * Values must stay in step with the packaged build; a changed resource set shifts these
	 * numbers.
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
	 * The lower-case group uses a lower number range than the upper-case group, so names do not
	 * follow numeric order.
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
	public static int drawableLowerS = 2131231013;
	public static int drawableLowerT = 2131231014;
	public static int drawableLowerU = 2131231016;
	public static int drawableLowerV = 2131231018;
	public static int drawableLowerW = 2131231019;
	public static int drawableLowerX = 2131231020;
	public static int drawableLowerY = 2131231021;
	public static int drawableLowerZ = 2131231022;
}
