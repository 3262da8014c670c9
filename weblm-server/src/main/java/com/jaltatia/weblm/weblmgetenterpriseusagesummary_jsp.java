/*
 * Renders an enterprise usage summary page: it lists the systems of the enterprise product held in
 * the session, with one checkbox per system, inside a form that posts back to this page. When the
 * query button is posted, each checked system id becomes an enterprise usage query request. The
 * requests are submitted through the WebLMManager facade, and the browser is redirected to a wait
 * page that later returns here with requestsComplete set. On that return the page gathers the
 * pending results for the session's client id and turns non-zero result codes into an HTML error
 * message. If exactly one system was selected, it then redirects to that system's usage page.
 * Session attributes carry the current product, the locale and cached bundles, the client id and
 * the single selected system id across these round trips.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.SystemRequestList;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.EnterpriseRequest;
import com.jaltatia.weblm.request.ResponseDocument;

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
 * This JSP page displays the enterprise level usage
 * status.  The user can select one or more systems
 * to use as input when querying usage.  When the query
 * completes and exactly one system was selected, the
 * control is redirected to the usage page for that system.
 */
public final class weblmgetenterpriseusagesummary_jsp extends HttpJspBase {
    
    /**
     * Session attribute key for the Product that this page and others read; the service method
     * needs an EnterpriseProduct stored under it.
     */
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    
    /**
     * Session attribute key that caches the client id, so every request from one session shares
     * the same id.
     */
    static final String CLIENT_ID_KEY = "weblm-client-id";
    
    static final String ERROR_PAGE_PATH = "error.jsp";
    
    /**
     * Used as a session attribute key by setErrorPage and getErrorPage; it has the same text as
     * ERROR_PAGE_PATH but serves a different purpose.
     */
    static final String ERROR_PAGE_NAME = "error.jsp";
    
    static final String EMPTY_STRING = "";
    
    private static AppLogger LOG = AppLogger.getLogger("WebLMUI");

    // Reference to session-scoped Locale object
    static final String LOCALE_KEY = "weblm-locale";

    // Static definitions of related bundle identifiers
    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_NAME = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";

    // Base names of the resource bundles
    private static final String UI_BUNDLE_ID = "WebLMUI";
    private static final String ERROR_BUNDLE_ID = "WebLMError";
    private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";
    
    /**
     * Return target passed to the wait page; it gets requestsComplete=true appended so this page
     * knows the queries have finished.
     */
    private static final String SELF_PAGE_PATH = "weblmgetenterpriseusagesummary.jsp";
    
    private static final String ENTERPRISE_USAGE_PAGE = "weblmentgetusage.jsp";
    
    /**
     * Session attribute key that holds the selected sid across the redirect to the wait page and
     * back; it is set only when one system was selected.
     */
    private static final String CURRENT_SID_KEY = "weblm-current-sid";

    /**
     * Paths of the pages this page depends on, filled once in the static block and returned by
     * getDependants.
     */
    private static Vector DEPENDANT_PAGES = new Vector(2);
    
    static {
        DEPENDANT_PAGES.add("/weblmcommon.jsp");
        DEPENDANT_PAGES.add("/weblmlocale.jsp");
    }

    
    // --- BEGIN: Context-to-Domain Web Conversion Utilities ---

    ConfigManager getServiceFacade() {
        return WebLMManager.getInstance();
    }
    
    Product getCurrentProduct(HttpSession session) {
        return (Product)session.getAttribute(CURRENT_PRODUCT_KEY);
    }
    
    /**
     * Storing null removes the attribute rather than storing a null value, so getCurrentProduct
     * afterwards returns null.
     */
    void setCurrentProduct(HttpSession session, Product value) {
        if(value != null) {
            session.setAttribute(CURRENT_PRODUCT_KEY, value);
        } else {
            session.removeAttribute(CURRENT_PRODUCT_KEY);
        }
    }
    
