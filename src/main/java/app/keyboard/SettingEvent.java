/*
 * TextEvent subtype with no added members, created by EventType.addEntry.
 */
package app.keyboard;

public class SettingEvent extends TextEvent {
}
