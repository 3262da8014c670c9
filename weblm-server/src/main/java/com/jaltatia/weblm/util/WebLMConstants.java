/*
 * Shared constants: version labels, page and server-type names, action keywords, XML element and
 * attribute names, file names and negative error codes. Interface fields are implicitly public,
 * static and final, and these are compile-time constants, so code using them must be rebuilt after
 * a value changes.
 */
package com.jaltatia.weblm.util;

/**
 * Constants used by the WebLM Library.
 */
public interface WebLMConstants
{
    /**
     * Version numbers.
     */
    public static final String VERSION_4_3 = "4.3";
    /**
     * Versions are kept as strings, so compare them with equals rather than by numeric order.
     */
    public static final String VERSION_3_1_1 = "3.1.1";

    public static final String indexPage = "index.jsp";
    public static final String licenseServerType = "LicenseServer";
    public static final String licenseGeneratorType = "LicenseGenerator";
    public static final String validateConnectivityAction   = "validateconnectivity";
    public static final String allocateLicenseAction    = "allocatelicense";
    public static final String usageQueryAction = "usagequery";
    public static final String deleteLocalWebLmAction   = "deletelocalweblm";
    public static final String entValidateConnectivityAction    = "entvalidateconnectivity";
    public static final String entUsageQueryAction  = "entusagequery";
    /**
     * Unlike the other actions, this one and getHostIdAction keep capital letters.
     */
    public static final String entInstallAlfAction  = "entinstallALF";
    public static final String getHostIdAction  = "getHostID";
    /**
     * getLicenseFilesForProduct looks up the Product element, then its Name child, to read a
     * license file's product name.
     */
    public static final String productElementName   = "Product";
    public static final String nameElementName  = "Name";
    public static final String systemElementName    = "System";
    public static final String signatureElementName = "Signature";
    public static final String typeAttributeName    = "type";
    public static final String historyFileName  = "history";
    /**
     * Has no leading dot: cleanElfDirectory builds "FeatureUsageHistory." plus this value, giving
     * "FeatureUsageHistory.dtd", and skips that file when cleaning.
     */
    public static final String dtdFileExtension = "dtd";

    /**
     * Error codes.
     */
    public static final int ERROR_CODE_GENERIC = -1;
    /**
     * Each code is the negative of the number in its name, e.g. ERROR_CODE_201 is -201.
     */
    public static final int ERROR_CODE_10 = -10;
    public static final int ERROR_CODE_11 = -11;
    public static final int ERROR_CODE_12 = -12;
    public static final int ERROR_CODE_13 = -13;
    public static final int ERROR_CODE_14 = -14;

    public static final int ERROR_CODE_100 = -100;
    public static final int ERROR_CODE_101 = -101;

    public static final int ERROR_CODE_200 = -200;
    public static final int ERROR_CODE_201 = -201;
    public static final int ERROR_CODE_202 = -202;

    public static final int ERROR_CODE_300 = -300;

    public static final int ERROR_CODE_400 = -400;
    public static final int ERROR_CODE_401 = -401;

    public static final int ERROR_CODE_500 = -500;

    public static final int ERROR_CODE_600 = -600;

}