    /**
     * Looks the feature up through the facade and makes it the session's current product; a null
     * lookup result clears the current product.
     */
    Product loadProduct(HttpSession session, String featureName2) {
        Product product = getServiceFacade().findFeature(featureName2);
        setCurrentProduct(session, product);
        return product;
    }
    
    /**
     * Return the session's current product if its name2 value matches the
     * input name2 value.  Otherwise, or if the input is null, return null.
     */
    Product findCurrentProduct(HttpSession session, String name2) {
        // Compares the product's getName with name2 by equals, so the match is case sensitive; a
        // null name2 skips the session lookup altogether.
        Product current = null;
        if(name2 != null) {
            current = getCurrentProduct(session);
            if(current != null && !current.getName().equals(name2)) {
                current = null;
            }
        }
        return current;
    }
    
    void setErrorPage(HttpSession session, String path) {
        session.setAttribute(ERROR_PAGE_NAME, path);
    }
    
    String getErrorPage(HttpSession session) {
        return (String)session.getAttribute(ERROR_PAGE_NAME);
    }
    
    String getUserName(HttpSession session) {
        return (String)session.getAttribute("weblm-user");
    }
    
    /**
     * Builds a log prefix of the form "Remote user: user[host(address)] - "; a null request yields
     * the empty prefix, so the log helpers still work without a request.
     */
    String describeRequestor(HttpServletRequest req) {
        String prefix = EMPTY_STRING;
        if(req != null) {
            prefix = new StringBuffer("Remote user: ")
                .append(req.getRemoteUser())
                .append("[")
                .append(req.getRemoteHost())
                .append("(")
                .append(req.getRemoteAddr())
                .append(")] - ")
                .toString(); 
        }
        return prefix;
    }
    
    void logDebug(HttpServletRequest req, Object msg) {
        LOG.trace(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString());
    }

    void logInfo(HttpServletRequest req, Object msg) {
        LOG.info(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString());
    }

    void logWarning(HttpServletRequest req, Object msg) {
        LOG.warn(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString());
    }

    void logError(HttpServletRequest req, Object msg, Throwable exc) {
        LOG.warnWithCause(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString(),
        exc);
    }
    
    void logTrace(HttpServletRequest req, Object msg) {
        LOG.error(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString());
    }

    void logWarningWithCause(HttpServletRequest req, Object msg, Throwable exc) {
        LOG.errorWithCause(new StringBuffer()
        .append(describeRequestor(req))
        .append(msg)
        .toString(),
        exc);
    }
    
