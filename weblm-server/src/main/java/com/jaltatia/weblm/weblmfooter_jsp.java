package com.jaltatia.weblm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public final class weblmfooter_jsp extends org.apache.jasper.runtime.HttpJspBase
 {


	/**
	 * Session attribute key for the Locale read by getLocale and written by setLocale.
	 */
	static final String localeKey = "weblm-locale";
	
	static final String uiBundleName = "WebLMUI";
	static final String errorBundleName = "WebLMError";
	static final String uiResourceBundleKey = "WebLMUIResourceBundle";
	
	private static final String uiBundleBaseName = "WebLMUI";
	private static final String errorBundleBaseName = "WebLMError";
	
	private static final String uiBundleClassName = "com.jaltatia.weblm.WebLMUIResourceBundle";  
	

	/**
	 * Stores the locale and puts the UI and custom bundles for it into the session, replacing
	 * cached ones. getBundle throws MissingResourceException when any of the three bundles is
	 * absent, after the locale is already stored.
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
	 * locale, or the JVM default when none is set, and cached under bundleKey. A bundle that
	 * cannot be found makes getBundle throw MissingResourceException.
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
	 * Tries the standard UI bundle first and the custom class bundle second; a key missing from
	 * both propagates MissingResourceException from the second lookup.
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
	 * Arrays and objects come only from the custom class bundle, with no fallback; a missing key
	 * throws MissingResourceException.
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
	 * gives an empty string, and any exception falls back to Date.toString().
	 */
	String formatDateTime(HttpSession session, Date dt) {
		String result = "";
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
	 * Single resource path this page reports through getDependants, filled once when the class
	 * loads.
	 */
	private static Vector dependants;
	static {
		dependants = new Vector(1);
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

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n<!---  footer--->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"760\">\r\n\r\n  <tr bgcolor=\"#335687\">\r\n    <td height=\"12\" width=\"4\" nowrap></td>\r\n    <td width=\"583\" nowrap></td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"13\" height=\"10\"></td>\r\n  </tr>\r\n  <tr>\r\n     <td height=\"16\" width=\"197\"></td>\r\n     <td width=\"563\" colspan=\"12\" class=\"small\">");
      out.print(getUiMessage(session, "weblmfooter.text.copyright"));
      out.write("\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"13\" height=\"10\"></td>\r\n  </tr>\r\n</table>\r\n<!--- footer --->\r\n");
    } catch (Throwable t) {
      // Any failure other than SkipPageException clears buffered output before error handling, so
      // no partial footer is sent.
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
