/*
 * Collects shared constants: version labels, page names, request type names, XML tag and attribute
 * names, directory names and negative error codes. It has no methods or state, so callers only
 * read these values.
 */
package com.jaltatia.weblm.util;

/**
 * Each field is a compile-time constant, so code compiled against it inlines the value, and
 * changing one means recompiling every user.
 */
public interface ISystemConstants {
    public final static String WEB_LM_VERSION = "4.0";
    public final static String WEB_LG_VERSION = "3.1.1";
    public final static String WEBLM_SERVER_HOME ="index.jsp";
    public final static String WEBLM_SERVER_OLD_HOME ="LicenseServer";
    public final static String WEBLM_GENERATOR_HOME ="LicenseGenerator";

    /**
     * Most request names are lowercase, but the last two mix cases, so a case-sensitive match
     * needs the exact spelling.
     */
    public final static String REQ_VALIDATE_CONNECTIVITY = "validateconnectivity";
    public final static String REQ_ALLOCATE_LICENSE = "allocatelicense";
    public final static String REQ_USAGE_QUERY = "usagequery";
    public final static String REQ_DELETE_LOCAL_WEBLM = "deletelocalweblm";
    public final static String REQ_ENT_VALIDATE_CONNECTIVITY = "entvalidateconnectivity";
    public final static String REQ_ENT_USAGE_QUERY = "entusagequery";
    public final static String REQ_INSTALL_ALF = "entinstallALF";
    public final static String REQ_HOST_ID = "getHostID";


    public final static String TAG_PRODUCT = "Product";
    public final static String TAG_NAME = "Name";
    public final static String TAG_SYSTEM = "System";
    
    public final static String TAG_SIGNATURE = "Signature";
    public final static String ATTR_REQUEST_TYPE = "type";
    public final static String DIR_HISTORY = "history";
    public final static String DIR_DTD = "dtd";
    

    /**
     * Error codes are grouped by hundreds, each category having a round base with specific codes
     * counting down from it, as -201 and -202 under -200; login uses -10 with -11 to -14.
     */
    public final static int ERR_PROG = -1;
    
    public final static int ERR_LOGIN    = -10;
    public final static int ERR_LOGIN_INVALID_USERNAME    = -11;
    public final static int ERR_LOGIN_INVALID_PASSWORD    = -12;
    public final static int ERR_LOGIN_OTHER_USER_LOGGED_IN = -13;
    public final static int ERR_LOGOUT_INVALID_SESSION_ID = -14;

    public final static int ERR_SERVER   = -100;
    public final static int ERR_SERVER_NOT_AUTHENTICATED = -101;
    
    public final static int ERR_REQUEST  = -200;
    public final static int ERR_REQ_INVALID_SESSION_ID = -201;
    public final static int ERR_REQ_INVALID_IP_ADDRESS = -202;
    
    public final static int ERR_XML      = -300;
    
    public final static int ERR_PLUGIN   = -400;
    public final static int ERR_PLUGIN_INVALID_PATH = -401;
    
    public final static int ERR_LICENSE  = -500;
    
    /**
     * At -600 this is the lowest code in use.
     */
    public final static int ERR_FILE     = -600;

    
}
