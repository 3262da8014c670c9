package com.jaltatia.weblm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.util.WebLMUtils2;

/**
 * The web application as Tomcat serves it, for the tests: one embedded Tomcat 9
 * per test run on a free port, with weblm.home pointing at a copy of weblm-home.
 * The application's classes come from the test class path, so the tests and the
 * pages share the same singletons (ProductList, WebLMManager).
 */
public class WebLMTestServer {

	private static Tomcat tomcat;
	private static String url;

	/**
	 * The server is started once per run, on the first call. Synchronized so concurrent first
	 * callers do not start two.
	 */
	public static synchronized String url() throws Exception {
		if (tomcat == null) {
			// A copy, so tests that change users.xml leave the checked-in weblm-home untouched.
			// The property is set before start so the web application reads the copy.
			Path home = Files.createTempDirectory("weblm-home");
			copy(Paths.get("weblm-home"), home);
			System.setProperty("weblm.home", home.toString());
			tomcat = new Tomcat();
			tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
			// Port 0 takes any free port. The real one is read from the connector after start.
			tomcat.setPort(0);
			// Creates Tomcat 9's default connector, without which the server would accept no HTTP.
			tomcat.getConnector();
			// The path is relative to the working directory, so tests must run from weblm-server.
			tomcat.addWebapp("/WebLM", new File("src/main/webapp").getAbsolutePath());
			tomcat.start();
			url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/WebLM/";
		}
		return url;
	}

	/**
	 * The web application's context, e.g. to stop and start it again.
	 */
	public static Context context() throws Exception {
		url();
		return (Context) tomcat.getHost().findChild("/WebLM");
	}

	/**
	 * The session a browser has on the web application, as the pages see it.
	 */
	public static HttpSession session(Browser browser) throws Exception {
		// The cookie has the form "JSESSIONID=abc", so the id is what follows '='. The browser
		// must already hold a session, or findSession gives null.
		return context().getManager().findSession(browser.cookie.substring(browser.cookie.indexOf('=') + 1)).getSession();
	}

	public static String home() throws Exception {
		url();
		return System.getProperty("weblm.home") + File.separator;
	}

	/** The product of a licence file of this machine, built as for a file whose signature was verified. */
	public static Product product(String type, String name, String content) throws Exception {
		// Starts the server first so weblm.home is set before LicenseFile reads any configuration.
		url();
		// The host id is this machine's first one, so the licence is taken as issued for this
		// machine.
		String xml = "<License type=\"" + type + "\" genDate=\"2024/01/01\" genTime=\"10:00:00\"><HostID>"
			+ WebLMUtils2.getHostIds().get(0) + "</HostID><Notes>SID:1107</Notes><Product><Name>" + name
			+ "</Name><DisplayName>" + name + " 1.0</DisplayName><Version>1.0</Version></Product>" + content + "</License>";
		Element license = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		// The temp file stays empty and is deleted when the JVM exits. The licence itself comes
		// from the parsed element.
		File file = File.createTempFile(name, ".xml");
		file.deleteOnExit();
		return new LicenseFile(file, license).getProduct();
	}

	/** The seeded administrator's current password; set again by a test that changes it. */
	static String adminPassword = "weblm123";

	/**
	 * A browser logged in as the seeded administrator (admin); the first login makes the
	 * password change it asks for. Log out (weblmlogout.jsp) at the end of the test.
	 */
	public static synchronized Browser loginAsAdmin() throws Exception {
		// The first login of a run is redirected to the password change. The new password is kept
		// in adminPassword so later logins use it, then the login is repeated.
		Browser admin = new Browser();
		admin.post("weblmlogin.jsp", "username=admin&password=" + adminPassword + "&loginButton=Log+In");
		if (admin.location != null && admin.location.endsWith("weblmchangepassword.jsp")) {
			admin.post("weblmchangepassword.jsp", "oldPasswordField=" + adminPassword
				+ "&passwordField=admin456&confirmPasswordField=admin456&changeButton=Change");
			adminPassword = "admin456";
			admin.post("weblmlogin.jsp", "username=admin&password=" + adminPassword + "&loginButton=Log+In");
		}
		return admin;
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each directory exists before
			// files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// Resolving by string lets the source and target lie on different file systems.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * A browser: keeps its own session cookie, follows no redirects.
	 */
	public static class Browser {
		private String cookie;
		public int status;
		public String location;

		public String get(String path) throws Exception {
			return send(path, null, null);
		}

		public String post(String path, String form) throws Exception {
			return send(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		}

		public String send(String path, String contentType, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
			// Redirects are not followed, so tests can assert the 302 and its Location.
			c.setInstanceFollowRedirects(false);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			// Bodies of 4xx and 5xx responses come from the error stream, which may be null.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				// read gives -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
				in.close();
			}
			return bytes.toString("UTF-8");
		}
	}
}
