/*
 * Describes one image variant: main and alternate URLs, pixel size, density, zoom and resize
 * modes, a lock flag and lazily created ImageExtras. A width or height of zero means unset,
 * because hasWidth and hasHeight test for values above zero.
 */
package app.audio;

import app.html.StringUtils;
import app.image.ImageExtras;

public class IconSpec {
	private String url, altUrl;
	private int width, height, dpi;
	private int weight, order;
	private ImageExtras extras;
	private ZoomMode zoomMode;
	private ResizeMode resizeMode;
	private boolean locked;
	private String description;
	
	public IconSpec() {
		weight = 0;
		order = 0;
		zoomMode = ZoomMode.DEFAULT;
		resizeMode = ResizeMode.DEFAULT;
		dpi = 0;
	}
	
	/**
	 * Runs the no-argument constructor first, so both modes start at DEFAULT before the URL and
	 * size are set.
	 */
	public IconSpec(String url, int width, int height) {
		this();
		setUrl(url);
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Restores the starting values but leaves extras, locked and description as they are; the URLs
	 * become empty strings, not null as after construction.
	 */
	public void reset() {
		url = "";
		altUrl = "";
		width = 0;
		height = 0;
		weight = 0;
		order = 0;
		zoomMode = ZoomMode.DEFAULT;
		resizeMode = ResizeMode.DEFAULT;
		dpi = 0;
	}
	public String getUrl() {
		return url;
	}
	
	/**
	 * true selects altUrl and false the main url.
	 */
	public String getUrlForDensity(boolean loadLargeVariant) {
		return loadLargeVariant ? altUrl : url;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Creates the extras on first request, so calling this adds an object; hasExtras avoids that
	 * and also treats an empty one as absent.
	 */
	public ImageExtras getExtras() {
		if (extras == null) {
			extras = new ImageExtras();
		}
		return extras;
	}
	
	public ResizeMode getResizeMode() {
		return resizeMode;
	}
	
	public int getDpi() {
		return dpi;
	}
	
	public int getWidth() {
		return width;
	}
	
	public ZoomMode getZoomMode() {
		return zoomMode;
	}
	
	public boolean hasUrl() {
		return StringUtils.hasText(url);
	}
	
	public boolean hasHeight() {
		return height > 0;
	}
	
	public boolean hasExtras() {
		return extras != null && !extras.isEmpty();
	}
	
	/**
	 * A locked image is kept as it is when the app definition is read.
	 */
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean value) {
		locked = value;
	}

	public boolean hasWidth() {
		return width > 0;
	}
	
	public void setDescription(String value) {
		description = value;
	}

	public void setUrl(String value) {
		this.url = value;
	}
	
	public void setHeight(int value) {
		this.height = value;
	}
	
	/**
	 * Null falls back to DEFAULT, so resizeMode is never left null.
	 */
	public void setResizeMode(ResizeMode value) {
		this.resizeMode = value;
		if (resizeMode == null) {
			resizeMode = ResizeMode.DEFAULT;
		}
	}
	
	public void setDpi(int value) {
		this.dpi = value;
	}
	
	public void setWidth(int value) {
		this.width = value;
	}
	
	public void setZoomMode(ZoomMode value) {
		this.zoomMode = value;
		if (zoomMode == null) {
			zoomMode = ZoomMode.DEFAULT;
		}
	}
}
