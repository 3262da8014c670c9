/*
 * Renders, for the product held in the session, a page that lets the user pick one system from a
 * drop-down and shows that system's last allocation run and a per-feature license table. The
 * request's sid parameter chooses the system; if it is absent, the first system listed becomes the
 * selection and drives the details below. Data flows from the ConfigManager singleton into an
 * enterprise allocation and a system registry, then into the license files allocated to the chosen
 * system, and finally into one HTML row per product feature. Session attributes carry the current
 * product, client ID, locale and cached resource bundles shared by the helper methods.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.EnterpriseAllocation;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.LicenseServer;
import com.jaltatia.weblm.service.LicenseStore;
import com.jaltatia.weblm.service.ProductManager;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.SystemRegistry;
import com.jaltatia.weblm.service.SystemSettings;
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
 * This JSP displays the license allocations of a selected system for the
 * current product.
 */
public final class weblmallocviewsystem_jsp extends HttpJspBase {


    /**
     * Every lookup in this page goes through the WebLMManager singleton, so all requests share one
     * service instance.
     */
    ConfigManager getService()
    {
        return WebLMManager.getInstance();
    }

    // Session handling
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    static final String CLIENT_ID_KEY = "weblm-client-id";

    Product getCurrentProduct(HttpSession session)
    {
        // Returns null when no product has been selected in this session; callers that need a
        // product must handle that case.
        return (Product)session.getAttribute(CURRENT_PRODUCT_KEY);
    }

    void setCurrentProduct(HttpSession session, Product product)
    {
        // Passing null clears the selection instead of storing a null attribute.
        if (product != null)
            session.setAttribute(CURRENT_PRODUCT_KEY, product);
        else
            session.removeAttribute(CURRENT_PRODUCT_KEY);
    }

    /**
     * Looks up the named product and sets it as the current product in the
     * session.
     */
    Product selectProduct(HttpSession session, String name)
    {
        // If the service finds no product by that name, the null result also clears any earlier
        // selection.
        Product result = getService().getProduct(name);
        setCurrentProduct(session, result);
        return result;
    }

    /**
     * Returns the current product if it matches a given name, null otherwise.
     */
    Product findCurrentProduct(HttpSession session, String name)
    {
        Product result = null;
        // A null name always yields null, even when a product is selected.
        if (name != null) {
            result = getCurrentProduct(session);
            // Names are compared exactly and case-sensitively; a mismatch means the session's
            // product is not the one asked for.
            if (result != null && !result.getName().equals(name))
                result = null;
        }
        return result;
    }

    static final String EMPTY_TEXT = "";

    static final String ERROR_PAGE = "error.jsp";
    static final String ERROR_PAGE_FALLBACK = "error.jsp";

    void setErrorPage(HttpSession session, String errorPage)
    {
        // The page name is stored under the ERROR_PAGE constant as the attribute key, so
        // getErrorPage reads back the value set here.
        session.setAttribute(ERROR_PAGE, errorPage);
    }

    String getErrorPage(HttpSession session)
    {
        return (String)session.getAttribute(ERROR_PAGE);
    }


    //////////////////////////////////////////////////////////////////////////////
    // User Handling
    //////////////////////////////////////////////////////////////////////////////

    static final String LOCALE_KEY = "weblm-locale";

    String getUser(HttpSession session) {
        return (String)session.getAttribute("weblm-user");
    }

    String describeRequestUser(HttpServletRequest request) {
        return request == null ? EMPTY_TEXT : "Remote user: " + request.getRemoteUser()
            + "[" + request.getRemoteHost() + "(" + request.getRemoteAddr() + ")] - ";
    }

    //////////////////////////////////////////////////////////////////////////////
    // Logging
    //////////////////////////////////////////////////////////////////////////////

    private static AppLogger LOGGER = AppLogger.getLogger("WebLMUI");
    void logDebug(HttpServletRequest request, Object message) {
        // Each logging helper below adds the describeRequestUser prefix before handing the message
        // to the shared logger.
        LOGGER.trace(describeRequestUser(request) + message);
    }

