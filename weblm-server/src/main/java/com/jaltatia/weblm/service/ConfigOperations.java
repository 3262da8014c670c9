/*
 * Exposes module, type and status strings, plus two entry writers that can throw ConfigException.
 */
package com.jaltatia.weblm.service;

public interface ConfigOperations {
	String getStatus2();
	default String getUserName() { return getStatus2(); }

	String getModule();

	String getType();

	void writeEntry(String major, String minor) throws ConfigException;
	void writeStatus(String major, String severity, String minor) throws ConfigException;
}
