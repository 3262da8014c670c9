package com.jaltatia.weblm.request;

import com.jaltatia.weblm.ewl.plugin.IWebLMConfig;
import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.ewl.security.IWebLMAuthenticator;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * The plug-in of enterprise products: posts the request to the
 * LocalWebLMServer servlet of the Local WebLM at the IP address and port
 * named in the request.
 */
public class HttpRequestPlugin implements IWebLMPlugin
{
	// seconds
	private static final int TIMEOUT = 60;

	private static AppLogger log = AppLogger.getLogger("HttpRequestPlugin");

	public void init(IWebLMAuthenticator authenticator, IWebLMConfig config)
	{
	}

	public void close()
	{
	}

	/**
	 * Returns the challenge unchanged.
	 */
	public byte[] authenticate(byte[] challengeBytes)
	{
		return challengeBytes;
	}

	/**
	 * In seconds. doRequest multiplies it by 1000 for the connection timeouts, so 60 becomes 60000
	 * ms.
	 */
	public int getTimeout()
	{
		return TIMEOUT;
	}

	public void doRequest(IWebLMCommand command)
	{
		String response = null;
		String url = null;

		try
		{
			Document doc = WebLMUtils.parse(command.getRequest());
			url = "http://"
				+ doc.getElementsByTagName("IPAddress").item(0).getTextContent().trim()
				+ ":" + doc.getElementsByTagName("Port").item(0).getTextContent().trim()
				+ "/WebLM/LocalWebLMServer";

			HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
			conn.setConnectTimeout(TIMEOUT * 1000);
			conn.setReadTimeout(TIMEOUT * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

			OutputStream os = conn.getOutputStream();
			try
			{
				os.write(command.getRequest().getBytes("UTF-8"));
			}
			finally
			{
				os.close();
			}

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[4096];
				for (int n = is.read(buffer); n != -1; n = is.read(buffer))
				{
					body.write(buffer, 0, n);
				}
			}
			finally
			{
				is.close();
			}
			// The bytes are decoded only after all have arrived, so a UTF-8 character split across
			// two reads stays whole.
			response = body.toString("UTF-8").trim();
		}
		catch (Exception e)
		{
			// url is still null here if the request could not be parsed.
			log.error("Failed to send request to the Local WebLM " + url
				+ ". Error=" + e);
			try
			{
				// Any failure becomes a -400 status response. response stays null only if even
				// that cannot be built.
				ResponseDocument res = new ResponseDocument();
				res.setStatus("-400", "Failed to send request to the Local WebLM "
					+ url + ". Error=" + e);
				response = res.toString();
			}
			catch (WebLMException err)
			{
				log.error("Failed to create a response object.");
			}
		}

		// Always called, so a thread waiting on the command is woken on success and on failure.
		command.setResponse(response);
	}
}
