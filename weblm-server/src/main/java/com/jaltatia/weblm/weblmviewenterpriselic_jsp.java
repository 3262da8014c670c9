/*
 * Renders the license page for one enterprise product, as either a feature view or a system view
 * picked by the "view" request parameter. _jspService reads the "product" parameter and loads that
 * product through the license service into the session as the current product. If the product is
 * missing or not an EnterpriseProduct, it stores a localized message and redirects to the error
 * page. Otherwise it builds localized title, location and install-time text, passes them to the
 * page-top include, and prints a link to the other view above and below the chosen view fragment.
 * Session attributes hold state shared with other pages: current product, client id, locale,
 * resource bundles and the error message.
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

public final class weblmviewenterpriselic_jsp extends HttpJspBase
 {

  static final String currentProductKey = "weblm-current-product";
  static final String clientIdKey = "weblm-client-id";
  /**
   * Used as the session attribute name that holds the error message text, while errorPagePath is
   * the page the browser is redirected to.
   */
  static final String errorPageKey = "error.jsp";
  static final String errorPagePath = "error.jsp";
  static final String emptyText = "";
  private static AppLogger logger = AppLogger.getLogger("WebLMUI");

  // locale stuff
  static final String localeKey = "weblm-locale";
  static final String uiBundleName = "WebLMUI";
  static final String errorBundleName = "WebLMError";
  static final String uiResourceBundleKey = "WebLMUIResourceBundle";
  /**
   * Each base name equals the session key used to cache its bundle, so getResourceBundle stores a
   * bundle under its own name.
   */
  private static final String uiBundleBaseName = uiBundleName;
  private static final String errorBundleBaseName = errorBundleName;
  private static final String uiResourceBundleClass = 
    "com.jaltatia.weblm.WebLMUIResourceBundle";

  // page specific vars and methods
  private static final String pageName = "weblmviewenterpriselic.jsp";
  /**
   * Fragment pages returned by getDependants; the static block below fills it once per class load.
   */
  private static Vector dependants = new Vector(2);

  static
  {
    dependants.add("/weblmcommon.jsp");
    dependants.add("/weblmlocale.jsp");
  }

  ConfigManager getLicenseService() {
    return WebLMManager.getInstance();
  }

  /**
   * Returns null when no product has been stored in this session.
   */
  Product getCurrentProduct(HttpSession session) {
    return (Product) session.getAttribute(currentProductKey);
  }

  /**
   * A null product removes the attribute rather than storing null, so an earlier product does not
   * remain current.
   */
  void setCurrentProduct(HttpSession session, Product product) {
    if (product != null) {
      session.setAttribute(currentProductKey, product);
    } else {
      session.removeAttribute(currentProductKey);
    }
  }

  /**
   * Always overwrites the session's current product, so a failed lookup clears it as well as
   * returning null.
   */
  Product loadProduct(HttpSession session, String name) {
    Product product = getLicenseService().findFeature(name);
    setCurrentProduct(session, product);
    return product;
  }

  /**
   * Returns the session product only when its name matches; for example, if the session holds "A"
   * and name is "B", the result is null, and a null name always gives null.
   */
  Product findCurrentProduct(HttpSession session, String name) {
    Product product = null;
    if (name != null) {
      product = getCurrentProduct(session);
      if (product != null && !product.getName().equals(name)) {
        product = null;
      }
    }
    return product;
  }

  void setErrorMessage(HttpSession session, String message) {
    session.setAttribute(errorPageKey, message);
  }

  String getErrorMessage(HttpSession session) {
    return (String) session.getAttribute(errorPageKey);
  }

  String getCurrentUser(HttpSession session) {
    return (String) session.getAttribute("weblm-user");
  }

  /**
   * Builds a log prefix of the form "Remote user: <user>[<host>(<addr>)] - ", or an empty prefix
   * when there is no request.
   */
  String describeRequest(HttpServletRequest request) {
    if (request != null) {
      return "Remote user: " + request.getRemoteUser() + "[" +
        request.getRemoteHost() + "(" + request.getRemoteAddr() + ")]" +
        " - ";
    }
    return emptyText;
  }

  /**
   * The logging helpers below all prepend describeRequest; note the actual levels: logError logs
   * at warn with a cause, logFatal at error, and logWarningWithCause at error with a cause.
   */
  void logDebug(HttpServletRequest request, Object message) {
    logger.trace(describeRequest(request) + message);
  }

  void logInfo(HttpServletRequest request, Object message) {
    logger.info(describeRequest(request) + message);
  }

  void logWarning(HttpServletRequest request, Object message) {
    logger.warn(describeRequest(request) + message);
  }

  void logError(HttpServletRequest request, Object message, Throwable t) {
    logger.warnWithCause(describeRequest(request) + message, t);
  }

  void logFatal(HttpServletRequest request, Object message) {
    logger.error(describeRequest(request) + message);
  }

  void logWarningWithCause(HttpServletRequest request, Object message,
			   Throwable t) {
    logger.errorWithCause(describeRequest(request) + message, t);
  }

  /**
   * Builds an HTML summary with "<br>" before each kept message. Entries whose parsed code is "0"
   * are skipped. Messages without an enterprise id are kept only if their text is not already in
   * the buffer. Messages with an enterprise id are kept once per enterprise-and-code pair, so two
   * entries for enterprise E with code 5 add only the first message. Every entry must be a String
   * or the cast fails.
   */
  String buildErrorSummary(Collection errors) {
    if (errors != null) {
    List regEnts = new ArrayList();
	errors = new ArrayList(errors);
	Iterator eIter = errors.iterator();
	StringBuffer errSum = null;
	while (eIter.hasNext()) {
	  String error = (String) eIter.next();
	  String code = ResponseDocument.parseCode(error);
	  if (code != null && code.equals("0")) {
	    // ignore success messages
	    continue;
	  }
	  // The buffer is created on the first non-success entry, so a null result means there were no
	  // errors, not an empty summary.
	  if (errSum == null) {
	    errSum = new StringBuffer();
	  }
	  // get an id of an enterprise
	  String enterprise = ResponseDocument.extractEnterpriseId(error);
	  String message = ResponseDocument.parseMessage(error);
	  // the message is not enterprise specific
	  if(enterprise == null && errSum.indexOf(message) == -1) 
	  {
		  errSum.append("<br>" + message);
	  } 
	  // enterprise specific message
	  if( enterprise != null && 
		  !regEnts.contains(enterprise + ":" + code)) 
	  {
		  regEnts.add(enterprise + ":" + code);
		  errSum.append("<br>" + message);
	  }
	}

    // Null here means every entry carried code "0".
    return errSum != null ? errSum.toString() : null;
   }
    // A null collection also yields null.
    return null;

  }

  /**
     return null if request(s) pending, error message otherwise
  */
  String loadRequestsOrRedirect(HttpSession session, 
				HttpServletResponse response, 
				String requestDesc, List requests,
				String nextPage) throws IOException {
    
    // All requests go in one call, and the code is parsed from the combined response string.
    String requestResponses = getLicenseService().submitRequests(requests);
    String code = ResponseDocument.parseCode(requestResponses);
    // On code "0", the next page (with requestsComplete=true) and the description are stored as
    // transient session attributes and the browser is sent to the wait page. A caller that gets
    // null has already committed a redirect and must not write more output.
    if (code != null && code.equals("0")) {
      session.setAttribute("transient-nextServlet", 
       nextPage+"?requestsComplete=true");
      session.setAttribute("transient-requestDesc", requestDesc);
      response.sendRedirect("weblmrequestwait.jsp");
      return null;
    } else {
      // Any other code, or an unparseable response, returns the raw response for the caller to
      // inspect.
      return requestResponses;
    }
    
    
  }

  /**
   * The id is fetched from the license manager only on the first call in a session and then reused
   * from the session.
   */
  String getClientId(HttpSession session) {
    String id = (String) session.getAttribute(clientIdKey);
    if (id == null) {
      id = WebLMManager.getInstance().
	getRequestStatus("WebLM JSP GUI");
      session.setAttribute(clientIdKey, id);
    }
    return id;
  }

  /**
   * Loads bundles for the new locale and writes them under the same keys getResourceBundle reads,
   * so later string lookups use this locale instead of bundles cached earlier.
   * ResourceBundle.getBundle throws MissingResourceException if a bundle cannot be found.
   */
  void setLocale(HttpSession session, Locale locale) {
    session.setAttribute(localeKey, locale);
    // load resource bundles
    ResourceBundle uiBundle = 
      ResourceBundle.getBundle(uiBundleName, locale);
    ResourceBundle errorBundle = 
      ResourceBundle.getBundle(errorBundleName, locale);
    ResourceBundle uiResourceBundle = 
      ResourceBundle.getBundle(uiResourceBundleClass, locale);
    session.setAttribute(uiBundleName, uiBundle);
    session.setAttribute(uiResourceBundleKey, uiResourceBundle);
  }

  Locale getLocale(HttpSession session) {
    return (Locale) session.getAttribute(localeKey);
  }

  /**
   * Session-scoped cache: a bundle is loaded only when absent, using the session locale or the JVM
   * default locale if none is set, and then stored under bundleName.
   */
  ResourceBundle getResourceBundle(HttpSession session, String bundleName,
				   String bundleBaseName) {
    ResourceBundle bundle = 
      (ResourceBundle) session.getAttribute(bundleName);
    if (bundle == null) {
      Locale locale = getLocale(session);
      if (locale == null) {
	locale = Locale.getDefault();
      }
      bundle = ResourceBundle.getBundle(bundleBaseName, locale);
      if (bundle != null) {
	session.setAttribute(bundleName, bundle);
      } else {
      	throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleBaseName);
      }
    }
    return bundle;
  }

  /**
   * Looks up the key first in the WebLMUI bundle, ignoring a missing key there, and then in the
   * class-based bundle. For example, a key absent from WebLMUI but present in the class bundle
   * returns the class bundle's value. A key missing from both throws MissingResourceException from
   * the second lookup.
   */
  String getUiString(HttpSession session, String key) 
    throws MissingResourceException {
    String string = null;
    ResourceBundle bundle = 
      getResourceBundle(session, uiBundleName, uiBundleBaseName);
    try {
      if (bundle != null) {
	string = bundle.getString(key);
	if (string != null) 
	  return string;
      }
    } catch (MissingResourceException ex) {}

    bundle = 
      getResourceBundle(session, uiResourceBundleKey, 
			uiResourceBundleClass);
    if (bundle != null) {
      string = bundle.getString(key);
      if (string != null) 
	return string;
    }
    return null;
  }

  /**
   * Same two-step lookup as getUiString, but tries the WebLMError bundle before the class-based UI
   * bundle.
   */
  String getErrorString(HttpSession session, String key) 
    throws MissingResourceException {
    String string = null;
    ResourceBundle bundle = 
      getResourceBundle(session, errorBundleName, errorBundleBaseName);
    try {
      if (bundle != null) {
	string = bundle.getString(key);
	if (string != null) 
	  return string;
      }
    } catch (MissingResourceException ex) {}
    bundle = 
      getResourceBundle(session, uiResourceBundleKey, 
			uiResourceBundleClass);
    if (bundle != null) {
      string = bundle.getString(key);
      if (string != null) 
	return string;
    }
    return null;
  }

  /**
   * Arrays are read only from the class-based bundle, and a missing key throws
   * MissingResourceException.
   */
  String[] getUiStringArray(HttpSession session, String key) 
    throws MissingResourceException {
    String[] strings = null;
    ResourceBundle bundle = 
      getResourceBundle(session, uiResourceBundleKey,
			uiResourceBundleClass);
    if (bundle != null) {
      strings = bundle.getStringArray(key);
    }
    return strings;
  }

  /**
   * Like getUiStringArray, reads only the class-based bundle and throws on a missing key.
   */
  Object getUiObject(HttpSession session, String key) 
    throws MissingResourceException {
    Object obj = null;
    ResourceBundle bundle = 
      getResourceBundle(session, uiResourceBundleKey,
			uiResourceBundleClass);
    if (bundle != null) {
      obj = bundle.getObject(key);
    }
    return obj;
  }

  /**
   * Returns an empty string for a null date. Otherwise it uses the short date-time style for the
   * session locale, replaced by the localized pattern when the format is a SimpleDateFormat.
   */
  String formatDate(HttpSession session, Date date) {
    if (date == null) {
      return emptyText;
    }
    String dateStr = null;
    try {
      DateFormat format = 
	DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
				       getLocale(session));
      // The pattern override applies only to SimpleDateFormat, since applyPattern exists only
      // there.
      if (format instanceof SimpleDateFormat) {
	String formatStr = 
	  getUiString(session, "weblmlocale.simpledateformat");
	if (formatStr != null) {
	  ((SimpleDateFormat)format).applyPattern(formatStr);
	}
      }
      dateStr = format.format(date);
    } catch (Exception ex) {
      dateStr = date.toString();
    }
    return dateStr;
  }

  /**
   * Builds an anchor back to this page for the given product. systemView adds "&view=system" and
   * picks the local-view label; otherwise no view parameter is added and the feature-view label is
   * used. For example, buildProductLink(s, "X", true) gives href
   * "weblmviewenterpriselic.jsp?product=X&view=system".
   */
  private String buildProductLink(HttpSession session,
				  String productName, boolean systemView) {
    StringBuffer link = new StringBuffer();
    link.append("<a href=\"");
    link.append(pageName);
    link.append("?product=");
    link.append(escapeAttribute(productName));
    if (systemView) {
      link.append("&view=system");
    }
    link.append("\">");
    if (systemView) {
      link.append(getUiString(session,
			      "weblmviewenterpriselic.link.localweblmview"));
    } else {
      link.append(getUiString(session,
			      "weblmviewenterpriselic.link.featureview"));
    }
    link.append("</a>");
    return link.toString();
  }

  /**
   * Replaces the five HTML-special characters with entities, so a"b becomes a&quot;b; null becomes
   * the empty string.
   */
  private static String escapeAttribute(String value) {
    if (value == null) {
      return emptyText;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Returns the shared static list itself.
   */
  public List getDependants() {
    return dependants;
  }

  /**
   * Request entry point for the page: validates the product, then writes the header include, the
   * view fragment between two view-switch links, and the footer include.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory factory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext context = null;
    ServletConfig config = null;

    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      factory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Requests a session, an 8192-byte output buffer and autoflush for this page.
      pageContext = factory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      context = pageContext.getServletContext();
      config  = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      // These writes emit only line breaks from the page template.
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
      out.write("\r\n\r\n\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");

  String productName = request.getParameter("product");
  // The session's current product is updated before validation, so a redirect on the error path
  // leaves no current product, or leaves a non-enterprise one.
  Product product = loadProduct(session, productName);
  if (product == null) {
    // The product name fills placeholder {0} of the localized message, and the message reaches the
    // error page through the session.
    setErrorMessage(session, MessageFormat.format(
       getUiString(session, "weblmviewenterpriselic.err.invalidproduct"),
       productName));
    // Returning right after sendRedirect keeps the rest of the page from being written into a
    // redirected response.
    response.sendRedirect(errorPagePath);
    return;
  } else if (!(product instanceof EnterpriseProduct)) {
    setErrorMessage(session, MessageFormat.format(
       getUiString(session, "weblmviewenterpriselic.err.notenterpriseproduct"),
       productName));
    response.sendRedirect(errorPagePath);
    return;
  }

  String view = request.getParameter("view");

  // Only the exact value "system" selects the system view; a missing or different value gives the
  // feature view.
  boolean systemView = (view != null) && view.equals("system");


  // Detailed and normal UI use different location and title text.
  String locationText;
  String titleText;
  if (systemView) {
    // The product version fills placeholder {0} of both the location and title patterns.
    locationText = MessageFormat.format(getUiString(session,
				   "weblmenterpriseviewsystem.page.location"),
              product.getVersion());
    titleText = MessageFormat.format(getUiString(session,
				    "weblmenterpriseviewsystem.page.title"),
          product.getVersion());
  } else {
    locationText = MessageFormat.format(getUiString(session,
                    "weblmenterpriseviewfeature.page.location"),
            product.getVersion());
    titleText = MessageFormat.format(getUiString(session,
                    "weblmenterpriseviewfeature.page.title"),
            product.getVersion());
  }
  String imageName = getUiString(session,
            "weblmviewenterpriselic.page.imagename");
  String imageDesc = getUiString(session,
            "weblmviewenterpriselic.page.imagedesc");


      out.write("\r\n\r\n");
      // The four texts are passed to the page-top include as URL-encoded query parameters using
      // the request's character encoding; String.valueOf turns a null text into "null".
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + ("weblmpagetop.jsp".indexOf('?')>0? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding()) + "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(titleText), request.getCharacterEncoding()) + "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding()) + "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(locationText), request.getCharacterEncoding()) + "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("image-name", request.getCharacterEncoding()) + "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(imageName), request.getCharacterEncoding()) + "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("image-desc", request.getCharacterEncoding()) + "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(imageDesc), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n");

  // Uses the session locale so numbers and dates in the install-time text follow the user's
  // locale.
  MessageFormat installFmt = new MessageFormat(getUiString(session,
  		  "weblmviewenterpriselic.text.installtime"),
  		  getLocale(session));
  // getLastModified is read as milliseconds since the epoch and fills placeholder {0}.
  String installTimeMsg = installFmt.format(new Object[] {new Date(product.getLastModified())});


      out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"550\">\r\n  \t<tr>\r\n    \t<td>\r\n    \t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"550\">\r\n      \t\t<tr> \r\n\t\t\t\t<td class=\"bread\">");
      out.print(installTimeMsg);
      out.write("</td>\r\n\t       \t</tr>\t\r\n\t\t</table>\t\r\n    \t</td>\r\n  \t</tr>\r\n</table>\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"550\">\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">\r\n\t\t\t");
      // Passing !systemView makes the link point to the view that is not currently shown.
      out.print(buildProductLink(session, productName, !systemView));
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t");
      // The view flag picks which fragment renders the license body.
      if (systemView) {
      out.write("\r\n\t\t\t\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "weblmenterpriseviewsystem.jsp", out, false);
      out.write("\r\n\t\t\t\t");
      } else {
      out.write("\r\n\t\t\t\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "weblmenterpriseviewfeature.jsp", out, false);
      out.write("\r\n\t\t\t\t");
      }
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">\r\n\t\t\t");
      out.print(buildProductLink(session, productName, !systemView));
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n</table>\r\n\t\t\r\n");
      // The footer include closes the layout opened by the page-top include.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
      // SkipPageException ends the page without error handling; any other throwable clears
      // buffered output before the page context handles it.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Releases the page context on every path, including early returns after redirects.
      if (factory != null) factory.releasePageContext(_jspx_page_context);
    }
  }
}
