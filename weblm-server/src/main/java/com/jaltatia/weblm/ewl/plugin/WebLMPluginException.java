package com.jaltatia.weblm.ewl.plugin;

/**
 * The class to hold Exception information when a backend exception occurs Exceptions should be mapped to user
 * understandable exceptions in this class. Error Code identifies an exception occurred and this error code is available
 * when the exception in caught in the presentation layer. The error code helps to display the user interface error
 * messages appropriately.
 */
public class WebLMPluginException extends Exception 
{
	

	/** Exception error Code */
	private int errorCode;

	/** Exception Message */
	private String message;
	
	
	/** Root exception */
	private Exception rootException;	

	/**
	 * The constructor to create the WebLMPluginException with the error code and the error message formatted as
	 * specified
	 */
	public WebLMPluginException(int errorCode, String message, Exception rootException) 
	{
		// The message and root exception are kept only in these fields; the Exception superclass
		// never receives them, so getCause() returns null.
		this.errorCode = errorCode;
		this.message = message;
		this.rootException = rootException;
	}

	/**
	 * The constructor to create the WebLMPluginException with the error code and the error message formatted as
	 * specified
	 */
	public WebLMPluginException(int errorCode, String message) 
	{
		this(errorCode, message, null);
	}

	/**
	 * Get the Error Code
	 * 
	 * @return the Error Code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Get the Message
	 * 
	 * @return the user message
	 */
	public String getMessage() {
		// Overrides the inherited method so the stored message is returned, null included.
		return message;
	}

	/**
	 * Get the Root Exception
	 * 
	 * @return the Exception
	 */
	public Exception getRootException() {
		return rootException;
	}

	/**
	 * A String representation of the Exception Object.
	 * 
	 * @return the exception representation as a String
	 */
	public String toString() {
		// A null message prints as empty quotes and a null root exception is left out, e.g. Error
		// Code = 5, Message = ''.
		return "Error Code = " + errorCode + ", " + "Message = '" + (message == null ? "" : message) + "'"
				+ (rootException == null ? "" : ", Root Exception = '" + rootException + "'");
	}
}
