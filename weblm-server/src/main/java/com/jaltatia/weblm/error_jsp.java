/*
 * Renders the error page: it fetches a localized title and location, includes a shared header page
 * with them as URL-encoded request parameters, then shows either the error message stored in the
 * HTTP session or a "page does not exist" text, and ends with a shared footer page. Around that
 * sit helpers for the current product, the stored error message, the client id, locale and
 * resource bundle caching, requester-tagged logging, summarizing request replies and submitting
 * requests. The HTTP session is the only shared state. Bundles and the client id are resolved on
 * first use and cached there under fixed keys.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.JspRuntimeLibrary;

public final class error_jsp extends org.apache.jasper.runtime.HttpJspBase
 {

	static final String currentProductKey = "weblm-current-product";
	static final String clientIdKey = "weblm-client-id";
	/**
	 * Session attribute name under which setErrorMessage stores, and getErrorMessage reads, the
	 * message this page shows in red.
	 */
	static final String errorMessageKey = "error.jsp";
	static final String errorPageKey = "error.jsp";
	/**
	 * Returned by formatDate for a null date, so callers can print the result without a null
	 * check.
	 */
	static final String emptyValue = "";
	private static AppLogger log = AppLogger.getLogger("WebLMUI");

	
	/* Initialize UI component*/
	static final String localeKey = "weblm-locale";
		
	/**
	 * Session attribute names for cached bundles, while the matching ...Name constants below are
	 * the base names passed to ResourceBundle.getBundle.
	 */
	static final String uiBundleKey           = "WebLMUI";
	static final String errorBundleKey        = "WebLMError";
	static final String uiResourceBundleKey   = "WebLMUIResourceBundle";
	
	private static final String uiBundleName           = "WebLMUI";
	private static final String errorBundleName        = "WebLMError";
	private static final String uiResourceBundleName   = "com.jaltatia.weblm.WebLMUIResourceBundle";
	/* end UI component*/
	
	ConfigManager getService() {

		return WebLMManager.getInstance();
	}

	Product getCurrentProduct(HttpSession session) {

		// Null when no product has been set for this session, or after setCurrentProduct was given
		// null.
		return (Product) session.getAttribute(currentProductKey);
	}

	void setCurrentProduct(HttpSession session, Product prod) {

		if (prod != null) {
			session.setAttribute(currentProductKey, prod);
		} else {
			session.removeAttribute(currentProductKey);
		}
	}

	/**
	 * A null result from findFeature clears the session's current product, so a failed lookup
	 * never leaves an earlier product behind.
	 */
	Product loadProduct(HttpSession session, String name) {
		Product prod = getService().findFeature(name);

		setCurrentProduct(session, prod);
		return prod;
	}

	Product findProduct(HttpSession session, String name) {

		// Reads only the session cache and makes no service lookup: a null name, no cached
		// product, or a cached product with another name all give null.
		Product prod = null;

        if (name != null) {
			prod = getCurrentProduct(session);
			if (prod != null && !prod.getName().equals(name)) {
				prod = null;
			}
		}
		return prod;
	}

	/**
	 * Place an error message into the HTTP session for future use.
	 */
	void setErrorMessage(HttpSession session, String msg) {

		session.setAttribute(errorMessageKey, msg);
	}

	/**
	 * Retrieve error message from the HTTP session.
	 */
	String getErrorMessage(HttpSession session) {

		return (String) session.getAttribute(errorMessageKey);
	}

	/**
	 * Retrieve the user name stored in the HTTP session.
	 */
	String getUserName(HttpSession session) {

		return (String) session.getAttribute("weblm-user");
	}

	/**
	 * Provide a small informative string for prepending to log messages, thus
	 * identifying the origin of the request.
	 */
	String describeRequester(HttpServletRequest request) {

		// A null request gives an empty prefix so log calls still work. An unauthenticated request
		// yields a prefix like "Remote user: null[host(addr)] - ".
		String remote = "";

		if (request != null) {
			remote = "Remote user: " + request.getRemoteUser() + "[" + request
					.getRemoteHost() + "(" + request.getRemoteAddr() + ")]"
					+ " - ";
		}
		return remote;
	}

	void logDebug(HttpServletRequest request, Object msg) {

		log.trace(describeRequester(request) + msg);
	}

	void logInfo(HttpServletRequest request, Object msg) {

		log.info(describeRequester(request) + msg);
	}

	void logWarn(HttpServletRequest request, Object msg) {

		log.warn(describeRequester(request) + msg);
	}

	/**
	 * Writes through the logger's warnWithCause, carrying the throwable along with the requester
	 * prefix.
	 */
	void logError(HttpServletRequest request, Object msg, Throwable e) {

		log.warnWithCause(describeRequester(request) + msg, e);
	}

	void logFatal(HttpServletRequest request, Object msg) {

		log.error(describeRequester(request) + msg);
	}

	void logWarnWithCause(HttpServletRequest request, Object msg, Throwable e) {

		log.errorWithCause(describeRequester(request) + msg, e);
	}

	/**
	 * Scan through the collection of response messages to generate a
	 * user-printable summary message.
	 */
	String buildRequestSummary(Collection errors) {

		// Null in gives null out. Null is also returned when every reply reports code "0", because
		// sb is only created on the first failure.
		if (errors == null) {
			return null;
		}

		/* Enterprise id and result code pairs that have already been processed. */
		ArrayList processedErrors = new ArrayList();

		/* Work on a copy of the given collection. */
		List workList = new ArrayList(errors);
		StringBuffer sb = null;

		for (Iterator it = workList.iterator(); it.hasNext();) {

			String reply = (String) it.next();
			// A reply whose code can't be parsed (null) counts as a failure, not a success.
			String parsedResult = ResponseDocument.parseCode(reply);

			/* Ignore any success report. */
			if (parsedResult == null || !parsedResult.equals("0")) {

				if (sb == null) {
					sb = new StringBuffer();
				}
				String eid = ResponseDocument.extractEnterpriseId(reply);
				String msg = ResponseDocument.parseMessage(reply);
				// Without an enterprise id, messages are deduplicated by substring search of the
				// text built so far, so a message already contained in an earlier one is dropped
				// too.
				if (eid == null) {
					if (sb.indexOf(msg) == -1) {
						sb.append("<br>" + msg);
					}
				}
				if (eid != null) {
					// With an enterprise id, duplicates are keyed by "eid:code". Two replies from
					// enterprise E1 with code 5 add only the first message, while E1 with code 6
					// adds another line.
					if (!processedErrors.contains(eid + ":" + parsedResult)) {
						processedErrors.add(eid + ":" + parsedResult);
						sb.append("<br>" + msg);
					}
				}
			}
		}

		return (sb != null) ? sb.toString() : null;
	}

	/**
	 * Submit a list of requests and create any local state data needed to
	 * indicate submission for future inquiry.
	 */
	String submitRequests(HttpSession session, HttpServletResponse response,
			String label, List reqList, String directTo) throws IOException {

		// The returned reply is a response document whose code "0" means the batch was accepted.
		String reply = getService().submitRequests(reqList);

		String result = ResponseDocument.parseCode(reply);

		/* On success, redirect to the wait page. */
		if (result != null && result.equals("0")) {

			session.setAttribute("transient-nextServlet", directTo
					+ "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", label);
			response.sendRedirect("weblmrequestwait.jsp");
			reply = null;
		}
		return reply;
	}

	String getClientId(HttpSession session) {

		String id;

		id = (String) session.getAttribute(clientIdKey);
		// The id is fetched once per session from the manager, using a fixed label, and cached so
		// later calls reuse it.
		if (id == null) {
			WebLMManager wmgr = WebLMManager.getInstance();

			id = wmgr.getRequestStatus("WebLM JSP GUI");
			session.setAttribute(clientIdKey, id);
		}
		return id;
	}

	void setLocale(HttpSession session, Locale locale) {

		// Replacing the cached UI bundles here makes later getUiString calls use the new locale
		// instead of bundles cached under the old one.
		session.setAttribute(localeKey, locale);
		
		/* Load resource bundles */
		ResourceBundle uiBundle = ResourceBundle.getBundle(uiBundleName, locale);
		ResourceBundle.getBundle(errorBundleName, locale);
		ResourceBundle uiResourceBundle = ResourceBundle.getBundle(uiResourceBundleName, locale);
		
		session.setAttribute(uiBundleKey, uiBundle);
		session.setAttribute(uiResourceBundleKey, uiResourceBundle);
	}

	Locale getLocale(HttpSession session) {

		return (Locale) session.getAttribute(localeKey);
	}
	
	ResourceBundle getResourceBundle(HttpSession session, String key, String name) {
		
		ResourceBundle rb = (ResourceBundle) session.getAttribute(key);
		
		// On a cache miss, the bundle is loaded for the session locale, or for the JVM default
		// locale when none is set, and then cached.
		if (rb == null) {

			Locale locale = getLocale(session);
			if (locale == null) {
				locale = Locale.getDefault();
			}
			
			rb = ResourceBundle.getBundle(name, locale);
			
			if (rb != null) {
				session.setAttribute(key, rb);
			}
			else {
				throw new IllegalStateException("Unable to resolve resource bundle named: " + name);
			}
		}
		return rb;
	}
	
	String getUiString(HttpSession session, String key) throws MissingResourceException {
	
		String s = null;
		
		ResourceBundle uiBundle = getResourceBundle(session, uiBundleKey, uiBundleName);
		try { 
			// A key missing from the WebLMUI bundle is swallowed so the lookup falls through to
			// the resource bundle class. A key missing there too throws MissingResourceException
			// to the caller.
			if ((uiBundle != null) && (s = uiBundle.getString(key)) != null)
				return s;
		}
		catch(MissingResourceException e) { ; }
		
		ResourceBundle uiBundle2 = getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
		if ((uiBundle2 != null) && (s = uiBundle2.getString(key)) != null)
			return s;
		else
			return null;
			
	}
	
	String getErrorString(HttpSession session, String key) throws MissingResourceException {
		
		String s = null;

		ResourceBundle errBundle = getResourceBundle(session, errorBundleKey, errorBundleName);
		try {
			// Same fallback as getUiString: the WebLMError bundle first, then the UI resource
			// bundle, whose missing keys propagate as MissingResourceException.
			if ((errBundle != null) && (s = errBundle.getString(key)) != null)
				return s;
		}
		catch (MissingResourceException e) { ; }
	
		ResourceBundle resBundle = getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
		if ((resBundle != null) && (s = resBundle.getString(key)) != null)
			return s;
		else
			return null;
	}
	
	String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
		
		String[] sarray = null;

		// No fallback bundle here, so a missing key or a value of the wrong type throws to the
		// caller.
		ResourceBundle resBundle = getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
		if (resBundle != null) {
			sarray = resBundle.getStringArray(key);
		}
	
		return sarray;
	}
	
	Object getUiObject(HttpSession session, String key) throws MissingResourceException {
		
		Object o = null;
		
		ResourceBundle resBundle = getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
		if (resBundle != null) {
			o = resBundle.getObject(key);
		}
		
		return o;
	}
	
	String formatDate(HttpSession session, Date date) {
		
		String s;
		
		if (date == null) {
			return emptyValue;
		}
		
		try {
			// Starts from the locale's SHORT date and time style and, when the UI bundles define
			// "weblmlocale.simpledateformat", replaces it with that pattern. If that key is
			// missing from both bundles, getUiString throws, and the catch below falls back to
			// Date.toString().
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
			if (df instanceof SimpleDateFormat) {
				String format = getUiString(session, "weblmlocale.simpledateformat");
				if (format != null) {
					((SimpleDateFormat)df).applyPattern(format);
				}
			}
			s = df.format(date);
		}
		catch (Exception e) {
			s = date.toString();
		}
		
		return s;
	}
	/* end Initialize UI component*/
	
    private static java.util.Vector dependantPaths;


    static {
        // Fixed list of the two page paths this page depends on, returned by getDependants.
        dependantPaths = new java.util.Vector(2);
        dependantPaths.add("/weblmcommon.jsp");
        dependantPaths.add("/weblmlocale.jsp");
    }

    public java.util.List getDependants() {
        return dependantPaths;
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Page context with a session and an 8192-byte auto-flushing buffer. Buffering lets
            // the error handler below discard partial output.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
            out.write("\r\n\r\n");
            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n");
            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n\r\n\r\n");
            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n");
            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n\r\n\r\n\r\n");
            out.write("\r\n\r\n\r\n");
            out.write('\r');
            out.write('\n');
            out.write("\r\n\r\n");
 
  // Missing keys throw here and are handled by the catch at the end of this method.
  String pgTitle =  getUiString(session, "error.page.title");	
  String pgLocation =  getUiString(session, "error.page.location");

            out.write("\r\n\r\n\r\n");
            // The header page receives body-title-text and body-location-text as query parameters.
            // The literal path has no '?', so '?' is used. A null title would be sent as the text
            // "null" because of String.valueOf.
            JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + (("weblmpagetop.jsp".indexOf('?')>0)? '&' : '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(pgTitle), request.getCharacterEncoding())+ "&" + JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(pgLocation), request.getCharacterEncoding()), out, false);
            out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"550\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");
            // The session's error message chooses the branch: when set, it is printed after the
            // intro text; otherwise the "page does not exist" text is shown.
            if (getErrorMessage(session) != null) {
                out.write("<font color=\"red\">");
                out.write( getUiString(session, "error.text.errorintro"));
                out.write("<p>");
                out.write(getErrorMessage(session));
                out.write("</font>");
            }else{ 
                out.write(getUiString(session, "error.text.pagenotexist"));
            }
            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\t\t\r\n");
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
            out.write('\r');
            out.write('\n');
        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Any other failure clears the output not yet
            // flushed and passes to handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // Runs on every path so the page context is always handed back to the factory.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
