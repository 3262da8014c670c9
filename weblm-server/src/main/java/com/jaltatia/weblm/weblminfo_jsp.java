package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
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
 * Compiled page that writes the WebLM version block, with an optional
 * image taken from the request parameters.
 */
public final class weblminfo_jsp extends HttpJspBase {

    public List getDependants() {
        return dependants;
    }


    /**
     * Session attribute holding the UI locale.
     */
    static final String LOCALE_KEY = "weblm-locale";



    /**
     * Stores the locale in the session and caches the UI bundles for it.
     * 
     * @param session
     *            The session in which the locale is to be stored.
     *            Must not be <code>null</code>.
     * @param locale
     *            The locale to store.
     */
    void storeLocale(HttpSession session,
        Locale locale) {

        session.setAttribute(LOCALE_KEY, locale);
        ResourceBundle bundle = ResourceBundle.getBundle(UI_BUNDLE_NAME,
            locale);
        // the error bundle is loaded but not cached in the session
        ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle bundler = ResourceBundle.getBundle(
            UI_RESOURCE_BUNDLE_NAME, locale);
        session.setAttribute(UI_BUNDLE_NAME, bundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_NAME, bundler);
    }

    /**
     * Retrieves the currently set locale.
     * 
     * @param sess
     *            The http session.
     * @return the currently set locale
     */
    Locale getLocale(HttpSession sess) {
        return (Locale) sess.getAttribute(LOCALE_KEY);
    }

    ResourceBundle getCachedBundle(HttpSession session, String bundleName,
        String classBundleName) {
        ResourceBundle bundle = (ResourceBundle) session.getAttribute(bundleName);
        if (bundle == null) {
            Locale uiLoc = getLocale(session);
            // The JVM default locale is used when none is stored, and the bundle loaded for it
            // stays cached for the session.
            if (uiLoc == null)
                uiLoc = Locale.getDefault();
            bundle = ResourceBundle.getBundle(classBundleName, uiLoc);

            if (bundle == null) {
                throw new IllegalStateException( //
                    "Unable to resolve resource bundle named: "
                        + classBundleName);
            }
            session.setAttribute(bundleName, bundle);
        }
        return bundle;
    }

    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_NAME = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";

    private static final String UI_BUNDLE = UI_BUNDLE_NAME;
    private static final String ERROR_BUNDLE = ERROR_BUNDLE_NAME;
    private static final String RESOURCE_BUNDLE_CLASS =
        "com.jaltatia.weblm." + UI_RESOURCE_BUNDLE_NAME;

    /**
     * Obtains a localized string, first from the UI bundle and then from
     * the UI resource bundle.
     * 
     * @param key
     *            The key used to lookup the localized string.
     * 
     * @exception MissingResourceException If the key is found in neither
     *                bundle.
     * 
     * @return The localized string.
     */
    String getUiString(HttpSession session, String key)
        throws MissingResourceException {
        String value = null;
        // search weblm UI bundle
        ResourceBundle bundle = null;
        bundle = getCachedBundle(session, UI_BUNDLE, UI_BUNDLE);
        // A key missing from the UI bundle falls through to the resource bundle. If the key is
        // missing there as well, MissingResourceException propagates.
        try {
            if (bundle != null) {
                value = bundle.getString(key);
                if (value != null) {
                    return value;
                }
            }
        } catch (MissingResourceException mrex) {

        }
        // search resource bundle.

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            value = bundle.getString(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Obtains a localized string, first from the error bundle and then from
     * the UI resource bundle.
     * 
     * @param key
     *            The key used to lookup the localized string.
     * 
     * @exception MissingResourceException If the key is found in neither
     *                bundle.
     * 
     * @return The localized string.
     */
    String getErrorString(HttpSession session, String key)
        throws MissingResourceException {
        String value = null;
        // search weblm error bundle
        ResourceBundle bundle = null;
        bundle = getCachedBundle(session, ERROR_BUNDLE, ERROR_BUNDLE);
        try {
            if (bundle != null) {
                value = bundle.getString(key);
                if (value != null) {
                    return value;
                }
            }
        } catch (MissingResourceException mrex) {
        }
        // search resource bundle.

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            value = bundle.getString(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Obtains a localized string array from the UI resource bundle.
     * 
     * @param key
     *            The key used for lookup of the localized array.
     * 
     * @exception MissingResourceException If the key cannot be found.
     * 
     * @return The localized string array, or null if no bundle is available.
     */
    String[] getUiStringArray(HttpSession session, String key)
        throws MissingResourceException {
        ResourceBundle bundle = null;

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null)
            return bundle.getStringArray(key);

        return null;
    }

    /**
     * Obtains a localized object from the <code>WebLMUIResourceBundle</code>.
     * 
     * @param key
     *            The key used to lookup the localized value.
     * 
     * @exception MissingResourceException If the key cannot be found.
     * 
     * @return The object matching the specified key, or null if no bundle is
     *         available.
     */
    Object getUiObject(HttpSession session, String key)
        throws MissingResourceException {

        ResourceBundle bundle = null;

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null)
            return bundle.getObject(key);

        return null;
    }

    /**
     * Formats a date and time in short style for the session's locale. The
     * pattern from <code>weblmlocale.simpledateformat</code> is applied when
     * available; on any failure the date's own text is returned.
     * 
     * @return The formatted text, or an empty string if the date is null.
     */
    String formatDateTime(HttpSession session, Date date) {
        if (date == null)
            return EMPTY_TEXT;

        String dateTime = null;
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, getLocale(session));
            if (df instanceof SimpleDateFormat) {
                String pattern = getUiString(session,
                    "weblmlocale.simpledateformat");
                if (pattern != null)
                    ((SimpleDateFormat) df).applyPattern(pattern);
            }
            dateTime = df.format(date);
        } catch (Exception ex) {
            // Reached on any failure, for example a pattern key missing from both bundles or a
            // pattern that applyPattern rejects.
            dateTime = date.toString();
        }
        return dateTime;
    }

    

