package com.jaltatia.weblm;

import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;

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
 * Page listing the enterprise's local WebLM systems so that one can be selected for modification.
 */
public final class weblmconfigenterprisesitemodify_jsp extends HttpJspBase
{
	static final String SESSION_PRODUCT_KEY = "weblm-current-product";
	static final String CLIENT_ID_KEY = "weblm-client-id";
	static final String ERROR_PAGE = "error.jsp";
	static final String ERROR_PAGE_FALLBACK = "error.jsp";
	static final String EMPTY_STRING = "";

	private static AppLogger LOG = AppLogger.getLogger("WebLMUI");

	static final String LOCALE_KEY = "weblm-locale";

	static final String UI_BUNDLE_NAME = "WebLMUI";
	static final String ERROR_BUNDLE_NAME = "WebLMError";
	static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";

	private static final String UI_BUNDLE_KEY = "WebLMUI";
	private static final String ERROR_BUNDLE_KEY = "WebLMError";
	private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";

	private static final String PAGE_NAME = "weblmconfigenterprisesitemodify.jsp";
	private static final String SELF_PAGE = "weblmconfigenterprisesitemodify.jsp";
	private static final String MODIFY_SELECTED_PAGE = "weblmentmodifyselected.jsp";

	// ------------------------------------------------------------------
	// COMMON functions defined below.
	// ------------------------------------------------------------------

	/**
	 * Return a reference to the product manager.
	 * 
	 * @return ConfigManager
	 */
	ConfigManager getProductManager()
	{
		return WebLMManager.getInstance();
	}

	/**
	 * Get the current product selected by the user from the session
	 * 
	 * @param session
	 * @return Product
	 */
	Product getCurrentProduct(HttpSession session)
	{
		return (Product)session.getAttribute(SESSION_PRODUCT_KEY);
	}

	/**
	 * Assign the current product to session
	 * 
	 * @param session
	 * @param p
	 */
	void setCurrentProduct(HttpSession session, Product p)
	{
		// Passing null clears the session entry, so no stale product remains for later pages.
		if(p != null)
		{
			session.setAttribute(SESSION_PRODUCT_KEY, p);
		}
		else
		{
			session.removeAttribute(SESSION_PRODUCT_KEY);
		}
	}

	/**
	 * Get the Product instance represented by the passed product name.
	 * Place the product into session.
	 * 
	 * @param session
	 * @param product
	 * @return Product
	 */
	Product loadProduct(HttpSession session, String product)
	{
		Product p = getProductManager().getProduct(product);
		setCurrentProduct(session, p);
		return p;
	}

	/**
	 * Either returns the current product if the name passed matches that of the product or NULL if the passed product
	 * is not cached in the session.
	 * 
	 * @param session
	 * @param product
	 * @return Product
	 */
	Product matchCurrentProduct(HttpSession session, String product)
	{
		Product p = null;

		if(product != null)
		{
			p = getCurrentProduct(session);

			// A product is reused only if its name matches exactly. A null name always gives null.
			if(p != null && !p.getName().equals(product))
			{
				p = null;
			}
		}

		return p;
	}

	/**
	 * Set the page being displayed when an error occurs
	 * 
	 * @param s
	 * @param page
	 */
	void setErrorPage(HttpSession s, String page)
	{
		s.setAttribute(ERROR_PAGE, page);
	}

	/**
	 * Get the page the user was on when the error occurred
	 * 
	 * @param s
	 * @return String
	 */
	String getErrorPage(HttpSession s)
	{
		return (String)s.getAttribute(ERROR_PAGE);
	}

	/**
	 * Get the user name from the session if known otherwise return null
	 * 
	 * @param session
	 * @return String
	 */
	String getUserName(HttpSession session)
	{
		return (String)session.getAttribute("weblm-user");
	}

