package com.jaltatia.weblm.license;

/**
 * Status codes used by license operations.
 */
public interface LicenseStatusCodes {
    /**
     * When the generation date of license file is invalid.
     */
    public static final String INVALID_GEN_DATE = "INVALID_GEN_DATE";

    /**
     * When the license file feature is expired.
     */
    public static final String FEATURE_EXPIRED = "FEATURE_EXPIRED";

    /**
     * When a folder cannot be created.
     */
    public static final String CANNOT_CREATE_FOLDER = "CANNOT_CREATE_FOLDER";

    /**
     * When the time diffrence is greater.
     */
    public static final String GREATER_TIME_DIFF = "GREATER_TIME_DIFF";

    /**
     * When a feature is not present.
     */
    public static final String FEATURE_NOT_PRESENT = "FEATURE_NOT_PRESENT";

    /**
     * When license file is expired.
     */
    public static final String LICENSE_FILE_EXPIRED = "LICENSE_FILE_EXPIRED";

    /**
     * When the DTD file cannot be copied.
     */
    public static final String CANNOT_COPY_DTD_FILE = "CANNOT_COPY_DTD_FILE";

    /**
     * When the usage and allocation check fails.
     */
    public static final String USAGE_ALLOC_CHK_ERR = "USAGE_ALLOC_CHK_ERR";

    /**
     * When DTD folder is empty.
     */
    public static final String DTD_FOLDER_EMPTY = "DTD_FOLDER_EMPTY";

    /**
     * When a type III feature is not present.
     */
    public static final String TYPE_III_FEATURE_NOT_PRESENT = "TYPE_III_FEATURE_NOT_PRESENT";

    /**
     * When DTD file does not exists.
     */
    public static final String DTD_FILE_DOES_NOT_EXIST = "DTD_FILE_DOES_NOT_EXIST";

    /**
     * When a feature in use is missing.
     */
    public static final String MISSING_FEATURE_IN_USE = "MISSING_FEATURE_IN_USE";

    /**
     * When the over-install case is invalid.
     */
    public static final String INVALID_OVERINSTALL_CASE = "INVALID_OVERINSTALL_CASE";

    /**
     * When a local WebLM exists.
     */
    public static final String LOCAL_WEBLM_EXISTS = "LOCAL_WEBLM_EXISTS";

    /**
     * When an ALF fails because a local WebLM exists.
     */
    public static final String ALF_FAIL_LOCAL_WEBLM_EXISTS = "ALF_FAIL_LOCAL_WEBLM_EXISTS";

    /**
     * When license installation fails.
     */
    public static final String LICENSE_INSTALLATION_FAILED = "LICENSE_INSTALLATION_FAILED";

    /**
     * When installed file cannot be deleted.
     */
    public static final String CANNOT_DELETE_INSTALLED_FILE = "CANNOT_DELETE_INSTALLED_FILE";

    /**
     * When license file cannot be saved succesfully.
     */
    public static final String LICENSE_FILE_CANNOT_BE_SAVED = "LICENSE_FILE_CANNOT_BE_SAVED";

    /**
     * When overInstall case combination is invalid.
     */
    public static final String INVALID_OVERINSTALL_COMBINATION = "INVALID_OVERINSTALL_COMBINATION";

    /**
     * When the license file is already installed.
     */
    public static final String LICENSE_FILE_ALREADY_INSTALLED = "LICENSE_FILE_ALREADY_INSTALLED";

    /**
     * When the new license file contains a missing product.
     */
    public static final String NEW_LICENSEFILE_CONTAINS_MISSING_PRODUCT = "NEW_LICENSEFILE_CONTAINS_MISSING_PRODUCT";

    /**
     * When a missing product contains an acquired feature.
     */
    public static final String MISSING_PRODUCT_CONTAIN_ACQUIRED_FEATURE = "MISSING_PRODUCT_CONTAIN_ACQUIRED_FEATURE";

    /**
     * When over-install fails because an ALF of the same SID is found.
     */
    public static final String OI_FAIL_ALF_OF_SAME_SID_FOUND = "OI_FAIL_ALF_OF_SAME_SID_FOUND";

    /**
     * When over-install fails because there is no over-install temp directory.
     */
    public static final String OI_FAIL_NO_OI_TEMP_DIR = "OI_FAIL_NO_OI_TEMP_DIR";

    /**
     * When over-install of an LLF over a LAR fails.
     */
    public static final String OI_FAIL_LLF_OVER_LAR = "OI_FAIL_LLF_OVER_LAR";

    /**
     * When over-install fails because a product of the same name with a different SID is found.
     */
    public static final String OI_FAIL_PRODUCT_SAME_NAME_DIFF_SID_FOUND = "OI_FAIL_PRODUCT_SAME_NAME_DIFF_SID_FOUND";

    /**
     * When a warning asks to install the license or cancel.
     */
    public static final String WRN_MSG_INSTALL_LICENSE_OR_CANCEL = "WRN_MSG_INSTALL_LICENSE_OR_CANCEL";

}
