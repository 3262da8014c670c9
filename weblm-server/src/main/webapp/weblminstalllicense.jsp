<%@ page import="java.util.ResourceBundle" %>
<%!
	String getUiString(String key) {
		return ResourceBundle.getBundle("WebLMUI").getString(key);
	}
%>
<%
	// WebLMLicenseFileInstall forwards back here with its result
	Integer resultCode = (Integer) session.getAttribute("transient-installResultCode");
	String resultMessage = (String) session.getAttribute("transient-installResultMessage");
	session.removeAttribute("transient-installResultCode");
	session.removeAttribute("transient-installResultMessage");

	String title = getUiString("weblminstalllicense.page.title");
	String location = getUiString("weblminstalllicense.page.location");
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>" />
	<jsp:param name="body-location-text" value="<%= location %>" />
</jsp:include>

<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td height="50" class="blacktext">
<% if (resultMessage != null && resultCode.intValue() == 0) { %>
			<%= resultMessage %>
<% } else if (resultMessage != null) { %>
			<font color="red"><%= resultMessage %></font>
<% } %>
		</td>
	</tr>
</table>

<form name="installForm" action="WebLMLicenseFileInstall" method="post" enctype="multipart/form-data">
<table width="500" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td width="200" class="blacktext"><div align="right"><%= getUiString("weblminstalllicense.text.licensefile") %>&nbsp;&nbsp;</div></td>
		<td width="300"><input type="file" name="licenseFile" /></td>
	</tr>
	<tr>
		<td>&nbsp;</td>
		<td><input type="submit" name="installButton" value="<%= getUiString("weblminstalllicense.button.install") %>" /></td>
	</tr>
</table>
</form>
<jsp:include page="weblmpagebottom.jsp" />
