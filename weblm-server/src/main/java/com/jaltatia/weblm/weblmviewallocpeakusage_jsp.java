/*
 * Renders an HTML page for the product named by the "product" request parameter, with one table
 * row for each counted feature: allocation, current usage, 7- and 30-day peak percentages, query
 * time and status. _jspService first calls loadProduct, which looks the product up through the
 * WebLMManager service and stores it in the session. It then reads the product back from the
 * session to build the table, and finally saves the usage history under the same timestamp shown
 * in the rows. Localized text comes from getUiString, which caches ResourceBundles in the session
 * on first use. An unknown product puts a formatted message in the session and redirects to the
 * error page before any table output.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.FeatureUsageConstants;
import com.jaltatia.weblm.service.WebLMManager;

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

/**
 * Servlet class for the page. HttpJspBase sends each request to _jspService, so per-request data
 * lives in locals or in the session rather than in instance fields.
 */
public final class weblmviewallocpeakusage_jsp extends HttpJspBase
 {

    /**
     * Session key for the product last looked up by loadProduct. setCurrentProduct writes it, and
     * getCurrentProduct reads it.
     */
    static final String currentProductAttr        = "weblm-current-product";
    /**
     * Session key under which getClientId caches the id it obtains, so the service is asked only
     * once per session.
     */
    static final String clientIdAttr              = "weblm-client-id";

    static final String errorPagePath             = "error.jsp";
    /**
     * Same literal as errorPagePath. _jspService stores the formatted error message under this key
     * just before redirecting to that same page.
     */
    static final String errorPageKey              = "error.jsp";
    static final String emptyValue                = "";

    private static AppLogger log = AppLogger.getLogger("WebLMUI");

    /**
     * Session key for the locale that initBundles stores. getLocale and formatDate read it back.
     */
    static final String localeAttr = "weblm-locale";
    /**
     * The bundle names below also serve as session attribute keys in getResourceBundle, so the
     * bundle name and the cache key coincide.
     */
    static final String uiBundleName = "WebLMUI";
    static final String errorBundleName = "WebLMError";
    static final String uiResourceBundleName = "WebLMUIResourceBundle";

    private static final String uiBundle = "WebLMUI";
    private static final String errorBundle = "WebLMError";
    /**
     * Fully qualified class name that is loaded and then cached under the key
     * uiResourceBundleName. getUiStringArray and getUiObject read only from this bundle.
     */
    private static final String resourceBundleClass = "com.jaltatia.weblm.WebLMUIResourceBundle";
    private static final String pageName = "weblmviewallocpeakusage.jsp";

    private NumberFormat percentFormat = NumberFormat.getPercentInstance();

//                    here comes constants which define width of columns on appropriate table
    private static final int featureColWidth = 134;
    private static final int allocColWidth = 70;
    private static final int usageColWidth = 64;
    private static final int peak1ColWidth = 70;
    private static final int peak2ColWidth = 73;
    private static final int queryTimeColWidth = 149;
    private static final int statusColWidth = 52;
    
//                    width of the whole table
    private static final int tableWidth = 642;

    /**
     * Paths of the two pages this one depends on. The list is filled once when the class loads,
     * and getDependants returns it without copying.
     */
    private static Vector dependants = new Vector(2);

    static {
        dependants.add("/weblmcommon.jsp"); // NOI18N
        dependants.add("/weblmlocale.jsp"); // NOI18N
    }

    /**
     * Every service call in this class goes through this method. It returns the WebLMManager
     * singleton typed as ConfigManager.
     */
    ConfigManager getService() {
        return WebLMManager.getInstance();
    }

    /**
     * Returns null when no product is stored. Casts the attribute, so a value of another type
     * under the key would throw ClassCastException.
     */
    Product getCurrentProduct(HttpSession session) {
        return (Product)session.getAttribute(currentProductAttr);
    }

    /**
     * A null product removes the attribute instead of storing null. A failed lookup therefore
     * leaves no stale product from an earlier request.
     */
    void setCurrentProduct(HttpSession session, Product currentProduct) {
        if(currentProduct != null) {
            session.setAttribute(currentProductAttr, currentProduct);
        } else {
            session.removeAttribute(currentProductAttr);
        }
    }

    /**
     * The session is updated on every call. A name the service does not find clears the previously
     * stored product, so callers must check for null before using the result.
     */
    Product loadProduct(HttpSession session, String product) {
        Product result = null;
        result = getService().findProduct(product);
        setCurrentProduct(session, result);
          return result;
    }

    /**
     * Returns the session's current product only when its name equals productName exactly. A null
     * productName gives null without reading the session.
     */
    Product findMatchingProduct(HttpSession session, String productName) {
        Product result = null;
        if(productName != null) {
            result = getCurrentProduct(session);
            if(!result.getName().equals(productName)) {
                result = null;
            }
        }
        return result;
    }

    void setErrorPage(HttpSession session, String errorPage) {
        session.setAttribute(errorPageKey, errorPage);
    }

    String getErrorPage(HttpSession session) {
        return (String)session.getAttribute(errorPageKey);
    }

    String getUserName(HttpSession session) {
        return (String)session.getAttribute("weblm-user");
    }

    /**
     * Builds the log prefix from request data. For remote user u, host h and address a, the result
     * is "Remote user: u[h(a)] - ". A missing remote user appears as "null". A null request gives
     * the empty prefix.
     */
    String buildRequestPrefix(HttpServletRequest request) {
        String prefix = emptyValue;
        if(request != null) {
            StringBuffer noEncodingPrefix = new StringBuffer().append("Remote user: ");
            noEncodingPrefix.append(request.getRemoteUser()).append("[");
            noEncodingPrefix.append(request.getRemoteHost()).append("(");
            noEncodingPrefix.append(request.getRemoteAddr()).append(")] - ");
            prefix = noEncodingPrefix.toString();
        }
        return prefix;
    }

    /**
     * The logging helpers below all build the prefix and then append the message, where a null
     * message shows as "null". Each helper then hands the text to one logger level: logDebug uses
     * trace, logInfo uses info, logWarn uses warn and logFatal uses error.
     */
    void logDebug(HttpServletRequest request, Object message) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.trace(withEncodingPrefix.toString());
    }

    void logInfo(HttpServletRequest request, Object message) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.info(withEncodingPrefix.toString());
    }

    void logWarn(HttpServletRequest request, Object message) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.warn(withEncodingPrefix.toString());
    }

    /**
     * Sends the text and cause to the logger's warnWithCause method. logWarnWithCause further down
     * uses errorWithCause instead, so pick the helper by the level it reaches, not by its name.
     */
    void logError(HttpServletRequest request, Object message, Throwable t) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.warnWithCause(withEncodingPrefix.toString(), t);
    }

    void logFatal(HttpServletRequest request, Object message) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.error(withEncodingPrefix.toString());
    }

    void logWarnWithCause(HttpServletRequest request, Object message, Throwable t) {
        StringBuffer withEncodingPrefix = new StringBuffer();
        withEncodingPrefix.append(buildRequestPrefix(request));
        withEncodingPrefix.append(message);
        log.errorWithCause(withEncodingPrefix.toString(), t);
    }

    /**
     * Collects the messages of failed responses into one HTML fragment, each message prefixed with
     * "<br>". A response whose parsed code is "0" is skipped, and a null code counts as a failure.
     * The result is null for null input or when no response failed. The loop walks a copy of the
     * collection, so the caller's collection is only read once, up front.
     */
    String buildErrorMessages(Collection rawResponses) {
        if(rawResponses == null) {
            return null;
        }

        StringBuffer messages = null;
        ArrayList ent = new ArrayList();

        Collection copy = new ArrayList(rawResponses);

        String message;
        String enterpriseCode;
        String code;

        for(Iterator it = copy.iterator(); it.hasNext();) {
            String raw = (String)it.next();
            code = ResponseDocument.parseCode(raw);
            if(code == null || !code.equals("0")) {
                if(messages == null) {
                    messages = new StringBuffer();
                }
                enterpriseCode = ResponseDocument.extractEnterpriseId(raw);
                message = ResponseDocument.parseMessage(raw);
            } else {
                continue;
            }

            // Messages without an enterprise id are deduplicated with a substring test. Text
            // already contained in the collected output, even as part of a longer message, is not
            // added again.
            if(enterpriseCode == null && messages.indexOf(message) == -1) {
                StringBuffer buffer = new StringBuffer().append("<br>").append(message);
                messages.append(buffer.toString());
            }
            if(enterpriseCode != null) {
                // Messages with an enterprise id are deduplicated by the pair "id:code", for
                // example "E1:7". The same pair seen twice adds its message once. The same id with
                // a different code adds the message again, even when the text is identical.
                if(!ent.contains(new StringBuffer().append(enterpriseCode).append(":").append(code).toString())) {
                    ent.add(new StringBuffer().append(enterpriseCode).append(":").append(code).toString());
                    messages.append(new StringBuffer().append("<br>").append(message).toString());
                }
            }
        }
        return messages != null ? messages.toString() : null;
    }

    /**
     * Submits the requests in one call. On code "0", it stores the next URL (for example "a.jsp"
     * becomes "a.jsp?requestsComplete=true") and the client id in transient session attributes,
     * redirects to the wait page and returns null. Callers must stop writing output after a null
     * return, because the response has been redirected. Otherwise the raw response is returned for
     * the caller to report.
     */
    String redirectWhenBusy(HttpSession session, HttpServletResponse response, String clientId, List requests, String nextServlet) throws IOException {
        String rawResponse = getService().submitRequests(requests);
        String code = ResponseDocument.parseCode(rawResponse);
        if(code != null && code.equals("0")) {
            StringBuffer buffer = new StringBuffer().append(nextServlet).append("?requestsComplete=true");
            String nxtSrv = buffer.toString();
            session.setAttribute("transient-nextServlet", nxtSrv);
            session.setAttribute("transient-requestDesc", clientId);
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        }
        return rawResponse;
    }

    /**
     * Obtains the client id from the service on the first call in a session and caches it. Later
     * calls return the cached value without contacting the service.
     */
    String getClientId(HttpSession session) {
        String clientId = (String)session.getAttribute(clientIdAttr);
        if(clientId == null) {
            clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(clientIdAttr, clientId);
        }
        return clientId;
    }

    /**
     * Stores the locale, then loads the UI bundles and overwrites their cached session entries.
     * ResourceBundle.getBundle throws MissingResourceException for a missing bundle, which leaves
     * the locale stored but the bundles unchanged.
     */
    void initBundles(HttpSession session, Locale locale) {
        session.setAttribute(localeAttr, locale);
        ResourceBundle uiBundle = ResourceBundle.getBundle(uiBundleName, locale);
        // the error bundle is loaded here but not stored in the session
        ResourceBundle.getBundle(errorBundleName, locale);
        ResourceBundle uiResourceBundle = ResourceBundle.getBundle(resourceBundleClass, locale);
        session.setAttribute(uiBundleName, uiBundle);
        session.setAttribute(uiResourceBundleName, uiResourceBundle);
    }

    Locale getLocale(HttpSession session) {
        Locale locale = (Locale)session.getAttribute(localeAttr);
        return locale;
    }

    /**
     * Session-level bundle cache. On a miss, it loads the bundle for the session locale, or for
     * the JVM default locale if none is set, and caches it. A cached bundle stays in use until
     * initBundles replaces it. A bundle that cannot be found makes getBundle throw
     * MissingResourceException to the caller.
     */
    ResourceBundle getResourceBundle(HttpSession session, String bundleAttribute, String bundleName) {
        ResourceBundle bundle = (ResourceBundle)session.getAttribute(bundleAttribute);
        if(bundle == null) {
            Locale locale = getLocale(session);
            if(locale == null)
                locale = Locale.getDefault();
            bundle = ResourceBundle.getBundle(bundleName, locale);
            if(bundle != null)
                session.setAttribute(bundleAttribute, bundle);
            else
                throw new IllegalStateException((new StringBuffer()).append("Unable to resolve resource bundle named: ").append(bundleName).toString());
        }
        return bundle;
    }

    /**
     * Looks up the key in the WebLMUI bundle first and swallows a MissingResourceException from
     * that lookup. It then tries the class-based bundle, where a missing key throws
     * MissingResourceException to the caller. A key absent from both bundles therefore raises an
     * exception rather than returning null.
     */
    String getUiString(HttpSession session, String key) throws MissingResourceException {
        String result = null;
        ResourceBundle bundle = null;

        bundle = getResourceBundle(session, uiBundleName, uiBundleName);
        try {
            if(bundle != null) {
                result = bundle.getString(key);
                if(result != null)
                    return result;
            }
        }
        catch(MissingResourceException e) { }

        bundle = getResourceBundle(session, uiResourceBundleName, resourceBundleClass);
        if(bundle != null) {
            result = bundle.getString(key);
            if(result != null)
                return result;
        }

        return null;
    }

    /**
     * Same two-step lookup as getUiString, but the first bundle is the error bundle. initBundles
     * does not cache that bundle, so the first call loads it here using the session locale.
     */
    String getErrorString(HttpSession session, String key) throws MissingResourceException {
        String result = null;
        ResourceBundle bundle = null;

        bundle = getResourceBundle(session, errorBundleName, errorBundle);
        try {
            if(bundle != null) {
                result = bundle.getString(key);
                if(result != null)
                    return result;
            }
        }
        catch(MissingResourceException e) { }

        bundle = getResourceBundle(session, uiResourceBundleName, resourceBundleClass);
        if(bundle != null) {
            result = bundle.getString(key);
            if(result != null)
                return result;
        }

        return null;
    }

    /**
     * Reads only the class-based bundle. ResourceBundle.getStringArray throws ClassCastException
     * when the value for the key is not a String array.
     */
    String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
        String result[] = null;
        ResourceBundle bundle = null;

        bundle = getResourceBundle(session, uiResourceBundleName, resourceBundleClass);
        if(bundle != null)
            result = bundle.getStringArray(key);

        return result;
    }

    Object getUiObject(HttpSession session, String key) throws MissingResourceException {
        Object result = null;
        ResourceBundle bundle = null;

        bundle = getResourceBundle(session, uiResourceBundleName, resourceBundleClass);
        if(bundle != null)
            result = bundle.getObject(key);

        return result;
    }

    /**
     * A null date gives "". Otherwise it starts from the SHORT date and time style for the session
     * locale and, when the localized key "weblmlocale.simpledateformat" resolves, applies that
     * pattern instead. Any exception, including a missing key or a bad pattern, falls back to
     * Date.toString().
     */
    String formatDate(HttpSession session, Date date) {
        if(date == null)
            return "";

        Object dateString = null;
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
            if(df instanceof SimpleDateFormat) {
                String datePattern = getUiString(session, "weblmlocale.simpledateformat");
                if(datePattern != null)
                    ((SimpleDateFormat)df).applyPattern(datePattern);
            }
            dateString = df.format(date);
        }
        catch(Exception e) {
            dateString = date.toString();
        }

        return (String) dateString;
    }

    /**
     * Returns the percentage without a "%" sign, with at most two fraction digits in
     * default-locale number format. For example, 1 of 3 gives "33.33" and 3 of 4 gives "75". A
     * zero denominator returns "0" before any division.
     */
    String formatPercent(int numeratorInt, int denominatorInt) {
        double percent = 0;

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        if(denominatorInt == 0)
            return "0";

        percent = new Float((float)numeratorInt / (float)denominatorInt * 100F).floatValue();
        return nf.format(percent);
    }

    /**
     * A used count of -1 shows "--". Otherwise the result is used count, a slash, then the
     * percentage of total with "%". For example, 5 of 20 gives "5/25%", and 5 of 0 gives "5/0%".
     * Both counts are cast to int before the percentage is computed.
     */
    private String formatUsage(long usedCount, long totalCount) {
        String usage = "--";
        // -1 means no usage count is available
        if(usedCount != -1L)
        {
            String capacity = formatPercent((int)usedCount, (int)totalCount);
            capacity = new StringBuffer().append(capacity).append("%").toString();
            usage = new StringBuffer().append(usedCount).append("/").append(capacity).toString();
        }
        return usage;
    }

    /**
     * Only the exact type "allocation" links to the allocation license page. Any other type,
     * including null, links to the standard page, because equals is called on the literal.
     */
    private String getLicensePage(Product product) {
        String type = product.getType();
        String licPage = "";
        if("allocation".equals(type)) {
            licPage = "weblmviewallocationlic.jsp";
        } else {
            licPage = "weblmviewstandardlic.jsp";
        }
        return licPage;
    }


  public List getDependants() {
    return dependants;
  }

  
 
       /**
        * Handles one request. It loads the product or redirects to the error page, includes the
        * page top with a localized title and location, writes the header and one row for each
        * counted feature, saves the usage history, and then includes the page bottom.
        */
       public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
 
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
          // The arguments request a session, an 8192-character buffer with autoflush, and no error
          // page URL.
          pageContext = _jspxFactory.getPageContext(this, request, response,
                                      null, true, 8192, true);
          application = pageContext.getServletContext();
          config = pageContext.getServletConfig();
          session = pageContext.getSession();
          out = pageContext.getOut();
          _jspx_out = out;

        // Only whitespace has been written up to here, and it is still buffered. This is why the
        // sendRedirect in the product check below still works.
        out.write("\r\n\r\n\r\n\r\n\r\n");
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
        out.write("\r\n\r\n");

	
	String productName = request.getParameter("product");
	Product product = loadProduct(session, productName);
	if(product == null) {
		// The product name fills the message placeholder, and a null name is rendered as "null" by
		// MessageFormat. The return skips all table output, and the finally block still releases
		// the page context.
		setErrorPage(session, MessageFormat.format(getUiString(session, "weblmviewstandardlic.err.productnotexist"), productName));
		response.sendRedirect("error.jsp");
		return;
	}

	// The product version is substituted into both localized templates. Each result is passed to
	// the page top as a query parameter.
	String bodyLocation = MessageFormat.format(getUiString(session, "weblmviewallocpeakusage.page.location"), product.getVersion());
	String bodyTitle = MessageFormat.format(getUiString(session, "weblmviewallocpeakusage.page.title"), product.getVersion());   
	

        out.write('\r');
        out.write('\n');
      // Both parameter names and values are URL-encoded with the request's character encoding.
      // String.valueOf turns a null title into the text "null". The include does not flush the
      // buffer.
      JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + "?" 
		    							+ JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding()) + "=" 
		    							+ JspRuntimeLibrary.URLEncode(String.valueOf(bodyTitle), request.getCharacterEncoding()) + "&"
		    							+ JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding()) + "=" 
		    							+ JspRuntimeLibrary.URLEncode(String.valueOf(bodyLocation), request.getCharacterEncoding()),								   
		    						 out, false);


        out.write('\r');
        out.write('\n');
	
	// Read back from the session, where loadProduct stored it earlier in this request.
	Product product2 = getCurrentProduct(session);	
	
        out.write('\r');
        out.write('\n');
        out.write('\r');
        out.write('\n');
        out.write("\r\n\r\n\t<table width=\"");
        out.print(tableWidth);
        out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t \t<td>&nbsp;</td>\r\n\t</tr>\r\n   \t<tr> \r\n\t\t<td class=\"linkcl\">\r\n\t\t\t<a href=\"");
        // The link targets the license page for the product's type and passes the original
        // "product" parameter back, URL-encoded.
        out.print( getLicensePage(product2));
        out.write("?product=");
        out.print( JspRuntimeLibrary.URLEncode(request.getParameter("product"), request.getCharacterEncoding()));
        out.write("\">\r\n\t\t\t\t");
        out.print( getUiString(session, "weblmviewallocpeakusage.link.allocliccapview"));
        out.write("\r\n\t\t\t</a>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">&nbsp;</td>\r\n \t</tr>\r\n\t<tr>\r\n\t \t<td><font color=red face=\"Verdana\" size=\"1\">&sect;&nbsp;");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.explanation"));
        out.write("</font></td>\r\n    </tr>\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">&nbsp;</td>\r\n \t</tr>\r\n\t");
        out.write("\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
        out.print(tableWidth);
        out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td width=\"");
        out.print(featureColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.feature"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(allocColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.curralloc"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(usageColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\" align=\"center\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.usage"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(peak1ColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\" align=\"center\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.peak1"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(peak2ColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\" align=\"center\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.peak2"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(queryTimeColWidth);
        out.write("\" valign=\"top\" class=\"boldwhite\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.querytime"));
        out.write("</td>\r\n\t\t\t\t\t<td width=\"");
        out.print(statusColWidth );
        out.write("\" valign=\"top\" class=\"boldwhite\">");
        out.print( getUiString(session, "weblmviewallocpeakusage.colhead.status"));
        out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

				// The query time is taken once, so every row and the saved usage history carry the
				// same timestamp.
				Collection features = product2.getFeatures();
				String queryTime = FeatureUsageConstants.DATE_TIME_FORMAT.format(new Date());
				 
				String featureName = "";
				String peak1 = "";
				String peak2 = "";
				String usagecount = "";
				// Null and uncounted features are skipped and get no row. peak1 and peak2 are
				// reassigned in both branches below, so no value carries over from one feature to
				// the next.
				for(Iterator it = features.iterator(); it.hasNext();) {
					LicenseFeature f = (LicenseFeature) it.next();
					if(f == null || !(f.isCounted())) {
						continue;
					}																
					
					// The cell text is HTML. For description D, name N, host H and no version, it
					// becomes "D<BR>(N)&nbsp;H". Host and version are appended only when they are
					// not null.
					featureName = f.getDescription() + "<BR>(" + f.getFeatureName() + ")"
									  + (f.getHostId() == null ? "" : "&nbsp;" + f.getHostId())
									  + (f.getVersion() == null ? "" : "&nbsp;" + f.getVersion());
					int totalCountAsInt =f.getTotalCount();
					// Capacities are truncated to int. A zero capacity makes formatPercent return
					// "0" for that peak.
					int capacityLast7Days = (int) f.getCapacityLast7Days();
					int capacityLast30Days = (int) f.getCapacityLast30Days();
  					usagecount = formatUsage(f.getUsedCount(), totalCountAsInt);  				  				  					  					
  					if(f.isMaintainUsageHistory()) {									 
						// Peak cells hold the bare percentage, for example "80" for a peak of 8
						// against a capacity of 10. The usage column, by contrast, includes the
						// "%" sign.
						peak1 = formatPercent((int)f.getPeakUsageLast7Days(), capacityLast7Days);
						peak2 = formatPercent((int)f.getPeakUsageLast30Days(), capacityLast30Days);
					}
					else {
						peak1 = "--";
						peak2 = "--";
					}
	
				
        out.write("\r\n\t\t\t\t<tr bgcolor=\"#E7E7E7\">            \r\n\t\t\t\t<td width=\"");
        out.print(featureColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\">");
        out.print(featureName);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(allocColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\" align=\"center\">");
        out.print( totalCountAsInt);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(usageColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\" align=\"center\">");
        out.print(usagecount);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(peak1ColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\" align=\"center\">\r\n\t\t\t\t\t");
        out.print(peak1);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(peak2ColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\" align=\"center\">");
        out.print(peak2);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(queryTimeColWidth);
        out.write("\" valign=\"top\" class=\"blacktext\">");
        out.print(queryTime);
        out.write("</td>\r\n\t\t\t\t<td width=\"");
        out.print(statusColWidth);
        // The status cell is the fixed text "Success" for every row written.
        out.write("\" valign=\"top\" class=\"blacktext\"> Success </td>\r\n                ");
       
				}// end of loop ovef features
				 // saves usage history into database	
			
				product2.saveUsageHistory(queryTime);
     
        // Written after the loop and after the usage history is saved. An exception from the save
        // goes to the catch block below, which discards whatever output is still buffered.
        out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t\t<tr>\r\n\t \t<td>&nbsp;</td>\r\n\t</tr>\r\n\t\t<tr>\r\n\t \t<td>&nbsp;</td>\r\n\t</tr>\r\n\t\t\r\n</table>\r\n");
    JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
      } catch (Throwable t) {
        // A SkipPageException ends the page quietly. Any other throwable first clears the buffered
        // output and is then passed to the page context for handling.
        if (!(t instanceof SkipPageException)){
          out = _jspx_out;
          if (out != null && out.getBufferSize() != 0)
            out.clearBuffer();
          if (pageContext != null) pageContext.handlePageException(t);
        }
      } finally {
        // Runs on every path, including the early return after the error redirect, so the page
        // context is always released.
        if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
      }
  }
}
