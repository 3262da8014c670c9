/*
 * Renders the usage summary page for the MasterProduct held in the session. It writes one table
 * row per system in the product's registry, showing its name, system id, last query date and
 * status, plus a checkbox. When the form is posted with submitUsageQuery, it builds one
 * UsageQueryRequest per checked system id and submits them all through the ConfigManager. A "0"
 * response code redirects to a wait page and stores this page with requestsComplete=true as the
 * next target; that later request collects the pending results under the same client id. Session
 * attributes carry the current product, client id, single selected sid, locale and cached resource
 * bundles between requests, and helper methods cover logging, HTML escaping, localized text and
 * date formatting.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.request.UsageQueryRequest;
import com.jaltatia.weblm.service.Application;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EnterpriseAllocation;
import com.jaltatia.weblm.service.OperationList;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.SessionStore;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.SystemRegistry;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.service.ProductManager;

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
 * Each request runs _jspService; instance state is limited to static constants, so per-user data
 * lives only in the HttpSession.
 */
public final class weblmgetusagesummary_jsp extends HttpJspBase {

    /**
     * Session key for the Product stored by setCurrentProduct; the page body only proceeds when
     * the stored object is a MasterProduct.
     */
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    /**
     * Session key under which getClientId caches the id used both to submit requests and to fetch
     * their pending results.
     */
    static final String CLIENT_ID_KEY = "weblm-client-id";
    static final String ERROR_PAGE = "error.jsp";
    /**
     * The error message is kept in the session under a key equal to the error page name, so the
     * two constants must stay the same string.
     */
    static final String ERROR_PAGE_ATTR = ERROR_PAGE;
    static final String EMPTY_STRING = "";
    /**
     * Shared by all instances; every log helper below passes its text through describeRemoteUser
     * first.
     */
    private static AppLogger LOGGER = AppLogger.getLogger("WebLMUI");

    static final String LOCALE_KEY = "weblm-locale";
    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_KEY = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";
    /**
     * The UI bundle is cached in the session under its own bundle name, and the error bundle
     * likewise, so getResourceBundle's attr and name arguments match for these two.
     */
    private static final String UI_BUNDLE_ATTR = UI_BUNDLE_NAME;
    private static final String ERROR_BUNDLE_NAME = ERROR_BUNDLE_KEY;
    private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";
    /**
     * Passed as the last argument to queryWithSystemIds and to openModule.
     */
    private static final String FLAG_ON = "1";
    private static final String SUMMARY_PAGE = "weblmgetusagesummary.jsp";
    private static final String USAGE_PAGE = "weblmgetusage.jsp";
    /**
     * Holds the one selected system id across the wait page round trip; it is cleared when several
     * ids are selected and again once read back.
     */
    private static final String SID_KEY = "weblm-current-sid";
    /**
     * getDependants returns this shared vector itself, with the two included pages added once in
     * the static block.
     */
    private static Vector DEPENDANT_PAGES = new Vector(2);

    static {
        DEPENDANT_PAGES.add("/weblmcommon.jsp");
        DEPENDANT_PAGES.add("/weblmlocale.jsp");
    }

    /**
     * Each call fetches the WebLMManager singleton as a ConfigManager, so every caller works
     * against the same service.
     */
    ConfigManager getLicenseService() {
        return WebLMManager.getInstance();
    }


    /**
     * Returns null when no product is stored; a stored attribute of another type would fail the
     * cast with a ClassCastException.
     */
    Product getCurrentProduct(HttpSession httpSession) {
        return
            (Product)httpSession.getAttribute(CURRENT_PRODUCT_KEY);
    }


    /**
     * A null product removes the attribute, so a later getCurrentProduct returns null instead of
     * the previous product.
     */
    void setCurrentProduct(HttpSession httpSession, Product prod) {
        if (prod != null) {
            httpSession.setAttribute(CURRENT_PRODUCT_KEY, prod);
        }
        else {
            httpSession.removeAttribute(CURRENT_PRODUCT_KEY);
        }
    }


    /**
     * Looks the feature up by name and always replaces the session product with the result, so a
     * failed lookup that returns null also clears it.
     */
    Product loadProduct(HttpSession httpSession, String prod) {
        Product feature = getLicenseService().findFeature(prod);
        setCurrentProduct(httpSession, feature);
        return feature;
    }


