package com.jaltatia.weblm.service;

import com.jaltatia.weblm.logging.AppLogger;

/**
 * Configuration exception that logs its message when created
 * 
 *
 */
public class ConfigException extends Exception {
	/**
	 * Field initializers run right after super(), so this logger is ready before the constructor
	 * logs.
	 */
	AppLogger log = AppLogger.getLogger("WebLM");

	/**
	 * Constructor with no parameters
	 */
	public ConfigException() {
		this("ConfigException");
	}

	/**
	 * Constructor 
	 * @param message error message string 
	 */
	public ConfigException(String message) {
		// A null cause logs the message without a Cause part.
		this(message, null);
	}

	/**
	 * Constructor
	 * @param msg error message string 
	 * @param cause cause for the exception
	 */
	public ConfigException(String msg, Throwable cause) {
		super(msg,cause);
		if (cause != null) {
			log.error("Configuration Exception: "+msg+ " Cause: "+cause);
		}
		else {
			log.error("Configuration Exception: "+msg);
		}
	}

}
