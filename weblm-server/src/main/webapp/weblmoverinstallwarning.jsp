<%@ page import="java.util.ResourceBundle" %>
<%!
	String getUiString(String key) {
		return ResourceBundle.getBundle("WebLMUI").getString(key);
	}
%>
<%
	// LicenseFileInstaller forwards here with the list of the installed products
	// the new licence file lacks; the file waits in the over-installation folder
	String warning = (String) session.getAttribute("transient-installResultMessage");
	session.removeAttribute("transient-installResultCode");
	session.removeAttribute("transient-installResultMessage");

	String title = getUiString("weblmoverinstallwarning.page.title");
	String location = getUiString("weblminstalllicense.page.location");
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>" />
	<jsp:param name="body-location-text" value="<%= location %>" />
</jsp:include>

<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td height="50" class="blacktext"><font color="red"><%= warning %></font></td>
	</tr>
</table>

<form name="overInstallForm" action="WebLMLicenseFileInstall" method="post">
<input type="hidden" name="deleteOnOverinstallation" value="true" />
<table width="500" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td><input type="submit" name="installButton" value="<%= getUiString("weblminstalllicense.button.install") %>" />
			&nbsp;&nbsp;<a href="weblminstalllicense.jsp"><%= getUiString("weblmoverinstallwarning.link.cancel") %></a></td>
	</tr>
</table>
</form>
<jsp:include page="weblmpagebottom.jsp" />
