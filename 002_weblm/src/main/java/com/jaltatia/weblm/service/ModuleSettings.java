package com.jaltatia.weblm.service;

import java.util.List;

/**
 * This interface defines the operations to be performed to retrieve settings information within the 
 * configuration stored in the module file. 
 * Settings allow implementations to keep track of values associated with particular modules.
 * @see com.jaltatia.weblm.service.ConfigReader
 */ 
public interface ModuleSettings {
	/**
	 * Returns the writer used to update the contents of the configuration.
	 */
	public ResponseWriter getResponseWriter();
	// these methods provide a generic access to the Module settings
	/**
	 * @return count of the no. of configuration entries available.
	 */
	public int getSettingCount();
	/**
	 * @return setting value for the config detail entry.
	 */
	public KeyValue getSetting(int i);
	public void setSetting(String key, String value) throws ConfigException;
	/** Set the settings, initializes all the entries
	 */
	public void setSettings(List settings) throws ConfigException;
	/**
	 * remove the settings defined by the config details list.
	 */
	public void removeSettings(List values) throws ConfigException;
	/**
	 * returns true if the writer has buffered data. This is used to check
	 * when you should be calling save.
	 * @return true if data is buffered and to be saved.
	 */
	public boolean isDirty();
	/** Sets the dirty state.
	 */
	public void setDirty(boolean shouldSave) throws ConfigException;
	
}
