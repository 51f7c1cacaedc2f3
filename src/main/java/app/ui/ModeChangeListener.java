/*
 * Receives notice when a ChapterDownloadItem is added or removed.
 */
package app.ui;

import app.download.base.ChapterDownloadItem;

public interface ModeChangeListener
{
	void onItemAdded(ChapterDownloadItem modeItem);

	void onItemRemoved(ChapterDownloadItem modeItem);
}
