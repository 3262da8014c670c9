package com.jaltatia.weblm.service;

import com.jaltatia.weblm.logging.AppLogger;

/**
 * WebLMException class is used for returning the WebLM error code. 
 * 
 */
public class WebLMException 
	extends Exception {
	
	private int				  errorCode;
	private String   		message;
	private Exception 	rootCause;
    


	/**
	 * Class constructor.
	 * 
	 * @param	eCode	the error code
	 * @param	eMessage	the message
	 * @param	eException	the root cause
	 */	
	public WebLMException(int eCode, String eMessage, Exception eException) {
	
		// The cause is kept only here, not passed to super, so getCause() returns null; use
		// getRootCause().
		this.errorCode 	= eCode;
		this.message 		= eMessage;
		this.rootCause 	= eException;
        AppLogger log = AppLogger.getLogger("Exception");
		// Every construction is logged once, using toString below.
		log.error("Error= " + this.toString());
	}//End of WebLMException


	/**
	 * Class constructor.
	 * 
	 * @param	eCode	the error code
	 * @param	eMessage	the message
	 */	
	public WebLMException(int eCode, String eMessage) {
	
		this(eCode, eMessage, null);

	}//End of WebLMException


/**
	 * Gets the error code.
	 * 
	 * @return	int the error code
	 */	
	public int getErrorCode() {
	
		return this.errorCode;
		
	}//End of getErrorCode

	
	/**
	 * Gets the message.
	 * 
	 * @return	String the message
	 */	
	public String getMessage() {
	
		// Overrides Throwable's message, which stays null since super receives nothing.
		return this.message;
		
	}//End of getMessage

	
	/**
	 * Gets the root cause.
	 * 
	 * @return	Exception the root cause
	 */	
	public Exception getRootCause() {
	
		return this.rootCause;
		
	}//End of getRootCause

	
	/**
	 * Returns the string representation of exception.
	 * 
	 * @return	String the string representation of exception
	 */	
	public String toString() {
	
		// Example: code 5, null message, no cause gives "Error Code = 5, Message = ''".
		return 	"Error Code = " + errorCode + ", "
					+
					"Message = '" + ((message == null) ? "" : message) + "'"
					+
					((rootCause == null) ? "" : ", Root Exception = '" + rootCause + "'");
		
	}//End of toString


}//End of class WebLMException
