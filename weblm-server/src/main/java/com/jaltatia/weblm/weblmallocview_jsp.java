/*
 * Renders the allocation view for the product held in the session, showing either a system view or
 * a feature view depending on the "view" request parameter. The request handler first requires a
 * current product that is a MasterProduct and redirects to the error page otherwise. It then
 * resolves localized title and location text through resource bundles cached in the session, and
 * includes the shared page top, the chosen view body and the page bottom. Session attributes hold
 * the current product, the locale, the cached bundles and the client id, so these survive between
 * requests.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.JspRuntimeLibrary;

/*
 *       WEBLMALLOCVIEW.JSP
 *
 *		===============================================================
 *		Utility JSP Page to display all the allocations.
 *		===============================================================
 */

public final class weblmallocview_jsp extends org.apache.jasper.runtime.HttpJspBase
 {


    //
    //		===============================================================
    //		Constants or Statics
    //		===============================================================
    //
    static final String currentProductKey = "weblm-current-product";
    static final String clientIdKey = "weblm-client-id";
    static final String errorAttrKey = "error.jsp";
    static final String errorPagePath = "error.jsp";
    static final String emptyString = "";

    /**
     * One shared logger for all instances, under the UI category name; every request-logging
     * helper below writes through it.
     */
    private static AppLogger logger = AppLogger.getLogger("WebLMUI");

    static final String localeKey = "weblm-locale";

    static final String uiBundleName = "WebLMUI";
    static final String errorBundleName = "WebLMError";
    static final String uiResourceBundleKey = "WebLMUIResourceBundle";
    private static final String uiBundleKey = "WebLMUI";
    private static final String errorBundleKey = "WebLMError";
    private static final String uiResourceBundleName =
        "com.jaltatia.weblm.WebLMUIResourceBundle";

    private static final String allocViewPage = "weblmallocview.jsp";
    private static final int tableWidth = 600;

    /**
     * Lists the pages included into this page at translation time, returned through getDependants.
     */
    private static java.util.Vector dependants;
    static {
        dependants = new java.util.Vector(2);
        dependants.add("/weblmcommon.jsp");
        dependants.add("/weblmlocale.jsp");
    }

    //
    //		Service Methods
    //

    ConfigManager getService() {
        // Returns the WebLMManager singleton typed as ConfigManager, so each helper that submits
        // or looks up data goes through the same service instance.
        return WebLMManager.getInstance();
    }

    Product getCurrentProduct(HttpSession httpSession) {
        return (Product) httpSession.getAttribute(currentProductKey);
    }

    /**
     * A null product removes the attribute rather than storing null, so a later getCurrentProduct
     * reads the absence as "no product selected".
     */
    void setCurrentProduct(HttpSession httpSession, Product product) {
        if (product != null) {
            httpSession.setAttribute(currentProductKey, product);
        }
        else {
            httpSession.removeAttribute(currentProductKey);
        }
    }

    /**
     * Looks the name up through the service and caches whatever comes back; a lookup that finds
     * nothing clears any previously selected product.
     */
    Product selectProduct(HttpSession httpSession, String name) {
        //		select the product for future reference
        Product product = getService().findFeature(name);
        setCurrentProduct(httpSession, product);
        return product;
    }
    /**
     * Returns the cached product only when a name is given and it equals the cached product's
     * name. A null name, no cached product, or a different name all give null, for example a
     * cached "A" queried with "B".
     */
    Product getProductIfCurrent(HttpSession httpSession, String name) {
        //		reference the product if exists in context and matches
        Product product = null;
        if (name != null) {
            product = getCurrentProduct(httpSession);
            if (product != null && !product.getName().equals(name)) {
                product = null;
            }
        }
        return product;
    }

    void setErrorMessage(HttpSession httpSession, String message) {
        httpSession.setAttribute(errorAttrKey, message);
    }

    String getErrorMessage(HttpSession httpSession) {
        return (String) httpSession.getAttribute(errorAttrKey);
    }

    String getSessionUser(HttpSession httpSession) {
        return (String) httpSession.getAttribute("weblm-user");
    }

    String describeRemoteUser(HttpServletRequest httpRequest) {
        if (httpRequest != null) {
            return
                "Remote user: " + httpRequest.getRemoteUser() +
                "[" + httpRequest.getRemoteHost() + "(" +
                    httpRequest.getRemoteAddr() + ")]" +
                " - ";
        }
        else {
            return emptyString;
        }
    }
    void traceRequest(HttpServletRequest httpRequest, Object msg) {
        logger.trace(describeRemoteUser(httpRequest) + msg);
    }
    void debugRequest(HttpServletRequest httpRequest, Object msg) {
        logger.info(describeRemoteUser(httpRequest) + msg);
    }
    void infoRequest(HttpServletRequest httpRequest, Object msg) {
        logger.warn(describeRemoteUser(httpRequest) + msg);
    }
    void errorRequest(HttpServletRequest httpRequest, Object msg, Throwable error) {
        logger.warnWithCause(describeRemoteUser(httpRequest) + msg, error);
    }
    void warnRequest(HttpServletRequest httpRequest, Object msg) {
        logger.error(describeRemoteUser(httpRequest) + msg);
    }
    void warnRequestWithCause(HttpServletRequest httpRequest,
        Object msg, Throwable error) {
        logger.errorWithCause(describeRemoteUser(httpRequest) + msg, error);
    }

    /**
     * Turns a collection of response codes into one HTML string, each message preceded by "<br>".
     * A null collection gives null, and so does a collection whose codes all parse to "0", because
     * the buffer is only created for the first failing code.
     */
    String buildErrorMessages(java.util.Collection errCodes) {
        if (errCodes == null) {
            return null;
        }

        java.util.ArrayList enterprises = new java.util.ArrayList();
        // Iterates over a copy, so the caller's collection is only read.
        Collection codes = new java.util.ArrayList(errCodes);
        java.util.Iterator cursor = codes.iterator();
        StringBuffer message = null;
        while (cursor.hasNext()) {
            String code = (String) cursor.next();
            // A code whose parsed value is null is not skipped here and is treated as an error.
            String value = ResponseDocument.parseCode(code);
            // code not in error, so ignore
            if ((value != null) && value.equals("0")) {
                continue;
            }
            if (message == null) {
                message = new StringBuffer();
            }
            String enterpriseId = ResponseDocument.extractEnterpriseId(code);
            String msg = ResponseDocument.parseMessage(code);
            // without an enterprise id, output each message once
            if (enterpriseId == null) {
                // Duplicates are found by searching the text built so far for the message, so an
                // identical message with no enterprise id is added only once.
                if (message.indexOf(msg) == -1) {
                    message.append("<br>" + msg);
                }
            }
            // coalesce by "enterpriseId:Code"
            if (enterpriseId != null) {
                // Messages are keyed by enterprise id plus value. Two codes from enterprise "E1"
                // with value "5" yield one line, while "E1" with values "5" and "6" yield two.
                if (!enterprises.contains(enterpriseId + ":" + value)) {
                    enterprises.add(enterpriseId + ":" + value);
                    message.append("<br>" + msg);
                }
            }
        }

        // completely success responses have no error codes
        return (message != null) ? message.toString() : null;
    }

    //
    //		JSP specific methods
    //

    String checkRequestsOrRedirect(HttpSession httpSession,
        HttpServletResponse httpResponse,
        String description, java.util.List requestList, String returnPage)
        throws IOException {

        // Submits all requests in one call and parses the returned string for its code. Only the
        // code "0" counts as accepted.
        String errorMessage = getService().submitRequests(requestList);
        String code = ResponseDocument.parseCode(errorMessage);
        if ((code != null) && code.equals("0")) {
            // On acceptance, the wait page is told where to return (the given page with
            // requestsComplete=true) and what to describe, then the response is redirected. The
            // null return tells the caller that a redirect has been sent and it must write nothing
            // more.
            httpSession.setAttribute("transient-nextServlet", returnPage +
                "?requestsComplete=true");
            httpSession.setAttribute("transient-requestDesc", description);
            httpResponse.sendRedirect("weblmrequestwait.jsp");
            return null;
        }
        else {
            // On failure, the raw service string is returned unchanged for the caller to display.
            return errorMessage;
        }
    }
    String getClientId(HttpSession httpSession) {
        // The client id is obtained from the service once per session and reused on later calls.
        String clientId = (String) httpSession.getAttribute(clientIdKey);
        //	obtain/modify client id
        if (clientId == null) {
            clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            httpSession.setAttribute(clientIdKey, clientId);
        }
        return clientId;
    }

    /**
     * Stores the locale and eagerly loads the UI, error and strings bundles for it. Loading the
     * error bundle here only checks that it exists for the locale; it is not cached, so getBundle
     * loads it lazily later.
     */
    void setLocale(HttpSession httpSession, java.util.Locale locale) {
        httpSession.setAttribute(localeKey, locale);
        ResourceBundle uiBundle = ResourceBundle.getBundle(uiBundleName, locale);
        ResourceBundle.getBundle(errorBundleName, locale);
        ResourceBundle stringsBundle =
            ResourceBundle.getBundle(uiResourceBundleName, locale);

        httpSession.setAttribute(uiBundleKey, uiBundle);
        httpSession.setAttribute(uiResourceBundleKey, stringsBundle);
    }

    //
    //		Locale Accomodation
    //

    java.util.Locale getLocale(HttpSession httpSession) {
        return (java.util.Locale) httpSession.getAttribute(localeKey);
    }

    /**
     * Lazily loads and caches a bundle under its session key, using the session locale or the JVM
     * default when none is set. Once cached, a bundle stays in the session until setLocale
     * replaces it.
     */
    ResourceBundle getBundle(
        HttpSession httpSession, String bundleKey, String bundleName) {

        ResourceBundle bundle =
            (ResourceBundle) httpSession.getAttribute(bundleKey);

        if (bundle == null) {
            java.util.Locale locale = getLocale(httpSession);
            if (locale == null) {
                locale = java.util.Locale.getDefault();
            }
            bundle = ResourceBundle.getBundle(bundleName, locale);
            // ResourceBundle.getBundle throws MissingResourceException rather than returning null,
            // so a missing bundle surfaces as that exception.
            if (bundle != null) {
                httpSession.setAttribute(bundleKey, bundle);
            }
            else {
                throw new IllegalStateException(
                    "Unable to resolve resource bundle named: " + bundleName);
            }
        }
        return bundle;
    }

    String getUiString(HttpSession httpSession, String key)
        throws MissingResourceException {

        //		first check user interface bundle
        ResourceBundle uiBundle = null;
        String uiString = null;

        uiBundle = getBundle(httpSession, uiBundleKey, uiBundleName);
        // A key missing from the UI bundle is swallowed here so that lookup falls through to the
        // strings bundle.
        try {
            if ((uiBundle != null) &&
                ((uiString = uiBundle.getString(key)) != null)) {
                return uiString;
            }
        }
        catch (MissingResourceException ignored) {}
        // No catch guards this second lookup, so a key found in neither bundle propagates
        // MissingResourceException to the caller.
        uiBundle = getBundle(httpSession, uiResourceBundleKey, uiResourceBundleName);
        if ((uiBundle != null) &&
            ((uiString = uiBundle.getString(key)) != null)) {
            return uiString;
        }
        else {
            return null;
        }
    }
    String getErrorString(HttpSession httpSession, String key)
        throws MissingResourceException {

        //		error message bundle
        ResourceBundle errorBundle = null;
        String errorString = null;

        // Same two-step lookup as getUiString: the error bundle first, then the strings bundle,
        // where a missing key throws.
        errorBundle = getBundle(httpSession, errorBundleKey, errorBundleName);
        try {
            if ((errorBundle != null) &&
                ((errorString = errorBundle.getString(key)) != null)) {
                return errorString;
            }
        }
        catch (MissingResourceException ignored) {}
        errorBundle =
            getBundle(httpSession, uiResourceBundleKey, uiResourceBundleName);
        if ((errorBundle != null) &&
            ((errorString = errorBundle.getString(key)) != null)) {
            return errorString;
        }
        else {
            return null;
        }
    }
    String[] getUiStringArray(HttpSession httpSession, String key)
        throws MissingResourceException {

        ResourceBundle sysBundle = null;

        sysBundle = getBundle(httpSession, uiResourceBundleKey, uiResourceBundleName);
        // Reads arrays only from the strings bundle; getStringArray throws if the key is absent or
        // the value is not a String array.
        return (sysBundle != null) ? sysBundle.getStringArray(key) : null;
    }
    Object getUiObject(HttpSession httpSession, String key)
        throws MissingResourceException {

        ResourceBundle sysBundle = null;
        sysBundle = getBundle(httpSession, uiResourceBundleKey, uiResourceBundleName);
        return (sysBundle != null) ? sysBundle.getObject(key) : null;
    }
    /**
     * A null date gives an empty string. Otherwise it uses the locale's short date-time format,
     * replaced by the UI pattern when the format is a SimpleDateFormat.
     */
    String formatDate(HttpSession httpSession, Date date) {
        if (date == null) {
            return emptyString;
        }
        String result;
        try {
            DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, getLocale(httpSession));

            if (format instanceof java.text.SimpleDateFormat) {
                // If this key is in neither bundle, the thrown MissingResourceException lands in
                // the catch below, and the output becomes Date.toString() rather than the short
                // format.
                String pattern = getUiString(httpSession, "weblmlocale.simpledateformat");
                if (pattern != null) {
                    ((SimpleDateFormat) format).applyPattern(pattern);
                }
            }
            result = format.format(date);
        }
        catch (Exception ex) {
            // Any failure in building or applying the format falls back to the date's default
            // string form.
            result = date.toString();
        }
        return result;
    }

    //
    //		Page Specific Methods
    //

    private String buildViewLink(HttpSession httpSession, boolean isSystem) {
        // For example, isSystem true gives <a href="weblmallocview.jsp?view=system"> with the
        // "view system" label. The feature link has no parameter, because the feature view is the
        // default.
        StringBuffer buff = new StringBuffer();

        buff.append("<a href=\"");
        buff.append(allocViewPage);
        if (isSystem) {
            //			switch to display system
            buff.append("?view=system");
        }

        buff.append("\">");
        buff.append(isSystem ? getUiString(httpSession, "weblmallocview.link.viewsystem") :
                getUiString(httpSession, "weblmallocview.link.viewfeature"));

        buff.append("</a>");
        return buff.toString();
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
            // The page context creates a session and uses an 8192-character auto-flushing buffer.
            // The small amount of markup written before the redirects below stays in that buffer,
            // so the response is not yet committed.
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
            out.write("\r\n\r\n");
            out.write("\r\n\r\n");
            out.write("\r\n\r\n<script type=\"text/javascript\">\r\n\tfunction ChangeAllocations()\r\n\t{\r\n\t\twindow.location=\"weblmallocchange.jsp\";\r\n\t}\r\n</script>\r\n\r\n");

    // The view needs a MasterProduct, so a missing product and a product of any other kind both
    // redirect to the error page and stop rendering.
    Product product = getCurrentProduct(session);

    if (product == null) {
        response.sendRedirect(errorPagePath);
        return;
    }
    else if (!(product instanceof MasterProduct)) {
        response.sendRedirect(errorPagePath);
        return;
    }
    boolean viewSystem = false;
    //	flip view flag, accounting for null parameter
    String viewParm = request.getParameter("view");
    if ((viewParm != null) && viewParm.equals("system")) {
        viewSystem = true;
    }
    // The location text is a MessageFormat pattern filled with the product version as argument
    // {0}.
    String location = MessageFormat.format(getUiString(session,
            "weblmallocview.page.location"), product.getVersion());
    String title = null;
    if (viewSystem) {
        title = getUiString(session, "weblmallocview.page.title.system");
    }
    else {
        title = getUiString(session, "weblmallocview.page.title.feature");
    }

            out.write("\r\n\r\n\r\n\r\n");
            // Passes the title and location to the page-top include as URL-encoded request
            // parameters, using the request's character encoding. The literal page name has no
            // '?', so the parameters start with '?'.
            JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + (("weblmpagetop.jsp").indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding())+ "&" + JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(location), request.getCharacterEncoding()), out, false);
            out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
            out.print(tableWidth);
            out.write("\">\r\n\t<tr>\r\n\t\t<td height=\"50\" class=\"blacktext\"></td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
            out.print(tableWidth);
            out.write("\">\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td width=\"1000\" class=\"blacktext\">");
            // Passes the opposite of the current view, so the link always switches to the other
            // view.
            out.print(buildViewLink(session, !viewSystem));
            out.write("</td>\r\n\t\t\t\t\t<td><input type=\"button\" name=\"allocchange\" value=\"");
            out.print(getUiString(session, "weblmallocview.button.changealloc"));
            out.write("\" onclick=\"ChangeAllocations()\"></td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">\r\n\t\t\t");
 if (viewSystem) { 
            out.write("\r\n\t\t\t\t");
            // The body of each view comes from its own included page, written into the same output
            // stream.
            JspRuntimeLibrary.include(request, response, "weblmallocviewsystem.jsp", out, false);
            out.write("\r\n\t\t\t\t");
 }
else {
            out.write("\r\n\t\t\t\t");
            JspRuntimeLibrary.include(request, response, "weblmallocviewfeature.jsp", out, false);
            out.write("\r\n\t\t\t\t");
 }
            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
            out.print(tableWidth);
            out.write("\">\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td width=\"1000\" class=\"blacktext\">");
            // The link and change button are repeated below the body with the same opposite-view
            // logic.
            out.print(buildViewLink(session, !viewSystem));
            out.write("</td>\r\n\t\t\t\t\t<td><input type=\"button\" name=\"allocchange\" value=\"");
            out.print(getUiString(session, "weblmallocview.button.changealloc"));
            out.write("\" onclick=\"ChangeAllocations()\"></td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>&nbsp;</td>\r\n\t</tr>\r\n</table>\r\n\t\t\r\n");
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
            out.write("\r\n");
        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Any other error discards the buffered,
            // uncommitted output and hands the error to the page context's error handling.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // Releasing the page context runs on every exit, including the early returns after a
            // redirect.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
