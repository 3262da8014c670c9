/*
 * Renders the top half of a WebLM page. It checks that the caller's session matches the one
 * recorded at application scope, sets no-cache headers, and emits the html head, the shared
 * header, the sidebar, location bar and title bar. It then leaves a content cell open for the
 * including page's body. The check runs unless the page is included with
 * disable-session-validation in the include query; a failed check invalidates the session and
 * forwards to index.jsp. The helpers mirror the header page's session, logging and
 * request-submission helpers, without locale or bundle support.
 */
package com.jaltatia.weblm;

import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.JspRuntimeLibrary;

public final class weblmpagetop_jsp extends org.apache.jasper.runtime.HttpJspBase
 {


	// WebLM Constants and Utilities
	static final String currentProductKey = "weblm-current-product";
	static final String clientIdKey = "weblm-client-id";
	static final String errorPageKey = "error.jsp";
	static final String errorPageName = "error.jsp";
	static final String emptyString = "";

	/**
	 * Logs under the same WebLMUI name as the header page's logger.
	 */
	private static AppLogger logger = AppLogger.getLogger("WebLMUI");

	ConfigManager getService() {
		return com.jaltatia.weblm.service.WebLMManager.getInstance();
	}
	
	Product getCurrentProduct(HttpSession session) {
		
		return (Product) session.getAttribute(currentProductKey);
	}
	
	/**
	 * Null removes the attribute rather than storing null.
	 */
	void setCurrentProduct(HttpSession session, Product product) {
		
		if(product != null) {
			session.setAttribute(currentProductKey, product);
		}
		else {
			session.removeAttribute(currentProductKey);
		}
	}
	
	Product selectProduct(HttpSession session, String name) {
		
		Product product = getService().findFeature(name);
		setCurrentProduct(session, product);
		return product;
	}
	
	/**
	 * Gives the current product only if its name matches; a null name or a different name yields
	 * null.
	 */
	Product findCurrentProduct(HttpSession session, String name) {
		
		Product result = null;
		if(name != null) {
			result = getCurrentProduct(session);
			if(result != null && !result.getName().equals(name)) {
				result = null;
			}
		}
		return result;
	}
	
	void setErrorPage(HttpSession session, String error) {
		
		session.setAttribute(errorPageKey, error);
	}
	
	String getErrorPage(HttpSession session) {
		
		return (String) session.getAttribute(errorPageKey);
	}
	
	String getUser(HttpSession session) {
		
		return (String) session.getAttribute("weblm-user");
	}
	
	/**
	 * Log prefix in the form "Remote user: <user>[<host>(<addr>)] - ", or empty for a null
	 * request.
	 */
	String describeRequest(HttpServletRequest request) {
		
		String result = emptyString;
		if(request != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Remote user: ");
			sb.append(request.getRemoteUser());
			sb.append("[");
			sb.append(request.getRemoteHost());
			sb.append("(");
			sb.append(request.getRemoteAddr());
			sb.append(")] - ");
			result = sb.toString();
		}	
		return result;
	}
	
	void logDebug(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.debug(sb.toString());
	}
	
	void logInfo(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.info(sb.toString());
	}
	
	void logError(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.error(sb.toString());
	}

	void logWarning(HttpServletRequest request, Object msg, Throwable error) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.warn(sb.toString(), error);
	}

	void logTrace(HttpServletRequest request, Object msg) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.trace(sb.toString());
	}

	void logFailure(HttpServletRequest request, Object msg, Throwable error) {

		StringBuffer sb = new StringBuffer();
		sb.append(describeRequest(request));
		sb.append(msg);
		logger.fatal(sb.toString(), error);
	}

	/**
	 * Same filtering as the header page: code-0 messages are dropped, messages without an id are
	 * deduplicated by text, and the rest by enterprise id plus code. Each kept line is prefixed
	 * with <br>, and the result is null when nothing is kept.
	 */
	String buildMessageList(Collection messages) {
		
		if(messages == null) {
			return null;
		}
		
		ArrayList uniqObjId = new ArrayList();
		Collection copyList = new ArrayList(messages);
	
		StringBuffer sb = null;
		for (java.util.Iterator itr = copyList.iterator(); itr.hasNext();) {
	
			String message = (String) itr.next();
	
			String code = ResponseDocument.parseCode(message);
			if (code != null && code.equals("0")) {
				continue;
			}
	
			if(sb == null) {
				sb = new StringBuffer();
			}
			
			String objNames = ResponseDocument.extractEnterpriseId(message);
			String mess = ResponseDocument.parseMessage(message);
	
			if(objNames == null && sb.indexOf(mess) == -1) {
				sb.append("<br>");
				sb.append(mess);
			}
			
			if(objNames != null && !(uniqObjId.contains(objNames + ":" + code))){
				uniqObjId.add(objNames + ":" + code);
				sb.append("<br>");
				sb.append(mess);
			}
		}
		
		return sb == null ? null : sb.toString();
	}
	
	/**
	 * A null return means the request was accepted and a redirect to weblmrequestwait.jsp has been
	 * sent; otherwise the service reply is returned as the error.
	 */
	String processRequest(HttpSession session, 
			HttpServletResponse response,
			String description, 
			List requests,
			String nextServlet) throws IOException {

		String resultId = getService().submitRequests(requests);
		String resultCode = ResponseDocument.parseCode(resultId);

		if (resultCode != null && resultCode.equals("0")) {

			session.setAttribute("transient-nextServlet", nextServlet + "?requestsComplete=true");
			session.setAttribute("transient-requestDesc", description);
			response.sendRedirect("weblmrequestwait.jsp");

			return null;
		}

										// error
		return resultId; 
	}

	/**
	 * Fetched once per session from the service and cached under weblm-client-id.
	 */
	String getClientId(HttpSession session) {

		String id = (String) session.getAttribute(clientIdKey);
		if(id == null) {
			id = com.jaltatia.weblm.service.WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
			session.setAttribute(clientIdKey, id);
		}
		return id;
	}

	  private static java.util.Vector dependants;
	  static {
	    dependants = new java.util.Vector(1);
	    dependants.add("/weblmcommon.jsp");
	  }
	  public java.util.List getDependants() {
	    return dependants;
	  }

	  /**
	   * Validation is skipped only when the parameter is present and is also named in
	   * javax.servlet.include.query_string, which the container sets during an include. A direct
	   * request carrying the parameter is therefore still validated.
	   */
	  private static boolean isSessionValidationDisabled(HttpServletRequest request) {
	    if (request.getParameter("disable-session-validation") == null) {
	      return false;
	    }
	    String includeQuery = (String) request.getAttribute("javax.servlet.include.query_string");
	    if (includeQuery == null) {
	      return false;
	    }
	    String[] pairs = includeQuery.split("&");
	    for (int i = 0; i < pairs.length; i++) {
	      String pair = pairs[i];
	      // Names are compared up to the first '='. For example,
	      // a=1&disable-session-validation=yes splits into two pairs, and the second pair returns
	      // true; a pair without '=' is compared whole.
	      int eq = pair.indexOf('=');
	      String name = eq >= 0 ? pair.substring(0, eq) : pair;
	      if ("disable-session-validation".equals(name)) {
	        return true;
	      }
	    }
	    return false;
	  }

	  /**
	   * Layout values printed into the table markup: tableWidth, spacerWidth and contentWidth are
	   * pixel widths, sidebarHeight is emitted as the rowspan of the sidebar and spacer cells, and
	   * bodyHeight as the body cell height.
	   */
	  private static final int tableWidth = 770;
	  private static final int sidebarHeight = 250;
	  private static final int spacerWidth = 50;
	  private static final int contentWidth = 550;
	  private static final int bodyHeight = 400;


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
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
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
      out.write("\r\n<!DOCTYPE HTML PUBLIC \"-//w3c//dtd html 4.0 transitional//en\">\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');

// Stays false when validation is disabled, so such includes render without the sidebar.
boolean sidebarEnabled = false;
if(!isSessionValidationDisabled(request))
{
	// Both values come from application scope, so this request's session id is compared against
	// one recorded session.
	User user = (User) application.getAttribute("weblmapp-user-session");
	String sessionId = (String) application.getAttribute("session-id");
	/*
	 * If user is null or if session-ids do not match, 
	 * then invalidate the session and render index page once again.
	 */

	if (user == null || (!session.getId().equals(sessionId))) {
		// The user name is read before invalidate, because session attributes cannot be read once
		// the session is invalidated.
		logInfo(request, "WebLM user " + getUser(session) + " session has been invalidated");
		session.invalidate();
		out.write("\r\n\t\t\t");
		// Builds index.jsp?session-invalidated=true&image-name= from URL-encoded parts. index.jsp
		// has no '?', so '?' starts the query, and the empty image name encodes to nothing.
		pageContext.forward("index.jsp" + ("index.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("session-invalidated", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("true", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("image-name", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("", request.getCharacterEncoding()));
		// The return still runs the finally block, so the page context is released and none of the
		// markup below is written.
		return;
	}
	
	// if session is valid, render sidebar
	
	sidebarEnabled = true;
}

// Tells HTTP/1.1 and HTTP/1.0 clients and caches not to store the page; an Expires value that is
// not a valid date is treated as already expired.
response.setHeader("Cache-Control", "no-store"); // HTTP 1.1 
response.setHeader("Pragma", "no-cache"); // HTTP 1.0 
response.setHeader("Expires", "1"); // Proxy

      out.write("\r\n\r\n\r\n<html>\r\n\r\n<head>\r\n");
      // Includes are made without flushing first, so the head, header, sidebar, location bar and
      // title bar render inline into this page's buffered output.
      JspRuntimeLibrary.include(request, response, "weblmhead.jsp", out, false);
      out.write("\r\n</head>\r\n\r\n<body bgcolor=\"#FFFFFF\">\r\n\r\n<!--- header -->\r\n");
      JspRuntimeLibrary.include(request, response, "weblmpageheader.jsp", out, false);
      out.write("\r\n<!--- header -->\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"");
      out.print(tableWidth);
      out.write("\">\r\n\t<tr>\r\n\t\t<td width=\"");
      out.print(tableWidth);
      out.write("\" rowspan=\"");
      out.print(sidebarHeight);
      out.write("\" bgcolor=\"#4799b6\" valign=\"top\">      \r\n\t\t\t<div>\r\n\t\t\t\t");

					// The sidebar include is emitted only after a successful session check.
					if(sidebarEnabled) {
					
      out.write("\r\n\t\t\t\t\t");
      JspRuntimeLibrary.include(request, response, "weblmpagesidebar.jsp", out, false);
      out.write("\r\n\t\t\t\t\t");

					}
					
      out.write("\r\n\t\t\t</div>\r\n\t\t</td>\r\n\t\t<td width=\"");
      out.print(spacerWidth);
      out.write("\" rowspan=\"");
      out.print(sidebarHeight);
      out.write("\">&nbsp;</td>\r\n\t\t<td width=\"");
      out.print(contentWidth);
      out.write("\" valign=\"top\" >\r\n\t\t\t<!-- The \"you are here\" text --> \r\n\t\t\t");
      JspRuntimeLibrary.include(request, response, "weblmlocationbar.jsp", out, false);
      out.write("\r\n\t\t\t\t\t\r\n\t\t\t<!-- The title and image, etc. -->      \r\n\t\t\t");
      JspRuntimeLibrary.include(request, response, "weblmpgtitlebar.jsp", out, false);
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td width=\"");
      out.print(contentWidth);
      out.write("\" height=\"");
      out.print(bodyHeight);
      // Output stops inside an open table cell and an open body. The including page writes its
      // body here, then includes the bottom page to close the markup.
      out.write("\" valign=\"top\">\r\n<!-- \r\n\ttop of page ends here.\r\n\tinsert the body of the page at this point\r\n\tthen include the bottom of the page.\r\n-->\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Other throwables clear unflushed output and are
      // passed to the page context's exception handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early return after the forward, so the page context is
      // always released.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
