package com.jaltatia.weblm.service;

import java.util.Collection;
import java.util.HashMap;

/**
 * Represents the current configuration for active sessions in the web application.
 *
 */
public interface SessionTable {

	/**
	 * Gets the current session id for the connection
	 * 
	 * @return the current session id
	 */
	public String getSessionId();
	
	/**
	 * Creates a new configuration session for the user.
	 * 
	 * @param key the pk for the system service configuration
	 * @param name the name of the service
	 * @param sid the name the user has given the session
	 * @return a new access object
	 */
	public ConfigAccess createSession(String key, String name, String sid) throws Exception;
	
	/**
	 * Gets an existing configuration session for the user
	 * 
	 * @param sid the session used for content of the config access context
	 * @return a configuration access of the matching context sid
	 */
	public ConfigAccess getSession(String sid);
	
	/**
	 * Gets the underlying session table mapping a name to object, this is used for iteration.
	 * 
	 * @return the hashmap of the user session
	 */
	public HashMap getSessionMap();
	/**
	 * Default alias: returns whatever getSessionMap returns, so both names give the same map.
	 */
	default HashMap getSystems() { return getSessionMap(); }
	
	/**
	 * Returns a collection of the table rows
	 * 
	 * @return the collection of rows
	 */
	public Collection getSessions();
	
	/**
	 * Gets the index for the given key
	 * 
	 * @return the index of the indicated session
	 */
	public int indexOf(String key);

	/**
	 * Compares the sessions of two keys
	 * 
	 * @return the compared index of the given key entries
	 */
	public int compareSessions(String key1, String key2);
	
	/**
	 * Gets the count of the configuration session accesses for a single service
	 * 
	 * @return the number of active accesses of one service
	 */
	public int getCountFor(String key);
	
	/**
	 * Loads the sessions table for the application.
	 */
	public void load() throws Exception; 

	/**
	 * Removes a session from the data table
	 * 
	 * @param session the map id (key) of the session  table
	 */
	public boolean removeSession(String session)  throws ConfigException;
	
	/**
	 * Removes all of the underlying session management objects.
	 */
	public void reset();


}
