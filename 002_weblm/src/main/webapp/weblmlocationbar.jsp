<%@ page session="false" %>
<!-- location bar -->
<table border="0" cellspacing="0" cellpadding="0" width="500">
	<tr>
		<td class="bread"><%= request.getParameter("body-location-text") %></td>
	</tr>
</table>
<!-- end location bar -->
