package com.jaltatia.weblm;

import com.jaltatia.weblm.service.SystemSettings;
import com.jaltatia.weblm.service.LicenseServer;
import com.jaltatia.weblm.service.AllocationRequest;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.EnterpriseAllocation;
import com.jaltatia.weblm.service.LicenseStore;
import com.jaltatia.weblm.service.SystemRegistry;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.ProductManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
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
 * JSP page that shows license allocations per system and feature for the current master product.
 * Changes take up to three round trips: decreases first, increases after the decreases report
 * back, and a last pass that gathers the results and flushes the registry.
 */
public final class weblmallocchange_jsp extends HttpJspBase
 {

    // Session attribute keys
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    static final String LOCALE_KEY = "weblm-locale";
    static final String CLIENT_ID_KEY = "weblm-client-id";

    // Error page
    static final String ERROR_PAGE = "error.jsp";
    static final String ERROR_PAGE_URL = "error.jsp";

    // Misc constants
    static final String EMPTY = "";

    // Logging support
    private static AppLogger LOG = AppLogger.getLogger("WebLMUI");

    // Session attribute names of the bundles
    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_NAME = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";

    // Resource bundle names
    private static final String UI_BUNDLE = "WebLMUI";
    private static final String ERROR_BUNDLE = "WebLMError";
    private static final String FULL_UI_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";

    private static final int TABLE_WIDTH = 200;

    private static final String ENABLED_VALUE = "1";

    private static final int NEW_ALLOC_PREFIX_LENGTH = "newalloc:".length();

    /**
     * Files included by this page, returned by getDependants.
     */
    private static Vector DEPENDANTS;
  
    static {
	DEPENDANTS = new Vector(2);
	DEPENDANTS.add("/weblmcommon.jsp");
	DEPENDANTS.add("/weblmlocale.jsp");
    }

    ConfigManager getService() {
	return WebLMManager.getInstance();
    }
  
    Product getCurrentProduct(HttpSession session) {
	return (Product) session.getAttribute(CURRENT_PRODUCT_KEY);
    }

    /**
     * A null product removes the attribute instead of storing null.
     */
    void setCurrentProduct(HttpSession session, Product product) {
	if (product != null) {
	    session.setAttribute(CURRENT_PRODUCT_KEY, product);
	} else {
	    session.removeAttribute(CURRENT_PRODUCT_KEY);
	}
    }
  
    /**
     * If the service returns null, the session's current product is cleared.
     */
    Product selectProduct(HttpSession session, String productName) {
	Product p = getService().getProduct(productName);
	setCurrentProduct(session, p);
	return p;
    }

    /**
     * Returns the session's product only when its name equals productName; a null name or a
     * different product gives null.
     */
    Product findCurrentProduct(HttpSession session, String productName) {
	Product p = null;
	if (productName != null) {
	    p = getCurrentProduct(session);
	    if (p != null && !p.getName().equals(productName)) {
		p = null;
	    }
	}

	return p;
    }

    // Simple error message setting utilities
    void setErrorPage(HttpSession session, String errorPage) {
	session.setAttribute(ERROR_PAGE, errorPage);
    }

    String getErrorPage(HttpSession session) {
	return (String) session.getAttribute(ERROR_PAGE);
    }

    String getWebLMUser(HttpSession session) {
	return (String) session.getAttribute("weblm-user");
    }
  
    /**
     * Prefix put in front of every log line; a null request gives an empty prefix.
     */
    String describeRequester(HttpServletRequest request) {
	String txt = EMPTY;
	if (request != null) {
	    txt =
		new StringBuffer().append("Remote user: ").
		append(request.getRemoteUser())
		.append("[")
		.append(request.getRemoteHost())
		.append("(")
		.append(request.getRemoteAddr())
		.append(")]")
		.append(" - ")
		.toString();
	}

	return txt;
    }

    void logDebug(HttpServletRequest request, Object message) {
	LOG.trace(new StringBuffer().append(describeRequester(request)).
		  append(message).toString());
    }
  
    void logWarning(HttpServletRequest request, Object message) {
	LOG.info(new StringBuffer().append(describeRequester(request)).
		 append(message).toString());
    }
  
    void logInfo(HttpServletRequest request, Object message) {
	LOG.warn(new StringBuffer().append(describeRequester(request)).
		 append(message).toString());
    }
  
    void logErrorWithCause(HttpServletRequest request, 
			   Object message, 
			   Throwable cause) {
	LOG.warnWithCause(new StringBuffer().append(describeRequester(request)).
			  append(message).toString(),
			  cause);
    }
  
    void logError(HttpServletRequest request, Object message) {
	LOG.error(new StringBuffer().append(describeRequester(request)).
		  append(message).toString());
    }
  
    void logWarningWithCause(HttpServletRequest request, 
			     Object message, 
			     Throwable cause) {
	LOG.errorWithCause(new StringBuffer().
			   append(describeRequester(request)).
			   append(message).toString(),
			   cause);
    }

    // Escapes text for use inside HTML content or a quoted attribute
    String escapeHtml(String text) {
	// Null in gives null out.
	if (text == null) {
	    return null;
	}
	// Ampersand is replaced first; done later, it would turn the "&" of each entity just produced
	// into "&amp;". Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
	    .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Builds a single message string from a collection of request result responses
     * 
     * @param messages  Collection of response strings
     * @return one single String that contains all the distinct error messages
     */

    String buildMessageHtml(Collection messages) {
	// Returns null when messages is null, empty, or holds only code "0" responses; otherwise every
	// kept message is prefixed with "<br>".
	if (messages == null) {
	    return null;
	}

	ArrayList enterpriseIds = new ArrayList();
		
	Collection resultSet= new ArrayList(messages);
	StringBuffer msgHtmlBuff = null;
	for (Iterator itor = resultSet.iterator(); itor.hasNext(); ) {
	    String msg = (String) itor.next();

	    String code = ResponseDocument.parseCode(msg);

	    if (code==null || !code.equals("0")) {
		if (msgHtmlBuff == null) {
		    msgHtmlBuff = new StringBuffer();
		}

		// Below we prevent duplicate error messages that have no Enterprise Id and also for Enterprises that are
		// associated with the same code.

		String enterpriseId = ResponseDocument.extractEnterpriseId(msg);
		String msgTxt = ResponseDocument.parseMessage(msg);
			
		// A message without an enterprise id is dropped if its text already appears anywhere in
		// the buffer, as a substring and not an exact line.
		if (enterpriseId==null && msgHtmlBuff.indexOf(msgTxt)==-1) {
		    msgHtmlBuff.append(new StringBuffer().append("<br>").append(msgTxt).toString());
		}

		// With an enterprise id, only the first message per id and code pair is kept; "E1:3" twice
		// keeps one line, "E1:3" and "E1:4" keep both.
		if (enterpriseId!=null && !enterpriseIds.contains(new StringBuffer().append(enterpriseId).append(":").append(code).toString())) {
		    enterpriseIds.add(new StringBuffer().append(enterpriseId).append(":").append(code).toString());
		    msgHtmlBuff.append(new StringBuffer().append("<br>").append(msgTxt).toString());
		}

	    }
	}

	return msgHtmlBuff == null ? null : msgHtmlBuff.toString();
    }
  
    /**
     *  Dispatches the license requests. If they are accepted, redirects to the
     *  wait page and returns null; otherwise returns the response.
     */

    String redirectIfPending(HttpSession session,
			     HttpServletResponse response,
			     String requestDesc,
			     List licenseRequests,
			     String completeUrl) throws IOException {
	// A code of "0" means the requests were accepted. Any other code, or none, means rejection,
	// and the raw status goes back to the caller to parse.
	String status = getService().processRequests(licenseRequests);

	String code = ResponseDocument.parseCode(status);
		
	// The next URL is completeUrl plus "?requestsComplete=true", e.g.
	// "weblmallocchange.jsp?requestsComplete=true", which is how this page enters its
	// requestsComplete branch.
	if (code!=null && code.equals("0")) {
	    // put state in the session so the status page knows what to do

	    session.setAttribute("transient-nextServlet", 
				 new StringBuffer().append(completeUrl).
				 append("?requestsComplete=true").
				 toString());
	    session.setAttribute("transient-requestDesc", requestDesc);          

	    // don't wait for the requests to finish, just redirect

	    response.sendRedirect("weblmrequestwait.jsp");
	} else {
	    return status;
	}

	// Null tells the caller a redirect has already been sent.
	return null;
    }

    /**
     * Fetched once per session and reused, so results of requests sent from this session can be
     * read back with getPendingResults under the same id.
     */
    String getClientId(HttpSession session) {
	String clientId = (String) session.getAttribute(CLIENT_ID_KEY);
	if (clientId == null) {
	    clientId = 
		WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
	    session.setAttribute(CLIENT_ID_KEY, clientId);			
	}
	return clientId;
    }

    /**
     * Sets the locale
     */

    void setLocale(HttpSession session, Locale locale) {
	//put the new locale in the session
	session.setAttribute(LOCALE_KEY, locale);

	// Both UI bundles are overwritten in the session, so later getUiString calls use the new
	// locale instead of the cached one.
	ResourceBundle uiBundle = 
	    ResourceBundle.getBundle(UI_BUNDLE, locale);
	// the error bundle is loaded but not stored in the session
	ResourceBundle.getBundle(ERROR_BUNDLE, locale);
	ResourceBundle fullBundle = 
	    ResourceBundle.getBundle(FULL_UI_BUNDLE_CLASS, locale);
 
	// put the new ui strings in the session
	session.setAttribute(UI_BUNDLE, uiBundle);
	session.setAttribute(UI_RESOURCE_BUNDLE_NAME, fullBundle);
    }
  
    /**
     * Gets the user selected locale if present.
     *
     * @param session
     * @return Locale
     */

    Locale getLocale(HttpSession session) {
	return (Locale) session.getAttribute(LOCALE_KEY);
    }

    /**
     * Returns the bundle stored in the session, loading and storing it if absent.
     */

    ResourceBundle getResourceBundle(HttpSession session, 
				     String bundleName, 
				     String fullBundleName) {
	// First see if the session already has it
	ResourceBundle rb = (ResourceBundle) session.getAttribute(bundleName);
		
	// A bundle is cached per session under bundleName and keeps the locale it was loaded with
	// until that attribute is overwritten.
	if (rb == null) {
	    Locale locale = getLocale(session);
	  	
	    // Not already in the session, go fetch it
	    if (locale == null) { // Use default
		// Without a user-chosen locale, the JVM default is used.
		locale = Locale.getDefault();
	    }
		
	    // ResourceBundle.getBundle throws MissingResourceException when no bundle is found.
	    rb = ResourceBundle.getBundle(fullBundleName, locale);
	    if (rb == null) {
		throw new IllegalStateException("Unable to resolve resource bundle named: " + fullBundleName);
	    }
		
	    session.setAttribute(bundleName, rb);
	}
	return rb;
    }
  
    /**
     * Retrieves a string from a UI resource bundle used to display
     * messages in the UI
     *
     * @param session the current HttpSession
     * @param messageKey A key used to retreive the appropriate message from a resource bundle
     * @return A String of the appropriate resource for the user's locale
     */

    String getUiString(HttpSession session, String messageKey)
	throws MissingResourceException {
	// The standalone UI bundle is tried first, then the full bundle. A key missing from the first
	// is ignored; a key missing from both throws MissingResourceException from the full bundle.
	String ret = null;
	ResourceBundle b = 
	    getResourceBundle(session, UI_BUNDLE, UI_BUNDLE);
	try {

	    // First, look for ui strings in the standalone ui property
	    // bundle

	    if (b != null) {
		ret = b.getString(messageKey);
	    }
	    if (ret != null) {
		return ret;
	    }
	} catch (MissingResourceException e) {
	}
	// Next, try the full bundle

	b = getResourceBundle(session,
			      UI_RESOURCE_BUNDLE_NAME, 
			      FULL_UI_BUNDLE_CLASS);
	if (b != null) {
	    ret = b.getString(messageKey);
	}
	if (ret != null) {
	    return ret;
	} else {
	    return null;
	}
    }

    /**
     * Retrieves a string from an error resource bundle used to
     * display messages in the UI
     *
     * @param session the current HttpSession
     * @param messageKey A key used to retreive the appropriate message from a resource bundle
     * @return A String of the appropriate resource for the user's locale
     */

    String getErrorString(HttpSession session, String messageKey)
	throws MissingResourceException {
	// Same two-step lookup as getUiString, starting from the error bundle.
	String ret = null;

	ResourceBundle b = 
	    getResourceBundle(session, ERROR_BUNDLE, ERROR_BUNDLE);
	try {
		    
	    // First, look for ui strings in the standalone error
	    // bundle

	    if (b != null) {
		ret = b.getString(messageKey);
	    }

	    if (ret != null) {
		return ret;
	    }
	} catch (MissingResourceException e) {
	}

	// Next, look in the full bundle
	    
	b = getResourceBundle(session,
			      UI_RESOURCE_BUNDLE_NAME, 
			      FULL_UI_BUNDLE_CLASS);
	if (b != null) {
	    ret = b.getString(messageKey);
	}
	if (ret != null) {
	    return ret;
	} else {
	    return null;
	}
    }

    /**
     * Retrieves a string array resource from the main UI resource bundle 
     *
     * @param session the current HttpSession
     * @param arrayKey A key used to retreive the appropriate array from a resource bundle
     * @return A String array of the appropriate resource for the user's locale
     */

    String[] getStringArray(HttpSession session, String arrayKey)
	throws MissingResourceException {
	ResourceBundle b = 
	    getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, 
			      FULL_UI_BUNDLE_CLASS);
	if (b != null) {
	    // Throws MissingResourceException if the key is absent, or ClassCastException if the value
	    // is not a String array.
	    return b.getStringArray(arrayKey);
	} else {
	    return null;
	}
    }
  
    /**
     * Retrieves an object from the main resource bundle
     *
     * @param session the current HttpSession
     * @param key A key used to retreive the appropriate object from a resource bundle
     * @return The object of the appropriate resource for the user's locale
     */

    Object getObject(HttpSession session, String key)
	throws MissingResourceException {
	ResourceBundle b = 
	    getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME, 
			      FULL_UI_BUNDLE_CLASS);
	if (b != null) {
	    return b.getObject(key);
	} else {
	    return null;
	}
    }

    // --------------------------- Various date formatting utilities ------------------------------- //

    /**
     * Formats a date according to the locale stored in the session.
     *
     * @param session the current HttpSession
     * @param date a Date to format
     * @return formatted date string
     */

    String formatDate(HttpSession session, Date date) {
	// A null date is shown as an empty string.
	if (date == null) {
	    return EMPTY;
	}
	String ret;
	try { 
	    DateFormat dateFormat = 
		DateFormat.getDateTimeInstance(DateFormat.SHORT,
					       DateFormat.SHORT,
					       getLocale(session));
		
	    // When the format supports patterns, the pattern under "weblmlocale.simpledateformat"
	    // replaces the locale's short pattern.
	    if (dateFormat instanceof SimpleDateFormat) {
		String fmt = 
		    getUiString(session, "weblmlocale.simpledateformat");
		if (fmt != null) {
		    ((SimpleDateFormat) dateFormat).applyPattern(fmt);
		}
	    }
	    ret = dateFormat.format(date);
	} catch (Exception e) {
	    // Any failure, such as a missing key or a bad pattern, falls back to Date.toString() so
	    // the page still renders.
	    ret = date.toString();
	}
	return ret;
    }

    // -------------------------- Various request/response handling utils ------------------------- //

    boolean allocationsUnchanged(HttpServletRequest request,
				 SystemConfig config,
				 ProductManager system)
	throws WebLMException {
	// True when no submitted "newalloc" value differs from the stored one for this system. Only
	// enabled products named "1" are compared. An absent parameter counts as unchanged; a
	// non-numeric one throws NumberFormatException.
	for (Iterator it = system.listProducts().iterator();
	     it.hasNext();  ) {
	    LicenseServer lic = (LicenseServer) it.next();
	    RequestContext reqContext = config.openModule(system.getVersion(), 
							  lic.getName());
	    if (reqContext.isEnabled()) {
		if (lic.getName().equals(ENABLED_VALUE)) {
		    for (Iterator fileIt = lic.getAllSystems().iterator();
			 fileIt.hasNext();   ) {
			LicenseStore fileStore = 
			    (LicenseStore) fileIt.next();	
			Collection values = fileStore.getAll();
			for (Iterator systemIt = values.iterator();
			     systemIt.hasNext();   ) {
			    SystemSettings settings = 
				(SystemSettings) systemIt.next();
			    // Same name format the form writes: "newalloc:<version>:<license file>:<settings
			    // name>".
			    String name = 
				new StringBuffer().
				append("newalloc").
				append(":").
				append(system.getVersion()).
				append(":").
				append(fileStore.getLicenseFile()).
				append(":").
				append(settings.getName()).
				toString();

			    String value = request.getParameter(name);

			    if (value!=null) {
				// The stored allocation is read through getPort.
				int cur = settings.getPort();
				int newAlloc = 
				    Integer.parseInt(value);
				if (newAlloc != cur) {
				    return false;
				}
			    }
			}
		    }
		}
	    }
	} // for each product
	    
	return true;
    }

    /** 
     * Retrieve new allocation parameters from the browser and store them
     * in the session
     *
     * @param request
     * @param session
     * @param toBeSkipped  This is where incomplete or bad allocation information is stored
     */

    void collectAllocationParams(HttpServletRequest request,
				 HttpSession session,
				 Set toBeSkipped) {
	// Get parameters from the browser

	// totals for each feature, this will be used
	// for validation and then discarded

	Map featureTotals = new HashMap();

	// This is where the old and new allocations are stored for
	// decrease checking.  Each is keyed by system id and feature id
	// and mapped to the old or new value
	
	HashMap oldValuesMap = new HashMap();
	HashMap newValuesMap = new HashMap();
  
	// Parameter names have four colon-separated parts, e.g. "newalloc:S1:lic1:F7", which gives
	// feature "F7" and map key "S1:F7".
	for (Enumeration en = request.getParameterNames();
	     en.hasMoreElements(); ) {
	    String name = (String) en.nextElement();
	    String val = null;
	    StringTokenizer toks = new StringTokenizer(name, ":");
		
	    if (name.startsWith("newalloc")) {
		int allocated = 0;   

		// The feature is taken before the try so it can still be recorded if parsing fails.
		String feature = name.substring(name.lastIndexOf(':') + 1);
		// A non-numeric value, or a name with fewer than four parts, lands in the catch; that
		// value is then neither stored nor counted in the totals.
		try {
		    val = request.getParameter(name);
		    allocated = Integer.parseInt(val);
			
		    // save the new value in the map for decrease checking
		    toks.nextToken(); // throw out newalloc
		    String SystemId = toks.nextToken(); // System id
		    toks.nextToken(); // throw out fileName    
		    String keyName = 
			new StringBuffer().
			append(SystemId).
			append(":").
			append(toks.nextToken()).
			toString();
		    newValuesMap.put(keyName, val);
		    		
		} catch (Exception e) {
		    // store any field that won't parse.
		    toBeSkipped.add(feature);
		    continue;
		}
		    
		Integer value = (Integer) featureTotals.get(feature);
		    
		// Totals are summed per feature across all systems; e.g. 3 on one system and 4 on another
		// give F7 a total of 7.
		featureTotals.put(feature, 
				  new Integer(allocated + 
					      (value==null ? 0 : value.intValue())));
	    } else if (name.startsWith("oldalloc")) {
		// An oldalloc name with fewer than four parts throws NoSuchElementException out of this
		// method.
		toks.nextToken();                   // throw out oldalloc
		String SystemId = toks.nextToken(); // System id
		toks.nextToken();                   // throw out licensefile name
		// save the old value in the map for decrease checking
		String keyName = 
		    new StringBuffer().
		    append(SystemId).
		    append(":").
		    append(toks.nextToken()).
		    toString();
		oldValuesMap.put(keyName, 
				 request.getParameter(name));
	    }
	} // for each parameter
	    
	// store old and new values in session so we can do decrease checking
	session.setAttribute("transient-oldValuesMap", oldValuesMap);
	// Both maps are read back by checkDecreases on the requestsComplete pass.
	session.setAttribute("transient-newValuesMap", newValuesMap);
	    

	// Validate that there are enough licenses to cover the
	// new allocations

	HashMap featureLicenses = new HashMap();
	for (Iterator it = featureTotals.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = 
		(Map.Entry) it.next();
	    int total = ((Integer) entry.getValue()).intValue();
	    String feature = (String) entry.getKey();
	    // The limit comes from the hidden "feature:<id>" field, which the form fills with the
	    // licensed count; if it is absent, parseInt throws NumberFormatException. With a total of
	    // 7 and a limit of 5, F7 goes into toBeSkipped.
	    int licenses = 
		Integer.parseInt(request.getParameter("feature:" + feature));
	    featureLicenses.put("feature:" + feature, new Integer(licenses));
	    if (total > licenses) {
		toBeSkipped.add(entry.getKey());
	    }
	}

	// store the original feature license information
	// for decrease checking
	session.setAttribute("transient-featureLicenses", featureLicenses);
	    
    }

    /**
     * Validates allocations and sorts the changed ones into increases and
     * decreases.
     *
     * @exception WebLMException
     */

    void validateAllocations(HttpServletRequest req, 
			     SystemConfig systemConfig, 
			     SystemRegistry systemRegistry,
			     Map allocsIncrease,
			     Map allocsDecrease,
			     Set skipSystems)
	throws WebLMException {
	// Changed values are sorted by their full newalloc name into allocsDecrease or allocsIncrease;
	// unchanged ones go into neither. skipSystems receives a plain version for a system with no
	// change and "<version>:<product>" for a product that is not enabled. buildAllocationChanges
	// checks both forms.
	try {
	    for (Iterator it = systemRegistry.getAllSystems().iterator();
		 it.hasNext();   ) {
		ProductManager systemCtx = 
		    (ProductManager) it.next();
		if (allocationsUnchanged(req, systemConfig, systemCtx)) {
		    logWarning(req,
			       new StringBuffer().
			       append("License allocations have not changed for system: ").
			       append(systemCtx.getVersion()).
			       append(".  System will be skipped for license allocation requests").
			       toString());
		    skipSystems.add(systemCtx.getVersion());
		} else {
		    for (Iterator it2 = systemCtx.listProducts().iterator();
			 it2.hasNext();    ) {
			String key;
			LicenseServer lic = 
			    (LicenseServer) it2.next();
				  
			key = new StringBuffer().
			    append(systemCtx.getVersion()).
			    append(":").
			    append(lic.getName()).
			    toString();
			RequestContext reqContext = 
			    systemConfig.openModule(systemCtx.getVersion(), 
						    lic.getName());
				
			if (!reqContext.isEnabled()) {
			    logWarning(req,
				       new StringBuffer().
				       append("system ").
				       append(key).
				       append(" has not been configured.  Skipping license allocation for this system.").
				       toString());
			    skipSystems.add(key); 
			} else {
			    for (Iterator fileIt = lic.getAllSystems().iterator();
				 fileIt.hasNext();   ) {
				LicenseStore fileStore = 
				    (LicenseStore) fileIt.next();
				Collection values = fileStore.getAll();
				for (Iterator systemIt = values.iterator();
				     systemIt.hasNext();   ) {
				    SystemSettings settings = 
					(SystemSettings) systemIt.next();
					
				    key = 
					new StringBuffer().
					append("newalloc").
					append(":").
					append(systemCtx.getVersion()).
					append(":").
					append(fileStore.getLicenseFile()).
					append(":").
					append(settings.getName()).
					toString();
				    String value = req.getParameter(key);
					
				    if (value!=null) {
					Integer newAlloc = null;
					// A non-numeric value throws NumberFormatException, which the catch below does
					// not handle.
					newAlloc = new Integer(value);
					
					// see if it has been changed
					if (newAlloc.intValue() != settings.getPort()) {
					    if (newAlloc.intValue() < settings.getPort()) {
						allocsDecrease.put(key, 
								   newAlloc);
					    } else {
						allocsIncrease.put(key, 
								   newAlloc);
					    }
					} 
                                
				    } else {    
					// A missing parameter is only logged, and that entry stays out of both maps.
					Object[] param = new Object[2];
                                   
					param[0] = settings.getAddress(); 
					param[1] = systemCtx.getVersion();
					logError(req,
						 MessageFormat.format(getUiString(req.getSession(),
										  "weblmallocchange.err.missingalloccountparam"), 
								      param));
				    }
                            
				} // for each system in current fileStore
			    } // for each fileStore in current product
			}
		    } // for each product in current systemctx
		}
	    }
	} catch (WebLMException e) {
	    logWarningWithCause(req, e.getMessage(), e);
	    throw e; 
	}
    }

    /**
     * Writes each new value from the map into its SystemSettings object in place. It then builds
     * one AllocationRequest for each license store with at least one change. Entries in
     * skipSystems are left out, and the list is empty if nothing matched.
     */
    List buildAllocationChanges(HttpSession session,
				ConfigManager service,
				MasterProduct masterProduct,
				Map allocations,
				SystemRegistry systemRegistry,
				Set skipSystems)
	throws WebLMException {
	List requests = new ArrayList();

	for (Iterator it = systemRegistry.getAllSystems().iterator(); it.hasNext(); ) {
	    ProductManager systemCtx = 
		(ProductManager) it.next();
	    if (skipSystems.contains(systemCtx.getVersion())) {
		continue;
	    }
	    for (Iterator it2 = systemCtx.listProducts().iterator();
		 it2.hasNext();   ) {
		LicenseServer lic = 
		    (LicenseServer) it2.next();
		String key = 
		    new StringBuffer().
		    append(systemCtx.getVersion()).
		    append(":").
		    append(lic.getName()).
		    toString();
		if (skipSystems.contains(key)) {
		    continue;
		}
		for (Iterator fileIt = lic.getAllSystems().iterator();
		     fileIt.hasNext();   ) {
		    boolean changed = false;
		    LicenseStore fileStore = 
			(LicenseStore) fileIt.next();	
		    Collection values = fileStore.getAll();
		    for (Iterator systemIt = values.iterator();
			 systemIt.hasNext();   ) {
			SystemSettings settings = 
			    (SystemSettings) systemIt.next();
			String name = 
			    new StringBuffer().
			    append("newalloc").
			    append(":").
			    append(systemCtx.getVersion()).
			    append(":").
			    append(fileStore.getLicenseFile()).
			    append(":").
			    append(settings.getName()).
			    toString();

			Integer newAllocation = null;
			newAllocation = (Integer) allocations.get(name);
                    
			if (newAllocation != null) {
			    // The store's settings change here, before any request is sent.
			    settings.setPort(newAllocation.intValue());
			    changed = true;
			}
		    }
                
		    if (changed) {
			AllocationRequest req = 
			    new AllocationRequest(service, 
						  masterProduct, getClientId(session));
			req.setProductRelease(masterProduct.getName(),
					      masterProduct.getReleaseNumber());
			req.setTarget(masterProduct.getEnterpriseId(),
				      systemCtx.getVersion(),
				      lic.getName());
			req.prepare();

			req.setLicenseStore(fileStore);
			req.setNote("");
			requests.add(req);
		    }
		}
	    }
	}
	return requests; 
    }

  
    // Restores the old values of the failed systems and redoes the license
    // total validation; features that exceed their licenses go into skipSystems

    void checkDecreases(HashMap oldValuesMap,
			HashMap newValuesMap,
			HashMap featureLicenses,
			ArrayList enterpriseIds,
			Set skipSystems) {
	    
	//First, go through all of the values that failed and set them to the
	//original values

	newValuesMap.keySet().iterator();
	// enterpriseIds are matched as key prefixes. Every old value whose "systemId:feature" key
	// starts with one of them replaces the new value; e.g. id "S1" restores "S1:F7" from 5 back to
	// 2.
	for (int i=0; i<enterpriseIds.size(); i++) {
	    String oldKey = (String) enterpriseIds.get(i);
	    for (Iterator it2 = oldValuesMap.keySet().iterator(); it2.hasNext();  ) {
		String newKey = ((String) it2.next()).trim();
		oldKey = oldKey.trim();
		if (newKey.startsWith(oldKey)) {
		    if (newValuesMap.containsKey(newKey)) {
			newValuesMap.remove(newKey);
		    }
		    newValuesMap.put(newKey,(String) oldValuesMap.get(newKey));
		}
	    }
	}

	// Next, redo the validation

	HashMap featureTotals = new HashMap(); 

	// Step 1: Sum up the allocations for each feature

	for (Iterator it = newValuesMap.keySet().iterator(); it.hasNext(); ) {
	    // Same total check as collectAllocationParams, now over the restored values.
	    // Over-allocated feature ids go into skipSystems, which the caller passes as the set of
	    // features shown in red.
	    String key = (String) it.next();
	    // Values are request strings, and restored values come from the hidden oldalloc fields; a
	    // non-numeric one throws NumberFormatException.
	    int allocated = Integer.parseInt((String) newValuesMap.get(key));
	    StringTokenizer keyToks = new StringTokenizer(key,":");
	    keyToks.nextToken(); //toss out the system id
	    String feature = keyToks.nextToken();
	    Integer value = (Integer) featureTotals.get(feature);
	    featureTotals.put(feature, 
			      new Integer(allocated + 
					  (value==null ? 0 : value.intValue())));
	}
	
	// Step 2: For each feature with more assigned allocations
	// than available licenses, make a note of it

	for (Iterator it = featureTotals.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = 
		(Map.Entry) it.next();
	    int total = ((Integer) entry.getValue()).intValue();
	    String feature = (String) entry.getKey();
	    int licenses = 
		((Integer) featureLicenses.get("feature:" + feature)).intValue();
	    if (total > licenses) {
		skipSystems.add(entry.getKey()); 
	    }
	}
    }

    // -------------------------- Methods to support framework --------------------------- //

    public List getDependants() {
	return DEPENDANTS;
    }

    // -------------------------- Model -------------------------------------------------- //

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
	    // Session enabled, 8 KB buffer, auto-flush on.
	    pageContext = 
		_jspxFactory.getPageContext(this, 
					    request, 
					    response,
                                          null, 
					    true, 
					    8192, 
					    true);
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
	    out.write("\r\n\r\n\r\n\r\n");
            out.write("\r\n\r\n\r\n");
            out.write("\r\n\r\n");

            Product product = null;
            product = getCurrentProduct(session);

            // Both checks send the browser to the error page before anything is written.
            if (product==null) {
              // No current product in the session
              response.sendRedirect(ERROR_PAGE);
              return;	
            }

            if (!(product instanceof MasterProduct)) {
              response.sendRedirect(ERROR_PAGE);
              return;	
            }
            
            // The product version fills the {0} slot of the location text.
            final String pageLocation = 
              MessageFormat.format(getUiString(session, 
                  "weblmallocchange.page.location"),
                  product.getVersion());

            final String pageTitle = 
              getUiString(session, 
                  "weblmallocchange.page.title");