	/**
	 * Describe the user making a request
	 * 
	 * @param request
	 * @return String
	 */
	String describeRequest(HttpServletRequest request)
	{
		StringBuffer buf = new StringBuffer("");

		if(request != null)
		{
			buf.append("Remote user: ");
			// A missing remote user is written as "null".
			buf.append(request.getRemoteUser());
			buf.append("[");
			buf.append(request.getRemoteHost());
			buf.append("(");
			buf.append(request.getRemoteAddr());
			buf.append(")] - ");
		}

		return buf.toString();
	}

	/**
	 * Log a message prefixed with a description of the request
	 * 
	 * @param request
	 * @param msg
	 */
	void logDebug(HttpServletRequest request, Object msg)
	{
		LOG.trace(describeRequest(request) + msg);
	}

	/**
	 * Log an informational message
	 * 
	 * @param request
	 * @param msg
	 */
	void logInfo(HttpServletRequest request, Object msg)
	{
		LOG.info(describeRequest(request) + msg);
	}

	/**
	 * Log a message prefixed with a description of the request
	 * 
	 * @param request
	 * @param msg
	 */
	void logTrace(HttpServletRequest request, Object msg)
	{
		// This method writes at warn level.
		LOG.warn(describeRequest(request) + msg);
	}

	/**
	 * Log a message and its cause prefixed with a description of the request
	 * 
	 * @param request
	 * @param msg
	 * @param ex
	 */
	void logError(HttpServletRequest request, Object msg, Throwable ex)
	{
		// This method writes at warn level with the cause.
		LOG.warnWithCause(describeRequest(request) + msg, ex);
	}

	/**
	 * Log an error message prefixed with a description of the request
	 * 
	 * @param request
	 * @param msg
	 */
	void logFatal(HttpServletRequest request, Object msg)
	{
		LOG.error(describeRequest(request) + msg);
	}

	/**
	 * Log an error message and its cause prefixed with a description of the request
	 * 
	 * @param request
	 * @param msg
	 * @param ex
	 */
	void logWarning(HttpServletRequest request, Object msg, Throwable ex)
	{
		// This method writes at error level with the cause.
		LOG.errorWithCause(describeRequest(request) + msg, ex);
	}

	/**
	 * Format a collection of request response strings into a buffer appropriate for display as a list of messages
	 * 
	 * @param messages
	 * @return String - the formatted messages as a single String containing HTML formatting (currently <br>
	 *         elements and separated lines)
	 */
	String formatRequestMessages(Collection messages)
	{
		String formattedMessages = null;

		if(messages != null)
		{
			// Extract the enterprise ids and messages of all unsuccessful responses
			ArrayList codes = new ArrayList();
			ArrayList list = new ArrayList(messages);
			Iterator iter = list.iterator();
			StringBuffer flatten = null;
			String response;
			String code;
			String enterpriseIdentifier;
			String message;

			while(iter.hasNext())
			{
				response = (String)iter.next();
				code = ResponseDocument.parseCode(response);

				// A response counts as a failure when its code is missing or is anything other
				// than "0". If every response is "0", or the collection is null or empty, the
				// method returns null.
				if((code == null) || !(code.equals("0")))
				{
					if(flatten == null)
					{
						flatten = new StringBuffer();
					}

					enterpriseIdentifier = ResponseDocument.extractEnterpriseId(response);
					message = ResponseDocument.parseMessage(response);

					// A message with no enterprise id is added only if its text is not already
					// somewhere in the buffer. Because this is a substring match, a message that
					// appears inside an earlier one is dropped.
					if((enterpriseIdentifier == null) && (flatten.indexOf(message) == -1))
					{
						flatten.append("<br>" + message);
					}

					// Messages that carry an enterprise id are de-duplicated on the "id:code"
					// pair, not on the text. For example, code 5 from E1 twice and code 5 from E2
					// once gives two lines.
					if(enterpriseIdentifier != null)
					{
						if(!codes.contains(enterpriseIdentifier + ":" + code))
						{
							codes.add(enterpriseIdentifier + ":" + code);
							flatten.append("<br>" + message);
						}
					}
				}
			}

			// Finally flatten the messages into a single string
			if(flatten != null)
			{
				formattedMessages = flatten.toString();
			}
		}

		return formattedMessages;
	}

