<%--
	WEBLMCONFIGMASTERMODULE.JSP
	A module of a system of the current master product (weblmconfigmastermodule.jsp?sid=&mid=):
	its last contact, and its name, IP address, description and login, which configure it.
--%><%@ page import="java.text.MessageFormat,java.text.SimpleDateFormat,java.util.Date,java.util.Locale,java.util.ResourceBundle,com.jaltatia.weblm.product.MasterProduct,com.jaltatia.weblm.service.ConfigException,com.jaltatia.weblm.service.RequestContext,com.jaltatia.weblm.service.ScheduleRecord,com.jaltatia.weblm.service.WebLMManager" %><%!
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
	String sid = request.getParameter("sid");
	String mid = request.getParameter("mid");
	RequestContext module = WebLMManager.getInstance().getSystemConfig(product.getName()).openModule(sid, mid);
	if (module == null) {
		session.setAttribute("error.jsp", MessageFormat.format(getUiString(session, "weblmconfigmastersys.err.cannotresolvesid"), new Object[] {sid}));
		response.sendRedirect("error.jsp");
		return;
	}
	String errorMessage = null;
	if (request.getParameter("saveModule") != null) {
		try {
			module.setOwner(request.getParameter("name"));
			module.setDescription(request.getParameter("ipaddress"));
			module.setStatus(request.getParameter("description"));
			module.commit();
			if (request.getParameter("password").length() > 0)
				module.getSchedule().writeEntry(request.getParameter("username"), request.getParameter("password"));
			response.sendRedirect("weblmconfigmastersys.jsp?sid=" + sid);
			return;
		} catch (ConfigException e) {
			errorMessage = e.getMessage();
		}
	}
	ScheduleRecord contact = module.getConfig();
	String title = getUiString(session, "weblmconfigmastermodule.page.title");
	String location = MessageFormat.format(getUiString(session, "weblmconfigmastermodule.page.location"), new Object[] {product.getVersion()});
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>"/>
	<jsp:param name="body-location-text" value="<%= location %>"/>
</jsp:include>
<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td width="500" height="50" class="blacktext"><% if (errorMessage != null) { %><font color="red"><%= errorMessage %></font><% } %></td>
	</tr>
</table>
<form method="post" name="moduleForm" action="weblmconfigmastermodule.jsp">
	<input type="hidden" name="sid" value="<%= module.getKey() %>">
	<input type="hidden" name="mid" value="<%= module.getTitle() %>">
	<table border="0" cellspacing="0" cellpadding="4" width="549">
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.systemid") %></td><td class="blacktext"><%= module.getKey() %></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.moduleid") %></td><td class="blacktext"><%= module.getTitle() %></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.lastcontacted") %></td><td class="blacktext"><%= formatDate(session, contact.getStartDate()) %></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.status") %></td><td class="blacktext"><%= contact.getDescription() %> <%= contact.getSchedule() %></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.name") %></td><td><input type="text" name="name" value="<%= module.getOwner() %>"></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.ipaddress") %></td><td><input type="text" name="ipaddress" value="<%= module.getDescription() %>"></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.description") %></td><td><input type="text" name="description" value="<%= module.getStatus() %>"></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.username") %></td><td><input type="text" name="username" value="<%= module.getSchedule().getUserName() %>"></td></tr>
		<tr><td class="blacktext"><%= getUiString(session, "weblmconfigmastermodule.text.password") %></td><td><input type="password" name="password" value=""></td></tr>
		<tr><td>&nbsp;</td><td><input type="submit" name="saveModule" value="<%= getUiString(session, "weblmconfigmastermodule.button.submit") %>"></td></tr>
	</table>
</form>
<a class="linkcl" href="weblmconfigmastersys.jsp?sid=<%= module.getKey() %>"><%= getUiString(session, "weblmconfigmastermodule.link.systemconfig") %></a>
<jsp:include page="weblmpagebottom.jsp"/>
