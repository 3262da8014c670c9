package com.jaltatia.weblm.request;

import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMException;

/**
 * Builds the validate connectivity request for a module of a master product.
 */
public class ConnectivityRequest extends AbstractWebLMRequest
{
	public ConnectivityRequest(ConfigManager dataStore, MasterProduct product,
		String note) throws WebLMException
	{
		super(dataStore, product, note);
		// Runs after the base constructor, so the request type is set on the request that the base
		// class created.
		processRequestType("validateconnectivity");
	}

	public void setParameter(String productName, String release)
		throws WebLMException
	{
		addProduct(productName, release);
	}

	public void configureSystem(String enterpriseId, String systemId,
		String moduleId) throws WebLMException, ConfigException
	{
		// The module is opened through the server product. The enterprise id is passed along to
		// the config lookup.
		addModuleFromConfig(enterpriseId,
			getServerProduct().openModule(systemId, moduleId));
	}

	/**
	 * Left empty so that callers can run the same build sequence for every request type.
	 */
	public void populateRequest() throws WebLMException
	{
		// Nothing to do: the request elements are added while the request is created.
	}
}
