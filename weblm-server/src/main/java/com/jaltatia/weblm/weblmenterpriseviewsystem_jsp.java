/*
 * Renders an HTML table of the enterprise systems in the usage history of the product held in the
 * session, one row per system with name, IP address, last contact time and status. _jspService
 * reads the current product, takes one session table for it, then asks WebLMUtils per system for
 * contact dates, status and whether a last success exists. Labels come from getUiMessage, which
 * reads resource bundles cached in session attributes by getResourceBundle. With one system or
 * none in the history, a single message line replaces the table. Helpers for product selection,
 * logging, error formatting and request submission sit alongside but are not called by
 * _jspService.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMUtils;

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
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

public final class weblmenterpriseviewsystem_jsp extends org.apache.jasper.runtime.HttpJspBase
 {

	/**
	 * Session attribute key for the selected Product; getCurrentProduct, setCurrentProduct and
	 * through them _jspService all go through this key.
	 */
	static final String currentProductKey = "weblm-current-product";
	/**
	 * Session attribute key under which getClientId caches the client id it obtains once per
	 * session.
	 */
	static final String clientIdKey = "weblm-client-id";
	
	/**
	 * Logger behind every log* helper; each message reaching it carries the describeRequester
	 * prefix.
	 */
	private static AppLogger uiLog = AppLogger.getLogger("WebLMUI");
	
	static final String emptyText = "";
	
	
	// Size (width, in pixels) for each of the columns in the data table.	
	private static final int nameColumnWidth = 145;
	private static final int ipColumnWidth = 105;
	private static final int statusColumnWidth = 155;
	private static final int lastContactColumnWidth = 150;
	private static final int tableWidth = 555;
	

	/**
	 * Returns the ConfigManager from WebLMManager.getInstance(); selectProduct and submitRequests
	 * reach the service only through this method.
	 */
	ConfigManager getService() {
		ConfigManager result = WebLMManager.getInstance();
		return result;
	}
	

	/**
	 * Returns null when no product is stored in this session; a non-Product value under the key
	 * makes the cast throw ClassCastException.
	 */
	Product getCurrentProduct(HttpSession session) {
		return (Product)session.getAttribute(currentProductKey);
	}
	
	
	/**
	 * A null value removes the attribute instead of storing null, so a later getCurrentProduct
	 * returns null.
	 */
	void setCurrentProduct(HttpSession session, Product val) {
		if (val != null) {
			session.setAttribute(currentProductKey, val);
		}
		else {
			session.removeAttribute(currentProductKey);
		}
	}
	
	
	/**
	 * Looks the product up by system id and makes it current; when findProduct returns null,
	 * setCurrentProduct clears the current product.
	 */
	Product selectProduct(HttpSession session, String systemID) {
		Product result = getService().findProduct(systemID);
        setCurrentProduct(session, result);
        return result;
	}
	
	
	/**
	 * Returns the current product only when its product name equals systemId; a null systemId
	 * gives null without reading the session. Example: current product named A with systemId B
	 * gives null.
	 */
	Product getCurrentProductById(HttpSession session, String systemId) {
		Product result = null;
		if (systemId != null) {
			result = getCurrentProduct(session); 
			if (!result.getProductName().equals(systemId)) {
				result = null;
			}
		}
		return result;
	}
		
	

	/**
	 * Both constants hold the same text, so the error page path is stored under an attribute named
	 * after the page itself.
	 */
	static final String errorPageAttr = "error.jsp";
	static final String errorPagePath = "error.jsp";

	void setErrorPage(HttpSession session, String errorPage) {
		session.setAttribute(errorPageAttr, errorPage);
	}
	
	String getErrorPage(HttpSession session) {
		return (String)session.getAttribute(errorPageAttr);
	}
	
	String getUser(HttpSession session) {
		return (String)session.getAttribute("weblm-user");
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so values print as text; null stays
	 * null, other objects go through String.valueOf. Example: a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(Object value) {
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value);
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buffer.append("&amp;"); break;
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Backslash-escapes characters that would end or break a quoted JavaScript string, including
	 * CR, LF and the two Unicode line separators; null stays null. Example: it's becomes it\'s.
	 */
	private static String escapeJsString(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': buffer.append("\\\\"); break;
				case '\'': buffer.append("\\'"); break;
				case '"': buffer.append("\\\""); break;
				case '\r': buffer.append("\\r"); break;
				case '\n': buffer.append("\\n"); break;
				case '\u2028': buffer.append("\\u2028"); break;
				case '\u2029': buffer.append("\\u2029"); break;
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Builds the log prefix from remote user, host and address; a null request gives an empty
	 * prefix. StringBuffer.append writes null as the text null, so with no authenticated user the
	 * prefix starts "Remote user: null[".
	 */
	String describeRequester(HttpServletRequest request) {
		String result = "";
		if (request != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Remote user: ");
			buffer.append(request.getRemoteUser());
			buffer.append("[");
			buffer.append(request.getRemoteHost());
			buffer.append("(");
			buffer.append(request.getRemoteAddr());
			buffer.append(")] - ");
			result = buffer.toString();
		}
		return result;
	}
	
	
	/**
	 * Each log helper builds the same prefixed message and differs only in the logger method it
	 * calls; this one calls trace.
	 */
	void logDebug(HttpServletRequest request, Object msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.trace(buffer.toString());
	}
	
	void logInfo(HttpServletRequest request, Object msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.info(buffer.toString());
	}
	
	
	void logWarn(HttpServletRequest request, Object msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.warn(buffer.toString());
	}
	
	
	/**
	 * Hands the prefixed message and the throwable to the logger's warnWithCause.
	 */
	void logError(HttpServletRequest request, Object msg, Throwable ex) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.warnWithCause(buffer.toString(), ex);
	}
	
	
	void logFatal(HttpServletRequest request, Object msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.error(buffer.toString());
	}
	
	
	/**
	 * Hands the prefixed message and the throwable to the logger's errorWithCause.
	 */
	void logWarnWithCause(HttpServletRequest request, Object msg, Throwable ex) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeRequester(request));	
		buffer.append(msg);
		uiLog.errorWithCause(buffer.toString(), ex);
	}
	
	
	/**
	 * Joins response strings into one HTML fragment, each message preceded by <br>, skipping
	 * responses whose code is "0"; returns null when errors is null or every response had code
	 * "0". Example: two responses with enterprise id E1 and code 5 give one line, while the same
	 * id with codes 5 and 7 gives two.
	 */
	String formatProductErrors(Collection errors) {
		String result = null;
		if (errors != null) {
			StringBuffer buffer = null;
			
			// Keep track of the enterprise system ids we've already seen to 
			// prevent needless duplication of error messages.
			ArrayList idCodes = new ArrayList();
			
			// Iterates over a new ArrayList built from errors; every element is cast to String, so
			// any other element type throws ClassCastException.
			for (Iterator msgs = (new ArrayList(errors)).iterator(); msgs.hasNext();) {
				String msg = (String)msgs.next();
				String eid = null;
				
				String code = ResponseDocument.parseCode(msg);
				// Ignore the response with status code 0.
				if (code == null || !code.equals("0")) {
	
					if (buffer == null) {
						buffer = new StringBuffer();
					}
					
					eid = ResponseDocument.extractEnterpriseId(msg);
					String fmtdMsg = ResponseDocument.parseMessage(msg);
					
					if (eid == null) {
						// Only show the message if it hasn't already been displayed.
						if (buffer.indexOf(fmtdMsg) == -1) {
							buffer.append("<br>").append(fmtdMsg);
						}
					}
					// If we have an enterprise id and it hasn't been seen before
					// append the message to the buffer.
					if (eid != null && !idCodes.contains(eid + ":" + code)) {
						idCodes.add(eid + ":" + code);
						buffer.append("<br>").append(fmtdMsg);
					}
				}
			}
			
			if (buffer != null) {
				result = buffer.toString();
			}
		}
		return result;
	}
	
	
	/**
	 * Sends the request list to the service; a missing or non-"0" code returns the raw feedback
	 * for display. On "0" it stores the next page, with requestsComplete=true appended, and the
	 * description in session attributes, redirects to the wait page and returns null, after which
	 * the response is committed.
	 */
	String submitRequests(HttpSession session, HttpServletResponse response, String desc, List requests, String nextServlet) throws IOException {
		String result = null;
		String feedback = getService().processRequests(requests);
		String code = ResponseDocument.parseCode(feedback);
		if (code == null || !code.equals("0")) {
			// This isn't the OK response, so output the error information.
			result = feedback;
		}
		else {
			// Must have succeeded, so signal the wait servlet to follow
			// up with the indicated servlet.
			session.setAttribute("transient-nextServlet", nextServlet + "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", desc);
			// Bail on this JSP and move on to the wait servlet.
			response.sendRedirect("weblmrequestwait.jsp");	
		}
		return result;
	}
	

	static final String localeKey = "weblm-locale";
	
	static final String uiBundleName = "WebLMUI";
	static final String errorBundleName = "WebLMError";
	static final String uiResourceBundleKey = "WebLMUIResourceBundle";
	
	private static final String uiBundleBaseName = "WebLMUI";
	private static final String errorBundleBaseName = "WebLMError";
	
	private static final String uiBundleClassName = "com.jaltatia.weblm.WebLMUIResourceBundle";  
	
	/**
	 * Calls getRequestStatus only when the session has no cached id, then stores the result under
	 * clientIdKey for later calls.
	 */
	String getClientId(HttpSession session) {
		String clientId = (String)session.getAttribute(clientIdKey);
		if (clientId == null) {
			clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
			session.setAttribute(clientIdKey, clientId);
		}
		
		return clientId;
	}
	
	/**
	 * Stores the locale and puts the UI and custom bundles for it into the session, replacing any
	 * that getResourceBundle cached earlier. getBundle throws MissingResourceException when a
	 * bundle is absent, which leaves the new locale set without the bundles.
	 */
	void setLocale(HttpSession session, Locale locale) {

		// Standard Locale support.
		session.setAttribute(localeKey, locale);	
		
		ResourceBundle uiBundle = ResourceBundle.getBundle(uiBundleBaseName, locale);
		ResourceBundle.getBundle(errorBundleBaseName, locale);
		
		// Custom resource bundle support. 
		ResourceBundle customBundle = ResourceBundle.getBundle(uiBundleClassName, locale);
		
		// Associate the bundles to the locale in the session.
		session.setAttribute(uiBundleName, uiBundle);
		session.setAttribute(uiResourceBundleKey, customBundle);		
	}
	
	
	Locale getLocale(HttpSession session) {
		Locale result = (Locale)session.getAttribute(localeKey);
		return result;
	}
	

	/**
	 * The bundle cached under bundleKey wins; otherwise bundleName is loaded for the session
	 * locale, or the JVM default locale when none is set, and cached under bundleKey. A bundle
	 * that cannot be found makes getBundle throw MissingResourceException.
	 */
	ResourceBundle getResourceBundle(HttpSession session, String bundleKey, String bundleName) {
		ResourceBundle result = (ResourceBundle)session.getAttribute(bundleKey);
		if (result == null) {
			Locale locale = getLocale(session);
			if (locale == null) {
				locale = Locale.getDefault();
			}
			
			result = ResourceBundle.getBundle(bundleName, locale);
			if (result == null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Unable to resolve resource bundle named: ");
				buffer.append(bundleName);
				throw new IllegalStateException(buffer.toString());
			}
			session.setAttribute(bundleKey, result);
		}
		return result;
	}
	

	/**
	 * Looks the key up in the standard UI bundle first and, when it is missing there, in the
	 * custom class bundle; a key missing from both propagates MissingResourceException from the
	 * second lookup.
	 */
	String getUiMessage(HttpSession session, String msgKey) throws MissingResourceException {
		String result = null;
		
		ResourceBundle bundle = getResourceBundle(session, uiBundleName, uiBundleBaseName);
		try {
			if (bundle != null) {
				result = bundle.getString(msgKey);
				if (result != null) {
					return result;
				}
			}
		}
		catch (MissingResourceException mre) {
			// Fall through to try again below.
		}
		
		bundle = getResourceBundle(session, uiResourceBundleKey, uiBundleClassName);
		if (bundle != null) {
			result = bundle.getString(msgKey);
			if (result != null) {
				return result;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Same two-step lookup, starting from the error bundle and falling back to the custom class
	 * bundle.
	 */
	String getErrorMessage(HttpSession session, String key) throws MissingResourceException {
		String result = null;
		
		ResourceBundle bundle = getResourceBundle(session, errorBundleName, errorBundleBaseName);
		try {
			if (bundle != null) {
				result = bundle.getString(key);
				if (result != null) {
					return result;
				}
			}
		}
		catch (MissingResourceException mre) {
			// Fall through to try again below.
		}
		
		bundle = getResourceBundle(session, uiResourceBundleKey, uiBundleClassName);
		if (bundle != null) {
			result = bundle.getString(key);
			if (result != null) {
				return result;
			}
		}
		
		return result;
	}


	/**
	 * Arrays, like objects in getUiObject, come only from the custom class bundle with no
	 * fallback; a missing key throws MissingResourceException.
	 */
	String[] getUiStringArray(HttpSession session, String msgKey) throws MissingResourceException {
		String[] result = null;
		ResourceBundle bundle = getResourceBundle(session, uiResourceBundleKey, uiBundleClassName);
		if (bundle != null) {
			result = bundle.getStringArray(msgKey);
		}
		return result;
	}
	
	
	Object getUiObject(HttpSession session, String objectKey) throws MissingResourceException {
		ResourceBundle resourceBundle = getResourceBundle(session, uiResourceBundleKey, uiBundleClassName);
		return (resourceBundle != null) ? resourceBundle.getObject(objectKey) : null;
	}
	

	/**
	 * Formats in the locale's SHORT date and time style, then applies the
	 * weblmlocale.simpledateformat pattern when the format is a SimpleDateFormat. A null date
	 * gives emptyText; any exception, such as a missing key or a bad pattern, falls back to
	 * Date.toString().
	 */
	String formatDateTime(HttpSession session, Date dt) {
		String result = emptyText;
		if (dt == null) return result;
		try {
			DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
			if (fmt instanceof SimpleDateFormat) {
				String pattern = getUiMessage(session, "weblmlocale.simpledateformat");
				if (pattern != null) ((SimpleDateFormat)fmt).applyPattern(pattern);
			}
			result = fmt.format(dt);
		}
		catch (Exception ex) {
			// Just return a string representation of the date object.
			result = dt.toString();
		}
		
		return result;
	}


	/**
	 * Resource paths this page reports through getDependants, filled once when the class loads.
	 */
	private static Vector dependants;
	static {
		dependants = new Vector(2);
		dependants.add("/weblmcommon.jsp");
		dependants.add("/weblmlocale.jsp");
	}
	
	
  public java.util.List getDependants() {
    return dependants;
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
      // Asks for a page context with a session, an 8192-character buffer and auto-flush; the
      // finally block releases it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n");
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
      out.write("\r\n  \r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");
      // Needs a product already stored in the session and cast to EnterpriseProduct; its usage
      // history supplies the systems listed below.
      EnterpriseProduct entProd = (EnterpriseProduct)getCurrentProduct(session);
										Collection systems = entProd.getUsageHistory().getEntSystems();
										Iterator entSystemsIter = systems.iterator();
										// One system or none prints the no-system message instead
										// of the table; the iterator made above is used only in
										// the else branch.
										if (systems.size() <= 1) {
										
      out.write("\r\n\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"550\">\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">");
      out.print(getUiMessage(session, "weblmenterpriseviewsystem.text.nosystemadded"));
      out.write("</td>\r\n\t</tr>\r\n\t</table>\r\n\t\r\n\t");
} else {
      out.write("\r\n\r\n<script language=\"JavaScript\"><!--\r\nfunction myvoid() {}\r\n//--></script>\r\n\r\n<table width=\"");
      out.print(tableWidth);
      out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
      out.print(tableWidth);
      out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td width=\"");
      out.print(nameColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiMessage(session, "weblmenterpriseviewsystem.colhead.name"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(ipColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiMessage(session, "weblmenterpriseviewsystem.colhead.ip"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(lastContactColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiMessage(session, "weblmenterpriseviewsystem.colhead.lastcontact"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(statusColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiMessage(session, "weblmenterpriseviewsystem.colhead.status"));
      out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

										    // The session table is fetched once, using the product
										    // name and system id, and then queried for each system
										    // by its sid.
										    SessionTable sessTable = ((WebLMManager.getInstance()).getSystemInfo(entProd.getProductName())).getSessionTable(entProd.getSystemId());
									    	ConfigAccess systemSession = null;
									    	boolean isThereALastSuccess = true;
										    while (entSystemsIter.hasNext()) {
											    EntSystem entSys = (EntSystem)entSystemsIter.next();
											    // The session lookup happens before the sid check,
											    // so it also runs for the sid "0" entry that gets no
											    // row.
											    systemSession = sessTable.getSession(entSys.getSid());
											    if(entSys.getSid().equals("0"))
										    	{
												continue;
											    }
											    String status = "";
											    String statusMsg = "";
											    // Recomputed for every row; it decides both the
											    // italic last-success date in the contact cell and
											    // the note in the status cell.
											    isThereALastSuccess = WebLMUtils.isThereALastSuccess(entSys, systemSession, entProd);
							
								    
								    
      out.write("\r\n\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">            \r\n\t\t\t\t\t\t<td width=\"");
      out.print(nameColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">");
      out.print(escapeHtml(entSys.getSystemName()));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"");
      out.print(ipColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">");
      out.print(escapeHtml(entSys.getIpAddress()));
      out.write("</td>         \r\n\t\t\t\t\t\t<td width=\"");
      out.print(lastContactColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");

											   // Status and message come from no-argument
											   // WebLMUtils calls made right after this system's
											   // contact lookup. A WebLMException keeps whatever
											   // the cell holds so far, and status stays empty if
											   // the contact lookup itself threw.
											   try {
							
                      out.write(formatDateTime(session, WebLMUtils.getLatestContactDateAndTime(entSys, systemSession)));
                      
           											 status =  WebLMUtils.getStatus();
            										 statusMsg = WebLMUtils.getStatusMsg();
			
            										// For a status other than success, compared ignoring
            										// case, with a last success recorded, the last
            										// successful contact time is added in italics under
            										// the latest one.
            										if(status != null && !status.equalsIgnoreCase("success") && isThereALastSuccess)
            										{
												      out.write("<br><br><i>");
												       out.write(formatDateTime(session, WebLMUtils.getLatestSuccessDateAndTime(entSys, systemSession)));
												      out.write("</i>");
												     }
										   }
					                      catch(WebLMException e)
				 						  {
										   }
										   
      out.write("\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t<td width=\"");
      out.print(statusColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");

										    // Only null is excluded here, so an empty status left
										    // by a WebLMException also takes this branch. Example:
										    // status "" is not null and not equal to success
										    // ignoring case, so the row shows the Failed link.
										    if(status != null && !status.equalsIgnoreCase("success"))
							   				{
							   					// Apostrophes are removed, then the text is
							   					// JavaScript-escaped and finally HTML-escaped, since
							   					// it sits in a JavaScript string inside an HTML
							   					// attribute.
							   					String statusTemp = statusMsg.replaceAll("'", "");
							   					
									
      out.write("\r\n\t\t\t\t\t\t\t<a href=\"javascript:myvoid()\" onMouseOver=\"alert('");
      out.print(escapeHtml(escapeJsString(statusTemp)));
      out.write("')\">\r\n\t\t\t\t\t\t\t\t<span id=\"style1\">Failed</span></a>\r\n\t\t\t\t\t\t\t");

							   				}
							   				else
							   				{
							   					
      // A status of success in any letter case is printed HTML-escaped as it stands.
      out.write(escapeHtml(status));
}
											    // Same test as in the contact cell, so the italic
											    // date there and this note appear together.
											    if(status != null && !status.equalsIgnoreCase("success") && isThereALastSuccess){
											        out.write("<br><br><i>");
                      								out.write(getUiMessage(session, "weblmenterpriseviewsystem.text.lastcontactsuccess"));
         								  			out.write("</i>");}
        
										    
      out.write("\r\n\t\t\t\t\t\t</td>         \r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");
}
      out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n");
}
    } catch (Throwable t) {
      // Any failure other than SkipPageException clears buffered output and passes to the page
      // context's error handling; the context is released in finally either way.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
