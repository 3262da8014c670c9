package com.jaltatia.weblm.service;

import java.util.Collection;
import java.util.HashMap;

public interface ConfigAccess {
	String getHost();
	String getProtocol();
	String getPassword();
	String getUsername();
	void setHost(String param0);
	void setPassword(String param0);
	void setSecure(boolean param0);
	boolean isSecure();
	void setUsername(String param0);
	String getTimeout();
	void setTimeout(String param0) throws WebLMException, Exception;
	UsageInfo getUsageInfo(String param0);
	HashMap getSettings();
	Collection getEntries();
	int countEntries(String param0);
	void setAutoRefresh(boolean param0) throws Exception;
	ScheduleRecord getCurrentRecord() throws WebLMException;
	void load() throws ConfigException;
	void reset();
	SystemRequestList getRequests() throws WebLMException;
	int countItems(String param0);
	void save() throws Exception;

}
