/*
 * Holds the XML element and attribute names used for license, enterprise, system, feature and
 * usage data, plus status words, as shared constants so every reader and writer spells them alike.
 */
package com.jaltatia.weblm.service;

/**
 * Contains data tag names used in xml document.
 */
public interface DataTagNames
{
	String LICENSE_DATA = "LicenseData";

	String ENTERPRISE_DATA = "EnterpriseData";

	String SYSTEM_DATA = "SystemData";

	String FEATURE_DATA = "FeatureData";

	String USAGE_DATA = "UsageData";

	String USAGE = "Usage";

	String UQ_STATUS = "UQStatus";

	String VALUE1 = "Value1";

	String VALUE2 = "Value2";

	String FAILED = "Failed";

	String SUCCESS = "Success";

	String ID = "id";

	/**
	 * ENTRY_ID shares the value "id" with ID, ITEM_ID and NODE_ID, so these four cannot be told
	 * apart when matching names.
	 */
	String ENTRY_ID = "id";

	String ALLOCATION_LICENSE_EXPIRATION = "allocationLicenseExpiration";

	String IP_ADDRESS = "ipAddress";

	String NAME = "name";

	String ITEM_ID = "id";

	String TYPE = "type";

	String NEXT_ID = "nextid";

	String NODE_ID = "id";

	String ALLOC = "alloc";

	String VALUE = "value";

	String CAPACITY1 = "capacity1";

	String PEAK1 = "peak1";

	String CAPACITY2 = "capacity2";

	String PEAK2 = "peak2";

	String DATE = "date";

	String TIME = "time";

	String COUNTED = "counted";

	String UNCOUNTED = "uncounted";

	/**
	 * Same value as SUCCESS.
	 */
	String SUCCESS_STATUS = "Success";
}
