<%--
	WEBLMALLOCVIEWFEATURE.JSP
	Fragment of weblmallocview.jsp: the allocations of the current master product by feature,
	with the allocation of each system below its feature.
--%><%@ page import="java.util.Iterator,java.util.Locale,java.util.ResourceBundle,com.jaltatia.weblm.product.LicenseFeature,com.jaltatia.weblm.product.LicenseInfo,com.jaltatia.weblm.product.MasterProduct,com.jaltatia.weblm.service.ConfigManager,com.jaltatia.weblm.service.ProductManager,com.jaltatia.weblm.service.RequestContext,com.jaltatia.weblm.service.SystemConfig,com.jaltatia.weblm.service.SystemRegistry,com.jaltatia.weblm.service.WebLMManager" %><%!
	String getUiString(HttpSession session, String key) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return ResourceBundle.getBundle("WebLMUI", locale != null ? locale : Locale.getDefault()).getString(key);
	}
%><%
	ConfigManager service = WebLMManager.getInstance();
	MasterProduct product = (MasterProduct) session.getAttribute("weblm-current-product");
	SystemConfig sysConfig = service.getSystemConfig(product.getName());
	SystemRegistry registry = service.getEnterpriseAllocation(product.getName()).getProduct(product.getEnterpriseId());
%>
<table width="600" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td bgcolor="#325784">
			<table width="600" border="0" cellspacing="1" cellpadding="8">
				<tr bgcolor="#4899B7">
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmallocviewfeature.colhead.feature") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmallocviewfeature.colhead.licensed") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmallocviewfeature.colhead.currentalloc") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmallocviewfeature.colhead.numavailable") %></td>
				</tr>
<%
	for (Iterator apps = product.getApplications().iterator(); apps.hasNext();) {
		LicenseInfo app = (LicenseInfo) apps.next();
		for (Iterator features = app.getFeatures().iterator(); features.hasNext();) {
			LicenseFeature feature = (LicenseFeature) features.next();
			int licensed = registry.countMatching(app.getName(), feature.getFeatureId());
			int allocated = registry.countAllocated(app.getName(), feature.getFeatureId());
%>
				<tr bgcolor="#E7E7E7">
					<td valign="top" class="blacktext"><%= feature.getDescription() %><br>(<%= feature.getFeatureName() %>)&nbsp;<%= feature.getHostId() == null ? "" : feature.getHostId() %>&nbsp;<%= feature.getVersion() == null ? "" : feature.getVersion() %></td>
					<td valign="top" class="blacktext"><%= licensed %></td>
					<td valign="top" class="blacktext"><%= allocated %></td>
					<td valign="top" class="blacktext"><%= licensed - allocated %></td>
				</tr>
<%
			for (Iterator systems = registry.getAllSystems().iterator(); systems.hasNext();) {
				ProductManager system = (ProductManager) systems.next();
				RequestContext module = sysConfig.openModule(system.getVersion(), "1");
%>
				<tr bgcolor="#FFFFFF">
					<td valign="top" class="blacktext">&nbsp;&nbsp;<%= module.getOwner().length() == 0 ? module.getKey() : module.getOwner() %></td>
					<td valign="top" class="blacktext"></td>
					<td valign="top" class="blacktext"><%= system.countLicenses(app.getName(), feature.getFeatureId()) %></td>
					<td valign="top" class="blacktext"></td>
				</tr>
<%
			}
		}
	}
%>
			</table>
		</td>
	</tr>
</table>
