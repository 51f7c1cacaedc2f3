/*
 * Callback interface for player events: errors, changes to the item list, selection, metadata,
 * progress and seek, size and state changes, track start and end, and the end of playback. Item
 * events carry the item's index and Notes.
 */
package app.ui;

import app.annotation.Annotation;
import annotations.HighlightSet;
import app.video.VideoItem;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Notes;

public interface PlayerListener
{
	void onErrorOccurred(VideoItem playerItem);

	void onItemAdded(Document podcast, int index, Notes item);

	void onItemRemoved(Document podcast, int index, Notes item);

	void onItemSelected(int index, Notes item);

	void onItemUpdated(Document podcast, int index, Notes item);

	void onMetadataChanged(HighlightSet mediaMetadata);

	void onProgressUpdated(Document podcast, LookupOptions options, int index);

	void onSeekCompleted(Document podcast, LookupOptions options);

	void onSizeChanged(int width, int height);

	void onStateChanged(Document podcast, int oldTrackIndex);

	void onTrackEnded(Annotation item);

	void onTrackStarted(Annotation item);

	void onPlaybackFinished();
}
