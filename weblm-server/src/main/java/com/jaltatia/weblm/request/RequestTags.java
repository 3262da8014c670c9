/*
 * Shared names for XML element tags, attributes, operation names and DTD/XML file names used when
 * building and reading request and response documents, plus a retention count and a code value. As
 * interface fields they are all implicitly public static final, so a class that implements the
 * interface can use them unqualified. Several names share one value, so changing one constant does
 * not change the others that hold the same text.
 */
package com.jaltatia.weblm.request;

/**
 * Tag constants for requests and responses.
 */
public interface RequestTags
{
    // ALF operations
    String usageHistoryTag = "UsageHistory";

    String periodicOperationTag = "PeriodicOperation";

    String entPeriodicOperationTag = "EntPeriodicOperation";

    String usageTag = "Usage";

    String allocationTag = "Allocation";

    String allocationHistoryTag = "AllocationHistory";

    /**
     * Holds the same value as systemElementTag.
     */
    String systemTag = "System";

    String entSystemConfigurationTag = "EntSystemConfiguration";

    String enterpriseTag = "Enterprise";

    String licenseDataTag = "LicenseData";

    String deleteSystemHistoryTag = "DeleteSystemHistory";

    /**
     * The only int here; the other constants are strings.
     */
    int defaultRetentionDays = 30;

    /**
     * A value rather than a tag name.
     */
    String successCode = "1";

    // ALF properties
    String expirationDateTag = "ExpirationDate";

    String value2Tag = "Value2";

    String value1Tag = "Value1";

    /**
     * idAttribute, enterpriseIdAttribute, requestIdAttribute and responseIdAttribute all hold
     * "id".
     */
    String idAttribute = "id";

    String featureTag = "Feature";

    String applicationTag = "Application";

    String releaseTag = "Release";

    String registrationType = "REGISTRATION";

    String productIdTag = "ProductID";

    String enterpriseIdAttribute = "id";

    /**
     * ResponseDocument.addEnterpriseElement reads this attribute from the request's System element
     * and sets it on the System element it writes into the response.
     */
    String sidAttribute = "sid";

    // DTD files
    String requestDtdName = "request.dtd";

    String requestXmlName = "request.xml";
    String responseDtdName = "response.dtd";

    String responseXmlName = "response.xml";
    String entRequestDtdName = "entrequest.dtd";

    String entRequestXmlName = "entrequest.xml";
    String entAllocRequestDtdName = "entallocrequest.dtd";

    String entAllocRequestXmlName = "entallocrequest.xml";

    String entResponseDtdName = "entresponse.dtd";

    String entResponseXmlName = "entresponse.xml";

    // XML Elements
    String requestTag = "request";

    String responseTag = "response";

    String requestElementTag = "Request";

    String signatureTag = "Signature";

    String privateKeyTag = "PrivateKey";

    String certificateTag = "Certificate";

    String authenticationTag = "Authentication";

    String userNameTag = "UserName";

    String loginTag = "Login";

    String ipAddressTag = "IPAddress";

    String portTag = "Port";

    String moduleTag = "Module";

    String systemElementTag = "System";

    String enterpriseElementTag = "Enterprise";

    String nameTag = "Name";

    String versionTag = "Version";

    String productTag = "Product";

    String webLmTag = "WebLM";

    String notesTag = "Notes";

    /**
     * Holds the same value as hostIdValueTag; ResponseDocument adds an empty element with this
     * name under System.
     */
    String hostIdTag = "HostID";

    // XML Attributes
    String typeAttribute = "type";

    String requestIdAttribute = "id";

    /**
     * versionAttribute, productVersionAttribute and moduleVersionAttribute all hold "version".
     */
    String versionAttribute = "version";

    String genDateAttribute = "genDate";

    String genTimeAttribute = "genTime";

    String countedTag = "counted";

    String uncountedTag = "uncounted";

    String passwordTag = "password";

    String displayNameTag = "DisplayName";

    String systemNameTag = "SystemName";

    String valueTag = "Value";

    String licenseTag = "License";

    String hostIdValueTag = "HostID";

    String defaultVersion = "1.0";

    String allocationLicenseDurationTag = "allocationLicenseDuration";

    String countedLicenseTimeoutTag = "countedLicenseTimeout";

    String responseIdAttribute = "id";

    String allocationLicenseExpirationTag = "allocationLicenseExpiration";

    String productVersionAttribute = "version";

    String moduleVersionAttribute = "version";
}
