package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Sends the requests of a client one after the other and collects the
 * responses.
 */
public class RequestProcessor implements Runnable, RequestHandler
{
	private static AppLogger log = AppLogger.getLogger("RequestProcessor");

	private WebLMManager manager = null;

	// the requests to send; null for a request that arrives as XML.
	private List requests = null;

	private ArrayList responses = new ArrayList();

	/**
	 * The number of requests not yet tried. It reaches 0 when every request has been tried,
	 * including those that gave no response.
	 */
	private int pending = 0;

	public RequestProcessor(WebLMManager manager, List requests)
	{
		this.manager = manager;
		this.requests = requests;

		if (requests != null)
		{
			pending = requests.size();
		}
	}

	/**
	 * sends each request and keeps its response.
	 */
	public void run()
	{
		// requests must not be null here. A processor built with null is only used through
		// serialize.
		for (Iterator i = requests.iterator(); i.hasNext();)
		{
			String response = null;

			try
			{
				response = manager.sendRequest((RequestBuilder) i.next());
			}
			catch (RuntimeException e)
			{
				log.error("Failed to send request.", e);
			}

			// Adding the response and decrementing share one lock, so a reader never sees pending
			// at 0 before the last response is stored.
			synchronized (this)
			{
				if (response != null)
				{
					responses.add(response);
				}
				pending--;
			}
		}
	}

	/**
	 * sends the request document and returns the response string.
	 */
	public String serialize(Document request)
	{
		try
		{
			return manager.sendRequest(WebLMUtils.DocToString(request, null));
		}
		catch (WebLMException e)
		{
			log.error("Failed to send request. Error=\n" + e);
		}

		return null;
	}

	synchronized int getCount()
	{
		// Throws if requests is null.
		return requests.size();
	}

	synchronized int getPending()
	{
		return pending;
	}

	synchronized Collection getResponses()
	{
		// Returns a copy, so callers can iterate it without holding the lock.
		return new ArrayList(responses);
	}
}
