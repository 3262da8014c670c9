/*
 * Holds license settings that are loaded, saved and cleared as a whole. Entries are fetched by
 * name or all at once and counted by sid, product or type, alongside a license file name and
 * version.
 */
package com.jaltatia.weblm.service;

import java.util.Collection;

public interface LicenseStore {
	
	Collection getAll() throws WebLMException;
	SystemSettings getByName(String param0) throws WebLMException;
	String getLicenseFile();
	void setLicenseFile(String param0);
	String getVersion();
	int countBySid(String param0);
	int countByProduct(String param0);
	void setVersion(String param0);
	String getPath();
	OperationStatus createEntry(String param0) throws WebLMException;
	Collection getAllEntries() throws WebLMException;
	int countByType(String param0);
	void save() throws Exception;
	void load() throws Exception;
	void clear() throws ConfigException;
}
