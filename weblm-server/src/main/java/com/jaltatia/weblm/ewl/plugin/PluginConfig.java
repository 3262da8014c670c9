package com.jaltatia.weblm.ewl.plugin;

import com.jaltatia.weblm.util.WebLMServerConfigMgr;

/** 
 * PluginConfig Class:
 * 
 * Enterprise WebLM Plugin configuration class that implements the IWebLMConfig known to
 * the licensing library. This class returns the base data directory for the
 * module (Plugin).
 */
public class PluginConfig implements IWebLMConfig 
{

	/** base data path for WebLM */
	private static String dataPath = WebLMServerConfigMgr.getWebLMServerConfig().getDataPath();

	public PluginConfig() {}

	/**
	 * This method is used by the licensing library to determine the base system
	 * data directory for the plugin.
	 * 
	 * @return the root for the plugin config file and other utilities
	 */
	public String getPluginDataPath() 
	{
		// The path is read once, when this class is first loaded, so the server config must be
		// available by then and later changes are not seen here.
		return dataPath;
	}
}
