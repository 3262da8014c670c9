/*
 * Holds the element and attribute names, status codes, status words and message keys used for
 * responses. All status and error codes are strings, not numbers: success is "0", the error codes
 * run from "-100" to "-107", and VALUE_PLACEHOLDER is "-1", outside both. Many names also appear
 * in IRequestConstants with the same values. A class that implements both interfaces and uses one
 * of those shared names, such as TAG_SIGNATURE, without qualifying it will not compile, because
 * the reference is ambiguous.
 */
package com.jaltatia.weblm.request;

/**
 * Class <code>IResponseConstants</code> defines the constants that are used in sending responses.
 * 
 */
public interface IResponseConstants 
{

    public static final String TAG_PRODUCT_ID ="ProductID";
    public static final String TAG_DISPLAY_NAME ="DisplayName";
    public static final String TAG_ENTERPRISE ="Enterprise";
    public static final String TAG_SYSTEM ="System";
    public static final String TAG_HOSTID ="HostID";
    public static final String TAG_ALLOC_STATUS ="AllocStatus";
    public static final String TAG_USAGE = "Usage";
    public static final String TAG_NAME = "Name";

    /**
     * TAG_PROD_ID holds the same "ProductID" as TAG_PRODUCT_ID; they are separate constants, so
     * changing one does not change the other.
     */
    public static final String TAG_PROD_ID = "ProductID";
    public static final String TAG_RELEASE_NUM = "Release";
    public static final String TAG_FEATURE = "Feature";
    public static final String TAG_APPLICATION = "Application";

	public static final String TAG_SIGNATURE = "Signature";
	/**
	 * TAG_STATUS "Status" and ATTR_STATUS "status" differ only in case, and XML names are
	 * case-sensitive, so they name different things.
	 */
	public static final String TAG_STATUS = "Status";
	public static final String TAG_UQSTATUS = "UQStatus";
	public static final String TAG_PLUGIN = "Plugin";
	public static final String TAG_NOTES = "Notes";
     
	public static final String TAG_RESPONSE = "Response";
	
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_DATE = "date";
	public static final String ATTR_TIME = "time";
	public static final String ATTR_STATUS_CODE = "code";
	public static final String ATTR_MESSAGE = "message";
	/**
	 * ATTR_RESPONSE_ID and ATTR_ENTERPRISE_ID are both "id", and ATTR_RESPONSE_TYPE and
	 * ATTR_USAGE_TYPE are both "type", so the attribute name written is the same whichever
	 * constant is chosen.
	 */
	public static final String ATTR_RESPONSE_ID = "id";
	public static final String ATTR_RESPONSE_TYPE = "type";
	public static final String ATTR_ENTERPRISE_ID = "id";
    public static final String ATTR_SYSTEM_ID = "sid";
    public static final String ATTR_USAGE_ALLOC = "alloc";
    public static final String ATTR_USAGE_VALUE = "value";
    public static final String ATTR_USAGE_CAPACITY1 = "capacity1";
    public static final String ATTR_USAGE_PEAK1 = "peak1";
    public static final String ATTR_USAGE_CAPACITY2 = "capacity2";
    public static final String ATTR_USAGE_PEAK2 = "peak2";
    public static final String ATTR_USAGE_TYPE = "type";

	public static final String VALUE_PLACEHOLDER = "-1";
	/**
	 * As strings, these codes equal only the exact same text: the number 0 or the text "00" would
	 * not match SUCCESS_CODE.
	 */
	public static final String SUCCESS_CODE = "0";
	
	//Status for the operations
	public static final String INTERNAL_ERROR_CODE = "-100";
	/**
	 * Each error code shares a name stem with a message key below, such as INSTALL_ALF_ERROR_CODE
	 * and INSTALL_ALF_ERROR_MSG, but nothing here links them, so a new code needs its own key
	 * added and paired by its users.
	 */
	public static final String CONNECTIVITY_VALIDATION_ERROR_CODE = "-101";
	public static final String INVALID_HOST_ID_ERROR_CODE = "-102";
	public static final String INSTALL_ALF_ERROR_CODE = "-103";
	public static final String INVALID_REQ_ERROR_CODE = "-104";
	public static final String GET_HOST_ID_ERROR_CODE = "-105";
	public static final String GET_USAGE_ERROR_CODE = "-106";
	public static final String GET_DELETELOCALWEBLM_ERROR_CODE = "-107";

	public static final String STATUS_SUCCESS = "Success";	
	public static final String STATUS_FAILED = "Failed";
//LocalizedMessage keys

	public static final String GET_HOST_ID_SUCCESS_MSG ="GET_HOST_ID_SUCCESS_MSG";
	/**
	 * Each key's value repeats its own constant name, so renaming a constant without editing its
	 * value leaves the key text unchanged.
	 */
	public static final String CONNECTIVITY_VALIDATION_SUCCESS_MSG ="CONNECTIVITY_VALIDATION_SUCCESS_MSG";
	public static final String INSTALL_ALF_SUCCESS_MSG ="INSTALL_ALF_SUCCESS_MSG";
	public static final String GET_USAGE_SUCCESS_MSG = "GET_USAGE_SUCCESS_MSG";
	public static final String DELETE_LOCAL_WEBLM_SUCCESS_MSG = "DELETE_LOCAL_WEBLM_SUCCESS_MSG";
	
	public static final String CONNECTIVITY_VALIDATION_ERROR_MSG ="CONNECTIVITY_VALIDATION_ERROR_MSG";
	/**
	 * Null and empty host IDs have separate keys, while there is a single
	 * INVALID_HOST_ID_ERROR_CODE, so the two cases differ by key but not by code.
	 */
	public static final String NULL_HOST_ID_ERROR_MSG="NULL_HOST_ID_ERROR_MSG";
	public static final String EMPTY_HOST_ID_ERROR_MSG="EMPTY_HOST_ID_ERROR_MSG";
	public static final String GET_HOST_ID_ERROR_MSG ="GET_HOST_ID_ERROR_MSG";
	public static final String INSTALL_ALF_ERROR_MSG ="INSTALL_ALF_ERROR_MSG";
	/**
	 * A second, distinct key beside INSTALL_ALF_ERROR_MSG; only INSTALL_ALF_ERROR_CODE shares this
	 * stem among the codes.
	 */
	public static final String INSTALL_ALF_ERROR_MSG2 ="INSTALL_ALF_ERROR_MSG2";
	public static final String UNABLE_TO_PROCESS_REQUEST_ERROR_MSG ="UNABLE_TO_PROCESS_REQUEST_ERROR_MSG";
	public static final String INVALID_REQ_ERROR_MSG ="INVALID_REQ_ERROR_MSG";
	public static final String GET_USAGE_ERROR_MSG ="GET_USAGE_ERROR_MSG";
	public static final String GET_DELETELOCALWEBLM_ERROR_MSG = "GET_DELETELOCALWEBLM_ERROR_MSG";
	public static final String GET_USAGE_INVALID_PROD_ERROR_MSG ="GET_USAGE_INVALID_PROD_ERROR_MSG";
	public static final String GET_DELETELOCALWEBLM_INVALID_PROD_ERROR_MSG ="GET_DELETELOCALWEBLM_INVALID_PROD_ERROR_MSG";
	/**
	 * Shares its stem with INTERNAL_ERROR_CODE, "-100", the first code in the error range.
	 */
	public static final String INTERNAL_ERROR_MSG="INTERNAL_ERROR_MSG";
}
