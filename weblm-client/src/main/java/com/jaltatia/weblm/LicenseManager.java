package com.jaltatia.weblm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This should be the first class used in order to access the
 * Web License product.  Constructing a LicenseManager
 * object via one of the constructors will allow the developer to
 * retrieve feature information from the server via the
 * getFeature(String productName, String featureName) method.
 * <br><br>
 * After getting a feature, the feature object provides the functionality to
 * reserve/release licenses (or "tokens") for that feature.
 * <br><br>
 */
public class LicenseManager {
	private static final String CLASS_NAME = LicenseManager.class
			.getName();
	/**
	* The URL of the WebLM server.
	*/
	String serverURL = "http://localhost:8080/WebLM/LicenseServer";
	
	/**
	* The thread timeout for receiving the server's response (in the 
	* unit of milliseconds).
	*/
	int timeout = 20000;
	
	/**
	* Number of times a request will be re-sent to the server.
	*/
	private int retryCount = 0;
	
	/**
	* Amount of time to wait between retries.
	*/
	private int retryInterval = 1;
	
	/**
	* Unique ID of this LicenseManager object.
	*/

	final long lmId = System.nanoTime();
	
	/**
	* Name of the acquirer.
	*/
	String acquirerName = "";

	/**
	 * Both default to empty, so no Authorization header is sent until a constructor or a setter
	 * gives a username.
	 */
	String username="";
	String password="";
	
	/**
	* TYPE_III_FEATURE_NAME should be REGISTRATION.
	*/
	private static final String TYPE_III_FETAURE_NAME = "REGISTRATION";
	
	/**
	* Delimiter to be used to separate the productName, 
	* featureName, displayName, value, expirationDate,
	* productId and releaseNumber in the parameters 
	* sent from the server.
	*/
	private static final String DELIMITER = "\\.DOT\\.";
	
	/**
	 * Default number of attempts (including 
	 * initial request) to send the request
	 * to the server.
	 */
	public static final int DEFAULT_RETRY_COUNT = 5;

	/**
	 * Default amount of time to wait between retries in seconds. 
	 */
	public static final int DEFAULT_RETRY_INTERVAL = 10;

	/**
	 * Maximum number of attempts to send the request to the server.
	 */
	public static final int MAX_RETRY_COUNT = -1;
	
	/**
	 * Constructs a LicenseManager object with
	 * the default server URL, and the default connect timeout.
	 */
	public LicenseManager()
	{
		// WEBLM_SERVER_URL overrides the default URL only in the constructors without a URL
		// argument. Any failure while reading the environment keeps the localhost default.
		try{
			Properties env = ReadEnv.getEnvVars();
			String urlString = env.getProperty("WEBLM_SERVER_URL");
			if ( urlString != null ){
				serverURL = urlString;
			}
		} catch (Throwable e) {
			//do nothing
		}
		// This must run after serverURL and timeout are set, since it uses both; it can block the
		// constructor for up to timeout milliseconds.
		captureServerCertificates();
	}

	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, and the default connect timeout.
	 * <br><br>
	 * @param serverUrl - The URL of the WebLM server
	 */
	public LicenseManager(String serverUrl)
	{
		serverURL = serverUrl;
		captureServerCertificates();
	}

	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, username, and password.
	 * <br>
	 * <br>
	 * @param serverUrl - The URL of the WebLM server
	 * @param username - The username to be used
	 * @param password - The password to be used
	 */
	public LicenseManager(String serverUrl, String username, String password)
	{
		serverURL = serverUrl;
		this.username=username;
		this.password=password;
		captureServerCertificates();
	}	
	
	/**
	 * Constructs a LicenseManager object with
	 * the default server URL, and the given connect timeout.
	 * <br>
	 * <br>
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 */
	public LicenseManager(int timeoutPeriod)
	{
		// Seconds to milliseconds: 20 gives 20000. The int product overflows above 2147483
		// seconds. A value of 0 means no HTTP limit, but then the constructor does not wait for
		// certificate capture.
		timeout = timeoutPeriod*1000;
		try{
			Properties env = ReadEnv.getEnvVars();
			String urlString = env.getProperty("WEBLM_SERVER_URL");
			if ( urlString != null ) {
				serverURL = urlString;
			}
		} catch (Throwable e) {
			//do nothing
		}  
		captureServerCertificates();
	}

	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, and the given connect timeout.
	 * <br>
	 * <br>
	 * @param serverUrl - The URL of the WebLM server
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 */
	public LicenseManager(String serverUrl, int timeoutPeriod)
	{
		serverURL = serverUrl;
		timeout = timeoutPeriod*1000;
		captureServerCertificates();
	}


	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, retry count, and retry interval.
	 * <br>
	 * <br>
	 * @param serverUrl - The URL of the WebLM server
	 * @param retryCount - The number of attempts (including the initial 
	 *                     request) to send the request to the server.
	 *                     There are three possible values for the
	 *                     retryCount parameter:<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; positive integer = number
	 *                     of attempts<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; 0 = make one attempt
	 *                     (default)<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; -1 = keep trying until
	 *                     the connection succeeds<br><br>
	 *                     If the connection fails and retry count is a
	 *                     positive integer (or zero), a CommsException will
	 *                     be thrown.
	 * @param retryInterval - The amount of time to wait between retries
	 *                        (in seconds).  The value of the retryInterval
	 *                        parameter should be greater than zero.
	 * @exception LicenseException - Thrown if retryInterval is not > 0.  
	 */
	public LicenseManager(String serverUrl, int retryCount, int retryInterval)
			throws LicenseException
	{
		serverURL = serverUrl;
		// HttpConnection makes a single attempt for both 0 and 1.
		this.retryCount = retryCount;
		// This is checked before captureServerCertificates, so an invalid interval throws without
		// any connection being made.
		if ( retryInterval <= 0 ) {
			throw new LicenseException(LicenseException.INVALID_RETRY_INTERVAL);
		}
		// Seconds to milliseconds: DEFAULT_RETRY_INTERVAL 10 gives 10000. Constructors without
		// this parameter keep the field default of 1 millisecond.
		this.retryInterval = retryInterval*1000;
		captureServerCertificates();
	}


