/*
 * Holds four float insets and prints them in CSS shorthand order.
 */
package app.audio;

import java.util.Locale;

public class Insets2 {
	public float top, right, bottom, left;
	
	public Insets2(float top, float right, float bottom, float left) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}
	
	/**
	 * Whole numbers print with no decimals and others with three decimals and a dot: 2.0 gives "2"
	 * and 1.5 gives "1.500".
	 */
	public static String formatNumber(double num) {
		String rval = "";
		if (num == (long)num) {
			rval = String.format("%d", (long)num);
		} else {
			rval = String.format(Locale.US, "%.3f", num);
		}
		return rval;
	}
	
	public String toCssString() {
		String ltb = formatNumber(left);
		String rtb = formatNumber(right);
		String bb = formatNumber(bottom);
		String tb = formatNumber(top);
		// CSS order is top, right, bottom, left, so top 4, right 2, bottom 4, left 2 prints "4 2 4
		// 2".
		return tb + " " + rtb + " " + bb + " " + ltb;
	}
}
