/*
 * Renders a read-only HTML table of the licensed features of the enterprise product stored in the
 * user's session, showing each feature's description, name, optional host ID and version, licensed
 * value and currently available count. The page handler reads the current product from the session
 * and looks up all column headings and fixed text through session-cached, locale-specific resource
 * bundles. The other helpers cover product selection, error-message assembly, request submission
 * with a redirect to a wait page, client IDs, request-prefixed logging and date formatting. They
 * share state only through `HttpSession` attributes, so the session must already hold the product
 * and, ideally, a locale before the page is rendered.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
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

/**
 * The container calls `_jspService` once per request; every other method is a helper whose only
 * shared state is the session passed to it.
 */
public final class weblmenterpriseviewfeature_jsp extends HttpJspBase
 {

    
  /**
   * Session attribute names for the selected `Product` and the cached client ID.
   */
  static final String CURRENT_PRODUCT_KEY  = "weblm-current-product";      
  static final String CLIENT_ID_KEY  = "weblm-client-id";      

  static final String ERROR_PAGE  = "error.jsp";
  /**
   * The same string serves as the session key under which `setErrorPage` stores the error page
   * name.
   */
  static final String ERROR_PAGE_KEY = "error.jsp"; 
  static final String EMPTY_STRING = "";      

  /**
   * One logger shared by all requests; every log helper below prefixes its message with the
   * requesting client.
   */
  private static AppLogger LOG = AppLogger.getLogger("WebLMUI");
   
  static final String LOCALE_KEY   = "weblm-locale";      
  static final String UI_BUNDLE_NAME     = "WebLMUI";
  static final String ERROR_BUNDLE_NAME  = "WebLMError";
  static final String UI_RESOURCE_BUNDLE_KEY  = "WebLMUIResourceBundle";
  
  private static final String UI_BUNDLE = "WebLMUI";
  private static final String ERROR_BUNDLE = "WebLMError";
  private static final String UI_RESOURCE_BUNDLE_NAME = "com.jaltatia.weblm.WebLMUIResourceBundle"; 

  
  /**
   * Column widths in pixels; the outer and inner tables use their sum, 425 + 50 + 50 = 525.
   */
  private static final int FEATURE_COL_WIDTH = 425;
  private static final int LICENSED_COL_WIDTH = 50;
  private static final int AVAILABLE_COL_WIDTH = 50;
  private static final int TABLE_WIDTH = FEATURE_COL_WIDTH+LICENSED_COL_WIDTH+AVAILABLE_COL_WIDTH;
  
  /**
   * Page paths returned by `getDependants`; filled once when the class loads.
   */
  private static java.util.Vector DEPENDANTS;
  
  static {
    DEPENDANTS = new Vector(2);
    DEPENDANTS.add("/weblmcommon.jsp");
    DEPENDANTS.add("/weblmlocale.jsp");
  }
    

  ConfigManager configManager() {
    return WebLMManager.getInstance();
  }

  Product getCurrentProduct(HttpSession session) {
    return(
      (Product) session.getAttribute(CURRENT_PRODUCT_KEY));
  }

  /**
   * A null product clears the attribute rather than storing null, so `getCurrentProduct` then
   * returns null.
   */
  void setCurrentProduct(HttpSession session, Product product) {
    if (product != null) 
      session.setAttribute(CURRENT_PRODUCT_KEY, product);
    else
      session.removeAttribute(CURRENT_PRODUCT_KEY);
  }

  /**
   * An unknown name yields null from the manager, which also clears any previously selected
   * product.
   */
  Product selectProduct(HttpSession session, String productName) {
    Product product = configManager().getProduct(productName);
    setCurrentProduct(session, product);
    return(product);
  }

  
  /**
   * Returns the session product only when its name equals `productName`. For example, with "A"
   * stored, asking for "B" gives null, and a null name always gives null.
   */
  Product findCurrentProduct(HttpSession session, String productName) {
    Product product = null;
    if (productName != null) {
      product = getCurrentProduct(session);
      if (product != null && !product.getName().equals(productName))
        product = null;
    }
    return(product);
  }

  void setErrorPage(HttpSession session, String errorPage) {
    session.setAttribute(ERROR_PAGE_KEY, errorPage);             
  }

  String getErrorPage(HttpSession session) {
    return((String) session.getAttribute(ERROR_PAGE_KEY));             
  }

  String getUser(HttpSession session) {
    return((String) session.getAttribute("weblm-user"));
  }

  
  /**
   * Builds a log prefix such as "Remote user: u[h(a)] - "; a null request yields an empty prefix,
   * so log calls still work outside a request.
   */
  String describeRequest(HttpServletRequest request) {
    StringBuffer buffer;

    if (request !=  null) {
      buffer = new StringBuffer();
      buffer.append("Remote user: ");
      buffer.append(request.getRemoteUser());
      buffer.append("[");
      buffer.append(request.getRemoteHost());
      buffer.append("(");
      buffer.append(request.getRemoteAddr());
      buffer.append(")] - ");
      return(buffer.toString());
    } else {
      return(EMPTY_STRING);
    }
  }

  
  /**
   * All six log helpers concatenate the request prefix with `obj`'s string form before handing it
   * to the shared logger.
   */
  void logTrace(HttpServletRequest request, Object obj) {
    LOG.trace(describeRequest(request) + obj);
  }

  
  void logInfo(HttpServletRequest request, Object obj) {
    LOG.info(describeRequest(request) + obj);
  }

  
  void logWarn(HttpServletRequest request, Object obj) {
    LOG.warn(describeRequest(request) + obj);
  }

  void logWarnWithCause(HttpServletRequest request, Object obj, 
                        Throwable cause) {
    LOG.warnWithCause(describeRequest(request) + obj, cause);
  }

  
  void logError(HttpServletRequest request, Object obj) {
    LOG.error(describeRequest(request) + obj);
  }

  void logErrorWithCause(HttpServletRequest request, Object obj, Throwable cause) {
    LOG.errorWithCause(describeRequest(request) + obj, cause);
  }

    
  /**
   * Turns raw response documents into one HTML string of messages, each preceded by "<br>". Code
   * "0" responses are skipped. It returns null when the input is null or every response has code
   * "0".
   */
  String buildErrorMessages(Collection responseCodes) {
    StringBuffer allErrorMessages = null;
    Collection parseResponses = null;
    String errorMessage= null;
    String hostID = null;
    String responseCode;
    List code = new ArrayList(); 
    if (responseCodes == null) {
      return(null);
    }

    
    // Iterates over a copy, so the caller's collection is only read.
    parseResponses = new ArrayList(responseCodes);

    for (Iterator i = parseResponses.iterator(); i.hasNext(); ) {
      String response = (String) i.next();
      responseCode = ResponseDocument.parseCode(response);
      if ((responseCode != null) && (responseCode.equals("0"))) {
        // code "0" carries no error message
        continue;
      }

      if (allErrorMessages == null) {
        allErrorMessages = new StringBuffer();  
      }

      hostID = ResponseDocument.extractEnterpriseId(response);
      errorMessage = ResponseDocument.parseMessage(response);

      // Messages without a host ID are de-duplicated by text: a message already contained anywhere
      // in the buffer is not appended again.
      if((hostID == null ) && (allErrorMessages.indexOf(errorMessage) == -1)){ 
          allErrorMessages.append("<br>").append(errorMessage);  
      }
      // Messages with a host ID are de-duplicated by host and code instead. For example, two
      // responses from host H with code 5 add one line, while H with code 6 adds another, even if
      // the texts match.
      if( hostID != null && !code.contains(hostID + ":" + responseCode)){
          code.add(hostID + ":" + responseCode);
          allErrorMessages.append("<br>").append(errorMessage); 
      }

    }
    return((allErrorMessages != null) ?  allErrorMessages.toString() : 
        null);
  }

  /**
   * Submits all requests in one call. On failure it returns the raw result document for the caller
   * to report. On success it redirects to the wait page and returns null, so a caller must write
   * nothing further after a null return.
   */
  String handleRequests(HttpSession session, 
                          HttpServletResponse response, 
                          String reqDesc, 
                          List requests, 
                          String nextServlet) throws IOException {

    String result;
    String responseCode;

    result = configManager().submitRequests(requests);
    responseCode = ResponseDocument.parseCode(result);
    // A missing or non-"0" code counts as failure.
    if ((responseCode == null) || (!responseCode.equals("0"))) {
      return(result);
    }
    // The wait page reads these transient attributes; a `nextServlet` of "x.jsp" becomes
    // "x.jsp?requestsComplete=true".
    session.setAttribute("transient-nextServlet", 
                         nextServlet + "?requestsComplete=true");

    session.setAttribute("transient-requestDesc", reqDesc);
    response.sendRedirect("weblmrequestwait.jsp");
    return(null);
  }

  
  /**
   * Obtains an ID from the manager on the first call in a session and caches it, so later calls in
   * the same session return the same value.
   */
  String getClientId(HttpSession session) {
    String clientId;

    clientId = (String) session.getAttribute(CLIENT_ID_KEY);

    if (clientId == null) {
      clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");

      session.setAttribute(CLIENT_ID_KEY, clientId);             
    }
    return(clientId);
  }

  
  /**
   * Stores the locale and replaces the cached UI bundles under the same keys `getBundle` reads.
   * Later lookups therefore use the new locale without re-resolving.
   */
  void setLocale(HttpSession session, Locale locale) {
    session.setAttribute(LOCALE_KEY, locale);
    
    ResourceBundle uiBundle = ResourceBundle.getBundle(UI_BUNDLE, locale);
    ResourceBundle errorBundle = ResourceBundle.getBundle(ERROR_BUNDLE, locale);
    ResourceBundle uiResourceBundle = ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_NAME, locale);

    session.setAttribute(UI_BUNDLE, uiBundle);
    session.setAttribute(UI_RESOURCE_BUNDLE_KEY, uiResourceBundle);
  }

  
  Locale getLocale(HttpSession session) {
    return((Locale) session.getAttribute(LOCALE_KEY));
  }

  
  /**
   * Session-level bundle cache: on a miss it resolves `bundleName` for the session locale, or the
   * JVM default locale when none is set, and stores the result under `key`.
   */
  ResourceBundle getBundle(HttpSession session, String key, 
                           String bundleName) {
    Locale locale;

    ResourceBundle bundle = (ResourceBundle) session.getAttribute(key);
    if (bundle == null) {
      locale = getLocale(session);
      if (locale == null) 
        locale = Locale.getDefault();
      bundle = ResourceBundle.getBundle(bundleName, locale);
     
      if (bundle == null) {
        throw new IllegalStateException(
            "Unable to resolve resource bundle named: " + bundleName);
      }
      session.setAttribute(key, bundle);
    }
    return(bundle);
  }

 
  /**
   * Looks in the UI bundle first and then in the UI resource bundle. A key absent from both makes
   * the second lookup throw `MissingResourceException` to the caller.
   */
  String getUiString(HttpSession session, String key) 
    throws MissingResourceException {

    ResourceBundle bundle;
    String message = null;

    bundle = getBundle(session, UI_BUNDLE, UI_BUNDLE);
    // A missing key here is swallowed so that the fallback bundle gets a chance.
    try{
      if (bundle != null) { 
        if ((message = bundle.getString(key)) != null) {
          return(message); 
        }
      }
    } catch(MissingResourceException e) {
    }

    // Unlike the first lookup, this one is not guarded, so a missing key propagates.
    bundle = getBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    if (bundle != null) {                           
      if ((message = bundle.getString(key)) != null) {
        return(message); 
      }
    }
    
    return(null);
  }

  
  /**
   * Same two-stage lookup as `getUiString`, but it starts from the error bundle. The UI resource
   * bundle is the fallback, and a key missing from both throws.
   */
  String getErrorString(HttpSession session, String key) 
    throws MissingResourceException { 

    ResourceBundle bundle;
    String message = null;
    bundle = getBundle(session, ERROR_BUNDLE, ERROR_BUNDLE);
    try{ 
      if (bundle != null) { 
        if ((message = bundle.getString(key)) != null) {
          return(message); 
        }
      }
    } catch(MissingResourceException e) {
    }
    
    bundle = getBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    if (bundle != null) {                           
      if ((message = bundle.getString(key)) != null) {
        return(message); 
      }
    }
    return(null);
  }

  
  /**
   * Reads only the UI resource bundle; a missing key or a non-array value makes the bundle throw.
   */
  String[] getStringArray(HttpSession session, String key) 
    throws MissingResourceException {
  
    ResourceBundle bundle;
    bundle = getBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    if (bundle != null) {                           
      return(bundle.getStringArray(key)); 
    }
    
    return(null);
  }
  
  
  /**
   * Reads only the UI resource bundle and returns the value uncast.
   */
  Object getObject(HttpSession session, String key) 
      throws MissingResourceException {
  
     ResourceBundle bundle;
     bundle = getBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
     if (bundle != null) {                           
        return(bundle.getObject(key)); 
     }
     
     return(null);
  }

  
  /**
   * Formats with the session locale's short date and time style, overridden by the localized
   * pattern under "weblmlocale.simpledateformat" when the format supports patterns. A null date
   * gives an empty string.
   */
  String formatDate(HttpSession session, Date date) {
    String formattedDate;
    DateFormat dateFormat;
    SimpleDateFormat simpleDateFormat;

    if (date == null) {
      return(EMPTY_STRING);
    }

    try {
      formattedDate = null;
      dateFormat  = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                DateFormat.SHORT,
                                                getLocale(session));
      // Only `SimpleDateFormat` accepts a custom pattern; other formats keep the locale's short
      // style.
      if (dateFormat instanceof SimpleDateFormat) {
        simpleDateFormat = (SimpleDateFormat) dateFormat;
        formattedDate =
          getUiString(session, "weblmlocale.simpledateformat");
        if (formattedDate != null) 
          simpleDateFormat.applyPattern(formattedDate);
      }
      return(dateFormat.format(date));
    } catch (Exception exception) {
      
      // Any failure, including the pattern key being absent from both bundles, falls back to the
      // date's default `toString` form.
      return(date.toString());
    }
  }

  
  /**
   * Returns the shared list itself, so callers see the same two paths.
   */
  public List getDependants() {
    return(DEPENDANTS);
  }

  /**
   * Requires the session to hold an `EnterpriseProduct` as the current product; a missing or
   * differently typed product throws inside the try and goes to the page's exception handling.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;


    try {
      _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Requests a session-enabled page context with an 8192-character buffer and auto-flush, so
      // output can still be discarded on error until the buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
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
      out.write("\r\n\r\n");
      out.write("\r\n  \r\n");
      out.write('\r');
      out.write('\n');
      // The outer one-cell table with a dark background, combined with the inner table's
      // cellspacing of 1, draws the grid lines between cells.
      out.write("\r\n\r\n<table width=\"");
      out.print(TABLE_WIDTH);
      out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
      out.print(TABLE_WIDTH);
      out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td width=\"");
      out.print(FEATURE_COL_WIDTH);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      // Column headings come from the UI bundles, so a missing key aborts the page with
      // `MissingResourceException`.
      out.print(getUiString(session, "weblmenterpriseviewfeature.colhead.feature"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(LICENSED_COL_WIDTH);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmenterpriseviewfeature.colhead.licensed"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(AVAILABLE_COL_WIDTH);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmenterpriseviewfeature.colhead.curavailable"));
      out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

					EnterpriseProduct product;
					Collection c; 
					
					product = (EnterpriseProduct)
          	getCurrentProduct(session);
          	
          c = product.getFeatures();
					  
          // Emits one row per feature in the order the product's feature collection iterates.
          for (Iterator i = c.iterator(); i.hasNext(); ) {
          	
          	LicenseFeature lcf = (LicenseFeature) i.next(); 
          
      out.write("\r\n\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">            \r\n\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");
      out.print(lcf.getDescription());
      out.write("<br>(");
      out.print(lcf.getFeatureName());
      out.write(")\r\n\t\t\t\t\t\t\t");
      // Host ID and version are appended after the feature name only when present, each preceded
      // by a non-breaking space.
      if (lcf.getHostId() != null) {
      out.write("\r\n\t\t\t\t\t\t\t\t&nbsp;");
      out.print(lcf.getHostId());
      out.write("\r\n\t\t\t\t\t\t\t");
      }
      if (lcf.getVersion() != null) {
      out.write("\r\n\t\t\t\t\t\t\t\t&nbsp;");
      out.print(lcf.getVersion());
      out.write("\r\n\t\t\t\t\t\t\t");
      }
      out.write("\r\n\t\t\t\t\t\t</td>                        \r\n\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");
      out.print(lcf.getValueText());
      out.write("\r\n\t\t\t\t\t\t</td> \r\n\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");
      // Counted features show their available count; uncounted ones show localized text instead of
      // a number.
      if (lcf.isCounted()) {
      out.write(String.valueOf(lcf.getAvailableCount()));
      } else {
      out.write(getUiString(session, "weblmenterpriseviewfeature.text.notcounted"));
      }
      out.write("\r\n\t\t\t\t\t\t</td>                      \t              \r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");

               }
               
      out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>");
    } catch (Throwable t) {
      // `SkipPageException` ends the page silently; any other throwable discards buffered output
      // and is passed to the page context for error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // A buffer size of 0 means unbuffered output, which cannot be cleared.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on every path so the pooled page context is returned even after an exception.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
