package com.jaltatia.weblm.service;

import java.util.HashMap;

/**
 * This interface defines the operations to be performed on a session file.
 * SessionStore maintains the list of sessions.
 * 
 */
public interface SessionStore {
	/** retrieve the reader for the given session
	 * 
	 */
	public ConfigReader getModule(String session);

	public ConfigReader getEntry(String session);

	/**
	 * Raw HashMap without element types, so callers must cast what they read.
	 */
	public HashMap getModules();

	/** commit the values to the backing file
	 * 
	 */
	public void save() throws ConfigException;

}
