<%--
	WEBLMENTGETUSAGE.JSP
	Usage of the current enterprise product on one local WebLM (parameter sid; none, -1 or an
	unknown sid shows the first one): allocation, usage and peak usage of each counted feature,
	with the last usage query of the local WebLM and its status.
--%><%@ page import="java.text.MessageFormat, java.text.NumberFormat, java.text.SimpleDateFormat, java.util.Date, java.util.Iterator, java.util.Locale, java.util.ResourceBundle, com.jaltatia.weblm.product.EnterpriseProduct, com.jaltatia.weblm.product.LicenseFeature, com.jaltatia.weblm.service.ConfigAccess, com.jaltatia.weblm.service.SessionTable, com.jaltatia.weblm.service.SystemRequestList, com.jaltatia.weblm.service.UsageInfo, com.jaltatia.weblm.service.WebLMManager" %><%!
	String getUiString(HttpSession session, String key) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return ResourceBundle.getBundle("WebLMUI", locale == null ? Locale.getDefault() : locale).getString(key);
	}

	String formatDate(HttpSession session, Date date) {
		return date == null ? "--" : new SimpleDateFormat(getUiString(session, "weblmlocale.simpledateformat")).format(date);
	}

	// count and percentage of the allocation, "--" when there is no value
	String formatUsage(int value, int total) {
		if (value == -1)
			return "--";
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		return value + "/" + (total == 0 ? "0" : nf.format((float) value / (float) total * 100)) + "%";
	}
%><%
	if (!(session.getAttribute("weblm-current-product") instanceof EnterpriseProduct)) {
		response.sendRedirect("error.jsp");
		return;
	}
	EnterpriseProduct product = (EnterpriseProduct) session.getAttribute("weblm-current-product");
	SessionTable table = WebLMManager.getInstance().getLicenseDataStore(product.getName()).getOrCreateEnterprise(product.getSystemId());
	ConfigAccess system = table.getSession(request.getParameter("sid"));
	if (system == null && !table.getSessions().isEmpty())
		system = (ConfigAccess) table.getSessions().iterator().next();
	String titleText = getUiString(session, "weblmentgetusage.page.title");
	String locationText = MessageFormat.format(getUiString(session, "weblmentgetusage.page.location"), product.getDisplayName());
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= titleText %>"/>
	<jsp:param name="body-location-text" value="<%= locationText %>"/>
</jsp:include>
<script type="text/javascript">
	function sidSelected()
	{
		window.location = "weblmentgetusage.jsp?sid=" + document.usageForm.sidmenu.options[document.usageForm.sidmenu.selectedIndex].value;
	}
</script>
<form name="usageForm">
<table width="575">
	<tr>
		<td align="left" class="linkcl" width="120"><a href="weblmgetenterpriseusagesummary.jsp"><%= getUiString(session, "weblmentgetentusage.link.usagesummary") %></a></td>
		<td align="left" class="linkcl"><a href="weblmentgetentusage.jsp"><%= getUiString(session, "weblmgetentusagesummary.link.enterpriseusage") %></a></td>
	</tr>
	<tr><td>&nbsp;</td></tr>
	<tr>
		<td class="blacktext"><b><%= getUiString(session, "weblmentgetusage.text.selectweblm") %></b></td>
		<td>
			<select name="sidmenu" onChange="sidSelected()">
<%
	for (Iterator i = table.getSessions().iterator(); i.hasNext();) {
		ConfigAccess entry = (ConfigAccess) i.next();
%>
				<option value="<%= entry.getSid() %>"<%= entry == system ? " selected" : "" %>><%= entry.getSystemName() %>-<%= entry.getIpAddress() %></option>
<%
	}
%>
			</select>
		</td>
	</tr>
<%
	if (system != null) {
		SystemRequestList lastQuery = system.getLastRequest();
%>
	<tr><td>&nbsp;</td></tr>
	<tr>
		<td class="blacktext"><b><%= getUiString(session, "weblmentgetentusage.colhead.lastquery") %>:</b></td>
		<td class="blacktext"><%= formatDate(session, lastQuery.getCompletionDate()) %></td>
	</tr>
	<tr>
		<td class="blacktext"><b><%= getUiString(session, "weblmentgetentusage.colhead.status") %>:</b></td>
		<td class="blacktext"><%= lastQuery.getStatus().equals("") ? "--" : lastQuery.getStatus() %><%= lastQuery.getStatus().equalsIgnoreCase("Failed") ? "<br><i>" + lastQuery.getStatusDetail() + "</i>" : "" %></td>
	</tr>
<%
	}
%>
	<tr><td>&nbsp;</td></tr>
</table>
</form>
<table width="720" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td bgcolor="#325784">
			<table width="720" border="0" cellspacing="1" cellpadding="4">
				<tr bgcolor="#4899B7">
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmentgetusage.colhead.feature") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmentgetentusage.colhead.currentalloc") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmentgetentusage.colhead.usagevalue") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmentgetentusage.colhead.peak1") %></td>
					<td valign="top" class="boldwhite"><%= getUiString(session, "weblmentgetentusage.colhead.peak2") %></td>
				</tr>
<%
	if (system != null) {
		for (Iterator i = system.getUsageInfos().iterator(); i.hasNext();) {
			UsageInfo usage = (UsageInfo) i.next();
			LicenseFeature feature = usage.getFeature();
			if (feature == null || !feature.isCounted())
				continue;
%>
				<tr bgcolor="#E7E7E7">
					<td valign="top" class="blacktext"><%= feature.getDescription() %><br>(<%= feature.getFeatureName() %>)<%= feature.getHostId() == null ? "" : "&nbsp;" + feature.getHostId() %><%= feature.getVersion() == null ? "" : "&nbsp;" + feature.getVersion() %></td>
					<td valign="top" class="blacktext"><%= usage.getAllocation() != -1 ? Integer.toString(usage.getAllocation()) : "--" %></td>
					<td valign="top" class="blacktext"><%= formatUsage(usage.getUsage(), usage.getAllocation()) %></td>
					<td valign="top" class="blacktext"><%= formatUsage(usage.getPeak1Usage(), usage.getPeak1Allocation()) %></td>
					<td valign="top" class="blacktext"><%= formatUsage(usage.getPeak2Usage(), usage.getPeak2Allocation()) %></td>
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
