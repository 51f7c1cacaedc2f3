/*
 * Classifies file names by extension into content types and groups some of those types as images
 * or media. fromExtension does the mapping, and isMediaFile and isImageFile pass its result to the
 * type tests.
 */
package app.audio;

import app.html.StringUtils;

public enum MediaType {
	NONE,
    HTML,
    JAVASCRIPT,
    CSS,
    IMAGE_GIF,
    IMAGE_PNG,
    IMAGE_JPEG,
    IMAGE_TIFF,
    IMAGE_SVG,
    FONT_TTF,
    MEDIA_MP3,
    MEDIA_MP4,
    MEDIA_M4A,
    MEDIA_3GP,
    MEDIA_WEBM,
    MEDIA_WAV;

	/**
	 * Null or text-free input gives NONE without reaching the extension check.
	 */
	public static MediaType fromExtension(String value) {
		MediaType type = NONE;
		if (StringUtils.hasText(value)) {
			// StringUtils.getFileExtension decides what counts as the extension, and each
			// comparison below ignores case.
			String extension = StringUtils.getFileExtension(value);
			if (extension.equalsIgnoreCase("png")) {
				type = IMAGE_PNG;
			} else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
				type = IMAGE_JPEG;
			} else if (extension.equalsIgnoreCase("svg")) {
				type = IMAGE_SVG;
			} else if (extension.equalsIgnoreCase("gif")) {
				type = IMAGE_GIF;
			} else if (extension.equalsIgnoreCase("css")) {
				type = CSS;
			} else if (extension.equalsIgnoreCase("js")) {
				type = JAVASCRIPT;
			} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("xhtml")) {
				// An extension not listed gives NONE; only tif maps to IMAGE_TIFF, so a .tiff name
				// gives NONE.
				type = HTML;
			} else if (extension.equalsIgnoreCase("tif")) {
				type = IMAGE_TIFF;
			} else if (extension.equalsIgnoreCase("ttf")) {
				type = FONT_TTF;
			} else if (extension.equalsIgnoreCase("mp3")) {
				type = MEDIA_MP3;
			} else if (extension.equalsIgnoreCase("mp4")) {
				type = MEDIA_MP4;
			} else if (extension.equalsIgnoreCase("m4a")) {
				type = MEDIA_M4A;
			} else if (extension.equalsIgnoreCase("3gp")) {
				type = MEDIA_3GP;
			} else if (extension.equalsIgnoreCase("webm")) {
				type = MEDIA_WEBM;
			} else if (extension.equalsIgnoreCase("wav")) {
				type = MEDIA_WAV;
			}			
		}
		return type;
	}
	
	/**
	 * Exactly five types qualify and MEDIA_MP4 is not one of them, so isMediaFile is false for an
	 * .mp4 name.
	 */
	public static boolean isMediaType(MediaType type) {
		boolean isMediaType = false;
		if (type == MEDIA_MP3 ||
				type == MEDIA_M4A ||
				type == MEDIA_WAV ||
				type == MEDIA_3GP ||
				type == MEDIA_WEBM) {
				isMediaType = true;
		}
		return isMediaType;
	}
	
	public static boolean isMediaFile(String value) {
		return isMediaType(fromExtension(value));
	}
	
	/**
	 * SVG and GIF count as images alongside PNG, JPEG and TIFF; NONE and every other type give
	 * false.
	 */
	public static boolean isImageType(MediaType type) {
		boolean isImageType = false;
    	if (type == IMAGE_PNG ||
    			type == IMAGE_JPEG ||
    			type == IMAGE_TIFF ||
    			type == IMAGE_SVG ||
    			type == IMAGE_GIF) {
    			isImageType = true;
    	}
    	return isImageType;
	}

	public static boolean isImageFile(String value) {
		return isImageType(fromExtension(value));
	}
}
