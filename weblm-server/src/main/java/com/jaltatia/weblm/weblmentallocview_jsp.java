/*
 * Renders the allocations view for the enterprise product stored in the session, showing either a
 * per-feature layout or a system-wide layout depending on the "view" request parameter.
 * _jspService first checks the session's current product and redirects to the error page unless it
 * exists and is an EnterpriseProduct. It then resolves localized title and location text and
 * passes them to the page-top fragment. Next it writes a table that places a view-toggle link and
 * a change button above and below the included view body, and it finishes with the page-bottom
 * fragment. Localized text comes from resource bundles cached as session attributes, loaded for
 * the locale stored by setLocale or for the JVM default.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * View allocations page
 */
public final class weblmentallocview_jsp extends HttpJspBase {

	// Session attribute names
	static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
	/**
	 * Session key under which getClientId caches the client ID, so an ID is requested only while
	 * this attribute is absent.
	 */
	static final String CLIENT_ID_KEY = "weblm-client-id";
	
	// Error page and error session attribute
	static final String ERROR_ATTRIBUTE = "error.jsp";
	/**
	 * Both constants hold the same text: ERROR_ATTRIBUTE is the session attribute written by
	 * setErrorAttribute, and ERROR_PAGE is the redirect target when no usable product is in the
	 * session.
	 */
	static final String ERROR_PAGE = "error.jsp";
	static final String EMPTY_STRING = "";

	// Localization
	private static AppLogger log = AppLogger.getLogger("WebLMUI");
	/**
	 * Session keys for the locale and the cached bundles; getBundle returns a bundle stored under
	 * its key and loads one by name only when the attribute is absent.
	 */
	static final String LOCALE_ATTRIBUTE = "weblm-locale";
	static final String UI_BUNDLE_KEY = "WebLMUI";
	static final String ERROR_BUNDLE_KEY = "WebLMError";
	static final String UI_RESOURCE_KEY = "WebLMUIResourceBundle";
	private static final String UI_BUNDLE_NAME = "WebLMUI";
	private static final String ERROR_BUNDLE_NAME = "WebLMError";
	/**
	 * Bundle used for string-array and object lookups, and as the second place to look for plain
	 * and error strings.
	 */
	private static final String UI_RESOURCE_NAME = "com.jaltatia.weblm.WebLMUIResourceBundle";

	// Page name
	private static final String PAGE_NAME = "weblmentallocview.jsp";

	// Table width
	private static final int TABLE_WIDTH = 600;

	
	// Files this JSP depends on
	private static Vector dependants;
	static {
		// These are the included pages that getDependants reports.
		dependants = new Vector(2);
		dependants.add("/weblmcommon.jsp");
		dependants.add("/weblmlocale.jsp");
	}
	
    //==================================================//    
    ConfigManager manager() {
        // Every helper in this page reaches the configuration through this shared instance.
        return WebLMManager.getInstance();
    } 
	
	//==================================================//	
	Product getCurrentProduct(HttpSession session) {
		Product product;
		// Returns null when no product has been stored in this session, which makes the page
		// redirect to the error page.
		product = (Product) session.getAttribute(CURRENT_PRODUCT_KEY);
		
		return product;
	}
	
	//==================================================//	
	void setCurrentProduct(HttpSession session, Product product) {
		// A null product removes the attribute instead of storing null, so a later
		// getCurrentProduct returns null.
		if (product != null) {
			session.setAttribute(CURRENT_PRODUCT_KEY, product);
		}
		else {
			session.removeAttribute(CURRENT_PRODUCT_KEY);
		}
	}

    //==================================================//
	// Find the named feature and make it the current product
	Product loadProduct(HttpSession session, String name) {
		// If findFeature returns null, the session's current product is cleared rather than left
		// at its previous value.
		Product product = manager().findFeature(name);
		setCurrentProduct(session, product);
		return product;
	}
	
    //==================================================//
	// Return the current product if its name matches
	Product matchProduct(HttpSession session, String productName) {
		Product product = null;
		
		// A null name yields null without reading the session; otherwise the stored product is
		// kept only when its name equals productName exactly, since equals is case-sensitive.
		if (productName != null) {
			product = getCurrentProduct(session);
			if (!(product.getName().equals(productName))) {
				product = null;
			}
		}
		
		return product;
	}

