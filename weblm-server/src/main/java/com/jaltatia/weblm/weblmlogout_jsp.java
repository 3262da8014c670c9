/*
 * Renders the logout page and ends the user's web session. It relies on a set of session helpers
 * for products, errors, logging, request submission and localized strings. On each request,
 * _jspService first sends a new session back to index.jsp. Otherwise it looks up four localized
 * strings, logs the logout and writes the page between the included top and bottom pages. It then
 * clears two application attributes and invalidates the session. The helpers share state only
 * through HttpSession attributes named by the constants below: the locale, cached resource
 * bundles, the current product, an error message and a client id.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;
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
 * Extends the Jasper HttpJspBase, so the container calls _jspService once per request; the class
 * has no instance fields, only the static logger and dependants list, so the helpers keep all
 * per-user state in the session passed to them.
 */
public final class weblmlogout_jsp extends HttpJspBase
 {

    //*********************************************************************
    //  Constants
    //*********************************************************************
    static final java.lang.String CURRENT_PRODUCT_ATTR = "weblm-current-product";
    /**
     * Session attribute under which getClientId caches the id, so the manager is asked for it at
     * most once per session.
     */
    static final java.lang.String CLIENT_ID_ATTR = "weblm-client-id";
    /**
     * Session attribute written by setError and read by getError.
     */
    static final java.lang.String ERROR_ATTR = "error.jsp";

    // logger for the class
    private static AppLogger logger = AppLogger.getLogger("WebLMUI");


    static final String ERROR_PAGE_ATTR = "error.jsp";
    /**
     * Returned by formatDate for a null date, so pages can print the result without a null check.
     */
    static final String EMPTY = "";

    /**
     * Session attribute holding the Locale stored by setLocale and read by getLocale, getBundle
     * and formatDate.
     */
    static final String LOCALE_ATTR = "weblm-locale";

    /**
     * Each *_KEY names the session attribute where a bundle is cached, and the matching *_NAME
     * below is the base name handed to ResourceBundle.getBundle; getBundle is always called with
     * one such pair.
     */
    static final String UI_BUNDLE_KEY = "WebLMUI";
    static final String ERROR_BUNDLE_KEY = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";

    private static final String UI_BUNDLE_NAME = "WebLMUI";
    private static final String ERROR_BUNDLE_NAME = "WebLMError";
    private static final String UI_RESOURCE_BUNDLE_NAME = "com.jaltatia.weblm.WebLMUIResourceBundle";


    /**
     * Hands out the WebLMManager singleton typed as ConfigManager, used by loadProduct and
     * submitRequestsOrRedirect.
     */
    ConfigManager getManager() {
        return WebLMManager.getInstance();
    }

    Product getCurrentProduct(HttpSession session) {
        return (Product) session.getAttribute(CURRENT_PRODUCT_ATTR);
    }

    /**
     * A null product removes the attribute instead of storing null, so getCurrentProduct then
     * returns null.
     */
    void setCurrentProduct(HttpSession session, Product product) {
        if (product != null) {
            session.setAttribute(CURRENT_PRODUCT_ATTR, product);
        }
        else {
            session.removeAttribute(CURRENT_PRODUCT_ATTR);
        }
    }

    /**
     * Looks the product up by name and makes it the session's current product; if the manager
     * returns null, any previously selected product is cleared.
     */
    Product loadProduct(HttpSession session, String productName) {
        ConfigManager manager = getManager();
        Product product = manager.getProduct(productName);
        setCurrentProduct(session, product);
        return product;
    }

    /**
     * Returns the session's product only if productName is non-null and equals its name; for
     * example, with "A" stored, asking for "B" or for null both give null.
     */
    Product matchCurrentProduct(HttpSession session, String productName) {
        Product product = null;
        if (productName != null) {
            product = getCurrentProduct(session);
            if (product != null && !product.getName().equals(productName)) {
                // Products don't match
                product = null;
            }
        }
        return product;
    }

    void setError(HttpSession session, String message) {
        session.setAttribute(ERROR_ATTR, message);
    }

    String getError(HttpSession session) {
        return (String) session.getAttribute(ERROR_ATTR);
    }


    String getUser(HttpSession session) {
        return (String) session.getAttribute("weblm-user");
    }


    /**
     * With no authenticated user getRemoteUser returns null, so the prefix reads "Remote user:
     * null[host(addr)] - "; a null request gives an empty prefix and the message is logged
     * unchanged.
     */
    String requestPrefix(HttpServletRequest request) {
        if (request != null) {
            return "Remote user: " + request.getRemoteUser() +
                   "[" + request.getRemoteHost() + "(" + request.getRemoteAddr() + ")] - ";
        }
        else {
            return "";
        }
    }

    /**
     * Each log method prepends requestPrefix and forwards to the AppLogger method of the same
     * level.
     */
    void logTrace(HttpServletRequest req, Object msg) {
        logger.trace(requestPrefix(req) + msg);
    }

    void logInfo(HttpServletRequest req, Object msg) {
        logger.info(requestPrefix(req) + msg);
    }

    void logWarn(HttpServletRequest req, Object msg) {
        logger.warn(requestPrefix(req) + msg);
    }

    void logWarnWithCause(HttpServletRequest req, Object msg, Throwable throwable) {
        logger.warnWithCause(requestPrefix(req) + msg, throwable);
    }

    void logError(HttpServletRequest req, Object msg) {
        logger.error(requestPrefix(req) + msg);
    }

    void logErrorWithCause(HttpServletRequest req, Object msg, Throwable throwable) {
        logger.errorWithCause(requestPrefix(req) + msg, throwable);
    }


    /**
     * Joins the non-success messages into one HTML string, each preceded by "<br>". Returns null
     * when errors is null or every entry has code "0", because the buffer is created only for the
     * first non-success entry.
     */
    String buildErrorMessages(Collection errors) {
        StringBuffer errMsgs = null;
        if (errors == null) {
            return null;
        }

        ArrayList eIds = new ArrayList();
        // Iterates over a copy of the caller's collection.
        Collection errClone = new ArrayList(errors);
        Iterator i = errClone.iterator();
        while (i.hasNext()) {
            // For each error string, extract the code, eID and error description
            String error = (String) i.next();

            // Ignore "success" messages
            String code = ResponseDocument.parseCode(error);
            if (code != null && code.equals("0")) {
                continue;
            }

            // Create a StringBuffer on demand
            if (errMsgs == null) {
                errMsgs = new StringBuffer();
            }

            // Extract eID and message
            String eId = ResponseDocument.extractEnterpriseId(error);
            String msg = ResponseDocument.parseMessage(error);
            // Duplicates are dropped in two ways: messages with an eID are deduplicated on the
            // "eId:code" pair, so eID E1 with codes 5 and 7 gives two lines but E1 with 5 twice
            // gives one; messages without an eID are skipped if the text already occurs anywhere
            // in the buffer, even as part of a longer message.
            if (eId != null) {
                // Messages that relate to a specific eID
                if (!eIds.contains(eId + ":" + code)) {
                    eIds.add(eId + ":" + code);
                    errMsgs.append("<br>").append(msg);
                }
            }
            else {
                // Messages that relate to a request - ignore identical messages
                if (errMsgs.indexOf(msg) == -1) {
                    errMsgs.append("<br>").append(msg);
                }
            }
        }

        return (errMsgs != null) ? errMsgs.toString() : null;
    }

    /**
     * Submits the requests and checks the returned status code. On code "0" it stores the next
     * page (pageName plus "?requestsComplete=true") and the description in transient session
     * attributes, redirects to weblmrequestwait.jsp and returns null. Any other status string is
     * returned for the caller to display. After a null return the response has been redirected, so
     * the caller should write nothing further.
     */
    String submitRequestsOrRedirect(HttpSession session,
                                    HttpServletResponse response,
                                    String requestDesc,
                                    List requests,
                                    String pageName) throws IOException {

        ConfigManager manager = getManager();
        String status = manager.submitRequests(requests);
        String code = ResponseDocument.parseCode(status);
        if (code != null && code.equals("0")) {
            // Requests were immediately processed, forward to the request wait page
            session.setAttribute("transient-nextServlet", pageName + "?requestsComplete=true");

            session.setAttribute("transient-requestDesc", requestDesc);
            response.sendRedirect("weblmrequestwait.jsp");
            // Null tells the caller that the redirect has already been sent.
            status = null;
        }

        return status;
    }

    /**
     * Fetches the id from the manager's getRequestStatus with a fixed label on first use and
     * caches it in the session; later calls return the cached value.
     */
    String getClientId(HttpSession session) {
        String clientId = (String) session.getAttribute(CLIENT_ID_ATTR);
        if (clientId == null) {
            clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_ATTR, clientId);
        }
        return clientId;
    }

    //*********************************************************************
    //  Locale support
    //*********************************************************************

    void setLocale(HttpSession session, Locale locale) {
        // Stores the locale and immediately reloads the UI and extended UI bundles into the
        // session, replacing any cached copies so later getUiString calls use the new locale
        // without waiting for a cache miss.
        session.setAttribute(LOCALE_ATTR, locale);

        // Load corresponding resource bundle
        ResourceBundle uiBundle =
            ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
        ResourceBundle errorBundle =
            ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle uiResourceBundle =
            ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_NAME, locale);
        session.setAttribute(UI_BUNDLE_KEY, uiBundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_KEY, uiResourceBundle);
    }

    Locale getLocale(HttpSession session) {
        return (Locale) session.getAttribute(LOCALE_ATTR);
    }

    /**
     * Returns the bundle cached under bundleKey; on a miss it loads bundleName in the session
     * locale, or the JVM default if none is set, and caches it. A cached bundle keeps its locale
     * until setLocale replaces it. ResourceBundle.getBundle throws MissingResourceException when
     * no bundle of that name exists.
     */
    ResourceBundle getBundle(HttpSession session,
                             String bundleKey,
                             String bundleName) {
        ResourceBundle bundle =
            (ResourceBundle) session.getAttribute(bundleKey);
        if (bundle == null) {
            // Reload bundle in current locale
            Locale locale = getLocale(session);
            if (locale == null) {
                // No locale set - use JVM locale
                locale = Locale.getDefault();
            }
            bundle = ResourceBundle.getBundle(bundleName, locale);
            if (bundle == null) {
                // Shouldn't really happen
                throw new IllegalStateException("Unable to resolve " +
                                                "resource bundle named: " + bundleName);
            }
            session.setAttribute(bundleKey, bundle);
        }

        return bundle;
    }

    /**
     * Looks in the main UI bundle first and silently ignores a missing key there. It then tries
     * the extended bundle, where a missing key throws MissingResourceException to the caller
     * instead of returning null.
     */
    String getUiString(HttpSession session, String key)
    throws MissingResourceException {

        String value = null;

        ResourceBundle bundle = getBundle(session,
                                          UI_BUNDLE_KEY,
                                          UI_BUNDLE_NAME);
        try {
            if (bundle != null && (value = bundle.getString(key)) != null) {
                return value;
            }
        } catch (MissingResourceException mre) {}


        // Now check in the "extended" set of resources
        bundle = getBundle(session,
                                       UI_RESOURCE_BUNDLE_KEY,
                                       UI_RESOURCE_BUNDLE_NAME);

        if (bundle != null && (value = bundle.getString(key)) != null) {
            return value;
        }

        return null;
    }

    /**
     * Same two-step lookup as getUiString, but the first bundle is the error bundle; the fallback
     * is the same extended UI bundle.
     */
    String getErrorString(HttpSession session, String key)
    throws MissingResourceException {

        String value = null;
        ResourceBundle bundle = getBundle(session,
                                          ERROR_BUNDLE_KEY,
                                          ERROR_BUNDLE_NAME);
        try {
            if (bundle != null && (value = bundle.getString(key)) != null) {
                return value;
            }
        } catch (MissingResourceException mre) {}


        // Now check in the "extended" set of resources
        bundle = getBundle(session,
                                       UI_RESOURCE_BUNDLE_KEY,
                                       UI_RESOURCE_BUNDLE_NAME);

        if (bundle != null && (value = bundle.getString(key)) != null) {
            return value;
        }

        return null;
    }

    /**
     * Reads only the extended bundle; a missing key throws MissingResourceException, and a value
     * that is not a String[] throws ClassCastException.
     */
    String[] getUiStringArray(HttpSession session, String key)
    throws MissingResourceException {

        String[] value = null;

        ResourceBundle bundle = getBundle(session,
                                          UI_RESOURCE_BUNDLE_KEY,
                                          UI_RESOURCE_BUNDLE_NAME);

        if (bundle != null) {
            value = bundle.getStringArray(key);
        }

        return value;
    }

    /**
     * Returns the raw object from the extended bundle for the caller to cast; a missing key throws
     * MissingResourceException.
     */
    Object getUiObject(HttpSession session, String key)
    throws MissingResourceException {

        Object value = null;

        ResourceBundle bundle = getBundle(session,
                                          UI_RESOURCE_BUNDLE_KEY,
                                          UI_RESOURCE_BUNDLE_NAME);

        if (bundle != null) {
            value = bundle.getObject(key);
        }

        return value;
    }

    /**
     * Formats the date in the locale's SHORT date and SHORT time style, then replaces the pattern
     * with the localized "weblmlocale.simpledateformat" entry. Any exception falls back to
     * Date.toString(), including the MissingResourceException getUiString throws when that key is
     * absent from both bundles. So a missing pattern key yields toString output, not the short
     * locale format.
     */
    String formatDate(HttpSession session, Date date) {
        if (date == null) {
            return EMPTY;
        }

        String dateStr;

        try {

            // Create date format based on current locale
            Locale locale = getLocale(session);
            DateFormat df =
                DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                               DateFormat.SHORT,
                                               locale);
            if (df instanceof SimpleDateFormat) {
                // Reset to internationalized date pattern
                String pattern =
                    getUiString(session, "weblmlocale.simpledateformat");
                if (pattern != null) {
                    ((SimpleDateFormat) df).applyPattern(pattern);
                }
            }
            dateStr = df.format(date);
        }
        catch (Exception e) {
            // Ignore error and use default format
            dateStr = date.toString();
        }

        return dateStr;
    }

    /**
     * Paths of the two pages this one depends on, reported through getDependants.
     */
    private static java.util.Vector _jspx_dependants;

    static {
        _jspx_dependants = new java.util.Vector(2);
        _jspx_dependants.add("/weblmcommon.jsp");
        _jspx_dependants.add("/weblmlocale.jsp");
    }

    public java.util.List getDependants() {
        return _jspx_dependants;
    }

    /**
     * Handles one logout request: redirect if the session is new, otherwise render the page and
     * then invalidate the session.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;


        try {
            // Obtains a page context with no error page, session support on, an 8192-character
            // buffer and autoflush enabled.
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            pageContext = _jspxFactory.getPageContext(this, request, response,
                                                      null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            // These writes only fill the page buffer, so the response is not yet committed when
            // the redirect below may run.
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

            // A new session means the user had no live session, for example after it expired, so
            // there is nothing to log out and the start page is told why.
            if (session.isNew()) {
                // Session is new, redirect to the start page
                response.sendRedirect("index.jsp?session-invalidated=true");
                return;
            }

            // All four strings are read before anything else is rendered; a key missing from both
            // bundles throws, and the outer catch hands the exception to the page context.
            String title = getUiString(session, "weblmlogout.page.title");
            String location = getUiString(session, "weblmlogout.page.location");
            String msg = getUiString(session, "weblmlogout.text.logoutmessage");
            String tag = getUiString(session, "weblmlogout.link.returnweblm");

            // Logs the "weblm-user" session attribute; if it is absent the message reads "WebLM
            // user null logging out."
            logInfo(request, "WebLM user " + getUser(session) + " logging out.");

            out.write("\r\n\r\n");
            // Includes the top page with three URL-encoded query parameters in the request's
            // character encoding; the literal page name has no '?', so '?' starts the query. For
            // example:
            // weblmpagetop.jsp?disable-session-validation=true&body-title-text=...&body-location-text=...,
            // where a null title becomes "null" through String.valueOf.
            JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp" + (("weblmpagetop.jsp".indexOf('?')>0)? '&': '?') + JspRuntimeLibrary.URLEncode("disable-session-validation", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("true", request.getCharacterEncoding())+ "&" + JspRuntimeLibrary.URLEncode("body-title-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(title), request.getCharacterEncoding())+ "&" + JspRuntimeLibrary.URLEncode("body-location-text", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(location), request.getCharacterEncoding()), out, false);
            out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"31\" nowrap></td>\r\n\t</tr>\r\n\t<tr> \r\n\t\t<td valign=\"center\" height=\"225\" class=\"blacktext\">\r\n\t\t\t");
            out.print(msg);
            out.write("<br>\r\n\t\t\t<a href=\"index.jsp\">");
            out.print(tag);
            out.write("</a>.\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr> \r\n\t\t<td height=\"25\"></td>\r\n\t</tr>\r\n</table>\r\n\t\t\r\n");
            // The bottom page is included while the session is still valid.
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
            out.write("\r\n\r\n");


            // Setting an application attribute to null removes it, so these two entries are
            // cleared for every session. The session is invalidated last because the includes and
            // string lookups above still read its attributes, and invalidated sessions reject
            // attribute access.
            application.setAttribute("weblmapp-user-session", null);
            application.setAttribute("session-id", null);
            session.invalidate();

            out.write('\r');
            out.write('\n');
        } catch (Throwable t) {
            // A SkipPageException ends the page silently; any other failure discards buffered
            // output and is passed to handlePageException.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Releases the page context on every path, including the early return after the
            // redirect.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
