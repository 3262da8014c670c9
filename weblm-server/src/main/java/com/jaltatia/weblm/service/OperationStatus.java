/*
 * Tracks one product's operation status, message, type, count and operation list; addCount takes
 * two ints and a string and can throw ConfigException.
 */
package com.jaltatia.weblm.service;

import java.util.LinkedList;

public interface OperationStatus {
	String getProductId();
	void setProductId(String param0);
	String getStatus();
	void setStatus(String param0);
	String getMessage();
	String getType();
	int getCount();
	LinkedList getOperationList();
	void addCount(int param0, String param1, int param2) throws ConfigException;
	void delete();
	
	
}
