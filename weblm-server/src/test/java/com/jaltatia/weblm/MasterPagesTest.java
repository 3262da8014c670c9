package com.jaltatia.weblm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.request.RequestBuilder;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.WebLMManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The master licence pages and the request-wait page every queued action goes through.
 */
public class MasterPagesTest {

	private static Product product;

	@BeforeClass
	public static void addStandardProduct() throws Exception {
		// A standard product with one counted feature and no plug-in. The master pages refuse it,
		// and queued requests for it end with -400.
		product = WebLMTestServer.product("standard", "MasterPagesStandard", "<Feature type=\"counted\"><Name>SEATS</Name><Value>2</Value></Feature>");
		assertTrue(ProductList.getInstance().addProduct(product));
	}

	@AfterClass
	public static void removeStandardProduct() {
		ProductList.getInstance().removeProduct(product);
	}

	@Test(timeout = 60000)
	public void waitPageFollowsQueuedRequestBackToNextPage() throws Exception {
		WebLMTestServer.Browser admin = WebLMTestServer.loginAsAdmin();
		try {
			// the client id of the session, as the pages get it
			HttpSession session = WebLMTestServer.session(admin);
			// The pages store the client id on first use. It is set here in the same way when no
			// page has done so yet.
			if (session.getAttribute("weblm-client-id") == null)
				session.setAttribute("weblm-client-id", WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI"));
			final String clientId = (String) session.getAttribute("weblm-client-id");

			// a request for a product without a plug-in, held until released
			final CountDownLatch release = new CountDownLatch(1);
			List requests = new ArrayList();
			requests.add(new RequestBuilder() {
				public String buildRequest() {
					try {
						// The request blocks until released, so the first wait page still sees it
						// pending at "0% done".
						release.await();
					} catch (InterruptedException e) {
					}
					return WebLMManager.getInstance().sendRequest("<Request type=\"usagequery\"><Product><Name>"
							+ product.getName() + "</Name></Product></Request>");
				}

				public String getNote() {
					// The note ties the request to this session's client id, which is what the
					// pending count and results are looked up by.
					return clientId;
				}
			});
			// Code "0" means the requests were queued, not that they succeeded.
			assertEquals("0", ResponseDocument.parseCode(WebLMManager.getInstance().submitRequests(requests)));
			// The wait page reads these session attributes: where to go when all requests are
			// done, and the text to show meanwhile.
			session.setAttribute("transient-nextServlet", "weblmgetusagesummary.jsp?requestsComplete=true");
			session.setAttribute("transient-requestDesc", "Querying usage");

			String page = admin.get("weblmrequestwait.jsp");
			assertEquals(200, admin.status);
			assertTrue(page, page.contains("URL=weblmrequestwait.jsp") && page.contains("Querying usage") && page.contains("0% done"));

			release.countDown();
			// Polls until the request has run. The test timeout bounds this loop.
			while (WebLMManager.getInstance().getPendingRequestCount(clientId) > 0)
				Thread.sleep(50);
			page = admin.get("weblmrequestwait.jsp");
			assertTrue(page, page.contains("100% done"));
			// After the page has shown 100%, the next call redirects to the stored next page.
			admin.get("weblmrequestwait.jsp");
			assertEquals(302, admin.status);
			assertEquals("weblmgetusagesummary.jsp?requestsComplete=true", admin.location);
			// the request itself ended at the plug-in, which a standard product has not
			String response = (String) WebLMManager.getInstance().getPendingResults(clientId).iterator().next();
			assertEquals("-400", ResponseDocument.parseCode(response));
		} finally {
			admin.get("weblmlogout.jsp");
		}
	}

	@Test
	public void masterPagesRefuseProductThatIsNotMaster() throws Exception {
		WebLMTestServer.Browser admin = WebLMTestServer.loginAsAdmin();
		try {
			// Viewing the licence makes this standard product the one in use, which every master
			// page then refuses.
			admin.get("weblmviewstandardlic.jsp?product=MasterPagesStandard");
			String[] pages = {"weblmallocview.jsp", "weblmallocchange.jsp", "weblmgetusagesummary.jsp",
					"weblmgetusage.jsp?sid=1", "weblmgetentusage.jsp", "weblmconfigmastersys.jsp",
					"weblmconfigmastermodule.jsp?sid=1&mid=1"};
			for (int i = 0; i < pages.length; i++) {
				admin.get(pages[i]);
				assertEquals(pages[i], 302, admin.status);
				assertEquals(pages[i], "error.jsp", admin.location);
			}
			assertTrue(admin.get("error.jsp").contains("The requested page does not exist."));
		} finally {
			admin.get("weblmlogout.jsp");
		}
	}
}
