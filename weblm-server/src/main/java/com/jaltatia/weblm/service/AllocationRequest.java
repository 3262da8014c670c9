package com.jaltatia.weblm.service;

import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.request.AbstractWebLMRequest;

/**
 * Builds the allocate license request for a module of a master product.
 */
public class AllocationRequest extends AbstractWebLMRequest
{
	public AllocationRequest(ConfigManager dataStore, MasterProduct product,
		String note) throws WebLMException
	{
		super(dataStore, product, note);
		// The request type is set once, here, before any product, module or signature element is
		// added.
		processRequestType("allocatelicense");
	}

	public void setProductRelease(String productName, String release)
		throws WebLMException
	{
		addProduct(productName, release);
	}

	/**
	 * Alias of setProductRelease.
	 */
	public void setProduct(String productName, String release)
		throws WebLMException
	{
		setProductRelease(productName, release);
	}

	public void setTarget(String enterpriseId, String systemId, String moduleId)
		throws WebLMException
	{
		try
		{
			// Opening the module can fail with ConfigException. That failure is reported to
			// callers as WebLMException code -700.
			addModuleFromConfig(enterpriseId,
				getServerProduct().openModule(systemId, moduleId));
		}
		catch (ConfigException e)
		{
			throw new WebLMException(-700,
				"Failed to read the system configuration. Error=" + e);
		}
	}

	public void setSystemIds(String enterpriseId, String systemId,
		String moduleId) throws WebLMException
	{
		// Alias of setTarget.
		setTarget(enterpriseId, systemId, moduleId);
	}

	public void setLicenseStore(LicenseStore store) throws WebLMException
	{
		addApplication(store);
	}

	public void addLicenseStore(LicenseStore store) throws WebLMException
	{
		// Alias of setLicenseStore.
		setLicenseStore(store);
	}

	public void prepare() throws WebLMException
	{
		addStandardElements();
	}

	/**
	 * Adds the given signature to the request.
	 */
	public void complete(String signature) throws WebLMException
	{
		addSignature(signature);
	}

	public void populateRequest() throws WebLMException
	{
		// Nothing to do: the request elements are added while the request is created.
	}
}
