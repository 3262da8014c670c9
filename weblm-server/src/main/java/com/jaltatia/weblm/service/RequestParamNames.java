package com.jaltatia.weblm.service;

/**
 * Constants to be used while getting the XML parameters/tags used for
 * requesting the values for a feature.
 */
public interface RequestParamNames
{
	/**
	 * SID request parameter name
	 */
	String SID = "sid";

	/**
	 * ID request parameter name
	 */
	String ID = "id";

	/**
	 * NAME attribute name
	 */
	String NAME = "name";

	/**
	 * IPADDRESS request parameter name
	 */
	String IP_ADDRESS = "ipaddress";

	/**
	 * HOST ID request parameter name
	 */
	String HOST_ID = "hostid";

	/**
	 * PORT no. request parameter name
	 */
	String PORT = "port";

	/**
	 * RETRY_COUNT request parameter name
	 */
	String RETRY_COUNT = "retrycount";

	/**
	 * RETRY_DURATION request parameter name
	 */
	String RETRY_DURATION = "retryduration";

	/**
	 * Next SID attribute name
	 */
	String NEXT_SID = "nextsid";

	/**
	 * ALLOCATIONLICENSEEXPIRATION parameter name
	 */
	String ALLOCATION_LICENSE_EXPIRATION = "allocationLicenseExpiration";

	/**
	 * TYPE parameter name
	 */
	String TYPE = "type";

	/**
	 * STATUS parameter name
	 */
	String STATUS = "status";

	/**
	 * DATE parameter name
	 */
	String DATE = "date";

	/**
	 * TIME parameter name
	 */
	String TIME = "time";

	/**
	 * MESSAGE parameter name
	 */
	String MESSAGE = "message";

	/**
	 * Allocation parameter name
	 */
	String ALLOCATION = "allocation";

	/**
	 * Usage query
	 */
	String USAGE_QUERY = "usagequery";

	/**
	 * Interval type
	 */
	String INTERVAL = "interval";

	/**
	 * Day type
	 */
	String DAY = "day";

	/**
	 * Locale
	 */
	String LOCALE = "en-US";

	/**
	 * LANG parameter name
	 */
	String LANG = "lang";

	/**
	 * Configured parameter name
	 */
	String CONFIGURED = "configured";

	/**
	 * False value
	 */
	String FALSE_VALUE = "false";

	/**
	 * True value
	 */
	String TRUE_VALUE = "true";

	/**
	 * Name parameter value
	 */
	String NAME_LABEL = "Name";

	/**
	 * Description parameter value
	 */
	String DESCRIPTION_LABEL = "Description";

	/**
	 * NetworkInfo parameter value
	 */
	String NETWORK_INFO = "NetworkInfo";

	/**
	 * Periodic
	 */
	String PERIODIC = "Periodic";

	/**
	 * Connectivity
	 */
	String CONNECTIVITY = "Connectivity";

	/**
	 * Zero string
	 */
	String ZERO = "0";

	/**
	 * Periodic flag for the user file
	 */
	String PERIODIC_FLAG_USER = "PERIODIC_FLAG_USER";

	/**
	 * Delete flag for the user file
	 */
	String DELETE_FLAG_USER = "DELETE_FLAG_USER";
}
