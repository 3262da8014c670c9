<%@ page session="false" %><%!
	String escapeHtml(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
%>
<!-- location bar -->
<table border="0" cellspacing="0" cellpadding="0" width="500">
	<tr>
		<td class="bread"><%= escapeHtml(request.getParameter("body-location-text")) %></td>
	</tr>
</table>
<!-- end location bar -->
