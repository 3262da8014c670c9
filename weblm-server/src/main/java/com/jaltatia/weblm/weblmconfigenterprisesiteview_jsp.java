package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.EnterpriseRequest;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

public final class weblmconfigenterprisesiteview_jsp extends HttpJspBase
 {

  /**
 * Session attribute used to hold the current product.
 */
static final String currentProductAttr = "weblm-current-product";

/**
 * Client id attribute
 */
static final String clientIdAttr = "weblm-client-id";

/**
 * Error page constants.
 */
static final String errorPagePath = "error.jsp";
static final String errorPageKey = "error.jsp";

/**
 * Empty string constant.
 */
static final String emptyString = "";

/**
 * Default logger.
 */
private static AppLogger log = AppLogger.getLogger("WebLMUI");
  /**
 * Locale constants
 */

static final String localeAttr = "weblm-locale";
static final String uiBundleKey = "WebLMUI";
static final String errorBundleKey = "WebLMError";
static final String uiResourceBundleKey = "WebLMUIResourceBundle";

private static final String uiBundleName = "WebLMUI";
private static final String errorBundleName = "WebLMError";
private static final String uiResourceBundleName =
    "com.jaltatia.weblm.WebLMUIResourceBundle";

private static final String sourcePagePath  = "weblmconfigenterprisesiteview.jsp";
private static final String errorPageFile = "error.jsp";

/**
 * Upward-facing arrow.
 */
private static final String arrowUpImage = "images/arrow_blue_up.gif";

/**
 * Down-ward-facing arrow.
 */
private static final String arrowDownImage = "images/arrow_blue_dn.gif";

  /**
 * Get the configuration manager.
 * @return ConfigManager
 */
ConfigManager getService() {
    return WebLMManager.getInstance();
}

/**
 * Returns the current product.
 * @param hsession Session that holds the current product.
 * @return Current product.
 */
Product getCurrentProduct(HttpSession hsession) {
    return (Product)hsession.getAttribute(currentProductAttr);
}

/**
 * Sets the current product.
 * @param product Current product.
 */
void setCurrentProduct(HttpSession hsession, Product product) {
    // Passing null removes the stored product rather than storing null.
    if (product != null) {
        hsession.setAttribute(currentProductAttr, product);
    } else {
        hsession.removeAttribute(currentProductAttr);
    }
}

/**
 * Loads a product into the session.
 * @param productName Name of product to load.
 * @return Loaded product.
 */
Product loadProduct(HttpSession hsession, String productName) {
    // If the name is not found, the current product is cleared as well.
    Product product = getService().findFeature(productName);
    setCurrentProduct(hsession, product);
    return product;
}

/**
 * Finds a matching "current product."
 *
 * @param productName Name of product to check.
 * @return Product if the product name matches the current product.
 */
Product getMatchingProduct(HttpSession hsession, String productName) {
    // Returns null when the name is null, when no product is stored, or when the stored product
    // has a different name.
    Product currentProduct = null;
    if (productName != null) {
        currentProduct = getCurrentProduct(hsession);
        if (currentProduct != null && !currentProduct.getName().equals(productName)) {
            currentProduct = null;
        }
    }
    return currentProduct;
}

/**
 * Sets the error page url.
 * @param url Error page url (can be relative or absolute).
 */
void setErrorPage(HttpSession hsession, String url) {
    hsession.setAttribute(errorPageKey, url);
}

/**
 * Gets the url to which the application redirects on error.
 * @return Error page url.
  */
String getErrorPage(HttpSession hsession) {
    return (String)hsession.getAttribute(errorPageKey);
}

/**
 * Returns the username associated with a session.
 * @param hsession
 * @return The user name, or null if not set.
 */
String getUserName(HttpSession hsession) {
    return (String)hsession.getAttribute("weblm-user");
}

/**
 * Describes the WebLMRequester for logging purposes.
 * @return Description of requester.
 */
String describeRequester(HttpServletRequest rq) {
    return (rq != null) ?
        ("Remote user: " + rq.getRemoteUser() + "[" + rq.getRemoteHost()
        + "(" + rq.getRemoteAddr() + ")] - ") : emptyString;
}

/**
 * Log a debug message
 */
void logDebug(HttpServletRequest rq, Object msg) {
    log.trace(describeRequester(rq) + msg);
}

/**
 * Log an info message
 */
void logInfo(HttpServletRequest rq, Object msg) {
    log.info(describeRequester(rq) + msg);
}

/**
 * Log a warning message
 */
void logWarn(HttpServletRequest rq, Object msg) {
    log.warn(describeRequester(rq) + msg);
}

/**
 * Log a warning message with its cause
 */
void logError(HttpServletRequest rq, Object msg, Throwable t) {
    log.warnWithCause(describeRequester(rq) + msg, t);
}

/**
 * Log an error message
 */
void logTrace(HttpServletRequest rq, Object msg) {
    log.error(describeRequester(rq) + msg);
}

/**
 * Log an error message with its cause
 */
void logWarnWithCause(HttpServletRequest rq, Object msg, Throwable t) {
    log.errorWithCause(describeRequester(rq) + msg, t);
}

/**
 * Extract and format a list of messages from a collection. This method
 * eliminates duplicates and skips messages whose code is "0".
 * @param msgs Collection of error messages.
 * @return Formatted message string.
 */
String formatErrorList(Collection msgs) {
    String retval = null;
    if (msgs != null) {
        ArrayList entMsgs = new ArrayList();
        StringBuffer txt = null;
        // The loop walks this copy rather than the caller's collection.
        Collection copy = new ArrayList(msgs);
        for (Iterator it = copy.iterator(); it.hasNext(); ) {
            String msg = (String)it.next();
            String code = ResponseDocument.parseCode(msg);
            if (code == null || !code.equals("0")) {
                if (txt == null) {
                    txt = new StringBuffer();
                }
                String eid = ResponseDocument.extractEnterpriseId(msg);
                String etxt = ResponseDocument.parseMessage(msg);
                // Messages without an enterprise id are de-duplicated by text. A message is
                // skipped when its text already appears anywhere in the output, even as part of a
                // longer line.
                if (eid == null && txt.indexOf(etxt) == -1) {
                    txt.append("<br>" + escapeHtml(etxt));
                }
                // Messages that carry an enterprise id are de-duplicated on the pair "eid:code".
                // Two messages for the same eid with code "5" give one line, while the same eid
                // with codes "5" and "7" give two. The text itself is not compared for these.
                if (eid != null && !entMsgs.contains(eid + ":" + code)) {
                    entMsgs.add(eid + ":" + code);
                    txt.append("<br>" + escapeHtml(etxt));
                }
            }
        }
        if (txt != null) {
            retval = txt.toString();
        }
    }
    return retval;
}

/**
 * Submits the requests. On success redirects to the wait page and returns
 * null, otherwise returns the response.
 * @param hsession The session.
 * @param hresponse The response.
 * @param description The request description.
 * @param rqs The request list.
 * @param nextStep The next step.
 * @return String The response, or null after redirecting.
 * @throws IOException
 */
String sendValidationResult(HttpSession hsession, HttpServletResponse hresponse,
        String description, List rqs, String nextStep) throws IOException {
    String response = getService().submitRequests(rqs);
    String code = ResponseDocument.parseCode(response);
    String retval = null;

    // Only code "0" counts as success. The wait page is told to return to nextStep with
    // requestsComplete=true, for example
    // "weblmconfigenterprisesiteview.jsp?requestsComplete=true". A null return means the redirect
    // has been sent, so the caller must write nothing more.
    if (code != null && code.equals("0")) {
        // Build redirection.
        String redirectTo = nextStep + "?requestsComplete=true";
        hsession.setAttribute("transient-nextServlet", redirectTo);
        hsession.setAttribute("transient-requestDesc", description);
        hresponse.sendRedirect("weblmrequestwait.jsp");
    } else {
        // Return message.
        retval = response;
    }
    return retval;
}

/**
 * Get client id for the WebLM GUI.
 * @param hsession
 * @return String
 */
String getClientId(HttpSession hsession) {
    // The id is obtained once per session and cached, so every request from this session shares
    // it.
    String retval = (String)hsession.getAttribute(clientIdAttr);
    if (retval == null) {
        retval = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
        hsession.setAttribute(clientIdAttr, retval);
    }
    return retval;
}

/**
 * Sets locale.
 * @param locale Locale.
 */
  void setLocale(HttpSession hsession, Locale locale) {
  // The bundles are stored under the same keys getBundle reads, so later lookups use the new
  // locale without reloading.
  hsession.setAttribute(localeAttr, locale);
  ResourceBundle bundle1 = ResourceBundle.getBundle(uiBundleName, locale);
  ResourceBundle bundle2 = ResourceBundle.getBundle(errorBundleName, locale);
  ResourceBundle bundle3 = ResourceBundle.getBundle(uiResourceBundleName, locale);
  hsession.setAttribute(uiBundleKey, bundle1);
  hsession.setAttribute(uiResourceBundleKey, bundle3);
}

/**
 * Gets locale.
 * @return Locale.
 */
  Locale getLocale(HttpSession hsession) {
  return (Locale)hsession.getAttribute(localeAttr);
}

/**
 * Get the bundle associated with the specified session.
 * @param hsession
 * @param resourceKey
 * @param bundleName
 * @return ResourceBundle
 */
ResourceBundle getBundle(HttpSession hsession, String resourceKey,
        String bundleName) {
    // Bundles are cached in the session under resourceKey. Locale changes made through setLocale
    // take effect only for bundles it stores. Any other cached bundle keeps the locale it was
    // loaded with.
    ResourceBundle retval =
        (ResourceBundle)hsession.getAttribute(resourceKey);
    if (retval == null) {
        Locale locale = getLocale(hsession);
        if (locale == null) {
            // A session with no locale set uses the JVM default locale.
            locale = Locale.getDefault();
        }
        retval = ResourceBundle.getBundle(bundleName, locale);
        if (retval != null) {
            hsession.setAttribute(resourceKey, retval);
        } else {
            throw new IllegalStateException("Unable to resolve resource bundle"
                + " named: " + bundleName);
        }
    }
    return retval;
}

/**
 * Get a resource string
 * @param hsession
 * @param key Key into the resources file.
 * @return String
 */
	String getUiString(HttpSession hsession, String key)
		throws MissingResourceException {
	ResourceBundle bundle = null;
	String retval = null;

	// Check UI Resource Bundle first
	bundle = getBundle(hsession, uiBundleKey, uiBundleName);
	try {
		if (bundle != null) {
			retval = bundle.getString(key);
			if (retval != null) {
				return retval;
			}
		}
	} catch (MissingResourceException mre) {
	}

	// Next check UI resource bundle
	bundle = getBundle(hsession, uiResourceBundleKey, uiResourceBundleName);
	if (bundle != null) {
		retval = bundle.getString(key);
		if (retval != null) {
			return retval;
		}
	}

	return null;
}

/**
 * Get a resource string
 * @param hsession
 * @param key Key into the resources file.
 * @return String
 */
String getErrorString(HttpSession hsession, String key)
        throws MissingResourceException {
    ResourceBundle bundle = null;
    String retval = null;

    // First check the error bundle
    bundle = getBundle(hsession, errorBundleKey, errorBundleName);
    try {
        if (bundle != null) {
            retval = bundle.getString(key);
            if (retval != null) {
                return retval;
            }
        }
    } catch (MissingResourceException mre) {
    }

    // Next check the UI resource bundle
    bundle = getBundle(hsession, uiResourceBundleKey, uiResourceBundleName);
    if (bundle != null) {
        retval = bundle.getString(key);
        if (retval != null) {
            return retval;
        }
    }

    return null;
}

/**
 * Get a resource string array.
 * @param hsession
 * @param key Key into the resources file.
 * @return String[]
 */
String[] getUiStringArray(HttpSession hsession, String key)
        throws MissingResourceException {
    ResourceBundle bundle =
        getBundle(hsession, uiResourceBundleKey, uiResourceBundleName);
    if (bundle != null) {
        return bundle.getStringArray(key);
    }
    return null;
}

/**
 * Get a resource object
 * @param hsession
 * @param key Key into the resources file.
 * @return Object
 */
Object getUiObject(HttpSession hsession, String key)
        throws MissingResourceException {
    ResourceBundle bundle =
        getBundle(hsession, uiResourceBundleKey, uiResourceBundleName);
    if (bundle != null) {
        return bundle.getObject(key);
    }
    return null;
}

/**
 * Format the date string according to the user's locale.
 * @return String
 */
String formatDate(HttpSession hsession, Date date) {
    String retval = emptyString;
    if (date != null) {
        try {
            // An empty string is returned for a null date. When the "weblmlocale.simpledateformat"
            // key is present, its pattern replaces the short locale format.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, getLocale(hsession));
            if (df instanceof SimpleDateFormat) {
                String fmt = getUiString(hsession, "weblmlocale.simpledateformat");
                if (fmt != null) {
                    ((SimpleDateFormat)df).applyPattern(fmt);
                }
            }
            retval = df.format(date);
        } catch (Exception ex) {
            // Any failure, including a key missing from both bundles, falls back to
            // Date.toString().
            retval = date.toString();
        }
    }
    return retval;
}

/**
 * Build the url for following a request to the error page. The request's
 * key is passed as the "sid" parameter.
 * @param rq RequestContext for initiating request (e.g., "create user")
 * @return Error page URL.
 */
String buildErrorUrl(RequestContext rq) {
    // For a request key of 42, the URL is "error.jsp?sid=42". The key is appended as is.
    StringBuffer retval = new StringBuffer(errorPagePath);
	retval.append("?sid=");
	retval.append(rq.getKey());
    return retval.toString();
}

/**
 * Encode text for output as HTML content or attribute value.
 * @param s Text to encode.
 * @return Encoded text, or null if s is null.
 */
private static String escapeHtml(String s) {
    // All five of & < > " ' are encoded, so the result can sit in element content or in an
    // attribute quoted with either mark. For example, a<"b"> becomes a&lt;&quot;b&quot;&gt;.
    if (s == null) {
        return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
        }
    }
    return sb.toString();
}

  /**
   * Lists the two included fragments as dependencies of this page.
   */
  static private java.util.Vector  dependantFiles = new Vector(2);

  static {
    dependantFiles.add("/weblmcommon.jsp");
    dependantFiles.add("/weblmlocale.jsp");
  }

  public java.util.List getDependants() {
    return dependantFiles;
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The 8192-character buffer with autoflush means the blank lines written below are still
      // unsent when the product checks run. That is what lets sendRedirect succeed after output
      // has already started.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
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
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
 // Determine if a product has been saved in the session
	Product savedProduct = getCurrentProduct(session);
	// A page reached without a current product, or with a non-enterprise one, goes to the error
	// page. Nothing else is rendered.
	if (savedProduct == null) {
		response.sendRedirect(errorPagePath);
		return;
	}

	if (!(savedProduct instanceof EnterpriseProduct)) {
		response.sendRedirect(errorPagePath);
		return;
	}

	String _wlb_title = getUiString(session, "weblmconfigenterprisesiteview.page.title");
	String _wlb_location = getUiString(session, "weblmconfigenterprisesiteview.page.location");
	// The location text is a MessageFormat pattern, with the product version as its argument.
	_wlb_location = MessageFormat.format(_wlb_location, savedProduct.getVersion());

	EnterpriseProduct product = (EnterpriseProduct) savedProduct;

	// Default Message
	String msg = null;

	// If doValidate operation has been asked, do following..
	if ( (request.getParameter("doValidate")) != null) {
		// Gather display items for the page
		EntSystemConfig systemModel = getService().getSystemFeatures(
				product.getName());

		// Get all the SIDs which has to be validated.
		String[] mids = request.getParameterValues("validatesid");

		// Each selected sid gets its own request, all submitted together below.
		Map enterpriseRequests = new HashMap(); // list of all requests
		EnterpriseRequest request1 = null; // main request
		EntSystem system = null; // local system

		// iterate over all the SIDs and construct request list
		if (mids != null) {

			for (int idx = 0; idx < mids.length; idx++) {

				boolean match = false;

				system = systemModel.getEntSystem(mids[idx]);

				// if system has not been found return no system defined
				// message back
				if (system == null) {
					msg = getUiString(session, "weblmconfigmastersys.err.cannotresolvesid");
					msg = MessageFormat.format(msg, mids[idx]);
					match = true;
					break;
				}

				// Next section handles checking out the found (filtered) product
				// and building up the request list.
				request1 = new EnterpriseRequest(getService(), (EnterpriseProduct) getService()
						.findFeature(product.getName()),
						getClientId(session), "entvalidateconnectivity");

				request1.addEnterpriseProduct(product.getName(), product.getReleaseNumber());
				request1.addEnterpriseSystem(product.getSystemId(), system);
				request1.addStandardElements();
				request1.setDescription("");


				// Add the request object to be passed to the query queue.
				enterpriseRequests.put(mids[idx], request1);

			} // for

		} // if block

		String requestDescription = getUiString(session,
			"weblmconfigmastersys.text.validconnectstatus");

		// submit the requests and come back to this page once they complete.
		msg = sendValidationResult(session, response,
				requestDescription, new ArrayList(enterpriseRequests.values()),
				"weblmconfigenterprisesiteview.jsp");

		// if an error message has been received, redisplay currennt screen
		if (msg == null) {
			// The redirect to the wait page has already been sent, so the page must stop here.
			return;
		} else {

			boolean match = false;

			// note whether the response carries a message.
			if (ResponseDocument.parseMessage(msg) != null) {
				match = true;
				msg = ResponseDocument.parseMessage(msg);
			}
			// msg is printed into the page without further escaping, so it is escaped here.
			msg = escapeHtml(msg);
		}

	}

	// This runs on the return from the wait page. Results are fetched by this session's client id,
	// because the requests complete asynchronously.
	if ( (request.getParameter("requestsComplete")) != null) {

		boolean match = false;

		// Collects the results still pending for this client id.
		Collection results = getService().getPendingResults(getClientId(session));

		// we must do the following to figure out if there is any failure
		// messages since the request is asynchronous.
		msg = formatErrorList(results);

		// note whether any error message was found.
		if (msg != null) {
			match = true;
		}

	} // post request complete display code block end

      out.write("\r\n\r\n<script type=\"text/javascript\">\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"validatesid\")\r\n\t\t    {\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"validatesid\")\r\n\t\t    {\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n    }\r\n    \r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n    \r\n\tfunction Toggle(e)\r\n    {\r\n    \tToggleChildren(e);\r\n    \t// ToggleParent(e);\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    document.systemlist.toggleAll.checked = AllChecked();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    document.systemlist.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction ToggleParent(echild)\r\n");
      out.write("\t{\r\n\t\t// only toggle parent item if it is a \"validatesidmid\" item\r\n\t\r\n\t\tvar iparent = -1;\r\n\t\tvar ilastChild = -1;\r\n\t\tvar ichild = -1;\r\n\t\t\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor(var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t\tif(ml.elements[i] == echild)\r\n\t\t\t{\r\n\t\t\t\tichild = i;\r\n\t\t\t\tiparent = i;\r\n\t\t\t\tilastChild = i;\r\n\r\n\t\t\t\t// find the parent index\r\n\t\t\t\twhile(iparent > 0)\r\n\t\t\t\t{\r\n\t\t\t\t\tiparent--;\r\n\t\t\t\t\tif(ml.elements[iparent].name == \"validatesid\") {\r\n\t\t\t\t\t\tbreak;\r\n\t\t\t\t\t}\r\n\t\t\t\t}\r\n\r\n\t\t\t\t// set the parent check mark\r\n\t\t\t\tml.elements[iparent].checked = AllChildrenChecked(iparent+1, ilastChild);\r\n\t\t\t\tbreak;\r\n\t\t\t}\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction ToggleChildren(eparent)\r\n\t{\r\n\t\tif(eparent.name != \"validatesid\")\r\n\t\t{\r\n\t\t\treturn;\r\n\t\t}\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tvar iparent = -1;\r\n\t\tvar iend = -1;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if(e == eparent)\r\n\t\t    {\r\n\t\t    \tiparent = i;\r\n\t\t    \tcontinue;\r\n\t\t    }\r\n\t\t    if(iparent != -1)\r\n\t\t    {\r\n");
      out.write("\t\t    \tiend = i;\r\n\t\t    \tbreak;\r\n\t\t    }\r\n\t\t}\r\n\t\tif(iparent != -1  &&  iend != -1)\r\n\t\t{\r\n\t\t\tfor(var c = iparent+1; c < iend; c++)\r\n\t\t\t{\r\n\t\t\t\tml.elements[c].checked = eparent.checked;\r\n\t\t\t}\r\n\t\t}\r\n\t}\r\n\r\n\tfunction AllChildrenChecked(ichild, ilastChild)\r\n\t{\r\n\t\tvar ml = document.systemlist;\r\n\t\tfor(var i = ichild ; i < ilastChild; i++)\r\n\t\t{\r\n\t\t    if (!ml.elements[i].checked)\r\n\t\t    {\r\n\t\t\t\treturn false;\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n\t}\r\n    \r\n    function AllChecked()\r\n    {\r\n\t\tml = document.systemlist;\r\n\t\tlen = ml.elements.length;\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"validatesid\")\r\n\t\t    {\r\n\t\t    \tif(!ml.elements[i].checked)\r\n\t\t    \t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n\r\n\t// Function to validate if user has clicked atlease one check box before submitting\r\n\tfunction validateForm()\r\n\t{\r\n\t\tfrm = document.systemlist;\r\n\t\tlen = frm.elements.length;\r\n\t\toneChecked = false;\r\n\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (frm.elements[i].name == \"validatesid\")\r\n");
      out.write("\t\t    {\r\n\t\t    \tif(frm.elements[i].checked)\r\n\t\t    \t{\r\n\t\t\t\t\toneChecked = true;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\tif(oneChecked == false)\r\n\t\t{\r\n\t\t\talert(\"Please select atleast one system before hitting \\\"Validate Connectivity\\\" button.\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\treturn true;\r\n\t\t}\r\n\t}\r\n\r\n    function myvoid()\r\n    {\r\n    \t// Purposely a do nothing function.\r\n    }\r\n</script>\r\n\r\n\r\n");
      // Title and location are passed to the page header as URL-encoded parameters. String.valueOf
      // turns a missing string into the text "null".
      JspRuntimeLibrary.include(request, response, new StringBuffer("weblmpagetop.jsp").append("weblmpagetop.jsp".indexOf('?')>0? '&': '?').append(JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode(String.valueOf(_wlb_title), request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode(String.valueOf(_wlb_location), request.getCharacterEncoding())).toString(), out, false);
      out.write("\r\n\r\n");
 // Gather display items for the page
	Collection entSystems = getService().getSystemFeatures(savedProduct.getName()).getEntSystems();
	if (msg != null) {
      out.write("\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
      out.print(msg);
      out.write("</td>\r\n\t</tr>\r\n</table>\r\n");
	}
      out.write("\r\n\r\n<!-- Display:\tNote: Click \"Validate Connectivity\" button to execute query -->\r\n");
 if (entSystems.size() > 1) {
      out.write("\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.infoMsg.clickSubmitToExecuteQuery"));
      out.write("</td>\r\n\t</tr>\r\n</table>\r\n");
 }
      out.write("\r\n\r\n<!-- No systems defined message -->\r\n<table>\r\n\t<tr>\r\n\t\t<td width=\"512\" class=\"blacktext\">\r\n\t\t");
 // A system count of exactly one is shown as the no-systems message. The table and the validate
 // buttons appear only when there are more than one.
 if (entSystems.size() == 1) { 
      out.write("\r\n\t\t\t");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.infoMsg.nosystemsdefined"));
      out.write("\r\n\t\t\t");
 } 
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n<form name=\"systemlist\" method=\"post\">\r\n\t<!-- check all/clear all table -->\r\n\t<table>\r\n\t\t<tr>\r\n\t\t\t");
 if (entSystems.size() > 1) { 
      out.write("\r\n\t\t\t<td width=\"218\">&nbsp;</td>\t\r\n\t\t\t<td align=\"right\" class=\"linkcl\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.link.checkall"));
      out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.link.clearall"));
      out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td>\r\n\t\t\t\t<input type=\"submit\" name=\"doValidate\" value=\"");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.button.validateconnect"));
      out.write("\" onClick=\"return validateForm()\">\r\n\t\t\t</td>\r\n\t\t\t");
 } 
      out.write("\r\n\t\t</tr>\t\r\n\t\t<tr></tr>\r\n\t</table>\r\n\r\n\t");
 if (entSystems.size() > 1) { 
      out.write("\r\n\t<!-- background table (outlines and cell borders) -->\r\n\t<table width=\"549\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\r\n\t\t\t\t<!-- main table -->\r\n\t\t\t\t<table width=\"560\" border=\"0\" cellspacing=\"1\" cellpadding=\"3\">\r\n\r\n\t\t\t\t\t<!-- table header -->\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.colhead.name"));
      out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.colhead.ipaddr"));
      out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.colhead.lastcontacted"));
      out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.colhead.status"));
      out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"center\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t\r\n\t\t\t\t\t<!-- data begins here -->\r\n\t\t\t\t\t");
 String conStatus = null; String conStatus2 = null; Map errMsgs = null;
			// Entries with sid "0" are never listed or offered for validation.
			for (Iterator ifc = entSystems.iterator(); ifc.hasNext();) { EntSystem entSystem = (EntSystem)ifc.next(); if (entSystem.getSid().equalsIgnoreCase("0")) continue; 
      out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t");
      // getSystemName() and getIpAddress() must not return null. An empty value prints as an empty
      // cell.
      out.print( entSystem.getSystemName().length() ==0 ? "" : escapeHtml(entSystem.getSystemName()));
      out.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
      out.print( entSystem.getIpAddress().length() ==0 ? "" : escapeHtml(entSystem.getIpAddress()));
      out.write("</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");

				String lastTry = "";
				String lastSuccess = "";

				// The last-contacted time is printed only when one is recorded.
				if(entSystem.getConnectivityStatus().getLastContacted() != null) {
					lastTry = formatDate(session, entSystem.getConnectivityStatus().getLastContacted());
					out.print(lastTry);
				}

				String status = entSystem.getConnectivityStatus().getStatus();
				// The last-success time is shown only for a "failed" status and only when one is
				// recorded. The comparison ignores case.
				if(status.equalsIgnoreCase("failed")) {
					if(entSystem.getConnectivityStatus().getLastSuccess() != null) {
						out.print("<br><br><br>");
						out.print("<i>"+formatDate(session, entSystem.getConnectivityStatus().getLastSuccess())+"</i>");
						lastSuccess= "<br><br><br><i>Last Success</i>";
					}
				 }
			 
      out.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");

					String detail = "";
					if (status.equalsIgnoreCase("failed")) {
						detail = entSystem.getConnectivityStatus().getErrorDetail();
						if(detail == null) 
							detail = "";
						// The detail ends up inside a single-quoted alert() argument within an
						// HTML attribute. The browser decodes entities such as &#39; back into
						// quotes before the script runs, so escapeHtml alone cannot keep the text
						// inside the string. Single quotes, double quotes and backslashes are
						// therefore removed, and CR/LF become spaces, before escaping. For
						// example, "can't reach\nhost" becomes "cant reach host".
						detail = detail.replaceAll( "'" , "");
						// keep the text inside the quoted alert() argument
						detail = detail.replaceAll("[\"\\\\]", "").replaceAll("[\\r\\n]", " ");
					 
      out.write("\r\n\t\t\t\t\t\t\t\t<a href=\"javascript:myvoid()\" onMouseOver=\"alert('");
      out.print(escapeHtml(detail));
      out.write("')\">\r\n\t\t\t\t\t\t\t\t<span id=\"style1\">");
      out.print(escapeHtml(status));
      out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
      out.print(lastSuccess);
      out.write("\r\n\t\t\t\t\t\t\t\t");
 } else {
      out.write("\r\n\t\t\t\t\t\t\t\t");
      out.print(escapeHtml(status));
      out.write("\r\n\t\t\t\t\t\t\t\t");
 }
      out.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"><input type=\"checkbox\" name=\"validatesid\" onclick=\"Toggle(this)\" value=\"");
      out.print(escapeHtml(entSystem.getSid()));
      out.write("\"></td>\r\n\t\t\t\t\t\t</tr>    \r\n\t\t\t\t\t\t");
 } 
      out.write("\r\n\t\t\t\t</table>\r\n\t\t\t\t<!-- end main table -->\r\n\t\t\t\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\t");
 } 
      out.write("\r\n\t<!-- end background table -->\r\n\r\n\t<!-- check all/clear all table -->\r\n\t<table>\r\n\t\t<tr></tr>\r\n\t\t<tr>\r\n\t\t\t");
 if (entSystems.size() > 1) { 
      out.write("\r\n\t\t\t<td width=\"218\">&nbsp;</td>\t\r\n\t\t\t<td align=\"right\" class=\"linkcl\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.link.checkall"));
      out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.link.clearall"));
      out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td>\r\n\t\t\t\t<input type=\"submit\" name=\"doValidate\" value=\"");
      out.print(getUiString(session, "weblmconfigenterprisesiteview.button.validateconnect"));
      out.write("\" onClick=\"return validateForm()\">\r\n\t\t\t</td>\r\n\t\t\t");
 } 
      out.write("\r\n\t\t</tr>\t\r\n\t</table>\r\n\t\r\n</form>\r\n\r\n<!-- end form -->\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page without error handling. Any other throwable discards the
      // buffered partial output before the error page is produced.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released on every path, including the early returns after a redirect.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
