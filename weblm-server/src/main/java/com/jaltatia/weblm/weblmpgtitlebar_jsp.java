/*
 * Renders an HTML title-bar fragment as a fixed 500-pixel table. The title cell holds the
 * HTML-escaped "body-title-text" request parameter. The right cell shows a 32x32 image from the
 * images directory only when "image-name" is given. All output goes through the page context's
 * buffered writer, and the page context is released whether or not rendering fails.
 */
package com.jaltatia.weblm;

import java.io.IOException;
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

public final class weblmpgtitlebar_jsp extends HttpJspBase
 {

  //used for source dependency tracking;at compile time
  //and will be used internally when determining if JSP
  //recompile is necessary.
  private static Vector dependants;

  public List getDependants() {
    return dependants;
  }

  /**
   * Replaces the five HTML-sensitive characters with entities, so parameter values can sit in
   * element text and in double-quoted attributes. For example, a"b<c becomes a&quot;b&lt;c. A null
   * input returns null, which the JSP writer prints as the text "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;

	weblmpgtitlebar_jsp _jsp_resourceInjector = this;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext pageContext = null;


    try {

      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Joins a session, uses an 8192-character buffer and flushes automatically when the buffer
      // fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      ServletContext application = pageContext.getServletContext();
      ServletConfig config = pageContext.getServletConfig();
      HttpSession session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n<!-- title bar -->\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"500\">\r\n\t<tr> \r\n\t\t<td width=\"31\" nowrap>&nbsp;</td>\r\n\t\t<td width=\"331\" nowrap></td>\r\n\t</tr>\r\n\t<tr> \r\n\t\t<td><img src=\"images/hd_squares_3.gif\" width=\"29\" height=\"28\" alt=\"\" border=\"0\"/></td>\r\n\t\t<td class=\"title\" valign=\"middle\">");
      out.print(escapeHtml(request.getParameter("body-title-text" ) ) );
      out.write("</td>\r\n\t\t");
String strImageName = request.getParameter("image-name");
// An empty name is handled like a missing one, so the right cell is written empty.
if ( strImageName != null && !strImageName.equals (""))
{
out.write("\r\n\t\t<td align=\"right\"><IMG height=32 title=\"");
out.print( escapeHtml(request.getParameter("image-desc")));
out.write("\" src=\"images/");
out.print( escapeHtml(request.getParameter("image-name")));
out.write("\" width=32 border=0></td>\r\n\t\t");

}
else
{
out.write("\r\n\t\t<td></td>\r\n\t\t");
} // end of if
out.write("\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td height=\"8\" colspan=\"2\"></td>\r\n\t</tr>\r\n</table>\r\n<!-- end title bar -->\r\n");
    } catch (Throwable t) {
      // SkipPageException means the page stopped output on purpose, so it is swallowed. Any other
      // throwable first drops unflushed output and is then passed to the page context's error
      // handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs after errors too, so the page context is always handed back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
