<%@ page import="java.text.MessageFormat, java.util.Locale, java.util.ResourceBundle, java.net.URLEncoder, com.jaltatia.weblm.product.MasterProduct, com.jaltatia.weblm.product.Product, com.jaltatia.weblm.service.WebLMManager" %>
<%!
	String getUiString(HttpSession session, String key) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return ResourceBundle.getBundle("WebLMUI", locale == null ? Locale.getDefault() : locale).getString(key);
	}
%>
<%
	String productName = request.getParameter("product");
	Product product = WebLMManager.getInstance().findFeature(productName);
	if (product == null) {
		session.removeAttribute("weblm-current-product");
		session.setAttribute("error.jsp", MessageFormat.format(getUiString(session, "weblmviewstandardlic.err.productnotexist"), productName));
		response.sendRedirect("error.jsp");
		return;
	}
	session.setAttribute("weblm-current-product", product);
	if (!(product instanceof MasterProduct)) {
		session.setAttribute("error.jsp", MessageFormat.format(getUiString(session, "weblmviewmasterlic.err.notmasterproduct"), productName));
		response.sendRedirect("error.jsp");
		return;
	}
	boolean systemView = "system".equals(request.getParameter("view"));
	String fragmentPage = systemView ? "weblmprodviewsystem.jsp" : "weblmprodviewfeature.jsp";
	String titleText = MessageFormat.format(getUiString(session, systemView ? "weblmprodviewsystem.page.title" : "weblmprodviewfeature.page.title"), product.getVersion());
	String locationText = MessageFormat.format(getUiString(session, systemView ? "weblmprodviewsystem.page.location" : "weblmprodviewfeature.page.location"), product.getVersion());
	String otherView = "weblmviewmasterlic.jsp?product=" + URLEncoder.encode(productName, "UTF-8") + (systemView ? "" : "&view=system");
	String otherViewText = getUiString(session, systemView ? "weblmviewmasterlic.link.featureview" : "weblmviewmasterlic.link.systemview");
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= titleText %>"/>
	<jsp:param name="body-location-text" value="<%= locationText %>"/>
</jsp:include>
<table border="0" cellspacing="0" cellpadding="0" width="550">
	<tr>
		<td class="blacktext"><a href="<%= otherView %>"><%= otherViewText %></a></td>
	</tr>
	<tr>
		<td>&nbsp;</td>
	</tr>
	<tr>
		<td><jsp:include page="<%= fragmentPage %>"/></td>
	</tr>
</table>
<jsp:include page="weblmpagebottom.jsp"/>