    /**
     * Service entry point for WebLM.
     * 
     * @return The WebLM service.
     */
    ConfigManager getWebLMService() {
        return WebLMManager.getInstance();
    }

    /**
     * Session attribute names shared with the other WebLM pages. They must match those pages'
     * copies for the session values to be seen.
     */
    static final String CURRENT_PRODUCT_KEY = "weblm-current-product";
    static final String CLIENT_ID_KEY = "weblm-client-id";
    

    
   

    /**
     * Gets the currently selected product.
     * 
     * @param session
     *            An http client session.
     * 
     * @return The currently selected product, or null.
     */
    Product getCurrentProduct(HttpSession session) {
        return (Product) session.getAttribute(CURRENT_PRODUCT_KEY);
    }

    /**
     * Sets the currently selected product.
     * 
     * @param session
     *            An http client session.
     * @param product
     *            The selected product, or null if none is selected.
     */
    void setCurrentProduct(HttpSession session, Product product) {
        // Null removes the attribute, so getCurrentProduct returns null instead of an earlier
        // selection.
        if (product != null) {
            session.setAttribute(CURRENT_PRODUCT_KEY, product);
        } else {
            session.removeAttribute(CURRENT_PRODUCT_KEY);
        }
    }

    /**
     * Looks up a product by name and makes the result the current product
     * of the session.
     * 
     * @param session
     *            An http client session.
     * @param name
     *            A non-null product name.
     */
    Product selectProduct(HttpSession session,
        String name){
        // Whatever findFeature returns becomes the current product. A null result clears the
        // selection.
        Product product = //
            getWebLMService().findFeature(name);
        setCurrentProduct(session, product);
        return product;
    }

    /**
     * Gets the current product if it has the specified name.
     * 
     * @param session
     *            The session from which the value is taken
     * @param name
     *            A product name.
     * 
     * @return The current product, or null if there is none or its name
     *         differs.
     */
    Product findCurrentProduct(HttpSession session, String name) {
        Product product = null;
        // A null name returns null without reading the session.
        if (name != null) {
            product = getCurrentProduct(session);
            // The stored product must have a non-null name, or equals throws NullPointerException.
            if (product != null && !product.getName().equals(name)) {
                product = null;
            }
        }
        return product;
    }

    /** Default error page. */
    static final String ERROR_PAGE_PATH = "error.jsp";
    static final String ERROR_PAGE_ATTR = //
    "error.jsp";

    /**
     * Sets the error page for the specified session.
     * 
     * @param session
     *            the session.
     * @param errorPage
     *            the name of the error page.
     */
    void setErrorPage(HttpSession session, String errorPage) {
        session.setAttribute(ERROR_PAGE_ATTR, errorPage);
    }

    /**
     * Retrieves the error page name stored in the specified session.
     * 
     * @param session
     *            the session.
     * 
     * @return The name of the error page.
     */
    String getErrorPage(HttpSession session) {
        return (String) session.getAttribute(ERROR_PAGE_ATTR);
    }

    static final String EMPTY_TEXT = "";

    String getUser(HttpSession session) {
        return (String) session.getAttribute("weblm-user");
    }

