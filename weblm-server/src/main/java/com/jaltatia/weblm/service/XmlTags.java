/*
 * Names the XML elements and attributes of the delete-history document: ServerSession contains
 * DeleteRequest, which contains LocalWebLM with Name, IPAddress and status children.
 */
package com.jaltatia.weblm.service;

/**
 * Provides definitions for XML elements and attributes.
 *
 */
public interface XmlTags {
	
	// Elements.
	public static final String TAG_SERVER_SESSION		= "ServerSession";
	public static final String TAG_DELETE_REQUEST		= "DeleteRequest";
	public static final String TAG_LOCAL_WEBLM			= "LocalWebLM";
	public static final String TAG_NAME                 = "Name";	
	public static final String TAG_IP_ADDRESS			= "IPAddress";
	public static final String TAG_LOCAL_WEBLM_STATUS	= "LocalWebLMStatus";
	public static final String TAG_MASTER_WEBLM_STATUS	= "MasterWebLMStatus";

	
	// Attributes.
	public static final String ATTR_ID       = "id";
	/**
	 * date and time are set on ServerSession and on both status elements; message and status are
	 * set only on status elements.
	 */
	public static final String ATTR_DATE    	 = "date";
	public static final String ATTR_TIME    	 = "time";
	public static final String ATTR_SID    	 = "sid";	
	public static final String ATTR_MESSAGE    	 = "message";
	public static final String ATTR_STATUS    	 = "status";	
}
