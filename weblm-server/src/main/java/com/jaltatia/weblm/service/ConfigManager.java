package com.jaltatia.weblm.service;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.jaltatia.weblm.product.Product;

/**
 * This interface defines the methods to be implemented by a ConfigManager class. ConfigManager
 * gives access to the products of this WebLM server and to their configurations.
 */

public interface ConfigManager {

	/**
	 * Get the server version.
	 */
	String getVersion();

	/**
	 * Get a collection of all features configured on this server.
	 */
	Collection getFeatureCollection();
	/**
	 * getProducts returns the same collection as getFeatureCollection.
	 */
	default Collection getProducts() { return getFeatureCollection(); }

	Product getProduct(String product);
	/**
	 * findFeature, findProduct and getEnterpriseProduct all return getProduct for the same name.
	 */
	default Product findFeature(String product) { return getProduct(product); }
	default Product findProduct(String product) { return getProduct(product); }
	default Product getEnterpriseProduct(String product) { return getProduct(product); }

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
	 * getRequestCount returns the available capacity of the feature, not a count of requests.
	 */
	default int getRequestCount(String id) { return getCapacity(id); }

	/**
	 * Get current allocated usage for a feature.
	 * @return int usedCapacity for a given feature
	 */
	int getAllocation(String id);
	/**
	 * getPendingRequestCount returns the current allocated usage from getAllocation, not a count
	 * of pending requests.
	 */
	default int getPendingRequestCount(String id) { return getAllocation(id); }

	/**
	 * Get the pending results for the given key.
	 */
	Collection getPendingResults(String key);

	/**
	 * processRequests, submitAll and sendRequests are aliases and return the same response string
	 * as submitRequests.
	 */
	String submitRequests(List systemBatch);
	default String processRequests(List systemBatch) { return submitRequests(systemBatch); }
	default String submitAll(List systemBatch) { return submitRequests(systemBatch); }
	default String sendRequests(List systemBatch) { return submitRequests(systemBatch); }

	/**
	 * Get the client id for the given client name.
	 */
	String getRequestStatus(String clientName);
	/**
	 * createClientId and registerClient only forward to getRequestStatus. Any registration or id
	 * creation is up to the implementation of that method.
	 */
	default String createClientId(String clientName) { return getRequestStatus(clientName); }
	default String registerClient(String clientName) { return getRequestStatus(clientName); }

	/**
	 * Send the request XML to the plugin of its product.
	 * @return String response
	 */
	String sendRequest(String request);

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
	 * getNetworkInfo, getConfigFor and getPeriodicDefaults all return the EnterpriseConfig for the
	 * same name.
	 */
	default EnterpriseConfig getNetworkInfo(String name) throws ConfigException { return getEnterpriseConfig(name); }
	default EnterpriseConfig getConfigFor(String name) throws ConfigException { return getEnterpriseConfig(name); }
	default EnterpriseConfig getPeriodicDefaults(String name) throws ConfigException { return getEnterpriseConfig(name); }

	/**
	 * Retrieve the SystemConfig definition for the given name.
	 * @param name
	 * @return SystemConfig
	 */
	SystemConfig getSystemConfig(String name) throws ConfigException;
	/**
	 * getFeatureCapacity and getProductConfig return the SystemConfig, not a capacity value.
	 */
	default SystemConfig getFeatureCapacity(String name) throws ConfigException { return getSystemConfig(name); }
	default SystemConfig getProductConfig(String name) throws ConfigException { return getSystemConfig(name); }

	/**
	 * Retrieve the <code>EntSystemConfig</code> definition for the given name.
	 * @param name
	 * @return EntSystemConfig
	 */
	EntSystemConfig getEntSystemConfig(String name) throws ConfigException;
	/**
	 * getSystemFeatures returns the whole EntSystemConfig for the name.
	 */
	default EntSystemConfig getSystemFeatures(String name) throws ConfigException { return getEntSystemConfig(name); }

	/**
	 * Get the <code>EnterpriseAllocation</code> object for the given name.
	 * @param name
	 */
	EnterpriseAllocation getEnterpriseAllocation(String name) throws Exception;
	/**
	 * getLicenseInfo and getRegistry are aliases and may throw any Exception.
	 */
	default EnterpriseAllocation getLicenseInfo(String name) throws Exception { return getEnterpriseAllocation(name); }
	default EnterpriseAllocation getRegistry(String name) throws Exception { return getEnterpriseAllocation(name); }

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
	/**
	 * All six aliases return the LicenseDataStore for the name. getConfigAccess also returns a
	 * LicenseDataStore, not a ConfigAccess.
	 */
	default LicenseDataStore getSystemInfo(String name) throws Exception { return getLicenseDataStore(name); }
	default LicenseDataStore getLicenseData(String name) throws Exception { return getLicenseDataStore(name); }
	default LicenseDataStore getDataStore(String name) throws Exception { return getLicenseDataStore(name); }
	default LicenseDataStore getProductData(String name) throws Exception { return getLicenseDataStore(name); }
	default LicenseDataStore getEnterpriseUsage(String name) throws Exception { return getLicenseDataStore(name); }
	default LicenseDataStore getConfigAccess(String name) throws Exception { return getLicenseDataStore(name); }

}
