package com.jaltatia.weblm.ewl.security;

import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;

import java.io.UnsupportedEncodingException;

/**
 * This class checks that the plug-in loaded into WebLM is an authentic one.
 */
class PluginAuthenticator 
{

	/** Singleton instance of this class */
	private static PluginAuthenticator instance = null;
	
	/** Object for signature algorithms */
	private WebLMSignature 	signer = null;
	
	//	Object for logging
	private AppLogger	           log		= null;
	
	/** 
	 * Constructor 
	 */
	private PluginAuthenticator() {
		log = AppLogger.getLogger("WebLM");
		signer = WebLMSignature.getInstance();
	}
	
	/**
	 * Method to get the singleton instance of the Plug-in Authenticator.
	 * @return	The instance of PluginAuthenticator
	 */
	public static PluginAuthenticator getInstance() {
		if (instance == null) {
			instance = new PluginAuthenticator();
		}
		return instance;
	}
	
	/**
	 * Method to authenticate the plug-in using the signed challenge received
	 * from the plug-in. The plug-in is accepted only if the challenge was signed
	 * with the matching key.
	 * 
	 * @param plugin	The plug-in to authorize
	 * @throws WebLMException	Thrown if the plug-in signature is not correct
	 */
	void authenticatePlugin(IWebLMPlugin plugin) throws WebLMException {
		log.debug("Authenticating the plug-in");
		// The challenge is the current time in milliseconds as decimal text, so plug-in calls made
		// in different milliseconds are asked to sign different bytes.
		String millis = String.valueOf(System.currentTimeMillis());
		byte []msg = null;
		try {
			msg = millis.getBytes("UTF8");
		} catch (UnsupportedEncodingException uexp) {
			log.error("Unsupported encoding exception");
			throw new WebLMException(-400, "Unsupported encoding");
		}
		
		// The same byte array is both sent to the plug-in and used for verification, so the
		// plug-in must sign exactly these bytes.
		byte []signed = plugin.authenticate(msg);
		if (signer.verifyBytes(msg, signed)) {
			log.debug("Plugin authenticated");
		} else {
			log.error("Plugin was not authenticated");
			throw new WebLMException(-400, "Plug-in is not an authenticate one");
		}
	}
	
}