    //==================================================//    
    void setErrorAttribute(HttpSession aSession, String errorAttribute) {
    	aSession.setAttribute(ERROR_ATTRIBUTE, errorAttribute);
    }
    
    //==================================================//    
    String getErrorAttribute(HttpSession aSession) {
    	String errorAttribute = (String) aSession.getAttribute(ERROR_ATTRIBUTE);
    	
    	return errorAttribute;
    }

    //==================================================//    
    String getUserName(HttpSession aSession) {
    	String userName = (String) aSession.getAttribute("weblm-user");
    	
    	return userName;
    }
    
	//==================================================//	
	String requestPrefix(HttpServletRequest request) {
		String prefixString = EMPTY_STRING;
		
		if (request != null) {
			// Builds the remote user, then the host in brackets with the address in parentheses,
			// then " - "; a null remote user appears as the text "null".
			prefixString = "Remote user: " + request.getRemoteUser() + "[" + request.getRemoteHost() + "(" + request.getRemoteAddr() + ")] - ";
		}
		
		return prefixString;
	} 
			
	//==================================================//	
	void logTrace(HttpServletRequest request, Object msg) {
		// Each log helper adds requestPrefix in front of the message, so a null request logs the
		// message with no prefix.
		log.trace(requestPrefix(request) + (msg));  
	}
	
	//==================================================//	
	void logInfo(HttpServletRequest request, Object msg) {
		log.info(requestPrefix(request) + (msg));  
	}
	
	//==================================================//	
	void logWarn(HttpServletRequest request, Object msg) {
		log.warn(requestPrefix(request) + (msg));  
	}
	
	//==================================================//	
	void logWarnWithCause(HttpServletRequest request, Object msg, Throwable e) {
		log.warnWithCause(requestPrefix(request) + (msg), e);  
	}
	
	//==================================================//	
	void logError(HttpServletRequest request, Object msg) {
		log.error(requestPrefix(request) + (msg));  
	}
	
	//==================================================//	
	void logErrorWithCause(HttpServletRequest request, Object msg, Throwable e) {
		log.errorWithCause(requestPrefix(request) + (msg), e);  
	}

	//==================================================//	
	String formatMessages(Collection messages) {
		// Returns null when messages is null or when every entry has code "0", so a null result
		// means there is nothing to show.
		StringBuffer buffer = null;
		String messageString = null;
		
		if (messages != null) {
			String code; 			
			String message;
			String enterpriseId;
			ArrayList seen = new ArrayList();
						
			for (String responseId : new ArrayList<String>(messages)) { 
				code = ResponseDocument.parseCode(responseId);
				// A null code counts as a failure; only an explicit "0" is skipped.
				if (code == null || !(code.equals("0"))) {					
					if (buffer == null) {
						buffer = new StringBuffer();
					}
					enterpriseId = ResponseDocument.extractEnterpriseId(responseId);
					message = ResponseDocument.parseMessage(responseId);
					// Without an enterprise ID, deduplication is a substring search of the buffer
					// so far, so a message contained in an earlier one is also dropped.
					if (enterpriseId == null) {
						// No enterpriseId - if we already have this message in the buffer,
						// don't add it again
						if (buffer.indexOf(message) == -1) {
							buffer.append("<br>" + message);
						}
					}
					// With an enterprise ID, duplicates are keyed on "id:code" and not on the
					// text: "E1:5" twice adds one line, while "E1:5" and "E1:7" add two lines even
					// when their texts match.
					if (enterpriseId != null && !(seen.contains(enterpriseId + ":" + code))) {
						seen.add(enterpriseId + ":" + code);
						buffer.append("<br>" + message);
					}
				}
			}
			
			if (buffer != null) {
				messageString = buffer.toString();
			}
		}
		
		return messageString;
	}

	//==================================================//
	// Submit the requests; on success redirect to the wait page
	String submitOrRedirect(HttpSession session, 
									HttpServletResponse response,
									String requestDesc,
									List requests, 
									String nextServlet) throws IOException
	{
		String responses;
		String code;
		
		// The combined response string is checked only for its overall code; the raw responses are
		// returned for the caller to show unless the submission succeeded.
		responses = manager().submitRequests(requests);
		code = ResponseDocument.parseCode(responses);
		// On code "0", the wait page receives the next servlet URL with "?requestsComplete=true"
		// appended and the request description through session attributes; the null return tells
		// the caller that the response is already a redirect.
		if (code != null && code.equals("0")) {
			// Requests were successful - redirect UI to "wait" page and remember
			// where to go once the requests are complete
			session.setAttribute("transient-nextServlet", nextServlet + "?requestsComplete=true");
			
			// Description of the submitted request, for the "wait" page
			session.setAttribute("transient-requestDesc", requestDesc);

			response.sendRedirect("weblmrequestwait.jsp");
			
			responses = null;
		}
	
		return responses;
	}
	
