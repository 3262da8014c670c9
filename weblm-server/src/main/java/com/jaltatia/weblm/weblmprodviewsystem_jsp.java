/*
 * Renders an HTML table of the systems that belong to the product stored in the session as
 * current, with one row per system showing name, SID, last contact and status. _jspService writes
 * the fixed markup, then gets the product's system config once and, for each system, opens its
 * primary module to read a schedule record that supplies the dates and status text. The helpers
 * share state only through HttpSession attributes: the current product, client id, error page,
 * locale and cached resource bundles. UI text is looked up in a named bundle first and then in a
 * bundle class, and each logging helper prefixes its message with the remote user, host and
 * address.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SystemConfig;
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

public final class weblmprodviewsystem_jsp extends HttpJspBase
 {

  /**
   * Session attribute key for the current Product; getCurrentProduct reads it, and _jspService
   * relies on it being set before the page renders.
   */
  static final java.lang.String currentProductKey = "weblm-current-product";
  static final java.lang.String clientIdKey = "weblm-client-id";
  /**
   * Session attribute key under which setErrorPage stores the error page and getErrorPage reads it
   * back.
   */
  static final java.lang.String errorPageKey = "error.jsp";
  static final java.lang.String errorPageName = "error.jsp";
  static final java.lang.String emptyString = "";
  private static AppLogger logger = AppLogger.getLogger("WebLMUI");
  static final String localeKey = "weblm-locale";
  static final String uiBundleKey = "WebLMUI";
  static final String errorBundleKey = "WebLMError";
  static final String uiResourceBundleKey = "WebLMUIResourceBundle";
  private static final String uiBundleName = "WebLMUI";
  private static final String errorBundleName = "WebLMError";
  private static final String uiResourceBundleName = "com.jaltatia.weblm.WebLMUIResourceBundle";

  private static final int narrowColumnWidth = 125;
  private static final int sidColumnWidth = 125;
  private static final int statusColumnWidth = 125;
  private static final int lastContactColumnWidth = 150;
  /**
   * Sum of the four column widths, 125 + 125 + 125 + 150 = 525, used as the width of both the
   * outer and the inner table so that the columns fill the table exactly.
   */
  private static final int tableWidth = narrowColumnWidth + sidColumnWidth +
      statusColumnWidth + lastContactColumnWidth;

  /**
   * Paths of the two included pages; getDependants returns this same Vector, not a copy.
   */
  private static java.util.Vector dependencyPaths =
      new java.util.Vector(2);
  
  static {
    dependencyPaths.add("/weblmcommon.jsp");
    dependencyPaths.add("/weblmlocale.jsp");
  }

  ConfigManager getLicenseService() {
    return WebLMManager.getInstance();
  }

  Product getCurrentProduct(HttpSession session) {
    return (Product) session.getAttribute(currentProductKey);
  }

  /**
   * A null product removes the attribute, so later getCurrentProduct calls return null.
   */
  void setCurrentProduct(HttpSession session, Product p) {
    if (p != null) {
      session.setAttribute(currentProductKey, p);
    }
    else {
      session.removeAttribute(currentProductKey);
    }
  }

  /**
   * Looks the product up by id through the license service and makes the result current; if the
   * lookup yields null, the current product is cleared.
   */
  Product selectProduct(HttpSession session, String id) {
    Product result = getLicenseService().getProduct(id);
    setCurrentProduct(session, result);
    return result;
  }

  /**
   * Returns the current product only if its name equals productName exactly. A null name, no
   * current product or a different name gives null: with current product "A" and a request for
   * "B", the result is null.
   */
  Product getCurrentProductNamed(HttpSession session,
                                        String productName) {
    Product result = null;
    if (productName != null) {
      result = getCurrentProduct(session);
      if (result != null && !result.getName().equals(productName)) {
        result = null;
      }
    }
    return (result);
  }
  void setErrorPage(HttpSession session, String page) {
    session.setAttribute(errorPageKey, page);
  }

  String getErrorPage(HttpSession session) {
    return (String) session.getAttribute(errorPageKey);
  }

  String getUserName(HttpSession session) {
    return (String) session.getAttribute("weblm-user");
  }

  String describeRequest(HttpServletRequest request) {
    String wrapper = "";
    if (request != null) {
      wrapper = (new StringBuffer()).append("Remote user: ").append(request.
          getRemoteUser()).append("[").append(request.getRemoteHost()).append(
              "(").append(request.getRemoteAddr()).append(")] - ").toString();
    }
    return (wrapper);
  }

  void logDebug(HttpServletRequest request, Object message) {
    logger.trace(describeRequest(request) + message);
  }

  void logInfo(HttpServletRequest request, Object message) {
    logger.info(describeRequest(request) + message);
  }

  void logWarn(HttpServletRequest request, Object message) {
    logger.warn(describeRequest(request) + message);
  }

  void logError(HttpServletRequest request, Object message,
                       Throwable cause) {
    logger.warnWithCause(describeRequest(request) + message, cause);
  }

  void logTrace(HttpServletRequest request, Object message) {
    logger.error(describeRequest(request) + message);
  }

  void logWarningWithCause(HttpServletRequest request,
                         Object message, Throwable cause) {
    logger.errorWithCause(describeRequest(request) + message, cause);
  }

  /**
   * Formats a collection of messages into a string with embedded HTML
   * directives. Each message element will have an HTML <br> element
   * prepended. Message elements with code "0", indicating a successfully
   * processed status, are left out, as are repeated messages.
   *
   * @param messageArray a collection of fully formatted message strings.
   * @return String a uniformly formatted string of messages, or null if
   *         there is nothing to report.
   */
  String formatMessages(Collection messageArray) {
    // A null collection means nothing to report and gives the same null result as a list made up
    // only of success messages.
    if (messageArray == null) {
      return null;
    }
    ArrayList enterpriseKeysForStatus = new ArrayList();
    // Iterates over a copy, so the caller's collection is only read.
    Collection messages = new ArrayList(messageArray);
    Iterator messageList = messages.iterator();
    StringBuffer messageBuffer = null;
    while (messageList.hasNext()) {
      String message = (String) messageList.next();
      String code = ResponseDocument.parseCode(message);
      // Code "0" marks success and is skipped. The buffer is created only for the first message
      // that is kept, so if every message has code "0" the method returns null.
      if ( (code != null) && code.equals("0")) {
        continue;
      }
      else {
        if (messageBuffer == null) {
          messageBuffer = new StringBuffer();
        }
        String enterpriseIdentifier =
            ResponseDocument.extractEnterpriseId(message);
        String messageBody = ResponseDocument.parseMessage(message);

        /*
          Messages without an enterprise identifier are added once per
          distinct text. Messages with an enterprise identifier are added
          once per identifier and code combination.*/

        if (enterpriseIdentifier == null && messageBuffer.indexOf(messageBody)==-1) {
          messageBuffer.append("<br>" + messageBody);
        }
        // The key joins identifier and code, for example "E1:5". A second E1 message with code 5
        // is dropped even if its text differs, while an E1 message with code 7 is still shown.
        if (!(enterpriseIdentifier == null) &&
            !enterpriseKeysForStatus.contains(enterpriseIdentifier + ":" + code)) {
          /* record this enterprise and code so that later messages with the
           same combination are skipped. */
          enterpriseKeysForStatus.add(enterpriseIdentifier + ":" + code);
          /* Send the error to the user. */
          messageBuffer.append("<br>" + messageBody);
        }
      }
    }

    return (messageBuffer != null) ?
        messageBuffer.toString() : null;
  }

  /**
   * On code "0" the session is primed for the wait page with the servlet to return to (for example
   * "servlet?requestsComplete=true") and the description, the response is redirected, and null
   * tells the caller it is finished. Any other code, or a message with no parsable code, returns
   * the raw message for the caller to show.
   */
  String submitRequestsOrRedirect(HttpSession session,
                                  HttpServletResponse response,
                                  String requestDescription,
                                  List requests,
                                  String servletName) throws IOException {
    String errorMessage = getLicenseService().submitRequests(requests);
    String errorCode = ResponseDocument.parseCode(errorMessage);
    if (errorCode !=null && errorCode.equals("0")) {
      session.setAttribute("transient-nextServlet",
                           servletName + "?requestsComplete=true");
      session.setAttribute("transient-requestDesc", requestDescription);
      response.sendRedirect("weblmrequestwait.jsp");
      return null;
    }
    return errorMessage;
  }

  /**
   * Fetches the id from the manager on the first call only and caches it in the session, so later
   * calls in the same session reuse it.
   */
  String getClientId(HttpSession session) {
    String result = (String) session.getAttribute(clientIdKey);
    if (result == null) {
      result = WebLMManager.getInstance().getRequestStatus(
          "WebLM JSP GUI");
      session.setAttribute(clientIdKey, result);
    }
    return result;
  }
  /**
   * The locale is stored before any bundle is loaded; if a getBundle call throws
   * MissingResourceException, the new locale stays in the session while the cached bundles keep
   * their old values.
   */
  void storeLocale(HttpSession session, Locale l) {
    session.setAttribute(localeKey, l);
    ResourceBundle uiBundle =
        ResourceBundle.getBundle(uiBundleName, l);
    // The error bundle is only loaded here, not stored in the session.
    ResourceBundle.getBundle(errorBundleName, l);
    ResourceBundle uiResourceBundle =
        ResourceBundle.getBundle(uiResourceBundleName, l);
    session.setAttribute(uiBundleKey, uiBundle);
    session.setAttribute(uiResourceBundleKey, uiResourceBundle);
  }

  Locale getLocale(HttpSession session) {
    return (Locale) session.getAttribute(localeKey);
  }

  /**
   * Returns the bundle cached under bundleKey; on a miss it loads bundleName for the session
   * locale, or the JVM default locale when none is stored, and caches the result. A bundle that
   * cannot be found makes getBundle throw MissingResourceException.
   */
  ResourceBundle getResourceBundle(HttpSession session,
                                          String bundleKey,
                                          String bundleName) {
    ResourceBundle result =
        (ResourceBundle) session.getAttribute(bundleKey);
    if (result == null) {
      Locale l = getLocale(session);
      if (l == null) {
        l = Locale.getDefault();
      }
      result =
          ResourceBundle.getBundle(bundleName, l);
      if (result != null) {
        session.setAttribute(bundleKey, result);
      }
      else {
        throw new IllegalStateException(
            "Unable to resolve resource bundle named: " + bundleName);
      }
    }
    return result;
  }

  /**
   * Looks in the WebLMUI bundle first; a missing key there is caught and the lookup moves on to
   * the resource bundle class, where a missing key throws MissingResourceException to the caller.
   */
  String getUiString(HttpSession session, String key) throws
      MissingResourceException {
    String result = null;
    ResourceBundle resourceBundle =
        getResourceBundle(session, uiBundleKey, uiBundleName);
    try {
      if (resourceBundle != null) {
        result = resourceBundle.getString(key);
        if (result != null) {
          return result;
        }
      }
    }
    catch (MissingResourceException ignore) {

    }
    resourceBundle =
        getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
    if (resourceBundle != null) {
      result = resourceBundle.getString(key);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Same two-step lookup as getUiString, but it starts in the WebLMError bundle and then falls
   * back to the shared resource bundle class.
   */
  String getErrorString(HttpSession session, String key) throws
      MissingResourceException {
    String result = null;
    ResourceBundle resourceBundle =
        getResourceBundle(session, errorBundleKey, errorBundleName);
    try {
      if (resourceBundle != null) {
        result = resourceBundle.getString(key);
        if (result != null) {
          return result;
        }
      }
    }
    catch (MissingResourceException ignore) {

    }

    resourceBundle =
        getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
    if (resourceBundle != null) {
      result = resourceBundle.getString(key);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Arrays are read only from the resource bundle class; a missing key throws
   * MissingResourceException, and a value that is not a String array throws ClassCastException.
   */
  String[] getUiStringArray(HttpSession session, String key) throws
      MissingResourceException {
    ResourceBundle resourceBundle =
        getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
    if (resourceBundle != null) {
      return resourceBundle.getStringArray(key);
    }
    return null;
  }

  Object getUiObject(HttpSession session, String key) throws
      MissingResourceException {
    ResourceBundle resourceBundle =
        getResourceBundle(session, uiResourceBundleKey, uiResourceBundleName);
    if (resourceBundle != null) {
      return resourceBundle.getObject(key);
    }
    return null;
  }

  /**
   * Formats a date for display in the session's locale, applying the
   * weblmlocale.simpledateformat pattern when one is available.
   * Returns an empty string for a null date.
   */
  String formatDate(HttpSession session,
                           Date date) {
    String result;
    if (date == null) {
      result = "";
    }
    else {
      try {
        // Uses the short date and short time styles of the session locale; the pattern override
        // below is applied only when the platform returns a SimpleDateFormat.
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
        if (df instanceof SimpleDateFormat) {
          String formatString = getUiString(session,
                                            "weblmlocale.simpledateformat");
          // Without a configured pattern the locale's default is kept.
          if (formatString != null) {
            ((SimpleDateFormat) df).applyPattern(formatString);
          }
        }
        // Any failure in the steps above, including a key missing from both bundles, falls through
        // to the catch block and Date.toString.
        result = df.format(date);
      }
      catch (Exception ignore) {
        /* Fall back to the default text of the date. */
        result = date.toString();
      }
    }
    return result;
  }

  public List getDependants() {
    return dependencyPaths;
  }

  public void _jspService(HttpServletRequest request,
                          HttpServletResponse response)
      throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Arguments are the error page URL (none), whether a session is needed (yes), the buffer
      // size in bytes (8192) and auto-flush (on); session and out below come from this context.
      pageContext = _jspxFactory.getPageContext(this, request, response,
          null, true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

	  out.write("\r\n\r\n\r\n\r\n");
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
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
      // Header row. The columns come in the order name, SID, last contact and status, and each
      // cell width matches the data cells written in the loop.
      out.write("\r\n<table width=\"");
      out.print(tableWidth);
      out.write(
          "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
      out.print(tableWidth);
      out.write(
          "\" border=\"0\" cellspacing=\"1\" cellpadding=\"4\">\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td width=\"");
      out.print(narrowColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session,
                            "weblmprodviewsystem.colhead.name"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(sidColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session,
                            "weblmprodviewsystem.colhead.sid"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(lastContactColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session,
                            "weblmprodviewsystem.colhead.lastcontact"));
      out.write("</td>\r\n\t\t\t\t\t<td width=\"");
      out.print(statusColumnWidth);
      out.write("\" valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session,
                            "weblmprodviewsystem.colhead.status"));
      out.write(
          "</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

    // The current product must be set and must be a MasterProduct; otherwise the cast or the
    // getName call throws, and the catch block below hands the error to the page's exception
    // handling.
    MasterProduct product = (MasterProduct)getCurrentProduct(session);
    // The system config is fetched once per request by product name and reused to open each
    // system's module.
    SystemConfig config = getLicenseService().getSystemConfig(product.getName());
    Iterator systems = (product).getSystems().iterator();
    while (systems.hasNext()) {
      WebLMSystem system = (WebLMSystem)systems.next();
      Module mi = system.getPrimaryModule();
      // Each system is represented by its primary module, opened by SID and module id.
      RequestContext site = config.openModule(mi.getSid(), mi.getMid());
      ScheduleRecord scheduleRecord = site.getConfig();
      // Extra detail is shown only when the status is not "success" (checked ignoring case) and an
      // end date exists. For example, a status of "Failed" with an end date adds the end date in
      // italics and the lastcontactsuccess text; "SUCCESS" adds neither.
      boolean showDetail = !(scheduleRecord.getDescription().equalsIgnoreCase(
          "success")) && scheduleRecord.getEndDate() != null;

		
      out.write("\r\n\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">            \r\n\t\t\t\t\t\t<td width=\"");
      out.print(narrowColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">");
      // An empty owner makes the name column fall back to the site key.
      out.print(site.getOwner().length() == 0 ? site.getKey() : site.getOwner());
      out.write("</td>\r\n\t\t\t\t\t\t<td width=\"");
      out.print(sidColumnWidth);
      out.write("\" valign=\"top\" class=\"blacktext\">");
      out.print(mi.getSid());
      out.write(
          "</td>         \r\n\t\t\t\t\t\t<td width=\"");
      out.print(lastContactColumnWidth);
      out.write(
          "\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");
      // A null start date prints as an empty cell, because formatDate returns "" for null.
      out.write(formatDate(session, scheduleRecord.getStartDate()));
if (showDetail) {
      out.write("<br><i>");
      out.write(formatDate(session, scheduleRecord.getEndDate()));
      out.write("</i>");
 }
      out.write("\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t<td width=\"");
      out.print(statusColumnWidth);
      out.write(
          "\" valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t");
      // The status text is written exactly as the schedule record gives it, while the italic line
      // below comes from the UI bundle.
      out.write(scheduleRecord.getDescription());
if (showDetail) {
      out.write("<br><i>");
      out.write(getUiString(session,
                            "weblmprodviewsystem.text.lastcontactsuccess"));
      out.write("</i>");
 }
      out.write(
          "\r\n\t\t\t\t\t\t</td>         \r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t");
    }

      out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException is let through silently; any other error clears the output that is still
      // buffered and is passed to handlePageException.
      if (!(t instanceof SkipPageException)) {
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // The page context is released whether or not rendering succeeded, once the factory has been
      // obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
