package com.jaltatia.weblm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The user pages, list, reset another user's password and delete users, and the
 * password change a reset forces at the next login, through Tomcat. They change
 * user1 in the shared users.xml, so they run in name order: list, reset, delete.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserPagesTest {

	private WebLMTestServer.Browser loggedIn;

	@After
	public void logOut() throws Exception {
		if (loggedIn != null)
			loggedIn.get("weblmlogout.jsp");
	}

	@Test
	public void a_usersPageListsEveryUser() throws Exception {
		loggedIn = WebLMTestServer.loginAsAdmin();
		String page = loggedIn.get("weblmmanageusers.jsp");
		assertTrue(page, page.contains(">admin<p/>") && page.contains(">user1<p/>"));
	}

	@Test
	public void b_resetPasswordMakesTheUserChangeItAtNextLogin() throws Exception {
		loggedIn = WebLMTestServer.loginAsAdmin();
		// Resetting user1's password forces user1 to change it at the next login.
		String page = loggedIn.post("weblmmodifyuser.jsp",
			"userMenu=user1&passwordField=reset123&confirmPasswordField=reset123&changeButton=Change");
		assertTrue(page, page.contains("Password updated for user <b>user1</b>."));
		// The admin must log out first, since only one user may be logged in.
		loggedIn.get("weblmlogout.jsp");

		loggedIn = new WebLMTestServer.Browser();
		LoginAndFrameTest.login(loggedIn, "user1", "reset123");
		// The login answers with a redirect to the password change instead of the start page.
		assertTrue(loggedIn.location, loggedIn.location.endsWith("weblmchangepassword.jsp"));
		page = loggedIn.post("weblmchangepassword.jsp",
			"oldPasswordField=reset123&passwordField=user1new&confirmPasswordField=user1new&changeButton=Change");
		assertTrue(page, page.contains("Your password has been changed."));
		page = LoginAndFrameTest.login(loggedIn, "user1", "user1new");
		// user1 is no administrator: the side bar offers the password change but not user
		// management.
		assertTrue(page, page.contains("Welcome to WebLM") && page.contains("weblmchangepassword.jsp"));
		assertFalse(page, page.contains("weblmmanageusers.jsp"));
	}

	@Test
	public void c_deleteUsersDeletesAllButTheAdministrator() throws Exception {
		loggedIn = WebLMTestServer.loginAsAdmin();
		String page = loggedIn.post("weblmdeleteuser.jsp", "getUserSelected=user1&deleteUserButton=Delete");
		assertTrue(page, page.contains("The following users were deleted:<br>user1"));
		// The administrator is never deleted. This list separates names with a newline, not <br>.
		page = loggedIn.post("weblmdeleteuser.jsp", "getUserSelected=admin&deleteUserButton=Delete");
		assertTrue(page, page.contains("The following users could not be deleted:\nadmin"));
		page = loggedIn.get("weblmmanageusers.jsp");
		assertTrue(page, page.contains(">admin<p/>") && !page.contains(">user1<p/>"));
	}
}
