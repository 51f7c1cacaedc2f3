/*
 * Describes one asset by file name plus an optional URL, hash and folder. The has methods test
 * each optional string with StringUtils.hasText, and the content type comes from the file name's
 * extension rather than being stored.
 */
package app.audio;

import app.html.StringUtils;

public class AssetEntry {
	private String url, fileName, hash, folder;
	private String label;
	
	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Recomputed on each call, so changing the file name changes the result, and an unknown or
	 * missing extension gives MediaType.NONE.
	 */
	public MediaType getContentType() {
		return MediaType.fromExtension(fileName);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getHash() {
		return hash;
	}
	
	public String getFolder() {
		return folder;
	}
	
	public boolean hasLabel() {
		return StringUtils.hasText(label);
	}
	
	public boolean hasUrl() {
		return StringUtils.hasText(url);
	}
	
	public boolean hasHash() {
		return StringUtils.hasText(hash);
	}
	
	public boolean hasFolder() {
		return StringUtils.hasText(folder);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public void setFolder(String folder) {
		this.folder = folder;
	}
}
