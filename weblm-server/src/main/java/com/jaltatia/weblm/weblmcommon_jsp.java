/*
 * Keeps page state in HttpSession attributes (the current Product, an error page name, a user name
 * and a lazily fetched client id), builds log lines prefixed with the caller's remote identity,
 * and merges error strings into HTML. waitForRequests passes a request list to the ConfigManager
 * from WebLMManager; on status "0" it stores follow-up attributes and redirects to a wait page.
 * The service method writes only line breaks, following the page-context cycle: acquire, write,
 * handle failure, release.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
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
import org.apache.jasper.runtime.JspSourceDependent;

public final class weblmcommon_jsp extends HttpJspBase

{

  static final String currentProductKey = "weblm-current-product";
  static final String clientIdKey = "weblm-client-id";
  static final String errorPageKey = "error.jsp";
  static final String errorPageName = "error.jsp";
  static final String emptyValue = "";
  /**
   * Shared by every instance; each log helper below writes through it.
   */
  private static AppLogger log = AppLogger.getLogger("WebLMUI");

  ConfigManager getService()
  {
    return WebLMManager.getInstanceAlways();
  }

  Product getCurrentProduct(HttpSession session)
  {
    return (Product)session.getAttribute("weblm-current-product");
  }

  void setCurrentProduct(HttpSession session, Product product)
  {
    if(product != null)
      session.setAttribute("weblm-current-product", product);
    else
      session.removeAttribute("weblm-current-product");
  }

  /**
   * Stores the lookup result as the current product, so a failed lookup (null) clears the session
   * attribute instead of leaving the previous product in place.
   */
  Product loadProduct(HttpSession session, String productName)
  {
    ConfigManager service = getService();
    Product product = service.findFeature(productName);
    setCurrentProduct(session, product);
    return product;
  }

  /**
   * Returns the session's product only when its name equals productName: with product "A" stored,
   * a request for "B" gets null. A null productName also yields null without reading the session.
   */
  Product matchCurrentProduct(HttpSession session, String productName)
  {
    Product product = null;
    if(productName != null)
    {
      product = getCurrentProduct(session);
      if(product != null && !product.getName().equals(productName))
        product = null;
    }
    return product;
  }

  void setErrorPage(HttpSession session, String name)
  {
    // The key is the same string as errorPageKey.
    session.setAttribute("error.jsp", name);
  }

  String getErrorPage(HttpSession session)
  {
    return (String)session.getAttribute("error.jsp");
  }

  String getUserName(HttpSession session)
  {
    return (String)session.getAttribute("weblm-user");
  }

  /**
   * With a request from an unauthenticated user, this gives "Remote user: null[host(addr)] - ",
   * because StringBuffer appends a null String as "null". A null request gives an empty prefix.
   */
  String describeRequester(HttpServletRequest request)
  {
    String desc = "";
    if(request != null)
    {
      StringBuffer buf = new StringBuffer();
      buf.append("Remote user: ");
      buf.append(request.getRemoteUser());
      buf.append("[");
      buf.append(request.getRemoteHost());
      buf.append("(");
      buf.append(request.getRemoteAddr());
      buf.append(")] - ");
      desc = buf.toString();
    }
    return desc;
  }

  /**
   * Each log helper below builds the same requester prefix plus the message; they differ only in
   * the logger call they make.
   */
  void logInfo(HttpServletRequest request, Object info)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(info);
    log.trace(message.toString());
  }

  void logWarning(HttpServletRequest request, Object warning)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(warning);
    log.info(message.toString());
  }

  void logDebug(HttpServletRequest request, Object debug)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(debug);
    log.warn(message.toString());
  }

  void logError(HttpServletRequest request, Object error, Throwable ex)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(error);
    log.warnWithCause(message.toString(), ex);
  }

  void logFatal(HttpServletRequest request, Object fatal)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(fatal);
    log.error(message.toString());
  }

  void logWarningWithCause(HttpServletRequest request, Object warning, Throwable ex)
  {
    StringBuffer message = new StringBuffer();
    message.append(describeRequester(request));
    message.append(warning);
    log.errorWithCause(message.toString(), ex);
  }

  /**
   * Returns null for a null collection, and also when every entry has status "0", because the
   * buffer is only created once a non-zero entry is seen.
   */
  String buildMessageHtml(Collection errors)
  {
    String html = null;
    if(errors == null)
      return null;
    List errCodeList = new ArrayList();
    // Iterates over a copy, so the caller's collection is left as it is.
    Collection errCollCopy = new ArrayList(errors);
    StringBuffer message = null;
    for(Iterator iter = errCollCopy.iterator(); iter.hasNext();)
    {
      // Every element must be a String; any other type fails this cast.
      String err = (String)iter.next();
      String errCodeAndProd = ResponseDocument.parseCode(err);
      // status "0" entries carry no error text
      if(errCodeAndProd != null)
      {
        if(errCodeAndProd.equals("0"))
          continue;
      }
      if(message == null)
        message = new StringBuffer();
      String errProd = ResponseDocument.extractEnterpriseId(err);
      String errMsg = ResponseDocument.parseMessage(err);
      // Entries without an enterprise id are deduplicated by message text: a message already
      // present in the buffer is not added again.
      if(errProd == null && message.indexOf(errMsg) == -1)
      {
        message.append("<br>");
        message.append(errMsg);
      }
      // Entries with an enterprise id are deduplicated by an "id:code" key, so two entries for id
      // "A" with code "5" add "<br>" plus the message only once, even when their texts differ.
      if(errProd == null || errCodeList.contains((new StringBuilder()).append(errProd).append(":").append(errCodeAndProd).toString()))
        continue;
      errCodeList.add((new StringBuilder()).append(errProd).append(":").append(errCodeAndProd).toString());
      message.append("<br>");
      message.append(errMsg);
    }

    if(message != null)
      html = message.toString();
    return html;
  }

  /**
   * Returns null only when the submission status is "0" and the redirect has been sent; otherwise
   * the raw error string is returned, including when it has no parsable code.
   */
  String waitForRequests(HttpSession session, HttpServletResponse response, String reqDesc, List requests, String nextServlet)
    throws IOException
  {
    String error = null;
    ConfigManager service = getService();
    error = service.submitRequests(requests);
    String errorStatus = ResponseDocument.parseCode(error);
    if(errorStatus != null && errorStatus.equals("0"))
    {
      // The wait page receives the follow-up target with "?requestsComplete=true" appended, for
      // example "next.jsp?requestsComplete=true", along with the description to display.
      session.setAttribute("transient-nextServlet", nextServlet + "?requestsComplete=true");
      session.setAttribute("transient-requestDesc", reqDesc);
      response.sendRedirect("weblmrequestwait.jsp");
      error = null;
    }
    return error;
  }

  /**
   * Fetches the id from the manager only on the first call in a session; later calls reuse the
   * stored value.
   */
  String getClientId(HttpSession session)
  {
    String clientId = (String)session.getAttribute("weblm-client-id");
    if(clientId == null)
    {
      clientId = WebLMManager.getInstanceAlways().getRequestStatus("WebLM JSP GUI");
      session.setAttribute("weblm-client-id", clientId);
    }
    return clientId;
  }

  public List getDependants()
  {
    return _jspx_dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    Object pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;
    try
    {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Requests a session, an 8192-character buffer and auto-flush, so the session and out values
      // below are set from this context.
      javax.servlet.jsp.PageContext pageContext1 = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext1;
      application = pageContext1.getServletContext();
      config = pageContext1.getServletConfig();
      session = pageContext1.getSession();
      out = pageContext1.getOut();
      _jspx_out = out;
      // The page body is only line breaks.
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n\r\n\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n");
    }
    catch(Throwable t)
    {
      // SkipPageException is ignored; for any other error, buffered output is discarded before the
      // page context handles the exception.
      if(!(t instanceof SkipPageException))
      {
        out = _jspx_out;
        if(out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if(_jspx_page_context != null)
          _jspx_page_context.handlePageException(t);
      }
    }
    finally
    {
      // Runs on success and failure alike, so the page context obtained above is always released.
      if(_jspxFactory != null)
        _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  private static Vector _jspx_dependants;
}
