package com.jaltatia.weblm.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * PasswordEncoder encodes the passwords kept in the WebLM user database:
 * the Base64 form of the SHA-256 digest of the password.
 */
public class PasswordEncoder 
{
	private static PasswordEncoder instance = new PasswordEncoder();

	private PasswordEncoder()
	{
	}

	/**
	 * Returns the password encoder.
	 * @return the PasswordEncoder instance
	 */
	public static PasswordEncoder getInstance()
	{
		return instance;
	}

	/**
	 * Encodes a clear text password.
	 * @param password - the clear text password
	 * @return the encoded password
	 */
	public String encode(String password)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// UTF-8 is fixed so the stored value for a password does not depend on the platform
			// default charset. A null password throws NullPointerException here.
			return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-256, so this is not expected in practice. It is
			// rethrown unchecked so callers need no catch.
			throw new IllegalStateException(e.toString());
		}
	}
}
