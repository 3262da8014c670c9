/*
 * Holds the string names of the XML elements, attributes, request types and file names used for
 * requests, plus a few fixed values such as a day count and a version string. Every field is
 * implicitly public, static and final, so each is a compile-time constant that Java copies into
 * the classes that read it. Changing a value here has no effect on those classes until they are
 * recompiled too.
 */
package com.jaltatia.weblm.request;

public interface IRequestConstants 
{
    //Request types
    public static final String TYPE_USAGE_HISTORY = "UsageHistory";
    public static final String TYPE_PERIODIC_OPERATION = "PeriodicOperation";
    public static final String TYPE_ENT_PERIODIC_OPERATION = "EntPeriodicOperation";
    public static final String TYPE_LICENSE_USAGE = "Usage";
    public static final String TYPE_LICENSE_ALLOCATION = "Allocation";
    public static final String TYPE_ALLOCATION_BACKUP = "AllocationHistory";
    /**
     * TYPE_SYSTEM_CONF holds "System" and TYPE_ENTERPRISE_CONF holds "Enterprise", the same
     * strings as TAG_SYSTEM and TAG_ENTERPRISE below, so the string alone cannot tell these
     * request types from those element names.
     */
    public static final String TYPE_SYSTEM_CONF = "System";
    public static final String TYPE_ENT_SYSTEM_CONF = "EntSystemConfiguration";
    public static final String TYPE_ENTERPRISE_CONF = "Enterprise";
    public static final String TYPE_LICENSE_DATA = "LicenseData";
    public static final String TYPE_DELETE_SYSTEM_HISTORY = "DeleteSystemHistory";
    
    /**
     * An int, unlike the string constants around it; MAIN_MODULE below is the text "1", not the
     * number, so it equals only a string with exactly that text.
     */
    public static final int EXPIRES_DAYS = 30;
    public static final String MAIN_MODULE = "1";
    public static final String TAG_EXPIRATION_DATE = "ExpirationDate";
    public static final String TAG_VALUE2 = "Value2";
    public static final String TAG_VALUE1 = "Value1";
    public static final String TAG_ID = "id";
    public static final String TAG_FEATURE ="Feature";
    /**
     * XML names are case-sensitive, so the all-capital "REGISTRATION" matches only a name spelled
     * exactly that way, unlike the mixed-case tag names around it.
     */
    public static final String TAG_REGISTRATION ="REGISTRATION";
    public static final String TAG_PRODUCT_ID ="ProductID";
    public static final String TAG_RELEASE_NUM = "Release";
    public static final String TAG_APPLICATION = "Application";
    /**
     * Each DTD name is followed by the XML file name it goes with; the enterprise and enterprise
     * allocation pairs below follow the same pattern with their own prefixes.
     */
    public static final String REQUEST_DTD = "request.dtd";
    public static final String REQUEST_FILE = "request.xml";
    public static final String RESPONSE_DTD = "response.dtd";     
    public static final String RESPONSE_FILE = "response.xml";   

    public static final String ENT_REQUEST_DTD = "entrequest.dtd";
    public static final String ENT_REQUEST_FILE = "entrequest.xml";
    public static final String ENT_ALLOC_REQUEST_DTD = "entallocrequest.dtd";
    public static final String ENT_ALLOC_REQUEST_FILE = "entallocrequest.xml";
    public static final String ENT_RESPONSE_DTD = "entresponse.dtd";     
    public static final String ENT_RESPONSE_FILE = "entresponse.xml";   

	public static final String REQUEST_CONSTANT  = "request";
	public static final String RESPONSE_CONSTANT = "response";

	public static final String TAG_SIGNATURE = "Signature";
	public static final String TAG_PRIVATEKEY = "PrivateKey";
	public static final String TAG_CERTIFICATE = "Certificate";


	public static final String AUTHENTICATION ="Authentication";
    public static final String TAG_USERNAME ="UserName";
    public static final String TAG_LOGIN ="Login";
    public static final String TAG_IPADDRESS ="IPAddress";
    public static final String TAG_PORT ="Port";
    
	public static final String TAG_MODULE ="Module";
	public static final String TAG_SYSTEM ="System";
	public static final String TAG_ENTERPRISE ="Enterprise";
    public static final String TAG_NAME ="Name";
	public static final String TAG_VERSION ="Version";
	public static final String TAG_PRODUCT ="Product";
	public static final String TAG_WEBLM ="WebLM";
	public static final String TAG_NOTES = "Notes";
    public static final String TAG_REQUEST ="Request";
    public static final String TAG_HOSTID ="HostID";

	public static final String ATTRIBUTE_TYPE ="type";
	public static final String ATTRIBUTE_ID ="id";
	public static final String ATTRIBUTE_VERSION ="version";
	public static final String ATTRIBUTE_GEN_DATE ="genDate";
	public static final String ATTRIBUTE_GEN_TIME ="genTime";
	public static final String ATTRIBUTE_TYPE_COUNTED ="counted";
	public static final String ATTRIBUTE_TYPE_UNCOUNTED ="uncounted";
	
	public static final String VALUE_PASSWORD = "password";

	public static final String TAG_DISPLAY_NAME ="DisplayName";
	public static final String TAG_SYSTEM_NAME ="SystemName";
	public static final String TAG_VALUE ="Value";

	
	//xml tag and attributes to identify license
	public static final String TAG_LICENSE ="License";
	/**
	 * Holds "HostID", the same value as TAG_HOSTID; the two are separate constants, so editing one
	 * leaves the other unchanged and code using both would then name different elements.
	 */
	public static final String TAG_HOST_ID ="HostID";

	public static final String ATTR_ALLOC_LIC_DURATION ="allocationLicenseDuration";
	public static final String ATTR_COUNTED_LIC_TIMEOUT ="countedLicenseTimeout";	
	public static final String ATTR_ENTERPRISE_ID ="id";	
	/**
	 * TAG_ID, ATTRIBUTE_ID, ATTR_ENTERPRISE_ID and this constant all hold "id", and
	 * ATTRIBUTE_VERSION, ATTR_LICENSE_VERSION and ATTR_WEBLM_VERSION all hold "version"; each is
	 * its own constant, so changing one value does not move the others.
	 */
	public static final String ATTR_REQUEST_ID ="id";	

	public static final String ATTR_SYSTEM_ID ="sid";
	public static final String ATTR_ALLOC_LIC_EXPIRE ="allocationLicenseExpiration";	
	public static final String ATTR_LICENSE_VERSION ="version";	
	public static final String ATTR_WEBLM_VERSION ="version";	
    /**
     * A string, so only the exact text matches: "1.00" or "1" would not equal it.
     */
    public static final String VALUE_LIC_VERSION ="1.0";
}
