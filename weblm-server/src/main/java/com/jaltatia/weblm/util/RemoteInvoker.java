package com.jaltatia.weblm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
		// Every call opens a new connection.
		URLConnection connection = url.openConnection();
		// This makes the connection send a request body, which for HTTP makes it a POST.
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
			// The output must be closed before getInputStream, because that call sends the request
			// and waits for the reply.
			out.close();
		}

		return connection.getInputStream();
	}

	/**
	 * Returns a stream that reads objects of the given classes only, as the
	 * two ends of an invocation exchange them.
	 */
	public static ObjectInputStream openObjectStream(InputStream input, final Class[] allowed) throws IOException
	{
		return new ObjectInputStream(input)
		{
			// Names are compared exactly. Every class in the stream must be listed, including
			// array classes such as the Object[] that invoke writes, or reading fails with
			// InvalidClassException.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				for (int i = 0; i < allowed.length; i++)
				{
					if (allowed[i].getName().equals(desc.getName()))
					{
						return super.resolveClass(desc);
					}
				}
				throw new InvalidClassException(desc.getName(), "Unexpected class in the invocation stream");
			}
		};
	}
}
