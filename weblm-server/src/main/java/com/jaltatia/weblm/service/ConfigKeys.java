/*
 * Collects the string constants used as configuration keys, element names and default values for
 * the WebLM service. As interface fields, every one is implicitly public, static and final,
 * including those written without modifiers. Several pairs hold identical text under different
 * names, such as NAME and name, SUNDAY and sundayKey, WEEKLY and weeklyKey, and zero and
 * zeroValue, so changing one member of a pair leaves the other unchanged.
 */
package com.jaltatia.weblm.service;

public interface ConfigKeys {
	public static final String SUNDAY = "sunday";
	public static final String WEEKLY = "weekly";
	
	/**
	 * Numeric settings are kept as strings, so callers compare or parse them rather than use them
	 * as integers.
	 */
	public static final String VALUE_FIVE = "5" ;
	public static final String VALUE_TEN = "10";
	
	public static final String SUCCESS = "success";
	public static final String NOT_CONFIGURED = "Not Configured";
	
	public static final String ALLOCATION_COUNT = "AllocationCount";
	public static final String ALLOCATION_INTERVAL = "AllocationInterval";
	public static final String PERIODIC_ALLOCATION_INTERVAL = "PeriodicAllocationInterval";
	public static final String PERIODIC_ALLOCATION_DAY = "PeriodicAllocationDay";
	public static final String PERIODIC_ALLOCATION_TIME = "PeriodicAllocationTime";
	public static final String PERIODIC_USAGE_QUERY_INTERVAL = "PeriodicUsageQueryInterval";
	public static final String PERIODIC_USAGE_QUERY_DAY = "PeriodicUsageQueryDay";
	public static final String PERIODIC_USAGE_QUERY_TIME = "PeriodicUsageQueryTime";

    public static final String SYSTEM_CONFIGURATION = "SystemConfiguration";
    public static final String ENT_SYSTEM_CONFIGURATION = "EntSystemConfiguration";
    public static final String SYSTEM = "System";
    public static final String ENT_SYSTEM = "EntSystem";
    public static final String MODULE = "Module";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String LOGIN = "Login";
	public static final String PERIODIC = "Periodic";
	public static final String SCHEDULE = "Schedule";
	public static final String CONNECTIVITY = "Connectivity";
	public static final String SUCCESS_CONTACT = "SuccessContact";
	public static final String FAILURE_CONTACT = "FailureContact";
	
	/**
	 * Loopback address, so the default host refers to the local machine.
	 */
	String defaultHost = "127.0.0.1";

	String defaultLicenseDataRef = "123456789012";

	String masterServerName = "Master WebLM Server";

	static final String zero = "0";
	static final String zeroValue = "0";
	
	static final String sundayKey = "sunday";
	
	static final String weeklyKey = "weekly";
	
	/**
	 * Uses a 12-hour clock with an AM/PM suffix and no space before it, as in 1:00PM.
	 */
	static final String defaultTime = "1:00PM";
	
	/**
	 * Some lower-case keys from here down match capitalized names below apart from case, such as
	 * enterpriseconfiguration and EnterpriseConfiguration, so a case-sensitive lookup finds only
	 * the exact spelling.
	 */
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

	public static final String displayName = "DisplayName";
	public static final String enterpriseConfiguration = "EnterpriseConfiguration";
	public static final String masterWebLm = "MasterWebLM";
	public static final String name = "Name";
	public static final String description = "Description";
	public static final String ipAddress = "IPAddress";
	public static final String hostId = "HostID";
	public static final String defaultLogin = "DefaultLogin";
	public static final String notification = "Notification";
	public static final String smtp = "SMTP";
	public static final String recipient = "Recipient";
	public static final String periodic = "Periodic";
	public static final String schedule = "Schedule";
}
