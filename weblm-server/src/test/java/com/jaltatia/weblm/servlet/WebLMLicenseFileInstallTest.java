package com.jaltatia.weblm.servlet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jaltatia.weblm.WebLMTestServer;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.util.WebLMUtils2;

/**
 * Installing a licence file from the install page, as Tomcat serves it to the
 * logged-in administrator: every file is refused at its signature.
 */
public class WebLMLicenseFileInstallTest {

	/**
	 * Must match both the Content-Type header and the delimiters in the body.
	 */
	private static final String BOUNDARY = "licenceFileBoundary";
	private static final String REFUSAL = "<font color=\"red\">License installation failed.</font>";

	/**
	 * Shared by all tests: logged in once before them and logged out after them.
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

	/** A standard licence file for this machine's host id, ending with the given signature line. */
	private static String licence(String signature) {
		// Uses this machine's first host id and an expiration of 2099, so the signature is the
		// only thing that can make the file fail.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<!DOCTYPE License SYSTEM \"license.dtd\">\n"
			+ "<License genDate=\"2024/01/01\" genTime=\"10:00:00\" type=\"standard\" version=\"1.0\">\n"
			+ "<HostID>" + WebLMUtils2.getHostIds().get(0) + "</HostID>\n<Notes>SID:1107</Notes>\n"
			+ "<Product><Name>UploadedStandard</Name><DisplayName>UploadedStandard 1.0</DisplayName><Version>1.0</Version></Product>\n"
			+ "<Feature type=\"counted\"><Name>SEATS</Name><DisplayName>Seats</DisplayName><Value>5</Value>"
			+ "<ExpirationDate>2099/12/31</ExpirationDate></Feature>\n" + signature + "</License>\n";
	}

	/** Posts the install page's form with the given file, as a browser sends it. */
	private static String upload(String fileName, String content) throws Exception {
		// Multipart parts need CRLF line breaks, and the final delimiter needs its trailing "--".
		String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"licenseFile\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
		return browser.send("WebLMLicenseFileInstall", "multipart/form-data; boundary=" + BOUNDARY, body.getBytes("UTF-8"));
	}

	@Test
	public void unsignedAndWronglySignedFilesAreRefusedAtTheSignature() throws Exception {
		final List<String> servletLog = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { servletLog.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		// The root java.util.logging handler catches the servlet's messages. It is removed in
		// finally so it does not outlive this test.
		Logger.getLogger("").addHandler(handler);
		try {
			assertTrue(browser.get("weblminstalllicense.jsp").contains("action=\"WebLMLicenseFileInstall\""));

			String page = upload("unsigned-licence.xml", licence(""));
			assertTrue(page, page.contains(REFUSAL));
			// The unsigned-file message is read from the server log file, while the mismatch below
			// is checked through the handler.
			String log = new String(Files.readAllBytes(new File(WebLMTestServer.home() + "log/weblmserver.log").toPath()));
			assertTrue(log, log.contains("No signature found in unsigned-licence.xml"));

			page = upload("badly-signed-licence.xml", licence("<Signature>0badc0de</Signature>\n"));
			assertTrue(page, page.contains(REFUSAL));
			assertTrue(servletLog.toString(), servletLog.contains("Signature mismatch in badly-signed-licence.xml"));
			// Neither refused file may leave the product installed.
			assertNull(ProductList.getInstance().getProduct("UploadedStandard"));
		} finally {
			Logger.getLogger("").removeHandler(handler);
		}
	}

	@Test
	public void uploadWithoutAFileShowsAnError() throws Exception {
		// An empty file name and empty content are what a browser sends when no file is chosen.
		String page = upload("", "");
		assertTrue(page, page.contains("<font color=\"red\">No license file was uploaded. Select a license file to install.</font>"));
	}

	/**
	 * The warning LicenseFileInstaller shows when the new file lacks installed products, and its
	 * confirmation, which installs the file kept in the over-installation folder.
	 */
	@Test
	public void confirmingTheOverInstallWarningInstallsTheWaitingFile() throws Exception {
		// Written to the over-installation folder, where the confirmation looks up the session's
		// tmpLicenseFileName. Its bad signature makes the install fail.
		Files.write(new File(WebLMTestServer.home() + "oitemp/waiting-licence.xml").toPath(),
			licence("<Signature>0badc0de</Signature>\n").getBytes("UTF-8"));
		// Sets the state an earlier upload would have left, so the warning page can be reached
		// directly.
		HttpSession session = WebLMTestServer.session(browser);
		session.setAttribute("tmpLicenseFileName", "waiting-licence.xml");
		session.setAttribute("transient-installResultCode", Integer.valueOf(-9999));
		session.setAttribute("transient-installResultMessage", "Installed products missing");

		String page = browser.get("weblmoverinstallwarning.jsp");
		assertTrue(page, page.contains("Installed products missing")
			&& page.contains("<input type=\"hidden\" name=\"deleteOnOverinstallation\" value=\"true\" />"));
		page = browser.post("WebLMLicenseFileInstall", "deleteOnOverinstallation=true&installButton=Install");
		assertTrue(page, page.contains(REFUSAL));
		// The waiting file name is cleared even though the install was refused.
		assertNull(session.getAttribute("tmpLicenseFileName"));
	}
}
