package com.jaltatia.weblm;

import com.jaltatia.weblm.hostidgenerator.HostIDGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * RequestMsg class will encapsulate the propertise object,
 * which will act as the request objects from WebLM client to server
 * @see XNI
 */
class RequestMsg extends Properties {
    /**
	 * Constructor to initializes a newly created parameters. 
	 * @param requestType the request type as a String.
	 */	
	public RequestMsg(String requestType) {
		setProperty("request", requestType);		
	}
	
	/**	
	 * Adds the specified parameter to internal properties object.
	 * @param keyword parameter name
	 * @param value	parameter value
	 */
	void addParameter(String keyword, String value) {
		// Null keys or values are dropped silently, because Properties cannot store null.
		if (keyword == null || value == null)
			return;
		setProperty(keyword, value);
	}

	/**	
	 * Adds the specified parameter to internal properties object.	
	 * @param keyword parameter name
	 * @param value	parameter value
	 */
	void addParameter(String keyword, int value) {
		if (keyword == null)	
			return;
		setProperty(keyword, Integer.toString(value));
	}

	/**
	 * Gets the request value.
	 * @return request value as a the String.
	 */
	String getRequestType() {
		return getProperty("request");
	}
	
	/**
	 * Sends the request parameter to the WebLM Server.
     * @param serverURLString The URL of the WebLM server.
     * @param timeout The value of time to wait for a reply from the server.
     * @param retryCount The number of times to attempt to contact the server.
     * @param retryInterval The length of time to wait before trying again after an unexpected failure.
     * @param username The user name to be used while contacting the server with basic authentication, NULL if no authentication is required.
     * @param password The password to be used while contacting the server, NULL if no authentication is required.
	 * @exception LicenseException If an error or exception occurs due to any reason.
	 */
	ReplyMsg send(String serverURLString, int timeout, int retryCount, int retryInterval, String username, String password) throws LicenseException {
		try{
			ReplyMsg response = null ;
			InputStream is = null;
			// The xni is added before sending so the reply can be checked against encode(sendXNI)
			// below.
			int sendXNI = XNI.next();
			addParameter("xni", Integer.toString(sendXNI));
			
			/* Setting the client host id of license client to the request object
			 * sent to server.
			 */
			try{
				String clientHostID = HostIDGenerator.getHostID();
				addParameter("clienthostid", clientHostID);
			} catch(Exception ex){
				//do nothing, the client host id is optional
			}
			// A malformed string throws here and becomes code 24 before the scheme check runs.
			URL serverURL = new URL(serverURLString);
			String protocol = serverURL.getProtocol();
			

			if(!serverURLString.startsWith("http://") 
					&& !serverURLString.startsWith("https://") && !serverURLString.startsWith("HTTP://")
                    && !serverURLString.startsWith("HTTPS://")	)
			{
				throw new LicenseException(23, "Invalid or unsupported url - "+serverURLString+".");
			}
			
			String host = serverURL.getHost();
			if(host == null || host.equals(""))
				throw new LicenseException(10, "Invalid url - "+serverURLString+".");
			
			HttpConnection conn = new HttpConnection(serverURL, timeout, protocol);
		    is = conn.writeProperties(this, retryCount, retryInterval, username, password);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String replyStr;
			// Only the first line of the reply is decoded; an empty or missing line gives code 4.
			replyStr = br.readLine();
			if (replyStr == null || replyStr.isEmpty())
				throw new LicenseException(4);
			
			response = HttpConnection.decodeFromString(replyStr);
			if (response == null)
				throw new LicenseException(4);

			String responseType = response.getType();
			// The checks run in order: server error, then a type that must match the request type,
			// then the xni handshake.
			if(responseType == null){
				throw new LicenseException(4);
			}else if(responseType.equals("error")){
				// Passes on the server's own error code, or 4 when none can be read.
				throw new LicenseException(response.getErrorCode());
			}else if(!responseType.equals(getRequestType())){
				throw new LicenseException(4, responseType);
			}else if (!XNI.decode(sendXNI, response.getIntParameter("xni"))) {
				throw new LicenseException(4, "Unexpected XNI value received from server.");
			}
			
			return response;
		} catch( MalformedURLException mfue) {
			throw new LicenseException(24, mfue.getMessage());
		} catch (IOException ioe) {
			throw new LicenseException(3, ioe.getMessage());
		} catch (LicenseException le){
			throw le;
		}catch(Exception e) {
			e.printStackTrace();
			throw new LicenseException(6, e.getMessage());
		}
	}
}
