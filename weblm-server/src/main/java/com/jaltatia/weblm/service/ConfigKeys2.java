package com.jaltatia.weblm.service;

public interface ConfigKeys2 {
   
	String defaultHost = "127.0.0.1";

	String defaultLicenseDataRef = "123456789012";

	String masterServerName = "Master WebLM Server";

	static final String zero = "0";
	static final String zeroValue = "0";
	
	static final String sundayKey = "sunday";
	
	static final String weeklyKey = "weekly";
	
	static final String defaultTime = "1:00PM";
	
	static final String enterpriseConfigurationKey = "enterpriseconfiguration";
	static final String usernameKey = "username";
	static final String passwordKey = "password";
	
	static final String typeKey = "type";
	static final String emailKey = "email";
	static final String enabledKey = "enabled";
	static final String retryDurationKey = "retryduration";
	static final String retryCountKey = "retrycount";
	
	static final String dayKey = "day";
	static final String timeKey = "time";
	
	static final String intervalKey = "interval";
	
	static final String allocationKey = "allocation";
	static final String usageQueryKey = "usagequery";
}
