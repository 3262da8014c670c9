<%@ page import="java.util.MissingResourceException, java.util.ResourceBundle, com.jaltatia.weblm.servlet.WebLMClientLogin" %>
<%!
	String getUiString(String key) {
		return ResourceBundle.getBundle("WebLMUI").getString(key);
	}

	// WebLMClientLogin hands over a WebLMError key, or the text itself
	String getErrorString(String key) {
		try {
			return ResourceBundle.getBundle("WebLMError").getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}
%>
<%
	String errorMessage = null;
	boolean loggedIn = false;
	Integer result = (Integer) session.getAttribute("transient-loginResult");
	if (result != null) {
		// WebLMClientLogin forwarded back with its result
		String message = (String) session.getAttribute("transient-loginErrorMessage");
		session.removeAttribute("transient-loginResult");
		session.removeAttribute("transient-loginErrorMessage");
		if (result.intValue() == WebLMClientLogin.CODE_RESET_PASSWORD) {
			response.sendRedirect("weblmchangepassword.jsp");
			return;
		}
		if (result.intValue() == WebLMClientLogin.CODE_LOGIN_OK) {
			loggedIn = true;
		}
		else {
			errorMessage = getErrorString(message);
		}
	}
	else if (request.getParameter("loginButton") != null) {
		// the pages format dates and numbers in the browser's locale
		session.setAttribute("weblm-locale", request.getLocale());
		session.setAttribute("weblm-user", request.getParameter("username"));
		session.setAttribute("transient-loginPassword", request.getParameter("password"));
		pageContext.forward("WebLMClientLogin");
		return;
	}

	if (loggedIn) {
		String title = getUiString("weblmlogin.page.home.title");
		String location = getUiString("weblmlogin.page.home.location");
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="body-title-text" value="<%= title %>" />
	<jsp:param name="body-location-text" value="<%= location %>" />
</jsp:include>

<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td height="50" class="blacktext"><%= getUiString("weblmlogin.text.home") %></td>
	</tr>
</table>
<jsp:include page="weblminfo.jsp" />
<%
	}
	else {
		String title = getUiString("weblmlogin.page.title");
		String location = getUiString("weblmlogin.page.location");
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="disable-session-validation" value="true" />
	<jsp:param name="body-title-text" value="<%= title %>" />
	<jsp:param name="body-location-text" value="<%= location %>" />
</jsp:include>

<!-- error/message table -->
<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td width="500" height="50" class="blacktext">
<% if (errorMessage != null) { %>
			<font color="red"><%= errorMessage %></font>
<% } %>
		</td>
	</tr>
</table>

<form name="loginForm" action="weblmlogin.jsp" method="post">
<table width="500" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td width="200" class="blacktext"><div align="right"><%= getUiString("weblmlogin.text.username") %>&nbsp;&nbsp;</div></td>
		<td width="300"><input type="text" name="username" value="" /></td>
	</tr>
	<tr>
		<td width="200" class="blacktext"><div align="right"><%= getUiString("weblmlogin.text.password") %>&nbsp;&nbsp;</div></td>
		<td width="300"><input type="password" name="password" value="" /></td>
	</tr>
	<tr>
		<td>&nbsp;</td>
		<td><input type="submit" name="loginButton" value="<%= getUiString("weblmlogin.button.login") %>" /></td>
	</tr>
</table>
</form>
<%
	}
%>
<jsp:include page="weblmpagebottom.jsp" />
