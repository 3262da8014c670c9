package com.jaltatia.weblm;

import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.SystemRequestList;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.product.LicenseFeature;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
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

public final class weblmentgetentusage_jsp extends HttpJspBase {

    /**
     * Session attribute keys; pages that share these attributes must use the same strings.
     */
    final static String CURRENT_PRODUCT_KEY = "weblm-current-product";
    final static String CLIENT_ID_KEY = "weblm-client-id";
    /**
     * ERROR_PAGE is both the session attribute key for setErrorPage and the redirect target when
     * no product is selected.
     */
    final static String ERROR_PAGE = "error.jsp";
    final static String ERROR_PAGE_ALT = "error.jsp";
    final static String EMPTY_VALUE = "";
    private static com.jaltatia.weblm.logging.AppLogger LOGGER =
            com.jaltatia.weblm.logging.AppLogger.getLogger("WebLMUI");
    final static String LOCALE_KEY = "weblm-locale";
    final static String UI_BUNDLE_NAME = "WebLMUI";
    final static String ERROR_BUNDLE_NAME = "WebLMError";
    final static String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";
    /**
     * The UI bundle is cached under a session key equal to its base name. The class bundle is
     * cached under UI_RESOURCE_BUNDLE_NAME and loaded from UI_RESOURCE_BUNDLE_CLASS.
     */
    private static final String UI_BUNDLE_KEY = UI_BUNDLE_NAME; 
    private static final String ERROR_BUNDLE_KEY = ERROR_BUNDLE_NAME;
    private static final String UI_RESOURCE_BUNDLE_CLASS =
                                    "com.jaltatia.weblm.WebLMUIResourceBundle";
    private static final String PAGE_NAME = "weblmentgetentusage.jsp";
	final static String CURRENT_SINGLE_SID_KEY = "weblm-current-single-sid";

    /*
     * Additional pages that we require from this page
     */
    private static Vector DEPENDANT_PAGES = new Vector(2);
    static {
        DEPENDANT_PAGES.add("/weblmcommon.jsp");
        DEPENDANT_PAGES.add("/weblmlocale.jsp");
    }

    /**
     * Get a "license device service" instance.
     * @return <code>ConfigManager</code> instance.
     */
    com.jaltatia.weblm.service.ConfigManager getLicenseService() {
        return com.jaltatia.weblm.service.WebLMManager.getInstance();
    }
    
    /**
     * Get the currently selected (and cached) product from the "session".
     * @param session
     * @return Currently selected product or null if one is not currently in
     * effect.
     */
    com.jaltatia.weblm.product.Product getCurrentProduct(HttpSession session) {
        return (com.jaltatia.weblm.product.Product) session.getAttribute(
            CURRENT_PRODUCT_KEY);
    }
    
    /**
     * Set the 'current' product within the client's session.
     * @param session
     * @param product
     */
    void setCurrentProduct(HttpSession session,
                           com.jaltatia.weblm.product.Product product) {
        if (product != null) {
            session.setAttribute(CURRENT_PRODUCT_KEY, product);
        } else {
            session.removeAttribute(CURRENT_PRODUCT_KEY);
        }
    }
    
    /**
     * Utility method to fetch the selected product and store it as the
     * session's current product.
     * @param session
     * @param deviceId
     * @return The selected product
     */
    com.jaltatia.weblm.product.Product 
    selectProduct (
            HttpSession session, 
            String deviceId) {
        com.jaltatia.weblm.service.ConfigManager service = getLicenseService();
        com.jaltatia.weblm.product.Product result = 
            service.getProduct(deviceId);
        
        // A null lookup result clears the current product.
        setCurrentProduct(session, result);
        
        return result;
    }
    
    /**
     * Tells if the given product name identifies this 
     * client's current product, so, return it if yes.
     * @param session
     * @param prodName
     * @return Currently selected product if the given
     * name matches the product's ID, null otherwise
     */
    com.jaltatia.weblm.product.Product 
    matchCurrentProduct (
            HttpSession session, 
            String prodName) {
        com.jaltatia.weblm.product.Product result = null;
        if (prodName != null) {
            result = getCurrentProduct(session);
            // Compares against getName(). A null prodName returns null without reading the
            // session.
            if (!result.getName().equals(prodName)) {
                result = null;
            }
        }
        
        return result;
    }   
    
