package com.jaltatia.weblm;

import java.util.Properties;

/**
 * ReadEnv reads the environment variables of the process.
 */
class ReadEnv {

	/**
	 * Returns the environment variables of the process.
	 * @return <code>Properties</code> holding one entry per environment variable
	 */
	static Properties getEnvVars() {
		Properties envVars = new Properties();
		// Each environment variable becomes one entry, and later changes to the returned
		// Properties never reach the process environment.
		envVars.putAll(System.getenv());
		return envVars;
	}
}
