package com.jaltatia.weblm.request;

import org.w3c.dom.Document;

/**
 * Runs a request that arrived as XML and returns the response string.
 */
public interface RequestHandler
{
	/**
	 * Takes the request as a DOM document and returns the response as a string.
	 */
	String serialize(Document request);
}