    /**
     * Replaces the five HTML-significant characters with entities so that text from responses or
     * bundles can be printed into markup; for example "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;". Null passes through as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Inspect the input collection of responses and determine if they
     * represent any errors.  For any responses that contain errors,
     * append the translated error messages to a single StringBuffer,
     * and return that object's string equivalent.  If there are no 
     * error messages, the return results will be null.
     */
    String buildStatusMessage(Collection statusList) {
        // A null collection means there is nothing to report and yields null, the same as a
        // collection with only successes.
        if(statusList == null) {
            return null;
        }
        // Holds "pfsId:code" keys already reported, so each enterprise id and result code pair
        // adds one message at most.
        ArrayList reportedCodes = new ArrayList();
        
        /**
         * Copy the aggregate result messages, and iterate over them
         * one-by-one to identify errors that need to be aggregated
         * into a cumulative message.  Note, there may be more than one
         * PFS ID represented by the status messages, along with one or more
         * possible result codes.  The set of error messages delivered to the
         * user is limited to one per PFS Id and result code.
         */
        statusList = new ArrayList(statusList);
        // Created lazily, so the method returns null unless at least one response is not a
        // success.
        StringBuffer buf = null;
        for(Iterator it = statusList.iterator(); it.hasNext(); ) {
            String statusXml = (String)it.next();
            String code = ResponseDocument.parseCode(statusXml);
            // Only an explicit code "0" counts as success; a response whose code cannot be parsed
            // (null) falls through and is reported as an error.
            if(code != null && code.equals("0")) {
                continue;
            }
            // If we got this far, there is a message to record
            if(buf == null) {
                buf = new StringBuffer();
            }
            String pfsId = ResponseDocument.extractEnterpriseId(statusXml);
            String msg = escapeHtml(ResponseDocument.parseMessage(statusXml));
            // A message without an enterprise id is checked against the text gathered so far; if
            // the same text is already in the buffer it is skipped, even when its code differs.
            if(pfsId == null) {
                // Messages that aren't enterprise-specific are recorded once each.
                if(buf.indexOf(msg) == -1) {
                    buf.append(new StringBuffer()
                        .append("<br>")
                        .append(msg)
                        .toString());
                }
            }
            // Example: responses (A, code 5), (A, code 5) and (A, code 7) add two lines, one for
            // "A:5" and one for "A:7", because the second "A:5" is already in reportedCodes.
            if(pfsId != null && !reportedCodes.contains(new StringBuffer().append(pfsId).append(":").append(code).toString())) {
                reportedCodes.add(new StringBuffer().append(pfsId).append(":").append(code).toString());
                buf.append(new StringBuffer()
                    .append("<br>")
                    .append(msg)
                    .toString());
            }
        }
        // Each reported message is preceded by a line break tag, so the result starts with one,
        // for example "<br>first<br>second".
        return (buf != null) ? buf.toString() : null;
    }
    
