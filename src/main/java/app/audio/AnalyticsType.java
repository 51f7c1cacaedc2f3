/*
 * Tracks which named dependencies are switched on through a SettingList and answers questions
 * about them, such as whether any Firebase library is present.
 */
package app.audio;

public class AnalyticsType {
	private String buildVariant;
	private final SettingList dependencies;
	public final static Integer minSdkVersion = 19;
	
	public AnalyticsType() {
		dependencies = new SettingList();
	}
	
	public SettingList getDependencies() {
		return dependencies;
	}
	
	public boolean hasDependency(String value) {
		return dependencies.isTrue(value);
	}
	
	/**
	 * True if any one of the five Firebase dependency names reads as true in the setting list.
	 */
	public boolean hasFirebaseSdk() {
		return hasDependency("firebase-analytics") || hasDependency("firebase-crashlytics") ||
				hasDependency("firebase-database") || hasDependency("firebase-messaging") ||
				hasDependency("firebase-in-app-messaging");
	}
	
	public boolean usesFirebaseMessaging() {
		return hasDependency("firebase-messaging");
	}
	
	public void setBuildVariant(String value) {
		buildVariant = value;
	}

}
