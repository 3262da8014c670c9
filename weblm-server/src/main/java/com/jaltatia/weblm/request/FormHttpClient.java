package com.jaltatia.weblm.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Posts a request to a WebLM server as an url-encoded form (UTF-8); the
 * reply is one line of the same form: k=v&amp;k=v.
 */
public class FormHttpClient
{
	private URL url = null;

	public FormHttpClient(URL url)
	{
		this.url = url;
	}

	/**
	 * posts the form and returns the stream of the reply.
	 */
	public InputStream post(Properties form) throws IOException
	{
		// Encoding happens before the connection is opened, so an encoding failure throws without
		// any network call.
		String body = encodeForm(form);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded; charset=UTF-8");

		OutputStream os = conn.getOutputStream();
		try
		{
			os.write(body.getBytes("UTF-8"));
		}
		finally
		{
			// Closing the stream finishes the body. The reply is only asked for after this.
			os.close();
		}

		// The caller owns this stream and has to close it.
		return conn.getInputStream();
	}

	/**
	 * encodes the properties as one line: k=v&amp;k=v.
	 */
	public static String encodeForm(Properties form)
		throws UnsupportedEncodingException
	{
		StringBuffer body = new StringBuffer();

		// propertyNames() also yields keys from the defaults, in hash order rather than insertion
		// order.
		for (Enumeration e = form.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			// '&' goes before every pair but the first: {a=1, b=x y} gives "a=1&b=x+y", with the
			// pairs in any order.
			if (body.length() > 0)
			{
				body.append('&');
			}
			body.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(form.getProperty(key), "UTF-8"));
		}

		return body.toString();
	}

	/**
	 * decodes one reply line; an empty reply gives no properties.
	 */
	public static ResponseProperties parseForm(String line)
		throws UnsupportedEncodingException
	{
		ResponseProperties response = new ResponseProperties();

		// A null line is treated like an empty reply.
		if (line == null)
		{
			return response;
		}

		// Empty tokens are skipped and pairs without '=' are dropped. Only the first '=' splits a
		// pair, so "k=a=b" gives k -> "a=b".
		StringTokenizer st = new StringTokenizer(line, "&");
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken();
			int index = pair.indexOf('=');
			if (index >= 0)
			{
				response.setProperty(
					URLDecoder.decode(pair.substring(0, index), "UTF-8"),
					URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}

		return response;
	}
}
