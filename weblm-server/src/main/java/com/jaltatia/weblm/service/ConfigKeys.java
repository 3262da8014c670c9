package com.jaltatia.weblm.service;

public interface ConfigKeys {
	public static final String SUNDAY = "sunday";
	public static final String WEEKLY = "weekly";
	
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
	
}
