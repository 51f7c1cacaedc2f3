/*
 * An ArrayList of AssetEntry objects looked up by file name ignoring case, where getOrAddAsset
 * creates an entry only when no name matches.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Iterator;

public class AssetList extends ArrayList {
	
	/**
	 * Appends without checking for an existing name, so calling it twice with "a.png" leaves two
	 * entries.
	 */
	public AssetEntry addAsset(String fileName) {
		AssetEntry entry = new AssetEntry();
		entry.setFileName(fileName);
		add(entry);
		return entry;
	}

	public AssetEntry getOrAddAsset(String fileName) {
		AssetEntry entry = findAsset(fileName);
		if (entry == null) {
			entry = addAsset(fileName);
		}
		return entry;
	}
	
	public void clearUrls() {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			AssetEntry entry = (AssetEntry)iter.next();
			entry.setUrl(null);
		}
	}
	
	/**
	 * Returns the first match in list order, so when names repeat, the later entries are never
	 * found here.
	 */
	public AssetEntry findAsset(String fileName) {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			AssetEntry entry = (AssetEntry)iter.next();
			if (entry.getFileName().equalsIgnoreCase(fileName)) {
				return entry;
			}
		}
		return null;
	}
	
	public boolean containsAsset(String fileName) {
		return findAsset(fileName) != null;
	}
	
}