    /**
     * Set an error page for the current product
     * @param session Current session instance
     * @param errorPage The error page (either absolute or relative to the
     * page that setup the error page).
     */
    void setErrorPage (HttpSession session, String errorPage) {
        session.setAttribute(ERROR_PAGE, errorPage);
    }
    
    /**
     * Return the current product error page, if there is one.
     * @return The error page (either absolute or relative to the
     * page that setup the error page).
     */
    String getErrorPage(HttpSession session) {
        return (String) session.getAttribute(ERROR_PAGE);
    }
    
    /**
     * Return the logged in user name for this session. Null if the user
     * has not logged in yet.
     * @param session Current session instance
     * @return Name of logged in user, may be null.
     */
    String getUserName (HttpSession session) {
        return (String) session.getAttribute("weblm-user");
    }
    
    /**
     * Create a description of current user based on the HTTP request params
     * @param request HTTP request instance
     * @return String describing user based on request parameters.
     */
    String describeRequestUser(HttpServletRequest request) {
        // getRemoteUser is null for an unauthenticated request, which appends as "Remote user:
        // null[".
        if (request != null) {
            StringBuffer buff = new StringBuffer();
            buff.append("Remote user: ").append(request.getRemoteUser())
                .append("[").append(request.getRemoteHost())
                .append("(").append(request.getRemoteAddr())
                .append(")] - ");
    
    
            return buff.toString();    
        } else {
            return EMPTY_VALUE;
        }
    }
    
    /**
     * Log a debug message with information from the current page request
     * and user
     * @param request HTTP session request 
     * @param message Message to log
     */
    void logDebug(HttpServletRequest request, Object message) {
        // Logs at trace level.
        LOGGER.trace(  
            new StringBuffer(describeRequestUser(request))
                .append(message)
                .toString());
    }
    
    /**
     * Log an info message with information from the current page request
     * and user
     * @param request HTTP session request 
     * @param message Message to log
     */
    void logInfo(HttpServletRequest request, Object message) {
        LOGGER.info(
            new StringBuffer(describeRequestUser(request))
                .append(message)
                .toString());
    }
    
    /**
     * Log a warning message with information from the current page request
     * and user
     * @param request HTTP session request 
     * @param message Message to log
     */
    void logWarning(HttpServletRequest request, Object message) {
        LOGGER.warn(
            new StringBuffer(describeRequestUser(request))
                .append(message)
                .toString());
    }
    
    /**
     * Log a warning level error with information from the current 
     * page request and user
     * @param request HTTP session request 
     * @param error Error message to log
     * @param message Message to log
     */
    void logError(HttpServletRequest request, Object error, Throwable message) {
        // error is the message text and message is the Throwable, logged as the cause at warn
        // level.
        LOGGER.warnWithCause(
            new StringBuffer(describeRequestUser(request))
                .append(error)
                .toString(), message);
    }
    
    /**
     * Log an error level message with information from the current page 
     * request and user
     * @param request HTTP session request 
     * @param message Message to log
     */
    void logTrace(HttpServletRequest request, Object message) {
        // Logs at error level.
        LOGGER.error(
            new StringBuffer(describeRequestUser(request))
                .append(message)
                .toString());
    }
    
    /**
     * Log a fatal level message with information from the current 
     * page request and user
     * @param request HTTP session request 
     * @param fatalMessage Message or error to log
     * @param errorObject Error related to the trouble
     */
    void logFatal(HttpServletRequest request, Object fatalMessage,
        Throwable errorObject) {
        // Logs at error level with the cause.
        LOGGER.errorWithCause(
            new StringBuffer(describeRequestUser(request))
                .append(fatalMessage)
                .toString(), errorObject);
    }
    
