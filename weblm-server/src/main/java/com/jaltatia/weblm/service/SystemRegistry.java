/*
 * Lists systems and products, each also looked up by name, and counts matches, allocations and
 * uses by two string keys; refresh and flush can throw.
 */
package com.jaltatia.weblm.service;

import java.util.Collection;

public interface SystemRegistry {
	String getRegistryName();
	Collection getAllSystems() throws WebLMException;
	int countMatching(String param0, String param1);
	ProductManager getSystem(String param0) throws WebLMException;
	void flush() throws Exception;
	Collection getAllProducts() throws WebLMException;
	SessionStore getProduct(String param0) throws WebLMException;
	int countAllocated(String param0, String param1);
	int countUsed(String param0, String param1);
	void refresh() throws WebLMException;
	
}