    //==================================================//    
    String getClientId(HttpSession aSession) {
    	String clientId = (String) aSession.getAttribute(CLIENT_ID_KEY);
    
    	// The ID is requested on the first call and reused from the session afterward.
    	if (clientId == null) {
    		// request a client ID
    		clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
    		aSession.setAttribute(CLIENT_ID_KEY, clientId);
    	}
    	
		return clientId;
    }

    //==================================================//    
	// Store the selected locale, and its resource bundles, as session attributes
	void setLocale(HttpSession session, Locale locale) {
		ResourceBundle uiBundle;
		ResourceBundle errorBundle;
		ResourceBundle uiResourceBundle;

		// The locale is stored first, so any bundle not cached here is later loaded by getBundle
		// for this locale.
		session.setAttribute(LOCALE_ATTRIBUTE, locale);
		
		// ResourceBundle.getBundle throws MissingResourceException for a missing bundle, and by
		// then the locale attribute has already been updated.
		uiBundle = ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
		errorBundle = ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
		uiResourceBundle = ResourceBundle.getBundle(UI_RESOURCE_NAME, locale);
		
		session.setAttribute(UI_BUNDLE_KEY, uiBundle);
		session.setAttribute(UI_RESOURCE_KEY, uiResourceBundle);
	}

    //==================================================//    
	Locale getLocale(HttpSession session) {
		return (Locale) session.getAttribute(LOCALE_ATTRIBUTE);
	}
	
    //==================================================//    
	ResourceBundle getBundle(HttpSession session, String key, String bundleName) {
		// A cached bundle is returned directly; otherwise the bundle is loaded for the session
		// locale, or for the JVM default when none is stored, and then cached under key.
		ResourceBundle bundle = (ResourceBundle) session.getAttribute(key);
		Locale locale;
						
		if (bundle == null) {
			locale = getLocale(session);
			if (locale == null) {
				locale = Locale.getDefault();
			}
			bundle = ResourceBundle.getBundle(bundleName, locale);		
			if (bundle != null) {
				session.setAttribute(key, bundle);
			}
			else {
				throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);
			}
		}
		
