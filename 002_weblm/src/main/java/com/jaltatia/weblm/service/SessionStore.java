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
	public ConfigReader getReader(String session);

	public HashMap getSessions();

	public void clearSessions();

	/** commit the values to the backing file
	 * 
	 */
	public void saveSessions() throws ConfigException;

}