/** Output New Allocations in a table and dispatch a LicenseRequest.
  * Display any errors from the request.
  */

                String errorMessage = null;
		boolean errorPresent = false;
                boolean webLMErrorPresent = false;

		ConfigManager wlmService = getService();
                // Re-reads the same session attribute that passed the MasterProduct check above.
                MasterProduct master = 
		   (MasterProduct) getCurrentProduct(session);
                
	
		String enterpriseId = master.getEnterpriseId();
	
		String rc = null;              

		// Feature ids with invalid or over-allocated values; these
		// are shown in red in the table
	
		Set toBeSkipped = new HashSet();
	
		try {
			
  		    // First pass, on form submit: check the input, then send only the decreases. The
  		    // increases, the registry and the skip set wait in the session for the
  		    // requestsComplete pass.
  		    if (request.getParameter("submitAllocChange")!=null) {

			logWarning(request,
				   new StringBuffer().
				   append("WebLM user ").
				   append(getWebLMUser(session)).
				   append(" changing license allocations for product ").
				   append(master.getName()).
				   toString());

			/**
			  * Parse the new allocations from the request parameters.  
			  * The decreases are dispatched first; the increases are
			  * kept in the session and dispatched once the decreases complete.
			  */ 

			collectAllocationParams(request, session, toBeSkipped);

			/** Preprocessing of the fields is done. Now we are here:
			  * 1) All of the new allocations have been validated
			  * 2) Any fields that have bad values are in the toBeSkipped Set
			  *    and will be shown in red in the display table
			  */
                   
			if (toBeSkipped.isEmpty()) {
			    // Reached only when every value parsed and every feature total fits its license
			    // count. Otherwise nothing is sent and the offending features are shown in red.
			    SystemConfig systemConfig =
				wlmService.getSystemConfig(master.getName());
			    EnterpriseAllocation enterpriseAllocation =
				wlmService.getEnterpriseAllocation(master.getName());

			    SystemRegistry systemRegistry =
				enterpriseAllocation.getProduct(enterpriseId);

			    Map allocsIncrease = new HashMap();
			    Map allocsDecrease = new HashMap();
		    		
			    HashSet skipSystems = new HashSet();

			    validateAllocations(request, systemConfig, systemRegistry, allocsIncrease, allocsDecrease, skipSystems);

			    if (allocsDecrease.isEmpty() && allocsIncrease.isEmpty()) {
				errorMessage =
				    getUiString(session,
						"weblmallocchange.err.noallocchanges");
				errorPresent = true;

			    } else {
				// Only allocsDecrease is applied here; allocsIncrease waits in the session until
				// the decreases report back.
				List requests = buildAllocationChanges(session, wlmService, master, allocsDecrease, systemRegistry, skipSystems);
				rc = redirectIfPending(session, response,
						       getUiString(session, "weblmallocchange.text.allocdecreasestatus"),
						       requests,
						       "weblmallocchange.jsp");
				// Null means the redirect to the wait page has been sent, so the page must stop
				// here without writing anything.
				if (rc == null) {
				    // Add the increases to the session for later use
				    session.setAttribute("transient-allocIncreaseMap", allocsIncrease);
				    session.setAttribute("transient-allocEnterpriseObj", systemRegistry);
				    session.setAttribute("transient-toSkipSet", skipSystems);
				    return;
				} else {
				    errorMessage =
					ResponseDocument.parseMessage(rc);
  				    errorPresent = errorMessage != null;
				    webLMErrorPresent = true;
				}
			    }

			} else {
			    errorMessage =
				getUiString(session,
					    "weblmallocchange.err.invalidallocvalues");
			    errorPresent = true;
			}

			// A failed status with no message text sends the browser to the allocation view.
			if (!errorPresent) {
  			    response.sendRedirect("weblmallocview.jsp");
			}

		    }

		    // Second and third passes, entered through the URL that redirectIfPending stores.
		    // transient-allocIncreaseMap tells them apart: the second pass removes it, so the next
		    // return takes the final branch.
		    if (request.getParameter("requestsComplete")!=null) {
			
			// Retrieve the SystemRegistry object from the
			// session and store it in a local variable. 
				
			SystemRegistry systemRegistry = 
			    (SystemRegistry) session.getAttribute("transient-allocEnterpriseObj");

			Map allocsIncrease = (Map) session.getAttribute("transient-allocIncreaseMap");

			if (allocsIncrease != null) {
			    /**
			     * Increases.  Launch a new set of requests
			     */
			    Set skipSystems = (Set) session.getAttribute("transient-toSkipSet");
			    // Removed now so the next requestsComplete visit takes the final branch instead of
			    // sending the increases again.
			    session.removeAttribute("transient-allocIncreaseMap");
			    session.removeAttribute("transient-toSkipSet");
                                                	 

			    String decreaseAllocErrors = 
				buildMessageHtml(wlmService.getPendingResults(getClientId(session)));
			    Collection msgs = 
				wlmService.getPendingResults(getClientId(session));
			    ArrayList enterprises = new ArrayList();
			    // If decreases failed for named enterprises, those systems' values are rolled back
			    // and the license totals checked again. Features still over their limit end up in
			    // toBeSkipped.
			    boolean containsErrors = ResponseDocument.containsNonZeroCode(msgs);
			    boolean noEnterprises = false;
			    if (msgs != null && containsErrors) {
				enterprises = ResponseDocument.collectEnterpriseIds(msgs);
				// Errors are known to exist inside this branch, so noEnterprises means the
				// failures carried no enterprise id.
				if (!containsErrors || enterprises.size() <= 0) {
				    noEnterprises = true;
				} else {
				    // Restore the old values of the failed systems and revalidate
		                    HashMap oldValuesMap = (HashMap) session.getAttribute("transient-oldValuesMap");
		                    HashMap newValuesMap = (HashMap) session.getAttribute("transient-newValuesMap");
		                    HashMap featureLicenses = (HashMap) session.getAttribute("transient-featureLicenses");
		                    session.removeAttribute("transient-oldValuesMap");
		                    session.removeAttribute("transient-newValuesMap");
		                    session.removeAttribute("transient-featureLicenses");

		                    checkDecreases(oldValuesMap, newValuesMap, featureLicenses, enterprises, toBeSkipped);
				}            
			    } 

                            // If we had decrease errors, then store them in the session
                            if (decreaseAllocErrors != null) {
				session.setAttribute("transient-decreaseAllocErrors", decreaseAllocErrors);
                            }

			    // Increases are sent only when the recheck flagged no feature and every failure,
			    // if any, named an enterprise.
			    if (toBeSkipped.isEmpty() && !noEnterprises) {
				// skipSystems is the set saved on the first pass.
				List requests = buildAllocationChanges(session, wlmService, master, allocsIncrease, systemRegistry, skipSystems);

				rc = redirectIfPending(session, response,
						       getUiString(session, "weblmallocchange.text.allocincreasestatus"),
						       requests,
						       "weblmallocchange.jsp");
				if (rc == null) {
				    return;
				} else {
				    errorMessage =
					ResponseDocument.parseMessage(rc);
				    errorPresent = errorMessage != null;
				    webLMErrorPresent = true;
				}                  
			    } else {    

			     /**
			       * The decrease requests failed or the revalidation
			       * found over-allocated features: report the failed systems.
			       */

				errorPresent = true;
                    
				// Now go through and append the failed systemkeys to the message
				if (enterprises.size() > 0) {
				    // Lists each failed enterprise id on its own line, followed by the
				    // over-allocation hint.
				    String failedStr = new StringBuffer().
					  append(getUiString(session, 
							     "weblmallocchange.err.failedsystems")).
					  append("<br>").toString();
				    for (int j=0; j<enterprises.size(); j++) {
					failedStr = new StringBuffer().
					    append(failedStr).
					    append(enterprises.get(j)).
					    append("<br>").toString();
				    }
				    errorMessage =  
					new StringBuffer().
					append(failedStr).
					append("<br>").
					append(getUiString(session, 
							   "weblmallocchange.err.greaterallocvalue")).
					append("<br><br>").toString();

				} else {
				    errorMessage =  
					getUiString(session, 
					    "weblmallocchange.err.unknownsystem");

				}

			    }

			} else {
			    // Completing the group of increases
			    String existingErrors = 
				(String) session.getAttribute("transient-decreaseAllocErrors");
			    session.removeAttribute("transient-allocEnterpriseObj");
			    session.removeAttribute("transient-decreaseAllocErrors");
	
			    // Final pass: merges the increase results with the decrease errors saved earlier.
			    // If the new text is already contained in the saved text, only the saved text is
			    // kept.
			    errorMessage = 
				buildMessageHtml(wlmService.getPendingResults(getClientId(session)));
			    if (errorMessage != null && existingErrors != null) {
				String newError = errorMessage;

				if (existingErrors.indexOf(errorMessage) == -1) {
				    errorMessage =
					new StringBuffer().
					append(existingErrors).
					append("<BR>").
					append(newError).
					toString();

				} else {
				    errorMessage = existingErrors;
				}
			    }
			    errorPresent = errorMessage != null;
	
				// Flush out the Enterprise System Registry
				 
			    try {
				// The registry is flushed even when errors are present; if the flush fails, the
				// exception text replaces the message.
				systemRegistry.flush();
						
			    } catch (Exception e) {
				errorMessage = e.getLocalizedMessage();
				errorPresent = true;
			    }
				
			    if (!errorPresent) {
	  			response.sendRedirect("weblmallocview.jsp");
			    }

			}
			
		    }

		} catch (WebLMException e) {
		    // A WebLMException from any pass is shown on the re-rendered form, not on the error
		    // page.
		    logWarningWithCause(request, e.getLocalizedMessage(), e);
		    errorPresent = true;
		    errorMessage = e.getLocalizedMessage();
		}
            
            out.write("\r\n\r\n\r\n");

 // The page name has no query string, so the title and location parameters start with '?'. Both
 // values are URL-encoded with the request's character encoding.
 JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + (("weblmpagetop.jsp").indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+"=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle), request.getCharacterEncoding())+"&" + JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+"=" + JspRuntimeLibrary.URLEncode(String.valueOf(pageLocation), request.getCharacterEncoding()), out, false);
            // Client-side check that resets the field to defaultValue when the entry is not a
            // number or is negative. The server still parses every value itself.
            out.write("\r\n\r\n\r\n<script type=\"text/javascript\">\r\n\tfunction TestNewAlloc(e, defaultValue) {\r\n\t\tvar alloc = parseInt(e.value);\r\n\t\tvar isOK = true;\r\n\t\tif(isNaN(alloc)) {\r\n\t\t\talert(\"");
            out.print(getUiString(session,"weblmallocchange.err.nonnumericallocvalue"));
            out.write("\");\r\n\t\t\tisOK = false;\r\n\t\t}\r\n\t\tif(alloc < 0 ) {\r\n\t\t\talert(\"");
            out.print(getUiString(session,"weblmallocchange.err.negativeallocvalue"));
            out.write("\");\r\n\t\t\tisOK = false;\r\n\t\t}\r\n\t\t\r\n\t\tif(!isOK) {\r\n\t\t\te.value = defaultValue;\r\n\t\t}\r\n\t\treturn isOK;\r\n\t}\r\n</script>\r\n\r\n");
            out.print(getUiString(session,"commonInfoMsg.clickSubmitToSaveData"));
            out.write("\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");

				if (errorMessage != null) {
					if (errorPresent) {
					 out.write("\r\n\t\t\t\t\t<font color=\"red\">");
					 // errorMessage is printed as markup because it carries "<br>" line breaks;
					 // only a message flagged as an error is shown in red.
					 out.print(errorMessage);
					 out.write("</font>\r\n\t\t\t\t\t");
					 
				} else {
					 out.print(errorMessage);
				}
				}
				
			
            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n<form method=\"post\" name=\"licenseAlloc\">\r\n\t<table width=\"");
            out.print(TABLE_WIDTH);
            out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\t\t\t\t<table width=\"");
            out.print(TABLE_WIDTH);
            out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.feature"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.name"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.systemid"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.numlicensed"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.currentalloc"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.currentusage"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.available"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmallocchange.colhead.newalloc"));
            out.write("</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");

						
						SystemConfig systemConfig = wlmService.getSystemConfig(master.getName());

						EnterpriseAllocation enterpriseAllocation =
							wlmService.getEnterpriseAllocation(master.getName());

						SystemRegistry systemRegistry = 
							enterpriseAllocation.getProduct(enterpriseId);

						for (Iterator it2 = master.getApplications().iterator(); it2.hasNext(); ) {
							LicenseInfo lic = 
								(LicenseInfo) it2.next();
							for (Iterator featureIt = lic.getFeatures().iterator(); featureIt.hasNext(); ) {
								LicenseFeature feature = 
									(LicenseFeature) featureIt.next();
								int allocated = systemRegistry.countAllocated(lic.getName(), 
									      			feature.getFeatureId());
								int licensed = systemRegistry.countMatching(lic.getName(), 
													 feature.getFeatureId());
								 boolean isSkipped = toBeSkipped.contains(feature.getFeatureId());
            out.write("\r\n\t\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t");

									if (isSkipped) { 
								
            out.write("\r\n\t\t\t\t\t\t\t\t\t\t<font color=\"red\">\r\n\t\t\t\t\t\t\t\t\t\t");
} 
            out.write("\t\t\t\t\t\t\t\r\n\t\t\t\t\t\t\t\t\t");
									out.print(feature.getDescription());
            out.write("<br>\r\n\t\t\t\t\t\t\t\t\t(");
									out.print(feature.getFeatureName());
            out.write(")\r\n\t\t\t\t\t\t\t\t\t");
									if (feature.getHostId() != null) { 
            out.write("\r\n\t\t\t\t\t\t\t\t\t\t&nbsp;");
									out.print(feature.getHostId());
            out.write("\r\n\t\t\t\t\t\t\t\t\t");
									}
									if (feature.getVersion() != null) { 
            out.write("\r\n\t\t\t\t\t\t\t\t\t\t&nbsp;");
									out.print(feature.getVersion());
            out.write("\r\n\t\t\t\t\t\t\t\t\t");
									}
									
            out.write("\r\n\t\t\t\t\t\t\t\t\t\r\n\t\t\t\t\t\t\t\t\t");
									if (isSkipped) {
								
            out.write("\r\n\t\t\t\t\t\t\t\t\t\t</font>\r\n\t\t\t\t\t\t\t\t\t\t");
 							} 
            out.write("\t\t\t\t\t\t\t\r\n\t\t\t\t\t\t\t\t</td>                        \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t");
		 
            out.write("\r\n\t\t\t\t\t\t\t\t\t<input type=\"hidden\" value=\"");
            // This hidden "feature:<id>" field is the limit collectAllocationParams reads back on
            // submit.
            out.print(licensed);
            out.write("\" name=\"feature:");
            out.print(feature.getFeatureId());
            out.write("\">\r\n\t\t\t\t\t\t\t\t\t");
            out.print(licensed);
            out.write("\r\n\t\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            out.print(allocated);
            out.write("</td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            out.print(systemRegistry.countUsed(lic.getName(), feature.getFeatureId()));
            out.write("</td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            // Licensed minus allocated; e.g. 10 licensed and 7 allocated shows 3.
            out.print(licensed - allocated);
            out.write("</td>\r\n\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t");

						
						for (Iterator systemIt = master.getSystems().iterator(); systemIt.hasNext(); ) {
							ProductManager systemCtx =
								enterpriseAllocation.getSystem(enterpriseId,
									      ((com.jaltatia.weblm.product.WebLMSystem)
								  systemIt.next()).getSid());
							systemCtx.getSchedules();  
							// Module name "1" is the same product name allocationsUnchanged
							// compares against ENABLED_VALUE; only enabled modules get an input
							// box.
							RequestContext reqContext = systemConfig.openModule(systemCtx.getVersion(), "1");
							int currentAlloc = systemCtx.countLicenses(lic.getName(), feature.getFeatureId());
							String allocatedStr = String.valueOf(currentAlloc);
							// validateAllocations and buildAllocationChanges rebuild this name
							// from getLicenseFile() and the settings name. Submitted values are
							// found only where those match lic.getName() and the feature id.
							String newAllocKey = new StringBuffer().
								append("newalloc").
								append(":").
								append(systemCtx.getVersion()).
								append(":").
								append(lic.getName()).
								append(":").
								append(feature.getFeatureId()).
								toString();
							// Hidden old value, used on the next pass to roll back failed
							// decreases.
							String oldAllocKey = new StringBuffer().
								append("oldalloc").
								append(":").
								append(systemCtx.getVersion()).
								append(":").
								append(lic.getName()).
								append(":").
								append(feature.getFeatureId()).
								toString();
							
							// After a submit, the user's own entry is shown instead of the stored
							// value, so a rejected value stays visible for correction.
							if (request.getParameter(newAllocKey) != null) {
								allocatedStr = request.getParameter(newAllocKey);
							}
							// only a numeric value may be placed into the script call
							String defaultAllocStr = allocatedStr.matches("-?\\d+") ? allocatedStr : String.valueOf(currentAlloc);
            out.write("\r\n\t\t\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>            \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            out.print(reqContext.getOwner());
            out.write("</td> \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            out.print(reqContext.getKey());
            out.write("</td>           \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td> \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"><input type=\"hidden\" name=\"");
            out.print(oldAllocKey);
            out.write("\" value=\"");
            out.print(currentAlloc);
            out.write("\">");
            out.print(currentAlloc);
            out.write("</td> \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
            out.print(systemCtx.countAvailable(lic.getName(), feature.getFeatureId()));
            out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t\t");
										if (reqContext.isEnabled()) { 
									
            out.write("\r\n\t\t\t\t\t\t\t\t\t\t\t<input type=\"text\" maxlength=\"6\" size=\"6\" value=\"");
            // Escaped because it may be the raw submitted text.
            out.print(escapeHtml(allocatedStr));
            out.write("\" name=\"");
            out.print(newAllocKey);
            out.write("\" onchange=\"TestNewAlloc(this, ");
            // Written unquoted into the handler; e.g. an entry "abc" with a current allocation of
            // 4 yields TestNewAlloc(this, 4).
            out.print(defaultAllocStr);
            out.write(")\">\r\n\t\t\t\t\t\t\t\t\t\t\t");
										} else { 
            out.write(escapeHtml(allocatedStr));
										}
									
            out.write("\r\n\t\t\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t");

							} // for each system
						} // for each feature
				    } // for each license file
				
			
            out.write("\r\n\t\t\t\t</table>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\t\r\n\t<!-- submit button -->\t\r\n\t<table border=0 cellpadding=2 cellspacing=0 width=549>\r\n\t\t<tr>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t\t<tr> \r\n\t\t\t<td width=\"201\">&nbsp;</td>\t\r\n\t\t\t<td>\r\n\t\t\t\t<input type=\"submit\" name=\"submitAllocChange\" value=\"");
            out.print(getUiString(session,"weblmallocchange.button.submit"));
            out.write("\">\r\n\t\t\t</td>\r\n\t\t\t<td width=\"299\">\r\n\t\t\t\t<input type=\"reset\" value=\"");
            out.print(getUiString(session,"weblmallocchange.button.cancel"));
            out.write("\">\r\n\t\t\t</td>\r\n\t\t</tr>\t\r\n\t\t<tr>\r\n\t\t\t<td>&nbsp;</td>\r\n\t\t</tr>\r\n\t</table>\r\n</form>\r\n\t\t\r\n");
 JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
            out.write('\r');
            out.write('\n');
	} catch (Throwable t) {
	    // SkipPageException ends the page quietly. Other errors discard any output still buffered
	    // and go to the page's error handling.
	    if (!(t instanceof SkipPageException)){
		out = _jspx_out;
		if (out != null && out.getBufferSize() != 0)
		    out.clearBuffer();
		if (pageContext != null) pageContext.handlePageException(t);
	    }
        } finally {
	    // Runs on every path, including the early returns after redirects.
	    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
        return;
  }

}
