package com.jaltatia.weblm.service;

/**
 * This interface defines the operations to be performed while writing information to a log file.
 */  

public interface LogWriter {

	/**
	 * sets the value a particular entry/node of the file
	 * @throws ConfigException - in case error in writing to the file 
	 */
	public void setValues(String key, String value, String Key)
	throws ConfigException;

	/**
	 * Will append entries to the File.
	 * @throws ConfigException - in case of an error in writing to the file
	 */
	public void addValues(String name, String value, String key)
	throws ConfigException;

	/**
	 * Buffers a line to be written.
	 */
	public void writeLine(String line);

	/**
	 * Reads a line.
	 * @return the line read
	 */
	public String readLine();

	/**
	 * Remove a value previously stored.
	 * @param key to delete
	 * @throws ConfigException - in case of failure to delete from internal structure
	 */
	public void removeValue(String key) throws ConfigException;

	/**
	 * This method writes the contents of the writer to the file
	 * @throws ConfigException - in case of any error with storing the configuration
	 */
	public void flush() throws ConfigException;

}