    /**
     * Use the local service facade to asynchronously execute the list of requests 
     * provided as the http parameter.  If the requests are successfully submitted,
     * forward the web control to a "wait" page that monitors progress and displays
     * a status indicator.  Return location and status description are specified
     * as input parameters.  If unsuccessful, return the status message that
     * contains the error message.
     */
    String runUsageQueries(HttpSession session, HttpServletResponse response, String statusDesc, List requestList, String waitReturn) throws IOException {
        // Invoke the queries and wait for the completion in the next pass.
        String status = getServiceFacade().submitRequests(requestList);
        // The submit call returns a status document; only a parsed code of "0" means the requests
        // were accepted.
        String code = ResponseDocument.parseCode(status);
        // On success it sets two session attributes before redirecting: transient-nextServlet
        // becomes waitReturn plus "?requestsComplete=true", for example
        // "weblmgetenterpriseusagesummary.jsp?requestsComplete=true", and transient-requestDesc is
        // the status description. It then returns null, and the caller must write nothing further.
        if(code != null && code.equals("0")) {
            // If successfully invoked, redirect to the wait page, which
            // returns to the given page once the requests are complete.
            session.setAttribute("transient-nextServlet", new StringBuffer()
                .append(waitReturn)
                .append("?requestsComplete=true")
                .toString());
            session.setAttribute("transient-requestDesc", statusDesc);
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        } else {
            // On failure the whole status document is returned unchanged, and the caller extracts
            // its message.
            return status;
        }
    }
    /**
     * Produce a client ID to denote the source of any asynchronous
     * requests that are issued.
     */
    String getClientId(HttpSession session) {
        // The id is obtained from the manager only on the first call in a session and cached
        // afterwards. The same id tags submitted requests and is later used to fetch their pending
        // results, so both steps have to use this method.
        String id = (String)session.getAttribute(CLIENT_ID_KEY);
        if(id == null) {
            id = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_KEY, id);
        }
        return id;
    }

    // --- BEGIN: Locale and UI Management --- 

    void setLocale(HttpSession session, Locale loc) {
        // Replacing the cached bundle attributes makes getResourceBundle return bundles for the
        // new locale instead of the ones cached for the old locale.
        session.setAttribute(LOCALE_KEY, loc);
       
        // Override this value in the session to force a reload of the bundle
        ResourceBundle uiBundle = ResourceBundle.getBundle(UI_BUNDLE_ID, loc);
        ResourceBundle errBundle = ResourceBundle.getBundle(ERROR_BUNDLE_ID, loc);
        ResourceBundle uiResBundle = ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_CLASS, loc);
        session.setAttribute(UI_BUNDLE_NAME, uiBundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_NAME, uiResBundle);
    }
    
    Locale getLocale(HttpSession session) {
        return (Locale)session.getAttribute(LOCALE_KEY);
    }
    
    ResourceBundle getResourceBundle(HttpSession session, String bundleKey, String baseName) {
        // Bundles are cached per session under bundleKey; a bundle already cached is returned
        // without checking the current locale, which is why setLocale overwrites the cache.
        ResourceBundle bundle = (ResourceBundle)session.getAttribute(bundleKey);
        if(bundle == null) {
            Locale loc = getLocale(session);
            // A session with no locale set falls back to the JVM default locale.
            if(loc == null) {
                loc = Locale.getDefault();
            }
            bundle = ResourceBundle.getBundle(baseName, loc);
            if(bundle != null) {
                session.setAttribute(bundleKey, bundle);
            } else {
                throw new IllegalStateException(new StringBuffer()
            .append("Unable to resolve resource bundle named: ")
            .append(baseName)
            .toString());
            }
        }
        return bundle;
    }
    
    String getUiText(HttpSession session, String key) throws MissingResourceException {
        String val = null;
        // First tries the WebLM UI bundle; a key missing there is swallowed and the lookup moves
        // to the UI resource bundle class, where a missing key is not caught and propagates as
        // MissingResourceException.
        ResourceBundle bundle = getResourceBundle(session, UI_BUNDLE_NAME, UI_BUNDLE_ID);
        try {
            if(bundle != null && (val = bundle.getString(key)) != null) {
                return val;
            }
        } catch(MissingResourceException exc) {
        }
        bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if(bundle != null && (val = bundle.getString(key)) != null) {
            return val;
        }
        return null;
    }
    
    String getErrorText(HttpSession session, String key) throws MissingResourceException {
        String val = null;
        // Same two-step lookup as getUiText, but it starts from the error bundle and falls back to
        // the UI resource bundle class.
        ResourceBundle bundle = getResourceBundle(session, ERROR_BUNDLE_NAME, ERROR_BUNDLE_ID);
        try {
            if(bundle != null && (val = bundle.getString(key)) != null) {
                return val;
            }
        } catch(MissingResourceException exc) {
        }
        bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if(bundle != null && (val = bundle.getString(key)) != null) {
            return val;
        }
        return null;
    }
    
    String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
        // String arrays and objects are looked up only in the UI resource bundle class, with no
        // fallback.
        ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if(bundle != null) {
            return bundle.getStringArray(key);
        }
        return null;
    }
    
    Object getUiObject(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if(bundle != null) {
            return bundle.getObject(key);
        }
        return null;
    }
    
    /**
     * Format the input date object according to the date/time format associated with the
     * current locale.  If the object is null, the return value is an empty string.
     * If the attempt to format the object fails for some reason, the default to string
     * value of the object is returned. 
     */
    String formatDate(HttpSession session, Date date) {
        String out = EMPTY_STRING;
        if(date == null) {
            return out;
        }
        try {
            // Starts from the locale's short date and short time format; when the format is a
            // SimpleDateFormat, the localized pattern under weblmlocale.simpledateformat, if
            // present, replaces it.
            DateFormat fmt = DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, getLocale(session));
            if(fmt instanceof SimpleDateFormat) {
                String pattern = getUiText(session, "weblmlocale.simpledateformat");
                if(pattern != null) {
                    ((SimpleDateFormat)fmt).applyPattern(pattern);
                }
            }
            // Any exception while building or applying the format, including a missing pattern key
            // raised by getUiText, is caught below, and the date's toString is returned instead.
            out = fmt.format(date);
        } catch(Exception exc) {
            out = date.toString();
        }
        return out;
    }
    
    public List getDependants() {
    	return DEPENDANT_PAGES;
    }


  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      
      // Initialize factory and facade for servlet functionality      
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");

      // Initialize optional objects
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      // The page context is created with a session, an 8192-character buffer and autoflush. The
      // buffer allows the catch block to discard partial output before the error handling runs.
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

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
      out.write("\r\n\r\n\r\n");
      out.write("\r\n\r\n<!-- Client Side Javascriptlets -->\r\n<script type=\"text/javascript\">\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.usageForm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.usageForm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n    }\r\n    \r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n    \r\n\tfunction Toggle(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    document.usageForm.toggleAll.checked = AllChecked();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    document.usageForm.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\r\n    function AllChecked()\r\n    {\r\n\t\tml = document.usageForm;\r\n");
      out.write("\t\tlen = ml.elements.length;\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t    \tif(!ml.elements[i].checked)\r\n\t\t\t\t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n\r\n    function myvoid()\r\n    {\r\n    \t// Purposely a do nothing function.\r\n    }\r\n\r\n\t// Function to validate if user has clicked atlease one check box before submitting\r\n\tfunction validateForm()\r\n\t{\r\n\t\tfrm = document.usageForm;\r\n\t\tlen = frm.elements.length;\r\n\t\toneChecked = false;\r\n\r\n\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (frm.elements[i].name == \"getusagesid\")\r\n\t\t    {\r\n\t\t    \tif(frm.elements[i].checked)\r\n\t\t    \t{\r\n\t\t\t\t\toneChecked = true;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\tif(oneChecked == false)\r\n\t\t{\r\n\t\t\talert(\"Please select atleast one system before hitting \\\"Query Usage\\\" button.\");\r\n\t\t\treturn false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\treturn true;\r\n\t\t}\r\n\t}\r\n\r\n</script>\r\n\r\n");
          // identify the currently selected product
          EnterpriseProduct product = (EnterpriseProduct)getCurrentProduct(session);
          // The session product must be an EnterpriseProduct. If none is stored the user is sent
          // to the error page, and a product of another type fails the cast and reaches the catch
          // block.
          if(product == null) {
              response.sendRedirect(ERROR_PAGE_PATH);
              return;
          }
          // The location line is the localized template with the product display name substituted
          // as argument 0.
          String pageText = MessageFormat.format(getUiText(session, "weblmgetentusagesummary.page.location"), product.getDisplayName());
          String pageTitle = getUiText(session, "weblmgetentusagesummary.page.title");
          
          // Retrieve the sub-systems managed by this product.
          SessionTable table = getServiceFacade().getSystemInfo(product.getName()).getSessionTable(product.getSystemId());
          // The session table supplies both the per-system rows drawn below and the default sid
          // used in the usage-by-system links.
          HashMap sessionMap = table.getSessionMap();
          SystemRequestList history = null;
          String refreshMessage = EMPTY_STRING;
          List requestList = null;
          boolean errorState = false;
          // Process the 'submit' button request for all selected systems
          // in the list, if it is submitted.
          if(request.getParameter("submitUsageQuery") != null) {
              // Only a post of the query button (submitUsageQuery present) starts queries; a plain
              // visit or a return from the wait page skips this block.
              EntSystemConfig entConfig = getServiceFacade().getSystemFeatures(product.getName());
              // If a system or set of systems is selected, start the query
              String[] ids = request.getParameterValues("getusagesid");
              // When no checkbox was selected the parameter is null and no request is built;
              // validateForm normally blocks that case in the browser.
              if(ids != null) {
                  requestList = new ArrayList(ids.length);
                  // remember the sid only when a single system is selected
                  if(ids.length == 1) {
                    // A single selection is remembered so that the return from the wait page can
                    // redirect to that system's usage page; a multiple selection clears it, and
                    // the user stays on this summary.
                    session.setAttribute(CURRENT_SID_KEY, ids[0].toString());
                  } else {
                    session.setAttribute(CURRENT_SID_KEY, null);
                  }
                  EntSystem sub = null;
                  EnterpriseRequest req = null;
                  for(int i = 0; i < ids.length; i++) {
                    // An id the enterprise configuration cannot resolve sets errorState and stops
                    // the loop. Requests already added for earlier ids are still submitted after
                    // the loop.
                    if((sub = entConfig.getEntSystem(ids[i])) == null) {
                        errorState = true;                        
                        String errorMessage = MessageFormat.format(getUiText(session, "weblmconfigmastersys.err.cannotresolvesid"),
                                ids[i] );
                        break;
                    } else {
                      
                      // A sid of "0" resets the cached session table instead of issuing a query.
                        if(sub.getSid().equalsIgnoreCase("0")) {
                        // A resolved sid equal to "0", ignoring case, resets the session table and
                        // adds no request for that entry.
                        table.reset();
                      } else {
                        // Each request carries the session's client id, the product name, version
                        // and system id, and the resolved system; results are later gathered by
                        // that same client id.
                        String clientId = getClientId(session);
                        req = new EnterpriseRequest(getServiceFacade(), product, clientId, "entusagequery");
                        req.addEnterpriseProduct(product.getName(), product.getVersion());
                        req.addEnterpriseSystem(product.getSystemId(), sub);
                        req.addStandardElements();
                        req.setComment("");
                        requestList.add(req);
                      }
                    }
                  }
                  // Now execute the list of requests using the local service facade.
                  // When they are submitted, control transfers to the wait page.
                  String statusMsg = runUsageQueries(session, response, getUiText(session, "weblmgetusagesummary.text.usagequerystatus"), requestList, SELF_PAGE_PATH);
                  // A null status means runUsageQueries has already redirected to the wait page,
                  // so the rest of the page must not be rendered.
                  if(statusMsg == null) {
                    // control has been transferred
                    return;
                  }
                  // On a rejected submission the status message is escaped and shown in red at the
                  // top of the page.
                  refreshMessage = escapeHtml(ResponseDocument.parseMessage(statusMsg));
                  if(refreshMessage != null) {
                      errorState = true;
                  }
              }
          }
          
          // Check the results if the page is returning from the wait screen.
          if(request.getParameter("requestsComplete") != null) {
              // Set only when the wait page sends the browser back here; the results are fetched
              // by this session's client id.
              String clientId = getClientId(session);
              Collection completionList = getServiceFacade().getPendingResults(clientId);
              refreshMessage = buildStatusMessage(completionList);
              if(refreshMessage != null) {
                errorState = true;
              }
              // A single queried system is shown on its own usage page.
              String sid = (String)session.getAttribute(CURRENT_SID_KEY);
              // Reset the filter value; it no longer applies
              session.setAttribute(CURRENT_SID_KEY, null);
              // The sid is read and then cleared before the check, so a later reload with
              // requestsComplete set does not redirect again. When the sid was set, the browser is
              // sent to the per-system usage page with it, for example
              // weblmentgetusage.jsp?sid=12.
              if (sid != null) {
                response.sendRedirect(new StringBuffer()
                .append(ENTERPRISE_USAGE_PAGE)
                .append("?sid=")
                .append(sid)
                .toString());
              }
          }
          
          

      out.write("\r\n\r\n\r\n");
      // The title and location text are URL-encoded with the request's character encoding because
      // they travel as query parameters to the included page top.
      JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + "?body-title-text=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle), request.getCharacterEncoding())+"&body-location-text=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageText), request.getCharacterEncoding()), out, false);
      // The message box is shown only when a step above flagged an error and left a message;
      // refreshMessage is already escaped where it is built.
      if(errorState && refreshMessage != null) {
        out.write("\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
        out.print(refreshMessage);
        out.write("</td>\r\n\t</tr>\r\n</table>\r\n");
      }
      out.write("\r\n\r\n<!-- Display:\tNote: Click \"Usage Query\" button to execute query -->\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">");
      out.print(getUiText(session, "weblmgetentusagesummary.infoMsg.clickSubmitToExecuteQuery"));
      out.write("</td>\r\n\t</tr>\r\n</table>\r\n\r\n\r\n\t<form method=\"post\" name=\"usageForm\">\r\n\t<!-- check all/clear all/ Usage page links / Submit Query button -->\r\n\t<table width=\"580\">\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\t\t\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"160\">\r\n\t\t\t\t<!-- The usage by system link points to the first sid -->\t\t\t\t\r\n\t\t\t\t<a href=\"weblmentgetusage.jsp?sid=\r\n\t\t\t\t\t\t");

                        // Defaults to "-1" when the session map is null or empty. Otherwise it
                        // takes the sid of whichever value the HashMap iterator yields first, and
                        // HashMap makes no ordering guarantee.
                        String defaultSID = "-1";
                        if(sessionMap != null) {
                            Iterator iter = sessionMap.values().iterator();
                            ConfigAccess firstCfg;
                            if(iter.hasNext()){
                                firstCfg = (ConfigAccess) iter.next();
                                defaultSID = firstCfg.getSid();
                            }
                        }
                        
      out.write("\r\n\t\t\t\t\t\t");
      out.print(defaultSID);
      out.write("\">\r\n\t\t\t\t\t\t");
      out.print(getUiText(session, "weblmgetentusagesummary.link.usagebysystem"));
      out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\">\r\n\t\t\t\t<a href=\"weblmentgetentusage.jsp\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.enterpriseusage"));
      out.write("</a></a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"right\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.checkall"));
      out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.clearall"));
      out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n\t\t\t\t<input type=\"submit\" name=\"submitUsageQuery\" value=\"");
      out.print(getUiText(session, "weblmgetentusagesummary.button.queryusage"));
      out.write("\" onClick=\"return validateForm()\">\r\n\t\t\t</td>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t</tr>\r\n\t</table>\r\n\r\n\t<!-- Table displaying the list of Systems and the usage summary -->\r\n\t<table width=\"575\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\t\t\t\t<table width=\"575\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t\t<!-- Table header -->\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiText(session, "weblmgetentusagesummary.colhead.localweblmname"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiText(session, "weblmgetentusagesummary.colhead.ipaddress"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"170\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiText(session, "weblmgetentusagesummary.colhead.lastquery"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" align=\"center\" class=\"boldwhite\">");
      out.print(getUiText(session, "weblmgetentusagesummary.colhead.status"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"40\" valign=\"top\" class=\"boldwhite\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");

                        // Rows follow the enterprise's own system order; systems with no entry in
                        // the session table are left out of the table.
                        for(Iterator iter = product.getEnterprise().getEntSystems().iterator(); iter.hasNext(); ) {
                            EntSystem entSys = (EntSystem)iter.next();
                            ConfigAccess sub = table.getSession(entSys.getSid());
                            if(sub == null) {
                                // Skip unresolved systems
                                continue;
                            }
                            SystemRequestList fHistory = sub.getRequestHistory();
                        
      out.write("\r\n\t\t\t\t\t<!-- Table contents -->\r\n\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t<!-- System Name -->\r\n\t\t\t\t\t\t<td width=\"150\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t<a href=");
      out.print(("weblmentgetusage.jsp" + "?sid=" + sub.getSid()));
      out.write(62);
      out.print(sub.getName());
      out.write("<a/>\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t<!-- System IP Address -->\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"blacktext\">");
      out.print(sub.getIpAddress());
      out.write("</td>\r\n\t\t\t\t\t\t<!-- Last usage query time -->\r\n\t\t\t\t\t\t<td width=\"170\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
 // The last request time is always shown; for a failed status the last success time is added below
 // it in italics.
 Date lastReq = fHistory.getLastRequestTime(); 
      out.write(formatDate(session, lastReq));
 // A status of "Failed" also reassigns lastReq to the last success time, and the "Last Success"
 // label below tests that value.
 if(fHistory.getStatus().equals("Failed")) { 
      out.write("<br><br><i>");
 lastReq = fHistory.getLastSuccessTime(); 
      out.write(formatDate(session, lastReq));
 } 
      out.write("\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t<!-- Last usage query status -->\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" align=\"center\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
 String status = fHistory.getStatus(); 
 String information = fHistory.getInformation(); 
 // For a failed status, single quotes are removed first so the text cannot end the JavaScript
 // string inside alert. Then the text is HTML-escaped for the attribute, with & replaced first so
 // the entities added next are not escaped again. For example "a'b<c" becomes "ab&lt;c".
 if(status.equals("Failed")){
                                        // Strip single quotes for the Javascript string.
                                        information = information.replaceAll("\'","");
                                        // Escape HTML markup for the attribute value.
                                        information = information.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                                    
      out.write("\r\n\t\t\t\t\t\t\t\t<a href=\"javascript:myvoid()\" onMouseOver=\"alert('");
      out.print(information);
      out.write("')\">\r\n\t\t\t\t\t\t\t\t<span id=\"style1\">");
      out.print(status);
      out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
 }else{ 
      out.write(status);
 } 
 // Because lastReq now holds the last success time, the label appears only when a failed system
 // has had at least one success.
 if(status.equals("Failed") && lastReq != null) { 
      out.write("<br><br><i>");
      out.write("Last Success");
 } 
      out.write("\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t<!-- Check Box -->\r\n\t\t\t\t\t\t<td width=\"40\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t<input ");
      // Systems that are not configured get a disabled checkbox, and the browser does not submit a
      // disabled field with the form.
      out.print(entSys.isConfigured() ? "" : "disabled");
      out.write(" type=\"checkbox\" name=\"getusagesid\" onclick=\"Toggle(this);\" value=\"");
      out.print(sub.getSid());
      out.write("\">\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");
                        }
                        
      out.write("\r\n\t\t\t\t</table>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\r\n\t<!-- check all/clear all /Usage links / submit button -->\r\n\t<table width=\"580\">\r\n\t\t<tr><td></td><td></td><td></td></tr>\t\t\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"160\">\r\n\t\t\t\t<!-- The usage by system link points to the first sid -->\t\t\t\t\r\n\t\t\t\t<a href=\"weblmentgetusage.jsp?sid=");
      out.print(defaultSID);
      out.write("\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.usagebysystem"));
      out.write("</a></a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\">\r\n\t\t\t\t<a href=\"weblmentgetentusage.jsp\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.enterpriseusage"));
      out.write("</a></a>\r\n\t\t\t</td>\r\n\r\n\t\t\t<td align=\"right\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.checkall"));
      out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
      out.print(getUiText(session, "weblmgetentusagesummary.link.clearall"));
      out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n\t\t\t\t<input type=\"submit\" name=\"submitUsageQuery\" value=\"");
      out.print(getUiText(session, "weblmgetentusagesummary.button.queryusage"));
      out.write("\" onClick=\"return validateForm()\">\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n</form>\r\n\r\n\t\t\r\n");
      // The page bottom is included with the same writer, so it lands after the form in the
      // buffered output.
      JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
      // A SkipPageException ends the page without error handling. Any other throwable discards
      // buffered output that has not been flushed and is passed to the page context's error
      // handling.
      if(!(t instanceof SkipPageException)) {
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // The page context is released in every case, including after the early returns for
      // redirects.
      if(_jspxFactory != null)
        _jspxFactory.releasePageContext(pageContext);
    }
  }
}
