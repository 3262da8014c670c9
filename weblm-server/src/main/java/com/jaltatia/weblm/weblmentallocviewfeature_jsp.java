/*
 * Renders an HTML table of the session's current enterprise product, with one row per counted
 * license feature showing its licensed count, current allocation and available count, and lets one
 * feature at a time be expanded into per-system allocation rows. _jspService reads the product
 * from the session, gets its session table through the ConfigManager, and calls adjustAllocations
 * so each feature's available count agrees with its total before any row is written. Column labels
 * and tooltips come from resource bundles that getBundle caches in the session for the locale
 * stored under LOCALE_KEY. The "feature" request parameter picks the expanded row, and
 * buildFeatureUrl builds the toggle links that set or clear it.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * The container calls _jspService once per request; the instance keeps no per-request fields, so
 * all request state lives in locals and the HttpSession.
 */
public final class weblmentallocviewfeature_jsp extends HttpJspBase
 {

	/**
	 * Session attribute holding the current Product; getCurrentProduct reads it and
	 * setCurrentProduct writes or removes it.
	 */
	static final String CURRENT_PRODUCT_KEY = "weblm-current-product";

	/**
	 * Session attribute caching the id from getClientId, so the lookup runs at most once per
	 * session while the value is non-null.
	 */
	static final String CLIENT_ID_KEY = "weblm-client-id";

	static final String ERROR_PAGE = "error.jsp";

	/**
	 * Holds the same text as ERROR_PAGE and serves as the session attribute name for setErrorPage
	 * and getErrorPage.
	 */
	static final String ERROR_PAGE_ATTR = "error.jsp";

	static final String EMPTY_VALUE = "";

	/**
	 * Shared by every log helper below; each message is prefixed with describeRequester.
	 */
	private static AppLogger LOGGER = AppLogger.getLogger("WebLMUI");

	/**
	 * Session attribute holding the Locale that setLocale stores and getLocale, getBundle and
	 * formatDate read.
	 */
	static final String LOCALE_KEY = "weblm-locale";

	static final String UI_BUNDLE_NAME = "WebLMUI";

	static final String ERROR_BUNDLE_NAME = "WebLMError";

	/**
	 * Session attribute name under which the class-based bundle is cached, by setLocale and by
	 * getBundle.
	 */
	static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";

	private static final String UI_BUNDLE_ID = "WebLMUI";

	private static final String ERROR_BUNDLE_ID = "WebLMError";

	private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";

	/**
	 * Image for a collapsed row or for rows with no toggle; _jspService writes the same path as a
	 * literal.
	 */
	private static final String UP_ARROW_IMAGE = "images/arrow_blue_up.gif";

	private static final String DOWN_ARROW_IMAGE = "images/arrow_blue_dn.gif";

	/**
	 * Request parameter carrying the id of the expanded feature; buildFeatureUrl drops it from the
	 * copied parameters and appends its own value.
	 */
	private static final String FEATURE_PARAM = "feature";

	private static final String ONE = "1";

	/**
	 * Pixel width printed into both the outer and the inner table tag, so the two stay aligned.
	 */
	private static final int TABLE_WIDTH = 600;

	/**
	 * Paths of the pages this one includes, filled once in the static block and returned by
	 * getDependants.
	 */
	private static Vector DEPENDANTS;

	static {
		DEPENDANTS = new Vector(2);
		DEPENDANTS.add("/weblmcommon.jsp");
		DEPENDANTS.add("/weblmlocale.jsp");
	}

	// BEGIN - COMMON METHODS

	ConfigManager webLmService() {
		return WebLMManager.getInstance();
	}

	Product getCurrentProduct(HttpSession session) {
		// Returns null when no product has been stored in this session.
		return (Product) session
			.getAttribute(weblmentallocviewfeature_jsp.CURRENT_PRODUCT_KEY);
	}

	void setCurrentProduct(HttpSession session, Product current) {
		// A null product removes the attribute instead of storing null.
		if (current != null)
			session.setAttribute(weblmentallocviewfeature_jsp.CURRENT_PRODUCT_KEY, current);
		else
			session.removeAttribute(weblmentallocviewfeature_jsp.CURRENT_PRODUCT_KEY);
	}

	Product loadProduct(HttpSession session, String productName) {
		// Whatever findFeature returns, including null, becomes the session's current product, so
		// a failed lookup clears the previous one.
		Product current = webLmService().findFeature(productName);
		setCurrentProduct(session, current);
		return current;
	}

	/**
	 * Returns the session product only when its name equals productName; for a session product "A"
	 * and productName "B" the result is null, and a null productName gives null without reading
	 * the session.
	 */
	Product getCurrentProductByName(HttpSession session, String productName) {
		Product ret = null;
		if (productName != null) {
			ret = getCurrentProduct(session);
			if (!ret.getName().equals(productName))
				ret = null;
		}
		return ret;
	}

	void setErrorPage(HttpSession session, String name) {
		session.setAttribute(weblmentallocviewfeature_jsp.ERROR_PAGE_ATTR, name);
	}

	String getErrorPage(HttpSession session) {
		return (String) session.getAttribute(weblmentallocviewfeature_jsp.ERROR_PAGE_ATTR);
	}

	String getUser(HttpSession session) {
		return (String) session.getAttribute("weblm-user");
	}

	String describeRequester(HttpServletRequest request) {
		String ret = "";
		if (request != null) {
			StringBuffer buf = (new StringBuffer("Remote user: ")).append(request.getRemoteUser())
				.append("[").append(request.getRemoteHost()).append("(").append(
					request.getRemoteAddr()).append(")]").append(" - ");
			ret = buf.toString();

		}
		return ret;
	}

	void logDebug(HttpServletRequest request, Object msg) {
		// Writes at the logger's trace level.
		weblmentallocviewfeature_jsp.LOGGER.trace((new StringBuffer(describeRequester(request)))
			.append(msg).toString());
	}

	void logInfo(HttpServletRequest request, Object msg) {
		weblmentallocviewfeature_jsp.LOGGER.info((new StringBuffer(describeRequester(request)))
			.append(msg).toString());
	}

	void logWarn(HttpServletRequest request, Object msg) {
		weblmentallocviewfeature_jsp.LOGGER.warn((new StringBuffer(describeRequester(request)))
			.append(msg).toString());
	}

	void logError(HttpServletRequest request, Object msg, Throwable t) {
		// Writes at the logger's warn level together with the cause.
		weblmentallocviewfeature_jsp.LOGGER.warnWithCause((new StringBuffer(
			describeRequester(request))).append(msg).toString(), t);
	}

	void logTrace(HttpServletRequest request, Object msg) {
		// Writes at the logger's error level.
		weblmentallocviewfeature_jsp.LOGGER.error((new StringBuffer(describeRequester(request)))
			.append(msg).toString());
	}

	void logErrorDetail(HttpServletRequest request, Object msg, Throwable t) {
		weblmentallocviewfeature_jsp.LOGGER
			.errorWithCause((new StringBuffer(describeRequester(request))).append(msg).toString(),
				t);
	}

	/**
	 * Returns null for a null collection or when every message parses to code "0"; otherwise
	 * returns the failing messages, each preceded by "<br>". Messages with an enterprise id are
	 * de-duplicated by the pair "entId:code", so two messages for id 7 with code 12 show once,
	 * while codes 12 and 13 both show.
	 */
	String buildMessageHtml(Collection causes) {
		String html = null;
		if (causes != null) {
			ArrayList entIdsAndCodesSeen = new ArrayList();
			// Iterates a copy of the caller's collection.
			causes = new ArrayList(causes);
			StringBuffer buf = null;
			Iterator causeIter = causes.iterator();
			do {
				if (!causeIter.hasNext())
					break;
				String message = (String) causeIter.next();
				String code = ResponseDocument.parseCode(message);
				// A message whose code cannot be parsed counts as a failure and is shown.
				if (code == null || !code.equals("0")) {
					if (buf == null)
						buf = new StringBuffer();
					String entId = ResponseDocument.extractEnterpriseId(message);
					String parsed = ResponseDocument.parseMessage(message);
					// Without an enterprise id a message is skipped whenever its text already
					// appears anywhere in the buffer, including inside a longer message.
					if (entId == null && buf.indexOf(parsed) == -1)
						buf.append("<br>").append(parsed);
					if (entId != null && !entIdsAndCodesSeen.contains((new StringBuffer(String
						.valueOf(entId))).append(":").append(code).toString())) {
						entIdsAndCodesSeen.add((new StringBuffer(String.valueOf(entId)))
							.append(":").append(code).toString());
						buf.append("<br>").append(parsed);
					}
				}
			} while (true);
			if (buf != null) {
				html = buf.toString();
				return html;
			}
		}
		return html;
	}

	/**
	 * Submits the requests; on code "0" it stores the next target with "?requestsComplete=true"
	 * and the description in transient session attributes, redirects to the wait page and returns
	 * null. Any other result returns the raw response so the caller can report it; after a null
	 * result a redirect has been sent and nothing more should be written.
	 */
	String redirectIfRequestIncomplete(HttpSession session, HttpServletResponse response,
		String description, List requests, String nextServlet) throws IOException {
		String ret = webLmService().submitRequests(requests);
		String code = ResponseDocument.parseCode(ret);
		if (code != null && code.equals("0")) {
			session.setAttribute("transient-nextServlet", (new StringBuffer(String
				.valueOf(nextServlet))).append("?requestsComplete=true").toString());
			session.setAttribute("transient-requestDesc", description);
			response.sendRedirect("weblmrequestwait.jsp");
			ret = null;
		}
		return ret;
	}

	String getClientId(HttpSession session) {
		String ret = (String) session.getAttribute(weblmentallocviewfeature_jsp.CLIENT_ID_KEY);
		if (ret == null) {
			// Fetched lazily on first use and then served from the session.
			ret = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
			session.setAttribute(weblmentallocviewfeature_jsp.CLIENT_ID_KEY, ret);
		}
		return ret;
	}

	// END - COMMON METHODS
	// BEGIN - LOCALE METHODS

	void setLocale(HttpSession session, Locale locale) {
		// Stores the locale and loads the bundles at once, replacing any UI and class bundles
		// cached in the session for the previous locale, so getBundle does not reload them.
		session.setAttribute(weblmentallocviewfeature_jsp.LOCALE_KEY, locale);
		ResourceBundle uiBundle = ResourceBundle.getBundle("WebLMUI", locale);
		ResourceBundle errBundle = ResourceBundle.getBundle("WebLMError", locale);
		ResourceBundle varBundle = ResourceBundle.getBundle(
			"com.jaltatia.weblm.WebLMUIResourceBundle", locale);
		session.setAttribute("WebLMUI", uiBundle);
		session.setAttribute("WebLMUIResourceBundle", varBundle);
	}

	Locale getLocale(HttpSession session) {
		return (Locale) session.getAttribute(weblmentallocviewfeature_jsp.LOCALE_KEY);
	}

	ResourceBundle getBundle(HttpSession session, String bundleName, String bundleId) {
		// The session cache is checked first; on a miss the bundle is loaded for the session
		// locale, or the JVM default when none is set, and cached under bundleName until setLocale
		// replaces it.
		ResourceBundle bundle = (ResourceBundle) session.getAttribute(bundleName);
		if (bundle == null) {
			Locale locale = getLocale(session);
			if (locale == null)
				locale = Locale.getDefault();
			bundle = ResourceBundle.getBundle(bundleId, locale);
			if (bundle == null)
				throw new IllegalStateException((new StringBuffer(
					"Unable to resolve resource bundle named: ")).append(bundleId).toString());
			session.setAttribute(bundleName, bundle);
		}
		return bundle;
	}

	/**
	 * Tries the properties bundle first and, when the key is missing there, falls back to the
	 * class bundle; a key missing from both raises MissingResourceException from the second
	 * lookup.
	 */
	String getUIString(HttpSession session, String key) throws MissingResourceException {
		String value = null;
		ResourceBundle uiBundle = getBundle(session, "WebLMUI", "WebLMUI");
		try {
			if (uiBundle != null) {
				value = uiBundle.getString(key);
				if (value != null)
					return value;
			}
		} catch (MissingResourceException mre) {
			// fall back to the resource bundle class below
		}
		ResourceBundle varBundle = getBundle(session, "WebLMUIResourceBundle",
			"com.jaltatia.weblm.WebLMUIResourceBundle");
		if (varBundle != null) {
			value = varBundle.getString(key);
			if (value != null)
				return value;
		}
		value = null;
		return value;
	}

	/**
	 * Same two-step lookup as getUIString, starting from the error bundle instead of the UI
	 * bundle.
	 */
	String getErrorString(HttpSession session, String key) throws MissingResourceException {
		String value = null;
		ResourceBundle errBundle = getBundle(session, "WebLMError", "WebLMError");
		try {
			if (errBundle != null) {
				value = errBundle.getString(key);
				if (value != null)
					return value;
			}
		} catch (MissingResourceException mre) {
			// fall back to the resource bundle class below
		}
		ResourceBundle varBundle = getBundle(session, "WebLMUIResourceBundle",
			"com.jaltatia.weblm.WebLMUIResourceBundle");
		if (varBundle != null) {
			value = varBundle.getString(key);
			if (value != null)
				return value;
		}
		value = null;
		return value;
	}

	/**
	 * Only the class bundle is consulted, since properties bundles hold plain strings and cannot
	 * supply arrays or objects.
	 */
	String[] getUIStringArray(HttpSession session, String key) throws MissingResourceException {
		String value[] = null;
		ResourceBundle varBundle = getBundle(session, "WebLMUIResourceBundle",
			"com.jaltatia.weblm.WebLMUIResourceBundle");
		if (varBundle != null)
			value = varBundle.getStringArray(key);
		return value;
	}

	Object getUIObject(HttpSession session, String key) throws MissingResourceException {
		Object value = null;
		ResourceBundle varBundle = getBundle(session, "WebLMUIResourceBundle",
			"com.jaltatia.weblm.WebLMUIResourceBundle");
		if (varBundle != null)
			value = varBundle.getObject(key);
		return value;
	}

	// END - LOCALE METHODS

	// BEGIN - PANEL METHODS

	String formatDate(HttpSession session, Date date) {
		String ret = "";
		if (date == null)
			return ret;
		try {
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
			if (formatter instanceof SimpleDateFormat) {
				String pattern = getUIString(session, "weblmlocale.simpledateformat");
				if (pattern != null)
					((SimpleDateFormat) formatter).applyPattern(pattern);
			}
			ret = formatter.format(date);
		} catch (Exception ignore) {
			ret = date.toString();
		}
		return ret;
	}

	/**
	 * Rebuilds the current URL relative to this page: the servlet path without its leading slash,
	 * every parameter except "feature", then the given feature's id. For path "/x.jsp" with tab=2
	 * and feature=F1, feature F2 gives "x.jsp?tab=2&feature=F2", and a null feature gives
	 * "x.jsp?tab=2". Only the first value of a repeated parameter is kept, and values are copied
	 * unencoded.
	 */
	String buildFeatureUrl(HttpServletRequest request, LicenseFeature feature) {
		StringBuffer buf = new StringBuffer(request.getServletPath());
		if (buf.charAt(0) == '/')
			buf.deleteCharAt(0);
		boolean delim = false;
		for (Enumeration params = request.getParameterNames(); params.hasMoreElements();) {
			String param = (String) params.nextElement();
			if (!param.equals("feature")) {
				// The first appended parameter gets '?', later ones '&'.
				buf.append(!delim ? '?' : '&');
				buf.append(param).append('=').append(request.getParameter(param));
				delim = true;
			}
		}

		if (feature != null)
			buf.append(!delim ? '?' : '&').append("feature").append('=').append(
				feature.getFeatureId());
		return buf.toString();
	}

	// Escapes a value for use inside a double-quoted HTML attribute.
	String escapeAttribute(String value) {
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * For each feature, adds the used count to sessionTable.indexOf(featureId) and moves the
	 * available count so the sum equals the feature total. With total 10, used 3, that value 2 and
	 * available 7, the sum 12 is 2 over, so available drops by 2 to 5; a sum of 8 raises it by 2.
	 * Features are changed in place, counted or not.
	 */
	void adjustAllocations(EnterpriseProduct currentProduct, SessionTable sessionTable,
		HttpServletRequest request) {
		LicenseFeature feature;
		int floatingCount;
		int allocationCount;
		int available;
		for (Iterator features = currentProduct.getFeatures().iterator(); features.hasNext(); ) {
			feature = (LicenseFeature) features.next();
			floatingCount = feature.getUsedCount();
			allocationCount = sessionTable.indexOf(feature.getFeatureId());
			int total = floatingCount + allocationCount;
			available = feature.getAvailableCount();
			logDebug(request, (new StringBuffer(
				"View Allocation by Feature for feature: ")).append(feature.getFeatureId())
				.append("\nFloating usage: ").append(floatingCount).append("\nAllocation count: ")
				.append(allocationCount).append("\nAvailable: ").append(available).toString());
			if (total + available != feature.getTotalCount()) {
				if (total + available > feature.getTotalCount()) {
					feature.decreaseNumAvailable((total + available) - feature.getTotalCount());
					// The sum was too high and has been corrected, so the lower-bound check is
					// skipped.
					continue;
				}
				if (total + available < feature.getTotalCount())
					feature.increaseNumAvailable(feature.getTotalCount()
						- (total + available));
			}
		}

	}

	// END - PANEL METHODS

	public List getDependants() {
		// Returns the shared static list itself.
		return weblmentallocviewfeature_jsp.DEPENDANTS;
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		JspFactory _jspxFactory = null;
		Object page = null;
		weblmentallocviewfeature_jsp _jspx_page_context = this;
		javax.servlet.jsp.JspWriter out = null;
		javax.servlet.jsp.PageContext pageContext = null;
		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html");
			// Creates a session-bound page context with an 8192-byte buffer and autoflush on.
			javax.servlet.jsp.PageContext _jspx_page_context_0 = pageContext = _jspxFactory
				.getPageContext(this, request, response, null, true, 8192, true);
			_jspx_page_context_0.getServletContext();
			_jspx_page_context_0.getServletConfig();
			HttpSession session = _jspx_page_context_0.getSession();
			javax.servlet.jsp.JspWriter out2 = out = _jspx_page_context_0.getOut();
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
			out2.write("\r\n\r\n");
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n");
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n\r\n\r\n");
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n");
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n\r\n\r\n\r\n");
			out2.write("\r\n\r\n\r\n");
			out2.write('\r');
			out2.write('\n');
			out2.write("\r\n\r\n\r\n");
			out2.write("\r\n\r\n");
			out2.write("\r\n\r\n");
			ConfigManager webLmService = webLmService();
			EnterpriseProduct currentProduct = (EnterpriseProduct) getCurrentProduct(session);
			Collection systems = currentProduct.getUsageHistory().getEntSystems();
			// Toggle links appear only when the product has more than one system; with zero or
			// one, every row gets the plain up-arrow image and the "nosystemadded" tooltip.
			boolean systemsExist = systems.size() > 1;
			// The session table comes from the product's config access, keyed by the product's
			// system id, and supplies every allocation figure below.
			SessionTable sessionTable = webLmService
				.getConfigAccess(currentProduct.getName()).getSessionTable(
					currentProduct.getSystemId());
			// Must run before the rows are written, since each row prints getAvailableCount after
			// the correction.
			adjustAllocations(currentProduct, sessionTable, request);
			out2.write("\r\n<table width=\"");
			out2.print(TABLE_WIDTH);
			out2
				.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
			out2.print(TABLE_WIDTH);
			out2
				.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\"></td>\t<!-- expand/collapse image -->\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.feature"));
			out2
				.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.localWebLMName"));
			out2.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.ipaddress"));
			out2.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.licensed"));
			out2.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.currentalloc"));
			out2.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out2.print(getUIString(session, "weblmentallocviewfeature.colhead.numavailable"));
			out2
				.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");
			java.util.Iterator features = currentProduct.getFeatures().iterator();
			do {
				if (!features.hasNext())
					break;
				LicenseFeature feature = (LicenseFeature) features.next();
				// Only counted features get a row; uncounted ones were still adjusted above.
				if (feature.isCounted()) {
					// The "current allocation" column shows indexOf and the "licensed" column
					// shows getCountFor for the same feature id.
					int count = sessionTable.indexOf(feature.getFeatureId());
					int maxCount = sessionTable.getCountFor(feature.getFeatureId());
					// A row is expanded when the "feature" parameter equals its id; its link then
					// omits the parameter so a click collapses it, while other rows link with
					// their own id, which replaces the one currently expanded.
					boolean expanded = request.getParameter("feature") != null
						&& feature.getFeatureId().equals(request.getParameter("feature"));
					String url = buildFeatureUrl(request, expanded ? (LicenseFeature) (null)
						: feature);
					out2.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t<td align=\"center\">\r\n\t\t\t\t\t\t\t\t");
					if (systemsExist) {
						out2.write("\r\n\t\t\t\t\t\t\t\t\t<a href=\"");
						// The URL carries raw request parameter values, so it is escaped before
						// going into the href attribute.
						out2.print(escapeAttribute(url));
						out2.write("\"><img border=\"0\" title=\"");
						out2
							.print(expanded ? getUIString(session,
								"weblmentallocviewfeature.link.popuptext.hide") : getUIString(
								session, "weblmentallocviewfeature.link.popuptext.show"));
						out2.write("\" src=\"");
						out2
							.print(expanded ? "images/arrow_blue_dn.gif"
								: "images/arrow_blue_up.gif");
						out2.write("\"></a>\r\n\t\t\t\t\t\t\t\t");
					} else {
						out2.write("\r\n\t\t\t\t\t\t\t\t\t<img border=\"0\" title=\"");
						out2
							.print(getUIString(
								session,
								"weblmentallocviewfeature.link.popuptext.nosystemadded"));
						out2.write("\" src=\"");
						out2.print("images/arrow_blue_up.gif");
						out2.write("\">\r\n\t\t\t\t\t\t\t\t");
					}
					out2
						.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
					out2.print(feature.getDescription());
					out2.write("<br>\r\n\t\t\t\t\t\t\t\t(");
					out2.print(feature.getFeatureName());
					out2.write(")\r\n\t\t\t\t\t\t\t\t");
					// Host id and version are appended to the name cell only when present.
					if (feature.getHostId() != null) {
						out2
							.write("\r\n\t\t\t\t\t\t\t\t\t&nbsp;");
						out2.print(feature.getHostId());
						out2.write("\r\n\t\t\t\t\t\t\t\t");
					}
					if (feature.getVersion() != null) {
						out2
							.write("\r\n\t\t\t\t\t\t\t\t\t&nbsp;");
						out2.print(feature.getVersion());
						out2.write("\r\n\t\t\t\t\t\t\t\t");
					}
					out2
						.write("\r\n\t\t\t\t\t\t\t</td>                        \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
					out2.print(maxCount);
					out2.write("</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
					out2.print(count);
					out2.write("</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
					out2.print(feature.getAvailableCount());
					out2.write("</td>\r\n\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t");
					// Adds one row per system of the product, skipping systems whose session count
					// is the string "0", and marks each shown session as expanded.
					if (expanded) {
						Iterator systemIter = currentProduct.getUsageHistory().getEntSystems()
							.iterator();
						do {
							if (!systemIter.hasNext())
								break;
							EntSystem system = (EntSystem) systemIter.next();
							ConfigAccess access = sessionTable.getSession(system.getSid());
							if (!access.getCount().equals("0")) {
								access.setExpanded(true);
								out2
									.write("\r\n\t\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">\r\n\t\t\t\t\t\t\t\t<td></td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>            \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
								out2.print(access.getLocalWebLMName());
								out2.write("</td> \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
								out2.print(access.getIpAddressText());
								out2
									.write("</td>           \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
								// This system's allocation of the current feature goes in the
								// allocation column; the other count columns stay blank.
								out2.print(access.getAllocationFor(feature.getFeatureId()));
								out2
									.write("</td> \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t");
							}
						} while (true);
					}
				}
			} while (true);
			out2
				.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>");
		} catch (Throwable t) {
			// SkipPageException ends the page quietly; other errors clear any buffered output so
			// partial HTML is not sent, then go to the page context's exception handling.
			if (!(t instanceof SkipPageException)) {
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null)
					pageContext.handlePageException(t);
			}
			return;
		} finally {
			// Runs on every path, including the early return from the catch block, so the page
			// context is always given back to the factory.
			if (_jspxFactory != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
