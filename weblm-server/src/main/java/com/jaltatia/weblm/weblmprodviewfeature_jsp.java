/*
 * Renders an HTML table of the license features of the product held in the session. Each feature
 * gets one row showing its licensed count and its current allocation. The helper methods keep
 * shared state in HttpSession attributes: the current product, a client id, the chosen locale and
 * cached resource bundles, which getUiText and formatDate read back. _jspService reads the current
 * product and casts it to MasterProduct. It then finds the registry for the product's name and the
 * sub-registry for its enterprise id, and walks every feature of every application license. A
 * product must therefore be stored in the session before this page is requested.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.SystemRegistry;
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
import org.apache.jasper.runtime.JspSourceDependent;

public final class weblmprodviewfeature_jsp extends HttpJspBase
 {

  //used for source dependency tracking;at compile time
  //and will be used internally when determining if JSP
  //recompile is necessary.
  private static Vector dependants;

  static {
    dependants = new Vector(2);
    dependants.add("/weblmcommon.jsp");
    dependants.add("/weblmlocale.jsp");
  }

	static final String currentProductAttr = "weblm-current-product";
	static final String clientIdAttr = "weblm-client-id";
	static final String errorPageName = "error.jsp";
	/**
	 * The error page name and its session key are the same string, so setErrorPage stores the page
	 * name under the key "error.jsp".
	 */
	static final String errorPageAttr = "error.jsp";
	static final String emptyString = "";
	private static AppLogger logger = AppLogger.getLogger("WebLMUI");

	static final String localeAttr = "weblm-locale";
	static final String uiBundleKey = "WebLMUI";
	static final String errorBundleKey = "WebLMError";
	static final String uiResourceBundleKey = "WebLMUIResourceBundle";

	private static final String uiBundleName = "WebLMUI";
	private static final String errorBundleName = "WebLMError";
	private static final String uiResourceBundleName=
		"com.jaltatia.weblm.WebLMUIResourceBundle";

	private static final int featureColumnWidth = 425; 
	private static final int licensedColumnWidth = 50; 
	private static final int allocationColumnWidth = 50; 
	/**
	 * Works out to 425 + 50 + 50 = 525 pixels. Both nested tables use this width, so the three
	 * fixed columns fill them exactly.
	 */
	private static final int tableWidth = (featureColumnWidth + licensedColumnWidth + allocationColumnWidth); 
	
	//Misc Utility Functions
	ConfigManager getConfigManager() { return WebLMManager.getInstance(); } 
	
	Product getCurrentProduct( HttpSession session )
	{
		return (Product)session.getAttribute( currentProductAttr );
	}
	
	void setCurrentProduct( HttpSession session, Product prod )
	{
		// A null product removes the attribute instead of storing null, so getCurrentProduct then
		// returns null.
		if( prod != null )
		{
			session.setAttribute( currentProductAttr, prod );
		}
		else
		{ 
			session.removeAttribute( currentProductAttr );
		} // end of else
	}

	Product loadProduct( HttpSession session, String strProductName )
	{
		// The product found by name becomes the session's current product. A failed lookup returns
		// null, which also clears the current product through setCurrentProduct.
		Product selectedProduct = getConfigManager().findProduct( strProductName );
		setCurrentProduct( session, selectedProduct );
		return selectedProduct;
	}

	/* Get the current product if it has the given name or null otherwise */
	Product getCurrentProductNamed( HttpSession session, String strProductName )
	{
		Product selectedProduct = null;
		// A null name returns null without reading the session at all.
		if( strProductName != null )
		{
			selectedProduct = getCurrentProduct( session );
			if( selectedProduct != null && !selectedProduct.getName().equals(strProductName) ) 
				selectedProduct = null;
		} // end of if
		return selectedProduct;
	}

	void setErrorPage( HttpSession session, String strErrorPageName  )
	{
		session.setAttribute( errorPageAttr, strErrorPageName );
	}

	String getErrorPage( HttpSession session )
	{
		return (String)session.getAttribute( errorPageAttr );
	}

	/* Utility functions for logging and describing the current status (or context) */
	String describeRequester( HttpServletRequest request )
	{
		// Builds a log prefix of the form "Remote user: U[H(A)] - " from the remote user, host and
		// address. A null request gives an empty prefix, so the log helpers also work outside a
		// request.
		if( request != null )
		{ 
			return "Remote user: " + request.getRemoteUser() + "[" +
					request.getRemoteHost() + "(" + request.getRemoteAddr() +
					")] - ";		
		} else
			return emptyString;
	}

	String getUserName( HttpSession session )
	{
		return (String)session.getAttribute( "weblm-user" );
	}

	void logDebug( HttpServletRequest request, Object msg )
	{
      // Debug messages are written at trace level.
      logger.trace( describeRequester( request ) + msg );
	}

	void logInfo( HttpServletRequest request, Object msg )
	{
      logger.info( describeRequester( request ) + msg );
	}

	void logError( HttpServletRequest request, Object msg )
	{
      logger.error( describeRequester( request ) + msg );
	}

	void logWarning( HttpServletRequest request, Object msg )
	{
      logger.warn( describeRequester( request ) + msg );
	}

	void logWarning( HttpServletRequest request, Object msg, Throwable cause )
	{
      logger.warnWithCause( describeRequester( request ) + msg, cause );
	}

	void logError( HttpServletRequest request, Object msg, Throwable cause )
	{
      logger.errorWithCause( describeRequester( request ) + msg, cause );
	}

	/** Remove duplicates and prefix transaction errors */
	String formatRequestErrors( Collection errors )
	{
		// Each element is a response string, and one with code "0" counts as a success and is
		// skipped. A missing code counts as a failure. Errors with no enterprise id are dropped if
		// their message text already occurs in the buffer. Transaction errors are de-duplicated by
		// enterprise id plus code. Every kept message gets a "<br>" prefix. Example: responses
		// with code 0, code 5 for id E1 and code 5 for id E1 again give a single "<br>" plus that
		// message. The result is null when nothing failed.
		if( errors == null )
			return null;

		ArrayList eids = new ArrayList();
		// Iterates over a copy of the caller's collection.
		errors = new ArrayList( errors );
		StringBuffer sberrors = null;
		for( Iterator iter = errors.iterator();
			iter.hasNext(); )
		{
			String resp = (String)iter.next();
			String code = ResponseDocument.parseCode( resp );
			if( code == null || !code.equals( "0" ) )
			{ 
				if( sberrors == null )
					sberrors = new StringBuffer();

				//Get information from this message
				String eid = ResponseDocument.extractEnterpriseId( resp );
				String msg = ResponseDocument.parseMessage( resp );
	
				// If this is not a transaction reponse and we don't have
				//	it in the list already
				if( eid == null && sberrors.indexOf( msg ) == -1 )
				{ 
					sberrors.append( "<br>" + msg );
				} // end of if
	
				// If this is a transaction reponse
				if( eid != null && !eids.contains( eid + ":" + code ) )
				{
					eids.add( eid + ":" + code );
					sberrors.append( "<br>" + msg );
				} // end of if
			} // end of if
		} // end of for

		return sberrors != null ? sberrors.toString() : null;
	}

	/**
	 * Submit the requests; if they succeeded, send the user to a page to
	 *	wait while they complete and return null.
	 * returns the errors otherwise
	 */
	String waitForRequests( HttpSession session, HttpServletResponse response,
		String strReqDesc, List requests,
		String nextServlet ) throws IOException
	{
		// Execute all requests
		String errors = getConfigManager().submitAll( requests );

		// submitAll returns a single response string. Only code "0" counts as success, and a
		// missing code is returned to the caller as an error.
		String code = ResponseDocument.parseCode( errors );
		if( code == null || !code.equals( "0" ) )
		{ 
			return errors;
		} else
		{
			//There were no errors, wait for the requests to complete
			session.setAttribute( "transient-nextServlet",
				nextServlet + "?requestsComplete=true" );
			session.setAttribute( "transient-requestDesc", strReqDesc );
			response.sendRedirect( "weblmrequestwait.jsp" );
			// Null tells the caller the response has already been redirected, so nothing more
			// should be written.
			return null;
		} // end of else
	}

	String getClientId( HttpSession session )
	{
		// The client id is fetched from the manager once per session with a fixed label, then
		// reused from the session.
		String requesterId = (String)session.getAttribute( clientIdAttr );
		if( requesterId == null )
		{ 	
			requesterId = WebLMManager.getInstance()
				.getRequestStatus( "WebLM JSP GUI" );
			session.setAttribute( clientIdAttr, requesterId );
		} // end if
		return requesterId;
	}

	void applyLocale( HttpSession hs, Locale locale )
	{
		hs.setAttribute( localeAttr, locale );
		// All three bundles are loaded for the new locale, so a missing bundle throws
		// MissingResourceException here. Only the UI and UI-resource bundles are stored, under the
		// same keys getCachedBundle reads, so they replace any bundles cached earlier.
		ResourceBundle bundleUI = ResourceBundle.getBundle(uiBundleName, locale );
		ResourceBundle bundleErr = ResourceBundle.getBundle( errorBundleName, locale );
		ResourceBundle bundleUIR = ResourceBundle.getBundle( uiResourceBundleName,
			locale );

		hs.setAttribute(uiBundleKey, bundleUI);
		hs.setAttribute( uiResourceBundleKey, bundleUIR );
		// no need to save bundleErr, see getErrorText()
	}

	Locale getLocale( HttpSession hs )
	{
		// Returns null when applyLocale has not run for this session. getCachedBundle then falls
		// back to the JVM default locale.
		Locale locale = (Locale)hs.getAttribute( localeAttr );

		if (locale != null )
		{ 
			return locale;
		}
		return null;
	}

	/* 
		select the named the resource bundle contained in cachename, create
		it if it does not exist using the locale of the current client. 
	*/
	ResourceBundle getCachedBundle( HttpSession hs, String cachename,
		String bundlebasename )
	{
		// The first lookup resolves the bundle with the session locale, or the JVM default if
		// there is none, and caches it under cachename. Later calls return the cached bundle and
		// do not consult the locale again.
		ResourceBundle bundle = (ResourceBundle)hs.getAttribute(cachename );

		if (bundle == null)
		{
			Locale locale = getLocale(hs);
			if (locale == null)
				locale = Locale.getDefault();

			bundle = ResourceBundle.getBundle(bundlebasename, locale);

			if (bundle == null)
			{
				throw new IllegalStateException(
					"Unable to resolve resource bundle named: " 
					+ bundlebasename );
			}

			hs.setAttribute(cachename, bundle);
		}

		return bundle;
	}

	// getUiText retrieves text from bundleUI, falling back to the UI resource bundle
	String getUiText(HttpSession hs, String key )
		throws MissingResourceException
	{
		// Looks up the key in the WebLMUI bundle first. If it is missing there, the class-based
		// WebLMUIResourceBundle is tried. If it is missing from both, the second lookup's
		// MissingResourceException reaches the caller instead of a null return.
		ResourceBundle bundle = null;
		bundle = getCachedBundle(hs, 
			uiBundleKey, uiBundleName);
		
		if (bundle != null)
		{
			try
			{
				String msg = bundle.getString(key);
				if (msg != null)
					return msg;
			}
			catch (MissingResourceException mre)
			{
				// Look in resource bundle
			}
		}
		
		bundle = getCachedBundle(hs, 
			uiResourceBundleKey, uiResourceBundleName);
			
		if (bundle != null)
		{
			String msg = bundle.getString(key);
			if (msg != null)
				return msg;
		}
		
		return null;
	}

	String getErrorText(HttpSession hs, String key )
		throws MissingResourceException
	{
		ResourceBundle bundle = null;
		// Uses the same two-step lookup as getUiText but starts with the WebLMError bundle, which
		// is cached on first use because applyLocale does not store it.
		bundle = getCachedBundle(hs,
			errorBundleKey, errorBundleName);
		
		if (bundle != null)
		{
			try
			{
				String msg = bundle.getString(key);
				if (msg != null)
					return msg;
			}
			catch (MissingResourceException mre)
			{
				// Look in resource bundle
			}
		}
			
		bundle = getCachedBundle(hs, 
			uiResourceBundleKey, uiResourceBundleName);
			
		if (bundle != null)
		{
			String msg = bundle.getString(key);
			if (msg != null)
				return msg;
		}
		
		return null;
	}

	String[] getUiStringArray(HttpSession hs, String key )
		throws MissingResourceException
	{
		ResourceBundle bundle = null;
		// Reads only the class-based bundle. A missing key throws MissingResourceException, and a
		// value that is not a String[] throws ClassCastException.
		bundle = getCachedBundle(hs, 
			uiResourceBundleKey, uiResourceBundleName);
			
		if (bundle != null)
		{
			return bundle.getStringArray(key);
		}
		return null;
	}
	
	Object getUiObject(HttpSession hs, String key )
		throws MissingResourceException
	{
		ResourceBundle bundle = null;
		// Reads only the class-based bundle, so values of any type can be returned, not just
		// strings.
		bundle = getCachedBundle(hs, 
			uiResourceBundleKey, uiResourceBundleName);
			
		if (bundle != null)
		{
			return bundle.getObject(key);
		}
		return null;
	}

	// format a date to the current format used
	String formatDate( HttpSession hs, Date time)
	{
		// A null date renders as an empty string.
		if (time == null)
			return "";

		String result = null;
		try
		{
			// Starts from the locale's short date-and-time style. If the UI text defines
			// weblmlocale.simpledateformat, that pattern replaces the default.
			DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, getLocale(hs));
				
			if( df instanceof SimpleDateFormat )
			{
				String fp = getUiText(hs, "weblmlocale.simpledateformat");
				if( fp != null ) {
					((SimpleDateFormat)df).applyPattern(fp);
				}
			}
				
			result = df.format(time);
		}
		catch(Exception e)
		{
			// Any failure, including a missing pattern key thrown by getUiText, falls back to
			// Date.toString().
			result = time.toString();
		}

		return result;
	}

  public List getDependants() {
    return dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;

	weblmprodviewfeature_jsp _jsp_resourceInjector = this;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext pageContext = null;


    try {

      _jspxFactory = JspFactory.getDefaultFactory();
      // Joins a session with an 8192-character auto-flushing buffer, as the helpers need the
      // session for the product and localized text.
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      ServletContext application = pageContext.getServletContext();
      ServletConfig config = pageContext.getServletConfig();
      HttpSession session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      // These writes emit the line breaks left over from the page directives and the two included
      // pages, before the table markup.
      out.write("\r\n\r\n");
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
      out.write("\r\n\r\n<table width=\"");
      out.print( tableWidth);
      // The outer one-cell table with a dark background and the inner table's cellspacing of 1
      // make the cell gaps show as grid lines.
      out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
      out.print( tableWidth);
      out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">");
      out.write("\r\n\t\t\t\t\t<td width=\"");
      out.print( featureColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      // Column headings are localized through getUiText, so a key missing from both bundles aborts
      // the page.
      out.print( getUiText(session, "weblmprodviewfeature.colhead.feature"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print( licensedColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print( getUiText(session, "weblmprodviewfeature.colhead.licensed"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print( allocationColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print( getUiText(session, "weblmprodviewfeature.colhead.curalloc"));
      out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");
 Product prod = getCurrentProduct(session); 
			// Needs a MasterProduct in the session. If the product is null or of another type, the
			// following lines throw, and the error goes to the page's exception handling below.
			MasterProduct mp = (MasterProduct)prod;
			// Allocations are counted in the sub-registry for the product's enterprise id, inside
			// the registry for the product's name.
			SystemRegistry sreg = getConfigManager().getRegistry( mp.getName() )
				.getSubRegistry( mp.getEnterpriseId() );
			// Writes one row per feature of each application license. A feature listed under two
			// applications therefore appears twice, each row counting its own application's
			// allocations.
			for( Iterator iterApp = mp.getApplications().iterator();
				iterApp.hasNext(); )
			{
				LicenseInfo appLic = (LicenseInfo)iterApp.next();
				for( Iterator iterFeature = appLic.getFeatures().iterator();
					iterFeature.hasNext(); )
				{
					LicenseFeature feature =
						(LicenseFeature)iterFeature.next();
      out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">            \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
      // The description is shown, with the feature name in brackets on the next line.
      out.print( feature.getDescription());
      out.write("<br>(");
      out.print( feature.getFeatureName());
      out.write(")\r\n\t\t\t\t\t\t\t\t");
 // The host id and version follow the name only when present, each after a non-breaking space.
 if (feature.getHostId() != null) { 
      out.write("\r\n\t\t\t\t\t\t\t\t\t&nbsp;");
      out.print( feature.getHostId());
      out.write("\r\n\t\t\t\t\t\t\t\t");
 } 
 if (feature.getVersion() != null) { 
      out.write("\r\n\t\t\t\t\t\t\t\t\t&nbsp;");
      out.print( feature.getVersion());
      out.write("\r\n\t\t\t\t\t\t\t\t");
 } 
      out.write("\r\n\t\t\t\t\t\t\t</td>                        \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
      // The Licensed column shows the feature's total count as printed by the writer.
      out.print( feature.getTotalCount());
      out.write("\r\n\t\t\t\t\t\t\t</td> \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
// A counted feature shows the number allocated for this application name and feature id. An
// uncounted feature shows localized text instead of a number.
if (feature.isCounted())
								out.write(
								String.valueOf(
								sreg.countAllocated(appLic.getName(), 
								feature.getFeatureId())));
							else
								out.write(getUiText(session, "weblmprodviewfeature.text.notcounted"));
      out.write("\r\n\t\t\t\t\t\t\t</td>                      \t              \r\n\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t");
 
						} // end of for
					} // end of for
			
      out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n");
    } catch (Throwable t) {
      // A SkipPageException is swallowed. Other errors discard buffered output before the page
      // context's error handling runs.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Always returns the page context to the factory, even after an error.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