    void logInfo(HttpServletRequest request, Object message) {
        LOGGER.info(describeRequestUser(request) + message);
    }

    void logTrace(HttpServletRequest request, Object message) {
        LOGGER.warn(describeRequestUser(request) + message);
    }

    void logError(HttpServletRequest request, Object message, Throwable x) {
        LOGGER.warnWithCause(describeRequestUser(request) + message, x);
    }

    void logWarn(HttpServletRequest request, Object message) {
        LOGGER.error(describeRequestUser(request) + message);
    }

    void logWarnWithCause(HttpServletRequest request, Object message, Throwable x) {
        LOGGER.errorWithCause(describeRequestUser(request) + message, x);
    }

    String buildMessageHtml(Collection messages)
    {
        // A null collection yields null, the same result as a collection with only successful
        // messages.
        if (messages == null)
            return null;

        // Holds "enterpriseId:code" pairs already shown, so each error code is reported at most
        // once per enterprise.
        ArrayList eidCodes = new ArrayList();

        Collection msgsCopy = new ArrayList(messages);
        StringBuffer htmlMsgBuf = null;

        // Iterates over the copy taken above, not over the caller's collection.
        Iterator it = msgsCopy.iterator();
        while (it.hasNext()) {
            String xmlMsg = (String)it.next();
            String code = ResponseDocument.parseCode(xmlMsg);
            // A code of "0" marks success and is skipped; a missing or unparsable code counts as
            // an error.
            if (code == null || !code.equals("0"))  {
                if (htmlMsgBuf == null)
                    htmlMsgBuf = new StringBuffer();

                String eid = ResponseDocument.extractEnterpriseId(xmlMsg);
                String message = ResponseDocument.parseMessage(xmlMsg);
                // Messages without an enterprise ID are deduplicated by text: they are skipped if
                // the text already appears anywhere in the buffer, including inside a longer
                // message.
                if (eid == null && htmlMsgBuf.indexOf(message) == -1)
                    htmlMsgBuf.append("<br>" + message);

                // Example: codes "5" for enterprise E1, "5" for E1 and "7" for E1 produce two
                // lines, because the pair "E1:5" is seen twice.
                if (eid != null && !eidCodes.contains(eid + ":" + code)) {
     			    eidCodes.add(eid + ":" + code);
                    htmlMsgBuf.append("<br>" + message);
                }
            }
        }

        return htmlMsgBuf != null ? htmlMsgBuf.toString() : null;
    }

    /**
     * Submits a set of license requests and redirects to the wait page if they
     * complete successfully.
     *
     * @param session The session the JSP is executing within.
     * @param reqDescription The request description to place into the session.
     * @param reqList The request objects to submit.
     * @param nextPage The JSP page/servlet path to continue executing once the
     * requests are complete.
     * @return The submit response, or null if a redirect was sent.
     */
    String allocateOrRedirect(HttpSession session, HttpServletResponse res, String reqDescription, List reqList, String nextPage)
        throws IOException
    {
        // The service replies with a status document, and only its code decides the outcome.
        String statusCode = getService().submitRequests(reqList);
        String code = ResponseDocument.parseCode(statusCode);
        // Any code other than "0", including an unparsable one, returns the raw status so the
        // caller can show the error.
        if (code == null || !code.equals("0")) {
            return statusCode;
        }
        else
        {
            // The wait page reads these two transient attributes; the flag appended to the next
            // page lets that page know the requests have finished.
            session.setAttribute("transient-nextServlet", nextPage + "?requestsComplete=true");
            session.setAttribute("transient-requestDesc", reqDescription);
            res.sendRedirect("weblmrequestwait.jsp");

            // Null means a redirect has been sent, so the caller must stop writing page output.
            return null;
        }
    }

