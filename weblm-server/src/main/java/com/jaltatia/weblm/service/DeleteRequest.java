package com.jaltatia.weblm.service;

import java.util.ArrayList;

/**
 * Represents a logger and operations to retrieve and modify the
 * current status of a delete request.
 *
 */
public interface DeleteRequest{
	
	
	/**
	 * creates the <LocalWebLM> tag inside the <DeleteRequest> tag.
	 * 
	 */
	
	public LogWriter createLocalWebLM(String name, String ipaddress, String sid) throws ConfigException;
	
	public void addMessage(String message);
	
	/**
	 * Raw ArrayList: the element type is unchecked, so callers cast each entry themselves.
	 */
	public ArrayList getMessages();
	public void clearMessages();
}
