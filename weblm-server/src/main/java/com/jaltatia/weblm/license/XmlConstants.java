/*
 * Holds the fixed strings of the license XML format: element names, attribute names, allowed
 * attribute values, date and time patterns and the DTD file name, plus two boolean flags. Every
 * field of an interface is implicitly public static final, so other classes can use them as
 * XmlConstants.NAME or by implementing the interface.
 */
package com.jaltatia.weblm.license;

public interface XmlConstants
{
    /**
     * A version string; VERSION_TAG and VERSION_ATTR below are only the names of an element and an
     * attribute, not this value.
     */
    String VERSION = "4.0.1";

    String DTD_FILE_NAME = "license.dtd";

    // XML Element Tags
    String LICENSE_TAG = "License";
    String LICENSE_ID_TAG = "LicenseID";
    String HOST_ID_TAG = "HostID";
    String NOTES_TAG = "Notes";
    String PRODUCT_TAG = "Product";
    String NAME_TAG = "Name";
    String DISPLAY_NAME_TAG = "DisplayName";
    String VERSION_TAG = "Version";
    String ENTERPRISE_TAG = "Enterprise";
    String SYSTEM_TAG = "System";
    String MODULE_TAG = "Module";
    String APPLICATION_TAG = "Application";
    String FEATURE_TAG = "Feature";
    String VALUE_TAG = "Value";
    String PRODUCT_ID_TAG = "ProductID";
    String RELEASE_TAG = "Release";
    String CERTIFICATE_TAG = "Certificate";
    String INFORMATION_TAG = "Information";
    String SIGNATURE_TAG = "Signature";
    String EXPIRATION_DATE_TAG = "ExpirationDate";

    // XML Attribute Tags
    String VERSION_ATTR = "version";
    /**
     * Attribute names are written in lower camel case, while element names above start with a
     * capital letter, so the two groups must not be mixed up.
     */
    String COUNTED_LICENSE_TIMEOUT_ATTR = "countedLicenseTimeout";
    String NODE_LOCKED_ATTR = "nodeLocked";
    String LANG_ATTR = "lang";
    String ID_ATTR = "id";
    String TYPE_ATTR = "type";
    String GEN_DATE_ATTR = "genDate";
    String GEN_TIME_ATTR = "genTime";
    String TEMPORARY_OVER_THRESHOLD_ATTR = "temporaryOverThreshold";
    String SEGMENT_ATTR = "segment";
    String ALLOCATION_LICENSE_DURATION_ATTR = "allocationLicenseDuration";

    // XML Value Tags
    String COUNTED = "counted";
    String UNCOUNTED = "uncounted";
    String ON = "on";
    String OFF = "off";
    String TRUE = "true";
    String FALSE = "false";
    String STANDARD = "standard";
    String SEGMENTED = "segmented";
    String MASTER = "master";
    String ENTERPRISE_VALUE = "enterprise";
    String ALLOCATION = "allocation";

    // Custom Date/Time Format Tags
    String DATE_FORMAT = "yyyy/MM/dd";
    /**
     * Read as SimpleDateFormat patterns, DATE_FORMAT gives a four-digit year, month and day
     * separated by slashes, and TIME_FORMAT gives hour, minute and second followed by a time zone.
     */
    String TIME_FORMAT = "hh:mm:ss z";

    // Special Types Tags
    String WEBLM_NAME = "WebLM";
    String IA = "IA";

    // Boolean Constants
    boolean ENABLED = true;
    boolean DISABLED = false;
}
