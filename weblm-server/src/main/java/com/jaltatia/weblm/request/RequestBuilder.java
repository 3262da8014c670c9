package com.jaltatia.weblm.request;

import com.jaltatia.weblm.service.WebLMException;

/**
 * A request that builds its XML, sends it and returns the response.
 */
public interface RequestBuilder
{
	/**
	 * sends the request and returns the response string.
	 */
	String buildRequest() throws WebLMException;

	/**
	 * returns the id of the client that submitted the request.
	 */
	String getNote();
}