    /**
     * Generate HTML text for an error display from a set
     * of ResponseDocument strings
     * @param results
     * @return String blob of formatted HTML, null if the
     * "results" collection evaluates to empty and no errors
     * are necessary.
     */
    String buildErrorHtml(Collection results) {
        // Responses with code "0" are skipped, and a missing code counts as an error. A message
        // without an enterprise id is dropped when its text already occurs anywhere in the output,
        // even inside a longer message. A message with an id appears once per id and code, so E1
        // with code 5 twice gives one line. Returns null when every code is "0".
        if (results == null) return null;
        StringBuffer buff = null;
        String code=null;
        String eId=null;
        String msg=null;
        ArrayList errors=new ArrayList();
        for(Iterator iter=new ArrayList(results).iterator();iter.hasNext();) {
            String result = (String) iter.next();
            code = 
                com.jaltatia.weblm.request.ResponseDocument.parseCode(result);
            if (code == null || !code.equals("0")) {
                if (buff == null) buff = new StringBuffer();
                eId = 
                    com.jaltatia.weblm.request.ResponseDocument.extractEnterpriseId(result);
                msg = 
                    com.jaltatia.weblm.request.ResponseDocument.parseMessage(result);
                if(eId==null && buff.indexOf(msg)==-1)
                       buff.append("<br>").append(msg);                
                if(eId!=null&&!errors.contains(eId+":"+code))
                {
                	errors.add(eId+":"+code);
                	buff.append("<br>").append(msg);
                }
            }    
        }
        String temp = null;
        if (buff != null) temp = buff.toString();
        return temp;
    }
    
    /**
     * Method requests System or Enterprise data from the job manager   
     * and, if the request was accepted, redirects to the request wait page.
     * 
     * @param session
     * @param response
     * @param description
     * @param requests
     * @param redirectPage
     * @return the response of the request, or null if the client was
     * redirected to the wait page.
     * @throws IOException
     */
    String redirectToRequestWait(
        HttpSession session,
        HttpServletResponse response,
        String description,
        List requests, 
        String redirectPage) throws IOException {
        
        com.jaltatia.weblm.service.ConfigManager service = getLicenseService();
        String result = service.submitRequests(requests);                
        
        String code = 
            com.jaltatia.weblm.request.ResponseDocument.parseCode(result);
        // A missing code counts as a failure, and the raw result is returned. On "0" the caller
        // must write nothing more after the redirect. redirectPage gets ?requestsComplete=true
        // appended, so it cannot already carry a query string.
        if (code != null && code.equals("0")) {
        	 session.setAttribute("transient-nextServlet", redirectPage+"?requestsComplete=true");
             session.setAttribute("transient-requestDesc", description);
             String redURL = "weblmrequestwait.jsp";
             response.sendRedirect(redURL);
             result = null;
        };
        return result;
    }
    
    /**
     * Return the unique session client id for WebLM service requests.
     * @param session
     * @return client id
     */
    String getClientId(HttpSession session) {
        String clientId = 
            (String) session.getAttribute(CLIENT_ID_KEY);
        // Requested once per session, then reused from the session.
        if (clientId == null) {
            clientId = 
                com.jaltatia.weblm.service.WebLMManager.getInstance()
                    .getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_KEY, clientId);
        }
        
