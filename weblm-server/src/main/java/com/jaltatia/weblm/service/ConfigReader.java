/*
 * Declares how a configuration source loads and saves its settings and exposes them as maps and
 * keyed Application values.
 */
package com.jaltatia.weblm.service;

import java.util.HashMap;

public interface ConfigReader {

	public HashMap getSettingsMap();
	public HashMap getMap();
	public Application getConfigValue(String key);
	
	public void load() throws ConfigException; 
	public void save();
}
