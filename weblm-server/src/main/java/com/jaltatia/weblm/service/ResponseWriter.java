/*
 * Reads and saves an SMTP host, login and password.
 */
package com.jaltatia.weblm.service;

public interface ResponseWriter
{
	String getHost();

	String getLogin();

	String getPassword();

	void saveSmtp(String host, String login, String password)
		throws ConfigException;
}
