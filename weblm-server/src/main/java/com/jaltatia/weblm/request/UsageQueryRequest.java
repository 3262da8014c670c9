package com.jaltatia.weblm.request;

import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMException;

/**
 * Builds the usage query request for a module of a master product.
 */
public class UsageQueryRequest extends AbstractWebLMRequest
{
	/**
	 * The type is set to "usagequery" on construction. Elements are appended as each query,
	 * prepare() and complete() call is made, which is why populateRequest() has nothing to add.
	 */
	public UsageQueryRequest(ConfigManager dataStore, String note)
		throws WebLMException
	{
		super(dataStore, note);
		processRequestType("usagequery");
	}

	public void queryBySystem(String productName, String version)
		throws WebLMException
	{
		addProduct(productName, version);
	}

	public void queryWithSystemIds(String enterpriseId, String systemId,
		String moduleId) throws WebLMException, ConfigException
	{
		addModuleFromConfig(enterpriseId,
			getServerProduct().openModule(systemId, moduleId));
	}

	public void queryHost(String applicationName) throws WebLMException
	{
		addApplicationByName(applicationName);
	}

	public void prepare() throws WebLMException
	{
		addStandardElements();
	}

	public void complete(String signature) throws WebLMException
	{
		addSignature(signature);
	}

	public void populateRequest() throws WebLMException
	{
		// Nothing to do: the request elements are added while the request is created.
	}
}
