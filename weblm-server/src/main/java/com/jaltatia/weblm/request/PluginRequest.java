package com.jaltatia.weblm.request;

import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;

/**
 * A request that the plug-in of its product carries to the local WebLM; it
 * runs on the thread pool while the sender waits for the response.
 */
public class PluginRequest implements Runnable, IWebLMCommand
{
	private IWebLMPlugin plugin = null;
	private int id = 0;
	private String type = null;
	private String request = null;
	private String response = null;
	/**
	 * Kept apart from response because the response may be null. The flag alone tells the waiter
	 * that setResponse ran.
	 */
	private boolean answered = false;

	public PluginRequest(IWebLMPlugin plugin, int id, String type,
		String request)
	{
		this.plugin = plugin;
		this.id = id;
		this.type = type;
		this.request = request;
	}

	public void run()
	{
		plugin.doRequest(this);
	}

	public int getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getRequest()
	{
		return request;
	}

	public synchronized void setResponse(String response)
	{
		this.response = response;
		answered = true;
		// Wakes every thread blocked in awaitResponse.
		notifyAll();
	}

	/**
	 * waits at most the given milliseconds for the response; returns null if
	 * none came.
	 */
	public synchronized String awaitResponse(long timeout)
	{
		// The time left is worked out again after each wake-up, so a spurious wake-up never
		// stretches the total wait. A timeout of 0 or less returns at once. An interrupt ends the
		// wait early.
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;

		while (!answered && left > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				break;
			}
			left = end - System.currentTimeMillis();
		}

		return response;
	}

	public String toString()
	{
		return type + " " + id;
	}
}
