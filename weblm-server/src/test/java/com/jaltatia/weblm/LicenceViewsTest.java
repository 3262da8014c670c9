package com.jaltatia.weblm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;

/**
 * The licence views of a product built from licence XML behind the licence-file
 * check, as Tomcat renders them for the logged-in administrator.
 */
public class LicenceViewsTest {

	/**
	 * SEATS is counted, with a value and an expiration date. REPORTS is neither, so the pages show
	 * it as "Not counted" and "permanent".
	 */
	private static final String FEATURES = "<Feature type=\"counted\"><Name>SEATS</Name><DisplayName>Seats</DisplayName>"
		+ "<Value>5</Value><ExpirationDate>2099/12/31</ExpirationDate></Feature>"
		+ "<Feature><Name>REPORTS</Name><DisplayName>Reports</DisplayName><Value>enabled</Value></Feature>";

	/**
	 * One admin session serves the whole class. Only one administrator may be logged in at a time,
	 * so logOut must run to free the login for other classes.
	 */
	private static WebLMTestServer.Browser browser;

	@BeforeClass
	public static void logIn() throws Exception {
		browser = WebLMTestServer.loginAsAdmin();
	}

	@AfterClass
	public static void logOut() throws Exception {
		browser.get("weblmlogout.jsp");
	}

	/** The page as the browser gets it while the product is installed. */
	private static String view(Product product, String page) throws Exception {
		// The product sits in the shared ProductList only for this one request. The finally
		// removes it even when the request throws, so no later test sees it.
		ProductList.getInstance().addProduct(product);
		try {
			return browser.get(page);
		} finally {
			ProductList.getInstance().removeProduct(product);
		}
	}

	private static void assertFeatures(String page) {
		assertTrue(page, page.contains("Seats<br>(SEATS)"));
		assertTrue(page, page.contains(">5</td>") && page.contains("2099/12/31"));
		assertTrue(page, page.contains("enabled") && page.contains("Not counted") && page.contains("permanent"));
	}

	@Test
	public void standardLicenceShowsItsFeaturesAndLinksToPeakUsage() throws Exception {
		String page = view(WebLMTestServer.product("standard", "ViewStandard", FEATURES), "weblmviewstandardlic.jsp?product=ViewStandard");
		assertTrue(page, page.contains("Standard License ViewStandard 1.0: Features"));
		assertFeatures(page);
		assertTrue(page, page.contains("weblmviewallocpeakusage.jsp?product=ViewStandard"));
	}

	@Test
	public void allocationLicenceShowsItsFeatures() throws Exception {
		String page = view(WebLMTestServer.product("allocation", "ViewAllocation", FEATURES), "weblmviewallocationlic.jsp?product=ViewAllocation");
		assertTrue(page, page.contains("Allocation License ViewAllocation 1.0: Features"));
		assertFeatures(page);
	}

	@Test
	public void peakUsageShowsTheCountsOfCountedFeatures() throws Exception {
		Product product = WebLMTestServer.product("allocation", "ViewPeakUsage", FEATURES);
		LicenseFeature seats = product.getFeature("SEATS");
		ProductList.getInstance().addProduct(product);
		String page;
		try {
			// Two of the five seats are held while the page is read: 2 of 5 shows as "2/40%" and a
			// peak of 40. They are freed before the product is removed.
			product.checkOutFeature("peakUser", seats, "127.0.0.1", 2);
			page = browser.get("weblmviewallocpeakusage.jsp?product=ViewPeakUsage");
			product.freeLicense("peakUser", seats, "127.0.0.1", 2);
		} finally {
			ProductList.getInstance().removeProduct(product);
		}
		// The peak usage page writes <BR> in upper case, unlike the licence pages.
		assertTrue(page, page.contains("Seats<BR>(SEATS)"));
		assertTrue(page, page.contains(">5</td>") && page.contains("2/40%") && page.contains(">40</td>"));
		// REPORTS is not counted, so the peak usage page leaves it out.
		assertTrue(page, !page.contains("(REPORTS)") && page.contains("weblmviewallocationlic.jsp?product=ViewPeakUsage"));
	}

	@Test
	public void enterpriseLicenceShowsItsFeatures() throws Exception {
		String page = view(WebLMTestServer.product("enterprise", "ViewEnterpriseFeatures", "<Enterprise id=\"E8\"/>" + FEATURES), "weblmviewenterpriselic.jsp?product=ViewEnterpriseFeatures");
		assertTrue(page, page.contains("Enterprise License ViewEnterpriseFeatures 1.0: Features"));
		assertTrue(page, page.contains("Seats<br>(SEATS)") && page.contains("Not counted"));
	}

	/** The local WebLMs are kept in a signed store, which refuses to be saved: the page stops there. */
	@Test
	public void enterpriseLicenceLocalWebLMsStopAtTheirSignedStore() throws Exception {
		String page = view(WebLMTestServer.product("enterprise", "ViewEnterpriseSites", "<Enterprise id=\"E8\"/>" + FEATURES), "weblmviewenterpriselic.jsp?product=ViewEnterpriseSites&view=system");
		// A 500 status still returns the error body, which holds the exception text.
		assertEquals(500, browser.status);
		assertTrue(page, page.contains("ConfigException: Failed to save the record EntSystemConfiguration.xml"));
	}

	@Test
	public void unknownProductShowsItsError() throws Exception {
		browser.get("weblmviewstandardlic.jsp?product=ViewUnknown");
		// The browser follows no redirects, so the error page is fetched on its own.
		assertEquals("error.jsp", browser.location);
		assertTrue(browser.get("error.jsp").contains("Product ViewUnknown does not exist."));
	}
}
