package com.jaltatia.weblm.user;

/**
 * UserException is thrown by the user database. Its message is an error key;
 * error code 0 means the user file cannot be read or written.
 */
public class UserException 
	extends Exception 
{
	/**
	 * Code 0 means the user file itself could not be read or written; every other error carries 1
	 * unless a caller passes another code.
	 */
	private int errorCode;

	/**
	 * Class constructor, with the default error code 1.
	 * @param message - the error key
	 */
	public UserException(String message)
	{
		// Errors that are not file failures get code 1, so callers can tell them from the code 0
		// read and write errors.
		this(message, 1);
	}

	/**
	 * Class constructor.
	 * @param message - the error key
	 * @param errorCode - the error code
	 */
	public UserException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
