package com.jaltatia.weblm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;

/**
 * Log in (one administrator at a time), log out, the change-password errors and the
 * page frame's side bar, through weblmlogin.jsp and the servlets as Tomcat joins them.
 */
public class LoginAndFrameTest {

	private WebLMTestServer.Browser admin;

	@After
	public void logOut() throws Exception {
		if (admin != null)
			admin.get("weblmlogout.jsp");
	}

	/**
	 * The values go into the form unencoded, so they must hold no '&', '=', '+' or '%'.
	 */
	static String login(WebLMTestServer.Browser browser, String user, String password) throws Exception {
		return browser.post("weblmlogin.jsp", "username=" + user + "&password=" + password + "&loginButton=Log+In");
	}

	@Test
	public void loginShowsTheStartPageWithTheSideBar() throws Exception {
		admin = WebLMTestServer.loginAsAdmin();
		// The browser is already logged in, and posting the login again answers with the start
		// page.
		String page = login(admin, "admin", WebLMTestServer.adminPassword);
		assertTrue(page, page.contains("Welcome to WebLM") && page.contains("WebLM Version"));
		assertTrue(page, page.contains("href=\"weblmmanageusers.jsp\"") && page.contains("href=\"weblmlogout.jsp\""));
	}

	@Test
	public void logoutFreesTheLoginAndPagesAskForLoginAgain() throws Exception {
		WebLMTestServer.Browser browser = WebLMTestServer.loginAsAdmin();
		assertTrue(browser.get("weblmlogout.jsp").contains("You have been logged out of WebLM."));
		// Logout clears the context attribute that marks the one logged-in administrator.
		assertNull(WebLMTestServer.context().getServletContext().getAttribute("weblmapp-user-session"));
		String page = browser.get("weblmmanageusers.jsp");
		assertTrue(page, page.contains("name=\"loginButton\"") && !page.contains("weblmlogout.jsp"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
		WebLMTestServer.Browser browser = new WebLMTestServer.Browser();
		assertTrue(login(browser, "admin", "wrong").contains("<font color=\"red\">Invalid user name or password.</font>"));
		assertTrue(login(browser, "", "").contains("<font color=\"red\">Invalid user name or password.</font>"));
		// without a password field the servlet's own text is shown
		String page = browser.post("weblmlogin.jsp", "username=admin&loginButton=Log+In");
		assertTrue(page, page.contains("An error occurred while logging in. Please try again later."));
		// A failed login never takes the administrator slot.
		assertNull(WebLMTestServer.context().getServletContext().getAttribute("weblmapp-user-session"));
	}

	@Test
	public void anotherUserCannotLogInWhileTheAdministratorIs() throws Exception {
		admin = WebLMTestServer.loginAsAdmin();
		// user1 comes from the seeded users.xml. It is refused while the admin holds the login,
		// and the admin's session is kept.
		String page = login(new WebLMTestServer.Browser(), "user1", "user1pass");
		assertTrue(page, page.contains("Another administrator is already logged in to WebLM."));
		assertTrue(admin.get("weblmmanageusers.jsp").contains("href=\"weblmlogout.jsp\""));
	}

	@Test
	public void changePasswordWithAWrongOldPasswordKeepsThePassword() throws Exception {
		admin = WebLMTestServer.loginAsAdmin();
		// An empty old password never matches, so the new password must be refused.
		String page = admin.post("weblmchangepassword.jsp",
			"oldPasswordField=&passwordField=other123&confirmPasswordField=other123&changeButton=Change");
		assertTrue(page, page.contains("<font color=\"red\">The old password is not correct.</font>"));
		// Logging in with the unchanged password shows the change did not happen.
		assertTrue(login(admin, "admin", WebLMTestServer.adminPassword).contains("Welcome to WebLM"));
	}

	@Test
	public void titleAndLocationTextsOfTheFrameAreShownAsText() throws Exception {
		WebLMTestServer.Browser browser = new WebLMTestServer.Browser();
		// The parameters carry URL-encoded markup and a quote. The page must escape them, so no
		// raw <b> may appear.
		String page = browser.get("weblmpgtitlebar.jsp?body-title-text=%3Cb%3ELicences%3C%2Fb%3E&image-name=a%22b");
		assertTrue(page, page.contains("&lt;b&gt;Licences&lt;/b&gt;") && page.contains("a&quot;b") && !page.contains("<b>"));
		page = browser.get("weblmlocationbar.jsp?body-location-text=Products+%3E+%3Cb%3E1.0%3C%2Fb%3E");
		assertTrue(page, page.contains("Products &gt; &lt;b&gt;1.0&lt;/b&gt;"));
	}

	@Test
	public void sideBarLinksThePagesOfEachProductByType() throws Exception {
		admin = WebLMTestServer.loginAsAdmin();
		Product standard = WebLMTestServer.product("standard", "SideBarStandard", "");
		Product enterprise = WebLMTestServer.product("enterprise", "SideBarEnterprise", "<Enterprise id=\"E6\"/>");
		ProductList.getInstance().addProduct(standard);
		ProductList.getInstance().addProduct(enterprise);
		try {
			String page = admin.get("weblmmanageusers.jsp");
			assertTrue(page, page.contains("href=\"weblmviewstandardlic.jsp?product=SideBarStandard\""));
			assertTrue(page, page.contains("href=\"weblmviewenterpriselic.jsp?product=SideBarEnterprise\""));
			// No enterprise product is in use yet, so the enterprise links are absent.
			assertFalse(page, page.contains("weblmentallocview.jsp"));
			// the enterprise licence page makes its product the one in use
			page = admin.get("weblmviewenterpriselic.jsp?product=SideBarEnterprise");
			assertTrue(page, page.contains("href=\"weblmentallocview.jsp\"") && page.contains("href=\"weblmgetenterpriseusagesummary.jsp\""));
			assertTrue(page, page.contains("href=\"weblmconfigenterprisesiteview.jsp\"") && page.contains("href=\"weblmconfigenterprisesitedelete.jsp\""));
		} finally {
			ProductList.getInstance().removeProduct(standard);
			ProductList.getInstance().removeProduct(enterprise);
		}
	}
}
