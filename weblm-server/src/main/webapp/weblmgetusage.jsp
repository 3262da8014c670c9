<%--
	WEBLMGETUSAGE.JSP
	Usage of one system of the current master product: allocation and usage of each feature,
	and the status of the last usage query (weblmgetusage.jsp?sid=<system id>).
--%><%@ page import="java.text.MessageFormat,java.text.SimpleDateFormat,java.util.Date,java.util.Iterator,java.util.Locale,java.util.ResourceBundle,com.jaltatia.weblm.product.LicenseFeature,com.jaltatia.weblm.product.LicenseInfo,com.jaltatia.weblm.product.MasterProduct,com.jaltatia.weblm.service.Application,com.jaltatia.weblm.service.ConfigManager,com.jaltatia.weblm.service.OperationList,com.jaltatia.weblm.service.ProductManager,com.jaltatia.weblm.service.RequestContext,com.jaltatia.weblm.service.SystemConfig,com.jaltatia.weblm.service.SystemRegistry,com.jaltatia.weblm.service.WebLMManager" %><%!
	Locale getLocale(HttpSession session) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return locale != null ? locale : Locale.getDefault();
	}

	String getUiString(HttpSession session, String key) {
		return ResourceBundle.getBundle("WebLMUI", getLocale(session)).getString(key);
	}

	String formatDate(HttpSession session, Date date) {
		return date == null ? "" : new SimpleDateFormat(getUiString(session, "weblmlocale.simpledateformat"), getLocale(session)).format(date);
	}
%><%
	if (!(session.getAttribute("weblm-current-product") instanceof MasterProduct)) {
		response.sendRedirect("error.jsp");
		return;
	}
	MasterProduct product = (MasterProduct) session.getAttribute("weblm-current-product");
	ConfigManager service = WebLMManager.getInstance();
	SystemConfig sysConfig = service.getSystemConfig(product.getName());
	SystemRegistry registry = service.getEnterpriseAllocation(product.getName()).getProduct(product.getEnterpriseId());
	String title = getUiString(session, "weblmgetusage.page.title");
	String location = MessageFormat.format(getUiString(session, "weblmgetusage.page.location"), new Object[] {product.getLocation()});
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>"/>
	<jsp:param name="body-location-text" value="<%= location %>"/>
</jsp:include>
<script type="text/javascript">
	function reloadPage(sidSelected)
	{
		window.location="weblmgetusage.jsp?sid=" + sidSelected;
	}
</script>
<table border="0" cellspacing="0" cellpadding="0" width="600">
	<tr>
		<td height="50" class="blacktext"><%= getUiString(session, "weblmgetusage.text.systemsid") %></td>
	</tr>
	<tr>
		<td class="blacktext">
			<form name="viewSysForm"><b><%= getUiString(session, "weblmgetusage.text.system") %>:</b>
			<select name="sysMenu" onChange="reloadPage(this.options[this.selectedIndex].value)">
<%
	// the system asked for, else the first one
	ProductManager selected = null;
	for (Iterator systems = registry.getAllSystems().iterator(); systems.hasNext();) {
		ProductManager system = (ProductManager) systems.next();
		RequestContext module = sysConfig.openModule(system.getVersion(), "1");
		if (selected == null || system.getVersion().equals(request.getParameter("sid")))
			selected = system;
%>
				<option value="<%= module.getKey() %>" <%= selected == system ? "selected" : "" %>><%= module.getOwner().length() == 0 ? module.getKey() : module.getOwner() %> - <%= module.getKey() %></option>
<%
	}
%>
			</select>
			</form>
		</td>
	</tr>
<%
	if (selected != null) {
		Iterator usages = registry.getProduct(selected.getVersion()).getEntry("1").getMap().values().iterator();
		OperationList query = usages.hasNext() ? ((Application) usages.next()).getOperation() : null;
%>
	<tr>
		<td class="blacktext"><b><%= getUiString(session, "weblmgetusage.colhead.lastquery") %>:</b> <%= query == null ? "--" : formatDate(session, query.getLastQueryDate()) %>
			&nbsp;&nbsp;<b><%= getUiString(session, "weblmgetusage.colhead.status") %>:</b> <%= query == null ? "--" : query.getStatus() %></td>
	</tr>
	<tr>
		<td>&nbsp;</td>
	</tr>
	<tr>
		<td bgcolor="#325784">
			<table width="600" border="0" cellspacing="1" cellpadding="8">
				<tr bgcolor="#4899B7">
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetusage.colhead.feature") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetusage.colhead.currentalloc") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmgetusage.colhead.usage") %></td>
				</tr>
<%
		for (Iterator apps = product.getApplications().iterator(); apps.hasNext();) {
			LicenseInfo app = (LicenseInfo) apps.next();
			for (Iterator features = app.getFeatures().iterator(); features.hasNext();) {
				LicenseFeature feature = (LicenseFeature) features.next();
%>
				<tr bgcolor="#E7E7E7">
					<td valign="top" class="blacktext"><%= feature.getDescription() %><br>(<%= feature.getFeatureName() %>)</td>
					<td valign="top" class="blacktext"><%= selected.countLicenses(app.getName(), feature.getFeatureId()) %></td>
					<td valign="top" class="blacktext"><%= selected.countAvailable(app.getName(), feature.getFeatureId()) %></td>
				</tr>
<%
			}
		}
%>
			</table>
		</td>
	</tr>
<%
	}
%>
	<tr>
		<td>&nbsp;</td>
	</tr>
	<tr>
		<td class="linkcl"><a href="weblmgetusagesummary.jsp"><%= getUiString(session, "weblmgetusage.link.usagesummary") %></a>
			&nbsp;&nbsp;<a href="weblmgetentusage.jsp"><%= getUiString(session, "weblmgetusage.link.enterpriseusage") %></a></td>
	</tr>
</table>
<jsp:include page="weblmpagebottom.jsp"/>
