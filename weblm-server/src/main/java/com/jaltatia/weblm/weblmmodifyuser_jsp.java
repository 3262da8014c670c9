/*
 * Serves a page where an operator sets a new password for a chosen non-admin user, and lists those
 * users in a form that posts back to the same page. Each request writes a client-side validation
 * script with localized alert texts and includes a header page with a localized title and
 * location. When the "changeButton" parameter is present, it looks up the user named in
 * "userMenu", stores the encrypted "passwordField" value with the reset flag set, and saves it
 * through the user manager. Results go into infoMessage or errorMessage, and later steps run only
 * while errorMessage is still null. Localized text comes from resource bundles cached in the HTTP
 * session under their bundle ids, using the locale stored there. Other helpers keep the current
 * product, a client id and an error text in the same session.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.user.UserManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * Each request runs through _jspService, which assigns the static userManager that loadUsers later
 * reads, so that manager is shared by every request to this class.
 */
public final class weblmmodifyuser_jsp extends org.apache.jasper.runtime.HttpJspBase
 {

	static final String errorBundleName = "WebLMError";
	static final String uiResourceBundleName = "WebLMUIResourceBundle";
	/**
	 * Used only as a session attribute key by setSessionError and getSessionError.
	 */
	static final String errorPagePath = "error.jsp";
	/**
	 * Session key under which getCurrentProduct and setCurrentProduct keep the selected Product.
	 */
	static final String currentProductKey = "weblm-current-product";
	private static AppLogger logger = AppLogger.getLogger("WebLMUI");
	static final String uiBundleName = "WebLMUI";
	static final String errorPageFile = "error.jsp";
	/**
	 * Session key for the Locale written by setLocale and read by getLocale, getBundle and
	 * formatDate.
	 */
	static final String localeKey = "weblm-locale";
	static final String emptyString = "";
	/**
	 * Session key caching the id that getClientId obtains from getRequestStatus.
	 */
	static final String clientIdKey = "weblm-client-id";

	/**
	 * These bundle names also serve as the session keys under which getBundle caches each loaded
	 * bundle.
	 */
	private static final String uiBundleId = "WebLMUI";
		  private static final String errorBundleId = "WebLMError";
		  /**
		   * Fully qualified base name cached under uiResourceBundleName; getUiString and
		   * getErrorString fall back to it when their first bundle lacks a key.
		   */
		  private static final String uiResourceBundleBase = "com.jaltatia.weblm.WebLMUIResourceBundle";
	/**
	 * Form action target, so the change form posts back to this same page.
	 */
	private static final String pageName = "weblmmodifyuser.jsp";
	/**
	 * Assigned near the start of each _jspService call and read there and in loadUsers.
	 */
	private static UserManager userManager = null;

	/**
	 * Paths of the included pages, filled once in the static block and returned by getDependants.
	 */
	private static java.util.Vector dependants = new java.util.Vector(2);

	static {
		dependants.add("/weblmcommon.jsp");
		dependants.add("/weblmlocale.jsp");
	}

	WebLMManager getManager() {
		return WebLMManager.getInstance();
	}

	Product getCurrentProduct(HttpSession session) {
		return (Product) session.getAttribute(currentProductKey);
	}

	/**
	 * A null product removes the attribute instead of storing null, so getCurrentProduct then
	 * returns null.
	 */
	void setCurrentProduct(HttpSession session, Product product) {
		if (product != null) {
			session.setAttribute(currentProductKey, product);
		} else {
			session.removeAttribute(currentProductKey);
		}
	}

	/**
	 * Looks the feature up through the manager and records the result as current, which clears the
	 * stored product when the lookup returns null.
	 */
	Product loadProduct(HttpSession session, String featureName) {
		Product product = this.getManager().findFeature(featureName);
		this.setCurrentProduct(session, product);
		return product;
	}

	/**
	 * Returns the stored product only when its feature name equals featureName: with "A" stored,
	 * featureName "B" gives null, and a null featureName also gives null. The session is not
	 * changed.
	 */
	Product matchCurrentProduct(HttpSession session, String featureName) {
		Product product = null;

		if (featureName != null) {
			product = getCurrentProduct(session);
			if (product != null && !product.getFeatureName().equals(featureName)) {
				product = null;
			}
		}

		return product;
	}

	void setSessionError(HttpSession session, String msg) {
		session.setAttribute(errorPagePath, msg);
	}

	String getSessionError(HttpSession session) {
		return (String) session.getAttribute(errorPagePath);
	}

	String getSessionUser(HttpSession session) {
		return (String) session.getAttribute("weblm-user");
	}

	/**
	 * Concatenation turns a missing remote user into the text "null", giving "Remote user:
	 * null[host(addr)] - "; a null request gives an empty prefix.
	 */
	String requestPrefix(HttpServletRequest request) {
		if (request != null) {
			return "Remote user: "
				+ request.getRemoteUser()
				+ "["
				+ request.getRemoteHost()
				+ "("
				+ request.getRemoteAddr()
				+ ")] - ";
		} else {
			return emptyString;
		}
	}

	/**
	 * Each log helper prepends requestPrefix to the message's string form before handing it to the
	 * shared logger.
	 */
	void logTrace(HttpServletRequest request, Object message) {
		logger.trace(this.requestPrefix(request) + message);
	}

	void logInfo(HttpServletRequest request, Object message) {
		logger.info(this.requestPrefix(request) + message);
	}

	void logWarn(HttpServletRequest request, Object message) {
		logger.warn(this.requestPrefix(request) + message);
	}

	void logWarnWithCause(HttpServletRequest request, Object message, Throwable cause) {
		logger.warnWithCause(this.requestPrefix(request) + message, cause);
	}

	void logError(HttpServletRequest request, Object message) {
		logger.error(this.requestPrefix(request) + message);
	}

	void logErrorWithCause(HttpServletRequest request, Object message, Throwable cause) {
		logger.errorWithCause(this.requestPrefix(request) + message, cause);
	}

	/**
	 * Joins message texts into an HTML fragment, each one preceded by <br>. Returns null for a
	 * null collection or when every message has code "0".
	 */
	String buildErrorMessages(Collection messages) {
		String result = null;
		ArrayList shownEntIds = new ArrayList();

		if (messages == null) {
			return result;
		}

		// Iterates over a copy made by the ArrayList constructor, so the caller's collection is
		// only read.
		Collection dup = new ArrayList(messages);
		Iterator iter = dup.iterator();
		StringBuffer buf = null;
		while (iter.hasNext()) {
			String aMsg = (String) iter.next();
			String code = ResponseDocument.parseCode(aMsg);
			// Code "0" is the value submitRequestsOrRedirect treats as complete; such messages add
			// nothing and do not create the buffer.
			if (code != null && code.equals("0"))
				continue;

			if (buf == null) {
				buf = new StringBuffer();
			}
			String entId = ResponseDocument.extractEnterpriseId(aMsg);
			String errMsg = ResponseDocument.parseMessage(aMsg);

			// Messages without an enterprise id are deduplicated by text: one already present
			// anywhere in the buffer, even inside a longer message, is not appended again.
			if (entId == null) {
				if (buf.indexOf(errMsg) == -1) {
					buf.append("<br>" + errMsg);
				}
			}

			// each enterprise id and code combination is shown once
			if (entId != null && !shownEntIds.contains(entId + ":" + code)) {
				// The key joins id and code, so for id E1 the keys "E1:5" and "E1:7" both get
				// shown; unlike the no-id case, the message text is not compared.
				shownEntIds.add(entId + ":" + code);
				buf.append("<br>" + errMsg);
			}
		}

		if (buf != null) {
			result = buf.toString();
		}

		return result;
	}

	/**
	 * Submit a set of requests and handle the responses.
	 * @return null if successful, or a error message 
	 * @throws IOException
	 */
	String submitRequestsOrRedirect(
		HttpSession session,
		HttpServletResponse response,
		String requestDesc,
		List requests,
		String nextServlet)
		throws IOException {
		// The manager returns one response string, and its parsed code decides between redirecting
		// and returning the string to the caller as the error.
		String result =
			this.getManager().submitRequests(requests);
		String code = ResponseDocument.parseCode(result);

		// On code "0" the next page and the description are left in session attributes for the
		// wait page, the browser is redirected there, and null signals that the redirect was sent.
		if (code != null && code.equals("0")) {
			// For example, nextServlet "x.jsp" becomes "x.jsp?requestsComplete=true".
			String nextServletRedirect = nextServlet + "?requestsComplete=true";
			session.setAttribute(
				"transient-nextServlet",
				nextServletRedirect);
			session.setAttribute(
				"transient-requestDesc",
				requestDesc);
			response.sendRedirect("weblmrequestwait.jsp");
			result = null;
		}

		return result;
	}

	/**
	 * Asks the manager for an id once per session and returns the cached value on later calls.
	 */
	String getClientId(HttpSession session) {
		String clientId = (String) session.getAttribute(clientIdKey);
		if (clientId == null) {
			WebLMManager mgr = WebLMManager.getInstance();
			clientId = mgr.getRequestStatus("WebLM JSP GUI");
			session.setAttribute(clientIdKey, clientId);
		}
		return clientId;
	}

	/**
	 * Stores the locale, then caches the UI bundle and the resource bundle under their keys so
	 * that later getBundle calls find them without a lookup.
	 */
	void setLocale(HttpSession session, Locale locale) {
		session.setAttribute(localeKey, locale);

		//Load both resource bundles into the sesssion
		ResourceBundle resBundle = ResourceBundle.getBundle(uiBundleId, locale);

		ResourceBundle errorBundle = ResourceBundle.getBundle(errorBundleId, locale);
		ResourceBundle resUiBundle = ResourceBundle.getBundle(uiResourceBundleBase, locale);
		session.setAttribute(uiBundleId, resBundle);
		session.setAttribute(uiResourceBundleName, resUiBundle);
	}

	Locale getLocale(HttpSession session) {
		return (Locale) session.getAttribute(localeKey);
	}

	/**
	 * Returns the bundle cached under key. Otherwise it loads bundleName for the session locale,
	 * or the JVM default when none is set, and caches it. A bundle that cannot be found surfaces
	 * as MissingResourceException from ResourceBundle.getBundle.
	 */
	ResourceBundle getBundle(HttpSession session, String key, String bundleName) {
		ResourceBundle result = (ResourceBundle) session.getAttribute(key);
		if (result == null) {
			Locale locale = getLocale(session);
			if (locale == null) {
				locale = Locale.getDefault();
			}
			result = ResourceBundle.getBundle(bundleName, locale);
			if (result != null) {
				session.setAttribute(key, result);
			} else {
				throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);
			}
		}
		return result;
	}

	/**
	 * Tries the UI bundle first. A MissingResourceException there is swallowed so the lookup falls
	 * back to the resource bundle, and a miss in that bundle propagates to the caller.
	 */
	String getUiString(HttpSession session, String key) throws MissingResourceException {
		String result = null;
		ResourceBundle rbUiString = getBundle(session, uiBundleId, uiBundleId);
		try {
			if (rbUiString != null && (result = rbUiString.getString(key)) != null) {
				return result;
			}
		}
		catch (MissingResourceException e) {
			;
		}

		ResourceBundle rbUiResourceString =
			getBundle(session,uiResourceBundleName,
				uiResourceBundleBase);
		if (rbUiResourceString != null && (result = rbUiResourceString.getString(key)) != null) {
			return result;
		} 
		return null;
	}

	/**
	 * Same two-step lookup as getUiString, but it starts from the error bundle.
	 */
	String getErrorString(HttpSession session, String key) throws MissingResourceException {
		String result = null;

		ResourceBundle rb = getBundle(session, errorBundleId, errorBundleId);
		try {
			if (rb != null && (result = rb.getString(key)) != null) {
				return result;
			}
		}
		catch (MissingResourceException e) {
			;
		}

		ResourceBundle rbUiResourceString =
			getBundle(session,uiResourceBundleName,
				uiResourceBundleBase);
		if (rbUiResourceString != null && (result = rbUiResourceString.getString(key)) != null) {
			return result;
		} 
		return null;
	}

	/**
	 * Reads only from the resource bundle, so a missing key or a value of another type surfaces as
	 * an exception from ResourceBundle.
	 */
	String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
		String[] result = null;
		ResourceBundle rb = getBundle(session, uiResourceBundleName, uiResourceBundleBase);
		if (rb != null) {
			result = rb.getStringArray(key);
		}
		return result;
	}

	/**
	 * Like getUiStringArray, but returns the stored object without a type check.
	 */
	Object getUiObject(HttpSession session, String key) throws MissingResourceException {
		Object result = null;
		ResourceBundle rb = getBundle(session, uiResourceBundleName, uiResourceBundleBase);
		if (rb != null) {
			result = rb.getObject(key);
		}
		return result;
	}

	/**
	 * Formats with the locale's short date and time styles. The pattern under
	 * "weblmlocale.simpledateformat" replaces those styles when that key resolves. Any exception,
	 * such as a missing key or a bad pattern, falls back to Date.toString().
	 */
	String formatDate(HttpSession session, Date date) {
		if (date == null) {
			return emptyString;
		}

		String result = null;
		try {
			DateFormat f =
				DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
					SimpleDateFormat.SHORT,
					getLocale(session));

			if (f instanceof SimpleDateFormat) {
				// use the localized pattern when one is defined
				String pattern = getUiString(session, "weblmlocale.simpledateformat");
				if (pattern != null) {
					((SimpleDateFormat) f).applyPattern(pattern);
				}
			}

			result = f.format(date);
		}
		catch (Exception e) {
			result = date.toString();
		}

		return result;
	}

	// escapes text for inclusion in HTML markup
	String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Replaces the five characters that matter in markup and quoted attributes, e.g. a<b &
			// "c" becomes a&lt;b &amp; &quot;c&quot;.
			switch (ch) {
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the manager's list of non-admin users, whose elements _jspService casts to String.
	 * Any UserException is passed on unchanged.
	 */
	ArrayList loadUsers(HttpServletRequest request, HttpSession session) throws UserException {
		ArrayList userList = new ArrayList();
		try {
			userList = userManager.getUsersExcludingAdmin();
		}
		catch (UserException uEx) {
			throw uEx;
		}
		return userList;
	}

	public List getDependants() {
		return dependants;
	}

	/**
	 * Builds the page in a fixed order: page context, validation script, header include, password
	 * update, user list, message table, form, and footer include.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {

		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		javax.servlet.http.HttpSession session = null;
		javax.servlet.ServletContext application = null;
		javax.servlet.ServletConfig config = null;
		JspWriter out = null;
		Object page = this;
		JspWriter _jspx_out = null;

		weblmmodifyuser_jsp that = this;

		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html");
			// Requests a session, which the locale and bundle caches need, and an 8192-character
			// auto-flushing output buffer.
			pageContext =
				_jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write("\r\n\r\n\r\n\r\n\r\n");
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
			// The emitted verifyInputs function rejects empty fields, spaces, lengths outside 6 to
			// 14 characters, and mismatched entries, each with a localized alert; a 5-character
			// password, for example, stops at the too-few check.
			out.write("\r\n\r\n<script language=\"javascript\">\r\n\tfunction verifyInputs(newPassword, confirmPassword)\r\n\t{\r\n\t\tvar newPwdVal = newPassword.value;\r\n\t\tvar confirmPwdVal = confirmPassword.value;\r\n\t\t\r\n\t\tvar newPwdLen = newPwdVal.length;\r\n\t\tvar confPwdLen = confirmPwdVal.length;\r\n\t\t\r\n\t\tif(newPwdVal == \"\" || confirmPwdVal == \"\")\r\n\t\t{\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.requiredFieldEmpty"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (newPwdVal.indexOf(\" \") != -1)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.passwordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.noSpaceAllowedInPwd"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (confirmPwdVal.indexOf(\" \") != -1)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.confirmPasswordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.noSpaceAllowedInPwd"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (newPwdLen < 6)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.passwordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.tooFewCharacters"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (newPwdLen > 14)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.passwordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.tooManyCharacters"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (confPwdLen < 6)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.confirmPasswordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.tooFewCharacters"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (confPwdLen > 14)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.confirmPasswordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.tooManyCharacters"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\tif (newPwdVal != confirmPwdVal)\r\n\t\t{\r\n\t\t\tdocument.changePwdForm.passwordField.select();\r\n\t\t\talert(\"");
			out.print(getUiString(session, "commonErrMsg.passwordsNotIdentical"));
			out.write("\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\treturn true;\r\n\t}\r\n</script>\r\n\r\n");
			out.write("\r\n\r\n");
			// Title and location reach the header page as URL-encoded request parameters.
			String title = getUiString(session, "weblmmodifyuser.page.title.name");
			String location = getUiString(session, "weblmmodifyuser.page.location");
			out.write("\r\n\r\n");
			// The name has no '?', so this builds
			// weblmpagetop.jsp?body-title-text=...&body-location-text=...; String.valueOf turns a
			// missing text into "null".
			JspRuntimeLibrary.include(request, response,
				"weblmpagetop.jsp" + (("weblmpagetop.jsp".indexOf('?') > 0) ? '&' : '?') +
				JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding()) + "=" +
				JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding()) + "&" +
				JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding()) + "=" +
				JspRuntimeLibrary.URLEncode(String.valueOf(location), request.getCharacterEncoding())
				, out, false);
			out.write("\r\n\r\n");
			out.write("\r\n\r\n");

	String changePwdBtn;
	String userMenuSelected;
	// Starts empty so the form stays hidden when loading users is skipped after an earlier error.
	ArrayList userList = new ArrayList();

	//Collect info and error messages
	String infoMessage = null;
	String errorMessage = null;
	// A failure here records the read error, which later suppresses the user list and the form.
	try {
		userManager = UserManager.getInstance();
	}
	catch (UserException uEx) {
		errorMessage = getErrorString(session, "UNABLE_TO_READ_FILE");
	}

	//Change user password
	changePwdBtn = request.getParameter("changeButton");
	// The button's name is sent only when the form is posted through it, so its presence marks a
	// change request.
	if (changePwdBtn != null) {

		userMenuSelected = request.getParameter("userMenu");
		User user = null;
		try {
			user = userManager.getUser(userMenuSelected);
			String pwdVal = request.getParameter("passwordField");
			// The User encrypts the submitted password before it is stored, and the reset flag is
			// set along with it.
			String pwd = user.encrypt(pwdVal);
			user.setPassword(pwd);
			user.setResetPassword(true);
		}
		catch (UserException uEx) {
			errorMessage = getErrorString(session, "UNABLE_TO_READ_FILE");
		}

		// The update is attempted only if getting the manager and the user produced no error.
		if (errorMessage == null) {
			try {
				userManager.updateUser(user);
				// The user name comes from the request and is echoed into HTML, so it is escaped
				// first.
				infoMessage = "Password updated for user <b>" + escapeHtml(userMenuSelected) + "</b>.";
			}
			catch (UserException uExc) {
				// MessageFormat puts the escaped user name in place of the first argument in the
				// localized pattern.
				errorMessage =
					MessageFormat.format(
						getErrorString(session, "CANNOT_CHANGE_PASSWORD"),
						escapeHtml(userMenuSelected));
			}
		}
	}

	//Retrieve list of non admin users
	if (errorMessage == null) {
		// Skipped after any earlier error, so userList stays empty and the form is not drawn.
		try {
			userList = loadUsers(request, session);
		} catch (UserException exc) {
			errorMessage = getErrorString(session, "NO_USERS_AVAILABLE");
		}
	}

	// The hint to click Change appears only when every step so far succeeded.
	if (errorMessage == null) {
			out.write("\r\n\t\t");
			out.print(getUiString(session, "weblmmodifyuser.infoMsg.clickChangeToSaveData"));
			out.write("\r\n  ");
	}

			out.write("\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t");

	// Both messages can appear: a successful update sets infoMessage, and a later failure to load
	// users can still set errorMessage.
	if(infoMessage != null )
	{

			out.write("\r\n\t\t\t<font color=\"blue\">");
			out.print(infoMessage);
			out.write("</font>\r\n\t  ");

	}

			out.write("\r\n\t  \t</td></tr>\r\n\t  \t");

	if( errorMessage != null )
	{

			out.write("\r\n\t\t\t<tr>\r\n\t\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t\t<font color=\"red\">");
			// Printed without escaping; for a failed update it already holds the escaped user
			// name.
			out.print(errorMessage);
			out.write("</font>\r\n\t  ");

	}

			out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n<form name=\"changePwdForm\" action=\"");
			out.print(pageName);
			out.write("\" method=\"post\">\r\n");

	// The menu, password fields and button are written only when at least one user was loaded and
	// the manager was obtained.
	if( userList != null && userList.size() > 0 && userManager != null  )
	{

			out.write("\r\n<table width=\"500\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td width=\"401\" class=\"blacktext\">\r\n\t\t\t\t<div align=\"right\">");
			out.print(getUiString(session, "weblmmodifyuser.text.changepwd.username"));
			out.write("&nbsp;&nbsp;</div>\r\n\t\t\t</td>\r\n\t\t\t<td width=\"399\"><select name=\"userMenu\">\r\n\t\t\t");

			for(int i=0;i < userList.size(); ++i)
			{
				// The options have no value attribute, so the browser submits the option text, the
				// user name, as userMenu.
				String user = (String)userList.get(i);

			out.write("\r\n\t\t\t\t\t\t<option>");
			out.print(escapeHtml(user));
			out.write("</option>\r\n\t\t\t\t\t");

			}	
			errorMessage = null;

			out.write("\r\n\t\t\t</select></td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<td width=\"401\" class=\"blacktext\">\r\n\t\t\t\t<div align=\"right\">");
			out.print(getUiString(session, "weblmmodifyuser.text.changepwd.password"));
			out.write("&nbsp;&nbsp;</div>\r\n\t\t\t</td>\r\n\t\t\t<td width=\"399\"><input type=\"password\" name=\"passwordField\" value=\"\" />");
			out.print(getUiString(session, "commonInfoMsg.asterix"));
			out.write("</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<td width=\"401\" class=\"blacktext\">\r\n\t\t\t\t<div align=\"right\">");
			out.print(getUiString(session, "weblmmodifyuser.text.changepwd.confirmpassword"));
			out.write("&nbsp;&nbsp;</div>\r\n\t\t\t</td>\r\n\t\t\t<td width=\"399\"><input type=\"password\" name=\"confirmPasswordField\" value=\"\" />");
			out.print(getUiString(session, "commonInfoMsg.asterix"));
			out.write("</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<td width=\"401\" class=\"blacktext\">&nbsp;</td>\r\n\t\t\t<td width=\"399\">&nbsp;</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t\t\t<td width=\"399\" class=\"blacktext\">\r\n\t\t\t\t<div><input type=\"submit\" value=\"");
			out.print(getUiString(session, "weblmmodifyuser.button.changePwd.change"));
			// onClick returns the result of verifyInputs, so a false result stops the form from
			// posting.
			out.write("\" name=\"changeButton\" onClick=\"return verifyInputs(changePwdForm.passwordField, changePwdForm.confirmPasswordField)\"/>&nbsp;&nbsp;&nbsp;&nbsp;</div>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<td width=\"401\" class=\"blacktext\">\r\n\t\t\t</td>\r\n\t\t\t<td width=\"399\">&nbsp;&nbsp;&nbsp;&nbsp;</td>\r\n\t\t</tr>\r\n</table>\r\n</form>\r\n");

	}

			out.write("\r\n\t\t\r\n\t\t</td>\r\n\t</tr>\r\n</table>\t\r\n");
			// The footer is included only on the normal path; an exception skips it.
			JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
		}
		catch (Throwable t) {
			if (!(t instanceof SkipPageException)) {
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null)
					pageContext.handlePageException(t);
			}
		}
		finally {
			// The page context goes back to the factory on every path, including after an
			// exception.
			if (_jspxFactory != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
