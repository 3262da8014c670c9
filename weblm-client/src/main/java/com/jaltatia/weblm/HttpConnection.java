package com.jaltatia.weblm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpConnection sends a request to the WebLM server and returns its reply.
 * The request is sent as an HTTP(S) POST whose body is the request
 * parameters encoded as an <code>application/x-www-form-urlencoded</code>
 * form (UTF-8). The reply is one line of the same form: <code>k=v&amp;k=v</code>.
 * <br><br>
 * The trustedcert.properties file given to <code>setCertFilePath</code>
 * holds the keys:
 * <br>&nbsp;&nbsp;&nbsp;&nbsp; truststore - path of the truststore file
 * holding the trusted certificates; a relative path is taken from the folder
 * of trustedcert.properties
 * <br>&nbsp;&nbsp;&nbsp;&nbsp; truststore.password - password of the
 * truststore (optional)
 * <br>&nbsp;&nbsp;&nbsp;&nbsp; truststore.type - type of the truststore,
 * e.g. JKS or PKCS12 (optional, default is the JVM default type)
 * @see RequestMsg
 * @see ReplyMsg
 */
class HttpConnection {
	/**
	 * The trust store used for HTTPS connections: the truststore named by
	 * trustedcert.properties, or else the certificate chain captured from the
	 * server by the <code>LicenseManager</code>. If null, the JVM default is used.
	 */
	static KeyStore keyStore = null;

	/**
	 * Static and never reset: once a truststore has loaded from trustedcert.properties, every
	 * later LicenseManager in this JVM skips certificate capture.
	 */
	private static boolean certFileSet = false;

	private URL url;
	private int timeout;
	private String protocol;

	/**
	 * Constructor to initializes a connection to the WebLM server.
	 * @param url The URL of the WebLM server.
	 * @param timeout The connect and read timeout in milliseconds.
	 * @param protocol The protocol of the URL, http or https.
	 */
	HttpConnection(URL url, int timeout, String protocol)
	{
		this.url = url;
		this.timeout = timeout;
		this.protocol = protocol;
	}

	/**
	 * Posts the properties to the WebLM server.
	 * @param props The request parameters.
	 * @param retryCount The number of attempts; 0 makes one attempt, -1 keeps trying.
	 * @param retryInterval The time to wait between attempts in milliseconds.
	 * @param username The user name for basic authentication, none if empty or null.
	 * @param password The password for basic authentication.
	 * @return The input stream of the server's reply.
	 * @exception IOException If the last attempt fails.
	 */
	InputStream writeProperties(Properties props, int retryCount, int retryInterval,
			String username, String password) throws IOException {
		// The body is encoded once, so every retry posts the same bytes.
		byte[] body = encode(props).getBytes("UTF-8");
		int attempt = 0;
		while (true) {
			try {
				// Each attempt opens a new connection; nothing is reused from a failed attempt.
				return post(body, username, password);
			} catch (IOException ioe) {
				attempt++;
				// Worked values: retryCount 0 or 1 stops after the first failure, 3 allows three
				// attempts, and MAX_RETRY_COUNT (-1) never throws here, so it retries until a post
				// succeeds.
				if (retryCount != LicenseManager.MAX_RETRY_COUNT && attempt >= retryCount)
					throw ioe;
			}
			try {
				// retryInterval is in milliseconds here; LicenseManager passes seconds times 1000,
				// so 10 seconds becomes 10000.
				Thread.sleep(retryInterval);
			} catch (InterruptedException ie) {
				// The interrupt flag is restored so callers can still see it, and the retries end
				// with an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting to retry.");
			}
		}
	}

	/*
	 * Makes one attempt to post the body to the server.
	 */
	private InputStream post(byte[] body, String username, String password) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Custom trust is used only for https with a keyStore set; otherwise the JVM default trust
		// applies. The SSLContext is rebuilt on every attempt from the current static keyStore, so
		// a replaced store takes effect on the next attempt.
		if ("https".equalsIgnoreCase(protocol) && keyStore != null) {
			try {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(keyStore);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trustManagerFactory.getTrustManagers(), null);
				((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException gse) {
				// Wrapped as an IOException so the retry loop treats a trust setup failure like a
				// connection failure.
				throw new IOException(gse.getMessage());
			}
		}
		// One value bounds both the connect and the read; per HttpURLConnection, 0 means no limit.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Basic authentication is sent only for a non-empty username; a null password is sent as
		// empty, so user "u" becomes "u:".
		if (username != null && !username.equals("")) {
			String credentials = username + ":" + (password == null ? "" : password);
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		}
		// The body must be written and closed before getInputStream, which completes the exchange.
		// HttpURLConnection throws IOException there for an HTTP status of 400 or above, so such
		// replies also count as failed attempts and are retried.
		OutputStream os = conn.getOutputStream();
		try {
			os.write(body);
		} finally {
			os.close();
		}
		return conn.getInputStream();
	}