		return bundle;
	}

    //==================================================//    
	// Look up localized string
	//
	String getUiString(HttpSession session, String key) throws MissingResourceException {
		// Lookup order is the UI bundle first; a key missing there is swallowed and retried in the
		// resource bundle, whose getString throws MissingResourceException if the key is absent
		// there too.
		ResourceBundle bundle = getBundle(session, UI_BUNDLE_KEY, UI_BUNDLE_NAME);
		try {
			String result = null;
			if (bundle != null) {
				result = bundle.getString(key);
				if (result != null) {
					return result;
				}
			}			
		} 
		catch (MissingResourceException e) {
		}
		
		//must not have found the key in WebLMUI
		ResourceBundle resourceBundle = getBundle(session, UI_RESOURCE_KEY, UI_RESOURCE_NAME);			
		if (resourceBundle != null) {
			String resultString = resourceBundle.getString(key);				
			if (resultString != null) {
				return resultString;
			}
		}
		return null;
	}
	
    //==================================================//   
	// Look up localized error string
	//
	String getErrorString(HttpSession session, String key) throws MissingResourceException {
		// Like getUiString, but the first lookup is in the error bundle, and the fallback is the
		// UI resource bundle, not the UI bundle.
		String result = null;

		//try looking up the key in the WebLMError properties
		ResourceBundle bundle = getBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);
		try {		
			if (bundle != null) {
				result = bundle.getString(key);
				if (result != null) {
					return result;
				}
			}			
		} catch (MissingResourceException e) {
			//key could not be found in WebLMError.properties
		}
		//must not have found the key in WebLMError.properties
		ResourceBundle resourceBundle = getBundle(session, UI_RESOURCE_KEY, UI_RESOURCE_NAME);			
		if (resourceBundle != null) {
			String resultString = resourceBundle.getString(key);				
			if (resultString != null) {
				return resultString;
			}
		}
		return null;
	}
	
    //==================================================//    
	// Look up localized string[] - assumes key is from UI_RESOURCE bundle
	//
	String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
		String[] resultArray = null;	
		ResourceBundle resourceBundle = getBundle(session, UI_RESOURCE_KEY, UI_RESOURCE_NAME);			
		if (resourceBundle != null) {
			// The stored value must be a String[]; any other type makes getStringArray throw
			// ClassCastException.
			resultArray = resourceBundle.getStringArray(key);							
		}
		return resultArray;
	}
	
    //==================================================//    
	// Look up localized object
	//
	Object getUiObject(HttpSession session, String key) throws MissingResourceException {
		Object resultObject = null;
		
		// Objects are looked up in the UI_RESOURCE bundle only
		ResourceBundle resourceBundle = getBundle(session, UI_RESOURCE_KEY, UI_RESOURCE_NAME);
		if (resourceBundle != null) {
			// The bundle's object is returned as is, and the caller casts it to the expected type.
			resultObject = resourceBundle.getObject(key);
		}
			
		return resultObject;
	}
	
    //==================================================//    
	String formatDate(HttpSession session, Date date) {
		String result;
		
		// A null date renders as an empty string.
		if (date == null) {
			result = EMPTY_STRING;
		}
		else {
			try {
				DateFormat format;
				String pattern;
				
				// The short date and short time styles for the session locale are the default,
				// used when no localized pattern applies.
				format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
				// Only a SimpleDateFormat accepts applyPattern; when the localized pattern key is
				// found, it replaces the short pattern.
				if (format instanceof SimpleDateFormat) {
					// Attempt to lookup locale-sensitive pattern
					pattern = getUiString(session, "weblmlocale.simpledateformat");
					if (pattern != null) {
						((SimpleDateFormat) format).applyPattern(pattern);
					}
				}
				result = format.format(date);
			}
			catch (Exception e) {
				// Any failure, including a missing pattern key (getUiString throws when both
				// bundles lack it), falls back to Date.toString.
				result = date.toString();
			}
		}
				
		return result;
	}
	
    //==================================================//
	// Build link to the other allocation view
	private String buildAllocLink(HttpSession session, boolean isFeatureViewPage) {
		String linkText = null;
		StringBuffer buffer = new StringBuffer();
		
		// On the feature view the link targets "weblmentallocview.jsp?view=system", and on the
		// system view it targets the bare page, which renders the feature view.
		buffer.append("<a href=\"");
		buffer.append(PAGE_NAME);
		if (isFeatureViewPage) {
			buffer.append("?view=system");
		}
		buffer.append("\">");	
		linkText = (isFeatureViewPage) ? getUiString(session, "weblmentallocview.link.viewlocalweblm") : getUiString(session, "weblmentallocview.link.viewfeature");
		buffer.append(linkText);
		buffer.append("</a>");
		
		return buffer.toString();
	}

	//==================================================//	
	// This method is used by the JSP Engine to determine whether this JSP
	// needs to be re-compiled
	public List getDependants() {
		// Returns the shared static Vector itself.
		return dependants;
	}

   //==================================================//

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
		  throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    PageContext pageContext = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before the page context and its writer are created.
      response.setContentType("text/html");
      // Arguments: no error page URL, a session is required, an 8192-byte buffer, and autoflush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      HttpSession session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Only line breaks are written here; they stay in the buffer, so the redirects below can
      // still be sent.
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
      out.write("\r\n\r\n");
      // The button in both toggle rows calls this script to move to the allocation change page.
      out.write("\r\n\r\n<script type=\"text/javascript\">\r\n\tfunction ChangeAllocations()\r\n\t{\r\n\t\twindow.location=\"weblmentallocchange.jsp\";\r\n\t}\r\n</script>\r\n\r\n");

	    Product currentProduct = getCurrentProduct(session);
	    // A missing product and a non-enterprise product both send the browser to the error page
	    // and stop rendering, and the finally block still releases the page context.
	    if (currentProduct == null) {
			// No current product
			response.sendRedirect(ERROR_PAGE);
			return;
	    }
		else if (!(currentProduct instanceof EnterpriseProduct)) {
			// Current product must be an EnterpriseProduct
			response.sendRedirect(ERROR_PAGE);
			return;
		}

		String displayView = request.getParameter("view");
		// Any value other than exactly "system", including an absent parameter, selects the
		// feature view.
		boolean isSystemView =  (displayView != null && displayView.equals("system")) ? true : false;
		// MessageFormat substitutes the product version for {0} in the location pattern.
		Object[] parameterArray = { currentProduct.getVersion() };
		String allocPageLocation;
		String allocPageTitle;
		if (isSystemView) {
			allocPageLocation = MessageFormat.format(getUiString(session, "weblmentallocviewsystem.page.location"), parameterArray);
			allocPageTitle = getUiString(session, "weblmentallocviewsystem.page.title");
		}
		else {
			allocPageLocation = MessageFormat.format(getUiString(session, "weblmentallocviewfeature.page.location"), parameterArray);
			allocPageTitle = getUiString(session, "weblmentallocviewfeature.page.title");
		}
      out.write("\r\n\r\n\r\n\r\n");
        String url0=new String("weblmpagetop.jsp");
        // Title and location go to the page-top fragment as query parameters, URL-encoded with the
        // request's character encoding; String.valueOf turns null into "null".
        String params0="body-title-text="+JspRuntimeLibrary.URLEncode(String.valueOf(allocPageTitle), request.getCharacterEncoding())+"&body-location-text="+JspRuntimeLibrary.URLEncode(String.valueOf(allocPageLocation), request.getCharacterEncoding());

        // url0 has no '?', so the parameters are appended after a '?'.
        if(url0.indexOf('?')>0)
            url0+='&'+params0;
        else
            url0+='?'+params0;
        // With flush false, the fragment's output goes into this page's buffer without committing
        // the response.
        JspRuntimeLibrary.include(request, response, url0, out, false);
      out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
      out.print(TABLE_WIDTH);
      out.write("\">\r\n\t<tr>\r\n\t\t<td height=\"50\" class=\"blacktext\"></td>\r\n\t</tr>\r\n\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
      out.print(TABLE_WIDTH);
      out.write("\">\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td width=\"1000\" class=\"blacktext\">");
      // Passing !isSystemView makes the link always offer the view not currently shown.
      out.print(buildAllocLink(session, !isSystemView));
      out.write("</td>\r\n\t\t\t\t\t<td><input type=\"button\" name=\"allocchange\" value=\"");
      out.print(getUiString(session, "weblmentallocview.button.changealloc"));
      out.write("\" onclick=\"ChangeAllocations()\"></td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t\t<tr>\r\n\t\t<td class=\"blacktext\">\r\n\t\t\t");
 // The body comes from one of two fragments chosen by the view flag; both run with this request
 // and session.
 if (isSystemView) { 
      out.write("\r\n\t\t\t\t");
        JspRuntimeLibrary.include(request, response, "weblmentallocviewsystem.jsp", out, false);
      out.write("\r\n\t\t\t\t");
 } else { 
      out.write("\r\n\t\t\t\t");
        JspRuntimeLibrary.include(request, response, "weblmentallocviewfeature.jsp", out, false);
      out.write("\r\n\t\t\t\t");
 } 
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
      out.print(TABLE_WIDTH);
      out.write("\">\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td width=\"1000\" class=\"blacktext\">");
      // The same toggle row is repeated below the body.
      out.print(buildAllocLink(session, !isSystemView));
      out.write("</td>\r\n\t\t\t\t\t<td><input type=\"button\" name=\"allocchange\" value=\"");
      out.print(getUiString(session, "weblmentallocview.button.changealloc"));
      out.write("\" onclick=\"ChangeAllocations()\"></td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n</table>\r\n\t\t\r\n");
        // The page-bottom fragment closes the layout opened by the page-top fragment.
        JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
    	// SkipPageException ends the page silently; any other throwable discards unsent buffered
    	// output and goes to handlePageException.
    	if (!(t instanceof SkipPageException)){
    		out = _jspx_out;
    		if (out != null && out.getBufferSize() != 0)
    		    out.clearBuffer();
    		if (pageContext != null) pageContext.handlePageException(t);
    		}
    } finally {
      // Runs after normal completion, after an early return following a redirect, and after an
      // exception, releasing the page context obtained above.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