    /**
     * Returns the session product only when its name equals prod; a null prod returns null without
     * reading the session. For example, a stored product named "A" looked up as "B" yields null.
     */
    Product findProduct(HttpSession httpSession, String prod) {
        Product p = null;
        if (prod != null) {
            p = getCurrentProduct(httpSession);
            if (!((p.getName()).equals(prod)) ){
                p = null;
            }
        }
        return p;
    }


    void setErrorMessage(HttpSession httpSession, String msg) {
        httpSession.setAttribute(ERROR_PAGE_ATTR, msg);
    }


    String getErrorMessage(HttpSession httpSession) {
        return (String)httpSession.getAttribute(ERROR_PAGE_ATTR);
    }


    /**
     * Reads the "weblm-user" session attribute; null when it was never set.
     */
    String getUserName(HttpSession httpSession) {
        return (String)httpSession.getAttribute("weblm-user");
    }


    /**
     * Builds the log prefix; a request with no authenticated user gives "Remote user:
     * null[host(address)] - " because appending a null String writes "null". A null request gives
     * an empty prefix.
     */
    String describeRemoteUser(HttpServletRequest req) {
        StringBuffer desc;
        if (req != null) {
            desc = new StringBuffer();
            desc.append("Remote user: ");
            desc.append(req.getRemoteUser());
            desc.append("[");
            desc.append(req.getRemoteHost());
            desc.append("(");
            desc.append(req.getRemoteAddr());
            desc.append(")] - ");
        }
        else {
            desc = new StringBuffer(EMPTY_STRING);
        }

        return desc.toString();
    }


    /**
     * Each log helper prefixes the remote user text, and each maps to the logger method its body
     * shows rather than its name: this one writes at trace, logDebug at info, logError through
     * warnWithCause, and logTrace at error.
     */
    void logInfo(HttpServletRequest req, Object msg) {
        LOGGER.trace(describeRemoteUser(req) + msg);
    }


    void logDebug(HttpServletRequest req, Object msg) {
        LOGGER.info(describeRemoteUser(req) + msg);
    }


    void logWarn(HttpServletRequest req, Object msg) {
        LOGGER.warn(describeRemoteUser(req) + msg);
    }


    void logError(HttpServletRequest req, Object msg, Throwable th) {
        LOGGER.warnWithCause(describeRemoteUser(req) + msg, th);
    }


    void logTrace(HttpServletRequest req, Object msg) {
        LOGGER.error(describeRemoteUser(req) + msg);
    }


    void logFatal(HttpServletRequest req, Object msg, Throwable th) {
        LOGGER.errorWithCause(describeRemoteUser(req) + msg, th);
    }


    /**
     * Replaces the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;;
     * null passes through unchanged as null.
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
     * Turns response strings into one HTML fragment joined by "<br>". It returns null for a null
     * collection and also when every response has code "0", since the buffer is only created for
     * the first non-zero code. Messages are escaped before appending, so the separators are the
     * only markup.
     */
    String buildMessageHtml(Collection msgs) {
        if (msgs == null) {
            return null;
        }
        List eids = new ArrayList();
        // Iterates over a copy, so the loop walks a fixed snapshot of the caller's collection.
        Collection newMsgs = new ArrayList(msgs);
        StringBuffer temp = null;
        String enterprise;
        String code;
        String message;
        for ( Iterator i = newMsgs.iterator() ; i.hasNext() ; ) {
            String msg = (String)i.next();
            code = ResponseDocument.parseCode(msg);

            // Skip responses whose code reports no error.
             if (code != null && code.equals("0"))
                 continue;

             // Created lazily; a null buffer at the end is what tells the caller there was nothing
             // to report.
             if (temp == null)
                 temp = new StringBuffer();
             enterprise = ResponseDocument.extractEnterpriseId(msg);
             message = escapeHtml(ResponseDocument.parseMessage(msg));
             if (enterprise == null)
             {
                 // Messages without an enterprise id are de-duplicated by a substring search of
                 // the text built so far, so a message that is contained in an earlier one is
                 // skipped as well.
                 if (temp.indexOf(message) == -1)
                 {
                     temp.append("<br>").append(message);
                 }
             }

             // Messages with an enterprise id are de-duplicated per enterprise and code pair; two
             // responses from enterprise E with code 5 add only the first message, while E with
             // code 6 adds another.
             if (enterprise != null && !eids.contains(enterprise + ":" + code))
             {
                 eids.add(enterprise + ":" + code);
                 temp.append("<br>").append(message);
             }
        }

        return ((temp != null) ? temp.toString() : null);
    }


