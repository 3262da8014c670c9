/*
 * Renders an HTML page listing the users that UserManager returns, with each user's reset-password
 * flag, between included header and footer pages. The helper methods share state through
 * HttpSession attributes: the current product, error page, client id, locale and cached resource
 * bundles. A value one request stores there is read back by later requests in the same session.
 * Text lookups go through getResourceBundle, which loads a bundle for the session locale, or the
 * JVM default, on first use and caches it in the session. _jspService clears the current product,
 * writes the header, loads the users, and then prints either an error or the user table.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.user.UserManager;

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
 * Serves this page through _jspService, which the servlet container calls once per request; the
 * other members are helpers that keep state only in the session or in static fields.
 */
public final class weblmmanageusers_jsp extends HttpJspBase
 {

    /**
     * Session attribute name under which the selected Product is stored; setCurrentProduct writes
     * it and getCurrentProduct reads it.
     */
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    /**
     * Session attribute that caches the client id, so getClientId asks WebLMManager for one only
     * once per session.
     */
    static final String CLIENT_ID_KEY = "weblm-client-id";
    /**
     * Used as the session attribute name for the error page, not as a path.
     */
    static final String ERROR_PAGE_KEY = "error.jsp";
    static final String ERROR_PAGE_PATH = "error.jsp";
    static final String EMPTY_STRING = "";
    /**
     * Shared by every instance; all of the log helpers below prefix their message with
     * describeRequester before writing it here.
     */
    private static AppLogger LOG = AppLogger
            .getLogger("WebLMUI");

    ConfigManager getService() {
        return WebLMManager.getInstance();
    }

    Product getCurrentProduct(HttpSession session) {
        return (Product) session.getAttribute(CURRENT_PRODUCT_KEY);
    }

    /**
     * A null product removes the attribute instead of storing null, so getCurrentProduct then
     * returns null.
     */
    void setCurrentProduct(HttpSession session, Product product) {
        if (product == null)
            session.removeAttribute(CURRENT_PRODUCT_KEY);
        else {
            session.setAttribute(CURRENT_PRODUCT_KEY, product);
        }
    }

    /**
     * Looks up the product by feature name and makes it the session's current product; a null
     * lookup result clears the current product.
     */
    Product selectProduct(HttpSession session, String featurename) {
        Product product = getService().findFeature(featurename);
        setCurrentProduct(session, product);
        return product;
    }

    /**
     * Returns the session product only if its name equals expected; for example, with "A" stored
     * and expected "B" the result is null, and a null expected always gives null.
     */
    Product getCurrentProductNamed(HttpSession session, String expected) {
        Product product = null;
        if (expected != null) {
            product = getCurrentProduct(session);
            if (product != null && !product.getName().equals(expected))
                product = null;
        }
        return product;
    }

    void setErrorPage(HttpSession session, String errorPage) {
        session.setAttribute(ERROR_PAGE_KEY, errorPage);
    }

    String getErrorPage(HttpSession session) {
        return (String) session.getAttribute(ERROR_PAGE_KEY);
    }

    String getUser(HttpSession session) {
        return (String) session
                .getAttribute("weblm-user");
    }

    String describeRequester(HttpServletRequest request) {
        StringBuffer message = new StringBuffer();
        if (request != null) {
            message.append("Remote user: ");
            message.append(request.getRemoteUser());
            message.append("[");
            message.append(request.getRemoteHost());
            message.append("(");
            message.append(request.getRemoteAddr());
            message.append(")] - ");
            return message.toString();
        } else {
            return EMPTY_STRING;
        }
    }

    void logDebug(HttpServletRequest request, Object message) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.trace(logString.toString());
    }

    void logInfo(HttpServletRequest request, Object message) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.info(logString.toString());
    }

    void logWarn(HttpServletRequest request, Object message) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.warn(logString.toString());
    }

    /**
     * Logs the message with its cause at warning level.
     */
    void logError(HttpServletRequest request, Object message, Throwable cause) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.warnWithCause(logString.toString(), cause);
    }

    /**
     * Despite its name, this writes at error level.
     */
    void logTrace(HttpServletRequest request, Object message) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.error(logString.toString());
    }

    /**
     * Logs the message with its cause at error level.
     */
    void logFatal(HttpServletRequest request, Object message, Throwable cause) {
        StringBuffer logString = new StringBuffer();
        logString.append(describeRequester(request));
        logString.append(message);
        LOG.errorWithCause(logString.toString(), cause);
    }

    /**
     * Joins the non-success responses into one HTML fragment, with each message preceded by
     * "<br>". It returns null when the input is null or every entry has code "0".
     */
    String formatRequestMessages(Collection messages) {
        if (messages == null)
            return null;
        ArrayList ents = new ArrayList();
        // Iterates over a copy, so the caller's collection is only read.
        ArrayList errors = new ArrayList(messages);
        StringBuffer msg = null;
        Iterator iter = errors.iterator();
        // Responses with code "0" are skipped; enterprise messages are listed once per enterprise and code.
        for (String error = null, ent = null, code = null; iter.hasNext(); error = null, ent = null, code = null) {
            error = (String) iter.next();
            code = ResponseDocument.parseCode(error);
            if (code != null && code.equals("0"))
                continue;
            if (msg == null)
                msg = new StringBuffer();
            ent = ResponseDocument.extractEnterpriseId(error);
            String message = ResponseDocument.parseMessage(error);
            // A message with no enterprise id is added only if its text is not already somewhere
            // in the buffer, so repeated identical messages appear once.
            if (ent == null) {
                if (msg.indexOf(message) == -1)
                    msg.append((new StringBuffer()).append("<br>").append(
                            message).toString());
            }
            // A message with an enterprise id is deduplicated by "ent:code" rather than by text;
            // for example, two errors "E1" with code 5 add the key "E1:5" once and list only the
            // first message, while "E1" with code 6 is listed too.
            if (ent != null
                    && !ents.contains((new StringBuffer()).append(ent)
                            .append(":").append(code).toString())) {
                ents.add((new StringBuffer()).append(ent).append(":").append(
                        code).toString());
                msg.append((new StringBuffer()).append("<br>").append(message)
                        .toString());
            }
        }

        return msg == null ? null : msg.toString();
    }

    /**
     * Submits the requests through the service and returns the error text when the response code
     * is anything but "0". On "0" it redirects instead and returns null, so a caller getting null
     * must not write more output.
     */
    String submitAndWait(HttpSession session, HttpServletResponse response,
            String requestDesc, List requests, String nextServletPath)
            throws IOException {
        String errorMessage = getService().submitRequests(requests);
        String responseCode = ResponseDocument.parseCode(errorMessage);
        // Code "0": redirect to the wait page until the requests complete.
        if (responseCode != null && responseCode.equals("0")) {
            // The wait page reads these transient attributes to know where to go next; the
            // appended "?requestsComplete=true" tells the next servlet that the requests have
            // finished.
            session.setAttribute(
                    "transient-nextServlet", (new StringBuffer())
                            .append(nextServletPath)
                            .append("?requestsComplete=true").toString());
            session.setAttribute("transient-requestDesc", requestDesc);
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        } else {
            return errorMessage;
        }
    }

    String getClientId(HttpSession session) {
        String clientId = (String) session.getAttribute(CLIENT_ID_KEY);
        if (clientId == null) {
            // On first use in a session, asks WebLMManager under the label "WebLM JSP GUI" and
            // caches the answer in the session.
            clientId = WebLMManager
                    .getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_KEY, clientId);
        }
        return clientId;
    }

    static final String LOCALE_KEY = "weblm-locale";

    /**
     * Stores the locale and caches the UI bundle and the resource-bundle class for it, under the
     * keys getResourceBundle reads. The error bundle is not stored here; getErrorMessage loads and
     * caches it on first use.
     */
    void setLocale(HttpSession session, Locale locale) {
        session.setAttribute(LOCALE_KEY, locale);
        ResourceBundle uiBundle = ResourceBundle
                .getBundle(UI_BUNDLE_NAME, locale);
        ResourceBundle errBundle = ResourceBundle.getBundle(
                ERROR_BUNDLE_NAME, locale);
        ResourceBundle resBundle = ResourceBundle.getBundle(
                UI_RESOURCE_BUNDLE_CLASS, locale);
        session.setAttribute(UI_BUNDLE_KEY, uiBundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_NAME, resBundle);
    }

    Locale getLocale(HttpSession session) {
        return (Locale) session.getAttribute(LOCALE_KEY);
    }

    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_NAME = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";
    private static final String UI_BUNDLE_KEY = "WebLMUI";
    private static final String ERROR_BUNDLE_KEY = "WebLMError";
    private static final String UI_RESOURCE_BUNDLE_CLASS = "com.jaltatia.weblm.WebLMUIResourceBundle";
    private static final String PAGE_PATH = "weblmmanageusers.jsp";

    /**
     * Returns the bundle cached under key in the session. On a miss it loads name for the session
     * locale, or the JVM default when none is set, and caches it. ResourceBundle.getBundle throws
     * MissingResourceException when no bundle is found.
     */
    ResourceBundle getResourceBundle(HttpSession session, String key,
            String name) {
        ResourceBundle bundle = (ResourceBundle) session.getAttribute(key);
        if (bundle == null) {
            Locale locale = getLocale(session);
            if (locale == null)
                locale = Locale.getDefault();
            bundle = ResourceBundle.getBundle(name, locale);
            if (bundle == null)
                throw new IllegalStateException(
                        (new StringBuffer())
                                .append("Unable to resolve resource bundle named: ")
                                .append(name).toString());
            session.setAttribute(key, bundle);
        }
        return bundle;
    }

    /**
     * Tries the WebLMUI bundle first. A key missing there is retried in the resource-bundle class,
     * and if it is missing there too, the MissingResourceException from the second lookup reaches
     * the caller.
     */
    String getMessage(HttpSession session, String key)
            throws MissingResourceException {
        String message = null;
        ResourceBundle bundle = getResourceBundle(session, UI_BUNDLE_KEY,
                UI_BUNDLE_NAME);
        try {
            if (bundle != null) {
                message = bundle.getString(key);
                if (message != null)
                    return message;
            }
        } catch (MissingResourceException mre) {
            // Not in the UI bundle; fall back to the resource bundle class.
        }
        bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME,
                UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            message = bundle.getString(key);
            if (message != null)
                return message;
        }

        return null;
    }

    /**
     * Same two-step lookup as getMessage, but the first bundle tried is WebLMError.
     */
    String getErrorMessage(HttpSession session, String key)
            throws MissingResourceException {
        String message = null;
        ResourceBundle bundle = getResourceBundle(session, ERROR_BUNDLE_KEY,
                ERROR_BUNDLE_NAME);
        try {
            if (bundle != null) {
                message = bundle.getString(key);
                if (message != null)
                    return message;
            }
        } catch (MissingResourceException mre) {
            // Not in the error bundle; fall back to the resource bundle class.
        }
        bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME,
                UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            message = bundle.getString(key);
            if (message != null)
                return message;
        }

        return null;
    }

    /**
     * Reads only the resource-bundle class; a missing key throws MissingResourceException, and a
     * value that is not a String array throws ClassCastException.
     */
    String[] getMessageArray(HttpSession session, String key)
            throws MissingResourceException {
        String[] ostring = null;
        ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME,
                UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            ostring = bundle.getStringArray(key);
            return ostring;
        }
        return null;
    }

    /**
     * Returns the raw object stored under key in the resource-bundle class, which lets callers
     * fetch values that are not strings.
     */
    Object getMessageObject(HttpSession session, String key)
            throws MissingResourceException {
        Object ostring = null;
        ResourceBundle bundle = getResourceBundle(session, UI_RESOURCE_BUNDLE_NAME,
                UI_RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            ostring = bundle.getObject(key);
            return ostring;
        }
        return null;
    }

    /**
     * A null date gives "". Otherwise it formats with the locale's short date and time style,
     * replaced by the "weblmlocale.simpledateformat" pattern when the formatter is a
     * SimpleDateFormat.
     */
    String formatDate(HttpSession session, Date date) {
        String formattedTime = "";
        if (date == null)
            return formattedTime;
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                    getLocale(session));
            if (df instanceof SimpleDateFormat) {
                String pattern = getMessage(session,
                        "weblmlocale.simpledateformat");
                if (pattern != null)
                    ((SimpleDateFormat) df).applyPattern(pattern);
            }
            formattedTime = df.format(date);
        } catch (Exception e) {
            formattedTime = date.toString();
        }
        return formattedTime;
    }

    /**
     * "&" is replaced first so the entities added later are not escaped again; for example,
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Static, so one value is shared across all requests; _jspService reassigns it on each request
     * before it reads the user list.
     */
    private static UserManager userManager = null;
    /**
     * Paths of the pages this page depends on, reported through getDependants.
     */
    private static Vector includePaths = new Vector(2);
    static {
        includePaths.add("/weblmcommon.jsp");
        includePaths.add("/weblmlocale.jsp");
    }

    public List getDependants() {
        return includePaths;
    }

    public void _jspService(HttpServletRequest request,
            HttpServletResponse response) throws java.io.IOException,
            ServletException {

        weblmmanageusers_jsp _jspx_inst = this;
        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession sess = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Page context with session support, an 8192-character buffer and autoflush; out and
            // the other implicit objects all come from it.
            pageContext = _jspxFactory
                    .getPageContext(this, request, response,
                            null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            sess = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\r\n\r\n\r\n");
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
            // Leaving this page drops any product selected earlier in the session.
            setCurrentProduct(sess, null);

            String pageTitle = getMessage(sess,
                    "weblmmanageusers.page.title.name");
            String pageLocation = getMessage(sess,
                    "weblmmanageusers.page.location");
            String errorMessage = null;
            boolean error = false;

            out.write("\r\n\r\n");
            // Includes the header and passes the title and location as URL-encoded parameters. The
            // literal has no '?', so the first separator is '?'. String.valueOf turns a null
            // message into "null".
            JspRuntimeLibrary.include(request, response, "weblmpagetop.jsp"
                    + (("weblmpagetop.jsp".indexOf('?') > 0) ? '&' : '?')
                    + JspRuntimeLibrary.URLEncode("body-title-text", request
                            .getCharacterEncoding())
                    + "="
                    + JspRuntimeLibrary.URLEncode(String.valueOf(pageTitle),
                            request.getCharacterEncoding()) + "&"
                    + JspRuntimeLibrary.URLEncode("body-location-text", request
                            .getCharacterEncoding())
                    + "="
                    + JspRuntimeLibrary.URLEncode(String
                            .valueOf(pageLocation), request
                            .getCharacterEncoding()), out, false);
            out.write("\r\n\r\n");

            // A failure to obtain the UserManager sets error, which both shows the error text
            // below and skips the user table.
            try {
                userManager = UserManager.getInstance();
            } catch (UserException uEx) {
                error = true;
                errorMessage = getErrorMessage(sess, "UNABLE_TO_READ_FILE");
            }

            out.write("\r\n\r\n<!-- error/message table -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");

            // Both conditions are checked, so the red text appears only when the error path set a
            // message.
            if (errorMessage != null && error) {

                out.write("<font color=\"red\">");
                out.print(errorMessage);
                out.write("</font>");
            }

            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n");

            if (!error) {

                out.write("\r\n<table height=\"137\">\r\n\t<tr>\r\n\t\t<td height=\"133\">&nbsp;&nbsp;&nbsp;</td>\r\n\t\t<td height=\"133\">&nbsp;&nbsp;&nbsp;</td>\r\n\t\t<td height=\"133\">\r\n<table width=\"500\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"97\">\r\n\t<tr>\r\n\t\t<td height=\"1\" class=\"blacktext\">&nbsp;</td>\r\n\t</tr>\r\n    <td height=\"130\">\r\n\t<table width=\"300\" border=\"\" bordercolor=\"#335687\" cellspacing=\"\" cellpadding=\"3\">\r\n\t\t<tr bgcolor=\"#4899B7\" height=\"30\">\r\n\t\t\t<td width=\"401\" class=\"boldwhite\" align=\"center\"><b>");
                out
                        .print(getMessage(sess,
                                "weblmmanageusers.colhead.username"));
                out.write("</b>&nbsp;&nbsp;</td>\r\n\t\t\t<td width=\"401\" class=\"boldwhite\" align=\"center\"><b>");
                out
                        .print(getMessage(sess,
                                "weblmmanageusers.colhead.resetPassword"));
                out.write("</b>&nbsp;&nbsp;</td>\r\n\t\t</tr>\r\n\t\t");

                // Each entry is cast to User; an empty list leaves the table with only its header
                // row.
                ArrayList userListArray = userManager.getAllUsers();

                for (int count = 0; count < userListArray.size(); count++) {
                    User user = (User) userListArray.get(count);

                    out
                            .write("\r\n\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t<td width=\"399\" class=\"blacktext\" align=\"center\" height=\"5\">");
                    // The username is HTML-escaped because it is user data placed directly into
                    // the markup.
                    out.print(escapeHtml(String.valueOf(user.getUsername())));
                    out
                            .write("<p/></td>\r\n\t\t\t\t\t<td width=\"399\" class=\"blacktext\" align=\"center\" height=\"5\">");
                    // Prints the boolean reset-password flag as "true" or "false".
                    out.print(user.isResetPassword());
                    out
                            .write("<p/></td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

                }

                out.write("\r\n\t</table>\r\n</table>\r\n</div>\r\n");

            }

            out.write("\r\n\r\n</td></tr></table>\t\t\r\n\t\t</td>\r\n\t</tr>\r\n</table>\t\r\n");
            // The footer is included whether or not an error occurred, so the page is always
            // closed.
            JspRuntimeLibrary.include(request, response, "weblmpagebottom.jsp",
                    out, false);
        } catch (Throwable t) {
            // SkipPageException means page processing was deliberately stopped, so it is ignored;
            // any other failure discards unflushed output and is passed to the context's error
            // handling.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Releases the page context on every path, including after an exception.
            if (_jspxFactory != null)
                _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
