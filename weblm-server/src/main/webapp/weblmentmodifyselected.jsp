<%--
	WEBLMENTMODIFYSELECTED.JSP
	Target of the form of weblmconfigenterprisesitemodify.jsp: shows the local WebLM chosen there
	(parameter selectedsid, or the radio button modifysid) and saves its name, IP address, port
	and description, then returns to the list of local WebLM servers.
--%><%@ page import="java.text.MessageFormat, java.util.Locale, java.util.ResourceBundle, com.jaltatia.weblm.product.EnterpriseProduct, com.jaltatia.weblm.service.ConfigException, com.jaltatia.weblm.service.EntSystem, com.jaltatia.weblm.service.EntSystemConfig, com.jaltatia.weblm.service.WebLMManager" %><%!
	String getUiString(HttpSession session, String key) {
		Locale locale = (Locale) session.getAttribute("weblm-locale");
		return ResourceBundle.getBundle("WebLMUI", locale == null ? Locale.getDefault() : locale).getString(key);
	}

	String escapeHtml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
%><%
	if (!(session.getAttribute("weblm-current-product") instanceof EnterpriseProduct)) {
		response.sendRedirect("error.jsp");
		return;
	}
	EnterpriseProduct product = (EnterpriseProduct) session.getAttribute("weblm-current-product");
	String sid = request.getParameter("selectedsid");
	if (sid == null || sid.length() == 0)
		sid = request.getParameter("modifysid");
	EntSystemConfig systemConfig = WebLMManager.getInstance().getEntSystemConfig(product.getName());
	EntSystem system = systemConfig.getEntSystem(sid);
	String errorMessage = null;
	if (system == null) {
		errorMessage = MessageFormat.format(getUiString(session, "weblmconfigmastersys.err.cannotresolvesid"), sid);
	}
	else if (request.getParameter("saveSystem") != null) {
		system.setSystemName(request.getParameter("systemname"));
		system.setIpAddress(request.getParameter("ipaddress"));
		system.setPort(request.getParameter("port"));
		system.setSystemDescription(request.getParameter("description"));
		try {
			system.saveEntSystem();
			response.sendRedirect("weblmconfigenterprisesiteview.jsp");
			return;
		}
		catch (ConfigException e) {
			errorMessage = e.getMessage();
		}
	}
	String titleText = getUiString(session, "weblmconfigenterprisesitemodify.page.title");
	String locationText = MessageFormat.format(getUiString(session, "weblmconfigenterprisesitemodify.page.location"), product.getVersion());
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= titleText %>"/>
	<jsp:param name="body-location-text" value="<%= locationText %>"/>
</jsp:include>
<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td width="500" height="50" class="blacktext"><%= errorMessage == null ? getUiString(session, "weblmentmodifyselected.infoMsg.clickSaveToSaveData") : "<font color=\"red\">" + escapeHtml(errorMessage) + "</font>" %></td>
	</tr>
</table>
<%
	if (system != null) {
%>
<form action="weblmentmodifyselected.jsp" method="post" name="modifyselected">
	<input type="hidden" name="selectedsid" value="<%= escapeHtml(sid) %>"/>
	<table border="0" cellpadding="4" cellspacing="1" width="449">
		<tr>
			<td width="150" class="blacktext"><%= getUiString(session, "weblmconfigenterprisesitemodify.text.syscfg.name") %></td>
			<td><input type="text" name="systemname" size="30" value="<%= escapeHtml(system.getSystemName()) %>"></td>
		</tr>
		<tr>
			<td class="blacktext"><%= getUiString(session, "weblmconfigenterprisesitemodify.text.syscfg.ipaddr") %></td>
			<td><input type="text" name="ipaddress" size="30" value="<%= escapeHtml(system.getIpAddress()) %>"></td>
		</tr>
		<tr>
			<td class="blacktext"><%= getUiString(session, "weblmentmodifyselected.text.port") %></td>
			<td><input type="text" name="port" size="10" value="<%= escapeHtml(system.getPort()) %>"></td>
		</tr>
		<tr>
			<td class="blacktext"><%= getUiString(session, "weblmentmodifyselected.text.description") %></td>
			<td><input type="text" name="description" size="30" value="<%= escapeHtml(system.getSystemDescription()) %>"></td>
		</tr>
	</table>
	<br>
	<table border="0" cellpadding="2" cellspacing="0" width="549">
		<tr>
			<td width="201">&nbsp;</td>
			<td><input type="submit" name="saveSystem" value="<%= getUiString(session, "weblmentmodifyselected.button.save") %>"></td>
			<td width="299"><input type="button" value="<%= getUiString(session, "weblmconfigenterprisesitemodify.button.cancel") %>" onclick="window.location='weblmconfigenterprisesitemodify.jsp'"></td>
		</tr>
	</table>
</form>
<%
	}
%>
<jsp:include page="weblmpagebottom.jsp"/>
