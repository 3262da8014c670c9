package com.jaltatia.weblm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts parameters to a servlet of a WebLM server as one serialized object
 * array and returns the stream of the servlet's reply.
 */
public class RemoteInvoker
{
	private URL url = null;

	public RemoteInvoker(URL url)
	{
		this.url = url;
	}

	public InputStream invoke(Object[] params) throws IOException
	{
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
			"application/x-java-serialized-object");

		ObjectOutputStream out = new ObjectOutputStream(
			connection.getOutputStream());
		try
		{
			out.writeObject(params);
		}
		finally
		{
			out.close();
		}

		return connection.getInputStream();
	}
}
