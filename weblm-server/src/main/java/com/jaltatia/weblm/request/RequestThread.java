package com.jaltatia.weblm.request;

import java.util.Collection;

/**
 * Runs the requests submitted by one client and keeps their responses.
 */
public class RequestThread extends Thread
{
	private RequestProcessor processor = null;

	/**
	 * The processor is the Runnable of this thread. The getters read its counters while it runs.
	 */
	public RequestThread(RequestProcessor processor)
	{
		super(processor);
		this.processor = processor;
	}

	/**
	 * returns the number of requests.
	 */
	public int getStatus()
	{
		// getStatus gives the total and getResult gives the remainder: 5 and 2 mean 3 are done.
		return processor.getCount();
	}

	/**
	 * returns the number of requests still pending, 0 when all are done.
	 */
	public int getResult()
	{
		return processor.getPending();
	}

	/**
	 * returns the response strings received so far.
	 */
	public Collection getItems()
	{
		return processor.getResponses();
	}
}
