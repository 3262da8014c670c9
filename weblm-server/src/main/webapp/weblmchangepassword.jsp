<%@ page import="java.text.MessageFormat, java.util.MissingResourceException, java.util.ResourceBundle, com.jaltatia.weblm.servlet.WebLMClientChangePassword" %>
<%!
	String getUiString(String key) {
		return ResourceBundle.getBundle("WebLMUI").getString(key);
	}

	// WebLMClientChangePassword hands over a WebLMError key, or the text itself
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
	boolean changed = false;
	Integer result = (Integer) session.getAttribute("transient-changePasswordResult");
	if (result != null) {
		// WebLMClientChangePassword forwarded back with its result
		String message = (String) session.getAttribute("transient-changePasswordMessage");
		session.removeAttribute("transient-changePasswordResult");
		session.removeAttribute("transient-changePasswordMessage");
		if (result.intValue() == WebLMClientChangePassword.CODE_OK) {
			changed = true;
		}
		else {
			errorMessage = MessageFormat.format(getErrorString(message), new Object[] { session.getAttribute("weblm-user") });
		}
	}
	else if (request.getParameter("changeButton") != null) {
		session.setAttribute("transient-oldpassword", request.getParameter("oldPasswordField"));
		session.setAttribute("transient-newpassword", request.getParameter("passwordField"));
		pageContext.forward("WebLMClientChangePassword");
		return;
	}

	String title = getUiString("weblmchangepassword.page.title");
	String location = getUiString("weblmchangepassword.page.location");
	if (changed) {
		// the servlet has logged the user out: log in again with the new password
%>
<jsp:include page="weblmpagetop.jsp">
	<jsp:param name="disable-session-validation" value="true" />
	<jsp:param name="body-title-text" value="<%= title %>" />
	<jsp:param name="body-location-text" value="<%= location %>" />
</jsp:include>

<table border="0" cellspacing="0" cellpadding="0" width="549">
	<tr>
		<td valign="center" height="225" class="blacktext">
			<font color="blue"><%= getUiString("weblmchangepassword.text.success") %></font><br>
			<a href="index.jsp"><%= getUiString("weblmlogin.page.title") %></a>.
		</td>
	</tr>
</table>
<%
	}
	else {
%>
<script language="javascript">
	function verifyInputs(oldPassword, newPassword, confirmPassword)
	{
		var newPwdVal = newPassword.value;
		if (oldPassword.value == "" || newPwdVal == "" || confirmPassword.value == "")
		{
			alert("<%= getUiString("commonErrMsg.requiredFieldEmpty") %>");
			return false;
		}
		if (newPwdVal.indexOf(" ") != -1)
		{
			newPassword.select();
			alert("<%= getUiString("commonErrMsg.noSpaceAllowedInPwd") %>");
			return false;
		}
		if (newPwdVal.length < 6)
		{
			newPassword.select();
			alert("<%= getUiString("commonErrMsg.tooFewCharacters") %>");
			return false;
		}
		if (newPwdVal.length > 14)
		{
			newPassword.select();
			alert("<%= getUiString("commonErrMsg.tooManyCharacters") %>");
			return false;
		}
		if (newPwdVal != confirmPassword.value)
		{
			newPassword.select();
			alert("<%= getUiString("commonErrMsg.passwordsNotIdentical") %>");
			return false;
		}
		return true;
	}
</script>

<jsp:include page="weblmpagetop.jsp">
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

<form name="changePwdForm" action="weblmchangepassword.jsp" method="post">
<table width="500" border="0" cellspacing="0" cellpadding="0">
	<tr>
		<td width="250" class="blacktext"><div align="right"><%= getUiString("weblmchangepassword.text.oldpassword") %>&nbsp;&nbsp;</div></td>
		<td width="250"><input type="password" name="oldPasswordField" value="" /><%= getUiString("commonInfoMsg.asterix") %></td>
	</tr>
	<tr>
		<td width="250" class="blacktext"><div align="right"><%= getUiString("weblmchangepassword.text.newpassword") %>&nbsp;&nbsp;</div></td>
		<td width="250"><input type="password" name="passwordField" value="" /><%= getUiString("commonInfoMsg.asterix") %></td>
	</tr>
	<tr>
		<td width="250" class="blacktext"><div align="right"><%= getUiString("weblmchangepassword.text.confirmpassword") %>&nbsp;&nbsp;</div></td>
		<td width="250"><input type="password" name="confirmPasswordField" value="" /><%= getUiString("commonInfoMsg.asterix") %></td>
	</tr>
	<tr>
		<td>&nbsp;</td>
		<td><input type="submit" name="changeButton" value="<%= getUiString("weblmchangepassword.button.change") %>" onClick="return verifyInputs(changePwdForm.oldPasswordField, changePwdForm.passwordField, changePwdForm.confirmPasswordField)" /></td>
	</tr>
</table>
</form>
<%
	}
%>
<jsp:include page="weblmpagebottom.jsp" />