    /**
     * Returns the client ID of this session, registering one if none has
     * been assigned yet.
     *
     * @param session The session to use to check existence of the client ID.
     * @return The client ID for this user/session.  If one has not been
     * assigned then one is registered and placed in the sesssion.
     */
    String getClientId(HttpSession session)
    {
        String clientId = (String)session.getAttribute(CLIENT_ID_KEY);
        // The client is registered only the first time; later calls in the same session reuse the
        // stored ID.
        if (clientId == null) {
            clientId = WebLMManager.getInstance().registerClient("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_KEY, clientId);
        }

        return clientId;
    }

    void setLocale(HttpSession session, Locale locale)
    {
        session.setAttribute(LOCALE_KEY, locale);
        // force initialization of resources
        ResourceBundle uiBundle = ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
        ResourceBundle errBundle = ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle uiResources = ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_NAME, locale);

        // Storing the bundles in the session means later lookups through getResourceBundle use
        // this locale instead of loading again.
        session.setAttribute(UI_BUNDLE_KEY, uiBundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_KEY, uiResources);
    }

    Locale getLocale(HttpSession session) {
        return (Locale)session.getAttribute(LOCALE_KEY);
    }


    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_KEY = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";

    private static final String UI_BUNDLE_KEY = UI_BUNDLE_NAME;
    private static final String ERROR_BUNDLE_NAME = "WebLMError";
    private static final String UI_RESOURCE_BUNDLE_NAME = "com.jaltatia.weblm.WebLMUIResourceBundle";

    ResourceBundle getResourceBundle(HttpSession session, String sessionKey, String bundleName)
    {
        // Bundles are cached per session under sessionKey; the locale is used only on the first
        // load, when it falls back to the JVM default if none was set.
        ResourceBundle result = (ResourceBundle)session.getAttribute(sessionKey);
        if (result == null) {
            Locale locale = getLocale(session);
            if (locale == null)
                locale = Locale.getDefault();

            result = ResourceBundle.getBundle(bundleName, locale);
            if (result == null)
                throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);

            session.setAttribute(sessionKey, result);
        }