	/*
	 * Encodes the properties as a form: k=v&k=v.
	 */
	private static String encode(Properties props) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		// propertyNames also yields defaults, and the pairs come in hash order, not insertion
		// order; the server must not rely on pair order.
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(key, "UTF-8"));
			form.append('=');
			// URLEncoder writes a space as '+', which URLDecoder turns back into a space.
			form.append(URLEncoder.encode(props.getProperty(key), "UTF-8"));
		}
		return form.toString();
	}

	/**
	 * Decodes one reply line of the form k=v&amp;k=v.
	 * @param line The reply line.
	 * @return The reply, or null if the line is not a valid form.
	 */
	static ReplyMsg decodeFromString(String line) {
		ReplyMsg reply = new ReplyMsg();
		// StringTokenizer skips empty tokens, so "a=1&&b=2" gives two pairs, and an empty line
		// gives an empty reply rather than null.
		StringTokenizer st = new StringTokenizer(line, "&");
		try {
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				// Splits at the first '=', so a value may itself hold '=': "k=a=b" gives k ->
				// "a=b".
				int index = pair.indexOf('=');
				if (index < 0)
					return null;
				reply.setProperty(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
						URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException uee) {
			return null;
		} catch (IllegalArgumentException iae) {
			// URLDecoder throws IllegalArgumentException on a bad escape such as "%G1"; this is
			// reported as null, the same as a pair without '='.
			return null;
		}
		return reply;
	}

	/**
	 * Loads the truststore named by the trustedcert.properties file and
	 * uses it for the HTTPS connections.
	 * @param certFile The trustedcert.properties file.
	 * @exception LicenseException If the file or the truststore cannot be read.
	 */
	static void setCertFilePath(File certFile) throws LicenseException {
		Properties certProps = new Properties();
		try {
			FileInputStream fis = new FileInputStream(certFile);
			try {
				certProps.load(fis);
			} finally {
				fis.close();
			}
			String storePath = certProps.getProperty("truststore");
			if (storePath == null || storePath.trim().equals(""))
				throw new LicenseException(LicenseException.INVALID_TRUSTED_CERT_PROPERTIES, "The truststore key is missing in " + certFile);
			// A relative truststore path is taken from the folder of the properties file, not the
			// working folder: truststore=certs/ts.jks next to /etc/app/trustedcert.properties
			// means /etc/app/certs/ts.jks.
			File storeFile = new File(storePath.trim());
			if (!storeFile.isAbsolute())
				storeFile = new File(certFile.getAbsoluteFile().getParentFile(), storePath.trim());
			String storePassword = certProps.getProperty("truststore.password");
			// The type is trimmed; if the key is absent, KeyStore.getDefaultType() is used.
			KeyStore trustStore = KeyStore.getInstance(certProps.getProperty("truststore.type",
					KeyStore.getDefaultType()).trim());
			FileInputStream storeStream = new FileInputStream(storeFile);
			try {
				// A null password loads the store without an integrity check.
				trustStore.load(storeStream, storePassword == null ? null : storePassword.toCharArray());
			} finally {
				storeStream.close();
			}
			// The fields change only after the store has loaded, so a failure leaves the previous
			// keyStore and certFileSet as they were.
			keyStore = trustStore;
			certFileSet = true;
		} catch (IOException ioe) {
			// Read and security failures are both reported as INVALID_TRUSTED_CERT_PROPERTIES.
			throw new LicenseException(LicenseException.INVALID_TRUSTED_CERT_PROPERTIES, ioe.getMessage());
		} catch (GeneralSecurityException gse) {
			throw new LicenseException(LicenseException.INVALID_TRUSTED_CERT_PROPERTIES, gse.getMessage());
		}
	}

	/**
	 * Tells whether the trusted certificates are managed outside of the
	 * <code>LicenseManager</code>: by a trustedcert.properties file, or by the
	 * javax.net.ssl.trustStore system property of the JVM or its container.
	 * @return true if the server's certificates must not be captured.
	 */
	static boolean isTrustStoreContainerManaged() {
		// A JVM-wide javax.net.ssl.trustStore alone is enough to stop capture, even when no
		// trustedcert.properties was given.
		return certFileSet || System.getProperty("javax.net.ssl.trustStore") != null;
	}
}
