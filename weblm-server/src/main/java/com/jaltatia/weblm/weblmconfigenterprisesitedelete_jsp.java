/*
 * Serves a page that lists the enterprise systems of the session's current product and deletes the
 * ones the user checks. Every request first checks that the session holds an EnterpriseProduct. On
 * a submit, processDelete builds one EnterpriseRequest per eligible selected system, and
 * runDeleteRequests sends them together through the WebLMManager singleton. A reply code of "0"
 * redirects to a wait page that later returns here with requestsComplete=true; any other reply's
 * message is shown in red. Messages queued on the product's DeleteSystemHistory session records
 * are printed and cleared on the next render, while the current product, client id, locale and
 * cached bundles travel between pages as session attributes.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.service.SessionRecords;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.DeleteSystemHistory;
import com.jaltatia.weblm.service.DeleteRequest;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.LogWriter;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.EnterpriseRequest;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.util.WebLMUtils;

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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * The helper methods keep no per-request state in fields; everything shared between requests lives
 * in the HttpSession, apart from the static logger and the DEPENDANTS list.
 */
public final class weblmconfigenterprisesitedelete_jsp extends HttpJspBase {
  /**
   * Session attribute key for the selected Product; getCurrentProduct and setCurrentProduct use
   * the same literal.
   */
  static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
  
  static final String CLIENT_ID_KEY = "weblm-client-id";
  
  /**
   * The same text serves as a session attribute key in setErrorPage and getErrorPage and as the
   * redirect target in _jspService.
   */
  static final String ERROR_PAGE = "error.jsp";
  
  static final String ERROR_JSP_PATH = "error.jsp";
  
  static final String EMPTY_STRING = "";
  
  /**
   * One logger shared by all the request-tagged log helpers below.
   */
  private static AppLogger LOG = AppLogger.getLogger("WebLMUI");
  
  static final String LOCALE_KEY = "weblm-locale";
  
  static final String UI_BUNDLE_NAME = "WebLMUI";
  
  static final String ERROR_BUNDLE_NAME = "WebLMError";
  
  static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";
  
  /**
   * Base names passed to getResourceBundle; the class-named bundle is the fallback for every
   * string lookup.
   */
  private static final String UI_BUNDLE_BASE = "WebLMUI";
  
  private static final String ERROR_BUNDLE_BASE = "WebLMError";
  
  private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";
  
  /**
   * SELF_PAGE is where the wait page is told to return after a successful send; VIEW_PAGE is the
   * target of the cancel redirect.
   */
  private static final String SELF_PAGE = "weblmconfigenterprisesitedelete.jsp";
  
  private static final String VIEW_PAGE = "weblmconfigenterprisesiteview.jsp";
  
  /**
   * Every service call on this page goes through the WebLMManager singleton, typed here as
   * ConfigManager.
   */
  ConfigManager getServices() {
    return WebLMManager.getInstance();
  }
  
  /**
   * Returns null when no product has been selected; processDelete casts the result to
   * EnterpriseProduct, relying on _jspService having checked the type first.
   */
  Product getCurrentProduct(HttpSession session) {
    return (Product)session.getAttribute("weblm-current-product");
  }
  
  /**
   * A null product removes the attribute instead of storing null, so getCurrentProduct then
   * returns null.
   */
  void setCurrentProduct(HttpSession session, Product product) {
    if (product != null) {
      session.setAttribute("weblm-current-product", product);
    } else {
      session.removeAttribute("weblm-current-product");
    } 
  }
  
  /**
   * Looks the product up by name and makes it current; if the lookup yields null, the current
   * product is cleared.
   */
  Product selectProduct(HttpSession session, String productName) {
    Product product = getServices().getProduct(productName);
    setCurrentProduct(session, product);
    return product;
  }
  
  /**
   * Returns the session's current product only when a name is given and equals its product name
   * exactly (case-sensitive); a null name yields null without touching the session.
   */
  Product matchCurrentProduct(HttpSession session, String productName) {
    Product product = null;
    if (productName != null) {
      product = getCurrentProduct(session);
      if (!product.getProductName().equals(productName))
        product = null; 
    } 
    return product;
  }
  
  void setErrorPage(HttpSession session, String errorPage) {
    session.setAttribute("error.jsp", errorPage);
  }
  
