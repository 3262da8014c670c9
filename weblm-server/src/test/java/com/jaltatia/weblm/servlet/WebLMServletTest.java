package com.jaltatia.weblm.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.weblm.AcquireAllStatus;
import com.jaltatia.weblm.AcquireAllStatusManager;
import com.jaltatia.weblm.LicenseException;
import com.jaltatia.weblm.LicenseManager;
import com.jaltatia.weblm.LicensedFeature;
import com.jaltatia.weblm.LicensedFeatureInfoManager;
import com.jaltatia.weblm.RenewAllStatusManager;
import com.jaltatia.weblm.WebLMTestServer;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The licence endpoint at /LicenseServer through the client library (weblm-client).
 */
public class WebLMServletTest {

	/**
	 * Each client gets its own acquirer name, so each name's seats are counted apart.
	 */
	private static LicenseManager client(String acquirer) throws Exception {
		LicenseManager lm = new LicenseManager(WebLMTestServer.url() + "LicenseServer");
		lm.setAcquirerName(acquirer);
		return lm;
	}

	@Test
	public void versionAndUnknownProduct() throws Exception {
		LicenseManager lm = client("app");
		assertEquals("4.3", lm.getAPIVersion());
		assertEquals(LicenseException.PRODUCT_NOT_FOUND, errorCode(() -> lm.getProduct("ClientUnknown")));
		assertEquals(LicenseException.PRODUCT_NOT_FOUND, errorCode(() -> lm.getFeature("ClientUnknown", "SEATS")));
	}

	@Test
	public void licencesTakenRenewedAndFreed() throws Exception {
		// SEATS is counted with 2 seats and REPORTS is not counted. That gives 2 features in
		// total, 1 of them counted.
		Product product = WebLMTestServer.product("standard", "ClientSeats", "<Feature type=\"counted\"><Name>SEATS</Name><Value>2</Value></Feature>"
				+ "<Feature><Name>REPORTS</Name><Value>true</Value></Feature>");
		assertTrue(ProductList.getInstance().addProduct(product));
		LicenseFeature seats = product.getFeature("SEATS");
		try {
			LicenseManager lm = client("app1");
			LicensedFeature feature = lm.getFeature("ClientSeats", "SEATS");
			assertEquals("2", feature.getValue());
			assertTrue(feature.isCounted());

			LicensedFeatureInfoManager info = lm.getAllLicensedFeaturesInfo("ClientSeats");
			assertEquals(2, info.getTotalNumberOfFeatures());
			assertEquals(1, info.getNumberOfCountedFeatures());
			assertTrue(info.hasNext());

			// The first client takes both seats, so the available count drops to 0.
			assertEquals(2, acquiredSeats(lm.acquireAll("ClientSeats")));
			assertEquals(0, seats.getAvailableCount());
			// none left for a second client
			assertEquals(0, acquiredSeats(client("app2").acquireAll("ClientSeats")));

			RenewAllStatusManager renewed = lm.renewAllLicenses();
			assertEquals(1, renewed.getNumberOfObjects());
			// One renewal entry, covering both seats held by app1.
			assertEquals(2, renewed.next().getRenewedCount());

			lm.freeAll();
			assertEquals(2, seats.getAvailableCount());
		} finally {
			// Removed in finally so that no other test sees this product.
			ProductList.getInstance().removeProduct(product);
		}
	}

	/**
	 * Returns 0 when no LicenseException is thrown, so a missing error fails the assertion. Other
	 * exceptions propagate.
	 */
	private static int errorCode(Callable call) throws Exception {
		try {
			call.call();
		} catch (LicenseException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	private static int acquiredSeats(AcquireAllStatusManager acquired) {
		// -1 when SEATS is absent from the statuses, which keeps it apart from 0 acquired.
		int seats = -1;
		while (acquired.hasNext()) {
			AcquireAllStatus status = (AcquireAllStatus) acquired.next();
			if (status.getFeature().getName().equals("SEATS"))
				seats = status.getAcquiredCount();
		}
		return seats;
	}
}
