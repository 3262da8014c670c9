package com.jaltatia.weblm.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import com.jaltatia.weblm.WebLMTestServer;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.request.EnterpriseRequest;
import com.jaltatia.weblm.request.EnterpriseResponse;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMUtils2;

/**
 * The Local WebLM endpoint as Tomcat serves it, answering the XML requests a
 * master WebLM posts to it (HttpRequestPlugin).
 */
public class LocalWebLMServerTest {

	/**
	 * One counted feature with a value of 5 and no checkouts.
	 */
	private static final String FEATURE = "<Feature type=\"counted\"><Name>SEATS</Name><DisplayName>Seats</DisplayName>"
		+ "<Value>5</Value><ExpirationDate>2099/12/31</ExpirationDate></Feature>";

	/**
	 * The request the master's EnterpriseRequest builds for its enterprise product, numbered as
	 * WebLMManager.sendRequest numbers it. The master's EntSystemConfig is a signed store that cannot
	 * be saved here, so the System element is written as addEnterpriseSystem writes it.
	 */
	private static String request(String type, String productName) throws Exception {
		// The enterprise product the request is built for. It is never added to ProductList.
		EnterpriseProduct master = (EnterpriseProduct) WebLMTestServer.product("enterprise", productName, "<Enterprise id=\"E11\"/>");
		EnterpriseRequest request = new EnterpriseRequest(WebLMManager.getInstance(), master, "", type);
		request.addEnterpriseProduct(productName, master.getReleaseNumber());
		// The empty id is replaced with 11, as sendRequest would number it. The System element
		// points at this test server's port, so the endpoint calls back the same Tomcat.
		return request.getRequestXml().replace("id=\"\"", "id=\"11\"").replace("</Request>",
			"<Enterprise id=\"E11\"><System name=\"local\" sid=\"3\"><IPAddress>localhost</IPAddress>"
			+ "<Port>" + port() + "</Port></System></Enterprise></Request>");
	}

	private static int port() throws Exception {
		return new URL(WebLMTestServer.url()).getPort();
	}

	private static EnterpriseResponse post(String xml) throws Exception {
		// A fresh browser without a session each time, sending raw XML as the master does.
		String response = new WebLMTestServer.Browser().send("LocalWebLMServer", "text/xml; charset=UTF-8",
			xml.getBytes("UTF-8"));
		// Trimmed so EnterpriseResponse parses no surrounding whitespace.
		return new EnterpriseResponse(response.trim());
	}

	@Test
	public void getHostIdAnswersThisMachinesHostId() throws Exception {
		EnterpriseResponse response = post("<Request id=\"1\" type=\"getHostID\"/>");
		assertEquals(response.getMessage(), "0", response.getCode());
		assertEquals(WebLMUtils2.getHostIds().get(0), response.getHostId());
	}

	@Test
	public void connectivityEchoesTheEnterpriseAndSystemIds() throws Exception {
		EnterpriseResponse response = post(request("entvalidateconnectivity", "ConnectivityEnterprise"));
		assertEquals(response.getMessage(), "0", response.getCode());
		// The response echoes the request's id of 11.
		assertEquals(11, response.getId());
		assertEquals("entvalidateconnectivity", response.getType());
		String xml = response.toString();
		// The answer repeats the enterprise and system ids and adds this machine's host id.
		assertTrue(xml, xml.contains("<Enterprise id=\"E11\"><System sid=\"3\"><HostID>" + WebLMUtils2.getHostIds().get(0)));
	}

	/**
	 * The ALF as EnterpriseAllocationRequest lays it out (its signing needs the master's allocation key,
	 * which this installation does not hold); the endpoint hands it to WebLMLicenseFileInstall at the
	 * address in the request, which refuses it at its signature.
	 */
	@Test
	public void allocationLicenceFileIsRefusedAtItsSignature() throws Exception {
		String alf = "<Request id=\"12\" type=\"entinstallALF\"><WebLM version=\"4.3\"/>"
			+ "<License genDate=\"2024/01/01\" genTime=\"10:00:00\" type=\"allocation\" version=\"1.0\">"
			+ "<HostID>" + WebLMUtils2.getHostIds().get(0) + "</HostID><Notes>SID:1107</Notes>"
			+ "<Enterprise id=\"E11\"><System allocationLicenseExpiration=\"2099/12/31\" sid=\"3\"><SystemName>local</SystemName>"
			+ "<IPAddress>localhost</IPAddress><Port>" + port() + "</Port></System></Enterprise>"
			+ "<Product allocationLicenseDuration=\"30\" countedLicenseTimeout=\"600\"><Name>PushedAllocation</Name>"
			+ "<DisplayName>PushedAllocation 1.0</DisplayName><Version>1.0</Version></Product>" + FEATURE
			+ "<Signature>0badc0de</Signature></License></Request>";
		EnterpriseResponse response = post(alf);
		// The installer refuses the file at its signature, reported as -103 with its own status
		// 32.
		assertEquals("-103", response.getCode());
		assertEquals("The allocation license file could not be installed on the local WebLM server localhost. "
			+ "Status 32: License installation failed.", response.getMessage());
		// A refused file installs no product.
		assertEquals(null, ProductList.getInstance().getProduct("PushedAllocation"));
	}

	@Test
	public void usageQueryAndDeleteOfAProductNotInstalledAreRefused() throws Exception {
		// Neither query nor delete finds the product locally: usage gives -106, delete -107.
		EnterpriseResponse usage = post(request("entusagequery", "NotInstalledLocally"));
		assertEquals("-106", usage.getCode());
		assertEquals("Usage query failed: product NotInstalledLocally is not installed on the local WebLM server.", usage.getMessage());
		EnterpriseResponse delete = post(request("deletelocalweblm", "NotInstalledLocally"));
		assertEquals("-107", delete.getCode());
		assertEquals("Failed to delete the local WebLM server: no allocation license is installed for product NotInstalledLocally.",
			delete.getMessage());
	}

	@Test
	public void emptyAndUnknownRequestsAreInvalid() throws Exception {
		// An empty body and a type the endpoint does not handle both give -104.
		assertEquals("-104", post("").getCode());
		EnterpriseResponse unknown = post("<Request id=\"13\" type=\"allocatelicense\"/>");
		assertEquals("-104", unknown.getCode());
		assertEquals("The request is not valid.", unknown.getMessage());
	}

	@Test
	public void usageQueryAnswersTheUsageOfEachFeature() throws Exception {
		Product product = WebLMTestServer.product("standard", "UsageQueryStandard", FEATURE);
		ProductList.getInstance().addProduct(product);
		try {
			EnterpriseResponse response = post(request("entusagequery", "UsageQueryStandard"));
			assertEquals(response.getMessage(), "0", response.getCode());
			String xml = response.toString();
			// alloc and both capacities equal the feature value of 5. Nothing is checked out, so
			// the peaks and the value are 0.
			assertTrue(xml, xml.contains("<Feature><Name>SEATS</Name><Usage alloc=\"5\" capacity1=\"5\" capacity2=\"5\""
				+ " peak1=\"0\" peak2=\"0\" value=\"0\"/></Feature>"));
		} finally {
			ProductList.getInstance().removeProduct(product);
		}
	}
}
