package com.jaltatia.weblm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;

/**
 * The enterprise licence pages (allocations, usage, local WebLM sites) for an enterprise
 * product built behind the licence-file check: each page goes as far as the signed store
 * of the product that holds its data, which refuses to be saved or read.
 */
public class EnterprisePagesTest {

	/**
	 * The tests match these texts as substrings of the server's 500 error body.
	 */
	private static final String ENT_SYSTEMS_REFUSED = "ConfigException: Failed to save the record EntSystemConfiguration.xml";
	private static final String LICENSE_DATA_REFUSED = "ConfigException: Failed to save the record LicenseData.xml";
	private static final String LICENSE_DATA_UNSIGNED = "ConfigException: corrupted file found. File: LicenseData.xml";
	private static final String SYNC_REFUSED = "ConfigException: Error in syncing ent system data to license data.";

	private WebLMTestServer.Browser admin;
	private Product product;

	@Before
	public void logIn() throws Exception {
		admin = WebLMTestServer.loginAsAdmin();
	}

	/**
	 * Removes the installed product so that later tests never find it. The product is still null
	 * if setup failed before installation.
	 */
	@After
	public void logOut() throws Exception {
		if (product != null)
			ProductList.getInstance().removeProduct(product);
		admin.get("weblmlogout.jsp");
	}

	/** Installs an enterprise product of this machine, built as for a verified licence file, and makes it the current product. */
	private void useEnterpriseProduct(String name) throws Exception {
		// One enterprise with id E10 and one counted feature, SEATS, with value 10. Viewing the
		// page both checks that the feature view renders and stores the product as the session's
		// current product.
		product = WebLMTestServer.product("enterprise", name, "<Enterprise id=\"E10\"/>"
			+ "<Feature type=\"counted\"><Name>SEATS</Name><DisplayName>Seats</DisplayName><Value>10</Value></Feature>");
		assertTrue(ProductList.getInstance().addProduct(product));
		assertTrue(admin.get("weblmviewenterpriselic.jsp?product=" + name).contains("Seats<br>(SEATS)"));
	}

	/** The page stops where the store refuses, and the server's error report names the refusal. */
	private void assertRefused(String body, String refusal) {
		assertEquals(500, admin.status);
		assertTrue(body, body.contains(refusal));
	}

	@Test
	public void pagesWithoutCurrentProductSendToErrorPage() throws Exception {
		String[] pages = { "weblmentallocview.jsp", "weblmentallocchange.jsp", "weblmgetenterpriseusagesummary.jsp",
			"weblmentgetusage.jsp?sid=1", "weblmentgetentusage.jsp", "weblmconfigenterprisesiteview.jsp",
			"weblmconfigenterprisesitemodify.jsp", "weblmentmodifyselected.jsp?selectedsid=1",
			"weblmconfigenterprisesitedelete.jsp" };
		for (int i = 0; i < pages.length; i++) {
			admin.get(pages[i]);
			assertEquals(pages[i], 302, admin.status);
			assertTrue(pages[i], admin.location.endsWith("error.jsp"));
		}
		assertTrue(admin.get("error.jsp").contains("The requested page does not exist."));
	}

	@Test
	public void allocationPagesStopAtTheLocalWebLMStore() throws Exception {
		useEnterpriseProduct("EntAllocPages");
		// by feature: EntSystemConfiguration.xml cannot be created signed
		assertRefused(admin.get("weblmentallocview.jsp"), ENT_SYSTEMS_REFUSED);
		// by local WebLM: the unsigned file is read, its first (master) system cannot be saved
		assertRefused(admin.get("weblmentallocview.jsp?view=system"), ENT_SYSTEMS_REFUSED);
		// change: the system now read needs LicenseData.xml, which cannot be created signed
		assertRefused(admin.get("weblmentallocchange.jsp"), SYNC_REFUSED);
	}

	/**
	 * The second call relies on the unsigned LicenseData.xml that the first call left behind, so
	 * the steps must not be reordered.
	 */
	@Test
	public void usagePagesStopAtTheLicenseDataStore() throws Exception {
		useEnterpriseProduct("EntUsagePages");
		assertRefused(admin.get("weblmgetenterpriseusagesummary.jsp"), LICENSE_DATA_REFUSED);
		// the unsigned LicenseData.xml left behind fails its signature check
		assertRefused(admin.get("weblmentgetusage.jsp?sid=1"), LICENSE_DATA_UNSIGNED);
		assertRefused(admin.get("weblmentgetentusage.jsp"), ENT_SYSTEMS_REFUSED);
	}

	@Test
	public void sitePagesStopAtTheLocalWebLMStore() throws Exception {
		useEnterpriseProduct("EntSitePages");
		assertRefused(admin.get("weblmconfigenterprisesiteview.jsp"), ENT_SYSTEMS_REFUSED);
		assertRefused(admin.get("weblmconfigenterprisesitemodify.jsp"), ENT_SYSTEMS_REFUSED);
		assertRefused(admin.get("weblmentmodifyselected.jsp?selectedsid=1"), SYNC_REFUSED);
		// delete: the delete history (also signed) is refused first, then the local WebLM store
		assertRefused(admin.post("weblmconfigenterprisesitedelete.jsp", "getlocalweblmsid=1&submitSystemConfig=Delete"), SYNC_REFUSED);
	}
}