        return clientId;
    }
    
    /**
     * Set the user's 'current' locale for localized UI
     * and error messages.
     * @param session
     * @param locale Valid Locale instance
     */
    void setLocale(HttpSession session, Locale locale) {
        // The locale is stored first. If any of the three bundles cannot be found, getBundle
        // throws MissingResourceException, and the cached UI bundles keep their earlier locale.
        // The error bundle is not cached in the session.
        session.setAttribute(LOCALE_KEY, locale);
        ResourceBundle rb = 
            ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
        // Call once to trigger potential set up work.
        ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle commonRb =
            ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_CLASS, locale);
        session.setAttribute(UI_BUNDLE_KEY, rb);
        session.setAttribute(UI_RESOURCE_BUNDLE_NAME, commonRb);
    }
    
    /**
     * Get the currently assigned user locale for localized UI
     * and error messages.
     * @param session
     * @return properly initialized Locale instance
     */
    Locale getLocale(HttpSession session) {
        return (Locale) session.getAttribute(LOCALE_KEY);
    }
    
    /**
     * Obtain a Java ResourceBundle reference with a base name of resourceName.
     * @param session
     * @param cacheName
     * @param resourceName
     * @return ResourceBundle, may <i>not</i> be null.
     * @throws IllegalStateException is returned if a non-null resource bundle
     * can not be resolved.
     */
    ResourceBundle getResourceBundle(
        HttpSession session,
        String cacheName,
        String resourceName) {
        
        // A cached bundle keeps the locale it was loaded with until the attribute is replaced;
        // setLocale replaces only the two UI entries.
        ResourceBundle bundle =
            (ResourceBundle) session.getAttribute(cacheName);
        if (bundle == null) {
            // First look for a user's preferred "UI" locale
            Locale locale = getLocale(session);
            if (locale == null) {
                // Check for a global default
                locale = Locale.getDefault();
            }
            
            bundle = ResourceBundle.getBundle(resourceName, locale);
            if (bundle == null) {
                throw new IllegalStateException(
                    new StringBuffer(
                        "Unable to resolve resource bundle named: ")
                        .append(resourceName).toString());
            }
            
            session.setAttribute(cacheName, bundle);
        }
        
        return bundle;
    }
    
    /**
     * Get UI string using UI bundle properties, if one can not be resolved
     * then a null value is returned.
     * @param session
     * @param uiConstant
     * @return String with UI constant, may be null if no string could be
     * resolved.
     */
    String getUiString(HttpSession session, String uiConstant)
        throws MissingResourceException {
        String result = null;
        
        // Check local (page specific) properties first
        ResourceBundle bundle =
            getResourceBundle(session, UI_BUNDLE_KEY, UI_BUNDLE_NAME);
        try {
	        if (bundle != null) {
	            result = bundle.getString(uiConstant);
	            if (result != null) return result;
	        }
        } catch(MissingResourceException e) {
        	// ignore, look in common list next
        }
        
        // A key missing here as well throws MissingResourceException to the caller.
        bundle = getResourceBundle(
            session, UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            result = bundle.getString(uiConstant);
            if (result != null) return result;
        }
        return null;
    }
    
    /**
     * Get Error string using Error bundle properties, if one can not
     * be resolved then a null value is returned.
     * @param session
     * @param errorId
     * @return String with error constant, may be null if no string could be
     * resolved.
     */
    String getErrorString(HttpSession session, String errorId) 
        throws MissingResourceException {
        String result = null;
        ResourceBundle bundle =
            getResourceBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);
        try {
	        if (bundle != null) {
	            result = bundle.getString(errorId);
	            if (result != null) return result;
	        }
        } catch (MissingResourceException e) {
        	// ignore, look in common resource bundle next.
        }
        // A key missing here as well throws MissingResourceException to the caller.
        bundle = getResourceBundle(session, 
            UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            result = bundle.getString(errorId);
            if (result != null) return result;
        }
        return null;
    }
    
    /**
     * Only the class bundle is consulted. A missing key throws MissingResourceException, and a
     * value that is not a String[] throws ClassCastException.
     */
    String[] getUiStringArray(HttpSession session, String arrayId) 
        throws MissingResourceException {
        ResourceBundle bundle = getResourceBundle(session, 
            UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            return bundle.getStringArray(arrayId);
        } else {
            return null;
        }
    }
    
    Object getUiObject(HttpSession session, String objectId) 
        throws MissingResourceException {
        ResourceBundle bundle = getResourceBundle(session, 
            UI_RESOURCE_BUNDLE_NAME, UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            return bundle.getObject(objectId);
        } else {
            return null;
        }
    }
    
    /**
     * Format date using locale in session
     * @param session
     * @param dateInstance Date to format
     * @return String representation of date
     */
    String formatDate(HttpSession session, Date dateInstance) {
        String result = "";
        if (dateInstance == null) return result;
    
        try {
            // Attempt to format once.
            DateFormat format =
                DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT,
                getLocale(session));
            // A key missing from both bundles or an invalid pattern throws, which falls through to
            // the toString fallback.
            if (format instanceof SimpleDateFormat) {
                // If there is a Calendar property pattern, we MUST apply it
                String applicablePattern =
                    getUiString(session, "weblmlocale.simpledateformat");
                if (applicablePattern != null) {
                    ((SimpleDateFormat) format).applyPattern(applicablePattern);
                }
            }
            result = format.format(dateInstance);
        } catch (Exception e) {
            // For unexpected, unhandled exceptions, use default none-locale aware format
            result = dateInstance.toString();
        }
        return result;
    }
    
    /**
     * Complete a percent formatting and return the result
     * (basically value * 100 / total) and format to max 2 decimals using a
     * locale specific NumberFormat
     * @param value
     * @param total
     * @return String representing percent value
     */
    String formatPercent(int value, int total) {
        double pctUsed = 0d;
        String result = null;
        // Uses the JVM default locale, not the session locale, so separators and grouping follow
        // the server; 1234.5 may print as 1,234.5.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        // A zero total returns "0" without dividing, so a feature with no allocation shows 0%.
        if (total == 0) return "0"; 
        
        // The division is done in float. 3 of 8 gives 37.5, 1 of 3 rounds to 33.33, and values
        // above 100 are possible: 12 of 10 gives 120.
        pctUsed = (((float) value / (float) total) * 100);
        result = nf.format(pctUsed);
        
        return result;
    }

