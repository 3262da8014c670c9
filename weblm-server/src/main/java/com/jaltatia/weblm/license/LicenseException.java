package com.jaltatia.weblm.license;

/**
 * Exception carrying a WebLM error code and its message.
 */
public class LicenseException extends Exception
{
    /**
     * Product not found.
     */
    public static final int PRODUCT_NOT_FOUND = 1;

    /**
     * Feature not found.
     */
    public static final int FEATURE_NOT_FOUND = 2;

    /**
     * Error occurred during communication with license server.
     */
    public static final int CONNECTION_PROBLEM = 3;

    /**
     * An invalid response was received from the server.
     */
    public static final int INVALID_SERVER_RESPONSE  = 4;

    /**
     * An invalid request was attempted to the server.
     */
    public static final int INVALID_SERVER_REQUEST = 5;

    /**
     * Internal license server error.
     */
    public static final int INTERNAL_ERROR = 6;

    /**
     * Invalid parameter.
     */
    public static final int INVALID_PARAMETER = 7;

    /**
     * License has expired.
     */
    public static final int LICENSE_EXPIRED = 8;

    /**
     * No acquired licenses can be found by server.
     */
    public static final int NO_ACQUIRED_LICENSES = 9;

    /**
     * The host name could not be resolved to an IP.
     */
    public static final int HOST_NOT_FOUND = 10;

    /**
     * A temporary error occurred on a name server. Please try again later.
     */
    public static final int TEMPORARY_DNS_ERROR = 11;

    /**
     * An unrecoverable name server error occured.
     */
    public static final int UNRECOVERABLE_DNS_ERROR = 12;

    /**
     * The requested address is not associated with the given host name.
     */
    public static final int ADDRESS_NOT_FOR_HOST = 13;

    /**
     * Connection refused.
     */
    public static final int CONNECTION_REFUSED = 14;

    /**
     * No route to the given host.
     */
    public static final int NO_ROUTE_TO_HOST = 15;

    /**
     * Authentication failed.
     */
    public static final int AUTHENTICATION_FAILED = 16;

    /**
     * Version of client software is incompatible with the server version.
     */
    public static final int VERSION_INCOMPATIBLE = 17;

    /**
     * Timeout occurred when trying to contact the license server.
     */
    public static final int TIMEOUT = 18;

    /**
     * No server is installed at given URL.
     */
    public static final int SERVER_NOT_FOUND = 19;

    /**
     * Server can't authenticate peer servers.
     */
    public static final int PEER_AUTHENTICATION_FAILED = 20;

    /**
     * The server is in the process of restarting - try again later.
     */
    public static final int SERVER_RESTARTING = 21;

    /**
     * Usage history is not maintained for this feature.
     */
    public static final int USAGE_HISTORY_NOT_MAINTAINED = 22;

    /**
     * Descriptive message for error code.
     */
    private static final String MESSAGES[] =
    {
        "", // Code 0 not defined
        "Product not found",
        "Feature not found",
        "Problem with connection to server",
        "Invalid response from server",
        "Invalid request to server",
        "Internal error",
        "Invalid parameter",
        "License has expired",
        "No acquired licenses found",
        "Host not found",
        "A temporary error occurred on a name server. Please try again later",
        "An unrecoverable name server error occured",
        "An address is not associated with that host",
        "Connection refused",
        "No route to host",
        "Authentication failed",
        "Client software version incompatible with server version",
        "Timeout occured contacting license server",
        "Client did not find a license server at given URL",
        "License server unable to authenticate peer servers",
        "License server is in the process of restarting. Try again later.",
        "Usage history is not maintained for feature: {0}."
    };

    private int errorCode;
    private String message;

    /**
     * Ensures the given error code is valid.
     * @param code Code to be validated.
     * @return <code>code</code>, or <code>INTERNAL_ERROR</code> if
     *      <code>code</code> is not one of the above constants
     */
    private int validateCode(int code)
    {
        // Codes outside 1 to 22 become INTERNAL_ERROR so the MESSAGES lookup stays in bounds; a
        // new code needs this bound and the array updated together.
        if (code < 1 || code > USAGE_HISTORY_NOT_MAINTAINED)
            return INTERNAL_ERROR;
        return code;
    }


    /**
     * Returns the error code.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Constructs a <code>LicenseException</code> with the specified
     * error code.
     */
    public LicenseException(int errCode)
    {
        errorCode = validateCode(errCode);
        // The code is the array index, so MESSAGES order must match the constants; index 0 is
        // never used because 0 is rejected. Code 99 gives 6, "Internal error".
        message = MESSAGES[errorCode];
    }

    /**
     * Constructs a <code>LicenseException</code> with the specified
     * error code and additional description.
     */
    public LicenseException(int newCode, String additionalInfo)
    {
        errorCode = validateCode(newCode);
        // Code 7 with "port" gives "Invalid parameter: port".
        message = MESSAGES[errorCode] + ": " + additionalInfo;
    }

    /**
     * Gets the error message.
     */
    public String getMessage()
    {
        // No message is passed to the superclass, so this override is what toString and
        // getLocalizedMessage see.
        return message;
    }
}
