package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.user.UserManager;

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

/**
 * Page that lists every user except the admin, each with a checkbox. When posted back through the
 * Delete button it removes the checked users and then shows the remaining list. The helper methods
 * up to escapeHtml serve the page body in _jspService.
 */
public final class weblmdeleteuser_jsp extends org.apache.jasper.runtime.HttpJspBase
 {


	
	
  /********************************************************************************************
   *  Constants
   ********************************************************************************************/
  final static String CURRENT_PRODUCT_ATTR = "weblm-current-product";
  final static String CLIENT_ID_ATTR = "weblm-client-id";
  final static String ERROR_JSP = "error.jsp";
  final static String ERROR_PAGE_KEY = "error.jsp";
  final static String EMPTY = "";
  private static AppLogger LOG = AppLogger.getLogger("WebLMUI");
  
  final static String LOCALE_ATTR = "weblm-locale";
  final static String UI_BUNDLE_NAME = "WebLMUI";
  final static String ERROR_BUNDLE_NAME = "WebLMError";
  /**
   * Session key of the class-based UI bundle. The properties bundle is cached under UI_BUNDLE_NAME
   * itself, so the two keys must stay distinct.
   */
  final static String UI_BUNDLE_ATTR = UI_BUNDLE_NAME + "ResourceBundle";


  private static final String UI_BASE_NAME = "WebLMUI";
  private static final String ERROR_BASE_NAME = "WebLMError";
  private static final String UI_RESOURCE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";
  private static final String PAGE_NAME = "weblmdeleteuser.jsp";

  /** User manager instance. */
  private static UserManager userManager = null;

  /** Dependencies */
  private static Vector dependants;

  static {
    // Paths returned by getDependants.
    dependants = new Vector(2);
    dependants.add("/weblmcommon.jsp");
    dependants.add("/weblmlocale.jsp");
  }

  /**
   * Retrieves the license service implementation to use.
   *
   * @return License service to use
   */
  ConfigManager getLicenseService() {
    return WebLMManager.getInstance();
  }
 
  /**
   * Retrieves the currently selected product/feature from the session.
   *
   * @param sess session
   * @return currently selected product/feature or null if none
   */
  Product getCurrentProduct(HttpSession sess) {
    return (Product)sess.getAttribute(CURRENT_PRODUCT_ATTR);
  }

  /**
   * Set currently selected product/feature into the session.
   *
   * @param sess session
   * @param p product/feature, null to remove
   */
  void setCurrentProduct(HttpSession sess, Product p) {
    // A null product removes the attribute rather than storing null.
    if (p != null) {
      sess.setAttribute(CURRENT_PRODUCT_ATTR, p);
    }
    else {
      sess.removeAttribute(CURRENT_PRODUCT_ATTR);
    }
  }

  /**
   * Retrieve product/feature, set it into session if ok.
   *
   * @param sess session
   * @param prod product/feature file path/name
   * @return product or null if invalid
   */
  Product loadProduct(HttpSession sess, String prod) {
    // A null result from findFeature also clears the previously selected product from the session.
    Product loaded = getLicenseService().findFeature(prod);
    setCurrentProduct(sess, loaded);

    return loaded;
  }

  /**
   * Get the current product/feature from the session if it matches the given name.
   *
   * @param sess session
   * @param prod product/feature file path/name
   * @return product or null if invalid
   */
  Product findCurrentProduct(HttpSession sess, String prod) {
    // Returns null for a null name, when nothing is selected, or when the selected product has
    // another name. The session is never changed here.
    Product current = null;
    if (prod != null) {
      current = getCurrentProduct(sess);
      if (current != null && !current.getName().equals(prod)) {
        current = null;
      }
    }
    return current;
  }

  /**
   * Set session error message.
   *
   * @param sess session
   * @param msg error message
   */
  void setErrorMessage(HttpSession sess, String msg) {
    // The message is stored under the same attribute name as the error page constant.
    sess.setAttribute(ERROR_JSP, msg);
  }

  /**
   * get session error message.
   *
   * @param sess session
   * @return error message
   */
  String getErrorMessage(HttpSession sess) {
    return (String)sess.getAttribute(ERROR_JSP);
  }

  /**
   * Get current user name.
   *
   * @param sess session
   * @return user name
   */
  String getUserName(HttpSession sess) {
    return (String)sess.getAttribute("weblm-user");
  }

  /**
   * Describe the remote requester for log messages.
   *
   * @param req servlet request
   * @return requester description, empty if no request
   */
  String describeRequester(HttpServletRequest req) {
    // A request without a remote user renders that part as "null", giving "Remote user:
    // null[host(addr)] - ".
    String desc = EMPTY;
    if (req != null) {
      desc = new StringBuffer().append("Remote user: ").append(req.getRemoteUser()).
             append("[").append(req.getRemoteHost()).append("(").append(req.getRemoteAddr()).append(")] - ").toString();
    }

    return desc;
  }

  /**
   * Log debug message.
   *
   * @param req servlet request
   * @param msg message
   */
  void logDebug(HttpServletRequest req, Object msg) {
    LOG.trace(new StringBuffer().append(describeRequester(req)).append(msg).toString());
  }

  /**
   * Log info message.
   *
   * @param req servlet request
   * @param msg message
   */
  void logInfo(HttpServletRequest req, Object msg) {
    LOG.info(new StringBuffer().append(describeRequester(req)).append(msg).toString());
  }

  /**
   * Log error message.
   *
   * @param req servlet request
   * @param msg message
   */
  void logError(HttpServletRequest req, Object msg) {
    // Written at warn level.
    LOG.warn(new StringBuffer().append(describeRequester(req)).append(msg).toString());
  }

  /**
   * Log warning message with cause.
   *
   * @param req servlet request
   * @param msg message
   * @param cause error cause
   */
  void logWarningWithCause(HttpServletRequest req, Object msg, Throwable cause) {
    LOG.warnWithCause(new StringBuffer().append(describeRequester(req)).append(msg).toString(), cause);
  }
 
  /**
   * Log warning message.
   *
   * @param req servlet request
   * @param msg message
   */
  void logWarning(HttpServletRequest req, Object msg) {
    // Written at error level.
    LOG.error(new StringBuffer().append(describeRequester(req)).append(msg).toString());
  }

  /**
   * Log error message with cause.
   *
   * @param req servlet request
   * @param msg message
   * @param cause error cause
   */
  void logErrorWithCause(HttpServletRequest req, Object msg, Throwable cause) {
    LOG.errorWithCause(new StringBuffer().append(describeRequester(req)).append(msg).toString(), cause);
  }
 
  /**
   * Prepares error collector for html display.
   *
   * @param messages error messages to format
   * @return html formatted error message(s), null if none
   */
  String buildErrorHtml(Collection messages) {
    // Turns response documents into "<br>"-separated messages. Null input gives null, and so does
    // input in which every document has code "0". Documents without an enterprise id are
    // deduplicated by message text, those with one by the id:code pair. So the same message from
    // two enterprises shows twice, while two documents from one enterprise with one code show
    // once.
    String html = null;
    if (messages == null) {
      return html;
    }

    ArrayList products = new ArrayList();

    // The loop runs over a copy of the caller's collection.
    Collection tmp = new ArrayList(messages);
    StringBuffer buf = null;
    Iterator iter = tmp.iterator();
    while (iter.hasNext()) {
      Object item = iter.next();
      // Every item must be a String; anything else throws ClassCastException.
      String code = ResponseDocument.parseCode((String)item);
      if (code != null && code.equals("0")) {
        continue;
      }

      if (buf == null) {
        buf = new StringBuffer();
      }

      String productId = ResponseDocument.extractEnterpriseId((String)item);
      String errorMsg = ResponseDocument.parseMessage((String)item);

      //check if we have errors from other servers
      //don't care for duplicate errors if for different servers
      if (productId == null && buf.indexOf(errorMsg) == -1) {
        // indexOf is a substring test, so a message already contained in the earlier text is
        // skipped as well.
        buf.append("<br>").append(errorMsg);
      }
      if (productId != null && !products.contains(productId + ':' + code)) {
        products.add(productId + ':' + code);
        buf.append("<br>").append(errorMsg);
      }
    }

    if (buf != null) {
      html = buf.toString();
    }
    return html;
  }

  /**
   * Processes requests.
   *
   * @param sess session
   * @param resp servlet response
   * @param caption request heading
   * @param requests requests to process
   * @param next next servlet to call
   * @return error response document
   * @exception IOException on i/o error
   */
  String processRequests(HttpSession sess, HttpServletResponse resp, String caption,
                         List requests, String next) throws IOException {

    // Code "0" means the batch was accepted. The user is sent to the wait page, which later calls
    // next with requestsComplete=true, and null is returned so the caller writes nothing more. Any
    // other code, or none, returns the raw response document.
    String responseDoc = getLicenseService().submitRequests(requests);
    String code = ResponseDocument.parseCode(responseDoc);
    if (code != null && code.equals("0")) {
      sess.setAttribute("transient-nextServlet", new StringBuffer().append(next).append("?requestsComplete=true").toString());
      sess.setAttribute("transient-requestDesc", caption);
      resp.sendRedirect("weblmrequestwait.jsp");
      return null;
    }
    else {
      return responseDoc;
    }
  }


  /**
   * Get client id from session or create it
   *
   * @param sess session
   * @return client id
   */
  String getClientId(HttpSession sess) {
    // Created once per session and reused for every later request in it.
    String clientId = (String)sess.getAttribute(CLIENT_ID_ATTR);
    if (clientId == null) {
      clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
      sess.setAttribute(CLIENT_ID_ATTR, clientId);
    }
    return clientId;
  }

  /**
   * Initialize locale resource bundles into session.
   *
   * @param sess session
   * @param loc locale
   */
  void setLocale(HttpSession sess, Locale loc) {
    // The locale is stored first. If any getBundle call throws MissingResourceException, neither
    // bundle attribute is set. The error bundle is looked up again by getResourceBundle on first
    // use.
    sess.setAttribute(LOCALE_ATTR, loc);
    ResourceBundle uiStrings = ResourceBundle.getBundle(UI_BUNDLE_NAME, loc);
    //error bundle is loaded but not stored in the session
    ResourceBundle.getBundle(ERROR_BUNDLE_NAME, loc);
    ResourceBundle uiStringsRes = ResourceBundle.getBundle(UI_RESOURCE_CLASS, loc);
    sess.setAttribute(UI_BUNDLE_NAME, uiStrings);
    sess.setAttribute(UI_BUNDLE_ATTR, uiStringsRes);
  }

  /**
   * Retrieve locale from session.
   *
   * @param sess session
   * @return locale
   */
  Locale getLocale(HttpSession sess) {
    return (Locale)sess.getAttribute(LOCALE_ATTR);
  }

  /**
   * Retrieve resource bundle from session, loading it for the session locale if absent.
   *
   * @param sess session
   * @param attr session attribute name
   * @param base bundle base name
   * @return resource bundle
   */
  ResourceBundle getResourceBundle(HttpSession sess, String attr, String base) {
    // Bundles are cached per session under attr. Without a session locale the JVM default is used.
    // ResourceBundle.getBundle throws MissingResourceException rather than returning null.
    ResourceBundle bundle = (ResourceBundle)sess.getAttribute(attr);
    if (bundle == null) {
      Locale loc = getLocale(sess);
      if (loc == null) {
        loc = Locale.getDefault();
      }
      bundle = ResourceBundle.getBundle(base, loc);
      if (bundle == null) {
        throw new IllegalStateException("Unable to resolve resource bundle named: " + base);
      }
      sess.setAttribute(attr, bundle);
    }
    return bundle;
  }

  /**
   * Gets ui string for given key.
   *
   * @param sess session
   * @param key string key
   * @return value
   * @exception MissingResourceException on key not found
   */
  String getUiString(HttpSession sess, String key)
         throws MissingResourceException {
    //check page resource bundles
    String val = null;
    // Page bundle first, then the class-based bundle. A key missing from the first is ignored; a
    // key missing from both throws MissingResourceException from the second lookup.
    ResourceBundle uiBundle = getResourceBundle(sess, UI_BUNDLE_NAME, UI_BASE_NAME);
    try {
      if (uiBundle != null && (val = uiBundle.getString(key)) != null) {
        return val;
      }
    }
    catch(MissingResourceException e) {
      //ignore not found exception, continue
    }

    //check general resources
    uiBundle = getResourceBundle(sess, UI_BUNDLE_ATTR, UI_RESOURCE_CLASS);
    if (uiBundle != null && (val = uiBundle.getString(key)) != null) {
      return val;
    }

    //if we get here, no match
    return null;
  }

  /**
   * Gets error string for given key.
   *
   * @param sess session
   * @param key string key
   * @return value
   * @exception MissingResourceException on key not found
   */
  String getErrorString(HttpSession sess, String key)
         throws MissingResourceException {
    //check page resource bundles
    String val = null;
    // Same lookup order with the error bundle first; the fallback is the class-based UI bundle.
    ResourceBundle uiBundle = getResourceBundle(sess, ERROR_BUNDLE_NAME, ERROR_BASE_NAME);
    try {
      if (uiBundle != null && (val = uiBundle.getString(key)) != null) {
        return val;
      }
    }
    catch(MissingResourceException e) {
      //ignore not found exception, continue
    }

    //check general resources
    uiBundle = getResourceBundle(sess, UI_BUNDLE_ATTR, UI_RESOURCE_CLASS);
    if (uiBundle != null && (val = uiBundle.getString(key)) != null) {
      return val;
    }

    //if we get here, no match
    return null;
  }

  /**
   * Get string array value
   *
   * @param sess session
   * @param key property key
   * @return string object value
   * @exception java.util.MissingResourceException on key not found
   */
  String[] getUiStringArray(HttpSession sess, String key)
         throws MissingResourceException {
    // Read only from the class-based bundle. A value that is not a String[] throws
    // ClassCastException.
    ResourceBundle uiRes = getResourceBundle(sess, UI_BUNDLE_ATTR, UI_RESOURCE_CLASS);
    if (uiRes != null) {
      return uiRes.getStringArray(key);
    }
    else {
      return null;
    }
  }

  /**
   * Get arbitrary object from locale base resource bundle
   *
   * @param sess session
   * @param key property key
   * @return object value
   * @exception java.util.MissingResourceException on key not found
   */
  Object getUiObject(HttpSession sess, String key)
         throws MissingResourceException {
    ResourceBundle uiRes = getResourceBundle(sess, UI_BUNDLE_ATTR, UI_RESOURCE_CLASS);
    if (uiRes != null) {
      return uiRes.getObject(key);
    }
    else {
      return null;
    }
  }

  /**
   * Format date using locale specific term.
   *
   * @param sess session
   * @param date date to format
   * @return formatted date
   */
  String formatDate(HttpSession sess, Date date) {
    if (date == null) {
      return EMPTY;
    }

    String formatted = null;
    try {
      // The session locale picks the SHORT date and time format, and a
      // weblmlocale.simpledateformat entry replaces its pattern. Any exception, including a
      // missing key or an invalid pattern, falls back to Date.toString().
      DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(sess));
      if (format instanceof SimpleDateFormat) {
        String short_pattern = getUiString(sess, "weblmlocale.simpledateformat");
        if (short_pattern != null) {
          ((SimpleDateFormat)format).applyPattern(short_pattern);
        }
      }
      formatted = format.format(date);
    }
    catch (Exception e) {
      formatted = date.toString();
    }
    return formatted;
  }

  /**
   * Load user names from the user manager.
   *
   * @param req servlet request
   * @param sess session
   * @return ArrayList containing the users names
   * @exception UserException on error
   */
  ArrayList loadUsers(HttpServletRequest req, HttpSession sess) throws UserException {
    // Requires userManager to be set. A UserException reaches the caller unchanged.
    ArrayList userList = new ArrayList();
    try {
      userList = userManager.getUsersExcludingAdmin();
    } catch (UserException e) {
      throw e;
    }

    return userList;
  }

  /**
   * Escapes html special characters.
   *
   * @param text text to escape
   * @return escaped text, null if text is null
   */
  String escapeHtml(String text) {
    // Escapes the five characters that matter in element text and in single- or double-quoted
    // attribute values; null stays null. Example: a<b&"c' becomes a&lt;b&amp;&quot;c&#39;.
    if (text == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(ch);
      }
    }
    return buf.toString();
  }

  public List getDependants() {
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
      // Session enabled, 8192-character buffer, autoflush on. Output still in the buffer is
      // discarded by clearBuffer if the page fails.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n\r\n");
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
      // The script relies on the form name deleteUsers and the checkbox names toggleAll and
      // getUserSelected written further down. Renaming either side breaks select-all and the
      // delete confirmation.
      out.write("\r\n\r\n<script type=\"text/javascript\">\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.deleteUsers;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getUserSelected\")\r\n\t\t\t{\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.deleteUsers;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getUserSelected\")\r\n\t\t\t{\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n    }\r\n\r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n\r\n\tfunction Toggle(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    document.deleteUsers.toggleAll.checked = AllChecked();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    document.deleteUsers.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction unCheckAll()\r\n\t{\r\n\t\tvar ml = document.deleteUsers;\r\n\t\tvar len = ml.elements.length;\r\n");
      out.write("\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    e.checked = false;\r\n\t\t}\r\n\t}\r\n\r\n    function AllChecked()\r\n    {\r\n\t\tml = document.deleteUsers;\r\n\t\tlen = ml.elements.length;\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"getUserSelected\")\r\n\t\t\t{\r\n\t\t    \tif(!ml.elements[i].checked)\r\n\t\t\t\t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n\r\n\tfunction confirmDelete(delUrl)\r\n\t{\r\n\t\tif (confirm(delUrl))\r\n\t\t{\r\n\t\t\treturn true;\r\n\t  \t}\r\n  \t\treturn false;\r\n\t}\r\n\t\r\n\tfunction checkedAtleastOneUser()\r\n\t{\r\n\t\tml = document.deleteUsers;\r\n\t\tlen = ml.elements.length;\r\n\t\tisSelected = false;\r\n\t\tvar userName = \"\";\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"getUserSelected\")\r\n\t\t\t{\r\n\t\t    \tif(ml.elements[i].checked)\r\n\t\t\t\t{\r\n\t\t\t\t\tisSelected = true;\r\n\t\t\t\t\tuserName += ml.elements[i].value + \"\\n\";\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\tif (isSelected)\r\n\t\t{\r\n\t\t\treturn confirmDelete('Are you sure you want to delete the following user(s)?\\n' + userName);\r\n\t\t}\r\n\t\telse\r\n");
      out.write("\t\t{\r\n\t\t\talert(\"");
      // Printed inside a double-quoted script string without escaping, so this bundle text must
      // not contain double quotes or line breaks.
      out.print(getUiString(session, "weblmdeleteuser.msg.selectToDelete"));
      out.write("\");\r\n\t\t}\r\n\t\treturn false;\r\n\t}\r\n</script>\r\n\r\n");
      out.write("\r\n\r\n");
 String title = getUiString(session, "weblmdeleteuser.page.title.name"); 
 String location = getUiString(session, "weblmdeleteuser.page.location"); 
      out.write("\r\n\r\n");
      // Title and location are passed to the header page as URL-encoded query parameters; a null
      // string arrives as the text "null".
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, ("weblmpagetop.jsp" + "?" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+"="+org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding())+"&"+org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+"="+org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(location), request.getCharacterEncoding())), out, false);
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
 if (session.getAttribute("session-invalidated") != "true") { 

 ArrayList delUsers = new ArrayList(); 
 String successMessage = null;
 String errorMessage = null;

 try 
 {
   // On failure errorMessage is set, which skips both the deletion and the user listing below.
   // userManager then keeps whatever value it held before.
   userManager = UserManager.getInstance();
 } 
 catch (UserException e) 
 {
   errorMessage = getErrorString(session, "UNABLE_TO_READ_FILE");
 }
    
 // Only the Delete button submits deleteUserButton, and the script asks for confirmation before
 // the form is sent.
 if (request.getParameter("deleteUserButton") != null && errorMessage == null) 
 {
   ArrayList failureDelUsers = new ArrayList();
   try 
   {
     // The browser decodes the escaped value attributes, so these are the raw user names. With
     // nothing checked the parameter is absent and nothing is deleted.
     String[] tempArray = request.getParameterValues("getUserSelected");
     if (tempArray != null) 
     {
        // Returns the names that could not be deleted.
        failureDelUsers = userManager.deleteUsers(tempArray);
        successMessage = getUiString(session, "weblmdeleteuser.message.success");
        for (int i = 0; i < tempArray.length; i++) {
           if (failureDelUsers == null || failureDelUsers.size() <= 0 || (failureDelUsers != null && !failureDelUsers.contains(tempArray[i]))) {
               // Names are escaped because the success message is printed as HTML.
               successMessage = successMessage + "<br>" + escapeHtml(tempArray[i]);
            }
        }
        if (failureDelUsers.size() > 0) {
            // A partial failure is routed to the catch below so the failed names are listed.
            // successMessage stays set, so the page shows both rows.
            throw new UserException("CANNOT_DELETE_USERS");
        } 
     }
   } 
   catch (UserException e) 
   {
        // An exception from deleteUsers itself leaves the failure list empty and reports
        // UNABLE_TO_READ_FILE.
        if (failureDelUsers.size() > 0) {
        	errorMessage = getErrorString(session, "CANNOT_DELETE_USERS");
            for (int i = 0; i < failureDelUsers.size(); i++) {
               errorMessage = errorMessage + "\n" + escapeHtml(String.valueOf(failureDelUsers.get(i)));
            }
        }   
        else {
        	errorMessage = getErrorString(session, "UNABLE_TO_READ_FILE");
        }
   } 
 }  

 if(errorMessage == null) 
 {
   try 
   {
     // Loaded after any deletion, so deleted users no longer appear.
     delUsers = loadUsers(request, session);
   } 
   catch (UserException e) 
   {
     errorMessage = getErrorString(session, "NO_USERS_AVAILABLE");
   }
 } 

      out.write("\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t");
 if (successMessage != null) { 
      out.write("\r\n\t\t\t<font color=\"blue\">");
      out.print(successMessage);
      out.write("</font>\r\n\t  ");
} 
      out.write("\r\n\t  \t</td></tr>\r\n\t  \t");
 if(errorMessage != null) { 
      out.write("\r\n\t\t\t<tr>\r\n\t\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t\t<font color=\"red\">");
      out.print(errorMessage);
      out.write("</font>\r\n\t  ");
} 
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n<form method=\"post\" action=");
      out.print( PAGE_NAME );
      out.write(" name=\"deleteUsers\">\r\n");
 // The form body and Delete button are written only when at least one user is listed.
 if (delUsers != null && delUsers.size() > 0 && userManager != null) { 
      out.write("\r\n<table width=\"565\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n\t\t<td width=\"117\"></td>\r\n\t<td width=\"504\">\r\n\t\r\n\t<table width=\"500\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td width=\"400\">\r\n\t\t\t\t<table width=\"232\" border=\"1\" bordercolor=\"#335687\" cellspacing=\"\" cellpadding=\"2\" height=\"76\">\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td width=\"170\" valign=\"top\" class=\"boldwhite\" valign=\"center\" align=\"center\" height=\"5\">");
      out.print(getUiString(session, "weblmdeleteuser.colhead.username"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"63\" valign=\"top\" class=\"boldwhite\" valign=\"center\" align=\"center\" height=\"5\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");
 try { for (int i=0; i<delUsers.size(); i++) { String userName = (String)delUsers.get(i); 
      out.write("\r\n\t\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t\t<td width=\"170\" valign=\"top\" class=\"blacktext\" height=\"21\" align=\"center\">");
      // Each name is escaped both as cell text and as the checkbox value.
      out.print(escapeHtml(userName));
      out.write("</td>\r\n\t\t\t\t\t\t\t\t<td width=\"63\" valign=\"top\" class=\"blacktext\" height=\"21\" align=\"center\">\r\n\t\t\t\t\t\t\t\t\t<input  type=\"checkbox\" name=\"getUserSelected\" value=\"");
      out.print(escapeHtml(userName));
      out.write("\" onclick=\"Toggle(this)\">\r\n\t\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t");
 }} catch (Exception e) { errorMessage = getErrorString(session, "NO_USERS_TO_DELETE"); }
      out.write("\r\n\t\t\t\t</table>\r\n\t\t\t</td>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t\t<tr>\r\n\t\t\t<table width=\"203\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">\r\n\t\t\t\t<td width=\"50\">&nbsp;</td>\r\n\t\t\t\t<td align=\"center\" width=\"67\"><input type=\"submit\" value=\"Delete\" name=\"deleteUserButton\" onclick=\"return (checkedAtleastOneUser())\"></td>\r\n\t\t\t   <td align=\"center\" width=\"95\"><input type=\"button\" value=\"Cancel\" name=\"cancel\" onClick=\"unCheckAll()\"></td>\r\n\t\t\t</table>\r\n\t\t</tr>\r\n\t</table>\r\n\t</td>\r\n</table>\r\n</form>\r\n");
} 
      out.write("\r\n\t\t</td>\r\n</table>\r\n");
} 

      out.write('\r');
      out.write('\n');
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
      // SkipPageException means the page ended on purpose. Any other error clears buffered output
      // and is handed to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the error cases.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