    /**
     * Creates a description of the requester based on the specified servlet
     * request.
     * 
     * @param request
     *            An HTTP servlet request. May be null.
     * 
     * @return a description of the requester based on the specified servlet
     *         request.
     */
    String describeRequester(HttpServletRequest request) {
        String desc = EMPTY_TEXT;

        if (request != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Remote user: ");
            // StringBuffer.append writes "null" for missing values. For example: "Remote user:
            // null[host(addr)] - ".
            sb.append(request.getRemoteUser());
            sb.append("[");
            sb.append(request.getRemoteHost());
            sb.append("(");
            sb.append(request.getRemoteAddr());
            sb.append(")] - ");
            desc = sb.toString();
        }

        return desc;
    }

    /**
     * Logs a message at trace level, prefixed with the requester description.
     * 
     * @param request An HTTP servlet request. May be null.
     * @param msg The message.
     */
    void logDebug(HttpServletRequest request, Object msg) {
        logger.trace(describeRequester(request) + msg);
    }

    /**
     * Logs a message at info level, prefixed with the requester description.
     * 
     * @param request An HTTP servlet request. May be null.
     * @param msg The message.
     */
    void logWarning(HttpServletRequest request, Object msg) {
        logger.info(describeRequester(request) + msg);
    }

    /**
     * Logs a message at warning level, prefixed with the requester
     * description.
     * 
     * @param request An HTTP servlet request. May be null.
     * @param msg The message.
     */
    void logInfo(HttpServletRequest request, Object msg) {
        logger.warn(describeRequester(request) + msg);
    }

    /**
     * Logs a message and its cause at warning level, prefixed with the
     * requester description.
     * 
     * @param request
     *            An HTTP servlet request. May be null.
     * @param msg
     *            The message to log.
     * @param cause
     *            The exception cause. May be null.
     */
    void logError(HttpServletRequest request, Object msg,
            Throwable cause) {
        logger.warnWithCause(describeRequester(request) + msg, cause);
    }

    /**
     * Logs a message at error level, prefixed with the requester description.
     * 
     * @param request An HTTP servlet request. May be null.
     * @param msg The message.
     */
    void logTrace(HttpServletRequest request, Object msg) {
        logger.error(describeRequester(request) + msg);
    }

    /**
     * Logs a message and its cause at error level, prefixed with the
     * requester description.
     * 
     * @param request
     *            An HTTP servlet request. May be null.
     * @param msg
     *            The message to log.
     * @param cause
     *            The exception cause. May be null.
     */
    void logFatal(HttpServletRequest request, Object msg,
            Throwable cause) {
        logger.errorWithCause(describeRequester(request) + msg, cause);
    }

    /**
     * Logger for the "WebLMUI" namespace.
     */
    private static AppLogger logger = //
    AppLogger.getLogger(UI_BUNDLE_NAME);