/**
 * Interface for server side inter-page dependancy.
 */
public java.util.List getDependants() {
        // Returns the shared static list; Jasper checks these includes to decide when this page is
        // out of date.
        return DEPENDANT_PAGES;
}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext pageContext = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // No error page URL, session required, 8192-byte buffer, auto-flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      ServletContext application = pageContext.getServletContext();
      ServletConfig config = pageContext.getServletConfig();
      HttpSession session = pageContext.getSession();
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
      out.write("\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n<!-- Client side Javascript to set the feature for which data has to be displayed -->\r\n<script type=\"text/javascript\">\r\n\tfunction featidSelected()\r\n\t{\r\n\t\tif (document.usageForm.featidmenu.value != \"null\")\r\n\t\t{\r\n\t\t\tstr = document.usageForm.featidmenu.options[document.usageForm.featidmenu.options.selectedIndex].value;\r\n\t\t\ttop.location.href=\"weblmentgetentusage.jsp?featid=\" + document.usageForm.featidmenu.options[document.usageForm.featidmenu.options.selectedIndex].value;\r\n\t\t}\r\n\t}\r\n\r\n    function myvoid()\r\n    {\r\n    \t// Purposely a do nothing function.\r\n    }\r\n</script>\r\n\r\n\r\n");

// The cast requires the current product to be an EnterpriseProduct; any other type fails the page
// through handlePageException.
com.jaltatia.weblm.product.EnterpriseProduct prod = 
    (com.jaltatia.weblm.product.EnterpriseProduct) getCurrentProduct(session);
// A null product means that the user did not
// come to this page through the standard sequence of
// page
if (prod == null) {
    // sendRedirect needs an uncommitted response. That holds here because less than the 8192-byte
    // page buffer has been written so far. The return still passes through the finally block that
    // releases the page context.
    response.sendRedirect(ERROR_PAGE);
    return;
}
String featid = request.getParameter("featid");
com.jaltatia.weblm.service.ConfigManager service = getLicenseService();
// cfg only decides which enterprise systems the usage loop shows.
com.jaltatia.weblm.service.EntSystemConfig cfg = service.getEntSystemConfig(
    prod.getName());
LicenseFeature feature = null;
UsageInfo usage = null;
Date currDate = null;

// The location text is a MessageFormat pattern. {0} receives the product's display name, and an
// apostrophe in the bundle text must be doubled to print.
String title = MessageFormat.format(
    getUiString(session, 
        "weblmentgetentusage.page.location"), 
        prod.getDisplayName());
