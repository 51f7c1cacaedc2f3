package app.audio;

import app.html.StringUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemTag extends ArrayList {
	private String name;
	
	public ItemTag(String name) {
		this.name = name;
	}
	
	public IconSpec addVariant() {
		IconSpec variant = new IconSpec();
		add(variant);
		return variant;
	}
	
	/**
	 * A variant wins by being wider or taller, not by area. For 100x50 then 60x80, it picks 60x80.
	 * Returns null when the list is empty or every variant is 0x0.
	 */
	public IconSpec getLargestVariant() {
		
		IconSpec variant = null;
		int width = 0, height = 0;
		
		// A variant wins if it is wider or taller than the best one so far
		Iterator iter = iterator();
		while (iter.hasNext()) {
			IconSpec curVariant = (IconSpec)iter.next();
			if (curVariant.getWidth() > width || curVariant.getHeight() > height) {
				width = curVariant.getWidth();
				height = curVariant.getHeight();
				variant = curVariant;
			}
		}
		
		return variant;
	}

	public IconSpec findVariantByUrl(String url) {
		if (StringUtils.hasText(url)) {
			Iterator iter = iterator();
			while (iter.hasNext()) {
				IconSpec variant = (IconSpec)iter.next();
				// Calling equalsIgnoreCase on url allows a variant's URL to be null.
				if (url.equalsIgnoreCase(variant.getUrl())) {
					return variant;
				}
			}
		}
		return null;
	}
	
	/**
	 * Both URLs are normalized before they are compared ignoring case. Variants whose URL
	 * normalizes to null are skipped.
	 */
	public IconSpec findVariantByNormalizedUrl(String url) {
		if (StringUtils.hasText(url)) {
			String normUrl1 = StringUtils.normalizeUrl(url);
			Iterator iter = iterator();
			while (iter.hasNext()) {
				IconSpec variant = (IconSpec)iter.next();
				String normUrl2 = StringUtils.normalizeUrl(variant.getUrl());
				if (normUrl2 != null && normUrl2.equalsIgnoreCase(normUrl1)) {
					return variant;
				}
			}
		}
		return null;
	}

	public IconSpec findVariant(int width, int height) {
		Iterator iter = iterator();
		while (iter.hasNext()) {
			IconSpec variant = (IconSpec)iter.next();
			if (variant.getWidth() == width) {
				// A height of -1 matches any height, but the width must match exactly.
				if (height == -1 || variant.getHeight() == height) {
					return variant;
				}
			}
		}
		return null;
	}
	
	/**
	 * The variant whose size is closest to width x height (by the sum of the differences);
	 * variants without a size are skipped, so null means no variant has one.
	 */
	public IconSpec getBestFit(int width, int height) {
		IconSpec best = null;
		int bestDistance = Integer.MAX_VALUE;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			IconSpec variant = (IconSpec)iter.next();
			if (variant.hasWidth() && variant.hasHeight()) {
				int distance = Math.abs(variant.getWidth() - width) + Math.abs(variant.getHeight() - height);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = variant;
				}
			}
		}
		return best;
	}

	/**
	 * The first variant; null when there is none.
	 */
	public IconSpec getDefault() {
		return isEmpty() ? null : (IconSpec)get(0);
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Uses the normalized comparison, not findVariantByUrl.
	 */
	public boolean hasVariant(String url) {
		return findVariantByNormalizedUrl(url) != null;
	}
}
