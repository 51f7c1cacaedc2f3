/*
 * Holds whether analytics are on, plus the configured providers, and turns the provider list into
 * an AnalyticsInfo summary through AnalyticsInfoBuilder. A new instance starts disabled with an
 * empty provider list.
 */
package app.audio;

import app.html.AnalyticsInfo;
import app.html.AnalyticsInfoBuilder;

public class AnalyticsSettings {
	private boolean enabled;
	private AnalyticsConfigList providers;
	
	public AnalyticsSettings() {
		enabled = false;
		providers = new AnalyticsConfigList();
	}
	
	/**
	 * Each provider in the list adds one feature with the number and label chosen below, in list
	 * order. A repeated provider adds its feature again, and a provider outside these five adds
	 * nothing. The enabled flag is not read here.
	 */
	public AnalyticsInfo buildSummary() {
		AnalyticsInfoBuilder builder = new AnalyticsInfoBuilder();
		for (Object providerObj : providers) {
			AnalyticsConfig config = (AnalyticsConfig)providerObj;
			if (config.getProvider() == AnalyticsProvider.FIREBASE) {
				builder.addFeature(16, "Firebase");
			} else if (config.getProvider() == AnalyticsProvider.FCBH_DIGEST) {
				builder.addFeature(14, "FCBH Digest Analytics");
			} else if (config.getProvider() == AnalyticsProvider.S3_DIGEST) {
				builder.addFeature(14, "S3 Digest Analytics");
			} else if (config.getProvider() == AnalyticsProvider.AMPLITUDE) {
				builder.addFeature(14, "Amplitude Analytics");
			} else if (config.getProvider() == AnalyticsProvider.FACEBOOK) {
				builder.addFeature(15, "Facebook Analytics");
			}
		}
		return builder.build();
	}
	
	public AnalyticsConfigList getProviders() {
		return providers;
	}
	
	public boolean hasProviders() {
		return providers != null && !providers.isEmpty();
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Usage data is shared by default whenever analytics are enabled; the user can turn it off.
	 */
	public boolean isShareByDefault() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
