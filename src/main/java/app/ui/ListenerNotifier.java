/*
 * A Runnable that passes the stored callback to the loader's notifyListener when run, so the call
 * can go wherever a Runnable is accepted.
 */
package app.ui;

import app.datamanager.ChapterLinkLoader;

public class ListenerNotifier implements Runnable
{
	private final ChapterLinkLoader target;
	private final ChapterLinkLoader.Callback result;

	public ListenerNotifier(ChapterLinkLoader target, ChapterLinkLoader.Callback result)
	{
		this.target = target;
		this.result = result;
	}

	@Override
	public void run()
	{
		target.notifyListener(result);
	}
}
