/*
 * Holds an ordered list of BundleEntry name/value pairs plus a name-to-entry map, so a lookup by
 * name is usually a map hit and falls back to scanning the list. Values resolve by exact name,
 * then by the entry named by defaultName, then by the first entry with text. Only addEntry fills
 * the map, so entries added through the inherited ArrayList methods are reached only by the scan.
 */
package app.audio;

import app.html.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BundleItem extends ArrayList<BundleEntry> {
	/**
	 * When addEntry is called again with the same name, the map points to the newer entry while
	 * the older one stays in the list.
	 */
	private Map index;

	public static String defaultName = "default";
	
	public BundleItem() {
		initIndex();
	}
	
	private void initIndex() {
		index = new HashMap();
	}
	
	public BundleEntry addEntry(String name, String value) {
		BundleEntry entry = new BundleEntry(name, value);
		add(entry);
		if (name != null) {
			index.put(name, entry);
		}
		return entry;
	}

	/**
	 * Updates a found entry in place rather than adding a second entry with the same name.
	 */
	public BundleEntry putEntry(String name, String value) {
		BundleEntry entry = findEntry(name);
		if (entry == null) {
			return addEntry(name, value);
		}
		entry.setValue(value);
		return entry;
	}
	
	public String firstValue() {
		String rval = "";
		if (!isEmpty()) {
			rval = ((BundleEntry)get(0)).getValue();
		}
		return rval;
	}

	/**
	 * Empties the index as well, so findEntry cannot return entries that have left the list.
	 */
	public void clear() {
		super.clear();
		if (index != null) {
			index.clear();
		}
	}
	
	public String firstAvailableValue() {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			BundleEntry entry = (BundleEntry)iter.next();
			if (StringUtils.hasText(entry.getValue())) {
				return entry.getValue();
			}
		}
		return "";
	}
	
	public String getValue(String key) {
		BundleEntry entry = findEntry(key);
		if (entry != null) {
			return entry.getValue();
		}
		return null;
	}
	
	/**
	 * Equal when the sizes match and each of this item's entries has a same-keyed entry with an
	 * equal value in the other item; order is ignored.
	 */
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof BundleItem) {
			BundleItem other = (BundleItem)obj;
			equals = other.size() == size();
			if (equals) {
				Iterator myIter = iterator();
				while (myIter.hasNext()) {
					BundleEntry myEntry = (BundleEntry)myIter.next();
					BundleEntry otherEntry = other.findEntry(myEntry.getKey());
					if (otherEntry == null || !myEntry.getValue().equals(otherEntry.getValue())) {
						equals = false;
					}
				}
			}
		}		
		return equals;
	}
	
	/**
	 * With entries fr and default, asking for "de" returns the default entry's value; with no
	 * default, the first value with text; with none of those, an empty string.
	 */
	public String getValueOrDefault(String name) {
		
		BundleEntry entry = findEntry(name);
		if (entry != null) {
			return entry.getValue();
		}
		
		BundleEntry defaultEntry = findEntry(defaultName);
		if (defaultEntry != null) {
			return defaultEntry.getValue();
		}
		
		return firstAvailableValue();
	}
	
	public BundleEntry findEntry(String key) {
		BundleEntry rval = null;
		// A null key skips the map and goes straight to the list scan, where it can match only a
		// default entry.
		if (key != null) {
			rval = (BundleEntry)index.get(key);
		}
		if (rval == null) {
			// Not indexed: scan the list; a default entry answers a null or default key
			Iterator iter = iterator();
			while (iter.hasNext()) {
				BundleEntry entry = (BundleEntry)iter.next();
				boolean defaultEntry = entry.isDefault();
				boolean matchesDefault = key == null || key.equals(defaultName);
				if (defaultEntry && matchesDefault) {
					rval = entry;
					break;
				}
				if (!defaultEntry && entry.getKey().equals(key)) {
					rval = entry;
					break;
				}
			}			
		}
		return rval;
	}
	
	public boolean hasValue() {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			BundleEntry entry = (BundleEntry)iter.next();
			if (StringUtils.hasText(entry.getValue())) {
				return true;
			}
		}
		return false;
	}	
	
	public boolean containsValue(String value) {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			BundleEntry entry = (BundleEntry)iter.next();
			if (StringUtils.hasText(entry.getValue())) {
				if (entry.getValue().equals(value)) {
					return true;
				}
			}
		}		
		return false;
	}
	
	public boolean hasEntry(String key) {
		return findEntry(key) != null;
	}
}
