package com.jaltatia.weblm.service;

/**
 * This interface defines the operations to be performed to retrieve settings information within the 
 * configuration stored in the module file. 
 * Settings allow implementations to keep track of values associated with particular modules.
 * @see com.jaltatia.weblm.service.ConfigReader
 */ 
public interface ModuleSettings {
	public int getRecipientCount();
	public KeyValue getRecipient(int index);
	/**
	 * Adding a recipient can fail with ConfigException, so callers must handle a rejected entry.
	 */
	public void addRecipient(String email, String displayName) throws ConfigException;
}
