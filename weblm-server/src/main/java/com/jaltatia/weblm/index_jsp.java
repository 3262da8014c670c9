/*
 * Entry page that sends each request on to the login page. After writing a line break, it forwards
 * to weblmlogin.jsp on the server side, so the client gets the login page's output under this
 * page's URL.
 */
package com.jaltatia.weblm;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

public final class index_jsp extends org.apache.jasper.runtime.HttpJspBase
 {

    private static java.util.Vector dependantPages;


    public java.util.List getDependants() {
        return dependantPages;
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
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write('\r');
            out.write('\n');
 // Forwarding hands over the same request and response inside the server, with no redirect to the
 // client.
 pageContext.forward("weblmlogin.jsp"); 
        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Other failures clear buffered output and go
            // to handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // The page context is released after a forward or a failure alike.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
    
}
