/*
 * Holds padding and margin insets, a width and height, and an InsetsMode. Setting either inset,
 * directly or by parsing a string, switches the mode to CUSTOM.
 */
package app.audio;

import app.html.StringUtils;
import java.util.List;

public class LayoutConfig {
	private Insets2 padding, margin;
	private InsetsMode mode;
	private int width, height;
	
	public LayoutConfig() {
		mode = InsetsMode.NONE;
		padding = null;
		margin =  null;
	}

	/**
	 * Any parse that does not give exactly four numbers yields null; four numbers map in order to
	 * top, right, bottom and left.
	 */
	private Insets2 parseInsets(String value) {
		Insets2 result = null;
		List floatList = StringUtils.parseFloatList(value);
		if (floatList.size() == 4) {
			result = new Insets2((Float)floatList.get(0), (Float)floatList.get(1), (Float)floatList.get(2), (Float)floatList.get(3));
		}
		return result;
	}
	
	public Insets2 getMargin() {
		return margin;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public InsetsMode getMode() {
		return mode;
	}
	
	public Insets2 getPadding() {
		return padding;
	}
	
	public boolean hasMargin() {
		return margin != null;
	}
	
	public boolean hasPadding() {
		return padding != null;
	}
	
	public void setMargin(Insets2 val) {
		margin = val;
		setMode(InsetsMode.CUSTOM);
	}
	
	public void setMarginFromString(String value) {
		setMargin(parseInsets(value));
	}
	
	public void setHeight(int value) {
		this.height = value;
	}
	
	public void setWidth(int value) {
		this.width = value;
	}
	
	public void setMode(InsetsMode value) {
		this.mode = value;
	}
	
	/**
	 * The mode becomes CUSTOM even when val is null, so a failed parse leaves hasPadding false
	 * with the mode CUSTOM.
	 */
	public void setPadding(Insets2 val) {
		padding = val;
		setMode(InsetsMode.CUSTOM);
	}
	
	public void setPaddingFromString(String value) {
		setPadding(parseInsets(value));
	}
	
	/**
	 * Padding or margin stays null when its string does not parse to four numbers, and the mode
	 * ends as CUSTOM either way.
	 */
	public LayoutConfig(String padding, String margin) {
		setPaddingFromString(padding);
		setMarginFromString(margin);
		setMode(InsetsMode.CUSTOM);
	}
}
