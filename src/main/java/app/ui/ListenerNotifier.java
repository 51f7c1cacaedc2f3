package app.ui;

import app.datamanager.DataManager;

/**
 * Runnable that delivers notifyListener to one listener, so it can be posted to another thread or
 * handler.
 */
public class ListenerNotifier implements Runnable
{
	private final DataManager target;
	private final DataManager.DataListener result;

	public ListenerNotifier(DataManager target, DataManager.DataListener result)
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
