package com.jaltatia.weblm.service;

import java.util.Collection;

/**
 * Interface which organizes the objects of one or more license systems.
 *
 */
public interface LicenseServer 
{
	
	public String getName();
	public LicenseStore findSystem(String sysId) throws WebLMException;
	/**
	 * Returns a raw Collection with no declared element type, so callers must cast each element
	 * themselves.
	 */
	public Collection getAllSystems() throws WebLMException;
	public void refresh() throws Exception;
	public Collection getModules() throws WebLMException;
	public Application getModule(String modId) throws WebLMException;
	public void save() throws ConfigException;
}
