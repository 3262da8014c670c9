package com.jaltatia.weblm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the WebLM server, read from WebLMMessages.properties.
 * The texts are MessageFormat patterns where the callers pass arguments.
 */
public class MessageBundle {

	private static final String BUNDLE_NAME = "com.jaltatia.weblm.WebLMMessages";

	/**
	 * Created lazily, and getInstance is synchronized so that only one instance is ever built.
	 */
	private static MessageBundle instance = null;

	private ResourceBundle bundle = null;

	private MessageBundle() {
		// getBundle throws MissingResourceException when the properties file is absent, so
		// getInstance fails in that case.
		bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	public static synchronized MessageBundle getInstance() {
		if (instance == null) {
			instance = new MessageBundle();
		}
		return instance;
	}

	/**
	 * Returns the text of the key, or the key itself when the bundle lacks it.
	 */
	public String getMessage(String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * This is an alias of getMessage with the same fallback to the key.
	 */
	public String getString(String key) {
		return getMessage(key);
	}
}
