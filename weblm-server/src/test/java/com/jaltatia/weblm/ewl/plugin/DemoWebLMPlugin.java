package com.jaltatia.weblm.ewl.plugin;

import com.jaltatia.weblm.ewl.security.IWebLMAuthenticator;
import com.jaltatia.weblm.request.IWebLMCommand;

/**
 * The plug-in of the master licence of product "Demo", packed as
 * plugins/DemoWebLMPlugin.jar. It answers every command with a Response.
 */
public class DemoWebLMPlugin implements IWebLMPlugin
{
	private IWebLMConfig config = null;

	public void init(IWebLMAuthenticator authenticator, IWebLMConfig config) throws WebLMPluginException
	{
		// Kept for doRequest, which names the plug-in data path in every response.
		this.config = config;
	}

	public void close() throws WebLMPluginException
	{
	}

	public void doRequest(IWebLMCommand cmd)
	{
		Response response = new Response();
		// The response echoes the command's id and type so the caller can match it to its command.
		response.setResponseID(String.valueOf(cmd.getId()));
		response.setResponseType(cmd.getType());
		response.setNotes("Plug-in data in " + config.getPluginDataPath());
		response.setStatusCode("0");
		response.setStatusMessage("Success");
		cmd.setResponse(response.toString());
	}

	public byte[] authenticate(byte[] challengeBytes)
	{
		// a licensed plug-in returns the challenge signed (SHA1withRSA) with its private key
		return new byte[0];
	}

	public int getTimeout()
	{
		return 60;
	}
}
