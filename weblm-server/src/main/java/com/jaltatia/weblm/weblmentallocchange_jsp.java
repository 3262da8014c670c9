/*
 * Serves the page for changing how licenses of the enterprise product held in the session are
 * split across its systems. Each request first reconciles every feature's available count against
 * its used and allocated counts. A form submission is then validated and turned into a first round
 * of allocation requests, and the browser is sent to a wait page. The follow-up request carrying
 * requestsComplete checks the pending results, applies the raised allocations to available counts
 * and submits a second round, or rolls back and builds an error message. Session attributes
 * prefixed "transient-" carry maps and the enterprise data between these requests, and every
 * request ends by rendering the feature and system table with its input fields.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.EnterpriseAllocationRequest;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.LicenseDataStore;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Holds only static constants, the logger and the dependants list, so every piece of per-user
 * state lives in the HttpSession and one instance can serve concurrent requests.
 */
public final class weblmentallocchange_jsp extends HttpJspBase
 {

	/**
	 * Session attribute that holds the selected Product; the page body redirects to the error page
	 * when it is absent or not an EnterpriseProduct.
	 */
	static final String currentProductKey = "weblm-current-product";

	/**
	 * Session attribute that caches the client id from getClientId; that same id is later used to
	 * fetch this user's pending request results.
	 */
	static final String clientIdKey = "weblm-client-id";

	/**
	 * Used as a session attribute key by setErrorPage and getErrorPage, while errorPagePath below
	 * is the redirect target; both hold the same text but serve different roles.
	 */
	static final String errorPageKey = "error.jsp";

	static final String errorPagePath = "error.jsp";

	/**
	 * Returned by describeRequester when there is no request and by formatDate for a null date.
	 */
	static final String emptyValue = "";

	private static AppLogger log = AppLogger.getLogger("WebLMUI");

	/**
	 * Session keys under which setLocale and getResourceBundle cache the locale and the
	 * per-session bundles.
	 */
	static final String localeKey = "weblm-locale";

	static final String uiBundleKey = "WebLMUI";

	static final String errorBundleKey = "WebLMError";

	static final String resourceBundleKey = "WebLMUIResourceBundle";

	/**
	 * Base names passed to ResourceBundle.getBundle; the resource bundle name is fully qualified,
	 * the other two are not.
	 */
	private static final String uiBundleName = "WebLMUI";

	private static final String errorBundleName = "WebLMError";

	private static final String resourceBundleName = "com.jaltatia.weblm.WebLMUIResourceBundle";

	/**
	 * Printed into the width attribute of both the outer and the inner allocation table.
	 */
	private static final int TABLE_WIDTH = 200;

	/**
	 * Action values that applyAllocationChanges compares with equals; any other string makes that
	 * method change nothing.
	 */
	private static final String INCREASE_ACTION = "increase";

	private static final String DECREASE_ACTION = "decrease";

	/**
	 * Included pages reported through getDependants; the static block fills it once when the class
	 * loads.
	 */
	private static Vector _jspx_dependants = new Vector(2);

	static {
		_jspx_dependants.add("/weblmcommon.jsp");
		_jspx_dependants.add("/weblmlocale.jsp");
	}

	/**
	 * Every service lookup in this page goes through here and gets the WebLMManager singleton
	 * typed as ConfigManager.
	 */
	ConfigManager getLicenseService() {
		return WebLMManager.getInstance();
	}

	/**
	 * Returns null when nothing is stored; a non-Product value under this key would fail the cast.
	 */
	Product getCurrentProduct(HttpSession p_session) {
		return (Product) p_session.getAttribute(currentProductKey);
	}

	/**
	 * A null product removes the attribute so later reads get null instead of a stale product.
	 */
	void setCurrentProduct(HttpSession p_session, Product p_product) {
		if (p_product != null) {
			p_session.setAttribute(currentProductKey, p_product);
		} else {
			p_session.removeAttribute(currentProductKey);
		}
	}

	/**
	 * Stores whatever findFeature returns, so a failed lookup (null) also clears the session's
	 * current product.
	 */
	Product loadProduct(HttpSession p_session, String p_productName) {
		Product product = getLicenseService().findFeature(p_productName);
		setCurrentProduct(p_session, product);
		return product;
	}

	/**
	 * Returns the session's product only when its name equals the requested name; a null requested
	 * name gives null without touching the session.
	 */
	Product getMatchingProduct(HttpSession p_session,
			String p_requestedProductName) {
		Product currentProduct = null;
		if (p_requestedProductName != null) {
			currentProduct = getCurrentProduct(p_session);
			if (!currentProduct.getName().equals(p_requestedProductName)) {
				currentProduct = null;
			}
		}
		return currentProduct;
	}

	void setErrorPage(HttpSession p_session, String p_page) {
		p_session.setAttribute(errorPageKey, p_page);
	}

	String getErrorPage(HttpSession p_session) {
		return (String) p_session.getAttribute(errorPageKey);
	}

	/**
	 * Read only to name the user in log messages here.
	 */
	String getWebLmUser(HttpSession p_session) {
		String user = (String) p_session.getAttribute("weblm-user");
		return user;
	}

	/**
	 * Builds a prefix of the form "Remote user: <user>[<host>(<addr>)] - " that every logging
	 * wrapper below puts before its message.
	 */
	String describeRequester(HttpServletRequest p_request) {
		String desc;
		if (p_request != null) {
			desc = "Remote user: " + p_request.getRemoteUser() + "["
					+ p_request.getRemoteHost() + "("
					+ p_request.getRemoteAddr() + ")] - ";
		} else {
			desc = emptyValue;
		}
		return desc;
	}

	/**
	 * Each wrapper here prefixes the requester description and forwards to the AppLogger method it
	 * calls; the wrapper's name and the logger method differ, so read the body to know where a
	 * message goes.
	 */
	void logInfo(HttpServletRequest p_request, Object p_msg) {
		log.trace(describeRequester(p_request) + p_msg);
	}

	void logWarning(HttpServletRequest p_request, Object p_msg) {
		log.info(describeRequester(p_request) + p_msg);
	}

	void logDebug(HttpServletRequest p_request, Object p_msg) {
		log.warn(describeRequester(p_request) + p_msg);
	}

	void logError(HttpServletRequest p_request, Object p_msg, Throwable p_t) {
		log.warnWithCause(describeRequester(p_request) + p_msg, p_t);
	}

	void logTrace(HttpServletRequest p_request, Object p_msg) {
		log.error(describeRequester(p_request) + p_msg);
	}

	void logException(HttpServletRequest p_request, Object p_msg, Throwable p_t) {
		log.errorWithCause(describeRequester(p_request) + p_msg, p_t);
	}

	/**
	 * Turns result documents into HTML lines: documents with code "0" are skipped, so null input
	 * or all-successful results return null. A message with no enterprise id is added once per
	 * distinct text, one with an id once per id:code pair; two failures for the same enterprise
	 * with the same code give a single "<br>" line.
	 */
	String buildErrorHtml(Collection p_codes) {
		if (p_codes == null) {
			return null;
		}
		ArrayList enterpriseIds = new ArrayList();
		StringBuffer buff = null;
		Collection results = new ArrayList(p_codes);

		String retMsg = null;
		for (Iterator it = results.iterator(); it.hasNext();) {
			String document = (String) it.next();
			String code = ResponseDocument.parseCode(document);

			// Code "0" marks a successful result and contributes no text.
			if (code != null && code.equals("0")) {
				continue;
			}
			if (buff == null) {
				buff = new StringBuffer();
			}
			String enterpriseId = ResponseDocument
					.extractEnterpriseId(document);
			String msg = ResponseDocument.parseMessage(document);
			if (enterpriseId == null) {
				// The duplicate check is a substring search of the buffer, so a message that
				// appears inside an earlier one is also dropped.
				if (buff.indexOf(msg) == -1) {
					buff.append("<br>" + msg);
				}
			}
			if (enterpriseId != null) {
				if (!enterpriseIds.contains(enterpriseId + ":" + code)) {
					enterpriseIds.add(enterpriseId + ":" + code);
					buff.append("<br>" + msg);
				}
			}
		}
		if (buff != null) {
			retMsg = buff.toString();
		}
		return retMsg;
	}

	/**
	 * On code "0" the next page (with requestsComplete=true) and the description go into the
	 * session and the browser is sent to the wait page; null then tells the caller the response is
	 * committed and it must return. Any other result document is returned for the caller to parse.
	 */
	String submitRequest(HttpSession session, HttpServletResponse response,
			String message, List transientRequests, String nextPage)
			throws IOException {
		String result;

		result = getLicenseService().submitRequests(transientRequests);

		String code = ResponseDocument.parseCode(result);
		if (code != null && code.equals("0")) {
			session.setAttribute("transient-nextServlet", nextPage
					+ "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", message);
			response.sendRedirect("weblmrequestwait.jsp");

			return null;
		}
		return result;
	}

	/**
	 * Created once per session and reused, so the results fetched by getPendingResults belong to
	 * the requests this session submitted.
	 */
	String getClientId(HttpSession session) {
		String clientId = (String) session.getAttribute(clientIdKey);
		if (clientId == null) {
			clientId = WebLMManager.getInstance()
					.createClientId("WebLM JSP GUI");
			session.setAttribute(clientIdKey, clientId);
		}
		return clientId;
	}

	/**
	 * Stores the locale plus the UI and resource bundles; the error bundle is looked up here but
	 * not stored, so getErrorMessage loads it lazily through getResourceBundle.
	 */
	void setLocale(HttpSession p_session, Locale p_locale) {
		p_session.setAttribute(localeKey, p_locale);
		ResourceBundle bundle = ResourceBundle.getBundle(uiBundleName, p_locale);
		ResourceBundle errBundle = ResourceBundle.getBundle(errorBundleName,
				p_locale);
		ResourceBundle resBundle = ResourceBundle.getBundle(
				resourceBundleName, p_locale);

		p_session.setAttribute(uiBundleKey, bundle);
		p_session.setAttribute(resourceBundleKey, resBundle);
	}

	Locale getLocale(HttpSession p_session) {
		return (Locale) p_session.getAttribute(localeKey);
	}

	/**
	 * Caches one bundle per key in the session; without a stored locale the JVM default is used,
	 * and ResourceBundle.getBundle throws MissingResourceException when nothing can be found.
	 */
	ResourceBundle getResourceBundle(HttpSession p_session, String p_bundleKey,
			String p_bundleName) {
		ResourceBundle bundle = (ResourceBundle) p_session
				.getAttribute(p_bundleKey);
		if (bundle == null) {
			Locale locale = getLocale(p_session);
			if (locale == null) {
				locale = Locale.getDefault();
			}
			bundle = ResourceBundle.getBundle(p_bundleName, locale);
			if (bundle == null) {
				throw new IllegalStateException(
						"Unable to resolve resource bundle named: "
								+ p_bundleName);
			}
			p_session.setAttribute(p_bundleKey, bundle);
		}
		return bundle;
	}

	/**
	 * Tries the UI bundle first and swallows a missing key there, then asks the resource bundle,
	 * whose getString throws MissingResourceException to the caller when the key is missing in
	 * both.
	 */
	String getUiMessage(HttpSession p_session, String p_key)
			throws MissingResourceException {
		String result = null;
		ResourceBundle bundle = getResourceBundle(p_session, uiBundleKey,
				uiBundleName);
		try {
			if (bundle != null) {
				result = bundle.getString(p_key);
				if (result != null) {
					return result;
				}
			}
		} catch (MissingResourceException e) {
		}
		bundle = getResourceBundle(p_session, resourceBundleKey,
				resourceBundleName);
		if (bundle != null) {
			result = bundle.getString(p_key);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Same two-step lookup as getUiMessage, with the error bundle first and the resource bundle as
	 * the fallback.
	 */
	String getErrorMessage(HttpSession p_session, String p_key)
			throws MissingResourceException {
		String result = null;
		ResourceBundle bundle = getResourceBundle(p_session, errorBundleKey,
				errorBundleName);
		try {
			if (bundle != null) {
				result = bundle.getString(p_key);
				if (result != null) {
					return result;
				}
			}
		} catch (MissingResourceException e) {
		}
		bundle = getResourceBundle(p_session, resourceBundleKey,
				resourceBundleName);
		if (bundle != null) {
			result = bundle.getString(p_key);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Looks only in the resource bundle; a missing key throws MissingResourceException rather than
	 * returning null.
	 */
	String[] getStringArray(HttpSession p_session, String p_key)
			throws MissingResourceException {
		String[] strArray = null;
		ResourceBundle bundle = null;

		bundle = getResourceBundle(p_session, resourceBundleKey,
				resourceBundleName);
		if (bundle != null) {
			strArray = bundle.getStringArray(p_key);
		}

		return strArray;
	}

	/**
	 * Like getStringArray, reads from the resource bundle only and throws on a missing key.
	 */
	Object getResourceObject(HttpSession p_session, String p_key)
			throws MissingResourceException {
		Object resourceObj = null;
		ResourceBundle bundle = null;

		bundle = getResourceBundle(p_session, resourceBundleKey,
				resourceBundleName);
		if (bundle != null) {
			resourceObj = bundle.getObject(p_key);
		}

		return resourceObj;
	}

	/**
	 * Uses the short date and time format for the session locale, replaced by the pattern under
	 * weblmlocale.simpledateformat when that key resolves; any exception on the way falls back to
	 * Date.toString.
	 */
	String formatDate(HttpSession p_session, Date p_date) {
		String result = null;
		if (p_date == null) {
			return emptyValue;
		}
		try {
			DateFormat format = java.text.DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
					getLocale(p_session));
			if (format instanceof SimpleDateFormat) {
				String patternKey = "weblmlocale.simpledateformat";
				String pattern = getUiMessage(p_session, patternKey);
				if (pattern != null) {
					((SimpleDateFormat) format).applyPattern(pattern);
				}
			}
			result = format.format(p_date);
		} catch (Exception e) {
			result = p_date.toString();
		}
		return result;
	}

	// check the new allocations
	void collectAllocationChanges(HttpServletRequest request,
			HttpSession session, Set invalidKeys,
			EnterpriseProduct enterpriseProduct) {
		// Walks the request parameters: each newalloc:<sid>:<system>:<feature> value must be a
		// non-negative integer, otherwise its feature id goes into invalidKeys. Valid values are
		// summed per feature and their change against the matching oldalloc field accumulated per
		// feature. Example: feature F with S1 old 3 new 5 and S2 old 4 new 2 gives total 7 and
		// change 0; total 7 against a licensed count of 6 marks F invalid. The raw old and new
		// values, keyed "sid:feature", are stored in the session for the follow-up request.
		String uSID;
		String uSkuName;

		Map allocationTotals = new HashMap();
		Map allocationDeltas = new HashMap();
		HashMap featureOldValuesMap = new HashMap();
		HashMap featureNewValuesMap = new HashMap();
		Enumeration e = request.getParameterNames();
		String paramName;
		while (e.hasMoreElements()) {
			paramName = (String) e.nextElement();
			// Token positions assume four colon-separated parts, so a system name containing a
			// colon shifts which tokens are read as sid and feature.
			StringTokenizer st = new StringTokenizer(paramName, ":");
			if (paramName.startsWith("newalloc")) {
				int newAlloc = 0;
				String skuName = null;
				// The feature id is taken after the last colon, so it is known even when the value
				// turns out to be invalid.
				skuName = paramName.substring(paramName.lastIndexOf(':') + 1);
				try {
					String count = request.getParameter(paramName);
					newAlloc = Integer.parseInt(count);

					if (newAlloc < 0) {

						invalidKeys.add(skuName);
						continue;
					} else {

						st.nextToken();
						uSID = st.nextToken();
						st.nextToken();

						uSkuName = st.nextToken();
						// updating the newValuesMap with UUID to SID, UUID to
						// newValue
						featureNewValuesMap.put(uSID + ":" + uSkuName, count);
					}
				} catch (Exception excep) {

					invalidKeys.add(skuName);
					continue;
				}

				Integer currentVal = (Integer) allocationTotals.get(skuName);
				int decreaseTotal = newAlloc
						+ (currentVal == null ? 0 : currentVal.intValue());
				allocationTotals.put(skuName, new Integer(decreaseTotal));
				// This parse sits outside the try, so a missing or non-numeric oldalloc
				// counterpart throws NumberFormatException out of the method.
				int featureOldValue = Integer.parseInt(request
						.getParameter(paramName.replaceAll("newalloc",
								"oldalloc")));

				Integer currentValueObj = (Integer) allocationDeltas
						.get(skuName);
				int currentValue = (currentValueObj == null ? 0
						: currentValueObj.intValue());

				int featureChange = newAlloc - featureOldValue + currentValue;
				allocationDeltas.put(skuName, new Integer(featureChange));

				// updating oldValuesMap with UUID to SID, UUID to oldValue
			} else if (paramName.startsWith("oldalloc")) {
				st.nextToken();
				uSID = st.nextToken();
				st.nextToken();

				uSkuName = st.nextToken();
				featureOldValuesMap.put(uSID + ":" + uSkuName, request
						.getParameter(paramName));

			}
		}

		// Kept in the session for verifyDecreases and rollbackAllocations on the requestsComplete
		// pass.
		session.setAttribute("transient-oldValuesMap", featureOldValuesMap);
		session.setAttribute("transient-newValuesMap", featureNewValuesMap);

		// make sure the allocation doesn't exceed Allocatable
		HashMap featureLicensesMap = new HashMap();
		// A feature whose summed new allocation exceeds its total licensed count is marked
		// invalid; getFeature must know every submitted feature id.
		for (Iterator it = allocationTotals.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			int allocValue = (Integer) me.getValue();

			String featureName = (String) me.getKey();
			LicenseFeature feature = enterpriseProduct.getFeature(featureName);
			int origTotal = feature.getTotalCount();
			featureLicensesMap
					.put("feature:" + featureName, new Integer(origTotal));

			if (allocValue > origTotal) {

				invalidKeys.add(me.getKey());
			}
		}

		session.setAttribute("transient-featureLicenses", featureLicensesMap);

		int featureAvailCount;
		// Every valid newalloc adds the same key to both maps, so this loop overwrites each
		// feature:<id> entry written above and the stored map ends up holding available counts; a
		// net increase larger than the available count marks the feature invalid.
		for (Iterator it = allocationDeltas.entrySet().iterator(); it.hasNext();) {

			Map.Entry me = (Map.Entry) it.next();
			int deltaValue = (Integer) me.getValue();
			String key = (String) me.getKey();
			LicenseFeature feature = enterpriseProduct.getFeature(key);
			featureAvailCount = feature.getAvailableCount();

			featureLicensesMap.put("feature:" + key, new Integer(
					featureAvailCount));

			if (deltaValue > featureAvailCount) {
				invalidKeys.add(me.getKey());
			}

		}
	}

	/**
	 * Sorts each system's counted features into decrease, increase or unchanged maps keyed by the
	 * full newalloc parameter name. Systems whose submitted values all match their capacity, or
	 * that are not configured, go into toSkipSet instead. Example: capacity 3 with "5" is an
	 * increase, "1" a decrease, "3" unchanged. A usage entry with no matching parameter is only
	 * logged.
	 */
	void collectChangedAllocations(HttpServletRequest request,
			EntSystemConfig sysConfig, SessionTable sessionTable,
			Map increaseMap, Map decreaseMap, Map unchangedMap, Set toSkipSet)
			throws WebLMException {
		String key;
		String paramValue;
		try {
			Collection sessions = sessionTable.getSessions();
			for (Iterator sIt = sessions.iterator(); sIt.hasNext();) {
				ConfigAccess session = (ConfigAccess) sIt.next();
				if (allocationsUnchanged(request, sysConfig, session)) {

					logWarning(request,
							"License allocations have not changed for system: "
									+ session.getSid()
									+ ".  System will be skipped for license allocation requests");
					toSkipSet.add(session.getSid());
				} else {

					if (!sysConfig.getEntSystem(session.getSid())
							.isConfigured()) {
						String sid = session.getSid();
						logWarning(request, "System " + sid
								+ " has not been configured.  "
								+ "Skipping license allocation for this system.");

						toSkipSet.add(sid);

					} else {
						Collection usageInfos = session.getUsageInfos();
						for (Iterator uIt = usageInfos.iterator(); uIt
								.hasNext();) {
							UsageInfo ui = (UsageInfo) uIt.next();
							if (!ui.getFeature().isCounted()) {
								continue;
							}
							key = "newalloc:" + session.getSid() + ":"
									+ session.getSystemName() + ":"
									+ ui.getSystemId();
							int currentAlloc = ui.getCapacity();
							paramValue = request.getParameter(key);
							if (paramValue != null) {
								// Values reaching here were already checked as integers by
								// collectAllocationChanges, so new Integer is expected to parse.
								Integer newAlloc = new Integer(paramValue);
								if (newAlloc.intValue() != currentAlloc) {
									if (newAlloc.intValue() < currentAlloc) {
										decreaseMap.put(key, newAlloc);
									} else {
										increaseMap.put(key, newAlloc);
									}
								} else {
									unchangedMap.put(key, newAlloc);
								}
							} else {
								Object[] msgArgs = { ui.getHost(),
										session.getSid() };
								logTrace(
										request,
										MessageFormat
												.format(getUiMessage(
														request.getSession(),
														"weblmentallocchange.err.missingalloccountparam"),
														msgArgs));
							}
						}
					}
				}
			}
		} catch (WebLMException e) {
			// Only WebLMException is logged here, then rethrown so the page's outer catch sees it.
			logException(request, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Returns false at the first submitted value that differs from the current capacity; missing
	 * parameters are ignored, so a system with no usage entries or no fields counts as unchanged.
	 */
	boolean allocationsUnchanged(HttpServletRequest request,
			EntSystemConfig sysConfig, ConfigAccess session)
					throws WebLMException {

		Collection usageInfos = session.getUsageInfos();
		for (Iterator uIt = usageInfos.iterator(); uIt.hasNext();) {
			UsageInfo ui = (UsageInfo) uIt.next();
			String key = "newalloc:" + session.getSid() + ":"
					+ session.getSystemName() + ":" + ui.getSystemId();
			String paramValue = request.getParameter(key);
			if (paramValue != null) {
				int currentAlloc = ui.getCapacity();
				Integer newAlloc = new Integer(paramValue);
				if (newAlloc.intValue() != currentAlloc) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * For each system not in toSkipSet, sets each usage entry's total from the first map or, when
	 * absent there, from the second map if one is given. This changes the UsageInfo objects inside
	 * the table passed in. Systems with at least one change get an EnterpriseAllocationRequest
	 * built in the order shown; a failure while building is logged and only that system is left
	 * out of the returned list.
	 */
	List buildAllocationRequests(HttpSession session,
			ConfigManager configManager, EnterpriseProduct enterpriseProduct,
			Map increaseMap, Map decreaseMap, SessionTable enterpriseDataObj,
			Set toSkipSet, HttpServletRequest request)
					throws WebLMException, ConfigException, Exception {
		List transientRequests = new ArrayList();
		Collection sessions = enterpriseDataObj.getSessions();
		for (Iterator sIt = sessions.iterator(); sIt.hasNext();) {
			ConfigAccess session1 = (ConfigAccess) sIt.next();

			if (toSkipSet.contains(session1.getSid())) {
				continue;
			}

			boolean requestNeeded = false;
			Collection usageInfos = session1.getUsageInfos();
			for (Iterator uIt = usageInfos.iterator(); uIt.hasNext();) {
				UsageInfo ui = (UsageInfo) uIt.next();
				String uiName = "newalloc:" + session1.getSid() + ":"
						+ session1.getSystemName() + ":" + ui.getSystemId();
				Integer allocValueInc = (Integer) increaseMap.get(uiName);
				if (allocValueInc != null) {

					requestNeeded = true;
					ui.setTotal(allocValueInc.intValue());
				}

				// Passing null as the second map, as the increase round does, limits the update to
				// the first map.
				if (allocValueInc == null && decreaseMap != null) {

					Integer allocValueDec = (Integer) decreaseMap.get(uiName);
					if (allocValueDec != null) {

						requestNeeded = true;
						ui.setTotal(allocValueDec.intValue());
					}
				}
			}
			if (requestNeeded) {
				try {
					EnterpriseAllocationRequest anAllocationRequest = new EnterpriseAllocationRequest(
							configManager, enterpriseProduct, session1,
							getClientId(session));
					anAllocationRequest.addProduct();
					anAllocationRequest.addEnterprise(
							enterpriseProduct.getSystemId(), session1.getSid());
					anAllocationRequest.addFeatures();
					anAllocationRequest.addStandardElements();
					transientRequests.add(anAllocationRequest);
				} catch (ConfigException e) {
					logTrace(
							request,
							"Config Exception occurred while creating a EnterpriseAllocationRequest "
									+ "object while changing allocations. Exception message is:\n"
									+ e.toString());
				} catch (Exception e) {
					logTrace(
							request,
							"Exception occurred while creating a EnterpriseAllocationRequest "
									+ "object while changing allocations. Exception message is:\n"
									+ e.toString());
				}
			}
		}
		return transientRequests;
	}

	/**
	 * Puts failed systems back at their old values before checking totals again: every oldValues
	 * key starting with a failed enterprise id replaces the entry in newVal, which is the
	 * session's map and is changed in place. Example: failed S1 with old S1:F=3 and new S1:F=5
	 * makes the entry 3. The values are then summed per feature (second token of "sid:feature"),
	 * and a sum above the feature's total count adds the feature to invalidKeys.
	 */
	void verifyDecreases(HashMap oldVal, HashMap newVal, HashMap featureLic,
			ArrayList failedIds, Set invalidKeys,
			EnterpriseProduct enterpriseProduct) {

		Iterator iter = newVal.keySet().iterator();
		String skipElement = "";
		for (int m = 0; m < failedIds.size(); m++) {
			skipElement = (String) failedIds.get(m);

			for (Iterator it = oldVal.keySet().iterator(); it.hasNext();) {

				String key2 = (String) it.next();
				key2 = key2.trim();
				skipElement = skipElement.trim();

				if (key2.startsWith(skipElement)) {
					if (newVal.containsKey(key2)) {
						newVal.remove(key2);
					}
					newVal.put(key2, (String) oldVal.get(key2));

				}
			}
		}

		// now validate the new hash value map
		HashMap allocationTotals = new HashMap();
		for (Iterator it = newVal.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			int newvalue = Integer.parseInt((String) newVal.get(key));

			StringTokenizer st = new StringTokenizer(key, ":");
			st.nextToken();
			String featureName = st.nextToken();
			Integer currentTotal = (Integer) allocationTotals.get(featureName);
			int retotal = (currentTotal == null ? 0 : currentTotal.intValue());
			retotal = retotal + newvalue;
			allocationTotals.put(featureName, new Integer(retotal));
		}

		for (Iterator it = allocationTotals.entrySet().iterator(); it.hasNext();) {

			Map.Entry me = (Map.Entry) it.next();
			int allocValue = (Integer) me.getValue();
			LicenseFeature feature = enterpriseProduct.getFeature((String) me
					.getKey());
			int origTotal = ((Integer) featureLic.get("feature:"
					+ (String) me.getKey())).intValue();
			if (allocValue > feature.getTotalCount()) {

				invalidKeys.add(me.getKey());
			}
		}
	}

	/**
	 * Keys are built as "sid:feature", the same form collectAllocationChanges used for oldValues,
	 * and each match sets the usage total back to the submitted old value.
	 */
	void rollbackAllocations(SessionTable saveData, HashMap featureOldValuesMap,
			HttpServletRequest request) {

		// Undo the changes done to the allocated count. Means set the count to
		// the value in the oldValuesMap
		Collection sessionsIncInc = saveData.getSessions();
		for (Iterator sIt = sessionsIncInc.iterator(); sIt.hasNext();) {

			ConfigAccess session = (ConfigAccess) sIt.next();

			Collection usageInfos = session.getUsageInfos();
			for (Iterator uIt = usageInfos.iterator(); uIt.hasNext();) {
				UsageInfo ui = (UsageInfo) uIt.next();
				String key = session.getSid() + ":" + ui.getSystemId();
				String value = (String) featureOldValuesMap.get(key);
				if (value != null) {
					ui.setTotal(Integer.parseInt(value));
					logInfo(request, "Rollback for feature, "
							+ ui.getSystemId() + "\nKey: " + key
							+ " & allocation count: " + value);
				}
			}
		}

	}

	// method to apply the changes to the enterprisedata directly.
	// Also checks if there are enough available licences for the increase as we
	// directly decrease the available licenses.
	void applyAllocationChanges(SessionTable enterpriseData, Map allocationMap,
			String action, HttpSession session,
			EnterpriseProduct enterpriseProduct, HttpServletRequest request)
					throws WebLMException {

		// Parses each newalloc:<sid>:<system>:<feature> key. For an increase the feature must have
		// at least (new - current capacity) available; that amount is taken off the available
		// count and recorded per feature. Example: capacity 2, new 5, available 4 leaves 1
		// available and records 3; with only 2 available, recorded changes are returned, the
		// message and failed feature go into the session, and WebLMException -700 is thrown. A
		// decrease adds (new - capacity) back and reconciles the feature.
		HashMap changesMap = new HashMap();

		Iterator iter = allocationMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entryMap = (Map.Entry) iter.next();

			String sidUUID = (String) entryMap.getKey();

			int allocValue = (Integer) entryMap.getValue();

			StringTokenizer st = new StringTokenizer(sidUUID, ":");
			st.nextToken(); // 'newalloc'
			String sid = st.nextToken();
			st.nextToken();
			String featureId = st.nextToken();

			ConfigAccess session1 = enterpriseData.getSession(sid);
			// Entries whose system or feature is not in the table are passed over without error.
			if (session1 != null) {

				UsageInfo system = session1.getUsageInfo(featureId);
				if (system != null) {
					int currentCapacity = system.getCapacity();
					LicenseFeature feature = system.getFeature();

					if (action.equals(INCREASE_ACTION)) {
						if (feature.getAvailableCount() >= allocValue
								- currentCapacity) {
							// change makes sense
							logInfo(request,
									"Decreasing available count for feature, "
											+ feature.getFeatureName()
											+ " by " + (allocValue - currentCapacity)
											+ " (i.e. value, " + allocValue
											+ " - previous allocation, "
											+ currentCapacity + ")");

							feature.decreaseNumAvailable(allocValue
									- currentCapacity);
							changesMap.put(feature, new Integer(allocValue
									- currentCapacity));

						} else {
							// rolling back the changes of this session

							Iterator iterMap;

							// Each recorded amount goes back to its own feature, and the feature
							// that lacked licenses is reconciled once per recorded entry.
							for (iterMap = changesMap.entrySet().iterator(); iterMap
									.hasNext();) {
								Map.Entry oldEntry = (Map.Entry) iterMap.next();
								LicenseFeature oldFeature = (LicenseFeature) oldEntry
										.getKey();
								int countToAdd = (Integer) oldEntry.getValue();
								oldFeature.increaseNumAvailable(countToAdd);
								logInfo(request,
										"Increasing the available count, i.e. rolling back the available count for "
												+ "feature, "
												+ oldFeature
												.getFeatureName()
												+ " by: "
												+ countToAdd);

								rollbackFeature(feature, enterpriseData,
										request);
							}

							String message = "There are not enough licenses available for feature, <b>"
									+ featureId
									+ "</b> as they could be already acquired by a licensed application.";
							// These two attributes are read back by the rendering code, which
							// shows the message and marks the feature red.
							session.setAttribute("intermediate-error", message);
							session.setAttribute("failed-feature", featureId);

							throw new WebLMException(-700,
									"Feature value is more.");
						}
					} else if (action.equals(DECREASE_ACTION)) {
						logInfo(request,
								"Increasing the available count for feature, "
										+ feature.getFeatureName()
										+ " by: "
										+ (allocValue - currentCapacity) + " (i.e. value, "
										+ allocValue + " - previous "
										+ " allocation, " + currentCapacity
										+ ")");
						// With the increase map's values this subtracts a negative amount when the
						// allocation had grown, and rollbackFeature then brings the feature back
						// in line with its total.
						feature.increaseNumAvailable(allocValue - currentCapacity);
						rollbackFeature(feature, enterpriseData, request);
					}
				}
			}
		}

	}

	// method to get the IP address of the SID. Used in error messages.
	String getSystemIpAddress(HttpServletRequest request, String sid,
			EnterpriseProduct enterpriseProduct) {
		// Returns an empty string when the system is unknown or the lookup throws ConfigException,
		// so error lists still get one line per failed id.
		String sysIp = "";
		try {
			EntSystem system = enterpriseProduct.getUsageHistory().getEntSystem(
					sid);
			if (system == null) {
				return "";
			} else {
				sysIp = system.getIpAddress();
			}

		} catch (ConfigException ce) {
			logTrace(request, "IP Address cannot be found for SID: " + sid);
			return "";
		}
		return sysIp;
	}

	/**
	 * Clears the allocation flag on every system except sid "0"; the rendering loop sets it again
	 * for each system it shows.
	 */
	void clearAllocationFlags(ConfigManager configManager,
			EnterpriseProduct enterpriseProduct) throws Exception {

		SessionTable enterpriseData = configManager.getDataStore(
				enterpriseProduct.getName()).getOrCreateEnterprise(
						enterpriseProduct.getSystemId());
		Collection sessions = enterpriseData.getSessions();
		for (Iterator sIt = sessions.iterator(); sIt.hasNext();) {
			ConfigAccess session = (ConfigAccess) sIt.next();
			if (session == null) {
				continue;
			}
			if (!session.getSid().equals("0")) {
				session.setAllocationFlag(false);
			}
		}

	}

	/**
	 * Runs at the start of every request so the available counts shown and validated are
	 * consistent with usage and allocations.
	 */
	void rollbackAllFeatures(EnterpriseProduct enterpriseProduct,
			SessionTable enterpriseData, HttpServletRequest request) {
		// make sure the available count accounts for licenses being used
		// and allocated
		Collection featureColl = enterpriseProduct.getFeatures();
		for (Iterator fIt = featureColl.iterator(); fIt.hasNext();) {
			rollbackFeature((LicenseFeature) fIt.next(), enterpriseData,
					request);
		}
	}

	/**
	 * Makes used + allocated + available equal the feature's total count by shifting the available
	 * count. Example: total 10, used 2, allocated 5, available 4 gives 11, so available drops by 1
	 * to 3; with available 2 the sum is 9 and available rises by 1.
	 */
	void rollbackFeature(LicenseFeature feature, SessionTable enterpriseData,
			HttpServletRequest request) {
		int floatingCount = feature.getUsedCount();
		int allocCount = enterpriseData.indexOf(feature.getFeatureId());
		int usageCount = floatingCount + allocCount;
		int availableCount = feature.getAvailableCount();
		logInfo(request, "Change Allocations page\n" +
				"Information for feature: " + feature.getFeatureId()
				+ "\nFloating usage: " + floatingCount
				+ "\nAllocation count: " + allocCount + "\nAvailable: "
				+ availableCount);
		if (usageCount + availableCount != feature.getTotalCount()) {
			if (usageCount + availableCount > feature.getTotalCount()) {
				feature.decreaseNumAvailable(usageCount
						+ availableCount
						- feature.getTotalCount());
			} else if (usageCount + availableCount < feature.getTotalCount()) {
				feature.increaseNumAvailable(feature.getTotalCount()
						- (usageCount + availableCount));
			}
		}
	}

	/**
	 * Replaces the five HTML special characters with entities; a null argument throws
	 * NullPointerException at s.length().
	 */
	private static String escapeHtml(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the shared static list itself, not a copy.
	 */
	public List getDependants() {
		return _jspx_dependants;
	}

	/**
	 * Runs the whole request: page context setup, redirect checks, the submit and requestsComplete
	 * passes inside their own try, then table rendering; the outer catch and finally handle page
	 * errors and release the context.
	 */
	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws java.io.IOException,
			ServletException {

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
			// Requests a session-bound page context with an 8192-byte buffer and autoflush on; a
			// later clearBuffer can only discard what has not been flushed yet.
			pageContext = _jspxFactory.getPageContext(this, request, response,
					null, true, 8192, true);
			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write("\r\n");
			out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
			out.write("\r\n\r\n");
			out.write("\r\n");
			out.write("\r\n\r\n");
			out.write("\r\n");
			out.write("\r\n\r\n\r\n\r\n");
			out.write("\r\n");
			out.write("\r\n\r\n");
			out.write("\r\n");
			out.write("\r\n\r\n\r\n\r\n\r\n");
			out.write("\r\n\r\n\r\n");
			out.write("\r\n");
			out.write("\r\n\r\n\r\n");
			out.write("\r\n\r\n");

	// A return here still runs the finally block, which releases the page context.
	Product currentProduct = getCurrentProduct(session);
	if (currentProduct == null) {
		response.sendRedirect(errorPagePath);
		return;
	}
	if (!(currentProduct instanceof EnterpriseProduct)) {
		response.sendRedirect(errorPagePath);
		return;
	}
	// The product version fills placeholder {0} of the location text.
	String[] args = new String[1];
	args[0] = currentProduct.getVersion();
	String pageTitleLocationKey = "weblmentallocchange.page.location";
	String pageTitleLocation = MessageFormat.format(
			getUiMessage(session, pageTitleLocationKey),
			args);
	String pageTitleKey = "weblmentallocchange.page.title";
	String pageTitle = getUiMessage(session, pageTitleKey);

	// Feature ids collected here are shown in red in the table; validation and the
	// intermediate-error handling both add to it.
	Set invalidKeys = new HashSet();

	String errorMessage = null;
	boolean errors = false;
	int decreaseErrorsExist = 0;
	ConfigManager licenseService = getLicenseService();
	// The instanceof check above guarantees this cast succeeds.
	EnterpriseProduct enterpriseProduct = (EnterpriseProduct) getCurrentProduct(session);
	String eid = enterpriseProduct.getSystemId();

	// Supplies the configured flag that collectChangedAllocations uses to skip systems.
	EntSystemConfig sysConfig = licenseService.getEntSystemConfig(enterpriseProduct.getName()) ;
	// get a hold of the enterprise object
	com.jaltatia.weblm.service.SessionTable enterpriseData = licenseService.getDataStore(
			enterpriseProduct.getName()).getOrCreateEnterprise(eid);
	// RollBack all Enterprise Features

	rollbackAllFeatures(enterpriseProduct, enterpriseData, request);

	try {

		// First pass: the submit button's name is present only when the form was posted with it.
		if (request.getParameter("submitAllocChange") != null) {

			// Flags are cleared before validation and set again by the rendering loop for each
			// system displayed.
			clearAllocationFlags(licenseService, enterpriseProduct);

			logWarning(request, "WebLM user " + getWebLmUser(session) +
					" changing license allocations for product " + enterpriseProduct.getName());

			// make sure that the new alloc doesn't exceed the allocatable flag
			collectAllocationChanges(request, session, invalidKeys, enterpriseProduct);

			// Any invalid feature stops the pass before requests are built; the same features are
			// then shown in red.
			if (!invalidKeys.isEmpty()) {
				errors = true;
				errorMessage = getUiMessage(session,
						"weblmentallocchange.err.invalidallocvalues");
			} else {

				// Systems in toSkipSet add nothing to these maps, so when every system is skipped
				// the no-changes message appears.
				Map increaseMap = new HashMap();
				Map decreaseMap = new HashMap();
				Map unchangedMap = new HashMap();
				Set toSkipSet = new HashSet();
				collectChangedAllocations(request, sysConfig, enterpriseData, increaseMap,
						decreaseMap, unchangedMap, toSkipSet);

				if (decreaseMap.isEmpty() && increaseMap.isEmpty()) {
					errors = true;
					errorMessage = getUiMessage(session,
							"weblmentallocchange.err.noallocchanges");
				} else {
					// The decrease map fills the method's first map and the unchanged map its
					// fallback, so this round sets totals for lowered and unchanged entries;
					// raised entries wait in the session for the second round.
					List transientRequests = buildAllocationRequests(session,
							licenseService, enterpriseProduct, decreaseMap,
							unchangedMap, enterpriseData, toSkipSet, request);
					String description = getUiMessage(session,
							"weblmentallocchange.text.allocdecreasestatus");

					String result = submitRequest(session, response,
							description, transientRequests, "weblmentallocchange.jsp");

					// Null means the browser is already redirected, so the state the
					// requestsComplete pass needs is stored and rendering is skipped.
					if (result == null) {

						session.setAttribute("transient-allocIncreaseMap", increaseMap);
						session.setAttribute("transient-enterpriseDataObj", enterpriseData);
						session.setAttribute("transient-toSkipSet", toSkipSet);
						return;
					} else {
						errorMessage = ResponseDocument.parseMessage(result);
						logTrace(request,
								"Error occurred while sending the decrease request. "
										+ "Error message (i.e. change result) is: "
										+ errorMessage);
						// A failed result that carries no message leaves errors false, which leads
						// to the redirect below.
						errors = (errorMessage != null ? true : false);
						decreaseErrorsExist = 1;
					}
				}
			}
			if (!errors) {
				response.sendRedirect("weblmentallocview.jsp");
			}
		}

		// Check if the request is being done
		if (request.getParameter("requestsComplete") != null) {

			// Second pass: submitRequest stored this page with requestsComplete=true as the next
			// page. The saved enterprise data and increase map come from the first pass.
			SessionTable saveData = (SessionTable) session
					.getAttribute("transient-enterpriseDataObj");
			Map allocationMap = (Map) session
					.getAttribute("transient-allocIncreaseMap");

			// A non-null map means the first round has just finished; moving it to
			// transient-tmpIncreaseMap makes the next return after the second round take the else
			// branch instead.
			if (allocationMap != null) {
				Set toSkipSet = (Set) session.getAttribute("transient-toSkipSet");
				session.removeAttribute("transient-allocIncreaseMap");
				session.removeAttribute("transient-toSkipSet");
				session.setAttribute("transient-tmpIncreaseMap", allocationMap);

				// The pending results for this client id feed both the HTML error text and the
				// failure analysis below.
				String incErrorMsg = buildErrorHtml(getLicenseService()
						.getPendingResults(getClientId(session)));
				Collection incResults = getLicenseService()
						.getPendingResults(getClientId(session));
				ArrayList failedDocuments = new ArrayList();
				boolean responseError = ResponseDocument
						.containsNonZeroCode(incResults);
				boolean incRequestError = false;
				HashMap oldValuesMap = (HashMap) session
						.getAttribute("transient-oldValuesMap");

				// A non-zero code with identifiable enterprise ids triggers a recheck with failed
				// systems at their old values; non-zero codes without ids mark the round as failed
				// outright.
				if (incResults != null && responseError) {
					failedDocuments = ResponseDocument
							.collectEnterpriseIds(incResults);
					if (responseError && failedDocuments.size() > 0) {

						HashMap newValuesMap = (HashMap) session
								.getAttribute("transient-newValuesMap");
						HashMap featureLicenses = (HashMap) session
								.getAttribute("transient-featureLicenses");

						session.removeAttribute("transient-oldValuesMap");
						session.removeAttribute("transient-newValuesMap");
						session.removeAttribute("transient-featureLicenses");

						verifyDecreases(oldValuesMap, newValuesMap, featureLicenses,
								failedDocuments, invalidKeys, enterpriseProduct);

					} else {

						incRequestError = true;
					}
				}

				// Saved so the failure message below, or the next requestsComplete pass, can show
				// the first round's errors.
				if (incErrorMsg != null) {

					session.setAttribute("transient-decreaseAllocErrors",
							incErrorMsg);
				}

				// Increases go ahead only if the recheck flagged nothing and no unidentified
				// failure occurred.
				if (invalidKeys.isEmpty() && !incRequestError) {

					// A shortage throws WebLMException after storing intermediate-error; the outer
					// catch logs it and the rendering code shows the message.
					applyAllocationChanges(saveData, allocationMap, INCREASE_ACTION,
							session, enterpriseProduct, request);

					// Second round: raised values as the only map, restricted to systems not
					// skipped in the first pass.
					List transientRequests = buildAllocationRequests(session,
							licenseService, enterpriseProduct, allocationMap,
							null, saveData, toSkipSet, request);
					String description = getUiMessage(session,
							"weblmentallocchange.text.allocincreasestatus");
					String result = submitRequest(session, response, description,
							transientRequests, "weblmentallocchange.jsp");

					// Redirected again; transient-tmpIncreaseMap stays in the session for the next
					// return.
					if (result == null) {
						return;
					}
					errorMessage = ResponseDocument.parseMessage(result);
					logTrace(request,
							"Error occurred while sending the increase request. "
									+ "Change result (i.e. the error message) is: "
									+ errorMessage);
					errors = (errorMessage != null ? true : false);

					// Second request failed so need to apply the decrease
					// changes.
					applyAllocationChanges(saveData, allocationMap,
							DECREASE_ACTION, session, enterpriseProduct,
							request);
					session.removeAttribute("transient-tmpIncreaseMap");
					decreaseErrorsExist = 1;

				} else {

					// Old totals are restored before the message is chosen: a list of failed
					// systems, the saved first-round errors, or an unknown-system message.
					rollbackAllocations(saveData, oldValuesMap, request);

					errors = true;

					// Example: failed ids S1 and S2 give the failedsystems text, "<br>", S1's
					// address, "<br>", S2's address, "<br>", then the greaterallocvalue text.
					if (failedDocuments.size() > 0) {
						errorMessage = getUiMessage(session,
								"weblmentallocchange.err.failedsystems");
						errorMessage += "<br>";

						for (int i = 0; i < failedDocuments.size(); i++) {

							String systemIp = getSystemIpAddress(request,
									(String) failedDocuments.get(i), enterpriseProduct);
							errorMessage += systemIp + "<br>";

						}

						String temp = "<br>"
								+ getUiMessage(session,
										"weblmentallocchange.err.greaterallocvalue")
										+ "<br><br>";
						errorMessage += temp;
					} else if (session
							.getAttribute("transient-decreaseAllocErrors") != null) {

						errorMessage = (String) session
								.getAttribute("transient-decreaseAllocErrors");
					} else {

						errorMessage = getUiMessage(session,
								"weblmentallocchange.err.unknownsystem");
					}
				}
			} else {
				// check if there was a no-change error in the first request
				if (errorMessage != null &&
						errorMessage.equals(getUiMessage(session, "weblmentallocchange.err.noallocchanges"))) {
					errorMessage = getUiMessage(session,
							"weblmentallocchange.err.noallocchanges");
				} else {

					// Combines the saved first-round errors with the current pending errors,
					// keeping only the saved text when it already contains the new message.
					String prevResult = (String) session
							.getAttribute("transient-decreaseAllocErrors");

					session.removeAttribute("transient-decreaseAllocErrors");
					errorMessage = buildErrorHtml(getLicenseService()
							.getPendingResults(getClientId(session)));
					Map allocationIncMap = (Map) session
							.getAttribute("transient-tmpIncreaseMap");
					SessionTable saveSessionTable = (SessionTable) session
							.getAttribute("transient-enterpriseDataObj");

					if (errorMessage != null && prevResult != null) {
						String result = errorMessage;
						if (prevResult.indexOf(errorMessage) == -1) {
							errorMessage = prevResult + "<BR>" + result;
						} else {
							errorMessage = prevResult;
						}
					}
					logTrace(request,
							"Error occurred while changing allocations. Error message (i.e. change result) is:"
									+ errorMessage);
					// When errors exist and increases were applied, those licenses are returned to
					// the available counts and the map is dropped.
					if (errorMessage != null && allocationIncMap != null) {
						// Dec failed so undo the changes done to the Inc Map
						applyAllocationChanges(saveSessionTable,
								allocationIncMap, DECREASE_ACTION, session,
								enterpriseProduct, request);
						session.removeAttribute("transient-tmpIncreaseMap");
					}
					errors = (errorMessage != null ? true : false);

					// Save the changes made to the enterprise data object
					try {
						// A failure here replaces the message with the exception's text and blocks
						// the redirect.
						saveSessionTable.load();
					} catch (Exception ex) {
						errorMessage = ex.getLocalizedMessage();
						errors = true;
						logTrace(request,
								"Error occurred while submitting the changes to the Enterprise Data object  "
										+ "while changing allocations. Error message (i.e. change result) is: "
										+ errorMessage);
					}

					if (!errors) {
						response.sendRedirect("weblmentallocview.jsp");
					}
				}
			}
		}
	} catch (Exception e) {
		// log any exception raised while changing allocations
		logTrace(request,
				"Exception occurred while changing allocations. "
						+ "Exception message is:\n" + e.toString());
	}

			// Rendering continues after the processing block, including after a caught exception
			// or a failed redirect check.
			out.write("\r\n\r\n\r\n");
			String pageTopUrl = "weblmpagetop.jsp";
			// The title and location go to the top page as URL-encoded query parameters, using the
			// request's character encoding.
			JspRuntimeLibrary.include(request,response,pageTopUrl + (pageTopUrl.indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle), request.getCharacterEncoding())+ "&" +JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageTitleLocation), request.getCharacterEncoding())
					,out,false);
			// Client-side check run on change: a non-numeric or negative value shows an alert and
			// puts back the default passed in by the onchange handler.
			out.write("\r\n\r\n\r\n<script type=\"text/javascript\">\r\n");
			out.write("\tfunction TestNewAlloc(e, defaultValue)\r\n");
			out.write("\t{\r\n");
			out.write("\t\tvar alloc = parseInt(e.value);\r\n");
			out.write("\t\tvar isOK = true;\r\n");
			out.write("\t\tif(isNaN(alloc))\r\n");
			out.write("\t\t{\r\n");
			out.write("\t\t\talert(\"");
			out.print(getUiMessage(session, "weblmentallocchange.err.nonnumericallocvalue"));
			out.write("\");\r\n");
			out.write("\t\t\tisOK = false;\r\n");
			out.write("\t\t}\r\n");
			out.write("\t\tif(alloc < 0 )\r\n");
			out.write("\t\t{\r\n");
			out.write("\t\t\talert(\"");
			out.print(getUiMessage(session, "weblmentallocchange.err.negativeallocvalue"));
			out.write("\");\r\n");
			out.write("\t\t\tisOK = false;\r\n");
			out.write("\t\t}\r\n");
			out.write("\t\t\r\n");
			out.write("\t\tif(!isOK)\r\n");
			out.write("\t\t{\r\n");
			out.write("\t\t\te.value = defaultValue;\r\n");
			out.write("\t\t}\r\n");
			out.write("\t}\r\n");
			out.write("</script>\r\n\r\n");
			out.print(getUiMessage(session, "commonInfoMsg.clickSubmitAllocationsToSaveData"));
			out.write("\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n");
			out.write("\t<tr> \r\n");
			out.write("\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n");
			out.write("\t\t\t");

			// The intermediate error is shown once and removed; its failed feature is marked red
			// in the table below.
			if (session.getAttribute("intermediate-error") != null) {
				errorMessage = (String) session
						.getAttribute("intermediate-error");
				errors = true;
				if (session.getAttribute("failed-feature") != null) {
					invalidKeys.add((String) session
							.getAttribute("failed-feature"));
					session.removeAttribute("failed-feature");
				}
				session.removeAttribute("intermediate-error");
			}
			// Messages from an error path are shown in red; otherwise the text is written as it
			// is.
			if (errorMessage != null) {
				if (errors) {
					out.write("\r\n\t\t\t\t\t<font color=\"red\">");
					out.print(errorMessage);
					out.write("</font>\r\n\t\t\t\t\t");
				} else {
					out.write(errorMessage);
				}
			}

			out.write("\r\n");
			out.write("\t\t</td>\r\n");
			out.write("\t</tr>\r\n");
			out.write("</table>\r\n");

	SessionTable enterpriseDataObj;

	// Read again after processing so the table shows the state left by this request.
	enterpriseDataObj = licenseService.getDataStore(
			enterpriseProduct.getName()).getOrCreateEnterprise(eid) ;
	Iterator featureItr = enterpriseProduct.getFeatures().iterator();

			out.write("\r\n<form method=\"post\" name=\"licenseAlloc\">\r\n");
			out.write("\t<table width=\"");
			out.print(TABLE_WIDTH);
			out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n");
			out.write("\t\t<tr>\r\n");
			out.write("\t\t\t<td bgcolor=\"#325784\">\r\n");
			out.write("\t\t\t\t<table width=\"");
			out.print(TABLE_WIDTH);
			out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n");
			out.write("\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n");

	String colHdr1 = getUiMessage(session,
			"weblmentallocchange.colhead.feature");
	String colHdr2 = getUiMessage(session, "weblmentallocchange.colhead.name");
	String colHdr4 = getUiMessage(session, "weblmentallocchange.colhead.ipaddress");
	String colHdr5 = getUiMessage(session,
			"weblmentallocchange.colhead.numlicensed");
	String colHdr6 = getUiMessage(session,
			"weblmentallocchange.colhead.currentalloc");
	String colHdr7 = getUiMessage(session,
			"weblmentallocchange.colhead.currentusage");
	String colHdr8 = getUiMessage(session,
			"weblmentallocchange.colhead.available");
	String colHdr9 = getUiMessage(session,
			"weblmentallocchange.colhead.newalloc");

			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr1);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr2);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr4);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr5);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr6);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr7);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr8);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
			out.print(colHdr9);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t</tr>\r\n");
			out.write("\t\t\t\t\t");

		int allocationFlag = 0;

		// Each counted feature gets a grey summary row followed by one white row per system.
		while (featureItr.hasNext()) {
				LicenseFeature feature = (LicenseFeature) featureItr.next();
				if (!feature.isCounted()) {
					continue;
				}
				// The value from indexOf fills the current allocation column and is the allocated
				// part in rollbackFeature.
				int allocTotal = enterpriseDataObj.indexOf(feature
						.getFeatureId());
				// Shown in the fourth column and also posted as the hidden field feature:<id>.
				int usageCount = enterpriseDataObj.getCountFor(feature
						.getFeatureId());
				int availableCount = feature.getAvailableCount();

	boolean invalid = invalidKeys.contains(feature.getFeatureId());

			out.write("\r\n");
			out.write("\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n");
			out.write("\t\t\t\t\t\t\t\t");
 if (invalid) {
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\t<font color=\"red\">\r\n");
			out.write("\t\t\t\t\t\t\t\t\t");
}
			out.write("\t\t\t\t\t\t\t\r\n");
			out.write("\t\t\t\t\t\t\t\t");
			out.print(feature.getDescription());
			out.write("<br>\r\n");
			out.write("\t\t\t\t\t\t\t\t(");
			out.print(feature.getFeatureName());
			out.write(")\r\n");
			out.write("\t\t\t\t\t\t\t\t");
 if (feature.getHostId() != null) {
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\t&nbsp;");
			out.print(feature.getHostId());
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t");
 }
 if (feature.getVersion() != null) {
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\t&nbsp;");
			out.print(feature.getVersion());
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t");
 }
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\r\n");
			out.write("\t\t\t\t\t\t\t\t");
 if (invalid) {
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\t</font>\r\n");
			out.write("\t\t\t\t\t\t\t\t\t");
}
			out.write("\t\t\t\t\t\t\t\r\n");
			out.write("\t\t\t\t\t\t\t</td>                        \r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n");
			out.write("\t\t\t\t\t\t\t\t");
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t<input type=\"hidden\" value=\"");
			out.print(usageCount);
			out.write("\" name=\"feature:");
			out.print(feature.getFeatureId());
			out.write("\">\r\n");
			out.write("\t\t\t\t\t\t\t\t");
			out.print(usageCount);
			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t</td>\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
			out.print(allocTotal);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
			out.print(availableCount);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n");
			out.write("\t\t\t\t\t\t</tr>\r\n");
			out.write("\t\t\t\t\t\t");


					// Systems without an entry in the enterprise data or with sid "0" get no row;
					// each shown system's allocation flag is set.
					Iterator dataObjItr = enterpriseProduct.getUsageHistory().getEntSystems()
							.iterator();
		EntSystem entSystem = null;
		ConfigAccess session1 = null;

				while (dataObjItr.hasNext()) {
					entSystem = (EntSystem) dataObjItr.next();
					session1 = enterpriseDataObj
							.getSession(entSystem.getSid());

					if (session1 == null) {
						continue;
					}
					if (session1.getSid().equals("0")) {
						continue;
					}

					session1.setAllocationFlag(true);

					// The stored allocation fills the hidden oldalloc field; the editable value
					// uses the submitted newalloc value when present, so a rejected submission
					// shows what the user entered.
					int featureAllocation = session1.getAllocatedCount(feature
							.getFeatureId());
					String featureAllocationStr = String
							.valueOf(featureAllocation);

					String newallocStr = "newalloc:" + session1.getSid() + ":"
							+ session1.getSystemName() + ":"
							+ feature.getFeatureId();
					String oldallocStr = "oldalloc:" + session1.getSid() + ":"
							+ session1.getSystemName() + ":"
							+ feature.getFeatureId();

					if (request.getParameter(newallocStr) != null) {
						featureAllocationStr = request
								.getParameter(newallocStr);
					}
					// A negative allocation is shown as "--".
					String displayAllocation = "--";

					// negative allocations are shown as "--"
					if (session1.getAllocation(feature.getFeatureId()) >= 0) {

						displayAllocation = String.valueOf(session1
								.getAllocation(feature.getFeatureId()));
					}

			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">\r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>            \r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
			out.print(session1.getSystemName());
			out.write("</td> \r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
			out.print(session1.getIpAddress());
			out.write("</td>           \r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"><input type=\"hidden\" name=\"");
			out.print(oldallocStr);
			out.write("\" value=\"");
			out.print(featureAllocation);
			out.write('"');
			out.write('>');
			out.print(featureAllocation);
			out.write("</td> \r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
			out.print(displayAllocation);
			out.write("</td>\r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n");
			out.write("\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n");
			out.write("\t\t\t\t\t\t\t\t\t");

									// Only configured systems get an input; others show the value
									// as text, matching collectChangedAllocations skipping
									// unconfigured systems.
									if (entSystem.isConfigured() ) {

				if (allocationFlag == 0) {
					allocationFlag = 1;
				}

			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t\t\t<input type=\"text\" maxlength=\"10\" size=\"10\" value=\"");
			out.print(escapeHtml(featureAllocationStr));
			out.write("\" name=\"");
			out.print(newallocStr);
			out.write("\" onchange=\"TestNewAlloc(this, ");
			// The default is JS-escaped (backslash, quote, line breaks removed) before HTML
			// escaping, since the browser decodes the attribute and then parses the JavaScript
			// string; a'b becomes a\&#39;b and is read back as a'b.
			out.print("'" + escapeHtml(featureAllocationStr.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "")) + "'");
			out.write(")\">\r\n");
			out.write("\t\t\t\t\t\t\t\t\t\t");

								} else {

			out.write(escapeHtml(featureAllocationStr));

								}

			out.write("\r\n");
			out.write("\t\t\t\t\t\t\t\t</td>\r\n");
			out.write("\t\t\t\t\t\t\t</tr>\r\n");
			out.write("\t\t\t\t\t\t\t");

								}

							}

			out.write("\r\n");
			out.write("\t\t\t\t</table>\r\n");
			out.write("\t\t\t</td>\r\n");
			out.write("\t\t</tr>\r\n");
			out.write("\t</table>\r\n");
			out.write("\t<!-- submit button -->\t\r\n");
			out.write("\t<table border=0 cellpadding=2 cellspacing=0 width=549>\r\n");
			out.write("\t\t<tr>\r\n");
			out.write("\t\t\t<td>&nbsp;</td>\r\n");
			out.write("\t\t</tr>\r\n");
			out.write("\t\t<tr> \r\n");
			out.write("\t\t\t<td width=\"201\">&nbsp;</td>\t\r\n");
			out.write("\t\t\t<td>\r\n");
			// Its name is the parameter that starts the first pass on submit.
			out.write("\t\t\t\t<input type=\"submit\" name=\"submitAllocChange\" value=\"");
			out.print(getUiMessage(session,
							"weblmentallocchange.button.submit"));
			out.write("\">\r\n");
			out.write("\t\t\t</td>\r\n");
			out.write("\t\t\t<td width=\"299\">\r\n");
			// Reset restores the form's rendered values without contacting the server.
			out.write("\t\t\t\t<input type=\"reset\" value=\"");
			out.print(getUiMessage(session,
							"weblmentallocchange.button.cancel"));
			out.write("\">\r\n");
			out.write("\t\t\t</td>\r\n");
			out.write("\t\t</tr>\t\r\n");
			out.write("\t\t<tr>\r\n");
			out.write("\t\t\t<td>&nbsp;</td>\r\n");
			out.write("\t\t</tr>\r\n");
			out.write("\t</table>\r\n");
			out.write("</form>\t\t\r\n");
			String pageBottomUrl = "weblmpagebottom.jsp";
			JspRuntimeLibrary.include(request,response,pageBottomUrl,out,false);
		} catch (Throwable t) {
			// SkipPageException ends the page without error handling; any other throwable clears
			// unflushed output and goes to the page context's handler.
			if (!(t instanceof SkipPageException)){
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null) pageContext.handlePageException(t);
			}
		} finally {
			// Runs whenever the factory was obtained, including after the early redirects, so the
			// page context is always released.
			if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
		}
	}
}
