/*
 * Serves a wait page that polls the licence service until a client's submitted requests are done,
 * then redirects to the page chosen when they were submitted. waitForRequests submits the jobs,
 * stores the next page and wait text in session attributes, and redirects here. Each render counts
 * the client's pending requests, draws a percentage bar and refreshes itself every two seconds. A
 * render that finds nothing pending sets a flag, and the next refresh clears the transient
 * attributes and redirects. The other helpers keep the current product, client id, locale and
 * cached resource bundles in the HTTP session, and prefix log lines with the requester's identity.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;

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
 * Page servlet that runs on the Jasper runtime; HttpJspBase calls _jspService once for each
 * request.
 */
public final class weblmrequestwait_jsp extends HttpJspBase
 {

    /**
     * Session attribute keys; the error-page attribute uses the same string as the error page
     * path.
     */
    static final String currentProductKey = "weblm-current-product";
    static final String clientIdKey = "weblm-client-id";
    static final String errorPagePath = "error.jsp";
    static final String errorPageAttribute = "error.jsp";
    static final String emptyText = "";
    /**
     * One logger shared by all instances; each log helper below writes through it.
     */
    private static AppLogger log = AppLogger.getLogger("WebLMUI");

    static final String localeKey = "weblm-locale";
    static final String uiBundleName = "WebLMUI";
    static final String errorBundleName = "WebLMError";
    private static final String uiBundleAttribute = "WebLMUI";
    private static final String errorBundleAttribute = "WebLMError";
    static final String uiResourceBundleName = "WebLMUIResourceBundle";
    private static final String uiResourceBundleClass = "com.jaltatia.weblm.WebLMUIResourceBundle";
    /**
     * Pixel sizes for the layout table, written into the HTML as they stand.
     */
    private static final int tableWidth = 650;
    private static final int rowSpan = 250;
    private static final int spacerWidth = 50;
    private static final int contentWidth = 500;
    private static final int contentHeight = 400;
    /**
     * Delay in seconds of the meta refresh, which sets how often the page polls the pending count.
     */
    private static final int refreshSeconds = 2;
    /**
     * Pages this page depends on, filled once when the class loads.
     */
    private static Vector dependants;

    static {
        dependants = new Vector(2);
        dependants.add("/weblmcommon.jsp");
        dependants.add("/weblmlocale.jsp");
    }

    ConfigManager getWeblmService() {
        return WebLMManager.getInstance();
    }

    Product getCurrentProduct(HttpSession session) {
        return (Product)session.getAttribute(currentProductKey);
    }

    /**
     * A null product removes the attribute rather than storing null, so getCurrentProduct then
     * returns null.
     */
    void setCurrentProduct(HttpSession session, Product product) {
        if (product != null) {
            session.setAttribute(currentProductKey, product);
        } else {
            session.removeAttribute(currentProductKey);
        }
    }

    /**
     * Replaces the session's current product with whatever the service returns, including null,
     * which clears it.
     */
    Product loadProduct(HttpSession session, String productName) {
        Product result = getWeblmService().getProduct(productName);
        setCurrentProduct(session, result);
        return result;
    }

    /**
     * Returns the cached product only when its name equals productName; a null name or a different
     * name gives null, and nothing is loaded.
     */
    Product matchCurrentProduct(HttpSession session, String productName) {
        Product result = null;
        if ((productName != null)) {
            result = getCurrentProduct(session);
            if (result != null && !result.getProductName().equals(productName))
                result = null;
        }
        return result;
    }

    void setErrorPage(HttpSession session, String pagePath) {
        session.setAttribute(errorPageAttribute, pagePath);
    }

    String getErrorPage(HttpSession session) {
        return (String)session.getAttribute(errorPageAttribute);
    }

    String getUser(HttpSession session) {
        return (String)session.getAttribute("weblm-user");
    }

    String describeRequester(HttpServletRequest req) {
        String result = emptyText;
        if (req != null)
            result = new StringBuffer
                ("Remote user: ")
                .append(req.getRemoteUser())
                .append("[")
                .append(req.getRemoteHost())
                .append("(")
                .append(req.getRemoteAddr())
                .append(")] - ")
                .toString();
        return result;
    }

    /**
     * Logs at trace level.
     */
    void logDebug(HttpServletRequest req, Object msg) {
        log.trace
            (new StringBuffer
             (describeRequester(req)).append(msg).toString());
    }

    void logInfo(HttpServletRequest req, Object msg) {
        log.info
            (new StringBuffer
             (describeRequester(req)).append(msg).toString());
    }

    void logWarning(HttpServletRequest req, Object msg) {
        log.warn
            (new StringBuffer
             (describeRequester(req)).append(msg).toString());
    }

    /**
     * Logs at warning level and passes the throwable to the logger.
     */
    void logError(HttpServletRequest req, Object msg, Throwable t) {
        log.warnWithCause
            (new StringBuffer
             (describeRequester(req)).append(msg).toString(), t);
    }

    /**
     * Logs at error level.
     */
    void logFatal(HttpServletRequest req, Object msg) {
        log.error
            (new StringBuffer
             (describeRequester(req)).append(msg).toString());
    }

    /**
     * Logs at error level and passes the throwable to the logger.
     */
    void logWarningWithCause(HttpServletRequest req, Object msg, Throwable t) {
        log.errorWithCause
            (new StringBuffer
             (describeRequester(req)).append(msg).toString(), t);
    }

    /**
     * Joins the text of every message whose code is not "0", each preceded by "<br>". It returns
     * null for a null collection, and also when every message has code "0" or there are none.
     */
    String formatRequestMessages(Collection mesgs) {
        String details = null;
        if (mesgs == null) return null;
        // Avoid duplicate messages.
        ArrayList enterpriseIds = new ArrayList();
        // Iterates over a copy, so the caller's collection is never touched.
        mesgs = new ArrayList(mesgs);
        for (Iterator it = mesgs.iterator(); it.hasNext();) {
            String mesg = (String) it.next();
            String code = ResponseDocument.parseCode(mesg);
            if ((code != null) && code.equals("0")) continue;
            // The result starts as an empty string at the first non-zero message. This is what
            // tells "no errors" (null) apart from "errors found".
            if (details == null) details = new StringBuffer().toString();
            String enterpriseId = 
                ResponseDocument.extractEnterpriseId(mesg);
            String message = ResponseDocument.parseMessage(mesg);
            // A message without an enterprise id is skipped if its text already appears anywhere
            // in the result, by substring match.
            if ((enterpriseId == null) &&
                (details.indexOf(message) == -1)) {
                details = new StringBuffer
                    (details).append("<br>").append(message).toString();
            }
            // A message with an enterprise id is deduplicated by the key "id:code". Two messages
            // "E1" with code 5 add only the first text, even if the texts differ; a null code
            // gives the key "E1:null".
            if ((enterpriseId != null) && 
                !enterpriseIds.contains(new StringBuffer(enterpriseId).append(":").append(code).toString())) {
                enterpriseIds.add(new StringBuffer(enterpriseId).append(":").append(code).toString());
                details = new StringBuffer
                    (details).append("<br>").append(message).toString();
            }
        }
        return details;
    }

    /**
     * Submits the job ids. On code "0" it redirects to the wait page and returns null, so the
     * caller must not write a response. Otherwise it returns the raw response document for the
     * caller to report.
     */
    String waitForRequests(HttpSession session, HttpServletResponse response,
                    String waitText, List requestJobIds, String nextServlet) throws IOException {
        String requestResponse = getWeblmService().submitRequests(requestJobIds);

        String code = ResponseDocument.parseCode(requestResponse);
        //if no error occurred, send this request to the wait page
        if ((code != null) && code.equals("0")) {
            // Passing "status.jsp" stores "status.jsp?requestsComplete=true", which the wait page
            // redirects to once nothing is pending.
            session.setAttribute("transient-nextServlet", new StringBuffer(nextServlet).append("?requestsComplete=true").toString()); //NOI18N
            session.setAttribute("transient-requestDesc", waitText);
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        } else {
            return requestResponse;
        }
    }

    /**
     * The client id is fetched from the service on first use and cached in the session. The
     * pending and total counts are keyed by it, so it must stay stable for the whole wait.
     */
    String getClientId(HttpSession session) {
        String clientId = (String)session.getAttribute(clientIdKey);
        if (clientId == null) {
            clientId = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");//NOI18N
            session.setAttribute(clientIdKey, clientId);
        }
        return clientId;
    }

    /**
     * Stores the locale and caches the UI and class-based bundles for it. getResourceBundle then
     * finds them without reloading.
     */
    void setLocale(HttpSession session, Locale locale) {
        session.setAttribute(localeKey, locale);
        ResourceBundle rb = ResourceBundle.getBundle(uiBundleName, locale);
        ResourceBundle.getBundle(errorBundleName, locale);
        ResourceBundle urb = ResourceBundle.getBundle(uiResourceBundleClass, locale);
        session.setAttribute(uiBundleAttribute, rb);
        session.setAttribute(uiResourceBundleName, urb);
    }

    Locale getLocale(HttpSession session) {
        return (Locale)session.getAttribute(localeKey);
    }

    // helper routine for looking up resource bundles
    ResourceBundle getResourceBundle(HttpSession session, String sessionRef, String bundleName) {
        // Uses the session's cached bundle if there is one. If not, it loads the bundle for the
        // session locale, or the JVM default when no locale is set, and caches it under
        // sessionRef.
        ResourceBundle res = (ResourceBundle)session.getAttribute(sessionRef);
        if (res == null) {
            Locale locale = getLocale(session);
            if (locale == null) {
                locale = Locale.getDefault();
            }
            res = ResourceBundle.getBundle(bundleName, locale);
            if (res == null) {
                throw new IllegalStateException("Unable to resolve resource bundle named: " + bundleName);
            }
            session.setAttribute(sessionRef, res);            
        }
        return res;
    }

    /**
     * Looks in the UI bundle first and ignores a missing key there. It then tries the class-based
     * bundle, where a missing key throws MissingResourceException to the caller.
     */
    String getUiText(HttpSession session, String key) throws MissingResourceException {
        String text = null;
        ResourceBundle res = getResourceBundle(session, uiBundleAttribute, uiBundleName);
        try {
            if (res != null &&
                (text = res.getString(key)) != null) {
                return text;
            }
        } catch (MissingResourceException re) {
            // nothing, try the next bundle
        }
        res = getResourceBundle(session, uiResourceBundleName, uiResourceBundleClass);
        if (res != null &&
            (text = res.getString(key)) != null) {
            return text;
        }
        return null;
    }

    /**
     * Same fallback as getUiText, but the first lookup is the error bundle.
     */
    String getErrorText(HttpSession session, String key) throws MissingResourceException {
        String text = null;
        ResourceBundle res = getResourceBundle(session, errorBundleAttribute, errorBundleName);
        try {
            if (res != null &&
                (text = res.getString(key)) != null) {
                return text;
            }
        } catch (MissingResourceException re) {
            // nothing, try the next bundle
        }
        res = getResourceBundle(session, uiResourceBundleName, uiResourceBundleClass);
        if (res != null &&
            (text = res.getString(key)) != null) {
            return text;
        }
        return null;
    }

    /**
     * Reads only the class-based bundle, so a missing key throws MissingResourceException.
     */
    String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle res = getResourceBundle(session, uiResourceBundleName, uiResourceBundleClass);
        if (res != null) {
            return res.getStringArray(key);
        }
        return null;
    }

    Object getUiObject(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle res = getResourceBundle(session, uiResourceBundleName, uiResourceBundleClass);
        if (res != null) {
            return res.getObject(key);
        }
        return null;
    }

    /**
     * Formats as short date and time in the session locale. The UI key
     * weblmlocale.simpledateformat overrides the pattern when it is present.
     */
    String formatDate(HttpSession session, Date date) {
        if (date == null) {
            return emptyText;
        }
        String strDate;
        try {
            DateFormat df = DateFormat.getDateTimeInstance
                (DateFormat.SHORT,
                 DateFormat.SHORT,
                 getLocale(session));
            if (df instanceof SimpleDateFormat) {
                String pattern = getUiText(session, "weblmlocale.simpledateformat");
                if (pattern != null) {
                    ((SimpleDateFormat)df).applyPattern(pattern);
                }
            }
            strDate = df.format(date);
        } catch (Exception e) {
            // Any failure, such as a missing pattern key or a bad pattern, falls back to
            // Date.toString() instead of failing the page.
            strDate = date.toString();
        }
        return strDate;
    }

    /**
     * Returns the shared static list itself, so changes by a caller affect every instance.
     */
    public List getDependants() {
        return dependants;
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
            // Requests a session, no error page URL, an 8192-byte buffer and auto-flush.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

out.write("\r\n" );
out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
out.write("\r\n\r\n");
out.write("\r\n" );
out.write("\r\n\r\n");
out.write("\r\n" );
out.write("\r\n\r\n\r\n\r\n");
out.write("\r\n" );
out.write("\r\n\r\n");
out.write("\r\n" );
out.write("\r\n\r\n\r\n\r\n\r\n");
out.write("\r\n\r\n\r\n");
out.write("\r\n" );
out.write("\r\n<!DOCTYPE HTML PUBLIC \"-//w3c//dtd html 4.0 transitional//en\">\r\n\r\n");
out.write("\r\n\r\n");
out.write("\r\n\r\n\r\n");

            // Reached on the refresh after a render that saw no pending requests. It clears the
            // three transient attributes before redirecting, so a later visit starts a fresh wait.
            if (session.getAttribute("transient-waitOver") != null) {
                String nextServlet = (String)session.getAttribute("transient-nextServlet");
                session.removeAttribute("transient-waitOver");
                session.removeAttribute("transient-nextServlet");
                session.removeAttribute("transient-requestDesc");
                response.sendRedirect(nextServlet);
                return;
            }
            int numPending = getWeblmService().getPendingRequestCount(getClientId(session));
            // The completed state is drawn once at 100 percent. The redirect happens on the next
            // refresh, about two seconds later.
            if (numPending == 0) session.setAttribute("transient-waitOver", "true");
            
            String waitText = getUiText(session, "weblmrequestwait.text.defaultwaittext");
            // A description stored by waitForRequests replaces the default text.
            if (session.getAttribute("transient-requestDesc") != null) waitText = (String)session.getAttribute("transient-requestDesc");
            response.setHeader("Cache-Control","no-store"); //HTTP 1.1
            response.setHeader("Pragma","no-cache"); //HTTP 1.0
            // An invalid Expires value counts as already expired under HTTP caching rules, so each
            // refresh reaches the server.
            response.setHeader("Expires", "1"); //prevents caching at the proxy server

            // With 4 requests and 1 pending, (4-1)/4*100 = 75. With zero requests, 0/0 is NaN as a
            // float, and Math.round turns it into 0.
            int numRequests = getWeblmService().getRequestCount(getClientId(session));
            int percentDone = Math.round((float) (numRequests - numPending) / numRequests * 100.0F);

            // The meta refresh reloads this same page, which is the polling loop that ends through
            // the waitOver redirect.
            out.write("\r\n\r\n\r\n<html>\r\n<meta http-equiv=\"Refresh\" content=\"");
            out.print( refreshSeconds );
            out.write("; URL=weblmrequestwait.jsp\">\r\n<head>\r\n");
            JspRuntimeLibrary.include(request, response, "weblmhead.jsp", out, false);
            out.write("\r\n</head>\r\n\r\n<body bgcolor=\"#FFFFFF\">\r\n\r\n<!--- header -->\r\n");
            JspRuntimeLibrary.include(request, response, "weblmpageheader.jsp", out, false);
            out.write("\r\n<!--- header -->\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
            out.print(tableWidth);
            out.write("\">\r\n\t<tr>\r\n\t\t<td width=\"");
            out.print(tableWidth);
            out.write("\" rowspan=\"");
            out.print(rowSpan);
            out.write("\" bgcolor=\"#4799b6\" valign=\"top\">      \r\n\t\t\t<div>\r\n\t\t\t</div>\r\n\t\t</td>\r\n\t\t<td width=\"");
            out.print(spacerWidth);
            out.write("\" rowspan=\"");
            out.print(rowSpan);
            out.write("\">&nbsp;</td>\r\n\t\t<td width=\"");
            out.print(contentWidth);
            out.write("\" valign=\"top\" >\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td width=\"");
            out.print(contentWidth);
            out.write("\" height=\"");
            out.print(contentHeight);
            out.write("\" valign=\"top\">\r\n\t\t\t<table border=\"0\">\r\n\t\t\t\t<tr height=\"50\">\r\n\t\t\t\t\t<td class=\"blacktext\">\r\n\t\t\t\t\t</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td class=\"blacktext\">");
            out.print(waitText);
            out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td class=\"blacktext\">\r\n\t\t\t\t\t\t<img src=\"images/progbarend.gif\" alt=\"");
            out.print(percentDone);
            out.write("%\" height=\"34\" width=\"4\" border=\"0\" hspace=\"0\">");
            // Draws exactly 100 cells; the first percentDone are filled, so 75 gives 75 filled and
            // 25 empty.
            for (int i=0;i<100;i++) {
			if (i<percentDone)
            {
            out.write("<img src=\"images/progbarfill.gif\" alt=\"");
            out.print(percentDone);
            out.write("%\" height=\"34\" width=\"4\" border=\"0\" hspace=\"0\">");
            	}
			else
            {
            out.write("<img src=\"images/progbarnofill.gif\" alt=\"");
            out.print(percentDone);
            out.write("%\" height=\"34\" width=\"4\" border=\"0\" hspace=\"0\">");
            }
			}
			
            out.write("<img src=\"images/progbarend.gif\" alt=\"");
            out.print(percentDone);
            out.write("%\" height=\"34\" width=\"4\" border=\"0\" hspace=\"0\">\r\n\t\t\t\t\t</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td class=\"blacktext\">");
            // The percentage is the first argument of the localized pattern.
            out.print(MessageFormat.format(getUiText(session, "weblmrequestwait.text.percentdone"), new Integer(percentDone)));
            out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t\r\n");
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp", out, false);
            out.write("\r\n");
        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Any other throwable discards the buffered
            // output, and handlePageException then deals with it.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // Releases the page context on every path, including the early redirect return.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