	/**
	 * Constructs a LicenseManager object with
	 * the default server URL, retry count, retry interval, and connection
	 * time out.
	 * <br>
	 * <br>
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 * @param retryCount - The number of attempts (including the initial 
	 *                     request) to send the request to the server.
	 *                     There are three possible values for the
	 *                     retryCount parameter:<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; positive integer = number
	 *                     of attempts<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; 0 = make one attempt
	 *                     (default)<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; -1 = keep trying until
	 *                     the connection succeeds<br><br>
	 *                     If the connection fails and retry count is a
	 *                     positive integer (or zero), a CommsException will
	 *                     be thrown.
	 * @param retryInterval - The amount of time to wait between retries
	 *                        (in seconds).  The value of the retryInterval
	 *                        parameter should be greater than zero.
	 * @exception LicenseException - Thrown if retryInterval is not > 0.  
	 */
	public LicenseManager(int timeoutPeriod, int retryCount, int retryInterval)
			throws LicenseException
	{
		try{
			Properties env = ReadEnv.getEnvVars();
			String urlString = env.getProperty("WEBLM_SERVER_URL");
			if ( urlString != null ){
				serverURL = urlString;
			}
		} catch (Throwable e) {
			//do nothing
		}  
		timeout = timeoutPeriod*1000;
		this.retryCount = retryCount;
		if ( retryInterval <= 0 ) {
			throw new LicenseException(LicenseException.INVALID_RETRY_INTERVAL);
		}
		this.retryInterval = retryInterval*1000;
		captureServerCertificates();
	}


	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, retry count, retry interval, and timeout.
	 * <br>
	 * <br>
	 * @param serverUrl - The URL of the WebLM server
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 * @param retryCount - The number of attempts (including the initial 
	 *                     request) to send the request to the server.
	 *                     There are three possible values for the
	 *                     retryCount parameter:<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; positive integer = number
	 *                     of attempts<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; 0 = make one attempt
	 *                     (default)<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; -1 = keep trying until
	 *                     the connection succeeds<br><br>
	 *                     If the connection fails and retry count is a
	 *                     positive integer (or zero), a CommsException will
	 *                     be thrown.
	 * @param retryInterval - The amount of time to wait between retries
	 *                        (in seconds).  The value of the retryInterval
	 *                        parameter should be greater than zero.
	 * @exception LicenseException - Thrown if retryInterval is not > 0.     
	 */
	public LicenseManager(String serverUrl, int timeoutPeriod, int retryCount, int retryInterval)
			throws LicenseException
	{
		serverURL = serverUrl;
		timeout = timeoutPeriod*1000;
		this.retryCount = retryCount;
		if ( retryInterval <= 0 ) {
			throw new LicenseException(LicenseException.INVALID_RETRY_INTERVAL);
		}
		this.retryInterval = retryInterval*1000;
		captureServerCertificates();
	}
	
	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, timeout, and  path to the 
	 * trustedcert.properties file.
	 * <br>
	 * <br>
	 * @param serverUrl The URL of the WebLM server
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 * @param trustedCertProperties - The path to the trustedcert.properties file
	 *                    which supplies the name of the trusted certificates 
	 *                    truststore file used when connecting to the WebLM server 
	 *                    using HTTPS.
	 * @exception LicenseException - Thrown if the path to the trustedcert.properties 
	 * file is invalid 
	 */
	public LicenseManager(String serverUrl, int timeoutPeriod, String trustedCertProperties)
			throws LicenseException
	{
		serverURL = serverUrl;
		timeout = timeoutPeriod*1000;

		File trustedcertPropertiesFile = new File(trustedCertProperties);
        // This gives a clearer message up front than the read failure setCertFilePath would
        // report.
        if ( !(trustedcertPropertiesFile.exists() && trustedcertPropertiesFile.isFile()) ) {
			throw new LicenseException(LicenseException.INVALID_TRUSTED_CERT_PROPERTIES, "The trustedcert.properties file does not exist or is not a normal file.");
		}
        
        // Must come before captureServerCertificates: it sets certFileSet, so capture is skipped
        // and the configured truststore is kept. The setting is static and applies to every
        // LicenseManager in the JVM.
        HttpConnection.setCertFilePath(trustedcertPropertiesFile);
        
		captureServerCertificates();
	}
	
	
	/**
	 * Constructs a LicenseManager object with
	 * the specified server URL, retry count, retry interval, timeout, and  path to the 
	 * trustedcert.properties file.
	 * <br>
	 * <br>
	 * @param serverUrl The URL of the WebLM server
	 * @param timeoutPeriod - The timeout period (in seconds) for receiving the
	 *                    server's response.  The value of the timeout
	 *                    parameter should be greater than zero.
	 * @param retryCount - The number of attempts (including the initial 
	 *                     request) to send the request to the server.
	 *                     There are three possible values for the
	 *                     retryCount parameter:<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; positive integer = number
	 *                     of attempts<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; 0 = make one attempt
	 *                     (default)<br>
	 *                     &nbsp;&nbsp;&nbsp;&nbsp; -1 = keep trying until
	 *                     the connection succeeds<br><br>
	 *                     If the connection fails and retry count is a
	 *                     positive integer (or zero), a CommsException will
	 *                     be thrown.
	 * @param retryInterval - The amount of time to wait between retries
	 *                        (in seconds).  The value of the retryInterval
	 *                        parameter should be greater than zero.
	 * @param trustedCertProperties - The path to the trustedcert.properties file
	 *                    which supplies the name of the trusted certificates 
	 *                    truststore file used when connecting to the WebLM server 
	 *                    using HTTPS.
     * @exception LicenseException - Thrown if retryInterval is not > 0.   
     * If the path to the trustedcert.properties file is invalid 
	 */
	public LicenseManager(String serverUrl, int timeoutPeriod, int retryCount, int retryInterval, String trustedCertProperties)
			throws LicenseException
	{
		serverURL = serverUrl;
		timeout = timeoutPeriod*1000;
		this.retryCount = retryCount;
		if ( retryInterval <= 0 ){
			throw new LicenseException(LicenseException.INVALID_RETRY_INTERVAL);
		}
		this.retryInterval = retryInterval*1000;

		File trustedcertPropertiesFile = new File(trustedCertProperties);
        if ( !(trustedcertPropertiesFile.exists() && trustedcertPropertiesFile.isFile()) ) {
			throw new LicenseException(LicenseException.INVALID_TRUSTED_CERT_PROPERTIES, "The trustedcert.properties file does not exist or is not a normal file.");
		}
        
        // Same order as in the three-argument trustedcert constructor: load the truststore first,
        // then capture is skipped.
        HttpConnection.setCertFilePath(trustedcertPropertiesFile);
        
		captureServerCertificates();
	}
	
	
	/**
	 * Get the version of the WebLM API interface implemented
	 * by the WebLM server to which this API is connected.  This version string
	 * does not represent the version of the product; it represents the version
	 * of the interface implemented by the server.
	 * @return The version string.
	 * @exception LicenseException - Thrown if there are errors connecting
	 *                                 to the server.
	 */
	public String getAPIVersion() throws LicenseException {
		/* connect to the server */
		RequestMsg requestMsg = new RequestMsg("getAPIVersion");
		ReplyMsg replyMsg = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);

