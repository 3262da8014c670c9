package com.jaltatia.weblm.service;

import com.jaltatia.weblm.product.LicenseFeature;

/**
 * This interface defines the methods used to retrieve usage information for a
 * single component of a license - i.e. a system and module ID.
 *
 */
public interface UsageInfo 
{
	public String getSystemId();
      
	public String getModuleId();
      
	public String getVersion();
      
	public String getHost();
      
	public int getCapacity();
      
	public void setTotal(int num);
      
	public int getUsage();
      
	public int getPeak();
      
	/** Retrieve the license feature associated with this usage information. */
	public LicenseFeature getFeature();
     
	public int getCount();
      
	/**
	 * Re-query usage information for the feature associated with this usage object.
	 */
	public void refresh() throws Exception;
      
	/**
	 * Clears the current state of the object.
	 */
	public void clearState();
      
	public XmlNodeAccess getHistory();
      
	public int getMaxUsage();
	/**
	 * Defaults to getMaxUsage, so an implementation overrides it only when its allocation differs
	 * from the maximum usage.
	 */
	default int getAllocation() { return getMaxUsage(); }
      
	public int getMinUsage();
     
	public int getRemaining();
	/**
	 * The peak defaults forward in turn to getRemaining, getTotal, getUsed and getWarnings.
	 */
	default int getPeak1Allocation() { return getRemaining(); }
      
	public int getTotal();
	default int getPeak1Usage() { return getTotal(); }
      
	public int getUsed();
	default int getPeak2Allocation() { return getUsed(); }
      
	public int getWarnings();
	default int getPeak2Usage() { return getWarnings(); }
}
