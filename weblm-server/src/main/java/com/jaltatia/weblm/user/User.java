package com.jaltatia.weblm.user;

import com.jaltatia.weblm.security.PasswordEncoder;

/**
 * User is a WebLM user: user name, encoded password, administrator flag and
 * the reset password flag that forces a password change after login.
 */
public class User 
{
	private String username;
	/**
	 * Holds the encoded form. Compare it with encoded input, as WebLMClientChangePassword does.
	 */
	private String password;
	private boolean admin;
	private boolean resetPassword;

	/**
	 * Class constructor.
	 * @param username - the user name
	 * @param password - the encoded password
	 * @param admin - true for an administrator
	 * @param resetPassword - true when the password must be changed at next login
	 */
	public User(String username, String password, boolean admin, boolean resetPassword)
	{
		this.username = username;
		this.password = password;
		this.admin = admin;
		this.resetPassword = resetPassword;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Stored as given. Callers pass an already encoded password.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public boolean isResetPassword()
	{
		return resetPassword;
	}

	public void setResetPassword(boolean resetPassword)
	{
		this.resetPassword = resetPassword;
	}

	/**
	 * Encodes a clear text password the way the user database keeps it.
	 * @param password - the clear text password
	 * @return the encoded password
	 */
	public String encrypt(String password)
	{
		// Uses the same encoder as the stored passwords, so the result can be compared with
		// getPassword().
		return PasswordEncoder.getInstance().encode(password);
	}
}
