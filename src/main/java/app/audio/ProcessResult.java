/*
 * The two outcomes a MediaProcessor callback returns: keep processing or stop.
 */
package app.audio;

public enum ProcessResult {
	CONTINUE,
	TERMINATE
}