  String getErrorPage(HttpSession session) {
    return (String)session.getAttribute("error.jsp");
  }
  
  /**
   * Reads the "weblm-user" attribute; returns null when it is absent.
   */
  String getUser(HttpSession session) {
    return (String)session.getAttribute("weblm-user");
  }
  
  String getRequestUserInfo(HttpServletRequest req) {
    String reqUserInfo = "";
    if (req != null)
      reqUserInfo = "Remote user: " + req
        .getRemoteUser() + "[" + req
        .getRemoteHost() + "(" + req
        .getRemoteAddr() + ")] - "; 
    return reqUserInfo;
  }
  
  /**
   * Each helper prepends getRequestUserInfo; the AppLogger call decides the level: logInfo uses
   * trace, logWarning info, logDebug warn, logFatal error, and logError and logException also pass
   * the Throwable.
   */
  void logInfo(HttpServletRequest req, Object msg) {
    LOG.trace(getRequestUserInfo(req) + msg);
  }
  
  void logWarning(HttpServletRequest req, Object msg) {
    LOG.info(getRequestUserInfo(req) + msg);
  }
  
  void logDebug(HttpServletRequest req, Object msg) {
    LOG.warn(getRequestUserInfo(req) + msg);
  }
  
  void logError(HttpServletRequest req, Object msg, Throwable t) {
    LOG.warnWithCause(getRequestUserInfo(req) + msg, t);
  }
  
  void logFatal(HttpServletRequest req, Object msg) {
    LOG.error(getRequestUserInfo(req) + msg);
  }
  
  void logException(HttpServletRequest req, Object msg, Throwable t) {
    LOG.errorWithCause(getRequestUserInfo(req) + msg, t);
  }
  
  /**
   * Turns raw response strings into one HTML fragment, skipping entries whose code is "0".
   * Messages with no enterprise id are added only if their text is not already in the buffer, and
   * messages with an id are added once per id and code. For example, two id-less "X", then "Y" and
   * "Z" both for id 5 with code 2, give "<br>X<br>Y". A null collection, or one whose entries all
   * have code "0", returns null.
   */
  String formatErrorMessages(Collection errors) {
    if (errors == null)
      return null; 
    ArrayList errSids = new ArrayList();
    // Iterates over a copy, so the caller's collection is only read.
    Collection<String> errs = new ArrayList(errors);
    StringBuffer sb = null;
    Iterator<String> iter = errs.iterator();
    while (iter.hasNext()) {
      String err = iter.next();
      String respCode = ResponseDocument.parseCode(err);
      if (respCode != null && respCode.equals("0"))
        continue; 
      String sid = null;
      // The buffer is created only once a non-"0" entry is seen, which is what lets an all-"0"
      // input return null.
      if (sb == null)
        sb = new StringBuffer(); 
      sid = ResponseDocument.extractEnterpriseId(err);
      String msg = ResponseDocument.parseMessage(err);
      // Messages without an enterprise id are listed once; others once per id and code
      if (sid == null && 
        sb.indexOf(msg) == -1) {
        sb.append("<br>" + msg);
      } 
      if (sid != null && 
        !errSids.contains(sid + ":" + respCode)) {
        errSids.add(sid + ":" + respCode);
        sb.append("<br>" + msg);
      } 
    } 
    return (sb != null) ? sb.toString() : null;
  }
  
  /**
   * Sends all requests in one call. When the reply code is "0", it stores the return target and
   * description in the session, redirects to the wait page and returns null, leaving the response
   * committed. Any other or missing code returns the raw XML reply for the caller to parse.
   */
  String runDeleteRequests(HttpSession session, HttpServletResponse response, String description, List requests, String forwardPage) throws IOException {
    ConfigManager services = getServices();
    String xmlResponse = services.sendRequests(requests);
    String respCode = ResponseDocument.parseCode(xmlResponse);
    if (respCode != null)
      if (respCode.equals("0")) {
        // Stored in the session so the next request, to the wait page, can find them; the query
        // string makes the later return to this page carry requestsComplete=true.
        session.setAttribute("transient-nextServlet", forwardPage + "?requestsComplete=true");
        session.setAttribute("transient-requestDesc", description);
        response.sendRedirect("weblmrequestwait.jsp");
        return null;
      }  
    return xmlResponse;
  }
  
