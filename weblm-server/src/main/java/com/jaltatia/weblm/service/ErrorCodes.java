/*
 * Gathers error code strings as public constants; each value repeats its field's name, except
 * INVALID_ENTERPRISE_ID.
 */
package com.jaltatia.weblm.service;

public class ErrorCodes
{
	public static final String INVALID_ENT_ID = "INVALID_ENT_ID";

	public static final String PRODUCT_NOT_FOUND = "PRODUCT_NOT_FOUND";

	public static final String CANNOT_ADD_PRODUCT = "CANNOT_ADD_PRODUCT";

	public static final String FAILED_TO_ADD_PRODUCT = "FAILED_TO_ADD_PRODUCT";

	public static final String FAILED_TO_ADD_ENTERPRISE = "FAILED_TO_ADD_ENTERPRISE";

	/**
	 * Holds the same value as INVALID_ENT_ID, so a comparison against either constant matches both
	 * codes.
	 */
	public static final String INVALID_ENTERPRISE_ID = "INVALID_ENT_ID";

	public static final String INVALID_SYSTEM = "INVALID_SYSTEM";

	public static final String SYSTEM_NOT_FOUND = "SYSTEM_NOT_FOUND";

	public static final String FAILED_TO_ADD_FEATURE = "FAILED_TO_ADD_FEATURE";

	public static final String NO_HOST_ID_FOUND = "NO_HOST_ID_FOUND";

	public static final String CANNOT_CREATE_ALLOC_STATUS = "CANNOT_CREATE_ALLOC_STATUS";

	public static final String CANNOT_SET_ALLOC_STATUS = "CANNOT_SET_ALLOC_STATUS";

	public static final String CANNOT_ADD_EXPIRATION = "CANNOT_ADD_EXPIRATION";
}
