<%--
	WEBLMGETENTUSAGE.JSP
	Usage of the current master product over all its systems: licensed, allocated and used
	licenses of each feature.
--%><%@ page import="java.text.MessageFormat,java.util.Iterator,java.util.Locale,java.util.ResourceBundle,com.jaltatia.weblm.product.LicenseFeature,com.jaltatia.weblm.product.LicenseInfo,com.jaltatia.weblm.product.MasterProduct,com.jaltatia.weblm.service.SystemRegistry,com.jaltatia.weblm.service.WebLMManager" %><%!
	String getUiString(HttpSession session, String key) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return ResourceBundle.getBundle("WebLMUI", locale != null ? locale : Locale.getDefault()).getString(key);
	}
%><%
	if (!(session.getAttribute("weblm-current-product") instanceof MasterProduct)) {
		response.sendRedirect("error.jsp");
		return;
	}
	MasterProduct product = (MasterProduct) session.getAttribute("weblm-current-product");
	SystemRegistry registry = WebLMManager.getInstance().getEnterpriseAllocation(product.getName()).getProduct(product.getEnterpriseId());
	String title = getUiString(session, "weblmgetentusage.page.title");
	String location = MessageFormat.format(getUiString(session, "weblmgetentusage.page.location"), new Object[] {product.getLocation()});
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>"/>
	<jsp:param name="body-location-text" value="<%= location %>"/>
</jsp:include>
<table border="0" cellspacing="0" cellpadding="0" width="600">
	<tr>
		<td height="50" class="linkcl"><a href="weblmgetusagesummary.jsp"><%= getUiString(session, "weblmgetentusage.link.usagesummary") %></a>
			&nbsp;&nbsp;<a href="weblmgetusage.jsp"><%= getUiString(session, "weblmgetentusage.link.usagebysystem") %></a></td>
	</tr>
	<tr>
		<td bgcolor="#325784">
			<table width="600" border="0" cellspacing="1" cellpadding="8">
				<tr bgcolor="#4899B7">
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetentusage.colhead.feature") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetentusage.colhead.licensed") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetentusage.colhead.currentalloc") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetentusage.colhead.usage") %></td>
				</tr>
<%
	for (Iterator apps = product.getApplications().iterator(); apps.hasNext();) {
		LicenseInfo app = (LicenseInfo) apps.next();
		for (Iterator features = app.getFeatures().iterator(); features.hasNext();) {
			LicenseFeature feature = (LicenseFeature) features.next();
%>
				<tr bgcolor="#E7E7E7">
					<td valign="top" class="blacktext"><%= feature.getDescription() %><br>(<%= feature.getFeatureName() %>)</td>
					<td valign="top" class="blacktext"><%= registry.countMatching(app.getName(), feature.getFeatureId()) %></td>
					<td valign="top" class="blacktext"><%= registry.countAllocated(app.getName(), feature.getFeatureId()) %></td>
					<td valign="top" class="blacktext"><%= registry.countUsed(app.getName(), feature.getFeatureId()) %></td>
				</tr>
<%
		}
	}
%>
			</table>
		</td>
	</tr>
</table>
<jsp:include page="weblmpagebottom.jsp"/>