	/**
	 * Submit the provided requests to the server and if success (0) is returned then redirect to the wait page,
	 * otherwise return the message back to the caller.
	 * 
	 * @param session
	 * @param response
	 * @param requestName
	 * @param requests
	 * @param successPage
	 * @return String
	 * @throws IOException
	 */
	String submitRequests(HttpSession session, HttpServletResponse response, String requestName, List requests, String successPage) throws IOException
	{
		String msg = getProductManager().submitRequests(requests);
		String result = ResponseDocument.parseCode(msg);

		// The caller receives null only after the redirect has been sent. Any other return value
		// is the raw response, for the caller to display.
		if((result != null) && (result.equals("0")))
		{
			// The success page gets "?requestsComplete=true" appended, so it must be passed
			// without its own query string.
			session.setAttribute("transient-nextServlet", successPage + "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", requestName);
			response.sendRedirect("weblmrequestwait.jsp");
			msg = null;
		}

		return msg;
	}

	/**
	 * If not set, set the client identifier for this JSP client
	 * 
	 * @param session
	 * @return String
	 */
	String getOrCreateClientId(HttpSession session)
	{
		String id = (String)session.getAttribute(CLIENT_ID_KEY);

		// The client id is requested from the manager only once per session and then reused from
		// the session.
		if(id == null)
		{
			id = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
			session.setAttribute(CLIENT_ID_KEY, id);
		}

		return id;
	}