    /**
     * Sends all requests in one submitRequests call. A "0" code stores the next target and
     * description for the wait page, redirects there and returns null, so the caller must stop
     * rendering. Any other code, including a missing one, returns the raw response for the caller
     * to parse.
     */
    String runUsageQuery(HttpSession httpSession, HttpServletResponse res,
                        String queryDescription, List requests,
                        String usageServlet) throws IOException {

        ConfigManager eservice = getLicenseService();
        String response = eservice.submitRequests(requests);
        String respCode = ResponseDocument.parseCode(response);
        if ((respCode != null) && respCode.equals("0")) {
            httpSession.setAttribute("transient-nextServlet",
                                usageServlet + "?requestsComplete=true");
            httpSession.setAttribute("transient-requestDesc",
                                queryDescription);

            res.sendRedirect("weblmrequestwait.jsp");
            return null;
        }
        else {
            return response;
        }
    }


    /**
     * The first call in a session obtains an id from getRequestStatus and caches it; later calls
     * reuse it, so results fetched after the wait page match the id the requests were submitted
     * with.
     */
    String getClientId(HttpSession httpSession) {
        String id = (String)httpSession.getAttribute(CLIENT_ID_KEY);
        if (id == null) {
            id = WebLMManager.getInstance().
                getRequestStatus("WebLM JSP GUI");
            httpSession.setAttribute(CLIENT_ID_KEY, id);
        }
        return id;
    }


	// Stores the locale in the session and caches the UI bundles for it.
	void setLocale(HttpSession session, Locale locale)
	{
        session.setAttribute(LOCALE_KEY, locale);
        ResourceBundle bundle    = ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
        ResourceBundle err_bundle= ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle rbundle =
            ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_CLASS, locale);
        // The bundles are stored under the same keys getResourceBundle reads, so later lookups use
        // them without reloading.
        session.setAttribute(UI_BUNDLE_ATTR, bundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_KEY, rbundle);
	}

	/**
	 * Null until setLocale has stored a locale for this session.
	 */
	Locale getLocale(HttpSession session)
	{
		return (Locale)session.getAttribute(LOCALE_KEY);
	}

	// Returns the bundle cached in the session, otherwise loads it for the
	// session's locale (or the default locale) and caches it.
	ResourceBundle getResourceBundle(HttpSession session, String attr, String name)
	{
	    ResourceBundle bundle = (ResourceBundle)session.getAttribute(attr);
	    if (bundle == null)
	    {
	        // With no stored locale, the JVM default locale is used, and the bundle loaded for it
	        // stays cached until setLocale overwrites that attribute.
	        Locale locale = getLocale(session);
	        if (locale == null)
	           locale = Locale.getDefault();
	        bundle = ResourceBundle.getBundle(name, locale);
	        if (bundle == null)
	            throw new IllegalStateException("Unable to resolve resource bundle named: " + name);
            session.setAttribute(attr, bundle);
	    }
	    return bundle;
	}

	// Retrieves a label from the UI bundle using the specified
	// session's locale (if exists).
    String getUiText(HttpSession session, String id)
	    throws java.util.MissingResourceException
	{
       String text = null;

       // Looks in the UI properties bundle first and swallows a MissingResourceException there,
       // then tries the UI resource class bundle. A key present only in the class bundle therefore
       // still resolves.
       ResourceBundle bundle = getResourceBundle(session, UI_BUNDLE_ATTR, UI_BUNDLE_NAME);
       try
       {
           if (bundle != null)
            if ((text = bundle.getString(id)) != null)
                return text;
       } catch (MissingResourceException x) { }

       // This second lookup is not wrapped, so a key missing from both bundles throws
       // MissingResourceException out to the page's catch-all handler.
       bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);
       if (bundle != null)
          if ((text = bundle.getString(id)) != null)
            return text;

       return null;
	}


	// Retrieves an error message using the specified
	// session's locale (if exists).
    String getErrorText(HttpSession session, String id)
	    throws java.util.MissingResourceException
	{
       String text = null;

       // Same two-step lookup as getUiText, but starting from the error bundle and falling back to
       // the UI resource class bundle.
       ResourceBundle bundle = getResourceBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);
       try
       {
           if (bundle != null)
               if ((text = bundle.getString(id)) != null)
               return text;
       } catch (MissingResourceException x) { }

       bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);
       if (bundle != null)
          if ((text = bundle.getString(id)) != null)
            return text;

       return null;
	}


	// Retrieves a label from the UI bundle using the specified
	// session's locale (if exists) as a string array.
	String[] getUiStringArray(HttpSession session, String id) throws java.util.MissingResourceException
	{
       // String arrays are looked up only in the UI resource class bundle, and a missing key
       // throws from getStringArray.
       ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);
       if (bundle != null)
          return bundle.getStringArray(id);

       return null;
	}


	// Retrieves a label from the UI bundle using the specified
	// session's locale (if exists). Generic return object.
	Object getUiObject(HttpSession session, String id) throws java.util.MissingResourceException
	{
       // Like getUiStringArray, but returns the raw object stored under the key in the class
       // bundle.
       ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_CLASS);
       if (bundle != null)
          return bundle.getObject(id);

       return null;
	}


    /**
     * A null date yields an empty string. Otherwise it formats a short date and time for the
     * session locale, overriding the pattern with the UI text when the formatter is a
     * SimpleDateFormat and the key resolves; any exception along the way falls back to
     * Date.toString().
     */
    String formatDate(HttpSession session, Date date) {
      if (date == null) return "";

      String text = null;
      DateFormat df = null;
      try {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
        if (df instanceof SimpleDateFormat) {
          // A key missing from both bundles throws MissingResourceException here, which the catch
          // below turns into the Date.toString() text.
          String pat = getUiText(session, "weblmlocale.simpledateformat");
          if (pat != null)
            ((SimpleDateFormat) df).applyPattern(pat);
        }
        text = df.format(date);
      } catch (Exception x) {
        text = date.toString();
      }

      return text;
    }


    /**
     * Returns the shared static vector, not a copy.
     */
    public List getDependants() {
         return DEPENDANT_PAGES;
    }


    public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Creates the page context with a session, no error page URL, an 8192-byte buffer and
            // autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

