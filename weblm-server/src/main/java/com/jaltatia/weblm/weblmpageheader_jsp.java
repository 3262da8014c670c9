/*
 * Renders the WebLM page header, a fixed-width logo table showing the service version followed by
 * a blue spacer table, and carries session helpers used by the page code. Locale, resource
 * bundles, the current product, the error page and the client id all live as HttpSession
 * attributes, so the helpers read or lazily fill the same session. String lookups go through
 * resolveBundle, which caches bundles per session. The logging helpers prefix their messages with
 * a description of the remote client. processRequest hands request lists to the WebLMManager
 * instance and redirects to a wait page on success.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import javax.servlet.jsp.SkipPageException;

public final class weblmpageheader_jsp extends org.apache.jasper.runtime.HttpJspBase
 {

  
	// WebLM Constants and Utilities
	static final String localeKey = "weblm-locale";
	static final String uiBundleKey = "WebLMUI";
	static final String errorBundleKey = "WebLMError";
	static final String uiResourceBundleKey = "WebLMUIResourceBundle";
	/**
	 * The session attribute keys double as bundle base names: WebLMUI and WebLMError load as
	 * given, while the fallback bundle loads under the qualified name
	 * com.jaltatia.weblm.WebLMUIResourceBundle but is cached under its short key.
	 */
	private static final String uiBundleName = uiBundleKey;
	private static final String errorBundleName = errorBundleKey;
	private static final String resourceBundleName = "com.jaltatia.weblm." + uiResourceBundleKey;
	static final String currentProductKey = "weblm-current-product";
	static final String clientIdKey = "weblm-client-id";
	static final String errorPageKey = "error.jsp";
	static final String errorPageName = "error.jsp";
	static final String emptyString = "";
	
	private static AppLogger logger = AppLogger.getLogger(uiBundleName);
	
	/**
	 * Stores the chosen locale and loads bundles for it, caching the UI and fallback bundles in
	 * the session so later resolveBundle calls reuse them; ResourceBundle.getBundle throws
	 * MissingResourceException if any of the three base names cannot be found.
	 */
	void initBundles(HttpSession session, Locale locale) {
		
		session.setAttribute(localeKey, locale);		
		ResourceBundle uiBundle = ResourceBundle.getBundle(uiBundleName, locale);
		ResourceBundle errorBundle = ResourceBundle.getBundle(errorBundleName, locale);
		ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBundleName, locale);
		session.setAttribute(uiBundleKey, uiBundle);
		session.setAttribute(uiResourceBundleKey, resourceBundle);
	}

	Locale getLocale(HttpSession session) {

		return (Locale) session.getAttribute(localeKey);
	}
	
	/**
	 * Returns the bundle cached in the session under bundleKey. On first use it loads the bundle
	 * for the session locale, or for the JVM default locale when no locale is stored yet, and
	 * caches it so later calls skip the lookup.
	 */
	ResourceBundle resolveBundle(HttpSession session, String bundleKey, String bundleName) {

		ResourceBundle bundle = (ResourceBundle) session.getAttribute(bundleKey);
		if(bundle == null) {
			Locale locale = getLocale(session);
			if(locale == null) {
				locale = Locale.getDefault();
			}
			bundle = ResourceBundle.getBundle(bundleName, locale);
			if(bundle != null) {
				session.setAttribute(bundleKey, bundle);
			}
			else {
				throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);				
			}
		}
		return bundle;
	}
	
	/**
	 * Looks the key up in the WebLMUI bundle first. A key missing there is swallowed, and the
	 * lookup repeats in the fallback resource bundle, whose MissingResourceException is not
	 * caught, so a key absent from both bundles throws rather than returning null. resolveBundle
	 * sits outside the try, so a bundle that cannot be loaded is never swallowed.
	 */
	String getUiString(HttpSession session, String key) throws MissingResourceException {
		
				String result = null;
				ResourceBundle bundle = resolveBundle(session, uiBundleKey, uiBundleName);
				try {
					if(bundle != null) {
						result = bundle.getString(key);
						if(result != null) {
							return result;
						}
					}
				}
				catch(MissingResourceException mre) {
		
					// bury the exception as we will consult the default table
				}

				// need to consult the resource bundle too
				bundle = resolveBundle(session, uiResourceBundleKey, resourceBundleName);
				if(bundle != null) {
					result = bundle.getString(key);
					if(result != null) {
						return result;
					}
				}

				return result;
	}
	
	/**
	 * Same two-step lookup as getUiString, but the first bundle is WebLMError, cached under its
	 * own session key; the fallback is the shared UI resource bundle.
	 */
	String getErrorString(HttpSession session, String key) throws MissingResourceException {

		String result = null;
		ResourceBundle bundle = resolveBundle(session, errorBundleKey, errorBundleName);
		try {
			if(bundle != null) {
				result = bundle.getString(key);
				if(result != null) {
					return result;
				}
			}
		}
		catch(MissingResourceException mre) {

			// bury the exception as we will consult the default table
		}

		// need to consult the resource bundle too
		bundle = resolveBundle(session, uiResourceBundleKey, resourceBundleName);
		if(bundle != null) {
			result = bundle.getString(key);
			if(result != null) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Reads only the fallback resource bundle, with no WebLMUI lookup; a missing key throws
	 * MissingResourceException.
	 */
	String [] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
	
			ResourceBundle bundle = resolveBundle(session, uiResourceBundleKey, resourceBundleName);
			if(bundle != null) {
				return bundle.getStringArray(key);
			}
			
			return null;
	}

	/**
	 * Like getUiStringArray, but returns the raw object so callers can cast to whatever type the
	 * bundle holds for the key.
	 */
	Object getUiObject(HttpSession session, String key) throws MissingResourceException {
	
			ResourceBundle bundle = resolveBundle(session, uiResourceBundleKey, resourceBundleName);
			if(bundle != null) {
				return bundle.getObject(key);
			}
			
			return null;
	}

	/**
	 * Formats with the locale's short date and short time styles. When the formatter is a
	 * SimpleDateFormat, it then replaces the pattern with the one stored under
	 * weblmlocale.simpledateformat. A null date yields the empty string.
	 */
	String formatDate(HttpSession session, Date when) {
		
			if(when == null) {
				return emptyString;
			}
	
			String result = null;
	
			try {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
						DateFormat.SHORT, getLocale(session));
				if(df instanceof SimpleDateFormat) {
					String simpleDateFormat = getUiString(session, "weblmlocale.simpledateformat");
					if(simpleDateFormat != null) {
						((SimpleDateFormat) df).applyPattern(simpleDateFormat);
					}
				}
				result = df.format(when);
			}
			catch(Exception e) {
				// Any failure degrades to Date.toString() instead of breaking the page. Examples
				// are the pattern key missing from both bundles, or an invalid pattern rejected by
				// applyPattern.
				result = when.toString();
			}
	
			return result;
	
	}
		
	/**
	 * Returns the WebLMManager instance typed as ConfigManager; selectProduct, processRequest and
	 * the version shown in the header all go through it.
	 */
	ConfigManager getService() {
		return com.jaltatia.weblm.service.WebLMManager.getInstance();
	}
	
	Product getCurrentProduct(HttpSession session) {
		
		return (Product) session.getAttribute(currentProductKey);
	}
	
	/**
	 * A null product removes the attribute instead of storing null, so getCurrentProduct then
	 * returns null.
	 */
	void setCurrentProduct(HttpSession session, Product product) {
		
		if(product != null) {
			session.setAttribute(currentProductKey, product);
		}
		else {
			session.removeAttribute(currentProductKey);
		}
	}
	
	/**
	 * Replaces the session's current product with the result of findFeature; if nothing matches,
	 * the old selection is cleared rather than kept.
	 */
	Product selectProduct(HttpSession session, String name) {
		
		Product product = getService().findFeature(name);
		setCurrentProduct(session, product);
		return product;
	}
	
	/**
	 * Returns the session's current product only when its name equals the requested one. For
	 * example, with a current product named X, the name X returns it and the name Y returns null;
	 * a null name gives null without reading the session.
	 */
	Product findCurrentProduct(HttpSession session, String name) {
		
		Product result = null;
		if(name != null) {
			result = getCurrentProduct(session);
			if(result != null && !result.getName().equals(name)) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * The attribute key is the string error.jsp, the same text as errorPageName.
	 */
	void setErrorPage(HttpSession session, String error) {
		
		session.setAttribute(errorPageKey, error);
	}
	
	String getErrorPage(HttpSession session) {
		
		return (String) session.getAttribute(errorPageKey);
	}
	
	String getUser(HttpSession session) {
		
		return (String) session.getAttribute("weblm-user");
	}
	
	/**
	 * Builds the log prefix "Remote user: <user>[<host>(<addr>)] - ". An unauthenticated request
	 * shows null for the user, and a null request gives the empty string.
	 */
	String describeRequest(HttpServletRequest request) {
		
		String result = emptyString;
		if(request != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Remote user: ");
			sb.append(request.getRemoteUser());
			sb.append("[");
			sb.append(request.getRemoteHost());
			sb.append("(");
			sb.append(request.getRemoteAddr());
			sb.append(")] - ");
			result = sb.toString();
		}	
		return result;
	}
	
	/**
	 * Each log helper appends msg to the request prefix through StringBuffer.append(Object), so a
	 * null msg prints as null; logWarning and logFailure also pass the throwable to the logger.
	 */
	void logDebug(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.debug(sb.toString());
	}
	
	void logInfo(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.info(sb.toString());
	}
	
	void logError(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.error(sb.toString());
	}

	void logWarning(HttpServletRequest request, Object msg, Throwable error) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.warn(sb.toString(), error);
	}

	void logTrace(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.trace(sb.toString());
	}

	void logFailure(HttpServletRequest request, Object msg, Throwable error) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.fatal(sb.toString(), error);
	}

	/**
	 * Turns response messages into an HTML fragment of lines prefixed with <br>, skipping each
	 * message whose parsed code is 0. Returns null for a null or empty collection, or one holding
	 * only code-0 messages, because the buffer is created only for the first message kept.
	 */
	String buildMessageList(Collection messages) {
		
		if(messages == null) {
			return null;
		}
		
		ArrayList uniqObjId = new ArrayList();
		// Iterates over a copy rather than the caller's collection; each element must be a String
		// or the cast throws ClassCastException.
		Collection copyList = new ArrayList(messages);
	
		StringBuffer sb = null;
		for (java.util.Iterator itr = copyList.iterator(); itr.hasNext();) {
	
			String message = (String) itr.next();
	
			String code = ResponseDocument.parseCode(message);
			if (code != null && code.equals("0")) {
				continue;
			}
	
			if(sb == null) {
				sb = new StringBuffer();
			}
			
			String objNames = ResponseDocument.extractEnterpriseId(message);
			String mess = ResponseDocument.parseMessage(message);
	
			// Messages without an enterprise id are deduplicated by text: one is skipped if its
			// text already appears anywhere in the buffer, even as part of a longer line.
			if(objNames == null && sb.indexOf(mess) == -1) {
				sb.append("<br>");
				sb.append(mess);
			}
			
			// Messages with an enterprise id are deduplicated by id plus code. For example, two
			// messages for id A with code 5 give one line even if their texts differ, while A with
			// code 5 and A with code 6 give two lines.
			if(objNames != null && !(uniqObjId.contains(objNames + ":" + code))){
				uniqObjId.add(objNames + ":" + code);
				sb.append("<br>");
				sb.append(mess);
			}
		}
		
		return sb == null ? null : sb.toString();
	}
	
	/**
	 * Submits the request list and checks the code parsed from the service reply. Code 0 means
	 * accepted: the response is redirected to weblmrequestwait.jsp and null is returned, so a null
	 * result means the redirect is already sent and nothing more should be written. Any other
	 * reply string is returned unchanged for the caller to report.
	 */
	String processRequest(HttpSession session, 
			HttpServletResponse response,
			String description, 
			List requests,
			String nextServlet) throws IOException {

		String resultId = getService().submitRequests(requests);
		String resultCode = ResponseDocument.parseCode(resultId);

		if (resultCode != null && resultCode.equals("0")) {

			// The target is stored with ?requestsComplete=true appended, for example next.jsp
			// becomes next.jsp?requestsComplete=true, together with the description, before the
			// redirect.
			session.setAttribute("transient-nextServlet", nextServlet + "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", description);
			response.sendRedirect("weblmrequestwait.jsp");

			return null;
		}

										// error
		return resultId; 
	}

	/**
	 * Obtains the id from the service once per session, passing the label WebLM JSP GUI, and
	 * caches it so later calls in the session return the same id.
	 */
	String getClientId(HttpSession session) {

		String id = (String) session.getAttribute(clientIdKey);
		if(id == null) {
			id = com.jaltatia.weblm.service.WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
			session.setAttribute(clientIdKey, id);
		}
		return id;
	}

	  /**
	   * Static list of the two JSP fragments this page depends on, exposed through getDependants.
	   */
	  private static java.util.Vector dependants;
	  static {
	    dependants = new java.util.Vector(2);
	    dependants.add("/weblmlocale.jsp");
	    dependants.add("/weblmcommon.jsp");
	  }
	  public java.util.List getDependants() {
	    return dependants;
	  }


  /**
   * Emits layout whitespace, then the logo table with the service version inserted between literal
   * text, then the blue spacer table.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // No error page URL, a session is required, and output uses an 8192-character buffer with
      // autoflush; the session used below comes from this context.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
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
      out.write("\r\n<!---  logos' table --->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"760\" height=\"65\">\r\n\t<tr bgcolor=\"#ffffff\">\r\n\t\t<td width=\"158\"><IMG height=54 title=Jaltatia src=\"images/logo_jaltatia.gif\" width=158 border=0></td>\r\n\t\t<td width=\"11\"></td>\r\n\t\t<td width=\"460\" valign=\"middle\" style=\"padding-top:10px;\" class=\"sitename\">Web License Manager (WebLM v");
      out.print( getService().getVersion() );
      out.write(")</font></td>\r\n\t\t<td width=\"69\"></td>\r\n\t\t<td width=\"100\"><span style=\"position: absolute; left: 689; top: 28; z-index: 1\"><IMG height=49 title=\"Web License Manager\" src=\"images/WebLMicon.gif\" width=100 border=0></span></td>\r\n\t</tr>\r\n</table>\r\n<!--- / logos' table --->\r\n\r\n<!-- blue color spacer-holder table --->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"760\">\r\n\t<tr bgcolor=\"#335687\">\r\n\t\t<td height=\"20\" width=\"4\" nowrap></td>\r\n\t\t<td width=\"583\" nowrap></td>\r\n\t</tr>\r\n</table>\r\n<!-- / blue color spacer-holder table --->\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Any other throwable discards unflushed buffered
      // output and is passed to the page context's exception handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on every path, including exceptions and early returns, so the page context is always
      // released.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
