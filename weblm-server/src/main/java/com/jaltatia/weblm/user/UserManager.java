package com.jaltatia.weblm.user;

import com.jaltatia.weblm.user.xml.XmlUserStore;

import java.util.ArrayList;

/**
 * UserManager gives the WebLM pages access to the user database.
 */
public class UserManager 
{
	/**
	 * Created on first use under the class lock. If the user file cannot be read, this stays null,
	 * so the next call tries to read it again.
	 */
	private static UserManager instance = null;

	private XmlUserStore store;

	private UserManager(XmlUserStore store)
	{
		this.store = store;
	}

	/**
	 * Returns the user manager.
	 * @return the UserManager instance
	 */
	public static synchronized UserManager getInstance() throws UserException
	{
		if (instance == null)
			instance = new UserManager(XmlUserStore.getInstance());
		return instance;
	}

	/**
	 * Finds a user by name.
	 * @param username - the user name
	 * @return the user, or null when there is none
	 */
	public User getUser(String username) throws UserException
	{
		// The name must match the Username attribute exactly, case included.
		return store.getUser("Username", username);
	}

	/**
	 * Saves the password and reset password flag of a user.
	 * @param user - the user
	 */
	public void updateUser(User user) throws UserException
	{
		store.updateUser(user);
	}

	/**
	 * Returns all the users.
	 * @return ArrayList of User
	 */
	public ArrayList getAllUsers()
	{
		return store.getAllUsers();
	}

	/**
	 * Returns the names of the users that are not administrators.
	 * @return ArrayList of user names
	 * @throws UserException NO_USERS_AVAILABLE when there is none
	 */
	public ArrayList getUsersExcludingAdmin() throws UserException
	{
		ArrayList names = new ArrayList();
		ArrayList users = store.getAllUsers();
		for (int i = 0; i < users.size(); i++)
		{
			User user = (User)users.get(i);
			if (!user.isAdmin())
				names.add(user.getUsername());
		}
		// No plain users is reported as an error, not as an empty list, so callers must catch
		// NO_USERS_AVAILABLE.
		if (names.size() == 0)
			throw new UserException("NO_USERS_AVAILABLE");
		return names;
	}

	/**
	 * Deletes users; administrators and unknown names are not deleted.
	 * @param usernames - the user names
	 * @return ArrayList of the user names that were not deleted
	 */
	public ArrayList deleteUsers(String[] usernames) throws UserException
	{
		// Each name is deleted and saved in its own store call. If a save throws partway through,
		// the names already deleted stay deleted. A name given twice is deleted once and then
		// reported as failed.
		ArrayList failed = new ArrayList();
		for (int i = 0; i < usernames.length; i++)
		{
			User user = store.getUser("Username", usernames[i]);
			if (user == null || user.isAdmin())
				failed.add(usernames[i]);
			else
				store.deleteUser(usernames[i]);
		}
		return failed;
	}
}
