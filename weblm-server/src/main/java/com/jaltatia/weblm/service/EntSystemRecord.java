/*
 * Holds one ent system's sid, name, description, IP address, host id and creation date. It can be
 * filled from a DOM Element through loadFromNode, changed through setters, and written with save.
 */
package com.jaltatia.weblm.service;

import java.util.Date;

import org.w3c.dom.Element;

public interface EntSystemRecord {

	void addRecord(String interfaceParam, String interfaceParam2, String param1, String param2, String param3);
	void loadFromNode(Element entElement);
	void save();
	
	String getSid();
	String getName();
	String getDescription();
	String getIpAddress();
	String getHostId();   
	Date getCreatedDate();
	void setIpAddress(String param0);
	void setName(String param0);
	void setHostId(String param0);
	void setDescription(String param0);
	void setSid(String param0);
	
}