String pageTitle = getUiString(session, "weblmentgetentusage.page.title");

      out.write("\r\n\r\n\r\n");
	// Passes both titles to weblmpagetop.jsp as URL-encoded parameters, as
	// weblmpagetop.jsp?body-title-text=...&body-location-text=.... The literal path has no '?', so
	// '?' always starts the query.
	JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" +
			 (("weblmpagetop.jsp".indexOf('?')>0)? '&': '?') +
			JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+"="+JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle), request.getCharacterEncoding())+"&"+
			JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+"="+JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n<!-- Information msg regarding currently allocated column -->\r\n<table>\r\n\t<tr>\r\n\t\t<td class=\"redtext\">\r\n\t\t\t");
      out.print(getUiString(session, "weblmentgetentusage.infoMsg.currentlyallocatedcolumn"));
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n\r\n<form method=\"post\" name=\"usageForm\">\r\n\t<!-- Usages page links -->\r\n\t<table width=\"575\">\r\n\t\t<tr><td>&nbsp;</td><td></td></tr>\r\n\t\t<tr> \r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\"><a href=\"weblmgetenterpriseusagesummary.jsp\">");
      out.print(getUiString(session, "weblmentgetentusage.link.usagesummary"));
      out.write("</a></td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\"><a href=\"weblmentgetusage.jsp\">");
      out.print(getUiString(session, "weblmentgetentusage.link.usagebyserver"));
      out.write("</a></td>\r\n\t\t</tr>\r\n\t\t<tr><td>&nbsp;</td></tr>\r\n\t</table>\r\n\t<table width=\"775\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n\t\t<tr>\r\n\t\t\t<!-- code to display list box -->\r\n\t\t\t<td width=\"235\" class=\"blacktext\"><b>");
      out.print(getUiString(session, "weblmentgetentusage.text.selectfeature"));
      out.write("</b></td>\r\n\t\t\t<td>\r\n\t\t\t\t<select name=\"featidmenu\" onChange=\"featidSelected()\">\r\n\t\t\t\t");

    Collection featureList = prod.getFeatures();
    String stringprint = null;
    LicenseFeature selectedFeature = null;
    
    for (Iterator iter = featureList.iterator(); iter.hasNext();) {
        feature = (LicenseFeature) iter.next();
        // Null and uncounted features never appear in the menu; the usage loop applies the same
        // filter.
        if (feature == null) continue;
        if (!feature.isCounted()) continue;
        // The label is the description, then the feature name in parentheses, then host id and
        // version with no separator. A null host id or version adds nothing.
        stringprint = feature.getDescription()+" ("+feature.getFeatureName()+")"+
        		(feature.getHostId()==null? "":feature.getHostId())+
        		(feature.getVersion()==null? "":feature.getVersion());
      out.write("\r\n\t\t\t\t\t\t<option value=\"");
      out.print(feature.getFeatureId());
      out.write("\"\r\n\t\t\t\t\t\t\t");

        // Without a requested feature the first counted one is selected
        if (featid == null || (featid.trim()).equalsIgnoreCase(EMPTY_VALUE)) {
            // From here on, featid holds the first counted feature's id, so later options are
            // compared against it.
            featid = feature.getFeatureId();
        }
        
        // Selection compares ids case-sensitively, while the usage rows below match featid
        // case-insensitively. Only a matched id is stored in the session under "featid".
        if (featid.equals(feature.getFeatureId()) ) {
            session.setAttribute("featid", featid);
      out.write(" selected ");
            selectedFeature = feature;
        }

      out.write("\r\n\t\t\t\t\t\t>");
      out.print(stringprint);
      out.write("\r\n\t\t\t\t");

    }

      out.write("\t\r\n\t\t\t\t</select>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t\t<tr><td>&nbsp;</td><td></td></tr>\r\n\t\t<tr><td></td><td></td></tr>\r\n\t</table>\r\n\t<table width=\"575\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td width=\"125\" valign=\"top\" class=\"blacktext\"><b>");
      out.print(getUiString(session, "weblmentgetentusage.text.licensecapacity"));
      out.write("</b></td>\r\n\t\t\t<td valign=\"top\" class=\"blacktext\">");
      // selectedFeature stays null when featid names no counted feature. Capacity and available
      // counts then show "--", and the usage table has no rows.
      out.print(selectedFeature != null ? String.valueOf(selectedFeature.getTotalCount()) : "--");
      out.write("</td>\r\n\t\t</tr>\r\n\t\t<tr><td></td><td></td></tr>\r\n\t\t<tr>\r\n\t\t\t<td width=\"125\" valign=\"top\" class=\"blacktext\"><b>");
      out.print(getUiString(session, "weblmentgetentusage.text.Available"));
      out.write("</b></td>\r\n\t\t\t<td valign=\"top\" class=\"blacktext\">");
      out.print(selectedFeature != null ? String.valueOf(selectedFeature.getAvailableCount()) : "--");
      out.write("</td>\r\n\t\t</tr>\r\n\t\t<tr><td>&nbsp;</td></tr><tr><td></td></tr><tr><td></td></tr><tr><td></td></tr><tr><td></td></tr>\r\n\t\t<tr><td></td></tr><tr><td></td></tr><tr><td></td></tr><tr><td></td></tr><tr><td></td></tr>\r\n\t</table>\r\n\r\n\t<!-- Display the enterprise usage table -->\r\n\t<table width=\"720\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\t\t\t\t<table width=\"720\" border=\"0\" cellspacing=\"1\" cellpadding=\"0\">\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td width=\"22%\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmentgetentusage.colhead.localweblmname"));
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"12%\" valign=\"top\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.currentalloc"));
      out.write("</center></td>\r\n\t\t\t\t\t\t<td width=\"13%\" valign=\"top\" align=\"center\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.usagevalue"));
      out.write("</center></td>\r\n\t\t\t\t\t\t<td width=\"14%\" valign=\"top\" align=\"center\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.peak1"));
      out.write("</center></td>\r\n\t\t\t\t\t\t<td width=\"14%\" valign=\"top\" align=\"center\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.peak2"));
      out.write("</center></td>\r\n\t\t\t\t\t\t<td width=\"30%\" valign=\"top\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.lastquery"));
      out.write("</center></td>\r\n\t\t\t\t\t\t<td valign=\"top\" align=\"center\" class=\"boldwhite\"><center>");
      out.print(getUiString(session, "weblmentgetentusage.colhead.status"));
      out.write("</center></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t<!-- Display feature allocations/acquisitions across all WebLM Servers -->\r\n\t\t\t\t\t");

    Collection products = service.getEnterpriseUsage(prod.getName()).getEnterprise(
        prod.getEnterpriseId()).getSystems().values();
    Iterator prodIt = null;
    ConfigAccess system = null;
    Collection gc = null;
    Iterator gcIt = null;    
    SystemRequestList srs = null;
    String code = null;
    String status = null;   
    int usageValue =0;
    int allocation =0;
    int Peakusage1 =0;
    int Peakusage2 =0;
    int peakAlloc1 =0;
    int peakAlloc2 =0;

    for (prodIt = products.iterator(); prodIt.hasNext();) {
        system = (ConfigAccess) prodIt.next();
        // Enterprise systems that this product's configuration does not list are left out of the
        // table.
        if(cfg.findSystem(system.getSystemId())==null) continue;
        
    
        gc = system.getUsageMap().values();
        
        // Writes one row per usage entry whose counted feature matches featid, so a single system
        // can contribute several rows.
        for(gcIt = gc.iterator(); gcIt.hasNext();){
        	usage = (UsageInfo) gcIt.next();
        	if (usage == null) continue;
        
        feature = usage.getFeature();
        if(feature == null) continue;
        
        if (!feature.isCounted()) continue;
        if (!feature.getFeatureId().equalsIgnoreCase(featid)) continue;

      out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t<!-- Display System name -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" height=\"50\">\r\n\t\t\t\t\t\t\t\t<table border=\"0\" width=\"100%\" cellspacing=\"1\" cellpadding=\"0\" style=\"border-collapse: collapse\" bordercolor=\"#C0C0C0\" height=\"100%\">\r\n\t\t\t\t\t\t\t\t<tr><td width=\"100%\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
      out.print(system.getSystemName());
      out.write("\r\n\t\t\t\t\t\t\t\t</td></tr>\r\n\t\t\t\t\t\t\t\t</table>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display current allocations -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");

	    // Usage value
	    usageValue = usage.getUsage();
	    
	    // Current allocation
	    allocation = usage.getAllocation();
	    
	    Peakusage1 = usage.getPeak1Usage();
	    Peakusage2 = usage.getPeak2Usage();
	    
	    peakAlloc1 = usage.getPeak1Allocation();
	    peakAlloc2 = usage.getPeak2Allocation();

      out.write("\r\n\t\t\t\t\t\t\t");
      // -1 marks a value that was not reported, shown as "--".
      out.print(allocation != -1 ? Integer.toString(allocation) : "--");
      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display Usage Value / % -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" width=\"10%\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");
      // Usage 3 against allocation 8 prints "3/37.5%". The peak columns below divide by their own
      // peak allocations, not by the current allocation.
      out.print(usageValue != -1 ? 
			Integer.toString(usageValue) + "/" + formatPercent(usageValue,allocation)
			+ "%" : "--");
      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display Peak1 Usage Value / % -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" width=\"10%\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");
      out.print(Peakusage1 != -1 ? 
				Integer.toString(Peakusage1) + "/" + formatPercent(Peakusage1,peakAlloc1)
				+ "%" : "--");
      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display Peak2 Usage Value / % -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" width=\"10%\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");
      out.print(Peakusage2 != -1 ? 
				Integer.toString(Peakusage2) + "/" + formatPercent(Peakusage2,peakAlloc2)
				+ "%" : "--");
      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display Time of Query -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" width=\"10%\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");

            // Show Last Query
            srs = system.getLastRequest();
            if (srs != null) {
                currDate = (srs).getCompletionDate();
            }

      out.write("\r\n\t\t\t\t\t\t\t");
      out.print(currDate != null ? formatDate(session, currDate) : "--");
      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<!-- Display Status -->\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\" width=\"10%\">\r\n\t\t\t\t\t\t\t<center>\r\n\t\t\t\t\t\t\t");

		    // Show Status
		    status = srs.getStatus();
		    code = srs.getStatusDetail();
		    // Any letter case of "Failed" gets the hover link; other statuses print as plain text,
		    // and an empty one prints as "--". Because & is replaced before <, > and the double
		    // quote, their entities are not escaped twice: < becomes &lt;, not &amp;lt;.
		    if (status.equalsIgnoreCase("Failed")) {
		    	
		    	// Strip the quotes from the string since we have to send it as a parameter to an onMouseOver javascript event.
		    	code = code.replaceAll("'", "");
		    	// Escape the characters that could end the HTML attribute
		    	code = code.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		    	
      out.write("\r\n\t\t\t\t\t\t\t\t<a href=\"javascript:myvoid()\" onMouseOver=\"alert('");
      out.print(code);
      out.write("')\">\r\n\t\t\t\t\t\t\t\t<span id=\"style1\">");
      out.print(status);
      out.write("</span></a>\r\n\t\t\t\t\t\t\t");

		    } else {
      out.print(status.equals("") ?  "--" : status);
		    }

      out.write("\r\n\t\t\t\t\t\t\t</center>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td></td>\r\n\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t");

    } // End of grouped Counted Feature loop
    } // End of Counted Feature loop

      out.write("\r\n\t\t\t\t</table>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\r\n\t<!-- Usage links -->\r\n\t<table width=\"575\">\r\n\t\t<tr><td>&nbsp;</td></tr>\r\n\t\t<tr> \r\n\t\t\t<td align=\"left\" class=\"linkcl\" width=\"120\"><a href=\"weblmgetenterpriseusagesummary.jsp\">");
      out.print(getUiString(session, "weblmentgetentusage.link.usagesummary"));
      out.write("</a></td>\r\n\t\t\t<td align=\"left\" class=\"linkcl\"><a href=\"weblmentgetusage.jsp\">");
      out.print(getUiString(session, "weblmentgetentusage.link.usagebyserver"));
      out.write("</a></td>\r\n\t\t</tr>\r\n\t\t<tr><td>&nbsp;</td></tr>\r\n\t</table>\t\r\n\r\n</form>\r\n\r\n\t\t\r\n");
	JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. For any other failure the unflushed buffer is
      // cleared before the error is handled; output already auto-flushed cannot be taken back.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early return, so the page context always goes back to
      // the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
