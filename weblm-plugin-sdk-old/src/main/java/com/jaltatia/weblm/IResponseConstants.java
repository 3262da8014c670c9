/*
 * Names the response.xml elements and the status words and success code a response carries.
 */
package com.jaltatia.weblm;

/**
 * response.xml を構成する XML タグを定義します。
 */
public interface IResponseConstants {
	String TAG_ALLOC_STATUS = "AllocStatus";
	String TAG_USAGE = "Usage";
	String TAG_NAME = "Name";
	String TAG_PROD_ID = "ProductID";
	String TAG_RELEASE_NUM = "Release";
	String TAG_FEATURE = "Feature";
	String TAG_APPLICATION = "Application";
	/**
	 * Status words; SUCCESS_CODE is the string "0", not an int.
	 */
	String STATUS_SUCCESS = "Success";
	String STATUS_FAILED = "Failed";
	String SUCCESS_CODE = "0";
	String TAG_SIGNATURE = "Signature";
	String TAG_STATUS = "Status";
	String TAG_UQSTATUS = "UQStatus";
	String TAG_PLUGIN = "Plugin";
	String TAG_NOTES = "Notes";
	String TAG_RESPONSE = "Response";
}
