package com.jaltatia.weblm.service;

/**
 * Interface for retrieving configuration specific to a single system.
 *
 */
public interface SystemSettings 
{
	/** Retrieve the system's descriptive name. */
	public String getName();
	public String getAddress();
	public void setHost(String host);
	/** Retrieve the port number used to communicate with the system. */
	public int getPort();
	public int getTimeout();
	public void setPort(int port);
	public void setTimeout(int sec);
	public int getRetries();

	public void setPassword(String pass);
	public String getPassword();
	public int getSecure();
	public String getProtocol();
	/**
	 * Takes the protocol name and version together, and may reject the pair with a
	 * ConfigException.
	 */
	public void setProtocol(String prot, int vers) throws ConfigException;

	/**
	 * Reloads all settings from the configuration store.
	 */
	public void reload() throws Exception;
	public void save() throws Exception;
	/**
	 * Reports invalid settings only by throwing ConfigException, since it returns nothing.
	 */
	public void validate() throws ConfigException;
}
