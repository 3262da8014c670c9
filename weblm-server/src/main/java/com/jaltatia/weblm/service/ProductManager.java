package com.jaltatia.weblm.service;

import java.util.Collection;

/**
 * This interface defines the operations to be performed on a collection
 * of products supported for the installed License Server
 */

public interface ProductManager {
	/** Get the server version.
	 *
	 */
	public String getVersion();

	/**
	 * Get a collection of all product supported by this server.
	 */
	public Collection listProducts() throws WebLMException;

	/**
	 * Get Licenced features available for a certain product
	 */
	public int countLicenses(String product, String feature);

	/**
	 * Get current usage for a feature in this local product.
	 */
	public int countUsed(String featureName, String productName);

	/**
	 *  Get the license server information for a given key
	 * @param key
	 * @throws WebLMException - in case no product found
	 */
	public LicenseServer getProductInfo(String key) throws WebLMException;

	/**
	 * Perform a refresh of license server information
	 * @throws Exception when reloading fails
	 */
	public void reload() throws Exception;

	/**
	 * Enable or disable this product manager.
	 */
	public void setEnabled(boolean state) throws Exception;

	/**
	 * @return a collection of installed systems
	 */
	public Collection listSystems() throws WebLMException;

	/**
	 *  Get the reader for the given system
	 */
	public ConfigReader getSystem(String sid) throws WebLMException;

	/**
	 * Return available capacity given product name and feature name
	 */
	public int countAvailable(String productName, String featureName);

     
	/**
	 * Save the updates back to a persistant location.
	 */
	public void save() throws ConfigException;

	/**
	 * Returns the schedule record.
	 */
	public ScheduleRecord getSchedules() throws WebLMException;
}