  /**
   * Lazily obtains one id per session from getRequestStatus and caches it, so every
   * EnterpriseRequest built in this session reuses the same id.
   */
  String getOrCreateClientId(HttpSession session) {
    String id = (String)session.getAttribute("weblm-client-id");
    if (id == null) {
      id = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
      session.setAttribute("weblm-client-id", id);
    } 
    return id;
  }
  
  /**
   * Records the locale and overwrites the cached UI bundles, so later getResourceBundle calls
   * return these instead of the bundles loaded for the earlier locale.
   */
  void applyLocale(HttpSession session, Locale locale) {
    session.setAttribute("weblm-locale", locale);
    ResourceBundle uiBundle = ResourceBundle.getBundle("WebLMUI", locale);
    ResourceBundle errBundle = ResourceBundle.getBundle("WebLMError", locale);
    ResourceBundle uiResourceBundle = ResourceBundle.getBundle("com.jaltatia.weblm.WebLMUIResourceBundle", locale);
    session.setAttribute("WebLMUI", uiBundle);
    session.setAttribute("WebLMUIResourceBundle", uiResourceBundle);
  }
  
  Locale getLocale(HttpSession session) {
    return (Locale)session.getAttribute("weblm-locale");
  }
  
  /**
   * Per-session cache keyed by attribute name. The first call for a key loads baseName for the
   * session locale, or the JVM default when none is set, and stores it. Later calls return the
   * cached bundle even after the locale changes, unless applyLocale replaced it.
   * ResourceBundle.getBundle throws MissingResourceException when no bundle exists.
   */
  ResourceBundle getResourceBundle(HttpSession session, String key, String baseName) {
    ResourceBundle bundle = (ResourceBundle)session.getAttribute(key);
    if (bundle == null) {
      Locale locale = getLocale(session);
      if (locale == null)
        locale = Locale.getDefault(); 
      bundle = ResourceBundle.getBundle(baseName, locale);
      if (bundle == null)
        throw new IllegalStateException("Unable to resolve resource bundle named: " + baseName); 
      session.setAttribute(key, bundle);
    } 
    return bundle;
  }
  
  /**
   * Tries WebLMUI first and swallows a MissingResourceException there, then retries the key in the
   * class-based bundle. A key missing from both propagates MissingResourceException to the caller,
   * which processDelete's catch and the page's Throwable handler absorb.
   */
  String getUiString(HttpSession session, String key) throws MissingResourceException {
    String txt = null;
    ResourceBundle bundle = getResourceBundle(session, "WebLMUI", "WebLMUI");
    try {
      if (bundle != null && (txt = bundle.getString(key)) != null)
        return txt; 
    } catch (MissingResourceException missingResourceException) {}
    bundle = getResourceBundle(session, "WebLMUIResourceBundle", "com.jaltatia.weblm.WebLMUIResourceBundle");
    if (bundle != null && (txt = bundle.getString(key)) != null)
      return txt; 
    return null;
  }
  
  /**
   * Same two-step lookup as getUiString, but it starts from the WebLMError bundle.
   */
  String getErrorString(HttpSession session, String key) throws MissingResourceException {
    String txt = null;
    ResourceBundle bundle = getResourceBundle(session, "WebLMError", "WebLMError");
    try {
      if (bundle != null && (txt = bundle.getString(key)) != null)
        return txt; 
    } catch (MissingResourceException missingResourceException) {}
    bundle = getResourceBundle(session, "WebLMUIResourceBundle", "com.jaltatia.weblm.WebLMUIResourceBundle");
    if (bundle != null && (txt = bundle.getString(key)) != null)
      return txt; 
    return null;
  }
  
