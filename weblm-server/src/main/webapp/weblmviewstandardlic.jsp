<%@ page import="java.text.MessageFormat, java.util.Iterator, java.util.Locale, java.util.ResourceBundle, java.net.URLEncoder, com.jaltatia.weblm.product.LicenseFeature, com.jaltatia.weblm.product.Product, com.jaltatia.weblm.service.WebLMManager" %>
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
	String titleText = MessageFormat.format(getUiString(session, "weblmviewstandardlic.page.title"), product.getVersion());
	String locationText = MessageFormat.format(getUiString(session, "weblmviewstandardlic.page.location"), product.getVersion());
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= titleText %>"/>
	<jsp:param name="body-location-text" value="<%= locationText %>"/>
</jsp:include>
<table border="0" cellspacing="0" cellpadding="0" width="550">
	<tr>
		<td bgcolor="#325784">
			<table width="550" border="0" cellspacing="1" cellpadding="4">
				<tr bgcolor="#4899B7">
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmviewstandardlic.colhead.feature") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmviewstandardlic.colhead.licensed") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmviewstandardlic.colhead.available") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmviewstandardlic.colhead.expiration") %></td>
				</tr>
<%
	for (Iterator i = product.getFeatures().iterator(); i.hasNext(); ) {
		LicenseFeature feature = (LicenseFeature) i.next();
%>
				<tr bgcolor="#E7E7E7">
					<td valign="top" class="blacktext"><%= feature.getDescription() %><br>(<%= feature.getFeatureName() %>)<%= feature.getHostId() == null ? "" : "&nbsp;" + feature.getHostId() %><%= feature.getVersion() == null ? "" : "&nbsp;" + feature.getVersion() %></td>
					<td valign="top" class="blacktext"><%= feature.getValueText() %></td>
					<td valign="top" class="blacktext"><%= feature.isCounted() ? String.valueOf(feature.getAvailableCount()) : getUiString(session, "weblmviewstandardlic.text.notcounted") %></td>
					<td valign="top" class="blacktext"><%= feature.getExpiration() %></td>
				</tr>
<%
	}
%>
			</table>
		</td>
	</tr>
	<tr>
		<td>&nbsp;</td>
	</tr>
	<tr>
		<td class="linkcl"><a href="weblmviewallocpeakusage.jsp?product=<%= URLEncoder.encode(productName, "UTF-8") %>"><%= getUiString(session, "weblmviewstandardlic.link.peakusage") %></a></td>
	</tr>
</table>
<jsp:include page="weblmpagebottom.jsp"/>