    /**
     * Formats a collection of request result strings as HTML lines. Entries
     * with code "0" are skipped, as are repeated messages without an
     * enterprise id and repeated enterprise id/code pairs.
     * 
     * @param errors
     *            The collection of result strings.
     * 
     * @return The formatted message string, or null if nothing was written
     *         or the specified collection was null.
     */
    String formatErrorMessages(Collection errors) {
        if (errors == null)
            return null;

        // Holds "enterpriseId:code" keys already written. For example, "E1" + ':' + "5" gives
        // "E1:5", and a second E1 entry with code 5 is skipped.
        ArrayList duplicates = new ArrayList();
        Collection clone = new ArrayList(errors);
        StringBuffer sb = null;
        for (Iterator itr = clone.iterator(); itr.hasNext();) {
            // Every element must be a String, or the cast throws ClassCastException.
            String error = (String) itr.next();

            String code = ResponseDocument.parseCode(error);
            if (code != null && code.equals("0")) {
                continue;
            }

            // The buffer is created only at the first entry whose code is not "0". An empty
            // collection, or one where every entry has code "0", therefore returns null.
            if (sb == null)
                sb = new StringBuffer();
            String enterpriseId = ResponseDocument.extractEnterpriseId(error);
            String message = ResponseDocument.parseMessage(error);
            // Messages without an enterprise id are deduplicated by substring search over
            // everything written so far. A message that appears inside an earlier one is therefore
            // dropped too.
            if (enterpriseId == null && sb.indexOf(message) == -1) {
                sb.append("<br>");
                sb.append(message);
            }

            // skip over duplicate entries <enterprise id>:<code>
            if (enterpriseId != null
                    && !duplicates.contains(enterpriseId + ':' + code)) {
                duplicates.add(enterpriseId + ':' + code);
                sb.append("<br>");
                sb.append(message);
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Submits a list of requests. If the result code is "0", the session's
     * 'transient-nextServlet' and 'transient-requestDesc' attributes are set
     * and a redirect to weblmrequestwait.jsp is issued.
     * 
     * @param session
     *            The session in which the transient attributes are to be
     *            saved.
     * @param response
     *            The http response.
     * @param label
     *            The name used to label the operation
     * @param requests
     *            A list of requests which constitute the operation.
     * @param next
     *            The next servlet to invoke.
     * 
     * @return Null after the redirect. Otherwise, the result returned for
     *         the submitted requests.
     * 
     * @exception IOException
     *                If an i/o error occurs while redirecting to
     *                weblmrequestwait.jsp
     */
    String redirectToWait(HttpSession session,
        HttpServletResponse response, String label, List requests,
        String next) throws IOException {
        // The returned string is a result document. Its code decides between redirecting and
        // handing the document back.
        String requestId = getWebLMService().submitRequests(requests);
        String code = ResponseDocument.parseCode(requestId);
        if (code != null && code.equals("0")) { // success
            // For example, a next of "weblmhome" is stored as "weblmhome?requestsComplete=true"
            // for the wait page to continue to.
            String requestInfo = next + "?requestsComplete=true";
            session.setAttribute("transient-nextServlet", requestInfo);
            session.setAttribute("transient-requestDesc", label);
            // The response is committed after this, so callers must stop writing output when null
            // is returned.
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        } else {
            return requestId; // return the failed request document
        }
    }

    /**
     * Returns the current client id as stored within the specified session's
     * <code>CLIENT_ID_KEY</code> attribute. If the client id is null, a new
     * client id is obtained and stored within the session.
     * 
     * @param session
     *            The client session.
     * 
     * @return The possibly generated client id.
     */
    String getClientId(HttpSession session) {
        String clientId = //
        (String) session.getAttribute(CLIENT_ID_KEY);
        // A client id is obtained only on the first call in a session. Every later call returns
        // the stored value.
        if (clientId == null) {
            clientId = //
            WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_KEY, clientId);
        }
        return clientId;
    }

    /**
     * Escapes HTML special characters so that a request value can be written
     * into the page.
     */
    private static String escapeHtml(String text) {
        // Null passes through unchanged. Each character is handled on its own, so an existing
        // "&lt;" becomes "&amp;lt;" rather than being kept.
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Pages this page depends on.
     */
    private static Vector dependants;

    static {
        dependants = new Vector(2);
        dependants.add("/weblmlocale.jsp");
        dependants.add("/weblmcommon.jsp");
    }

        public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory jspFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        JspWriter out = null;
        JspWriter pageOut = null;


  try {
    jspFactory = JspFactory.getDefaultFactory();
    response.setContentType("text/html");
    pageContext = jspFactory.getPageContext(this, request, response,
      null, true, 8192, true);
    pageContext.getServletContext();
    pageContext.getServletConfig();
    session = pageContext.getSession();
    out = pageContext.getOut();
    pageOut = out;

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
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
      out.write("\r\n\r\n\r\n<!-- HostID/WebLM version --> \r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"575\">\r\n\t<tr> \r\n\t\t<td height=\"5\"></td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td align=\"left\">\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td width=\"1050\">&nbsp;</td>\r\n\t\t");
// The image cell is written only when image-name is present. image-desc may still be absent:
// escapeHtml then returns null and print writes the text "null" into alt.
if((request.getParameter("image-name")) != null) {
      out.write("\r\n\t\t<td width=\"250\" class=\"bread\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<IMG height=32 alt=\"");
      // Both values come straight from the request and are placed inside double-quoted attributes.
      // Escaping quotes and angle brackets keeps them inside the attribute. For example, a"b
      // becomes a&quot;b.
      out.print(escapeHtml(request.getParameter("image-desc")));
      out.write("\" src=\"images/");
      out.print(escapeHtml(request.getParameter("image-name")));
      out.write("\" width=32 border=0></td>\r\n\t\t");
} else { 
      out.write("\r\n\t\t<td width=\"250\" class=\"bread\"></td>\r\n\t\t");
} 
      out.write("\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td> &nbsp;</td>\r\n\t\t<td class=\"bread\">");
      // A missing weblminfo.text.weblmversion key throws here, after the image row has already
      // been buffered. The catch below then clears that output.
      out.print( getUiString(session, "weblminfo.text.weblmversion") + " " + getWebLMService().getVersion());
      out.write("</td>\r\n\t</tr>\r\n</table>\r\n<!--/ HostID/WebLM version --> \r\n");
  } catch (Throwable t) {
    // SkipPageException means the page stopped on purpose, so it is not reported.
    if (!(t instanceof SkipPageException)){
      out = pageOut;
      // Discards partial output so the error page does not follow a half-written table.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
  } finally {
    // Always returns the page context to the factory, whether the page succeeded or failed.
    if (jspFactory != null) jspFactory.releasePageContext(pageContext);
  }
}
}