		return replyMsg.getParameter("version");
	}

	/**
	 * Get the version of the WebLM client implementation with which your
	 * client application will connect.
	 * @return The implementation version string.
	 */
	public String getImplementationVersion() {
		// Stays "" if the manifest cannot be opened, but becomes null if the manifest lacks the
		// attribute.
		String implementationVersion = "";
		InputStream manifestInputStream = null;

		// get the implementation version attribute from the manifest file
		try {
			manifestInputStream = getManifestInputStream();
			if (manifestInputStream != null) {			
				Properties manifestProperties = new Properties();
				// Properties accepts ':' as a separator, so "Implementation-Version: 1.0" reads as
				// key Implementation-Version with value "1.0".
				manifestProperties.load(manifestInputStream);
				implementationVersion = manifestProperties.getProperty("Implementation-Version");
			} 
			else {
				System.out.println("The input stream to the manifest file could not be retrieved.");
			}
		}
		catch (IOException ioe) {
			System.out.println("IOException occurred while retrieving the implementation version: " + ioe.getMessage());
		}
		catch (Exception e) {
			System.out.println("Exception occurred while retrieving the implementation version: " + e.getMessage());
		}
		finally {
			try {
				if (manifestInputStream != null) {
					manifestInputStream.close();
				}
			}
			catch (Exception e) {
				System.out.println("Exception occurred while retrieving the implementation version (closing manifest stream): " + e.getMessage());
			}
		}

		return implementationVersion;		
	}

	/**
	 * Get the supported interface version of the APIs used to
	 * communicate with the WebLM server. 
	 * @return The interface version string.
	 */
	public String getInterfaceVersion() {
		String interfaceVersion = "";
		InputStream manifestInputStream = null;

		// get the specification version attribute from the manifest file
		try {
			// Same manifest reading as getImplementationVersion, for the Specification-Version
			// attribute.
			manifestInputStream = getManifestInputStream();
			if (manifestInputStream != null) {			
				Properties manifestProperties = new Properties();
				manifestProperties.load(manifestInputStream);
				interfaceVersion = manifestProperties.getProperty("Specification-Version");
			} 
			else {
				System.out.println("The input stream to the manifest file could not be retrieved.");
			}
		}
		catch (IOException ioe) {
			System.out.println("IOException occurred while retrieving the interface version: " + ioe.getMessage());
		}
		catch (Exception e) {
			System.out.println("Exception occurred while retrieving the interface version: " + e.getMessage());
		}
		finally {
			try {
				if (manifestInputStream != null) {
					manifestInputStream.close();
				}
			}
			catch (Exception e) {
				System.out.println("Exception occurred while retrieving the interface version (closing manifest stream): " + e.getMessage());
			}
		}
		return interfaceVersion;
	}
	
	/*
	 * Get the input stream to the manifest file.
	 * @return The input stream to the manifest file.
	 */
	private InputStream getManifestInputStream() {
		URL manifestUrl = null;
		InputStream manifestInputStream = null;

		// This works only when the class comes from a jar: a location of file:/opt/lib/weblm.jar
		// becomes jar:file:/opt/lib/weblm.jar!/META-INF/MANIFEST.MF. From a classes folder, or
		// with no code source, the open fails and null is returned.
		try {
			// get the code container specifier
			String classContainer = LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toString();
						
			// create the URL to the manifest file within the jar
			manifestUrl = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");
			
			// create the input stream to the manifest file
			manifestInputStream = manifestUrl.openStream();
		}
		catch (MalformedURLException me) {
			System.out.println("MalformedURLException occurred while making the manifest stream: " + me.getMessage());
		}
		catch (IOException ioe) {
			System.out.println("IOException occurred while making the manifest stream: " + ioe.getMessage());
		}
		catch (Exception e) {
			System.out.println("Exception occurred while making the manifest stream: " + e.getMessage());
		}

		return manifestInputStream;	
	}
	
	
	/**
	 * Returns a LicensedFeature object based on the information
	 * received from the WebLM server about the product and feature
	 * which were passed in the arguments.
	 * <br>
	 * <br>
	 *  
	 * @param productName - The name of the product for which the feature
	 *                          module will be requested
	 * @param featureName - The name of the feature for which the
	 *                          LicensedFeature object will be created
	 * @exception LicenseException - The feature name and product name cannot be empty
	 */
	public LicensedFeature getFeature(String productName, String featureName)
			throws LicenseException
	{
		RequestMsg requestMsg = new RequestMsg("queryFeature");
		// The feature is built before validation; commonGetFeature rejects empty names before
		// anything is sent.
		LicensedFeature feature = new LicensedFeature(productName,
				featureName, this);

		return commonGetFeature(requestMsg,  feature, productName,
				featureName);
	}

	/**
	 * Returns a LicensedFeature object based on the information
	 * received from the WebLM server about the product and feature
	 * which were passed in the arguments.  <p>
	 * This method will only be used to create
	 * a LicensedFeature object for a Type III feature module feature.
	 * <br>
	 * <br>
	 *  
	 * @param productName - The name of the product for which the feature
	 *                          module will be requested
	 * @param featureName - The name of the feature for which the
	 *                          LicensedFeature object will be created
	 * @param productId - The Id of the product for which the feature
	 *                          module will be requested
	 * @param releaseNumber - The releaseNumber of the product for which the feature
	 *                          module will be requested
	 * @exception LicenseException - The feature name and product name cannot be empty
	 */
	public LicensedFeature getTypeIIIFeature(String productName,
			String featureName, String productId, String releaseNumber)
			throws LicenseException
	{
		RequestMsg requestMsg = new RequestMsg("queryFeature");
		// The Type III identifiers are added first; commonGetFeature then adds product, feature
		// and name.
		requestMsg.addParameter("productid", productId);
		requestMsg.addParameter("releasenumber", releaseNumber);

		LicensedFeature feature = new LicensedFeature(productName,
				featureName, productId, releaseNumber, this);

		return commonGetFeature(requestMsg,  feature, productName,
				featureName);
	}
	
	/**
	 * Returns a LicensedFeature object based on the information
	 * received from the WebLM server about the product and feature
	 * which were passed in the arguments. <p>
	 * It does not differentiate between a Type III feature and a Type I/II
	 * feature. It is up to the calling function to appropriately use the feature
	 * based on the methods already available.  <p>
	 *  
	 * @param productName - The name of the product for which the feature
	 *                          module will be requested
     * 
	 * @param featureName - The name of the feature for which the
	 *                          LicensedFeature object will be created
	 *  
	 * @exception LicenseException - The feature name and product name cannot be empty
	 */
	public LicensedFeature commonGetFeature(RequestMsg requestMsg,
			 LicensedFeature feature, String productName, String featureName)
			throws LicenseException
	{
		// Validation happens before any parameter is added or the request is sent.
		if (productName == null || productName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Product name cannot be null.");
		if (featureName == null || featureName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Feature name cannot be null.");

		requestMsg.addParameter("product", productName);
		requestMsg.addParameter("feature", featureName);
		
		// An acquirer name that was never set is sent as the empty string.
		if ( null != acquirerName ) {
		    requestMsg.addParameter("name", acquirerName);
		}
		
		/* connect to the server */
		ReplyMsg replyMsg = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);

		feature.setValue(replyMsg.getParameter("value"));
		feature.setDisplayName(replyMsg.getParameter("displayName"));
		
		boolean isCounted = false;
		// Only exactly "counted" marks the feature as counted; any other type leaves it false.
		if ( replyMsg.getParameter("type").equals("counted") ){
		    isCounted = true;
		}
		feature.setIsCounted(isCounted);
		

		String dateString = replyMsg.getParameter("expirationDate");

		// "permanent" is mapped to a far-future date so it parses like any other expiration date.
		if (dateString.equals("permanent"))
			dateString = "2399/12/31";

		try {
			// A new SimpleDateFormat is made per call because that class is not thread-safe. It is
			// lenient, so "2024/13/01" parses as 2025/01/01. It parses a leading prefix, so
			// trailing text is ignored, and the result is midnight in the JVM default time zone.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date expirationDate = dateFormat.parse(dateString);
			feature.setExpirationDate(expirationDate);
		} catch (ParseException e) {
			// 4 is INVALID_SERVER_RESPONSE.
			throw new LicenseException(4,
					"Bad expiration date: " + dateString);
		}

		return feature;
	}


	/**
	* Returns a LicensedProduct object based on the information
	* received from the WebLM server about the product
	* which was passed in the argument.
	* <br><br>
	* <br>
	* @param productName - The name of the product
	*/
	public LicensedProduct getProduct(String productName)
			throws LicenseException
	{
		if (productName == null || productName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Product name cannot be null.");

		/* connect to the server */
		RequestMsg requestMsg = new RequestMsg("queryProduct");
		requestMsg.addParameter("product", productName);
		
		if ( null != acquirerName ) {
		    requestMsg.addParameter("name", acquirerName);
		}

		ReplyMsg replyMsg = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);

		LicensedProduct product = new LicensedProduct(productName);

		product.setDisplayName(replyMsg.getParameter("displayName"));
		product.setVersion(replyMsg.getParameter("version"));
		product.setCountedLicenseTimeout(replyMsg.getParameter("licenseTimeout"));

		return (product);
	}


	/**
	 * Get the status of <CODE>renewAll()</CODE> after it has been called.</br>
	 * renewAllStatusManager is being created and it will hold the status in every
	 * RenewAllStatus Object.</br>
	 * 
	 * @return RenewAllStatusManager
	 */
	 public RenewAllStatusManager renewAllLicenses() throws LicenseException{

		RequestMsg requestMsg = new RequestMsg("renewAllLicenses");
		/* add the application id to the request */
		requestMsg.addParameter("lmid", Long.toString(lmId));

		ReplyMsg response = null;
		RenewAllStatusManager rasManager = null;
		response = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);      

		if( response != null ){
			Enumeration e = response.keys();
			rasManager = new RenewAllStatusManager();
			while ( e.hasMoreElements()){

				String key = e.nextElement().toString();
				// Key-Value pair check
				if( key.indexOf(".") != key.lastIndexOf(".")) {
					String productName = null;
					String featureName = null;
					String nameOfAcquirer = null;
					int valueOfKey = 0;

					StringTokenizer st = new StringTokenizer(key,".");
					String firstToken = st.nextToken();
					// A multi-dot key whose first field is not "renew" ends the scan; keys after
					// it are not read.
					if( !firstToken.equals("renew"))
						break;

					productName = st.nextToken();
					featureName = st.nextToken();
					nameOfAcquirer = st.nextToken();

					try {
						// The value must be an integer; 7 is INVALID_PARAMETER.
						valueOfKey = Integer.parseInt(response.getParameter(key));
					} catch (NumberFormatException nfe){ 
						throw new LicenseException(7,
						"Improper Key-Value pair.");
					}

					if( productName != null && featureName != null && nameOfAcquirer != null ) {
						rasManager.addObject(new RenewAllStatus(productName,featureName,nameOfAcquirer,valueOfKey));
					}
				}
			} // while ends here
		} // null check ends here

		
		/* Total number of features acquired and count does not match */
		try {
			// Every entry must parse: the number of statuses has to equal the reply's count, so
			// one unreadable entry fails the whole call.
			if ( (rasManager.getNumberOfObjects()) != Integer.parseInt(response.getParameter("count")) ) {
				throw new LicenseException(7, 
						"Invalid server response: total number of features and the count does not match.  Response from server: "+response.toString());
			}
		}
		catch (NumberFormatException nfe) {
			throw new LicenseException(7, 
					"Invalid server response: attribute \"count\" has non-numeric value.  Response from server: "+response.toString());
		}
		
		// Called after all additions, before the manager is returned.
		rasManager.resetIterator();
		return rasManager;
	}


	 /**
	  * Get the status of acquireAll() after it has been called for a specified product.
	  * Each AcquireAllStatus object contains information about a feature. The same information
	  * that is returned by getFeature().
	  * 
		* @param 	prodName		the name of the product for which to acquire all
		* @return AcquireAllStatusManager containing the status information
		* for the LicensedFeatures that were acquired as a result of calling
		* this method.
		* @exception LicenseException - the acquirer name has not been
		* set, the product name is empty, or the server response is invalid.
	*/
	
	public AcquireAllStatusManager acquireAll(String prodName) throws LicenseException, ParseException {	
		
		AcquireAllStatusManager manager = null;

		if (acquirerName == null || acquirerName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Acquirer name cannot be null.");
		
		if (prodName == null || prodName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Product name cannot be null.");

		RequestMsg requestMsg = new RequestMsg("acquireAll");
		requestMsg.addParameter("product", prodName);                   
		requestMsg.addParameter("lmid", Long.toString(lmId));
		requestMsg.addParameter("name", acquirerName);

		ReplyMsg response = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);
			
		if( response != null ){
			manager = new AcquireAllStatusManager();
			final Enumeration e = response.keys();

			while(e.hasMoreElements()){
				final String key = e.nextElement().toString();
				if(key.startsWith("acquire")){
					String productName = null;
					String featureName = null;
					String featureProductId = null;
					String featureReleaseNumber = null;
					String featureDisplayName = null;
					String featureValue = null;
					String featureExpirationDate = null;
					String featureIsCounted = null;
					int valueOfKey = 0;

					// DELIMITER is a regular expression for the literal ".DOT.", so plain dots
					// inside names survive. "acquire.DOT.P.DOT.F.DOT.Feature
					// F.DOT.5.DOT.permanent.DOT.true" gives the 7 fields acquire, P, F, Feature F,
					// 5, permanent, true. REGISTRATION keys add product ID and release number, for
					// 9 fields.
					final String[] tokens = key.split(DELIMITER);
					
					// Any other field count fails the whole call.
					if((tokens.length != 7) && (tokens.length != 9)) { 
						throw new LicenseException(LicenseException.INVALID_SERVER_RESPONSE,
						"Improper Key-Value pair.");
					}

					//Skip the prefix <acquire>
					final String acquireToken = tokens[0];
					// A key that starts with "acquire" but whose first field differs, such as
					// "acquired.DOT....", ends the scan.
					if( !acquireToken.equals("acquire"))
						break;
					
					productName = tokens[1];
					featureName = tokens[2];
					featureDisplayName = tokens[3];
					featureValue = tokens[4];
					featureExpirationDate = tokens[5];
					featureIsCounted = tokens[6];
					// The two extra fields are read only for REGISTRATION; on other features they
					// are ignored.
					if (featureName.equals(TYPE_III_FETAURE_NAME)) {
						featureProductId = tokens[7];
						featureReleaseNumber = tokens[8];
					}
					try {    
						// The key's value is the number of licenses acquired.
						valueOfKey = Integer.parseInt(response.getParameter(key));
						
					} catch (NumberFormatException nfe){ 
						throw new LicenseException(7,
						"Improper Key-Value pair.");
					}
					if( productName != null && featureName != null ) {
						final LicensedFeature feature = new LicensedFeature(productName, featureName,
								featureProductId, featureReleaseNumber, this);
						
						feature.setDisplayName(featureDisplayName);
						
						feature.setValue(featureValue);
						
						// Unlike commonGetFeature, this field is a boolean: only "true", in any
						// case, is counted, and "counted" reads as false.
						final boolean isCounted = Boolean.parseBoolean(featureIsCounted);
						feature.setIsCounted(isCounted);

						// Same far-future mapping as in commonGetFeature.
						if (featureExpirationDate.equals("permanent")) {
							featureExpirationDate = "2399/12/31";
						}
						
						try {
							DateFormat dateFormat;
							dateFormat = new SimpleDateFormat("yyyy/MM/dd");
							Date expirationDate = dateFormat.parse(featureExpirationDate);
							feature.setExpirationDate(expirationDate);
							
						} catch (ParseException ex) {
							throw new LicenseException(LicenseException.INVALID_SERVER_RESPONSE,
									"Bad expiration date: " + featureExpirationDate);
						}
						manager.addFeature(new AcquireAllStatus(productName,feature,valueOfKey));
					}
				}
			}
		}

		try {
			// Both lines are printed to standard output on every call.
			System.out.println(" Number of different Features acquired : " +
					manager.getTotalNumberOfAcquiredFeatureObjects());
			System.out.println(" Count : "+ response.getParameter("count"));
			// The number of registered features must equal the reply's count, or the whole call
			// fails.
			if(manager.getTotalNumberOfAcquiredFeatureObjects() != 
				Integer.parseInt(response.getParameter("count"))) {
				throw new 
				LicenseException(7,
					"Invalid server response: total number of features and the count does not match.  Response from server: "+response.toString());
			}
		}
		catch (NumberFormatException nfe) {
			throw new 
			LicenseException(7,
							 "Invalid server response: attribute \"count\" has non-numeric value.  Response from server: "+response.toString());
		}

		manager.resetIterator();
		return manager;		
	}
	

	/**
	 * Returns a <CODE>LicensedFeatureInfoManager</CODE> of all items that are available
	 * in the current installation of product passed. The LicensedFeatureInfoManager
	 * is a container for <CODE>LicensedFeatureInfo</CODE> objects
	 * which contain information about the product.
	 * Each LicensedFeatureInfo object contains the product name and a LicensedFeature object.
	 * <br><br>
	 *
	 * @param prodName - The name of the product.
	 * @return LicensedFeatureInfoManager - A list of <CODE>LicensedFeatureInfo</CODE> objects.
	 *         If no information is found, the manager will be empty.
	 * @exception LicenseException - The acquirer name or the product name was not set,
	 *         or the server response is invalid.
	 */
	public LicensedFeatureInfoManager getAllLicensedFeaturesInfo(String prodName)
		throws LicenseException {	
		LicensedFeatureInfoManager manager = null;		
		
		if (acquirerName == null || acquirerName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Acquirer name cannot be null.");
		
		if (prodName == null || prodName.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Product name cannot be null.");

		RequestMsg requestMsg = new RequestMsg("getAllLicensedFeaturesInfo");
		requestMsg.addParameter("product", prodName);
		requestMsg.addParameter("lmid", Long.toString(lmId));
		requestMsg.addParameter("name", acquirerName);

		ReplyMsg response = requestMsg.send(serverURL, timeout, retryCount, retryInterval,
				username, password);
			
		if( response != null ) {
			manager = new LicensedFeatureInfoManager();
			final Enumeration e = response.keys();

			while(e.hasMoreElements()){
				final String key = e.nextElement().toString();
				if(key.startsWith("feature")){
					String productName = null;
					String featureName = null;
					String featureProductId = null;
					String featureReleaseNumber = null;
					String featureDisplayName = null;
					String featureValue = null;
					String featureExpirationDate = null;
					String featureIsCounted = null;
					
					// Feature keys carry 6 or 8 fields, with no value field:
					// "feature.DOT.P.DOT.F.DOT.Feature F.DOT.2030/01/31.DOT.false". The value
					// comes from the reply value instead.
					final String[] tokens = key.split(DELIMITER);
					
					if((tokens.length != 6) && (tokens.length != 8)) {
						throw new LicenseException(LicenseException.INVALID_SERVER_RESPONSE,
						"Improper Key-Value pair.");
					}

					//Skip the prefix <feature>
					final String featureToken = tokens[0];
					if( !featureToken.equals("feature"))
						break;
					
					productName = tokens[1];
					featureName = tokens[2];
					featureDisplayName = tokens[3];
					featureExpirationDate = tokens[4];
					featureIsCounted = tokens[5];
					if (featureName.equals(TYPE_III_FETAURE_NAME)) {
						featureProductId = tokens[6];
						featureReleaseNumber = tokens[7];
					}
					
					// The value is kept as text, not parsed.
					featureValue = response.getParameter(key);
				
					if( productName != null && featureName != null ) {
						LicensedFeature feature = new LicensedFeature(productName, featureName,
								featureProductId, featureReleaseNumber, this);
						
						feature.setDisplayName(featureDisplayName);
						
						feature.setValue(featureValue);
						
						final boolean isCounted = Boolean.parseBoolean(featureIsCounted);
						feature.setIsCounted(isCounted);

						if (featureExpirationDate.equals("permanent")) {
							featureExpirationDate = "2399/12/31";
						}
						
						try {
							DateFormat dateFormat;
							dateFormat = new SimpleDateFormat("yyyy/MM/dd");
							Date expirationDate = dateFormat.parse(featureExpirationDate);
							feature.setExpirationDate(expirationDate);
							
						} catch (ParseException ex) {
							throw new LicenseException(LicenseException.INVALID_SERVER_RESPONSE,
									"Bad expiration date: " + featureExpirationDate);
						}
						
						manager.addFeature(new LicensedFeatureInfo(productName, feature));
					}
				}
			}
		}

		try {
			// Same count rule as acquireAll: a missing or unreadable entry fails the whole call.
			if(manager.getTotalNumberOfFeatures() != 
				Integer.parseInt(response.getParameter("count"))) {
				throw new LicenseException(7,
					"Invalid server response: total number of features and the count does not match.  Response from server: "+response.toString());
			}
		}
		catch (NumberFormatException nfe) {
			throw new LicenseException(7, 
					"Invalid server response: attribute \"count\" has non-numeric value.  Response from server: "+response.toString());
		}
		
		manager.resetIterator();
		return manager;		
		
	}

		/**
		 * This method will renew all of the features of this
		 * LicenseManager object that are currently acquired.
		 * <br><br>
		 * <br>
		 * 
		 * @exception LicenseException - Thrown if there are errors connecting
		 *                                 to the server, renewing the features,
		 *                                 or parsing the response.
		 */
		public void renewAll()
				throws LicenseException {

			// lmid ties the request to licenses acquired through this object; another
			// LicenseManager has its own lmId.
			RequestMsg requestMsg = new RequestMsg("renewAll");
			/* add the application id to the request */
			requestMsg.addParameter("lmid", Long.toString(lmId));

			/* connect to the server */
			requestMsg.send(serverURL, timeout, retryCount, retryInterval,
					username, password);

		}
		/**
		 * This method will free all of the features which are currently
		 * acquired by this LicenseManager object.
		 * <br><br>
		 * <br>
		 * 
		 * @exception LicenseException - Thrown if there are errors connecting
		 *                                 to the server, freeing the features,
		 *                                 or parsing the response.
		 */
		public void freeAll() 
				throws LicenseException{

			RequestMsg requestMsg = new RequestMsg("freeAll");
			/* add the application id to the request */
			requestMsg.addParameter("lmid", Long.toString(lmId));

			/* connect to the server */
			requestMsg.send(serverURL, timeout, retryCount, retryInterval,
					username, password);
		}

		/**
		 * Sets the name used by the WebLM server to 
		 * identify the application which acquired the 
		 * feature.
		 * <br><br>
		 * @param acquirerName - The name of the acquirer
		 * @exception LicenseException
		 *                - Thrown if the name of the acquirer is empty or null.
		 */
		public void setAcquirerName(String acquirerName)
				throws LicenseException
		{
			// Once set, the name satisfies the non-empty check in acquireAll and
			// getAllLicensedFeaturesInfo.
			if ( acquirerName == null || acquirerName.equals("") )
			{
				throw new LicenseException(LicenseException.INVALID_PARAMETER, "Acquirer name is empty.");
			}

			this.acquirerName = acquirerName;
		}
	
		/**
		 * Gets the acquirer name.
		 * This method returns the name used by the WebLM server to identify
		 * the application which acquired the feature.
		 * 
		 * @return The name of the acquirer.
		 */
		public String getAcquirerName() {
			return acquirerName;
		}
	
		/**
	* Sets the username to be used for HTTP Basic authentication.
	* <br>
	* <br>
	* @param username - The username to be used
	*/
	public void setUsername(String username) throws LicenseException{
		// The setter rejects empty input, but the constructors accept any value; an empty or null
		// username simply sends no authentication.
		if (username == null || username.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Username is empty.");
		
		this.username = username;
	}
	
	/**
	 * Gets the username to be used for HTTP Basic Authentication.
	 * 
	 * @return The username.
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * Sets the password to be used for HTTP Basic authentication.
	 * <br>
	 * <br>
	 * @param password - The password to be used
	 */
	public void setPassword(String password) throws LicenseException{
		// As with setUsername, the constructors do not apply this check.
		if (password == null || password.equals(""))
			throw new LicenseException(LicenseException.INVALID_PARAMETER,
					"Password is empty.");
		this.password = password;
	}

	/**
	 * Gets the password to be used for HTTP Basic Authentication.
	 * 
	 * @return The password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Gets the URL of the WebLM server.
	 * 
	 * @return The URL.
	 */
	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Gets the number of times that a request to the
	 * WebLM server will be re-attempted until the
	 * connection is successful.
	 * 
	 * @return The retry count.
	 */
	public int getRetryCount() {
		return retryCount;
	}
	
	/**
	 * Gets the time to wait between connection
	 * attempts to the WebLM server.
	 * 
	 * @return The retry interval.
	 */
	public int getRetryInterval() {
		// Returns milliseconds, not the seconds given to the constructor: 10 becomes 10000.
		return retryInterval;
	}
	
	/**
	 * Gets the timeout period for this LicenseManager object.
	 * 
	 * @return The connection timeout period.
	 */
	public int getConnectTimeout() {
		// In milliseconds: a constructor argument of 20 seconds reads back as 20000.
		return timeout;
	}
	
	/**
	 * This method provides the unique identifier of this LicenseManager object.
	 * This is the same value that is sent to the WebLM server upon 
	 * making a request.
	 * <br>
	 * <br>
	 * @return The unique ID of this LicenseManager object.
	 */
	long getId(){
		return lmId;
	}

	/*
	 * Get certificates from URL and add them to KeyStore.
	 * The retrieval runs in a separate thread bounded by the timeout.
	 */
	private void captureServerCertificates() {
		// Capture is only for https URLs, matched in any case, when neither trustedcert.properties
		// nor javax.net.ssl.trustStore supplies the trust.
		if ((serverURL.toLowerCase().startsWith("https"))
				&& !(HttpConnection.isTrustStoreContainerManaged()))
		{
			try{					
				// Capture runs in a task so the constructor waits at most timeout milliseconds.
				// shutdownNow only interrupts the task, so it may still finish and set keyStore
				// afterwards.
				Runnable task = new Runnable() {
					public void run() {
						try {
							// Replaces the static keyStore shared by every LicenseManager; the
							// last capture to finish wins.
							HttpConnection.keyStore = getCertificatesFromURL(KeyStore.getDefaultType());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				ExecutorService executor = Executors.newSingleThreadExecutor();
				Future<?> future = executor.submit(task);

				try {
					// The task catches its own exceptions, so only a timeout or an interruption
					// reaches the handlers here.
					future.get(timeout, TimeUnit.MILLISECONDS); 
				} catch (TimeoutException ex) {
					ex.printStackTrace();
				} finally {
					executor.shutdownNow();
				}
			}
			catch(Exception e)
			{
				// All failures are printed and ignored; the constructor still succeeds, and HTTPS
				// then uses whatever keyStore holds.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get certificates from URL and add to trust store.
	 * If the WebLM server 
	 * is not available at the time of connection, an exception will be thrown.
	 * @param type - The key store type of the returned trust store
	 * @return A trust store holding the certificate chain presented by the server
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyManagementException
	 */
	private KeyStore getCertificatesFromURL(String type) throws KeyStoreException, IOException,
	NoSuchAlgorithmException, CertificateException, KeyManagementException
	{
		// load the JSSE truststore
		KeyStore keyStore;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Left empty on purpose: the delegate trust manager then trusts nothing and rejects every
		// chain, but only after SavingTrustManager has saved it.
		keyStore.load(null); //we don't load in the lib path from the default set of key stores

		SSLContext context = null;
		context = SSLContext.getInstance("TLS");

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);

		// The first trust manager of the default algorithm is taken to be an X509TrustManager.
		X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		SavingTrustManager trustManager = new SavingTrustManager(defaultTrustManager);

		context.init(null, new TrustManager[] { trustManager }, null);

		final SSLSocketFactory factory = context.getSocketFactory();

		URL urlObj = new URL(serverURL);

		String ip= urlObj.getHost();
		int port = urlObj.getPort();
		// A URL without a port uses the https default of 443. The capture connects straight to
		// host and port.
		if (port == -1)
		{
			port = 443;
		}

		final SSLSocket socket = (SSLSocket) factory.createSocket(ip, port);

		// A fixed 10 second read limit for the handshake, separate from the timeout field.
		socket.setSoTimeout(10000);
		try {
			// Because the store is empty, the handshake normally fails after the server's chain
			// has been seen, so an SSLException is expected here.
			socket.startHandshake();
			socket.close();
		} catch (final SSLException e) {
			// the chain has already been captured by the trust manager
		}

		// Null if the server never presented a chain.
		final X509Certificate[] certChain = trustManager.getChain();

		// create and load a new trust store with PKCS12 or JKS format
		KeyStore trustStore = KeyStore.getInstance(type);
		trustStore.load(null);

		int count = 0;

		// Aliases follow the order in which the server sent the chain: for host h, these are h_0,
		// h_1 and so on.
		String alias = ip+"_";
		for (final X509Certificate certificate : certChain) {
			trustStore.setCertificateEntry(alias+count, certificate);
			count++;
		}

		return trustStore;
	}
	
	/**
	 * Records the chain the server presents, then delegates the decision, so the chain is kept
	 * even when the delegate rejects it.
	 */
	class SavingTrustManager implements X509TrustManager {

	    private final X509TrustManager trustManager;
	    private X509Certificate[] chain;

	    SavingTrustManager(X509TrustManager tm) {
	        this.trustManager = tm;
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        // Only used on the client side of a handshake, so the server-side methods are not
	        // supported.
	        throw new UnsupportedOperationException();
	    }

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	        throw new UnsupportedOperationException();
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	        // Saved before delegating, so the chain survives the delegate's CertificateException.
	        this.chain = chain;
	        trustManager.checkServerTrusted(chain, authType);
	    }

	    public X509Certificate[] getChain() {
	        return chain;
	    }

	    public void setChain(X509Certificate[] chain) {
	        this.chain = chain;
	    }
	}

}
