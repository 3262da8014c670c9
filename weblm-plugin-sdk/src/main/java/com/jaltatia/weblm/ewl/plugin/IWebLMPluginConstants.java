package com.jaltatia.weblm.ewl.plugin;

/**
 * Constants used by WebLM plug-ins. 
 * 
 */
class IWebLMPluginConstants
{
	/** private key used for generating signatures */
	static final byte[] pluginPrivateKeyBytes =
	{
	};

	/** WebLM public key encoded to bytes */
	static final byte[] weblmPublicKey =
	{
	};

	/** Cryptographic key used to store WebLMInfo in the WebLMClient configuration file */
 	static final byte[] weblmInfoKey =
 	{
 	};
}