	/**
	 * Set the Locale and cache the related resource bundles
	 * 
	 * @param session
	 * @param locale
	 */
	void setLocale(HttpSession session, Locale locale)
	{
		// Cache the locale and the UI bundles into the session
		session.setAttribute(LOCALE_KEY, locale);
		ResourceBundle uiResources = ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
		ResourceBundle errorResources = ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
		ResourceBundle displayResources = ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_CLASS, locale);
		// Storing the bundles under the keys that getResourceBundle reads makes later lookups use
		// this locale instead of loading the default one.
		session.setAttribute(UI_BUNDLE_KEY, uiResources);
		session.setAttribute(UI_RESOURCE_BUNDLE_KEY, displayResources);
	}

	/**
	 * Get the Locale (any locale) cached in the session otherwise return NULL
	 * 
	 * @param session
	 * @return Locale
	 */
	Locale getLocale(HttpSession session)
	{
		return (Locale)session.getAttribute(LOCALE_KEY);
	}

	/**
	 * Get the resource bundle from the current session if the User has set the Locale otherwise fetch resources for the
	 * default Locale and cache them in the session.
	 * 
	 * @param session
	 * @param bundleKey
	 * @param bundleName
	 * @return java.util.ResourceBundle
	 */
	ResourceBundle getResourceBundle(HttpSession session, String bundleKey, String bundleName)
	{
		// A bundle is loaded once per session, using the session locale or else the JVM default,
		// and then served from the session. A locale chosen later takes effect only through
		// setLocale, which replaces the cached bundles.
		ResourceBundle cached = (ResourceBundle)session.getAttribute(bundleKey);

		if(cached == null)
		{
			Locale locale = getLocale(session);

			if(locale == null)
			{
				locale = Locale.getDefault();
			}

			cached = ResourceBundle.getBundle(bundleName, locale);

			if(cached == null)
			{
				throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);
			}

			session.setAttribute(bundleKey, cached);
		}

		return cached;
	}

	/**
	 * Get a user interface string resource, falling back to the default resource bundle if it is not found
	 * 
	 * @param session
	 * @param key
	 * @return String
	 * @throws MissingResourceException
	 */
	String getUiString(HttpSession session, String key) throws MissingResourceException
	{
		ResourceBundle bundle = null;
		String resource = null;

		bundle = getResourceBundle(session, UI_BUNDLE_KEY, UI_BUNDLE_NAME);

		try
		{
			// A key missing from the first bundle falls through to the resource class bundle. A
			// miss there throws MissingResourceException to the caller.
			if((bundle != null) && ((resource = bundle.getString(key)) != null))
			{
				return resource;
			}
		}
		catch(java.util.MissingResourceException ex)
		{
			// fall back to the default resource bundle
		}

		bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);

		if((bundle != null) && ((resource = bundle.getString(key)) != null))
		{
			return resource;
		}

		return null;
	}

	/**
	 * Get an error string resource, falling back to the default resource bundle if it is not found
	 * 
	 * @param session
	 * @param key
	 * @return String
	 * @throws MissingResourceException
	 */
	String getErrorString(HttpSession session, String key) throws MissingResourceException
	{
		ResourceBundle bundle = null;
		String resource = null;

		bundle = getResourceBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);

		try
		{
			if((bundle != null) && ((resource = bundle.getString(key)) != null))
			{
				return resource;
			}
		}
		catch(java.util.MissingResourceException ex)
		{
			// fall back to the default resource bundle
		}

		bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);

		if((bundle != null) && ((resource = bundle.getString(key)) != null))
		{
			return resource;
		}

		return null;
	}

	/**
	 * Get a user interface string array resource
	 * 
	 * @param session
	 * @param key
	 * @return String[]
	 * @throws MissingResourceException
	 */
	String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException
	{
		ResourceBundle bundle = null;

		bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);

		if(bundle != null)
		{
			return bundle.getStringArray(key);
		}

		return null;

	}

	/**
	 * Get a user interface object resource
	 * 
	 * @param session
	 * @param key
	 * @return Object
	 * @throws MissingResourceException
	 */
	Object getUiObject(HttpSession session, String key) throws MissingResourceException
	{
		ResourceBundle bundle = null;

		bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);

		if(bundle != null)
		{
			return bundle.getObject(key);
		}

		return null;

	}

	/**
	 * Format an internal date according to the current locale properties
	 * 
	 * @param session
	 * @param date
	 * @return String
	 */
	String formatDate(HttpSession session, Date date)
	{
		String formatted = "";

		if(date != null)
		{
			try
			{
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));

				// The locale's SHORT pattern is replaced by the pattern from the UI bundle, when
				// one is found.
				if(format instanceof SimpleDateFormat)
				{
					String pattern = getUiString(session, "weblmlocale.simpledateformat");

					if(pattern != null)
					{
						((SimpleDateFormat)format).applyPattern(pattern);
					}
				}

				formatted = format.format(date);
			}
			catch(Exception ex)
			{
				formatted = date.toString();
			}
		}

		return formatted;
	}

	/**
	 * Encode a value for output as HTML text or as a quoted attribute value
	 * 
	 * @param value
	 * @return String
	 */
	private static String escapeHtml(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder buf = new StringBuilder(s.length());

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch(c)
			{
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

	// ----------------------------------------------------------------
	// JSPs this page depends on
	// ----------------------------------------------------------------
	private static Vector DEPENDANTS;

	static
	{
		DEPENDANTS = new Vector(2);
		DEPENDANTS.add("/weblmcommon.jsp");
		DEPENDANTS.add("/weblmlocale.jsp");
	}

	/**
	 * The two included JSPs are reported to the container as files this page depends on.
	 */
	public java.util.List getDependants()
	{
		return DEPENDANTS;
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
	{

		JspFactory _jspxFactory = null;
		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try
		{
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html");
			// The page uses a session, an 8192-byte buffer and autoflush.
			_jspx_page_context = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
			javax.servlet.ServletContext application = _jspx_page_context.getServletContext();
			javax.servlet.ServletConfig config = _jspx_page_context.getServletConfig();
			javax.servlet.http.HttpSession session = _jspx_page_context.getSession();
			JspWriter out = _jspx_page_context.getOut();
			_jspx_out = out;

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
			out.write("\r\n\r\n\r\n\r\n");
			out.write("\r\n\r\n");
			// validateForm walks every element of the form named modifylocalweblm and copies the
			// sid of the checked modifysid radio into the hidden selectedsid field. If no radio is
			// checked, it shows an alert and returns false, which cancels the submit.
			out.write("\r\n\r\n<script type=\"text/javascript\">\r\n\tfunction validateForm()\r\n\t{\r\n\t\tfrm = document.modifylocalweblm;\r\n\t\tlen = frm.elements.length;\r\n\t\toneChecked = false;\r\n\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (frm.elements[i].name == \"modifysid\")\r\n\t\t    {\r\n\t\t    \tif(frm.elements[i].checked)\r\n\t\t    \t{\r\n\t\t\t\t\toneChecked = true;\r\n\t\t\t\t\tfrm.selectedsid.value = frm.elements[i + 1].value;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\t\r\n\t\tif(oneChecked == false)\r\n\t\t{\r\n\t\t\talert(\"Select a Local WebLM Server to Modify.\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\treturn true;\r\n\t}\r\n\r\n</script>\r\n\r\n");

			final String PAGE_TITLE = "weblmconfigenterprisesitemodify.page.title";
			final String PAGE_LOCATION = "weblmconfigenterprisesitemodify.page.location";

			EnterpriseProduct product = null;
			Product current = getCurrentProduct(session);
			ConfigManager manager;

			// This page needs an EnterpriseProduct in the session. Otherwise it redirects to the
			// error page and writes nothing further.
			if(current == null)
			{
				response.sendRedirect("error.jsp");
				return;
			}

			if( !(current instanceof EnterpriseProduct))
			{
				response.sendRedirect("error.jsp");
				return;
			}

			product = (EnterpriseProduct)current;

			String pageTitleforProduct = getUiString(session, PAGE_TITLE);
			String pageLocationforProduct = getUiString(session, PAGE_LOCATION);

			final String[] args = new String[1];

			args[0] = product.getVersion();

			final Object[] pageLocArgs = args;
			// The product version fills {0} in the location text. For example, "Version {0}" with
			// version 7.1 becomes "Version 7.1". Single quotes in the bundle text act as
			// MessageFormat quote characters.
			pageLocationforProduct = MessageFormat.format(pageLocationforProduct, pageLocArgs);

			out.write("\r\n\r\n");
			// The title and location reach the page-top include as URL-encoded request parameters
			// named body-title-text and body-location-text.
			JspRuntimeLibrary.include(request,response,"weblmpagetop.jsp" + (("weblmpagetop.jsp").indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+"="+JspRuntimeLibrary.URLEncode(String.valueOf(pageTitleforProduct), request.getCharacterEncoding())+"&"+ JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding()) +"="+JspRuntimeLibrary.URLEncode(String.valueOf(pageLocationforProduct), request.getCharacterEncoding()), out, false);
			out.write("\r\n\r\n");

			EntSystemConfig config1 = null;
			manager = getProductManager();
			config1 = product.getUsageHistory();

			if(config1 == null)
			{
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.infoMsg.datanotavailable"));
			}
			else if(config1.getEntSystems().size() < 2)
			{
				out.write("\r\n\t\t<table border=\"0\">\r\n\t\t<tr></tr>\r\n\t\t<tr>\r\n\t\t\t<td class=\"blacktext\">");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.infoMsg.nosystemsdefined"));
				out.write("</td>\r\n\t\t</tr>\r\n\t\t</table>\r\n\t\t");
			}
			else
			{
				out.write("\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.infoMsg.clickChangeToSaveData"));
				out.write("</td>\r\n\t</tr>\r\n</table>\r\n\r\n\r\n<table></table>\r\n\r\n<br></br>\r\n<!-- main table -->\r\n<form action=\"");

				/**
				* List every system except the one with system id 0,
				* showing its name and IP address.
				*/

				out.print(MODIFY_SELECTED_PAGE);
				out.write("\" method=\"post\" name=\"modifylocalweblm\">\r\n\t<table width=\"449\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t<td width=\"100\"></td>\r\n\t<td bgcolor=\"#325784\">\r\n\t\t<table border=\"0\" cellpadding=\"4\" cellspacing=\"1\" width=\"349\">\r\n\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.text.syscfg.name"));
				out.write("</td>\r\n\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.text.syscfg.ipaddr"));
				out.write("</td>\r\n\t\t\t<td width=\"40\" valign=\"top\" class=\"boldwhite\">\r\n\t\t\t\t");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.text.syscfg.select"));
				out.write("\r\n\t\t\t\t<input name=\"selectedsid\" type=\"hidden\" value=\"\"/>\r\n\t\t\t</td>\r\n\t\t\t\r\n\t\t</tr>\r\n\t\t");

				for(EntSystem child : (Collection<EntSystem>)config1.getEntSystems())
				{
					if(child == null)
					{
						continue;
					}
					else if(child.getSid().equalsIgnoreCase("0"))
					{
						continue;
					}

					out.write("\r\n\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t<td width=\"150\" valign=\"top\" class=\"blacktext\">");
					// Names, addresses and sids go into both HTML text and double-quoted attribute
					// values, so all five markup characters are escaped. A null value prints as
					// the text "null".
					out.print(escapeHtml(child.getSystemName()));
					out.write("</td>\r\n\t\t\t\t<td width=\"150\" valign=\"top\" class=\"blacktext\">");
					out.print(escapeHtml(child.getIpAddress()));
					out.write("</td>\r\n\t\t\t\t<td width=\"40\" valign=\"top\" class=\"blacktext\"><!-- Display all systems -->\r\n\t\t\t\t\t<input type=\"radio\" name=\"modifysid\" value=\"");
					out.print(escapeHtml(child.getSid())) ;
					// The script in validateForm reads frm.elements[i + 1] right after the checked
					// radio, so this hidden sid input must stay the next form element after each
					// modifysid radio. Putting any other input between them would send the wrong
					// value as selectedsid.
					out.write("\">\r\n\t\t\t\t\t<!-- Hidden variable for system name -->\r\n\t\t\t\t\t<input name=\"sid\" type=\"hidden\" value=\"");
					out.print(escapeHtml(child.getSid())) ;
					out.write("\"/>\r\n\t\t\t\t\t<!-- Note: It is important for the above field to be immediately after modifysid field -->\r\n\t\t\t\t</td>\r\n\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

				}

				// The submit button runs validateForm before posting. The cancel button is a reset
				// input, so it only clears the selection and does not leave the page.
				out.write("\r\n\t\t</table>\r\n\t\t\r\n\t</td>\r\n\t</tr>\r\n\t</table>\r\n\t<br>\r\n\t\t\r\n\t<br>\r\n\t\r\n\t<!-- Submit & Cancel button -->\r\n\t<table border=0 cellpadding=2 cellspacing=0 width=549>\r\n\t\t<tr> \r\n\t\t\t<td width=\"201\">&nbsp;</td>\r\n\t\t\t<td><input onClick=\"return validateForm()\" type=\"submit\" name=\"submitSystem\" value=\"");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.button.submit"));
				out.write("\"></td>\r\n\t\t\t<td width=\"299\"><input type=\"reset\" name=\"backToSystemConfig\" value=\"");
				out.print(getUiString(session, "weblmconfigenterprisesitemodify.button.cancel"));
				out.write("\" ></td>\r\n\t\t</tr>\t\r\n\t\t<tr>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t</table>\t\r\n</form>\r\n\t");
			}

			out.write("\r\n\t\r\n");
			JspRuntimeLibrary.include(request,response,"weblmpagebottom.jsp", out, false);

		}
		catch(Throwable t) {
			if (!(t instanceof SkipPageException)){
				JspWriter out = _jspx_out;
				// Clearing the buffer discards partial page output before the exception is handed
				// to the page context. SkipPageException ends the page without that handling.
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
			}
		} finally {
			// The page context is released on every path, including the early redirects.
			if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
		}
	}
}