        return result;
    }

    String getUiString(HttpSession session, String key) throws MissingResourceException
    {
    	String result = null;
    	// Looks in the UI bundle first; a key missing there is not an error, because the resource
    	// bundle is tried next.
    	ResourceBundle bundle = getResourceBundle(session, UI_BUNDLE_KEY, UI_BUNDLE_NAME);
    	try {
    		if (bundle != null)
    		{
    			String tmp = bundle.getString(key);
    			if (tmp != null) {
    				return tmp;
    			}
    		}
    	}
    	catch (MissingResourceException mre)
    	{
    		// Do nothing - not real exception since we try both bundles
    	}
    	ResourceBundle uiResources = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    	if (uiResources != null)
    	{
    		// A key missing from this second bundle throws MissingResourceException to the caller,
    		// so a key found in neither bundle fails rather than returning null.
    		String tmp = uiResources.getString(key);
    		if (tmp != null)
    			return tmp;
    	}

    	return result;
    }

    String getErrorString(HttpSession session, String key) throws MissingResourceException
    {
    	String result = null;
    	// Same two-step lookup as getUiString, but the error bundle is tried first.
    	ResourceBundle bundle = getResourceBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);

    	try {
    		if (bundle != null)
    		{
    			String tmp = bundle.getString(key);
    			if (tmp != null)
    				return tmp;
    		}
    	}
    	catch (MissingResourceException mre)
    	{
     		// Do nothing - not real exception since we try both bundles
    	}
    	ResourceBundle uiResources = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    	if (uiResources != null)
    	{
    		String tmp = uiResources.getString(key);
    		if (tmp != null)
    			return tmp;
    	}

    	return result;
    }

    String[] getUiStringArray(HttpSession session, String key)
    	throws MissingResourceException
    {
   		String[] result = null;
    	// Arrays come only from the UI resource bundle; a missing key throws
    	// MissingResourceException.
    	ResourceBundle uiResources = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    	if (uiResources != null)
    	{
    		result = uiResources.getStringArray(key);
    	}
    	return result;
    }

    Object getUiObject(HttpSession session, String key)
    	throws MissingResourceException
    {
   		Object result = null;
    	// Like getUiStringArray, this reads only the UI resource bundle and returns the stored
    	// object uncast.
    	ResourceBundle uiResources = getResourceBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
    	if (uiResources != null)
    	{
    		result = uiResources.getObject(key);
    	}
    	return result;
    }

    String formatDate(HttpSession session, Date d)
    {
        // A null date renders as EMPTY_TEXT, which the page body then shows as "--".
        if (d == null)
            return EMPTY_TEXT;

        String result;

        try {
            // Starts from the locale's short date-time format, then swaps in a pattern from the UI
            // strings when the format supports patterns.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
            if (format instanceof SimpleDateFormat) {
                String pattern = getUiString(session, "weblmlocale.simpledateformat");
                if (pattern != null)
                    ((SimpleDateFormat)format).applyPattern(pattern);
            }

            result = format.format(d);
        }
        catch (Exception x) {
            result = d.toString();
        }

        return result;
    }

    /**
     * Passed to every openModule call on this page.
     */
    private static final String ACTIVE_FLAG = "1";

    /**
     * Request parameter that names the selected system; the reloadPage script sends the same name
     * in its URL.
     */
    private static final String SID_PARAM = "sid";

    private static final String UP_ARROW_IMAGE = "images/arrow_blue_up.gif";
    private static final String DOWN_ARROW_IMAGE = "images/arrow_blue_dn.gif";
    /**
     * Written into both the outer and inner table tags so that the two tables keep the same width.
     */
    private static final int TABLE_WIDTH = 600;

    /*
     * This ensures the page is recompiled when any dependant pages change.
     */
    private static java.util.Vector _jspx_dependants;

    static {
        // Jasper reads this list through getDependants to decide when the page must be recompiled.
        _jspx_dependants = new java.util.Vector(2);
        _jspx_dependants.add("/weblmcommon.jsp");
        _jspx_dependants.add("/weblmlocale.jsp");
    }

    public java.util.List getDependants() {
        return _jspx_dependants;
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        javax.servlet.ServletContext application = null;
        javax.servlet.ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Page context with a session, an 8192-character buffer and auto-flush; the buffer
            // lets the catch block below discard partial output.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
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

	    // Allocation view system variables
	    String selectedsid = null;


        out.write("\r\n  \r\n");
        // Selecting an option reloads the allocation view with view=system and the chosen sid,
        // which brings the request back with SID_PARAM set.
        out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\n\tfunction reloadPage(sidSelected)\r\n\t{\r\n\t\tif (document.viewSysForm.sysMenu != \"null\")\r\n\t\t{\r\n\t\t\twindow.location=\"weblmallocview.jsp?view=system&sid=\" + sidSelected;\r\n\t\t}\r\n\t}\r\n// end hide -->\r\n</script>\r\n\r\n");
        out.write("\r\n\r\n");

    // Handle view system requests
    selectedsid = request.getParameter(SID_PARAM);

    ConfigManager weblmConfig = getService();
    // The page requires a MasterProduct in the session; if none is set, the NullPointerException
    // thrown below is handled by the catch at the end.
    MasterProduct product = (MasterProduct)getCurrentProduct(session);
    EnterpriseAllocation allResults = weblmConfig.getEnterpriseAllocation(product.getName());
    SystemConfig sysConfig = weblmConfig.getSystemConfig(product.getName());

    
        out.write("\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");

        out.print(getUiString(session, "weblmgetusage.text.systemsid"));

        out.write("\r\n<form name=\"viewSysForm\"><b>");

        out.print(getUiString(session, "weblmgetusage.text.system"));

        out.write(":</b>\r\n<!-- Any change in a dropdown will result in an onChange event. This will call the javascript function reloadPage to\r\n     which selected element's value (in this case SID) is passed. -->\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select name=\"sysMenu\" onChange=\"reloadPage(document.viewSysForm.sysMenu.options[document.viewSysForm.sysMenu.options.selectedIndex].value)\">\r\n\r\n");
 // need a default system if not selected
	    
	    SystemRegistry sysResults = allResults.getProduct(product.getEnterpriseId());
	    
	    // Systems registered for the product's enterprise ID; each one becomes one option in the
	    // menu.
	    Collection systems = sysResults.getAllSystems();
	    Iterator iter = systems.iterator();
        RequestContext module;
    	ProductManager sys = null;
    	boolean isSelected = false;
    	String currentSid;
    	
    	// display all systems in the registry
    	for( ; iter.hasNext(); )
    	{
    	    sys = (ProductManager) iter.next();
    	    // Each system's module is opened by the system's version value together with
    	    // ACTIVE_FLAG; the module's key is the SID used as the option value.
    	    module = sysConfig.openModule(sys.getVersion(), ACTIVE_FLAG);
    	    String key = module.getConfig().getDescription();
        	currentSid = module.getKey();
        	
        	// Labels end with the SID: "Not Configured-sid" for unconfigured modules, "sid-sid"
        	// when the owner is empty, otherwise "owner-sid".
        	if(key.equals("Not Configured")) {
        	    key = "Not Configured" + "-" + currentSid;
        	} else if (module.getOwner().length() == 0) {
        		key = currentSid + "-" + currentSid;
        	} else {
        		key = module.getOwner() + "-" + currentSid;
        	}

        	//select this option if specified
        	if(selectedsid != null && key.endsWith(selectedsid)) {
        		isSelected = true;
        	}
        	//select first option if none specified
        	else if (selectedsid == null && isSelected == false)
        	{
        	    isSelected = true;
        	    selectedsid  = module.getKey();
        	}
        	else
        	{  
        		isSelected = false;
        	}

        out.write("\r\n\t<option value= ");

        	out.print(currentSid);
        	out.write(' ');

        	out.print(isSelected?"Selected":"");
        	out.write('>');
        	out.print(key);
        	out.write("</option>\r\n\t");

  	    }
    	
        out.write("\r\n\t\t\t</select>\r\n\t\t</form>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td> &nbsp;</td>\r\n\t</tr>\r\n\t<!-- system rows -->\r\n\t"); 
	 
	    // The detail section uses selectedsid, which the loop above fills in when the request gave
	    // none.
	    ProductManager sysAllocation = sysResults.getSystem(selectedsid);
	    RequestContext sysDetails = sysConfig.openModule(selectedsid, ACTIVE_FLAG);
	    
        ScheduleRecord lastRun = sysAllocation.getSchedules();
        // The module title picks which license-server entry holds this system's allocated license
        // files.
        LicenseServer licenseInstances = sysAllocation.getProductInfo(sysDetails.getTitle());
    	
        // The last-success date is shown only when the latest run did not report "success",
        // compared without regard to case, and an end date exists.
        boolean showLastSuccess = !lastRun.getDescription().equalsIgnoreCase("success") && lastRun.getEndDate() != null;
    	
    
        out.write("\r\n\t<tr>\r\n\t\t<td class=\"blacktext\"> <b>");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.lastalloc"));

        out.write(":</b> \r\n\t\t");

    	String lastAllocDate = formatDate(session, lastRun.getStartDate());
    	// formatDate returns an empty string for a missing start date, which is rendered as "--".
    	if (lastAllocDate.equals(""))
        {
        
        out.write("--");

        }
        else
        {

        	out.write(lastAllocDate);
        	
        }
        
        out.write("\t\r\n\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.status"));

        out.write(":</b> \r\n\t\t");
   // An empty status description is also shown as "--".
   if (lastRun.getDescription().equals(""))
        {
        
        out.write("--");

        }
        else
        {

        	out.write(lastRun.getDescription());
        	
        }
        if(showLastSuccess)
        {

    	
    	out.write("<br><b><i>");

    	out.write((getUiString(session, "weblmallocviewsystem.text.lastallocsuccess") + ": </b>"));

		out.write((formatDate(session, lastRun.getEndDate()) + "</i>"));
	
        }
        
        out.write("\t\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td> &nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\r\n<table width=\"");
        out.print(TABLE_WIDTH);
        out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
        out.print(TABLE_WIDTH);
        out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"8\">\r\n\t\t\t\t<!-- table header -->\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.feature"));

        out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.licensed"));

        out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.currentalloc"));

        out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");

    	out.print(getUiString(session, "weblmallocviewsystem.colhead.numavailable"));

        // The header defines four columns, and each feature row below fills them in the same
        // order.
        out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t\t");
 // row for product definition
 			
 			Iterator iterAllocatedFiles; 
 			Iterator iterFeatures;
 			// Each element is one license file allocated to the selected system; rows are produced
 			// for every feature the product defines for that file.
 			Collection allocatedFiles = licenseInstances.getAllSystems();
 		    iterAllocatedFiles = allocatedFiles.iterator();
   		 	LicenseStore allocFileDetails;
   		 	LicenseFeature featureDetails;
   		 	SystemSettings featureAllocated; 
   		 	ArrayList features;
   		 	int allocated = 0;
   		 	int active = 0;
   		 	int available = 0;
 		    	
			while (iterAllocatedFiles.hasNext()) {
	                allocFileDetails =  (LicenseStore) iterAllocatedFiles.next(); // retrieve next allocated license file object
			    	features = product.getApplication(allocFileDetails.getLicenseFile()).getFeatures(); // grab only definitions of allocated features for product
			        iterFeatures = features.iterator();
			    	
            		while (iterFeatures.hasNext())
             		{ 
            		    featureDetails =  (LicenseFeature) iterFeatures.next(); // retrieve next product feature
 						// The allocation record is looked up by feature ID; null means this system
 						// holds no allocation for the feature.
 						featureAllocated = allocFileDetails.getByName(featureDetails.getFeatureId()); // see if there are any record of allocations for this feature
   			        
						// if there is no active allocations for this feature then display zero for number of allocations
						if (featureAllocated != null)
						{
	            		    // Available is the allocated count minus what the registry counts as
	            		    // allocated for that file and feature. Example: 10 allocated and 4
	            		    // counted gives 6.
	            		    allocated = featureAllocated.getRetries();
  			                active = featureAllocated.getPort();
			    		    available = allocated - sysResults.countAllocated(allocFileDetails.getLicenseFile(), featureAllocated.getName());	    		    
		            	}
						else
						{
	    				    // The counters are declared outside the loops, so they must be reset
	    				    // here or the previous row's numbers would be shown.
	    				    allocated = 0;
	        	 			active = 0;
	  	 					available = 0;
		            	}

                    out.write("\r\n\t\t\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">            \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t\t");
                    out.print(featureDetails.getDescription());
                    out.write("<br>\r\n\t\t\t\t\t\t\t\t\t\t(");
                    out.print(featureDetails.getFeatureName());
                    out.write(")&nbsp;\r\n\t\t\t\t\t\t\t\t\t\t");
                    // A null host ID or version prints as blank instead of the text "null".
                    out.print(featureDetails.getHostId()==null ? "" : featureDetails.getHostId());
                    out.write("&nbsp;\r\n\t\t\t\t\t\t\t\t\t\t");
                    out.print(featureDetails.getVersion()==null ? "" : featureDetails.getVersion());
                    out.write("\r\n\t\t\t\t\t\t\t\t\t</td>            \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                    out.print(allocated);
                    out.write("</td> \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                    out.print(active);
                    out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                    out.print(available);
                    out.write("</td>\r\n\t\t\t\t\t\t\t\t</tr>    \r\n\t\t\t\t\t\t\t\t");

 
 				}
 				
    		}

        out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>");
        
        } catch (Throwable t) {
            // A SkipPageException ends the page without error handling; any other failure discards
            // buffered output and hands the exception to the page context's error handling.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // The page context is released on every path, including after an exception.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