  /**
   * Only the class-based bundle is consulted; a missing key throws MissingResourceException, and a
   * non-array value throws ClassCastException from ResourceBundle.
   */
  String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
    ResourceBundle bundle = getResourceBundle(session, "WebLMUIResourceBundle", "com.jaltatia.weblm.WebLMUIResourceBundle");
    if (bundle != null)
      return bundle.getStringArray(key); 
    return null;
  }
  
  Object getUiObject(HttpSession session, String key) throws MissingResourceException {
    ResourceBundle bundle = getResourceBundle(session, "WebLMUIResourceBundle", "com.jaltatia.weblm.WebLMUIResourceBundle");
    if (bundle != null)
      return bundle.getObject(key); 
    return null;
  }
  
  /**
   * Starts from the locale's SHORT date-time format and, when it is a SimpleDateFormat and the UI
   * bundle defines weblmlocale.simpledateformat, applies that pattern instead. Any exception, such
   * as a missing key or a bad pattern, falls back to Date.toString(); a null date gives an empty
   * string.
   */
  String formatDate(HttpSession session, Date date) {
    if (date == null)
      return ""; 
    String formattedDate = null;
    try {
      DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
      if (formatter instanceof SimpleDateFormat) {
        String pattern = getUiString(session, "weblmlocale.simpledateformat");
        if (pattern != null)
          ((SimpleDateFormat)formatter).applyPattern(pattern); 
      } 
      formattedDate = formatter.format(date);
    } catch (Exception ex) {
      formattedDate = date.toString();
    } 
    return formattedDate;
  }
  
  /**
   * Escapes the five HTML-significant characters so that system names, addresses and exception
   * text can go into element bodies and quoted attribute values. For example, a"b<c becomes
   * a&quot;b&lt;c. Null stays null, which JspWriter.print then writes as "null".
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null; 
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      } 
    } 
    return sb.toString();
  }
  
  /**
   * Releases both the allocation and usage flags held under the "DELETE_FLAG_USER" owner; a null
   * system is ignored, so callers can pass getEntSystem results unchecked.
   */
  private void clearDeleteFlags(EntSystem entSys) {
    if (null != entSys) {
      entSys.releaseAllocationFlag("DELETE_FLAG_USER");
      entSys.releaseUsageFlag("DELETE_FLAG_USER");
    } 
  }
  
  /**
   * A non-null return is a message that _jspService shows in red. Null means one of three things:
   * nothing was selected; the requests were sent and the browser redirected (response committed);
   * or an exception occurred, in which case its text was already printed to writer.
   */
  String processDelete(HttpSession session, HttpServletRequest request, HttpServletResponse response, JspWriter writer) {
    String[] list = request.getParameterValues("getlocalweblmsid");
    int errorMessages = 0;
    List requests = new ArrayList();
    // The cast relies on _jspService having verified that the current product is an
    // EnterpriseProduct.
    EnterpriseProduct _sp = (EnterpriseProduct)getCurrentProduct(session);
    DeleteSystemHistory dh = _sp.getDeleteSystemHistory();
    if (dh == null)
      return getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.recordsunavailable"); 
    SessionRecords sSession = dh.getServerSession();
    if (sSession == null)
      return getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.sessionrecordscreateerror"); 
    // A DeleteRequest is created on every submit, before checking whether any system was selected;
    // the messages queued on it are what the render step prints.
    DeleteRequest dReq = sSession.createDeleteRequest();
    if (dReq == null)
      return getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.deleterequestcreateerror"); 
    // With no checkbox selected the method returns null, and the page simply re-renders without a
    // message.
    if (list != null) {
      EntSystemConfig entConfig = null;
      try {
        String errorPage = null;
        ConfigManager services = getServices();
        entConfig = services.getEntSystemConfig(_sp.getProductName());
        String errorMsg = null;
        List errorMessageList = new Vector();
        Collection responses = null;
        int resultSize = 0;
        if (entConfig == null)
          return getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.configobjectnotfound"); 
        // One pass per selected sid; sids that no longer resolve to a system are skipped silently.
        for (int j = 0; j < list.length; j++) {
          EntSystem entSys = entConfig.getEntSystem(list[j]);
          if (entSys == null)
            continue;
          // A system that is not configured is removed locally through entConfig.deleteSystem and
          // gets a queued message; no server request is built for it.
          if (!entSys.isConfigured()) {
            LogWriter dmg = dReq.createLocalWebLM(entSys
                .getSystemName(), entSys
                .getIpAddress(), entSys
                .getSid());
            String deleteResult = entConfig.deleteSystem(list[j], dmg);
            String d_str = deleteResult + " (" + escapeHtml(entSys.getIpAddress()) + " )";
            dReq.addMessage(d_str);
            // Splits WebLMUtils.getDate() at its first space: "d t" becomes "d" and " t", keeping
            // the leading space. Input without a space makes indexOf return -1, and the substring
            // call throws into the outer catch.
            String smg = WebLMUtils.getDate();
            int slash = smg.indexOf(" ");
            dmg.setValues(smg.substring(0, slash), smg.substring(slash), "Non-configured (Host ID unavailable) Local WebLM Server.");
            continue;
          }  
          // Flags are released first and then both grabbed. If either grab fails, whatever was
          // taken is released again, the system is reported with the deleteerrorperiodicinprogress
          // text and skipped, so a queued request always holds both flags.
          clearDeleteFlags(entSys);
          boolean periodicGrab = entSys.grabAllocationFlag("DELETE_FLAG_USER");
          boolean usageGrab = entSys.grabUsageFlag("DELETE_FLAG_USER");
          String d_str = "";
          if (!periodicGrab || !usageGrab) {
            clearDeleteFlags(entSys);
            d_str = getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.deleteerrorperiodicinprogress") + "( " + escapeHtml(entSys
              .getIpAddress()) + " )";
            dReq.addMessage(d_str);
            continue;
          } 
          // One request per system, all built with the session's shared client id; the request
          // text is left empty.
          EnterpriseRequest eReq = new EnterpriseRequest(getServices(), _sp, getOrCreateClientId(session), "deletelocalweblm");
          eReq.addEnterpriseProduct(_sp.getProductName(), _sp
              .getReleaseNumber());
          eReq.addEnterpriseSystem(_sp.getSystemId(), entSys);
          eReq.addStandardElements();
          eReq.setRequestText("");
          requests.add(eReq);
        } 
        // Called even when every selection was skipped or handled locally, so requests may be
        // empty. The wait-page description comes from the UI bundle, and a successful send returns
        // to this page.
        errorPage = runDeleteRequests(session, response, getUiString(session, "weblmconfigenterprisesitedelete.text.deletelocalweblmstatus"), requests, "weblmconfigenterprisesitedelete.jsp");
        // A non-null reply means the code was not "0", so the flags grabbed for each queued system
        // are released by looking the system up again through the request's sid. The parsed reply
        // message is returned, or the generic deleteexception text when there is none.
        if (errorPage != null) {
          responses = null;
          for (int k = 0; k < requests.size(); k++) {
            EnterpriseRequest eReq1 = (EnterpriseRequest)requests.get(k);
            if (null != eReq1) {
              EntSystem entSys1 = entConfig.getEntSystem(eReq1.getSid());
              clearDeleteFlags(entSys1);
            } 
          } 
          String m = ResponseDocument.parseMessage(errorPage);
          return (m != null) ? m : getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.deleteexception");
        } 
      } catch (Exception ex) {
        if (entConfig != null)
          for (int k = 0; k < list.length; k++)
            clearDeleteFlags(entConfig.getEntSystem(list[k]));
        try {
          String msg = getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.deleteexception");
          String debugMessage = " " + escapeHtml(ex.getMessage());
          writer.print(msg);
          writer.println(debugMessage);
        } catch (IOException iOException) {}
      } 
    } 
    return null;
  }
  
  /**
   * Paths of the included pages reported by getDependants; the static block fills it once at class
   * load, and getDependants returns this same Vector.
   */
  private static Vector<String> DEPENDANTS = new Vector<>(2);
  
  public List getDependants() {
    return DEPENDANTS;
  }
  
  /**
   * Validates the current product, handles cancel or submit, and renders the page top, the queued
   * messages, the system table with checkboxes, and the page bottom. A redirect from any branch
   * returns at once, so nothing further is written.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    JspFactory _jspxFactory = null;
    Object page = this;
    JspWriter out = null;
    Object exception = null;
    PageContext pageContext = null;
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Asks for a session and an 8192-character autoflush buffer; while the markup written so far
      // fits in that buffer, the response is not yet committed and the redirects below can still
      // be sent.
      PageContext pageContext1 = _jspxFactory.getPageContext(this, request, response, (String)null, true, 8192, true);
      pageContext = pageContext1;
      ServletContext application = pageContext1.getServletContext();
      ServletConfig config = pageContext1.getServletConfig();
      HttpSession session = pageContext1.getSession();
      JspWriter jspx_out = pageContext1.getOut();
      out = jspx_out;
      out.write("\r\n\r\n");
      String errorMessage = null;
      boolean fatalError = false;
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n");
      // write(int) emits one character; 13 and 10 are CR and LF, so these calls add only
      // whitespace.
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n");
      // validateForm requires at least one checked getlocalweblmsid box and two confirmations. It
      // takes the displayed name from frm.elements[i+1], so each checkbox must stay directly
      // followed by its hidden sysname input, as the row markup below has it.
      out.write("\r\n\r\n\r\n\r\n<script type=\"text/javascript\">\r\n\tfunction validateForm()\r\n\t{\r\n\t\tfrm = document.deletelocalweblm;\r\n\t\tlen = frm.elements.length;\r\n\t\toneChecked = false;\r\n\t\tlist = \"\";\r\n\t\tmsg1 = \"Deleting a Local WebLM will result in Master WebLM releasing the \"\r\n\t\t\t\t+ \"licenses allocated to that Local WebLM. \"\r\n\t\t\t\t+ \"As a result Licensed Applications being served by the corresponding Local WebLM\"\r\n\t\t\t\t+ \" will no longer be able to acquire/renew licenses. \"\r\n\t\t\t\t+ \"Are you sure you want to continue ?\";\r\n\t\tmsg2 = \"This process will take some time.\\n\"\r\n\t\t\t\t+ \"You have selected following Local WebLM(s) for deletion:\\n\";\r\n\t\tmsg22 = \"\\nAre you sure you want to delete the above mentioned Local WebLM(s)?\";\r\n\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (frm.elements[i].name == \"getlocalweblmsid\")\r\n\t\t    {\r\n\t\t    \tif(frm.elements[i].checked)\r\n\t\t    \t{\r\n\t\t\t\t\toneChecked = true;\r\n\t\t\t\t\tlist = list + \"-- \" + frm.elements[i+1].value + \"\\n\";\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\tif(oneChecked == false)\r\n\t\t{\r\n\t\t\talert(\"Please select atleast one Local WebLM before hitting \\\"Delete\\\" button.\");\r\n");
      out.write("\t\t\treturn false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\tif(confirmDelete(msg1))\r\n\t\t\t{\r\n\t\t\t\tif( confirm(msg2 + list + msg22))\r\n\t\t\t\t{\r\n\t\t\t\t\treturn true; // this is where we return true for final say\r\n\t\t\t\t}\r\n\t\t\t\telse\r\n\t\t\t\t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t}\r\n\t\t\telse\r\n\t\t\t{\r\n\t\t\t\treturn false;\r\n\t\t\t}\r\n\t\t}\r\n\r\n\t\treturn true;\r\n\t}\r\n\r\n\tfunction confirmDelete(delUrl)\r\n\t{\r\n\t\tif (confirm(delUrl))\r\n\t\t{\r\n\t\t\treturn true;\r\n\t  \t}\r\n\t  \telse\r\n\t  \t{\r\n  \t\t\treturn false;\r\n  \t\t}\r\n\t}\r\n\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.deletelocalweblm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getlocalweblmsid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.deletelocalweblm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getlocalweblmsid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n");
      // Toggle keeps the header toggleAll box in step: checking a row sets it only when AllChecked
      // finds every row checked, and unchecking any row clears it.
      out.write("    }\r\n    \r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n    \r\n\tfunction Toggle(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    document.deletelocalweblm.toggleAll.checked = AllChecked();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    document.deletelocalweblm.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\r\n    function AllChecked()\r\n    {\r\n\t\tml = document.deletelocalweblm;\r\n\t\tlen = ml.elements.length;\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"getlocalweblmsid\")\r\n\t\t\t{\r\n\t\t    \tif(!ml.elements[i].checked)\r\n\t\t\t\t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n</script>\r\n\r\n");
      Product currentProduct;
      // Both checks run before processDelete and the cast at the table, which is what makes those
      // casts safe from ClassCastException.
      if ((currentProduct = getCurrentProduct(session)) == null) {
        response.sendRedirect("error.jsp");
        return;
      } 
      if (!(currentProduct instanceof EnterpriseProduct)) {
        response.sendRedirect("error.jsp");
        return;
      } 
      String pageTitle = getUiString(session, "weblmconfigenterprisesitedelete.page.title");
      String pageLabel = getUiString(session, "weblmconfigenterprisesitedelete.page.location");
      // Substitutes the product version into the location text's first placeholder, e.g. "Version
      // {0}" with version 7.1 becomes "Version 7.1".
      pageLabel = MessageFormat.format(pageLabel, new Object[] { currentProduct.getVersion() });
      errorMessage = null;
      fatalError = false;
      // Any request carrying backToSystemConfig goes back to the view page without processing a
      // delete.
      if (request.getParameter("backToSystemConfig") != null) {
        response.sendRedirect("weblmconfigenterprisesiteview.jsp");
        return;
      } 
      if (request.getParameter("submitSystemConfig") != null) {
        String resultString = processDelete(session, request, response, out);
        // A null result with a committed response means runDeleteRequests redirected, so nothing
        // more may be written; otherwise the page renders normally.
        if (resultString == null) {
          if (response.isCommitted())
            return;
          fatalError = false;
        } else {
          fatalError = true;
          errorMessage = resultString;
        }
      } 
      out.write("\r\n\r\n");
      // Passes the title and location to the page-top include as URL-encoded query parameters; the
      // indexOf test picks '&' or '?' as the separator.
      JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + ("weblmpagetop.jsp".indexOf('?') > 0 ? '&' : '?') + 
          JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding()) + '=' + 
          JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle), request.getCharacterEncoding()) + "&" + 
          JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding()) + '=' + 
          JspRuntimeLibrary.URLEncode(String.valueOf(pageLabel), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n\r\n");
      out.write("<table>\r\n");
      ConfigManager services = getServices();
      EnterpriseProduct _sp = (EnterpriseProduct)currentProduct;
      DeleteSystemHistory dh = _sp.getDeleteSystemHistory();
      if (dh == null) {
        out.println(getUiString(session, "weblmconfigenterprisesitedelete.infoMsg.text.historyrecordsnotfound"));
      } else {
        SessionRecords sSession = dh.getServerSession();
        if (sSession == null) {
          out.println(getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.sessionrecordsnotfound"));
        } else {
          // Reads the existing DeleteRequest here rather than creating one, so the messages queued
          // by processDelete are shown once.
          DeleteRequest dReq = sSession.getDeleteRequest();
          if (dReq != null) {
            List messages = dReq.getMessages();
            if (messages != null) {
              for (int i = 0; i < messages.size(); i++) {
                out.write("<tr><td class=\"blacktext\">");
                String message = (messages.get(i) != null) ? (String)messages.get(i) : "";
                // Printed as HTML without escaping; processDelete escapes only the IP address part
                // of each message it queues.
                out.print(message);
                out.write("</td></tr>");
              } 
              // Cleared after printing so each message appears on one page view only.
              dReq.clearMessages();
            } 
          } 
        } 
      } 
      out.write("\r\n</table>\r\n\r\n");
      EntSystemConfig entConfig = _sp.getUsageHistory();
      Collection c;
      if (entConfig == null) {
        out.println(getUiString(session, "weblmconfigenterprisesitedelete.text.infoMsg.datanotavailable")); 
      } else if ((c = entConfig.getEntSystems()).size() < 2) {
        out.write("\r\n\t\t<table border=\"0\">\r\n\t\t<tr></tr>\r\n\t\t<tr>\r\n\t\t\t<td class=\"blacktext\">");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.infoMsg.nosystemsdefined"));
        out.write("</td>\r\n\t\t</tr>\r\n\t\t</table>\r\n\t\t");
      } else {
        out.write("\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.infoMsg.clickChangeToSaveData"));
        out.write("</td>\r\n\t</tr>\r\n</table>\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");
        // The processDelete message is shown only in this branch, so it does not appear when the
        // config is missing or when fewer than two systems exist.
        if (errorMessage != null)
          if (fatalError == true) {
            out.write("\r\n\t\t\t\t\t<font color=\"red\">");
            out.print(errorMessage);
            out.write("</font>\r\n\t\t\t\t\t");
          } else {
            out.write(errorMessage);
          }  
        out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n<!-- main table -->\r\n<form action=\"");
        out.print("weblmconfigenterprisesitedelete.jsp");
        out.write("\" method=\"post\" name=\"deletelocalweblm\">\r\n\t<table width=\"449\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t<td width=\"100\"></td>\r\n\t<td bgcolor=\"#325784\">\r\n\t\t<table border=\"0\" cellpadding=\"4\" cellspacing=\"1\" width=\"349\">\r\n\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.text.syscfg.name"));
        out.write("</td>\r\n\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.text.syscfg.ipaddr"));
        out.write("</td>\r\n\t\t\t<td width=\"40\" valign=\"top\" class=\"boldwhite\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t</tr>\r\n\t\t");
        Iterator iter3;
        // Entries that are null or whose sid is "0" get no row; each remaining row's checkbox
        // value is the escaped sid, which processDelete receives as a getlocalweblmsid value.
        for (iter3 = c.iterator(); iter3.hasNext(); ) {
          EntSystem entSys = (EntSystem)iter3.next();
          if (entSys == null || 
            entSys.getSid().equalsIgnoreCase("0"))
            continue; 
          out.write("\r\n\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t<td width=\"150\" valign=\"top\" class=\"blacktext\">");
          out.print(escapeHtml(entSys.getSystemName()));
          out.write("</td>\r\n\t\t\t\t<td width=\"150\" valign=\"top\" class=\"blacktext\">");
          out.print(escapeHtml(entSys.getIpAddress()));
          out.write("</td>\r\n\t\t\t\t<td width=\"40\" valign=\"top\" class=\"blacktext\"><!-- Display all systems -->\r\n\t\t\t\t\t<input type=\"checkbox\" name=\"getlocalweblmsid\" onclick=\"Toggle(this);\" value=\"");
          out.print(escapeHtml(entSys.getSid()));
          out.write("\">\r\n\t\t\t\t\t<!-- Hidden variable for system name -->\r\n\t\t\t\t\t<input name=\"sysname\" type=\"hidden\" value=\"");
          out.print(escapeHtml(entSys.getSystemName()));
          out.write("\"/>\r\n\t\t\t\t</td>\r\n\r\n\t\t\t\t</tr>\r\n\t\t\t\t");
        } 
        // The submit button's name, submitSystemConfig, is the parameter that starts processDelete
        // on the next post.
        out.write("\r\n\t\t</table>\r\n\r\n\t</td>\r\n\t</tr>\r\n\t</table>\r\n\t<br>\r\n\t\t\r\n\t<br>\r\n\t\r\n\t<!-- Submit & Cancel button -->\r\n\t<table border=0 cellpadding=2 cellspacing=0 width=549>\r\n\t\t<tr> \r\n\t\t\t<td width=\"201\">&nbsp;</td>\r\n\t\t\t<td><input onClick=\"return validateForm()\" type=\"submit\" name=\"submitSystemConfig\" value=\"");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.button.submit"));
        out.write("\"></td>\r\n\t\t\t<td width=\"299\"><input type=\"reset\" name=\"backToSystemConfig\" value=\"");
        out.print(getUiString(session, "weblmconfigenterprisesitedelete.button.cancel"));
        out.write("\" ></td>\r\n\t\t</tr>\t\r\n\t\t<tr>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t</table>\t\r\n</form>\r\n\t");
      } 
      out.write("\r\n\t\r\n");
      JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
      // SkipPageException is ignored; any other throwable first has buffered output discarded,
      // then goes to handlePageException.
      if (!(t instanceof SkipPageException)) {
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer(); 
        if (pageContext != null)
          pageContext.handlePageException(t); 
      } 
    } finally {
      // Runs on every path, including the early returns after redirects, so the page context is
      // always returned to the factory.
      if (_jspxFactory != null)
        _jspxFactory.releasePageContext(pageContext); 
    } 
  }
  
  static {
    // Registers the two common pages as dependants, listed by getDependants.
    DEPENDANTS.add("/weblmcommon.jsp");
    DEPENDANTS.add("/weblmlocale.jsp");
  }
}
