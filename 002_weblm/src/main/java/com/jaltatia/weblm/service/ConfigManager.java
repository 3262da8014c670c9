package com.jaltatia.weblm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.AbstractWebLMRequest;

/**
 * This interface defines the methods to be implemented by a ConfigManager class. ConfigManager
 * gives access to the products of this WebLM server and to their configurations.
 */

public interface ConfigManager {

	/**
	 * Get a list of products configured on this server.
	 */
	ArrayList getProductList();

	/**
	 * Get the server version.
	 */
	String getVersion();

	/**
	 * Get a collection of all features configured on this server.
	 */
	Collection getFeatureCollection();

	Product getProduct(String product);

	/**
	 * Get an iterator over the list of features available.
	 */
	Iterator getFeatureIterator();

	/**
	 * Get the No. of licenses available for a feature.
	 * @param id
	 * @return int availableCapacity
	 */
	int getCapacity(String id);

	/**
	 * Get current allocated usage for a feature.
	 * @return int usedCapacity for a given feature
	 */
	int getAllocation(String id);

	/**
	 * Get the pending results for the given key.
	 */
	Collection getPendingResults(String key);

	String submitRequests(List systemBatch);

	/**
	 * This method will generate an XML string from a given request.
	 * @param req - AbstractWebLMRequest
	 * @return String XML string
	 */
	String buildRequest(AbstractWebLMRequest req);

	/**
	 * This will run the system batch XML String as submitted from the client.
	 *
	 * @return String response
	 */
	String processXml(String systemBatch);

	/**
	 * Get the <code>EnterpriseConfig</code> object for the given name.
	 * @param name
	 * @return EnterpriseConfig
	 */
	EnterpriseConfig getEnterpriseConfig(String name) throws ConfigException;

	/**
	 * Retrieve the SystemConfig definition for the given name.
	 * @param name
	 * @return SystemConfig
	 */
	SystemConfig getSystemConfig(String name) throws ConfigException;

	/**
	 * Retrieve the <code>EntSystemConfig</code> definition for the given name.
	 * @param name
	 * @return EntSystemConfig
	 */
	EntSystemConfig getEntSystemConfig(String name) throws ConfigException;

	/**
	 * Get the <code>EnterpriseAllocation</code> object for the given name.
	 * @param name
	 */
	EnterpriseAllocation getEnterpriseAllocation(String name) throws Exception;

	/**
	 *Generic accessor for config parameters.
	 * @param key
	 * @return String value
	 */
	String getConfigValue(String key);

	/**
	 * Will return the serverProperties object
	 * @return serverProperties
	 */
	ServerProperties getServerProperties();
	/**
	 * Will return the <code>LicenseDataStore</code> object for the given name
	 * @return LicenseDataStore
	 */
	LicenseDataStore getLicenseDataStore(String name) throws Exception;

}
