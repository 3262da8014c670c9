/*
 * Collects the request.xml vocabulary as shared String constants: element and attribute names,
 * request type names, and the file and DTD names for request and response documents, plus one int.
 */
package com.jaltatia.weblm;

/**
 * request.xml を構成する XML タグを定義します。
 */
public interface IRequestConstants {
	/**
	 * TYPE_* strings are type names, not element names; TYPE_SYSTEM_CONF and TYPE_ENTERPRISE_CONF
	 * equal TAG_SYSTEM and TAG_ENTERPRISE.
	 */
	String TYPE_PERIODIC_OPERATION = "PeriodicOperation";
	String TYPE_LICENSE_USAGE = "Usage";
	String TYPE_LICENSE_ALLOCATION = "Allocation";
	String TYPE_ALLOCATION_BACKUP = "AllocationHistory";
	String TYPE_SYSTEM_CONF = "System";
	String TYPE_ENTERPRISE_CONF = "Enterprise";

	String TAG_EXPIRATION_DATE = "ExpirationDate";

	/**
	 * The only int here, named as a count of days.
	 */
	int EXPIRES_DAYS = 30;

	String TAG_VALUE2 = "Value2";
	String MAIN_MODULE = "1";
	String TAG_VALUE1 = "Value1";
	/**
	 * Lower-case "id", unlike the capitalised element names; XML names are case-sensitive.
	 */
	String TAG_ID = "id";
	String TAG_FEATURE = "Feature";
	String TAG_REGISTRATION = "REGISTRATION";
	String TAG_PRODUCT_ID = "ProductID";
	String TAG_RELEASE_NUM = "Release";
	String TAG_APPLICATION = "Application";
	String REQUEST_DTD = "request.dtd";
	String REQUEST_FILE = "request.xml";
	String RESPONSE_DTD = "response.dtd";
	String RESPONSE_FILE = "response.xml";
	String TAG_SIGNATURE = "Signature";
	String TAG_PRIVATEKEY = "PrivateKey";
	String TAG_CERTIFICATE = "Certificate";
	String AUTHENTICATION = "Authentication";
	String TAG_USERNAME = "UserName";
	String TAG_LOGIN = "Login";
	String TAG_IPADDRESS = "IPAddress";
	String TAG_MODULE = "Module";
	String TAG_SYSTEM = "System";
	String TAG_ENTERPRISE = "Enterprise";
	String TAG_NAME = "Name";
	String TAG_VERSION = "Version";
	String TAG_PRODUCT = "Product";
	String TAG_WEBLM = "WebLM";
	String TAG_NOTES = "Notes";
	String TAG_REQUEST = "Request";
	String ATTRIBUTE_TYPE = "type";
	String VALUE_PASSWORD = "password";
}
