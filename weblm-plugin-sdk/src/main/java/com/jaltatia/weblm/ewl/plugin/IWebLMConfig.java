package com.jaltatia.weblm.ewl.plugin;

/**
 * This provides access to configuration details.
 * 
 */
public interface IWebLMConfig 
{
    /**
     * get the path for plug-in data files.
     */
    String getPluginDataPath();
}