// Page Body 	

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
            // The script's CheckAll and ClearAll set every getusagesid checkbox and the toggleAll
            // box together; Toggle recomputes toggleAll through AllChecked, which is true only
            // when every getusagesid box is checked.
            out.write("\r\n<script type=\"text/javascript\">\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.usageForm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.usageForm;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++)\r\n\t\t{\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n    }\r\n    \r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n    \r\n\tfunction Toggle(e)\r\n    {\r\n\t\tif (e.checked)\r\n\t\t{\r\n\t\t    document.usageForm.toggleAll.checked = AllChecked();\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t    document.usageForm.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\r\n    function AllChecked()\r\n    {\r\n\t\tml = document.usageForm;\r\n\t\tlen = ml.elements.length;\r\n");
            out.write("\t\tfor(var i = 0 ; i < len ; i++)\r\n\t\t{\r\n\t\t    if (ml.elements[i].name == \"getusagesid\")\r\n\t\t\t{\r\n\t\t    \tif(!ml.elements[i].checked)\r\n\t\t\t\t{\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n\r\n</script>\r\n\r\n"); 

    // Local variables
    MasterProduct product = null;
    // message is shown in the message table below; error decides whether it is drawn in red.
    String message = null;
    String url = "";
    boolean error = false;

    // Get the MasterProduct instance.
    if (getCurrentProduct(session) instanceof MasterProduct) product = (MasterProduct)getCurrentProduct(session);

    // Check if a product has been found. If not, forward to the error page.
    if (product == null) {
        // Output so far is still in the 8192-byte buffer, so the response is not yet committed and
        // the redirect can be sent; returning stops any further rendering.
        response.sendRedirect(ERROR_PAGE);
        return;
    }

    // See if usage query submit was pressed.
    if ( (request.getParameter("submitUsageQuery")) != null) {
        // Check if any system ids have been selected
        String[] sids = request.getParameterValues("getusagesid");

        // Make sure they were.
        if (sids != null) {
            // Create the list to hold the requests
            List requests = new ArrayList(sids.length);

            // Check for a single selected system ID.
            if (sids.length == 1) {
                // Set a session variable with the system id for use when
                // jumping to the usage page.
                session.setAttribute(SID_KEY, sids[0].toString());
            }
            else {
                // Clear the system id session variable key
                session.setAttribute(SID_KEY, null);
            }

            // Build a request object for each selected system id
            for (int i = 0; i < sids.length; i++) {
                // Create a request object
                UsageQueryRequest req = new UsageQueryRequest(getLicenseService(),
                                                        getClientId(session));
                // Set the product name and version
                req.queryBySystem(product.getName(), product.getVersion());

                // Set the system id to query
                req.queryWithSystemIds(product.getEnterpriseId(), sids[i], FLAG_ON);

                // Add all standard elements
                req.addStandardElements();

                // Add the host elements
                for (Iterator iter = (product.getApplications()).iterator(); iter.hasNext(); ) {
                    // Each application of the product adds its name as a host element to the
                    // request for this system id.
                    LicenseInfo app = (LicenseInfo)iter.next();
                    req.queryHost(app.getName());
                }

                // Add no signatures
                req.addSignature(EMPTY_STRING);

                // Add the request to the request list
                requests.add(req);
            }
            // The localized status text becomes the description shown on the wait page, and this
            // page is the target it returns to.
            String rc = runUsageQuery(session, response, getUiText(session,"weblmgetusagesummary.text.usagequerystatus"),
                        requests, SUMMARY_PAGE);
                        
            // A null result means runUsageQuery already redirected to the wait page, so nothing
            // more may be written.
            if (rc == null)
            	return;
            
            // A non-zero code's message is escaped and treated as an error whenever one could be
            // parsed.
            message = escapeHtml(ResponseDocument.parseMessage(rc));
            error =  (message != null);
        }
    }

    // Complete the requests if it was a forward from weblmrequestwait.jsp
    if (request.getParameter("requestsComplete") != null) {
        // Get the results of the requests
        Collection results = getLicenseService().getPendingResults(getClientId(session));

        // Create a message if any results were returned
        message = buildMessageHtml(results);
        // error is set whenever at least one pending result carried a non-zero code, since
        // buildMessageHtml returns null otherwise.
        error = (message != null);

	      // Get the system id for which the submit button was pressed. This session parameter will be present
	      // only if there was a single sid selected when the usage submit was pressed.
	      String sid = (String)session.getAttribute(SID_KEY);
	
	      // Set the system id in the session to null
	      session.setAttribute(SID_KEY, null);
	
	      // See if a system id was retrieved
	      if (sid != null)
	      {
	        // Build the redirection string
	        String urlbld = new StringBuffer(USAGE_PAGE)
	                             .append("?").append("sid")
	                             .append("=").append(sid)
	                             .toString();
	
	        // Redirect to the usage page for the selected system id
	        response.sendRedirect(urlbld);
	      }
    }

            // Inserts the product location into the localized pattern; for example, a pattern
            // "Location: {0}" with location "Lab 2" gives "Location: Lab 2".
            String body_text;
            body_text = MessageFormat.format(getUiText(session,"weblmgetusagesummary.page.location"), 
                        new Object[] {product.getLocation()});
            
            // get the page title
            String title = getUiText(session,"weblmgetusagesummary.page.title");
                        

            out.write("\r\n\r\n\r\n");
            // The top page gets the title and location as URL-encoded query parameters; since
            // "weblmpagetop.jsp" has no '?', the parameters start with '?'.
            JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + (("weblmpagetop.jsp".indexOf('?')>0)? '&': '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding())+ "&" + JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(body_text), request.getCharacterEncoding()), out, false);
            out.write("\r\n\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");
            // message is printed unescaped because its parts were escaped when built and the only
            // added markup is "<br>".
            if(message != null) {
             if (error) {
                out.write("\r\n\t\t\t\t\t<font color=\"red\">");
                out.print(message);
                out.write("</font>\r\n\t\t\t\t\t");
              } else {
            out.write(message);
            }
            } 
            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n"); 

    // Get the config manager instance.
    ConfigManager cMgr = getLicenseService();

    // Get the enterprise allocation object.
    EnterpriseAllocation enAlloc =
            cMgr.getLicenseInfo(product.getName());
    // cfg is reused three times: for the first system's module in the top link, for each row's
    // module, and again for the first system in the bottom link.
    RequestContext cfg = null;

    // Get the SystemConfig object.
    SystemConfig sConfig = cMgr.getFeatureCapacity(product.getName());

    // Get the SystemRegistry object.
    SystemRegistry sReg = enAlloc.getProduct(product.getEnterpriseId());

    ProductManager pMgr;

    // This iterator is only used to pick the first system for the top link.
    Iterator iter = sReg.getAllSystems().iterator();

            out.write("\r\n\r\n");
            // Open the module of the first system; the usage by system link points to it.
            if (iter.hasNext()) {
                // The first system's module key becomes the sid in the top "usage by system" link;
                // with no systems, cfg stays null and the sid is left empty.
                cfg = sConfig.openModule(((ProductManager)iter.next()).getVersion(), FLAG_ON);
            }
            out.write("\r\n\r\n<form method=\"post\" name=\"usageForm\">\r\n\t<!-- check all/clear all/Usage by System table -->\r\n\t<table width=\"580\">\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\t\t\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\">\r\n\t\t\t\t<!-- The usage by system link points to the first sid -->\t\t\t\t\r\n\t\t\t\t<a href=\"weblmgetusage.jsp?sid=");
            out.print(cfg == null || cfg.getKey() == null ? "" : escapeHtml(cfg.getKey()));
            out.write("\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.usagebysystem"));
            out.write("</a></a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"160\">\r\n\t\t\t\t<a href=\"weblmgetentusage.jsp\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.enterpriseusage"));
            out.write("</a></a>\r\n\t\t\t</td>\r\n\r\n\t\t\t<td align=\"right\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.checkall"));
            out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.clearall"));
            out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"submit\" name=\"submitUsageQuery\" value=\"");
            out.print(getUiText(session,"weblmgetusagesummary.button.queryusage"));
            out.write("\">\r\n\t\t\t</td>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t</tr>\r\n\t</table>\r\n\t\t\r\n\t<table width=\"575\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\t\t\t\t<table width=\"575\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
            out.print(getUiText(session,"weblmgetusagesummary.colhead.name"));
            out.write("</td>\r\n\t\t\t\t\t\t<td width=\"150\" valign=\"top\" class=\"boldwhite\">");
            out.print(getUiText(session,"weblmgetusagesummary.colhead.systemid"));
            out.write("</td>\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"boldwhite\">");
            out.print(getUiText(session,"weblmgetusagesummary.colhead.lastquery"));
            out.write("</td>\r\n\t\t\t\t\t\t<td width=\"100\" valign=\"top\" align=\"center\" class=\"boldwhite\">");
            out.print(getUiText(session,"weblmgetusagesummary.colhead.status"));
            out.write("</td>\r\n\t\t\t\t\t\t<td width=\"40\" valign=\"top\" class=\"boldwhite\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");


						// Builds one row per system in the registry, in the order getAllSystems
						// returns them.
						String l_url = null;
						Application app; 
						
						Collection c = sReg.getAllSystems();
						for (iter = c.iterator(); iter.hasNext(); ) {
						  pMgr = (ProductManager) iter.next();
						  // The SessionStore looked up by the system's version supplies the
						  // application whose operation fills the last query and status columns.
						  SessionStore prod = sReg.getProduct(pMgr.getVersion());
						  // Opens this system's module and feeds its product data to the
						  // ProductManager before the row is written.
						  cfg = sConfig.openModule(pMgr.getVersion(), FLAG_ON);
						  pMgr.getProductInfo(cfg.getProductData());
						  
						  // The row link targets the usage page for this module's key; it is
						  // escaped when written out.
						  l_url = USAGE_PAGE + "?sid=" + cfg.getKey();
        			
            out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t<a href=\"");
            out.print(escapeHtml(l_url));
            out.write("\">\r\n\t\t\t\t\t\t\t\t<!-- Code to handle Not Configured and unnamed SIDs -->\r\n\t\t\t\t\t\t\t\t");
            // The name cell shows "Not Configured" when that is the config's display name,
            // otherwise the key when the owner is empty, otherwise the owner.
            if (cfg.getConfig().getDisplayName().equals("Not Configured"))
                      {
            out.write("Not Configured");
            }
            else if ((cfg.getOwner()).length() == 0) 
                      {
            out.write(escapeHtml(cfg.getKey()));
            }
                      else
                      {
            out.write(escapeHtml(cfg.getOwner()));
            }
            out.write("\r\n\t\t\t\t\t\t\t\t</a>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"blacktext\">");
            out.print(escapeHtml(cfg.getKey()));
            out.write("</td>         \r\n\t\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"blacktext\" nowrap>\r\n\t\t\t\t\t\t\t\t");
					
						// Only the first application in the map of entry "1" is used; an empty map
						// leaves app null, so the date and status cells stay blank.
						Iterator iterator = prod.getEntry("1").getMap().values().iterator();
						app = null;
					      if (iterator.hasNext()) {
					      
					        app = (Application)iterator.next();
					      }
					      OperationList operationlist = (app == null) ? null : app.getOperation();
					      boolean lastQuerySuccessAvailable = false;
	    
					      // Show the last successful query date when the last query did not succeed.
					      if (operationlist != null && ( (!(operationlist.getStatus()).equalsIgnoreCase("Success")) 
					          && (operationlist.getLastSuccessDate() != null))) {
					          lastQuerySuccessAvailable = true;
					      }
    
            out.write(operationlist == null ? "" : formatDate(session, operationlist.getLastQueryDate()));
            if(lastQuerySuccessAvailable==true){
            out.write("<br><br><i>");
            out.write(formatDate(session, operationlist.getLastSuccessDate()));
            }
            out.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td width=\"100\" valign=\"top\" class=\"blacktext\" nowrap>\r\n\t\t\t\t\t\t\t\t");
            out.write(operationlist == null ? "" : escapeHtml(operationlist.getStatus()));
            if(lastQuerySuccessAvailable==true){
            out.write("<br><br><br><i>");
            out.write(getUiText(session,"weblmgetusagesummary.text.lastquerysuccess"));
            out.write("</i>");
            }
            out.write("\r\n\t\t\t\t\t\t\t</td>      \r\n\t\t\t\t\t\t\t<td width=\"40\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t<input ");
            // A module that is not enabled gets a disabled checkbox; browsers do not submit
            // disabled inputs, so its id never reaches getusagesid even after CheckAll.
            out.print(!cfg.isEnabled() ? "disabled" : "");
            out.write(" type=\"checkbox\" name=\"getusagesid\" value=\"");
            out.print(escapeHtml(cfg.getKey()));
            out.write("\" onclick=\"Toggle(this)\">\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t</tr>          \r\n\t\t\t\t\t\t");

					  }
					  
            out.write("\r\n\t\t\t\t</table>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\r\n\t<!-- check all/clear all /Usage by System table -->\r\n");
            // The row loop used up iter and left cfg on the last row's module, so the first system
            // is looked up again for the bottom link.
            iter = sReg.getAllSystems().iterator();
            if (iter.hasNext()) {
                cfg = sConfig.openModule(((ProductManager)iter.next()).getVersion(), FLAG_ON);
            }
            out.write("\r\n\r\n\t<table width=\"580\">\r\n\t\t<tr><td></td><td></td><td></td></tr>\t\t\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr><td></td><td></td><td></td></tr>\r\n\t\t<tr>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\">\r\n\t\t\t\t<!-- The usage by system link points to the first sid -->\t\t\t\t\r\n\t\t\t\t<a href=\"weblmgetusage.jsp?sid=");
            out.print(cfg == null || cfg.getKey() == null ? "" : escapeHtml(cfg.getKey()));
            out.write("\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.usagebysystem"));
            out.write("</a></a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"160\">\r\n\t\t\t\t<a href=\"weblmgetentusage.jsp\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.enterpriseusage"));
            out.write("</a></a>\r\n\t\t\t</td>\r\n\r\n\t\t\t<td align=\"right\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.checkall"));
            out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
            out.print(getUiText(session,"weblmgetusagesummary.link.clearall"));
            out.write("</a>\r\n\t\t\t</td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"150\">\r\n\t\t\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"submit\" name=\"submitUsageQuery\" value=\"");
            out.print(getUiText(session,"weblmgetusagesummary.button.queryusage"));
            out.write("\">\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n</form>\r\n\r\n\t\t\r\n");
            // The bottom page is included inside the same buffered writer, after the form is
            // closed.
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
        } catch (Throwable t) {
            // SkipPageException means the page stopped on purpose; any other throwable discards
            // buffered output and is passed to the page context to handle.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // The page context is always released, including after an early return from a
            // redirect.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
